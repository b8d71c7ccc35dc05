package shared

/** The options a log event was written with, fixed from a [LogOptionsBuilder]. */
class LogOptions(builder: LogOptionsBuilder) {
    @JvmField
    val jsonFormat: Boolean = builder.jsonFormat

    @JvmField
    val flag: Boolean = builder.flag
}
