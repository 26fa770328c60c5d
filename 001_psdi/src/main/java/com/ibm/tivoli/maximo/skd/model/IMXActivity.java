package com.ibm.tivoli.maximo.skd.model;

import java.util.Date;

/**
 * An activity of a scheduler model: its interval, its properties and the critical path values
 * (early and late dates, float, critical flag).
 */
public interface IMXActivity extends IMXPropertyGetterSetter {

    String getID();

    String getName();

    Date getStartTime();

    Date getEndTime();

    void setTimeInterval(Date start, Date end);

    Object setProperty(String property, Object value, boolean ignoreChangeTracking);

    boolean isModified();

    void setModified(boolean modified);

    /**
     * The early and late dates are held apart from the start and end times.
     */
    Date getEarlyStart();

    Date getEarlyFinish();

    Date getLateStart();

    Date getLateFinish();

    /**
     * Takes no argument, so it overloads rather than replaces the primitive getFloat(String) of
     * IMXPropertyGetterSetter; it is boxed, so callers must allow null.
     */
    Double getFloat();

    Boolean isCritical();

    void setEarlyStart(Date earlyStart);

    void setEarlyFinish(Date earlyFinish);

    void setLateStart(Date lateStart);

    void setLateFinish(Date lateFinish);

    void setFloat(Double floatValue);

    void setCritical(Boolean critical);

    /** The names of the properties the activity holds. */
    java.util.Collection<String> getPropertyNames();
}
