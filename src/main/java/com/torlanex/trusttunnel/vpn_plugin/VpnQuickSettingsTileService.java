/*
 * Drives a Quick Settings tile that shows the VPN state and toggles it. While the system has the
 * tile listening, the service records itself as the live instance and gives VpnControlBridge a
 * refresh callback, so changes on the bridge side redraw the tile; both are cleared when listening
 * stops. A click reads the bridge to pick the direction, then sends a toggle PendingIntent after
 * unlock. The companion lets other code redraw a listening tile at once and ask the system to
 * start listening.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class VpnQuickSettingsTileService extends TileService {
    private static final String TAG = "VpnQsTile";

    /**
     * Volatile, so an instance stored by the listening callbacks is visible to requestTileUpdate
     * on whichever thread calls it.
     */
    private static volatile VpnQuickSettingsTileService listeningInstance;

    public static final Companion Companion = new Companion(null);

    @Override
    public void onStartListening() {
        super.onStartListening();
        VpnQuickSettingsTileService.listeningInstance = this;
        VpnControlBridge bridge = VpnControlBridge.INSTANCE;
        bridge.init(getApplicationContext());
        bridge.bootstrapForQs();
        // The lambda returns Unit because the bridge takes a Kotlin function; onStopListening
        // replaces it with null.
        bridge.setTileRefreshCallback(() -> {
            applyTileState();
            return Unit.INSTANCE;
        });
        applyTileState();
    }

    @Override
    public void onStopListening() {
        VpnControlBridge bridge = VpnControlBridge.INSTANCE;
        bridge.setTileRefreshCallback(null);
        // The static is cleared only if it still points here, so a newer instance that has already
        // started listening is not dropped.
        if (VpnQuickSettingsTileService.listeningInstance == this) {
            VpnQuickSettingsTileService.listeningInstance = null;
        }
        super.onStopListening();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        VpnControlBridge bridge = VpnControlBridge.INSTANCE;
        bridge.init(getApplicationContext());
        bridge.bootstrapForQs();
        applyTileState();
    }

    @Override
    public void onClick() {
        VpnControlBridge bridge = VpnControlBridge.INSTANCE;
        bridge.init(getApplicationContext());
        // Heal and bootstrap run before the direction is read, so shouldDisconnectFromQs is asked
        // after both.
        bridge.healQsToggleState();
        bridge.bootstrapForQs();
        // connect is the opposite of shouldDisconnectFromQs: true means the toggle will start the
        // VPN.
        boolean connect = !bridge.shouldDisconnectFromQs();
        Log.i(VpnQuickSettingsTileService.TAG, "onClick connect=" + connect + " available=" + bridge.isQsTileAvailable());
        final PendingIntent intent = VpnToggleHelper.INSTANCE.togglePendingIntent(getApplicationContext(), connect);
        // unlockAndRun has the user unlock a locked device before the block runs; connect and the
        // PendingIntent are computed first and captured by the lambda.
        unlockAndRun(() -> {
            try {
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(VpnQuickSettingsTileService.TAG, "Toggle PendingIntent canceled", e);
                // The PendingIntent is no longer valid, so toggle directly.
                VpnToggleHelper.INSTANCE.toggle(getApplicationContext(), connect);
            }
        });
    }

    private final void applyTileState() {
        Tile tile = getQsTile();
        // getQsTile gives null when no tile is bound, and then there is nothing to draw.
        if (tile == null) {
            return;
        }
        VpnControlBridge bridge = VpnControlBridge.INSTANCE;
        bridge.init(getApplicationContext());
        Context localized = bridge.localizedContext(getApplicationContext());
        boolean available = bridge.isQsTileAvailable();
        boolean active = bridge.isConnectedForDisplay();
        // The text stays empty while the tile is unavailable, so no subtitle or state description
        // shows then.
        String stateText = "";
        if (available) {
            stateText = active
                    ? localized.getString(R.string.vpn_control_tile_connected)
                    : localized.getString(R.string.vpn_control_tile_disconnected);
        }
        // Example: available and connected gives STATE_ACTIVE; unavailable gives STATE_UNAVAILABLE
        // whatever the connection.
        tile.setState(!available ? Tile.STATE_UNAVAILABLE : (active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE));
        tile.setLabel(localized.getString(R.string.vpn_control_tile_label));
        int sdk = Build.VERSION.SDK_INT;
        tile.setIcon(Icon.createWithResource(
                this,
                !available
                        ? R.drawable.ic_qs_tile_inactive
                        : (active
                        ? R.drawable.ic_qs_tile_active
                        : R.drawable.ic_qs_tile_inactive)
        ));
        // setStateDescription needs API 30 and setSubtitle needs API 29; older versions get only
        // the state, label and icon.
        if (sdk >= Build.VERSION_CODES.R) {
            tile.setStateDescription(stateText);
        }
        if (sdk >= Build.VERSION_CODES.Q) {
            tile.setSubtitle(stateText);
        }
        tile.updateTile();
        Log.i(VpnQuickSettingsTileService.TAG, "applyTileState available=" + available + " connected=" + active);
    }

    public static final class Companion {
        private Companion() {
        }

        public final void requestTileUpdate(Context context) {
            if (context == null) {
                return;
            }
            Context app = context.getApplicationContext();
            // A listening tile is redrawn at once; requestListeningState covers the case where
            // none is listening, letting the system bind the service so that onStartListening
            // draws it.
            VpnQuickSettingsTileService live = VpnQuickSettingsTileService.listeningInstance;
            if (live != null) {
                live.applyTileState();
            }
            TileService.requestListeningState(
                    app,
                    new ComponentName(app, VpnQuickSettingsTileService.class)
            );
        }

        public Companion(DefaultConstructorMarker markerObject) {
            this();
        }
    }
}
