package com.ibm.tivoli.maximo.util.buckets;

import com.ibm.tivoli.maximo.util.DateRangeWithValue;
import com.ibm.tivoli.maximo.util.DateRangeWithValueList;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Values over time, for resources counted at each moment (rotating tools, zones): overlapping
 * ranges add up, so the data is the series of adjoining ranges over which the total stays the same.
 */
public class TimeBasedDataSet extends ShiftDataSet {

    /** The change of the total at each date. */
    private final TreeMap<Long, Double> steps = new TreeMap<Long, Double>();

    public TimeBasedDataSet(String name) {
        super(name);
    }

    public void addData(Date start, Date end, double value) {
        // A range that does not end after its start adds nothing.
        if (!end.after(start)) {
            return;
        }
        // Each range adds at its start and takes away at its end. Example: 2 over [1,5) and 3 over
        // [3,8) give the steps 1:+2, 3:+3, 5:-2, 8:-3, so the ranges [1,3)=2, [3,5)=5, [5,8)=3.
        steps.merge(start.getTime(), value, Double::sum);
        steps.merge(end.getTime(), -value, Double::sum);
    }

    public DateRangeWithValueList getData() {
        DateRangeWithValueList ranges = new DateRangeWithValueList();
        double total = 0;
        Long from = null;
        for (Map.Entry<Long, Double> step : steps.entrySet()) {
            // Spans where the total is 0 are left out, so the returned ranges can have gaps.
            if (from != null && total != 0) {
                DateRangeWithValue range = new DateRangeWithValue(from, step.getKey());
                range.setValue(total);
                ranges.add(range);
            }
            total += step.getValue();
            from = step.getKey();
        }
        return ranges;
    }
}
