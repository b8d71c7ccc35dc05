package text

/**
 * A sequence over [list]. Order 1 walks it from the last element to the first, which puts the
 * most significant digit group first in TextEmitter.formatLong; any other order walks it as it is.
 */
class ListSequence<T>(private val list: List<T>, private val order: Int) : Sequence<T> {
    override fun iterator(): Iterator<T> = (if (order == 1) list.asReversed() else list).iterator()
}
