/*
 * Server-side set of person group records; getMboInstance is the hook the framework uses to build
 * each row, so every member is a PersonGroup bound to this set.
 */
package psdi.app.persongroup;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

import psdi.util.MXException;

/**
 * The person groups (PERSONGROUP rows).
 */
public class PersonGroupSet extends MboSet
{
    public PersonGroupSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new PersonGroup(ms);
    }
}
