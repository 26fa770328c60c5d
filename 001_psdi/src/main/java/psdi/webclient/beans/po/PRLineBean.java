/*
 * Drives a dialog that lists purchase requisition lines and copies the selected ones into a
 * purchase order. Every step branches on whether the application is on its list tab. There the app
 * bean's first record is the reference PO, lines come from getPRLinesForResultPO, and execute
 * copies them to a new PO. Otherwise the parent bean's PO is used, lines come from
 * getPRLinesForPO, and they are copied into that PO, which is then saved.
 */
package psdi.webclient.beans.po;

import java.rmi.RemoteException;

import psdi.app.po.PORemote;
import psdi.app.pr.PRServiceRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

public class PRLineBean extends DataBean
{
    public void initialize() throws MXException, RemoteException
    {
        // On the list tab, the reference record is checked for the COPYPRLNPO signature option
        // before default initialization.
        if(super.app.onListTab())
        {
            MboRemote refMbo = super.app.getAppBean().getMbo(0);
            if(refMbo != null)
                refMbo.sigOptionAccessAuthorized("COPYPRLNPO");
        }
        super.initialize();
    }

    public MboSetRemote getMboSetRemote()
        throws MXException, RemoteException
    {
        MboSetRemote prlineSet = null;
        MXSession s = getMXSession();
        PRServiceRemote prService = (PRServiceRemote)s.lookup("PR");

        if(super.app.onListTab())
            prlineSet = prService.getPRLinesForResultPO(super.app.getAppBean().getMbo(0));
        else
            prlineSet = prService.getPRLinesForPO(super.parent.getMbo());
        return prlineSet;
    }

    public int execute()
        throws MXException, RemoteException
    {
        if(super.app.onListTab())
        {
            PORemote mbo = (PORemote)super.app.getAppBean().getMbo(0);
            mbo.copyPRToNewPO(getMboSet());
            MboSetRemote thisMboSet = mbo.getThisMboSet();
            // Saving the new PO's own set lets its warnings be collected and shown right after.
            thisMboSet.save();
            super.clientSession.addMXWarnings(thisMboSet.getWarnings());
            super.clientSession.handleMXWarnings(false);
        } else
        {
            PORemote mbo = (PORemote)super.parent.getMbo();
            mbo.copyPRToCurrentPO(getMboSet());
            super.parent.save();
        }
        return EVENT_CONTINUE;
    }

    public int cancelDialog()
        throws MXException, RemoteException
    {
        WebClientEvent curEvent = super.clientSession.getCurrentEvent();
        if(super.parent != null && curEvent != null)
        {
            // Cancelling requeues the current event and resets the app's main set before the
            // default cancel runs.
            super.clientSession.queueEvent(curEvent);
            super.app.getDataBean().getMboSet().reset();
        }
        return super.cancelDialog();
    }
}
