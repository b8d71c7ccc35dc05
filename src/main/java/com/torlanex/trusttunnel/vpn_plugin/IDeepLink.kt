/*
 * Registers one Flutter channel, IDeepLink.decode plus an optional suffix, whose handler passes
 * the message's first element to decode and replies with a one-element list holding the result, or
 * with wrapError's list when decode throws. A null api clears the handler.
 */
package com.torlanex.trusttunnel.vpn_plugin

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Decodes deep links into the configuration they carry. */
interface IDeepLink {
  fun decode(uri: String): String

  companion object {
    /** The codec used by IDeepLink. */
    val codec: MessageCodec<Any?> by lazy {
      @Suppress("UNCHECKED_CAST")
      CompanionSupplier(1).invoke() as MessageCodec<Any?>
    }

    fun newCodec(): MessageCodec<Any?> = PlatformApiPigeonCodec()

    /** Sets up an instance of `IDeepLink` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: IDeepLink?, messageChannelSuffix: String = "") {
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.vpn_plugin.IDeepLink.decode$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The message is a list whose first element is the URI string.
            val uriArg = args[0] as String
            var wrapped: List<Any?>
            try {
              wrapped = listOf<Any?>(api.decode(uriArg))
            } catch (exception: Throwable) {
              // Any Throwable from decode becomes an error reply instead of escaping the handler.
              wrapped = PlatformApiPigeonUtils.INSTANCE.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
