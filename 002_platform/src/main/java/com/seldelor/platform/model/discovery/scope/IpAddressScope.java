package com.seldelor.platform.model.discovery.scope;

import com.seldelor.platform.model.AttributeNotSetException;

/**
 * A scope element of one IP address (dotted notation).
 */
public interface IpAddressScope extends ScopeElement {

    public String getIp() throws AttributeNotSetException;

    public void setIp(String ip);

    /**
     * Tells whether getIp would throw AttributeNotSetException.
     */
    public boolean hasIp();
}
