package psdi.iface.mic;

import java.rmi.RemoteException;

import psdi.iface.mos.MosInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The integration service (MIC): object structures and the processing of their messages.
 */
public interface MicServiceRemote extends AppServiceRemote
{
	public MosInfo getObjectStructureInfo(String osName) throws MXException, RemoteException;

	/**
	 * Only INTEGRATION, OSLC and REPORTING are valid, case ignored.
	 */
	public boolean isValidUseWith(String useWith) throws MXException, RemoteException;
}
