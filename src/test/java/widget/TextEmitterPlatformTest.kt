/*
 * Runs under Robolectric to check the Android-facing uses of TextEmitter, each reached through a
 * different constructor. The uses are applying srcCompat, tint and tintMode attributes to an
 * ImageView, tinting a drawable by view state, reading and setting the content sensitivity of a
 * view found by ID in HostActivity, scheduling the next upload attempt through AlarmManager, and
 * turning a LogEventBuilder into JSON or a tagged binary form.
 */
package widget

import android.app.AlarmManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import com.torlanex.trusttunnel.vpn_plugin.R
import core.LogEventBuilder
import host.HostActivity
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tinting.TintSpec
import transport.TransportTarget
import upload.UploadCoordinator

@RunWith(RobolectricTestRunner::class)
class TextEmitterPlatformTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun attributesGiveDrawableAndTint() {
        // The attributes are raw strings, as a layout would give them, so applyAttributes must
        // resolve the drawable reference, parse #ff00ff00 as a colour and map "multiply" to
        // PorterDuff.Mode.MULTIPLY.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.srcCompat, "@drawable/ic_qs_tile_active")
            .addAttribute(R.attr.tint, "#ff00ff00")
            .addAttribute(R.attr.tintMode, "multiply")
            .build()
        val view = ImageView(app)
        TextEmitter(view).applyAttributes(attrs, 0)
        assertEquals(R.drawable.ic_qs_tile_active, shadowOf(view.drawable).createdFromResId)
        assertEquals(0xff00ff00.toInt(), view.imageTintList!!.defaultColor)
        assertEquals(PorterDuff.Mode.MULTIPLY, view.imageTintMode)
        // A drawable the view already has is kept.
        val own = ColorDrawable()
        val other = ImageView(app)
        other.setImageDrawable(own)
        TextEmitter(other).applyAttributes(attrs, 0)
        assertSame(own, other.drawable)
    }

    @Test
    fun tintFollowsViewState() {
        val view = ImageView(app)
        val drawable = ColorDrawable()
        view.setImageDrawable(drawable)
        view.isPressed = true
        // The view is pressed, so the first state set (pressed) matches and RED is picked; the
        // empty state set with BLUE is the fallback for any other state.
        val tints = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()), intArrayOf(Color.RED, Color.BLUE))
        TextEmitter(view, TintSpec(tints, PorterDuff.Mode.SRC_IN), 0).applyDrawableTint()
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), drawable.colorFilter)
    }

    @Test
    fun contentSensitivityOfActivityView() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val view = View(activity)
        view.id = 7
        activity.setContentView(view)
        // The emitter finds the view by ID 7 in the activity, so the asserts below check both
        // directions: a value it sets shows on the view, and a value set on the view is what it
        // reads.
        val emitter = TextEmitter(activity, null, 7)
        emitter.setContentSensitivity(View.CONTENT_SENSITIVITY_SENSITIVE)
        assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, view.contentSensitivity)
        view.contentSensitivity = View.CONTENT_SENSITIVITY_NOT_SENSITIVE
        assertEquals(View.CONTENT_SENSITIVITY_NOT_SENSITIVE, emitter.getContentSensitivity())
        val e = assertThrows(IllegalArgumentException::class.java) { TextEmitter(activity, null, 8).getContentSensitivity() }
        assertEquals("FlutterView with ID 8not found", e.message)
    }

    @Test
    fun performSchedulesNextAttempt() {
        val coordinator = UploadCoordinator(app)
        TextEmitter(coordinator, TransportTarget("logs"), 0).perform()
        TextEmitter(coordinator, TransportTarget("logs"), 1).perform()
        TextEmitter(coordinator, TransportTarget("crash"), 0).perform()
        // A later attempt replaces the target's earlier one; other targets keep theirs.
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        assertEquals(2, alarms.size)
        val logs = alarms.first { shadowOf(it.operation).savedIntent.getStringExtra("target") == "logs" }
        assertEquals(SystemClock.elapsedRealtime() + 60_000, logs.triggerAtMs)
        // perform was given attempt 1 for this target, and the intent carries 2, so the stored
        // number is that of the attempt the alarm will start.
        assertEquals(2, shadowOf(logs.operation).savedIntent.getIntExtra("attempt", 0))
    }

    @Test
    fun toBytesGivesJsonOrBinary() {
        val builder = LogEventBuilder()
        builder.eventTimeMs = 5
        // With format 0 the builder comes out as JSON, and source is still unset and left out;
        // options shows jsonFormat true here, while the binary form below holds false.
        assertEquals("{\"eventTimeMs\":5,\"options\":{\"jsonFormat\":true,\"flag\":false}}", String(TextEmitter(builder, 0).toBytes(0)))
        builder.source = "app"
        val bytes = ByteArrayOutputStream()
        // The expected bytes are built by hand with DataOutputStream, so numbers are big-endian
        // and keys carry writeUTF's two-byte length; tag 4 and a count open an object (3 outer
        // entries, 2 in options), and tags 2, 3 and 1 precede a long, a string and a boolean.
        DataOutputStream(bytes).run {
            writeByte(4); writeInt(3)
            writeUTF("eventTimeMs"); writeByte(2); writeLong(5)
            writeUTF("source"); writeByte(3); writeUTF("app")
            writeUTF("options"); writeByte(4); writeInt(2)
            writeUTF("jsonFormat"); writeByte(1); writeBoolean(false)
            writeUTF("flag"); writeByte(1); writeBoolean(false)
        }
        assertArrayEquals(bytes.toByteArray(), TextEmitter(builder, 0).toBytes(1))
    }
}
