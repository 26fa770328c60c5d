/*
 * Tests the signature SystemSigner gives a computer system. The helpers build model interfaces
 * through ModelFactory from attribute maps. sign then reads the signature attribute back from the
 * same map the system was created from. The cases cover which interface is chosen, a bridge's
 * lower ports, a blank MAC and a system with no interfaces.
 */
package com.seldelor.platform.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldelor.platform.model.topology.net.IpAddress;
import com.seldelor.platform.model.topology.net.IpInterface;
import com.seldelor.platform.model.topology.net.L2Interface;
import com.seldelor.platform.model.topology.sys.ComputerSystem;
import com.seldelor.platform.util.ModelFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A computer system's signature from its IPs and MACs.
 */
public class SystemSignerTest {

    /**
     * hwAddress and interfaceStackLowerLayer go into the attribute map only when given, so a null
     * argument leaves the key out rather than storing null.
     */
    private static L2Interface l2(String mac, L2Interface[] lower) throws Exception {
        Map map = new HashMap();
        if (mac != null) {
            map.put("hwAddress", mac);
        }
        if (lower != null) {
            map.put("interfaceStackLowerLayer", lower);
        }
        return (L2Interface) ModelFactory.newInstance(L2Interface.class, map);
    }

    private static IpInterface ip(String ip, L2Interface l2) throws Exception {
        IpAddress address = (IpAddress) ModelFactory.newInstance(IpAddress.class);
        address.setDotNotation(ip);
        Map map = new HashMap();
        map.put("ipAddress", address);
        if (l2 != null) {
            map.put("l2Interface", l2);
        }
        return (IpInterface) ModelFactory.newInstance(IpInterface.class, map);
    }

    /**
     * The boolean from sign is ignored here; a null result means no signature entry was put in the
     * map.
     */
    private static String sign(IpInterface[] interfaces) throws Exception {
        Map system = new HashMap();
        system.put("ipInterfaces", interfaces);
        new SystemSigner((ComputerSystem) ModelFactory.newInstance(ComputerSystem.class, system)).sign();
        return (String) system.get("signature");
    }

    @Test
    public void signsWithTheFirstAddressThatHasAMac() throws Exception {
        // first in text order: 10.0.0.20 comes before 10.0.0.9
        assertEquals("10.0.0.20(00:00:00:00:00:20)", sign(new IpInterface[] {
            ip("127.0.0.1", l2("00:00:00:00:00:01", null)),
            ip("0.0.0.0", l2("00:00:00:00:00:02", null)),
            ip("10.0.0.3", null),
            ip("10.0.0.20", l2("00:00:00:00:00:20", null)),
            ip("10.0.0.9", l2("00:00:00:00:00:09", null)),
        }));
        // a bridge without a MAC of its own: the first port below it that has one
        assertEquals("10.0.0.5(00:00:00:00:00:52)", sign(new IpInterface[] {
            ip("10.0.0.5", l2(null, new L2Interface[] {l2("", null), l2("00:00:00:00:00:52", null)})),
        }));
        // A MAC of a single space counts as none, so no signature is stored.
        assertEquals(null, sign(new IpInterface[] {ip("10.0.0.3", l2(" ", null))}));
        // A system with no ipInterfaces attribute makes sign return false.
        assertFalse(new SystemSigner((ComputerSystem) ModelFactory.newInstance(ComputerSystem.class)).sign());
    }
}
