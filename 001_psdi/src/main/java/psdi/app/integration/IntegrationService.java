package psdi.app.integration;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The "INTEGRATION" service: records owned by different external systems (OWNERSYSID) exchange
 * their transactions through the integration.
 */
public class IntegrationService extends AppService implements IntegrationServiceRemote
{
	public IntegrationService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	public boolean useIntegrationRules(String ownerSysID, String sourceSysID, String transaction, UserInfo userInfo) throws MXException, RemoteException
	{
		// A null system id counts as the empty one, so a record with no owner and a transaction
		// with no source stay here.
		String owner = ownerSysID == null ? "" : ownerSysID;
		String source = sourceSysID == null ? "" : sourceSysID;
		// The ids are compared ignoring case, so "a" and "A" count as one system and the result is
		// false.
		return !owner.equalsIgnoreCase(source);
	}
}
