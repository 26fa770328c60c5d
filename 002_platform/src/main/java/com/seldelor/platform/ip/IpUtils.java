package com.seldelor.platform.ip;

import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.topology.net.IpAddress;
import com.seldelor.platform.model.topology.net.IpNetwork;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * IPv4 address helpers: validation, dotted notation to and from a number, networks.
 */
public class IpUtils {

    /**
     * @return true if ip is a dotted IPv4 address (four numbers from 0 to 255)
     */
    public static boolean validateIp(String ip) {
        return validateIp(ip, true);
    }

    /**
     * @param allowUnspecified whether the unspecified address 0.0.0.0 counts as valid
     */
    public static boolean validateIp(String ip, boolean allowUnspecified) {
        // The pattern allows exactly four parts of digits only, so parseInt below cannot fail.
        if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return false;
        }
        String[] parts = ip.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            // Each part has at most three digits, so only the upper bound of 255 needs checking.
            if (Integer.parseInt(parts[i]) > 255) {
                return false;
            }
        }
        return allowUnspecified || dotToBin(ip) != 0;
    }

    /**
     * @return true if mask is a prefix length (0 to 32) or a dotted mask of leading ones
     */
    public static boolean validateNetmask(String mask) {
        try {
            netmaskToBin(mask);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * @return the mask as a number, from a prefix length (e.g. 24) or a dotted mask (e.g. 255.255.255.0)
     * @throws IllegalArgumentException if mask is neither
     */
    static long netmaskToBin(String mask) {
        // A prefix of n gives n leading ones, e.g. 24 gives 0xFFFFFF00. For 0, the shift by 32
        // moves every one above bit 31 and the mask leaves 0.
        if (mask != null && mask.matches("\\d{1,2}") && Integer.parseInt(mask) <= 32) {
            return (0xFFFFFFFFL << (32 - Integer.parseInt(mask))) & 0xFFFFFFFFL;
        }
        if (validateIp(mask)) {
            long bin = dotToBin(mask);
            long inverse = ~bin & 0xFFFFFFFFL;
            // leading ones only: the inverse is of the form 0..01..1
            if ((inverse & (inverse + 1)) == 0) {
                return bin;
            }
        }
        throw new IllegalArgumentException("bad netmask: " + mask);
    }

    public static boolean isLoopbackIp(String ip) {
        return validateIp(ip) && (dotToBin(ip) >>> 24) == 127;
    }

    /**
     * @return the dotted address as a number, e.g. 10.0.0.1 gives 167772161
     */
    public static long dotToBin(String dot) {
        String[] parts = dot.trim().split("\\.");
        long bin = 0;
        for (int i = 0; i < parts.length; i++) {
            // Expects four parts from 0 to 255, as validateIp checks; each part is shifted in as
            // one byte.
            bin = (bin << 8) | Long.parseLong(parts[i]);
        }
        return bin;
    }

    public static String binToDot(long bin) {
        // Only the low 32 bits are used.
        return ((bin >>> 24) & 0xFF) + "." + ((bin >>> 16) & 0xFF) + "." + ((bin >>> 8) & 0xFF) + "." + (bin & 0xFF);
    }

    /**
     * @return the dotted notation of ip, or null if it has none
     */
    public static String getDotNotation(IpAddress ip) {
        try {
            return ip.getDotNotation();
        } catch (AttributeNotSetException e) {
            return null;
        }
    }

    /**
     * @return every address of the network, from its network address to its broadcast address
     */
    public static ArrayList networkToList(IpNetwork network) {
        ArrayList list = new ArrayList();
        try {
            long mask = netmaskToBin(network.getNetmask());
            long first = dotToBin(network.getSubnetAddress()) & mask;
            long last = first | (~mask & 0xFFFFFFFFL);
            // A long counter, so a last of 0xFFFFFFFF ends the loop without wrapping.
            for (long ip = first; ip <= last; ip++) {
                list.add(binToDot(ip));
            }
        } catch (AttributeNotSetException e) {
            // no network, no addresses
        }
        return list;
    }

    /**
     * @return the IPv4 address of a host name
     * @throws UnknownHostException if the name has no IPv4 address
     */
    public String resolve(String host) throws UnknownHostException {
        InetAddress[] addresses = InetAddress.getAllByName(host);
        // Returns the first IPv4 address in resolver order; IPv6 addresses are skipped.
        for (int i = 0; i < addresses.length; i++) {
            if (addresses[i] instanceof Inet4Address) {
                return addresses[i].getHostAddress();
            }
        }
        throw new UnknownHostException(host);
    }
}
