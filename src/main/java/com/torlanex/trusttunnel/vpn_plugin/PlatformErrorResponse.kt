package com.torlanex.trusttunnel.vpn_plugin

/**
 * Returned when error related to fields in configuration occurs.
 *
 * Fields:
 * - [code]: Global response error.
 * - [fieldErrors]: List of field related error.
 */
data class PlatformErrorResponse (
  val code: PlatformErrorCode? = null,
  val fieldErrors: List<PlatformFieldError>? = null
)
{
  companion object {
    /**
     * Order matches toList: 0 is code, 1 is fieldErrors. Both may be null. The list cast is
     * unchecked, so element types are checked only when items are read.
     */
    fun fromList(pigeonVar_list: List<Any?>): PlatformErrorResponse {
      val code = pigeonVar_list[0] as PlatformErrorCode?
      val fieldErrors = pigeonVar_list[1] as List<PlatformFieldError>?
      return PlatformErrorResponse(code, fieldErrors)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      code,
      fieldErrors,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is PlatformErrorResponse) {
      return false
    }
    if (this === other) {
      return true
    }
    return PlatformApiPigeonUtils.INSTANCE.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
