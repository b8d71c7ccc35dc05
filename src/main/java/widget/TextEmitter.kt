/*
 * Bundles unrelated helpers that share three loose fields, primary, secondary and index, whose
 * meaning depends on the constructor used. Depending on it, the object schedules a transport
 * target through an upload coordinator, tints and styles an ImageView, writes TOML-style text into
 * a StringBuilder, reads or sets content sensitivity on a host activity's view, collects
 * name/entry pairs in a growing array, or serializes a log event to JSON or binary bytes. Each
 * method casts the fields to the types its own constructor stored, so calling it on an object
 * built another way throws ClassCastException.
 */
package widget

import android.app.Activity
import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import attrs.TintedAttributes
import compat.ViewCompat
import core.LogEventBuilder
import graphics.DrawableFixes
import graphics.DrawableTinter
import guard.GuardedTask
import host.HostActivity
import json.JsonEncoderConfig
import json.JsonWriterContext
import registry.EntryValue
import settings.OutputConfig
import shared.BinaryEncoder
import shared.DrawableLoader
import shared.EncoderConfigurator
import shared.LogEvent
import shared.LogOptions
import shared.LogOptionsBuilder
import shared.RadixChecks
import styleable.Styleables
import text.ListSequence
import tinting.TintSpec
import toml.IntegerRepresentation
import toml.SignedGroupTransform
import toml.UnsignedGroupTransform
import transport.TransportTarget
import upload.UploadCoordinator

import java.io.IOException
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.util.Arrays
import java.util.HashMap

class TextEmitter : GuardedTask {
    @JvmField
    var primary: Any? = null

    @JvmField
    var index: Int = 0

    @JvmField
    var secondary: Any? = null

    /**
     * Eight slots hold four name/entry pairs before putEntry has to grow the array.
     */
    constructor() {
        primary = arrayOfNulls<Any>(8)
        index = 0
    }

    /**
     * Setup for perform: primary must be an UploadCoordinator and secondary a TransportTarget.
     */
    constructor(first: Any?, second: Any?, index: Int) {
        primary = first
        secondary = second
        this.index = index
    }

    /**
     * Setup for toBytes: primary holds the event builder and secondary a fresh options builder
     * that toBytes fills in.
     */
    constructor(builder: LogEventBuilder?, index: Int) {
        secondary = LogOptionsBuilder()
        primary = builder
        EncoderConfigurator.ensureInitialized()
        this.index = index
    }

    /**
     * Setup for the text writer: primary holds the indentation unit and index stays 0, so
     * appendIndent writes nothing until index is raised.
     */
    constructor(builder: StringBuilder?, config: OutputConfig) {
        primary = config.indentation.value()
        secondary = builder
    }

    /**
     * Setup for the ImageView helpers; secondary starts null, so applyDrawableTint skips tinting
     * until a TintSpec is stored there.
     */
    constructor(view: ImageView?) {
        index = 0
        primary = view
    }

    constructor(ignored: Int)

    override fun perform(): Any? {
        val scheduler = (primary as UploadCoordinator).scheduler
        // The attempt passed on is one above the stored index, e.g. index 2 schedules attempt 3.
        val attempt = index + 1
        scheduler.schedule(secondary as TransportTarget, attempt, false)
        return null
    }

    fun applyDrawableTint() {
        val view = primary as ImageView
        val drawable: Drawable? = view.drawable
        if (drawable != null) {
            DrawableFixes.fixDrawable(drawable)
        }
        if (drawable != null) {
            val tint = secondary as TintSpec?
            if (tint != null) {
                DrawableTinter.tintDrawable(drawable, tint, view.drawableState)
            }
        }
    }

    fun append(fragment: String) {
        (secondary as StringBuilder).append(fragment)
    }

    fun appendComment(comment: String, trailing: Boolean) {
        // A trailing comment follows a value on the same line, so it gets a separating space
        // before the hash.
        append(if (trailing) " # " else "# ")
        append(comment)
    }

    fun appendIndent() {
        // Writes the indentation unit once per level held in index, e.g. index 2 with a two-space
        // unit gives four spaces.
        for (i in 0 until index) {
            append(primary as String)
        }
    }

    fun appendNewline() {
        (secondary as StringBuilder).append('\n')
    }

    fun formatLong(value: Long, representation: IntegerRepresentation, groupSize: Int): TextEmitter {
        // GROUPED ignores groupSize and is rendered as decimal in groups of three.
        if (representation == IntegerRepresentation.GROUPED) {
            return formatLong(value, IntegerRepresentation.DECIMAL, 3)
        }
        // The sign is written before the prefix and the digits are taken without their minus, so a
        // negative hex value comes out as the minus, then the prefix, then the digits.
        if (value < 0L) {
            (secondary as StringBuilder).append('-')
        }
        val radix = representation.radix()
        RadixChecks.checkRadix(radix)
        val formatted = java.lang.Long.toString(value, radix)
        var digits = formatted.trimStart('-')
        if (groupSize > 0) {
            // Chunking the reversed digits makes groups count from the least significant digit:
            // 1234567 with size 3 splits as 765, 432 and 1 before each chunk is transformed and
            // the pieces are joined with underscores.
            val chunks = digits.reversed().chunked(groupSize, SignedGroupTransform.INSTANCE)
            digits = ListSequence(chunks, 1).joinToString("_")
        }
        append(representation.prefix())
        append(digits)
        return this
    }

    fun appendQuoted(text: String?, literal: Boolean, multiline: Boolean) {
        // Multiline form puts the text on its own lines between triple quotes; literal selects
        // single quotes over double. The text is written unchanged and must not be null.
        if (multiline) {
            val quotes = if (literal) "'''" else "\"\"\""
            append(quotes)
            appendNewline()
            append(text!!)
            appendNewline()
            append(quotes)
            return
        }
        val quote = if (literal) '\'' else '"'
        val builder = (secondary as StringBuilder).append(quote)
        append(text!!)
        builder.append(quote)
    }

    fun formatUnsignedLong(value: Long, representation: IntegerRepresentation, groupSize: Int): TextEmitter {
        if (representation == IntegerRepresentation.GROUPED) {
            return formatUnsignedLong(value, IntegerRepresentation.DECIMAL, 3)
        }
        if (java.lang.Long.compareUnsigned(value, 0L) < 0) {
            (secondary as StringBuilder).append('-')
        }
        val radix = representation.radix()
        RadixChecks.checkRadix(radix)
        // Digits treat the value as unsigned, so -1L in decimal prints as 18446744073709551615.
        var digits = value.toULong().toString(radix).trimStart('-')
        if (groupSize > 0) {
            val chunks = digits.reversed().chunked(groupSize, UnsignedGroupTransform.INSTANCE)
            digits = ListSequence(chunks, 1).joinToString("_")
        }
        append(representation.prefix())
        append(digits)
        return this
    }

    fun getContentSensitivity(): Int {
        // On API 35 and later, index is the view ID looked up in the host activity; a missing view
        // throws IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val activity: Activity = primary as HostActivity
            val viewId = index
            val view: View? = activity.findViewById(viewId)
            if (view == null) {
                throw IllegalArgumentException("FlutterView with ID " + viewId + "not found")
            }
            return view.contentSensitivity
        }
        // Below API 35 this reports the platform's not-sensitive value.
        return View.CONTENT_SENSITIVITY_NOT_SENSITIVE
    }

    fun applyAttributes(attributeSet: AttributeSet?, defStyleAttr: Int) {
        val view = primary as ImageView
        val context: Context = view.context
        val attrIds = Styleables.IMAGE_VIEW
        val attributes = TintedAttributes.obtain(context, attributeSet, attrIds, defStyleAttr)
        // Saving the attribute data needs the TypedArray before it is recycled in the finally
        // block below.
        ViewCompat.saveAttributeDataForStyleable(view, view.context, attrIds, attributeSet, attributes.array as TypedArray, defStyleAttr)
        try {
            var drawable: Drawable? = view.drawable
            val array = attributes.array as TypedArray
            // Attribute 1 supplies a drawable only when the view has none yet; -1 marks it absent.
            if (drawable == null) {
                val resourceId = array.getResourceId(1, -1)
                if (resourceId != -1) {
                    drawable = DrawableLoader.load(view.context, resourceId)
                    if (drawable != null) {
                        view.setImageDrawable(drawable)
                    }
                }
            }
            if (drawable != null) {
                DrawableFixes.fixDrawable(drawable)
            }
            // Tint list (attribute 2) and tint mode (attribute 3) are applied only when present,
            // otherwise the view keeps its current values.
            if (array.hasValue(2)) {
                view.imageTintList = attributes.getColorStateList(2)
            }
            if (array.hasValue(3)) {
                view.imageTintMode = DrawableFixes.parseTintMode(array.getInt(3, -1), null)
            }
        } finally {
            // Recycling in finally releases the TypedArray even when loading or tinting throws.
            attributes.recycle()
        }
    }

    fun setContentSensitivity(sensitivity: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            throw IllegalStateException("isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.")
        }
        val activity: Activity = primary as HostActivity
        val viewId = index
        val view: View? = activity.findViewById(viewId)
        if (view == null) {
            throw IllegalArgumentException("FlutterView with ID " + viewId + "not found")
        }
        // An unchanged value skips both the set and the invalidate, avoiding a needless redraw.
        if (view.contentSensitivity == sensitivity) {
            return
        }
        view.contentSensitivity = sensitivity
        view.invalidate()
    }

    // keys and values alternate in the backing array
    @Suppress("UNCHECKED_CAST")
    fun putEntry(name: String?, entry: EntryValue?) {
        // index counts stored pairs, so the new pair needs 2 * (index + 1) slots.
        val count = index + 1
        val entries = primary as Array<Any?>
        val length = entries.size
        var required = count + count
        if (required > length) {
            if (required < 0) {
                throw AssertionError("cannot store more than MAX_VALUE elements")
            }
            // Grows by half plus one; e.g. 8 slots holding 4 pairs become 13 when a fifth pair
            // needs 10.
            var newLength = length + (length shr 1) + 1
            // If that is still short, the length becomes the smallest power of two not below
            // required: an empty array needing 2 slots gets 2, since required - 1 = 1 has highest
            // bit 1, doubled.
            if (newLength < required) {
                required--
                val highestOneBit = Integer.highestOneBit(required)
                newLength = highestOneBit + highestOneBit
            }
            // A grown length that overflows to negative is clamped to Int.MAX_VALUE.
            primary = Arrays.copyOf(entries, if (newLength < 0) Int.MAX_VALUE else newLength)
        }
        val grown = primary as Array<Any?>
        val size = index
        val position = size + size
        // Names sit at even positions and entries at the following odd ones.
        grown[position] = name
        grown[position + 1] = entry
        index = size + 1
    }

    // format 0 writes JSON text, any other value the binary encoding
    fun toBytes(format: Int): ByteArray {
        (secondary as LogOptionsBuilder).jsonFormat = format == 0
        // The options are rebuilt from the builder on each call and attached to the event builder
        // before encoding.
        val optionsBuilder = secondary as LogOptionsBuilder
        optionsBuilder.flag = false
        val options = LogOptions(optionsBuilder)
        val eventBuilder = primary as LogEventBuilder
        eventBuilder.options = options
        try {
            EncoderConfigurator.ensureInitialized()
            val configurator = EncoderConfigurator.INSTANCE
            if (format != 0) {
                val event = LogEvent(eventBuilder)
                val encoderSetup = BinaryEncoder()
                configurator.configure(encoderSetup)
                // The encoder receives copies of the configured maps, so it does not share them
                // with encoderSetup.
                return BinaryEncoder(
                    HashMap(encoderSetup.objectEncoders),
                    HashMap(encoderSetup.valueEncoders),
                    encoderSetup.fallbackEncoder
                ).encode(event)
            }
            val event = LogEvent(eventBuilder)
            val config = JsonEncoderConfig()
            configurator.configure(config)
            config.ignoreNullValues = true
            val writer = StringWriter()
            try {
                val context = JsonWriterContext(writer, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues)
                context.add(event)
                context.close()
                context.jsonWriter.flush()
            } catch (e: IOException) {
                // write errors are ignored; whatever reached the writer is returned
            }
            // Bytes are UTF-8; an unsupported charset surfaces as UnsupportedOperationException.
            return writer.toString().toByteArray(charset("utf-8"))
        } catch (e: UnsupportedEncodingException) {
            throw UnsupportedOperationException("Failed to covert logging to UTF-8 byte array", e)
        }
    }

    companion object {
        /**
         * Writes one space into the StringBuilder of a text-writer emitter.
         */
        @JvmStatic
        fun appendSpace(emitter: TextEmitter) {
            (emitter.secondary as StringBuilder).append(' ')
        }
    }
}
