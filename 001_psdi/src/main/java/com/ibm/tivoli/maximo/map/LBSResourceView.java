/*
 * Reads a labor's or crew's last reported position from the view's attributes and turns null
 * attributes into null values, so LBSMapHelper.getLBSData can skip a record that has no latitude.
 * The map cannot edit the view itself, since isGISDataReadonly is true. saveGISData passes a new
 * location to the first record of the relationship named after the object the view extends, when
 * that record is GISable.
 */
package com.ibm.tivoli.maximo.map;

import java.rmi.RemoteException;
import java.util.Date;

import com.ibm.tivoli.maximo.map.interfaces.GISable;
import com.ibm.tivoli.maximo.map.interfaces.LBS;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A labor or crew at its last reported position (LBSLABORVIEW, LBSCREWVIEW), as the map's nearby
 * resources show it; a location set from the map goes to the labor or crew itself.
 */
public class LBSResourceView extends Mbo implements LBS {

	public LBSResourceView(MboSet ms) throws RemoteException {
		super(ms);
	}

	/**
	 * Keeps a null attribute as null instead of a number, so callers can tell "not reported" from
	 * a value.
	 */
	private Double number(String attribute) throws MXException, RemoteException {
		return isNull(attribute) ? null : getDouble(attribute);
	}

	/**
	 * Both coordinates are needed, so a latitude without a longitude counts as no position.
	 */
	public Boolean hasCoords() throws MXException, RemoteException {
		return !isNull("latitude") && !isNull("longitude");
	}

	public Double getLatitudeY() throws MXException, RemoteException {
		return number("latitude");
	}

	public Double getLongitudeX() throws MXException, RemoteException {
		return number("longitude");
	}

	public String getAddressString() throws MXException, RemoteException {
		return null;
	}

	public boolean isGISDataReadonly() throws MXException, RemoteException {
		return true;
	}

	public void saveGISData(String address, String lat, String lng) throws MXException, RemoteException {
		// Only the first related record takes the location, and nothing happens when it is not
		// GISable.
		MboRemote resource = getMboSet(getThisMboSet().getMboSetInfo().getExtendsObject()).getMbo(0);
		if (resource instanceof GISable) {
			((GISable) resource).saveGISData(address, lat, lng);
		}
	}

	public Double getLocationAccuracy() throws MXException, RemoteException {
		return number("locationaccuracy");
	}

	public Double getAltitude() throws MXException, RemoteException {
		return number("altitude");
	}

	public Double getAltitudeAccuracy() throws MXException, RemoteException {
		return number("altitudeaccuracy");
	}

	public Double getHeading() throws MXException, RemoteException {
		return number("heading");
	}

	public Double getSpeed() throws MXException, RemoteException {
		return number("speed");
	}

	public Date getLastUpdate() throws MXException, RemoteException {
		return isNull("lastupdate") ? null : getDate("lastupdate");
	}
}
