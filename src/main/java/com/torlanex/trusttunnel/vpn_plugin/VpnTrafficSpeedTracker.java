/*
 * Turns this app's UID byte counters from TrafficStats into display lines: a per-second rate
 * measured between calls, and totals since a session baseline. All state is static and shared by
 * every caller: the rate side keeps the last sample, and the totals side keeps the counters from
 * the first read after reset. Call reset to start a new session so both baselines are taken again;
 * combinedTrafficLine joins whichever lines are wanted.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import android.net.TrafficStats;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class VpnTrafficSpeedTracker {
    private static String lastFormattedSpeed = null;
    private static long lastRxBytes = -1L;
    /**
     * 0 means no rate sample has been taken since reset.
     */
    private static long lastSampleTimeMs = 0;
    private static long lastTxBytes = -1L;
    /**
     * -1 means no baseline; the first successful counter read sets both baselines together.
     */
    private static long sessionBaselineRx = -1L;
    private static long sessionBaselineTx = -1L;

    public static final VpnTrafficSpeedTracker INSTANCE = new VpnTrafficSpeedTracker();

    private VpnTrafficSpeedTracker() {
    }

    public final String sampleSpeedLine() {
        Long currentRx = currentRxBytes();
        // If either counter reads negative, as TrafficStats reports when unsupported, the result
        // is null and the state is left untouched.
        if (currentRx == null) {
            return null;
        }
        long rx = currentRx;
        Long currentTx = currentTxBytes();
        if (currentTx == null) {
            return null;
        }
        long tx = currentTx;
        // Setting the session baseline here means the first speed sample also starts the totals.
        ensureSessionBaseline(rx, tx);
        long now = SystemClock.elapsedRealtime();
        // The first sample only records the counters: a rate needs two points, so null is
        // returned.
        if (VpnTrafficSpeedTracker.lastSampleTimeMs == 0L) {
            VpnTrafficSpeedTracker.lastRxBytes = rx;
            VpnTrafficSpeedTracker.lastTxBytes = tx;
            VpnTrafficSpeedTracker.lastSampleTimeMs = now;
            return null;
        }
        double elapsedSec = (now - VpnTrafficSpeedTracker.lastSampleTimeMs) / 1000.0;
        // Within 0.4 s of the last sample the cached line is reused and the sample point is not
        // moved, so the next rate spans the full interval.
        if (elapsedSec < 0.4) {
            return VpnTrafficSpeedTracker.lastFormattedSpeed;
        }
        // Example: 250000 more bytes over 0.5 s gives 500000 B/s, shown as "500 KB/s"; max(0, …)
        // keeps a counter that went backwards from giving a negative rate.
        double downBytesPerSec = Math.max(0L, rx - VpnTrafficSpeedTracker.lastRxBytes) / elapsedSec;
        double upBytesPerSec = Math.max(0L, tx - VpnTrafficSpeedTracker.lastTxBytes) / elapsedSec;
        VpnTrafficSpeedTracker.lastRxBytes = rx;
        VpnTrafficSpeedTracker.lastTxBytes = tx;
        VpnTrafficSpeedTracker.lastSampleTimeMs = now;
        String line = formatRate(downBytesPerSec) + " ↓  " + formatRate(upBytesPerSec) + " ↑";
        VpnTrafficSpeedTracker.lastFormattedSpeed = line;
        return line;
    }

    public final String sessionTotalsLine() {
        long down = sessionDownloadBytes();
        long up = sessionUploadBytes();
        // Zero in both directions, which includes unreadable counters, gives no totals line.
        if (down == 0L && up == 0L) {
            return null;
        }
        return formatTotal(down) + " ↓  " + formatTotal(up) + " ↑";
    }

    public final long sessionDownloadBytes() {
        Long currentRx = currentRxBytes();
        if (currentRx == null) {
            return 0L;
        }
        long rx = currentRx;
        Long currentTx = currentTxBytes();
        if (currentTx == null) {
            return 0L;
        }
        long tx = currentTx;
        ensureSessionBaseline(rx, tx);
        // Bytes since the baseline; the first call after reset sets that baseline and so returns
        // 0.
        return Math.max(0L, rx - VpnTrafficSpeedTracker.sessionBaselineRx);
    }

    public final long sessionUploadBytes() {
        Long currentRx = currentRxBytes();
        if (currentRx == null) {
            return 0L;
        }
        long rx = currentRx;
        Long currentTx = currentTxBytes();
        if (currentTx == null) {
            return 0L;
        }
        long tx = currentTx;
        ensureSessionBaseline(rx, tx);
        return Math.max(0L, tx - VpnTrafficSpeedTracker.sessionBaselineTx);
    }

    /**
     * Speed comes first and totals second, joined by a newline; if neither yields a line, the
     * result is null.
     */
    public final String combinedTrafficLine(boolean showSpeed, boolean showTotals) {
        List<String> parts = new ArrayList<>();
        if (showSpeed) {
            String speed = sampleSpeedLine();
            if (speed != null) {
                parts.add(speed);
            }
        }
        if (showTotals) {
            String totals = sessionTotalsLine();
            if (totals != null) {
                parts.add(totals);
            }
        }
        if (parts.isEmpty()) {
            return null;
        }
        return TextUtils.join("\n", parts);
    }

    public final void reset() {
        VpnTrafficSpeedTracker.lastRxBytes = -1L;
        VpnTrafficSpeedTracker.lastTxBytes = -1L;
        VpnTrafficSpeedTracker.lastSampleTimeMs = 0L;
        VpnTrafficSpeedTracker.lastFormattedSpeed = null;
        VpnTrafficSpeedTracker.sessionBaselineRx = -1L;
        VpnTrafficSpeedTracker.sessionBaselineTx = -1L;
    }

    private final Long currentRxBytes() {
        int uid = Process.myUid();
        // Both counters are read and checked, so rx is reported only when tx is readable too.
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        if (rx < 0 || tx < 0) {
            return null;
        }
        return rx;
    }

    private final Long currentTxBytes() {
        int uid = Process.myUid();
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        if (rx < 0 || tx < 0) {
            return null;
        }
        return tx;
    }

    private final void ensureSessionBaseline(long rx, long tx) {
        if (VpnTrafficSpeedTracker.sessionBaselineRx < 0) {
            VpnTrafficSpeedTracker.sessionBaselineRx = rx;
            VpnTrafficSpeedTracker.sessionBaselineTx = tx;
        }
    }

    private final String formatRate(double bytesPerSec) {
        // Decimal units of 1000: 1500000 B/s gives "1.5 MB/s" and 999 gives "999 B/s";
        // String.format uses the default locale's decimal mark.
        if (bytesPerSec >= 1000000.0) {
            return String.format("%.1f MB/s", bytesPerSec / 1000000.0);
        }
        if (bytesPerSec >= 1000.0) {
            return String.format("%.0f KB/s", bytesPerSec / 1000.0);
        }
        return String.format("%.0f B/s", bytesPerSec);
    }

    private final String formatTotal(long bytes) {
        // Example: 2500000 bytes gives "2.5 MB", 1500 gives "2 KB" because %.0f rounds half up,
        // and 999 gives "999 B".
        if (bytes >= 1000000000L) {
            return String.format("%.1f GB", bytes / 1.0E9);
        }
        if (bytes >= 1000000L) {
            return String.format("%.1f MB", bytes / 1000000.0);
        }
        if (bytes >= 1000L) {
            return String.format("%.0f KB", bytes / 1000.0);
        }
        return bytes + " B";
    }
}
