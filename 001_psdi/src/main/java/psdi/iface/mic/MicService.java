package psdi.iface.mic;

import java.rmi.RemoteException;

import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The integration service (MIC, a MAXSERVICE row): the object structures, which of them the REST
 * API serves (those used with INTEGRATION, OSLC or REPORTING), and the profiles of the users of
 * integration requests.
 */
public class MicService extends AppService implements MicServiceRemote
{
	public MicService() throws RemoteException
	{
		super();
	}

	public MicService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	/**
	 * The object structure of this name, or null.
	 */
	public MosInfo getObjectStructureInfo(String osName)
	{
		return ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase());
	}

	/**
	 * Whether structures used with this (internal) value are served by the REST API.
	 */
	public boolean isValidUseWith(String useWith)
	{
		return "INTEGRATION".equalsIgnoreCase(useWith) || "OSLC".equalsIgnoreCase(useWith) || "REPORTING".equalsIgnoreCase(useWith);
	}
}
