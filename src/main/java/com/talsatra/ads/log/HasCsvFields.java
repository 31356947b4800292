package com.talsatra.ads.log;

import java.util.List;

/**
 * An interface for instructing the {@link CsvLayout} how to extract sub-objects for
 * multicolumn output.
 * 
 */
public interface HasCsvFields {
    
    /**
     * Each element becomes one column. Elements are not flattened further, and the list must not
     * be null.
     */
    public List<?> getCsvFields();
    
}
