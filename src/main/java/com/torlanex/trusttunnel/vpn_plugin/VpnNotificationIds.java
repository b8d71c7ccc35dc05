/*
 * Holds distinct notification ids for the foreground, control and boot notifications, so each can
 * be posted or cancelled on its own.
 */
package com.torlanex.trusttunnel.vpn_plugin;

public final class VpnNotificationIds {
    public static final int FOREGROUND = 1;
    public static final int CONTROL = 1002;
    public static final int BOOT = 1003;

    public static final VpnNotificationIds INSTANCE = new VpnNotificationIds();

    private VpnNotificationIds() {
    }
}
