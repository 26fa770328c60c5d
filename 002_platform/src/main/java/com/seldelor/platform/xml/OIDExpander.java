package com.seldelor.platform.xml;

/**
 * Handed to XMLUtils by its caller to expand attribute values (e.g. object ids into
 * the objects they name) while they are written.
 */
public interface OIDExpander {

    /**
     * @return true if the attribute of the model interface cls is to be expanded
     */
    public boolean check(Class cls, String attribute);

    /**
     * @return the expanded value
     */
    public Object fetch(Object value);
}
