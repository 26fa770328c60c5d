package com.ibm.tivoli.maximo.util.buckets;

import java.util.Calendar;

/** Values by week, the weeks starting on the given day (Calendar.SUNDAY to Calendar.SATURDAY). */
public class WeeklyShiftBucketDataSet extends AbstractShiftBucketDataSet {

    private final int firstDayOfWeek;

    public WeeklyShiftBucketDataSet(String name, int firstDayOfWeek) {
        super(name);
        this.firstDayOfWeek = firstDayOfWeek;
    }

    protected void toBucketStart(Calendar c) {
        // Steps back to the first day of the week. With weeks from Monday (2), a Wednesday (4)
        // goes back 2 days and a Sunday (1) goes back 6; the +7 keeps the remainder from going
        // negative.
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7));
    }

    protected void toNextBucket(Calendar c) {
        c.add(Calendar.DAY_OF_MONTH, 7);
    }
}
