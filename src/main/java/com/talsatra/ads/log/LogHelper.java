package com.talsatra.ads.log;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Utility class for performing more advanced log capturing, enabling, and disabling
 * 
 * Can be used for any test case where specific log messages need to be evaluated.
 * 
 * CAVEAT: Since this object manipulates the log level on the target class at a class-global
 * 		   scope, this object should only be setup for log-based testing when the testing
 * 	       will be performed in a single-threaded or a non-overlapping manner.  Otherwise,
 * 	       other tests and threads would also have their logging impacted anytime a logger
 * 		   is disabled.
 * 
 */
public class LogHelper {
    
    private final Logger targetLogger;
    private final InMemoryListAppender inMemoryListAppender;
    private final Level originalLogLevel;
    private final boolean originalLogAdditivity;
    private boolean isCapturing;
    private Appender[] additionalAppenders;
    
    /**
     * Initializes a new log helper based upon the provided target class
     * 
     * @param targetClass the class to control the logging for
     */
    public LogHelper(Class<?> targetClass) {
        // The appender, and so its thread restriction, is created here. Capture is tied to the
        // thread that constructs the helper.
        this(Logger.getLogger(targetClass));
    }
    
    public LogHelper(Class<?> targetClass, boolean restrictCaptureToCurrentThread) {
        this(Logger.getLogger(targetClass), restrictCaptureToCurrentThread);
    }
    
    public LogHelper(String targetLogName) {
        this(Logger.getLogger(targetLogName));
    }
    
    public LogHelper(String targetLogName, boolean restrictCaptureToCurrentThread) {
        this(Logger.getLogger(targetLogName), restrictCaptureToCurrentThread);
    }
    
    public LogHelper(Logger targetLogger) {
        this(targetLogger, true);
    }
    
    public LogHelper(Logger targetLogger, boolean restrictCaptureToCurrentThread) {
        this.targetLogger = targetLogger;
        this.inMemoryListAppender = new InMemoryListAppender(restrictCaptureToCurrentThread);
        // The level may be null, meaning it is inherited from the parent. reset() restores null,
        // so inheritance resumes.
        this.originalLogLevel = targetLogger.getLevel();
        this.originalLogAdditivity = targetLogger.getAdditivity();
        
        this.isCapturing = false;
    }
    
    /**
     * Enable log output for the target class at the specific level.
     */
    public void enable(Level targetLevel) {
        targetLogger.setLevel(targetLevel);
    }
    
    /**
     * Enable log output for the target class at the specific level and with the specific
     * additivity setting.
     * 
     * @param targetLevel      The target level to set
     * @param additivity       The target additivity setting
     */
    public void enable(Level targetLevel, boolean additivity) {
        targetLogger.setLevel(targetLevel);
        targetLogger.setAdditivity(additivity);
    }
    
    /**
     * Disables all logging output for the target class.
     */
    public void disable() {
        targetLogger.setLevel(Level.OFF);
    }
    
    /**
     * Resets all logging settings (level and additivity) to their original settings.
     */
    public void reset() {
        // This restores the values from construction time, not the values from just before the
        // last startCapture.
        targetLogger.setLevel(originalLogLevel);
        targetLogger.setAdditivity(originalLogAdditivity);
    }
    
    /**
     * Enables output for the target class at the specified level and enables logging capture.
     * 
     * @param targetLevel    - The log level to capture from the specified logger
     */
    public void startCapture(Level targetLevel) {
        // Additivity defaults to false, so captured events do not also reach parent appenders
        // while capturing.
        startCapture(targetLevel, false);
    }
    
    /**
     * Enables output for the target class at the specified level and enables logging capture.
     * 
     * @param targetLevel    - The log level to capture from the specified logger
     * @param additivity     - The value of the additivity setting
     */
    public void startCapture(Level targetLevel, boolean additivity) {
        // The cast passes null as the whole array. Without it, the varargs call would build a
        // one-element array holding null.
        startCapture(targetLevel, additivity, (Appender[]) null);
    }
    
    /**
     * Enables output for the target class at the specified level and enables logging capture.
     * 
     * @param targetLevel         - The log level to capture from the specified logger
     * @param additivity          - The value of the additivity setting
     * @param additionalAppenders - Any additional appenders (traditional log4j appenders) that
     * 								should be used with the logger during the capture
     */
    public void startCapture(Level targetLevel, boolean additivity, Appender...additionalAppenders) {
        // teardown runs first so that a repeated start does not attach the same appenders twice
        // and starts with no old events. It must come before enable, because its reset would undo
        // the new level.
        teardown();
        isCapturing = true;
        enable(targetLevel, additivity);
        targetLogger.addAppender(inMemoryListAppender);
        
        if (additionalAppenders == null || additionalAppenders.length == 0) {
        	this.additionalAppenders = null;
        }
        else {
        	for (Appender appender : additionalAppenders) {
	        	targetLogger.addAppender(appender);
	        }
	        // The array is kept so that stopCapture removes exactly these appenders.
	        this.additionalAppenders = additionalAppenders;
        }
    }
    
    /**
     * Stops capturing log messages for this LogHelper.
     * 
     * Important! This method should be called in a finally block in situations where the test
     * may not complete nominally to remove any dangling appenders from other tests.
     */
    public void stopCapture() {
        // This may be called without an active capture. Removing an appender that is not attached
        // has no effect in log4j, and only the level and additivity are reset.
        reset();
        
        if (this.additionalAppenders != null && this.additionalAppenders.length > 0) {
        	for (Appender appender : this.additionalAppenders) {
        		targetLogger.removeAppender(appender);
        	}
        }
        
        // Captured events are kept here. Only teardown or clearCapturedLog discards them.
        targetLogger.removeAppender(inMemoryListAppender);
        isCapturing = false;
    }
    
    /**
     * Tears down the state of this LogHelper by stopping log capture and clearing
     * any in-memory logged events.
     * 
     * @see #clearCapturedLog()
     * @see #stopCapture()
     */
    public void teardown() {  
        stopCapture();
        clearCapturedLog();
    }
    
    /**
     * Clears all currently logged events from this LogHelper that have been
     * captured from the target log.
     */
    public void clearCapturedLog() {
        inMemoryListAppender.clear();
    }
    
    /**
     * Returns a flag indicating whether or not this LogHelper is currently
     * setup to capture log events in memory.
     * 
     * @return &lt;code&gt;true&lt;/code&gt; when log events are actively being captured;
     * 		   otherwise &lt;code&gt;false&lt;/code&gt;
     */
    public boolean isCapturing() {
        return isCapturing;
    }
    
    /**
     * Returns an in-memory list appender with any logged events that have
     * been captured from the target log.
     * 
     * @return the in-memory list appender with the captured log messages
     */
    public InMemoryListAppender getCapturedLog() {
        return inMemoryListAppender;
    }
    
    /**
     * Outputs all logging events that occured while capturing was enabled to
     * the console in a standard format using the layout 
     * <code>%d [%t] %-5p %c - %m%n</code>
     * 
     * @see #outputCapturedLogToConsole(Layout)
     */
    public void outputCapturedLogToConsole() {
        outputCapturedLogToConsole(new PatternLayout("%d [%t] %-5p %c - %m%n"));
    }
    
    /**
     * Outputs all logging events that occured while capturing was enabled to
     * the console in the specified layout
     * 
     * @param layout - The layout to use for the console logging
     */
    public void outputCapturedLogToConsole(Layout layout) {
        // A new ConsoleAppender writing to System.out is created on each call.
        outputCapturedLog(new ConsoleAppender(layout));
    }
    
    /**
     * Outputs all logging events that occured while capturing was enabled to
     * the provided appender
     */
    public void outputCapturedLog(Appender appender) {
        for (LoggingEvent e : inMemoryListAppender.getEvents().toArray(new LoggingEvent[0])) {
            appender.doAppend(e);
        }
    }
    
    /**
     * Formats each captured logging event with the provided layout.
     * 
     * @param layout - The layout to format the events with
     */
    public List<String> formatCapturedLog(Layout layout) {
        List<String> formattedLog = Lists.newArrayList();
        for (LoggingEvent e : inMemoryListAppender.getEvents().toArray(new LoggingEvent[0])) {
            // Each event becomes one string. With CsvLayout, for example, every string ends in the
            // line separator.
            formattedLog.add(layout.format(e));
        }
        return formattedLog;
    }
    
    @Override
    public String toString() {
    	return "LogHelper[" + this.targetLogger.getName() + ": "
    		   + "isCapturing=" + this.isCapturing 
    		   + ", numCapturedLogEvents="
    		   + this.inMemoryListAppender.getEvents().size() + "]";    	
    }
}
