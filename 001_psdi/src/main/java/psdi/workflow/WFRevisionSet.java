/*
 * Looks up workflow revision numbers by querying WFREVISION through this set's where clause. Each
 * method replaces the where clause, reads the first row, and throws NoActiveWFRevision when none
 * matches.
 */
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class WFRevisionSet extends MboSet implements WFRevisionSetRemote
{

	public WFRevisionSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new WFRevision(ms);
	}
	
	public int getRevision(String processname) throws RemoteException, MXException
	{
		// The subquery limits rows to the highest revision of the same main process; :1 is bound
		// once and used twice.
		SqlFormat s = new SqlFormat(getUserInfo(), "mainprocess = :1 and revision=(select max(revision) from wfrevision where mainprocess = :1)");
		s.setObject(1,"WFREVISION","MAINPROCESS", processname);
		setWhere(s.format());
		
		MboRemote wfRev = getMbo(0);
		int revNumber = 0;
		if (wfRev == null)
		{
			Object[] params = {processname};
			throw new psdi.util.MXApplicationException("workflow", "NoActiveWFRevision", params);
		}
		revNumber = wfRev.getInt("REVISION");
		
		return revNumber;
	}

	public int getRevision(String mainProcess, int revision, String processName) throws RemoteException, MXException
	{
		// Placeholders are bound by number, not text order: :1 main process, :2 process name, :3
		// revision. The processrev returned is what WFProcessSet uses to select the enabled
		// WFPROCESS row.
		SqlFormat s = new SqlFormat(getUserInfo(), "mainprocess=:1 and revision=:3 and processname=:2");
		s.setObject(1,"WFREVISION","MAINPROCESS", mainProcess);
		s.setInt(3,revision);
		s.setObject(2,"WFREVISION","PROCESSNAME", processName);
		setWhere(s.format());
		
		MboRemote wfRev = getMbo(0);
		int revNumber = 0;
		if (wfRev == null)
		{
			Object[] params = {processName};
			throw new psdi.util.MXApplicationException("workflow", "NoActiveWFRevision", params);
		}
		revNumber = wfRev.getInt("processrev");
		
		return revNumber;
	}
}
