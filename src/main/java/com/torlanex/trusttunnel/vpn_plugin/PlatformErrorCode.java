/*
 * Error codes sent over the channel as raw ints. PlatformApiPigeonCodec writes getRaw, and reads a
 * value back through Companion.ofRaw, which scans the constants and returns null when nothing
 * matches.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public enum PlatformErrorCode {
    UNKNOWN(0);

    private static final EnumEntries<PlatformErrorCode> entries = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    private final int raw;

    public static EnumEntries<PlatformErrorCode> getEntries() {
        return entries;
    }

    PlatformErrorCode(int raw) {
        this.raw = raw;
    }

    public final int getRaw() {
        return this.raw;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        /**
         * With a single constant, only 0 maps to UNKNOWN. Any other int gives null.
         */
        public final PlatformErrorCode ofRaw(int raw) {
            for (PlatformErrorCode value : PlatformErrorCode.values()) {
                if (value.getRaw() == raw) {
                    return value;
                }
            }
            return null;
        }
    }
}
