package core

import shared.LogOptions

/** The fields of a log event before it is built. */
class LogEventBuilder {
    @JvmField
    var eventTimeMs: Long = 0L

    @JvmField
    var source: String? = null

    @JvmField
    var options: LogOptions? = null
}
