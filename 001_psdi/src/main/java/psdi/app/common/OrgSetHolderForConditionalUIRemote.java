package psdi.app.common;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Holds the organizations a conditional UI expression is evaluated for.
 */
public interface OrgSetHolderForConditionalUIRemote extends MboRemote
{
    /**
     * The organizations the conditional UI expression is evaluated for.
     */
    public void setOrgSet(MboSetRemote orgSet) throws MXException, RemoteException;

    public MboSetRemote getOrgSet() throws MXException, RemoteException;
}
