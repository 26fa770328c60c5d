package com.ibm.tivoli.maximo.map;

import java.rmi.RemoteException;

import com.ibm.tivoli.maximo.map.interfaces.GISable;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A work order waiting for assignment (UNASSIGNEDWORKVIEW), placed on the map at its work order
 * service address; a location set from the map goes to that address.
 */
public class UnassignedWorkView extends Mbo implements GISable {

	public UnassignedWorkView(MboSet ms) throws RemoteException {
		super(ms);
	}

	/**
	 * Both coordinates must be set; a record with only one of them counts as having no position.
	 */
	public Boolean hasCoords() throws MXException, RemoteException {
		return !isNull("latitudey") && !isNull("longitudex");
	}

	/**
	 * Null rather than a number when blank, so a missing coordinate is not mistaken for 0.
	 */
	public Double getLatitudeY() throws MXException, RemoteException {
		return isNull("latitudey") ? null : getDouble("latitudey");
	}

	public Double getLongitudeX() throws MXException, RemoteException {
		return isNull("longitudex") ? null : getDouble("longitudex");
	}

	public String getAddressString() throws MXException, RemoteException {
		return getString("formattedaddress");
	}

	/**
	 * Read-only when the work order has no service address to take a location.
	 */
	public boolean isGISDataReadonly() throws MXException, RemoteException {
		return getMboSet("WOSERVICEADDRESS").isEmpty();
	}

	public void saveGISData(String address, String lat, String lng) throws MXException, RemoteException {
		// Only the first service address takes the location; a work order without one keeps
		// nothing.
		MboRemote serviceAddress = getMboSet("WOSERVICEADDRESS").getMbo(0);
		if (serviceAddress == null) {
			return;
		}
		// A blank address leaves the stored one as it is.
		if (address != null && address.length() > 0) {
			serviceAddress.setValue("formattedaddress", address);
		}
		// Coordinates are written only as a pair, so one blank value leaves both unchanged. Text
		// that is not a number throws NumberFormatException after the address is already set.
		if (lat != null && lat.length() > 0 && lng != null && lng.length() > 0) {
			serviceAddress.setValue("latitudey", Double.parseDouble(lat));
			serviceAddress.setValue("longitudex", Double.parseDouble(lng));
		}
	}
}
