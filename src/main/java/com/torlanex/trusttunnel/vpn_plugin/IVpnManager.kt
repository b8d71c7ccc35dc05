/*
 * Declares the VPN operations a platform manager must provide and connects them to Flutter message
 * channels. setUp registers one BasicMessageChannel per operation, named from a fixed prefix plus
 * an optional suffix. Each handler unpacks the argument list and calls the matching method on the
 * given implementation. It replies with a one-element list holding the result, or with the list
 * built by wrapError when the call throws.
 */
package com.torlanex.trusttunnel.vpn_plugin

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Platform-depended VPN service manager. */
interface IVpnManager {
  /** Handles start command for VPN with given [configuration]. */
  fun start(configuration: String)
  /** Stops VPN process. */
  fun stop()
  /** Reloads VPN with given [configuration]. */
  fun updateConfiguration(configuration: String?)
  /** Returns current state of VPN. */
  fun getCurrentState(): VpnManagerState

  companion object {
    /** The codec used by IVpnManager. */
    val codec: MessageCodec<Any?> by lazy {
      // Built once on first access from CompanionSupplier(4) and cast, so every channel set up
      // here shares one codec instance.
      @Suppress("UNCHECKED_CAST")
      CompanionSupplier(4).invoke() as MessageCodec<Any?>
    }

    fun createCodec(): MessageCodec<Any?> = PlatformApiPigeonCodec()
    /** Sets up an instance of `IVpnManager` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: IVpnManager?, messageChannelSuffix: String = "") {
      // For suffix "abc" the start channel becomes
      // "dev.flutter.pigeon.vpn_plugin.IVpnManager.start.abc"; an empty suffix adds no dot.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      // One background queue shared by start, stop and updateConfiguration
      val taskQueue = binaryMessenger.makeBackgroundTaskQueue()
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.vpn_plugin.IVpnManager.start$separatedMessageChannelSuffix", codec, taskQueue)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The cast runs before the try, so a missing or non-String argument throws here
            // instead of producing an error reply.
            val configurationArg = args[0] as String
            var wrapped: List<Any?>
            try {
              api.start(configurationArg)
              // A successful call with no return value replies with a list holding just null.
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = PlatformApiPigeonUtils.INSTANCE.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          // A null api clears the handler, so calling setUp with null detaches a previously
          // registered manager from this channel.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.vpn_plugin.IVpnManager.stop$separatedMessageChannelSuffix", codec, taskQueue)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            var wrapped: List<Any?>
            try {
              api.stop()
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = PlatformApiPigeonUtils.INSTANCE.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.vpn_plugin.IVpnManager.updateConfiguration$separatedMessageChannelSuffix", codec, taskQueue)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Unlike start, a null configuration is accepted here and passed on to
            // updateConfiguration.
            val configurationArg = args[0] as String?
            var wrapped: List<Any?>
            try {
              api.updateConfiguration(configurationArg)
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = PlatformApiPigeonUtils.INSTANCE.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        // Registered without the background queue, so this handler runs on the messenger's default
        // thread rather than on the queue shared by the VPN commands.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.vpn_plugin.IVpnManager.getCurrentState$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            var wrapped: List<Any?>
            try {
              // The returned state is the single reply element and is encoded by the shared codec.
              wrapped = listOf<Any?>(api.getCurrentState())
            } catch (exception: Throwable) {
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
