package com.ibm.tivoli.maximo.oslc.consumer.app.interaction;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * An application of an OSLC interaction group: the group's interactions are launched from it.
 */
public class OslcInteractionGroupApps extends Mbo
{
	public OslcInteractionGroupApps(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Keeps the application's presentation XML (UTF-8), validated when asked.
	 */
	public void setPresentataion(byte[] data, boolean validate) throws MXException, RemoteException
	{
		String xml = data == null ? null : new String(data, StandardCharsets.UTF_8);
		// The access check is always skipped. Without validate, the attribute's validation and
		// actions are skipped too.
		setValue("presentation", xml, validate ? NOACCESSCHECK : NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
	}
}
