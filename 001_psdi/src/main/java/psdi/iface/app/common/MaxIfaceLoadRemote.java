package psdi.iface.app.common;

import java.io.InputStream;
import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The record of an interactive import or export of an application's data through its object
 * structure (MAXIFACELOAD).
 */
public interface MaxIfaceLoadRemote extends MboRemote
{
	/**
	 * The number processed, failed records included.
	 */
	public int importData(InputStream in) throws MXException, RemoteException;

	/**
	 * Returns the name of the written file.
	 */
	public String exportData(MboSetRemote mboSet, String appName) throws MXException, RemoteException;

	public String exportData(MboRemote mbo, String appName) throws MXException, RemoteException;
}
