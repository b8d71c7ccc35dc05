/*
 * Binds an IVpnControl implementation to sixteen Flutter message channels, one per entry of
 * methods. setUp registers a handler on each channel, or clears each one when api is null. The
 * handle functions cast the incoming argument list and call the matching api method through
 * respond, which replies with a one-element list holding the result, or with wrapError's list on
 * any throw. Only getInstalledApps runs on a background task queue; every other channel is given
 * no queue.
 */
package com.torlanex.trusttunnel.vpn_plugin

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Control surface for the app's VPN UI: notifications, tile, widget, settings and status. */
interface IVpnControl {
  fun syncControlState(hasServers: Boolean, isConnected: Boolean, encodedConfig: String?, serverName: String, showNotifications: Boolean, showSystemNotificationActions: Boolean, silentNotifications: Boolean, flutterLocale: String?)
  fun openNotificationSettings()
  fun applyNotificationPreferences(showNotifications: Boolean, showSystemActions: Boolean, silent: Boolean)
  fun syncAutoStartSettings(enabled: Boolean)
  fun isVpnUpstreamConnected(): Boolean
  fun isVpnTunnelActive(): Boolean
  fun minimizeApp()
  fun finishApp()
  fun syncAppPreferences(backMinimizesApp: Boolean, showSpeedInNotification: Boolean, speedNotificationUpdateIntervalMs: Long, autoReconnectEnabled: Boolean)
  fun notifyUserRequestedDisconnect()
  fun getVpnTrafficStats(): VpnTrafficStats?
  fun openVpnSettings()
  fun getInstalledApps(includeSystemApps: Boolean): List<InstalledAppInfo>
  fun requestNotificationPermission()
  fun areNotificationsEnabled(): Boolean
  fun canPostNotifications(): Boolean

  companion object {
    /** The codec used by IVpnControl. */
    val codec: MessageCodec<Any?> by lazy {
      @Suppress("UNCHECKED_CAST")
      CompanionSupplier(2).invoke() as MessageCodec<Any?>
    }

    /**
     * Builds a new codec on each call; setUp uses the shared lazy codec instead.
     */
    fun createCodec(): MessageCodec<Any?> = PlatformApiPigeonCodec()

    /** Channel method names, in the order of VpnControlCallback's selectors. */
    private val methods = listOf(
      "syncControlState", "openNotificationSettings", "applyNotificationPreferences", "syncAutoStartSettings",
      "isVpnUpstreamConnected", "isVpnTunnelActive", "minimizeApp", "finishApp", "syncAppPreferences",
      "notifyUserRequestedDisconnect", "getVpnTrafficStats", "openVpnSettings", "getInstalledApps",
      "requestNotificationPermission", "areNotificationsEnabled", "canPostNotifications",
    )

    /** Sets up an instance of `IVpnControl` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: IVpnControl?, messageChannelSuffix: String = "") {
      // A suffix of "x" gives names such as IVpnControl.minimizeApp.x; an empty suffix adds
      // nothing.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      // Listing the installed apps loads every icon, so it runs off the platform thread.
      val taskQueue = binaryMessenger.makeBackgroundTaskQueue()
      // The selector is the method's index in methods, for example 12 for getInstalledApps, so the
      // list order decides which selector each channel's VpnControlCallback receives.
      methods.forEachIndexed { selector, method ->
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.vpn_plugin.IVpnControl.$method$separatedMessageChannelSuffix", codec,
          if (method == "getInstalledApps") taskQueue else null)
        channel.setMessageHandler(api?.let { VpnControlCallback(it, selector) })
      }
    }

    /**
     * Replies exactly once per call: a list holding the result on success, or wrapError's list on
     * any Throwable, including a failed argument cast made inside call.
     */
    private fun respond(reply: BasicMessageChannel.Reply<Any?>, call: () -> Any?) {
      val wrapped: List<Any?> = try {
        // A method that returns nothing answers with null.
        listOf(call().takeUnless { it === Unit })
      } catch (exception: Throwable) {
        PlatformApiPigeonUtils.INSTANCE.wrapError(exception)
      }
      reply.reply(wrapped)
    }

    /**
     * An unchecked cast; a message that is not a list throws ClassCastException, which respond
     * turns into an error reply because this runs inside call.
     */
    private fun args(message: Any?): List<Any?> = message as List<Any?>

    fun handleSyncControlState(api: IVpnControl, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = respond(reply) {
      val a = args(message)
      // Argument order is hasServers, isConnected, encodedConfig, serverName, the three
      // notification flags, then flutterLocale; only encodedConfig and flutterLocale may be null.
      api.syncControlState(a[0] as Boolean, a[1] as Boolean, a[2] as String?, a[3] as String, a[4] as Boolean, a[5] as Boolean, a[6] as Boolean, a[7] as String?)
    }
    /**
     * Handlers for methods without arguments ignore message.
     */
    fun handleOpenNotificationSettings(api: IVpnControl, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = respond(reply) { api.openNotificationSettings() }
    fun handleApplyNotificationPreferences(api: IVpnControl, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = respond(reply) {
      val a = args(message)
      api.applyNotificationPreferences(a[0] as Boolean, a[1] as Boolean, a[2] as Boolean)
    }
    fun handleSyncAutoStartSettings(api: IVpnControl, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = respond(reply) { api.syncAutoStartSettings(args(message)[0] as Boolean) }
    fun handleIsVpnUpstreamConnected(api: IVpnControl, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = respond(reply) { api.isVpnUpstreamConnected() }
    fun handleIsVpnTunnelActive(api: IVpnControl, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = respond(reply) { api.isVpnTunnelActive() }
    fun handleMinimizeApp(api: IVpnControl, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = respond(reply) { api.minimizeApp() }
    fun handleFinishApp(api: IVpnControl, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = respond(reply) { api.finishApp() }
    fun handleSyncAppPreferences(api: IVpnControl, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = respond(reply) {
      val a = args(message)
      // The codec can deliver a small integer as Int rather than Long, so the interval is read as
      // any Number and widened with toLong instead of being cast to Long.
      api.syncAppPreferences(a[0] as Boolean, a[1] as Boolean, (a[2] as Number).toLong(), a[3] as Boolean)
    }
    fun handleNotifyUserRequestedDisconnect(api: IVpnControl, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = respond(reply) { api.notifyUserRequestedDisconnect() }
    /**
     * A null stats value replies with a list holding null, the same as a method with no result.
     */
    fun handleGetVpnTrafficStats(api: IVpnControl, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = respond(reply) { api.getVpnTrafficStats() }
    fun handleOpenVpnSettings(api: IVpnControl, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = respond(reply) { api.openVpnSettings() }
    /**
     * Runs on the background task queue setUp gives this channel, so the api call here is off the
     * platform thread.
     */
    fun handleGetInstalledApps(api: IVpnControl, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = respond(reply) { api.getInstalledApps(args(message)[0] as Boolean) }
    fun handleRequestNotificationPermission(api: IVpnControl, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = respond(reply) { api.requestNotificationPermission() }
    fun handleAreNotificationsEnabled(api: IVpnControl, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = respond(reply) { api.areNotificationsEnabled() }
    fun handleCanPostNotifications(api: IVpnControl, message: Any?, reply: BasicMessageChannel.Reply<Any?>) = respond(reply) { api.canPostNotifications() }
  }
}
