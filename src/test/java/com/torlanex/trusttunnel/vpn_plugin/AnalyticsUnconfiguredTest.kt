package com.torlanex.trusttunnel.vpn_plugin

import org.junit.Assert.assertFalse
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
        assertFalse(AnalyticsSecretsNative.INSTANCE.isConfigured)
        assertThrows(IllegalStateException::class.java) {
            GoogleSheetsAnalytics(RuntimeEnvironment.getApplication()).sendEventSync("{}")
        }
    }
}
