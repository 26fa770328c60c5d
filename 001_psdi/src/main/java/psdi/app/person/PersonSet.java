/*
 * Server-side set of person records; the framework calls getMboInstance for each row it loads or
 * adds, so every member of the set is a Person bound to it.
 */
package psdi.app.person;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

import psdi.util.MXException;

/**
 * The persons (PERSON rows).
 */
public class PersonSet extends MboSet implements PersonSetRemote
{
    public PersonSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new Person(ms);
    }
}
