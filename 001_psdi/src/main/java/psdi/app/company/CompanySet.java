/*
 * Builds each company record as a Company and reports the outcome of adding a master company to
 * organizations as one warning on the set.
 */
package psdi.app.company;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The companies of organizations.
 */
public class CompanySet extends MboSet implements CompanySetRemote
{
	public CompanySet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new Company(ms);
	}

	public void addCompanyCreationWarning(String company, Vector<String> addedOrgs, Vector<String> skippedOrgs) throws MXException, RemoteException
	{
		// String.join separates the names with a comma and space, so an empty list becomes an
		// empty string in the message.
		Object[] params = { company, String.join(", ", addedOrgs), String.join(", ", skippedOrgs) };
		addWarning(new MXApplicationException("company", "companiesCreated", params));
	}
}
