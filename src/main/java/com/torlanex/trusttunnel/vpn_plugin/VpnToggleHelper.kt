/*
 * Starts or stops the VPN service without blocking the caller. toggle picks a direction, either
 * explicitly or from VpnControlBridge state, and runBootConnect uses a config it is handed. Both
 * go through runToggle, which works on a new thread with the application context.
 * togglePendingIntent builds broadcasts to VpnToggleReceiver carrying EXTRA_SHOULD_CONNECT. Every
 * run ends by asking VpnControlBridge to schedule a tile update.
 */
package com.torlanex.trusttunnel.vpn_plugin

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.torlanex.trusttunnel.VpnNotPreparedException

/**
 * Connect/disconnect VPN off the main thread.
 */
internal object VpnToggleHelper {
    private const val TAG = "VpnToggleHelper"

    /**
     * Boolean extra put on toggle broadcasts, where true means connect and false means disconnect.
     */
    const val EXTRA_SHOULD_CONNECT = "should_connect"

    /**
     * Separate request codes keep the connect and disconnect PendingIntents from replacing each
     * other, because intents that differ only in extras would otherwise match.
     */
    private const val REQUEST_CODE_CONNECT = 100
    private const val REQUEST_CODE_DISCONNECT = 101

    /** Connects, disconnects, or toggles VPN state. */
    fun toggle(context: Context, forceConnect: Boolean? = null) {
        // The bridge is initialised before its state and cached config are read below.
        VpnControlBridge.init(context)
        // A null forceConnect flips state, connecting unless the bridge reports it should
        // disconnect. For example, forceConnect=false always disconnects.
        val connect = forceConnect ?: !VpnControlBridge.shouldDisconnectFromQs()
        Log.i(
            TAG,
            "toggle connect=$connect session=${TrustTunnelVpnService.isVpnSessionActive()} tunnel=${TrustTunnelVpnService.isTunnelConnected()}",
        )
        if (connect) {
            // The config is read on the caller's thread, and a null or blank value is rejected
            // later inside runToggle.
            val encodedConfig = VpnControlBridge.encodedConfig()
            runToggle(context.applicationContext, shouldConnect = true, encodedConfig = encodedConfig)
        } else {
            runToggle(context.applicationContext, shouldConnect = false, encodedConfig = null)
        }
    }

    /** Connects with [config] on a background thread. */
    fun runBootConnect(context: Context, config: String) {
        runToggle(context.applicationContext, shouldConnect = true, encodedConfig = config)
    }

    /**
     * Each call starts its own thread. The finally block also runs after the early returns, so the
     * tile refresh happens on every outcome.
     */
    private fun runToggle(context: Context, shouldConnect: Boolean, encodedConfig: String?) {
        Thread {
            try {
                if (shouldConnect) {
                    if (encodedConfig.isNullOrBlank()) {
                        Log.w(TAG, "Cannot connect: cached config is empty")
                        return@Thread
                    }
                    // Per-app rules are synced from the config before the permission check, so
                    // they update even when the start is refused.
                    PerAppVpnBridge.INSTANCE.init(context)
                    PerAppVpnBridge.INSTANCE.syncFromConfig(encodedConfig)
                    // Without VPN permission, it only logs and returns, and nothing here asks the
                    // user for permission.
                    if (!TrustTunnelVpnService.isPrepared(context)) {
                        Log.w(TAG, "VPN is not prepared; open the app once to grant permission")
                        return@Thread
                    }
                    TrustTunnelVpnService.start(context, encodedConfig)
                } else {
                    // The bridge is marked disconnected before the service stop is requested.
                    VpnControlBridge.updateConnectionState(false)
                    TrustTunnelVpnService.stop(context)
                }
            } catch (e: VpnNotPreparedException) {
                Log.w(TAG, "VPN permission was not granted", e)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to toggle VPN", e)
            } finally {
                // The true argument is passed whether the toggle succeeded, returned early or
                // threw.
                VpnControlBridge.scheduleTileUpdate(true)
            }
        }.start()
    }

    /** Creates a broadcast [PendingIntent] that connects or disconnects the VPN. */
    fun togglePendingIntent(context: Context, shouldConnect: Boolean): PendingIntent {
        val appContext = context.applicationContext
        val intent = Intent(appContext, VpnToggleReceiver::class.java).apply {
            action = VpnToggleReceiver.ACTION_TOGGLE
            // Setting the package keeps the broadcast within this app.
            `package` = appContext.packageName
            putExtra(EXTRA_SHOULD_CONNECT, shouldConnect)
        }
        val requestCode = if (shouldConnect) REQUEST_CODE_CONNECT else REQUEST_CODE_DISCONNECT
        // FLAG_IMMUTABLE stops other apps from changing the intent. FLAG_UPDATE_CURRENT refreshes
        // the extras on an existing PendingIntent with the same request code.
        val immutable = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getBroadcast(appContext, requestCode, intent, immutable)
    }
}
