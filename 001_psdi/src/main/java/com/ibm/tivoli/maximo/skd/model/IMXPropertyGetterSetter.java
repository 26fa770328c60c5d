/*
 * Implementers supply only getProperty and setProperty. Each typed getter is a default method that
 * hands this object and the property name to MXPropertyUtil, which does the conversion. An
 * implementer can override one getter to change how a single type is read.
 */
package com.ibm.tivoli.maximo.skd.model;

import java.util.Date;

/**
 * An object of the scheduler's model that holds named properties, read as typed values (by
 * default converted as MXPropertyUtil does).
 */
public interface IMXPropertyGetterSetter {
    Object getProperty(String property);
    Object setProperty(String property, Object value);

    default int getInt(String property) {
        return MXPropertyUtil.getInt(this, property);
    }

    default long getLong(String property) {
        return MXPropertyUtil.getLong(this, property);
    }

    /**
     * This is the one-argument getFloat. IMXActivity's getFloat() with no argument, returning
     * Double, is a separate overload.
     */
    default float getFloat(String property) {
        return MXPropertyUtil.getFloat(this, property);
    }

    default double getDouble(String property) {
        return MXPropertyUtil.getDouble(this, property);
    }

    default boolean getBoolean(String property) {
        return MXPropertyUtil.getBoolean(this, property);
    }

    default String getString(String property) {
        return MXPropertyUtil.getString(this, property);
    }

    /**
     * The same as getString(property), except that defValue is handed to MXPropertyUtil along with
     * the name.
     */
    default String getString(String property, String defValue) {
        return MXPropertyUtil.getString(this, property, defValue);
    }

    default Date getDate(String property) {
        return MXPropertyUtil.getDate(this, property);
    }
}
