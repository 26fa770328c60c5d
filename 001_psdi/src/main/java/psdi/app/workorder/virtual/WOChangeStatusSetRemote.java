/*
 * Remote interface through which a client reads and clears the ids of work orders whose status
 * change failed, and passes in report parameters and a yes or no answer.
 */
package psdi.app.workorder.virtual;

import java.rmi.RemoteException;
import java.util.ArrayList;

import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;

import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.MXException;

/**
 * The change status dialog of work orders.
 */
public interface WOChangeStatusSetRemote extends NonPersistentMboSetRemote
{
    /**
     * The ids build up over changes until clearFailedWOChangeStatusRecord is called.
     */
    public ArrayList getFailedWOChangeStatusRecord() throws MXException, RemoteException;

    public void clearFailedWOChangeStatusRecord() throws MXException, RemoteException;

    public void setReportParameterData(ReportParameterData parameterData) throws MXException, RemoteException;

    public void setPMWOCancelUserListResponse(boolean response) throws MXException, RemoteException;
}
