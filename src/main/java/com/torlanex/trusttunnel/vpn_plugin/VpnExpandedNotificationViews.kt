package com.torlanex.trusttunnel.vpn_plugin

import a0.c_2
import a0.e_2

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
     * instance is assigned to o, p and q.
     */
    fun applyExpandedStyle(
        builder: c_2,
        contentView: RemoteViews,
        runQuietly: Boolean = false,
    ): c_2 =
        builder.apply {
            d(e_2())
            o = contentView
            p = contentView
            q = contentView
            n = 1
            h = if (runQuietly) -1 else 0
            l = "service"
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
