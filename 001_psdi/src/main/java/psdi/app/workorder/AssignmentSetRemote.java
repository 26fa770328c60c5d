/*
 * Remote interface of a work order's assignment set. Callers give unassigned assignments a labor
 * craft rate or crew, move every assignment through started, interrupted or complete, and select
 * assignments on given work orders.
 */
package psdi.app.workorder;

import com.ibm.tivoli.maximo.amcrew.app.AMCrewRemote;

import java.rmi.RemoteException;

import psdi.app.labor.LaborCraftRateRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface AssignmentSetRemote extends MboSetRemote
{
    public void assignLabor(LaborCraftRateRemote laborCraftRate, String selectedday) throws MXException, RemoteException;

    public void assignCrew(AMCrewRemote crew, String selectedday) throws MXException, RemoteException;

    public void startAssignment() throws MXException, RemoteException;

    public void interruptAssignment() throws MXException, RemoteException;

    public void finishAssignment() throws MXException, RemoteException;

    /**
     * Work order ids arrive as one comma-separated string here, unlike the crew variant's long
     * array.
     */
    public void assignmentsForLaborCodeAndWorkOrder(String laborCode, String workOrderIds) throws MXException, RemoteException;

    public void assignmentsForCrewAndWorkOrder(String crew, long[] workOrderIds) throws MXException, RemoteException;
}
