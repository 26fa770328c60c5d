package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;

public interface WOSetRemote extends MboSetRemote
{
    public void setSkipRepairFacilityOnNewWOs(boolean skip) throws RemoteException;
}
