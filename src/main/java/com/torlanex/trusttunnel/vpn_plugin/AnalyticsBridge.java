/*
 * Records anonymous VPN connect and disconnect events and sends them one at a time on a background
 * thread. Everything depends on a private SharedPreferences file written by syncPreferences. Its
 * enabled flag gates sending, and its install id, app version and language are copied into each
 * payload. The track methods build a JSON payload. submit checks the flag and the native
 * credentials, then queues a task that sends through a lazily created GoogleSheetsAnalytics and
 * only logs failures. enrichPayload separately fills in missing fields and adds the UTC date and
 * SDK level.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsBridge {
    private static final String KEY_APP_LANGUAGE = "app_language";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_INSTALL_ID = "anonymous_install_id";
    private static final String PREFS_NAME = "trusttunnel_analytics";
    private static final String TAG = "TrustTunnelAnalytics";
    /**
     * Cached sender created by analytics() on first use; volatile so the executor thread sees the
     * instance a caller thread stored.
     */
    private static volatile GoogleSheetsAnalytics sheetsAnalytics;
    public static final AnalyticsBridge INSTANCE = new AnalyticsBridge();
    /**
     * A single worker thread, so queued events are sent one after another in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private AnalyticsBridge() {
    }

    /**
     * Returns the cached sender, building one from the application context rather than the passed
     * context when none exists yet.
     */
    private final GoogleSheetsAnalytics analytics(Context context) {
        GoogleSheetsAnalytics cached = sheetsAnalytics;
        if (cached == null) {
            GoogleSheetsAnalytics created = new GoogleSheetsAnalytics(context.getApplicationContext());
            sheetsAnalytics = created;
            return created;
        }
        return cached;
    }

    /**
     * A missing flag reads as false, so nothing is sent until syncPreferences has stored true.
     */
    private final boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    /**
     * Null or missing preference values become empty strings, so all four keys are always present;
     * with nothing synced, vpn_connect gives event vpn_connect and empty install id, version and
     * language.
     */
    private final String payloadForEvent(Context context, String event) {
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String installId = prefs.getString(KEY_INSTALL_ID, "");
            if (installId == null) {
                installId = "";
            }
            String appVersion = prefs.getString(KEY_APP_VERSION, "");
            if (appVersion == null) {
                appVersion = "";
            }
            String appLanguage = prefs.getString(KEY_APP_LANGUAGE, "");
            if (appLanguage == null) {
                appLanguage = "";
            }
            JSONObject payload = new JSONObject().put("event", event).put(KEY_INSTALL_ID, installId).put(KEY_APP_VERSION, appVersion).put(KEY_APP_LANGUAGE, appLanguage);
            return payload.toString();
        } catch (JSONException e) {
            // sneakyThrow itself throws the JSONException unchecked; the throw statement only
            // satisfies the compiler.
            throw sneakyThrow(e);
        }
    }

    /**
     * Both checks run on the calling thread. If telemetry is disabled or credentials are not
     * configured, the payload is dropped and nothing is queued.
     */
    private final void submit(Context context, final String payload) {
        final Context appContext = context.getApplicationContext();
        if (!isEnabled(appContext)) {
            return;
        }
        AnalyticsSecretsNative secrets = AnalyticsSecretsNative.INSTANCE;
        if (!secrets.isConfigured()) {
            return;
        }
        // The task captures only the application context and the finished payload string.
        executor.execute(() -> sendPayload(appContext, payload));
    }

    /**
     * Any Exception from the send is logged as a warning and swallowed; the event is not retried.
     */
    private static final void sendPayload(Context appContext, String payload) {
        try {
            INSTANCE.analytics(appContext).sendEventSync(payload);
        } catch (Exception e) {
            Log.w(TAG, "Telemetry event failed", e);
        }
    }

    /**
     * Works on a copy made by reparsing payload, so the caller's object is not changed. A missing
     * or blank event becomes unknown. Install id, version and language are read from preferences
     * only when the key is absent, so values the caller supplied win. For example, {"event":" "}
     * on API 34 gains event unknown, the stored values, a date_utc and os_major "34".
     */
    public final JSONObject enrichPayload(Context context, JSONObject payload) throws JSONException {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject enriched = new JSONObject(payload.toString());
        if (enriched.has("event")) {
            if (StringsKt.isBlank(enriched.optString("event"))) {
                enriched.put("event", "unknown");
            }
        } else {
            enriched.put("event", "unknown");
        }
        if (!enriched.has(KEY_INSTALL_ID)) {
            String installId = prefs.getString(KEY_INSTALL_ID, "");
            if (installId == null) {
                installId = "";
            }
            enriched.put(KEY_INSTALL_ID, installId);
        }
        if (!enriched.has(KEY_APP_VERSION)) {
            String appVersion = prefs.getString(KEY_APP_VERSION, "");
            if (appVersion == null) {
                appVersion = "";
            }
            enriched.put(KEY_APP_VERSION, appVersion);
        }
        if (!enriched.has(KEY_APP_LANGUAGE)) {
            String appLanguage = prefs.getString(KEY_APP_LANGUAGE, "");
            if (appLanguage == null) {
                appLanguage = "";
            }
            enriched.put(KEY_APP_LANGUAGE, appLanguage);
        }
        // date_utc and os_major are always overwritten: only the calendar date in UTC, formatted
        // yyyy-MM-dd, and the SDK level as a string.
        enriched.put("date_utc", LocalDate.now(ZoneOffset.UTC).toString());
        enriched.put("os_major", String.valueOf(Build.VERSION.SDK_INT));
        return enriched;
    }

    /**
     * All four values are replaced together; storing enabled false makes later track calls drop
     * their payloads in submit.
     */
    public final void syncPreferences(Context context, boolean enabled, String anonymousInstallId, String appVersion, String appLanguage) {
        // Values are trimmed before storage, so " 1.2 " is stored as "1.2". commit writes
        // synchronously and blocks the caller until the preferences are persisted.
        context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).putString(KEY_INSTALL_ID, StringsKt.trim(anonymousInstallId).toString()).putString(KEY_APP_VERSION, StringsKt.trim(appVersion).toString()).putString(KEY_APP_LANGUAGE, StringsKt.trim(appLanguage).toString()).commit();
    }

    public final void trackVpnConnect(Context context) {
        // The payload is built even when telemetry is disabled; submit decides whether it is
        // queued.
        submit(context, payloadForEvent(context, "vpn_connect"));
    }

    public final void trackVpnDisconnect(Context context) {
        submit(context, payloadForEvent(context, "vpn_disconnect"));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
