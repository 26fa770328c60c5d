package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The specifications of one owner (asset, location, work order, item...).
 */
public abstract class SpecificationMboSet extends MboSet implements SpecificationMboSetRemote
{
    /** The description generated from this set's specs, null until one is. */
    private String descGenerated = null;

    public SpecificationMboSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * The class spec use-with record that owns this set, when the set is filled from one; else null.
     */
    public MboRemote getCurrentClassSpecUseWithMbo() throws MXException, RemoteException
    {
        MboRemote owner = getOwner();
        // Only an owner based on CLASSSPECUSEWITH counts; any other owner gives null.
        if (owner != null && owner.isBasedOn("CLASSSPECUSEWITH"))
            return owner;
        return null;
    }

    /**
     * An owner holds one specification of an attribute in a section: another spec of this set,
     * not deleted, with the same attribute and section is refused.
     */
    public void checkCommonSpecDuplicates(MboRemote spec) throws MXException, RemoteException
    {
        String attr = spec.getString("assetattrid");
        String section = spec.getString("section");
        MboRemote other;
        for (int i = 0; (other = getMbo(i)) != null; i++)
        {
            // The spec itself and deleted rows are skipped, so deleting one of two duplicates
            // clears the error.
            if (other == spec || other.toBeDeleted())
                continue;
            if (other.getString("assetattrid").equals(attr) && other.getString("section").equals(section))
            {
                // The first clash throws duplicateCommonSpec with the attribute id as its
                // parameter. Rows past it are not checked.
                Object[] params = { attr };
                throw new MXApplicationException("assetcatalog", "duplicateCommonSpec", params);
            }
        }
    }

    public boolean wasDescGenerated()
    {
        // An empty description still counts as generated; only null means none was generated.
        return descGenerated != null;
    }

    public void setDescGenerated(String desc)
    {
        descGenerated = desc;
    }
}
