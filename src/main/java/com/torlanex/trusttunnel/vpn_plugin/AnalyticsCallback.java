/*
 * Adapts one Flutter message channel to an IAnalytics implementation: the selector fixed at
 * construction picks which IAnalytics.Companion handler gets each incoming message and its reply,
 * so one class can serve several channels.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import io.flutter.plugin.common.BasicMessageChannel;

// Forwards a channel message to the IAnalytics handler chosen by selector.
public final class AnalyticsCallback implements BasicMessageChannel.MessageHandler<Object> {
    public final int selector;
    public final IAnalytics analytics;

    public AnalyticsCallback(IAnalytics analytics, int selector) {
        this.selector = selector;
        this.analytics = analytics;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Selector 0 checks configuration and 1 syncs preferences; any other value, not just 2,
        // goes to the send-event handler.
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
