package shared

import core.LogEventBuilder

/** A log event, fixed from a [LogEventBuilder]. */
class LogEvent(builder: LogEventBuilder) {
    @JvmField
    val eventTimeMs: Long = builder.eventTimeMs

    @JvmField
    val source: String? = builder.source

    @JvmField
    val options: LogOptions? = builder.options
}
