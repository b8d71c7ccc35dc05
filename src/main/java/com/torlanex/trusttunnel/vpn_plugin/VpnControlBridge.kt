/*
 * Keeps the VPN control state and app settings in one private SharedPreferences file, so the Quick
 * Settings tile, the home-screen widget, notifications and the VPN service can read them without
 * the app screen open. init must run first. Until then prefs is null, every getter returns its
 * default and every write does nothing. syncState is the main entry point: it saves a full
 * snapshot, copies the config into VpnConfigStorage and the boot prefs, picks between a direct
 * notification refresh and a debounced reconcile, and schedules a tile refresh. All tile and
 * notification work is posted to the main looper, with separate debounce delays.
 */
package com.torlanex.trusttunnel.vpn_plugin

import com.torlanex.trusttunnel.VpnConfigStorage
import com.torlanex.trusttunnel.vpn_plugin.VpnQuickSettingsTileService.Companion as TileCompanion
import com.torlanex.trusttunnel.vpn_plugin.VpnToggleAppWidget.Companion as WidgetCompanion
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.TileService
import java.util.Locale

/**
 * SharedPreferences-backed VPN facade for control components (QS tile, system notifications).
 */
object VpnControlBridge {
    private const val PREFS_NAME = "trusttunnel_vpn_control"
    private const val KEY_HAS_SERVERS = "has_servers"
    private const val KEY_IS_CONNECTED = "is_connected"
    private const val KEY_ENCODED_CONFIG = "encoded_config"
    private const val KEY_SERVER_NAME = "server_name"
    private const val KEY_SHOW_NOTIFICATIONS = "show_notifications"
    private const val KEY_SHOW_SYSTEM_NOTIFICATION_ACTIONS = "show_system_notification_actions"
    private const val KEY_SILENT_NOTIFICATIONS = "silent_notifications"
    private const val KEY_BACK_MINIMIZES_APP = "back_minimizes_app"
    private const val KEY_USER_REQUESTED_DISCONNECT = "user_requested_disconnect"
    private const val KEY_APP_LOCALE = "app_locale"
    private const val KEY_SHOW_SPEED_IN_NOTIFICATION = "show_speed_in_notification"
    private const val KEY_SPEED_NOTIFICATION_UPDATE_INTERVAL_MS = "speed_notification_update_interval_ms"
    private const val KEY_AUTO_START_ON_BOOT = "auto_start_on_boot"
    private const val KEY_AUTO_RECONNECT_ENABLED = "auto_reconnect_enabled"

    /**
     * Tile refreshes wait 120 ms and notification reconciles wait 300 ms. Bursts of calls within
     * those windows collapse into one run.
     */
    private const val TILE_UPDATE_DEBOUNCE_MS = 120L
    private const val RECONCILE_DEBOUNCE_MS = 300L
    /**
     * Work is posted to the main looper, so the runnables run on the UI thread whichever thread
     * calls the public methods.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This first runs the in-app refresh callback, if one is set, and then asks the tile and the
     * widget to redraw. appContext is passed as it stands and may still be null if init has not
     * run.
     */
    private val tileUpdateRunnable = Runnable {
        tileRefreshCallback?.invoke()
        TileCompanion.requestTileUpdate(appContext)
        WidgetCompanion.requestUpdate(appContext)
    }
    private val reconcileRunnable = Runnable { reconcileNotificationStateNow() }
    /**
     * Each scheduleTileUpdate call increments this counter. A posted runnable runs only if the
     * counter still matches the value it captured.
     */
    private var tileUpdateGeneration: Int = 0

    private var appContext: Context? = null
    private var prefs: SharedPreferences? = null
    private var notificationManager: VpnControlNotificationManager? = null
    private var tileRefreshCallback: (() -> Unit)? = null

    fun applicationContext(): Context? = appContext

    /**
     * A second call returns at once, so the first context wins. Only the application context is
     * kept, so an Activity passed in is not held.
     */
    fun init(context: Context) {
        if (prefs != null) {
            return
        }
        val app = context.applicationContext
        appContext = app
        prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        notificationManager = VpnControlNotificationManager(app)
    }

    /** Restores QS toggle state; config may fall back to [VpnConfigStorage]. */
    fun bootstrapForQs() {
        // If a config exists but has_servers is false, the flag is set so the tile becomes
        // available. The config may come from the VpnConfigStorage fallback in encodedConfig().
        val encoded = encodedConfig()
        if (encoded != null && !encoded.isBlank() && !hasServers()) {
            prefs?.edit()?.putBoolean(KEY_HAS_SERVERS, true)?.commit()
        }

        val actuallyConnected = TrustTunnelVpnService.isTunnelConnected()
        when {
            // While a session is active or the tunnel is up, the stored flag is set to the real
            // tunnel state. For example, a session that is still connecting stores false.
            TrustTunnelVpnService.isVpnSessionActive() || actuallyConnected -> {
                if (actuallyConnected != isConnected()) {
                    prefs?.edit()?.putBoolean(KEY_IS_CONNECTED, actuallyConnected)?.commit()
                }
            }
            // There is no session and no tunnel, so a stored true is stale and is cleared.
            isConnected() -> {
                prefs?.edit()?.putBoolean(KEY_IS_CONNECTED, false)?.commit()
            }
        }
        scheduleTileUpdate(immediate = true)
    }

    fun setTileRefreshCallback(callback: (() -> Unit)?) {
        tileRefreshCallback = callback
    }

    private fun notifyTileChanged() {
        scheduleTileUpdate()
    }

    fun syncState(
        hasServers: Boolean,
        isConnected: Boolean,
        encodedConfig: String?,
        serverName: String,
        showNotifications: Boolean,
        showSystemNotificationActions: Boolean,
        silentNotifications: Boolean,
        flutterLocale: String?,
    ) {
        // The old values are read before the write below, so the notification branch can tell what
        // changed.
        val wasNotificationsEnabled = showNotifications()
        val wasSystemActionsEnabled = showSystemNotificationActions()
        val wasSilentEnabled = silentNotifications()
        val oldLocale = appLocaleTag()
        val sessionAlive = TrustTunnelVpnService.isForegroundSessionAlive()
        // A live tunnel always stores true. A session that is alive but not yet connected stores
        // false. The caller's isConnected is used only when there is no session.
        val persistedConnected = when {
            TrustTunnelVpnService.isTunnelConnected() -> true
            sessionAlive -> false
            else -> isConnected
        }
        // commit() writes synchronously, so the reads later in this call and the tile refresh see
        // the new values.
        prefs?.edit()?.apply {
            putBoolean(KEY_HAS_SERVERS, hasServers)
            putBoolean(KEY_IS_CONNECTED, persistedConnected)
            putString(KEY_ENCODED_CONFIG, encodedConfig)
            putString(KEY_SERVER_NAME, serverName)
            putBoolean(KEY_SHOW_NOTIFICATIONS, showNotifications)
            putBoolean(KEY_SHOW_SYSTEM_NOTIFICATION_ACTIONS, showSystemNotificationActions)
            putBoolean(KEY_SILENT_NOTIFICATIONS, silentNotifications)
            // The locale is stored trimmed, and null becomes an empty string. This matches the
            // comparison at localeUnchanged.
            putString(KEY_APP_LOCALE, flutterLocale?.trim().orEmpty())
        }?.commit()
        persistEncodedConfigForBoot(encodedConfig)
        appContext?.let { VpnBootPrefs.INSTANCE.syncFromBridge(it) }

        // With notifications off, both the control notification and every VpnNotifications entry
        // are removed, whatever the session state.
        if (!showNotifications) {
            notificationManager?.dismiss()
            appContext?.let { VpnNotifications.cancelAll(it) }
        } else if (!sessionAlive) {
            val prefsUnchanged =
                wasNotificationsEnabled == showNotifications &&
                    wasSystemActionsEnabled == showSystemNotificationActions &&
                    wasSilentEnabled == silentNotifications
            val localeUnchanged = oldLocale == flutterLocale?.trim().orEmpty()

            // If only the connection data changed, the existing control notification is updated
            // right away. A change in a notification option or the locale goes through the
            // debounced reconcile instead, which cancels the notifications and rebuilds them.
            if (prefsUnchanged && localeUnchanged) {
                refreshControlNotification()
            } else {
                reconcileNotificationState()
            }
        }
        scheduleTileUpdate(immediate = true)
        // init is called before syncFromConfig on every sync, so the per-app bridge has a context
        // before it reads the config.
        appContext?.let { PerAppVpnBridge.INSTANCE.init(it) }
        PerAppVpnBridge.INSTANCE.syncFromConfig(encodedConfig)
    }

    fun updateConnectionState(isConnected: Boolean) {
        // The flag is written and the notifications reconciled only when the value actually
        // changes. The tile refresh below is scheduled on every call.
        if (this.isConnected() != isConnected) {
            prefs?.edit()?.putBoolean(KEY_IS_CONNECTED, isConnected)?.commit()
            if (!TrustTunnelVpnService.isForegroundSessionAlive()) {
                reconcileNotificationState()
            }
        }
        scheduleTileUpdate()
    }

    fun hasServers(): Boolean = prefs?.getBoolean(KEY_HAS_SERVERS, false) ?: false

    fun isConnected(): Boolean = prefs?.getBoolean(KEY_IS_CONNECTED, false) ?: false

    /**
     * Quick Settings toggle state: tile available and real tunnel connected.
     */
    fun isConnectedForDisplay(): Boolean =
        isQsTileAvailable() && TrustTunnelVpnService.isTunnelConnected()

    /**
     * The tile counts as available if has_servers is true or any non-blank config can be found,
     * including one in VpnConfigStorage.
     */
    fun isQsTileAvailable(): Boolean =
        hasServers() || !encodedConfig().isNullOrBlank()

    fun isVpnSessionActive(): Boolean = TrustTunnelVpnService.isVpnSessionActive()

    /**
     * Returns true while a session is active even if the tunnel is not connected yet, so a tap
     * during connecting disconnects.
     */
    fun shouldDisconnectFromQs(): Boolean =
        TrustTunnelVpnService.isVpnSessionActive() || TrustTunnelVpnService.isTunnelConnected()

    /** Clears stale session flags of the VPN service. */
    fun healQsToggleState() {
        TrustTunnelVpnService.healStaleSessionFlags()
    }

    /**
     * The prefs copy wins, and a blank value counts as missing. Otherwise a new VpnConfigStorage
     * is built and read, and a blank result becomes null.
     */
    fun encodedConfig(): String? {
        prefs?.getString(KEY_ENCODED_CONFIG, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val ctx = appContext ?: return null
        return getConfigStorage(ctx).load()?.takeIf { it.isNotBlank() }
    }

    fun serverName(): String = prefs?.getString(KEY_SERVER_NAME, "") ?: ""

    fun showNotifications(): Boolean = prefs?.getBoolean(KEY_SHOW_NOTIFICATIONS, false) ?: false

    fun showSystemNotificationActions(): Boolean =
        prefs?.getBoolean(KEY_SHOW_SYSTEM_NOTIFICATION_ACTIONS, false) ?: false

    fun silentNotifications(): Boolean = prefs?.getBoolean(KEY_SILENT_NOTIFICATIONS, false) ?: false

    /** Updates notification prefs and reconciles the notification state. */
    fun applyNotificationPreferences(showNotifications: Boolean, showSystemActions: Boolean, silent: Boolean) {
        prefs?.edit()?.apply {
            putBoolean(KEY_SHOW_NOTIFICATIONS, showNotifications)
            putBoolean(KEY_SHOW_SYSTEM_NOTIFICATION_ACTIONS, showSystemActions)
            putBoolean(KEY_SILENT_NOTIFICATIONS, silent)
        }?.commit()
        // Because the reconcile is debounced, the notification change shows about 300 ms after
        // these values are saved.
        reconcileNotificationState()
    }

    /**
     * Cancels control notification when [showNotifications] is off; otherwise reconciles
     * control vs foreground notification state.
     */
    private fun reconcileNotificationStateNow() {
        // Does nothing before init.
        val ctx = appContext ?: return
        if (!showNotifications()) {
            notificationManager?.dismiss()
            VpnNotifications.cancelAll(ctx)
            return
        }

        // The control notification is cleared first. In each branch below it is either re-posted
        // or replaced by the service's foreground notification.
        VpnNotifications.cancelControl(ctx)
        notificationManager?.dismiss()
        // With no live session, any leftover foreground notification is removed and the control
        // notification is rebuilt from the stored prefs.
        if (!TrustTunnelVpnService.isForegroundSessionAlive()) {
            TrustTunnelVpnService.dismissForegroundNotificationIfPresent()
            VpnNotifications.cancelForeground(ctx)
            refreshControlNotification()
            return
        }

        // With a live session, the foreground notification is refreshed only if the service is
        // running.
        if (TrustTunnelVpnService.isServiceRunning()) {
            TrustTunnelVpnService.refreshForegroundNotificationIfRunning(false)
        }
    }

    fun reconcileNotificationState() {
        // The pending run is removed and posted again. Three calls 100 ms apart give one run, 300
        // ms after the last call.
        mainHandler.removeCallbacks(reconcileRunnable)
        mainHandler.postDelayed(reconcileRunnable, RECONCILE_DEBOUNCE_MS)
    }

    fun refreshControlNotification() {
        // Every value is read fresh from prefs at call time, so this shows whatever syncState or
        // updateConnectionState last committed.
        notificationManager?.update(
            hasServers = hasServers(),
            isConnected = isConnected(),
            serverName = serverName(),
            showNotifications = showNotifications(),
            showSystemNotificationActions = showSystemNotificationActions(),
            silentNotifications = silentNotifications(),
        )
    }

    fun appLocaleTag(): String =
        prefs?.getString(KEY_APP_LOCALE, "") ?: ""

    fun localizedContext(base: Context): Context {
        // An empty or blank tag returns base unchanged, so the system locale applies.
        val tag = appLocaleTag().trim()
        if (tag.isEmpty()) {
            return base
        }
        val locale = Locale.forLanguageTag(tag)
        // The configuration is copied so the base context's own resources are not changed. A tag
        // such as "de-DE" gives a context with German resources.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }

    private fun getConfigStorage(context: Context): VpnConfigStorage =
        VpnConfigStorage(context.applicationContext)

    private fun persistEncodedConfigForBoot(encodedConfig: String?) {
        // Null or blank clears the saved copy, so a removed config is not brought back to
        // VpnConfigStorage readers.
        val ctx = appContext ?: return
        if (encodedConfig.isNullOrBlank()) {
            getConfigStorage(ctx).save(null)
            return
        }
        getConfigStorage(ctx).save(encodedConfig)
    }

    fun dismissControlNotification() {
        notificationManager?.dismiss()
    }

    fun backMinimizesApp(): Boolean =
        prefs?.getBoolean(KEY_BACK_MINIMIZES_APP, false) ?: false

    /**
     * Persists app settings and notifies the VPN service of the change.
     */
    fun syncAppPreferences(
        backMinimizesApp: Boolean,
        showSpeedInNotification: Boolean,
        speedNotificationUpdateIntervalMs: Int,
        autoReconnectEnabled: Boolean,
    ) {
        prefs?.edit()?.apply {
            putBoolean(KEY_BACK_MINIMIZES_APP, backMinimizesApp)
            putBoolean(KEY_SHOW_SPEED_IN_NOTIFICATION, showSpeedInNotification)
            // The interval is clamped on write. For example, 200 is stored as 500 and 60000 as
            // 10000.
            putInt(
                KEY_SPEED_NOTIFICATION_UPDATE_INTERVAL_MS,
                speedNotificationUpdateIntervalMs.coerceIn(500, 10_000),
            )
            putBoolean(KEY_AUTO_RECONNECT_ENABLED, autoReconnectEnabled)
        }?.commit()
        // Turning the speed display off resets the tracker, so old counters are not shown if it is
        // turned back on.
        if (!showSpeedInNotification) {
            VpnTrafficSpeedTracker.INSTANCE.reset()
        }
        // The service is notified only after commit(), so it reads the new values.
        TrustTunnelVpnService.onAppPreferencesChanged()
    }

    /**
     * Defaults to true when the key was never written.
     */
    fun showSpeedInNotification(): Boolean =
        prefs?.getBoolean(KEY_SHOW_SPEED_IN_NOTIFICATION, true) ?: true

    /**
     * Defaults to 2000 ms and is clamped again on read, so a value written by other code still
     * stays between 500 and 10,000 ms.
     */
    fun speedNotificationUpdateIntervalMs(): Long =
        (prefs?.getInt(
            KEY_SPEED_NOTIFICATION_UPDATE_INTERVAL_MS,
            2000,
        ) ?: 2000)
            .coerceIn(500, 10_000)
            .toLong()

    fun autoStartOnBoot(): Boolean =
        prefs?.getBoolean(KEY_AUTO_START_ON_BOOT, false) ?: false

    fun syncAutoStartSettings(autoStartOnBoot: Boolean) {
        // The boot prefs are synced after the commit, so they copy the new auto-start value.
        prefs?.edit()?.putBoolean(KEY_AUTO_START_ON_BOOT, autoStartOnBoot)?.commit()
        appContext?.let { VpnBootPrefs.INSTANCE.syncFromBridge(it) }
    }

    fun autoReconnectEnabled(): Boolean {
        // Defaults to true until a sync writes false.
        return prefs?.getBoolean(KEY_AUTO_RECONNECT_ENABLED, true) ?: true
    }

    fun setUserRequestedDisconnect(userRequested: Boolean) {
        prefs?.edit()?.putBoolean(KEY_USER_REQUESTED_DISCONNECT, userRequested)?.commit()
    }

    fun clearUserRequestedDisconnect() {
        setUserRequestedDisconnect(false)
    }

    fun userRequestedDisconnect(): Boolean =
        prefs?.getBoolean(KEY_USER_REQUESTED_DISCONNECT, false) ?: false

    /** Coalesces rapid [scheduleTileUpdate] calls into one listener ping per tile. */
    fun scheduleTileUpdate(immediate: Boolean = false) {
        // Superseded runnables are not removed here. They return early because the generation has
        // moved on. Calls within 120 ms give generations 1, 2 and 3, and only the runnable holding
        // 3 refreshes.
        val generation = ++tileUpdateGeneration
        mainHandler.removeCallbacks(tileUpdateRunnable)
        val pending = Runnable {
            if (generation != tileUpdateGeneration) {
                return@Runnable
            }
            tileUpdateRunnable.run()
            // This asks the system to bind the tile service so it can redraw while the Quick
            // Settings panel is closed.
            appContext?.let { ctx ->
                TileService.requestListeningState(
                    ctx,
                    ComponentName(ctx, VpnQuickSettingsTileService::class.java),
                )
            }
        }
        if (immediate) {
            // An immediate request still goes through the queue, so it runs on the next main-loop
            // pass and not inside the caller.
            mainHandler.post(pending)
        } else {
            mainHandler.postDelayed(pending, TILE_UPDATE_DEBOUNCE_MS)
        }
    }

}
