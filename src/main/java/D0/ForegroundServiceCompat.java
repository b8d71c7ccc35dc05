package D0;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.torlanex.trusttunnel.vpn_plugin.VpnNotificationIds;

/**
 * Foreground entry for the boot auto-start service on API 29 and later.
 */
public final class ForegroundServiceCompat {
    private ForegroundServiceCompat() {
    }

    /** Enters the foreground with the boot notification id and the type the manifest declares. */
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(
                VpnNotificationIds.BOOT,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
    }
}
