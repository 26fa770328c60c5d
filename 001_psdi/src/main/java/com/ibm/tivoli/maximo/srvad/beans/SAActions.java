package com.ibm.tivoli.maximo.srvad.beans;

import java.rmi.RemoteException;

import com.ibm.tivoli.maximo.srvad.app.ServiceAddressRemote;

import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.session.WebClientSession;

/**
 * The service address actions of the apps whose records have a service address.
 */
public class SAActions
{
	/**
	 * Makes the service address of the record the parent of its own hierarchy and saves the
	 * record; refuses a record without a service address.
	 */
	public int convertsachildtoparent(DataBean bean, MboRemote addressable, ServiceAddressRemote saChild, WebClientSession session)
			throws MXException, RemoteException
	{
		// A record without a service address is refused before anything changes.
		if (saChild == null)
			throw new MXApplicationException("srvad", "noserviceaddress");
		saChild.makeSAParent();
		// The conversion is saved at once, and the page is told its data changed so that it shows
		// the new parent.
		bean.save();
		bean.fireDataChangedEvent();
		return DataBean.EVENT_HANDLED;
	}
}
