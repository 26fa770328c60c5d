package com.seldelor.platform.model.topology.net;

import com.seldelor.platform.model.ModelObject;

/**
 * An address a server listens on.
 */
public interface BindAddress extends ModelObject {

    /**
     * Setters only; the values are read back through getAllAttributes.
     */
    public void setPortNumber(int portNumber);

    public void setPath(String path);
}
