/*
 * Makes each row of an asynchronous job set a MaxAsyncJob, so each added job gets its number,
 * submitter, submit time and SUBMIT status.
 */
package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;

import psdi.util.MXException;

/**
 * The asynchronous jobs (MAXASYNCJOB rows).
 */
public class MaxAsyncJobSet extends MboSet
{
    public MaxAsyncJobSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new MaxAsyncJob(ms);
    }
}
