package com.ibm.tivoli.maximo.util.buckets;

import com.ibm.tivoli.maximo.util.DateRangeWithValue;
import com.ibm.tivoli.maximo.util.DateRangeWithValueList;
import com.ibm.tivoli.maximo.util.Range;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Values by shift period: each range is kept as it was added, in the order added, and a value
 * added again over the same range is summed into it.
 */
public class ShiftDataSet implements IDataSet<DateRangeWithValue> {

    private String name;
    private String key;
    protected final LinkedHashMap<Range<Date>, DateRangeWithValue> data = new LinkedHashMap<Range<Date>, DateRangeWithValue>();

    public ShiftDataSet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public DateRangeWithValueList getData() {
        DateRangeWithValueList list = new DateRangeWithValueList();
        list.addAll(data.values());
        return list;
    }

    public void addData(Date start, Date end, double value) {
        DateRangeWithValue range = new DateRangeWithValue(start.getTime(), end.getTime());
        // The lookup is by value: Range equality compares only start and end, so the new range
        // finds a stored one with the same dates whatever its value.
        DateRangeWithValue known = data.get(range);
        if (known == null) {
            range.setValue(value);
            // The range is its own key, so its dates must not change while it is stored, or
            // lookups miss it.
            data.put(range, range);
        } else {
            known.setValue(known.getValue() + value);
        }
    }
}
