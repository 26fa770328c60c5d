package com.seldelor.platform.ip;

import com.seldelor.platform.ip.messages.PlatformIpLocalizedMessages;
import com.seldelor.platform.logger.LogFactory;
import com.seldelor.platform.logger.Logger;
import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.discovery.scope.IpAddressScope;
import com.seldelor.platform.model.discovery.scope.IpNetworkScope;
import com.seldelor.platform.model.discovery.scope.IpRangeScope;
import com.seldelor.platform.model.discovery.scope.Scope;
import com.seldelor.platform.model.discovery.scope.ScopeElement;
import com.seldelor.platform.model.topology.net.IpAddress;
import com.seldelor.platform.model.topology.net.IpNetwork;
import com.seldelor.platform.util.ModelFactory;
import com.seldelor.platform.util.StringUtils;

import java.util.Set;

/**
   This class takes an IpCompositeSet and converts it into a Scope structure.

   Each IpSet may be either an IpAddressSet, a IpNetworkSet or an IpRangeSet.

   <P>
   This class converts them as follows:
   "include list" === scope element
   "exclude list" === exclude array member

   @see IpUtils
*/

public class IpSetToScope {

    private static final Logger logger = LogFactory.getLogger(com.seldelor.platform.ip.IpSetToScope.class);

    /**
     * Builds one scope element per IpSet, in the set's iteration order. An empty set yields a
     * zero-length array, never null, so callers can test length directly.
     */
    private static ScopeElement[] getScopeElements(Set ipSetSet) throws ScopeException {
        int size = ipSetSet.size();
        ScopeElement[] array = new ScopeElement[size];
        if (size > 0) {
            IpSet[] ipSetArray = (IpSet[]) ipSetSet.toArray(new IpSet[0]);
            for (int i = 0; i < size; i++) {
                array[i] = convert(ipSetArray[i]);
            }
        }
        return array;
    }

    /**
        Does the conversion from IpSet to Scope.

        @param scopeName returned Scope will have this name
        @param ipSet the IpSet set that is converted
     */
    public static Scope convert(String scopeName, IpCompositeSet ipSet) throws ScopeException {
        // The prefix is built before the null check, so a null ipSet still appears in the debug
        // log.
        String msg = "convert(" + scopeName + ", ipSet=" + ipSet + "): ";
        logger.debug(msg + "begin");

        if (ipSet == null) {
            return null; // not much point in converting nothing into something.
        }
        // Any IpSet of an unsupported kind or with a missing attribute aborts the whole conversion
        // with a MalformedIpSetException; no partial scope is returned.
        ScopeElement[] includes = getScopeElements(ipSet.getIncludes());
        ScopeElement[] excludes = getScopeElements(ipSet.getExcludes());

        Scope s = ScopeFactory.create(scopeName);

        // With no includes the scope keeps no elements, and any excludes are dropped, because
        // there is no element to hang them on.
        if (includes.length > 0) {
            if (excludes.length > 0) {
                /* All excludes are attached to the first include element. */
                includes[0].setExcludes(excludes);
            }
            s.setElements(includes);
        }
        logger.debug(msg + "returning " + s);
        return s;
    }

    /**
     * Maps each IpSet kind to its scope element using dotted-notation strings. Unset attributes
     * surface as AttributeNotSetException and are rethrown as MalformedIpSetException.
     */
    private static ScopeElement convert(IpSet ipSet) throws ScopeException {
        try {
            if (ipSet instanceof IpAddressSet) {
                IpAddressSet _ipAddressSet = (IpAddressSet) ipSet;
                IpAddress _ipAddress = _ipAddressSet.getIp();
                IpAddressScope elm;
                elm = (IpAddressScope) ModelFactory.newInstance(IpAddressScope.class, true);
                elm.setIp(_ipAddress.getDotNotation());
                return elm;
            } else if (ipSet instanceof IpRangeSet) {
                IpRangeSet _ipRangeSet = (IpRangeSet) ipSet;
                IpAddress _ipStart = _ipRangeSet.getStart();
                IpAddress _ipEnd = _ipRangeSet.getEnd();
                IpRangeScope elm;
                elm = (IpRangeScope) ModelFactory.newInstance(IpRangeScope.class, true);
                elm.setStart(_ipStart.getDotNotation());
                elm.setEnd(_ipEnd.getDotNotation());
                return elm;
            } else if (ipSet instanceof IpNetworkSet) {
                IpNetworkSet _ipNetworkSet = (IpNetworkSet) ipSet;
                IpNetwork _ipNetwork = _ipNetworkSet.getNetwork();
                IpNetworkScope elm;
                elm = (IpNetworkScope) ModelFactory.newInstance(IpNetworkScope.class, true);
                // The network element stores the subnet address and the netmask as separate
                // fields.
                elm.setIpAddress(_ipNetwork.getSubnetAddress());
                elm.setSubnetMask(_ipNetwork.getNetmask());
                return elm;
            } else {
                Object[] objArgs = new Object[1];
                objArgs[0] = ipSet.getClass().getName();
                String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.19", objArgs);
                throw new MalformedIpSetException(s);
            }
        } catch (AttributeNotSetException e) {
            throw new MalformedIpSetException(StringUtils.toString(e));
        }
    }

} // end public class IpSetToScope
