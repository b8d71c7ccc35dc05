/*
 * Builds the plugin's ongoing notifications from a NotificationCompat.Builder on the given
 * channel, with the timestamp hidden and alerts only on first post. The action variant either adds
 * a standard action button under BigTextStyle or hands the builder to VpnExpandedNotificationViews
 * for a custom layout. In the action and status builders, collapsedDetail chooses between a silent
 * low-priority notification and default priority. Nothing is posted here, and callers receive the
 * built Notification.
 */
package com.torlanex.trusttunnel.vpn_plugin

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * Builds the VPN plugin's local notifications.
 */
internal object VpnNotificationUi {
    /**
     * Builds the ongoing notification with one action button. With useCompatActionRow it uses the
     * standard action row, otherwise a custom expanded layout. The custom layout shows no title, so
     * singleLineTitle changes nothing there.
     */
    fun buildActionNotification(
        context: Context,
        channelId: String,
        title: CharSequence,
        text: CharSequence,
        actionLabel: CharSequence,
        actionPendingIntent: PendingIntent,
        actionIcon: Int,
        smallIcon: Int,
        useCompatActionRow: Boolean,
        collapsedDetail: Boolean,
        singleLineTitle: Boolean = false,
        providerPendingIntent: PendingIntent? = null,
    ): Notification {
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .apply {
                // When collapsedDetail is true, the notification is silent at PRIORITY_LOW. When
                // false, it keeps PRIORITY_DEFAULT and silence is not forced.
                if (collapsedDetail) {
                    setSilent(true)
                    setPriority(NotificationCompat.PRIORITY_LOW)
                } else {
                    setPriority(NotificationCompat.PRIORITY_DEFAULT)
                }
            }
            .apply { providerPendingIntent?.let { setContentIntent(it) } }
        // This branch returns early, so the custom layout below is built only when
        // useCompatActionRow is false.
        if (useCompatActionRow) {
            // BigTextStyle lets long text expand past one line, and the action button then appears
            // in the system's own action row.
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
            builder.addAction(
                NotificationCompat.Action(
                    actionIcon,
                    actionLabel,
                    actionPendingIntent,
                ),
            )
            return builder.build()
        }
        // The custom layout gets only the text, label and intent, so actionIcon is not used on
        // this path.
        val layout = VpnExpandedNotificationViews.buildActionLayout(
            context,
            text,
            actionLabel,
            actionPendingIntent,
        )
        // collapsedDetail is passed on as runQuietly, so the custom style gets the same quiet
        // choice that was already applied to the builder above.
        return VpnExpandedNotificationViews.applyExpandedStyle(
            builder,
            layout,
            runQuietly = collapsedDetail,
        ).build()
    }

    /**
     * Builds a bare notification that is always silent, at PRIORITY_MIN, with no action and no
     * content intent. A null summaryTemplateTitle gives empty content text.
     */
    fun buildMinimalNotification(
        context: Context,
        channelId: String,
        title: CharSequence,
        smallIcon: Int,
        summaryTemplateTitle: CharSequence? = null,
    ): Notification = NotificationCompat.Builder(context, channelId)
        .setContentTitle(title)
        .setContentText(summaryTemplateTitle ?: "")
        .setSmallIcon(smallIcon)
        .setOngoing(true)
        .setSilent(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .build()

    /**
     * Applies the same quiet and priority rule as buildActionNotification but adds no action
     * button. Tapping opens providerPendingIntent only when one is given.
     */
    fun buildOngoingStatusNotification(
        context: Context,
        channelId: String,
        title: CharSequence,
        text: CharSequence,
        smallIcon: Int,
        collapsedDetail: Boolean,
        providerPendingIntent: PendingIntent? = null,
    ): Notification = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(smallIcon)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .apply {
            if (collapsedDetail) {
                setSilent(true)
                setPriority(NotificationCompat.PRIORITY_LOW)
            } else {
                setPriority(NotificationCompat.PRIORITY_DEFAULT)
            }
        }
        .apply { providerPendingIntent?.let { setContentIntent(it) } }
        .build()
}
