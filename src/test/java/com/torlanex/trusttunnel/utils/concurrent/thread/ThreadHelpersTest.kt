/*
 * Tests the thread helpers. ThreadFactory must name its threads, set the daemon flag and pass
 * uncaught errors to the JVM-wide default handler. ExtensionsKt.execute must run a command on the
 * executor while it holds a given lock. The first test swaps the default handler and restores it
 * in finally, so later tests keep theirs.
 */
package com.torlanex.trusttunnel.utils.concurrent.thread

import com.torlanex.trusttunnel.log.LoggerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ThreadHelpersTest {
  @Test
  fun factoryNamesThreadsAndRoutesUncaughtErrorsToTheDefaultHandler() {
    val thread = ThreadFactory("vpn", true).newThread {}
    // The pool and thread counters are matched as any digits, because other factories created in
    // the same JVM advance them.
    assertTrue(thread.name.matches(Regex("vpn-pool-\\d+-thread-\\d+")))
    assertTrue(thread.isDaemon)
    // The Kotlin default-argument form leaves daemon off.
    assertFalse(ThreadFactory("vpn", true, 2, null).newThread {}.isDaemon)

    val previous = Thread.getDefaultUncaughtExceptionHandler()
    val seen = CountDownLatch(1)
    var caught: Throwable? = null
    // The handler runs on the failing thread. The latch is what makes the write to caught visible
    // here before the check.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> caught = e; seen.countDown() }
    try {
      val error = IllegalStateException("boom")
      ThreadFactory("vpn", false).newThread { throw error }.start()
      assertTrue(seen.await(5, TimeUnit.SECONDS))
      assertSame(error, caught)
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(previous)
    }
  }

  @Test
  fun executeRunsOnTheExecutorHoldingTheLock() {
    val service = Executors.newSingleThreadScheduledExecutor()
    val lock = Any()
    val done = CountDownLatch(1)
    var heldLock = false
    var thread: Thread? = null
    // The test thread takes the lock before execute. The command on the executor thread therefore
    // cannot hold it until this block ends.
    synchronized(lock) {
      ExtensionsKt.execute(service, lock) {
        heldLock = Thread.holdsLock(lock)
        thread = Thread.currentThread()
        done.countDown()
      }
      // The caller keeps the lock: the command waits for it instead of running inline.
      assertFalse(done.await(200, TimeUnit.MILLISECONDS))
    }
    assertTrue(done.await(5, TimeUnit.SECONDS))
    assertTrue(heldLock)
    // The command ran on the executor's thread, not inline on the caller.
    assertTrue(thread !== Thread.currentThread())
    service.shutdown()
    // LoggerManager hands out a logger named exactly as asked.
    assertEquals("vpn", LoggerManager.INSTANCE.getLogger("vpn").name)
  }
}
