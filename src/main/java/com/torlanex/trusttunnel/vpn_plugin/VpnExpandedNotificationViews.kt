package com.torlanex.trusttunnel.vpn_plugin

import androidx.core.app.NotificationCompat

import android.app.PendingIntent
import android.content.Context
import android.widget.RemoteViews

/**
 * Builds the custom [RemoteViews] layout with a single action button used by the VPN
 * notifications and applies it to a notification builder.
 */
internal object VpnExpandedNotificationViews {

    /**
     * danger swaps only the button background; the text, colour and click target stay the same.
     */
    fun buildActionLayout(
        context: Context,
        text: CharSequence,
        actionLabel: CharSequence,
        actionPendingIntent: PendingIntent,
        danger: Boolean = false,
    ): RemoteViews =
        RemoteViews(context.packageName, R.layout.notification_vpn_control).apply {
            setTextViewText(R.id.notification_text, text)
            setTextViewText(R.id.notification_action, actionLabel)
            applyTextColors(context, this)
            if (danger) {
                setInt(
                    R.id.notification_action,
                    "setBackgroundResource",
                    R.drawable.notification_action_bg_danger,
                )
            } else {
                setInt(
                    R.id.notification_action,
                    "setBackgroundResource",
                    R.drawable.notification_action_bg,
                )
            }
            setOnClickPendingIntent(R.id.notification_action, actionPendingIntent)
        }

    /**
     * Mutates the given builder in place and returns it so calls can be chained. One contentView
     * instance is the custom content, big content and heads-up view.
     */
    fun applyExpandedStyle(
        builder: NotificationCompat.Builder,
        contentView: RemoteViews,
        runQuietly: Boolean = false,
    ): NotificationCompat.Builder =
        builder.apply {
            setStyle(NotificationCompat.DecoratedCustomViewStyle())
            setCustomContentView(contentView)
            setCustomBigContentView(contentView)
            setCustomHeadsUpContentView(contentView)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setPriority(if (runQuietly) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_DEFAULT)
            setCategory("service")
        }

    /**
     * The colour is resolved through the given context, so a context with a different
     * configuration can give a different colour.
     */
    private fun applyTextColors(context: Context, views: RemoteViews) {
        val textColor = context.getColor(R.color.notification_text)
        views.setTextColor(R.id.notification_text, textColor)
    }
}
