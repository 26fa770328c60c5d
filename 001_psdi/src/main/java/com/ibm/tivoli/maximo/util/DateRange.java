package com.ibm.tivoli.maximo.util;

import java.util.Date;

/**
 * A range of dates.
 */
public class DateRange extends Range<Date> {

    private static final long serialVersionUID = 1L;

    public DateRange() {
    }

    public DateRange(Date start, Date end) {
        super(start, end);
    }

    /**
     * Takes the bounds of any Range<Date>, so a plain Range can use the date helpers.
     */
    public DateRange(Range<Date> range) {
        super(range.getStart(), range.getEnd());
    }

    /** The length of the range in milliseconds, 0 while either end is unknown. */
    public long getDurationInMillis() {
        // Example: 09:00 to 17:00 on one day gives 28,800,000. An end before the start gives a
        // negative length.
        return getStart() == null || getEnd() == null ? 0 : getEnd().getTime() - getStart().getTime();
    }

    /**
     * Widens the range so that it holds the other range; an unknown end takes the other's.
     */
    public void ensureRange(Range<Date> other) {
        if (other.getStart() != null && (getStart() == null || other.getStart().before(getStart()))) {
            setStart(other.getStart());
        }
        if (other.getEnd() != null && (getEnd() == null || other.getEnd().after(getEnd()))) {
            setEnd(other.getEnd());
        }
    }

    /** Moves the start earlier by the days (a known start only). */
    public void expandStart(int days) {
        if (getStart() != null) {
            // 24L makes the product long, so a large day count does not overflow int: 30 days is
            // 2,592,000,000 ms, past the int maximum.
            setStart(new Date(getStart().getTime() - days * 24L * 60 * 60 * 1000));
        }
    }

    /** Moves the end later by the days (a known end only). */
    public void expandEnd(int days) {
        if (getEnd() != null) {
            setEnd(new Date(getEnd().getTime() + days * 24L * 60 * 60 * 1000));
        }
    }
}
