package com.ibm.tivoli.maximo.srvad.app;

import java.rmi.RemoteException;

import com.ibm.tivoli.maximo.srvad.app.common.AddressableMbo;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A service address (object SERVICEADDRESS): a place where work is done, with its formatted
 * address and its coordinates (LATITUDEY, LONGITUDEX), which the map shows and sets.
 */
public class ServiceAddress extends Mbo implements ServiceAddressRemote
{
	public ServiceAddress(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	public Boolean hasCoords() throws MXException, RemoteException
	{
		// A single coordinate is not enough.
		return !isNull("latitudey") && !isNull("longitudex");
	}

	public Double getLatitudeY() throws MXException, RemoteException
	{
		return isNull("latitudey") ? null : getDouble("latitudey");
	}

	public Double getLongitudeX() throws MXException, RemoteException
	{
		return isNull("longitudex") ? null : getDouble("longitudex");
	}

	public String getAddressString() throws MXException, RemoteException
	{
		return getString("formattedaddress");
	}

	public boolean isGISDataReadonly() throws MXException, RemoteException
	{
		// Read-only only when both coordinates are.
		return getMboValueData("latitudey").isReadOnly() && getMboValueData("longitudex").isReadOnly();
	}

	/**
	 * Takes the coordinates when both are given (as typed; when one is no number it is refused
	 * and neither is taken), then the address when one is given.
	 */
	public void saveGISData(String address, String lat, String lng) throws MXException, RemoteException
	{
		// A null or empty value for either coordinate leaves both untouched.
		if (lat != null && lat.length() > 0 && lng != null && lng.length() > 0)
		{
			// The old latitude is kept so it can be restored if the longitude is refused. The pair
			// is never left half changed.
			boolean latWasNull = isNull("latitudey");
			double oldLat = latWasNull ? 0 : getDouble("latitudey");
			setValue("latitudey", lat);
			try
			{
				setValue("longitudex", lng);
			}
			catch (MXException e)
			{
				if (latWasNull)
					setValueNull("latitudey", NOVALIDATION_AND_NOACTION);
				else
					setValue("latitudey", oldLat, NOVALIDATION_AND_NOACTION);
				throw e;
			}
		}
		// An empty address leaves the current one.
		if (address != null && address.length() > 0)
			setValue("formattedaddress", address);
	}

	/**
	 * Makes the address editable when it is edited from the record that it serves.
	 */
	public void makeEditableOnSAInfoEdit(AddressableMbo addressable) throws MXException, RemoteException
	{
		String[] attrs = { "description", "streetaddress", "city", "stateprovince", "postalcode", "country", "formattedaddress" };
		// These fields are read-only exactly when the served record is, and editable otherwise.
		setFieldFlag(attrs, READONLY, addressable.isFlagSet(READONLY));
	}

	/**
	 * Makes the address the parent of its own hierarchy: it leaves the address it stood under.
	 */
	public void makeSAParent() throws MXException, RemoteException
	{
		// No access check, so the parent is cleared even where the field is read-only.
		setValueNull("parent", NOACCESSCHECK);
	}
}
