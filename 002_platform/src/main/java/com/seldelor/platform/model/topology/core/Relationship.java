package com.seldelor.platform.model.topology.core;

import com.seldelor.platform.model.ModelObject;

/**
 * A relationship between model objects; its type is the name of its interface.
 */
public interface Relationship extends ModelObject {

    /**
     * Keep type equal to the interface name so the two agree.
     */
    public void setType(String type);
}
