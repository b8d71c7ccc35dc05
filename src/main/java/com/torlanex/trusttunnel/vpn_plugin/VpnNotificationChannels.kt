/*
 * Maps notification modes to fixed channel ids and creates each channel once. A channel's
 * importance is fixed at creation, so every mode that needs a different importance gets its own
 * id. ensureChannel leaves an existing channel untouched. deleteLegacyChannels removes old ids one
 * at a time, and a failure on one id does not stop the others.
 */
package com.torlanex.trusttunnel.vpn_plugin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * Immutable notification channels (importance cannot be changed after creation).
 */
internal object VpnNotificationChannels {

    /**
     * When expandedStatusShade is false, runQuietly is ignored. "ConnectionStatusSilent" and
     * "ConnectionStatus_silent" are distinct ids.
     */
    fun foregroundChannelId(expandedStatusShade: Boolean, runQuietly: Boolean): String {
        if (!expandedStatusShade) {
            return "ConnectionStatusSilent"
        }
        return if (runQuietly) {
            "ConnectionStatus_silent"
        } else {
            "ConnectionStatus_expanded"
        }
    }

    fun controlChannelId(runQuietly: Boolean): String {
        return if (runQuietly) {
            "trusttunnel_vpn_control_silent"
        } else {
            "trusttunnel_vpn_control_expanded"
        }
    }

    fun deleteLegacyChannels(notificationManager: NotificationManager, legacyIds: List<String>) {
        // Each deletion is wrapped on its own, so one failing id does not stop the rest.
        legacyIds.forEach { id ->
            runCatching { notificationManager.deleteNotificationChannel(id) }
        }
    }

    fun ensureChannel(
        context: Context,
        notificationManager: NotificationManager,
        channelId: String,
        name: CharSequence,
        description: CharSequence,
        runQuietly: Boolean,
        minimalImportance: Boolean = false,
    ) {
        // An existing channel keeps its original name, description and importance, and the
        // arguments are ignored.
        if (notificationManager.getNotificationChannel(channelId) != null) {
            return
        }

        val importance = when {
            // minimalImportance takes precedence over runQuietly.
            minimalImportance -> NotificationManager.IMPORTANCE_MIN
            runQuietly -> NotificationManager.IMPORTANCE_LOW
            else -> NotificationManager.IMPORTANCE_DEFAULT
        }
        val channel = NotificationChannel(channelId, name, importance).apply {
            setDescription(description.toString())
            // Sound and vibration are turned off on every channel, including ones at default
            // importance.
            setSound(null, null)
            enableVibration(false)
            when {
                // Quiet and minimal channels hide the badge. Only default-importance channels set
                // lockscreen visibility to public.
                minimalImportance || runQuietly -> setShowBadge(false)
                else -> {
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
            }
        }
        notificationManager.createNotificationChannel(channel)
    }
}
