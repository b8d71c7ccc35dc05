package collections

object Iterables {
    // Kotlin's joinToString. A null prefix, postfix or transform means Kotlin's default; defaults is
    // the compiled call's mask of the arguments left at their defaults (62: all but the separator),
    // which the nulls already say.
    fun joinToString(
        sequence: Sequence<*>,
        separator: CharSequence,
        prefix: CharSequence?,
        postfix: CharSequence?,
        transform: ((Any?) -> CharSequence)?,
        defaults: Int
    ): String = sequence.joinToString(separator, prefix ?: "", postfix ?: "", transform = transform)
}
