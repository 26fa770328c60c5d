/*
 * Treats a network as the block of addresses that share its masked subnet bits, reading the subnet
 * address and netmask from the network on each call.
 */
package com.seldelor.platform.ip;

import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.topology.net.IpAddress;
import com.seldelor.platform.model.topology.net.IpNetwork;

/**
 * The IP addresses of a network, from its network address to its broadcast address.
 */
public class IpNetworkSet implements IpSet {

    private IpNetwork network_;

    public IpNetworkSet(IpNetwork network) {
        network_ = network;
    }

    public IpNetwork getNetwork() {
        return network_;
    }

    public boolean contains(IpAddress ip) {
        String dot = IpUtils.getDotNotation(ip);
        if (dot == null) {
            return false;
        }
        try {
            long mask = IpUtils.netmaskToBin(network_.getNetmask());
            return (IpUtils.dotToBin(dot) & mask) == (IpUtils.dotToBin(network_.getSubnetAddress()) & mask);
        } catch (AttributeNotSetException e) {
            return false;
        }
    }

    public String toString() {
        try {
            return network_.getSubnetAddress() + "/" + network_.getNetmask();
        } catch (AttributeNotSetException e) {
            return network_.toString();
        }
    }
}
