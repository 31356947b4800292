package com.talsatra.ads.log;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.FileWatchdog;
import org.apache.log4j.helpers.LogLog;

/**
 * A FileWatchdog which monitors a log4j configuration file and automatically
 * reloads the logging configuration with a delay when the file changes.  
 * 
 * <p>The check delay for this watchdog is passed to the constructor.
 */
public class Log4jConfigWatchdog extends FileWatchdog {

    /**
     * These act as defaults. A key that is also in the config file takes the file's value.
     */
    private final Properties baseProps;
    
    public Log4jConfigWatchdog(Properties baseProps, File configFile, long delayMs) {
        super(configFile.getAbsolutePath());
        // The delay must be set before start(), which the caller does after construction.
        super.setDelay(delayMs);
        this.baseProps = Preconditions.checkNotNull(baseProps);
        
        // do an initial check to ensure the log4j configuration can be loaded
        checkAndConfigure();
    }
    
    @Override
    protected void checkAndConfigure() {
        // the super constructor calls this before baseProps is assigned
        if (baseProps == null) return;
        
        super.checkAndConfigure();
    }
    
    @Override
    protected void doOnChange() {
        
        Properties props = new Properties();
        // The base properties are copied first so that values loaded from the file override them.
        props.putAll(baseProps);

        try (FileInputStream fis = new FileInputStream(filename))
        {
            props.load(fis);
        }
        catch(IOException e) {
            LogLog.error("Could not read configuration file ["+filename+"].", e);
            // If the file cannot be read, the previous configuration stays in effect.
            return;
        }

        PropertyConfigurator.configure(props);
    }
    
}
