package com.ibm.tivoli.maximo.util.buckets;

import com.ibm.tivoli.maximo.util.DateRangeWithValue;
import com.ibm.tivoli.maximo.util.DateRangeWithValueList;

import java.util.Date;

/**
 * A named series of date ranges with values (hours or quantities available or loaded), kept under
 * a key such as the shift it belongs to.
 */
public interface IDataSet<T extends DateRangeWithValue> {

    String getName();

    void setName(String name);

    String getKey();

    void setKey(String key);

    /** The ranges with their values. */
    DateRangeWithValueList getData();

    /** Adds the value over the range. */
    void addData(Date start, Date end, double value);
}
