package com.seldelor.platform.model.topology.net;

import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.ModelObject;

/**
 * An IP interface: its address and the link interface it runs on.
 */
public interface IpInterface extends ModelObject {

    public IpAddress getIpAddress() throws AttributeNotSetException;

    public L2Interface getL2Interface() throws AttributeNotSetException;

    /**
     * Test this before getL2Interface, which throws while unset; the address has no such test.
     */
    public boolean hasL2Interface();
}
