package psdi.webclient.beans.solution;

import java.rmi.RemoteException;

import psdi.app.solution.SolutionRemote;
import psdi.util.MXException;
import psdi.webclient.beans.common.StatefulAppBean;

/**
 * The bean of the Solutions app.
 */
public class SolutionAppBean extends StatefulAppBean
{
    /**
     * Create Service Request: the solution saved first when new or changed (a save refused leaves
     * no request to be saved with it later), then a resolved service request of it (Solution.newSR).
     */
    public int NEWSR() throws MXException, RemoteException
    {
        if (getMbo() == null)
            return EVENT_HANDLED;
        // When save throws, newSR is never reached.
        if (toBeSaved())
            save();
        ((SolutionRemote) getMbo()).newSR();
        return EVENT_HANDLED;
    }
}
