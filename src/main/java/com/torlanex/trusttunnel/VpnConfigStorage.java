package com.torlanex.trusttunnel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last configuration handed to {@link #save} in device-protected storage, so boot-time
 * code can read it before the user unlocks the device.
 */
public final class VpnConfigStorage {
    private static final String PREFS_NAME = "trusttunnel_vpn_config";
    private static final String KEY_CONFIG = "config";

    private final SharedPreferences prefs;

    public VpnConfigStorage(Context context) {
        Context appContext = context.getApplicationContext();
        if (!appContext.isDeviceProtectedStorage()) {
            appContext = appContext.createDeviceProtectedStorageContext();
        }
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The saved configuration, or null when none was saved. */
    public String load() {
        return prefs.getString(KEY_CONFIG, null);
    }

    /** commit() writes synchronously, so the value is on disk when this returns. */
    public void save(String config) {
        prefs.edit().putString(KEY_CONFIG, config).commit();
    }
}
