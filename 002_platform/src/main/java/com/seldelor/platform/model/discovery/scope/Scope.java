package com.seldelor.platform.model.discovery.scope;

import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.ModelObject;

/**
 * A named discovery scope: a list of IP address, range and network elements.
 */
public interface Scope extends ModelObject {

    public String getName() throws AttributeNotSetException;

    public void setName(String name);

    public boolean hasName();

    /**
     * Throws while unset; hasElements tells an unset list apart first.
     */
    public ScopeElement[] getElements() throws AttributeNotSetException;

    public void setElements(ScopeElement[] elements);

    public boolean hasElements();
}
