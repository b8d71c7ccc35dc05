/*
 * Starts the VPN after a reboot from inside a foreground service. onStartCommand enters the
 * foreground with a silent notification, checks the boot prefs, the stored config and whether the
 * VPN already runs, then waits for a usable network. A network callback or a timeout ends the
 * wait. scheduleConnect clears pending handler work, and tryConnect starts the boot connect, then
 * polls the tunnel state until it is up or the attempt limit is reached. The callbacks, the
 * timeout and the retry checks all run on one main-looper Handler, so none of them overlap. finish
 * runs once per instance: it tears everything down, marks the boot start handled and stops the
 * service.
 */
package com.torlanex.trusttunnel.vpn_plugin

import D0.ForegroundServiceCompat

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Short-lived foreground service that auto-starts the VPN after reboot.
 *
 * Waits for a usable network, runs the boot connect via [VpnToggleHelper] and polls until the
 * tunnel is up or limited retries are exhausted.
 */
class BootAutoStartService : Service() {

    /**
     * Handler on the main looper: network callbacks, the wait timeout and every retry check are
     * queued here, which keeps them in one sequence.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Counts connect attempts across every trigger and retry, so the limit applies to the whole
     * run rather than to each trigger.
     */
    private val attemptCounter = AtomicInteger(0)
    private var foregroundStarted = false

    /**
     * Holds the registered network callback. Null means nothing is registered, and
     * unregisterNetworkCallback relies on that to unregister at most once.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Clears the running flag, the callback, queued work and the notification. It does not go
     * through finish, so connectFinished and the boot prefs are left untouched here.
     */
    override fun onDestroy() {
        running = false
        unregisterNetworkCallback()
        handler.removeCallbacksAndMessages(null)
        releaseBootForeground()
        super.onDestroy()
    }

    /**
     * ensureBootForeground runs before the early returns, so every path enters the foreground
     * before stopSelf is reached through finish.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        running = true
        VpnControlBridge.init(applicationContext)
        ensureBootForeground()

        if (!VpnBootPrefs.INSTANCE.autoStartOnBoot(applicationContext)) {
            Log.i(TAG, "Auto-start disabled in boot prefs")
            finish(startId)
            return START_NOT_STICKY
        }

        // A null or blank config ends the run through finish, which still marks the boot start as
        // handled.
        val configJson = VpnBootPrefs.INSTANCE.encodedConfig(applicationContext)
        if (configJson.isNullOrBlank()) {
            Log.w(TAG, "Boot config missing; open the app once to sync the default server")
            finish(startId)
            return START_NOT_STICKY
        }

        if (TrustTunnelVpnService.isServiceRunning()) {
            Log.i(TAG, "VPN already active, skip boot auto-start service")
            finish(startId)
            return START_NOT_STICKY
        }

        waitForNetworkThenConnect(configJson, startId)
        return START_NOT_STICKY
    }

    private fun waitForNetworkThenConnect(configJson: String, startId: Int) {
        // If the active network already qualifies, the connect starts at once and no callback or
        // timeout is registered.
        val connectivityManager = getSystemService(ConnectivityManager::class.java)
        val activeNetwork = connectivityManager.activeNetwork
        if (hasUsableNetwork(connectivityManager, activeNetwork)) {
            scheduleConnect(configJson, startId, "network-already-up")
            return
        }

        // The request asks only for INTERNET. The callbacks still filter each network through
        // hasUsableNetwork, so an unvalidated network on another transport is ignored.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (hasUsableNetwork(connectivityManager, network)) {
                    unregisterNetworkCallback()
                    scheduleConnect(configJson, startId, "network-available")
                }
            }

            // Catches a network that was not usable at onAvailable but becomes usable later, for
            // example once it is validated.
            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                if (hasUsableNetwork(connectivityManager, network)) {
                    unregisterNetworkCallback()
                    scheduleConnect(configJson, startId, "network-capabilities")
                }
            }
        }
        networkCallback = callback
        // Callbacks run on the main looper, like the timeout, so only one of them starts a connect.
        connectivityManager.registerNetworkCallback(request, callback, handler)
        // After 20 s without a usable network, the connect is tried anyway. A network callback
        // arriving first clears this timeout through scheduleConnect.
        handler.postDelayed(
            { onNetworkWaitTimeout(configJson, startId) },
            NETWORK_WAIT_MS,
        )
    }

    private fun unregisterNetworkCallback() {
        val callback = networkCallback ?: return
        networkCallback = null
        // networkCallback is cleared before the call, and runCatching discards any exception from
        // unregistering, so callers can invoke this repeatedly.
        runCatching {
            getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(callback)
        }
    }

    /**
     * Requires INTERNET. A validated network always passes. An unvalidated one passes only on
     * Wi-Fi, cellular or Ethernet, so an unvalidated Wi-Fi network returns true while an
     * unvalidated network on another transport returns false.
     */
    private fun hasUsableNetwork(
        connectivityManager: ConnectivityManager,
        network: Network?,
    ): Boolean {
        network ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return true
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun scheduleConnect(configJson: String, startId: Int, trigger: String) {
        // Dropping every queued message removes the pending timeout or retry check, so one trigger
        // cannot start a second connect chain after another.
        handler.removeCallbacksAndMessages(null)
        tryConnect(configJson, startId, trigger)
    }

    private fun onNetworkWaitTimeout(configJson: String, startId: Int) {
        unregisterNetworkCallback()
        scheduleConnect(configJson, startId, "network-timeout")
    }

    private fun tryConnect(configJson: String, startId: Int, trigger: String) {
        // Once finish has run, late triggers and queued retries do nothing.
        if (connectFinished.get()) return
        if (TrustTunnelVpnService.isServiceRunning()) {
            Log.i(TAG, "VPN became active before boot connect ($trigger)")
            finish(startId)
            return
        }

        // With MAX_CONNECT_ATTEMPTS = 8 and RETRY_INTERVAL_MS = 2000, attempts start at about 0, 2
        // … 14 s after the first trigger, and the last check runs at about 16 s.
        val attempt = attemptCounter.incrementAndGet()
        Log.i(TAG, "Boot connect attempt $attempt/$MAX_CONNECT_ATTEMPTS ($trigger)")

        // An unprepared VPN stops all attempts at once instead of using up the retries.
        if (!TrustTunnelVpnService.isPrepared(applicationContext)) {
            Log.w(TAG, "VPN not prepared, stopping boot auto-start attempts")
            finish(startId)
            return
        }

        // The silent notification is removed before the connect call. The foregroundStarted flag
        // turns the later releases in finish and onDestroy into no-ops.
        releaseBootForeground()
        VpnToggleHelper.runBootConnect(applicationContext, configJson)

        // Check the outcome later and retry until the attempt limit is reached.
        handler.postDelayed(
            {
                if (TrustTunnelVpnService.isServiceRunning()) {
                    Log.i(TAG, "Boot connect succeeded on attempt $attempt")
                    finish(startId)
                } else if (attempt >= MAX_CONNECT_ATTEMPTS) {
                    Log.w(TAG, "Boot connect failed after $attempt attempts")
                    finish(startId)
                } else {
                    // Each retry runs tryConnect again, so the running and prepared checks repeat
                    // and the counter increases.
                    tryConnect(configJson, startId, "retry-$attempt")
                }
            },
            RETRY_INTERVAL_MS,
        )
    }

    private fun finish(startId: Int) {
        // compareAndSet lets only the first caller through, so markBootAutoStartHandled and
        // stopSelf run once per instance.
        if (!connectFinished.compareAndSet(false, true)) return
        unregisterNetworkCallback()
        handler.removeCallbacksAndMessages(null)
        releaseBootForeground()
        VpnBootPrefs.INSTANCE.markBootAutoStartHandled(applicationContext)
        stopSelf(startId)
    }

    private fun ensureBootForeground() {
        if (foregroundStarted) return
        foregroundStarted = true
        val notification = buildSilentBootNotification()
        // From Q onward the foreground start goes through ForegroundServiceCompat. Older versions
        // call startForeground with the boot notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundServiceCompat.startForeground(
                this,
                notification,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun buildSilentBootNotification(): Notification {
        val localizedContext = VpnControlBridge.localizedContext(applicationContext)
        // The channel is created with the quiet, minimal-importance settings before the
        // notification is built on it.
        val channelId = VpnNotificationChannels.foregroundChannelId(
            expandedStatusShade = false,
            runQuietly = true,
        )
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        VpnNotificationChannels.ensureChannel(
            context = applicationContext,
            notificationManager = notificationManager,
            channelId = channelId,
            name = localizedContext.getString(R.string.vpn_boot_channel_name),
            description = localizedContext.getString(R.string.vpn_boot_channel_description),
            runQuietly = true,
            minimalImportance = true,
        )
        return VpnNotificationUi.buildMinimalNotification(
            context = localizedContext,
            channelId = channelId,
            title = localizedContext.getString(R.string.vpn_control_notification_title),
            smallIcon = android.R.drawable.ic_dialog_info,
        )
    }

    /**
     * Paired with ensureBootForeground through the flag, so each foreground start is released at
     * most once.
     */
    private fun releaseBootForeground() {
        if (!foregroundStarted) {
            return
        }
        foregroundStarted = false
        VpnNotifications.cancelBoot(this)
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    companion object {
        /** True while [BootAutoStartService] is running. */
        @Volatile
        private var running: Boolean = false

    /**
     * Timing: 20 s network wait, then up to 8 attempts 2 s apart, so in the worst case the run
     * ends about 36 s after start.
     */
    private const val TAG = "BootAutoStartService"
    private const val NOTIFICATION_ID = VpnNotificationIds.BOOT
    private const val RETRY_INTERVAL_MS = 2_000L
    private const val MAX_CONNECT_ATTEMPTS = 8
    private const val NETWORK_WAIT_MS = 20_000L

        /** Whether the boot auto-start service is currently running. */
        fun isRunning(): Boolean = running

        /** Stops pending boot auto-start work once the VPN is already active. */
        fun cancelIfVpnActive(context: Context) {
            // Acts only while TrustTunnelVpnService reports running. Stopping the service then
            // leads to onDestroy.
            if (!TrustTunnelVpnService.isServiceRunning()) {
                return
            }
            Log.i(TAG, "VPN active — cancelling boot auto-start work")
            VpnNotifications.cancelBoot(context.applicationContext)
            context.applicationContext.stopService(
                Intent(context.applicationContext, BootAutoStartService::class.java),
            )
        }
    }

    /**
     * Per-instance flag that is never reset. After finish it blocks tryConnect and any further
     * finish calls.
     */
    private val connectFinished = AtomicBoolean(false)
}
