package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * The work orders of a where clause. The set keeps the transactions of ancestor records that the
 * work order listener commits once the work orders are committed.
 */
public class WOSet extends MboSet implements WOSetRemote
{
    /**
     * Set on a set opened only to rebuild ancestor records; its work orders skip their own checks.
     */
    public boolean skipappvalidate = false;

    /**
     * Null until a transaction is stored, and null again after getUncommittedAncestorVector hands
     * it over.
     */
    private Vector uncommittedAncestors = null;

    private boolean skipRepairFacilityOnNewWOs = false;

    /** The work orders (WORKORDERID) whose history is edited (WO.editHistory), until the set is saved. */
    final java.util.Set<Long> historyEdited = new java.util.HashSet<Long>();

    public WOSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new WO(ms);
    }

    /**
     * Once saved, the work orders whose history was edited are read-only again.
     */
    public void commit() throws MXException, RemoteException
    {
        // Histories are closed only after super.commit returns. If the commit throws,
        // historyEdited keeps its ids and those work orders stay editable.
        super.commit();
        // Only rows loaded in mboVec are checked. Ids of rows that are not loaded are still
        // cleared below.
        for (Object wo : mboVec)
            if (historyEdited.contains(((WO) wo).getUniqueIDValue()))
                ((WO) wo).endEditHistory();
        historyEdited.clear();
    }

    /**
     * Keeps a transaction of ancestor records to commit after the work orders.
     */
    public void storeUncommittedAncestorVector(MXTransaction txn)
    {
        if (uncommittedAncestors == null)
            uncommittedAncestors = new Vector();
        uncommittedAncestors.add(txn);
    }

    /**
     * The kept transactions, handed over once: the set forgets them.
     */
    public Vector getUncommittedAncestorVector()
    {
        // A second call, with nothing stored in between, returns null, so callers must handle
        // null.
        Vector v = uncommittedAncestors;
        uncommittedAncestors = null;
        return v;
    }

    /**
     * New work orders of this set get no repair facility from the user's default.
     */
    public void setSkipRepairFacilityOnNewWOs(boolean skip) throws RemoteException
    {
        skipRepairFacilityOnNewWOs = skip;
    }

    /**
     * The selected work orders (all of them when none is selected) become children of the new
     * parent.
     */
    public void changeWorkOrderParent(MboRemote newParent) throws MXException, RemoteException
    {
        Vector selected = getSelection();
        // With nothing selected, rows are fetched until getMbo(i) returns null, so every row gets
        // the new parent.
        if (selected.isEmpty())
            for (int i = 0; getMbo(i) != null; i++)
                selected.add(getMbo(i));
        for (Object wo : selected)
            ((WORemote) wo).changeWorkOrderParent(newParent);
    }

    /**
     * The value list of the attribute of a row across all sites (FldWOAssetnum widens its list
     * when called from here).
     */
    public MboSetRemote getListFromAllSites(int row, String attribute) throws MXException, RemoteException
    {
        MboRemote wo = getMbo(row);
        // A row past the end gives null instead of an error.
        return wo == null ? null : wo.getList(attribute);
    }
}
