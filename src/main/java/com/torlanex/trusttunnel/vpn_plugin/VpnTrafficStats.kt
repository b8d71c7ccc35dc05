package com.torlanex.trusttunnel.vpn_plugin

/** Live traffic of the VPN session: the speed line and the bytes moved since it began. */
data class VpnTrafficStats (
  val sampleSpeedLine: String? = null,
  val cumulativeDownloadBytes: Long,
  val cumulativeUploadBytes: Long
)
{
  companion object {
    /** Positions must match toList: 0 is sampleSpeedLine, 1 and 2 are the byte totals. */
    fun fromList(pigeonVar_list: List<Any?>): VpnTrafficStats {
      val sampleSpeedLine = pigeonVar_list[0] as String?
      val cumulativeDownloadBytes = pigeonVar_list[1] as Long
      val cumulativeUploadBytes = pigeonVar_list[2] as Long
      return VpnTrafficStats(sampleSpeedLine, cumulativeDownloadBytes, cumulativeUploadBytes)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      sampleSpeedLine,
      cumulativeDownloadBytes,
      cumulativeUploadBytes,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is VpnTrafficStats) {
      return false
    }
    if (this === other) {
      return true
    }
    return PlatformApiPigeonUtils.INSTANCE.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
