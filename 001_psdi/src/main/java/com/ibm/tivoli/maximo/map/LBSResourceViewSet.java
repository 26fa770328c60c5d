package com.ibm.tivoli.maximo.map;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Labor or crews at their last reported positions (LBSLABORVIEW, LBSCREWVIEW).
 */
public class LBSResourceViewSet extends MboSet {

	public LBSResourceViewSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	/**
	 * Makes every record of this set an LBSResourceView.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new LBSResourceView(ms);
	}
}
