package psdi.app.compmaster;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote view of a master company, from which the companies of organizations are made.
 */
public interface CompMasterRemote extends MboRemote
{
	public abstract void setContactInfo(MboRemote cont) throws MXException, RemoteException;

	public abstract void setRemitContactInfo(MboRemote remitCont) throws MXException, RemoteException;

	/**
	 * The master's attributes to copy, chosen by copyModifiedOnly. The Vector is untyped, so
	 * callers cast its elements.
	 */
	public abstract Vector getAttributesToCopy(boolean copyModifiedOnly) throws MXException, RemoteException;
}
