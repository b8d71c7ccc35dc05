/*
 * Broadcast receiver that may start the VPN after the device boots. BOOT_COMPLETED and
 * QUICKBOOT_POWERON go through the same sequence of checks. Each path initialises VpnControlBridge
 * and then consults VpnBootPrefs and a per-boot-cycle handled flag. It stops if the cycle is
 * already handled, if the VPN service or BootAutoStartService is already running, if auto-start is
 * disabled, or if no stored config exists. Otherwise it marks the cycle handled and starts
 * BootAutoStartService as a foreground service.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class BootCompletedReceiver extends BroadcastReceiver {
    private static final String TAG = "BootCompletedReceiver";
    public static final Companion Companion = new Companion(null);

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // A null intent or a null action falls through and nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // The hash only narrows the choice; equals then confirms the exact action string.
            int hashCode = action.hashCode();
            if (hashCode == -1787487905) {
                if (action.equals("android.intent.action.QUICKBOOT_POWERON")) {
                    Context appContext = context.getApplicationContext();
                    VpnControlBridge.INSTANCE.init(appContext);
                    VpnBootPrefs vpnBootPrefs = VpnBootPrefs.INSTANCE;
                    // Checked first, so a repeated broadcast in the same cycle does nothing once
                    // one has acted.
                    if (vpnBootPrefs.isBootAutoStartHandled(appContext)) {
                        Log.i(TAG, "Boot auto-start already handled for this boot cycle");
                        return;
                    } else if (TrustTunnelVpnService.Companion.isServiceRunning()) {
                        Log.i(TAG, "VPN already active, skip boot auto-start");
                        vpnBootPrefs.markBootAutoStartHandled(appContext);
                        return;
                    } else if (BootAutoStartService.Companion.isRunning()) {
                        Log.i(TAG, "Boot auto-start service already running");
                        return;
                    } else if (!vpnBootPrefs.autoStartOnBoot(appContext)) {
                        Log.i(TAG, "Auto-start on boot is disabled");
                        vpnBootPrefs.markBootAutoStartHandled(appContext);
                        return;
                    } else {
                        String encodedConfig = vpnBootPrefs.encodedConfig(appContext);
                        // A null or whitespace-only config counts as absent. The cycle is still
                        // marked handled, so later broadcasts in this cycle do not retry.
                        if (encodedConfig == null || StringsKt.isBlank(encodedConfig)) {
                            Log.w(TAG, "Boot config empty; sync boot prefs by opening the app once");
                            vpnBootPrefs.markBootAutoStartHandled(appContext);
                            return;
                        }
                        Log.i(TAG, "Starting boot auto-connect foreground service");
                        // The flag is set before the service starts, so a broadcast arriving
                        // during startup sees the cycle as handled.
                        vpnBootPrefs.markBootAutoStartHandled(appContext);
                        appContext.startForegroundService(new Intent(appContext, BootAutoStartService.class));
                        return;
                    }
                }
                // A hash match with a different action string is ignored.
                return;
            }
            // Same sequence as the QUICKBOOT_POWERON branch; a change to one branch has to be
            // copied to the other to keep them consistent.
            if (hashCode == 798292259 && action.equals("android.intent.action.BOOT_COMPLETED")) {
                Context appContext = context.getApplicationContext();
                VpnControlBridge.INSTANCE.init(appContext);
                VpnBootPrefs vpnBootPrefs = VpnBootPrefs.INSTANCE;
                if (vpnBootPrefs.isBootAutoStartHandled(appContext)) {
                    Log.i(TAG, "Boot auto-start already handled for this boot cycle");
                    return;
                }
                if (TrustTunnelVpnService.Companion.isServiceRunning()) {
                    Log.i(TAG, "VPN already active, skip boot auto-start");
                    vpnBootPrefs.markBootAutoStartHandled(appContext);
                    return;
                }
                if (BootAutoStartService.Companion.isRunning()) {
                    Log.i(TAG, "Boot auto-start service already running");
                    return;
                } else if (!vpnBootPrefs.autoStartOnBoot(appContext)) {
                    Log.i(TAG, "Auto-start on boot is disabled");
                    vpnBootPrefs.markBootAutoStartHandled(appContext);
                    return;
                } else {
                    String encodedConfig = vpnBootPrefs.encodedConfig(appContext);
                    if (encodedConfig == null || StringsKt.isBlank(encodedConfig)) {
                        Log.w(TAG, "Boot config empty; sync boot prefs by opening the app once");
                        vpnBootPrefs.markBootAutoStartHandled(appContext);
                        return;
                    }
                    Log.i(TAG, "Starting boot auto-connect foreground service");
                    vpnBootPrefs.markBootAutoStartHandled(appContext);
                    appContext.startForegroundService(new Intent(appContext, BootAutoStartService.class));
                    return;
                }
            }
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }
}
