/*
 * Holds integer resource identifiers grouped by kind (layouts, view ids, drawables, colors, xml
 * and strings), shaped like the nested classes of a generated R class. Each value is a fixed int
 * literal, not a runtime lookup. It therefore refers to the intended resource only while it equals
 * the id given to that resource in the packaged app.
 */
package com.torlanex.trusttunnel.vpn_plugin;

/**
 * Resource identifiers used by the plugin.
 */
public final class ResourceIds {
    /**
     * This private constructor, like the one in each nested class, keeps these holders from being
     * instantiated.
     */
    private ResourceIds() {}

    public static final class layout {
        /**
         * The fields are static but not final, so code can reassign them, and later readers see
         * the new value.
         */
        public static int notification_vpn_control = 0x7f0b0069;
        public static int vpn_toggle_widget = 0x7f0b006e;
        private layout() {}
    }

    public static final class id {
        /**
         * View ids used to find views inside the layouts listed above.
         */
        public static int vpn_widget_root = 0x7f0801d9;
        public static int vpn_widget_icon = 0x7f0801d8;
        public static int notification_text = 0x7f080130;
        public static int notification_action = 0x7f08012c;
        private id() {}
    }

    public static final class drawable {
        /**
         * The drawables come in pairs: a normal and a danger background for actions, and an active
         * and an inactive icon.
         */
        public static int notification_action_bg = 0x7f0700ef;
        public static int notification_action_bg_danger = 0x7f0700f0;
        public static int ic_qs_tile_inactive = 0x7f0700af;
        public static int ic_qs_tile_active = 0x7f0700ae;
        private drawable() {}
    }

    public static final class color {
        public static int notification_text = 0x7f0502ff;
        public static int notification_title = 0x7f050300;
        private color() {}
    }

    public static final class xml {
        public static int vpn_toggle_widget_info = 0x7f120001;
        private xml() {}
    }

    /**
     * Text is referred to by id, so the wording comes from the app's resources rather than from
     * code.
     */
    public static final class string {
        public static int vpn_boot_channel_description = 0x7f0f00bc;
        public static int vpn_boot_channel_name = 0x7f0f00bd;
        public static int vpn_boot_notification_title = 0x7f0f00be;
        public static int vpn_control_action_connect = 0x7f0f00bf;
        public static int vpn_control_action_disconnect = 0x7f0f00c0;
        public static int vpn_control_channel_description = 0x7f0f00c1;
        public static int vpn_control_channel_name = 0x7f0f00c2;
        public static int vpn_control_notification_connect = 0x7f0f00c3;
        public static int vpn_control_notification_connect_to = 0x7f0f00c4;
        public static int vpn_control_notification_title = 0x7f0f00c5;
        public static int vpn_control_tile_connected = 0x7f0f00c6;
        public static int vpn_control_tile_disconnected = 0x7f0f00c7;
        public static int vpn_control_tile_label = 0x7f0f00c8;
        public static int vpn_foreground_channel_description = 0x7f0f00c9;
        public static int vpn_foreground_channel_name = 0x7f0f00ca;
        public static int vpn_foreground_connected = 0x7f0f00cb;
        public static int vpn_foreground_connecting = 0x7f0f00cc;
        public static int vpn_foreground_running = 0x7f0f00cd;
        public static int vpn_widget_content_description = 0x7f0f00ce;
        public static int vpn_widget_description = 0x7f0f00cf;
        public static int vpn_widget_label = 0x7f0f00d0;
        private string() {}
    }
}
