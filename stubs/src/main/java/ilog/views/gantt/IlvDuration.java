/*
 * Stand-in for the Gantt library: a length of time in milliseconds, written from what the
 * scheduler code calls on it.
 */
package ilog.views.gantt;

import java.io.Serializable;
import java.util.Date;

public final class IlvDuration implements Comparable<IlvDuration>, Serializable {

    private static final long serialVersionUID = 1L;

    private final long millis;

    public IlvDuration(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }

    public IlvDuration add(IlvDuration duration) {
        return new IlvDuration(millis + duration.millis);
    }

    /**
     * The date this duration after the given one.
     */
    public Date add(Date date) {
        return new Date(date.getTime() + millis);
    }

    public IlvDuration subtract(IlvDuration duration) {
        return new IlvDuration(millis - duration.millis);
    }

    public int compareTo(IlvDuration other) {
        return Long.compare(millis, other.millis);
    }

    public boolean equals(Object o) {
        return o instanceof IlvDuration && ((IlvDuration) o).millis == millis;
    }

    public int hashCode() {
        return Long.hashCode(millis);
    }

    public String toString() {
        return millis + "ms";
    }
}
