package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMboRemote;
import psdi.util.MXException;

public interface WORemote extends StatefulMboRemote
{
    public boolean isApproved() throws MXException, RemoteException;

    public void ownership() throws MXException, RemoteException;

    public boolean removeWorkPlan() throws MXException, RemoteException;

    public void removeSafetyPlan() throws MXException, RemoteException;

    public void updateForMovedAsset(MboRemote movedAsset) throws MXException, RemoteException;

    public boolean promptForDowntimeReport(String status) throws MXException, RemoteException;

    public MboRemote getWoFromCombined(String wonum) throws MXException, RemoteException;

    public void changeMaxStatus(String maxStatus, Date date, String memo, long accessModifier) throws MXException, RemoteException;

    public void canEditRelatedSet(String objectName) throws MXException, RemoteException;

    public void clearSkipCopyFields() throws MXException, RemoteException;

    public void calculateDynamicJobPlan() throws MXException, RemoteException;

    public void setFromMobile(boolean fromMobile) throws MXException, RemoteException;

    public MboSetRemote pmAlertStatus(String status) throws MXException, RemoteException;
}
