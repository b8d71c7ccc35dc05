package com.torlanex.trusttunnel.vpn_plugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs in its own JVM (pom: surefire execution analytics-unconfigured) against the library built without credentials. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsUnconfiguredTest {
    @Test
    fun missingCredentialsThrowBeforeAnyRequest() {
        assertEquals(listOf(false), ExampleEngine().attach().call("dev.flutter.pigeon.vpn_plugin.IAnalytics.isConfigured"))
        assertThrows(IllegalStateException::class.java) {
            GoogleSheetsAnalytics(RuntimeEnvironment.getApplication()).sendEventSync("{}")
        }
    }
}
