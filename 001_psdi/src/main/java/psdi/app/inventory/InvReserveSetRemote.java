/*
 * Remote interface of a set of reservations, with calls to add a work order reservation from a wpm
 * record with request and required dates, update a reservation from one, and delete the work order
 * reservations.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface InvReserveSetRemote extends MboSetRemote
{
	public abstract InvReserveRemote addWorkOrderReservation(MboRemote wpm, boolean createInit, Date requestDate, Date requiredDate) throws MXException, RemoteException;

	public abstract void deleteWorkOrderReservations() throws MXException, RemoteException;

	public abstract void updateWpmReservation(MboRemote reservation, MboRemote wpm, boolean createInit, Date requiredDate) throws MXException, RemoteException;
}
