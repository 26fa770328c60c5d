package psdi.app.integration;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The "INTEGRATION" service.
 */
public interface IntegrationServiceRemote extends AppServiceRemote
{
	/**
	 * True when a transaction (such as WORES, a work order reservation) between records owned by
	 * these two external systems is handled by the integration instead of here.
	 */
	public abstract boolean useIntegrationRules(String ownerSysID, String sourceSysID, String transaction, UserInfo userInfo) throws MXException, RemoteException;
}
