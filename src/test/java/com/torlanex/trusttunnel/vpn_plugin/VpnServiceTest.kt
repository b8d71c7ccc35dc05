/*
 * Tests TrustTunnelVpnService end to end under Robolectric. ServiceHost plays the system's part
 * for services and accepts the tunnel's upstream connections on a loopback listener, whose address
 * every test configuration carries. The tests drive the service through the IVpnManager and
 * IVpnControl channels, through direct calls and through its notification. They check error
 * replies, state, notification content, and recovery after the upstream drops.
 */
package com.torlanex.trusttunnel.vpn_plugin

import android.app.NotificationManager
import android.app.Service
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Plays the system's part for services (Robolectric only records start and stop requests): runs
 * each requested service through create, start command and destroy. Also holds a local TCP
 * listener standing in for the VPN endpoint.
 */
internal class ServiceHost {
  val app = RuntimeEnvironment.getApplication()!!
  /**
   * Class names in the order services were created. A class is added again only after its earlier
   * instance was destroyed.
   */
  val created = mutableListOf<String>()
  private val services = LinkedHashMap<String, Service>()
  /**
   * Port 0 lets the system pick a free port; the listener binds to loopback with a backlog of 50.
   */
  private val endpoint = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  /**
   * Every upstream connection accepted, in order. Tests close entries to cut a connection.
   */
  val accepted = CopyOnWriteArrayList<Socket>()
  val endpointAddress = "127.0.0.1:${endpoint.localPort}"
  val config = "address = \"$endpointAddress\"\n"

  init {
    // Runs until the listener closes. accept then throws, runCatching turns that into null, and
    // the loop breaks.
    thread(isDaemon = true) { while (true) accepted += runCatching { endpoint.accept() }.getOrNull() ?: break }
  }

  /** Idles the main looper ([step] of clock each round) and serves requests until [done] holds. */
  fun await(step: Long = 0, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
      // With step 0 only work already due runs. A larger step moves the clock so that delayed
      // messages fire.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      // Drains every start request. The first request for a class creates the service and later
      // ones reuse it; the start id passed is the current size of created.
      generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
        val name = intent.component!!.className
        @Suppress("UNCHECKED_CAST")
        services.getOrPut(name) { created += name; Robolectric.buildService(Class.forName(name) as Class<Service>).create().get() }
          .onStartCommand(intent, 0, created.size)
      }
      // A stop request destroys the service and forgets it, so a later start creates a new one.
      generateSequence { shadowOf(app).nextStoppedService }.forEach { services.remove(it.component!!.className)?.onDestroy() }
      // filterValues builds a new map, so removing the services that called stopSelf does not
      // touch the map being iterated.
      services.filterValues { shadowOf(it).isStoppedBySelf }.keys.forEach { services.remove(it)!!.onDestroy() }
      if (done()) return
      // done is checked before the 10 s deadline, so a condition met in the last round still
      // passes.
      if (System.currentTimeMillis() > deadline) fail("Timed out")
      Thread.sleep(10)
    }
  }

  fun close() {
    // Destroys services still running. Closing the listener ends the accept thread.
    services.values.forEach { it.onDestroy() }
    endpoint.close()
    accepted.forEach { it.close() }
  }
}

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
  private val host = ServiceHost()

  @After
  fun tearDown() = host.close()

  @Test
  @Config(shadows = [VpnTestDevice::class])
  fun managerChannelStartsUpdatesStopsAndRefusesBadConfigurations() {
    val engine = ExampleEngine().attach()
    fun call(method: String, vararg args: Any?) = engine.call("dev.flutter.pigeon.vpn_plugin.$method", *args) as List<*>
    fun state() = call("IVpnManager.getCurrentState")[0]
    // Before VpnTestDevice.install(), start is refused with that exception's name.
    assertEquals("VpnNotPreparedException", call("IVpnManager.start", host.config)[0])
    // Each bad configuration must fail with "invalid-configuration" and a PlatformErrorResponse in
    // third place. It must report one FIELD_WRONG_VALUE per bad field, in a fixed field order. For
    // example, 256 is beyond an octet's range, and the third case has no address at all.
    for ((config, expected) in listOf(
      "address = \"10.0.0.256:443\"\ndomain = \"-x.org\"\nserver_name = \"vpn.example.org\"\ndns_servers = [\"192.0.2.53\", 192.0.2.54]\n" to "IP_ADDRESS, DOMAIN, DNS_SERVERS",
      "address = \"[::1]:0\"\nserver_name = \"a b\"\ndns_servers = [\"127.0.0.53\"]\n" to "IP_ADDRESS, SERVER_NAME, DNS_SERVERS",
      "domain = \"vpn.example.org\"\n" to "IP_ADDRESS",
    )) {
      val error = call("IVpnManager.start", config)
      assertEquals("invalid-configuration", error[0])
      val fieldErrors = (error[2] as PlatformErrorResponse).fieldErrors!!
      assertEquals(expected, fieldErrors.joinToString { "${it.fieldName}" })
      assertTrue(fieldErrors.all { it.code == PlatformFieldErrorCode.FIELD_WRONG_VALUE })
    }
    VpnTestDevice.install()
    // Both an IPv4 and an IPv6 DNS server are accepted.
    call("IVpnManager.start", host.config + "domain = \"vpn.example.org\"\ndns_servers = [\"192.0.2.53\", \"2001:db8::53\"]\n")
    host.await { state() == VpnManagerState.CONNECTED }
    assertEquals(listOf(true), call("IVpnControl.isVpnTunnelActive"))
    assertEquals(listOf(true), call("IVpnControl.isVpnUpstreamConnected"))
    assertTrue(call("IVpnControl.getVpnTrafficStats")[0] is VpnTrafficStats)
    // A new configuration restarts the tunnel: a second upstream connection.
    call("IVpnManager.updateConfiguration", host.config)
    host.await { host.accepted.size == 2 && state() == VpnManagerState.CONNECTED }
    call("IVpnManager.stop")
    host.await { !TrustTunnelVpnService.isServiceRunning() }
    assertEquals(VpnManagerState.DISCONNECTED, state())
    assertEquals(listOf(false), call("IVpnControl.isVpnTunnelActive"))
    // Stats are null once the service has stopped.
    assertEquals(listOf(null), call("IVpnControl.getVpnTrafficStats"))
    // Stopped, an update changes nothing.
    call("IVpnManager.updateConfiguration", host.config)
    // A bare await still serves any start request the update might have sent.
    host.await { true }
    assertFalse(TrustTunnelVpnService.isServiceRunning())
  }

  @Test
  @Config(shadows = [VpnTestDevice::class, CountingTrafficStats::class])
  fun serviceShowsItsNotificationAndRecoversOnlyUntilTheUserDisconnects() {
    VpnTestDevice.install()
    VpnControlBridge.init(host.app)
    // Back-minimize off, speed in notification on, a 500 ms interval and auto-reconnect on.
    VpnControlBridge.syncAppPreferences(false, true, 500, true)
    VpnControlBridge.applyNotificationPreferences(true, false, false)
    // Counters start at 0, so later values read directly as session totals.
    CountingTrafficStats.rx = 0
    CountingTrafficStats.tx = 0
    TrustTunnelVpnService.start(host.app, host.config)
    host.await { TrustTunnelVpnService.isTunnelConnected() }
    fun notification() = shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification(VpnNotificationIds.FOREGROUND)
    fun text() = notification().extras.getCharSequence("android.text").toString()
    @Suppress("DEPRECATION")
    fun action() = notification().contentView.apply(host.app, FrameLayout(host.app)).findViewById<TextView>(R.id.notification_action)!!
    assertEquals("ConnectionStatusSilent", notification().channelId)
    assertEquals("VPN is running", notification().extras.getCharSequence("android.title").toString())
    assertEquals("Connected", text())
    assertTrue(TrustTunnelVpnService.isForegroundSessionAlive())
    // The traffic line follows every 500 ms.
    CountingTrafficStats.rx = 2_000_000
    // Steps of 250 ms carry the clock past the 500 ms refresh. 2,000,000 bytes show as 2.0 MB.
    host.await(step = 250) { text().endsWith("2.0 MB ↓  0 B ↑") }

    // Closing the first upstream connection drops the link. With auto-reconnect on, the service
    // waits for recovery and then reconnects, which gives a second accepted socket.
    host.accepted[0].close()
    host.await { TrustTunnelVpnService.currentState() == VpnManagerState.WAITING_FOR_RECOVERY }
    host.await(step = 500) { host.accepted.size == 2 && TrustTunnelVpnService.isTunnelConnected() }

    // With the user's disconnect flag set, the next drop ends the session instead of recovering.
    VpnControlBridge.setUserRequestedDisconnect(true)
    host.accepted[1].close()
    host.await { !TrustTunnelVpnService.isServiceRunning() }
    assertEquals(VpnManagerState.DISCONNECTED, TrustTunnelVpnService.currentState())
    assertFalse(VpnControlBridge.isConnected())
    // The next start clears the user's request.
    TrustTunnelVpnService.start(host.app, host.config)
    host.await { TrustTunnelVpnService.isTunnelConnected() }
    assertFalse(VpnControlBridge.userRequestedDisconnect())
    // The notification's Disconnect button, on the plain background, ends the session.
    assertEquals("Disconnect", action().text.toString())
    // createdFromResId names the drawable resource that the button background came from.
    assertEquals(R.drawable.notification_action_bg, shadowOf(action().background).createdFromResId)
    action().performClick()
    host.await(step = 200) { !TrustTunnelVpnService.isServiceRunning() }
  }

  @Test
  fun withoutTunDeviceTheSessionEnds() {
    // prepare returns no intent, so starting is allowed. This test does not configure the
    // VpnTestDevice shadow, and the session ends without reaching the listener.
    ShadowVpnService.setPrepareResult(null)
    TrustTunnelVpnService.start(host.app, host.config)
    // Requiring a created service first keeps the check from passing before the service ever ran.
    host.await { host.created.isNotEmpty() && !TrustTunnelVpnService.isServiceRunning() }
    assertEquals(VpnManagerState.DISCONNECTED, TrustTunnelVpnService.currentState())
    assertTrue(host.accepted.isEmpty())
  }
}
