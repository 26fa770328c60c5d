/*
 * Makes each row of a cron task definition set a CrontaskDef object, a row type that adds no
 * behavior beyond Mbo.
 */
package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

import psdi.util.MXException;

/**
 * The cron task definitions (the class MAXOBJECT names for CRONTASKDEF).
 */
public class CrontaskDefSet extends MboSet implements CrontaskDefSetRemote
{
    public CrontaskDefSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new CrontaskDef(ms);
    }
}
