/*
 * Splits the sequence's text around matcher hits, yielding the index range of each stretch between
 * matches and then the tail after the last one. nextPlainSearchIndex marks where the pending
 * stretch starts and nextSearchIndex where the next search starts; -1 there means the tail was
 * already emitted.
 */
package text

import functions.MatcherEngine
import sequences.MatchSequence

class MatchIterator(@JvmField val input: MatchSequence) : Iterator<IntProgression> {
    @JvmField
    var nextItem: IntProgression? = null

    // -1: not computed yet, 0: exhausted, 1: item ready
    @JvmField
    var nextState: Int = -1

    @JvmField
    var nextPlainSearchIndex: Int = 0.coerceIn(0, (input.text as String).length)

    @JvmField
    var nextSearchIndex: Int = nextPlainSearchIndex

    fun calcNext() {
        val searchIndex = nextSearchIndex
        if (searchIndex < 0) {
            nextState = 0
            nextItem = null
            return
        }
        val text = input.text as String
        if (searchIndex > text.length) {
            // An empty match at the text end leaves the search one past it, so only the tail
            // remains, possibly as an empty range.
            nextItem = IntProgression.fromClosedRange(nextPlainSearchIndex, text.lastIndex, 1)
            nextSearchIndex = -1
        } else {
            val match = (input.matcher as MatcherEngine).find(text, nextSearchIndex)
            if (match == null) {
                nextItem = IntProgression.fromClosedRange(nextPlainSearchIndex, text.lastIndex, 1)
                nextSearchIndex = -1
            } else {
                val index = match.first
                val length = match.second
                // For text "a,b" with a match at 1 of length 1 this yields 0..0, and the later
                // failed search from 2 yields 2..2.
                nextItem = nextPlainSearchIndex until index
                nextPlainSearchIndex = index + length
                // A zero-length match would be found again at the same place, so the search skips
                // one character.
                nextSearchIndex = nextPlainSearchIndex + (if (length == 0) 1 else 0)
            }
        }
        nextState = 1
    }

    override fun hasNext(): Boolean {
        if (nextState == -1) {
            calcNext()
        }
        return nextState == 1
    }

    override fun next(): IntProgression {
        if (nextState == -1) {
            calcNext()
        }
        if (nextState == 0) {
            throw NoSuchElementException()
        }
        val item = nextItem as IntProgression
        nextItem = null
        nextState = -1
        return item
    }
}
