package com.seldelor.platform.model.discovery.scope;

import com.seldelor.platform.model.AttributeNotSetException;

/**
 * A scope element of the IP addresses from start to end (dotted notation).
 */
public interface IpRangeScope extends ScopeElement {

    /**
     * There is no hasStart or hasEnd, so an unset end only shows by the exception.
     */
    public String getStart() throws AttributeNotSetException;

    public void setStart(String start);

    public String getEnd() throws AttributeNotSetException;

    public void setEnd(String end);
}
