package com.torlanex.trusttunnel.utils.concurrent.thread;

import java.util.concurrent.ScheduledExecutorService;

public final class ExtensionsKt {
    // Runs the command on the executor while holding the monitor of sync.
    public static final void execute(ScheduledExecutorService service, Object sync, Runnable command) {
        // The lock is taken on the executor thread, so the caller never blocks waiting for sync.
        service.execute(() -> runSynchronized(sync, command));
    }

    private static final void runSynchronized(Object sync, Runnable command) {
        synchronized (sync) {
            command.run();
        }
    }
}
