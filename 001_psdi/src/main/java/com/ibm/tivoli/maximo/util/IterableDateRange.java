package com.ibm.tivoli.maximo.util;

import java.util.Date;
import java.util.Iterator;

/**
 * The ranges between the dates of an ordered sequence: pairwise ([d0,d1], [d2,d3], ...) when
 * pairs is true, else each date to the next ([d0,d1], [d1,d2], ...). A lone last date gives no
 * range.
 */
public class IterableDateRange implements Iterable<Range<Date>> {

    private final Iterator<Date> dates;
    private final boolean pairs;

    public IterableDateRange(Iterator<Date> dates, boolean pairs) {
        this.dates = dates;
        this.pairs = pairs;
    }

    public Iterator<Range<Date>> iterator() {
        return new Iterator<Range<Date>>() {
            // The first date is read when iterator() is called. Every iterator shares the one date
            // iterator, so a second iterator() carries on where the first stopped.
            Date last = dates.hasNext() ? dates.next() : null;

            public boolean hasNext() {
                return last != null && dates.hasNext();
            }

            public Range<Date> next() {
                Date end = dates.next();
                Range<Date> r = new DateRange(last, end);
                // In pairs mode the next start is read ahead; null ends the iteration when no date
                // is left.
                last = pairs ? (dates.hasNext() ? dates.next() : null) : end;
                return r;
            }
        };
    }
}
