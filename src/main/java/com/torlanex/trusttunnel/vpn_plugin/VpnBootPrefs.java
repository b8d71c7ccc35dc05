/*
 * Keeps what a boot-time auto-start needs in device-protected SharedPreferences: whether
 * auto-start is on, the encoded VPN config, and the last boot count handled. syncFromBridge copies
 * the first two from VpnControlBridge, and encodedConfig falls back to the bridge and stores what
 * it gets. A caller can check isBootAutoStartHandled before starting and call
 * markBootAutoStartHandled afterwards, so it can skip a boot it has already handled.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import kotlin.text.StringsKt;

public final class VpnBootPrefs {
    private static final String KEY_AUTO_START_ON_BOOT = "auto_start_on_boot";
    private static final String KEY_ENCODED_CONFIG = "encoded_config";
    private static final String KEY_HANDLED_BOOT_COUNT = "handled_boot_count";
    private static final String PREFS_NAME = "trusttunnel_boot_autostart";
    private static final String TAG = "VpnBootPrefs";

    public static final VpnBootPrefs INSTANCE = new VpnBootPrefs();

    private VpnBootPrefs() {
    }

    // Device-protected storage so the values are readable before the user unlocks after boot.
    private final SharedPreferences prefs(Context context) {
        Context appContext = context.getApplicationContext();
        if (!appContext.isDeviceProtectedStorage()) {
            appContext = appContext.createDeviceProtectedStorageContext();
        }
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public final boolean autoStartOnBoot(Context context) {
        return prefs(context).getBoolean(KEY_AUTO_START_ON_BOOT, false);
    }

    /**
     * Without a readable BOOT_COUNT this is -1, and both boot-handled methods treat a negative
     * value as unknown.
     */
    public final int bootCount(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    public final String encodedConfig(Context context) {
        SharedPreferences prefs = prefs(context);
        String config = prefs.getString(KEY_ENCODED_CONFIG, null);
        // A blank stored string counts as missing, the same as null.
        if (config != null && !StringsKt.isBlank(config)) {
            return config;
        }
        VpnControlBridge bridge = VpnControlBridge.INSTANCE;
        bridge.init(context);
        String fallback = bridge.encodedConfig();
        if (fallback == null) {
            return null;
        }
        // commit() writes synchronously, so the fallback is on disk before it is returned; a null
        // fallback is never stored.
        prefs(context).edit().putString(KEY_ENCODED_CONFIG, fallback).commit();
        return fallback;
    }

    public final boolean isBootAutoStartHandled(Context context) {
        int bootCount = bootCount(context);
        // With no boot count, a boot is never reported as handled, so auto-start is not skipped.
        if (bootCount < 0) {
            return false;
        }
        SharedPreferences prefs = prefs(context);
        int handled = prefs.getInt(KEY_HANDLED_BOOT_COUNT, -1);
        // Example: a stored 7 and a current boot count of 7 means handled; after a reboot the
        // count is 8 and this returns false.
        return handled == bootCount;
    }

    public final void markBootAutoStartHandled(Context context) {
        int bootCount = bootCount(context);
        if (bootCount < 0) {
            return;
        }
        prefs(context).edit().putInt(KEY_HANDLED_BOOT_COUNT, bootCount).commit();
        Log.i(TAG, "Boot auto-start marked handled for bootCount=" + bootCount);
    }

    public final void syncFromBridge(Context context) {
        VpnControlBridge bridge = VpnControlBridge.INSTANCE;
        bridge.init(context);
        String encodedConfig = bridge.encodedConfig();
        boolean autoStart = bridge.autoStartOnBoot();
        // Both values go in one commit; a null config from the bridge is passed to putString,
        // which removes that key.
        prefs(context)
                .edit()
                .putBoolean(KEY_AUTO_START_ON_BOOT, autoStart)
                .putString(KEY_ENCODED_CONFIG, encodedConfig)
                .commit();
        Log.i(TAG, "Boot prefs synced: autoStart=" + autoStart + " configBytes=" + (encodedConfig != null ? encodedConfig.length() : 0));
    }
}
