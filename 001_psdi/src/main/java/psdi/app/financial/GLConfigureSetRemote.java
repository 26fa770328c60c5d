package psdi.app.financial;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote view of a set of GL account format rows (GLCONFIGURE).
 */
public interface GLConfigureSetRemote extends MboSetRemote
{
	/**
	 * Copies a GL account format to an organization that has none.
	 */
	public void createOrgGLConfigure(MboRemote org) throws MXException, RemoteException;
}
