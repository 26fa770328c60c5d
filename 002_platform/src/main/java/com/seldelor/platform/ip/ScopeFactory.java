package com.seldelor.platform.ip;

import com.seldelor.platform.ip.messages.PlatformIpLocalizedMessages;
import com.seldelor.platform.logger.LogFactory;
import com.seldelor.platform.logger.Logger;
import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.Guid;
import com.seldelor.platform.model.GuidFormatException;
import com.seldelor.platform.model.discovery.scope.IpAddressScope;
import com.seldelor.platform.model.discovery.scope.IpNetworkScope;
import com.seldelor.platform.model.discovery.scope.IpRangeScope;
import com.seldelor.platform.model.discovery.scope.Scope;
import com.seldelor.platform.model.discovery.scope.ScopeElement;
import com.seldelor.platform.model.topology.net.IpAddress;
import com.seldelor.platform.model.topology.net.IpNetwork;
import com.seldelor.platform.util.ModelFactory;
import com.seldelor.platform.util.Props;
import com.seldelor.platform.util.StringUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class ScopeFactory {

    private static final Logger logger = LogFactory.getLogger(com.seldelor.platform.ip.ScopeFactory.class);

    /**
     * Stays null if the Guid cannot be parsed, so every generated element would then get a null
     * key guid.
     */
    private static Guid MAGIC_KEY;

    // convenience variable for use in debugging
    private final static boolean extraDebugging_ = Props.getPlatformIpExtraDebugging();

    static {
        /* A magic Scope element key value indicating that it was dynamically
           generated. */
        try {
            MAGIC_KEY = new Guid("1028398ad098138098ab08108a837acd");
        } catch (GuidFormatException ex) {
            logger.error(PlatformIpLocalizedMessages.getString("PLATFORM.IP.E.3"), ex);
            MAGIC_KEY = null;
        }
    }

    /**
     * Copies an address, range or network element under a new key guid. Name and guid are copied
     * only when set; excludes are never copied. A missing address, start, end, network address or
     * mask throws MalformedScopeException.
     */
    public static ScopeElement clone(ScopeElement element, Guid keyGuid) throws ScopeException {
        if (element instanceof IpAddressScope) {
            IpAddressScope ipAddressScope = (IpAddressScope) element;
            IpAddressScope newScope;
            newScope = (IpAddressScope) ModelFactory.newInstance(IpAddressScope.class, true);
            newScope.setKeyGuid(keyGuid);
            if (ipAddressScope.hasName()) {
                try {
                    newScope.setName(ipAddressScope.getName());
                } catch (AttributeNotSetException ignore) {
                    Object[] objArgs = new Object[1];
                    objArgs[0] = element;
                    String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.5", objArgs);
                    throw new MalformedScopeException(s);
                }
            }
            if (ipAddressScope.hasGuid())
            {
                try {
                    // A guid that disappears between hasGuid and getGuid is skipped silently,
                    // unlike the name and address.
                    newScope.setGuid(ipAddressScope.getGuid());
                } catch (AttributeNotSetException ignore) {
                }
            }
            if (ipAddressScope.hasIp()) {
                try {
                    newScope.setIp(ipAddressScope.getIp());
                } catch (AttributeNotSetException ignore) {
                    Object[] objArgs = new Object[1];
                    objArgs[0] = element;
                    String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.5", objArgs);
                    throw new MalformedScopeException(s);
                }
            } else {
                Object[] objArgs = new Object[1];
                objArgs[0] = element;
                String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.6", objArgs);
                throw new MalformedScopeException(s);
            }
            return newScope;
        } else if (element instanceof IpRangeScope) {
            try {
                IpRangeScope ipRangeScope = (IpRangeScope) element;
                IpRangeScope newScope;
                newScope = (IpRangeScope) ModelFactory.newInstance(IpRangeScope.class, true);
                if (ipRangeScope.hasName())
                {
                    // In the range and network branches a missing name falls into the shared catch
                    // and is reported with message E.7, not E.5.
                    newScope.setName(ipRangeScope.getName());
                }
                if (ipRangeScope.hasGuid())
                {
                    try {
                        newScope.setGuid(ipRangeScope.getGuid());
                    } catch (AttributeNotSetException ignore) {
                    }
                }
                newScope.setKeyGuid(keyGuid);
                newScope.setStart(ipRangeScope.getStart());
                newScope.setEnd(ipRangeScope.getEnd());
                return newScope;
            } catch (AttributeNotSetException ignore) {
                Object[] objArgs = new Object[2];
                objArgs[0] = element;
                objArgs[1] = StringUtils.toString(ignore);
                String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.7", objArgs);
                throw new MalformedScopeException(s);
            }
        } else if (element instanceof IpNetworkScope) {
            try {
                IpNetworkScope ipNetworkScope = (IpNetworkScope) element;
                IpNetworkScope newScope;
                newScope = (IpNetworkScope) ModelFactory.newInstance(IpNetworkScope.class, true);
                if (ipNetworkScope.hasName())
                {
                    newScope.setName(ipNetworkScope.getName());
                }
                if (ipNetworkScope.hasGuid())
                {
                    try {
                        newScope.setGuid(ipNetworkScope.getGuid());
                    } catch (AttributeNotSetException ignore) {
                    }
                }
                newScope.setKeyGuid(keyGuid);
                newScope.setIpAddress(ipNetworkScope.getIpAddress());
                newScope.setSubnetMask(ipNetworkScope.getSubnetMask());
                return newScope;
            } catch (AttributeNotSetException ignore) {
                Object[] objArgs = new Object[2];
                objArgs[0] = element;
                objArgs[1] = StringUtils.toString(ignore);
                String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.7", objArgs);
                throw new MalformedScopeException(s);
            }
        } else {
            // A null element also lands here and fails with NullPointerException on getClass.
            Object[] objArgs = new Object[1];
            objArgs[0] = element.getClass().getName();
            String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.8", objArgs);
            throw new MalformedScopeException(s);
        }
    }

    /**
     * A null name leaves the name attribute unset rather than setting it to null.
     */
    public static Scope create(String scopeName) throws ScopeException {
        Scope scope = (Scope) ModelFactory.newInstance(Scope.class, true);
        if (scopeName != null) {
            scope.setName(scopeName);
        }
        return scope;
    }

    /**
     * Null spec gives null, while an empty or blank spec gives an empty named scope; callers must
     * handle both results.
     */
    public static Scope create(String scopeName, String scopeSpec) throws ScopeException {
        if (extraDebugging_) {
            logger.debug("convertScopeSpecToScope(" + scopeName + ", " + scopeSpec + ")");
        }
        if (scopeSpec == null) {
            logger.debug("convertScopeSpecToScope: null scope spec");
            return null;
        }
        scopeSpec = scopeSpec.trim();
        if (scopeSpec.length() == 0) {
            logger.debug("convertScopeSpecToScope: empty scope spec");
            return create(scopeName);
        }
        // Splitting on commas means a comma inside an element, such as within an exclusion, would
        // break it into separate elements.
        String[] scopeSpecElements = scopeSpec.split(",");
        if (extraDebugging_) {
            for (int i = 0; i < scopeSpecElements.length; i++) {
                logger.debug("convertScopeSpecToScope: scopeSpecElements[" + i + "] is [" + scopeSpecElements[i] + "]");
            }
        }
        Scope result = create(scopeName, scopeSpecElements);
        // The three-argument create already fixes exclusions; this second pass leaves a scope that
        // is already fixed unchanged.
        fixScopeExclusions(result);

        if (extraDebugging_) {
            logger.debug("convertScopeSpecToScope(" + scopeName + ", " + scopeSpec + ") => " + result);
        }

        return result;
    }

    /**
     * Generate a scope object given the set of scope specification elements.
     *
     * An example of many scope specification element strings are:
     * <ul>
     * <li>namedGroup</li>
     * <li>10.1.2.3</li>
     * <li>10.1.2.3 (exceptFor 10.1.2.5-10.1.2.10)</li>
     * </ul>
     * This method combines zero or more of these elements into a scope object.
     *
     * @param scopeName The name of the scope object to create.
     * @param scopeSpecElements The strings specifying the scope object we want.
     */
    public static Scope create(String scopeName, String[] scopeSpecElements) throws ScopeException {
        // Generate the ScopeElement's
        if ((scopeSpecElements != null) && (scopeSpecElements.length > 0)) {
            ArrayList list = new ArrayList(scopeSpecElements.length);
            for (int i = 0; i < scopeSpecElements.length; i++) {
                String scopeSpecElement = scopeSpecElements[i].trim();
                if (extraDebugging_) {
                    logger.debug("convertToScope, converting: " + scopeSpecElement);
                }
                if (scopeSpecElement.length() == 0) {
                    logger.debug("skipping zero length scope spec element");
                    continue;
                }
                Scope scope = ScopedProps.getScopeByName(scopeSpecElement);
                if (scope != null) {
                    // A single stored-scope name returns that stored object itself, not a copy and
                    // not renamed to scopeName, and it skips fixScopeExclusions.
                    if (scopeSpecElements.length == 1) {
                        // Yup, it's a stored scope. We simply return it.
                        return scope;
                    }
                    ScopeElement[] scopeElements;
                    try {
                        // When mixed with other elements, a stored scope contributes its own
                        // elements in place, so several names and addresses merge into one flat
                        // list.
                        scopeElements = scope.getElements();
                    } catch (AttributeNotSetException e) {
                        Object[] objArgs = new Object[1];
                        objArgs[0] = scope;
                        String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.9", objArgs);
                        throw new MalformedScopeException(s);
                    }
                    for (int j = 0; j < scopeElements.length; j++) {
                        list.add(scopeElements[j]);
                    }
                } else {
                    // Text that is not a stored scope name is parsed as an address, range or
                    // network, and a syntax error aborts the whole scope.
                    ScopeElement scopeElement = convertToScopeElement(scopeSpecElement);
                    list.add(scopeElement);
                }
            }

            Scope scope = create(scopeName);
            scope.setElements((ScopeElement[]) list.toArray(new ScopeElement[0]));
            fixScopeExclusions(scope);
            return scope;
        } else {
            return create(scopeName);
        }
    }

    private static boolean fixScopeExclusion(ScopeElement lastElement, ScopeElement currentElement) {
        if (lastElement == null) {
            return false;
        }
        if (!(currentElement instanceof IpAddressScope)) {
            return false;
        }
        IpAddressScope element = (IpAddressScope) currentElement;
        String elementIp = null;
        try {
            elementIp = element.getIp();
        } catch (AttributeNotSetException ignore) {
        }
        if (elementIp == null) {
            return false;
        }
        if (extraDebugging_) {
            logger.debug("fixScopeExclusion: elementIp=[" + elementIp + "]");
        }

        ScopeElement[] excludes;
        try {
            excludes = element.getExcludes();
        } catch (AttributeNotSetException ignore) {
            return false;
        }
        if (excludes == null) {
            return false;
        }
        if (excludes.length != 1) {
            return false;
        }
        if (!(excludes[0] instanceof IpAddressScope)) {
            return false;
        }
        IpAddressScope exclude = (IpAddressScope) excludes[0];
        String excludeIp = null;
        try {
            excludeIp = exclude.getIp();
        } catch (AttributeNotSetException ignore) {
        }
        if (excludeIp == null) {
            return false;
        }
        if (extraDebugging_) {
            logger.debug("fixScopeExclusion: excludeIp=[" + excludeIp + "]");
        }
        if (!excludeIp.equals(elementIp)) {
            return false;
        }
        if (extraDebugging_) {
            logger.debug("fixScopeExclusion: will fix up");
        }
        ScopeElement[] lastExcludes = null;
        try {
            lastExcludes = lastElement.getExcludes();
        } catch (AttributeNotSetException ignore) {
        }
        // Builds a new array rather than growing the old one, so the existing excludes array is
        // not modified. For example, two old excludes give a length-3 array with the new exclude
        // last.
        if ((lastExcludes == null) || (lastExcludes.length == 0)) {
            excludes = new ScopeElement[1];
            excludes[0] = exclude;
        } else {
            excludes = new ScopeElement[lastExcludes.length + 1];
            for (int j = 0; j < lastExcludes.length; j++) {
                excludes[j] = lastExcludes[j];
            }
            excludes[lastExcludes.length] = exclude;
        }
        lastElement.setExcludes(excludes);
        return true;
    }

    /**
     * Fix up situations where one element excludes another. In other
     * words, elements which exclude from the element immediately preceeding
     * will become part of that preceeding element.
     */
    public static void fixScopeExclusions(Scope scope) {
        try {
            boolean fixup = false;
            ScopeElement[] elements = scope.getElements();
            ArrayList newElements = new ArrayList();
            ScopeElement lastElement = null;
            // lastElement advances only over elements that are kept. This lets consecutive
            // exclusion entries, as in "a,(b),(c)", all attach to a.
            for (int i = 0; i < elements.length; i++) {
                ScopeElement element = elements[i];
                if (fixScopeExclusion(lastElement, element)) {
                    fixup = true;
                } else {
                    newElements.add(element);
                    lastElement = element;
                }
            }
            // Elements are replaced only when something was merged, so an unchanged scope is not
            // rewritten.
            if (fixup) {
                scope.setElements((ScopeElement[]) newElements.toArray(new ScopeElement[0]));
            }
        } catch (AttributeNotSetException e) {
            logger.error(PlatformIpLocalizedMessages.getString("PLATFORM.IP.E.10"), e);
        }
    }

    /**
     Converts a SubScope specification element into a ScopeElement.
     The ScopeElement includes any "exception" that may be a part of
     the SubScope specification.

     The SubScope spec element is either an IP address, a
     range of IP addresses (e.g. "10.9.152.30-10.9.152.70") or a
     network (a common example: "10.9.152.0/24").
     The element may optionally include exceptions. If so, they
     are specified thus:
     <UL>
     <LI>10.9.152.0/24 (exceptFor 10.9.152.51)
     <LI>10.9.152.0/24 (exc 10.9.152.51-10.9.152.70)
     </UL>

     @see #toString(ScopeElement)
    */

    public static ScopeElement convertToScopeElement(String scopeSpecElement) throws ScopeException {
        if (scopeSpecElement == null) {
            return null;
        }
        scopeSpecElement = scopeSpecElement.trim();

        boolean exclude = false;
        String excludeSpec = null;

        int i = scopeSpecElement.indexOf("(");
        // An element that starts with "(" is itself an exclusion, and the rest of it is
        // parsed as the excluded element. In "x (exc y)" the element x excludes y.
        exclude = (i != -1);
        // if we are excluding...
        if (exclude) {
            // if open paren is first thing in the string...
            if (i == 0) {
                // skip the open parenthesis
                scopeSpecElement = scopeSpecElement.substring(i + 1).trim();
                i = scopeSpecElement.indexOf(")");
                // if there is a close paren (there doesn't need to be)
                if (i > 0) {
                    // strip out the close paren
                    scopeSpecElement = scopeSpecElement.substring(0, i).trim();
                }
            } else {
                // The check is case-insensitive and any word beginning with "exc" passes, for
                // example "(exceptFor". A "(" without it is a syntax error.
                i = scopeSpecElement.toLowerCase().indexOf("(exc");
                if (i == -1) {
                    Object[] objArgs = new Object[1];
                    objArgs[0] = scopeSpecElement;
                    String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.11", objArgs);
                    throw new ScopeSyntaxException(s);
                }
                // keep the excluded element: after the "(exc..." word, up to the close paren
                excludeSpec = scopeSpecElement.substring(i + 1).replaceFirst("^\\S*", "").replaceFirst("\\).*$", "").trim();
                // chuck out the excludes part
                scopeSpecElement = scopeSpecElement.substring(0, i).trim();
            }
        }
        // scopeSpecElement is now always stripped of excludes
        ScopeElement scopeElement = convertToScopeElementWithoutExcludes(scopeSpecElement);
        // An element in parentheses excludes itself; fixScopeExclusions later turns this into an
        // exclude on the preceding element, but only for plain addresses.
        if (exclude) {
            ScopeElement[] excludes = new ScopeElement[1];
            excludes[0] = (excludeSpec == null) ? scopeElement : convertToScopeElementWithoutExcludes(excludeSpec);
            // Note that we do NOT bounds check the excludes (e.g. if it's an IP range
            // we don't bother to confirm that the "end" is "after" the "start").
            scopeElement.setExcludes(excludes);
        }
        return scopeElement;
    }

    /**
     * Helper method for convertToScopeElement. The arguments to this method are the same as for
     * convertToScopeElement<b>except</b> that they don't include exceptions. For example, if the
     * string parameter to convertToScopeElement is "10.0.0.0/8 (except 10.1.0.0/16)" the string
     * parameter to this method is "10.0.0.0/8"
     */
    private static ScopeElement convertToScopeElementWithoutExcludes(String scopeSpecElement) throws ScopeException {
        // Tests for "/" before "-", so a network is recognised first. A leading separator is not
        // matched, and such input falls through to address parsing.
        if (scopeSpecElement.indexOf("/") > 0) {
            // There is a "/" symbol and not in the first position, so we have
            // an IpNetwork.
            String nm = scopeSpecElement;
            String[] nparts = nm.split("/", -1);
            String net = nparts[0];
            // Any text after a second "/" is ignored.
            String mask = nparts[1];
            // The name is rebuilt from the parsed parts, so it reflects the split input rather
            // than the raw string.
            String name = net + "/" + mask;
            IpNetworkScope ipn;
            ipn = (IpNetworkScope) ModelFactory.newInstance(IpNetworkScope.class, true);
            // Validate inputs
            if (!IpUtils.validateIp(net)) {
                Object[] objArgs = new Object[1];
                objArgs[0] = net;
                String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.12", objArgs);
                throw new ScopeSyntaxException(s);
            }
            if (!IpUtils.validateNetmask(mask)) {
                Object[] objArgs = new Object[1];
                objArgs[0] = mask;
                String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.13", objArgs);
                throw new ScopeSyntaxException(s);
            }
            ipn.setIpAddress(net);
            ipn.setSubnetMask(mask);
            ipn.setName(name);
            ipn.setKeyGuid(MAGIC_KEY);
            return ipn;
        }
        if (scopeSpecElement.indexOf("-") > 0
                && IpUtils.validateIp(scopeSpecElement.substring(0, scopeSpecElement.indexOf("-")))) {
            // There is a "-" symbol, not in the first position, after an IP address, so we have
            // an IpRange.
            String nm = scopeSpecElement;
            // Any text after a second "-" is ignored, and the start is not checked against the
            // end.
            String[] nparts = nm.split("-", -1);
            String from = nparts[0];
            // Validate input
            if (!IpUtils.validateIp(from)) {
                Object[] objArgs = new Object[1];
                objArgs[0] = from;
                String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.14", objArgs);
                throw new ScopeSyntaxException(s);
            }
            String to = nparts[1];
            // Validate input
            if (!IpUtils.validateIp(to)) {
                Object[] objArgs = new Object[1];
                objArgs[0] = to;
                String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.15", objArgs);
                throw new ScopeSyntaxException(s);
            }
            String name = from + "-" + to;
            IpRangeScope ipr;
            ipr = (IpRangeScope) ModelFactory.newInstance(IpRangeScope.class, true);
            ipr.setStart(from);
            ipr.setEnd(to);
            ipr.setName(name);
            ipr.setKeyGuid(MAGIC_KEY);
            return ipr;
        }
        String ip = scopeSpecElement;
        // Text that is not a dotted IP is treated as a host name and resolved, which can block on
        // DNS; the stored ip and name become the resolved address.
        if (!IpUtils.validateIp(ip)) {
            try {
                IpUtils ipUtils = new IpUtils();
                String hostIp = ipUtils.resolve(ip);
                logger.debug("Resolved host: " + ip + " to: " + hostIp);
                ip = hostIp;
            } catch (UnknownHostException uhe) {
                Object[] objArgs = new Object[1];
                objArgs[0] = ip;
                String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.12", objArgs);
                throw new ScopeSyntaxException(s);
            }
        }
        String name = ip;
        IpAddressScope ipa;
        ipa = (IpAddressScope) ModelFactory.newInstance(IpAddressScope.class, true);
        ipa.setIp(ip);
        ipa.setName(name);
        ipa.setKeyGuid(MAGIC_KEY);
        return ipa;
    }

    /**
     Identical to ScopeElement.toString except where the ScopeElement
     is an IpNetworkScope, it returns it as a "network/netmask"
     string.
    */
    public static String toString(ScopeElement element) {

        try {
            if (element instanceof IpNetworkScope) {
                IpNetworkScope network = (IpNetworkScope) element;
                String address = network.getIpAddress();
                String mask = network.getSubnetMask();
                return address + "/" + mask + " ";
            } else if (element instanceof IpRangeScope) {
                IpRangeScope range = (IpRangeScope) element;
                return range.getStart() + "-" + range.getEnd() + " ";
            } else if (element instanceof IpAddressScope) {
                IpAddressScope address = (IpAddressScope) element;
                return address.getIp();
            }
            Object[] objArgs = new Object[1];
            objArgs[0] = element.getClass().getName();
            String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.17", objArgs);
            logger.error(s);
        } catch (AttributeNotSetException ignore) {
            Object[] objArgs = new Object[1];
            objArgs[0] = element;
            String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.18", objArgs);
            logger.error(s, ignore);
        }
        return element.toString();
    }

    /**
     * convert a scope to a single element string,
     * using a name if one is present,
     * else using the string representation.
     */
    public static String getNameOrString(Scope scope) {
        // Prefers the scope name; when no name is set, falls back to the full element-and-exclude
        // listing.
        if (scope == null) {
            return null;
        }
        try {
            return scope.getName();
        } catch (AttributeNotSetException ignore) {
        }
        return toString(scope);
    }

    /**
     Returns an accurate string representation of a Scope that
     contains and/or excludes. This differs from ScopeElement.toString()
     because it maintains the "Exclude stuff" part of the SubScope spec.
    */
    public static String toString(Scope scope) {
        try {
            StringBuffer buf = new StringBuffer();
            ScopeElement[] elements = scope.getElements();
            for (int i = 0; i < elements.length; i++) {
                if (i > 0) {
                    buf.append(",");
                }
                buf.append(toString(elements[i]));
                if (elements[i].hasExcludes()) {
                    ScopeElement[] excludes = elements[i].getExcludes();
                    if (excludes != null) {
                        for (int j = 0; j < excludes.length; j++) {
                            buf.append("; Exclude ");
                            buf.append(toString(excludes[j]));
                        }
                    }
                }
            }
            return buf.toString();
        } catch (AttributeNotSetException e) {
            Object[] objArgs = new Object[1];
            objArgs[0] = scope;
            String s = PlatformIpLocalizedMessages.getFormattedString("PLATFORM.IP.E.18", objArgs);
            logger.error(s, e);
            return scope.toString();
        }
    }

    /**
     * lookupFromName (For EntryMap population)
     * Looks up the stored scope with the given name; if none matches,
     * a new empty scope with that name is created.
     */
    static public Scope lookupFromName(String scopeSetName) {
        // A linear scan of the stored scopes; one whose name cannot be read is skipped, and a null
        // scopeSetName also ends up here. With no match, the new scope is not stored.
        Scope[] scopesList = ScopeMap.readScopes();

        for (int i = 0; i < scopesList.length; i++) {
            Scope scope = scopesList[i];
            try {
                if (scopeSetName.equals(scope.getName())) {
                    return scope;
                }
            } catch (Exception e) {
                logger.debug("Exception while looking up scope object for " + scopeSetName);
            }
        }
        try {
            return ScopeFactory.create(scopeSetName);
        } catch (ScopeException e) {
            logger.debug("Scope exception occured while creating a new scope object ");
            return null;
        }
    }

    /**
     * contains
     * checks whether any of the given exclude IpSets contains a particular IpAddress
     */
    private static boolean contains(IpAddress ip, Set excludes) {
        Iterator exc = excludes.iterator();
        while (exc.hasNext()) {
            IpSet baddress = (IpSet) exc.next();
            if (baddress.contains(ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * contains
     * checks whether the given IpCompositeSet contains a particular IpSet
     */
    private static boolean contains(IpCompositeSet ipSet1, IpSet addressSet2, Set excludeList) {
        // ipset 2 is Address Set
        if (addressSet2 instanceof IpAddressSet) {
            IpAddressSet ipAddressSet = (IpAddressSet) addressSet2;
            IpAddress ipAddress = ipAddressSet.getIp();
            if (ipSet1.contains(ipAddress) && !contains(ipAddress, excludeList)) {
                return true;
            }
        }
        // ipset 2 is a Range Set
        else if (addressSet2 instanceof IpRangeSet) {
            // Traverse the range through individual host addresses
            IpRangeSet ipRangeSet = (IpRangeSet) addressSet2;
            IpAddress rangeStart = ipRangeSet.getStart();
            IpAddress rangeEnd = ipRangeSet.getEnd();
            long start = IpUtils.dotToBin(IpUtils.getDotNotation(rangeStart));
            long end = IpUtils.dotToBin(IpUtils.getDotNotation(rangeEnd));
            // This walks every host address of the range, so its cost grows with range size and a
            // large range is slow.
            for (; start <= end; start++) {
                String ipAddress = IpUtils.binToDot(start);
                IpAddress ipRangAddress = (IpAddress) ModelFactory.newInstance(IpAddress.class);
                ipRangAddress.setDotNotation(ipAddress);
                if (ipSet1.contains(ipRangAddress) && !contains(ipRangAddress, excludeList)) {
                    return true;
                }
            }
        }
        // ipSet2 is a Network Set
        else if (addressSet2 instanceof IpNetworkSet) {
            // Traverse the network through individual host addresses
            IpNetworkSet ipNetworkSet = (IpNetworkSet) addressSet2;
            IpNetwork ipNetwork = ipNetworkSet.getNetwork();
            ArrayList ipAddresses = IpUtils.networkToList(ipNetwork);
            for (int i = 0; i < ipAddresses.size(); i++) {
                String ipAddress = (String) ipAddresses.get(i);
                IpAddress ipNetAddress = (IpAddress) ModelFactory.newInstance(IpAddress.class);
                ipNetAddress.setDotNotation(ipAddress);
                if (ipSet1.contains(ipNetAddress) && !contains(ipNetAddress, excludeList)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when some included address of scope2 that is not excluded by scope2 lies in
     * scope1. Only scope2's excludes are applied here; scope1's own excludes apply only through
     * ipSet1.contains, so the test is not symmetric. Null input or a conversion failure reports no
     * overlap.
     */
    static public boolean checkScopeOverlap(Scope scope1, Scope scope2) {

        if ((scope1 == null) || (scope2 == null)) {
            logger.debug("Got null scopeset");
            return false;
        }

        try {
            IpCompositeSet ipSet1 = ScopeToIpSet.convert(scope1);
            IpCompositeSet ipSet2 = ScopeToIpSet.convert(scope2);
            Set exc = ipSet2.getExcludes();

            // traverse the ipIpSet2 elements one by one and see if they fall into ipSet1 composite set or not
            Iterator inc = ipSet2.getIncludesIterator();
            while (inc.hasNext()) {
                IpSet addressSet2 = (IpSet) inc.next();
                if (contains(ipSet1, addressSet2, exc)) // There is an overlap !
                {
                    // We have an overlap of scopes !
                    return true;
                }
            }
            // End of While loop reached and I haven't returned true
            // Conclude that there is no scope overlap
            return false;
        } catch (ScopeException e) {
            logger.debug("ScopeException while ScopeToIpSet.convert()", e);
            return false;
        }
    }

}
