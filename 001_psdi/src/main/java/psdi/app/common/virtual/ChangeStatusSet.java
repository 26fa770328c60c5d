package psdi.app.common.virtual;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 * The change status dialog of an object: its one row holds the new status; execute changes the
 * status of the record that owns the dialog, or of each record selected in the owner's list, each
 * on a copy of its own that is saved at once.
 */
public abstract class ChangeStatusSet extends NonPersistentMboSet
{
    /**
     * The signature option a user needs to change the status.
     */
    protected String changeStatusButtonSigOption = "STATUS";

    public ChangeStatusSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * A set holding a fresh copy of the record.
     */
    protected abstract MboSetRemote getMboIntoSet(MboRemote mbo) throws MXException, RemoteException;

    /**
     * Changes the record's status to the one the dialog row holds.
     */
    protected abstract void changeMboStatus(MboRemote mbo, MboRemote param) throws MXException, RemoteException;

    /**
     * Each record is changed and saved in a set of its own. A failure throws out of the loop, and
     * the records saved before it stay saved. A record with no copy is skipped.
     */
    protected void changeStatusOnEnumeration(Enumeration enumit, Mbo param) throws MXException, RemoteException
    {
        while (enumit.hasMoreElements())
        {
            MboSetRemote changeSet = getMboIntoSet((MboRemote) enumit.nextElement());
            MboRemote changeMbo = changeSet.getMbo(0);
            if (changeMbo == null)
                continue;
            changeMboStatus(changeMbo, param);
            changeSet.save();
        }
    }

    protected void changeStatusOnSet(MboSetRemote csSet, Mbo param) throws MXException, RemoteException
    {
        // The whole set is read before any status is changed or saved.
        Vector records = new Vector();
        for (int i = 0; csSet.getMbo(i) != null; i++)
            records.add(csSet.getMbo(i));
        changeStatusOnEnumeration(records.elements(), param);
    }

    /**
     * Changes the status of the selected records of the owner's list, else of the owner.
     */
    public void execute() throws MXException, RemoteException
    {
        // The dialog's one row holds the new status. Without it, or without an owner, nothing
        // happens.
        Mbo param = (Mbo) getMbo(0);
        MboRemote owner = getOwner();
        if (param == null || owner == null)
            return;
        // A selection in the owner's list wins; the owner itself is changed only when nothing is
        // selected.
        Vector selection = owner.getThisMboSet().getSelection();
        if (selection != null && !selection.isEmpty())
            changeStatusOnEnumeration(selection.elements(), param);
        else
        {
            // The owner takes the same path, changed on a copy in a set of its own.
            Vector one = new Vector();
            one.add(owner);
            changeStatusOnEnumeration(one.elements(), param);
        }
    }
}
