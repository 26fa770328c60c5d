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
import psdi.iface.mic.IntegrationContext;
import psdi.mbo.DBShortcut;
import psdi.mbo.FauxMboSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetListenable;
import psdi.mbo.MboSetListener;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueListener;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class ShowPlanMboSet extends FauxMboSet implements
		ShowPlanMboSetRemote, MboSetListener {

	protected String name = null;
	protected String relationship = null;
	protected boolean compareOrderBy = true; // a control variable for
												// ordering.

	protected OrderBy orderby = null;

	protected WO currentWO = null;
	protected ChildrenSet currentChildren = null;
	protected int currentChildPos = -1;

	/**
	 * constructor
	 * 
	 * @param ms
	 *            owner MboRemote
	 * @exception RemoteException
	 *                Remote exception
	 */
	public ShowPlanMboSet(MboRemote ms, String name, String relationship)
			throws RemoteException {
		super(ms);
		this.name = name;
		this.relationship = relationship;
		orderby = new OrderBy();
	}

	/**
	 * getName
	 * 
	 * @return String
	 * @exception RemoteException
	 *                Remote exception
	 */
	@Override
	public String getName() throws RemoteException {
		return name;
	}

	/**
	 * Set the owner, take the set info from the owner's plan set and make
	 * the owner the current work order
	 * 
	 * @param mbo
	 *            WO
	 * @exception MXException
	 *                mxexception
	 * @exception RemoteException
	 *                Remote exception
	 */
	@Override
	public final void setOwner(MboRemote mbo) throws MXException,
			RemoteException {
		super.setOwner(mbo);
		// The set info comes from the owner's real plan set. Without it, adds on this set would
		// not work.
		setMboSetInfo(getOwner().getMboSet(relationship).getMboSetInfo()); // needed
																			// for
																			// create

		setCurrentWorkOrder(mbo);
	}

	/**
	 * Sets the context to the given mbo.
	 * 
	 * @param mbo
	 *            the new context
	 * @exception MXException
	 *                mxexception
	 * @exception RemoteException
	 *                Remote exception
	 */
	public void setCurrentWorkOrder(MboRemote mbo) throws MXException,
			RemoteException {
		// The listener comes off the previous children set first, so events from the old work
		// order stop reaching this set.
		if (currentChildren != null) {
			currentChildren.removeListener(this);
		}

		currentWO = (WO) mbo;
		currentChildren = (ChildrenSet) currentWO.getMboSet("CHILDREN");
		currentChildPos = -1;
		reset();

		MboSetRemote topPlanSet = currentWO.getMboSet(relationship);
		((MboSetListenable) topPlanSet).addListener(this);
		currentChildren.addListener(this);

		// Only children already loaded in the set get listeners. lastLoaded starts again from zero
		// for the new work order.
		lastLoaded = 0;
		installChildSetListeners();
	}

	private int lastLoaded = 0;

	private void installChildSetListeners() throws MXException,
			RemoteException {
		// lastLoaded records how many children already have a listener. Calling this again only
		// attaches listeners to children loaded since the last call.
		int numLoaded = currentChildren.getSize();
		while (lastLoaded < numLoaded) {
			MboRemote childWO = currentChildren.getMbo(lastLoaded);
			MboSetRemote childPlanSet = childWO.getMboSet(relationship);
			((MboSetListenable) childPlanSet).addListener(this);
			lastLoaded++;
		}
	}

	/**
	 * fetchMbos
	 * 
	 * @param toPosition
	 *            int
	 * @exception MXException
	 *                mxexception
	 * @exception RemoteException
	 *                Remote exception
	 */
	@Override
	public void fetchMbos(int toPosition) throws MXException, RemoteException {
		// With an order by in effect, every record is loaded before sorting, because a partial
		// list cannot be ordered correctly. compareOrderBy is cleared afterwards, so later fetches
		// append unsorted until reset() sets it again.
		if (compareOrderBy && !orderby.isEmpty()) { // if order by.
			// 9999 acts as the "load everything" bound. Records past that position would not be
			// loaded before the sort.
			fetchMbosOriginal(9999); // load all records first.
			mboVec = (Vector) orderby.orderMboList(mboVec); // order all.
		} else {
			fetchMbosOriginal(toPosition); // no order by so load normally.
		}
		compareOrderBy = false;
	}

	/**
	 * reset
	 * 
	 * @exception MXException
	 *                mxexception
	 * @exception RemoteException
	 *                Remote exception
	 */
	@Override
	public void reset() throws MXException, RemoteException {
		super.reset();
		// A reset must reapply the order by and reload from the top-level plans.
		compareOrderBy = true;
		currentChildPos = -1;
	}

	private List<String> childrenWithData = null;

	private void fetchMbosOriginal(int toPosition) throws MXException,
			RemoteException {

		if (isClosed()) {
			System.out.println(name + ".fetchMbos - set closed, "
					+ "returning null");
			return;
		}

		// -1 means nothing is loaded yet for the current work order. The top-level plan records go
		// in first, then the query finds which children have rows in the relationship's table, so
		// children without plan data are skipped without opening their sets.
		if (currentChildPos == -1) {
			loadMbos(currentWO.getMboSet(relationship));
			currentChildPos = 0;
			childrenWithData = new LinkedList<String>();
			DBShortcut dbShortcut = new DBShortcut();
			// The relationship name is lowercased and used as the table name, so it must name a
			// real table with wonum and siteid columns. The site id is bound twice: once for the
			// plan table and once for the workorder subquery.
			String querySubRecords = "select distinct wonum from "
					+ relationship.toLowerCase() + " where siteid = :1 "
					+ "and wonum in (select distinct wonum from workorder "
					+ "where parent = :2 and siteid = :3) ";
			try {
				SqlFormat sqlFmt = new SqlFormat(getUserInfo(),
						querySubRecords);
				sqlFmt.setObject(1, "WORKORDER", "SITEID", currentWO
						.getString("siteid"));
				sqlFmt.setObject(2, "WORKORDER", "WONUM", currentWO
						.getString("wonum"));
				sqlFmt.setObject(3, "WORKORDER", "SITEID", currentWO
						.getString("siteid"));
				dbShortcut.connect(getUserInfo().getConnectionKey());
				ResultSet rs;
				rs = dbShortcut.executeQuery(sqlFmt.format());
				while (rs.next()) {
					childrenWithData.add(rs.getString(1));
				}
			} catch (SQLException e) {
				Object[] params = { Integer.valueOf(e.getErrorCode())
						.toString() };
				currentWO.getMboLogger().error(e);
				throw new MXSystemException("system", "sql", params);
			} finally {
				dbShortcut.close();
			}
		}

		MboSetRemote children = currentWO.getMboSet("CHILDREN");
		// Loads one child work order per pass until the vector holds more than toPosition entries
		// or the children run out. currentChildPos carries over between calls, so later fetches
		// resume where the last one stopped instead of rescanning.
		while (mboVec.size() <= toPosition) {
			MboRemote pc = children.getMbo(currentChildPos);
			currentChildPos++;
			if (pc == null) {
				break;
			}
			// only tasks with plan records, or duplicated tasks, are loaded
			if (pc.getBoolean("ISTASK")
					&& (childrenWithData.contains(pc.getString("wonum")) || ((WO) pc)
							.getDuplicated())) {
				loadMbos(pc.getMboSet(relationship));
			}
		}
	}

	void loadMbos(MboSetRemote set) throws MXException, RemoteException {

		// A set with pending changes is not requeried, so unsaved records stay visible. Otherwise
		// it is refiltered with this set's where clause.
		if (set.toBeSaved() == false) {
			set.setWhere(getWhere());
			set.reset();
		}

		int x = 0;
		for (Mbo wpl = (Mbo) set.getMbo(x); wpl != null; wpl = (Mbo) set
				.getMbo(x)) {
			// skip mbos marked for deletion
			if (wpl.toBeDeleted() == false && getFilter().satisfy(wpl)
					&& useAppWhere(wpl)) {
				// Loading the same set twice does not duplicate entries. Every record, even a
				// skipped one, still gets a TASKID listener.
				if (!mboVec.contains(wpl)) {
					mboVec.addElement(wpl);
				}
			}
			MboValue taskIDattr = wpl.getMboValue("TASKID");
			taskIDattr.addMboValueListener(new FldShowWPTaskID(taskIDattr));
			x++;
		}
	}

	/**
	 * With no application clause every record passes. Otherwise the parser service evaluates the
	 * clause against the record.
	 */
	private boolean useAppWhere(Mbo wpl) throws RemoteException, MXException {
		if (applicationClause == null) {
			return true;
		}
		ParserServiceRemote psr = (ParserServiceRemote) MXServer
				.getMXServer().lookup("PARSER");
		return psr.getBoolean(applicationClause, wpl);
	}

	void unloadMbos(MboSetRemote set) throws MXException, RemoteException {
		int x = 0;
		for (Mbo wpl = (Mbo) set.getMbo(x); wpl != null; wpl = (Mbo) set
				.getMbo(x)) {
			removeFromVector(wpl);
			x++;
		}
		((MboSetListenable) set).removeListener(this);
	}

	/**
	 * setOrderBy
	 * 
	 * @param oby
	 *            String
	 * @exception MXException
	 *                mxexception
	 * @exception RemoteException
	 *                Remote exception
	 */
	@Override
	public void setOrderBy(String oby) throws MXException, RemoteException {
		orderby.setOrderBy(oby);
	}

	/**
	 * getOrderBy
	 * 
	 * @return String
	 * @exception RemoteException
	 *                Remote exception
	 */
	@Override
	public String getOrderBy() throws RemoteException {
		return orderby.getOrderBy();
	}

	// ------------------------------ ADD ---------------------------------
	protected final int DEFAULT_ADD_POSITION = 0;
	protected int addPosition = DEFAULT_ADD_POSITION;

	/**
	 * addAtIndex
	 * 
	 * @param accessModifier
	 *            long
	 * @param index
	 *            int
	 * @return MboRemote
	 * @exception MXException
	 *                mxexception
	 * @exception RemoteException
	 *                Remote exception
	 */
	@Override
	public MboRemote addAtIndex(long accessModifier, int index)
			throws MXException, RemoteException {

		// -1 or any index past the end appends. Other negative values insert at the front.
		if (index == -1 || index > mboVec.size()) {
			addPosition = mboVec.size();
		} else {
			if (index < 0) {
				addPosition = 0;
			} else {
				addPosition = index;
			}
		}

		MboSet realSet = (MboSet) currentWO.getMboSet(relationship);

		return addForFauxSet(realSet);

	}

	protected Mbo addForFauxSet(MboSet realSet) throws RemoteException,
			MXException {
		// The real set's JSP defaults are saved and cleared, and this set's defaults are applied
		// for the one add. The saved defaults are then restored, so the real set keeps its own
		// defaults afterwards.
		HashMap<String, String> defaultsMap = (HashMap<String, String>) realSet
				.getJspDefaultValueHash().clone();
		realSet.getJspDefaultValueHash().clear();
		HashMap overrideSet = getJspDefaultValueHash();
		Iterator iterator = overrideSet.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = (Map.Entry) iterator.next();
			realSet.setDefaultValues(entry.getKey(), entry.getValue());
		}

		Mbo mbo = (Mbo) realSet.add();

		realSet.getJspDefaultValueHash().clear();
		for (Map.Entry<String, String> entry : defaultsMap.entrySet()) {
			realSet.setDefaultValues(entry.getKey(), entry.getValue());
		}

		return mbo;
	}

	/**
	 * getZombie
	 * 
	 * @return MboRemote
	 * @exception RemoteException
	 *                Remote exception
	 */
	@Override
	public MboRemote getZombie() throws RemoteException {
		// Returns null with no current work order or when the real set throws. The TASKID listener
		// is attached only once.
		if (currentWO == null) {
			return null;
		}

		try {
			MboRemote zombie = currentWO.getMboSet(relationship).getZombie();
			MboValue taskIDattr = ((Mbo) zombie).getMboValue("TASKID");
			Vector<MboValueListener> listeners = taskIDattr.getListeners();
			boolean taskLookupAttached = false;
			if (listeners != null) {
				for (MboValueListener listener : listeners) {
					if (listener instanceof FldShowWPTaskID) {
						taskLookupAttached = true;
						break;
					}
				}
			}
			if (!taskLookupAttached) {
				taskIDattr.addMboValueListener(new FldShowWPTaskID(taskIDattr));
			}
			return zombie;
		} catch (MXException mxe) {
			return null;
		}

	}

	/**
	 * canAdd
	 * 
	 * @exception MXException
	 *                mxexception
	 */
	public void canAdd() throws MXException {
		try {
			((MboSet) currentWO.getMboSet(relationship)).canAdd();
		} catch (RemoteException e) {
		}
	}

	/**
	 * checkMethodAccess
	 * 
	 * @param method
	 *            String
	 * @exception MXException
	 *                mxexception
	 */
	@Override
	public void checkMethodAccess(String method) throws MXException {
		try {
			currentWO.getMboSet(relationship)
					.checkMethodAccess(method);
		} catch (RemoteException e) {
		}
	}

	protected void finishPlanMove(MboRemote original, MboRemote copy)
			throws MXException, RemoteException {
		// override me
	}

	/**
	 * getDefaultValue
	 * 
	 * @param attribute
	 *            String
	 * @return String
	 * @exception MXException
	 *                mxexception
	 * @exception RemoteException
	 *                Remote exception
	 */
	@Override
	public String getDefaultValue(String attribute) throws MXException,
			RemoteException {
		if (currentWO != null) {
			return currentWO.getMboSet(relationship).getDefaultValue(attribute);
		} else {
			return null;
		}
	}

	/**
	 * setDefaultValue
	 * 
	 * @param attribute
	 *            String
	 * @param defaultValue
	 *            String
	 * @exception MXException
	 *                mxexception
	 * @exception RemoteException
	 *                Remote exception
	 */
	@Override
	public void setDefaultValue(String attribute, String defaultValue)
			throws MXException, RemoteException {
		if (currentWO != null) {
			currentWO.getMboSet(relationship).setDefaultValue(attribute,
					defaultValue);
		}
	}

	// the addPosition indicates the position where an added planning mbo
	// is placed in the list.
	/**
	 * addedMbo
	 * 
	 * @param newMbo
	 *            MboRemote
	 * @param code
	 *            int
	 * @exception MXException
	 *                mxexception
	 * @exception RemoteException
	 *                Remote exception
	 */
	@Override
	public void addedMbo(MboRemote newMbo, int code) throws MXException,
			RemoteException {
		// A new task brings its own plan set into view. A new non-task work order changes nothing
		// here.
		if (newMbo instanceof WORemote) {
			if (newMbo.getBoolean("ISTASK")) { // is a task
				MboSetRemote addedOwnerPlanSet = newMbo
						.getMboSet(relationship);
				loadMbos(addedOwnerPlanSet);
				((MboSetListenable) addedOwnerPlanSet).addListener(this);
			}
		} else { // is a planning mbo
			// addPosition is reset to DEFAULT_ADD_POSITION (0) after each add, so a plan record
			// added with no addAtIndex call goes to the front of the list.
			if (addPosition == -1) {
				mboVec.add(newMbo);
				moveTo(mboVec.size() - 1);
			} else {
				mboVec.add(addPosition, newMbo);
				moveTo(addPosition);
			}
			addPosition = DEFAULT_ADD_POSITION;

			// needed to populate lookup info in FldShowWPTaskID
			MboValue taskIDattr = ((Mbo) newMbo).getMboValue("TASKID");
			taskIDattr.addMboValueListener(new FldShowWPTaskID(taskIDattr));
		}
	}

	/**
	 * removedMbo
	 * 
	 * @param newMbo
	 *            MboRemote
	 * @param code
	 *            int
	 * @exception MXException
	 *                mxexception
	 * @exception RemoteException
	 *                Remote exception
	 */
	@Override
	public void removedMbo(MboRemote newMbo, int code) throws MXException,
			RemoteException {
		removeFromVector(newMbo);
	}

	/**
	 * modifiedMbo
	 * 
	 * @param modifiedMbo
	 *            MboRemote
	 * @exception MXException
	 *                mxexception
	 * @exception RemoteException
	 *                Remote exception
	 */
	@Override
	public void modifiedMbo(MboRemote modifiedMbo) throws MXException,
			RemoteException {

		if (modifiedMbo instanceof WORemote) {
			MboSetRemote modifiedOwnerPlanSet = modifiedMbo
					.getMboSet(relationship);
			// A work order that became a task gets its plans shown and listened to. One that
			// stopped being a task has them removed.
			if (modifiedMbo.getBoolean("ISTASK")) { // is a task
				loadMbos(modifiedOwnerPlanSet);
				((MboSetListenable) modifiedOwnerPlanSet).addListener(this);
			} else { // not a task
				unloadMbos(modifiedOwnerPlanSet);
				((MboSetListenable) modifiedOwnerPlanSet).removeListener(this);
			}
		} else { // is a planning record (e.g, task, material, job plan)
			// Just handle the change of the TASKID
			installChildSetListeners();

			String targetWonum = modifiedMbo.getString("WONUM");
			MboRemote targetWO = currentWO.getWOforWonum(targetWonum);
			// The replacement takes the old record's place in the list. addedMbo reads addPosition
			// when the copy is added to the target work order's plan set.
			addPosition = mboVec.indexOf(modifiedMbo);
			// A changed TASKID moves the record to another work order. It is copied into that work
			// order's plan set and the original is deleted, because it cannot be re-parented in
			// place.
			MboRemote newWpl = modifiedMbo.copy(targetWO
					.getMboSet(relationship));

			IntegrationContext ic = IntegrationContext.getCurrentContext();
			if (ic != null) {
				// The copy is stored under the original's unique id, so integration processing in
				// the same context can find the new record from the old id.
				ic.setProperty("" + modifiedMbo.getUniqueIDValue(), newWpl);
			}

			finishPlanMove(modifiedMbo, newWpl);

			modifiedMbo.delete();
			removeFromVector(modifiedMbo);
		}
	}

	// handle showplan specific IPC processing
	/**
	 * returnIPCParts
	 * 
	 * @param partset
	 *            IpcSelectedPartsSetRemote
	 * @exception MXException
	 *                mxexception
	 * @exception RemoteException
	 *                Remote exception
	 */
	public void returnIPCParts(IpcSelectedPartsSetRemote partset)
			throws MXException, RemoteException {
		partset.returnWorkOrderPlans(this);
	}

	/**
	 * preValidateIpcBom
	 * 
	 * @param bomset
	 *            IpcBomSetRemote
	 * @exception MXException
	 *                mxexception
	 * @exception RemoteException
	 *                Remote exception
	 */
	public void preValidateIpcBom(IpcBomSetRemote bomset) throws MXException,
			RemoteException {

		// The IPC BOM allows no item unless flag 1 is set on this set.
		bomset.prevalidateAllowNoItem(!isFlagSet(NOADD));
	}

	protected String applicationClause = null;

	@Override
	public void setAppWhere(String where) throws MXException, RemoteException {
		applicationClause = where;
	}

	@Override
	public String getAppWhere() throws MXException, RemoteException {
		return applicationClause;
	}


	/**
	 * Sets the given hours attribute of each shown plan line to the estimated duration (ESTDUR)
	 * of the work order or task that owns the line, as after a task is split each part keeps the
	 * hours of its own duration.
	 */
	protected void setHoursToDuration(String attribute) throws MXException, RemoteException {
		for (int i = 0; getMbo(i) != null; i++) {
			MboRemote line = getMbo(i);
			MboRemote wo = line.getOwner();
			if (wo != null && line.getDouble(attribute) != wo.getDouble("estdur"))
				line.setValue(attribute, wo.getDouble("estdur"));
		}
	}
}
