package com.torlanex.trusttunnel.vpn_plugin

import io.flutter.plugin.common.MessageCodec

/** Calls from the platform to the Dart side of IVpnControl. */
object IVpnControlFlutterApi {
  @JvmStatic
  fun createCodec(): MessageCodec<Any?> = PlatformApiPigeonCodec()
}
