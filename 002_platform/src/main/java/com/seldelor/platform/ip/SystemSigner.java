package com.seldelor.platform.ip;

import com.seldelor.platform.ip.messages.PlatformIpLocalizedMessages;
import com.seldelor.platform.logger.LogFactory;
import com.seldelor.platform.logger.Logger;
import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.topology.net.IpInterface;
import com.seldelor.platform.model.topology.net.L2Interface;
import com.seldelor.platform.model.topology.sys.ComputerSystem;

import java.util.TreeMap;

/**
 * signs systems
 */
public class SystemSigner {

    private IpInterface[] inters_;

    private Logger LOG = LogFactory
            .getLogger(com.seldelor.platform.ip.SystemSigner.class);

    private ComputerSystem sys_;

    public SystemSigner(ComputerSystem sys) {
        sys_ = sys;
    }

    public SystemSigner(ComputerSystem sys, IpInterface[] inters) {
        sys_ = sys;
        inters_ = inters;
    }

    private String getSignature() {
        try {
            // Interfaces are read from the system lazily and then cached in this signer.
            if (inters_ == null)
                inters_ = sys_.getIpInterfaces();
            TreeMap map = new TreeMap();
            for (int i = 0; i < inters_.length; i++) {
                IpInterface inter = inters_[i];
                if (!inter.hasL2Interface())
                    continue;
                try {
                    boolean lookForLowerLayerInterface = false;
                    // check for high level interfaces which
                    // don't have a mac address; for those the mac of a
                    // lower layer interface (e.g. below a bridge) is used
                    // for the signature calculation.
                    String ip = inter.getIpAddress().getDotNotation();
                    String hw = null;
                    
                    // The loopback and validity checks run only when this level has a hardware
                    // address; interfaces that fall back to a lower layer skip them.
                    if (!inter.getL2Interface().hasHwAddress()) {
                        lookForLowerLayerInterface = true;
                    } else {
                        // just get hw
                        hw = inter.getL2Interface().getHwAddress().trim();
                        // use the l2 level mac address for our signature
                        // unless it is empty.
                        if (hw.length() == 0) {
                            LOG.debug("HW address for " + ip + " seems to exist but is empty");
                            // hw address must exists but zero length, check ll anyway
                            lookForLowerLayerInterface = true;
                        }
                        // if its a loopback address, we don't want to use it
                        // to generate a system's signature.
                        if (IpUtils.isLoopbackIp(ip)) {
                            LOG.debug("Loopback address " + ip + " seems to have HW address, ignoring");
                            continue;
                        } 
                        
                        // if its an invalid address, we don't use it to generate system signature
                        if (!IpUtils.validateIp(ip, false)) { 
                            LOG.debug("Invalid address " + ip + " seems to have HW address, ignoring");
                            continue;
                        }
                    }

                    // if no hw address at this level, do a hw address lookup on
                    // lower layer l2 interfaces
                    if (lookForLowerLayerInterface && inter.getL2Interface().hasInterfaceStackLowerLayer()) {
                        // there may be several lower layer interfaces;
                        // use the first one with a non-empty hw address
                        L2Interface[] lowerLayerInterfaces = inter.getL2Interface()
                                .getInterfaceStackLowerLayer();
                        if (lowerLayerInterfaces != null
                            && lowerLayerInterfaces.length > 0) {
                            // The first lower-layer interface with a non-empty address wins; empty
                            // ones are passed over.
                            for (int j = 0; j < lowerLayerInterfaces.length; j++) {
                                if (lowerLayerInterfaces[j].hasHwAddress()) {
                                    hw = lowerLayerInterfaces[j].getHwAddress().trim();
                                    LOG.debug("Using lower layer interface MAC for signature calculation:" + hw);
                                    // if we found something other than an empty
                                    // string, quit... we found something
                                    if (hw.length() != 0)
                                        break;
                                }
                            }
                        }
                    }
                    if (hw == null || hw.trim().length() == 0)
                        continue;
                    map.put(ip, hw);
                } catch (AttributeNotSetException ex) {
                    // skip
                }
            }
            if (map.size() == 0) {
                LOG.debug("No IP interface with a hw address");
                return null;
            }
            String first = (String) map.firstKey();
            if (first == null) {
                LOG.debug("No IP interface with a hw address");
                return null;
            }
            String hw = (String) map.get(first);
            if (hw == null)
                return null;
            return first + "(" + hw + ")";
        } catch (AttributeNotSetException ex) {
            LOG.debug("Attribute not set", ex);
            return null;
        }
    }

    /**
     * Returns false and leaves the system unchanged when no signature can be built.
     */
    public boolean sign() {
        String signature = getSignature();
        if (signature == null) {
            LOG.warning(PlatformIpLocalizedMessages.
                            getString("PLATFORM.IP.W.0"));
            return false;
        }
        Object[] params = {signature};
        LOG.info(PlatformIpLocalizedMessages.
                     getFormattedString("PLATFORM.IP.I.1", params));
        sys_.setSignature(signature);
        return true;
    }
}
