package psdi.app.company;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The companies of organizations, seen remotely. It adds the warning raised when a master company
 * is created.
 */
public interface CompanySetRemote extends MboSetRemote
{
	/**
	 * Reports, as one warning on the set, the organizations a master company was added to and
	 * those skipped because the company stood there already.
	 */
	public abstract void addCompanyCreationWarning(String company, Vector<String> addedOrgs, Vector<String> skippedOrgs) throws MXException, RemoteException;
}
