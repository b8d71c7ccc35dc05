/*
 * Checks the text lines of the shared VpnTrafficSpeedTracker. The counters are set through the
 * CountingTrafficStats shadow, and the Robolectric clock is moved by hand. The tracker is one
 * instance for the process, so each test calls reset before setting counters.
 */
package com.torlanex.trusttunnel.vpn_plugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CountingTrafficStats::class])
class TrafficSpeedTest {
  private val tracker = VpnTrafficSpeedTracker.INSTANCE

  @Test
  fun speedAndTotalsLinesFollowTheCounters() {
    tracker.reset()
    CountingTrafficStats.rx = 1_000
    CountingTrafficStats.tx = 500
    // A rate needs two samples, and no totals exist right after the baseline is set.
    assertNull(tracker.combinedTrafficLine(true, true))
    ShadowSystemClock.advanceBy(Duration.ofMillis(500))
    CountingTrafficStats.rx += 250_000
    CountingTrafficStats.tx += 1_000
    // 250,000 bytes down over 500 ms gives 500 KB/s, and 1,000 bytes up gives 2 KB/s. The totals
    // since the baseline are 250 KB and 1 KB, so a kilobyte here is 1,000 bytes.
    assertEquals("500 KB/s ↓  2 KB/s ↑\n250 KB ↓  1 KB ↑", tracker.combinedTrafficLine(true, true))
    // Within 400 ms the last line is reused, even though the counters moved.
    ShadowSystemClock.advanceBy(Duration.ofMillis(100))
    // 5,000,250,000 bytes down in total shows as 5.0 GB, with one decimal at that size, while the
    // cached speed line stays the same.
    CountingTrafficStats.rx += 5_000_000_000
    assertEquals("500 KB/s ↓  2 KB/s ↑", tracker.sampleSpeedLine())
    assertEquals("5.0 GB ↓  1 KB ↑", tracker.sessionTotalsLine())
    // Upload since the baseline is 1,000 bytes.
    assertEquals(1_000L, tracker.sessionUploadBytes())
  }

  @Test
  fun unsupportedCountersGiveNoLines() {
    tracker.reset()
    // With the download counter unsupported, no line is produced even though upload reads 10, and
    // download totals stay 0.
    CountingTrafficStats.rx = -1
    CountingTrafficStats.tx = 10
    assertNull(tracker.sampleSpeedLine())
    assertNull(tracker.sessionTotalsLine())
    assertEquals(0L, tracker.sessionDownloadBytes())
  }
}
