/*
 * Drives the Android entry points that connect or disconnect the VPN outside the app: the quick
 * settings tile, the home screen widget, the toggle broadcast, and the boot and package-replaced
 * receivers. It also checks that per-app rules reach the VPN builder. ServiceHost plays the
 * system's part, and services move only inside host.await. Each await idles the main looper,
 * creates and starts requested services, and destroys stopped ones. VpnTestDevice.install() comes
 * before anything that must connect. The toggle test shows that without it no service is created.
 * Each test closes the host afterwards, destroying leftover services and sockets.
 */
package com.torlanex.trusttunnel.vpn_plugin

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.provider.Settings
import android.service.quicksettings.Tile
import android.widget.ImageView
import com.torlanex.trusttunnel.vpn_plugin.VpnToggleAppWidget.Companion as WidgetCompanion
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnTestDevice::class])
class AndroidJobsTest {
  private val host = ServiceHost()
  private val app = host.app

  @After
  fun tearDown() = host.close()

  /**
   * The bridge needs init before syncState. Apart from the configuration, the arguments stay
   * fixed, with "Home" as the server name.
   */
  private fun syncState(config: String?) {
    VpnControlBridge.init(app)
    VpnControlBridge.syncState(true, false, config, "Home", true, false, false, "")
  }

  @Test
  fun tileTapConnectsAndDisconnectsWhileTheControlNotificationMakesWay() {
    VpnTestDevice.install()
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    syncState(host.config)
    // The bridge keeps the first application context of the process; its notifications go there.
    val controls = shadowOf(VpnControlBridge.applicationContext()!!.getSystemService(NotificationManager::class.java))
    // The tile service is built directly rather than through ServiceHost, so it never appears in
    // host.created.
    val tile = Robolectric.buildService(VpnQuickSettingsTileService::class.java).create().get()
    tile.onStartListening()
    assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    // While disconnected, the control notification must be posted. A 200 ms step moves the looper
    // clock so delayed posts run.
    host.await(step = 200) { controls.getNotification(VpnNotificationIds.CONTROL) != null }
    tile.onClick()
    host.await(step = 200) { TrustTunnelVpnService.isTunnelConnected() && tile.qsTile.state == Tile.STATE_ACTIVE }
    // While the tunnel is up, the control notification is withdrawn.
    assertNull(controls.getNotification(VpnNotificationIds.CONTROL))
    tile.onClick()
    host.await(step = 200) { !TrustTunnelVpnService.isServiceRunning() && tile.qsTile.state == Tile.STATE_INACTIVE }
    // After the disconnect, it is posted again.
    host.await(step = 200) { controls.getNotification(VpnNotificationIds.CONTROL) != null }
    tile.onStopListening()
  }

  @Test
  fun widgetTapTogglesAndItsIconFollows() {
    VpnTestDevice.install()
    syncState(host.config)
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val id = widgets.createWidget(VpnToggleAppWidget::class.java, R.layout.vpn_toggle_widget)
    // Reads the resource id that the widget icon's drawable was created from, using the widget's
    // current view.
    fun icon() = shadowOf(widgets.getViewFor(id).findViewById<ImageView>(R.id.vpn_widget_icon)!!.drawable).createdFromResId
    assertEquals(R.drawable.ic_qs_tile_inactive, icon())
    widgets.getViewFor(id).performClick()
    host.await(step = 200) { TrustTunnelVpnService.isTunnelConnected() }
    // The icon is checked only after an explicit update request, which is sent once the tunnel is
    // connected.
    WidgetCompanion.requestUpdate(app)
    host.await { icon() == R.drawable.ic_qs_tile_active }
    widgets.getViewFor(id).performClick()
    host.await(step = 200) { !TrustTunnelVpnService.isServiceRunning() }
  }

  @Test
  fun toggleBroadcastConnectsDisconnectsAndRefusesWithoutPermissionOrConfig() {
    syncState(host.config)
    // The tile refresh that ends every toggle tells that the toggle's thread is done.
    host.await(step = 1000) { true }
    var toggles = 0
    VpnControlBridge.setTileRefreshCallback { toggles++ }
    fun toggle(connect: Boolean?) = app.sendBroadcast(Intent(VpnToggleReceiver.ACTION_TOGGLE).setPackage(app.packageName)
      .apply { connect?.let { putExtra(VpnToggleHelper.EXTRA_SHOULD_CONNECT, it) } })
    toggle(true)
    host.await { toggles > 0 }
    // Before VpnTestDevice.install(), a connect toggle still ends with a refresh but starts no
    // service.
    assertTrue(host.created.isEmpty())
    VpnTestDevice.install()
    // Without the extra, the toggle picks the direction itself. The tunnel is down here, so it
    // connects.
    toggle(null)
    host.await(step = 200) { TrustTunnelVpnService.isTunnelConnected() }
    toggle(false)
    host.await(step = 200) { !TrustTunnelVpnService.isServiceRunning() }
    assertFalse(VpnControlBridge.isConnected())
    host.await(step = 1000) { true }
    toggles = 0
    // Called with a blank argument, runBootConnect ends with a refresh but creates no service. The
    // single entry in created is the one toggle(null) made.
    VpnToggleHelper.runBootConnect(app, " ")
    host.await { toggles > 0 }
    assertEquals(1, host.created.size)
    // Removes the callback so later code in the process does not count into this closure.
    VpnControlBridge.setTileRefreshCallback(null)
  }

  @Test
  fun bootCompletedConnectsOncePerBoot() {
    VpnTestDevice.install()
    // Fixing the boot count means the later broadcasts all arrive on the same boot.
    Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
    syncState(host.config)
    VpnControlBridge.syncAutoStartSettings(true)
    // The boot prefs are synced after syncAutoStartSettings, so they copy the auto-start value set
    // just before.
    VpnBootPrefs.INSTANCE.syncFromBridge(app)
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    host.await(step = 1000) { TrustTunnelVpnService.isTunnelConnected() && !BootAutoStartService.isRunning() }
    // The boot path goes through BootAutoStartService, which starts the VPN service and then stops
    // itself; created records that order.
    assertEquals(listOf(BootAutoStartService::class.java.name, TrustTunnelVpnService::class.java.name), host.created)
    TrustTunnelVpnService.stop(app)
    host.await { !TrustTunnelVpnService.isServiceRunning() }
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    app.sendBroadcast(Intent("android.intent.action.QUICKBOOT_POWERON"))
    host.await { true }
    // The count is still two: neither repeated boot broadcast created a service.
    assertEquals(2, host.created.size)
  }

  @Test
  fun packageReplacedRestoresTheTileState() {
    VpnControlBridge.init(app)
    VpnControlBridge.syncState(false, true, host.config, "Home", true, false, false, "")
    // After the package replace, the bridge must know its servers again from the synced
    // configuration and report disconnected.
    app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
    host.await { VpnControlBridge.hasServers() }
    assertFalse(VpnControlBridge.isConnected())
  }

  @Test
  fun perAppRulesFromTheConfigurationReachTheBuilder() {
    VpnTestDevice.install()
    val own = app.packageName
    // Each case pairs rules appended to the configuration with the entries VpnTestDevice records:
    // "+" for allowed and "-" for disallowed. In allowed mode the app's own package is dropped.
    // Otherwise it is disallowed first, even when no rules are given.
    for ((rules, expected) in listOf(
      "allowed_applications = [\"a.b\", \"$own\"]\ndisallowed_applications = [\"c.d\"]" to listOf("+a.b"),
      "disallowed_applications = [\"c.d\"]" to listOf("-$own", "-c.d"),
      "" to listOf("-$own"),
    )) {
      // Cleared each round so the wait sees only this start's entries.
      VpnTestDevice.apps.clear()
      // There is no stop between cases: each start is issued while the previous session may still
      // run.
      TrustTunnelVpnService.start(app, host.config + rules)
      host.await { TrustTunnelVpnService.isTunnelConnected() && VpnTestDevice.apps.isNotEmpty() }
      assertEquals(expected, VpnTestDevice.apps)
    }
    TrustTunnelVpnService.stop(app)
    host.await { !TrustTunnelVpnService.isServiceRunning() }
  }
}
