/*
 * Checks that MatchIterator over a MatchSequence yields the index ranges between regex matches,
 * compared as first and last index, and throws once it is past the end.
 */
package text

import functions.MatcherEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import sequences.MatchSequence

class MatchIteratorTest {
    private fun ranges(text: String, regex: Regex) =
        MatchIterator(MatchSequence(text, MatcherEngine(regex))).asSequence().map { it.first to it.last }.toList()

    @Test
    fun splitsIntoTheRangesBetweenMatches() {
        assertEquals(listOf(0 to 0, 2 to 2), ranges("a,b", Regex(",")))
        // For ",a," the pieces are the empty one before the first comma (0 to -1), "a" (1 to 1)
        // and the empty one after the last comma (3 to 2); an empty range ends one below its
        // start.
        assertEquals(listOf(0 to -1, 1 to 1, 3 to 2), ranges(",a,", Regex(",")))
        assertEquals(listOf(0 to -1), ranges("", Regex(",")))
        // An empty match splits between every character, as Kotlin's split does.
        assertEquals(listOf(0 to -1, 0 to 0, 1 to 1, 2 to 1), ranges("ab", Regex("")))
    }

    @Test(expected = NoSuchElementException::class)
    fun nextPastTheEndThrows() {
        val pieces = MatchIterator(MatchSequence("a", MatcherEngine(Regex(","))))
        pieces.next()
        pieces.next()
    }
}
