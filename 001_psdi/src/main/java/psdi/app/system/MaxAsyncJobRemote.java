package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * An asynchronous job (a MAXASYNCJOB row).
 */
public interface MaxAsyncJobRemote extends MboRemote
{
    /**
     * Sets the job's status to the value of the internal status (domain ASYNCJOBSTATUS).
     */
    public void changeStatus(String maxStatus) throws MXException, RemoteException;
}
