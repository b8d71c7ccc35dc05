/*
 * Receives the toggle broadcast and passes the requested direction to VpnToggleHelper.toggle;
 * intents with any other action, or a null intent, are ignored.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class VpnToggleReceiver extends BroadcastReceiver {
    public static final String ACTION_TOGGLE = "com.torlanex.trusttunnel.vpn_plugin.ACTION_TOGGLE";

    public static final Companion Companion = new Companion(null);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (!ACTION_TOGGLE.equals(action)) {
            return;
        }
        // Null means the intent carried no direction, which leaves the choice to toggle; the false
        // default of getBooleanExtra is never used, because the extra is known to be present.
        Boolean connect = null;
        if (intent != null && intent.hasExtra(VpnToggleHelper.EXTRA_SHOULD_CONNECT)) {
            connect = intent.getBooleanExtra(VpnToggleHelper.EXTRA_SHOULD_CONNECT, false);
        }
        VpnToggleHelper.INSTANCE.toggle(context, connect);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker markerObject) {
            this();
        }
    }
}
