/*
 * Configures log4j either from a watched properties file or with a basic console setup at a chosen
 * root level, through static methods only. getLoggerSafe applies the fallback setup only when the
 * root logger has no appenders yet.
 */
package com.talsatra.ads.log;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class Log4jConfigurator
{
    private Log4jConfigurator()
    {
        // utility class
    }

    public static void configureAndWatch(Properties baseProps, File configFile, long checkDelayMs)
    {
        // The watchdog constructor already loads the file once, so start only adds the periodic
        // change checks.
        Log4jConfigWatchdog wd = new Log4jConfigWatchdog(baseProps, configFile, checkDelayMs);
        wd.start();
    }

    public static void configureDefault(Level rootLoggerLevel)
    {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(rootLoggerLevel);
    }

    public static void initIfNotInitialized(Level rootLoggerLevel)
    {
        // Skip log4j's default initialization
        System.setProperty("log4j.defaultInitOverride", "true");

        // Are the default appenders already configured?
        boolean isInitialized = Logger.getRootLogger().getAllAppenders().hasMoreElements();

        // Only root appenders are checked, so appenders attached to other loggers do not count as
        // initialized.
        if (!isInitialized) {
            configureDefault(rootLoggerLevel);
        }
    }

    public static Logger getLoggerSafe(Level rootLoggerLevel, Class<?> mainClass)
    {
        initIfNotInitialized(rootLoggerLevel);
        return Logger.getLogger(mainClass);
    }
}
