/*
 * Tests LoggingUncaughtExceptionHandler, which logs an exception that escapes a thread, together
 * with the thread and the throwable. One test checks the event's level, message and throwable; the
 * other checks that nothing is logged when the logger's level is above the handler's. An
 * InMemoryListAppender on the "uncaught" logger records the events, and each test ends with a
 * log4j reset.
 */
package com.talsatra.ads.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

public class LoggingUncaughtExceptionHandlerTest {

    private final Logger logger = Logger.getLogger("uncaught");
    private final InMemoryListAppender appender = new InMemoryListAppender(false);

    @After
    public void resetLog4j() {
        LogManager.resetConfiguration();
    }

    @Test
    public void logsThreadExceptionAtChosenLevel() throws Exception {
        logger.addAppender(appender);
        RuntimeException thrown = new IllegalStateException("boom");
        Thread worker = new Thread(() -> {
            throw thrown;
        }, "worker");
        // Level.WARN is chosen so the event's level can be told apart from the handler's default.
        worker.setUncaughtExceptionHandler(LoggingUncaughtExceptionHandler.to(logger, Level.WARN));
        worker.start();
        // The handler runs on the worker thread before it ends, so after join the event is already
        // in the appender.
        worker.join();

        LoggingEvent event = appender.getEvents().get(0);
        assertEquals(Level.WARN, event.getLevel());
        // The message embeds the thread's toString, which starts with "Thread[" and the thread's
        // name.
        assertTrue(event.getRenderedMessage().startsWith("Uncaught error in thread: Thread[worker,"));
        // The very same exception instance is attached as the event's throwable.
        assertSame(thrown, event.getThrowableInformation().getThrowable());
    }

    @Test
    public void logsNothingWhenLevelDisabled() {
        logger.addAppender(appender);
        // Setting FATAL disables the one-argument handler's level, which the zero count shows is
        // below FATAL.
        logger.setLevel(Level.FATAL);
        // The handler is called directly on the current thread, so no extra thread is needed.
        LoggingUncaughtExceptionHandler.to(logger).uncaughtException(Thread.currentThread(),
            new IllegalStateException("boom"));

        assertEquals(0, appender.getNumEvents());
    }
}
