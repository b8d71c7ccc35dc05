/*
 * Posts or cancels a single connect notification under NOTIFICATION_ID, based on the state passed
 * to update. The only state this class holds is lastPostedFingerprint. An update whose inputs
 * match the last post returns without reposting. Every dismiss clears the fingerprint, so the next
 * qualifying update posts again. Before a post, it cancels the foreground notification, deletes
 * the legacy channel and ensures the control channel.
 */
package com.torlanex.trusttunnel.vpn_plugin

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

/**
 * Shows a "connect" notification only when it is enabled, there are servers, the VPN is not
 * connected, and the VPN service is not running. In every other case the notification is removed.
 */
internal class VpnControlNotificationManager(
    private val context: Context,
) {

    /**
     * Holds the joined inputs of the last posted notification. It is null when this instance has
     * posted nothing or has since dismissed.
     */
    private var lastPostedFingerprint: String? = null

    fun update(
        hasServers: Boolean,
        isConnected: Boolean,
        serverName: String,
        showNotifications: Boolean,
        showSystemNotificationActions: Boolean,
        silentNotifications: Boolean,
    ) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The service state is read live on each call and goes into the fingerprint, so a change
        // in it alone forces a repost.
        val serviceRunning = TrustTunnelVpnService.isServiceRunning()
        val shouldShowConnectAction =
            showNotifications &&
                hasServers &&
                !isConnected &&
                !serviceRunning

        if (!shouldShowConnectAction) {
            dismiss(notificationManager)
            return
        }

        // The permission check runs only after the show decision. Lacking permission dismisses and
        // resets the fingerprint, so a post follows once permission is granted.
        if (!VpnPlugin.canPostNotifications(context)) {
            dismiss(notificationManager)
            return
        }

        // For example, this gives "true|false|false|Home|true|false|true|en". Including the locale
        // tag makes a language change repost translated text even when every other input is
        // unchanged.
        val fingerprint = listOf(
            hasServers,
            isConnected,
            serviceRunning,
            serverName,
            showNotifications,
            showSystemNotificationActions,
            silentNotifications,
            VpnControlBridge.appLocaleTag(),
        ).joinToString(separator = "|")
        if (fingerprint == lastPostedFingerprint) {
            return
        }

        // This runs only when the fingerprint changed, so repeated identical updates never cancel
        // the foreground notification.
        VpnNotifications.cancelForeground(context)

        // Silent and audible notifications use different channel ids because a channel's
        // importance cannot change after creation.
        val channelId = VpnNotificationChannels.controlChannelId(silentNotifications)
        // All user-visible strings below come from uiContext, the context returned by
        // VpnControlBridge.localizedContext, rather than from context.
        val uiContext = VpnControlBridge.localizedContext(context)
        VpnNotificationChannels.deleteLegacyChannels(
            notificationManager,
            listOf(
                LEGACY_CHANNEL_ID,
            ),
        )
        VpnNotificationChannels.ensureChannel(
            context,
            notificationManager,
            channelId = channelId,
            name = uiContext.getString(R.string.vpn_control_channel_name),
            description = uiContext.getString(R.string.vpn_control_channel_description),
            runQuietly = silentNotifications,
        )

        val connectPendingIntent = VpnToggleHelper.togglePendingIntent(
            context,
            true,
        )
        // This is null when the package has no launch intent. Request code 1 and
        // FLAG_UPDATE_CURRENT make repeated posts reuse and refresh one PendingIntent.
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
        // A blank server name, including whitespace only, falls back to the generic connect text.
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
            useCompatActionRow = showSystemNotificationActions,
            collapsedDetail = silentNotifications,
            providerPendingIntent = openAppPendingIntent,
        )
        // The fingerprint is recorded just before notify, so the next identical update is skipped.
        lastPostedFingerprint = fingerprint
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    fun dismiss() {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        dismiss(notificationManager)
    }

    private fun dismiss(notificationManager: NotificationManager) {
        // Clearing the fingerprint here makes the next qualifying update post again instead of
        // treating the notification as still shown.
        lastPostedFingerprint = null
        notificationManager.cancel(NOTIFICATION_ID)
    }

    companion object {
        private const val LEGACY_CHANNEL_ID = "trusttunnel_vpn_control"
        private const val NOTIFICATION_ID = VpnNotificationIds.CONTROL
    }
}
