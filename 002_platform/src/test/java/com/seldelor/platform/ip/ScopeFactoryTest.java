/*
 * Tests scopes end to end. Specifications are parsed by ScopeFactory, stored with
 * ScopeMap.writeScopes and read back by name. They are converted to IP sets that are probed
 * address by address, then turned back into scopes and text and checked for overlap. Malformed
 * specifications and the IpUtils address and netmask checks are tested alongside. The first test
 * reads back the scopes it has just written.
 */
package com.seldelor.platform.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldelor.platform.model.discovery.scope.Scope;
import com.seldelor.platform.model.topology.net.IpAddress;
import com.seldelor.platform.util.ModelFactory;

import org.junit.Test;

/**
 * Scope specifications, their IP sets and back, and the scopes of etc/scope.properties.
 */
public class ScopeFactoryTest {

    /**
     * Wraps the dotted text in a model IpAddress made by ModelFactory, because the set is asked
     * about a model address, not a string.
     */
    private static boolean contains(IpSet set, String ip) {
        IpAddress address = (IpAddress) ModelFactory.newInstance(IpAddress.class);
        address.setDotNotation(ip);
        return set.contains(address);
    }

    @Test
    public void scopesStoredAndReadBack() throws Exception {
        Scope lab = ScopeFactory.create("lab", "10.0.0.0/24 (exceptFor 10.0.0.5), 10.0.1.1-10.0.1.9, (10.0.1.4), localhost");
        ScopeMap.writeScopes(new Scope[] {lab, ScopeFactory.create("net", "192.168.0.0/255.255.0.0")});

        Scope read = ScopedProps.getScopeByName("lab");
        IpCompositeSet set = ScopeToIpSet.convert(read);
        String[] in = {"10.0.0.0", "10.0.0.4", "10.0.0.255", "10.0.1.1", "10.0.1.9", "127.0.0.1"};
        String[] out = {"10.0.0.5", "10.0.1.4", "10.0.1.10", "10.0.2.0", "9.255.255.255"};
        for (int i = 0; i < in.length; i++) {
            assertTrue(in[i], contains(set, in[i]));
        }
        for (int i = 0; i < out.length; i++) {
            assertFalse(out[i], contains(set, out[i]));
        }
        assertTrue(contains(ScopeToIpSet.convert(ScopeFactory.lookupFromName("net")), "192.168.44.1"));
        assertFalse(ScopeFactory.lookupFromName("none").hasElements());
    }

    @Test
    public void ipSetsBackToScopes() throws Exception {
        IpCompositeSet set = ScopeToIpSet.convert(ScopeFactory.create("s", "10.0.0.0/30 (exc 10.0.0.1-10.0.0.2)"));
        assertEquals("10.0.0.0/30,(10.0.0.1-10.0.0.2)", set.toString());
        Scope scope = IpSetToScope.convert("s", set);
        assertEquals("s", scope.getName());
        // Converted back, the exclusion is written after "; Exclude", and the expected text ends
        // with a space.
        assertEquals("10.0.0.0/30 ; Exclude 10.0.0.1-10.0.0.2 ", ScopeFactory.toString(scope));

        Scope other = ScopeFactory.create("o", "10.0.0.1, 10.0.0.3");
        assertTrue(ScopeFactory.checkScopeOverlap(scope, other));
        assertFalse(ScopeFactory.checkScopeOverlap(scope, ScopeFactory.create("o", "10.0.0.2")));
    }

    @Test
    public void badSpecificationsAreRejected() {
        // Each specification is wrong in a different way: an octet above 255, a prefix above 32, a
        // mask whose ones are not contiguous, a range end with three octets, and an unknown word
        // where an exclusion keyword belongs.
        String[] specs = {"10.0.0.256", "10.0.0.0/33", "10.0.0.0/255.0.255.0", "10.0.0.1-10.0.0", "10.0.0.0/8 (but 10.1.0.0/16)"};
        for (int i = 0; i < specs.length; i++) {
            try {
                ScopeFactory.create("bad", specs[i]);
                fail(specs[i]);
            } catch (ScopeException e) {
                // Only the syntax subtype of ScopeException passes.
                assertTrue(e instanceof ScopeSyntaxException);
            }
        }
    }

    @Test
    public void ipRules() {
        assertTrue(IpUtils.validateIp("0.0.0.0"));
        assertFalse(IpUtils.validateIp("0.0.0.0", false));
        assertFalse(IpUtils.validateIp("1.2.3"));
        assertTrue(IpUtils.validateNetmask("0"));
        assertTrue(IpUtils.validateNetmask("255.255.255.128"));
        assertFalse(IpUtils.validateNetmask("255.255.255.1"));
        assertTrue(IpUtils.isLoopbackIp("127.8.0.1"));
        assertEquals("255.0.0.1", IpUtils.binToDot(IpUtils.dotToBin("255.0.0.1")));
    }
}
