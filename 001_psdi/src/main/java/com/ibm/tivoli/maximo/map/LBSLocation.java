package com.ibm.tivoli.maximo.map;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The last reported position of a record that is located by a device (a labor or a crew): the
 * record's object and key values, its coordinates with their accuracy, altitude, heading and
 * speed, and when they were reported.
 */
public class LBSLocation extends Mbo implements LBSLocationRemote
{
	/**
	 * Each record of an LBSLocationSet is built here, so setLBSValues is available on every record
	 * of that set.
	 */
	public LBSLocation(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Records a new position of the record of the given object and key values (at most three);
	 * the values not given are cleared.
	 */
	public void setLBSValues(String refObject, String[] keyValues, Double latitude, Double longitude,
			Double locationAccuracy, Double altitudeAccuracy, Double altitude, Double heading, Double speed)
			throws MXException, RemoteException
	{
		setValue("REFOBJECT", refObject, 11L);
		// Only the first three key values are stored, in KEYVALUE1 to KEYVALUE3 order; any further
		// ones are ignored.
		for (int i = 0; i < keyValues.length && i < 3; i++)
			setValue("KEYVALUE" + (i + 1), keyValues[i], 11L);
		// The names and values are matched by position, so both arrays must keep the same order.
		String[] attrs = { "LATITUDE", "LONGITUDE", "LOCATIONACCURACY", "ALTITUDEACCURACY", "ALTITUDE", "HEADING", "SPEED" };
		Double[] values = { latitude, longitude, locationAccuracy, altitudeAccuracy, altitude, heading, speed };
		for (int i = 0; i < attrs.length; i++)
		{
			// A null value clears the attribute, so a missing reading is not stored as zero.
			if (values[i] == null)
				setValueNull(attrs[i], 11L);
			else
				setValue(attrs[i], values[i].doubleValue(), 11L);
		}
		// The time is the server's, which is the clock the audit and age checks compare against.
		setValue("LASTUPDATE", MXServer.getMXServer().getDate(), 11L);
	}
}
