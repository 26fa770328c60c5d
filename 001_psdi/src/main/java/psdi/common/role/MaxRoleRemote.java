package psdi.common.role;

import java.rmi.RemoteException;

import psdi.app.person.PersonSetRemote;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote interface of the MaxRole Mbo
 * 
 */

public interface MaxRoleRemote extends MboRemote

{	
	/**
	 * Resolves this role to the persons it specifies for the given mbo.
	 * @throws RemoteException 
	 * @throws MXException 
	 */

	public abstract PersonSetRemote resolveRole(MboRemote mbo)
			throws MXException, java.rmi.RemoteException;

	/**
	 * Same as the three-argument form, with persons who have no calendar counted as available.
	 */
	public abstract PersonSetRemote resolveRole(MboRemote mbo,
			boolean skipemail)
			throws MXException, java.rmi.RemoteException;

	/**
	 * Resolves this role to the persons it specifies for the given mbo.
	 * @param treatNoCalAsAvailable whether persons without a calendar count as available
	 * @throws RemoteException 
	 * @throws MXException 
	 */

	public abstract PersonSetRemote resolveRole(MboRemote mbo, boolean skipemail, boolean treatNoCalAsAvailable)
			throws MXException, java.rmi.RemoteException;

	/**
	 * Gives the email addresses this role reaches for the given record; unrecognised role types
	 * give null.
	 */
	public abstract String[] resolveToEmail(MboRemote mbo)
			throws MXException, java.rmi.RemoteException;

	public String getType()
			throws MXException, java.rmi.RemoteException;

	/**
	 * Reports whether the value, with or without a leading ":", is an attribute of this role's
	 * object.
	 */
	boolean isAttribute(String value)
			throws RemoteException;
}
