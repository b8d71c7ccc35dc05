package upload

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import transport.TransportTarget

/** Coordinates uploads; its [scheduler] sets up the retries. */
class UploadCoordinator(context: Context) {
    @JvmField
    val scheduler = Scheduler(context)

    /** Schedules a target's upload retry as an AlarmManager broadcast to this app. */
    class Scheduler(private val context: Context) {
        // The delay grows with the attempt: 30 s, 60 s, 90 s... An immediate retry has none.
        fun schedule(target: TransportTarget, attempt: Int, immediate: Boolean) {
            val delayMs = if (immediate) 0L else BASE_DELAY_MS * attempt
            val intent = Intent(ACTION_RETRY)
                .setPackage(context.packageName)
                .putExtra(EXTRA_TARGET, target.name)
                .putExtra(EXTRA_ATTEMPT, attempt)
            // One pending retry per target: the request code keeps targets apart, and a newer
            // attempt replaces the older one.
            val operation = PendingIntent.getBroadcast(
                context,
                target.name.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, operation)
        }

        companion object {
            const val ACTION_RETRY = "upload.action.RETRY"
            const val EXTRA_TARGET = "target"
            const val EXTRA_ATTEMPT = "attempt"
            const val BASE_DELAY_MS = 30_000L
        }
    }
}
