package com.seldelor.platform.model.topology.sys;

import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.ModelObject;
import com.seldelor.platform.model.topology.net.IpInterface;

/**
 * A computer system, known by its IP interfaces and signed by SystemSigner.
 */
public interface ComputerSystem extends ModelObject {

    /**
     * Throws while unset, and there is no hasIpInterfaces to test first.
     */
    public IpInterface[] getIpInterfaces() throws AttributeNotSetException;

    public void setSignature(String signature);
}
