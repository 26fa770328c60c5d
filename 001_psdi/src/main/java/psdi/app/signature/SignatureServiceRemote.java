package psdi.app.signature;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * The security service ("SIGNATURE"): the state of users' passwords.
 * <p>
 * Written by part G for the UI front (RequestManager); it belongs to part E3, which completes it.
 */
public interface SignatureServiceRemote
{
	public boolean hasPasswordExpired(String loginId, UserInfo userInfo) throws MXException, RemoteException;

	public boolean showPasswordWarning(String loginId, UserInfo userInfo) throws MXException, RemoteException;

	public int passwordWillExpire(String loginId, UserInfo userInfo) throws MXException, RemoteException;
}
