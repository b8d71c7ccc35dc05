package com.torlanex.trusttunnel.vpn_plugin

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Does the Flutter engine's part for the example host and the tests: routes channel messages to
 * the handlers the plugin registered (on a background thread for a task queue, as the engine
 * does), attaches VpnPlugin with the application context and an activity, and waits for replies.
 */
class ExampleEngine : BinaryMessenger {
  private class Queue : BinaryMessenger.TaskQueue

  val handlers = ConcurrentHashMap<String, Pair<BinaryMessenger.BinaryMessageHandler, BinaryMessenger.TaskQueue?>>()
  private val background = Executors.newSingleThreadExecutor()
  val plugin = VpnPlugin()
  private val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), this)
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  override fun makeBackgroundTaskQueue(): BinaryMessenger.TaskQueue = Queue()

  override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?, taskQueue: BinaryMessenger.TaskQueue?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler to taskQueue
  }

  fun attach(): ExampleEngine {
    plugin.onAttachedToEngine(binding)
    plugin.onAttachedToActivity(object : ActivityPluginBinding {
      override fun getActivity(): Activity = this@ExampleEngine.activity
    })
    return this
  }

  fun detach() {
    plugin.onDetachedFromActivity()
    plugin.onDetachedFromEngine(binding)
  }

  /** Sends [args] on [channel] encoded with that API's codec and returns the decoded reply. */
  fun call(channel: String, vararg args: Any?): Any? {
    val codec = codecFor(channel)
    val (handler, queue) = handlers[channel] ?: error("No handler on $channel")
    val reply = CompletableFuture<ByteBuffer?>()
    val message = codec.encodeMessage(args.toList())
    val send = Runnable { handler.onMessage(message) { reply.complete(it) } }
    if (queue != null) background.execute(send) else send.run()
    val deadline = System.currentTimeMillis() + 15_000
    while (!reply.isDone) {
      check(System.currentTimeMillis() < deadline) { "No reply on $channel" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    return codec.decodeMessage(reply.get())
  }

  private fun codecFor(channel: String): MessageCodec<Any?> = when (channel.split('.')[4]) {
    "IVpnManager" -> IVpnManager.codec
    "IVpnControl" -> IVpnControl.codec
    "IAnalytics" -> IAnalytics.codec
    else -> IDeepLink.codec
  }
}
