package com.seldelor.platform.model.topology.net;

import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.ModelObject;

/**
 * A layer 2 (link) interface: its hardware (MAC) address and the interfaces it is
 * stacked on, e.g. the ports below a bridge.
 */
public interface L2Interface extends ModelObject {

    public String getHwAddress() throws AttributeNotSetException;

    public boolean hasHwAddress();

    /**
     * Lower interfaces may have lower layers of their own, so walking the stack can go several
     * levels down.
     */
    public L2Interface[] getInterfaceStackLowerLayer() throws AttributeNotSetException;

    public boolean hasInterfaceStackLowerLayer();
}
