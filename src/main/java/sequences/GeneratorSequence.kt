package sequences

/**
 * A generated sequence as GeneratorIterator reads it: [initial] is the text.InitialValue that gives
 * its first element. Each later element comes from text.NextValue.
 */
class GeneratorSequence(@JvmField val initial: Any)
