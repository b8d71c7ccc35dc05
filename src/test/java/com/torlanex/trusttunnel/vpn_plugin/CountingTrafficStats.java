package com.torlanex.trusttunnel.vpn_plugin;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow: this uid's traffic counters, set by the test (-1 means unsupported). */
@Implements(TrafficStats.class)
public class CountingTrafficStats {
    public static long rx = -1;
    public static long tx = -1;

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return rx;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return tx;
    }
}
