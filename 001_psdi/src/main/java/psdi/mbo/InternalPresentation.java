/*
 * Builds and holds one object's attribute definitions, keyed by attribute name, with title and
 * remarks taken from the MAXATTRIBUTE rows passed in rather than from the data dictionary. Callers
 * fill it through addAttrInfo, read it through getMboValueInfoStatic, and empty it with clear
 * before refilling.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The attribute definitions of one object in one language, as MaximoMLDD caches them: the data
 * dictionary's definitions with the title and remarks of the MAXATTRIBUTE rows read.
 */
public class InternalPresentation
{
    private MaximoMLDD mldd;
    /**
     * Keyed by upper-case attribute name, so a second row for the same attribute replaces the
     * first.
     */
    private HashMap<String, MboValueInfoStatic> attributes = new HashMap<String, MboValueInfoStatic>();

    public InternalPresentation(MaximoMLDD mldd)
    {
        this.mldd = mldd;
    }

    public void clear()
    {
        attributes.clear();
    }

    /**
     * Adds the attribute of a MAXATTRIBUTE row.
     */
    public void addAttrInfo(MboRemote attr) throws MXException, RemoteException
    {
        MboSetInfo info = MXServer.getMXServer().getMaximoDD().getMboSetInfo(attr.getString("objectname"));
        MboValueInfo dd = info == null ? null : info.getMboValueInfo(attr.getString("attributename"));
        MboValueInfoStatic s = new MboValueInfoStatic();
        // When the dictionary knows the attribute, its type, size, key and domain are copied;
        // otherwise only the upper-cased names are set and the other fields keep their defaults.
        if (dd != null)
        {
            s.objectName = dd.objectName;
            s.attributeName = dd.attributeName;
            s.columnName = dd.columnName;
            s.entityName = dd.entityName;
            s.maxType = dd.maxType;
            s.typeInt = dd.typeInt;
            s.length = dd.length;
            s.scale = dd.scale;
            s.required = dd.required;
            s.persistent = dd.persistent;
            s.key = dd.key;
            s.domainId = dd.domainId;
            s.defaultValue = dd.defaultValue;
        }
        else
        {
            s.objectName = attr.getString("objectname").toUpperCase();
            s.attributeName = attr.getString("attributename").toUpperCase();
        }
        s.title = attr.getString("title");
        s.remarks = attr.getString("remarks");
        attributes.put(s.attributeName, s);
    }

    public MboValueInfoStatic getMboValueInfoStatic(String attributeName)
    {
        // Upper-cases the argument, so lookups ignore case.
        return attributes.get(attributeName.toUpperCase());
    }
}
