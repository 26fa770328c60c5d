package com.seldelor.platform.ip;

import com.seldelor.platform.model.topology.net.IpAddress;

/**
 * A set of IP addresses. Its toString is its scope specification.
 */
public interface IpSet {

    /**
     * @return true if ip is in the set; an address with no dotted notation is in none
     */
    public boolean contains(IpAddress ip);
}
