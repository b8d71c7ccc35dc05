/*
 * Checks TextEmitter's text output into one StringBuilder with a two-space indentation unit:
 * integers in several bases, grouped or not, plus quoted strings, comments, indents and newlines.
 * written() clears the shared buffer first, so each call's output is compared alone.
 */
package widget

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import registry.EntryValue
import settings.OutputConfig
import toml.IntegerRepresentation
import toml.IntegerRepresentation.BINARY
import toml.IntegerRepresentation.DECIMAL
import toml.IntegerRepresentation.GROUPED
import toml.IntegerRepresentation.HEX
import toml.IntegerRepresentation.OCTAL

class TextEmitterTomlTest {
    private val out = StringBuilder()
    private val emitter = TextEmitter(out, OutputConfig(OutputConfig.Indentation("  ")))

    private fun written(write: () -> Unit): String {
        out.setLength(0)
        write()
        return out.toString()
    }

    private fun signed(value: Long, form: IntegerRepresentation, group: Int = 0) = written { emitter.formatLong(value, form, group) }

    private fun unsigned(value: Long, form: IntegerRepresentation, group: Int = 0) = written { emitter.formatUnsignedLong(value, form, group) }

    @Test
    fun writesSignedIntegersInEachForm() {
        assertEquals("0", signed(0, DECIMAL))
        assertEquals("-42", signed(-42, DECIMAL))
        assertEquals("0xff", signed(255, HEX))
        assertEquals("-0o17", signed(-15, OCTAL))
        assertEquals("0b101", signed(5, BINARY))
        // Group size 4 counts binary digits from the right: 101101 becomes 10_1101.
        assertEquals("0b10_1101", signed(45, BINARY, 4))
        // GROUPED is decimal in groups of three whatever group size is given.
        assertEquals("1_234_567", signed(1234567, GROUPED, 5))
        // Long.MIN_VALUE has no positive long counterpart, yet all its digits come out, so the
        // sign is handled without overflowing.
        assertEquals("-9_223_372_036_854_775_808", signed(Long.MIN_VALUE, GROUPED))
    }

    @Test
    fun writesUnsignedIntegersAboveLongMax() {
        assertEquals("0", unsigned(0, DECIMAL))
        assertEquals("18446744073709551615", unsigned(-1, DECIMAL))
        assertEquals("9_223_372_036_854_775_808", unsigned(Long.MIN_VALUE, GROUPED))
        assertEquals("0xffff_ffff_ffff_ffff", unsigned(-1, HEX, 4))
    }

    @Test
    fun writesStringsCommentsIndentsAndNewlines() {
        // index 2 times the two-space unit gives the four leading spaces expected below.
        emitter.index = 2
        emitter.appendIndent()
        emitter.append("k =")
        TextEmitter.appendSpace(emitter)
        emitter.appendQuoted("a\"b", false, false)
        emitter.appendComment("c", true)
        emitter.appendNewline()
        emitter.appendComment("d", false)
        emitter.appendQuoted("e", true, false)
        emitter.appendQuoted("x", true, true)
        emitter.appendQuoted("y", false, true)
        // appendComment's flag adds the space before '#'; appendQuoted's first flag picks single
        // over double quotes, and its second picks the tripled form, with newlines after the
        // opening quotes and before the closing ones.
        assertEquals("    k = \"a\"b\" # c\n# d'e''''\nx\n'''\"\"\"\ny\n\"\"\"", out.toString())
    }

    @Test
    fun putEntryGrowsItsArrayAndKeepsEveryEntry() {
        val map = TextEmitter()
        val values = List(7) { EntryValue() }
        values.forEachIndexed { i, value ->
            map.putEntry("k$i", value)
            if (i == 4) assertEquals(13, (map.primary as Array<*>).size)
        }
        val slots = map.primary as Array<*>
        // Each entry takes a key slot and then a value slot; growth by 1.5 times plus one gives 13
        // + 13/2 + 1 = 20 once the seventh entry's value would fall in slot 13.
        assertEquals(20, slots.size)
        assertEquals(7, map.index)
        for (i in 0 until 7) {
            assertEquals("k$i", slots[2 * i])
            assertSame(values[i], slots[2 * i + 1])
        }
        // From an empty array 1.5 times plus one is too small, so the power of two is used.
        val empty = TextEmitter(arrayOfNulls<Any>(0), null, 0)
        empty.putEntry("a", null)
        assertEquals(2, (empty.primary as Array<*>).size)
    }
}
