package com.ibm.tivoli.maximo.map.interfaces;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A record that the map shows at a position: its coordinates and address, and whether they may
 * be changed from the map.
 */
public interface GISable extends MboRemote
{
	public Boolean hasCoords() throws MXException, RemoteException;

	public Double getLatitudeY() throws MXException, RemoteException;

	public Double getLongitudeX() throws MXException, RemoteException;

	public String getAddressString() throws MXException, RemoteException;

	/**
	 * Whether the position may be changed, that is, whether saveGISData should be offered.
	 */
	public boolean isGISDataReadonly() throws MXException, RemoteException;

	/**
	 * The position picked on the map, with latitude and longitude passed as text.
	 */
	public void saveGISData(String address, String lat, String lng) throws MXException, RemoteException;
}
