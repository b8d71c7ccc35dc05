package com.torlanex.trusttunnel.vpn_plugin

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The example host: attaches VpnPlugin as the engine would, then sends each call of a call file
 * (one JSON object a line: {"channel": "dev.flutter.pigeon.vpn_plugin.<Api>.<method>", "args": [...]})
 * and prints "channel -> decoded reply". The file is named by -Dcalls (default: the example in
 * src/test/resources). "${endpoint}" in a line becomes the address of a local TCP listener that
 * stands in for the VPN endpoint; the device has granted VPN permission and has the TUN stand-in,
 * Android's part for services is played by ServiceHost, and analytics go to the loopback stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnTestDevice::class])
class ExampleHost {
  @get:Rule
  val sheets = SheetsStandInRule()

  @Test
  fun run() {
    val file = File(System.getProperty("calls") ?: "src/test/resources/example-calls.jsonl")
    val host = ServiceHost()
    VpnTestDevice.install()
    val engine = ExampleEngine().attach()
    file.readLines().filter { it.isNotBlank() }.forEach { line ->
      val call = JSONObject(line.replace("\${endpoint}", host.endpointAddress))
      val channel = call.getString("channel")
      val args = call.optJSONArray("args") ?: JSONArray()
      val reply = engine.call(channel, *(0 until args.length()).map { plain(args.get(it)) }.toTypedArray())
      host.await(step = 100) { TrustTunnelVpnService.currentState().let { it == VpnManagerState.CONNECTED || it == VpnManagerState.DISCONNECTED } }
      println("$channel -> ${show(reply)}")
    }
    engine.detach()
    host.close()
  }

  private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is Int -> value.toLong()
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    else -> value
  }

  private fun show(value: Any?): String = when (value) {
    is ByteArray -> "<${value.size} bytes>"
    is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
    is InstalledAppInfo -> "InstalledAppInfo(${value.packageName}, ${value.label}, icon ${show(value.iconPng)})"
    // One reply a line: line breaks are escaped and long texts such as stack traces cut short.
    else -> value.toString().replace("\n", "\\n").let { if (it.length > 160) it.take(160) + "…" else it }
  }
}
