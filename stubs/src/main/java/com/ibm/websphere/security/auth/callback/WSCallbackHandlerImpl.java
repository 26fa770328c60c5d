/*
 * Stand-in for the application server's JAAS callback handler (com.ibm.websphere.security.auth),
 * which no registry serves: it answers a login module's name and password callbacks with the
 * user name and password it was made with.
 */
package com.ibm.websphere.security.auth.callback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/** Supplies a fixed user name and password to a JAAS login. */
public class WSCallbackHandlerImpl implements CallbackHandler
{
	private final String userName;
	private final String password;

	public WSCallbackHandlerImpl(String userName, String password)
	{
		this.userName = userName;
		this.password = password;
	}

	public void handle(Callback[] callbacks) throws UnsupportedCallbackException
	{
		for (Callback callback : callbacks)
		{
			if (callback instanceof NameCallback)
				((NameCallback) callback).setName(userName);
			else if (callback instanceof PasswordCallback)
				((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
			else
				throw new UnsupportedCallbackException(callback);
		}
	}
}
