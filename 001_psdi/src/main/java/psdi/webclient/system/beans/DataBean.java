package psdi.webclient.system.beans;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import psdi.mbo.MboData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetData;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.mbo.MboValueInfoStatic;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.BitFlag;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.DatasrcInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.erm.UIERMEntity;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * The data of a control that is a data source: a set of records (the object its control names,
 * a relationship of its parent bean's current record, or its parent bean's own set), the current
 * row, and the events of the control that the bean handles by name. Listeners hear when the data
 * or its structure changes.
 */
public class DataBean implements DataBeanListener
{
	/**
	 * How many rows a page of the bean's table shows (its "displayrowsperpage", else 20).
	 */
	protected int rowsperpage = 20;

	/**
	 * handleEvent treats 0 as unhandled. A handler that returns EVENT_STOP_ALL is therefore passed
	 * on to the parent bean as well.
	 */
	public static final int EVENT_STOP_ALL = 0;
	public static final int EVENT_HANDLED = 1;
	public static final int EVENT_CONTINUE = 2;

	/** Table state flag: rows are being selected. */
	public static final long TABLE_SELECT_MODE = 0x8000L;

	protected WebClientSession clientSession;
	protected WebClientSession sessionContext;
	protected AppInstance app;
	protected DatasrcInstance creatingControl;
	protected WebClientEvent creatingEvent;
	protected DataBean parent;
	protected MboSetRemote mboSetRemote;
	protected String mboName;
	protected String parentRelationship;
	protected int currentRow;
	protected MboData currentRecordData;
	protected boolean hasTableData;
	protected int dialogReferences;
	protected boolean esigvalidated;
	protected boolean resetRemote;
	protected String id;
	private String returnAttribute;
	private String returnControlId;
	private String returnComponentId;
	private boolean initialized;
	private BitFlag tableStateFlags = new BitFlag();
	/** The bean's set is its parent's records (no object or relationship of its own). */
	private boolean parentsSet;
	private List<DataBeanListener> listeners = new ArrayList<DataBeanListener>();
	private Map<String, String> savedQbe;
	private Map<String, MboRemote> defaultMbos = new HashMap<String, MboRemote>();

	/**
	 * Sets the bean up for the control that made it.
	 */
	public void setupBean(WebClientSession wcs, AppInstance app, DatasrcInstance control, DataBean parent)
	{
		this.clientSession = wcs;
		this.sessionContext = wcs;
		this.app = app;
		this.creatingControl = control;
		this.creatingEvent = wcs.getCurrentEvent();
		this.parent = parent;
		this.id = control.getId();
		String name = control.getProperty("mboname");
		// A blank property counts as absent, so a blank mboname falls back to the parent's
		// records.
		this.mboName = WebClientRuntime.isNull(name) ? null : name;
		String rel = control.getProperty("relationship");
		this.parentRelationship = WebClientRuntime.isNull(rel) ? null : rel;
		if (parent != null && this.mboName == null && this.parentRelationship == null)
		{
			// a bean over its parent's records (a dialog's) starts on its parent's current record
			this.currentRow = parent.getCurrentRow();
		}
		String rows = control.getProperty("displayrowsperpage");
		if (!WebClientRuntime.isNull(rows))
		{
			// A value that is not a whole number throws NumberFormatException.
			this.rowsperpage = Integer.parseInt(rows);
		}
		// Runs last, so an override of the one-argument form sees every field set above.
		setupBean(wcs);
	}

	/**
	 * Sets the bean up for the session; called last when the bean is made for its control (the
	 * place where a bean prepares what it needs from the session).
	 */
	public void setupBean(WebClientSession wcs)
	{
		this.clientSession = wcs;
		this.sessionContext = wcs;
		// Fills only what is missing, so the app and event given by the longer form are kept.
		if (this.app == null)
		{
			this.app = wcs.getCurrentApp();
		}
		if (this.creatingEvent == null)
		{
			this.creatingEvent = wcs.getCurrentEvent();
		}
	}

	public String getId()
	{
		return id;
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Called once, when the bean's control is initialized.
	 */
	public void initializeBean() throws MXException, RemoteException
	{
		// Set before initialize, so isInitialized is already true while it runs.
		initialized = true;
		initialize();
	}

	protected void initialize() throws MXException, RemoteException
	{
	}

	public DataBean getParent()
	{
		return parent;
	}

	public void setParent(DataBean parent)
	{
		this.parent = parent;
	}

	/**
	 * The parent bean, and the relationship of its current record this bean's records are.
	 */
	public void setParent(DataBean parent, String relationship)
	{
		this.parent = parent;
		this.parentRelationship = relationship;
		mboSetRemote = null;
	}

	public DatasrcInstance getCreator()
	{
		return creatingControl;
	}

	public MXSession getMXSession()
	{
		return clientSession.getMXSession();
	}

	/**
	 * The bean's handler of the event; else its parent bean's.
	 */
	public int handleEvent(WebClientEvent event)
	{
		int ret;
		try
		{
			ret = callMethod(event);
		}
		catch (MXException e)
		{
			// handleEvent declares no MXException, so a handler's one leaves it wrapped.
			throw new BaseInstance.EventException(e);
		}
		// 0 means no handler, or a handler that returned 0: the parent bean gets the event. A bean
		// that is its own parent does not call itself.
		if (ret == 0 && parent != null && parent != this)
		{
			ret = parent.handleEvent(event);
		}
		return ret;
	}

	/**
	 * Calls the bean's public method named by the event (or its upper case form); 0 when the
	 * bean has none.
	 */
	public int callMethod(WebClientEvent event) throws MXException
	{
		return callMethod(event, new Class[0], new Object[0]);
	}

	/** Whether the rows were read again and none was moved to since (next goes to the first). */
	private boolean atReset;

	/** The bean's event handlers that are running. */
	private final java.util.Set<String> handlersRunning = new java.util.HashSet<String>();

	/**
	 * Calls the method of the event's name that takes the parameters, else the one that takes
	 * none. A handler that passes its event on to the event of its own name (as a list action to
	 * its dialog) is not called again: the event is left unhandled, so it opens that dialog.
	 */
	public int callMethod(WebClientEvent event, Class[] paramTypes, Object[] params) throws MXException
	{
		java.lang.reflect.Method m = null;
		// The event's name is tried as given, then in upper case. For each name the form with the
		// parameters is tried before the one with none.
		for (String name : new String[] { event.getType(), event.getType().toUpperCase() })
		{
			try
			{
				m = getClass().getMethod(name, paramTypes);
			}
			catch (NoSuchMethodException e)
			{
				try
				{
					m = getClass().getMethod(name);
					// The no-argument form was found, so invoke is given no arguments.
					params = new Object[0];
				}
				catch (NoSuchMethodException e2)
				{
					continue;
				}
			}
			break;
		}
		// Only methods returning int or void are called. A handler of the same name already
		// running on this bean is not entered again, and the event counts as unhandled.
		if (m == null || (m.getReturnType() != int.class && m.getReturnType() != void.class) || !handlersRunning.add(m.getName()))
		{
			return 0;
		}
		try
		{
			Object ret = m.invoke(this, params);
			// A void handler returns null and counts as EVENT_HANDLED.
			return ret instanceof Integer ? (Integer) ret : EVENT_HANDLED;
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			// The handler's own exception is rethrown, so callers see it rather than the
			// reflection wrapper.
			Throwable cause = e.getCause();
			if (cause instanceof MXException)
			{
				throw (MXException) cause;
			}
			if (cause instanceof RuntimeException)
			{
				throw (RuntimeException) cause;
			}
			throw new BaseInstance.EventException(cause);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
		finally
		{
			// m is set here, since a missing method returned above. Removing the name in finally
			// lets a handler that threw be called again.
			handlersRunning.remove(m.getName());
		}
	}

	// ---- the set

	/**
	 * The bean's set, made on first use; a relationship's set is made again when its parent bean's
	 * current record is another (as after that bean's set was reset and read again).
	 */
	public MboSetRemote getMboSet() throws MXException, RemoteException
	{
		// A relationship's set is made again when its owner is no longer the parent's current
		// record. A set with no owner is kept.
		if (mboSetRemote != null && parentRelationship != null && parent != null && mboSetRemote.getOwner() != null && mboSetRemote.getOwner() != parent.getMbo())
		{
			resetDataBean();
		}
		// Not for ResultsBean, which keeps its own set even when made over the parent's records.
		if (parentsSet && mboSetRemote != null && !(this instanceof ResultsBean) && mboSetRemote != parent.getMboSet())
		{
			// the parent's records were replaced (a record opened from the list): they are the bean's
			mboSetRemote = parent.getMboSet();
		}
		if (mboSetRemote == null)
		{
			mboSetRemote = getMboSetRemote();
		}
		return mboSetRemote;
	}

	/**
	 * Makes the bean's set: of the object it names, else the relationship (else the set) of its
	 * parent bean's current record.
	 */
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{
		// Kept as is once made; getMboSet clears the field to have it made again.
		if (mboSetRemote != null)
		{
			return mboSetRemote;
		}
		if (mboName != null)
		{
			MboSetRemote set = getMXSession().getMboSet(mboName);
			if (app != null)
			{
				set.setApp(app.getApp());
			}
			if (set instanceof NonPersistentMboSetRemote)
			{
				// a dialog over a non-persistent object edits its one object
				((NonPersistentMboSetRemote) set).setup();
			}
			return set;
		}
		if (parent != null)
		{
			if (parentRelationship != null)
			{
				MboRemote owner = parent.getMbo();
				// With no current record on the parent there is no set. getMboSet then returns
				// null, and callers check for it.
				MboSetRemote set = owner == null ? null : owner.getMboSet(parentRelationship);
				// Only for a dialog and only when empty, so records the set already holds are not
				// set up again.
				if (set instanceof NonPersistentMboSetRemote && creatingControl != null && "dialog".equals(creatingControl.getType()) && set.isEmpty())
				{
					// a dialog over in-memory records of the owner's (a downtime report, its downtime history)
					((NonPersistentMboSetRemote) set).setup();
				}
				return set;
			}
			// Marks the bean as sharing its parent's set, so getMboSet follows the parent when
			// that set is replaced.
			parentsSet = true;
			return parent.getMboSet();
		}
		// No object and no parent: the bean has no set.
		return null;
	}

	/**
	 * The object of the bean's records.
	 */
	public String getMboName() throws MXException, RemoteException
	{
		if (mboName != null)
		{
			return mboName.toUpperCase();
		}
		MboSetRemote set = getMboSet();
		return set == null ? null : set.getName();
	}

	/**
	 * Makes the set again (as after a change of the parent's record).
	 */
	public void resetDataBean()
	{
		// The next getMboSet makes the set again; the row goes back to the first. Listeners and
		// child tables hear of it.
		mboSetRemote = null;
		currentRow = 0;
		fireStructureChangedEvent();
	}

	public int count() throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		return set == null ? 0 : set.count();
	}

	public boolean isEmpty() throws MXException, RemoteException
	{
		return count() == 0;
	}

	public boolean hasPageRows()
	{
		// Any failure counts as no rows.
		try
		{
			return count() > 0;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public MboSetRemote getRemoteForDownload() throws MXException, RemoteException
	{
		return getMboSet();
	}

	public MboSetData getMboSetData(int start, int count, String[] attributes) throws MXException, RemoteException
	{
		return getMboSet().getMboSetData(start, count, attributes);
	}

	/**
	 * The attributes that the bean's control and the controls within it show.
	 */
	public String[] getAttributes()
	{
		List<String> names = new ArrayList<String>();
		addAttributes(creatingControl, names);
		return names.toArray(new String[0]);
	}

	private void addAttributes(BaseInstance control, List<String> names)
	{
		if (control == null)
		{
			return;
		}
		String attribute = control.getProperty("dataattribute");
		// Names are upper-cased and kept once each, in the order the control tree is walked,
		// parent before children.
		if (!WebClientRuntime.isNull(attribute) && !names.contains(attribute.toUpperCase()))
		{
			names.add(attribute.toUpperCase());
		}
		for (BaseInstance child : control.getChildren())
		{
			addAttributes(child, names);
		}
	}

	// ---- rows

	public int getCurrentRow()
	{
		return currentRow;
	}

	/**
	 * Moves to the row of the bean's set (fetched with its query as it now stands) and makes it
	 * the current one.
	 */
	public void moveTo(int row) throws MXException, RemoteException
	{
		setCurrentRow(row);
	}

	/**
	 * Makes the row the current one (the beans of its relationships follow it); true when the set
	 * has such a row.
	 */
	public boolean setCurrentRow(int row) throws MXException, RemoteException
	{
		// The row is kept even when the set has no such row or the move fails. A negative row
		// moves nothing and leaves the record data as it was.
		currentRow = row;
		atReset = false;
		boolean exists = false;
		try
		{
			MboSetRemote set = getMboSet();
			if (set != null && row >= 0)
			{
				set.moveTo(row);
				MboRemote mbo = set.getMbo(row);
				exists = mbo != null;
				currentRecordData = mbo == null ? null : mbo.getMboData(getAttributes());
			}
		}
		catch (Exception e)
		{
			currentRecordData = null;
		}
		fireDataChangedEvent();
		// Beans over this bean's relationships drop their sets and make them from the new current
		// record.
		fireChildChangedEvent();
		return exists;
	}

	/**
	 * The record of the current row (null when the set is empty).
	 */
	public MboRemote getMbo()
	{
		try
		{
			return getMbo(currentRow);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public MboRemote getMbo(int row) throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		return set == null || row < 0 ? null : set.getMbo(row);
	}

	public MboRemote getMboOrZombie() throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		return mbo == null ? getZombie() : mbo;
	}

	public MboRemote getZombie() throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		return set == null ? null : set.getZombie();
	}

	/**
	 * Makes the record of the unique id the current one (fetching it when the set does not hold
	 * it).
	 */
	public MboRemote getMboForUniqueId(long id) throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		// Walks the rows from 0 until getMbo gives null, so i ends as the number of rows held.
		int i = 0;
		for (; ; i++)
		{
			MboRemote m = set.getMbo(i);
			if (m == null)
			{
				break;
			}
			if (m.getUniqueIDValue() == id)
			{
				setCurrentRow(i);
				return m;
			}
		}
		// a record the set does not hold is read into it after its last row (row i)
		MboRemote m = set.getMboForUniqueId(id);
		if (m != null)
		{
			setCurrentRow(i);
		}
		return m;
	}

	public long getUniqueIdValue() throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		// -1 when there is no current record.
		return mbo == null ? -1 : mbo.getUniqueIDValue();
	}

	public boolean isNewRow()
	{
		try
		{
			MboRemote mbo = getMbo();
			return mbo != null && mbo.isNew();
		}
		catch (RemoteException e)
		{
			return false;
		}
	}

	/**
	 * The row an event concerns: the event's, else the current one.
	 */
	public int getRowIndexFromEvent(WebClientEvent event)
	{
		return event == null || event.getRow() < 0 ? currentRow : event.getRow();
	}

	/**
	 * Moves to the next row (after a reset, to the first), as a loop over the rows does; false
	 * when there is none.
	 */
	public boolean next() throws MXException, RemoteException
	{
		// Example: after reset() currentRow is 0 and atReset true, so the first next() lands on
		// row 0 and the second on row 1. Any setCurrentRow clears atReset.
		int row = atReset ? 0 : currentRow + 1;
		MboRemote mbo = getMbo(row);
		if (mbo != null)
		{
			setCurrentRow(row);
		}
		return mbo != null;
	}

	public Vector<MboRemote> getSelection() throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		return set == null ? new Vector<MboRemote>() : set.getSelection();
	}

	// ---- values

	public String getString(String attribute)
	{
		try
		{
			MboRemote mbo = getMbo();
			return mbo == null ? "" : mbo.getString(attribute);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public String getString(int row, String attribute) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo(row);
		return mbo == null ? "" : mbo.getString(attribute);
	}

	public boolean getBoolean(String attribute) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		return mbo != null && mbo.getBoolean(attribute);
	}

	public java.util.Date getDate(String attribute) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		return mbo == null ? null : mbo.getDate(attribute);
	}

	public MboValueData getMboValueData(String attribute)
	{
		try
		{
			MboRemote mbo = getMbo();
			return mbo == null ? null : mbo.getMboValueData(attribute);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public MboValueInfoStatic getMboValueInfo(String attribute) throws MXException, RemoteException
	{
		return getMboSet().getMboValueInfoStatic(attribute);
	}

	public boolean isAttribute(String attribute)
	{
		try
		{
			return getMboSet().getMboValueInfoStatic(attribute) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The attribute's title (its MAXATTRIBUTE title, else its name).
	 */
	public String getTitle(String attribute)
	{
		try
		{
			MboValueInfoStatic info = getMboSet().getMboValueInfoStatic(attribute);
			return info == null || WebClientRuntime.isNull(info.getTitle()) ? attribute : info.getTitle();
		}
		catch (Exception e)
		{
			return attribute;
		}
	}

	public void setValue(String attribute, String value) throws MXException
	{
		setValue(attribute, value, 0L);
	}

	/**
	 * Sets the value on the current record, through the row form (which beans override to act on
	 * a value set).
	 */
	public void setValue(String attribute, String value, long flags) throws MXException
	{
		// This form needs a current record; the row form below skips a missing row without error.
		if (getMbo() == null)
		{
			throw new MXApplicationException("system", "norecord");
		}
		setValue(currentRow, attribute, value, flags);
	}

	public void setValue(int row, String attribute, String value) throws MXException, RemoteException
	{
		setValue(row, attribute, value, 0L);
	}

	public void setValue(int row, String attribute, String value, long flags) throws MXException
	{
		try
		{
			MboRemote mbo = getMbo(row);
			if (mbo != null)
			{
				mbo.setValue(attribute, value, flags);
				fireDataChangedEvent();
			}
		}
		catch (RemoteException e)
		{
			throw new psdi.util.MXSystemException("system", "remoteexception", e);
		}
	}

	public void setValue(String attribute, MboRemote value) throws MXException
	{
		MboRemote mbo = getMbo();
		if (mbo != null)
		{
			try
			{
				mbo.setValue(attribute, value);
			}
			catch (RemoteException e)
			{
				throw new psdi.util.MXSystemException("system", "remoteexception", e);
			}
			fireDataChangedEvent();
		}
	}

	/**
	 * The value a field sends: set on the row of its control. In a field with a lookup (smart fill,
	 * unless webclient.smartfill is "off" or the control is "smartfilloff") a value that is no key
	 * of its list is the part of one: the only record of the list holding it is set, or the lookup
	 * opens over those that hold it.
	 */
	public void setValueFromComponent(BoundComponentInstance component, WebClientEvent event, String value) throws MXException
	{
		int row = getRowIndexFromEvent(event);
		String attribute = component.getProperty("dataattribute");
		psdi.webclient.system.controller.ControlInstance control = component.getControl();
		try
		{
			// Moves to the event's row first, since smart fill and the setValue calls below act on
			// the current record.
			if (row != currentRow)
			{
				setCurrentRow(row);
			}
			if (control != null && !WebClientRuntime.isNull(control.getProperty("lookup")) && !WebClientRuntime.isNull(value)
					&& !"off".equals(WebClientRuntime.getWebClientProperty("webclient.smartfill", "on")) && !control.getBoolean("smartfilloff"))
			{
				// Exact match first. A non-empty exact result, or no record to search from, leaves
				// matches null, and the value is set as typed.
				MboSetRemote exact = smartFill(row, attribute, value, true);
				MboSetRemote matches = exact == null || !exact.isEmpty() ? null : smartFill(row, attribute, value, false);
				// Two or more partial matches: the lookup opens over them, and the typed part is
				// kept for getSmartFillValue.
				if (matches != null && matches.getMbo(1) != null)
				{
					setReturnAttribute(attribute);
					setReturnControlId(control.getId());
					smartFillValue = value;
					clientSession.handleEvent(new WebClientEvent(control.getProperty("lookup"), control.getId(), matches, clientSession));
					return;
				}
				// Exactly one partial match: that record is set instead of the typed text.
				if (matches != null && matches.getMbo(0) != null)
				{
					setValue(attribute, matches.getMbo(0));
					return;
				}
			}
		}
		catch (RemoteException e)
		{
			throw new psdi.util.MXSystemException("system", "remoteexception", e);
		}
		// Reached with no lookup, smart fill off, an exact match, or no partial match: the text is
		// set as typed.
		setValue(attribute, value);
	}

	/** The part of a value that the lookup open was narrowed to (smart fill). */
	private String smartFillValue;

	public void setDefaultValue(String attribute, String value) throws MXException, RemoteException
	{
		getMboSet().setDefaultValue(attribute, value);
	}

	/**
	 * A record the attribute of the records this bean adds takes its value from.
	 */
	public void setDefaultValue(String attribute, MboRemote value) throws MXException, RemoteException
	{
		// One record per attribute, a later one replacing it. Applied to every record insert or
		// insertAtEnd adds, until the bean is made again.
		defaultMbos.put(attribute, value);
	}

	private void applyDefaults() throws MXException, RemoteException
	{
		// Acts on the current record; insert has already made the new record current.
		MboRemote mbo = getMbo();
		for (Map.Entry<String, MboRemote> d : defaultMbos.entrySet())
		{
			mbo.setValue(d.getKey(), d.getValue());
		}
	}

	/**
	 * The records an attribute's value may be taken from.
	 */
	public MboSetRemote getList(String attribute) throws MXException, RemoteException
	{
		return getList(currentRow, attribute);
	}

	public MboSetRemote getList(int row, String attribute) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo(row);
		return mbo == null ? null : mbo.getList(attribute);
	}

	/**
	 * The records of an attribute's list that match the typed value (its key equal to it when
	 * exactMatch, else containing it).
	 */
	public MboSetRemote smartFill(int row, String attribute, String value, boolean exactMatch) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo(row);
		return mbo == null ? null : mbo.smartFind(app == null ? null : app.getApp(), attribute, value, exactMatch);
	}

	/**
	 * The value list of an attribute as {value, description} rows.
	 */
	public String[][] getDataList(int row, String attribute) throws MXException, RemoteException
	{
		return getDataList(row, attribute, null, null);
	}

	public String[][] getDataList(int row, String attribute, String valueAttribute, String descAttribute) throws MXException, RemoteException
	{
		MboSetRemote list = getList(row, attribute);
		if (list == null)
		{
			return null;
		}
		List<String[]> rows = new ArrayList<String[]>();
		for (MboRemote m = list.moveFirst(); m != null; m = list.moveNext())
		{
			// Without names given, "value" and "description" are read. A blank description shows
			// the value.
			String v = m.getString(valueAttribute == null ? "value" : valueAttribute);
			String d = descAttribute == null ? m.getString("description") : m.getString(descAttribute);
			rows.add(new String[] { v, WebClientRuntime.isNull(d) ? v : d });
		}
		return rows.toArray(new String[rows.size()][]);
	}

	// ---- queries

	public void setQbe(String attribute, String value) throws MXException
	{
		try
		{
			getMboSet().setQbe(attribute, value);
		}
		catch (RemoteException e)
		{
			throw new MXApplicationException("system", "remoteexception", e);
		}
	}

	/**
	 * Queries the records whose attribute has one of the values the set's records hold.
	 */
	public void setQbe(String attribute, MboSetRemote values) throws MXException, RemoteException
	{
		List<String> list = new ArrayList<String>();
		for (MboRemote m = values.moveFirst(); m != null; m = values.moveNext())
		{
			// Each value gets "=" for an exact match and the values are joined by commas: records
			// A and B give "=A,=B". An empty set gives "".
			list.add("=" + m.getString(attribute));
		}
		getMboSet().setQbe(attribute, String.join(",", list));
	}

	public String getQbe(String attribute)
	{
		try
		{
			return getMboSet().getQbe(attribute);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * The attributes the query is on, with their query values.
	 */
	public java.util.Hashtable<String, String> getQbeAttributes() throws MXException, RemoteException
	{
		java.util.Hashtable<String, String> qbe = new java.util.Hashtable<String, String>();
		MboSetRemote set = getMboSet();
		for (java.util.Iterator<psdi.mbo.MboValueInfo> i = set.getMboSetInfo().getAttributes(); i.hasNext();)
		{
			String attribute = i.next().getAttributeName();
			String value = set.getQbe(attribute);
			if (!WebClientRuntime.isNull(value))
			{
				// Only attributes with a query value, keyed in lower case.
				qbe.put(attribute.toLowerCase(), value);
			}
		}
		return qbe;
	}

	public void resetQbe() throws MXException, RemoteException
	{
		getMboSet().resetQbe();
	}

	public void setQbeExactMatch(boolean exact) throws MXException, RemoteException
	{
		getMboSet().setQbeExactMatch(exact);
	}

	public void setQbeCaseSensitive(boolean sensitive) throws MXException, RemoteException
	{
		getMboSet().setQbeCaseSensitive(sensitive);
	}

	public void setUserWhere(String where) throws MXException
	{
		try
		{
			getMboSet().setUserWhere(where);
		}
		catch (RemoteException e)
		{
			throw new MXApplicationException("system", "remoteexception", e);
		}
	}

	public String getUserAndQbeWhere() throws MXException, RemoteException
	{
		return getMboSet().getCompleteWhere();
	}

	public void setOrderBy(String orderBy) throws MXException, RemoteException
	{
		getMboSet().setOrderBy(orderBy);
	}

	public void setApp(String app) throws MXException, RemoteException
	{
		getMboSet().setApp(app);
	}

	/**
	 * The bean's records are of its app.
	 */
	public void setApp() throws MXException, RemoteException
	{
		if (app != null)
		{
			setApp(app.getApp());
		}
	}

	/**
	 * Runs the app's saved query of the name on the bean's set.
	 */
	public void useQuery(String clauseName) throws MXException, RemoteException
	{
		MboSetRemote queries = getMXSession().getMboSet("QUERY");
		// Saved queries of the bean's app by clause name; app must be set here.
		psdi.mbo.SqlFormat sqf = new psdi.mbo.SqlFormat(queries.getUserInfo(), "app = :1 and clausename = :2");
		sqf.setObject(1, "QUERY", "APP", app.getApp());
		sqf.setObject(2, "QUERY", "CLAUSENAME", clauseName);
		queries.setWhere(sqf.format());
		MboRemote q = queries.getMbo(0);
		if (q != null)
		{
			setUserWhere(q.getString("clause"));
			reset();
		}
		queries.close();
	}

	public void saveCurrentQbeSettings(boolean save) throws MXException, RemoteException
	{
		savedQbe = new HashMap<String, String>(getQbeAttributes());
	}

	public void restoreSavedQbeSettings() throws MXException, RemoteException
	{
		if (savedQbe != null)
		{
			for (Map.Entry<String, String> q : savedQbe.entrySet())
			{
				// Only the saved attributes are set again; others keep their current query value.
				getMboSet().setQbe(q.getKey(), q.getValue());
			}
		}
	}

	public void clearSavedQbeSettings()
	{
		savedQbe = null;
	}

	// ---- table state

	public BitFlag getTableStateFlags()
	{
		return tableStateFlags;
	}

	public boolean isTableStateFlagSet(long flag)
	{
		return tableStateFlags.isFlagSet(flag);
	}

	public void setTableFlag(long flag, boolean state)
	{
		tableStateFlags.setFlag(flag, state);
	}

	public UIERMEntity getUIERMEntity()
	{
		return null;
	}

	// ---- changes

	public void addListener(DataBeanListener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void removeListener(DataBeanListener listener)
	{
		listeners.remove(listener);
	}

	public void fireDataChangedEvent()
	{
		// A copy is walked, so a listener may add or remove listeners while it is told.
		for (DataBeanListener l : new ArrayList<DataBeanListener>(listeners))
		{
			l.dataChangedEvent(this);
		}
	}

	public void fireDataChangedEvent(DataBean speaker)
	{
		fireDataChangedEvent();
	}

	/**
	 * Tells the listeners that the structure of the speaker's records changed.
	 */
	public void fireStructureChangedEvent(DataBean speaker)
	{
		for (DataBeanListener l : new ArrayList<DataBeanListener>(listeners))
		{
			l.structureChangedEvent(speaker);
		}
	}

	/**
	 * Tells the listeners that the structure of the bean's records changed; the tables over its
	 * current record's relationships read their rows again (those holding no unsaved changes).
	 */
	public void fireStructureChangedEvent()
	{
		for (DataBeanListener l : new ArrayList<DataBeanListener>(listeners))
		{
			l.structureChangedEvent(this);
		}
		// Child tables over this bean's current record, whose set has been made, are read again. A
		// set with unsaved changes is left alone.
		for (DataBean bean : app == null ? new ArrayList<DataBean>() : new ArrayList<DataBean>(app.getBeans().values()))
		{
			if (bean.parent == this && bean.parentRelationship != null && bean.mboSetRemote != null && bean.boundToTable())
			{
				try
				{
					// The owner's own relationship set is reset first, then the bean is made again
					// so it picks that set up.
					MboSetRemote set = getMbo() == null ? null : getMbo().getMboSet(bean.parentRelationship);
					if (set != null && !set.toBeSaved())
					{
						set.reset();
						bean.resetDataBean();
					}
				}
				catch (Exception e)
				{
					// the table shows its rows as they stand
				}
			}
		}
	}

	/**
	 * Tells the beans whose set hangs on this bean's current record to make theirs again.
	 */
	public void fireChildChangedEvent()
	{
		if (app != null)
		{
			for (DataBean bean : new ArrayList<DataBean>(app.getBeans().values()))
			{
				// Every relationship child is reset, table or not; each makes its set from the new
				// record on next use.
				if (bean.parent == this && bean.parentRelationship != null)
				{
					bean.resetDataBean();
				}
			}
		}
	}

	public void dataChangedEvent(DataBean speaker)
	{
		fireDataChangedEvent();
	}

	public void structureChangedEvent(DataBean speaker)
	{
		fireStructureChangedEvent();
	}

	public int refreshTable()
	{
		fireDataChangedEvent();
		return EVENT_HANDLED;
	}

	/**
	 * The bean's set made again from its source (the current record of its parent, its object's
	 * query): a relationship's set keeps the rows not yet saved.
	 */
	public int reloadTable() throws MXException, RemoteException
	{
		// The bean is dropped first, so getMboSet below takes the set from the parent's current
		// record before it is read again.
		resetDataBean();
		// a relationship's set is kept by its owner: its rows are read again too, unless it holds
		// changes not saved yet (an action just added to a node of the workflow designer)
		MboSetRemote set = getMboSet();
		if (set != null && !set.toBeSaved())
		{
			set.reset();
		}
		return EVENT_HANDLED;
	}

	public void sendRefreshTable()
	{
		fireStructureChangedEvent();
	}

	public void invalidateTableData()
	{
		fireStructureChangedEvent();
	}

	public boolean hasModifications() throws MXException, RemoteException
	{
		return toBeSaved();
	}

	public void recHasChanged()
	{
		fireDataChangedEvent();
	}

	// ---- actions

	public void reset() throws MXException
	{
		try
		{
			MboSetRemote set = getMboSet();
			if (set != null)
			{
				set.reset();
			}
		}
		catch (RemoteException e)
		{
			throw new psdi.util.MXSystemException("system", "remoteexception", e);
		}
		// The row goes back to 0 and atReset is set, so the next call to next() stays on row 0.
		currentRow = 0;
		atReset = true;
		fireStructureChangedEvent();
	}

	public boolean toBeSaved() throws MXException
	{
		try
		{
			MboSetRemote set = getMboSet();
			return set != null && set.toBeSaved();
		}
		catch (RemoteException e)
		{
			throw new psdi.util.MXSystemException("system", "remoteexception", e);
		}
	}

	/**
	 * Saves the bean's set (a child bean's changes are saved with its parent's); the tables over
	 * the saved record's relationships then read their rows as stored.
	 */
	public void save() throws MXException
	{
		// A bean over a relationship or over its parent's records saves through its parent, up to
		// the bean that owns the set. The structure event then fires at each level.
		if (parent != null && (parentRelationship != null || mboName == null))
		{
			parent.save();
		}
		else
		{
			try
			{
				MboSetRemote set = getMboSet();
				if (set != null)
				{
					set.save();
					// The save's warnings go to the session to be shown.
					clientSession.addMXWarnings(set.getWarnings());
				}
			}
			catch (RemoteException e)
			{
				throw new psdi.util.MXSystemException("system", "remoteexception", e);
			}
		}
		fireStructureChangedEvent();
	}

	public void save(MboRemote mbo) throws MXException, RemoteException
	{
		mbo.getThisMboSet().save();
	}

	public void validate() throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		if (mbo != null)
		{
			mbo.validate();
		}
	}

	/**
	 * Adds a record and makes it the current row.
	 */
	public void insert() throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		set.add();
		// The new record becomes current before applyDefaults, which sets the defaults on the
		// current record.
		setCurrentRow(set.getCurrentPosition());
		applyDefaults();
		fireStructureChangedEvent();
	}

	public void insertAtEnd() throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		set.addAtEnd();
		setCurrentRow(set.getCurrentPosition());
		applyDefaults();
		fireStructureChangedEvent();
	}

	public int duplicateMbo() throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		if (mbo != null)
		{
			mbo.duplicate();
			setCurrentRow(getMboSet().getCurrentPosition());
			fireStructureChangedEvent();
		}
		return EVENT_HANDLED;
	}

	/**
	 * Marks the current record deleted (it goes when the set is saved).
	 */
	public int delete() throws MXException, RemoteException
	{
		return delete(currentRow);
	}

	public int delete(int row) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo(row);
		if (mbo != null)
		{
			mbo.delete();
			fireDataChangedEvent();
		}
		return EVENT_HANDLED;
	}

	/**
	 * The event "instantdelete": the current record is deleted at once (saved).
	 */
	public int instantdelete() throws MXException
	{
		try
		{
			// Deleted and saved at once, then read again, which puts the row back to the first.
			delete();
			getMboSet().save();
			reset();
		}
		catch (RemoteException e)
		{
			throw new psdi.util.MXSystemException("system", "remoteexception", e);
		}
		return EVENT_HANDLED;
	}

	public int deleteAndRemove() throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		if (mbo != null)
		{
			getMboSet().deleteAndRemove(mbo);
			fireStructureChangedEvent();
		}
		return EVENT_HANDLED;
	}

	/**
	 * Whether the bean has no current record.
	 */
	public boolean notExist() throws MXException, RemoteException
	{
		return getMbo() == null;
	}

	// ---- events the bean handles

	/**
	 * The event "setvalue" of a field: its value set into the field's attribute; 0 when the
	 * event did not come from a field.
	 */
	public int setvalue() throws MXException, RemoteException
	{
		WebClientEvent event = clientSession.getCurrentEvent();
		ComponentInstance c = event.getSourceComponentInstance();
		if (!(c instanceof BoundComponentInstance))
		{
			return 0;
		}
		setValueFromComponent((BoundComponentInstance) c, event, event.getValueString());
		return EVENT_HANDLED;
	}

	public void select(int row) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo(row);
		if (mbo != null)
		{
			mbo.select();
		}
	}

	public void unselect(int row) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo(row);
		if (mbo != null)
		{
			mbo.unselect();
		}
	}

	/**
	 * A row of the bean's table was chosen: it becomes the current row; while rows are being
	 * selected (TABLE_SELECT_MODE), its selection is turned on or off as well.
	 */
	public int selectrecord() throws MXException, RemoteException
	{
		WebClientEvent event = clientSession.getCurrentEvent();
		int row = getRowIndexFromEvent(event);
		if (event != null && event.getRow() < 0 && event.getValueString() != null)
		{
			// An event with no row may carry the row number as its value; a value that is not a
			// number throws NumberFormatException.
			row = Integer.parseInt(event.getValueString());
		}
		MboRemote mbo = getMbo(row);
		// The selection is switched only in select mode; the row becomes current either way.
		if (isTableStateFlagSet(TABLE_SELECT_MODE) && mbo != null)
		{
			if (mbo.isSelected())
			{
				mbo.unselect();
			}
			else
			{
				mbo.select();
			}
		}
		setCurrentRow(row);
		return EVENT_HANDLED;
	}

	public int addrow() throws MXException
	{
		try
		{
			insert();
		}
		catch (RemoteException e)
		{
			handleRemoteException(e);
		}
		return EVENT_HANDLED;
	}

	/**
	 * The event "filterrows": the table's query is run.
	 */
	public int filterrows() throws MXException
	{
		reset();
		return EVENT_HANDLED;
	}

	/**
	 * A table shows all its rows on one page, so there is no next or previous page to go to.
	 */
	public int scrollnext() throws MXException
	{
		return EVENT_HANDLED;
	}

	public int scrollprev() throws MXException
	{
		return EVENT_HANDLED;
	}

	/**
	 * The index of the first row of the table's page: 0, all rows being on one page.
	 */
	public int getPageStartIndex()
	{
		return 0;
	}

	public int highlightrow(int row) throws MXException
	{
		try
		{
			setCurrentRow(row);
		}
		catch (RemoteException e)
		{
			throw new psdi.util.MXSystemException("system", "remoteexception", e);
		}
		return EVENT_HANDLED;
	}

	public int toggledeleterow() throws MXException, RemoteException
	{
		int row = getRowIndexFromEvent(clientSession.getCurrentEvent());
		MboRemote mbo = getMbo(row);
		if (mbo != null)
		{
			if (mbo.toBeDeleted())
			{
				mbo.undelete();
			}
			else
			{
				mbo.delete();
			}
		}
		return EVENT_HANDLED;
	}

	/**
	 * The bean's work (a dialog's OK): a bean over a set of its own saves it.
	 */
	public int execute() throws MXException, RemoteException
	{
		// Checked in order: an in-memory set runs its own work, a named object is saved through
		// save(), and a set the bean made over neither a relationship nor the parent's set is
		// saved directly. A bean sharing its parent's set or over a relationship saves nothing
		// here.
		if (mboSetRemote instanceof NonPersistentMboSetRemote)
		{
			// the work of an in-memory set (by default, its save)
			((NonPersistentMboSetRemote) mboSetRemote).execute();
		}
		else if (mboName != null && mboSetRemote != null)
		{
			// save() still hands this to the parent bean when the bean also has a parent
			// relationship.
			save();
		}
		else if (mboSetRemote != null && parentRelationship == null && (parent == null || mboSetRemote != parent.getMboSet()))
		{
			// a set the bean made itself (its getMboSetRemote): the tables over the parent's record then read their rows as saved
			mboSetRemote.save();
			clientSession.addMXWarnings(mboSetRemote.getWarnings());
			if (parent != null)
			{
				parent.fireStructureChangedEvent();
			}
		}
		return EVENT_HANDLED;
	}

	/**
	 * Cancel of the bean's dialog: a bean over a relationship of its parent's record drops the
	 * changes it holds unsaved (the rows the dialog added), its set read again.
	 */
	public int cancelDialog() throws MXException, RemoteException
	{
		// Resetting drops every unsaved change of the relationship's set, not only those the
		// dialog made.
		if (parentRelationship != null && mboSetRemote != null && mboSetRemote.toBeSaved())
		{
			mboSetRemote.reset();
		}
		return EVENT_HANDLED;
	}

	/**
	 * OK of the bean's dialog: its work, then the dialog closes (unless a message box now
	 * shows over it).
	 */
	public int dialogok() throws MXException, RemoteException
	{
		// Taken before execute, since the work may put another page on top. closeDialog then
		// leaves the dialog open unless the event names it.
		PageInstance dialog = eventPage();
		execute();
		closeDialog(dialog);
		return EVENT_HANDLED;
	}

	/**
	 * The dialog's work sent as a long operation (after its bean's beforedolongop): here it runs at
	 * once, as OK.
	 */
	public int dolongop() throws MXException, RemoteException
	{
		return dialogok();
	}

	public int dialogcancel() throws MXException, RemoteException
	{
		PageInstance dialog = eventPage();
		cancelDialog();
		closeDialog(dialog);
		return EVENT_HANDLED;
	}

	/**
	 * Closes the bean's dialog, its work done or not (no cancel: the code that sends it after
	 * its own work keeps that work).
	 */
	public int dialogclose() throws MXException, RemoteException
	{
		closeDialog(eventPage());
		return EVENT_HANDLED;
	}

	/**
	 * The page (dialog) of the control the event was sent to, else the page on top.
	 */
	private PageInstance eventPage()
	{
		psdi.webclient.system.controller.ControlInstance c = clientSession.getControlInstance(clientSession.getCurrentEvent().getTargetId());
		// No control for the target, or one on no page: the current page is used.
		return c == null || c.getPage() == null ? clientSession.getCurrentPage() : c.getPage();
	}

	/**
	 * Closes the dialog when it is on top, or wherever it stands when the event names it by its id.
	 */
	private void closeDialog(PageInstance dialog)
	{
		// The application page is never popped. A dialog below the top closes only when the
		// event's target id is its own.
		if (app != null && dialog != null && (app.getCurrentPage() == dialog || dialog.getId().equalsIgnoreCase(clientSession.getCurrentEvent().getTargetId())) && dialog != app.getApplicationPage())
		{
			app.popPage(dialog);
			close();
		}
	}

	/**
	 * The bean's dialog closed: what the bean holds for it is released.
	 */
	public void close()
	{
		cleanup();
	}

	// ---- lookups

	/**
	 * Opens the lookup that the event's control names (its "lookup" property, a dialog of the app)
	 * over the list of the control's attribute; the record chosen there comes back to it.
	 */
	public int selectvalue() throws MXException, RemoteException
	{
		WebClientEvent event = clientSession.getCurrentEvent();
		psdi.webclient.system.controller.ControlInstance control = clientSession.getControlInstance(event.getTargetId());
		if (control == null || control.getProperty("lookup").length() == 0)
		{
			// The control has no lookup: the event goes on unhandled by this bean.
			return EVENT_CONTINUE;
		}
		setReturnAttribute(control.getProperty("dataattribute"));
		setReturnControlId(control.getId());
		// Cleared, so getSmartFillValue falls back to the field's value.
		smartFillValue = null;
		return clientSession.handleEvent(new WebClientEvent(control.getProperty("lookup"), event.getTargetId(),
			getList(getReturnAttribute()), clientSession));
	}

	public String getReturnAttribute()
	{
		return returnAttribute;
	}

	public void setReturnAttribute(String returnAttribute)
	{
		this.returnAttribute = returnAttribute;
	}

	public String getReturnControlId()
	{
		return returnControlId;
	}

	public void setReturnControlId(String returnControlId)
	{
		this.returnControlId = returnControlId;
	}

	public void setReturnComponentId(String returnComponentId)
	{
		this.returnComponentId = returnComponentId;
	}

	public ComponentInstance getReturnComponent()
	{
		PageInstance page = clientSession.getCurrentApp() == null ? null : clientSession.getCurrentApp().getApplicationPage();
		return page == null || returnComponentId == null ? null : page.getComponentInstance(returnComponentId);
	}

	/**
	 * Sets the value chosen in a lookup into the return attribute of this bean's record.
	 */
	public int returnLookupValue(String value) throws MXException
	{
		if (returnAttribute != null)
		{
			setValue(returnAttribute, value);
		}
		return EVENT_HANDLED;
	}

	/**
	 * Sets the record chosen in a lookup into the return attribute of this bean's record.
	 */
	public int returnLookupValue(MboRemote value) throws MXException
	{
		if (returnAttribute != null)
		{
			setValue(returnAttribute, value);
		}
		return EVENT_HANDLED;
	}

	/**
	 * The value typed in the field whose lookup is open.
	 */
	public String getSmartFillValue()
	{
		// The typed part from smart fill first, then the return attribute's value, else "".
		return smartFillValue != null ? smartFillValue : returnAttribute == null ? "" : getString(returnAttribute);
	}

	// ---- security

	public boolean hasSigOptionAccess(String sigOption) throws MXException, RemoteException
	{
		// With no app, every option is allowed.
		return app == null || app.hasSigOptionAccess(sigOption);
	}

	public boolean hasSigOptionAccess(int row, String sigOption) throws MXException, RemoteException
	{
		return hasSigOptionAccess(sigOption);
	}

	/**
	 * Marks the user's electronic signature as given for the bean's work.
	 */
	public void setEsigValidated(boolean esigvalidated)
	{
		this.esigvalidated = esigvalidated;
	}

	/**
	 * Asks for an electronic signature when the app's option requires one (SIGOPTION.ESIGENABLED)
	 * and the user has not given it for this event.
	 */
	public void checkESigAuthenticated(String option) throws MXException, RemoteException
	{
		// Throwing makes the user sign. Once setEsigValidated(true) is called, the check passes
		// until it is set false again.
		if (!esigvalidated && app != null && app.isESigOption(option))
		{
			throw new psdi.webclient.system.controller.ESigLoginException(clientSession.getCurrentEvent(), option, this);
		}
	}

	public int handleRemoteException(RemoteException e)
	{
		clientSession.showMessageBox(new psdi.util.MXSystemException("system", "remoteexception", e));
		return EVENT_HANDLED;
	}

	public void checkForAppError() throws MXException
	{
	}

	/**
	 * Before leaving records with changes, asks whether to save them: true to go on (saved, or
	 * changes dropped), false when the user cancelled.
	 */
	public boolean saveYesNoInteractionCheck() throws MXException
	{
		try
		{
			if (!toBeSaved())
			{
				return true;
			}
			int answer = psdi.util.MXApplicationYesNoCancelException.getUserInput("saveyesnocheck", psdi.server.MXServer.getMXServer(), clientSession.getUserInfo());
			switch (answer)
			{
			// No answer yet: the exception puts the question to the user.
			case psdi.util.MXApplicationYesNoCancelException.NULL:
				throw new psdi.util.MXApplicationYesNoCancelException("saveyesnocheck", "system", "saveorcontinue");
			case psdi.util.MXApplicationYesNoCancelException.YES:
				save();
				return true;
			case psdi.util.MXApplicationYesNoCancelException.NO:
				// No: the set is read again, dropping the changes. Any other answer means cancel
				// and returns false.
				getMboSet().reset();
				return true;
			default:
				return false;
			}
		}
		catch (RemoteException e)
		{
			throw new psdi.util.MXSystemException("system", "remoteexception", e);
		}
	}

	/**
	 * Whether the bean's set is shown by a table.
	 */
	public boolean boundToTable()
	{
		return creatingControl instanceof psdi.webclient.controls.Table;
	}

	public void cleanup()
	{
		// Only the listeners are dropped; the set and other fields stay.
		listeners.clear();
	}
}
