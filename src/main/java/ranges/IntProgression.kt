package ranges

/** Kotlin's own IntProgression under this package's name. */
typealias IntProgression = kotlin.ranges.IntProgression

// Builds one as IntProgression(first, last, step) does, which Kotlin's internal constructor does not
// allow here. step is a Number only because an Int would clash with that constructor's signature.
fun IntProgression(first: Int, last: Int, step: Number): IntProgression = IntProgression.fromClosedRange(first, last, step.toInt())
