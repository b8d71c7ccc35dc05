package functions

/** Finds separators for text.MatchIterator with a Kotlin [Regex]. */
class MatcherEngine(private val regex: Regex) {
    // The next match at or after startIndex as (index, length), or null when there is none.
    fun find(text: CharSequence, startIndex: Int): Pair<Int, Int>? =
        regex.find(text, startIndex)?.let { it.range.first to it.value.length }
}
