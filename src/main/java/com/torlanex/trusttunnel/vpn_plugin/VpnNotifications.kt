/*
 * Cancels the plugin's notifications by the fixed ids in VpnNotificationIds, either one at a time
 * or all three together. Each call looks up NotificationManager from the given context.
 */
package com.torlanex.trusttunnel.vpn_plugin

import android.app.NotificationManager
import android.content.Context

internal object VpnNotifications {

    private fun notificationManager(context: Context): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun cancelForeground(context: Context) {
        notificationManager(context).cancel(VpnNotificationIds.FOREGROUND)
    }

    fun cancelControl(context: Context) {
        notificationManager(context).cancel(VpnNotificationIds.CONTROL)
    }

    fun cancelBoot(context: Context) {
        notificationManager(context).cancel(VpnNotificationIds.BOOT)
    }

    /**
     * Issues three separate cancels, and cancelling an id with nothing shown does nothing.
     */
    fun cancelAll(context: Context) {
        val manager = notificationManager(context)
        manager.cancel(VpnNotificationIds.FOREGROUND)
        manager.cancel(VpnNotificationIds.CONTROL)
        manager.cancel(VpnNotificationIds.BOOT)
    }
}
