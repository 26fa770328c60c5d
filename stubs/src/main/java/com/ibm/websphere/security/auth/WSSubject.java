/*
 * Stand-in for the application server's subject helper (com.ibm.websphere.security.auth), which
 * no registry serves: runs an action as a JAAS subject through the JDK's own Subject.doAs.
 */
package com.ibm.websphere.security.auth;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/** Runs code as an authenticated subject. */
public class WSSubject
{
	/** Runs the action with the subject as the current one and returns its result. */
	@SuppressWarnings({"rawtypes", "unchecked", "removal"})
	public static Object doAs(Subject subject, PrivilegedAction action)
	{
		return Subject.doAs(subject, action);
	}
}
