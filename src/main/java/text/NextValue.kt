package text

/**
 * The next step of a generated sequence of regex matches: the element after a match is the next
 * match of the same regex in the same text (Kotlin's MatchResult.next()), and null after the last.
 */
class NextValue private constructor() {
    fun next(current: Any): MatchResult? = (current as MatchResult).next()

    companion object {
        @JvmField
        val INSTANCE = NextValue()
    }
}
