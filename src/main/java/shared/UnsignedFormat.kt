package shared

object UnsignedFormat {
    // The digits of value read as an unsigned 64-bit number.
    fun format(value: Long, radix: Int): String = value.toULong().toString(radix)
}
