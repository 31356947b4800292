/*
 * Tests CsvLayout in two ways: through a log4j properties setup that writes to a FileAppender, and
 * directly through format, getHeader and the static formatTimestamp. The direct tests build their
 * own LoggingEvents, so they need no appender. The file test logs through the shared "csv" logger,
 * and the @After reset clears that global configuration so its appender does not reach later
 * tests. The expected strings show the layout's rules: quoting and doubled quotes, an apostrophe
 * guard on some leading characters, trimming, null as an empty field, and a GMT timestamp.
 */
package com.talsatra.ads.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsvLayoutTest {

    /**
     * The layout ends every row and the header with log4j's line separator, so the expected
     * strings are built with it.
     */
    private static final String N = Layout.LINE_SEP;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetLog4j() {
        LogManager.resetConfiguration();
    }

    @Test
    public void writesRowsUnderHeaderFromPropertiesFile() throws Exception {
        File csv = new File(folder.getRoot(), "rows.csv");
        Properties props = new Properties();
        props.setProperty("log4j.logger.csv", "INFO, file");
        props.setProperty("log4j.appender.file", "org.apache.log4j.FileAppender");
        props.setProperty("log4j.appender.file.File", csv.getPath());
        props.setProperty("log4j.appender.file.layout", CsvLayout.class.getName());
        props.setProperty("log4j.appender.file.layout.ColumnNames", "kind,name,amount");
        // The layout's ColumnNames property is set through its setter, and that gives the header
        // line written at the top of the new file.
        PropertyConfigurator.configure(props);

        Logger logger = Logger.getLogger("csv");
        logger.info(new Object[] {"array", "a, b", 1});
        // A null element becomes an empty field between the two commas, and 2.5 is written as it
        // prints.
        logger.info(Arrays.asList("list", null, 2.5));
        logger.info(new HasCsvFields() {
            @Override
            public List<?> getCsvFields() {
                return Arrays.asList("fields", "say \"hi\"", -3);
            }
        });
        // Shutdown closes the file appender, so every row is flushed to disk before the file is
        // read back.
        LogManager.shutdown();

        assertEquals("kind,name,amount" + N + "array,\"a, b\",1" + N + "list,,2.5" + N
            + "fields,\"say \"\"hi\"\"\",-3" + N,
            new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void quotesGuardsAndFlattensFields() {
        CsvLayout layout = new CsvLayout();
        // Here "=1+2,foo" gets the apostrophe guard and is then quoted for its comma, and "-c\""
        // is guarded, quoted and has its quote doubled; the Integer -5 stays bare while the String
        // "-5" becomes '-5, and " padded " is trimmed.
        assertEquals("\"'=1+2,foo\",\"'=1+2\nfoo\",'@a,'+b,\"'-c\"\"\",-5,'-5,padded" + N,
            row(layout, new Object[] {"=1+2,foo", "=1+2\nfoo", "@a", "+b", "-c\"", -5, "-5", " padded "}));
        // An Object[] is taken one level deep; a primitive array gives one column an element.
        assertEquals("\"[1, 2]\",x," + N, row(layout, new Object[] {Arrays.asList(1, 2), "x", null}));
        assertEquals("1,2" + N, row(layout, new int[] {1, 2}));
        // A null message still produces a row, which holds only the line separator.
        assertEquals(N, row(layout, null));
    }

    @Test
    public void headerFromNamesAndGmtTimestampColumn() {
        // With no column names, getHeader is null, so an appender writes no header line.
        assertNull(new CsvLayout().getHeader());
        CsvLayout layout = new CsvLayout(CsvLayout.TimestampFormat.NUMERIC_TIMESTAMP);
        layout.setColumnNames("time,text");
        assertEquals("time,text" + N, layout.getHeader());
        // 90061000 ms is 86400000 + 3600000 + 60000 + 1000, which is one day, one hour, one minute
        // and one second after the epoch, shown in GMT.
        assertEquals("1970-01-02 01:01:01,x" + N, layout.format(event(90061000L, "x")));
    }

    @Test
    public void timestampsStayWholeAcrossThreads() throws Exception {
        // Four threads format two alternating instants 20000 times; any shared formatter state
        // that is not thread-safe would show up as a mixed or garbled string.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> rows = new ArrayList<Future<String>>();
        for (int i = 0; i < 20000; i++) {
            final long millis = i % 2 == 0 ? 0L : 1999999999000L;
            rows.add(pool.submit(() -> CsvLayout.formatTimestamp(millis)));
        }
        for (int i = 0; i < rows.size(); i++) {
            // The futures are read in the order they were submitted, so the parity of the index
            // tells which instant each result must show.
            assertEquals(i % 2 == 0 ? "1970-01-01 00:00:00" : "2033-05-18 03:33:19", rows.get(i).get());
        }
        pool.shutdown();
    }

    private static String row(CsvLayout layout, Object message) {
        return layout.format(event(0L, message));
    }

    /**
     * Builds an INFO event on the "csv" logger with no throwable; the timestamp feeds any
     * timestamp column the layout has.
     */
    private static LoggingEvent event(long timeStamp, Object message) {
        return new LoggingEvent(Logger.class.getName(), Logger.getLogger("csv"), timeStamp, Level.INFO,
            message, null);
    }
}
