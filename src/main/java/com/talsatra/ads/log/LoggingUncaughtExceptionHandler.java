/*
 * Builds uncaught exception handlers that log a thread's failure, with its stack trace, to a given
 * logger at ERROR or at a chosen level.
 */
package com.talsatra.ads.log;

import java.util.Objects;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An uncaught exception handler which logs any exceptions to the provided logger.
 */
public final class LoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler { 
    
    private final Logger logger;
    private final Level targetLevel;
    
    private LoggingUncaughtExceptionHandler(Logger logger, Level targetLevel) {
        // A null logger or level fails here with NullPointerException, at creation rather than
        // when a thread later dies.
        this.logger = Objects.requireNonNull(logger);
        this.targetLevel = Objects.requireNonNull(targetLevel);
    }
    
    public static LoggingUncaughtExceptionHandler to(Logger logger) {
        return new LoggingUncaughtExceptionHandler(logger, Level.ERROR);
    }
    
    public static LoggingUncaughtExceptionHandler to(Logger logger, Level targetLevel) {
        return new LoggingUncaughtExceptionHandler(logger, targetLevel);
    }
    
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The check skips building the message text when the target level is disabled.
        if (logger.isEnabledFor(targetLevel)) {
            logger.log(targetLevel, "Uncaught error in thread: " + t, e);
        }
    }
    
    
}
