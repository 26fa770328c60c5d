package com.ibm.tivoli.maximo.srvad.app;

import java.rmi.RemoteException;

import com.ibm.tivoli.maximo.srvad.app.common.AddressableMbo;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A set of service addresses.
 */
public class ServiceAddressSet extends MboSet implements ServiceAddressSetRemote
{
	public ServiceAddressSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		// Every row of the set is a ServiceAddress.
		return new ServiceAddress(ms);
	}

	/**
	 * True when the set holds the addresses under another service address (its owner), a level
	 * of an address hierarchy.
	 */
	public boolean isSAHierarchySet() throws MXException, RemoteException
	{
		MboRemote owner = getOwner();
		// A set with no owner is not a hierarchy set, since null is not an instance.
		return owner instanceof ServiceAddressRemote;
	}

	/**
	 * Puts together the holding address of a new service address for the record: one row of this
	 * set with the record's organization, site and description, which the user completes.
	 */
	public void setAddressTempData(AddressableMbo addressable) throws MXException, RemoteException
	{
		// The first row is reused, so repeated calls never add a second holding row.
		MboRemote temp = getMbo(0);
		if (temp == null)
			temp = add();
		// Organization and site go in without validation or action. The description is set with
		// them.
		temp.setValue("orgid", addressable.getString("orgid"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
		temp.setValue("siteid", addressable.getString("siteid"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
		temp.setValue("description", addressable.getString("description"), NOACCESSCHECK);
	}

	/**
	 * A new service address in this set, coded NPADDRESSCODE of the record, with the holding
	 * address put together for it (its ADDRESSABLE_SERVICEADDRESS row, then dropped); the record
	 * takes it as its service address. The record's required values (NPADDRESSCODE, which the
	 * dialog asking for the new address makes required) are checked first.
	 */
	public MboRemote createSAfromAddressableMbo(AddressableMbo addressable) throws MXException, RemoteException
	{
		// Validating first makes a missing NPADDRESSCODE fail before any row is added.
		addressable.validate();
		MboRemote sa = add();
		sa.setValue("addresscode", addressable.getString("npaddresscode"), NOACCESSCHECK);
		sa.setValue("orgid", addressable.getString("orgid"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
		sa.setValue("siteid", addressable.getString("siteid"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
		MboSetRemote tempSet = addressable.getMboSet("ADDRESSABLE_SERVICEADDRESS");
		MboRemote temp = tempSet.getMbo(0);
		if (temp != null)
		{
			String[] attrs = { "description", "streetaddress", "city", "stateprovince", "postalcode", "country", "formattedaddress",
					"latitudey", "longitudex" };
			for (String attr : attrs)
				if (!temp.isNull(attr))
					sa.setValue(attr, temp.getString(attr), NOACCESSCHECK);
			// Reset drops the holding row once its values are taken.
			tempSet.reset();
		}
		// The record is pointed at the new address without validation or action.
		addressable.setValue("saddresscode", sa.getString("addresscode"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
		return sa;
	}
}
