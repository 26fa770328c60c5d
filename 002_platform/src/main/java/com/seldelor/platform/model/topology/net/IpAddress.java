/*
 * Model interface holding an IP address as dotted text; IpUtils.getDotNotation turns an unset
 * value into null.
 */
package com.seldelor.platform.model.topology.net;

import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.ModelObject;

/**
 * An IP address, in dotted notation (e.g. 10.1.2.3).
 */
public interface IpAddress extends ModelObject {

    public String getDotNotation() throws AttributeNotSetException;

    public void setDotNotation(String dotNotation);
}
