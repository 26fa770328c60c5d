package com.ibm.tivoli.maximo.srvad.app;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The service address service (SRVAD): the rules that service addresses share.
 */
public class ServiceAddressService extends AppService implements ServiceAddressServiceRemote
{
	public ServiceAddressService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	/**
	 * True when the organization of the record requires addresses in detail (the organization's
	 * MAXVARS SADETAILREQUIRED is 1): the street address is then made of the details and not
	 * entered as a whole.
	 */
	public boolean isAddressDetailRequired(MboRemote mbo) throws MXException, RemoteException
	{
		// "1".equals makes a null or any other value mean not required. The value is read for the
		// record's organization.
		return "1".equals(getMaxVar().getString("SADETAILREQUIRED", mbo.getString("orgid")));
	}
}
