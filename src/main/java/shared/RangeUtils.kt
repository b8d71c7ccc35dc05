package shared

/** Kotlin's coerceIn and until, called as plain functions. */
object RangeUtils {
    fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int = value.coerceIn(minimumValue, maximumValue)

    fun until(start: Int, endExclusive: Int): IntRange = start until endExclusive
}
