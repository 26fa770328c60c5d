package psdi.app.doclink;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * The attachment service ("DOCLINK").
 */
public interface DoclinkServiceRemote
{
	/**
	 * The folder files of the document type are kept in (DOCTYPES.DEFAULTFILEPATH), or null.
	 */
	public String getDefaultFilePath(String docType, UserInfo userInfo) throws MXException, RemoteException;
}
