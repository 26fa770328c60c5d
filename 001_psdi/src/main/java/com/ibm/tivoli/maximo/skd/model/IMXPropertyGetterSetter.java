package com.ibm.tivoli.maximo.skd.model;

import java.util.Date;

/**
 * An object of the scheduler's model that holds named properties, read as typed values.
 */
public interface IMXPropertyGetterSetter {

    Object getProperty(String property);

    Object setProperty(String property, Object value);

    int getInt(String property);

    long getLong(String property);

    float getFloat(String property);

    double getDouble(String property);

    boolean getBoolean(String property);

    String getString(String property);

    String getString(String property, String defValue);

    Date getDate(String property);
}
