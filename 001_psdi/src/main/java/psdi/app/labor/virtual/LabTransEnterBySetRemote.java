/*
 * Remote calls that turn a crew's labor-entry screen into labor and tool transactions.
 */
package psdi.app.labor.virtual;

import java.rmi.RemoteException;

import psdi.app.labor.LabTransSetRemote;
import psdi.app.tool.ToolTransSetRemote;
import psdi.app.workorder.WORemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of the set of labor entered by crew (LABTRANSENTERBY).
 */
public interface LabTransEnterBySetRemote extends NonPersistentMboSetRemote
{
    /**
     * Short form: makes its own LABTRANS and TOOLTRANS sets, fills them, then saves both.
     */
    public void saveScreen(MboSetRemote labSet, MboSetRemote toolSet, MboSetRemote assignSet, MboRemote labTransMbo)
            throws MXException, RemoteException;

    /**
     * Fills the sets passed without saving them; a non-null wo limits the rows to that work order,
     * and the screen rows are cleared afterwards.
     */
    public void saveScreen(MboSetRemote labSet, MboSetRemote toolSet, MboSetRemote assignSet, MboRemote labTransMbo, WORemote wo,
            LabTransSetRemote labTransSet, ToolTransSetRemote toolTransSet) throws MXException, RemoteException;
}
