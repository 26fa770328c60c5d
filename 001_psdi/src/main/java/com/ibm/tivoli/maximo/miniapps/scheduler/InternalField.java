package com.ibm.tivoli.maximo.miniapps.scheduler;

/**
 * A column the work view's rows carry for the grid's own use (flags, successors, breaks): its
 * name and its attribute type (a MaxType); never shown, printed or exported.
 */
public class InternalField {

    public final String id;
    public final int maxType;
    /**
     * 0 for every column; the field is final and cannot be set.
     */
    public final int visible = 0;
    /** The grid's format of the column and its tip and header text; none unless a view sets them. */
    public String format;
    public String label;

    public InternalField(String id, int maxType) {
        this.id = id;
        this.maxType = maxType;
    }
}
