package com.torlanex.trusttunnel.vpn_plugin

import java.io.IOException
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @get:Rule val sheets = SheetsStandInRule()
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun vpnEventsAppendEnrichedRowsOnlyWhenEnabled() {
        val bridge = AnalyticsBridge.INSTANCE
        bridge.syncPreferences(context, false, "off", "0.1", "fr")
        bridge.trackVpnConnect(context)
        bridge.syncPreferences(context, true, " install-1 ", "1.2", "en")
        bridge.trackVpnConnect(context)
        bridge.trackVpnDisconnect(context)
        val today = LocalDate.now(ZoneOffset.UTC).toString()
        val expected = listOf(
            listOf(today, "vpn_connect", "install-1", "1.2", "en", "35"),
            listOf(today, "vpn_disconnect", "install-1", "1.2", "en", "35"),
        )
        assertEquals(expected, sheets.awaitRows(2))
    }

    @Test
    fun failedRequestThrows() {
        System.setProperty(GoogleSheetsAnalytics.SHEETS_URI_PROPERTY, sheets.standIn.sheetsUri() + "-missing")
        assertThrows(IOException::class.java) { GoogleSheetsAnalytics(context).sendEventSync("{}") }
    }

    @Test
    fun sendEventCallsBackWithSuccessOrFailure() {
        val results = LinkedBlockingQueue<Result<Unit>>()
        val analytics = AnalyticsImpl(context)
        analytics.sendEvent("app_open", """{"app_version":"9"}""") { results.put(it) }
        analytics.sendEvent("app_open", "not json") { results.put(it) }
        assertTrue(results.poll(10, SECONDS)!!.isSuccess)
        assertTrue(results.poll(10, SECONDS)!!.isFailure)
        assertEquals(listOf("app_open", "", "9"), sheets.awaitRows(1)[0].subList(1, 4))
    }
}
