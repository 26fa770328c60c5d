package com.seldelor.platform.model.discovery.scope;

import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.Guid;
import com.seldelor.platform.model.ModelObject;

/**
 * One element of a scope, with the elements it excludes.
 */
public interface ScopeElement extends ModelObject {

    public String getName() throws AttributeNotSetException;

    public void setName(String name);

    public boolean hasName();

    /**
     * @param keyGuid the guid of the scope the element was made for
     */
    public void setKeyGuid(Guid keyGuid);

    /**
     * Each exclude is itself an element, so it may carry excludes of its own.
     */
    public ScopeElement[] getExcludes() throws AttributeNotSetException;

    public void setExcludes(ScopeElement[] excludes);

    public boolean hasExcludes();
}
