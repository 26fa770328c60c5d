/*
 * Stand-in for the Gantt library: the kind of a constraint, naming which end of the source
 * activity constrains which end of the target activity. There is one instance of each kind, so
 * kinds compare with ==.
 */
package ilog.views.gantt;

import java.io.Serializable;

public final class IlvConstraintType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The target starts no earlier than the source starts. */
    public static final IlvConstraintType START_START = new IlvConstraintType("START_START");
    /** The target ends no earlier than the source starts. */
    public static final IlvConstraintType START_END = new IlvConstraintType("START_END");
    /** The target starts no earlier than the source ends. */
    public static final IlvConstraintType END_START = new IlvConstraintType("END_START");
    /** The target ends no earlier than the source ends. */
    public static final IlvConstraintType END_END = new IlvConstraintType("END_END");

    private final String name;

    private IlvConstraintType(String name) {
        this.name = name;
    }

    // Deserializing gives back the shared instance, so == keeps working.
    private Object readResolve() {
        for (IlvConstraintType type : new IlvConstraintType[] {START_START, START_END, END_START, END_END}) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return this;
    }

    public String toString() {
        return name;
    }
}
