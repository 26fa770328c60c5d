package com.ibm.tivoli.maximo.oslc.consumer.app.interaction;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * An OSLC interaction (OSLCINTERACTION).
 */
public class OslcInteraction extends Mbo implements OslcInteractionRemote
{
	public OslcInteraction(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Keeps the presentation XML (UTF-8) of the application the interaction is generated into,
	 * saved with the interaction.
	 */
	public void setPresentataion(byte[] data) throws MXException, RemoteException
	{
		// The bytes are decoded as UTF-8, and null clears the attribute. NOACCESSCHECK lets the
		// value be set whatever the attribute's access rules.
		setValue("presentation", data == null ? null : new String(data, StandardCharsets.UTF_8), NOACCESSCHECK);
	}
}
