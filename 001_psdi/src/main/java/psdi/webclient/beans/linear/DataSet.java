package psdi.webclient.beans.linear;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfoStatic;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.DataBeanListener;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.LabelCache;
import psdi.webclient.system.controller.LabelCacheMgr;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * Contains attributes and data common to all types of classes Also include methods for finding and maintaining DataSets
 */
public class DataSet extends DataItem {

	private static final int logThreshold = 0;

	/** Linear client session for transaction and callback support */
	protected final LinearClientSession session;

	/**
	 * Set information, contains initializing data for the set
	 */
	protected final DataSetInfo setInfo;

	/**
	 * The parent data set for this data, null if root
	 */
	protected final DataSet parent;

	protected MboRemote parentMbo;

	protected MboSetRemote parentSet;
	

	/**
	 * The top level MboSet extracted from the XML descriptor file. Children of this set are accessed via the
	 * relationship attribute in a DataSetInfo
	 */
	protected MboSetRemote mboSet;

	/**
	 * Complete list of attributes and their associate labels
	 */
	protected final Map<String, String> attributeLabels;

	/**
	 * Calculated list of attributes used for making elements in a JSON data set package. The element attribute array of
	 * the set information is copied into an internal List to speed up element attributes checking.
	 */

	protected final List<String> elementAttributes;

	/**
	 * attribute used to divide up collections of items, like station for measurement points.
	 */
	protected final String idAttr;

	/**
	 * attribute used as a label, often a name or something derived from the ID
	 */
	protected final String labelAttr;

	/**
	 * attribute used as a description
	 */
	protected final String descriptionAttr;

	/**
	 * mbo attribute used to store the M value of the beginning of a segment (or the single M value for a point
	 */
	protected final String startMAttr;

	/**
	 * mbo attribute used to store the M value of the end of a segment (or the single M value for a point
	 */
	protected final String endMAttr;

	/** 
	 * Used for the attribute map entry "startM2" if defined.  This is used to hold
	 * the second start M for a segment so we handle multi-location relationships.
	 */
	protected final String startMAttr2;

	/** 
	 * Used for the attribute map entry "endM2" if defined.
	 */
	protected final String endMAttr2;

	protected boolean excludeAttributeMapFromJSON;

	/**
	 * List of model item children of this data set that have a key
	 */
	protected List<DataItem> items;

	/**
	 * Map of direct children this instance.
	 */
	protected final Map<String, DataSet> children;

	/**
	 * True once data is loaded into the MboSet for this data set.
	 */
	protected boolean loaded;

	/* Message description cache for the organization, shared with the child data sets. */
	protected CacheLvcMsgDesc lvcInfoMsgUtil;
	private DataBeanListener listener;
	private DataBean bean;
	public static MXLogger linearLogger = MXLoggerFactory
			.getLogger("maximo.linear.asset");

	/**
	 * Create a DataSet based on the setInfo descriptor. Copies some important attributes for convenience and creates blank
	 * collections needed by functions in this object.
	 */
	public DataSet(LinearClientSession session, MboRemote parentMbo,
			DataSetInfo setInfo, DataSet parent) throws RemoteException,
			MXException {
		this(session, parentMbo, setInfo, setInfo.id, parent);
		// The message cache is built for the organization of the parent mbo; child data sets
		// created in loadChildren reuse this instance.
		this.lvcInfoMsgUtil=  new CacheLvcMsgDesc(this.getOrgId(parentMbo));
	}

	/**
	 * Alternate constructor allows you to specify a new ID for the data set, so you can use the setInfo XML to make multiples like
	 * station and krp and you can distinguish between them by their id's.
	 */
	public DataSet(LinearClientSession session, MboRemote parentMbo,
			DataSetInfo setInfo, String id, DataSet parent) throws RemoteException,
			MXException {
		// The label comes from the label caches when a control id is set, otherwise it is the set
		// id.
		super(id, getLabel(session, setInfo), session.getUserInfo().getLocale());

		this.parentMbo = parentMbo;
		this.session = session;
		this.setInfo = setInfo;
		this.parent = parent;
		this.attributeLabels = new HashMap<String, String>();

		// set standard ID and label attributes
		this.idAttr = getAttribute(setInfo, "id");
		this.labelAttr = getAttribute(setInfo, "labelAttr");
		this.descriptionAttr = getAttribute(setInfo, "description");

		// set M values
		this.startMAttr = getAttribute(setInfo, "startM");
		this.endMAttr = getAttribute(setInfo, "endM");
		this.startMAttr2 = getAttribute(setInfo, "startM2");
		this.endMAttr2 = getAttribute(setInfo, "endM2");

		// copy element attributes into a List to speed up checking
		this.elementAttributes = new ArrayList<String>();
		// Element and extra attributes are entered in the label map with a null title;
		// updateLabels fills in titles once the MboSet is known, and attributes without metadata
		// keep null.
		if (setInfo.elementAttributes != null) {
			for (int i = 0; i < setInfo.elementAttributes.length; i++) {
				this.elementAttributes.add(setInfo.elementAttributes[i]);
				// add to attribute label map
				if (!this.attributeLabels
						.containsKey(setInfo.elementAttributes[i]))
					this.attributeLabels.put(setInfo.elementAttributes[i], null);
			}
		}
		// process extra attributes
		if (setInfo.extraAttributeLabels != null) {
			for (int i = 0; i < setInfo.extraAttributeLabels.length; i++) {
				// add to attribute label map
				if (!this.attributeLabels
						.containsKey(setInfo.extraAttributeLabels[i]))
					this.attributeLabels.put(setInfo.extraAttributeLabels[i],
							null);
			}
		}

		// create calculated structures shared by all data sets

		// List of child data objects
		this.items = new ArrayList<DataItem>();
		// Map for key based child look ups
		this.children = new HashMap<String, DataSet>();

		// Listener attached to a data bean in resolveMboSet. Refresh-all (flag 2048) and data
		// changes (save, undo) reset this set and its children; row-only changes (flag 128) and
		// other events only log.
		listener = new DataBeanListener() {
			/** Called for adding and removing rows, respond by resetting its self and children */
			public void structureChangedEvent(DataBean speaker) {
				if (speaker == null) {
					if (DataSet.this.session.getDebugLevel() > 0) {
						System.out.println("structureChange " + getId() + " - speaker is null");
					}
				} else if (speaker.isTableStateFlagSet(128L)) {
					if (DataSet.this.session.getDebugLevel() > 0) {
						System.out.println("structureChange " + getId() + " - table row changed");
					}
				} else if (speaker.isTableStateFlagSet(2048L)) {
					if (DataSet.this.session.getDebugLevel() > 0) {
						System.out.println("structureChange " + getId() + " - refresh all rows");
					}
					reset();
				} else {
					if (DataSet.this.session.getDebugLevel() > 0) {
						System.out.println("structureChange " + getId() + " - other");
					}
				}
			}

			/** Called for save and undo events, respond by resetting its self and children */
			public void dataChangedEvent(DataBean speaker) {
				if (DataSet.this.session.getDebugLevel() > 0) {
					System.out.println("dataChange " + getId());
				}
				reset();
			}
		};
	}

	private static String getLabel(LinearClientSession restSession, DataSetInfo setInfo) {
		if (setInfo.labelControlId != null) {
			String property = setInfo.labelControlProperty;
			if (property == null)
				property = "label";
			
			WebClientSession session = restSession.getWebClientSession();
			String app = setInfo.labelAppId;
			if (app == null)
				app = session.getCurrentAppId();
			
			LabelCache labelcache = LabelCacheMgr.getAppLabelCache(app, session);
			String value = labelcache.getString(setInfo.labelControlId, property);
			// The system label cache is tried when the app cache has no entry or only the
			// placeholder for a missing base-language value.
			if (value == null || value.equals(MboSet.strNoBaseLangValueEntered)) {
				LabelCache syscache = LabelCacheMgr.getSystemLabelCache(session);
				value = syscache.getString(setInfo.labelControlId, property);
			}
			
			if (value != null) {
				return value;
			}
		}
		return setInfo.id;
	}
	
	protected String getPath() {
		if(parent != null) {
			// Paths join ids from the root down, for example "asset/station/krp"; reset registers
			// this path for refresh.
			return parent.getPath() + '/' + getId();
		} else {
			return getId();
		}
	}

	/* helper to resolve attribute names and record in the labels */
	private String getAttribute(DataSetInfo setInfo, String name) {
		if (setInfo.attributes != null) {
			String value = setInfo.attributes.get(name);
			// The first mention of a resolved attribute name adds it to the label map; the result
			// is null when attributes are absent or the name is not mapped.
			if (value != null && !this.attributeLabels.containsKey(value))
				this.attributeLabels.put(value, null);
			return value;
		}
		return null;
	}

	/**
	 * Create a instance of a DataSet from the information in a DataSetInfo definition.
	 */
	protected static DataSet newInstance(LinearClientSession session,
			MboRemote parentMbo, DataSetInfo setInfo, DataSet parent) throws MXException,
			RemoteException {
		// Loads the class named in setInfo, defaulting to DataSet, which must have the public
		// (session, parentMbo, setInfo, parent) constructor. MX, remote and runtime exceptions
		// from the constructor are rethrown; any other failure is printed and null is returned.
		Class<?> dataSetClass;
		try {
			String className = setInfo.className;
			if (className == null)
				className = DataSet.class.getName();
			
			dataSetClass = Class.forName(className);
			Constructor<?>[] constructors = dataSetClass.getConstructors();
			for (int i = 0; i < constructors.length; i++) {
				constructors[i].toString();
			}
			// constructor needed to get parentMbo passed in
			Constructor<?> constructor = dataSetClass.getConstructor(new Class[] {
					LinearClientSession.class, MboRemote.class,
					DataSetInfo.class, DataSet.class });
			return (DataSet) constructor.newInstance(new Object[] { session,
					parentMbo, setInfo, parent });
		} catch (InvocationTargetException ex) {
			Throwable cause = ex.getCause();
			if (cause instanceof MXException)
				throw (MXException) cause;
			if (cause instanceof RemoteException)
				throw (RemoteException) cause;
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates a data set from the given definition, using the session and parent mbo of this data set.
	 */
	protected DataSet newInstance(DataSetInfo setInfo, DataSet parent) throws RemoteException,
			MXException {
		// Children are created with this set's parent mbo, not with an mbo from this set.
		return DataSet.newInstance(this.session, this.parentMbo, setInfo, parent);
	}

	private void updateLabels() throws MXException, RemoteException {
		if (this.mboSet == null)
			return;

		for (String key : this.attributeLabels.keySet()) {
			MboValueInfoStatic mvi = this.mboSet.getMboValueInfoStatic(key);
			if (mvi != null)
				this.attributeLabels.put(key, mvi.getTitle());
		}
	}

	/**
	 * add a child to this data set
	 */
	protected void putChild(String id, DataSet dataSet) {
		// add a direct child
		if (!this.children.containsKey(id)) {
			this.items.add(dataSet);
			this.children.put(id, dataSet);
		}
	}

	/**
	 * Load the data set.
	 */
	public synchronized void loadData() throws MXException, RemoteException {
		// Setting loaded before loading prevents a re-entrant call from loading twice; reset
		// clears the flag.
		if (this.loaded)
			return;
		this.loaded = true;
		int debugLevel = this.session.getDebugLevel();
		resolveMboSet();	
		if(debugLevel > 0) {
			System.out.println("Loaded  DataSet " + getId() + " MboSet where clause: "
					+ (this.mboSet == null ? "null" : this.mboSet.getCompleteWhere()));
		}

		// update attribute labels based on actual mbo metadata from the MboSet
		updateLabels();

		// fetch child records
		loadChildren();
		if (debugLevel > 0) {
			System.out.println("Loaded  Children of " + getId() + " child length = "
					+ this.children.size() + " item length = " + this.items.size());
		}
	}

	/**
	 * Find the base data set. This can be a top level mbo set or a bean.
	 */
	protected void resolveMboSet() throws MXException, RemoteException {
		int debugLevel = this.session.getDebugLevel();
		// resolve a MboSet from either a bean or a parent MboSet relationship
		// determines type to build from information in the set definition
		if (this.setInfo.beanId != null) {
			// Resolve mboset from a databean in the current app
			if (debugLevel > 0) {
				System.out.println("Loading DataSet " + getId() + " beanId:" + this.setInfo.beanId);
			}
			AppInstance app = this.session.getCurrentApp();
			this.bean = app.getDataBean(this.setInfo.beanId);
			this.mboSet = this.bean.getMboSet();
			this.bean.addListener(this.listener);
		} else if (this.setInfo.relationship != null) {
			// contruct a mboset from a relationship
			if (debugLevel > 0) {
				System.out.println("Loading DataSet " + getId() + " parentMbo:"
						+ this.parentMbo.getName() + " relationship: "
						+ this.setInfo.relationship);
			}
			// A relationship-based set is ordered by the id attribute and reset so it is read
			// fresh from the parent mbo.
			this.mboSet = this.parentMbo.getMboSet(this.setInfo.relationship);
			this.mboSet.setOrderBy(this.idAttr);
			this.mboSet.reset();
		}
	}

	/**
	 * Load child data sets based on the current data set definition. This will load data objects from direct and nested children
	 * in the set information.
	 * 
	 * @throws RemoteException
	 * @throws MXException
	 */
	protected void loadChildren() throws MXException, RemoteException {

		if (this.setInfo.children != null) {

			// Load direct children
			for (int i = 0; i < this.setInfo.children.length; i++) {
				String id = this.setInfo.children[i].id;
				// find direct child
				DataSet dataSet = this.children.get(id);
				// Existing children are reused and share this set's message cache. Deferred
				// children are created but only loaded on request.
				if (dataSet == null) {
					dataSet = newInstance(this.setInfo.children[i], this);
					dataSet.lvcInfoMsgUtil = this.lvcInfoMsgUtil;
					putChild(id, dataSet);
				} else if (!this.items.contains(dataSet)) {
					this.items.add(dataSet);
				}
				// check load on defer flag
				if (!dataSet.setInfo.deferLoading)
					dataSet.loadData();
			}
		}

	}

	@Override
	protected synchronized void reset() {

		super.reset();
		
		// reloaded on the next get
		this.session.addToRefreshList(getPath());
		
		// Clearing items while keeping children lets the next loadData rebuild items, re-adding
		// children already present; children are reset
		// recursively.
		this.loaded = false;

		if (this.items != null)
			this.items.clear();

		for (DataSet dataSet : this.children.values())
			dataSet.reset();
	}

	public void cleanup() {
		// Detaching the listener first stops bean events from resetting a set that is being torn
		// down.
		if (this.bean != null) {
			this.bean.removeListener(this.listener);
			this.bean = null;
		}

		// clean up all children, depth first
		for (DataSet dataSet : this.children.values())
			dataSet.cleanup();
		this.children.clear();

		if (this.items != null) {
			// cleanup item list
			for (DataItem item : this.items)
				item.cleanup();
			this.items.clear();
		}

		// super Dataitem clean up
		super.cleanup();
	}

	protected DataSet getDataSet(String id) throws MXException, RemoteException {
		// find child corresponding to path
		DataSet dataSet = this.children.get(id);

		// if not found
		if (dataSet == null) {

			// find a child definition that matches
			for (int i = 0; i < this.setInfo.children.length; i++) {
				String otherId = this.setInfo.children[i].id;
				// if found child
				if (id.equals(otherId)) {
					dataSet = newInstance(this.setInfo.children[i], this);
					putChild(id, dataSet);
				}
			}
		}

		// load child if it was found and its loading is not deferred
		if (dataSet != null && !dataSet.setInfo.deferLoading)
			dataSet.loadData();

		// not found returns null
		return dataSet;
	}
	
	public JSONObject toJSON() {
		JSONObject val = super.toJSON();
		// An unloaded deferred set reports "deferred" in place of items, so the client knows to
		// fetch it later.
		if(this.setInfo.deferLoading && !this.loaded) {			
		    val.put("items", "deferred");
		    return val;
		}
		if(!this.excludeAttributeMapFromJSON) {
			JSONObject attributes = new JSONObject();
			putAttribute(attributes, "id", this.idAttr);
			putAttribute(attributes, "description", this.descriptionAttr);
			// staring M-value attribute
			putAttribute(attributes, "startM", this.startMAttr);
			// last M-value attribute
			putAttribute(attributes, "endM", this.endMAttr);
			// place A start M-value attribute
			putAttribute(attributes, "startM2", this.startMAttr2);
			// place A end M-value attribute
			putAttribute(attributes, "endM2", this.endMAttr2);
			if(!attributes.isEmpty())
				val.put("attributeMap", attributes);
		}
		if(this.setInfo.elementLabelAttribute != null)
			val.put("elementLabelAttribute", this.setInfo.elementLabelAttribute);
		if(this.attributeLabels != null && !this.attributeLabels.isEmpty()) {
			JSONObject info = new JSONObject();
			for(Map.Entry<String, String> entry: this.attributeLabels.entrySet())
				info.put(entry.getKey(), entry.getValue());
			val.put("attributeLabels", info);
		}
	    if(this.items != null) {
	    	JSONArray values = new JSONArray(this.items.size());
	    	for(DataItem lnrData : this.items) 
	    		values.add(lnrData.toJSON());
	        val.put("items", values);
	    }
		return val;
	}
	
	private void putAttribute(JSONObject attributes, String name, String value) {
		if(value != null)
			attributes.put(name, value);
	}
		
	public String getOrgId(MboRemote mbo) throws RemoteException, MXException {
		String orgId=null;
		if (mbo != null && mbo.getUserInfo()!=null) {
			// Uses the organization of the user's insert site, otherwise the site and organization
			// of the current app's main record; null when neither has one.
			orgId=MXServer.getMXServer().getMaximoDD().getOrgId(mbo.getUserInfo().getInsertSite());
			if (orgId == null) {
				AppInstance app = this.session.getCurrentApp();
				DataBean table=app.getDataBean();
				MboRemote appMbo = table.getMbo();
				orgId= appMbo.getSiteOrg()[1];
				if (orgId == null || orgId.isEmpty()) {
					linearLogger.debug("No Organization was found in DataSet");
					return null;
				}
				return orgId;
			}
			return orgId;
		}
		return null;
	}
	
	protected String getControlInstanceName(String beanId) throws MXException, RemoteException {
		String controlInstanceName = null;
		// Maps known data source ids to the control names used to look up rows per page; any other
		// id gives null.
		if ("specifications_datasrc".equalsIgnoreCase(beanId)) {
			controlInstanceName = "specifications_specifications_table";
		}
		else if ("features_datasrc".equalsIgnoreCase(beanId)) {
			controlInstanceName = "features_asset_feature";
		}
		else if ("relationships_datasrc".equalsIgnoreCase(beanId)) {
			controlInstanceName = "Relationships_table";
		}
		else if ("workorders_datasrc".equalsIgnoreCase(beanId)) {
			controlInstanceName = "work_tabs_wo_table";
		}
		else if ("tickets_datasrc".equalsIgnoreCase(beanId)) {
			controlInstanceName = "work_tabs_tickets_table";
		}
		return controlInstanceName;
	}
	
	protected int getRowsPerPageFromPresentation(String controlInsanceName) throws MXException, RemoteException {
		WebClientRuntime wcr = WebClientRuntime.getWebClientRuntime();
		String appXML = wcr.getAppXML(this.session.getCurrentApp().getId());
		// Adding 20 skips the length of displayrowsperpage plus the =" that follows, landing on
		// the value. If the next displayrowsperpage comes after the table body ends, the table has
		// no setting of its own, so 10 is used.
		int rowsAttrIndex = appXML.indexOf("displayrowsperpage", appXML.indexOf("\"" + controlInsanceName + "\""));
		int firstQuoteIndex = rowsAttrIndex + 20;
		int tableBodyEndIndex = appXML.indexOf("</tablebody>", appXML.indexOf("\"" + controlInsanceName + "\""));
		// If displayrowsperpage attribute is set only for tabcontainer, default it to 10 rows.
		if (rowsAttrIndex < 0 || firstQuoteIndex > tableBodyEndIndex)
			return 10;
		int lastQuoteIndex = appXML.indexOf("\"", firstQuoteIndex);
		return Integer.parseInt(appXML.substring(firstQuoteIndex, lastQuoteIndex));
	}
}
