package com.ibm.tivoli.maximo.util.buckets;

import com.ibm.tivoli.maximo.util.DateRangeWithValue;
import com.ibm.tivoli.maximo.util.DateRangeWithValueList;

import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;

import psdi.app.common.DateUtility;

/**
 * Values summed into calendar buckets (days, weeks or months): a value over a range is shared
 * among the buckets the range covers in proportion to the time it spends in each; a quantity
 * counts whole in each bucket it touches, the largest one staying.
 */
public abstract class AbstractShiftBucketDataSet extends ShiftDataSet {

    /**
     * Keyed by bucket start; the TreeMap keeps getData in time order.
     */
    private final TreeMap<Long, DateRangeWithValue> buckets = new TreeMap<Long, DateRangeWithValue>();

    protected AbstractShiftBucketDataSet(String name) {
        super(name);
    }

    /** Moves the calendar back to the start of its bucket. */
    protected abstract void toBucketStart(Calendar c);

    /** Moves the calendar from the start of a bucket to the start of the next one. */
    protected abstract void toNextBucket(Calendar c);

    public DateRangeWithValueList getData() {
        DateRangeWithValueList list = new DateRangeWithValueList();
        list.addAll(buckets.values());
        return list;
    }

    public void addData(Date start, Date end, double value) {
        long length = end.getTime() - start.getTime();
        // A range with no length, or a reversed one, puts its whole value into the bucket of its
        // start.
        if (length <= 0) {
            DateRangeWithValue bucket = bucketAt(start.getTime());
            bucket.setValue(bucket.getValue() + value);
            return;
        }
        // Example: a value of 10 over a 10-hour range with a bucket boundary 4 hours in gives 4 to
        // the first bucket and 6 to the next.
        for (long from = start.getTime(); from < end.getTime();) {
            DateRangeWithValue bucket = bucketAt(from);
            long to = Math.min(end.getTime(), bucket.getEnd().getTime());
            bucket.setValue(bucket.getValue() + value * (to - from) / length);
            from = to;
        }
    }

    public void addQtyData(Date start, Date end, double quantity) {
        long from = start.getTime();
        // do-while, so a range with no length still marks the bucket of its start. A quantity is
        // never split; each bucket keeps the largest quantity seen.
        do {
            DateRangeWithValue bucket = bucketAt(from);
            bucket.setValue(Math.max(bucket.getValue(), quantity));
            from = bucket.getEnd().getTime();
        } while (from < end.getTime());
    }

    /**
     * The key of the bucket that holds the date: the kind of bucket and its start (a day's and its
     * week's keys differ, as the labor hours of a project keep each once).
     */
    public String calculateKey(Date date) {
        // The class name keeps apart the keys of daily, weekly and monthly sets with the same
        // start.
        return getClass().getSimpleName() + ":" + bucketStart(date.getTime()).getTimeInMillis();
    }

    /** The bucket of the key (see calculateKey), or null when nothing was added to it. */
    public DateRangeWithValue get(String key) {
        // Reads the start after the last :, as calculateKey writes it; a key without that number
        // fails with NumberFormatException.
        return buckets.get(Long.valueOf(key.substring(key.lastIndexOf(':') + 1)));
    }

    private Calendar bucketStart(long date) {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtility.getDate(new Date(date)));
        toBucketStart(c);
        return c;
    }

    /** The bucket that holds the date, made on first use. */
    private DateRangeWithValue bucketAt(long date) {
        Calendar c = bucketStart(date);
        long start = c.getTimeInMillis();
        DateRangeWithValue bucket = buckets.get(start);
        if (bucket == null) {
            // A bucket's end is the next bucket's start, so the buckets adjoin with no gap.
            toNextBucket(c);
            bucket = new DateRangeWithValue(start, c.getTimeInMillis());
            buckets.put(start, bucket);
        }
        return bucket;
    }
}
