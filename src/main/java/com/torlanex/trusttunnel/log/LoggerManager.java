/*
 * Shared access point that hands out SLF4J loggers by name, passing each lookup straight to
 * LoggerFactory.
 */
package com.torlanex.trusttunnel.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggerManager {
    public static final LoggerManager INSTANCE = new LoggerManager();

    private LoggerManager() {
    }

    public final Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }
}
