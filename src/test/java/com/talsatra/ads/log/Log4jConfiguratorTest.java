/*
 * Tests Log4jConfigurator in two ways. First, it checks that a properties file overrides the base
 * properties and is reloaded by the watch when it changes. Second, it checks the fallback setup
 * that adds a console appender only when log4j has none. Files live in a TemporaryFolder. Every
 * test ends with a log4j reset, because both tests change global logger levels and appenders.
 */
package com.talsatra.ads.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Log4jConfiguratorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetLog4j() {
        LogManager.resetConfiguration();
    }

    @Test
    public void fileOverridesBaseAndChangesAreReloaded() throws Exception {
        File config = folder.newFile("log4j.properties");
        // The file sets "watched" to WARN and the base sets it to DEBUG; the assertions below show
        // the file's value wins, while "base", which only the base names, keeps INFO.
        write(config, "log4j.logger.watched=WARN");
        Properties base = new Properties();
        base.setProperty("log4j.logger.watched", "DEBUG");
        base.setProperty("log4j.logger.base", "INFO");

        // The 20 ms watch delay keeps the reload wait below short.
        Log4jConfigurator.configureAndWatch(base, config, 20);
        assertEquals(Level.WARN, Logger.getLogger("watched").getLevel());
        assertEquals(Level.INFO, Logger.getLogger("base").getLevel());

        write(config, "log4j.logger.watched=ERROR");
        // The modification time is pushed 10 s ahead so the watcher sees a change even when the
        // rewrite lands within the file system's timestamp resolution.
        config.setLastModified(config.lastModified() + 10000);
        // The test polls for up to 5 s, since the reload happens on the watcher's own thread.
        long deadline = System.currentTimeMillis() + 5000;
        while (Logger.getLogger("watched").getLevel() != Level.ERROR && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(Level.ERROR, Logger.getLogger("watched").getLevel());
    }

    @Test
    public void addsConsoleDefaultOnlyWhenNothingIsConfigured() {
        // Resetting first leaves the root without appenders, so the fallback case holds whatever
        // ran before.
        LogManager.resetConfiguration();
        Logger logger = Log4jConfigurator.getLoggerSafe(Level.WARN, getClass());
        // The first call has already configured root at WARN with a console appender, so this
        // DEBUG call changes nothing, as the one appender and the WARN level show.
        Log4jConfigurator.initIfNotInitialized(Level.DEBUG);

        Logger root = Logger.getRootLogger();
        assertEquals(getClass().getName(), logger.getName());
        assertEquals(Level.WARN, root.getLevel());
        List<?> appenders = Collections.list(root.getAllAppenders());
        assertEquals(1, appenders.size());
        assertTrue(appenders.get(0) instanceof ConsoleAppender);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
