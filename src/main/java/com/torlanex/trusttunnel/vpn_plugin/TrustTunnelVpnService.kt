package com.torlanex.trusttunnel.vpn_plugin

import com.torlanex.trusttunnel.VpnNotPreparedException
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import standin.tunnel.TunnelClient
import java.net.InetAddress
import java.net.URI

/**
 * The VPN service. Started with a configuration (TOML text), it enters the foreground, builds the
 * tunnel device with [VpnService.Builder], connects upstream to the configured endpoint and moves
 * through the [VpnManagerState] values until it is stopped. A lost upstream is recovered only
 * while auto-reconnect is on and the user did not ask to disconnect.
 */
class TrustTunnelVpnService : VpnService() {

    private val handler = Handler(Looper.getMainLooper())
    private var config: String? = null
    @Volatile
    private var tunnel: ParcelFileDescriptor? = null
    private var upstream: TunnelClient? = null
    /** Bumped whenever the upstream is replaced or closed, so a late report from an old one is dropped. */
    private var upstreamGeneration = 0
    @Volatile
    private var inForeground = false
    private var lastNotificationFingerprint: String? = null

    private val recoveryRunnable = Runnable { recover() }
    private val trafficRunnable = Runnable {
        postForegroundNotification(force = false)
        scheduleTrafficRefresh()
    }

    override fun onCreate() {
        super.onCreate()
        VpnControlBridge.init(applicationContext)
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val configuration = intent?.getStringExtra(EXTRA_CONFIG)
        if (intent?.action == ACTION_STOP || configuration.isNullOrBlank()) {
            disconnect()
        } else {
            connect(configuration)
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        disconnect()
    }

    override fun onDestroy() {
        sessionActive = false
        inForeground = false
        closeTunnel()
        setState(VpnManagerState.DISCONNECTED)
        if (instance === this) {
            instance = null
        }
        // With the service gone, the control notification may take the foreground one's place.
        VpnControlBridge.reconcileNotificationState()
        super.onDestroy()
    }

    /** A start while running drops the current tunnel and builds a new one from [configuration]. */
    private fun connect(configuration: String) {
        closeTunnel()
        config = configuration
        sessionActive = true
        VpnControlBridge.clearUserRequestedDisconnect()
        VpnTrafficSpeedTracker.INSTANCE.reset()
        setState(VpnManagerState.CONNECTING)
        postForegroundNotification(force = false)
        VpnControlBridge.dismissControlNotification()

        val endpoint = TunnelConfig.endpoint(configuration)
        tunnel = endpoint?.let { establishTunnel(configuration) }
        // establish() gives null when the app is not (or no longer) prepared; like a missing
        // endpoint, that ends the session.
        if (endpoint == null || tunnel == null) {
            Log.w(TAG, "Cannot build the tunnel (endpoint=$endpoint)")
            disconnect()
            return
        }
        openUpstream(endpoint)
    }

    private fun establishTunnel(configuration: String): ParcelFileDescriptor? = runCatching {
        val builder = Builder()
            .setSession(getString(R.string.vpn_control_notification_title))
            .addAddress(InetAddress.getByName(TUNNEL_ADDRESS), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        TunnelConfig.list(configuration, TunnelConfig.DNS_SERVERS).orEmpty()
            .filter(TunnelConfig::isDnsServer)
            .forEach { builder.addDnsServer(InetAddress.getByName(it)) }
        PerAppVpnBridge.INSTANCE.init(this)
        PerAppVpnBridge.INSTANCE.syncFromConfig(configuration)
        PerAppVpnBridge.INSTANCE.configureBuilder(builder, packageName)
        builder.establish()
    }.onFailure { Log.e(TAG, "Failed to establish the tunnel", it) }.getOrNull()

    private fun openUpstream(endpoint: Pair<String, Int>) {
        val generation = ++upstreamGeneration
        val client = TunnelClient(endpoint.first, endpoint.second, object : TunnelClient.Listener {
            override fun onConnected() {
                handler.post { if (generation == upstreamGeneration) setState(VpnManagerState.CONNECTED) }
            }

            override fun onLost() {
                handler.post { if (generation == upstreamGeneration) onUpstreamLost() }
            }
        })
        upstream = client
        client.connect()
    }

    private fun onUpstreamLost() {
        if (sessionActive && VpnControlBridge.autoReconnectEnabled() && !VpnControlBridge.userRequestedDisconnect()) {
            setState(VpnManagerState.WAITING_FOR_RECOVERY)
            handler.postDelayed(recoveryRunnable, RECOVERY_DELAY_MS)
        } else {
            disconnect()
        }
    }

    private fun recover() {
        val endpoint = config?.let(TunnelConfig::endpoint) ?: return
        if (getSystemService(ConnectivityManager::class.java).activeNetwork == null) {
            setState(VpnManagerState.WAITING_FOR_NETWORK)
            handler.postDelayed(recoveryRunnable, RECOVERY_DELAY_MS)
            return
        }
        setState(VpnManagerState.RECOVERING)
        openUpstream(endpoint)
    }

    /** Ends the session: closes the tunnel, leaves the foreground and stops the service. */
    private fun disconnect() {
        sessionActive = false
        leaveForeground()
        closeTunnel()
        setState(VpnManagerState.DISCONNECTED)
        stopSelf()
    }

    private fun closeTunnel() {
        handler.removeCallbacks(recoveryRunnable)
        handler.removeCallbacks(trafficRunnable)
        upstreamGeneration++
        upstream?.close()
        upstream = null
        runCatching { tunnel?.close() }
        tunnel = null
    }

    /** Entering and leaving CONNECTED is what the bridge, analytics and boot auto-start hear of. */
    private fun setState(newState: VpnManagerState) {
        val old = state
        state = newState
        if (newState == VpnManagerState.CONNECTED && old != VpnManagerState.CONNECTED) {
            VpnControlBridge.updateConnectionState(true)
            AnalyticsBridge.INSTANCE.trackVpnConnect(this)
            BootAutoStartService.cancelIfVpnActive(this)
            scheduleTrafficRefresh()
        } else if (old == VpnManagerState.CONNECTED && newState != VpnManagerState.CONNECTED) {
            VpnControlBridge.updateConnectionState(false)
            AnalyticsBridge.INSTANCE.trackVpnDisconnect(this)
        }
        if (inForeground) {
            postForegroundNotification(force = false)
        }
    }

    private fun scheduleTrafficRefresh() {
        handler.removeCallbacks(trafficRunnable)
        if (state == VpnManagerState.CONNECTED && VpnControlBridge.showSpeedInNotification()) {
            handler.postDelayed(trafficRunnable, VpnControlBridge.speedNotificationUpdateIntervalMs())
        }
    }

    /**
     * Posts the foreground notification, entering the foreground the first time. Without [force],
     * a notification whose text and preferences did not change is not posted again.
     */
    private fun postForegroundNotification(force: Boolean) {
        val uiContext = VpnControlBridge.localizedContext(this)
        val expanded = VpnControlBridge.showSystemNotificationActions()
        val quiet = VpnControlBridge.silentNotifications()
        val connected = state == VpnManagerState.CONNECTED
        val status = uiContext.getString(
            if (connected) R.string.vpn_foreground_connected else R.string.vpn_foreground_connecting,
        )
        val traffic = if (connected && VpnControlBridge.showSpeedInNotification()) {
            VpnTrafficSpeedTracker.INSTANCE.combinedTrafficLine(true, true)
        } else {
            null
        }
        val text = listOfNotNull(status, traffic).joinToString("\n")
        val fingerprint = listOf(text, expanded, quiet, VpnControlBridge.appLocaleTag()).joinToString("|")
        if (!force && inForeground && fingerprint == lastNotificationFingerprint) {
            return
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = VpnNotificationChannels.foregroundChannelId(expandedStatusShade = expanded, runQuietly = quiet)
        VpnNotificationChannels.ensureChannel(
            this,
            notificationManager,
            channelId = channelId,
            name = uiContext.getString(R.string.vpn_foreground_channel_name),
            description = uiContext.getString(R.string.vpn_foreground_channel_description),
            runQuietly = quiet,
        )
        val notification = VpnNotificationUi.buildActionNotification(
            context = uiContext,
            channelId = channelId,
            title = uiContext.getString(R.string.vpn_foreground_running),
            text = text,
            actionLabel = uiContext.getString(R.string.vpn_control_action_disconnect),
            actionPendingIntent = VpnToggleHelper.togglePendingIntent(this, false),
            actionIcon = android.R.drawable.ic_menu_close_clear_cancel,
            smallIcon = android.R.drawable.ic_lock_lock,
            useCompatActionRow = expanded,
            collapsedDetail = quiet,
        )
        lastNotificationFingerprint = fingerprint
        if (inForeground) {
            notificationManager.notify(VpnNotificationIds.FOREGROUND, notification)
        } else {
            startForeground(VpnNotificationIds.FOREGROUND, notification)
            inForeground = true
        }
    }

    private fun leaveForeground() {
        if (!inForeground) return
        inForeground = false
        lastNotificationFingerprint = null
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    companion object {
        private const val TAG = "TrustTunnelVpnService"
        private const val ACTION_START = "com.torlanex.trusttunnel.vpn_plugin.ACTION_START_VPN"
        private const val ACTION_STOP = "com.torlanex.trusttunnel.vpn_plugin.ACTION_STOP_VPN"
        private const val EXTRA_CONFIG = "config"
        /** The tunnel device's own address. */
        private const val TUNNEL_ADDRESS = "172.19.0.1"
        private const val RECOVERY_DELAY_MS = 2_000L

        /** Set from onCreate to onDestroy. */
        @Volatile
        private var instance: TrustTunnelVpnService? = null
        @Volatile
        private var state: VpnManagerState = VpnManagerState.DISCONNECTED
        /** True from a start until the session ends (connecting, connected or recovering). */
        @Volatile
        private var sessionActive = false

        /** Starts the service with [config]; a running service restarts its tunnel with it. */
        fun start(context: Context, config: String) {
            if (!isPrepared(context)) {
                throw VpnNotPreparedException()
            }
            context.startForegroundService(
                Intent(context, TrustTunnelVpnService::class.java)
                    .setAction(ACTION_START)
                    .putExtra(EXTRA_CONFIG, config),
            )
        }

        /** Asks a running service to end its session; does nothing when none runs. */
        fun stop(context: Context) {
            if (instance == null) return
            context.startService(Intent(context, TrustTunnelVpnService::class.java).setAction(ACTION_STOP))
        }

        fun isPrepared(context: Context): Boolean = VpnService.prepare(context) == null

        fun isServiceRunning(): Boolean = instance != null

        fun isVpnSessionActive(): Boolean = sessionActive

        fun isForegroundSessionAlive(): Boolean = sessionActive && instance?.inForeground == true

        fun isTunnelUp(): Boolean = instance?.tunnel != null

        fun isTunnelConnected(): Boolean = state == VpnManagerState.CONNECTED

        fun currentState(): VpnManagerState = state

        /** Without a running service, no session or connection can be live. */
        fun healStaleSessionFlags() {
            if (instance == null) {
                sessionActive = false
                state = VpnManagerState.DISCONNECTED
            }
        }

        fun dismissForegroundNotificationIfPresent() {
            instance?.let { service -> service.handler.post { service.leaveForeground() } }
        }

        fun refreshForegroundNotificationIfRunning(force: Boolean) {
            instance?.let { service -> service.handler.post { service.postForegroundNotification(force) } }
        }

        /** The speed line's display and interval may have changed. */
        fun onAppPreferencesChanged() {
            instance?.let { service ->
                service.handler.post {
                    if (service.inForeground) service.postForegroundNotification(force = false)
                    service.scheduleTrafficRefresh()
                }
            }
        }
    }
}

/**
 * The configuration keys the service and [VpnManagerImpl] read. Each is one single-line
 * `key = value` entry of the TOML text, found the way PerAppVpnBridge finds its lists:
 * `address = "203.0.113.5:443"` (the endpoint, ip:port, IPv6 in brackets),
 * `domain = "vpn.example.org"`, `server_name = "vpn.example.org"` and
 * `dns_servers = ["192.0.2.53", "2001:db8::53"]`.
 */
internal object TunnelConfig {
    const val ADDRESS = "address"
    const val DOMAIN = "domain"
    const val SERVER_NAME = "server_name"
    const val DNS_SERVERS = "dns_servers"

    private val QUOTED = Regex("\"([^\"]*)\"")
    private const val OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)"
    private val IPV4 = Regex("($OCTET\\.){3}$OCTET")
    private const val LABEL = "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?"
    private val HOST_NAME = Regex("(?=.{1,253}$)($LABEL\\.)*$LABEL")

    /** The text after `key =` on the key's line, or null when the key is absent. */
    fun value(toml: String, key: String): String? =
        Regex("(?m)^\\s*" + Regex.escape(key) + "\\s*=\\s*(.*?)\\s*$").find(toml)?.groupValues?.get(1)

    /** A quoted string value; null when absent or not one quoted string. */
    fun string(toml: String, key: String): String? =
        value(toml, key)?.let { QUOTED.matchEntire(it)?.groupValues?.get(1) }

    /** A `[...]` list of quoted strings; null when absent or not such a list. */
    fun list(toml: String, key: String): List<String>? {
        val inner = value(toml, key)?.takeIf { it.startsWith("[") && it.endsWith("]") }
            ?.drop(1)?.dropLast(1)?.trim()?.removeSuffix(",") ?: return null
        if (inner.isBlank()) return emptyList()
        return inner.split(',').map { QUOTED.matchEntire(it.trim())?.groupValues?.get(1) ?: return null }
    }

    /** The endpoint's address and port, or null when [ADDRESS] is missing or not ip:port. */
    fun endpoint(toml: String): Pair<String, Int>? {
        val value = string(toml, ADDRESS) ?: return null
        val host = value.substringBeforeLast(':', "")
        val address = host.removeSurrounding("[", "]")
        val port = value.substringAfterLast(':').toIntOrNull() ?: return null
        val bracketsRight = (address == host) == (':' !in address)
        return (address to port).takeIf { port in 1..65535 && bracketsRight && isIpAddress(address) }
    }

    /** IPv4 dotted quad or IPv6 text; never looks a name up. */
    fun isIpAddress(value: String): Boolean =
        IPV4.matches(value) ||
            (':' in value && runCatching { URI("tcp://[$value]").host != null }.getOrDefault(false))

    fun isHostName(value: String): Boolean = HOST_NAME.matches(value)

    /** An IP address that VpnService.Builder takes as a DNS server: not loopback, not any-local. */
    fun isDnsServer(value: String): Boolean =
        isIpAddress(value) && InetAddress.getByName(value).let { !it.isLoopbackAddress && !it.isAnyLocalAddress }
}
