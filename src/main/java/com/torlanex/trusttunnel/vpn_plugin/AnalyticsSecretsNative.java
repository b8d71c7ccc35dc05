/*
 * Singleton whose native methods return analytics credentials and configuration status from the
 * analytics_native library. Its static initializer loads that library on first use of the class,
 * before any native method can run.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import android.util.Log;

public final class AnalyticsSecretsNative {
    public static final AnalyticsSecretsNative INSTANCE = new AnalyticsSecretsNative();

    public final native String getClientEmail();

    public final native String getPrivateKeyPem();

    public final native String getSheetId();

    public final native boolean isConfigured();

    static {
        System.loadLibrary("analytics_native");
        Log.i("TrustTunnelAnalytics", "Sheet credentials unlock anonymous usage stats only \u2014 no user VPN secrets.");
    }

    private AnalyticsSecretsNative() {
    }
}
