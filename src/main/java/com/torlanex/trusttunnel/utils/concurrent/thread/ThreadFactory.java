/*
 * Thread factory that lets the JDK default factory create each thread, then sets a fixed daemon
 * flag, an uncaught-exception handler and a caller-given name prefix. One
 * ThreadPoolExceptionHandler is created per factory and shared by every thread it makes.
 */
package com.torlanex.trusttunnel.utils.concurrent.thread;

import java.util.concurrent.Executors;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ThreadFactory implements java.util.concurrent.ThreadFactory {
    private final boolean daemon;
    private final ThreadPoolExceptionHandler handler;
    private final String namePrefix;
    private final java.util.concurrent.ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    /**
     * Default-argument overload: when bit 2 of mask is set, daemon was omitted and defaults to false.
     */
    public ThreadFactory(String namePrefix, boolean daemon, int mask, DefaultConstructorMarker marker) {
        // A daemon value passed alongside bit 2 is ignored.
        this(namePrefix, (mask & 2) != 0 ? false : daemon);
    }

    public ThreadFactory(String namePrefix, boolean daemon) {
        this.namePrefix = namePrefix;
        this.daemon = daemon;
        this.handler = new ThreadPoolExceptionHandler();
    }

    @Override // java.util.concurrent.ThreadFactory
    public Thread newThread(Runnable runnable) {
        Thread thread = this.defaultFactory.newThread(runnable);
        thread.setDaemon(this.daemon);
        thread.setUncaughtExceptionHandler(this.handler);
        // The prefix is prepended to the default name, so prefix vpn and default name
        // pool-1-thread-1 give vpn-pool-1-thread-1.
        thread.setName(this.namePrefix + '-' + thread.getName());
        return thread;
    }
}
