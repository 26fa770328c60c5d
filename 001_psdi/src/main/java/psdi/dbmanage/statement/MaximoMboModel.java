package psdi.dbmanage.statement;

import com.ibm.tivoli.maximo.dbmanage.DatabaseType;
import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ServerType;
import com.ibm.tivoli.maximo.dbmanage.connection.MTConnection;
import com.ibm.tivoli.maximo.dbmanage.connection.MTContext;
import com.ibm.tivoli.maximo.dbmanage.connection.MTStorageType;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import psdi.dbmanage.FrameworkData;
import psdi.dbmanage.ScriptFatalError;
import psdi.dbmanage.TableViewsUpdate;
import psdi.dbmanage.Utility;
import psdi.dbmanage.connection.DatabaseConnection;
import psdi.dbmanage.connection.TextSearchModel;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.StringUtility;

/**
* Maintain a model of maxobject, maxattribute, and a Maximo table.
*/
public class MaximoMboModel
{
	/**
	* Query for SameAs information.
	* <ul>
	* <li>&lt;object&gt; </li>
	* <li>&lt;attribute&gt; </li>
	* </ul>
	*/
	private static final String sameAsQuery = "select sameasobject, sameasattribute, maxtype, length, scale, mustbe "
			+ "from maxattribute where objectname='<object>' and attributename='<attribute>'";

	/**
	* Format of result from {@link #sameAsQuery}
	*/
	private static final AttributeStorageDefinition sameAsData = new AttributeStorageDefinition(new String[]
	{
			"sameasobject", "sameasattribute", "maxtype", "length", "scale", "mustbe"
	}, new AttributeClass[]
	{ AttributeClass.String, AttributeClass.String, AttributeClass.String,
			AttributeClass.Integer,  AttributeClass.Integer,
			AttributeClass.Boolean });

	/**
	* Format of information read for an attribute being dropped.
	*/
	private static final AttributeStorageDefinition DroppedColInfo = new AttributeStorageDefinition(new String[]
	{ "persistent", "attributeno", "isldowner" }, new AttributeClass[]
	{ AttributeClass.Boolean, AttributeClass.Integer, AttributeClass.Boolean });

	/**
	 * The object being modified.
	 */
	private String objectName;
	/**
	 * Indicates that this Mbo is being created.
	 */
	private boolean create;

	/**
	 * The ChangeStatement that the Mbo update occurs under.
	 */
	private ChangeStatement statement;

	/**
	 * The DatabaseConnection this is working with.
	 */
	private DatabaseConnection dc;
	/**
	 * The MT Connection if MT is enabled.
	 */
	private MTConnection mtc;
	
	/**
	 * Information about the currently installed system.
	 */
	private FrameworkData fd;

	/**
	 * Structure of maxobject table.
	 */
	private AttributeStorageDefinition objectAsd = new AttributeStorageDefinition(new String[]
	{
			"objectname", "classname", "description", "internal",
			"mainobject", "persistent", "servicename", "siteorgtype",
			"primarykey", "resourcetype" }, 
			new AttributeClass[]
	{ AttributeClass.String, AttributeClass.String,
			AttributeClass.String, AttributeClass.Boolean,
			AttributeClass.Boolean, AttributeClass.Boolean,
			AttributeClass.String, AttributeClass.String,
			AttributeClass.String,  AttributeClass.String });

	/**
	 * A holder for attributes from the maxobject table.
	 */
	private AttributeStorage maxObjectAttributes;

	/**
	 * A holder for attributes from the maxtable table.
	 */
	private AttributeStorage maxTableAttributes;

	/**
	 * Indicates if the table being modified is a view or not. Null indicates not checked yet.
	 */
	private Boolean isView = null;

	/**
	 *  persistent table flag.
	 */
	private Boolean persistentTable = null;

	/**
	 * List of all attribute definitions to be added to the object specified.
	 */
	private List<AttributeInformation> attributeAdditions = null;

	/**
	 * Indicates has LD column is in the object. Null indicates have not inspected the table for the column yet.
	 */
	private Boolean hasLD = null;

	/**
	 * Indicates if table has LangCode or not.  Null indicates have not checked yet.
	 */
	private Boolean hasLangCode = null;

	/**
	 * Precomputed where text to limit queries to objectname.
	 * <p>
	 * Looks like, " where objectname = 'THE_OBJECT'".
	 * </p>
	 */
	private String objectWhere = null;

	/**
	 * The where clause for operations on maxtable.
	 * <p>
	 * Looks like, " where tablename = 'THE_OBJECT'".
	 * </p>
	 */
	
	private String tableWhere = null;
	/**
	 * Maximum attribute number defined in the object.
	 * <p>
	 * This is cache maintained on the model so that it can facilitate numbering newly added attributes.
	 * </p>
	 */
	private Integer maxAttrNo = null;

	/**
	 * The primary key definition for the table, to be used to create the a primary key constraint on 
	 * the table.
	 * <p>
	 * The primary key constraint is only created if the table is persistent.
	 * </p>
	 */
	private String primaryKey = null;

	/**
	 * Map of attribute names and domain links.
	 */
	private Map<String, String> domainLinkMap = null;

	/**
	 * The list of attributes to drop.
	 */
	private HashSet<String> attributesToDrop = new HashSet<String>();

	/**
	 * Listeners for Mbo changes in this model.
	 */
	private List<MboChangeListener> mclList = new LinkedList<MboChangeListener>();

	/**
	 * The numbers of all the attributes that have been dropped during an update and require a renumber.
	 */
	private ArrayList<Integer> droppedNums;

	/**
	 * The numbers of all the attributes that have been added during the object's execution.
	 */
	private ArrayList<Integer> addedNums = new ArrayList<Integer>();

	/**
	 * Indicates a table rebuild is required.
	 */
	private boolean rebuildTable = false;

	/**
	 * If the object (currently being modified) exists and is userdefined or not.
	 * <p>
	 * If null, then table does not exist; otherwise, a boolean for userdefined flag.
	 * </p>
	 */
	private Boolean isTableUserDefined = null;
	
	/**
	 * The isview attribute of the current table.
	 */
	private Boolean isExistingView = null;

	
	/**
	 * Indicates the unique column of the table has been dropped, so it is cleared in maxtable.
	 */
	private boolean clearUID = false;

	/**
	 * Model for text search information.
	 */
	private TextSearchModel tsm;

	/**
	 * The storage model used for this table.
	 */
	private MTTableStorageModel storageModel;

	/**
	 * All of the modifications to the attributes in a table (or view).
	 */
	private List<StatementElement> attributeModifications = new LinkedList<StatementElement>();

	/**
	 * Models for this object and for the objects whose SameAs attributes are being modified, keyed by object name.
	 */
	private HashMap<String, MaximoMboModel> sameAsUpdates = new HashMap<String, MaximoMboModel>();
	
	/**
	 * If multi-tenancy is enabled then the targetContexts are stored before we start to modify the DDL.
	 */
	private List<MTContext> scriptContexts;
	
	/** Statics for update of maxattribute table for tenants.*/
	private static final String[] TENANTCANOWNVALUES = {"classname", "domainid", "defaultvalue", "title", "remarks"};

	private static final String SELECT_OBJECT_AUDIT = 
			"select 1 from maxobject where objectname = '<object>' and eauditenabled = 1 and " +
			"exists (select 1 from maxtable where tablename = '<object>' and eaudittbname in (select tablename from maxtable where isaudittable = 1))";
	
	/**
	 * Creates a MboModel using a table name from ChangeStatement and its DatabaseConnection.
	 * <p>
	 * Reads whether the object already exists, is userdefined and is a view.
	 * </p>
	 * @param statement the ChangeStatement to get properties from
	 */
	public MaximoMboModel(ChangeStatement statement) throws Exception
	{
		objectName = statement.getString("object").toUpperCase();
		maxObjectAttributes = null;
		maxTableAttributes = null;
		create = false;
		this.statement = statement;
		dc = statement.getConnection();
		if (dc.isMultitenancyEnabled())
		{
			mtc = dc.unwrap(MTConnection.class);
			scriptContexts = mtc.getTargetContext(); 
			// The target contexts are cleared for the length of the model's work and restored at
			// the end of execute(), so metadata reads and DDL run without a tenant target until
			// then.
			mtc.setTargetContexts(null);
		}
		fd = dc.getFrameworkData();
		
		tsm = dc.getTextSearchModel(objectName);
		
		AttributeStorageDefinition tableExistData = new AttributeStorageDefinition(new String[]
		{ "userdefined", "isview"}, 
		new AttributeClass[] {AttributeClass.Boolean, AttributeClass.Boolean });
		// No row means the object does not exist; isTableUserDefined then stays null, which is
		// what tableExists() tests.
		AttributeStorage as = fd.selectFirst("select userdefined, isview from maxobject where objectname = '" + objectName + "' ", tableExistData);
		if (as == null)
		{
			isTableUserDefined = null;
			isExistingView = null;
		}
		else
		{
			isTableUserDefined = as.getBoolean("userdefined");
			isExistingView = as.getBoolean("isview");
		}
		// This model registers itself so modifySameAs reuses it instead of building a second model
		// for the same object; executeUpdate removes it again before running the other entries.
		sameAsUpdates.put(objectName, this);
	}

	/**
	 * Get the persistent definitions for attributes in the object.
	 * @return List  The attributes of the object that are persistent.
	 * @throws SQLException If a DatabaseException is generated getting the columns.
	 */
	private List<AttributeInformation> getPersistentAttrDef()
			throws SQLException
	{
		return fd.getAttributeDefinitions(StringUtility.replaceAll(
				"objectname = '<object>' and persistent = 1 ", new Object[]
				{ "<object>", objectName }));
	}

	/**
	 * Indicates if the object existed in maxobject when this model was created.
	 * @return boolean   True of the table exists; otherwise false.
	 */
	public boolean tableExists() throws MXException
	{
		return isTableUserDefined != null;
	}

	/**
	 * Drop the table and perform all of the updates implied by that drop.
	 * <p>
	 * The metadata rows of the object are removed, referring views are dropped, 
	 * and the table and its sequences are dropped.
	 * </p>
	 * @throws Exception For database errors.  Other errors in the Utilities
	 * and handling of exceptions.
	 */
	public void drop() throws Exception
	{
		if (dc.isMultitenancyEnabled())
		{
			ExtensionViewUpdate evu = new ExtensionViewUpdate(objectName, isView(), dc);
			evu.dropTable(statement.script);
		}
		WhereSql ws = new WhereSql();
		ws.addColumnStringValue("tbname", objectName);
		String tbnameWhere = ws.generateWhereSql();

		// Metadata rows are deleted first and committed before sequences, referring views, text
		// search and the table itself are dropped.
		dc.unrulyStart();

		dc.doSql("delete from maxobject" + getObjectWhere());
		dc.doSql("delete from maxobjectcfg" + getObjectWhere());

		dc.doSql("delete from maxtable" + getTableWhere());
		dc.doSql("delete from maxtablecfg" + getTableWhere());

		dc.doSql("delete from maxattribute" + getObjectWhere());
		dc.doSql("delete from maxattributecfg" + getObjectWhere());

		WhereSql vs = new WhereSql();
		vs.addColumnStringValue("viewname", objectName);
		String viewWhere = vs.generateWhereSql();
		dc.doSql("delete from maxview where " + viewWhere);
		dc.doSql("delete from maxviewcfg where " + viewWhere);
		dc.doSql("delete from maxviewcolumn where " + viewWhere);
		dc.doSql("delete from maxviewcolumncfg where " + viewWhere);

		dc.doSql("delete from maxsyskeys where ixname in (select name from maxsysindexes where "
				+ tbnameWhere + ")");
		dc.doSql("delete from maxsysindexes where " + tbnameWhere);

		dc.commit();

		dc.dropTableSequences(objectName);
		List<String> sqlUpdateTemplates = new LinkedList<String>();
		sqlUpdateTemplates
				.add("update maxattribute set sameasobject = null, sameasattribute = null where sameasobject = '<object>' ");
		sqlUpdateTemplates
				.add("update maxattributecfg set sameasobject = null, sameasattribute = null where sameasobject = '<object>' ");
		sqlUpdateTemplates
				.add("delete from longdescription where ldownertable = '<object>' ");
		sqlUpdateTemplates
				.add("delete from maxrelationship where parent = '<object>' or child = '<object>' ");
		sqlUpdateTemplates
				.add("Delete From doclinks Where ownertable = '<object>' ");

		List<String> sqlUpdates = new LinkedList<String>();
		for (String template : sqlUpdateTemplates)
			sqlUpdates.add(StringUtility.replaceAll(template, new Object[]
			{ "<object>", objectName }));
		dc.doSql(sqlUpdates);

		fd.clearMaxDomainLinks(objectName, null);

		// Check for other cleanup required in views for this Object.
		String[] referringViews = fd.selectAllStrings(StringUtility
				.replaceAll("select distinct viewname from maxviewcolumn where tablename = '<object>' ",
						new Object[]
						{ "<object>", objectName }));
		for (int i = 0; i < referringViews.length; i++)
		{
			DropViewStatement dvs = new DropViewStatement(statement.script,
					null);
			dvs.set("name", referringViews[i]);
			dvs.run();
		}
		tsm.dropTable();
		dc.commit();
		dc.dropTable(objectName);
		dc.unrulyStop();
		dc.commit();
		
		// The trailing true is passed so a missing view of that name does not stop the drop.
		dc.doSql("drop view " + objectName.toLowerCase(), true);
	}

	/**
	 * Gets or creates the MaxTable attributes holder.
	 * @return AttributeStorage  The holder of maxtable attributes for the object being modified.
	 */
	private AttributeStorage getMaxTableAttributes()
	{
		if (maxTableAttributes == null)
		{
			AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[]
			{ "tablename", "addrowstamp", "isaudittable", "restoredata",
					"storagepartition", "textsearchenabled", 
					"islangtable", "uniquecolumnname" }, new AttributeClass[]
			{ AttributeClass.String, AttributeClass.Boolean,
					AttributeClass.Boolean, AttributeClass.Boolean,
					AttributeClass.String, AttributeClass.Boolean,
					AttributeClass.Boolean, AttributeClass.String });
			asd.addDefinition("trigroot", AttributeClass.String);
			asd.addDefinition("langcolumnname", AttributeClass.String);
			asd.addDefinition("storagetype", AttributeClass.Integer);
			maxTableAttributes = new AttributeStorage(asd);
		}
		return maxTableAttributes;
	}

	/**
	 * Set the attribute and attribute value on the data used for
	 * creating and updating the maxtable, and maxobject table of interest.
	 * <p>
	 * All calls to set an attribute should go through this method. It puts the 
	 * attribute value in the correct attribute holding data.
	 * </p>
	 * @param attr The attribute name of the attribute be set.
	 * @param value The value to set the attribute to, null to clear it.
	 */
	private void set(String attr, Object value)
	{
		// A primary key is held apart and only used later to build an index; it never becomes a
		// maxobject or maxtable column.
		if (attr.equals("primarykey"))
		{ // The primary key attribute must not end up in the maxobject table...
			primaryKey = (String) value;
			return;
		}
		// "type" is stored as siteorgtype, with ORGANIZATION shortened to ORG and ORGWITHSITE to
		// ORGSITE.
		if (attr.equals("type"))
		{
			String mboType = ((String) value).toUpperCase();
			if (mboType.equals("ORGANIZATION"))
				mboType = "ORG";
			if (mboType.equals("ORGWITHSITE"))
				mboType = "ORGSITE";
			attr = "siteorgtype";
			value = mboType;
		}
		// Names that belong to the maxobject layout go to maxObjectAttributes; every other name
		// goes to the maxtable holder.
		if (objectAsd.hasAttribute(attr))
		{
			if (maxObjectAttributes == null)
			{
				maxObjectAttributes = new AttributeStorage(objectAsd);
			}
			maxObjectAttributes.set(attr, value);
		}
		else
		{
			getMaxTableAttributes().set(attr, value);
		}
	}

	/**
	 * Add or update the table and the attribute definitions in objectAttributes to the target
	 * database as directed by the ChangeStatement passed to the constructor.
	 * <p>
	 * When the table is being created, then this does all of the 
	 * inserts to the tables for all attributes and creates the Maximo table specified.
	 * Otherwise the attributes that exist are altered
	 * as requested, the attributes that are being added are added, and the Maximo table 
	 * is altered to reflect the addition and modifications.
	 * </p>
	 * @throws Exception For an database exceptions or any other thrown by system utilities.
	 */
	public void execute() throws Exception
	{
		if (create)
		{
			String uniqueAttrName = null;
			// The unique id column is only added for a persistent object and only when the script
			// did not already define an attribute of that name.
			if(maxObjectAttributes.getBoolean("persistent"))
			{
				uniqueAttrName = maxTableAttributes.getString("uniquecolumnname");
				if (maxObjectAttributes.getBoolean("persistent") && findColumnNamed(uniqueAttrName) == null)
				{
					createUniqueIDColumn(uniqueAttrName);
				}
			}
			// Persistence is given to the text search model before any attribute is added, since
			// addedAttribute() runs inside the loop below.
			tsm.setTablePersistent(maxObjectAttributes.getBoolean("persistent"));
			List<AttributeInformation> newAttributes = getAttributeAdditions();
			// An index loop is used because executeAddAttribute may append HASLD, long description
			// and LANGCODE definitions to this same list; those then get processed in later
			// passes.
			for (int i = 0; i < newAttributes.size(); i++)
			{
				AttributeInformation ai = newAttributes.get(i);
				executeAddAttribute(ai);

				MaxAttrInsert mai = new MaxAttrInsert(dc);
				createMaxAttributeInsert(ai, mai);
				mai.execute();

				fd.createMaxDomainLinks(
						objectName,
						ai.getString("attribute"),
						ai.getString("domain"),
						ai.getBoolean("persistent"),
						getDomainLinkMap
								().get(
										ai.getString
												("attribute"
												)
												), false);
			}
			set("textsearchenabled", tsm.hasTableTextSearchColumns());
			// maxobject and maxtable rows are written after all attributes are known, so
			// textsearchenabled reflects the added columns.
			updateObjectTable();
			if (maxObjectAttributes.getBoolean("persistent"))
			{

				// A new table starts its sequence with nothing reserved.
				ensureExistsMaxSequence(uniqueAttrName, Long.valueOf(0));
				
				// With no storagetype given the table is treated as TENANT storage.
				MTStorageType st = MTStorageType.TENANT; 
				if (maxTableAttributes.isSet("storagetype"))
					st = MTStorageType.getMTStorageType(maxTableAttributes.getInt("storagetype"));
				
				if (dc.isMultitenancyEnabled() && st.equals(MTStorageType.TENANT_MONITOR))
				{
					// Add Landlord Tenant ID
					addLandLordTenantID();
				}
				// The table is created from the full additions list, including attributes appended
				// by the loop above.
				dc.doCreateTable(objectName, false, getAttributeAdditions(),
						maxTableAttributes.getString("uniquecolumnname"),
						maxTableAttributes.getString("storagepartition"),
						dc.getDefaultIndexPartition(),
						maxTableAttributes.getString("trigroot"), st);
						
				dc.createUniqueAttrIndex(statement.script, objectName,
						uniqueAttrName);
				createPrimaryKeyIndex();
				tsm.executeUpdates(statement.script);
			}
		}
		else
		{
			executeUpdate();
		}
		// Fill in the MAXATTRIBUTE for a tenant. This can only be done afterwards because the master MBO
		// needs to be created first.
		updateTenantMaxAttr();
		if (dc.isMultitenancyEnabled())
		{
			// Restores the target contexts cleared in the constructor.
			mtc.setTargetContexts(scriptContexts);
		}
		dc.unrulyStart();
		dc.unrulyStop();
	}

	/**
	 * Add a Landlord Tenant ID field on the last column.
	 * @throws Exception
	 */
	private void addLandLordTenantID() throws Exception {
		List<AttributeInformation> attributes = getAttributeAdditions();
		// Uses the attribute number of the last addition plus one; with additions numbered 1..12
		// the landlord column gets 13. An empty additions list would fail here.
		int attrno = attributes.get(attributes.size() - 1).getInt("attributeno");
		// The next free attribute number
		attrno ++;
		MTTableStorageModel.addLandlordTenantID(dc, objectName, attrno);
	}

	/**
	 * Prepare a single attribute for addition, attrDef must be defined completely.
	 * <p>
	 * The definition is validated, and any long description, HASLD and LANGCODE
	 * attributes it requires are defined.
	 * </p>
	 * @param attrDef The attribute definition structured.
	 * @throws Exception  If a database exception occurs or any thrown 
	 * by system routines.
	 */
	private void executeAddAttribute(AttributeInformation attrDef)
			throws Exception
	{
		// The langcode decision is made before the long description is defined, so LANGCODE
		// receives its attribute number ahead of the long description attributes.
		boolean needLangCode = doAddLangCode(attrDef);

		validateAttributeDefinition(attrDef);

		if (attrDef.getBoolean("haslongdesc"))
		{
			defineHasLdAttr();
			defineLongDescription(attrDef);
		}
		if (needLangCode)
		{
			defineLangCodeAttr();
		}
		tsm.addedAttribute(attrDef);
	}

	/**
	 * Whether we need to add a langcode field for this table based in new attribute definitions.
	 * @param attrDef
	 * @return
	 * @throws Exception
	 */
	private boolean doAddLangCode(AttributeInformation attrDef)
			throws Exception
	{
		// Never add a langcode for a nonpersistent table/view
		if (!isPersistent())
		{
			return false;
		}
		// control to script manually
		if (isView())
		{
			return false;
		}
		// already have one
		if (hasLangCode())
		{
			return false;
		}
		// do we need one?
		if (tsm.isLangCodeNeeded(attrDef))
		{
			return true;
		}
		return false;
	}

	/**
	 * Make a change to an existing table as directed by the data in this model.
	 * @throws Exception  If anything goes wrong or is otherwise determined to be incorrect.
	 */
	private void executeUpdate() throws Exception
	{
		// droppedNums is only created here, so executeDropAttribute must not run outside
		// executeUpdate.
		droppedNums = new ArrayList<Integer>();

		mclList.add(new TableViewsUpdate(objectName, dc));
		if (dc.isMultitenancyEnabled())
			mclList.add(new ExtensionViewUpdate(objectName, isView(), dc));

		// must be first so we can drop the text search columns before they get created
		for (String dropAttr : attributesToDrop)
		{
			executeDropAttribute(dropAttr);
		}
		// SameAs fan-out is collected for every modification before any is applied, so dependent
		// models are registered before this object's changes run.
		for (int i = 0; i < attributeModifications.size(); i++){
			StatementElement mod = attributeModifications.get(i);
			modifySameAs(mod);
		}
		List<AttributeInformation> attributesToModify = new LinkedList<AttributeInformation>();
		for (StatementElement mod : attributeModifications)
		{
			attributesToModify.add(executeModifyAttribute(mod));
		}
		// Renumber the remaining attributes before adding more, this will make the modifying
		// of maxattribute simpler.
		fd.renumberMaxAttributes(objectName, droppedNums);

		// Before the add...
		List<AttributeInformation> existingAttrDef = getPersistentAttrDef();


		// An index loop over the live list, because executeAddAttribute can append HASLD, long
		// description and LANGCODE entries that must also be inserted.
		for (int i = 0; i < getAttributeAdditions().size(); i++)
		{
			AttributeInformation ai = getAttributeAdditions().get(i);
			executeAddAttribute(ai);

			MaxAttrInsert mai = new MaxAttrInsert(dc);
			createMaxAttributeInsert(ai, mai);
			mai.execute();

			fd.createMaxDomainLinks(
					objectName,
					ai.getString("attribute"),
					ai.getString("domain"),
					ai.getBoolean("persistent"),
					getDomainLinkMap().get(ai.getString("attribute")),
					false);
			for (MboChangeListener mcl : mclList)
			{
				mcl.addAttribute(ai.getString("attribute"), ai.getBoolean("persistent"));
			}
		}

		// Shift to the end anything that has been added.
		fd.renumberTenantMaxAttributes(objectName, addedNums);

		// If text search definitions were modified, need to update the maxtable and cfg tables.
		if (tsm.textSearchOnTableChanged())
		{
			set("textsearchenabled", tsm.hasTableTextSearchColumns());
		}
		updateObjectTable();
		if (!isView() && isTablePersistent())
		{
			if (!rebuildTable)
			{
				// Once a rebuild is needed, no column is added by ALTER; the rebuild creates the
				// added columns.
				rebuildTable = !dc.addTableColumns(getAttributeAdditions());
			}
			// When a storage type is set, this branch runs instead of the rebuild branch below,
			// and with multitenancy the storage model's answer replaces any earlier rebuild flag.
			if (maxTableAttributes != null && 
					maxTableAttributes.isSet("storagetype"))
			{
				if (dc.isMultitenancyEnabled())
				{
					// Trigger an update if the storage type changes
					rebuildTable = storageModel.changeStorageType();
				}
				
				String l_table = fd.selectFirstString(StringUtility.replaceAll("select langtablename from maxtable where tablename = '<object>'", 
						new Object[] {"<object>", objectName}));
				// Alter the storagetype on other tables for the object.
				if(l_table != null && !l_table.isEmpty())
				{
					ModifyMboStatement mms = new ModifyMboStatement(statement.script, null);
					mms.set("name", l_table);
					int intSt = maxTableAttributes.getInt("storagetype");
					MTStorageType st = MTStorageType.getMTStorageType(Integer.valueOf(intSt));
					mms.set("storagetype", st.toString());
					mms.run();
				}
			}
			else if (rebuildTable)
			{
				// Text search drops run before the rebuild so the rebuilt table does not keep
				// stale text search objects.
				tsm.executeDrops(statement.script);
				dc.rebuildTable(objectName, existingAttrDef, attributesToModify, getAttributeAdditions());
				for (MboChangeListener mcl : mclList)
				{
					mcl.onTableRebuild();
				}
			}
			for (MboChangeListener mcl : mclList)
			{
				mcl.executeUpdate();
			}
		}
		createPrimaryKeyIndex();
		if (maxTableAttributes != null && maxTableAttributes.isSet("uniquecolumnname"))
		{
			// we have changed the unique key column of the table so ensure a unique index is created
			String uniqueKeyColumn = maxTableAttributes.getString("uniquecolumnname");
			StringBuilder sb = new StringBuilder();
			// Finds any value of the new unique column shared by more than one row, which would
			// stop a unique index from being built.
			sb.append("select 1 from ").append(objectName.toLowerCase()).append(" group by ").append(uniqueKeyColumn.toLowerCase()).append(" having count(*) > 1 ");
			
			// now see if we have multiple rows with duplicate unique key column values. 
			if (SQLUtility.exists(dc,sb.toString()))
			{
				// Set the new unique key column to new sequence values
				String seqName = objectName.toLowerCase() + "seq";
				// Every row is renumbered from the table's sequence, so rows that were already
				// unique get new values too.
				int numRows = SQLUtility.selectFirstInteger(dc,"select count(*) from " + objectName.toLowerCase());
				TempTableModel.updateColumnWithSequenceValues(dc, seqName, uniqueKeyColumn, objectName, numRows);					
			}
			// Drop any existing index that is keyed by the unique column
			DropIndexStatement dis = new DropIndexStatement(statement.script, null);
			dis.set("object",objectName);
			dis.addChild("indexkey").set("column", uniqueKeyColumn);
			dis.run();
			
			if(statement.getServerType().equals(ServerType.DB2))
			{
				// On DB2 the table is rebuilt instead of only creating the unique index.
				dc.rebuildTable(objectName, getPersistentAttrDef(), null, null);
			}
			else
			{
				dc.createUniqueAttrIndex(statement.script, objectName, uniqueKeyColumn);
			}
		}
		tsm.executeUpdates(statement.script);
			
		// Persistent attributes added to an audited object are also added to its audit table as
		// SameAs copies of the new columns.
		if(isTablePersistent())
		{
			List<AttributeInformation> persistentAdds = onlyPersistent(getAttributeAdditions());
			if(!persistentAdds.isEmpty() && isTableAudited())
			{
				AddAttributesStatement aas = new AddAttributesStatement(statement.script, null);
				String auditTable = getAuditTableName();
				aas.set("object", auditTable);
				for (AttributeInformation addAttr : persistentAdds)
				{
					StatementElement child = aas.addChild("attrdef");
					child.set("attribute", addAttr.getString("attribute"));
					child.set("required", Boolean.FALSE);
					child.set("haslongdesc", Boolean.FALSE);
					child.set("esigenabled", Boolean.FALSE);
					child.set("eauditenabled", Boolean.FALSE);
					child.set("mlsupported", Boolean.FALSE);
					child.set("mlinuse", Boolean.FALSE);
					child.set("canautonum", Boolean.FALSE);
					child.set("userdefined", Boolean.FALSE);
					child.set("localizable", Boolean.FALSE);
					child.set("entityname", auditTable);
					child.set("searchtype", "NONE");
					child.set("sameasobject", objectName);
					child.set("sameasattribute", addAttr.getString("attribute"));
					child.set("persistent", Boolean.TRUE);
					child.set("remarks", addAttr.getString("remarks"));
					child.set("title", addAttr.getString("title"));
					child.set("ispositive", Boolean.FALSE);
					child.set("mustbe", addAttr.getBooleanObject("mustbe"));
					// This overrides the userdefined value set a few lines above with the value
					// from the added attribute.
					child.set("userdefined", addAttr.getBooleanObject("userdefined"));
					boolean isRestricted = addAttr.isSet("restricted") ?
							addAttr.getBooleanObject("restricted").booleanValue() : false;
					child.set("restricted", Boolean.valueOf(isRestricted));
				}
				aas.run();
			}
		}
		
		// This model is taken out first so that only the other objects reached by SameAs links are
		// executed here, which avoids running itself again.
		sameAsUpdates.remove(objectName);
		for (MaximoMboModel sam : sameAsUpdates.values())
		{
			sam.execute();
		}
	}

	/**
	 * For Maximo Tenants, copy over critical data from maxattribute mastering fields to
	 * the tenant records.
	 * @throws Exception
	 */
	private void updateTenantMaxAttr() throws Exception
	{
		// The SameAs master definition is read once in the null context and then compared with
		// each tenant's copy.
		if(!dc.isMultitenancyEnabled())
			return;
		// For every SameAs attribute that has been added to the master MAXATTRIBUTE table
		// we need to update the MAXATTRIBUTE table for copies created in the tenant.
		// Only the maxtype, length and scale are updated for the tenant.
		for (AttributeInformation ai : getAttributeAdditions())
		{
			if (ai.isSet("sameasobject"))
			{
				AttributeStorage masterDef = getSameAsDefinition(ai.getString("sameasobject"), ai.getString("sameasattribute"));
				for (MTContext context : mtc.getTenantContexts())
				{
					mtc.setTargetContext(context);
					// Now get the sameAs
					AttributeStorage as = getSameAsDefinition(ai.getString("sameasobject"), ai.getString("sameasattribute"));
					// A tenant row is rewritten only when its maxtype, length or scale differ from
					// the master.
					if (!masterDef.getString("maxtype").equals(as.getString("maxtype")) ||
							!masterDef.getInt("length").equals(as.getInt("length")) ||
							!masterDef.getInt("scale").equals(as.getInt("scale")))
					{
						// The tenant record for the same as does not match the master, so
						// update the tenant.
						UpdateSql us = new UpdateSql();
						us.addColumnStringValue("maxtype", as.getString("maxtype"));
						us.addColumnValue("length", as.getInt("length"));
						us.addColumnValue("scale", as.getInt("scale"));
						
						String ins = "update maxattribute set "+ us.generateUpdateSql() + 
								" where objectname = '" + ai.getString("objectname").toUpperCase() + "' " +
								"and attributename = '" + ai.getString("attributename").toUpperCase() + "' ";
						
						SQLUtility.doSql(mtc, ins);
						
						// The same statement is run against maxattributecfg by swapping the first
						// table name.
						ins = ins.replaceFirst("maxattribute", "maxattributecfg");
						SQLUtility.doSql(mtc, ins);
					}
				}
			}
		}
		// The target context is reset so later statements do not run for the last tenant.
		mtc.setTargetContext(null);
	}
	
	/**
	 * Modify the data to the master table.
	 * @param mod
	 * @return
	 * @throws Exception
	 */
	private AttributeInformation executeModifyAttribute(StatementElement mod) throws Exception
	{
		// Data modifications on the master only, tenant data modifications happen in modifyTenantRecords.
		dc.setContext("master");
		AttributeInformation ret = _executeModifyAttribute(mod);
		dc.setContext(null);
		return ret;
	}
	
	/**
	 * Make a single change of the data in the target table (general in a field length or default value for an existing value.)
	 * <p>
	 * The table is altered as required to respond to the changes in the attribute, applies any data changes 
	 * as requested, then updates the maxattribute table to match the modifications. 
	 * </p>
	 * @param mod The attributes and values to be modified in the attribute given by mod.getString("attribute").
	 * @return AttributeInformation The definition of the modified attribute.
	 * @throws Exception  If a database value or update
	 * occurs or if a system utility is unhappy.
	 */
	private AttributeInformation _executeModifyAttribute(StatementElement mod) throws Exception
	{
		String attributeName = mod.getString("attribute").toUpperCase();

		WhereSql whereMaxAttribute = new WhereSql();
		whereMaxAttribute.addColumnStringValue("objectname", objectName);
		whereMaxAttribute.addColumnStringValue("attributename", attributeName);
		String attrWhere = whereMaxAttribute.generateWhereSql();

		AttributeStorageDefinition asd = dc.getCompleteAttributeDef();
		AttributeStorage oldDef = fd.selectFirst("select "
				+ asd.getSelectColumns() + " from maxattribute where "
				+ attrWhere, asd);

		// Modifying an attribute that is not in maxattribute is fatal for the script.
		if (oldDef == null)
		{
			ScriptFatalError sfe = new ScriptFatalError("scriptrun",
					"ModifyAttrTarget",
					"Could not find attribute {1} in table {0}.",
					new Object[]
					{ objectName, attributeName });
			Logger.getLogger("statement").error(sfe);
			throw sfe;
		}

		AttributeInformation modifiedAttrDef = new AttributeInformation(new AttributeStorage(asd));
		setupModAttrDef(modifiedAttrDef, attributeName, mod, oldDef);

		/*
		 * Decide if we need to add langcode BEFORE adding the long desc
		 * attribute, so that the langcode column will come immediately after
		 * the original columns in the table
		 */
		boolean needLangCode = doAddLangCode(modifiedAttrDef);
		
		AttributeInformation oldInfo = new AttributeInformation(oldDef);

		validateAttributeDefinition(modifiedAttrDef);

		// HASLD and the long description are only defined when haslongdesc changes to true.
		if (!modifiedAttrDef.matches(	"haslongdesc", AttributeClass.Boolean, oldInfo)
				&& modifiedAttrDef.getBoolean("haslongdesc"))
		{
			defineHasLdAttr();
			defineLongDescription(modifiedAttrDef);
		}
		
		if (needLangCode)
		{
			defineLangCodeAttr();
		}
 
		tsm.modifiedAttribute(modifiedAttrDef, oldInfo);

		UpdateSql us = doMaxAttrUpdate(modifiedAttrDef, oldInfo, attrWhere);

		if (tsm.textSearchOnTableChanged())
		{
			set("textsearchenabled", tsm.hasTableTextSearchColumns());
		}

		// The autokey row is only checked when the autokey name differs from the stored one.
		if (!modifiedAttrDef.matches("autokey", AttributeClass.String, oldInfo))
		{
			autokeyCheck(modifiedAttrDef);
		}

		if (mod.isSet("domainlink") || mod.isSet("domain"))
		{
			String domainlink = null;
			if (mod.isSet("domainlink"))
			{
				domainlink = mod.getString("domainlink");
				// An empty domainlink is treated as no link.
				if (StringUtility.isEmpty(domainlink))
				{
					domainlink = null;
				}
			}
			
			fd.createMaxDomainLinks(objectName, attributeName,
					modifiedAttrDef.getString("domain"),
					modifiedAttrDef.getBoolean("persistent"), domainlink, false);
		}

		performModification(modifiedAttrDef, oldInfo);
		// Tenant rows are updated after the master, using the UpdateSql of the master to know
		// which columns changed.
		modifyTenantRecords(mod, attributeName, attrWhere, us, modifiedAttrDef, oldInfo);
		return modifiedAttrDef;
	}

	/**
	 * Change the changeable data in the maxattribute rows of a tenant for this attribute.
	 * @param mod
	 * @param attributeName
	 * @param attrWhere
	 * @param us
	 * @param modifiedAttrDef
	 * @param oldInfo
	 * @throws SQLException
	 * @throws Exception
	 */
	private void modifyTenantRecords(StatementElement mod,
			String attributeName, String attrWhere, UpdateSql us,
			AttributeInformation modifiedAttrDef, AttributeInformation oldInfo) throws SQLException, Exception {
		if(!dc.isMultitenancyEnabled())
			return;

		// Now modify each tenant, based on its own value for the alterable fields.
		// First get a list of all tenants that have an entry in maxattribute
		// for the attribute being modified.
		List<MTContext> tenantRows = new LinkedList<MTContext>();
		// Only tenants that already have a maxattribute row for this attribute get the matching
		// updates.
		for (MTContext context : mtc.getTenantContexts())
		{
			mtc.setTargetContext(context);
			String query = "select 1 from maxattribute where " 
					+ attrWhere + " and tenantid = " + context.getTenantID();
			
			if (SQLUtility.exists(mtc, query))
			{
				tenantRows.add(context);
			}
		}
		
		// Now process all those tenants that have a maxattribute record for
		// the modified attributes
		if (!tenantRows.isEmpty())
		{
			List<String> updateMatches = new LinkedList<String>();
			for (String column : TENANTCANOWNVALUES)
			{
				createUpdateForMatching(updateMatches, us, modifiedAttrDef,
						attrWhere, oldInfo, column);
			}

			if (!updateMatches.isEmpty())
			{
				for (MTContext context : tenantRows)
				{
					// Got to do this in the actual target Context
					mtc.setTargetContext(context);
					// For these fields do a match on old def so we only update those fields
					// that the tenant has not changed.
					for (String sql : updateMatches)
					{
						// Each statement only matches a tenant row still holding the old master
						// value, so a value the tenant changed is left alone.
						dc.doSql(sql);
					}
				}
			}
		}
		
		// Set up a list of tenant contexts to process for the attribute modifications.
		HashSet<MTContext> includedTenants = new HashSet<MTContext>();
		includedTenants.addAll(mtc.getTenantContexts());

		// allow this modification to exclude tenants
		if (mod.isSet("excludetenants"))
		{
			// Tenant exclusions apply only to template or tenant storage; for other storage types
			// every tenant is processed.
			MTStorageType storageType = fd.getStorageType(objectName);
			if (storageType != null && 
					(storageType.isTemplate() || storageType.isTenant()))
			{
				String excludeList = mod.getString("excludetenants");
				// The exclude list may be separated by spaces or commas, and codes match tenant
				// codes ignoring case.
				StringTokenizer st = new StringTokenizer(excludeList," ,");
				while (st.hasMoreTokens())
				{
					String code = st.nextToken();
					MTContext remove = null;
					for (MTContext context : includedTenants)
					{
						if (context.getTenantCode().equalsIgnoreCase(code))
						{
							remove = context;
							break;
						}
					}
					if (remove != null)
					{
						includedTenants.remove(remove);
					}
				}
			}
		}
		
		// Pass 2, process all included tenants.
		for (MTContext context : includedTenants)
		{
			mtc.setTargetContext(context);
			// Update the tenant's row with the modified def, except for the values the tenant can own.
			AttributeStorageDefinition completeASD = dc.getCompleteAttributeDef();
			AttributeStorage oldDef = fd.selectFirst(
					"select " + completeASD.getSelectColumns() + " from maxattribute where "+ attrWhere, completeASD);
			AttributeInformation modifications = new AttributeInformation(new AttributeStorage(completeASD));
			setupModAttrDef(modifications, attributeName, mod, oldDef);
			validateAttributeDefinition(modifications);
			AttributeInformation oldTenantInfo = new AttributeInformation(oldDef);
			// The tenant's own row is brought in line with the modification, skipping the columns
			// a tenant can own.
			doMaxAttrUpdate(modifications, oldTenantInfo, attrWhere, TENANTCANOWNVALUES);
		}

		// Now reset back to normal to ensure we don't accidentally modify a tenant.
		mtc.setTargetContext(null);
	}

	/**
	 * Ensures that the maxattribute table matches the newly modified attribute definition.
	 * @param modifiedAttrDef The new attribute definition that should now be in maxattribute.
	 * @param oldInfo The old attribute definition.
	 * @param attrWhere Where sql to match the maxattribute row to old parameters
	 * @param skipList The names of any columns that are to be excluded from the update
	 * @return
	 * @throws Exception
	 */
	private UpdateSql doMaxAttrUpdate(AttributeInformation modifiedAttrDef,
			AttributeInformation oldInfo, String attrWhere, String... skipList) throws Exception {
		UpdateSql us = new UpdateSql();

		AttributeStorageDefinition asd = dc.getCompleteAttributeDef();
		List<String> updAttrs = new LinkedList<String>();
		for (String attrName : asd.getNames())
		{
			updAttrs.add(attrName);
		}
		for (String attrName : skipList)
		{
			updAttrs.remove(attrName);
		}
		// Key columns are never part of the update because they form the where clause.
		updAttrs.remove("attributename");
		updAttrs.remove("objectname");

		for (String attrName : updAttrs)
		{
			us.updateValue(attrName, modifiedAttrDef, oldInfo, asd
					.getStorageClass(attrName));
		}

		// With no differing column nothing is written and only a no-changes notice is logged.
		if (us.isEmpty())
		{
			Logger
					.getLogger("statement")
					.info(
							new MXExceptionWithDefault("scriptrun", "NoChanges",
									"{0}: No changes are needed", new Object[]
									{ statement.getNodeName() }));
		}
		else
		{

			dc.doSql("update maxattribute set " + us.generateUpdateSql()
					+ " where " + attrWhere);
			dc.doSql("update maxattributecfg set " + us.generateUpdateSql()
					+ " where " + attrWhere);
		}
		return us;
	}

	/**
	 * Place the values from a <code>ModifyAttributeStatement</code> in an 
	 * <code>AttributeInformation</code> object used to process attribute 
	 * modifications.
	 * @param modifiedAttrDef The <code>AttributeInformation</code> to place the information in.
	 * @param attributeName The attribute that is being modified.
	 * @param mod The <code>Statement</code> with modification instructions and values.
	 * @param oldDef The old values of the attribute.
	 */
	private void setupModAttrDef(AttributeInformation modifiedAttrDef,
			String attributeName, StatementElement mod, AttributeStorage oldDef) {
		modifiedAttrDef.set("objectname", objectName);
		modifiedAttrDef.set("attributename", attributeName);
		modifiedAttrDef.set("attributeno", oldDef.getInt("attributeno")
				.intValue());
		modifiedAttrDef.set("maxtype", mod.isSet("maxtype") ? mod
				.getString("maxtype") : oldDef.getString("maxtype"));
		modifiedAttrDef.set("length", mod.isSet("length") ? mod.getInt("length")
				: oldDef.getInt("length").intValue());
		modifiedAttrDef.set("persistent", mod.isSet("persistent") ? mod
				.getBoolean("persistent") : oldDef.getBoolean("persistent")
				.booleanValue());
		modifiedAttrDef.set("isldowner", mod.isSet("haslongdesc") ? mod
				.getBoolean("haslongdesc") : oldDef.getBoolean("isldowner")
				.booleanValue());
		modifiedAttrDef.set("required", mod.isSet("required") ? mod
				.getBoolean("required") : oldDef.getBoolean("required")
				.booleanValue());
		modifiedAttrDef.set("userdefined", mod.isSet("userdefined") ? mod
				.getBoolean("userdefined") : oldDef.getBoolean("userdefined")
				.booleanValue());
		modifiedAttrDef
				.set("domain", mod.isSet("domain") ? mod
						.getStringObject("domain") : oldDef
						.getString("domainid"));
		modifiedAttrDef.set("classname", mod.isSet("classname") ? mod
				.getStringObject("classname") : oldDef.getString("classname"));
		modifiedAttrDef.set("columnname", mod.isSet("columnname") ? mod
				.getStringObject("columnname") : oldDef.getString("columnname"));
		modifiedAttrDef.set("defaultvalue", mod.isSet("defaultvalue") ? mod
				.getStringObject("defaultvalue") : oldDef
				.getString("defaultvalue"));
		modifiedAttrDef.set("title", mod.isSet("title") ? mod
				.getString("title") : oldDef.getString("title"));
		modifiedAttrDef.set("remarks", mod.isSet("remarks") ? mod
				.getString("remarks") : oldDef.getString("remarks"));
		modifiedAttrDef.set("searchtype", mod.isSet("searchtype") ? mod
				.getString("searchtype") : oldDef.getString("searchtype"));
		modifiedAttrDef.set("sameasobject", mod.isSet("sameasobject") ? mod
				.getStringObject("sameasobject") : oldDef
				.getString("sameasobject"));
		modifiedAttrDef.set("sameasattribute", mod
				.isSet("sameasattribute") ? mod
				.getStringObject("sameasattribute") : oldDef
				.getString("sameasattribute"));
		modifiedAttrDef.set("mustbe", mod.isSet("mustbe") ? mod
				.getBoolean("mustbe") : oldDef.getBoolean("mustbe")
				.booleanValue());
		modifiedAttrDef.set("ispositive", mod.isSet("ispositive") ? mod
				.getBoolean("ispositive") : oldDef.getBoolean("ispositive")
				.booleanValue());
		modifiedAttrDef.set("scale", mod.isSet("scale") ? mod.getInt("scale")
				: oldDef.getInt("scale").intValue());
		modifiedAttrDef.set("autokey", mod.isSet("autokey") ? mod
				.getStringObject("autokey") : oldDef.getString("autokeyname"));
		modifiedAttrDef.set("canautonum", mod.isSet("canautonum") ? mod
				.getBoolean("canautonum") : oldDef.getBoolean("canautonum")
				.booleanValue());
		if (oldDef.hasAttribute("localizable"))
		{
			modifiedAttrDef.set("localizable", mod.isSet("localizable") ? mod
					.getBoolean("localizable") : oldDef.getBoolean("localizable")
					.booleanValue());
		}
		if (oldDef.hasAttribute("restricted"))
		{
			modifiedAttrDef.set("restricted", mod.isSet("restricted") ? mod
					.getBoolean("restricted") : oldDef.getBoolean("restricted")
					.booleanValue());
		}
		// For string types a length change never shortens: with old length 30 and requested 20 the
		// length stays 30.
		if (mod.isSet("length") && dc.getFrameworkData().isStringMaxType(modifiedAttrDef.getString("maxtype")))
		{
			// The new length should be the greater of old and new lengths.
			modifiedAttrDef.set("length", Math.max(mod.getInt("length"), oldDef.getInt("length").intValue()));
		}
	}

	/**
	 * Fill a table with update statements for the column that follow the update rule for determining
	 * if the column will be reset... In other words, we only update the columns of a tenant record
	 * if they match a value that has been changed. this allows the tenant to take ownership
	 * of the value.
	 * @param sql The structure where the sql will be minted.
	 * @param us The Sql update structure used to declare all the changed values
	 * @param modifiedAttrDef This attribute information of the changed values.
	 * @param attrWhere Explanation of where the update of the maxattribute table will be applied
	 * @param oldInfo The information that preexisted as a base for any changes.
	 * @param column Name of the column being updated.
	 */
	private void createUpdateForMatching(List<String> sql, UpdateSql us,
			AttributeInformation modifiedAttrDef, String attrWhere,
			AttributeInformation oldInfo, String column) {
		if (us.hasValueFor(column))
		{
			StringBuilder ret = new StringBuilder();
			// The match on the old value makes the update skip tenant rows whose value differs
			// from the old master value.
			String newVal = modifiedAttrDef.getString(column);
			String oldVal = oldInfo.getString(column);
			ret.append("update maxattribute set ").append(column).append(" = ")
					.append(newVal == null ? "null" : "'" + newVal.replace("'", "''") + "'").append(" ")
					.append("where ").append(attrWhere).append(" and ").append(
							column).append(oldVal == null ? " is null "
							: " = '" + oldVal.replace("'", "''") + "' ");
			String maxAttrUpd = ret.toString();
			sql.add(maxAttrUpd);
			sql.add(maxAttrUpd.replaceFirst("update maxattribute ",
					"update maxattributecfg "));
		}
	}

	/**
	 * Alter the table (or report an error as...) based upon the changes between the original and new definitions
	 * of the attribute definition.
	 * @param modifiedAttrDef The new definition of the attribute.
	 * @param oldInfo The old definition of the attribute.
	 * @throws Exception If a exception occurs, or a hard programming error is detected.
	 */
	private void performModification(AttributeInformation modifiedAttrDef,
			AttributeInformation oldInfo) throws Exception
	{
		ModifyColumnAction mca = determineModifyAction(modifiedAttrDef, oldInfo);

		// A column that cannot be altered in place falls back to a table rebuild.
		if (mca == ModifyColumnAction.ALTERCOLUMN
				&& !dc.alterTableColumn(modifiedAttrDef, oldInfo))
		{
			Logger
					.getLogger("statement")
					.info(
							new MXExceptionWithDefault(
									"scriptrun",
									"NoAlterRebuild",
									"The DBChange tool is unable to alter the column and is rebuilding the table instead. The rows of table are being copied from the old table to the new table. No action is necessary."));
			mca = ModifyColumnAction.REBUILDTABLE;
		}
		if (mca == ModifyColumnAction.DROPCOLUMN
				&& !dc.dropTableColumn(objectName, 
						modifiedAttrDef.getString("attributename")))
		{
			Logger
					.getLogger("statement")
					.info(
							new MXExceptionWithDefault(
									"scriptrun",
									"NoDropRebuild",
									"The DBChange tool is unable to drop the column and is rebuilding the table and copying rows from the old table to the new table. No action is necessary."));
			mca = ModifyColumnAction.REBUILDTABLE;
		}
		if (mca == ModifyColumnAction.REBUILDTABLE)
		{
			rebuildTable = true;
		}
		// Dropping and re-adding a column is only allowed in development mode; elsewhere it is an
		// error.
		if (mca == ModifyColumnAction.DROPANDADD
				&& !statement.isDevelopmentMode())
		{
			throw new MXApplicationException("scriptrun", "NotValidAttrModify");
		}
	}
	
	/**
	 * Get the audit table associated with the object being modified.
	 * @throws SQLException
	 */
	private String getAuditTableName() throws SQLException
	{
		return fd.selectFirstString(StringUtility
				.replaceAll("select eaudittbname from maxtable where tablename = '<object>'",
						new Object[]
						{ "<object>", objectName }));
	}
	
	/** Indicates if the object is audited and based on a table that 
	 * has an audit table.**/
	private boolean isTableAudited() throws Exception
	{
		String hasAudit = StringUtility.replaceAll(SELECT_OBJECT_AUDIT, new Object[]{"<object>", objectName});
		return fd.exists(hasAudit);
	}
	/**
	 * From the list of attributes passed to the method, return a list of attributes that are
	 * persistent.
	 * @param addedAttributes The attributes to select from.
	 * @return List of attributes included in the passed list that are persistent.
	 */
	private List<AttributeInformation> onlyPersistent(List<AttributeInformation> addedAttributes)
	{
		List<AttributeInformation> ret = new LinkedList<AttributeInformation>();
		for (AttributeInformation attr : addedAttributes)
		{
			if (attr.getBoolean("persistent"))
				ret.add(attr);
		}
		return ret;
	}

	/**
	 * Drops the named attribute and its metadata.
	 * <p>
	 * Everything needed to make it so the database does not reference the deleted attribute (in its
	 * tables/views) is accomplished.
	 * </p>
	 * @throws Exception 
	 */
	private void executeDropAttribute(String dropAttr) throws Exception
	{
		WhereSql ws = new WhereSql();
		ws.addColumnStringValue("objectname", objectName);
		ws.addColumnStringValue("attributename", dropAttr);
		dc.doSql("Delete From appfielddefaults where "
				+ ws.generateWhereSql());
		dc.doSql("Delete From longdescription Where ldownertable = '"
				+ objectName + "' And ldownercol = '" + dropAttr + "'");

		// No maxattribute row means there is nothing more to drop; the appfielddefaults and
		// longdescription deletes above have still run.
		AttributeStorage droppedCol = fd
				.selectFirst(
						"select persistent, attributeno, isldowner from maxattribute where "
								+ ws.generateWhereSql(), DroppedColInfo);
		if (droppedCol == null)
		{
			return;
		}
		dc.doSql("delete from maxattribute where " + ws.generateWhereSql());
		dc.doSql("delete from maxattributecfg where " + ws.generateWhereSql());
		fd.clearMaxDomainLinks(objectName, dropAttr);

		WhereSql sameasWhere = new WhereSql();
		sameasWhere.addColumnStringValue("sameasobject", objectName);
		sameasWhere.addColumnStringValue("sameasattribute", dropAttr);
		String sameasWhereStr = sameasWhere.generateWhereSql();
		// Attributes that were SameAs the dropped one are unlinked rather than dropped.
		dc
				.doSql("update maxattribute set sameasobject = null, sameasattribute = null "
						+ "where "
						+ sameasWhereStr);
		dc
				.doSql("update maxattributecfg set sameasobject = null, sameasattribute = null "
						+ "where "
						+ sameasWhereStr);

		fd.dropIndexesOnColumn(objectName, dropAttr, statement.script);

		// If we are dropping the unique column, then remove the name of it from the maxtable entry
		if (dropAttr.equals(fd.getUniqueIDColumn(objectName)))
		{
			clearUID = true;
			getMaxTableAttributes().set("uniquecolumnname", null);
		}

		// Save and renumber everything after the attribute.
		droppedNums.add(droppedCol.getInt("attributeno"));

		// The column is only dropped from a persistent table, when no rebuild is pending; a failed
		// drop turns into a rebuild.
		if (!rebuildTable && !isView()
				&& isTablePersistent() && droppedCol.getBoolean("persistent"))
		{
			rebuildTable = !dc.dropTableColumn(objectName, dropAttr);
		}
		for (MboChangeListener mcl : mclList)
		{
			mcl.dropAttribute(dropAttr, droppedCol.getBoolean("persistent"));
		}
		
		tsm.droppedAttribute(dropAttr);
		
		// The cached highest attribute number is lowered by one for each drop, matching the
		// renumbering done later.
		maxAttrNo = getMaxAttrNo() - 1;

		if (droppedCol.getBoolean("isldowner"))
		{
			String delete = StringUtility.replaceAll("delete from longdescription "
					+ "where ldownercol = '<attr>' and ldownertable = '<object>' ", 
					new Object[]{"<attr>", dropAttr, "<object>", objectName});
			dc.doSql(delete);
		}
		
		WhereSql dws = new WhereSql();
		dws.addColumnStringValue("tbname", objectName);
		dws.addColumnStringValue("name", dropAttr);
		String sequence = SQLUtility.selectFirstString(dc, "select sequencename from maxsequence where " + dws.generateWhereSql());
		// The table sequence is dropped only when no other maxsequence row still names it.
		if (sequence != null)
		{
			SQLUtility.doSql(dc,"delete from maxsequence where " + dws.generateWhereSql());
			// See if we still need the sequence
			boolean used = SQLUtility.exists(dc,"select 1 from maxsequence where sequencename = '" + sequence + "' ");
			if (!used)
			{
				dc.dropTableSequence(objectName, sequence);
			}
		}
	}

	/**
	 * Creates the primary key index on the table as directed by the primary key attribute.
	 */
	private void createPrimaryKeyIndex() throws Exception
	{
		if (primaryKey != null)
		{
			Boolean tablePersistent = fd.selectFirstBoolean(
					"select persistent from maxobject" + getObjectWhere());
			// A primary key on a nonpersistent object is a script error.
			if (!tablePersistent)
			{
				throw new MXExceptionWithDefault("scriptrun", "scripterror",
						"Script Error: {0}", new Object[]
						{ statement.getNodeName()
								+ ": primary key does not apply nonpersistent Mbos." });
			}
			SpecifyIndexStatement sis = new SpecifyIndexStatement(
					statement.script, null);
			sis.set("object", objectName);
			sis.set("primary", Boolean.TRUE);
			sis.set("unique", Boolean.TRUE);
			sis.set("required", Boolean.FALSE);
			sis.set("textsearch", Boolean.FALSE);
			sis.set("clustered", Boolean.FALSE);
			sis.set("keydef", primaryKey);
			sis.run();
		}
	}

	/**
	 * Logs a modification to be done on the attribute specified in <code>ModifyAttributeStatement</code>.
	 * <p>
	 * Modifications are deferred until the model is executed.
	 * </p>
	 * @param ma A description of the modifications to be done on the attribute.
	 * @throws MXException
	 */
	public void modifyAttribute(StatementElement ma) throws MXException
	{
		attributeModifications.add(ma);
	}
	
	/**
	 * Check for and create modify_attribute statements for any SameAs paths to the
	 * object and attribute identified by the statement.
	 * <p>
	 * For each maxattribute row found, create a ModifyAttribute statement and ensure
	 * it is added in the list.
	 * </p>
	 * @param mod The statement that attributes are related to.
	 * @throws Exception If a database exception with the search or
	 * if any other incorrectness in definitions occurs.
	 */
	private void modifySameAs(StatementElement mod) throws Exception {
		AttributeStorageDefinition retStoreDef =new AttributeStorageDefinition(new String[]
		{ "objectname", "attributename"}, new AttributeClass[]
		{ AttributeClass.String, AttributeClass.String });

		String query = StringUtility.replaceAll("select objectname, attributename from maxattribute "
				+ "where sameasobject = '<object>' and sameasattribute = '<attribute>' ", 
				new Object[] { "<object>", mod.getString("object").toUpperCase(),
				"<attribute>", mod.getString("attribute").toUpperCase() });
		List<AttributeStorage> sameasAttributes = dc.getFrameworkData().selectAll(query, retStoreDef);
		
		for (AttributeStorage as : sameasAttributes)
		{
			ModifyAttributeStatement mas = new ModifyAttributeStatement(statement.script, null);
			String object = as.getString("objectname");
			String attribute = as.getString("attributename");

			Logger.getLogger("statement").info(
					new MXExceptionWithDefault("scriptrun",
							"ModifySameAsAttr",
							"{0}: Modifying the SameAs linked attribute {1}.{2}",
							new Object[] { statement.getNodeName(),
									object, attribute }));

			mas.set("object", object);
			mas.set("attribute", attribute);
			// Dependents follow a SameAs change if there is one; otherwise they take the type,
			// length and scale of the modification.
			if (mod.isSet("sameasobject"))
			{
				mas.set("sameasobject", mod.getString("sameasobject"));
				mas.set("sameasattribute", mod.getString("sameasattribute"));
			}
			else
			{
				mas.set("maxtype", mod.getString("maxtype"));
				mas.set("length", mod.getIntegerObject("length"));
				mas.set("scale", mod.getIntegerObject("scale"));
			}
			// One model per object is kept, so several modifications to the same dependent object
			// are applied together.
			MaximoMboModel m = sameAsUpdates.get(object);
			if (m == null)
			{
				m = new MaximoMboModel(mas);
				sameAsUpdates.put(object, m);
			}
			m.modifyAttribute(mas);
		}
	}

	/**
	 * Determine, based on the differences between the old and new (modified) attribute definition
	 * how the modification is to be accomplished.
	 * @param newInfo The definition after the desired modifications.
	 * @param oldInfo The definition as it existed before this modification is applied.
	 * @return ModifyColumnAction an indication of how the change is to be executed.
	 * @throws Exception  If a database exception occurs.
	 */
	private ModifyColumnAction determineModifyAction(AttributeInformation newInfo, AttributeInformation oldInfo)
			throws Exception
	{
		// Once a rebuild is pending every later modification is handled by that rebuild.
		if (rebuildTable)
		{
			return ModifyColumnAction.REBUILDTABLE;
		}
		if (isTablePersistent())
		{
			// Becoming persistent needs a rebuild to add the column; becoming nonpersistent drops
			// it.
			if (!newInfo.matches("persistent", AttributeClass.Boolean, oldInfo))
			{
				if (newInfo.getBoolean("persistent"))
				{
					return ModifyColumnAction.REBUILDTABLE;
				}
				return ModifyColumnAction.DROPCOLUMN;
			}

			if (newInfo.getBoolean("persistent"))
			{
				return ModifyColumnAction.ALTERCOLUMN;
			}
		}
		// Nonpersistent attributes and non-table objects need no column change.
		return ModifyColumnAction.NOTHING;
	}

	/**
	 * Inserts or updates the rows in maxobject and maxtable (and their cfg tables) for this model's object.
	 * <p>
	 * The maxobject rows are created or updated from the data stored in {@link #maxObjectAttributes},
	 * the maxtable rows from {@link #maxTableAttributes}.  On creation, maxtable rows are only
	 * inserted for a persistent object.
	 * </p>
	 * @throws Exception If a database exception occurs, the MaximoMboModel is missing
	 * a required value or some other utility has an exception.
	 */
	private void updateObjectTable() throws Exception
	{
		if (maxTableAttributes != null)
		{
			// storagetype is dropped from the data when the maxtable in this database has no such
			// column.
			if(!dc.hasColumn("MAXTABLE", "STORAGETYPE"))
			{
				maxTableAttributes.clear("storagetype");
			}
			if (create)
			{
				// only insert to [TABLE]/CFGTABLE if it's a persistent entity
				if (isPersistent())
				{
					InsertSql is = new InsertSql("maxtable", dc);
					is.setColumnValues(maxTableAttributes);
					// A trigroot column is added with a null value when maxtable has no TRIGROOT
					// column.
					if(!dc.hasColumn("MAXTABLE", "TRIGROOT"))
						is.addColumnValue("trigroot", null);
					dc.doSql(is.generateInsertSql());
					is.changeTable("maxtablecfg");
					dc.doSql(is.generateInsertSql());
				}
			}
			else
			{
				UpdateSql us = new UpdateSql("update maxtable set ");
				us.setColumnValues(maxTableAttributes);
				if (clearUID)
				{
					// Clears the unique column name after its column was dropped.
					us.addColumnValue("uniquecolumnname", "null");
				}
				if (!us.isEmpty())
				{
					if(!dc.hasColumn("MAXTABLE", "TRIGROOT"))
						us.addColumnValue("trigroot", null);
					us.setPrefix("update maxtable set ");
					dc.doSql(us.generateUpdateSql() + getTableWhere());
					us.setPrefix("update maxtablecfg set ");
					dc.doSql(us.generateUpdateSql() + getTableWhere());
				}
			}
		}
		if (maxObjectAttributes != null)
		{
			if (create)
			{
				InsertSql mo = new InsertSql("MAXOBJECT", dc);
				mo.setColumnValues(maxObjectAttributes);
				mo.addColumnValue("eauditenabled", Boolean.FALSE);
				mo.addColumnValue("imported", Boolean.FALSE);
				mo.addColumnValue("isview", Boolean.FALSE);
				mo.addColumnValue("userdefined", Boolean.FALSE);
				if (maxObjectAttributes.getBoolean("persistent"))
				{
					// When persistent entityname is set to the objectname
					mo.addColumnStringValue("entityname", objectName);
				}
				if (dc.hasColumn("MAXOBJECT", "HASLD"))
				{
					mo.addColumnValue("hasld", Boolean.FALSE);
				}
				if (dc.hasColumn("MAXOBJECT", "LANGCODE"))
				{
					mo.addColumnStringValue("langcode", fd.getBaseLanguageCode());
				}
				dc.doSql(mo.generateInsertSql());
				mo.changeTable("MAXOBJECTCFG");
				// The cfg row also records changed as N.
				mo.addColumnStringValue("changed", "N");
				dc.doSql(mo.generateInsertSql());
			}
			else
			{
				// objectname is cleared so the update never rewrites the key it is matched on.
				maxObjectAttributes.clear("objectname");
				UpdateSql us = new UpdateSql("update maxobject set ");
				us.setColumnValues(maxObjectAttributes);
				if (!us.isEmpty())
				{
					dc.doSql(us.generateUpdateSql() + getObjectWhere());
					us.setPrefix("update maxobjectcfg set ");
					dc.doSql(us.generateUpdateSql() + getObjectWhere());
				}
			}
		}
	}

	/**
	 * Gets the highest attribute number used in the maxattribute family of
	 * tables for the target table.
	 * <p>
	 * The value is cached after determination.
	 * </p>
	 * @return int the highest attribute number in use or to be used
	 * in the table being modified.
	 * @throws SQLException If a database exception occurs. 
	 */
	private int getMaxAttrNo() throws SQLException
	{
		if (maxAttrNo == null)
		{
			if (create)
			{
				maxAttrNo = Integer.valueOf(0);
			}
			else
			{
				// An object with no attributes counts as highest number 0, so the first added
				// attribute is 1.
				maxAttrNo = fd.selectFirstInteger("select max(attributeno) from maxattribute" 
						+ getObjectWhere());
				maxAttrNo = maxAttrNo != null ? maxAttrNo : Integer.valueOf(0);
			}
		}
		return maxAttrNo;
	}

	/**
	 * Gets the next not-in-use attribute number for a new attribute to the object being modified.
	 * <p>
	 * {@link #getMaxAttrNo()} is used to get the highest occupied attribute number, and this is 
	 * incremented and returned after cache update.
	 * </p>
	 * @return int the next attribute number to be used in the table being modified.
	 * @throws SQLException If a database exception occurs. 
	 */
	private int getNextAttrNo() throws SQLException
	{
		int nextAttrNo = getMaxAttrNo() + 1;
		maxAttrNo = nextAttrNo;
		// Every number handed out is recorded so renumberTenantMaxAttributes can move these
		// attributes last.
		addedNums.add(nextAttrNo);
		return nextAttrNo;
	}

	/**
	 * Fills the insert with the information from an attribute definition;
	 * used to populate maxattribute and maxattributecfg.
	 * @param attr The attribute definition with the values to be inserted to the maxattribute and maxattributecfg tables.
	 * @param mai The MaxAttrInsert used for the insert.
	 * @throws Exception If a database exception occurs or some other error.
	 */
	private void createMaxAttributeInsert(AttributeInformation attr,
			MaxAttrInsert mai) throws Exception
	{
		String attrName = attr.getString("attribute").toUpperCase();
		mai.addColumnStringValue("objectname", objectName);
		mai.addColumnStringValue("attributename", attrName);

		if (attr.getBoolean("persistent"))
		{
			mai.addColumnStringValue("entityname", objectName);
			mai.addColumnStringValue("columnname", attrName);
		}

		mai.addColumnStringValue("alias", attrName);
		mai.addColumnValue("attributeno", attr.getIntegerObject("attributeno"));
		mai.addColumnStringValue("maxtype", attr.getString("maxtype"));
		mai.addColumnValue("length",  attr.getIntegerObject("length"));
		mai.addColumnValue("scale",  attr.getIntegerObject("scale"));
		mai.addColumnValue("required",  attr.getBooleanObject("required"));
		mai.addColumnValue("isldowner",  attr.getBooleanObject("haslongdesc"));

		mai.addColumnStringValue("sameasobject", attr
				.getString("sameasobject"));
		mai.addColumnStringValue("sameasattribute", attr
				.getString("sameasattribute"));

		mai.addColumnValue("mustbe", attr.getBooleanObject("mustbe"));
		mai.addColumnValue("ispositive", attr.getBooleanObject("ispositive"));

		mai.addColumnStringValue("remarks", attr.getString("remarks"));
		mai.addColumnStringValue("defaultvalue", attr
				.getString("defaultvalue"));
		mai.addColumnStringValue("title", attr.getString("title"));
		mai.addColumnValue("persistent", attr.getBooleanObject("persistent"));
		mai.addColumnValue("userdefined", attr.getBooleanObject("userdefined"));
		mai.addColumnStringValue("domainid", StringUtility.toUpperCase(attr
				.getString("domain")));
		mai.addColumnStringValue("classname", attr.getString("classname"));

		mai.addColumnValue("canautonum", attr.getBooleanObject("canautonum"));
		mai.addColumnStringValue("autokeyname", attr.getString("autokey"));

		mai.addColumnValue("eauditenabled", Boolean.FALSE);
		mai.addColumnValue("esigenabled", Boolean.FALSE);
		mai.addColumnStringValue("searchtype", attr.getString("searchtype"));

		mai.addColumnValue("mlsupported", Boolean.FALSE);
		mai.addColumnValue("mlinuse", Boolean.FALSE);
		if (fd.hasLocalizable())
		{
			mai.addColumnValue("localizable", attr.getBooleanObject("localizable"));
		}
		if (fd.hasRestricted() && attr.isSet("restricted"))
		{
			mai.addColumnValue("restricted", attr.getBooleanObject("restricted"));
		}
	}

	/**
	 * Indicates if the table is persistent or non-persistent.
	 * <p>
	 * If this maximo model is for a creation then the 'persistent' attribute data is examined. If it is an update to an 
	 * existing table then the maxobject table is inspected to determine persistence.
	 * </p>
	 * @return boolean True if the table is persistent.
	 * @throws Exception If a database exception occurs when determining persistence,
	 * or if an issue occurs within the system wide utilities.
	 */
	private boolean isPersistent() throws Exception
	{
		if (create)
		{
			return maxObjectAttributes.getBoolean("persistent");
		}
		if (persistentTable == null)
		{
			persistentTable = 
				fd.selectFirstBoolean(StringUtility
					.replaceAll("select persistent from maxobject where objectname = '<object>'", 
							new Object[] { "<object>", objectName }));
		}
		// An object missing from maxobject is treated as nonpersistent.
		return persistentTable == null ? false : persistentTable.booleanValue();
	}
	
	/**
	 * Indicates if the table is persistent and not a view.
	 * @return boolean True if the table is persistent and not a view.
	 * @throws Exception If a database exception occurs when determining persistence,
	 * or if an issue occurs within the system wide utilities.
	 */
	private boolean isTablePersistent() throws Exception
	{
		return isPersistent() && !isView();
	}
	
	/**
	 * Indicates if the table is a view.
	 * <p>
	 * Returns true if the object has a row in maxview.
	 * </p>
	 * @return boolean If the table is a view.
	 * @throws Exception A database exceptional condition occurs.
	 */
	private boolean isView() throws Exception
	{
		if (isView == null)
		{
			isView = fd.exists(StringUtility
					.replaceAll("select 1 from maxview where viewname = '<object>' ",
							new Object[]
							{ "<object>", objectName }));
		}
		return isView;
	}

	/**
	 * Check and complete the definition for an attribute before performing an insert or update.
	 * @param newDef An <code>AttributeInformation</code> with the values to complete a maxattribute definition.
	 * @throws Exception If the attribute definition is incomplete or
	 * wrong data is provided. Also if a database exception occurs
	 * (likely from a sameas query).
	 */
	private void validateAttributeDefinition(AttributeInformation newDef)
			throws Exception
	{
		// Attributes of a nonpersistent object are always forced nonpersistent.
		if (!isPersistent())
			newDef.set("persistent", false);
		// SameAs is applied before the domain check, so a domain definition wins and clears the
		// SameAs link.
		setSameAs(newDef);
		domainCheck(newDef);
		if (newDef.isNull("maxtype"))
		{
			throw new MXExceptionWithDefault("scriptrun", "scripterror",
					"Script Error: {0}", 
					new Object[]{"Attribute definition missing a MaxType."});
		}
		
		if(newDef.getString("maxtype").equals("LONGALN") && newDef.getBoolean("persistent"))
		{
			throw new MXExceptionWithDefault("scriptrun", "scripterror",
					"Script Error: {0}", 
					new Object[]{"Persistent attributes cannot have a MaxType of LONGALN"});
		}
		
		setLengthAndScale(newDef);
		validateLocalizable(newDef);
		newDef.set("searchtype", tsm.getNewAttributeSearchType(newDef));
		// Only persistent attributes get a default column name.
		if (newDef.getBoolean("persistent") && !newDef.isSet("columnname"))
		{
			newDef.set("columnname", newDef.getString("attributename"));
		}
		if (DatabaseType.STRINGTYPES.contains(newDef.getString("maxtype")))
		{
			DatabaseInformation di = dc.getDatabaseInformation();
			int length = newDef.getInt("length");
			int multiple = di.getVarCharMultiple();
			// A string length is cut to what fits the maximum varchar; with a multiple of 3 and a
			// maximum of 4000, length 2000 becomes 1333.
			if (length * multiple > di.getMaxVarCharLength())
			{
				int newLength = di.getMaxVarCharLength() / multiple;
				String warnText = "WARNING: Length given for column {0}.{1} was too long. " +
						"Was {2}, shortened to {3}";
				MXExceptionWithDefault mxewd = new MXExceptionWithDefault(
						"WarnNotice","ColumnLength",warnText, new Object[]{
								newDef.getString("objectname"), newDef.getString("attributename"),
								Integer.valueOf(length), Integer.valueOf(newLength)});
				Logger.getLogger("statement").warn(mxewd);
				newDef.set("length", newLength);
			}
		}
	}

	/**
	 * Check for a domain declaration in the attribute and use the maxtype, length and scale from 
	 * the domain definition if needed.
	 * <p>
	 * If the attribute's length is less than the domain's length, the domains length 
	 * is used.
	 * </p>
	 * @param attr The <code>AttributeInformation</code> with the definition to be tested.
	 * @throws Exception  When a DatabaseException occurs while looking for the domain, or
	 * if the domain is not defined.
	 */
	private void domainCheck(AttributeInformation attr) throws Exception
	{
		if (!attr.isSet("domain"))
		{
			return;
		}
		AttributeStorage domDef = fd.getDomainMaxType(attr.getString("domain"));
		if (domDef == null)
		{
			throw new MXExceptionWithDefault("scriptrun", "scripterror",
					"Script Error: {0}", new Object[]
					{ "Attribute "
							+ attr.getString("attribute")
							+ " has domain "
							+ attr.getString("domain") + " which is not defined." });
		}
		boolean domainOverride = false;
		// An empty domain maxtype is treated as unset.
		if (domDef.isSet("maxtype") && "".equals(domDef.getString("maxtype")))
		{
			domDef.set("maxtype", null);
		}
		if (domDef.isSet("maxtype")
				&& (!attr.isSet("maxtype") || !attr.getString("maxtype").equals(
						domDef.getString("maxtype"))))
		{
			domainOverride = true;
			attr.set("maxtype", domDef.getString("maxtype"));
		}
		// Domain length and scale only raise an attribute's value, never lower it.
		if (domDef.isSet("length")
				&& (!attr.isSet("length") || attr.getInt("length") < domDef.getInt(
						"length").intValue()))
		{
			domainOverride = true;
			attr.set("length", domDef.getInt("length").intValue());
		}

		if (domDef.isSet("scale")
				&& (!attr.isSet("scale") || attr.getInt("scale") < domDef.getInt("scale")
						.intValue()))
		{
			domainOverride = true;
			attr.set("scale", domDef.getInt("scale").intValue());
		}
		if (domainOverride)
		{
			Logger
					.getLogger("statement")
					.info(
							new MXExceptionWithDefault("scriptrun", "DomainOverride", 
									"Using attribute definition from domain {0}.", 
									new Object[]{ attr.getString("domain") }));
			if (attr.isSet("sameasobject"))
			{
				Logger.getLogger("statement").warn(
						new MXExceptionWithDefault("scriptrun",
								"DomainOverrideSameAs",
								"Domain definition overrides Same-As link."));
				attr.set("sameasobject", null);
				attr.set("sameasattribute", null);
			}
		}
	}

	/**
	 * Sets the sameas target, maxtype, length, scale and mustbe values based upon the SameAs target defined in the 
	 * new definition.
	 * <p>
	 * If the definition has no SameAs object, no change to the definition is made.
	 * </p>
	 * @param attr The definition with values needing SameAs replacement.
	 * @throws Exception  A database issue occurs,
	 * or if a replacement chain is broken.
	 */
	private void setSameAs(AttributeInformation attr) throws Exception
	{
		if (!attr.isSet("sameasobject"))
		{
			return;
		}
		String sameAsObject = attr.getString("sameasobject").toUpperCase();
		String sameAsAttr = attr.getString("sameasattribute").toUpperCase();
		AttributeStorage sameAsTarget = getSameAsDefinition(sameAsObject, sameAsAttr);
		
		// Uses the end of the chain from getSameAsDefinition, so an attribute never points at
		// another SameAs attribute.
		sameAsObject = sameAsTarget.getString("sameasobject");
		sameAsAttr = sameAsTarget.getString("sameasattribute");

		// update attr with the updated sameas values
		attr.set("sameasobject", sameAsObject);
		attr.set("sameasattribute", sameAsAttr);
		attr.set("maxtype", sameAsTarget.getString("maxtype"));
		attr.set("length", sameAsTarget.getInt("length").intValue());
		attr.set("scale", sameAsTarget.getInt("scale").intValue());
		attr.set("mustbe", sameAsTarget.getBoolean("mustbe").booleanValue());
	}

	/**
	 * Get the AttributeStorage of the object and attribute specified or the next chained object and
	 * attribute in a valid same-as relationship...
	 * <p>
	 * For the values for objectname and attributename, maxtype, length... are returned.  If the definition returned is 
	 * itself a SameAs, then the definition that that definition is the same as is found and returned; ... 
	 * </p>
	 * @param sameAsObject The object looking for a target.
	 * @param sameAsAttribute The attribute looking for a target.
	 * @return AttributeStorage The definition from maxattribute for the attribute specified, or its actual chain target.
	 * @throws Exception If an exception occurs in looking for the definitions including if the chain is broken
	 * or corrupt requiring more than 1 additional same-as search.
	 */
	private AttributeStorage getSameAsDefinition(String sameAsObject,
			String sameAsAttribute) throws Exception
	{
		String query = StringUtility.replaceAll(sameAsQuery, new Object[]
		{ "<object>", sameAsObject, "<attribute>", sameAsAttribute });
		AttributeStorage sameAsTarget = fd.selectFirst(query, sameAsData);
		if (sameAsTarget == null)
		{
			throw new MXExceptionWithDefault("scriptrun", "scripterror",
					"Script Error: {0}", new Object[]
					{ "Unable to find SameAs target: " + sameAsObject + "."
							+ sameAsAttribute });
		}
		if (sameAsTarget.isSet("sameasobject"))
		{
			sameAsObject = sameAsTarget.getString("sameasobject");
			sameAsAttribute = sameAsTarget.getString("sameasattribute");
			query = StringUtility.replaceAll(sameAsQuery, new Object[]
			{ "<object>", sameAsObject, "<attribute>", sameAsAttribute });
			sameAsTarget = fd.selectFirst(query, sameAsData);
			// Only one extra hop is followed; a chain deeper than two links is reported as
			// corrupt.
			if (sameAsTarget.isSet("sameasobject"))
			{
				throw new MXExceptionWithDefault("scriptrun", "scripterror",
						"Script Error: {0}", new Object[]
						{ "SameAs links corrupt" });
			}
		}
		// Set the name of the object found in the same-as to be the sameas target, this makes it easier on the calling
		// method because it doesn't have to do any digging.
		sameAsTarget.set("sameasobject", sameAsObject);
		sameAsTarget.set("sameasattribute", sameAsAttribute);
		return sameAsTarget;
	}

	/** 
	 * Alters the length and scale of the attribute definition to be that required by
	 * the maxtype of the attribute definition.
	 * <p>
	 * If the attribute is AMOUNT, AMTLENGTH is used from the maxvars table, and AMTSCALE provides
	 * the scale for AMOUNT. Otherwise, zero scale maxtypes get a scale of 0, and the standard
	 * length of the maxtype is used if there is one; otherwise the given length is kept and must exist.
	 * </p>
	 * @param attr The attribute with length and scale requiring alteration.
	 * @throws Exception If the attribute definition is missing a length or if a database
	 * exception occurs.
	 */
	private void setLengthAndScale(AttributeInformation attr) throws Exception
	{
		String maxtype = attr.getString("maxtype");

		if (maxtype.equalsIgnoreCase("AMOUNT"))
		{
			Integer amtLength = fd.selectFirstInteger(
				"select varvalue from maxvars where varname = 'AMTLENGTH' ");
			// AMOUNT takes its length and scale from maxvars, using 0 where the variable is
			// missing.
			attr.set("length",amtLength == null ? 0 : amtLength.intValue());
			Integer amtScale = fd.selectFirstInteger(
					"select varvalue from maxvars where varname = 'AMTSCALE' ");
			attr.set("scale",amtScale == null ? 0 : amtScale.intValue());
		}
		else
		{
			if (fd.isZeroScaleMaxType(maxtype))
			{
				attr.set("scale",0);
			}
			Integer attrLength = attr.getIntegerObject("length");
			Integer standardLength = fd.getStandardLength(maxtype, attrLength);
			if (standardLength != null)
			{
				attr.set("length",standardLength.intValue());
			}
			else
			{
				if (attrLength == null)
				{
					throw new MXExceptionWithDefault("scriptrun", "scripterror",
							"Script Error: {0}", new Object[]
							{ "Attribute of type "
									+ maxtype + " needs a length." });
				}
				else
					attr.set("length",attrLength.intValue());
			}
		}
	}

	/**
	 * Determines if an attribute is localizable or not.
	 * <p>
	 * If the attribute was wanted localizable but cannot be, the reason is 
	 * logged and the attribute is made NOT localizable. If not set, the default is used.
	 * </p>
	 * @param attr The attribute definition with localizable attribute needing determination
	 * @throws Exception  If a database exception occurs.
	 */
	private void validateLocalizable(AttributeInformation attr)
			throws Exception
	{

		if (!fd.hasLocalizable())
			return;

		if (attr.isSet("localizable"))
		{
			final boolean wanted = attr.getBoolean("localizable");
			MXException whyNot = fd.getWhyNotLocalizable(attr);

			// A localizable request that cannot be met is logged and turned off rather than
			// failing.
			if (wanted && whyNot != null)
			{
				Logger.getLogger("statement").info(whyNot);
				attr.set("localizable",false);
			}
			else
				attr.set("localizable",wanted);
		}
		else
		{
			attr.set("localizable",fd.getLocalizableDefault(attr));
		}
	}

	/**
	 * Ensure that the specified MBO has a LangCode attribute defined, and return the attribute definition.
	 * <p>
	 * The LangCode is added to the attribute additions.
	 * </p>
	 * @return AttributeInformation The definition of the langcode attribute.  If one already existed,
	 * null is returned.
	 * @throws Exception If a database issue occurs or if a problem is detected
	 * with the SameAs definition for the attribute.
	 */
	private AttributeInformation defineLangCodeAttr() throws Exception
	{
		if (hasLangCode())
		{
			return null;
		}

		AttributeInformation langCodeAttr = addAttribute();
		langCodeAttr.set("attribute", "LANGCODE");
		langCodeAttr.set("persistent", true);
		langCodeAttr.set("haslongdesc", false);
		langCodeAttr.set("required", true);
		langCodeAttr.set("userdefined", false);

		langCodeAttr.set("classname", "psdi.app.system.FldLangCode");

		langCodeAttr.set("title", "Language Code");
		langCodeAttr.set("remarks", "Language Code");
		langCodeAttr.set("sameasobject", "LANGUAGE");
		langCodeAttr.set("sameasattribute", "MAXLANGCODE");
		langCodeAttr.set("mustbe", true);
		langCodeAttr.set("canautonum", false);
		langCodeAttr.set("searchtype", "WILDCARD");
		langCodeAttr.set("ispositive", false);

		validateAttributeDefinition(langCodeAttr);

		// Marked present at once so later attributes in the same run do not add a second LANGCODE.
		hasLangCode = true;
		set("langcolumnname", langCodeAttr.getString("attribute"));

		return langCodeAttr;
	}

	/**
	 * Determines if the table has a language code column defined in maxtable.
	 * @return boolean True if the table has langcode, false otherwise.
	 * @throws SQLException If a database exception occurs.
	 */
	private boolean hasLangCode() throws SQLException
	{
		if (hasLangCode == null)
			hasLangCode = fd.exists(StringUtility.replaceAll("select 1 from maxtable "
					+ "where tablename = '<object>' and langcolumnname is not null",
					new Object[]
					{ "<object>", objectName }));
		return hasLangCode;
	}

	/**
	 * Defines the Has LongDescription attribute as an attribute addition
	 * (assuming one does not already exist).
	 * @return AttributeInformation The definition of the HASLD.  Or if null, one already existed or is being created.
	 * @throws Exception If a database issue occurs.
	 */
	private AttributeInformation defineHasLdAttr() throws Exception
	{
		if (hasHasLD())
		{
			return null;
		}
		AttributeInformation newAttribute = addAttribute();
		newAttribute.set("attribute", "HASLD");
		newAttribute.set("maxtype", "YORN");
		newAttribute.set("required", true);
		newAttribute.set("haslongdesc", false);
		newAttribute.set("remarks", "Boolean flag to indicate if there is any long description for this record");
		newAttribute.set("title", "Has Long Description");
		newAttribute.set("defaultvalue", "0");
		newAttribute.set("mustbe", true);
		newAttribute.set("ispositive", false);
		newAttribute.set("canautonum", false);
		newAttribute.set("userdefined", false);
		newAttribute.set("persistent", true);
		// Marked present so later long description attributes do not add another HASLD.
		hasLD = true;
		return newAttribute;
	}
	
	/**
	 * Defines the unique id attribute as an attribute addition.
	 * @param uniqueAttrName The name of the unique id attribute.
	 * @throws Exception If a database issue occurs.
	 */
	private void createUniqueIDColumn(String uniqueAttrName) throws Exception
	{
		String uidMaxType = "INTEGER";
		// BIGINT is used when the database has the DUMMY_TABLE.DUMMY_BIGINT column, otherwise
		// INTEGER.
		if(dc.hasColumn("DUMMY_TABLE", "DUMMY_BIGINT"))
			uidMaxType = "BIGINT";
		AttributeInformation ua = addAttribute();
		ua.set("attribute", uniqueAttrName);
		ua.set("maxtype", uidMaxType);
		ua.set("title", "Unique Id");
		ua.set("ispositive", true);
		ua.set("length", 4);
		ua.set("mustbe", true);
		ua.set("persistent", true);
		ua.set("remarks", "Unique Id");
		ua.set("required", true);
		ua.set("scale", 0);
		ua.set("userdefined", false);
		ua.set("haslongdesc", false);
		ua.set("canautonum", false);
		ua.set("restricted", true);
	}

	/**
	 * Works out if the HASLD attribute has been introduced in the table or not.
	 * <p>
	 * For Creation: the Mbo IS NOT defined with it. For a view: it is treated as present. 
	 * Otherwise the target database is checked to see if the column is present.
	 * </p>
	 * @return boolean True if a column named HASLD exists in the target database table.
	 * @throws Exception  If the hasColumn call has an issue.
	 */
	private boolean hasHasLD() throws Exception
	{
		if (hasLD == null)
		{
			if (create)
			{
				hasLD = false;
			}
			else if (isView())
			{
				hasLD = true; // Take no action for views.
			}
			else
				hasLD = Boolean.valueOf(dc.hasColumn(objectName, "HASLD"));
		}
		return hasLD;
	}

	/**
	 * The list of attribute additions for the table being processed.
	 * @return List The collection of additions.
	 */
	private List<AttributeInformation> getAttributeAdditions()
	{
		if (attributeAdditions == null)
			attributeAdditions = new ArrayList<AttributeInformation>();
		return attributeAdditions;
	}

	/**
	 * Creates and returns an empty AttributeInformation, with the next attribute number, 
	 * placed in the additions list.
	 * @return AttributeInformation a new instance to be filled out.
	 * @throws Exception If a database layer exception occurs.
	 */
	private AttributeInformation addAttribute() throws Exception
	{
		AttributeInformation newAttr = new AttributeInformation(
				new AttributeStorage(dc.getCompleteAttributeDef()));
		getAttributeAdditions().add(newAttr);
		// The attribute number is taken when the definition is created, so numbers follow the
		// order of additions.
		newAttr.set("attributeno", getNextAttrNo());
		newAttr.set("objectname", objectName);
		return newAttr;
	}

	/**
	 * Adds the defined attribute to the attribute additions for creation
	 * of a table/view or the Add Attributes statement.
	 * <p>
	 * If the attribute already exists in an existing table, the addition is converted
	 * to a modification, unless the attribute is user defined in a table that is not an audit table.
	 * </p>
	 * @param attrDef The <code>StatementElement</code> with the values to complete definition
	 * object entry.
	 * @throws Exception If an existing user defined attribute would be overwritten
	 * or if a database exception occurs.
	 */
	public void addAttribute(StatementElement attrDef) throws Exception
	{
		if (tableExists())
		{
			String attrName = attrDef.getString("attribute").toUpperCase();

			WhereSql ws = new WhereSql();
			ws.addColumnStringValue("objectname", objectName);
			ws.addColumnStringValue("attributename", attrName);

			Boolean isUserDefined = fd
					.selectFirstBoolean("select userdefined from maxattribute "
							+ "where " + ws.generateWhereSql());
			if (isUserDefined != null)
			{
				Boolean isAuditTable = SQLUtility
						.selectFirstBoolean(dc,
								"select isaudittable from maxtable where tablename = '"
										+ objectName + "' ");
				// Only a user defined attribute outside an audit table blocks the addition; any
				// other existing attribute becomes a modification.
				if (isUserDefined && Boolean.FALSE.equals(isAuditTable))
				{
					throw new ScriptFatalError("scriptrun",
							"UserDefAttrExists", "Can not overwrite existing "
									+ "user defined attribute {0} in table {1}.",
							new Object[]
							{ attrName, objectName });
				}
				Logger
						.getLogger("statement")
						.info(
								new MXExceptionWithDefault(
										"scriptrun",
										"AddAttrExists",
										"Attribute {0} already exists in Table {1}. Will convert the addition to a modification.",
										new Object[]
										{ attrName, objectName }));
				attrDef.set("object", objectName);
				attributeModifications.add(attrDef);
				return;
			}
		}
		AttributeInformation definition = new AttributeInformation(attrDef);

		AttributeInformation newAttr = addAttribute();
		AttributeStorage as = newAttr.getStorage();
		Iterator<String> i = as.getNameIterator();
		while (i.hasNext())
		{
			String attrName = i.next();
			if (definition.isSet(attrName))
			{
				// domainlink is not an attribute column; it is kept aside and applied when domain
				// links are created.
				if (attrName.equals("domainlink"))
				{
					getDomainLinkMap()
							.put(definition.getString("attribute"),
									definition.getString("domainlink"));
					continue;
				}
				AttributeClass attrClass = as.getAttrClass(attrName);
				switch (attrClass)
				{
				case String:
					newAttr.set(attrName, definition.getString(attrName));
					break;
				case Boolean:
					newAttr.set(attrName, definition.getBoolean(attrName));
					break;
				case Integer:
					newAttr.set(attrName, definition.getInt(attrName));
					break;
				default:
					throw new RuntimeException("AttributeClass not handled.");
				}
			}
		}
		newAttr.set("objectname", objectName);
	}

	/**
	 * Get the map of attribute names to domain links.
	 * @return Map The map which is used to keep track of pending
	 * domain links of added attributes.
	 */
	private Map<String, String> getDomainLinkMap()
	{
		if (domainLinkMap == null)
		{
			domainLinkMap = new HashMap<String, String>();
		}
		return domainLinkMap;
	}

	/**
	 * Defines the long description attribute for the passed <code>AttributeInformation</code>
	 * as an addition, if it does not already exist.
	 * The long description is attributename_LONGDESCRIPTION.
	 * @param baseAttr The <code>AttributeInformation</code> the long description is being defined for.
	 * @return a <code>AttributeInformation</code> with the long description
	 * definition, or null if the baseAttr already has a long description defined.
	 * @throws Exception if a database exception occurs searching
	 * for an existing long description attribute.
	 */
	private AttributeInformation defineLongDescription(
			AttributeInformation baseAttr) throws Exception
	{
		String ldName = baseAttr.getString("attribute").toUpperCase() + "_LONGDESCRIPTION";
		WhereSql ws = new WhereSql();
		ws.addColumnStringValue("objectname", objectName);
		ws.addColumnStringValue("attributename", ldName);

		String query = "select 1 from maxattribute " + "where " + ws.generateWhereSql();
		if (!fd.exists(query))
		{
			AttributeInformation longDescAttr = addAttribute();
			longDescAttr.set("attribute", ldName);
			longDescAttr.set("maxtype", "LONGALN");
			longDescAttr.set("persistent", false);
			longDescAttr.set("haslongdesc", false);
			longDescAttr.set("required", false);
			longDescAttr.set("userdefined", false);
			longDescAttr.set("title", baseAttr.getString("title") + " Long description");

			longDescAttr.set("remarks", "Long Description for "
					+ baseAttr.getString("title"));

			longDescAttr.set("mustbe", false);
			longDescAttr.set("ispositive", false);
			longDescAttr.set("canautonum", false);
			longDescAttr.set("searchtype", baseAttr.getString("searchtype"));
			return longDescAttr;
		}
		return null;
	}

	/**
	 * Applies the autokey changes from an AttributeInformation, if there is an
	 * autokey associated with the attribute being added or modified.
	 * @param attr The attribute that might be being added or modified.
	 * @throws Exception If a database issue occurs while insertion into autokey table.
	 */
	private void autokeyCheck(AttributeInformation attr) throws Exception
	{
		if (attr.isSet("autokey"))
		{
			WhereSql wc = new WhereSql();
			wc.addColumnStringValue("autokeyname", attr.getString("autokey"));
			if (!fd.exists("select 1 from autokey where " + wc.generateWhereSql()))
			{
				InsertSql inAuto = new InsertSql("autokey", dc);
				inAuto.addColumnStringValue("autokeyname", attr.getString("autokey"));
				// A new autokey row starts at seed 1000.
				inAuto.addColumnValue("seed", 1000);
				inAuto.addColumnStringValue("langcode", "EN");
				dc.doSql(inAuto.generateInsertSql());
			}
			attr.set("canautonum", true);
			if (!attr.isSet("defaultvalue"))
			{
				// make the default value use the autokey
				attr.set("defaultvalue","&AUTOKEY&");
			}
		}
	}

	/**
	 * Gets the where clause used to get/set information in the tables using objectname and value.
	 * <p>
	 * Looks like, " where objectname = 'THE_OBJECT'".  Exists to save recreation of the string.
	 * </p>
	 * @return String The WHERE clause data.
	 */
	private String getObjectWhere()
	{
		if (objectWhere == null)
		{
			WhereSql ws = new WhereSql(" where ");
			ws.addColumnStringValue("objectname", objectName);
			objectWhere = ws.generateWhereSql();
		}
		return objectWhere;
	}
	
	/**
	 * Gets the where clause used to get/set information in the tables using tablename and value.
	 * <p>
	 * Looks like, " where tablename = 'THE_OBJECT'".  Exists to save recreation of the string.
	 * </p>
	 * @return String The WHERE clause data.
	 */
	private String getTableWhere()
	{
		if (tableWhere  == null)
		{
			WhereSql ws = new WhereSql(" where ");
			ws.addColumnStringValue("tablename", objectName);
			tableWhere  = ws.generateWhereSql();
		}
		return tableWhere ;
	}

	/**
	 * Search the list of attribute additions for one with the specified attribute name.
	 * @param uniqueAttrName The attribute name to find.
	 * @return AttributeInformation The attribute with the attributename of uniqueAttrName,
	 * null if not found.
	 */
	private Object findColumnNamed(String uniqueAttrName) {
		for (Iterator<AttributeInformation> i = getAttributeAdditions().iterator(); i.hasNext(); )
		{
			AttributeInformation cd = i.next();
			if (cd.getString("attributename").equals(uniqueAttrName))
			{
				return cd;
			}
		}
		return null;
	}

	/**
	 * Gets the name of the table targeted in this model.
	 * @return String The name of the table as used in maxobject table.
	 */
	public String getObjectName()
	{
		return objectName;
	}

	/**
	 * Records the attribute, and its long description attribute if it has one, to be dropped.
	 * @param attrName The name of the attribute to be dropped.
	 * @return boolean True if the attribute exists, otherwise false.
	 * @throws Exception If a database issue occurs.
	 */
	public boolean dropAttribute(String attrName) throws Exception
	{
		String attribute = Utility.upperCaseString(attrName);
		String query = StringUtility.replaceAll(
				"select isldowner from maxattribute where objectname = '<object>' "
				+ "and attributename = '<attribute>' ", new Object[]
				{ "<object>", objectName, "<attribute>", attribute });
		Boolean hasLd = SQLUtility.selectFirstBoolean(dc, query);
		if (hasLd != null)
		{
			attributesToDrop.add(attribute);
			if (hasLd)
			{
				// The long description attribute is dropped along with its owner.
				dropAttribute(attribute + "_LONGDESCRIPTION");
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Given an existing table, which comes from maxobject, and a create table statement to create
	 * the maximo table, determine the adds and modifications required to make the creation appear
	 * like the create.
	 * <p>An existing view is dropped and then created as a new table.</p>
	 * @param dms  The DefineMboStatement required to define the object, and its attributes
	 * @throws Exception  An exception occurs comparing the table existing with the create
	 * definition, or if the existing table is userdefined.
	 */
	public void defineTable(StatementElement dms) throws Exception
	{
		if (tableExists())
		{
			if (isTableUserDefined) {
				throw new ScriptFatalError("scriptrun", "DefTblUserDef", "Table {0} already exists and is " +
						"userdefined. Cannot redefine.", new Object[] { objectName } );
			}
			// An existing non-view object is brought in line with modifications and additions
			// instead of being recreated.
			if (!isExistingView)
			{
				// The object and table may need some TLC...
				modifyTable(dms);
				for (StatementElement attrDef : dms.getChildren())
				{
					addAttribute(attrDef);
				}
				return;
			}
			// The existing object is a view, so drop it before creating the table.
			DropMboStatement drop = new DropMboStatement(statement.script, null);
			drop.set("object", objectName);
			drop.run();
			// The view is dropped and committed before the table is defined under the same name.
			dc.commit();
		}

		// Create the requested Maximo Mbo, table etc.
		create = true;

		set("objectname", objectName);

		// Defaulted values.
		set("siteorgtype", "SYSTEM");
		set("mainobject", Boolean.FALSE);
		set("internal", Boolean.FALSE);
		set("tablename", objectName);
		set("addrowstamp", Boolean.TRUE);
		set("isaudittable", Boolean.FALSE);
		set("restoredata", Boolean.FALSE);
		set("storagepartition",dc.getDefaultStoragePartition());
		set("textsearchenabled", Boolean.FALSE);
		set("uniquecolumnname", objectName + "ID");
		set("islangtable", Boolean.FALSE);
		set("trigroot", Utility.getTriggerNameRoot(objectName));
		
		// From create table statement.
		set("persistent", dms.getBoolean("persistent"));
		set("mainobject", dms.getBoolean("mainobject"));
		set("internal", dms.getBoolean("internal"));
		if (dms.isSet("trigroot"))
		{
			set("trigroot", dms.getString("trigroot"));
		}
		set("primarykey", dms.getString("primarykey"));

		set("classname", dms.getString("classname"));
		set("description", dms.getString("description"));
		set("servicename", dms.getString("service"));
		set("type", dms.getString("type"));
		int storageType = MTStorageType.getMTStorageType(dms.getString("storagetype")).getTbValue();
		set("storagetype", storageType);

		if (dms.isSet("resource_type")
				&& dc.hasColumn("MAXOBJECT", "RESOURCETYPE"))
		{
			set("resourcetype", dms.getString("resource_type"));
		}
		
		for(Iterator<StatementElement> iterator = dms.getChildren().iterator(); iterator
				.hasNext();)
		{
			StatementElement  attrDef= iterator.next();
			addAttribute(attrDef);
		}
	}
	
	/**
	 * Records the changes to the maxobject and maxtable data of an existing table
	 * given by the statement.
	 * @param mts The statement with the table values to change.
	 * @throws Exception If a database exception occurs.
	 */
	public void modifyTable(StatementElement mts)
			throws Exception
	{
		if (mts.isSet("description"))
		{
			set("description", mts.getString("description"));
		}
		if (mts.isSet("servicename"))
		{
			set("servicename", mts.getString("servicename").toUpperCase());
		}
		if (mts.isSet("classname"))
		{
			set("classname", mts.getString("classname"));
		}
		if (mts.isSet("mainobject"))
		{
			set("mainobject", mts.getBooleanObject("mainobject"));
		}
		if (mts.isSet("internal"))
		{
			set("internal", mts.getBooleanObject("internal"));
		}
		if (mts.isSet("type"))
		{
			set("siteorgtype", mts.getString("type").toUpperCase());
		}
		if (mts.isSet("primarykey"))
		{
			set("primarykey", mts.getString("primarykey"));
		}
		if (mts.isSet("trigroot"))
		{
			set("trigroot", mts.getString("trigroot"));
		}
		if (mts.isSet("unique_column"))
		{
			String newUid = mts.getString("unique_column").toUpperCase();
			boolean changed = false;
			// See if we are replacing the uid with a new one, so we need a new sequence.
			String oldUid = fd.getMaxTableData(objectName).getString("uniquecolumnname");
			changed = !StringUtility.stringsEqual(newUid, oldUid);
			if (changed)
			{
				// Update the maxtable and maxtablecfg
				set("uniquecolumnname", newUid);

				String query = StringUtility.replaceAll(
						"select maxtype, required from maxattribute where objectname = '<object>' " +
						"and attributename = '<attr>' ", new Object[]
						{ "<object>", objectName, "<attr>", newUid });
				AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] {"maxtype"});
				asd.addDefinition("required", AttributeClass.Boolean);
				AttributeStorage as = SQLUtility.selectFirst(dc, query, asd);
				
				if (as == null)
				{
					// The new unique column does not exist yet, so create it.
					createUniqueIDColumn(newUid);
					// A newly created unique column gets a sequence with nothing reserved.
					ensureExistsMaxSequence(newUid, null);
				}
				else 
				{
					if (!as.getBoolean("required"))
					{
						StatementElement ma = new StatementElement("modify_attribute", null);
						ma.set("object", objectName);
						ma.set("attribute", newUid);
						ma.set("required", Boolean.TRUE);
						modifyAttribute(ma);
					}
					if (as.getString("maxtype").equals("BIGINT") || as.getString("maxtype").equals("INTEGER"))
					{
						// get the current max value
						Long currentMaxUid = SQLUtility.selectFirstLong(dc,
								"select max(" + newUid.toLowerCase() + ") from " + objectName.toLowerCase());
						// The sequence resumes after the largest value already in the column.
						ensureExistsMaxSequence(newUid, currentMaxUid);
					}
				}	
			}
		}
		if (mts.isSet("storagetype"))
		{
			AttributeStorage existingTableData = fd.getMaxTableData(objectName);
			if (existingTableData != null && existingTableData.hasAttribute("storagetype"))
			{
				boolean changed = false;
				MTStorageType newStorage = MTStorageType.getMTStorageType(mts.getString("storagetype"));
				MTStorageType oldStorage = MTStorageType.getMTStorageType(existingTableData.getInt("storagetype"));
				// First of all ... is this a change
				if (newStorage == null)
				{
					// The new storage is null, but if the oldStorage is not null then we have a change
					changed = (oldStorage != null);
				} 
				else
				{
					changed = !newStorage.equals(oldStorage);
				}
				if (changed)
				{
					// With multitenancy enabled the storage type change is checked by a storage model.
					if (dc.isMultitenancyEnabled())
					{
						String tableName = mts.getString("object").toLowerCase();
						storageModel = new MTTableStorageModel(dc, dc.getConfigureUtil(), tableName, oldStorage, newStorage);
						storageModel.checkStorageTypeChange();
					}
					// newStorage may be null when the old type was set, which would fail here.
					set ("storagetype", newStorage.getTbValue());
				}
			}
		}
	}

	/**
	 * Check to make sure the required sequence and maxsequence entries exists for the primary key
	 * for the object.
	 * @param uniqueAttrName The name of the primary key column.
	 * @param currentMaxUid The highest value seen in that column in the table.
	 * @throws Exception Database exception or on other issues in the MboModel.
	 */
	private void ensureExistsMaxSequence(String uniqueAttrName, Long currentMaxUid) throws Exception {
		String sequenceName = objectName + "SEQ";
		// Drop any existing sequence of that name
		dc.dropTableSequence(objectName, sequenceName);

		// Remove any entry in maxsequence for the sequence name
		String del = "delete from maxsequence where sequencename = '"
				+ sequenceName + "' ";
		SQLUtility.doSql(dc, del);

		// Now create the sequence and add it to maxsequence
		AttributeStorage sequenceDef = new AttributeStorage(
				DatabaseConnection.SEQUENCE_ASD);
		sequenceDef.set("tbname", objectName);
		sequenceDef.set("name", uniqueAttrName.toUpperCase());
		sequenceDef.set("sequencename", sequenceName);
		if (currentMaxUid == null)
			currentMaxUid = Long.valueOf(0);
		sequenceDef.set("maxreserved", currentMaxUid);
		dc.createSequence(sequenceDef);
	}

}
