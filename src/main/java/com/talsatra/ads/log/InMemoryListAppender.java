package com.talsatra.ads.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * An appender which stores logging events in-memory
 * 
 * Supports methods for measuring the number of events that occurred as well as to 
 * get lists of all of the observed events of interest. 
 * 
 */
public class InMemoryListAppender extends AppenderSkeleton {
    
    private final List<LoggingEvent> events;
    private final boolean restrictCaptureToCurrentThread;
    /**
     * This is the thread that constructed this appender. In LogHelper it is the thread that
     * created the helper.
     */
    private final long targetThreadId;
    
    /**
     * Creates a new in-memory list appender.
     * 
     * @param restrictCaptureToCurrentThread true when it should only capture messages from the
     *                                       thread on which it's initialized; otherwise false
     */
    public InMemoryListAppender(boolean restrictCaptureToCurrentThread) {
        this.restrictCaptureToCurrentThread = restrictCaptureToCurrentThread;
        this.targetThreadId = Thread.currentThread().getId();
        
        // List synchronization is not required if only capturing events on the current thread.
        // Readers iterate a toArray copy, which the synchronized list takes under its lock.
        if (restrictCaptureToCurrentThread) {
            this.events = new ArrayList<LoggingEvent>();
        }
        else {
            this.events = Collections.synchronizedList(new ArrayList<LoggingEvent>());
        }
    }

    @Override
    protected void append(LoggingEvent event) {
        if (restrictCaptureToCurrentThread) {
            if (targetThreadId != Thread.currentThread().getId()) {
                // Don't capture log messages from other threads
                return;
            }
        }
        
        // AppenderSkeleton.doAppend has already applied the threshold and filters before this is
        // reached.
        events.add(event);
    }

    /**
     * Raw events are kept, so no layout is needed. Formatting happens later through LogHelper or
     * the caller.
     */
    @Override
    public boolean requiresLayout() { return false; }
    
    /**
     * Closing releases nothing, and captured events stay readable afterwards.
     */
    @Override
    public void close() { }
    
    public void clear() {
        events.clear();
    }
    
    public int getNumEvents() {
        return events.size();
    }
    
    /**
     * This uses exact level equality. The GreaterOrEqual variants instead include every more
     * severe level.
     */
    public int getNumEventsWithLevel(Level targetLevel) {
        int count = 0;
        for (LoggingEvent e : events.toArray(new LoggingEvent[0])) {
            if (e.getLevel().equals(targetLevel)) {
                count++;
            }
        }
        return count;
    }
    
    public int getNumEventsWithGreaterOrEqualLevel(Level targetLevel) {
        int count = 0;
        for (LoggingEvent e : events.toArray(new LoggingEvent[0])) {
            if (e.getLevel().isGreaterOrEqual(targetLevel)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * This returns the live backing list, not a copy, so later appends and clear() are visible
     * through it.
     */
    public List<LoggingEvent> getEvents() {
        return events;
    }
    
    public List<LoggingEvent> getEventsWithLevel(Level targetLevel) {
        List<LoggingEvent> targetEvents = new ArrayList<LoggingEvent>();
        for (LoggingEvent e : events.toArray(new LoggingEvent[0])) {
            if (e.getLevel().equals(targetLevel)) {
                targetEvents.add(e);
            }
        }
        return targetEvents;
    }
    
    public List<LoggingEvent> getEventsWithGreaterOrEqualLevel(Level targetLevel) {
        List<LoggingEvent> targetEvents = new ArrayList<LoggingEvent>();
        for (LoggingEvent e : events.toArray(new LoggingEvent[0])) {
            if (e.getLevel().isGreaterOrEqual(targetLevel)) {
                targetEvents.add(e);
            }
        }
        return targetEvents;
    }
    
    public List<String> getMessages() {
        List<String> messages = new ArrayList<String>();
        for (LoggingEvent e : events.toArray(new LoggingEvent[0])) {
            // The rendered message is the message text only, without level, logger or throwable.
            messages.add(e.getRenderedMessage());
        }
        return messages;
    }
    
    public List<String> getMessagesWithLevel(Level targetLevel) {
        List<String> messages = new ArrayList<String>();
        for (LoggingEvent e : events.toArray(new LoggingEvent[0])) {
            if (e.getLevel().equals(targetLevel)) {
                messages.add(e.getRenderedMessage());
            }
        }
        return messages;
    }
    
    public List<String> getMessagesWithGreaterOrEqualLevel(Level targetLevel) {
        List<String> messages = new ArrayList<String>();
        for (LoggingEvent e : events.toArray(new LoggingEvent[0])) {
            if (e.getLevel().isGreaterOrEqual(targetLevel)) {
                messages.add(e.getRenderedMessage());
            }
        }
        return messages;
    }
    
    /**
     * This methods builds a String representation of this <code>ListAppender</code>. 
     * @return The String representation of this <code>ListAppender</code>
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("ListAppender[");
      sb.append("restrictCaptureToCurrentThread=").append(restrictCaptureToCurrentThread);
      if (restrictCaptureToCurrentThread) {
          sb.append(", targetThreadId=").append(targetThreadId);
      }
      sb.append(", numEvents=").append(events.size());
      sb.append("]");
      return sb.toString();
    }
    
}
