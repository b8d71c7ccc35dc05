/*
 * Checks that GeneratorIterator walks a GeneratorSequence built from an InitialValue of regex,
 * text and number, yielding each match in order and then stopping, with next() past the end
 * throwing NoSuchElementException.
 */
package sequences

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import text.InitialValue

class GeneratorIteratorTest {
    @Test
    fun yieldsEachMatchThenEndsOnNull() {
        val matches = GeneratorIterator<MatchResult>(GeneratorSequence(InitialValue(Regex("\\d+"), "a1b22c333", 1)))
        assertEquals(listOf("1", "22", "333"), matches.asSequence().map { it.value }.toList())
        assertFalse(matches.hasNext())
        try {
            matches.next()
            throw AssertionError("next() past the end returned")
        } catch (expected: NoSuchElementException) {
        }
        // A regex with no match in the text gives an iterator that is empty from the start.
        assertFalse(GeneratorIterator<MatchResult>(GeneratorSequence(InitialValue(Regex("x"), "abc", 0))).hasNext())
    }
}
