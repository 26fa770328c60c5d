package com.ibm.tivoli.maximo.util;

import java.util.Date;

/**
 * A range of dates that carries a number, such as the hours available or loaded in it.
 */
public class DateRangeWithValue extends DateRange {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0. equals and hashCode come from Range, so two ranges with the same dates are
     * equal whatever their values.
     */
    private double value;

    public DateRangeWithValue(long start, long end) {
        super(new Date(start), new Date(end));
    }

    public DateRangeWithValue(Date start, Date end) {
        super(start, end);
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String toString() {
        return super.toString() + "=" + value;
    }
}
