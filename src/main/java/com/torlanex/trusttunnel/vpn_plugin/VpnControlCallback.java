/*
 * Routes one Flutter message channel to one IVpnControl operation. The selector given at
 * construction decides which IVpnControl.Companion handler receives each message and its reply, so
 * the class is registered once per channel with a different selector. It holds no state besides
 * the target and the selector, and it passes the raw message on unchanged.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import io.flutter.plugin.common.BasicMessageChannel;

// Forwards a channel message to the IVpnControl handler chosen by selector.
public final class VpnControlCallback implements BasicMessageChannel.MessageHandler<Object> {
    public final int selector;
    public final IVpnControl control;

    /**
     * The selector must match the channel this handler is registered on, because nothing here
     * checks that pairing.
     */
    public VpnControlCallback(IVpnControl control, int selector) {
        this.selector = selector;
        this.control = control;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Selectors 0 to 14 each map to one handler; 15 and every value outside that range go to
        // handleCanPostNotifications, so an unlisted selector still gets a reply from that
        // handler.
        switch (selector) {
            case 0:
                IVpnControl.Companion.handleSyncControlState(control, message, reply);
                break;
            case 1:
                IVpnControl.Companion.handleOpenNotificationSettings(control, message, reply);
                break;
            case 2:
                IVpnControl.Companion.handleApplyNotificationPreferences(control, message, reply);
                break;
            case 3:
                IVpnControl.Companion.handleSyncAutoStartSettings(control, message, reply);
                break;
            case 4:
                IVpnControl.Companion.handleIsVpnUpstreamConnected(control, message, reply);
                break;
            case 5:
                IVpnControl.Companion.handleIsVpnTunnelActive(control, message, reply);
                break;
            case 6:
                IVpnControl.Companion.handleMinimizeApp(control, message, reply);
                break;
            case 7:
                IVpnControl.Companion.handleFinishApp(control, message, reply);
                break;
            case 8:
                IVpnControl.Companion.handleSyncAppPreferences(control, message, reply);
                break;
            case 9:
                IVpnControl.Companion.handleNotifyUserRequestedDisconnect(control, message, reply);
                break;
            case 10:
                IVpnControl.Companion.handleGetVpnTrafficStats(control, message, reply);
                break;
            case 11:
                IVpnControl.Companion.handleOpenVpnSettings(control, message, reply);
                break;
            case 12:
                IVpnControl.Companion.handleGetInstalledApps(control, message, reply);
                break;
            case 13:
                IVpnControl.Companion.handleRequestNotificationPermission(control, message, reply);
                break;
            case 14:
                IVpnControl.Companion.handleAreNotificationsEnabled(control, message, reply);
                break;
            default:
                IVpnControl.Companion.handleCanPostNotifications(control, message, reply);
                break;
        }
    }
}
