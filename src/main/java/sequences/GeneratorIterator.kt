/*
 * Lazily walks a chain of values: the first comes from the sequence's InitialValue, each later one
 * from NextValue applied to the previous, and a null result ends it. Both hasNext and next compute
 * only while state is negative, so repeated hasNext calls never advance.
 */
package sequences

import text.InitialValue
import text.NextValue

class GeneratorIterator<T : Any>(@JvmField val sequence: GeneratorSequence) : Iterator<T> {
    @JvmField
    var nextValue: T? = null

    // -2: first element not computed yet, -1: next element not computed yet, 0: exhausted, 1: element ready
    @JvmField
    var state: Int = -2

    @Suppress("UNCHECKED_CAST")
    fun computeNext() {
        val item: Any?
        if (state == -2) {
            item = (sequence.initial as InitialValue).compute()
        } else {
            // Reached only after next handed out a non-null item, so nextValue is set here.
            val current = nextValue!!
            item = NextValue.INSTANCE.next(current)
        }
        nextValue = item as T?
        state = if (item == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) {
            computeNext()
        }
        return state == 1
    }

    override fun next(): T {
        if (state < 0) {
            computeNext()
        }
        if (state == 0) {
            throw NoSuchElementException()
        }
        val item = nextValue as T
        state = -1
        return item
    }
}
