/*
 * Pairs a field error code with the field it applies to, and converts the pair to and from a
 * two-element positional list.
 */
package com.torlanex.trusttunnel.vpn_plugin

/** Represents field related error with field name. */
data class PlatformFieldError (
  val code: PlatformFieldErrorCode,
  val fieldName: PlatformFieldName
)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PlatformFieldError {
      // Both casts are non-null, so a null code or field name at index 0 or 1 throws.
      val code = pigeonVar_list[0] as PlatformFieldErrorCode
      val fieldName = pigeonVar_list[1] as PlatformFieldName
      return PlatformFieldError(code, fieldName)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      code,
      fieldName,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is PlatformFieldError) {
      return false
    }
    if (this === other) {
      return true
    }
    return PlatformApiPigeonUtils.INSTANCE.deepEquals(toList(), other.toList())
  }

  /**
   * Hashes the list, so the result depends on each element's own hashCode.
   */
  override fun hashCode(): Int = toList().hashCode()
}
