package com.seldelor.platform.model;

import java.util.Map;

/**
 * The root of the model interfaces. An attribute "xxx" is read with getXxx, which throws
 * AttributeNotSetException while it is unset, written with setXxx and tested with hasXxx.
 */
public interface ModelObject {

    /**
     * Guids compare by upper-cased text, so they can key maps of model objects.
     */
    public Guid getGuid() throws AttributeNotSetException;

    public void setGuid(Guid guid);

    public boolean hasGuid();

    public long getLastModifiedTime() throws AttributeNotSetException;

    /**
     * @return the source the object was loaded from, e.g. the host that exported it
     */
    public String getCDMSource() throws AttributeNotSetException;

    public void setCDMSource(String source);

    /**
     * @return the attributes that are set, by name
     */
    public Map getAllAttributes();
}
