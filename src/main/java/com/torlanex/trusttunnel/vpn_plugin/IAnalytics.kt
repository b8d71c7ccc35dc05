/*
 * Binds an IAnalytics implementation to three Flutter message channels, one per method. setUp
 * registers a handler on each channel, or clears them when api is null. The handle functions cast
 * the argument list, call the api and reply with a one-element list holding the result, or with
 * the list wrapError builds from a thrown error.
 */
package com.torlanex.trusttunnel.vpn_plugin

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Opt-in usage analytics. */
interface IAnalytics {
  fun isConfigured(): Boolean
  fun syncPreferences(enabled: Boolean, anonymousInstallId: String, appVersion: String, appLanguage: String)
  fun sendEvent(eventType: String, jsonPayload: String, callback: (Result<Unit>) -> Unit)

  companion object {
    /** The codec used by IAnalytics. */
    val codec: MessageCodec<Any?> by lazy {
      @Suppress("UNCHECKED_CAST")
      CompanionSupplier(0).invoke() as MessageCodec<Any?>
    }

    fun newCodec(): MessageCodec<Any?> = PlatformApiPigeonCodec()

    /** Sets up an instance of `IAnalytics` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: IAnalytics?, messageChannelSuffix: String = "") {
      // A suffix of "x" gives names such as IAnalytics.sendEvent.x; an empty suffix adds nothing.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      // Each handler gets the method's index in this list as its selector, so reordering the list
      // changes which index each channel passes.
      listOf("isConfigured", "syncPreferences", "sendEvent").forEachIndexed { selector, method ->
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.vpn_plugin.IAnalytics.$method$separatedMessageChannelSuffix", codec)
        channel.setMessageHandler(api?.let { AnalyticsCallback(it, selector) })
      }
    }

    fun handleIsConfigured(api: IAnalytics, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
      val wrapped: List<Any?> = try {
        listOf(api.isConfigured())
      } catch (exception: Throwable) {
        PlatformApiPigeonUtils.INSTANCE.wrapError(exception)
      }
      reply.reply(wrapped)
    }

    fun handleSyncPreferences(api: IAnalytics, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
      val args = message as List<Any?>
      val wrapped: List<Any?> = try {
        // A wrong argument type fails its cast inside the try and is replied as an error.
        api.syncPreferences(args[0] as Boolean, args[1] as String, args[2] as String, args[3] as String)
        listOf(null)
      } catch (exception: Throwable) {
        PlatformApiPigeonUtils.INSTANCE.wrapError(exception)
      }
      reply.reply(wrapped)
    }

    /** The reply is sent from the callback, once the event was sent or failed. */
    fun handleSendEvent(api: IAnalytics, message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
      val args = message as List<Any?>
      // No reply is sent until the api invokes the callback; success replies with a list holding
      // null.
      api.sendEvent(args[0] as String, args[1] as String) { result ->
        val error = result.exceptionOrNull()
        reply.reply(if (error == null) listOf(null) else PlatformApiPigeonUtils.INSTANCE.wrapError(error))
      }
    }
  }
}
