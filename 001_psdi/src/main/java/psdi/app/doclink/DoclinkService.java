/*
 * Looks up a document type's default file folder from the DOCTYPES table for the attachment
 * service.
 */
package psdi.app.doclink;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The attachment service ("DOCLINK").
 */
public class DoclinkService extends AppService implements DoclinkServiceRemote
{
	public DoclinkService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	public String getDefaultFilePath(String docType, UserInfo userInfo) throws MXException, RemoteException
	{
		// The DOCTYPES set is opened fresh for each call and closed before returning.
		MboSetRemote types = getMboSet("DOCTYPES", userInfo);
		// The type code is bound as a parameter, not pasted into the text.
		SqlFormat sqf = new SqlFormat(userInfo, "doctype = :1");
		sqf.setObject(1, "DOCTYPES", "DOCTYPE", docType);
		types.setWhere(sqf.format());
		MboRemote type = types.getMbo(0);
		String path = type == null ? null : type.getString("defaultfilepath");
		types.close();
		// An empty folder and a missing type row both come back as null. For example, a type whose
		// DEFAULTFILEPATH is blank gives null, not "".
		return path == null || path.length() == 0 ? null : path;
	}
}
