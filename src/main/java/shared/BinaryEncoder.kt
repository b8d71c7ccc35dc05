package shared

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Encodes an object as tagged binary: 0 null, 1 Boolean, 2 Int or Long (as a long), 3 String
 * (modified UTF-8), 4 object (field count, then each field's name and value).
 */
class BinaryEncoder(
    objectEncoders: MutableMap<Class<*>, EncoderConfigurator.ObjectEncoder>,
    valueEncoders: MutableMap<Class<*>, EncoderConfigurator.ValueEncoder>,
    fallbackEncoder: EncoderConfigurator.ObjectEncoder
) : EncoderConfigurator.Registry(objectEncoders, valueEncoders, fallbackEncoder) {
    constructor() : this(HashMap(), HashMap(), EncoderConfigurator.NO_ENCODER)

    fun encode(value: Any): ByteArray {
        val bytes = ByteArrayOutputStream()
        write(DataOutputStream(bytes), value)
        return bytes.toByteArray()
    }

    private fun write(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(0)
            is Boolean -> {
                out.writeByte(1)
                out.writeBoolean(value)
            }
            is Int, is Long -> {
                out.writeByte(2)
                out.writeLong((value as Number).toLong())
            }
            is String -> {
                out.writeByte(3)
                out.writeUTF(value)
            }
            else -> {
                val valueEncoder = valueEncoders[value.javaClass]
                if (valueEncoder != null) {
                    write(out, valueEncoder.encode(value))
                    return
                }
                // The fields are gathered first, so that their count can go before them.
                val fields = ArrayList<Pair<String, Any?>>()
                (objectEncoders[value.javaClass] ?: fallbackEncoder).encode(value) { name, field -> fields.add(name to field) }
                out.writeByte(4)
                out.writeInt(fields.size)
                for ((name, field) in fields) {
                    out.writeUTF(name)
                    write(out, field)
                }
            }
        }
    }
}
