/*
 * Holds an installed app's package name, label and optional PNG icon bytes, converted to and from
 * a positional list for channel transport.
 */
package com.torlanex.trusttunnel.vpn_plugin

/** Represents installed app. */
data class InstalledAppInfo (
  val packageName: String,
  val label: String,
  val iconPng: ByteArray? = null
)
{
  companion object {
    /**
     * Reads positions 0 to 2 in the order toList writes them; only the icon may be null.
     */
    fun fromList(pigeonVar_list: List<Any?>): InstalledAppInfo {
      val packageName = pigeonVar_list[0] as String
      val label = pigeonVar_list[1] as String
      val iconPng = pigeonVar_list[2] as ByteArray?
      return InstalledAppInfo(packageName, label, iconPng)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      packageName,
      label,
      iconPng,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is InstalledAppInfo) {
      return false
    }
    if (this === other) {
      return true
    }
    return PlatformApiPigeonUtils.INSTANCE.deepEquals(toList(), other.toList())
  }

  /**
   * deepHashCode hashes the icon array by its bytes rather than by reference.
   */
  override fun hashCode(): Int = java.util.Arrays.deepHashCode(toList().toTypedArray())
}
