package psdi.util.logging;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.util.MXException;

/**
 * The logging root folder setting (mxe.logging.rootfolder): the folder log files go to when an
 * appender names none; its value is kept in subfolder when set.
 */
public class FldDefltFolder extends MboValueAdapter
{
    /**
     * Until the setting has a value, log files go to the working directory of the JVM (user.dir).
     */
    public static String subfolder = System.getProperty("user.dir");

    public FldDefltFolder(MboValue mbv)
    {
        super(mbv);
    }

    public void action() throws MXException, RemoteException
    {
        // A null setting leaves the folder as it was, and does not reset it to user.dir.
        if (!getMboValue().isNull())
            subfolder = getMboValue().getString();
    }
}
