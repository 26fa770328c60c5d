package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * An asynchronous job (a MAXASYNCJOB row): the handler class, object and where clause to run
 * it on, its parameters (MAXASYNCJOBPARAM) and who submitted it. A new job is SUBMIT.
 */
public class MaxAsyncJob extends Mbo implements MaxAsyncJobRemote
{
    public MaxAsyncJob(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    public void add() throws MXException, RemoteException
    {
        super.add();
        // The job number is the row's unique id as a string, so every job has its own number.
        setValue("jobnum", String.valueOf(getUniqueIDValue()), NOACCESSCHECK);
        setValue("userid", getUserInfo().getUserName(), NOACCESSCHECK);
        setValue("submittime", getMboServer().getDate(), NOACCESSCHECK);
        // The status goes through changeStatus, so it holds ASYNCJOBSTATUS's external default for
        // SUBMIT.
        changeStatus("SUBMIT");
    }

    public void changeStatus(String maxStatus) throws MXException, RemoteException
    {
        // Stores the domain's external default value of the internal status, not the internal
        // status itself.
        setValue("status", getTranslator().toExternalDefaultValue("ASYNCJOBSTATUS", maxStatus, this), NOACCESSCHECK);
    }
}
