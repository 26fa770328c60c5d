/*
 * Holds an inclusive range of addresses; contains converts the tested address and both bounds to
 * numbers on each call and checks that start ≤ ip ≤ end.
 */
package com.seldelor.platform.ip;

import com.seldelor.platform.model.topology.net.IpAddress;

/**
 * The IP addresses from start to end, both included.
 */
public class IpRangeSet implements IpSet {

    private IpAddress start_;

    private IpAddress end_;

    public IpRangeSet(IpAddress start, IpAddress end) {
        start_ = start;
        end_ = end;
    }

    public IpAddress getStart() {
        return start_;
    }

    public IpAddress getEnd() {
        return end_;
    }

    public boolean contains(IpAddress ip) {
        String dot = IpUtils.getDotNotation(ip);
        if (dot == null) {
            return false;
        }
        long bin = IpUtils.dotToBin(dot);
        return bin >= IpUtils.dotToBin(IpUtils.getDotNotation(start_))
            && bin <= IpUtils.dotToBin(IpUtils.getDotNotation(end_));
    }

    public String toString() {
        return IpUtils.getDotNotation(start_) + "-" + IpUtils.getDotNotation(end_);
    }
}
