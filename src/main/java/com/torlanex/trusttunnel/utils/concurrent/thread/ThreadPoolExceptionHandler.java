/*
 * Uncaught-exception handler that passes the thread and throwable to the JVM-wide default handler
 * when one is installed. Otherwise it logs them through a shared SLF4J logger.
 */
package com.torlanex.trusttunnel.utils.concurrent.thread;

import com.torlanex.trusttunnel.log.LoggerManager;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.slf4j.Logger;

public final class ThreadPoolExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final Companion Companion = new Companion(null);
    private static final Logger LOG = LoggerManager.INSTANCE.getLogger("ThreadPoolExceptionHandler");

    @Override // java.lang.Thread.UncaughtExceptionHandler
    public void uncaughtException(Thread thread, Throwable throwable) {
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is read on each call, so a handler installed later is still used.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            // Only the throwable's string form is concatenated into the message, so no stack trace
            // is logged.
            LOG.error("Uncaught exception in thread " + thread.getName() + '\n' + throwable);
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }
}
