package com.torlanex.trusttunnel.vpn_plugin

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

/**
 * Shows a "connect" notification only when it is enabled, vpnStarted is true, no configuration is
 * pending, and the VPN service is not running. In every other case the notification is removed.
 */
internal class VpnControlNotificationManager(
    private val context: Context,
) {

    /**
     * Holds the inputs of the last posted notification. It is cleared on dismiss so the next
     * update posts again.
     */
    private var lastPostedFingerprint: String? = null

    fun update(
        vpnStarted: Boolean,
        awaitingConfiguration: Boolean,
        serverName: String,
        controlNotificationEnabled: Boolean,
        expandedNotificationStyle: Boolean,
        runQuietly: Boolean,
    ) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val tunnelHandsBorneByService = TrustTunnelVpnService.isServiceRunning()
        val shouldShowConnectAction =
            controlNotificationEnabled &&
                vpnStarted &&
                !awaitingConfiguration &&
                !tunnelHandsBorneByService

        if (!shouldShowConnectAction) {
            dismiss(notificationManager)
            return
        }

        // Without permission, any notification already shown is removed rather than left stale.
        if (!VpnPlugin.canPostNotifications(context)) {
            dismiss(notificationManager)
            return
        }

        // The locale tag is included so a language change reposts the localized text. Example:
        // "true|false|false|Home|true|false|false|en".
        val fingerprint = listOf(
            vpnStarted,
            awaitingConfiguration,
            tunnelHandsBorneByService,
            serverName,
            controlNotificationEnabled,
            expandedNotificationStyle,
            runQuietly,
            VpnControlBridge.appLocaleTag(),
        ).joinToString(separator = "|")
        // Identical inputs skip the channel work and the repost.
        if (fingerprint == lastPostedFingerprint) {
            return
        }

        VpnNotifications.cancelForeground(context)

        val channelId = VpnNotificationChannels.controlChannelId(runQuietly)
        val uiContext = VpnControlBridge.localizedContext(context)
        VpnNotificationChannels.deleteLegacyChannels(
            notificationManager,
            listOf(
                LEGACY_CHANNEL_ID,
            ),
        )
        // Channels are created only when absent, so changing an existing one needs a new id.
        VpnNotificationChannels.ensureChannel(
            context,
            notificationManager,
            channelId = channelId,
            name = uiContext.getString(R.string.vpn_control_channel_name),
            description = uiContext.getString(R.string.vpn_control_channel_description),
            runQuietly = runQuietly,
        )

        val connectPendingIntent = VpnToggleHelper.togglePendingIntent(
            context,
            true,
        )
        // Null when the package has no launch intent. Request code 1 with FLAG_UPDATE_CURRENT
        // reuses a single PendingIntent.
        val openAppPendingIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?.let { openIntent ->
                PendingIntent.getActivity(
                    context,
                    1,
                    openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }

        val title = uiContext.getString(R.string.vpn_control_notification_title)
        // A blank server name falls back to the generic connect text.
        val text = if (serverName.isBlank()) {
            uiContext.getString(R.string.vpn_control_notification_connect)
        } else {
            uiContext.getString(R.string.vpn_control_notification_connect_to, serverName)
        }

        val notification = VpnNotificationUi.buildActionNotification(
            context = uiContext,
            channelId = channelId,
            title = title,
            text = text,
            actionLabel = uiContext.getString(R.string.vpn_control_action_connect),
            actionPendingIntent = connectPendingIntent,
            actionIcon = android.R.drawable.ic_media_play,
            smallIcon = android.R.drawable.ic_lock_lock,
            useCompatActionRow = expandedNotificationStyle,
            collapsedDetail = runQuietly,
            providerPendingIntent = openAppPendingIntent,
        )
        lastPostedFingerprint = fingerprint
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    fun dismiss() {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        dismiss(notificationManager)
    }

    private fun dismiss(notificationManager: NotificationManager) {
        lastPostedFingerprint = null
        notificationManager.cancel(NOTIFICATION_ID)
    }

    companion object {
        private const val LEGACY_CHANNEL_ID = "trusttunnel_vpn_control"
        private const val NOTIFICATION_ID = 1002
    }
}
