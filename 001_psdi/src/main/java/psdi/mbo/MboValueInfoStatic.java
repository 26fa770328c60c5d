/*
 * Holds one attribute definition in package-private fields that same-package code fills:
 * MboValueInfo's constructor sets the names and setMaxType sets maxType with typeInt. Clients only
 * read the fields, through the getters.
 */
package psdi.mbo;

import java.io.Serializable;

import psdi.util.MaxType;

/**
 * The definition of an attribute (a MAXATTRIBUTE row) as clients see it.
 */
public class MboValueInfoStatic implements Serializable
{
    String objectName;
    String attributeName;
    /**
     * MboValueInfo's constructor starts this equal to the attribute name; getEntityColumnName
     * returns it.
     */
    String columnName;
    String entityName;
    String maxType;
    /**
     * The numeric form of maxType. isNumeric tests this number, not the name, so both must be set
     * together, as setMaxType does.
     */
    int typeInt;
    int length;
    int scale;
    boolean required;
    boolean persistent;
    boolean key;
    int keySeq;
    boolean userdefined;
    boolean mlInUse;
    boolean esigEnabled;
    boolean eauditEnabled;
    String defaultValue;
    String domainId;
    String className;
    String sameAsObject;
    String sameAsAttribute;
    String title;
    String remarks;
    String searchType;
    String autoKeyName;

    public String getObjectName()
    {
        return objectName;
    }

    public String getAttributeName()
    {
        return attributeName;
    }

    /**
     * The attribute's column in its object's table or view.
     */
    public String getEntityColumnName()
    {
        return columnName;
    }

    public String getEntityName()
    {
        return entityName;
    }

    public String getMaxType()
    {
        return maxType;
    }

    public int getTypeAsInt()
    {
        return typeInt;
    }

    public boolean isNumeric()
    {
        return MaxType.isNumeric(typeInt);
    }

    public int getLength()
    {
        return length;
    }

    /**
     * The length; with display, the displayed width (at least 1).
     */
    public int getLength(boolean display)
    {
        // Length 0 with display gives 1; length 20 gives 20 either way.
        return display ? Math.max(length, 1) : length;
    }

    public int getScale()
    {
        return scale;
    }

    public boolean isRequired()
    {
        return required;
    }

    public boolean isPersistent()
    {
        return persistent;
    }

    public boolean isKey()
    {
        return key;
    }

    public boolean isUserdefined()
    {
        return userdefined;
    }

    public boolean isMLInUse()
    {
        return mlInUse;
    }

    public boolean isESigEnabled()
    {
        return esigEnabled;
    }

    public boolean isEAuditEnabled()
    {
        return eauditEnabled;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public String getDomainId()
    {
        return domainId;
    }

    public String getSameAsObject()
    {
        return sameAsObject;
    }

    public String getSameAsAttribute()
    {
        return sameAsAttribute;
    }

    public String getTitle()
    {
        // Falls back to the attribute name when no title was set, so it is null only when the
        // attribute name is null too.
        return title == null ? attributeName : title;
    }

    public String getRemarks()
    {
        return remarks;
    }

    public String getSearchType()
    {
        return searchType;
    }
}
