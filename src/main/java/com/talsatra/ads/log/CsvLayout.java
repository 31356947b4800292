package com.talsatra.ads.log;

import com.google.common.base.Joiner;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A layout that produces comma-separated output.
 * 
 * <p>Objects are converted using Object#toString and are quoted if required.  Any objects
 * that implement {@link Collection}, {@link Object} arrays, or implement the {@link HasCsvFields}
 * marker interface will add each of their "sub-objects" individually.
 * 
 */
public class CsvLayout extends Layout 
{
    
	/**
	 * There are only two values, so "not NONE" and "NUMERIC_TIMESTAMP" select the same case in
	 * format.
	 */
	public enum TimestampFormat {
	    /** Outputs a yyyy-MM-dd HH:mm:ss date expressed in UTC. */
	    NUMERIC_TIMESTAMP,
	    /** No timestamp in the csv.  This is the default. */
	    NONE
	}
	
	private static final String TIMESTAMP_NUMERIC_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * This matches when the first character after any leading double quotes is =, @, - or +. Those
	 * values are the ones a spreadsheet may read as a formula. DOTALL lets the rest of the value
	 * span line breaks.
	 */
	private static final Pattern excelInjectionPattern = Pattern.compile("^\"*(?<excelFormulaCharacter>[=@\\-+]).*", Pattern.DOTALL);
	    
    /** The MIME type content-type string for csv. */
    private static final String MIME_TYPE = "text/csv";
    
    /**
     * One formatter is shared by every instance and by formatTimestamp, so rows and external
     * callers get the same GMT text. SimpleDateFormat is not thread-safe, so each use holds its
     * lock.
     */
    private static final SimpleDateFormat timestampFormatter = new SimpleDateFormat(TIMESTAMP_NUMERIC_FORMAT);
    static {
        // always parse and output dates using gmt
        timestampFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    private List<String> columnNames;
    private TimestampFormat timestampFormat; 
    
    public CsvLayout() {
        this(null, TimestampFormat.NONE);
    }
    
    public CsvLayout(TimestampFormat timestampFormat) {
        this(null, timestampFormat);
    }
    
    public CsvLayout(List<String> columnNames) {
        this(columnNames, TimestampFormat.NONE);
    }
    
    /**
     * Creates a new CSV layout with the provided comma-separated column names as a header.  By
     * default, the timestamp is not included.
     * 
     * @param columnNames the list of column names for the header row of the CSV file
     * @param timestampFormat the specified way to format timestamp.
     * 
     * @see #setColumnNames
     */
    public CsvLayout(List<String> columnNames, TimestampFormat timestampFormat) {
        this.columnNames = columnNames;
        this.timestampFormat = timestampFormat;
    }
    
    /**
     * Sets the comma-separated column names for the header row of the CSV file. This is a convenience
     * method useful for specifying a header from the log4j properties configuration file.
     * 
     * @param names an array of comma-separated names.
     */
    public void setColumnNames(String names) {
        // The split does not trim, so "a, b" keeps the leading space in " b". A null argument
        // throws NullPointerException.
        this.columnNames = Arrays.asList(names.split(","));
    }
    
    /**
     * Sets the list of column names for the header row of the CSV file.
     * @param names can be null.
     */
    public void setColumnNamesList(List<String> names) {
        this.columnNames = names;
    }
    
    @Override
    public String format(LoggingEvent event) {
    	
        StringBuilder csv = new StringBuilder();
        
        // When a timestamp is written it becomes the first column, and every later field needs a
        // leading comma.
        boolean comma = timestampFormat != TimestampFormat.NONE;
        if (timestampFormat == TimestampFormat.NUMERIC_TIMESTAMP ) {
            // DateFormat.format(Object) treats a Number as epoch milliseconds.
            synchronized (timestampFormatter) {
                csv.append(timestampFormatter.format(event.getTimeStamp()));
            }
        }
        
        Object message = event.getMessage();
        // An Object[] message is taken one level deep. Each element becomes one column even if it
        // is itself a collection or HasCsvFields.
        if (message instanceof Object[]) {
            Object[] objects = (Object[]) message;
            
            for (Object o : objects) {
                if (comma) csv.append(',');
                else comma = true;
                csv.append(toString(o));
            }
        } else {
            // this block handles the expected case where a "formattable" object
            // is logged using Logger#info(Object)
            for (Object o : getFields(message)) {
                if (comma) csv.append(',');
                else comma = true;
                csv.append(toString(o));
            }
        }
        
        // One event always produces exactly one row ending in the line separator. A null message
        // with no timestamp gives an empty row.
        csv.append(Layout.LINE_SEP);
        return csv.toString();
        
    }
    
    /**
     * Returns the timestamp value in the same, parsable format as the rest of the logging
     * framework.  Provided for extensions in case they don't implement their own formatter
     * that corresponds to this one.
     */
    public static String formatTimestamp(long millis) {
        synchronized (timestampFormatter) {
            return timestampFormatter.format(new Date(millis));
        }
    }
    
    /**
     * Utility method to determine the "sub-objects" that should be written to the csv output
     * for a given object.  
     * 
     * @param o the object in question; may be null
     * @return the object or objects referenced by this object as separate csv elements
     */
    private List<? extends Object> getFields(Object o) {
        // A null message adds no columns, rather than one empty column.
        if (o == null) return Collections.emptyList();
        
        if (o instanceof HasCsvFields) {
            return ((HasCsvFields) o).getCsvFields();
        }
        
        // A List is used as it is. Any other Collection is copied into a List in its own iteration
        // order.
        if (o instanceof List) {
            return (List<?>) o;
        }
        
        if (o instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) o);
        }
        
        if (o instanceof Object[]) {
            return Arrays.asList((Object[]) o);
        }
        
        if (o.getClass().isArray()) {
            // handle primitive arrays
            Object[] elements = new Object[Array.getLength(o)];
            // Array.get boxes primitives. For example, int[]{1, 2} yields Integer 1 and Integer 2,
            // which are then written unquoted as Numbers.
            for (int i = 0, len = elements.length; i < len; i++) elements[i] = Array.get(o, i);
            return Arrays.asList(elements);
        }
        
        // default behavior is that this is a single entry in the csv
        return Collections.singletonList(o);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean ignoresThrowable() {
        // Returning true makes log4j write the throwable's stack trace itself after the row. The
        // trace therefore appears as extra lines that are not CSV.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activateOptions() {
        // everything done in constructor
    }
    
    @Override
    public String getContentType() {
        return MIME_TYPE;
    }
    
    @Override
    public String getHeader() {
        // Without column names, the file gets Layout's own header instead of a CSV header row.
        if (columnNames == null) return super.getHeader();
        return Joiner.on(',').join(columnNames) + Layout.LINE_SEP;
    }
    
    private String toString(Object o) {
        // Null becomes an empty field, so the column count stays the same.
        if (o == null) return "";
        // Numbers are not escaped or sanitized, so negative values such as -5 stay numeric.
        if (o instanceof Number) return o.toString();
        // Trimming happens before escaping. escapeCsv quotes values containing a comma, quote, CR
        // or LF, and doubles inner quotes.
        String escapedCsv = StringEscapeUtils.escapeCsv(o.toString().trim());
        return sanitize(escapedCsv);
    }

    private String sanitize(String logMessage) {
        Matcher matcher = excelInjectionPattern.matcher(logMessage);
        if (matcher.matches()) {
            String excelFormulaCharacter = matcher.group("excelFormulaCharacter");
            // Only quotes can come before the matched character, so its first occurrence is the
            // one that follows them. For example, "=a,b" quoted as "\"=a,b\"" becomes "\"'=a,b\"".
            int index = logMessage.indexOf(excelFormulaCharacter);

            return new StringBuilder(logMessage).insert(index, "'").toString();
        }

        return logMessage;
    }
    
}
