package psdi.app.workorder.virtual;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import psdi.app.ipc.IpcBomSetRemote;
import psdi.app.ipc.virtual.IpcSelectedPartsSetRemote;
import psdi.app.workorder.WO;
import psdi.app.workorder.WORemote;
import psdi.common.parse.ParserServiceRemote;
import psdi.mbo.DBShortcut;
import psdi.mbo.FauxMboSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetListenable;
import psdi.mbo.MboSetListener;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Faux set that merges the rows of one relationship from the current work order and from those of
 * its task children that have data. It listens to CHILDREN and to every loaded related set so that
 * it can mirror adds, removes and task-flag changes.
 */
public class ShowActualMboSet extends FauxMboSet implements ShowActualMboSetRemote, MboSetListener
{

	protected String name = null;
	protected String relationship = null;
	/**
	 * True after every reset, so the first fetch applies the order by.
	 */
	protected boolean compareOrderBy = true;
	protected OrderBy orderby = null;
	protected WO currentWO = null;
	protected ChildrenSet currentChildren = null;
	/**
	 * -1 means the owner's own rows are not loaded yet. Otherwise it is the next index to read in
	 * CHILDREN.
	 */
	protected int currentChildPos = -1;
	// wonums of the child work orders that have records in the related table
	private List<String> childrenWithData = null;

	public ShowActualMboSet(MboRemote owner, String name, String relationship) throws RemoteException
	{
		super(owner);
		this.name = name;
		this.relationship = relationship;
		orderby = new OrderBy();
	}

	public String getName() throws RemoteException
	{
		return name;
	}

	public final void setOwner(MboRemote mbo) throws MXException, RemoteException
	{
		super.setOwner(mbo);
		// take the MboSetInfo from the real related set
		setMboSetInfo(getOwner().getMboSet(relationship).getMboSetInfo());
		setCurrentWorkOrder(mbo);
	}

	public void setCurrentWorkOrder(MboRemote mbo) throws MXException, RemoteException
	{

		// Stop listening to the previous work order's children before switching to the new one.
		if (currentChildren != null)
		{
			currentChildren.removeListener(this);
		}

		currentWO = (WO) mbo;
		currentChildren = (ChildrenSet) currentWO.getMboSet("CHILDREN");
		currentChildPos = -1;
		reset();
		currentChildren.addListener(this);
	}

	public void fetchMbos(int toPosition) throws MXException, RemoteException
	{
		// Force all results to be fetched before applying the orderBy,
		// otherwise records fetched later would be out of order.
		if (compareOrderBy && !orderby.isEmpty())
		{
			// All rows up to position 9999 are loaded and then sorted in a single pass.
			fetchMbosOriginal(9999);
			mboVec = (Vector) orderby.orderMboList(mboVec);
		}
		else
		{
			fetchMbosOriginal(toPosition);
		}

		// Later fetches append without re-sorting until the next reset.
		compareOrderBy = false;
	}

	@Override
	public void reset() throws MXException, RemoteException
	{
		 super.reset();
		 compareOrderBy = true;
		 currentChildPos = -1;
	}

	public void fetchMbosOriginal(int toPosition) throws MXException, RemoteException
	{

		if (isClosed())
		{
			System.out.println(name + ".fetchMbos - set closed, returning null");
			return;
		}

		// On the first fetch, load the owner's own rows, then query which children actually have
		// rows.
		if (currentChildPos == -1)
		{
			loadMbos(currentWO.getMboSet(relationship));
			currentChildPos = 0;
			// QUERY the database for ALL the refwo's that exist for this object, so that
			// only the children of the WO that have data are loaded

			// get the table name
			String tablename = relationship;
			// the SERVICES relationship is stored in SERVRECTRANS
			if (relationship.equalsIgnoreCase("SERVICES"))
			{
				tablename = "SERVRECTRANS";
			}
			// QUERY the database for all refwo's for the relationship and save them for later use in looping
			MboSetInfo msi = MXServer.getMXServer().getMaximoDD().getMboSetInfo(tablename);
			// Without a refwo column, childrenWithData is not rebuilt, and task children are only
			// loaded when their wonum is in that list.
			boolean objHasRefWOAttr = false;
			if (msi != null)
			{
				objHasRefWOAttr = (msi.getAttribute("refwo") != null);
			}

			if (objHasRefWOAttr)
			{
				childrenWithData = new LinkedList<String>();
				DBShortcut dbShortcut = new DBShortcut();
				// Site id is bound twice because both the related table and workorder are filtered
				// by the same site.
				String querySubRecords = "select distinct refwo"
					+ " from " + tablename.toLowerCase()
					+ " where siteid = :1"
					+ " and refwo in "
					+ "(select distinct wonum from workorder where parent = :2 and siteid = :3)";
				try
				{
					SqlFormat sqlFmt = new SqlFormat(getUserInfo(), querySubRecords);
					sqlFmt.setObject(1, "WORKORDER", "SITEID", currentWO.getString("siteid"));
					sqlFmt.setObject(2, "WORKORDER", "WONUM", currentWO.getString("wonum"));
					sqlFmt.setObject(3, "WORKORDER", "SITEID", currentWO.getString("siteid"));
					dbShortcut.connect(getUserInfo().getConnectionKey());
					ResultSet rs = dbShortcut.executeQuery(sqlFmt.format());
					while (rs.next())
					{
						childrenWithData.add(rs.getString(1));
					}
				}
				catch (SQLException e)
				{
					Object[] params =
					{ Integer.valueOf(e.getErrorCode()).toString() };
					currentWO.getMboLogger().error(e);
					// The SQL error is logged on the work order logger and rethrown with the
					// vendor error code.
					throw new MXSystemException("system", "sql", params);
				}
				finally
				{
					// Closed on both success and failure.
					dbShortcut.close();
				}
			}

		}

		MboSetRemote children = currentWO.getMboSet("CHILDREN");
		// Walks CHILDREN until enough rows are present or the children run out. Non-task children
		// still advance currentChildPos, and the position persists so that a later fetch resumes
		// where this one stopped.
		while (mboVec.size() <= toPosition)
		{
			MboRemote pc = children.getMbo(currentChildPos);
			currentChildPos++;
			if (pc == null)
			{
				return;
			}
			if (pc.getBoolean("ISTASK"))
			{
				// if this is a task, only load the data if it is in the list of those that
				// need data loaded
				if ( childrenWithData != null  && childrenWithData.contains(pc.getString("wonum")) )
				{
					loadMbos(pc.getMboSet(relationship));
				}
			}
		}

	}

	void loadMbos(MboSetRemote set) throws MXException, RemoteException
	{
		int x = 0;
		// Reads until getMbo returns null. A row is kept only if it passes both the set filter and
		// the application where clause. Duplicates are skipped so that reloading after modifiedMbo
		// does not double any rows.
		for (MboRemote wpm = set.getMbo(x); wpm != null; wpm = set.getMbo(x))
		{
			if (this.getFilter().satisfy(wpm) && useAppWhere(wpm))
			{
				if (!mboVec.contains(wpm))
				{
					mboVec.addElement(wpm);
				}
			}
			x++;
		}
		((MboSetListenable) set).addListener(this);
	}

	/**
	 * Handles application where clauses based on the current Object
	 *
	 * @param wpl
	 * @return
	 * @throws RemoteException
	 * @throws MXException
	 */
	private boolean useAppWhere(MboRemote wpl) throws RemoteException, MXException
	{
		// With no clause, every row is accepted.
		if (applicationClause == null)
		{
			return true;
		}
		// override and parse where based on the Mbo rather than user
		ParserServiceRemote psr = (ParserServiceRemote) MXServer.getMXServer().lookup("PARSER");
		return psr.getBoolean(applicationClause, wpl);
	}

	protected String applicationClause = null;

	public void setAppWhere(String appWhere) throws MXException, RemoteException
	{
		applicationClause = appWhere;
	}

	public String getAppWhere() throws MXException, RemoteException
	{
		return applicationClause;
	}

	void unloadMbos(MboSetRemote set) throws MXException, RemoteException
	{
		int x = 0;
		for (MboRemote wpm = set.getMbo(x); wpm != null; wpm = set.getMbo(x))
		{
			removeFromVector(wpm);
			x++;
		}
		((MboSetListenable) set).removeListener(this);
	}

	public void setOrderBy(String orderByClause) throws MXException, RemoteException
	{
		orderby.setOrderBy(orderByClause);
	}

	public String getOrderBy() throws RemoteException
	{
		return orderby.getOrderBy();
	}

	protected final int DEFAULT_ADD_POSITION = 0;
	protected int addPosition = DEFAULT_ADD_POSITION;

	/**
	 * Create a new instance in the real set and place it at the given index of this list
	 * @return MboRemote
	 * @throws MXException, RemoteException
	 */
	public MboRemote addAtIndex(long accessModifier, int index) throws MXException, RemoteException
	{
		// Index -1, or an index past the end, appends to the end; any other negative index inserts
		// at position 0. Example: with 3 rows, index 5 gives 3 and index -2 gives 0.
		if (index == -1 || index > mboVec.size())
		{
			// add at the end of the list
			addPosition = mboVec.size();
		}
		else
		{
			if (index < 0)
			{
				addPosition = DEFAULT_ADD_POSITION;
			}
			else
			{
				addPosition = index;
			}
		}

		// The new row always goes into the current work order's own related set; addedMbo then
		// inserts it at addPosition.
		return this.addForFauxSet( (MboSet) currentWO.getMboSet(relationship));
	}

	// Sync up defaults and call add
	protected Mbo addForFauxSet(MboSet realSet) throws RemoteException, MXException {
	    // The real set's defaults are saved and cleared, this set's defaults are applied for the
	    // add, and then the originals are restored so the real set keeps its own defaults.
	    HashMap<String,String> jspDefaultsMap = (HashMap<String,String>) realSet.getJspDefaultValueHash().clone();
	    realSet.getJspDefaultValueHash().clear();
	    HashMap jspOverrideSet = this.getJspDefaultValueHash();
	    Iterator<Map.Entry<String,String>> iterator = jspOverrideSet.entrySet().iterator();
	    while( iterator.hasNext()) {
	        Map.Entry<String,String> entry = iterator.next();
	        realSet.setDefaultValues( entry.getKey(), entry.getValue());
	    }
	    HashMap<String,String> defaultsMap = (HashMap<String,String>) realSet.getDefaultValueHash().clone();
	    realSet.getDefaultValueHash().clear();
	    HashMap overrideSet = this.getDefaultValueHash();
	    Iterator<Map.Entry<String,String>> iterator1 = overrideSet.entrySet().iterator();
	    while( iterator1.hasNext()) {
	        Map.Entry<String,String> entry = iterator1.next();
	        realSet.setDefaultValue( entry.getKey(), entry.getValue());
	    }
	    Mbo mbo = (Mbo)realSet.add();
	    realSet.getJspDefaultValueHash().clear();
	    iterator = jspDefaultsMap.entrySet().iterator();
	    while( iterator.hasNext()) {
	        Map.Entry<String,String> entry = iterator.next();
	        realSet.setDefaultValues( entry.getKey(), entry.getValue());
	    }
	    realSet.getDefaultValueHash().clear();
	    iterator1 = defaultsMap.entrySet().iterator();
	    while( iterator1.hasNext()) {
	        Map.Entry<String,String> entry = iterator1.next();
	        realSet.setDefaultValue( entry.getKey(), entry.getValue());
	    }
	    return mbo;
	}

	/**
	 * Get the dummy record from the real set that doesn't get linked up to anything in the database
	 * @return MboRemote
	 * @throws RemoteException
	 */
	public MboRemote getZombie() throws RemoteException
	{
		if (currentWO == null)
		{
			return null;
		}
		try
		{
			// Any MXException yields null.
			return currentWO.getMboSet(relationship).getZombie();
		}
		catch (MXException mxe)
		{
			return null;
		}
	}

	/**
	 * Pass the add check through to the real MboSet
	 */
	public void canAdd() throws MXException
	{
		// A RemoteException is dropped; only an MXException from the real set reaches the caller.
		try
		{
			((MboSet) currentWO.getMboSet(relationship)).canAdd();
		}
		catch (RemoteException e)
		{
		}
	}

	public void checkMethodAccess(String method) throws MXException
	{
		try
		{
			currentWO.getMboSet(relationship).checkMethodAccess(method);
		}
		catch (RemoteException e)
		{
		}
	}

	public void addedMbo(MboRemote newMbo, int position) throws MXException, RemoteException
	{
		// A work order added to CHILDREN that is a task is only listened to; its rows are not
		// loaded here. Any other added row is inserted at addPosition.
		if (newMbo instanceof WORemote)
		{
			if (newMbo.getBoolean("ISTASK"))
			{
				((MboSetListenable) newMbo.getMboSet(relationship)).addListener(this);
			}
		}
		else
		{
			if (addPosition == -1)
			{
				mboVec.add(newMbo);
				moveTo(mboVec.size() - 1);
			}
			else
			{
				mboVec.add(addPosition, newMbo);
				moveTo(addPosition);
			}
			// Reset so that a later add, not made through addAtIndex, lands at the top.
			addPosition = DEFAULT_ADD_POSITION;
		}
	}

	public void removedMbo(MboRemote newMbo, int position) throws MXException, RemoteException
	{
		removeFromVector(newMbo);
	}

	public void modifiedMbo(MboRemote modifiedMbo) throws MXException, RemoteException
	{
		// A change of task flag on a child loads its rows when it is now a task and unloads them
		// otherwise.
		if (modifiedMbo instanceof WORemote)
		{
			if (modifiedMbo.getBoolean("ISTASK"))
			{
				loadMbos(modifiedMbo.getMboSet(relationship));
			}
			else
			{
				unloadMbos(modifiedMbo.getMboSet(relationship));
			}
		}
	}

	// Additional methods required for IPC

	public void returnIPCParts(IpcSelectedPartsSetRemote partset) throws MXException, RemoteException
	{
		partset.returnWorkOrderActuals(this);
	}

	public void preValidateIpcBom(IpcBomSetRemote bomset) throws MXException, RemoteException
	{
		bomset.prevalidateAllowNoItem( !isFlagSet(NOADD) );
	}

}
