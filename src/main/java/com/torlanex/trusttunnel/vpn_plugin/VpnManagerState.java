/*
 * Lists the VPN manager's states, each with a fixed integer code used to pass the state as a
 * number; ofRaw maps a code back to its constant.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public enum VpnManagerState {
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
    WAITING_FOR_RECOVERY(3),
    RECOVERING(4),
    WAITING_FOR_NETWORK(5);

    private static final EnumEntries<VpnManagerState> entries = EnumEntriesKt.enumEntries(values());

    /**
     * Here the codes equal declaration order 0 to 5, but ofRaw matches on this field, not on
     * ordinal.
     */
    private final int raw;

    public static final Companion Companion = new Companion(null);

    private VpnManagerState(int raw) {
        this.raw = raw;
    }

    public static EnumEntries<VpnManagerState> getEntries() {
        return entries;
    }

    public final int getRaw() {
        return this.raw;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Scans all six constants; a code with no match, such as 6 or -1, returns null, so callers
         * must handle null.
         */
        public final VpnManagerState ofRaw(int raw) {
            VpnManagerState result = null;
            for (VpnManagerState state : VpnManagerState.values()) {
                if (state.getRaw() == raw) {
                    result = state;
                    break;
                }
            }
            return result;
        }

        public Companion(DefaultConstructorMarker markerObject) {
            this();
        }
    }
}
