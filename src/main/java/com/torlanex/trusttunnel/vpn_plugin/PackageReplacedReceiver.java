/*
 * Broadcast receiver that reacts only when this app's own package has been replaced. It
 * initialises VpnControlBridge with the application context and then calls bootstrapForQs.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

public final class PackageReplacedReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action returns without touching VpnControlBridge.
        if (!Objects.equals(intent != null ? intent.getAction() : null, "android.intent.action.MY_PACKAGE_REPLACED")) {
            return;
        }
        VpnControlBridge vpnControlBridge = VpnControlBridge.INSTANCE;
        Context appContext = context.getApplicationContext();
        // init runs before bootstrapForQs, on the same application context used at boot.
        vpnControlBridge.init(appContext);
        vpnControlBridge.bootstrapForQs();
    }
}
