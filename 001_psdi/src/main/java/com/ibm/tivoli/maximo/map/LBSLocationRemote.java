package com.ibm.tivoli.maximo.map;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote interface of the last reported position of a labor or crew (object LBSLOCATION).
 */
public interface LBSLocationRemote extends MboRemote
{
	/**
	 * Same contract as LBSLocation.setLBSValues: at most three keys are used, and a null value
	 * clears its attribute.
	 */
	public void setLBSValues(String refObject, String[] keyValues, Double latitude, Double longitude,
			Double locationAccuracy, Double altitudeAccuracy, Double altitude, Double heading, Double speed)
			throws MXException, RemoteException;
}
