/*
 * Serialises values as JSON. Scalars and null are written directly. A value with a value encoder
 * is converted and then written again. Any other value becomes a JSON object whose object encoder,
 * or the fallback, calls back add(name, value) for each field, so nesting recurses.
 */
package json

import android.util.JsonWriter
import shared.EncoderConfigurator
import java.io.Writer

/** Writes values as JSON through Android's JsonWriter, objects through their encoders. */
class JsonWriterContext(
    writer: Writer,
    private val objectEncoders: Map<Class<*>, EncoderConfigurator.ObjectEncoder>,
    private val valueEncoders: Map<Class<*>, EncoderConfigurator.ValueEncoder>,
    private val fallbackEncoder: EncoderConfigurator.ObjectEncoder,
    private val ignoreNullValues: Boolean
) : EncoderConfigurator.FieldSink {
    @JvmField
    val jsonWriter = JsonWriter(writer)

    fun add(value: Any?) {
        when (value) {
            null -> jsonWriter.nullValue()
            is Boolean -> jsonWriter.value(value)
            is Number -> jsonWriter.value(value)
            is String -> jsonWriter.value(value)
            else -> {
                // Lookup is by exact runtime class, so a subclass does not use its parent's
                // encoder.
                val valueEncoder = valueEncoders[value.javaClass]
                if (valueEncoder != null) {
                    add(valueEncoder.encode(value))
                    return
                }
                jsonWriter.beginObject()
                (objectEncoders[value.javaClass] ?: fallbackEncoder).encode(value, this)
                jsonWriter.endObject()
            }
        }
    }

    override fun add(name: String, value: Any?) {
        // Only named fields are skipped; a null given to add(value) is still written.
        if (value == null && ignoreNullValues) {
            return
        }
        jsonWriter.name(name)
        add(value)
    }

    fun close() {
        jsonWriter.close()
    }
}
