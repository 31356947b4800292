/*
 * Tests InMemoryListAppender's counts and its lists of events and messages, filtered by exact
 * level or by minimum level, and its option to keep only events from the test's own thread.
 * Appenders are attached straight to the "memory" logger. That logger sets no level, so it
 * inherits the root's DEBUG default and even the debug call is recorded. The @After reset removes
 * the appenders again.
 */
package com.talsatra.ads.log;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Test;

public class InMemoryListAppenderTest {

    private final Logger logger = Logger.getLogger("memory");

    @After
    public void resetLog4j() {
        LogManager.resetConfiguration();
    }

    @Test
    public void countsAndListsByExactOrAtLeastLevel() {
        // The false flag turns off the thread restriction, so events from any thread are kept.
        InMemoryListAppender appender = new InMemoryListAppender(false);
        logger.addAppender(appender);
        logger.debug("d");
        logger.info("i");
        logger.warn("w");
        logger.error("e");

        assertEquals(4, appender.getNumEvents());
        assertEquals(1, appender.getNumEventsWithLevel(Level.WARN));
        // At least WARN counts both the WARN and the ERROR event.
        assertEquals(2, appender.getNumEventsWithGreaterOrEqualLevel(Level.WARN));
        assertEquals(Arrays.asList("w"), appender.getMessagesWithLevel(Level.WARN));
        assertEquals(Arrays.asList("w", "e"), appender.getMessagesWithGreaterOrEqualLevel(Level.WARN));
        assertEquals(1, appender.getEventsWithLevel(Level.INFO).size());
        assertEquals(3, appender.getEventsWithGreaterOrEqualLevel(Level.INFO).size());
    }

    @Test
    public void leavesOutOtherThreadsOnlyWhenRestricted() throws Exception {
        // The true flag keeps only events logged on this test thread, so the event from the other
        // thread is left out.
        InMemoryListAppender restricted = new InMemoryListAppender(true);
        InMemoryListAppender open = new InMemoryListAppender(false);
        logger.addAppender(restricted);
        logger.addAppender(open);

        Thread other = new Thread(() -> logger.info("other"));
        other.start();
        // The join makes "other" be logged before "own", so the open appender's order is fixed.
        other.join();
        logger.info("own");

        assertEquals(Arrays.asList("own"), restricted.getMessages());
        assertEquals(Arrays.asList("other", "own"), open.getMessages());
    }
}
