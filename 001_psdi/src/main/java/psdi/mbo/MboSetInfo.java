package psdi.mbo;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import psdi.server.MXServer;

/**
 * The definition of an object (a MAXOBJECT row): its set class, the entity holding its rows,
 * its attributes and the relationships that start from it.
 */
public class MboSetInfo implements Serializable
{
    String objectName;
    String className;
    String description;
    Entity entity;
    boolean persistent = true;
    boolean view = false;
    boolean mainObject = false;
    int siteOrgType = 0;
    String extendsObject;
    String serviceName;
    String uniqueIdName;
    String langTableName;
    boolean languageTable = false;
    /**
     * Both maps keep insertion order, so getAttributes and getMboValuesInfo iterate in the order
     * attributes were added.
     */
    LinkedHashMap<String, MboValueInfo> attributes = new LinkedHashMap<String, MboValueInfo>();
    LinkedHashMap<String, RelationInfo> relations = new LinkedHashMap<String, RelationInfo>();

    /**
     * Only the name is set here. Every other field is package-private and starts at its declared
     * default: persistent, not a view, not a main object.
     */
    MboSetInfo(String objectName)
    {
        this.objectName = objectName;
    }

    public String getName()
    {
        return objectName;
    }

    public String getObjectName()
    {
        return objectName;
    }

    /**
     * The class of the object's sets (MAXOBJECT.CLASSNAME), or null for the plain MboSet.
     */
    public String getClassName()
    {
        return className;
    }

    /**
     * The service that serves the object's sets (MAXOBJECT.SERVICENAME), or null.
     */
    public String getServiceName()
    {
        return serviceName;
    }

    public String getDescription()
    {
        return description;
    }

    public Entity getEntity()
    {
        return entity;
    }

    public String getEntityName()
    {
        // Null when the object has no entity.
        return entity == null ? null : entity.getEntityName();
    }

    public boolean isPersistent()
    {
        return persistent;
    }

    public boolean isView()
    {
        return view;
    }

    public boolean isMainObject()
    {
        return mainObject;
    }

    /**
     * The site/org type: MboConstants.SYSTEM, SITE, ORG, ITEMSET or COMPANYSET.
     */
    public int getSiteOrgType()
    {
        return siteOrgType;
    }

    public String getExtendsObject()
    {
        return extendsObject;
    }

    /**
     * The definition of the object this one extends, or null.
     */
    public MboSetInfo getBaseMboInfo()
    {
        if (extendsObject == null)
            return null;
        // The dictionary is looked up again on every call; nothing is cached here.
        return MXServer.getMXServer().getMaximoDD().getMboSetInfo(extendsObject);
    }

    /**
     * The unique id attribute (MAXTABLE.UNIQUECOLUMNNAME), or null.
     */
    public String getUniqueIDName()
    {
        return uniqueIdName;
    }

    public boolean isLanguageTable()
    {
        return languageTable;
    }

    /**
     * The language tables of the object, by table name.
     */
    public HashMap getLangTableNames()
    {
        // Holds at most one entry and is empty without a language table. Its key is null when the
        // object has no entity.
        HashMap<String, String> m = new HashMap<String, String>();
        if (langTableName != null)
            m.put(getEntityName(), langTableName);
        return m;
    }

    public MboValueInfo getMboValueInfo(String attributeName)
    {
        // The name is upper-cased before lookup, so keys must be stored in upper case for a match;
        // a null name gives null.
        return attributeName == null ? null : attributes.get(attributeName.toUpperCase());
    }

    public MboValueInfo getAttribute(String attributeName)
    {
        return getMboValueInfo(attributeName);
    }

    public Iterator<MboValueInfo> getAttributes()
    {
        return attributes.values().iterator();
    }

    public Map<String, MboValueInfo> getAttributeDetails()
    {
        // This is the live map, not a copy, so changes to it change this definition.
        return attributes;
    }

    /**
     * The key attributes (MAXATTRIBUTE.PRIMARYKEYCOLSEQ set), in sequence.
     */
    public String[] getKeyAttributes()
    {
        // Sorted by keySeq with a stable sort, so ties keep insertion order. For example, A (seq
        // 2) and B (seq 1) give {B, A}; with no key attributes the array is empty.
        return attributes.values().stream().filter(MboValueInfo::isKey).sorted(Comparator.comparingInt(
            (MboValueInfo mvi) -> mvi.keySeq)).map(MboValueInfo::getAttributeName).toArray(String[]::new);
    }

    /**
     * The relationship of the name from this object, else from the object it extends (a child
     * work order has a work order's relationships), or null.
     */
    public RelationInfo getRelationInfo(String name)
    {
        RelationInfo ri = name == null ? null : relations.get(name.toUpperCase());
        // A relationship defined here hides one of the same name in the base, and the lookup
        // repeats up the chain of extended objects. Each level calls getBaseMboInfo twice, so the
        // dictionary is looked up twice per level.
        return ri != null || getBaseMboInfo() == null ? ri : getBaseMboInfo().getRelationInfo(name);
    }

    public Iterator<RelationInfo> getRelationsInfo()
    {
        return relations.values().iterator();
    }

    public String toString()
    {
        return objectName;
    }

    public java.util.Enumeration<MboValueInfo> getMboValuesInfo()
    {
        return java.util.Collections.enumeration(attributes.values());
    }

    /**
     * True when the object's extended attributes live in a view of their own (they do not).
     */
    public boolean hasExtendedAttrs()
    {
        return false;
    }

    public String getExtendedViewName()
    {
        // Always null, in line with hasExtendedAttrs returning false.
        return null;
    }

    /**
     * The most rows a set of the object fetches (mxe.db.fetchStopLimit, 0 for no limit).
     */
    public int getFetchStopLimit()
    {
        try
        {
            // The property is read on every call. A value that is not a number gives 0, meaning no
            // limit; negative values are returned unchanged.
            return Integer.parseInt(MXServer.getMXServer().getProperty("mxe.db.fetchStopLimit", "0"));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
