package com.torlanex.trusttunnel.vpn_plugin;

import A.d1_2;

// Forwards a channel message to the IAnalytics handler chosen by selector.
public final class AnalyticsCallback implements d3.b_2 {
    public final int selector;
    public final IAnalytics analytics;

    public AnalyticsCallback(IAnalytics analytics, int selector) {
        this.selector = selector;
        this.analytics = analytics;
    }

    @Override
    public final void a(Object message, d1_2 reply) {
        // 0 routes to isConfigured and 1 to syncPreferences. Every other value, not only 2, goes
        // to sendEvent.
        switch (selector) {
            case 0:
                IAnalytics.Companion.handleIsConfigured(analytics, message, reply);
                break;
            case 1:
                IAnalytics.Companion.handleSyncPreferences(analytics, message, reply);
                break;
            default:
                IAnalytics.Companion.handleSendEvent(analytics, message, reply);
                break;
        }
    }
}
