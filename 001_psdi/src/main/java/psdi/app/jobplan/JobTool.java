package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A tool line of a job plan (JOBTOOL). Tools a crew or crew type labor line brings with it refer
 * to that line (JOBLABORREF) and follow it.
 */
public class JobTool extends JobItem implements JobToolRemote
{
    public JobTool(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * A tool brought by a labor line takes its item, quantity and hours from the line: they are
     * read-only.
     */
    public void checkReadOnly() throws MXException, RemoteException
    {
        // The flag is set both ways on every check, so a tool whose JOBLABORREF is cleared becomes
        // editable again.
        setFieldFlag(new String[] { "itemnum", "itemqty", "hours" }, READONLY, !isNull("joblaborref"));
    }
}
