package com.talsatra.ads.log;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.RollingFileAppender;

/**
 * An extension to the official RollingFileAppender, with some minor compensations for
 *  listed disadvantages of the class.
 *  
 * <p>This class ensures that the path to the file exists before writing lines to the
 * file.  Additionally, this class defines the <code>#writeHeader</code> method which will
 * correctly write a file header exactly once if the file size is 0.
 *
 */
public class TalsatraFileAppender extends RollingFileAppender
{
    /**
     * Ensures that the provided path's parents exist.
     *  
     * @see org.apache.log4j.FileAppender#setFile(java.lang.String, boolean, boolean, int)
     */
    @Override
    public synchronized void setFile(
        String fileName, boolean append, boolean bufferedIO, int bufferSize)
    throws IOException
    {
        // The parent directories are created first so that a log path under a directory that does
        // not exist yet can still be opened. If mkdirs fails, the opening in super.setFile reports
        // the IOException. The absolute form gives a name without a folder the working folder as
        // its parent.
        File f = new File(fileName).getAbsoluteFile();
        f.getParentFile().mkdirs();
        super.setFile(fileName, append, bufferedIO, bufferSize);
    }
    
    /**
     * Writes the file header if the filesize is currently 0.
     * 
     * @see org.apache.log4j.WriterAppender#writeHeader()
     */
    @Override
    protected void writeHeader()
    {
        // super.setFile has already opened or created the file before calling this. A length of 0
        // means a new or empty file, so reopening a non-empty file in append mode does not write
        // the header a second time.
        File f = new File(getFile());
        if (f.length() == 0L) super.writeHeader();
    }
}
