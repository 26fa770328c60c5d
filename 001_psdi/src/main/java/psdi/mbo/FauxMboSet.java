package psdi.mbo;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import psdi.util.MXException;

/**
 * A set that shows objects of other sets (gathered by the subclass's fetchMbos) rather than rows
 * of its own; its query-by-example values filter them in memory.
 */
public class FauxMboSet extends NonPersistentMboSet
{
    public FauxMboSet(MboRemote owner) throws RemoteException
    {
        super(((Mbo) owner).getMboServer());
        // Set up with no object name of its own.
        setup(null, owner.getUserInfo());
    }

    /**
     * The objects shown are saved by the sets they belong to, not a second time by this one.
     */
    public void saveTransaction(psdi.txn.MXTransaction txn) throws MXException, RemoteException
    {
    }

    /**
     * Takes an object out of the shown ones.
     */
    public void removeFromVector(MboRemote mbo)
    {
        // Only the list shown here changes; the object stays in its own set.
        mboVec.remove(mbo);
    }

    /**
     * The objects shown are written by the sets they belong to, not a second time by this one.
     */
    public void collectSetsToSave(List<MboSet> sets) throws RemoteException
    {
        for (Object o : mboVec)
            ((Mbo) o).getThisMboSet().collectSetsToSave(sets);
    }

    /**
     * The set's query-by-example values as a filter on objects.
     */
    public Filter getFilter()
    {
        return new Filter();
    }

    /**
     * Tells whether an object satisfies the set's query-by-example values: =value exactly,
     * else the value contained, ignoring case.
     */
    public class Filter
    {
        public boolean satisfy(MboRemote mbo) throws MXException, RemoteException
        {
            for (Map.Entry<String, String> e : qbeValues().entrySet())
            {
                // Both sides are upper-cased, so case is ignored: "=abc" matches only "ABC", and
                // "ab%" matches any value containing "AB" because percent signs are dropped.
                String actual = mbo.getString(e.getKey()).toUpperCase();
                String wanted = e.getValue().toUpperCase();
                // Every value must match; with no query-by-example values every object passes.
                if (wanted.startsWith("=") ? !actual.equals(wanted.substring(1)) : !actual.contains(wanted.replace("%", "")))
                    return false;
            }
            return true;
        }
    }
}
