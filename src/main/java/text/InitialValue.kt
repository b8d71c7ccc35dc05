package text

/**
 * The first element of a generated sequence of regex matches: the first match of [regex] in [input]
 * at or after [startIndex], or null when there is none (an empty sequence).
 */
class InitialValue(private val regex: Regex, private val input: CharSequence, private val startIndex: Int) {
    fun compute(): MatchResult? = regex.find(input, startIndex)
}
