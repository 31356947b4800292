/*
 * Tests LogHelper's capture of events on the "helped" logger. The helper can pass events to extra
 * appenders during capture, replay them into another appender afterwards, and format them with a
 * layout. The tests also check that stopping or tearing down puts back the logger's level,
 * additivity and empty appender list. A second start clears the earlier capture, and disable stops
 * recording until reset.
 */
package com.talsatra.ads.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Test;

public class LogHelperTest {

    private final Logger logger = Logger.getLogger("helped");

    @After
    public void resetLog4j() {
        LogManager.resetConfiguration();
    }

    @Test
    public void capturesReplaysAndFormatsThenRestoresLogger() {
        // WARN is set beforehand so the test can check that capture lowers the level to DEBUG and
        // that stopping brings back WARN.
        logger.setLevel(Level.WARN);
        InMemoryListAppender extra = new InMemoryListAppender(false);
        InMemoryListAppender replay = new InMemoryListAppender(false);
        LogHelper helper = new LogHelper("helped");

        helper.startCapture(Level.DEBUG, false, extra);
        logger.debug(new Object[] {"a", 1});
        helper.stopCapture();
        // This comes after stopCapture, so it is not captured, and neither appender counts it.
        logger.error("after stop");
        helper.outputCapturedLog(replay);

        // The single captured event, an Object[] of "a" and 1, formats through CsvLayout as one
        // CSV row.
        assertEquals(Arrays.asList("a,1" + Layout.LINE_SEP), helper.formatCapturedLog(new CsvLayout()));
        assertEquals(1, extra.getNumEvents());
        assertEquals(1, replay.getNumEvents());
        assertEquals(Level.WARN, logger.getLevel());
        assertTrue(logger.getAdditivity());
        // No appenders are left on the logger, so the capture appender was removed.
        assertFalse(logger.getAllAppenders().hasMoreElements());
    }

    @Test
    public void restartStartsEmptyAndDisableSilences() {
        LogHelper helper = new LogHelper("helped");
        helper.startCapture(Level.INFO);
        logger.info("first");
        // Starting a second capture drops "first", so only "second" remains.
        helper.startCapture(Level.INFO);
        logger.info("second");
        assertEquals(Arrays.asList("second"), helper.getCapturedLog().getMessages());

        helper.disable();
        // While disabled, even an ERROR is not recorded, so the captured list stays as it was.
        logger.error("silenced");
        helper.reset();
        assertEquals(Arrays.asList("second"), helper.getCapturedLog().getMessages());
        // After reset the logger's level is null, so it inherits its level from its parents again.
        assertNull(logger.getLevel());
        helper.teardown();
        // Teardown empties the captured log.
        assertEquals(Collections.emptyList(), helper.getCapturedLog().getMessages());
    }
}
