package toml

/**
 * Applied to each chunk of the reversed digits in TextEmitter.formatLong: reverses the chunk back,
 * so its digits read most significant first.
 */
class SignedGroupTransform private constructor() : (CharSequence) -> String {
    override fun invoke(chunk: CharSequence): String = chunk.reversed().toString()

    companion object {
        @JvmField
        val INSTANCE = SignedGroupTransform()
    }
}
