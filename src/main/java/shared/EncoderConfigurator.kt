package shared

/** Registers the encoders of [LogEvent] and [LogOptions] with a JSON or binary encoder. */
class EncoderConfigurator {
    /** Writes the fields of an object, by name, to a [FieldSink]. */
    fun interface ObjectEncoder {
        fun encode(value: Any, fields: FieldSink)
    }

    /** Turns a value into one that an encoder writes as it is (a String, Number or Boolean). */
    fun interface ValueEncoder {
        fun encode(value: Any): Any?
    }

    fun interface FieldSink {
        fun add(name: String, value: Any?)
    }

    /** The encoders by class, and the one used for a class that has none. */
    open class Registry(
        @JvmField val objectEncoders: MutableMap<Class<*>, ObjectEncoder>,
        @JvmField val valueEncoders: MutableMap<Class<*>, ValueEncoder>,
        @JvmField val fallbackEncoder: ObjectEncoder
    )

    fun configure(registry: Registry) {
        registry.objectEncoders[LogEvent::class.java] = ObjectEncoder { value, fields ->
            val event = value as LogEvent
            fields.add("eventTimeMs", event.eventTimeMs)
            fields.add("source", event.source)
            fields.add("options", event.options)
        }
        registry.objectEncoders[LogOptions::class.java] = ObjectEncoder { value, fields ->
            val options = value as LogOptions
            fields.add("jsonFormat", options.jsonFormat)
            fields.add("flag", options.flag)
        }
    }

    companion object {
        @JvmField
        val INSTANCE = EncoderConfigurator()

        // Refuses a class that has no encoder.
        @JvmField
        val NO_ENCODER = ObjectEncoder { value, _ ->
            throw IllegalArgumentException("No encoder for " + value.javaClass.name)
        }

        // INSTANCE is made when this class loads; there is nothing more to set up.
        @JvmStatic
        fun ensureInitialized() {
        }
    }
}
