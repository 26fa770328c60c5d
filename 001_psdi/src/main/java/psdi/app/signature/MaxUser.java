package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A user (a MAXUSER row): the login of a person.
 */
public class MaxUser extends Mbo implements MaxUserRemote
{
    /**
     * Set while the user is being deleted: the records the user owns (queries, ...) leave their
     * related rows to the user's deletion.
     */
    public boolean deleteThisUser = false;

    public MaxUser(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    public boolean isDeleted() throws MXException, RemoteException
    {
        // The status is translated to its internal value first, so any external value mapped to
        // DELETED counts.
        return getTranslator().toInternalString("MAXUSERSTATUS", getString("status"), this).equals("DELETED");
    }

    /**
     * Adds the person with the user's name; copyUser also gives it the user's login id as its
     * display name.
     */
    public MboRemote createPersonMbo(String personId, MboSetRemote personSet, boolean copyUser) throws MXException, RemoteException
    {
        // NOACCESSCHECK lets the person be added and filled in whatever the user's rights on
        // person fields.
        MboRemote person = personSet.add(NOACCESSCHECK);
        person.setValue("personid", personId, NOACCESSCHECK);
        person.setValue("displayname", copyUser ? getString("loginid") : personId, NOACCESSCHECK);
        // The status is the default external value of the internal ACTIVE.
        person.setValue("status", getTranslator().toExternalDefaultValue("PERSONSTATUS", "ACTIVE", person), NOACCESSCHECK);
        return person;
    }

    public void delete(long accessModifier) throws MXException, RemoteException
    {
        // Set before the superclass delete so rules that run during it can see the user is being
        // deleted.
        deleteThisUser = true;
        super.delete(accessModifier);
    }
}
