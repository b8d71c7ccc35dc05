/*
 * Sends caller-built JSON event payloads on its own single-thread executor and reports each
 * outcome through a Result callback. syncPreferences is handed to AnalyticsBridge, so both classes
 * share one preference file. isConfigured reports the native credentials' status.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import M1.ErrorReporter;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class AnalyticsImpl implements IAnalytics {
    private final Context appContext;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AnalyticsImpl(Context appContext) {
        this.appContext = appContext;
    }

    @Override // com.torlanex.trusttunnel.vpn_plugin.IAnalytics
    public boolean isConfigured() {
        return AnalyticsSecretsNative.INSTANCE.isConfigured();
    }

    @Override // com.torlanex.trusttunnel.vpn_plugin.IAnalytics
    public void sendEvent(final String eventType, final String jsonPayload, final Function1<? super Result<Unit>, Unit> callback) {
        // No enabled-flag or isConfigured check is made here; every call queues a send.
        this.executor.execute(() -> sendEventBlocking(jsonPayload, eventType, this, callback));
    }

    /**
     * The payload's own event field wins, and eventType is added only when the key is absent. A
     * new GoogleSheetsAnalytics is built for each event. Any Throwable, including a JSON parse
     * error, is turned into a failure Result. The callback always runs on the executor thread.
     */
    private static final void sendEventBlocking(String jsonPayload, String eventType, AnalyticsImpl impl, Function1<? super Result<Unit>, Unit> callback) {
        try {
            JSONObject payload = new JSONObject(jsonPayload);
            if (!payload.has("event")) {
                payload.put("event", eventType);
            }
            new GoogleSheetsAnalytics(impl.appContext).sendEventSync(payload.toString());
            callback.invoke(ErrorReporter.success());
        } catch (Throwable e) {
            callback.invoke(ErrorReporter.fromThrowable(e));
        }
    }

    @Override // com.torlanex.trusttunnel.vpn_plugin.IAnalytics
    public void syncPreferences(boolean enabled, String anonymousInstallId, String appVersion, String appLanguage) {
        AnalyticsBridge.INSTANCE.syncPreferences(this.appContext, enabled, anonymousInstallId, appVersion, appLanguage);
    }
}
