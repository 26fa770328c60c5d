package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote view of a purchase order line.
 */
public interface POLineRemote extends MboRemote
{
	/**
	 * True when the line has any receipt: service receipts for a service line, material receipts
	 * otherwise.
	 */
	public abstract boolean doPOLineReceiptsExist() throws MXException, RemoteException;

	/**
	 * True for a SERVICE or STDSERVICE line.
	 */
	public abstract boolean isServiceType() throws MXException, RemoteException;

	public abstract boolean isInspectionRequired() throws MXException, RemoteException;

	/**
	 * Sets RECEIPTSCOMPLETE when what was received covers what was ordered.
	 */
	public abstract void receiptComplete() throws MXException, RemoteException;
}
