package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * The class structures of a where clause. Opened from a record of another object (as the list of
 * its classification), it is a lookup for that object, which shows the specs used with it.
 */
public class ClassStructureSet extends MboSet implements ClassStructureSetRemote
{
    public ClassStructureSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new ClassStructure(ms);
    }

    /** The object this set is a lookup for, when it was named rather than owning the set. */
    private String originatingObject;

    private boolean lookup;

    public boolean isLookup() throws MXException, RemoteException
    {
        MboRemote owner = getOwner();
        // A set owned by a record of another object is a lookup even if setIsLookup was never
        // called, because && binds before ||.
        return lookup || owner != null && !(owner instanceof ClassStructureRemote);
    }

    public void setIsLookup(boolean lookup)
    {
        this.lookup = lookup;
    }

    /**
     * The object that this lookup is for, or "" when this set is no lookup.
     */
    public String getbjectNameForUseWith() throws MXException, RemoteException
    {
        if (!isLookup())
            return "";
        if (originatingObject != null)
            return originatingObject;
        // With no named object, the owner's object name is used; with no owner either, the result
        // is "".
        return getOwner() == null ? "" : getOwner().getName();
    }

    /**
     * Makes this set the class structures used with the object of the record.
     */
    public void setOriginatingObject(MboRemote mbo) throws MXException, RemoteException
    {
        setOriginatingObject(mbo == null ? null : mbo.getName());
    }

    /**
     * Makes this set the class structures used with the object (all of them when no
     * classification is used with it).
     */
    public void setOriginatingObject(String objectName) throws MXException, RemoteException
    {
        // The name is stored upper case. A null name clears it, and the where clause then becomes
        // "".
        originatingObject = objectName == null ? null : objectName.toUpperCase();
        setWhere(getUseWithSql());
        // The reset makes the new where clause apply to the rows fetched next.
        reset();
    }

    /**
     * The where clause of the class structures used with the originating object; "" when there
     * is none or no classification is used with it.
     */
    public String getUseWithSql() throws MXException, RemoteException
    {
        if (originatingObject == null || originatingObject.length() == 0)
            return "";
        SqlFormat sqf = new SqlFormat(getUserInfo(), "objectname = :1");
        sqf.setObject(1, "CLASSUSEWITH", "OBJECTNAME", originatingObject);
        MboSetRemote useWith = getMboServer().getMboSet("CLASSUSEWITH", getUserInfo());
        useWith.setWhere(sqf.format());
        // When no CLASSUSEWITH row names the object, the where clause is empty, so every class
        // structure is listed rather than none.
        boolean used = !useWith.isEmpty();
        useWith.close();
        // The same formatted condition that was just tested is reused inside the subquery.
        return used ? "classstructureid in (select classstructureid from classusewith where " + sqf.format() + ")" : "";
    }
}
