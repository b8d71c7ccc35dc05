/*
 * Codes that say how a field failed, sent over the channel as raw ints by PlatformApiPigeonCodec.
 * Companion.ofRaw does the reverse lookup by scanning all constants.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public enum PlatformFieldErrorCode {
    FIELD_WRONG_VALUE(0),
    ALREADY_EXISTS(1);

    private static final EnumEntries<PlatformFieldErrorCode> entries = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    private final int raw;

    public static EnumEntries<PlatformFieldErrorCode> getEntries() {
        return entries;
    }

    PlatformFieldErrorCode(int raw) {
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
         * Example: 0 gives FIELD_WRONG_VALUE and 1 gives ALREADY_EXISTS. Any other int gives null,
         * which the codec passes on as a null value.
         */
        public final PlatformFieldErrorCode ofRaw(int raw) {
            for (PlatformFieldErrorCode value : PlatformFieldErrorCode.values()) {
                if (value.getRaw() == raw) {
                    return value;
                }
            }
            return null;
        }
    }
}
