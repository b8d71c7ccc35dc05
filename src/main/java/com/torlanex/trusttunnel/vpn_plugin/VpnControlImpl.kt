/*
 * Implements IVpnControl by forwarding app-layer requests to VpnPlugin, VpnControlBridge and
 * TrustTunnelVpnService, and by building a list of installed apps with PNG icons. Methods that
 * touch the bridge call VpnControlBridge.init(appContext) before the bridge operation. The
 * activity-based methods act on VpnPlugin's current activity when there is one. The app list is
 * collected into a map keyed by package name, filtered for visibility, and then sorted by label.
 */
package com.torlanex.trusttunnel.vpn_plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.provider.Settings

import java.io.ByteArrayOutputStream
import java.util.LinkedHashMap

internal class VpnControlImpl(
    private val appContext: Context
) : IVpnControl {

    /**
     * When no activity is current, this method only calls VpnControlBridge.init with the
     * application context and finishes nothing.
     */
    override fun finishApp() {
        val activity = VpnPlugin.getCurrentActivity()
        if (activity != null) {
            activity.finish()
        } else {
            VpnControlBridge.init(appContext)
        }
    }

    override fun minimizeApp() {
        val activity = VpnPlugin.getCurrentActivity()
        if (activity != null) {
            // moveTaskToBack(true) sends the whole task to the background even if this activity is
            // not its root; the activity is not finished.
            activity.moveTaskToBack(true)
        } else {
            VpnControlBridge.init(appContext)
        }
    }

    override fun areNotificationsEnabled(): Boolean =
        VpnPlugin.areNotificationsEnabled(appContext)

    override fun canPostNotifications(): Boolean =
        VpnPlugin.canPostNotifications(appContext)

    override fun requestNotificationPermission() {
        VpnPlugin.requestNotificationPermissionIfNeeded()
    }

    override fun openNotificationSettings() {
        VpnPlugin.openNotificationSettings()
    }

    override fun applyNotificationPreferences(showNotifications: Boolean, showSystemActions: Boolean, silent: Boolean) {
        // Init always comes before the bridge call here, as in the other bridge-facing methods, so
        // the result does not depend on which entry point runs first.
        VpnControlBridge.init(appContext)
        VpnControlBridge.applyNotificationPreferences(showNotifications, showSystemActions, silent)
    }

    override fun notifyUserRequestedDisconnect() {
        VpnControlBridge.init(appContext)
        VpnControlBridge.setUserRequestedDisconnect(true)
    }

    override fun openVpnSettings() {
        val intent = Intent(Settings.ACTION_VPN_SETTINGS).apply {
            // The activity is started from an application Context rather than an Activity, and
            // Android refuses such a start without FLAG_ACTIVITY_NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        appContext.startActivity(intent)
    }

    override fun isVpnUpstreamConnected(): Boolean {
        VpnControlBridge.init(appContext)
        // This reports the upstream connection. isVpnTunnelActive below reports whether the tunnel
        // is up, which is a separate state.
        return TrustTunnelVpnService.isTunnelConnected()
    }

    override fun isVpnTunnelActive(): Boolean {
        VpnControlBridge.init(appContext)
        return TrustTunnelVpnService.isTunnelUp()
    }

    /**
     * The first pass offers every installed app. When system apps are excluded, a second pass
     * offers every app with a launcher activity. Entries are keyed by package name, so an app
     * found in both passes is kept once. The result is sorted by lowercased label, so "zoom" and
     * "Alpha" come out as Alpha, zoom.
     */
    override fun getInstalledApps(includeSystemApps: Boolean): List<InstalledAppInfo> {
        val pm = appContext.packageManager
        val apps = LinkedHashMap<String, InstalledAppInfo>()
        getInstalledApplications(pm).forEach { appInfo ->
            addApplicationIfVisible(pm, appInfo, apps, includeSystemApps)
        }
        if (!includeSystemApps) {
            val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            pm.queryIntentActivities(
                launcherIntent,
                PackageManager.MATCH_ALL,
            ).forEach { resolveInfo ->
                addApplicationIfVisible(pm, resolveInfo.activityInfo.applicationInfo, apps, includeSystemApps = false)
            }
        }
        return apps.values.sortedBy { it.label.lowercase() }
    }

    override fun getVpnTrafficStats(): VpnTrafficStats? {
        // Stats are returned only while the upstream is connected; otherwise the caller gets null
        // rather than figures from an idle tracker.
        if (!TrustTunnelVpnService.isTunnelConnected()) return null
        return VpnTrafficStats(
            sampleSpeedLine = VpnTrafficSpeedTracker.INSTANCE.sampleSpeedLine(),
            cumulativeDownloadBytes = VpnTrafficSpeedTracker.INSTANCE.sessionDownloadBytes(),
            cumulativeUploadBytes = VpnTrafficSpeedTracker.INSTANCE.sessionUploadBytes(),
        )
    }

    override fun syncAutoStartSettings(enabled: Boolean) {
        VpnControlBridge.init(appContext)
        VpnControlBridge.syncAutoStartSettings(enabled)
    }

    override fun syncAppPreferences(
        backMinimizesApp: Boolean,
        showSpeedInNotification: Boolean,
        speedNotificationUpdateIntervalMs: Long,
        autoReconnectEnabled: Boolean,
    ) {
        VpnControlBridge.init(appContext)
        VpnControlBridge.syncAppPreferences(
            backMinimizesApp = backMinimizesApp,
            showSpeedInNotification = showSpeedInNotification,
            speedNotificationUpdateIntervalMs = speedNotificationUpdateIntervalMs.toInt(),
            autoReconnectEnabled = autoReconnectEnabled,
        )
    }

    override fun syncControlState(
        hasServers: Boolean,
        isConnected: Boolean,
        encodedConfig: String?,
        serverName: String,
        showNotifications: Boolean,
        showSystemNotificationActions: Boolean,
        silentNotifications: Boolean,
        flutterLocale: String?,
    ) {
        VpnControlBridge.init(appContext)
        VpnControlBridge.syncState(
            hasServers = hasServers,
            isConnected = isConnected,
            encodedConfig = encodedConfig,
            serverName = serverName,
            showNotifications = showNotifications,
            showSystemNotificationActions = showSystemNotificationActions,
            silentNotifications = silentNotifications,
            flutterLocale = flutterLocale,
        )
    }

    /**
     * From API 33 (TIRAMISU), getInstalledApplications takes ApplicationInfoFlags; the int-flag
     * overload is deprecated there, hence the suppression on the older branch.
     */
    @Suppress("DEPRECATION")
    private fun getInstalledApplications(pm: PackageManager): List<ApplicationInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getInstalledApplications(
                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()),
            )
        } else {
            pm.getInstalledApplications(PackageManager.GET_META_DATA)
        }

    private fun addApplicationIfVisible(
        pm: PackageManager,
        appInfo: ApplicationInfo,
        apps: MutableMap<String, InstalledAppInfo>,
        includeSystemApps: Boolean,
    ) {
        val packageName = appInfo.packageName
        // Skips this app's own package, any package already collected, and disabled apps. The
        // early return also prevents the second pass from overwriting the first.
        if (packageName == appContext.packageName || apps.containsKey(packageName) || !appInfo.enabled) {
            return
        }
        if (!shouldIncludeApplication(pm, appInfo, includeSystemApps)) {
            return
        }

        val label = appInfo.loadLabel(pm)?.toString()?.trim().orEmpty()
        // Apps whose label is null or blank after trimming are left out entirely.
        if (label.isEmpty()) return

        apps[packageName] = InstalledAppInfo(
            packageName = packageName,
            label = label,
            iconPng = loadIconPng(pm, appInfo),
        )
    }

    /**
     * Checks run in order. When system apps are wanted, everything passes. Otherwise non-system
     * apps pass, updated system apps pass, and a remaining system app passes only if it has a
     * launcher activity.
     */
    private fun shouldIncludeApplication(pm: PackageManager, appInfo: ApplicationInfo, includeSystemApps: Boolean): Boolean {
        if (includeSystemApps) return true

        val isSystem = appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
        if (!isSystem) return true

        val isUpdatedSystemApp = appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
        if (isUpdatedSystemApp) return true

        return hasLauncherActivity(pm, appInfo.packageName)
    }

    private fun hasLauncherActivity(pm: PackageManager, packageName: String): Boolean {
        val launcherIntent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(packageName)
        return pm.queryIntentActivities(
            launcherIntent,
            PackageManager.MATCH_ALL,
        ).isNotEmpty()
    }

    /**
     * Any exception while loading or converting the icon gives a null icon, and the app stays in
     * the list.
     */
    private fun loadIconPng(pm: PackageManager, appInfo: ApplicationInfo): ByteArray? = try {
        drawableToPngBytes(pm.getApplicationIcon(appInfo))
    } catch (_: Exception) {
        null
    }

    /**
     * A BitmapDrawable with a bitmap is scaled to size×size. Any other drawable is drawn onto a
     * fresh ARGB_8888 canvas of that size, 96×96 by default. PNG is lossless, so the quality value
     * 100 has no effect. Returning inside use still closes the stream.
     */
    private fun drawableToPngBytes(drawable: Drawable, size: Int = 96): ByteArray {
        val bitmap = if (drawable is BitmapDrawable && drawable.bitmap != null) {
            Bitmap.createScaledBitmap(drawable.bitmap, size, size, true)
        } else {
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bmp
        }
        ByteArrayOutputStream().use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            return stream.toByteArray()
        }
    }
}
