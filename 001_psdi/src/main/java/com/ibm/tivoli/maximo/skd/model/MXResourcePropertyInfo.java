package com.ibm.tivoli.maximo.skd.model;

/**
 * A resource property as the scheduler service read it from SKDPROPERTY, with its mappings by
 * object name.
 */
public class MXResourcePropertyInfo extends MXActivityPropertyInfo implements IMXResourcePropertyInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Only the type differs from an activity property, marking this one as a resource property.
     */
    public MXResourcePropertyInfo(String propertyName) {
        super(propertyName);
    }
}
