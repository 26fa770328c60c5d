package psdi.workflow;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Vector;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * 	This class specializes <code>MboSet</code> by acting as a collection of
 *	<code>WFProcess</code> objects.
 */
public class WFProcessSet extends MboSet implements WFProcessSetRemote
{
	/**
	 *	Create a new set of <code>WFProcess</code> objects.
	 */
	public WFProcessSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 *	Create an instance of <code>WFProcess</code> that will be added
	 *	to this set.  The new instance will be associated with the
	 *	specified parent set.  Do not use this method directly.
	 */
	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new WFProcess(ms);
	}
	
	/**
	 * Finds the enabled subprocess at the revision recorded for the given main process revision.
	 * If that lookup throws, processrev stays 0 and the query runs with 0.
	 */
	public WFProcessRemote getWFProcessRevisionByID(String mainProcess,int revision,String subProcessName) throws RemoteException, MXException
	{
		int processrev = 0;
		WFRevisionSet wfRevSet =null;
		try
		{
				wfRevSet = (WFRevisionSet)getMboServer().getMboSet("WFREVISION", getUserInfo());
				processrev = wfRevSet.getRevision(mainProcess,revision, subProcessName );
		}
		catch (Throwable ex)
		{
			// The set can be closed twice, here and again in finally.
			if( wfRevSet != null)
				wfRevSet.close();
		}
		finally
		{
			if( wfRevSet != null)
				wfRevSet.close();
		}
		
		SqlFormat s = new SqlFormat(getUserInfo(), "processname = :1 and enabled=:YES and processrev=:2");
		s.setObject(1,"WFPROCESS","PROCESSNAME", subProcessName);
		s.setInt(2,processrev);
	
		setWhere(s.format());
		// No enabled subprocess at that revision is an error that names both revisions.
		if( isEmpty() )
		{
			Object[] params = new Object[]{subProcessName, Integer.toString(processrev),mainProcess,Integer.toString(revision)};
			throw new psdi.util.MXApplicationException("workflow", "SubProcMissing", params);
		}
		return (WFProcessRemote)getMbo(0);	
}
  
  
   /**
    * Names whose AUTOINIT cache entries are reloaded after each commit. The list is not cleared
    * afterwards.
    */
   Vector<String> autoInitUpdate = new Vector<>();

	@Override
	public void fireEventsAfterDBCommit( MXTransaction  txn )  throws MXException, RemoteException
	{
	  // The parent's events are fired first, then the caches are reloaded.
	  super.fireEventsAfterDBCommit( txn );

	  Iterator i = autoInitUpdate.iterator();
	  while (i.hasNext())
	  {
	    MXServer.getMXServer().reloadMaximoCache("AUTOINIT", (String) i.next(),true);
	  }
	}


}
