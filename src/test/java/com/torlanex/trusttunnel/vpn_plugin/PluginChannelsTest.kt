/*
 * Exercises the plugin's channels through ExampleEngine. It covers which handlers attach registers
 * and detach removes, and the deep-link decoder. It also covers the IVpnControl calls that store
 * state, post notifications, list installed apps and act on the activity. Each test gets a fresh
 * engine attached to the Robolectric application and a set-up activity. control() puts the
 * IVpnControl channel before the method and casts the reply to a list. A reply holds a result on
 * success, or an error whose first element is the exception class name.
 */
package com.torlanex.trusttunnel.vpn_plugin

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PluginChannelsTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Attached at construction, so every test starts with all handlers registered.
   */
  private val engine = ExampleEngine().attach()

  // The bridges keep the first application context of the process; notifications go there.
  private val bridgeContext: Context get() = VpnControlBridge.applicationContext()!!

  private fun control(method: String, vararg args: Any?) = engine.call("$P.IVpnControl.$method", *args) as List<*>

  @Test
  fun attachRegistersEveryChannelAndDetachRemovesThem() {
    // 24 handlers in all, written as a sum per API. One channel from each of the four APIs is
    // spot-checked.
    assertEquals(4 + 16 + 3 + 1, engine.handlers.size)
    assertTrue(engine.handlers.keys.containsAll(listOf("$P.IVpnManager.start", "$P.IVpnControl.canPostNotifications", "$P.IAnalytics.sendEvent", "$P.IDeepLink.decode")))
    engine.detach()
    assertTrue(engine.handlers.isEmpty())
  }

  @Test
  fun deepLinkGivesBackItsConfigurationAndRefusesBadLinks() {
    val config = "allowed_applications = [\"a.b\"]\n"
    // The link body is the configuration in URL-safe Base64 without padding. decode must return
    // the text unchanged.
    val link = "vpn://" + Base64.getUrlEncoder().withoutPadding().encodeToString(config.toByteArray())
    assertEquals(listOf(config), engine.call("$P.IDeepLink.decode", link))
    // Both an empty body and a body with a character outside the URL-safe alphabet fail as
    // IllegalArgumentException.
    for (bad in listOf("vpn://", "vpn://not*base64")) {
      assertEquals("IllegalArgumentException", (engine.call("$P.IDeepLink.decode", bad) as List<*>)[0])
    }
  }

  @Test
  fun syncControlStateStoresStateAndPostsTheConnectNotification() {
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    // The server name "Home" reappears in the notification text checked below.
    control("syncControlState", true, false, "disallowed_applications = [\"c.d\"]", "Home", true, false, false, "en")
    // Idling the main looper for a second lets the posted notification work run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals("Home", VpnControlBridge.serverName())
    assertTrue(VpnControlBridge.isQsTileAvailable())
    // The per-app rules from the configuration: deny mode (id 2).
    assertEquals(2, bridgeContext.getSharedPreferences("trusttunnel_vpn_control", 0).getInt("per_app_mode", 0))
    val notification = shadowOf(bridgeContext.getSystemService(NotificationManager::class.java)).getNotification(VpnNotificationIds.CONTROL)
    assertEquals("Connect to Home", notification.extras.getCharSequence("android.text").toString())
    assertEquals("trusttunnel_vpn_control_expanded", notification.channelId)
    // Removing every server leaves no configuration for the tile to fall back to.
    control("syncControlState", false, false, null, "", true, false, false, "en")
    VpnControlBridge.bootstrapForQs()
    assertFalse(VpnControlBridge.isQsTileAvailable())
  }

  @Test
  fun notificationCallsFollowThePermissionAndTheActivity() {
    // The notifications check is true while the runtime permission is not yet granted, so
    // canPostNotifications is false at first.
    assertEquals(listOf(true), control("areNotificationsEnabled"))
    assertEquals(listOf(false), control("canPostNotifications"))
    control("requestNotificationPermission")
    // The permission request goes through the attached activity.
    assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(engine.activity).lastRequestedPermission.requestedPermissions)
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    assertEquals(listOf(true), control("canPostNotifications"))
    control("openNotificationSettings")
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(engine.activity).nextStartedActivity.action)
    control("applyNotificationPreferences", false, true, true)
    assertFalse(VpnControlBridge.showNotifications())
    assertTrue(VpnControlBridge.silentNotifications())
  }

  @Test
  fun settingsAreStoredWhereTheServiceAndBootCodeReadThem() {
    // In order, the four arguments are back-minimizes, speed in notification, update interval in
    // ms and auto-reconnect, as the checks below read them back.
    control("syncAppPreferences", true, false, 20_000L, false)
    assertTrue(VpnControlBridge.backMinimizesApp())
    assertFalse(VpnControlBridge.showSpeedInNotification())
    // The interval is clamped to 0.5 to 10 seconds.
    assertEquals(10_000L, VpnControlBridge.speedNotificationUpdateIntervalMs())
    assertFalse(VpnControlBridge.autoReconnectEnabled())
    control("syncAutoStartSettings", true)
    // Auto-start is read through VpnBootPrefs on the bridge's context, the place the boot code
    // reads from.
    assertTrue(VpnBootPrefs.INSTANCE.autoStartOnBoot(bridgeContext))
    control("notifyUserRequestedDisconnect")
    assertTrue(VpnControlBridge.userRequestedDisconnect())
  }

  @Test
  fun installedAppsAreSortedWithPngIconsAndSystemAppsOnlyOnRequest() {
    // Installs an enabled package with the given label and flags through the shadow package
    // manager.
    fun install(pkg: String, label: String, flags: Int) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = pkg
      applicationInfo = ApplicationInfo().also { it.packageName = pkg; it.nonLocalizedLabel = label; it.flags = flags; it.enabled = true }
    })
    install("x.banana", "banana", 0)
    install("x.apple", "Apple", 0)
    install("x.system", "System", ApplicationInfo.FLAG_SYSTEM)
    // A label of only spaces is expected to be left out of the list.
    install("x.blank", "  ", 0)
    val apps = control("getInstalledApps", false)[0] as List<*>
    // Labels come back sorted. The system app is excluded when false is passed.
    assertEquals(listOf("Apple", "banana"), apps.map { (it as InstalledAppInfo).label })
    val icon = (apps[0] as InstalledAppInfo).iconPng!!
    // The first four bytes of a PNG file: 0x89 followed by "PNG".
    assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), icon.copyOf(4))
    // With true, the system app joins the list in sorted place.
    assertEquals(listOf("Apple", "banana", "System"), (control("getInstalledApps", true)[0] as List<*>).map { (it as InstalledAppInfo).label })
  }

  @Test
  fun windowCallsReachTheActivityAndSettings() {
    control("openVpnSettings")
    // VPN settings are opened from the application context, so the intent is read from the app's
    // shadow. Notification settings are read from the activity's shadow.
    assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)
    control("finishApp")
    assertTrue(engine.activity.isFinishing)
  }

  companion object {
    const val P = "dev.flutter.pigeon.vpn_plugin"
  }
}
