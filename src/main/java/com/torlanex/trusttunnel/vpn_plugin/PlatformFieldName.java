/*
 * Names of the fields an error can point to, sent over the channel as the raw ints 0 to 3 by
 * PlatformApiPigeonCodec. Companion.ofRaw maps an int back by scanning all constants.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public enum PlatformFieldName {
    IP_ADDRESS(0),
    DOMAIN(1),
    SERVER_NAME(2),
    DNS_SERVERS(3);

    private static final EnumEntries<PlatformFieldName> entries = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    private final int raw;

    public static EnumEntries<PlatformFieldName> getEntries() {
        return entries;
    }

    PlatformFieldName(int raw) {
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
         * Example: 3 gives DNS_SERVERS, while 4 or -1 gives null.
         */
        public final PlatformFieldName ofRaw(int raw) {
            for (PlatformFieldName value : PlatformFieldName.values()) {
                if (value.getRaw() == raw) {
                    return value;
                }
            }
            return null;
        }
    }
}
