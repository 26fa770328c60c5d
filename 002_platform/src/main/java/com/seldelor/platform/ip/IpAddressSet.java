/*
 * Treats a single IP address as a set, which is tested through IpUtils and printed as its dotted
 * notation.
 */
package com.seldelor.platform.ip;

import com.seldelor.platform.model.topology.net.IpAddress;

/**
 * The set of one IP address.
 */
public class IpAddressSet implements IpSet {

    private IpAddress ip_;

    public IpAddressSet(IpAddress ip) {
        ip_ = ip;
    }

    public IpAddress getIp() {
        return ip_;
    }

    public boolean contains(IpAddress ip) {
        String dot = IpUtils.getDotNotation(ip);
        return dot != null && IpUtils.dotToBin(dot) == IpUtils.dotToBin(IpUtils.getDotNotation(ip_));
    }

    public String toString() {
        return IpUtils.getDotNotation(ip_);
    }
}
