package com.torlanex.trusttunnel.vpn_plugin;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class VpnToggleAppWidget extends AppWidgetProvider {

    public static final Companion Companion = new Companion(null);

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive turns APPWIDGET_UPDATE into an onUpdate call with the ids from the
        // broadcast extras; sending another update from here would repeat without end.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds
    ) {
        VpnControlBridge bridge = VpnControlBridge.INSTANCE;
        Context appContext = context.getApplicationContext();
        bridge.init(appContext);
        for (int appWidgetId : appWidgetIds) {
            Companion.updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Broadcasts an update for every placed widget. It does nothing for a null context or when
         * no widget is placed.
         */
        public final void requestUpdate(Context context) {
            if (context == null) {
                return;
            }
            Context appContext = context.getApplicationContext();
            AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
            int[] ids = manager.getAppWidgetIds(
                    new ComponentName(appContext, VpnToggleAppWidget.class)
            );
            if (ids.length == 0) {
                return;
            }
            Intent intent = new Intent(appContext, VpnToggleAppWidget.class);
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            // "appWidgetIds" is the extra AppWidgetProvider reads. Without it onUpdate is not
            // called.
            intent.putExtra("appWidgetIds", ids);
            appContext.sendBroadcast(intent);
        }

        /**
         * No bootstrap here: it schedules a tile update, which requests a widget update, which
         * would render again without end. The click intent carries the connect direction
         * computed at render time, so a widget must be re-rendered after state changes for a tap
         * to go the right way.
         */
        private final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
            VpnControlBridge bridge = VpnControlBridge.INSTANCE;
            Context appContext = context.getApplicationContext();
            bridge.init(appContext);
            boolean active = bridge.isConnectedForDisplay();
            boolean connect = !bridge.shouldDisconnectFromQs();
            PendingIntent intent = VpnToggleHelper.INSTANCE.togglePendingIntent(context, connect);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.vpn_toggle_widget);
            views.setImageViewResource(
                    R.id.vpn_widget_icon,
                    active
                            ? R.drawable.ic_qs_tile_active
                            : R.drawable.ic_qs_tile_inactive
            );
            views.setOnClickPendingIntent(R.id.vpn_widget_root, intent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        public Companion(DefaultConstructorMarker markerObject) {
            this();
        }
    }
}
