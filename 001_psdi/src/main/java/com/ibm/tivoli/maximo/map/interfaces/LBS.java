package com.ibm.tivoli.maximo.map.interfaces;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.util.MXException;

/**
 * A record whose position a device reports (location based services): besides the coordinates,
 * their accuracy, the altitude, heading and speed, and when they were reported.
 */
public interface LBS extends GISable
{
	/**
	 * Accuracy of the reported coordinates.
	 */
	public Double getLocationAccuracy() throws MXException, RemoteException;

	public Double getAltitude() throws MXException, RemoteException;

	public Double getAltitudeAccuracy() throws MXException, RemoteException;

	/**
	 * Direction of travel when the position was reported.
	 */
	public Double getHeading() throws MXException, RemoteException;

	public Double getSpeed() throws MXException, RemoteException;

	/**
	 * When the device last reported the position.
	 */
	public Date getLastUpdate() throws MXException, RemoteException;
}
