package com.seldelor.platform.model.topology.net;

import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.ModelObject;

/**
 * An IP network: its subnet address and its netmask (dotted, or a prefix length).
 */
public interface IpNetwork extends ModelObject {

    public String getSubnetAddress() throws AttributeNotSetException;

    public void setSubnetAddress(String subnetAddress);

    /**
     * Either a prefix length like 24 or a dotted mask like 255.255.255.0. IpUtils.netmaskToBin
     * reads both.
     */
    public String getNetmask() throws AttributeNotSetException;

    public void setNetmask(String netmask);
}
