package com.ibm.tivoli.maximo.util;

import java.io.Serializable;

/**
 * A span between a start and an end, either of which may be null (unbounded or unknown).
 */
public class Range<T extends Comparable<? super T>> implements Serializable {

    private static final long serialVersionUID = 1L;

    private T start;
    private T end;

    public Range() {
    }

    public Range(T start, T end) {
        this.start = start;
        this.end = end;
    }

    public T getStart() {
        return start;
    }

    public T getEnd() {
        return end;
    }

    public void setStart(T start) {
        this.start = start;
    }

    public void setEnd(T end) {
        this.end = end;
    }

    public void set(T start, T end) {
        this.start = start;
        this.end = end;
    }

    /** Takes the start and end of the other range (nothing when it is null). */
    public void set(Range<T> other) {
        if (other != null) {
            set(other.getStart(), other.getEnd());
        }
    }

    /** True when the value lies in [start, end); a null bound is open. */
    public boolean intersects(T value) {
        // The range is half open, so a value equal to end lies outside and a null value never
        // intersects. Example: [1, 5) holds 1 and 4 but not 5.
        return value != null && (start == null || start.compareTo(value) <= 0) && (end == null || end.compareTo(value) > 0);
    }

    /** True when the two ranges share some span; a null bound is open. */
    public boolean intersects(Range<T> other) {
        // Ranges that only touch do not intersect: [1, 5] and [5, 9] share nothing, as each end is
        // exclusive. A null bound on either side reaches without limit.
        return (other.getEnd() == null || start == null || start.compareTo(other.getEnd()) < 0)
                && (end == null || other.getStart() == null || other.getStart().compareTo(end) < 0);
    }

    public boolean equals(Object o) {
        if (!(o instanceof Range)) {
            return false;
        }
        Range<?> r = (Range<?>) o;
        return (start == null ? r.start == null : start.equals(r.start)) && (end == null ? r.end == null : end.equals(r.end));
    }

    public int hashCode() {
        // This agrees with equals: a null bound counts as 0, so equal ranges hash alike.
        return (start == null ? 0 : start.hashCode()) * 31 + (end == null ? 0 : end.hashCode());
    }

    public String toString() {
        return "[" + start + ", " + end + "]";
    }
}
