/*
 * Declares the security service's calls: password expiry checks by login id, reading and writing
 * one user's preferences, finding a user's labor record in an organization, and reaching the
 * signature options.
 */
package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * The security service ("SIGNATURE"): the state of users' passwords.
 */
public interface SignatureServiceRemote
{
	public boolean hasPasswordExpired(String loginId, UserInfo userInfo) throws MXException, RemoteException;

	/**
	 * In SignatureService this is true only when the warning-day setting is above zero and the
	 * password has not yet expired but expires within that many days, rounded up.
	 */
	public boolean showPasswordWarning(String loginId, UserInfo userInfo) throws MXException, RemoteException;

	/**
	 * SignatureService gives -1 when no expiration date is set.
	 */
	public int passwordWillExpire(String loginId, UserInfo userInfo) throws MXException, RemoteException;

	public String getUserPref(String prefName, UserInfo userInfo) throws MXException, RemoteException;

	/**
	 * SignatureService updates the existing preference, or inserts it when the update changes no
	 * row.
	 */
	public void setUserPref(String prefName, String value, UserInfo userInfo) throws MXException, RemoteException;

	public MboRemote getLaborForUserAndOrg(String userName, String orgId, UserInfo userInfo) throws MXException, RemoteException;

	/** The signature options of the applications. */
	public SigOptionCache getSigCache() throws MXException, RemoteException;
}
