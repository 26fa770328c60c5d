package psdi.iface.app.common;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The set of the import/export record of an application's data dialog.
 */
public interface MaxIfaceLoadSetRemote extends MboSetRemote
{
	/**
	 * Fills the dialog's record; throws when the application has no INTEGRATION structure.
	 */
	public void setImportExport(String pageId, String appName, String objectName, boolean isSet, int count) throws MXException, RemoteException;
}
