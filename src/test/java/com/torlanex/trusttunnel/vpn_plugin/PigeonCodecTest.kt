/*
 * Round-trips values through PlatformApiPigeonCodec. First, every custom type goes through in one
 * list. Then hand-written byte records must decode to null rather than fail.
 */
package com.torlanex.trusttunnel.vpn_plugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PigeonCodecTest {
  private val codec = PlatformApiPigeonCodec()

  @Test
  fun everyCustomTypeSurvivesTheRoundTrip() {
    // Enum entries are taken from both ends of values() where ranges matter. InstalledAppInfo
    // appears both with and without an icon.
    val values = listOf(
      VpnManagerState.WAITING_FOR_NETWORK,
      PlatformErrorCode.UNKNOWN,
      PlatformFieldErrorCode.values().last(),
      PlatformFieldName.DNS_SERVERS,
      PlatformErrorResponse(PlatformErrorCode.UNKNOWN, listOf(PlatformFieldError(PlatformFieldErrorCode.values().first(), PlatformFieldName.DOMAIN))),
      PlatformFieldError(PlatformFieldErrorCode.values().last(), PlatformFieldName.SERVER_NAME),
      VpnTrafficStats("1 KB/s", 2048L, 512L),
      InstalledAppInfo("a.b", "App", byteArrayOf(1, 2, 3)),
      InstalledAppInfo("c.d", "No icon"),
      mapOf("k" to listOf(1L, 2.5, "s", null, true)),
    )
    // InstalledAppInfo compares its icon bytes by content, so equal lists mean every field came back.
    assertEquals(values, codec.decodeMessage(codec.encodeMessage(values)))
  }

  @Test
  fun unknownEnumRawValueAndNonListPayloadDecodeToNull() {
    // Two records are written by hand: a tag byte followed by the raw value 99, then a tag byte
    // followed by a string where a list is expected. Each readValue consumes one record and must
    // give null.
    val stream = java.io.ByteArrayOutputStream()
    stream.write(129)
    codec.writeValue(stream, 99L)
    stream.write(136)
    codec.writeValue(stream, "not a list")
    val buffer = java.nio.ByteBuffer.wrap(stream.toByteArray()).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    assertNull(codec.readValue(buffer))
    assertNull(codec.readValue(buffer))
  }
}
