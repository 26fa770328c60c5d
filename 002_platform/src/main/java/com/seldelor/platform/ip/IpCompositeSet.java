package com.seldelor.platform.ip;

import com.seldelor.platform.model.topology.net.IpAddress;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The addresses that are in one of the included sets and in none of the excluded ones.
 */
public class IpCompositeSet implements IpSet {

    /**
     * Insertion order is kept so that toString lists the sets in the order they were added. The
     * same set object added twice is kept once.
     */
    private Set includes_ = new LinkedHashSet();

    private Set excludes_ = new LinkedHashSet();

    public void includeSet(IpSet set) {
        includes_.add(set);
    }

    public void excludeSet(IpSet set) {
        excludes_.add(set);
    }

    public Set getIncludes() {
        return includes_;
    }

    public Iterator getIncludesIterator() {
        return includes_.iterator();
    }

    public Set getExcludes() {
        return excludes_;
    }

    public boolean contains(IpAddress ip) {
        // Excludes win over includes. With no includes the set is empty, whatever is excluded.
        return anyContains(includes_, ip) && !anyContains(excludes_, ip);
    }

    private static boolean anyContains(Set sets, IpAddress ip) {
        for (Iterator it = sets.iterator(); it.hasNext();) {
            if (((IpSet) it.next()).contains(ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the scope specification: the included sets, then each excluded set in
     * parentheses, separated by commas (e.g. "10.0.0.0/24,(10.0.0.5)")
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (Iterator it = includes_.iterator(); it.hasNext();) {
            // A comma is written only once something is already in the buffer.
            buf.append(buf.length() > 0 ? "," : "").append(it.next());
        }
        for (Iterator it = excludes_.iterator(); it.hasNext();) {
            buf.append(buf.length() > 0 ? "," : "").append("(").append(it.next()).append(")");
        }
        return buf.toString();
    }
}
