package com.seldelor.platform.model.discovery.scope;

import com.seldelor.platform.model.AttributeNotSetException;

/**
 * A scope element of an IP network: its address and its subnet mask (dotted, or a prefix length).
 */
public interface IpNetworkScope extends ScopeElement {

    public String getIpAddress() throws AttributeNotSetException;

    public void setIpAddress(String ipAddress);

    public String getSubnetMask() throws AttributeNotSetException;

    /**
     * Either form is read by IpUtils.netmaskToBin, e.g. 24 or 255.255.255.0.
     */
    public void setSubnetMask(String subnetMask);
}
