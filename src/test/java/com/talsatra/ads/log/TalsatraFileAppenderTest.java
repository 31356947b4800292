/*
 * Tests TalsatraFileAppender with a CsvLayout header. The appender creates missing parent folders
 * and writes the header only into an empty file, so reopening an existing file just appends. After
 * a roll-over, the new file starts again with the header. A bare file name is opened in the
 * working folder. The helper open sets the file, the size limit and the layout before
 * activateOptions. The helper log attaches the appender for a single row, then removes it again.
 */
package com.talsatra.ads.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.log4j.Layout;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TalsatraFileAppenderTest {

    /**
     * The header line is the layout's column names, joined by commas and ended with the line
     * separator.
     */
    private static final String HEADER = "id,text" + Layout.LINE_SEP;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Logger logger = Logger.getLogger("rolling");

    @After
    public void resetLog4j() {
        LogManager.resetConfiguration();
    }

    @Test
    public void createsFoldersAndWritesHeaderOnlyIntoEmptyFile() throws Exception {
        // Neither "missing" nor "deeper" exists yet; the appender has to create both.
        File csv = new File(folder.getRoot(), "missing/deeper/events.csv");
        log(open(csv, 10 * 1024 * 1024), "1,first");
        // The second appender opens a file that already holds data, so it appends this row without
        // a second header.
        log(open(csv, 10 * 1024 * 1024), "2,second");

        assertEquals(HEADER + "1,first" + Layout.LINE_SEP + "2,second" + Layout.LINE_SEP, read(csv));
    }

    @Test
    public void writesHeaderAgainAfterRollOver() throws Exception {
        File csv = new File(folder.getRoot(), "events.csv");
        // A limit of 1 byte means the row is over the limit, so the file rolls to "events.csv.1",
        // and the new "events.csv" gets only the header.
        log(open(csv, 1), "1,first");

        assertEquals(HEADER + "1,first" + Layout.LINE_SEP, read(new File(csv.getPath() + ".1")));
        assertEquals(HEADER, read(csv));
    }

    @Test
    public void opensFileNameWithoutFolderInWorkingFolder() throws Exception {
        // A name with no parent folder; nanoTime keeps it unique in the working folder.
        File csv = new File("talsatra-" + System.nanoTime() + ".csv");
        try {
            open(csv, 1024).close();
            assertTrue(csv.isFile());
        } finally {
            // This file lies outside the TemporaryFolder, so it is deleted here.
            csv.delete();
        }
    }

    private static TalsatraFileAppender open(File file, long maxFileSize) {
        TalsatraFileAppender appender = new TalsatraFileAppender();
        appender.setFile(file.getPath());
        appender.setMaximumFileSize(maxFileSize);
        // The layout is set before activateOptions, which opens the file, so the header is known
        // when the file is opened.
        appender.setLayout(new CsvLayout(Arrays.asList("id", "text")));
        appender.activateOptions();
        return appender;
    }

    private void log(TalsatraFileAppender appender, String row) {
        logger.addAppender(appender);
        // The row string is split into a list of fields, which CsvLayout writes back as separate
        // columns.
        logger.info(Arrays.asList((Object[]) row.split(",")));
        // In log4j, removeAllAppenders also closes each appender, so the file is flushed and
        // released before the next open or read.
        logger.removeAllAppenders();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
