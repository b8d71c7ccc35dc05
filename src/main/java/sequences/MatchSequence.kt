package sequences

/** The input of text.MatchIterator: the [text] to split and the [matcher] that finds the separators. */
class MatchSequence(@JvmField val text: Any, @JvmField val matcher: Any)
