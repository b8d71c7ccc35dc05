package tuples

/** Kotlin's own Pair, read without its type arguments. */
typealias Pair = kotlin.Pair<Any?, Any?>
