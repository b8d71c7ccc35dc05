package settings

/** TOML output settings: the [indentation] whose value() is the indent unit. */
class OutputConfig(@JvmField val indentation: Indentation) {
    class Indentation(private val unit: String) {
        fun value(): String = unit
    }
}
