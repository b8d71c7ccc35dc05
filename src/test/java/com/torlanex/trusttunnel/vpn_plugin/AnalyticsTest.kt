/*
 * Checks that events reach the sheet both from AnalyticsBridge and over the IAnalytics channel.
 * Before each test, SheetsStandInRule points the token and sheet URIs at standIn, and it clears
 * them afterwards. Rows are appended asynchronously, so the tests read them through awaitRows,
 * which polls.
 */
package com.torlanex.trusttunnel.vpn_plugin

import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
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
        // With analytics off, this connect event must leave no row. Only the two events sent after
        // re-enabling are expected.
        bridge.syncPreferences(context, false, "off", "0.1", "fr")
        bridge.trackVpnConnect(context)
        // The install id is passed padded with spaces and must appear trimmed as install-1 in each
        // row.
        bridge.syncPreferences(context, true, " install-1 ", "1.2", "en")
        bridge.trackVpnConnect(context)
        bridge.trackVpnDisconnect(context)
        // The first column is today's UTC date, so the expectation is built at run time.
        val today = LocalDate.now(ZoneOffset.UTC).toString()
        val expected = listOf(
            listOf(today, "vpn_connect", "install-1", "1.2", "en", "35"),
            listOf(today, "vpn_disconnect", "install-1", "1.2", "en", "35"),
        )
        assertEquals(expected, sheets.awaitRows(2))
    }

    @Test
    fun channelSendEventAppendsARowOrReturnsTheError() {
        val engine = ExampleEngine().attach()
        fun call(method: String, vararg args: Any?) = engine.call("dev.flutter.pigeon.vpn_plugin.IAnalytics.$method", *args) as List<*>
        assertEquals(listOf(true), call("isConfigured"))
        call("syncPreferences", true, " install-2 ", "2.0", "de")
        // The app_version from the JSON parameters fills the version column ("9"), not the synced
        // "2.0".
        assertEquals(listOf(null), call("sendEvent", "app_open", """{"app_version":"9"}"""))
        assertEquals(listOf("app_open", "install-2", "9", "de"), sheets.awaitRows(1)[0].subList(1, 5))
        // A failure comes back as an error list whose first element is the exception's simple
        // class name.
        assertEquals("JSONException", call("sendEvent", "app_open", "not json")[0])
        // The property stays changed until the rule's after() clears it. The altered sheet URI
        // makes the append fail with an IOException.
        System.setProperty(GoogleSheetsAnalytics.SHEETS_URI_PROPERTY, sheets.standIn.sheetsUri() + "-missing")
        assertEquals("IOException", call("sendEvent", "app_open", "{}")[0])
    }
}
