package text

/** Kotlin's text functions, called as plain functions. */
object StringChecks {
    fun getLastIndex(text: CharSequence): Int = text.lastIndex

    fun trimStart(text: String, vararg chars: Char): String = text.trimStart(*chars)

    fun reversed(text: CharSequence): CharSequence = text.reversed()

    fun <R> chunked(text: CharSequence, size: Int, transform: (CharSequence) -> R): List<R> = text.chunked(size, transform)
}
