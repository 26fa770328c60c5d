package psdi.app.assetcatalog;

import java.rmi.RemoteException;
import java.util.Hashtable;

import psdi.app.asset.Asset;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

public class AssetCatalogService extends AppService implements AssetCatalogServiceRemote
{
    /** Internal data types of asset attributes, keyed by attribute, org and site. */
    private Hashtable<String, String> assetAttrHash = new Hashtable<String, String>();

    public AssetCatalogService() throws RemoteException
    {
        super();
    }

    public AssetCatalogService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }

    /**
     * This is the cache key. Attribute SIZE in org ORG1 with a null site gives "SIZE/ORG1/null",
     * because string concatenation writes null as "null".
     */
    private static String attrKey(String assetAttrId, String orgID, String siteID)
    {
        return assetAttrId + "/" + orgID + "/" + siteID;
    }

    /**
     * The cached internal data type of an asset attribute in an org and site, or null.
     */
    public String getAttributeInternalType(String assetAttrId, String orgID, String siteID) throws MXException, RemoteException
    {
        // Only the cache is read and nothing is queried, so a miss gives null until
        // setAttributeInternalTye stores a type.
        return assetAttrHash.get(attrKey(assetAttrId, orgID, siteID));
    }

    public void setAttributeInternalTye(String assetAttrId, String orgID, String siteID, String internalType) throws MXException, RemoteException
    {
        // A null type is not stored, since Hashtable refuses null values; the key simply stays
        // uncached.
        if (internalType != null)
            assetAttrHash.put(attrKey(assetAttrId, orgID, siteID), internalType);
    }

    public void clearAssetAttrHash() throws MXException, RemoteException
    {
        // This drops every cached type, for all attributes, orgs and sites.
        assetAttrHash.clear();
    }

    /**
     * The class structure whose hierarchy path is the given one, or null.
     */
    public MboRemote getClassStructureFromPath(UserInfo userInfo, String hierarchyPath) throws MXException, RemoteException
    {
        // Only the hierarchy path is matched, across all orgs and sites. When several rows match,
        // the first one is returned.
        MboSetRemote classSet = getMXServer().getMboSet("CLASSSTRUCTURE", userInfo);
        SqlFormat sqf = new SqlFormat(userInfo, "hierarchypath = :1");
        sqf.setObject(1, "CLASSSTRUCTURE", "HIERARCHYPATH", hierarchyPath);
        classSet.setWhere(sqf.format());
        return classSet.getMbo(0);
    }

    /**
     * The class structure of the unique id (CLASSSTRUCTUREUID), or null.
     */
    public MboRemote getClassStructure(UserInfo userInfo, String classStructureUid) throws MXException, RemoteException
    {
        // A null or blank id gives null without a query. Any other text must parse as a long, or
        // Long.parseLong throws NumberFormatException.
        if (classStructureUid == null || classStructureUid.trim().length() == 0)
            return null;
        return getMXServer().getMboSet("CLASSSTRUCTURE", userInfo).getMboForUniqueId(Long.parseLong(classStructureUid.trim()));
    }

    /**
     * The class structure of the hierarchy path in the given organization and site (none: a class
     * structure of the organization that no site holds), or null.
     */
    public MboRemote getClassStructureFromPath(UserInfo userInfo, String hierarchyPath, String orgid, String siteid) throws MXException, RemoteException
    {
        MboSetRemote classSet = getMXServer().getMboSet("CLASSSTRUCTURE", userInfo);
        // A null site asks for rows whose SITEID is null, not for any site. So org-level
        // structures are found only in that case.
        SqlFormat sqf = new SqlFormat(userInfo, siteid == null ? "hierarchypath = :1 and orgid = :2 and siteid is null" : "hierarchypath = :1 and orgid = :2 and siteid = :3");
        sqf.setObject(1, "CLASSSTRUCTURE", "HIERARCHYPATH", hierarchyPath);
        sqf.setObject(2, "CLASSSTRUCTURE", "ORGID", orgid);
        // Parameter 3 exists only in the form of the where clause that has a site.
        if (siteid != null)
            sqf.setObject(3, "CLASSSTRUCTURE", "SITEID", siteid);
        classSet.setWhere(sqf.format());
        return classSet.getMbo(0);
    }

    /**
     * The class structure attributes (MAXATTRIBUTE rows the same as CLASSSTRUCTURE.CLASSSTRUCTUREID)
     * of the objects that a classification can be used with, of persistent objects only if asked.
     */
    public MboSetRemote getUseWithDomainObjects(UserInfo userInfo, boolean persistentObjectsOnly) throws MXException, RemoteException
    {
        MboSetRemote maxAttSet = getMXServer().getMboSet("MAXATTRIBUTE", userInfo);
        // Attributes of these four objects are left out even though they are the same as
        // CLASSSTRUCTUREID.
        String where = "sameasobject = 'CLASSSTRUCTURE' and sameasattribute = 'CLASSSTRUCTUREID'"
                + " and objectname not in ('CITEMPLATE', 'RELATIONRULES', 'ASSETFEATURE', 'RELATIONRULESEXT')";
        if (persistentObjectsOnly)
            where += " and persistent = 1 and objectname in (select b.objectname from maxobject b where b.persistent = 1)";
        maxAttSet.setWhere(where);
        // The set is returned open with only its where clause set; the caller owns it.
        return maxAttSet;
    }

    /**
     * The use-with record of a class spec for an object, or null.
     */
    public MboRemote getClassSpecUseWith(MboRemote classSpec, String objectName) throws MXException, RemoteException
    {
        SqlFormat sqf = new SqlFormat(classSpec.getUserInfo(), "classspecid = :1 and objectname = :2");
        sqf.setLong(1, classSpec.getLong("classspecid"));
        sqf.setObject(2, "CLASSSPECUSEWITH", "OBJECTNAME", objectName);
        // The relationship name includes the object name, so each object gets its own named set on
        // the spec.
        return classSpec.getMboSet("$_getClassSpecUseWith" + objectName, "CLASSSPECUSEWITH", sqf.format()).getMbo(0);
    }

    /**
     * Whether the description of an object's records is generated from its classification: so for
     * the objects a classification is used with that have a description.
     */
    public boolean toGenerateDescForThisObject(String objectName) throws MXException, RemoteException
    {
        // This runs as the system user, so the answer does not depend on the caller's rights. The
        // set is closed before returning.
        MboSetRemote maxAttSet = getMXServer().getMboSet("MAXATTRIBUTE", getMXServer().getSystemUserInfo());
        // True only when the object has a DESCRIPTION attribute and also has some attribute that
        // is the same as a CLASSSTRUCTURE attribute.
        SqlFormat sqf = new SqlFormat(getMXServer().getSystemUserInfo(), "objectname = :1 and attributename = 'DESCRIPTION'"
                + " and objectname in (select a.objectname from maxattribute a where a.sameasobject = 'CLASSSTRUCTURE')");
        sqf.setObject(1, "MAXOBJECT", "OBJECTNAME", objectName);
        maxAttSet.setWhere(sqf.format());
        boolean generate = !maxAttSet.isEmpty();
        maxAttSet.close();
        return generate;
    }

    /**
     * What stands between the parts of a generated description: between the classes of a
     * hierarchy, or between the specifications.
     */
    public String getDescDelimiter(boolean forClassHierarchy) throws MXException, RemoteException
    {
        // For example, classes A and B give "A/B", and specs X and Y give "X, Y".
        return forClassHierarchy ? "/" : ", ";
    }

    /**
     * Gives a new asset the specifications of its item: one asset spec for each spec of the item.
     */
    public void generateSpecSet(Asset asset, String itemnum) throws MXException, RemoteException
    {
        // The item is looked up in the asset's own item set, so the same item number in another
        // item set is not used.
        SqlFormat sqf = new SqlFormat(asset, "itemnum = :1 and itemsetid = :2");
        sqf.setObject(1, "ITEM", "ITEMNUM", itemnum);
        sqf.setObject(2, "ITEM", "ITEMSETID", asset.getString("itemsetid"));
        MboSetRemote itemSpecs = asset.getMboSet("$_itemspecs", "ITEMSPEC", sqf.format());
        MboSetRemote assetSpecs = asset.getMboSet("ASSETSPECCLASS");
        MboRemote itemSpec;
        // The loop stops when getMbo returns null past the last row; an item with no specs adds
        // nothing.
        for (int i = 0; (itemSpec = itemSpecs.getMbo(i)) != null; i++)
        {
            MboRemote assetSpec = assetSpecs.add(11L);
            assetSpec.setValue("assetnum", asset.getString("assetnum"), 11L);
            assetSpec.setValue("siteid", asset.getString("siteid"), 11L);
            // Each asset spec keeps the class of its item spec, not the class of the asset.
            assetSpec.setValue("classstructureid", itemSpec.getString("classstructureid"), 11L);
            assetSpec.setValue("assetattrid", itemSpec.getString("assetattrid"), 11L);
            assetSpec.setValue("section", itemSpec.getString("section"), 11L);
            assetSpec.setValue("alnvalue", itemSpec.getString("alnvalue"), 11L);
            assetSpec.setValue("numvalue", itemSpec.getString("numvalue"), 11L);
            assetSpec.setValue("measureunitid", itemSpec.getString("measureunitid"), 11L);
        }
    }

    /**
     * The description of a record of the given class from its specs: the class's generated
     * description, then the description of each spec, joined by the delimiter; null when the
     * class generates no description.
     */
    public String generateDescription(ClassStructureRemote classStructure, SpecificationMboSet specSet) throws MXException, RemoteException
    {
        String classDesc = classStructure.genClassstructureDesc();
        // When the class generates no description, the specs are not read at all.
        if (classDesc == null)
            return null;
        String delimiter = getDescDelimiter(false);
        StringBuffer desc = new StringBuffer(classDesc);
        MboRemote spec;
        for (int i = 0; (spec = specSet.getMbo(i)) != null; i++)
        {
            // Deleted specs and specs with no description are left out, so no empty part or
            // doubled delimiter appears. Every live row must be a SpecificationMbo for the cast to
            // hold.
            String specDesc = spec.toBeDeleted() ? null : ((SpecificationMbo) spec).generateDesc();
            if (specDesc == null || specDesc.equals(""))
                continue;
            // No delimiter goes before the first part. An empty class description with specs "10
            // MM" and "RED" gives "10 MM, RED"; class "PUMP" gives "PUMP, 10 MM, RED".
            if (desc.length() > 0)
                desc.append(delimiter);
            desc.append(specDesc);
        }
        return desc.toString();
    }

    /**
     * The name of the object whose table holds the record (a line of a view object is named by
     * its base table), so that its line number is that name plus "num".
     */
    public String getCorrectObjectName(MboRemote mbo) throws MXException, RemoteException
    {
        String entity = mbo.getThisMboSet().getMboSetInfo().getEntityName();
        // A null or empty entity name falls back to the record's object name. Otherwise the entity
        // is upper-cased, so workorder gives WORKORDER.
        return entity == null || entity.equals("") ? mbo.getName() : entity.toUpperCase();
    }

    /**
     * Gives a new record the specifications of its source (a template): each row of the source's
     * OBJECTSPECCLASS set is copied into the new record's, keyed by the new record's keyAttribute.
     */
    public void generateSpecSet(MboRemote newMbo, String keyAttribute, MboRemote sourceMbo) throws MXException, RemoteException
    {
        // Relationship names are built from the object names, so ASSET gives ASSETSPECCLASS. Both
        // objects need such a relationship.
        MboSetRemote sourceSpecs = sourceMbo.getMboSet(sourceMbo.getName() + "SPECCLASS");
        MboSetRemote newSpecs = newMbo.getMboSet(newMbo.getName() + "SPECCLASS");
        MboRemote sourceSpec;
        for (int i = 0; (sourceSpec = sourceSpecs.getMbo(i)) != null; i++)
        {
            MboRemote spec = newSpecs.add(11L);
            // The key and the class come from the new record, so the copies belong to it and not
            // to the source.
            spec.setValue(keyAttribute, newMbo.getString(keyAttribute), 11L);
            spec.setValue("classstructureid", newMbo.getString("classstructureid"), 11L);
            spec.setValue("assetattrid", sourceSpec.getString("assetattrid"), 11L);
            spec.setValue("section", sourceSpec.getString("section"), 11L);
            spec.setValue("alnvalue", sourceSpec.getString("alnvalue"), 11L);
            spec.setValue("numvalue", sourceSpec.getString("numvalue"), 11L);
            spec.setValue("measureunitid", sourceSpec.getString("measureunitid"), 11L);
        }
    }
}
