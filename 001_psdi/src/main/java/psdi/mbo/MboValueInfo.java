package psdi.mbo;

import java.rmi.RemoteException;

import psdi.server.MXServer;
import psdi.util.MXFormat;

/**
 * The definition of an attribute, from MAXATTRIBUTE: its type, length, field class (CLASSNAME)
 * and domain.
 */
public class MboValueInfo extends MboValueInfoStatic
{
    /**
     * Built by the data dictionary from a MAXATTRIBUTE row.
     */
    MboValueInfo(String objectName, String attributeName)
    {
        this.objectName = objectName;
        this.attributeName = attributeName;
        // The column name starts out equal to the attribute name.
        this.columnName = attributeName;
    }

    void setMaxType(String type)
    {
        // A missing type is taken as ALN. The name is upper-cased before lookup, and a negative
        // lookup result is clamped to 0.
        maxType = type == null ? "ALN" : type.toUpperCase();
        typeInt = Math.max(0, MXFormat.getMaxTypeAsInt(maxType));
    }

    /**
     * The attribute name.
     */
    public String getName()
    {
        return attributeName;
    }

    public String getClassName()
    {
        return className;
    }

    public String getAutoKeyName()
    {
        return autoKeyName;
    }

    /**
     * The type number of a MAXTYPE name (see MaxType).
     */
    public static int getTypeAsInt(String maxType)
    {
        // Unlike setMaxType, this does not upper-case the name or clamp the result.
        return MXFormat.getMaxTypeAsInt(maxType);
    }

    /**
     * The attribute's domain, or null.
     */
    public DomainInfo getDomainInfo()
    {
        if (domainId == null)
            return null;
        // Looked up in the data dictionary on every call; the domain is not held here.
        return MXServer.getMXServer().getMaximoDD().getDomainInfo(domainId);
    }

    public String toString()
    {
        return objectName + "." + attributeName;
    }
}
