package psdi.app.assetcatalog;

import com.ibm.tivoli.maximo.util.mbo.IterableMboSet;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import psdi.app.asset.AssetRemote;
import psdi.mbo.HierarchicalMboRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueData;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.BitFlag;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

/**
 * <b>This class implements ClassStructure business object.</b>
 */
public class ClassStructure extends Mbo implements ClassStructureRemote, HierarchicalMboRemote {

	// this class structure followed by its parents up to the top of the
	// hierarchy.
	Vector parentClassStructuresVector = new Vector();
	/**
	 * This vector is filled by storeChildClassStructures with a single chain: the first child of
	 * each level.
	 */
	Vector childClassStructuresVector = new Vector();
	// store all skip field copy; it is static so it does not load multiple
	// times.
	private static HashSet skipFieldCopy = new HashSet();

	// list of MboValues that have an invalid value. these MBOs cannot be
	// saved
	private Vector invalidValueVec = new Vector();

	MboRemote initialParent = null;

	// cached app name; empty when not accessed from the classification app
	private String classificationApp = null;
	/**
	 * This is set on siblings rewritten by the sort order shift so their appValidate skips the
	 * shift.
	 */
	private Boolean byPassSortOrderValidation = false;

	/**
	 * This flag is shared by all instances and guards the one-time fill of skipFieldCopy.
	 */
	private static boolean isHashSetLoaded = false;

	/**
	 * Constructor with a MboSet parameter.
	 *
	 * @param ms
	 *            psdi.mbo.MboSet
	 * @exception MXException
	 *                Base class for all exceptions in MAXIMO
	 * @exception RemoteException
	 *                RMI exception
	 */
	public ClassStructure(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Called when a new record is added.
	 *
	 * @exception MXException
	 *                Base class for all exceptions in MAXIMO
	 * @exception RemoteException
	 *                RMI exception
	 */
	public void add() throws MXException, RemoteException {
		// get the next key value

		getMboValue("classstructureid").autoKey();
		// initialize the generate description flag
		MboValueInfo mvi = getMboValue("GENASSETDESC").getMboValueInfo();

		// The default comes from the data dictionary: "0" turns the flag off, and any other
		// default turns it on.
		boolean defaultValue = true;
		if ((mvi != null) && (mvi.getDefaultValue().equals("0"))) {
			defaultValue = false;
		}
		setValue("GENASSETDESC", defaultValue, 11L);
		// initialize use class in description, which defaults to true
		setValue("useclassindesc", true, 11L);

		// A new structure starts with no children of its own.
		setValue("hasChildren", false, 11L);
		setValue("hasParent", true, 11L);

		MboRemote owner = getOwner();

		// make sure we DON'T attempt to set the parent when this isn't a
		// child
		if (owner != null && owner instanceof ClassStructureRemote && this.getThisMboSet() == owner.getMboSet("CHILDREN")) {
			// A record added through an owner's CHILDREN set takes that owner as its parent,
			// inherits its specs and copies its org and site. Those fields are then locked so they
			// cannot differ from the parent.
			setValue("parent", owner.getString("classstructureid"), 11L);

			// update parent with hasChildren set to true
			if (!owner.getBoolean("hasChildren"))
				owner.setValue("hasChildren", true, 11L);

			// since this is the child of a classstructure, it inherits the
			// CLASSSPEC records of its parent.
			applyUpHierarchy(owner);

			if (!owner.isNull("orgid")) {
				setValue("orgid", owner.getString("orgid"), 11L);
				// also set the org to read only
				setFieldFlag("orgid", MboConstants.READONLY, true);
			}
			if (!owner.isNull("siteid")) {
				setValue("siteid", owner.getString("siteid"), 11L);
				// also set the site to read only
				setFieldFlag("siteid", MboConstants.READONLY, true);
			}
		}

	}

	/**
	 * Initialize this MBO.
	 *
	 * @exception MXException
	 *                Base class for all exceptions in MAXIMO
	 */
	public void init() throws MXException {
		super.init();
		try {
			// Added records skip these locks. Their org, site and classification are still being
			// entered.
			if (!this.toBeAdded()) {
				// org or site can be changed only if user has authorization
				boolean hasSiteAuth = this.hasSiteOrgSecurity();
				// Without site authority for SAVE, the record and its children and specs become
				// read only.
				if (!hasSiteAuth) {
					this.setFlag(MboConstants.READONLY, true);
					// set all the related sets to read only as well
					this.getMboSet("CHILDREN").setFlag(MboConstants.READONLY, true);
					this.getMboSet("CLASSSPEC").setFlag(MboConstants.READONLY, true);
				}

				// the classification of a saved record can not be changed
				this.setFieldFlag("classificationid", MboConstants.READONLY, true);
				// do not allow updates to org or site if in the classification
				// app and it is used with items.
				if (inClassificationApp()) {
					// The org and site of a structure used with items are locked in the
					// classification app.
					MboRemote useWithItems = getUseWith("ITEM");
					if (useWithItems != null) {
						this.setFieldFlag("orgid", MboConstants.READONLY, true);
						this.setFieldFlag("siteid", MboConstants.READONLY, true);
					}
				}

				MboRemote owner = getOwner();
				MboRemote parent = null;
				// if owner is classification structure, then it is a parent
				if (owner != null) {
					if (owner instanceof ClassStructureRemote) {
						if (this.getThisMboSet().getRelationName().equalsIgnoreCase("CHILDREN")) {
							parent = owner;
						}
					}
				} else if (!this.isNull("parent")) {
				}

				// to block editing when it is inherited field.
				if (owner != null && parent != null) {
					// A child of a structure with an org or site cannot change it, and neither can
					// a structure with children of its own.
					boolean hasChildren = this.getBoolean("haschildren");
					if (!parent.isNull("orgid") || hasChildren) {
						this.setFieldFlag("orgid", MboConstants.READONLY, true);
					}
					if (!parent.isNull("siteid") || hasChildren) {
						this.setFieldFlag("siteid", MboConstants.READONLY, true);
					}
				}

			}
		} catch (Exception e) {

		}

	}

	/**
	 * Determines whether or not this record can be deleted.
	 *
	 * @exception MXException
	 *                Base class for all exceptions in MAXIMO
	 * @exception RemoteException
	 *                RMI exception
	 */
	public void canDelete() throws MXException, RemoteException {
		// The use-with domain objects are checked first, then four fixed objects. Any referencing
		// row stops the delete with classStructureIsUsed.
		AssetCatalogService assetCatService = (AssetCatalogService) ((AppService) getMboServer()).getMXServer()
				.lookup("ASSETCATALOG");

		MboSetRemote maxAttSet = assetCatService.getUseWithDomainObjects(this.getUserInfo(), true);
		String completeWhere = maxAttSet.getCompleteWhere();

		// add filter on objecename.
		completeWhere += " and objectname in (select c.objectname from classusewith c where c.classstructureid=:1)";

		SqlFormat sqf = new SqlFormat(this.getUserInfo(), completeWhere);
		sqf.setObject(1, "CLASSSTRUCTURE", "CLASSSTRUCTUREID", this.getString("classstructureid"));
		maxAttSet.setWhere(sqf.format());
		processCheckingClassificationExistence(maxAttSet);
		maxAttSet.reset();

		// check CITEMPLATE
		maxAttSet = getObjectsNotInUseWithDomain("CITEMPLATE", true);
		processCheckingClassificationExistence(maxAttSet);
		maxAttSet.reset();

		// check RELATIONRULES
		maxAttSet = getObjectsNotInUseWithDomain("RELATIONRULES", true);
		processCheckingClassificationExistence(maxAttSet);
		maxAttSet.reset();

		// check ASSETFEATURE
		maxAttSet = getObjectsNotInUseWithDomain("ASSETFEATURE", true);
		processCheckingClassificationExistence(maxAttSet);
		maxAttSet.reset();

		// CHECKING RELATIONRULESEXT
		maxAttSet = getObjectsNotInUseWithDomain("RELATIONRULESEXT", true);
		processCheckingClassificationExistence(maxAttSet);
		maxAttSet.reset();

		// check sub hierarchy
		MboSetRemote children = getChildren();
		int index = 0;
		MboRemote child = null;
		while ((child = children.getMbo(index)) != null) {
			try {
				((ClassStructure) child).canDelete();
				index++;
			} catch (Exception e) {
				// Any failure in a child, whatever its cause, is reported as
				// subClassStructureIsUsed naming that child's classification. The loop only
				// advances when the child passes.
				Object[] ex = { child.getString("classificationid") };
				throw new MXApplicationException("assetcatalog", "subClassStructureIsUsed", ex);
			}
		}
	}

	/**
	 * Delete this Mbo together with its specifications, use-with records,
	 * ancestor records and children, and clear its id on the objects that use
	 * it.
	 *
	 * @param accessModifier
	 *            access modifier passed to the framework delete
	 * @exception MXException
	 *                Base class for all exceptions in MAXIMO
	 * @exception RemoteException
	 *                RMI exception
	 */
	public void delete(long accessModifier) throws MXException, RemoteException {
		// The framework delete runs first so that toBeDeleted() is already true.
		// processParentHasChildrenUponDelete returns at once otherwise.
		super.delete(accessModifier);

		processParentHasChildrenUponDelete();
		// clear all parent/child relationship.
		getMboSet("CLASSSPEC").deleteAll(MboConstants.NOACCESSCHECK);
		getMboSet("CLASSUSEWITH").deleteAll(MboConstants.NOACCESSCHECK);
		MboSetRemote classAncesotrSet = getMboSet("$ClassAncestorsAll", "CLASSANCESTOR",
				"classstructureid=:classstructureid");

		classAncesotrSet.deleteAll(MboConstants.NOACCESSCHECK);

		// clear CLASSSTRUCTUREID on the objects that use this class structure
		AssetCatalogService assetCatService = (AssetCatalogService) ((AppService) getMboServer()).getMXServer()
				.lookup("ASSETCATALOG");
		MboSetRemote maxAttSet = assetCatService.getUseWithDomainObjects(this.getUserInfo(), true);

		// add filter classstructureid
		String completeWhere = maxAttSet.getCompleteWhere();
		completeWhere += " and objectname in (select c.objectname from classusewith c where c.classstructureid=:1)";

		SqlFormat sqfUseWith = new SqlFormat(this.getUserInfo(), completeWhere);
		sqfUseWith.setObject(1, "CLASSSTRUCTURE", "CLASSSTRUCTUREID", this.getString("classstructureid"));
		maxAttSet.setWhere(sqfUseWith.format());
		int count = maxAttSet.count();
		// Every table whose attribute points at CLASSSTRUCTURE and whose object is in this
		// structure's use-with list gets its CLASSSTRUCTUREID cleared on the referencing rows.
		// Each table has its own relation name, so the sets do not collide.
		for (int i = 0; i < count; i++) {
			MboRemote maxAttr = maxAttSet.getMbo(i);
			String tableName = maxAttr.getString("objectname");
			String attributeName = maxAttr.getString("attributename");
			SqlFormat sqf = new SqlFormat(this.getUserInfo(), attributeName + "= :1");
			sqf.setObject(1, "CLASSSTRUCTURE", "CLASSSTRUCTUREID", this.getString("classstructureid"));
			String sql = sqf.format();
			MboSetRemote mboSetToClear = this.getMboSet("$_ToClearClassStructureId_" + tableName, tableName, sql);
			this.setClassStructureNull(mboSetToClear);
		}

		// Children are deleted through their own delete(), so each level clears its specs,
		// use-withs, ancestor rows and references the same way.
		MboSetRemote children = getChildren();
		MboRemote child = null;
		int index = 0;
		while ((child = children.getMbo(index)) != null) {
			child.delete(MboConstants.NOACCESSCHECK);
			index++;
		}

	}

	/**
	 * Undelete this MBO.
	 *
	 * @exception MXException
	 *                Base class for all exceptions in MAXIMO
	 * @exception RemoteException
	 *                RMI exception
	 */
	public void undelete() throws MXException, RemoteException {
		super.undelete();
		processParentHasChildrenUponUnDelete();
	}

	/**
	 * Duplicate this MBO together with its use-with and specification records.
	 *
	 * @return the duplicated class structure Mbo.
	 * @exception MXException
	 *                Base class for all exceptions in MAXIMO
	 * @exception RemoteException
	 *                RMI exception
	 */
	public MboRemote duplicate() throws MXException, RemoteException {
		// The static skip set is filled once for all instances, before the first copy.
		if (!isHashSetLoaded) {
			loadSkipFieldCopyHashSet();
		}
		// The use-with and spec sets are copied separately from the record itself.
		MboRemote newClassStruct = copy();

		MboSetRemote myClassUseWithSetRemote = getMboSet("CLASSUSEWITH");
		myClassUseWithSetRemote.copy(newClassStruct.getMboSet("CLASSUSEWITH"));

		MboSetRemote myClassSpecSetRemote = getMboSet("CLASSSPEC");
		myClassSpecSetRemote.copy(newClassStruct.getMboSet("CLASSSPEC"));

		return newClassStruct;
	}

	/**
	 * Load the static hash set of fields not copied on duplicate.
	 *
	 * @exception MXException
	 * @exception RemoteException
	 */
	private static void loadSkipFieldCopyHashSet() throws MXException, RemoteException {
		// ids, hasChildren, org and site are not carried into a duplicate.
		isHashSetLoaded = true;
		skipFieldCopy.add("CLASSSTRUCTUREUID");
		skipFieldCopy.add("CLASSSTRUCTUREID");
		skipFieldCopy.add("HASCHILDREN");
		skipFieldCopy.add("ORGID");
		skipFieldCopy.add("SITEID");
	}

	/**
	 * skipCopyField
	 *
	 * @param mvi
	 *            MboValueInfo
	 * @return boolean
	 * @throws RemoteException
	 * @throws MXException
	 */
	protected boolean skipCopyField(MboValueInfo mvi) throws RemoteException, MXException {
		// Field names are matched exactly as they were added, in upper case.
		return skipFieldCopy.contains(mvi.getName());
	}

	/**
	 * Local utility method to set all the clssstructureids of an Mboset to null.
	 *
	 * @param mboSet
	 *            MboSetRemote
	 * @exception MXException
	 * @exception RemoteException
	 */
	void setClassStructureNull(MboSetRemote mboSet) throws MXException, RemoteException {
		// The loop runs until getMbo returns null, so an empty set changes nothing.
		MboRemote curMbo = null;
		int index = 0;
		curMbo = mboSet.getMbo(index);
		while (curMbo != null) {
			curMbo.setValueNull("classstructureid", MboConstants.NOACCESSCHECK);
			index++;
			curMbo = mboSet.getMbo(index);
		}
	}

	/**
	 * Called when this MBO is saved.
	 *
	 * @exception MXException
	 *                Base class for all exceptions in MAXIMO
	 * @exception RemoteException
	 *                RMI exception
	 */
	protected void save() throws MXException, RemoteException {
		if (this.toBeAdded()) {

			// Only the self record and the ancestor records are created for a new structure. Its
			// own children cannot exist in the database yet.
			createClassAncestors();

			// inherit the use-with records of the parent
			MboRemote owner = getOwner();
			// The sets are compared by reference. The owner counts as the parent only when this
			// record lives in the owner's own CHILDREN set.
			if (owner != null && owner instanceof ClassStructureRemote
					&& this.getThisMboSet() == owner.getMboSet("CHILDREN")) {
				populateUseWith(owner);
			} else {
				MboValue parentMbv = this.getMboValue("parent");
				if (!parentMbv.isNull()) {
					MboRemote parent = this.getMboSet("PARENT").getMbo(0);
					if (parent != null) {
						// The use-with records the parent lacks are removed first, then the
						// missing ones are added. The set ends up holding the same object values
						// as the parent, and matching records are kept as they are.
						MboSetRemote classUseWithSet = deleteUseWith(parent);
						populateUseWith(parent, classUseWithSet);
					}
				}
			}
		} else if (!this.toBeDeleted()) {
			MboValue parentMbv = this.getMboValue("parent");
			String initialVal = parentMbv.getInitialValue().asString();
			MboValue classMbv = this.getMboValue("classificationid");
			String intialClassVal = classMbv.getInitialValue().asString();

			// The initial value is compared as well as the modified flag, so setting the parent
			// back to its old value does not trigger a rebuild.
			if (parentMbv.isModified() && !initialVal.equals(parentMbv.getString())) {
				rebuildClassAncestors();
				// This must run after rebuildClassAncestors. That call refills
				// parentClassStructuresVector with the new chain, and the children's rows are
				// rebuilt from it.
				rebuildClassAncestorsForChildren(this, this.parentClassStructuresVector);

				// apply the use-with records of the new parent
				MboRemote parent = this.getMboSet("PARENT").getMbo(0);
				if (parent != null) {
					MboSetRemote classUseWithSet = deleteUseWith(parent);
					populateUseWith(parent, classUseWithSet);
				}

			} else if (classMbv.isModified() && !intialClassVal.equals(classMbv.getString())) {
				// need to update the classification in the children
				updateAncestorsUponClassificationChange();
			}
		}
		// These steps run before super.save(), so their changes to this record, the parent and the
		// classification are saved in the same transaction.
		updateHasChildrenFlag();
		addClassification();
		setSortOrder();
		// the path is kept in its column, where the integration finds a classification by its path
		if (!toBeDeleted())
			setValue("hierarchypath", getHierarchyPath(), 11L);

		super.save();
	}

	/**
	 * Fills SORTORDER only when it is still null: the new value is one more than the highest sort
	 * order among the other structures that match the filter below, or 1 when none has a sort
	 * order. For example, siblings at 1, 2 and 5 give 6. A value the user entered is never
	 * overwritten.
	 */
	private void setSortOrder() throws MXException, RemoteException {
		if (!this.isNull("SORTORDER")) {
			return;
		}
		StringBuilder sqlBuilder = new StringBuilder();
		String parent = this.isNull("parent") ? null : this.getString("parent");

		if (parent != null) {
			sqlBuilder.append(
					"  classstructureid <> :1 and classstructureid in (select classstructureid from classancestor where ancestor =:2 and hierarchylevels = 1)  and sortorder is not null ");
		} else {
			sqlBuilder.append("  classstructureid <> :1  and sortorder is not null  ");
		}

		if (!this.isNull("ORGID")) {
			// Bind numbers shift with the optional filters. With a parent, :1 is this id, :2 the
			// parent, :3 the org and :4 the site. Without a parent, the org and site move down to
			// :2 and :3. The text built here and the setObject calls below must follow the same
			// numbering.
			sqlBuilder.append(" and orgid = :" + (parent != null ? 3 : 2));
			if (!this.isNull("SITEID")) {
				sqlBuilder.append(" and siteid =  :" + (parent != null ? 4 : 3));
			}
		} else if (!this.isNull("SITEID")) {
			sqlBuilder.append(" and siteid =  :" + (parent != null ? 3 : 2));
		}

		SqlFormat query = new SqlFormat(this.getUserInfo(), sqlBuilder.toString());

		query.setObject(1, "CLASSSTRUCTURE", "classstructureid", this.getString("classstructureid"));
		if (parent != null) {
			query.setObject(2, "CLASSSTRUCTURE", "parent", parent);
		}
		if (!this.isNull("ORGID")) {
			query.setObject((parent != null ? 3 : 2), "CLASSSTRUCTURE", "ORGID", this.getString("ORGID"));
			if (!this.isNull("SITEID")) {
				query.setObject((parent != null ? 4 : 3), "SITE", "SITEID", this.getString("SITEID"));
			}
		} else if (!this.isNull("SITEID")) {
			query.setObject((parent != null ? 3 : 2), "SITE", "SITEID", this.getString("SITEID"));
		}
		// The query runs under the system user, so the user's own restrictions do not hide
		// siblings from the numbering.
		MboSetRemote classStructureAncestorSet = MXServer.getMXServer()
				.getMboSet("CLASSSTRUCTURE", MXServer.getMXServer().getSystemUserInfo());
		classStructureAncestorSet.setWhere(query.format());
		classStructureAncestorSet.setOrderBy("sortorder desc");
		classStructureAncestorSet.reset();
		if (classStructureAncestorSet.isEmpty()) {
			this.setValue("sortorder", 1);
		} else {
			this.setValue("sortorder", classStructureAncestorSet.getMbo(0).getInt("sortorder") + 1);
		}
	}

	/**
	 * addClassification
	 *
	 * @throws RemoteException
	 * @throws MXException
	 */
	private void addClassification() throws MXException, RemoteException {
		if (this.toBeAdded() || (!this.toBeDeleted() && this.getMboValue("classificationid").isModified())) {
			// A classification is filled in from this record only when the relation returns a new
			// record. An existing classification is left unchanged.
			MboRemote classification = this.getMboSet("CLASSIFICATION_ADD").getMbo(0);
			if (classification != null && classification.toBeAdded()) {
				// populate the new classification from this record
				classification.setValue("classificationid", this.getString("classificationid"),
						MboConstants.NOACCESSCHECK);
				classification.setValue("orgid", this.getString("orgid"), MboConstants.NOACCESSCHECK);
				classification.setValue("siteid", this.getString("siteid"), MboConstants.NOACCESSCHECK);
				classification.setValue("description", this.getString("classificationdesc"), MboConstants.NOACCESSCHECK);
				classification.setValue("description_longdescription",
						this.getString("classificationdesc_longdescription"), MboConstants.NOACCESSCHECK);
				// When there is no classification description, the structure's own description is
				// used.
				if (classification.isNull("description")) {
					classification.setValue("description", this.getString("description"), 11L);
				}
			}
			// The reverse also applies: an empty structure description takes the classification
			// description.
			if (this.isNull("description") && !this.isNull("classificationdesc")) {
				this.setValue("description", this.getString("classificationdesc"), 11L);
			}
		}
	}

	/**
	 * The lookup narrows in steps. If the classification id alone matches at most one row, that
	 * row is returned. Otherwise the org must match, where a null org matches a null orgid. Then
	 * the site is compared the same way. At each step, if the narrower query finds nothing, the
	 * result of the previous step is used.
	 */
	public MboRemote getClassificationMbo() throws MXException, RemoteException {
		String sql = "classificationid=:classificationid";
		MboSetRemote classificationSetONLY = getMboSet("$CLASSIFICATION_ONLY", "CLASSIFICATION", sql);
		if (classificationSetONLY.getMbo(1) == null) {
			MboRemote retMbo = classificationSetONLY.getMbo(0);
			classificationSetONLY.reset();
			return retMbo;
		}
		if (isNull("orgid")) {
			sql = sql + " and orgid is null";
		} else {
			sql = sql + " and orgid=:orgid";
		}
		SqlFormat sqf = new SqlFormat(this, sql);

		// The relation name includes the classification id, so different ids never share a cached
		// set.
		MboSetRemote classificationSetORGID = getMboSet("$CLASSIFICATION_ORGID" + this.getString("classificationid"),
				"CLASSIFICATION", sqf.format());
		if (classificationSetORGID.getMbo(1) == null) {
			MboRemote retMbo = classificationSetORGID.getMbo(0);
			classificationSetORGID.reset();
			if (retMbo != null) {
				return retMbo;
			} else {
				classificationSetONLY.reset();
				return classificationSetONLY.getMbo(0);
			}
		}
		if (isNull("siteid")) {
			sql = sql + " and siteid is null";
		} else {
			sql = sql + " and siteid=:siteid";
		}
		SqlFormat sqfSite = new SqlFormat(this, sql);
		MboRemote classification = getMboSet("$CLASSIFICATION_SITEID" + getString("classificationid"), "CLASSIFICATION",
				sqfSite.format()).getMbo(0);
		if (classification != null) {
			classification.getThisMboSet().reset();
			return classification;
		} else {
			classificationSetORGID.reset();
			return classificationSetORGID.getMbo(0);
		}
	}

	public boolean isGenAssetDesc() throws MXException, RemoteException {
		return getBoolean("GENASSETDESC");
	}

	/**
	 * Generates a description for this class structure from the classification
	 * descriptions of this structure and its parents whose USECLASSINDESC flag
	 * is set, top level first, joined by the asset catalog description
	 * delimiter. The classification id is used when a classification has no
	 * description.
	 *
	 * @return generated description for this structure, or null if GENASSETDESC
	 *         is not set
	 * @exception MXException,
	 *                RemoteException
	 */
	public String genClassstructureDesc() throws MXException, RemoteException {

		if (!isGenAssetDesc()) {
			return null;
		}

		String generatedDesc = "";
		// The vector is built only while it is empty. Later calls reuse the chain found by the
		// first call.
		if (this.parentClassStructuresVector.size() == 0) {
			storeParentClassStructures();
		}

		// The vector runs from this structure up to the top, and each description is put in front
		// of the text so far, so the output reads top first. For the chain Centrifugal to Pump
		// with both flags set, the result is "Pump" + delimiter + "Centrifugal". Structures whose
		// flag is clear are skipped, but their parents still count.
		Enumeration e = parentClassStructuresVector.elements();
		while (e.hasMoreElements()) {

			Mbo mbo = (Mbo) e.nextElement();
			if (mbo != null && mbo.getBoolean("USECLASSINDESC")) {
				// the classification may not be found
				MboRemote classificationMbo = ((ClassStructure) mbo).getClassificationMbo();
				String classDesc = "";
				if (classificationMbo != null) {
					classDesc = classificationMbo.getString("description");
				}

				// The classification id is the fallback when there is no classification or its
				// description is empty.
				if (classDesc.equals("")) {
					classDesc = mbo.getString("classificationid");
				}

				if (generatedDesc.equals("")) {
					generatedDesc = generatedDesc + classDesc;

				} else {
					AssetCatalogService assetServ = (AssetCatalogService) ((AppService) getMboServer()).getMXServer()
							.lookup("ASSETCATALOG");
					String delimiter = assetServ.getDescDelimiter(true);
					generatedDesc = classDesc + delimiter + generatedDesc;
				}

			}

		}

		return generatedDesc;
	}

	public boolean isTop() throws MXException, RemoteException {
		return (isNull("parent"));
	}

	public boolean hasChildren() throws MXException, RemoteException {
		return getBoolean("haschildren");
	}

	public boolean hasParents() throws MXException, RemoteException {
		return (!isNull("parent"));
	}

	private ClassificationSet children = null;

	public MboSetRemote getChildren() throws MXException, RemoteException {
		return this.getMboSet("CHILDREN");
	}

	public MboSetRemote getParents() throws MXException, RemoteException {
		return this.getMboSet("PARENT");
	}

	public MboSetRemote getTop() throws MXException, RemoteException {
		ClassStructure top = this;
		parentClassStructuresVector.addElement(top);

		MboSetRemote parentSet = top.getParents();

		while (!parentSet.isEmpty()) {
			top = (ClassStructure) parentSet.getMbo(0);
			parentClassStructuresVector.addElement(top);
			parentSet = top.getParents();
		}
		return top.getThisMboSet();
	}

	/**
	 * The chain starts with this structure at index 0 and follows the first PARENT record at each
	 * step. It ends at the first structure whose PARENT set is empty.
	 */
	public void storeParentClassStructures() throws MXException, RemoteException {

		this.parentClassStructuresVector.clear();
		ClassStructure top = this;
		parentClassStructuresVector.addElement(top);

		MboSetRemote parentSet = top.getParents();

		while (!parentSet.isEmpty()) {
			top = (ClassStructure) parentSet.getMbo(0);
			parentClassStructuresVector.addElement(top);
			parentSet = top.getParents();
		}

	}

	/**
	 * The chain is rebuilt only when it is empty, so later calls return the chain found first.
	 */
	public Vector getParentClassStructures() throws MXException, RemoteException {
		if (parentClassStructuresVector == null || parentClassStructuresVector.isEmpty()) {
			storeParentClassStructures();
		}
		return this.parentClassStructuresVector;
	}

	/**
	 * The walk follows only the first child of each level, so the vector holds a single chain down
	 * the hierarchy. Entries are appended without clearing the vector first.
	 */
	public void storeChildClassStructures() throws MXException, RemoteException {

		ClassStructure bottom = this;
		MboSetRemote childrenSet = bottom.getChildren();

		while (!childrenSet.isEmpty()) {
			bottom = (ClassStructure) childrenSet.getMbo(0);
			this.childClassStructuresVector.addElement(bottom);
			childrenSet = bottom.getChildren();
		}

	}

	public Vector getChildClassStructures() throws MXException, RemoteException {
		if (childClassStructuresVector == null || childClassStructuresVector.isEmpty()) {
			storeChildClassStructures();
		}
		return this.childClassStructuresVector;
	}

	/**
	 * Checks if the classificationid is already a child of this node, so that a
	 * child can not become the parent of its own ancestor.
	 *
	 * @return true if value is already a child, otherwise false.
	 * @exception MXException,
	 *                RemoteException
	 */
	boolean isParentAlreadyAChild(String value) throws MXException, RemoteException {
		Vector childVector = getChildClassStructures();
		String childClassification = "";
		Enumeration e = childVector.elements();
		while (e.hasMoreElements()) {
			Mbo mbo = (Mbo) e.nextElement();
			if (mbo != null) {
				String childStructId = mbo.getString("classstructureid");
				String childParentId = mbo.getString("parent.classificationid");
				String parentStructId = this.getString("parent.classificationid");
				childClassification = mbo.getString("classificationid");
				// Only classification ids are compared. A match anywhere in the collected chain
				// counts as a child.
				if (childClassification.equals(value)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get all the parent classifications seperated by space backSlash space a
	 * string.
	 *
	 * @exception MXException
	 * @exception RemoteException
	 */
	public String getHierarchyPath() throws MXException, RemoteException {
		// The path reads top first, with " \ " between levels. For the chain C to B to A it is "A
		// \ B \ C".
		this.parentClassStructuresVector.clear();
		storeParentClassStructures();

		String parentClassifications = "";
		Enumeration e = parentClassStructuresVector.elements();
		while (e.hasMoreElements()) {
			Mbo mbo = (Mbo) e.nextElement();
			if (mbo != null) {
				if (!parentClassifications.equals("")) {
					parentClassifications = mbo.getString("classificationid") + " " + "\\" + " " + parentClassifications;
				} else {
					parentClassifications = mbo.getString("classificationid") + parentClassifications;
				}
			}
		}
		return parentClassifications;

	}

	/**
	 * Not supported.
	 *
	 * @return always null.
	 * @exception MXException
	 *                RemoteException
	 */
	public String[] getHierarchies() throws MXException, RemoteException {
		return null;
	}

	/**
	 * Unchecks the given UseWith flag on all children that have it set, going
	 * down the hierarchy recursively.
	 *
	 * @param attributename
	 *            name of UseWith flag attribute
	 * @exception MXException,
	 *                RemoteException
	 */
	public void uncheckUseWith(String attributename) throws MXException, RemoteException {
		MboSetRemote children = getChildren();
		MboRemote child = null;
		int index = 0;

		while ((child = children.getMbo(index)) != null) {
			try {
				// The walk descends only below children that had the flag set. A child that was
				// already clear keeps its subtree unchanged. A failure on one child is printed and
				// the loop goes on with the next.
				if (child.getBoolean(attributename)) {
					child.setValue(attributename, false, 11L);
					((ClassStructure) child).uncheckUseWith(attributename);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			index++;
		}
	}

	/**
	 * Called when the save() is called in order to create the class ancesotrs. It
	 * will first create class ancestor with hierarchy level = 0, then call
	 * createParentClassAncestors() to create parent class ancestors.
	 *
	 * @return the class ancestor set
	 * @throws MXException
	 * @throws RemoteException
	 */
	private MboSetRemote createClassAncestors() throws MXException, RemoteException {
		// The where clause "1=2" gives an empty set. It holds only the records added here, so the
		// duplicate check below sees nothing but this save's own rows.
		MboSetRemote newClassAncSet = this.getMboSet("$newClassAncestors", "CLASSANCESTOR", "1=2");
		// Repeated save passes on the same record must not add a second self row.
		boolean created = hasNewClassAncestorBeenCreated(newClassAncSet);
		if (created) {
			return newClassAncSet;
		}
		// self record
		MboRemote newClassAnc = newClassAncSet.add();
		// The self row has hierarchy level 0, so every structure appears once as its own ancestor.
		newClassAnc.setValue("ancestor", this.getString("classStructureid"), MboConstants.NOACCESSCHECK);
		newClassAnc.setValue("ancestorClassId", this.getString("classificationid"), MboConstants.NOACCESSCHECK);
		newClassAnc.setValue("hierarchylevels", 0, MboConstants.NOACCESSCHECK);
		// parents
		createParentClassAncestors(newClassAncSet);
		return newClassAncSet;
	}

	private boolean hasNewClassAncestorBeenCreated(MboSetRemote newClassAncSet) throws MXException, RemoteException {
		for (int i = 0;; i++) {
			MboRemote newMbo = newClassAncSet.getMbo(i);
			if (newMbo == null) {
				return false;
			}
			if (newMbo.getString("classstructureid").equals(this.getString("classstructureid"))
					&& newMbo.getString("ancestor").equals(this.getString("classstructureid"))) {
				return true;
			}
		}
	}

	/**
	 * Called by createClassAncestors() to create class ancester records based on the
	 * parent class structure records.
	 *
	 * @param classAncestorSet
	 * @throws MXException
	 * @throws RemoteException
	 */
	private void createParentClassAncestors(MboSetRemote classAncestorSet) throws MXException, RemoteException {
		this.storeParentClassStructures();
		// Entry 0 of the vector is this structure, so the parent of entry i is stored at level i +
		// 1. For the chain C to B to A, where A is the top, C gets rows for C at 0, B at 1 and A
		// at 2. The top entry has no parent and adds nothing.
		for (int i = 0; i < this.parentClassStructuresVector.size(); i++) {
			MboRemote classStruct = (MboRemote) this.parentClassStructuresVector.elementAt(i);
			if (!classStruct.isNull("parent")) {
				MboRemote newClassAnc = classAncestorSet.add();
				newClassAnc.setValue("ancestor", classStruct.getString("parent"), MboConstants.NOACCESSCHECK);
				newClassAnc.setValue("ancestorclassid", classStruct.getString("parent.classificationid"),
						MboConstants.NOACCESSCHECK);
				newClassAnc.setValue("hierarchylevels", i + 1, MboConstants.NOACCESSCHECK);
			}
		}

	}

	/**
	 * Rebuild the Class Ancestor records for this class structure, called upon
	 * parent class structured is changed. It will reuse class ancestor records if
	 * possible and also deleted class ancestor records which are no longer reside
	 * in the class structure hierarchy.
	 *
	 * @throws MXException
	 * @throws RemoteException
	 */
	private void rebuildClassAncestors() throws MXException, RemoteException {
		// contains class ancestor records created currently and previously.
		this.storeParentClassStructures(); // all the parents and itself.
		// The self row is excluded from the search, so it is never reused or deleted during the
		// rebuild.
		MboSetRemote existingAncSet = this.getMboSet("$existingClassAncesotrs", "CLASSANCESTOR",
				"classstructureid=:classstructureid and  ancestor!= :classstructureid");

		// reuse or create ancestor records based on parent records.
		for (int i = 0; i < this.parentClassStructuresVector.size(); i++) {
			MboRemote classStruct = (MboRemote) this.parentClassStructuresVector.elementAt(i);

			if (!classStruct.isNull("parent")) {
				MboRemote classAnc = findCreateClassAncestor(existingAncSet, classStruct);

				classAnc.setValue("hierarchylevels", i + 1, MboConstants.NOACCESSCHECK);
				// Selecting the row marks it as kept. deleteOldClassAncestors below removes every
				// existing row that no pass selected.
				classAnc.select();

				int hierarchyLevels = classAnc.getInt("hierarchylevels");
				boolean selected = classAnc.isSelected();

				if (this.getMboValue("classificationid").isModified()) {
					classAnc.setValue("classificationid", this.getString("classificationid"), 11L);
				}

			}

		}

		// delete the ancestor records which are not used any more
		this.deleteOldClassAncestors(existingAncSet);

	}

	/**
	 * Rebuild the Class Ancestor records for the children of this class structure,
	 * called upon parent class structured is changed. It will reuse class ancestor
	 * records if possible and delete class ancestor records which are no longer
	 * reside in the class structure hierarchy. If the classification of the class
	 * structure is modified, the ancestorclassid of the children's ancestor records
	 * is updated as well.
	 *
	 * @throws MXException
	 * @throws RemoteException
	 */
	private void rebuildClassAncestorsForChildren(MboRemote theClassStruct, Vector parentVector) throws MXException, RemoteException {
		MboSetRemote children = getChildren();
		MboRemote child = null;
		int index = 0;

		while ((child = children.getMbo(index)) != null) {
			MboSetRemote existingAncSet = child.getMboSet(
					"$childExistingClassAncesotrs"
							+ child.getString("classstructureid"), "CLASSANCESTOR",
					"classstructureid=:classStructureid and  ancestor != :classstructureid");

			// find the ancestor record for the current class structure
			MboRemote ancestorForCurrentClassStructure = getAncestorRecord(existingAncSet,
					theClassStruct.getString("classStructureid"));
			// The level at which the moved structure sits in this child's rows defaults to 1, a
			// direct child. Rows at or below that level describe the path between the child and
			// the moved structure. That path does not change, so those rows are left alone.
			int hierarchyLevel = 1;
			if (ancestorForCurrentClassStructure != null) {
				hierarchyLevel = ancestorForCurrentClassStructure.getInt("hierarchylevels");
			}

			if (theClassStruct.isModified("classificationid")) {
				ancestorForCurrentClassStructure.setValue("ancestorClassId",
						theClassStruct.getString("classificationid"), 11L);
			}

			for (int i = 0; i < parentVector.size(); i++) {
				MboRemote classStruct = (MboRemote) parentVector.elementAt(i);
				if (!classStruct.isNull("parent")) {
					MboRemote classAnc = findCreateClassAncestor(existingAncSet, classStruct,
							hierarchyLevel);

					// The new ancestors are placed above the moved structure's own level. For a
					// direct child (level 1) and a new chain [this, P, Q], P goes to level 2 and Q
					// to level 3.
					classAnc.setValue("hierarchylevels", hierarchyLevel + i + 1,
							MboConstants.NOACCESSCHECK);
					classAnc.select();
				}
			}

			// The recursion passes the same structure and vector. A grandchild finds the moved
			// structure at level 2, and its new ancestors start at level 3.
			deleteOldClassAncestors(existingAncSet, hierarchyLevel);
			((ClassStructure) child).rebuildClassAncestorsForChildren(theClassStruct,
					parentVector);
			index++;

		}
	}

	/**
	 * The search is a linear scan by ancestor id. It returns null when the child has no row for
	 * that structure.
	 */
	private MboRemote getAncestorRecord(MboSetRemote existingChildAncSet, String classStructId)
			throws MXException, RemoteException {
		MboRemote ancestor = null;
		int index = 0;
		while ((ancestor = existingChildAncSet.getMbo(index)) != null) {
			if (ancestor.getString("ancestor").equals(classStructId)) {
				return ancestor;
			}
			index++;
		}
		return null;
	}

	/**
	 * Find an Mbo in the clssAncSet by looking for the one whose ancestor equals
	 * classStruct's parent, skipping records at or above the given hierarchy level
	 * unless the level is -1. If found, then returned; otherwise create a new one,
	 * populate the ancestor and its classification and return the newly created
	 * one.
	 *
	 * @param classAncSet
	 * @param classStruct
	 * @param hierarchyLevel
	 * @return the found or created class ancestor
	 * @throws MXException
	 * @throws RemoteException
	 */
	private MboRemote findCreateClassAncestor(MboSetRemote classAncSet, MboRemote classStruct, int hierarchyLevel)
			throws MXException, RemoteException {
		MboRemote classAnc = null;
		int index = 0;
		while ((classAnc = classAncSet.getMbo(index)) != null) {
			// Rows that are new, being deleted or already pending a save are passed over, so one
			// existing row is not claimed for two parents in the same pass.
			if (classAnc.toBeAdded() || classAnc.toBeDeleted() || classAnc.toBeSaved()) {
				index++;
				continue;
			}

			// With a level of -1 every row qualifies. Otherwise only rows deeper than the given
			// level are reused, and those rows describe ancestors above the moved structure.
			if (hierarchyLevel == -1 || classAnc.getInt("hierarchylevels") > hierarchyLevel) {
				if (classAnc.getString("ancestor").equals(classStruct.getString("parent"))) {
					return classAnc; // reuse the record
				}
			}
			index++;
		}

		MboRemote newClassAnc = classAncSet.add();
		newClassAnc.setValue("ancestor", classStruct.getString("parent"), MboConstants.NOACCESSCHECK);
		newClassAnc.setValue("ancestorClassID", classStruct.getString("parent.classificationid"),
				MboConstants.NOACCESSCHECK);

		return newClassAnc;
	}

	/**
	 * A level of -1 lets rows at any level be reused.
	 */
	private MboRemote findCreateClassAncestor(MboSetRemote classAncSet, MboRemote classStruct)
			throws MXException, RemoteException {
		return this.findCreateClassAncestor(classAncSet, classStruct, -1);
	}

	// deletes the existing class ancestor records that were not selected by
	// findCreateClassAncestor and are below the given hierarchy level (all
	// levels when it is -1).
	private void deleteOldClassAncestors(MboSetRemote classAncSet, int hierarchyLevel)
			throws MXException, RemoteException {
		MboRemote classAnc = null;
		int index = 0;
		while ((classAnc = classAncSet.getMbo(index)) != null) {
			// Selected rows were claimed by findCreateClassAncestor in this pass and must survive.
			if (classAnc.toBeAdded() || classAnc.toBeDeleted() || classAnc.isSelected()) {
				index++;
				continue;
			}
			if (hierarchyLevel == -1 || classAnc.getInt("hierarchylevels") > hierarchyLevel) {
				classAnc.delete(MboConstants.NOACCESSCHECK);
			}

			index++;
		}
	}

	/**
	 * A level of -1 deletes unselected rows at every level.
	 */
	private void deleteOldClassAncestors(MboSetRemote classAncSet) throws MXException, RemoteException {
		deleteOldClassAncestors(classAncSet, -1);
	}

	/**
	 * Updates the class ancestor records after the classification changed: the
	 * ancestorclassid of the records having this structure as ancestor and the
	 * classificationid of this structure's own records.
	 *
	 * @throws MXException
	 * @throws RemoteException
	 */
	private void updateAncestorsUponClassificationChange() throws MXException, RemoteException {

		// These rows have this structure as the ancestor: its own self row and the rows of every
		// descendant. All of them carry its classification as ancestorClassId.
		MboSetRemote classAncSet = this.getMboSet("$childrenUpdateUponClassificationChange", "CLASSANCESTOR",
				"ancestor=:classstructureid");

		MboRemote ancestor = null;
		int index = 0;

		while ((ancestor = classAncSet.getMbo(index)) != null) {
			ancestor.setValue("ancestorClassId", this.getString("classificationid"), MboConstants.NOACCESSCHECK);

			// if it is the self record, also update its classificationid
			if (ancestor.getString("classstructureid").equals(ancestor.getString("ancestor"))) {
				ancestor.setValue("classificationid", this.getString("classificationid"), 11L);
			}

			index++;
		}

		index = 0;
		ancestor = null;

		// These rows are this structure's links to its parents. Each one records the structure's
		// own classification in classificationid.
		MboSetRemote parentAncSet = this.getMboSet("$parentUpdateUponClassificatonChange", "CLASSANCESTOR",
				"classstructureid=:classstructureid and ancestor != :classstructureid");

		while ((ancestor = parentAncSet.getMbo(index)) != null) {

			ancestor.setValue("classificationid", this.getString("classificationid"), MboConstants.NOACCESSCHECK);
			index++;
		}
	}

	/**
	 * updated the hasChildren flag of its parent if it is added.<br>
	 * when it is deleted, if it is its parent's only child, set parent's hasChildren
	 * flag to be false. Need to check deleted children's to be deleted
	 *
	 * @throws MXException
	 * @throws RemoteException
	 */

	private void updateHasChildrenFlag() throws MXException, RemoteException {
		// The parent is the owner when this record is in the owner's CHILDREN set. Otherwise it is
		// the first record of the PARENT relation.
		MboRemote parent = getOwner();

		if ((parent == null) || !(parent instanceof ClassStructureRemote)
				|| (this.getThisMboSet() != parent.getMboSet("CHILDREN"))) {
			parent = this.getParents().getMbo(0);
		}
		if (parent != null) {
			if (this.toBeAdded()) {
				if (!parent.getBoolean("hasChildren")) {
					parent.setValue("hasChildren", true, MboConstants.NOACCESSCHECK);
				}

			} else if (toBeDeleted()) {
				processParentHasChildrenUponDelete();
			} else if (!this.toBeAdded() && this.getMboValue("parent").isModified()) {
				// When the parent changes, the new parent gains a child and the old one may lose
				// its last child.
				parent.setValue("hasChildren", true, MboConstants.NOACCESSCHECK);
				processOldParentHasChildren();
			}
		} else {
			// this is the case that the ClassstructureMbo's parent is removed
			if (!this.toBeAdded() && !this.toBeDeleted()) {
				// No current parent but a saved record means the parent was cleared. Only the old
				// parent needs its flag updated.
				processOldParentHasChildren();
			}
		}
	}

	/**
	 * Used when class structure Mbo is deleted<br>
	 * set HasChildren flag to be false if it is parent's only child.
	 *
	 * @exception MXException,
	 *                RemoteException
	 */
	private void processParentHasChildrenUponDelete() throws MXException, RemoteException {
		if (!this.toBeDeleted()) {
			return;
		}
		MboRemote parent = getOwner();

		if ((parent == null) || !(parent instanceof ClassStructureRemote)
				|| (this.getThisMboSet() != parent.getMboSet("CHILDREN"))) {
			parent = this.getParents().getMbo(0);
		}

		if (parent == null) {
			return;
		}

		if (!parent.getBoolean("hasChildren")) {
			return;
		}

		MboSetRemote children = parent.getMboSet("CHILDREN");
		MboRemote child;

		/*
		 * loop through the children; if a child other than this one is not to be
		 * deleted, the parent still has children and its hasChildren flag is kept.
		 * otherwise set parent's hasChildren flag to be false.
		 */
		boolean updateParent = true;

		// Any sibling other than this one that is not being deleted keeps the parent's flag true.
		// Records are compared by classstructureid, not by object.
		for (int index = 0; (child = children.getMbo(index)) != null; index++) {
			String childClassStructId = child.getString("classstructureid");
			String thisClassStructureId = this.getString("classstructureid");
			if (!child.toBeDeleted() && !childClassStructId.equals(thisClassStructureId)) {
				updateParent = false;
				break;
			}
		}

		if (updateParent) {
			parent.setValue("hasChildren", false, 11L);
		}
	}

	/**
	 * Used when this Mbo's tobeDeleted flag is unset.
	 *
	 * @exception MXException
	 * @exception RemoteException
	 */
	private void processParentHasChildrenUponUnDelete() throws MXException, RemoteException {
		MboRemote parent = getOwner();

		if ((parent == null) || !(parent instanceof ClassStructureRemote)
				|| (this.getThisMboSet() != parent.getMboSet("CHILDREN"))) {
			parent = this.getParents().getMbo(0);
		}

		if (parent == null) {
			return;
		}

		// The parent already has its flag set, so nothing needs to change.
		if (parent.getBoolean("hasChildren")) {
			return;
		}

		parent.setValue("hasChildren", true, 11L);
	}

	private void processOldParentHasChildren() throws MXException, RemoteException {

		String oldParent = getMboValue("parent").getInitialValue().asString();
		// An empty initial value means there was no old parent to update.
		if (!(oldParent.equals("")) && !oldParent.equals(this.getString("parent"))) {

			// find old parentClasstructure mbo in CLASSSTRUCTURE by
			// classstructureid = oldParent.

			MboRemote oldParentMbo = null;
			if (initialParent != null) {
				oldParentMbo = initialParent;
			} else {
				SqlFormat sqf = new SqlFormat(this.getUserInfo(), "classstructureid = :1");
				sqf.setObject(1, "CLASSSTRUCTURE", "CLASSSTRUCTUREID", oldParent);
				oldParentMbo = getMboSet("$oldParent" + oldParent, "CLASSSTRUCTURE", sqf.format()).getMbo(0);
			}

			// getMbo(1) == null means the old parent's CHILDREN set holds at most one record.
			if ((oldParentMbo != null) && (oldParentMbo.getMboSet("CHILDREN").getMbo(1) == null)) {
				oldParentMbo.setValue("hasChildren", false, MboConstants.NOACCESSCHECK);
			}
		}
	}

	/**
	 * Set Parent Classification to null.
	 *
	 * @exception MXException
	 *                Base class for all exceptions in MAXIMO
	 * @exception RemoteException
	 *                RMI exception
	 */
	public void clearParentClassification() throws MXException, RemoteException {
		this.setValueNull("parentclassificationid", MboConstants.NOACCESSCHECK);
		this.setValueNull("parent", MboConstants.NOACCESSCHECK);
	}

	/**
	 * server side validation. It validate invalid value set from va() If there is
	 * any invalid value, it throws a MXException with the classification. It also
	 * validates the sort order and shifts the sort order of the siblings that
	 * collide with it.
	 *
	 * @exception MXException
	 * @exception RemoteException
	 */
	public void appValidate() throws MXException, RemoteException {
		// Any value recorded through setInvalidValue blocks validation, and the message names the
		// classification id.
		if (!this.invalidValueVec.isEmpty() && (!this.isNull("classificationid")
				|| !this.getString("classificationid").equalsIgnoreCase(""))) {
			Object[] param = { this.getString("classificationid") };
			throw new MXApplicationException("assetcatalog", "invalidClass", param);
		}
		
		// A user-entered sort order must not be negative. When another sibling already holds the
		// same value, the siblings in between are shifted by one, so the number stays unique
		// within the parent, org and site. Siblings saved by this shift carry the bypass flag, so
		// their own validation does not shift the rows again.
		if(!isNull("SORTORDER") && !byPassSortOrderValidation) {
		Integer sortOrder = getInt("SORTORDER");
			if (sortOrder < 0) {
				throw new MXApplicationException("assetcatalog", "negativeSortOrder");
			}
			String parent = this.isNull("parent") ? null : this.getString("parent");
			if (isSortOrderInUse(parent)) {
				Integer previousSortOrder = getPreviousSortOrder();
				// The structure is moving down, from the stored value to a higher or equal one.
				// The rows in [previous, new] are read highest first, and each one sitting exactly
				// on the running position is pulled down by one. For example, previous 2 and new 5
				// with siblings at 5, 4 and 3 gives 4, 3 and 2. The walk stops at the first gap,
				// so siblings beyond a gap keep their value.
				if (previousSortOrder != null && previousSortOrder <= sortOrder) {
					MboSetRemote classStructureAncestorSet = getClassstructureRange(parent, previousSortOrder,
							sortOrder);

					classStructureAncestorSet.setOrderBy("sortorder desc");
					classStructureAncestorSet.reset();

					IterableMboSet iterableMboSet = new IterableMboSet(classStructureAncestorSet);
					if (iterableMboSet.iterator() != null) {
						int currentPosition = sortOrder;
						while (iterableMboSet.iterator().hasNext()) {
							MboRemote sibling = iterableMboSet.iterator().next();
							if (sibling.getInt("sortorder") != currentPosition) {
								break;
							}
							currentPosition--;
							sibling.setValue("sortorder", currentPosition);
							((ClassStructure)sibling).setByPassSortOrderValidation(true);
							
						}
						// The shifted siblings are saved here, in their own set, and not with this
						// record.
						classStructureAncestorSet.save();
					}
					return;
				} else {
					// The structure is moving up, or had no stored value. The rows from the new
					// value upward are read lowest first, and each one sitting exactly on the
					// running position is pushed up by one. For example, new 2 with siblings at 2
					// and 3 gives 3 and 4, and a sibling at 5 stays.
					MboSetRemote classStructureAncestorSet;
					if (previousSortOrder != null) {
						classStructureAncestorSet = getClassstructureRange(parent, sortOrder, previousSortOrder);
					} else {
						classStructureAncestorSet = getClassstructureRange(parent, sortOrder);
					}
					classStructureAncestorSet.setOrderBy("sortorder");
					classStructureAncestorSet.reset();

					IterableMboSet iterableMboSet = new IterableMboSet(classStructureAncestorSet);
					if (iterableMboSet.iterator() != null) {
						int currentPosition = sortOrder;
						while (iterableMboSet.iterator().hasNext()) {
							MboRemote sibling = iterableMboSet.iterator().next();
							if (sibling.getInt("sortorder") != currentPosition) {
								break;
							}
							currentPosition++;
							sibling.setValue("sortorder", currentPosition);
							((ClassStructure)sibling).setByPassSortOrderValidation(true);
						}
						classStructureAncestorSet.save();
					}
					return;
				}
			}
		}
	}

	/**
	 * The range is inclusive at both ends. With a parent, the bounds bind to :3 and :4 and the org
	 * and site to :5 and :6. Without a parent, every bind moves down by one.
	 */
	private MboSetRemote getClassstructureRange(String parent, Integer fromOrder, Integer toOrder)
			throws MXException, RemoteException {
		StringBuilder sqlBuilder = new StringBuilder();
		if (parent != null) {
			sqlBuilder.append(
					"  classstructureid <> :1 and  classstructureid in (select classstructureid from classancestor where ancestor =:2 and hierarchylevels = 1) and sortorder is not null and (sortorder >= :3 and sortorder <= :4) ");
		} else {
			sqlBuilder.append(
					"  parent is null and classstructureid <> :1 and sortorder is not null and (sortorder >= :2 and sortorder <= :3) ");
		}

		if (!this.isNull("ORGID")) {
			sqlBuilder.append(" and orgid = :" + (parent != null ? 5 : 4));
			if (!this.isNull("SITEID")) {
				sqlBuilder.append(" and siteid = :" + (parent != null ? 6 : 5));
			}
		} else if (!this.isNull("SITEID")) {
			sqlBuilder.append(" and siteid = :" + (parent != null ? 5 : 4));
		}

		SqlFormat query = new SqlFormat(this.getUserInfo(), sqlBuilder.toString());

		query.setObject(1, "CLASSSTRUCTURE", "classstructureid", this.getString("classstructureid"));
		if (parent != null) {
			query.setObject(2, "CLASSSTRUCTURE", "parent", parent);
			query.setInt((parent != null ? 3 : 2), fromOrder);
			query.setInt((parent != null ? 4 : 3), toOrder);
		} else {
			query.setInt((parent != null ? 3 : 2), fromOrder);
			query.setInt((parent != null ? 4 : 3), toOrder);
		}

		if (!this.isNull("ORGID")) {
			query.setObject((parent != null ? 5 : 4), "CLASSSTRUCTURE", "ORGID", this.getString("ORGID"));
			if (!this.isNull("SITEID")) {
				query.setObject((parent != null ? 6 : 5), "SITE", "SITEID", this.getString("SITEID"));
			}
		} else if (!this.isNull("SITEID")) {
			query.setObject((parent != null ? 5 : 4), "SITE", "SITEID", this.getString("SITEID"));
		}

		MboSetRemote classStructureAncestorSet = MXServer.getMXServer()
				.getMboSet("CLASSSTRUCTURE", MXServer.getMXServer().getSystemUserInfo());
		classStructureAncestorSet.setWhere(query.format());
		classStructureAncestorSet.reset();

		return classStructureAncestorSet;
	}

	/**
	 * This variant has an open upper bound and is used when there is no previous sort order. With
	 * a parent the bound is :3 and the org and site are :4 and :5. Without a parent, each of these
	 * moves down by one.
	 */
	private MboSetRemote getClassstructureRange(String parent, Integer sortOrder)
			throws MXException, RemoteException {
		StringBuilder sqlBuilder = new StringBuilder();
		if (parent != null) {
			sqlBuilder.append(
					"  classstructureid <> :1 and  classstructureid in (select classstructureid from classancestor where ancestor =:2 and hierarchylevels = 1) and sortorder is not null and sortorder >= :3");
		} else {
			sqlBuilder.append(
					"  parent is null and  classstructureid <> :1 and  sortorder is not null and sortorder >= :2 ");
		}

		if (!this.isNull("ORGID")) {
			sqlBuilder.append(" and orgid = :" + (parent != null ? 4 : 3));
			if (!this.isNull("SITEID")) {
				sqlBuilder.append(" and siteid = :" + (parent != null ? 5 : 4));
			}
		} else if (!this.isNull("SITEID")) {
			sqlBuilder.append(" and siteid = :" + (parent != null ? 4 : 3));
		}

		SqlFormat query = new SqlFormat(this.getUserInfo(), sqlBuilder.toString());

		query.setObject(1, "CLASSSTRUCTURE", "classstructureid", this.getString("classstructureid"));
		if (parent != null) {
			query.setObject(2, "CLASSSTRUCTURE", "parent", parent);
			query.setInt((parent != null ? 3 : 2), sortOrder);
		} else {
			query.setInt((parent != null ? 3 : 2), sortOrder);
		}

		if (!this.isNull("ORGID")) {
			query.setObject((parent != null ? 4 : 3), "CLASSSTRUCTURE", "ORGID", this.getString("ORGID"));
			if (!this.isNull("SITEID")) {
				query.setObject((parent != null ? 5 : 4), "SITE", "SITEID", this.getString("SITEID"));
			}
		} else if (!this.isNull("SITEID")) {
			query.setObject((parent != null ? 4 : 3), "SITE", "SITEID", this.getString("SITEID"));
		}

		MboSetRemote classStructureAncestorSet = MXServer.getMXServer()
				.getMboSet("CLASSSTRUCTURE", MXServer.getMXServer().getSystemUserInfo());
		classStructureAncestorSet.setWhere(query.format());
		classStructureAncestorSet.reset();

		return classStructureAncestorSet;
	}

	private Integer getPreviousSortOrder() throws MXException, RemoteException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("  classstructureid = :1  ");

		if (!this.isNull("ORGID")) {
			sqlBuilder.append(" and orgid = :2 ");
			if (!this.isNull("SITEID")) {
				sqlBuilder.append(" and siteid = :3 ");
			}
		} else if (!this.isNull("SITEID")) {
			sqlBuilder.append(" and siteid = :2 ");
		}

		SqlFormat query = new SqlFormat(this.getUserInfo(), sqlBuilder.toString());

		query.setObject(1, "CLASSSTRUCTURE", "classstructureid", this.getString("classstructureid"));

		if (!this.isNull("ORGID")) {
			query.setObject(2, "CLASSSTRUCTURE", "ORGID", this.getString("ORGID"));
			if (!this.isNull("SITEID")) {
				query.setObject(3, "SITE", "SITEID", this.getString("SITEID"));
			}
		} else if (!this.isNull("SITEID")) {
			query.setObject(2, "SITE", "SITEID", this.getString("SITEID"));
		}

		MboSetRemote classStructureAncestorSet = MXServer.getMXServer()
				.getMboSet("CLASSSTRUCTURE", MXServer.getMXServer().getSystemUserInfo());
		classStructureAncestorSet.setWhere(query.format());
		classStructureAncestorSet.reset();
		Integer previusSortOrder = null;
		if (classStructureAncestorSet.getMbo(0) != null) {
			previusSortOrder = classStructureAncestorSet.getMbo(0).getInt("SORTORDER");
			// A stored 0 is treated the same as no stored value, so the shift takes the upward
			// path. The value is read from the database, so it is the sort order from before this
			// edit.
			if (previusSortOrder == 0) {
				previusSortOrder = null;
			}
		}
		return previusSortOrder;
	}

	/**
	 * Siblings of a child structure are the structures whose CLASSANCESTOR row at hierarchy level
	 * 1 points at the same parent. Siblings of a top structure are the structures with a null
	 * parent. In both cases the org and site must match whenever this record has them.
	 */
	private Boolean isSortOrderInUse(String parent) throws MXException, RemoteException {
		StringBuilder sqlBuilder = new StringBuilder();
		if (parent != null) {
			sqlBuilder.append(
					"  classstructureid <> :1 and classstructureid in (select classstructureid from classancestor where ancestor =:2 and hierarchylevels = 1) and sortorder = :3");
		} else {
			sqlBuilder.append("   parent is null and classstructureid <> :1 and sortorder = :2");
		}

		if (!this.isNull("ORGID")) {
			sqlBuilder.append(" and orgid = :" + (parent != null ? 4 : 3));
			if (!this.isNull("SITEID")) {
				sqlBuilder.append(" and siteid =  :" + (parent != null ? 5 : 4));
			}
		} else if (!this.isNull("SITEID")) {
			sqlBuilder.append(" and siteid =  :" + (parent != null ? 4 : 3));
		}

		SqlFormat query = new SqlFormat(this.getUserInfo(), sqlBuilder.toString());

		query.setObject(1, "CLASSSTRUCTURE", "classstructureid", this.getString("classstructureid"));
		if (parent != null) {
			query.setObject(2, "CLASSSTRUCTURE", "parent", parent);
			query.setInt((parent != null ? 3 : 2), this.getInt("sortorder"));
		} else {
			query.setInt((parent != null ? 3 : 2), this.getInt("sortorder"));
		}

		if (!this.isNull("ORGID")) {
			query.setObject((parent != null ? 4 : 3), "CLASSSTRUCTURE", "ORGID", this.getString("ORGID"));
			if (!this.isNull("SITEID")) {
				query.setObject((parent != null ? 5 : 4), "SITE", "SITEID", this.getString("SITEID"));
			}
		} else if (!this.isNull("SITEID")) {
			query.setObject((parent != null ? 4 : 3), "SITE", "SITEID", this.getString("SITEID"));
		}

		MboSetRemote classStructureAncestorSet = MXServer.getMXServer()
				.getMboSet("CLASSSTRUCTURE", MXServer.getMXServer().getSystemUserInfo());
		classStructureAncestorSet.setWhere(query.format());
		classStructureAncestorSet.reset();
		return !classStructureAncestorSet.isEmpty();

	}

	/**
	 * add a mbovalue with invalid value to the vector
	 *
	 * @param mbv
	 *            psdi.mbo.MboValue
	 * @exception MXException
	 * @exception RemoteException
	 */
	protected void setInvalidValue(MboValue mbv) throws MXException, RemoteException {
		invalidValueVec.addElement(mbv);
	}

	/**
	 * clear the mbovalue from the invalid value vector.
	 *
	 * @param mbv
	 *            psdi.mbo.MboValue
	 * @exception MXException
	 * @exception RemoteException
	 */
	protected void clearInvalidValue(MboValue mbv) throws MXException, RemoteException {
		if (this.invalidValueVec.contains(mbv)) {
			invalidValueVec.remove(mbv);
		}
	}

	/**
	 * Custom smart find on the classification fields. If the owner is a class
	 * structure and this is its CHILDREN set, or the owner is not a class structure
	 * and we are not in the classification app, the search is limited to this
	 * class structure. Otherwise the default smart find is used.
	 *
	 * @param sourceObj
	 *            the name of the persistent object that this <tt>MboSet</tt> is
	 *            based on
	 * @param targetAttrName
	 *            the name of the <tt>MboValue</tt> that called for smart fill
	 * @param value
	 *            the entered value
	 * @param exact
	 *            flag to indicate whether we wanted exact matches
	 * @return MboSetRemote
	 * @exception MXException
	 * @exception RemoteException
	 */
	public MboSetRemote smartFindByObjectName(String sourceObj, String targetAttrName, String value, boolean exact)
			throws MXException, RemoteException {
		MboSetRemote returnedSet = null;

		MboRemote owner = getOwner();
		// When a classification id is entered in a child set, the search is limited to this
		// structure's own row.
		if (targetAttrName.equalsIgnoreCase("CLASSIFICATIONID") && owner != null && (owner instanceof ClassStructure)
				&& (owner.getMboSet("CHILDREN") == this.getThisMboSet())) {
			returnedSet = getMboSet("$$tempset" + sourceObj, sourceObj, "1=1");
			returnedSet.setQbe("classstructureid", this.getString("classstructureid"));
			returnedSet.setQbeExactMatch(exact);
			returnedSet.reset();

		} else if ((targetAttrName.equalsIgnoreCase("CLASSIFICATIONID")
				|| targetAttrName.equalsIgnoreCase("CLASSIFICATIONDESC")) && owner != null
				&& !(owner instanceof ClassStructure)) {

			// Outside the classification app, a non-class owner also searches only this
			// structure's row.
			if (!this.inClassificationApp()) {
				returnedSet = getMboSet("$$tempset" + sourceObj, sourceObj, "1=1");
				returnedSet.setQbe("classstructureid", this.getString("classstructureid"));
				returnedSet.setQbeExactMatch(exact);
				returnedSet.reset();
			} else {
				returnedSet = super.smartFindByObjectName(sourceObj, targetAttrName, value, exact);
			}

		} else {
			returnedSet = super.smartFindByObjectName(sourceObj, targetAttrName, value, exact);
		}
		return returnedSet;
	}

	/**
	 * hasOrgSecuirty
	 *
	 * @return boolean
	 * @throws RemoteException
	 * @throws MXException
	 */
	public boolean hasSiteOrgSecurity() throws MXException, RemoteException {

		// if site is null, the user can do whatever he wants.
		if (this.isNull("siteid")) {
			// Without a site, no site authorization applies.
			return true;
		}

		String optionNameToCheck = "SAVE";
		// user's profile
		ProfileRemote profile = this.getProfile();
		String app = this.getThisMboSet().getApp();
		// Outside an application there is no SAVE option to check, so access is granted.
		if (app == null) {
			return true;
		}
		String groupNames = profile.getGroupsString();

		// siteauth records of the groups that the user belongs to and that
		// have the SAVE option in this app

		String where = " groupname in (select groupname from applicationauth "
				+ "where app=:1 and optionname=:2 and groupname in " + groupNames + ")";

		SqlFormat sqf = new SqlFormat(this.getUserInfo(), where);
		sqf.setObject(1, "MAXAPPS", "APP", app);
		sqf.setObject(2, "SIGOPTION", "OPTIONNAME", optionNameToCheck);

		MboSetRemote authSet = this.getMboSet("$getSAVEforGroupAndSite", "SITEAUTH", sqf.format());
		authSet.reset();

		String siteId = this.getString("siteid");

		// When none of the user's groups with SAVE in this app has a site authorization row,
		// access is granted. Otherwise one row must match this structure's site exactly.
		int count = authSet.count();
		if (count == 0) {
			return true;
		}

		for (int i = 0; i < count; i++) {
			MboRemote auth = authSet.getMbo(i);
			if (auth != null && auth.getString("siteid").equals(siteId)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * populateUswWith
	 *
	 * @param parent
	 *            MboRemote
	 * @throws RemoteException
	 * @throws MXException
	 */
	public void populateUseWith(MboRemote parent) throws MXException, RemoteException {
		MboSetRemote parentUseWithSet = parent.getMboSet("CLASSUSEWITH");
		MboSetRemote thisUseWithSet = this.getMboSet("CLASSUSEWITH");

		MboRemote parentClassUseWith;
		// Every record of the parent that is not being deleted is copied with no duplicate check.
		// This suits a new child whose set starts empty.
		for (int xx = 0; (parentClassUseWith = parentUseWithSet.getMbo(xx)) != null; xx++) {
			if (parentClassUseWith.toBeDeleted()) {
				continue;
			}
			MboRemote newClasUseWith = thisUseWithSet.add();
			newClasUseWith.setValue("objectValue", parentClassUseWith.getString("objectvalue"),
					11L);
			newClasUseWith.setValue("objectName", parentClassUseWith.getString("objectName"), 11L);
			newClasUseWith.setValue("description", parentClassUseWith.getString("description"), 11L);
		}
	}

	/**
	 * Adds to the given set the use-with records of the parent that are not in it
	 * yet.
	 *
	 * @param parent
	 *            MboRemote
	 * @param thisUseWithSet
	 *            MboSetRemote
	 * @throws RemoteException
	 * @throws MXException
	 */
	public void populateUseWith(MboRemote parent, MboSetRemote thisUseWithSet) throws MXException, RemoteException {
		MboSetRemote parentUseWithSet = parent.getMboSet("CLASSUSEWITH");

		boolean objectFound = false;

		MboRemote parentClassUseWith;
		for (int xx = 0; (parentClassUseWith = parentUseWithSet.getMbo(xx)) != null; xx++) {
			if (parentClassUseWith.toBeDeleted()) {
				continue;
			}
			MboRemote thisClassUseWith = null;

			int yy = 0;
			objectFound = false;
			// Matching uses objectvalue, compared without regard to case, even though the local is
			// named objectName.
			String objectName = parentClassUseWith.getString("objectvalue");
			while ((thisClassUseWith = thisUseWithSet.getMbo(yy)) != null) {
				if (thisClassUseWith.toBeDeleted()) {
					yy++;
					continue;
				}
				if (thisClassUseWith.getString("objectvalue").equalsIgnoreCase(objectName)) {
					objectFound = true;
					break;
				}
				yy++;
			}

			if (!objectFound) {
				MboRemote newClasUseWith = thisUseWithSet.add();
				newClasUseWith.setValue("objectValue", parentClassUseWith.getString("objectvalue"),
						11L);
				newClasUseWith.setValue("objectName", parentClassUseWith.getString("objectName"), 11L);
				newClasUseWith.setValue("description", parentClassUseWith.getString("description"),
						11L);
			}
		}
	}

	/**
	 * Get the CLASSUSEWITH record with the objectName for current ClassStructure
	 *
	 * @param objectName
	 *            String
	 * @return MboRemote: CLASSUSEWITH
	 * @throws RemoteException
	 * @throws MXException
	 */
	public MboRemote getUseWith(String objectName) throws MXException, RemoteException {

		// PLUSCTEMPLATE has no use-with record of its own and is looked up under ASSET.
		if (objectName != null && objectName.equalsIgnoreCase("PLUSCTEMPLATE")) {
			objectName = "ASSET"; // PLUSCTEMPLATE uses the ASSET use-with record
		}

		SqlFormat sqf = new SqlFormat(this.getUserInfo(), "classstructureid=:1 and objectname=:2");
		sqf.setObject(1, "CLASSSTRUCTURE", "CLASSSTRUCTUREID", this.getString("classstructureid"));
		sqf.setObject(2, "CLASSUSEWITH", "OBJECTNAME", objectName);

		// The relation name includes the object name, so each object gets its own cached set.
		MboSetRemote classUseWithSet = getMboSet("$_getClassUseWithFor" + objectName, "CLASSUSEWITH", sqf.format());

		return classUseWithSet.getMbo(0);
	}

	/**
	 * Deletes the use-with records of this class structure that the parent does
	 * not have.
	 *
	 * @param parent
	 *            MboRemote
	 * @return the use-with set of this class structure
	 * @throws RemoteException
	 * @throws MXException
	 */
	public MboSetRemote deleteUseWith(MboRemote parent) throws MXException, RemoteException {
		MboSetRemote parentUseWithSet = parent.getMboSet("CLASSUSEWITH");
		MboSetRemote thisUseWithSet = this.getMboSet("CLASSUSEWITH");

		boolean objectFound = false;

		MboRemote thisClassUseWith;
		for (int xx = 0; (thisClassUseWith = thisUseWithSet.getMbo(xx)) != null; xx++) {
			if (thisClassUseWith.toBeDeleted()) {
				continue;
			}
			MboRemote parentUseWith = null;
			objectFound = false;
			String objectName = thisClassUseWith.getString("objectvalue");
			// Records of the parent that are being deleted still count as present here. The inner
			// loop advances only inside the body.
			for (int yy = 0; (parentUseWith = parentUseWithSet.getMbo(yy)) != null;) {
				if (parentUseWith.getString("objectvalue").equalsIgnoreCase(objectName)) {
					objectFound = true;
					break;
				}
				yy++;
			}
			if (!objectFound) {
				thisClassUseWith.delete(MboConstants.NOACCESSCHECK);
			}
		}
		return thisUseWithSet;
	}

	/**
	 * Copies to this class structure the classspecs of the parent that are applied
	 * down the hierarchy or inherited, unless this class structure already has
	 * them. If parent is null, the parent of this class structure is used.
	 *
	 * @exception MXException
	 *                Base class for all exceptions in MAXIMO
	 * @exception RemoteException
	 *                RMI exception
	 */
	public void applyUpHierarchy(MboRemote parent) throws MXException, RemoteException {

		if (parent == null) {
			parent = this.getParents().getMbo(0);
		}
		if (parent == null) {
			return;
		}

		MboSetRemote parentClassSpecSet = parent.getMboSet("CLASSSPEC");

		MboSetRemote thisClassSpecSet = this.getMboSet("CLASSSPEC");

		MboRemote parentClassSpec = null;

		int count = parentClassSpecSet.count();
		for (int i = 0; i < count; i++) {
			parentClassSpec = parentClassSpecSet.getMbo(i);

			// only apply down to this set if applydownhier is true or if the
			// spec was itself inherited
			if (parentClassSpec.getBoolean("applydownhier")
					|| (!parentClassSpec.isNull("inheritedfrom") && !parentClassSpec.isNull("inheritedfromid"))) {

				// check to see if we already have that attribute
				if (!attributeExists(parentClassSpec, thisClassSpecSet)) {

					MboRemote newClassSpec = thisClassSpecSet.addAtEnd();
					newClassSpec.setValue("assetattrid", parentClassSpec.getString("assetattrid"),
							11L);
					newClassSpec.setValue("section", parentClassSpec.getString("section"),
							11L);
					newClassSpec.setValue("orgid", parentClassSpec.getString("orgid"),
							11L);
					newClassSpec.setValue("siteid", parentClassSpec.getString("siteid"),
							11L);
					newClassSpec.setValue("inheritedfrom", parent.getString("hierarchypath"),
							11L);
					newClassSpec.setValue("domainid", parentClassSpec.getString("domainid"),
							11L);
					newClassSpec.setValue("tableattribute", parentClassSpec.getString("tableattribute"),
							11L);
					newClassSpec.setValue("lookupname", parentClassSpec.getString("lookupname"),
							11L);

					// The id of the original spec is kept through every level. If A's spec 100 is
					// flagged to apply down, B's copy and C's copy taken from B both carry 100.
					if (parentClassSpec.isNull("inheritedfromid")) {
						newClassSpec.setValue("inheritedfromid", parentClassSpec.getLong("classspecid"),
								11L);
					} else {
						newClassSpec.setValue("inheritedfromid", parentClassSpec.getInt("inheritedfromid"),
								11L);
					}
					newClassSpec.setValue("datatype", parentClassSpec.getString("datatype"),
							11L);
					// Copies never apply down themselves and are locked, so only the original spec
					// controls how it spreads.
					newClassSpec.setValue("applydownhier", false, 11L);
					// this can not be edited, set it to be read only
					newClassSpec.setFieldFlag("applydownhier", MboConstants.READONLY, true);

					newClassSpec.setValue("continuous", parentClassSpec.getString("continuous"),
							11L);
					newClassSpec.setValue("lineartype", parentClassSpec.getString("lineartype"),
							11L);
					newClassSpec.setValue("assetattributeid", parentClassSpec.getString("assetattributeid"),
							11L);
					newClassSpec.setValue("measureunitid", parentClassSpec.getString("measureunitid"),
							11L);
					newClassSpec.setValue("attrdescprefix", parentClassSpec.getString("attrdescprefix"),
							11L);

					((ClassSpec) newClassSpec).setClassSpecForApplyDownHier(parentClassSpec);
				}
			}
		}
	}

	/**
	 * Applies the given classspec to all children that do not have the attribute
	 * yet, going down recursively through their children.
	 *
	 * @param classSpec
	 * @exception MXException
	 * @exception RemoteException
	 */

	public void applyDownHierarchy(MboRemote classSpec) throws MXException, RemoteException {
		MboSetRemote childSet = this.getChildren();
		int count = childSet.count();
		ClassStructure child = null;

		for (int i = 0; i < count; i++) {
			child = (ClassStructure) childSet.getMbo(i);

			// A child that already has the attribute is skipped together with its whole subtree.
			MboSetRemote classSpecSet = child.getMboSet("CLASSSPEC");

			// check if attribute exists already, same atribute, same section,
			// same org, and same site
			if (!attributeExists(classSpec, classSpecSet)) {
				// add the classSpec to the set and apply values
				MboRemote newClassSpec = classSpecSet.addAtEnd();
				newClassSpec.setValue("assetattrid", classSpec.getString("assetattrid"),
						11L);
				newClassSpec.setValue("section", classSpec.getString("section"),
						11L);
				newClassSpec.setValue("orgid", classSpec.getString("orgid"), 11L);
				newClassSpec.setValue("siteid", classSpec.getString("siteid"), 11L);
				newClassSpec.setValue("inheritedfrom", this.getString("hierarchypath"),
						11L);
				// inheritedfromid always points at the spec being applied. inheritedfrom is the
				// hierarchy path of the structure one level up, since at each recursion level this
				// is the child's parent.
				newClassSpec.setValue("inheritedfromid", classSpec.getLong("classSpecid"),
						11L);
				newClassSpec.setValue("datatype", classSpec.getString("datatype"),
						11L);
				newClassSpec.setValue("assetattributeid", classSpec.getString("assetattributeid"),
						11L);
				newClassSpec.setValue("applydownhier", false, 11L);
				newClassSpec.setValue("domainid", classSpec.getString("domainid"),
						11L);
				newClassSpec.setValue("tableattribute", classSpec.getString("tableattribute"),
						11L);
				newClassSpec.setValue("lookupname", classSpec.getString("lookupname"),
						11L);
				newClassSpec.setValue("continuous", classSpec.getString("continuous"),
						11L);
				newClassSpec.setValue("lineartype", classSpec.getString("lineartype"),
						11L);
				newClassSpec.setValue("attrdescprefix", classSpec.getString("attrdescprefix"),
						11L);
				newClassSpec.setValue("measureunitid", classSpec.getString("measureunitid"),
						11L);

				((ClassSpec) newClassSpec).setClassSpecForApplyDownHier(classSpec);

				// go through all children of this particular child until you
				// bottom out recursively
				child.applyDownHierarchy(classSpec);
			}
		}
	}

	/**
	 * Checks whether the set contains a classspec with the same attribute,
	 * section, org and site as the given one.
	 *
	 * @param classSpec
	 * @param classSpecSet
	 * @return boolean
	 * @throws MXException
	 * @throws RemoteException
	 */
	private boolean attributeExists(MboRemote classSpec, MboSetRemote classSpecSet) throws MXException, RemoteException {
		int count = classSpecSet.count();
		MboRemote classSpecToCompare = null;

		for (int i = 0; i < count; i++) {
			classSpecToCompare = classSpecSet.getMbo(i);
			// The key is attribute, section, org and site, compared exactly and with case. An
			// empty org or site matches only an empty one.
			if (classSpec.getString("assetattrid").equals(classSpecToCompare.getString("assetattrid"))
					&& classSpec.getString("section").equals(classSpecToCompare.getString("section"))
					&& classSpec.getString("orgid").equals(classSpecToCompare.getString("orgid"))
					&& classSpec.getString("siteid").equals(classSpecToCompare.getString("siteid"))) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Without a use-with record for the object, the structure is not top level.
	 */
	public boolean isTopLevel(String objectName) throws MXException, RemoteException {
		Boolean retValue = false;
		MboRemote classUseWith = getUseWith(objectName);
		if (classUseWith != null) {
			retValue = classUseWith.getBoolean("TOPLEVEL");
		}
		return retValue;
	}

	/**
	 * Checks whether this class structure is accessed from the classification
	 * app. The app of this Mbo's set is used; if it has none, the app of a class
	 * structure owner is used. A lookup set never counts as the classification
	 * app. The result is cached.
	 *
	 * @return boolean indicating whether or not we are accessed in the
	 *         classification app.
	 * @exception MXException
	 * @exception RemoteException
	 */
	public boolean inClassificationApp() throws MXException, RemoteException {

		// use the cached result if there is one
		if (classificationApp != null) {
			// An empty string cached here means not in the app. null means not yet worked out.
			if (classificationApp.equals("")) {
				return false;
			} else {
				return true;
			}
		}

		// get the app of the thismboset. if it is a lookup, nothing
		// else matters.
		String app = this.getThisMboSet().getApp();

		// A lookup set never counts as the app, whichever app it belongs to.
		if (app != null && !app.equals("")) {

			ClassStructureSet classSet = (ClassStructureSet) this.getThisMboSet();
			if (classSet.isLookup()) {
				classificationApp = "";
				return false;
			}

		}
		// When this set has no app, the app of a class structure owner is used, and a lookup owner
		// again means not in the app.
		if (app == null) {
			MboRemote owner = getOwner();
			if (owner != null && (owner instanceof ClassStructureRemote)) {
				app = owner.getThisMboSet().getApp();

				if (app != null && !app.equals("")) {

					ClassStructureSet classSet = (ClassStructureSet) owner.getThisMboSet();
					if (classSet.isLookup()) {
						classificationApp = "";
						return false;
					}

				}
				if (app != null) {
					// capture this for future calls
					classificationApp = app;
					return true;
				}
			}
			// no app found; remember that we are not in the app.
			classificationApp = "";
			return false;
		} else {
			// capture this for future calls
			classificationApp = app;
			return true;
		}

	}

	/**
	 * getMboSet get the named mbo set
	 *
	 * @param name
	 *            String
	 * @return MboSetRemote
	 * @exception MXException
	 * @exception RemoteException
	 */
	public MboSetRemote getMboSet(String name) throws MXException, RemoteException {
		ClassStructureSet classSet = (ClassStructureSet) this.getThisMboSet();
		if (name.equalsIgnoreCase("CLASSSPEC")) {
			// In a lookup for a given use-with object, CLASSSPEC is replaced by only the specs
			// flagged useinspec for that object. The relation name includes this id, so each
			// structure gets its own set.
			if (classSet.isLookup()) {
				String useWithObject = classSet.getbjectNameForUseWith().toUpperCase();
				if (useWithObject != null && !useWithObject.equals("")) {
					String sql = " classstructureid = :1 and classstructureid in (select classstructureid from classspecusewith "
							+ "where classspecusewith.classspecid=classspec.classspecid and classspecusewith.objectname=:2 "
							+ "and classspecusewith.useinspec=1)";
					SqlFormat sqf = new SqlFormat(this.getUserInfo(), sql);
					sqf.setObject(1, "CLASSSTRUCTURE", "CLASSSTRUCTUREID", this.getString("classstructureid"));
					sqf.setObject(2, "CLASSUSEWITH", "OBJECTNAME", useWithObject);
					return getMboSet("$newCLASSPEC_" + this.getString("classstructureid"),
							"CLASSSPEC", sqf.format());
				}
			}
		}
		return super.getMboSet(name);
	}

	/**
	 * getUseWithInClassificationApp getting classuse for in a classification app
	 * when it has been added
	 *
	 * @param objectName
	 *            String
	 * @return MboRemote
	 * @exception MXException
	 * @exception RemoteException
	 */
	public MboRemote getUseWithInClassificationApp(String objectName) throws MXException, RemoteException {
		// Only a new record in the classification app is searched, and the search reads the
		// unsaved CLASSUSEWITH set. In every other case the result is null.
		if (this.toBeAdded() && inClassificationApp()) {
			MboSetRemote classUseWithSet = getMboSet("CLASSUSEWITH");
			int count = classUseWithSet.count();
			MboRemote classUseWith = null;

			for (int i = 0; i < count; i++) {
				classUseWith = classUseWithSet.getMbo(i);
				if (classUseWith.getString("objectName").equalsIgnoreCase(objectName)) {
					return classUseWith;
				}
			}
			return null;

		}

		return null;
	}

	/**
	 * get mbovalue data. For description_class and hierarchypath the required and
	 * read only flags are also passed on to the owner's classstructureid.
	 *
	 * @param attribute String
	 * @return MboValueData
	 * @exception MXException
	 * @exception RemoteException
	 */
	public MboValueData getMboValueData(String attribute) throws MXException, RemoteException {
		if (attribute.equalsIgnoreCase("description_class") || attribute.equalsIgnoreCase("hierarchypath")) {
			MboRemote mbo = getMboForAttribute(attribute);
			// description_class and hierarchypath are edited through the owner, so their required
			// and read-only state is mirrored onto the owner's classstructureid.
			if (mbo == this) {
				// clear the read only flag when the owner is editable
				MboRemote owner = this.getOwner();
				// An editable owner makes these two fields editable even when this record was
				// opened read only.
				if (owner != null && !owner.isFlagSet(MboConstants.READONLY) && isFlagSet(MboConstants.READONLY)) {
					setFlag(MboConstants.READONLY, false);
					setFieldFlag("description_class", MboConstants.READONLY, false);
					setFieldFlag("hierarchypath", MboConstants.READONLY, false);
				}
				MboValue mv = getMboValue(attribute);
				if (owner != null) {

					BitFlag bf = owner.getThisMboSet().getAppAlwaysFieldFlags("CLASSSTRUCTURE." + attribute.toUpperCase());
					MboValueInfo classStructureIdMV = owner.getThisMboSet().getMboSetInfo().getAttribute("classstructureid");

					if (bf != null && bf.isFlagSet(MboConstants.REQUIRED) || mv.isRequired()) {
						if (classStructureIdMV != null) {
							owner.setFieldFlag("classstructureid", MboConstants.REQUIRED, true);
						}
					} else {
						if (classStructureIdMV != null) {
							owner.setFieldFlag("classstructureid", MboConstants.REQUIRED, false);
						}
					}
				}
				// If hierarchypath is read only, set the owner's classstructureid
				// to read only as well, otherwise make it editable.
				if (attribute.equalsIgnoreCase("hierarchypath")) {

					if (mv.isReadOnly() && owner != null) {
						MboValueInfo classStructureIdMV = owner.getThisMboSet().getMboSetInfo()
								.getAttribute("classstructureid");
						if (classStructureIdMV != null) {
							owner.setFieldFlag("classstructureid", MboConstants.READONLY, true);
						}
					} else if (owner != null) {
						owner.setFieldFlag("classstructureid", MboConstants.READONLY, false);
					}

				}
				// For an asset owner with no class structure yet, the field is locked when the
				// asset has an item number.
				if (isZombie()) {
					if (owner != null && owner instanceof AssetRemote && owner.isNull("classstructureid")) {
						if (!owner.isNull("itemnum")) {
							mv.setFlag(MboConstants.READONLY, true);
						} else {
							mv.setFlag(MboConstants.READONLY, false);
						}
					}

					// return the mbo data out of the zombie thing
					return mv.getMboValueData(false);
				} else {
					return mv.getMboValueData();
				}
			}
		}

		return super.getMboValueData(attribute);
	}

	/**
	 * Only direct children that have a use-with record for the given object are returned.
	 */
	public MboSetRemote getRealChildrenForUseWith(String objectForUseWith, String objectOrgId, String orjectSiteId)
			throws MXException, RemoteException {

		String sqlWithParent = "parent = :1 and classstructureid in (select classusewith.classstructureid from classusewith  where classusewith.classstructureid = classstructure.classstructureid and objectname=:2)";
		SqlFormat sqf = new SqlFormat(this.getUserInfo(), sqlWithParent);
		sqf.setObject(1, "CLASSSTRUCTURE", "CLASSSTRUCTUREID", this.getString("classstructureid"));
		sqf.setObject(2, "CLASSUSEWITH", "OBJECTNAME", objectForUseWith);
		String sql = sqf.format();

		if (objectOrgId != null && !objectOrgId.equals("")) {

			// Each step formats the text built so far, so :1 is free to reuse for the next bind. A
			// structure with a null org or site still matches any given org or site.
			sql = sql + " and " + "(orgid is null or (orgid is not null and orgid  = :1))";
			SqlFormat sqfOrg = new SqlFormat(this.getUserInfo(), sql);
			sqfOrg.setObject(1, "ORGANIZATION", "ORGID", objectOrgId);
			sql = sqfOrg.format();
		}
		if (orjectSiteId != null && !orjectSiteId.equals("")) {

			sql = sql + " and " + "(siteid is null or (siteid is not null and siteid  = :1))";
			SqlFormat sqfSite = new SqlFormat(this.getUserInfo(), sql);
			sqfSite.setObject(1, "SITE", "SITEID", orjectSiteId);
			sql = sqfSite.format();
		}
		return getMboSet("$getRealChildrenForUseWith_" + this.getString("classstructureid") + objectForUseWith,
				"CLASSSTRUCTURE", sql);
	}

	public MboSetRemote getObjectsNotInUseWithDomain(String objectName, boolean persistentObjectsOnly)
			throws MXException, RemoteException {

		// The subquery parenthesis is left open here. Both branches below must close it.
		String sql = "objectname= :1 and sameasobject='CLASSSTRUCTURE' "
				+ "and sameasattribute='CLASSSTRUCTUREID'  and objectname in (select b.objectname from "
				+ "maxobject b where b.objectname = :1";

		SqlFormat sqf = new SqlFormat(this.getUserInfo(), sql);
		sqf.setObject(1, "MAXOBJECT", "OBJECTNAME", objectName);
		String where = sqf.format();
		// With persistentObjectsOnly, both the attribute and its object must be persistent.
		if (persistentObjectsOnly) {
			where = " persistent = 1 and " + where;
			where += " and b.persistent=1)";
		} else {
			where += ")";
		}
		MboSetRemote maxAttSet = getMboSet("$_getClassStructureFieldsNotInDomain", "MAXATTRIBUTE", where);
		maxAttSet.reset();
		return maxAttSet;
	}

	/**
	 * Check the existence of a classification setting in the object specfied by
	 * maxattSet- If found, throws a MXApplicationException, message:
	 * assetcatalog:classStructureIsUsed
	 *
	 * @param maxAttSet
	 * @throws MXException,
	 *             RemoteException
	 */
	private void processCheckingClassificationExistence(MboSetRemote maxAttSet) throws MXException, RemoteException {
		int count = maxAttSet.count();
		for (int i = 0; i < count; i++) {
			MboRemote maxAtt = maxAttSet.getMbo(i);
			String tableName = maxAtt.getString("objectname");
			String attributeName = maxAtt.getString("attributename");
			SqlFormat sqf = new SqlFormat(this.getUserInfo(), attributeName + "= :1");
			sqf.setObject(1, "CLASSSTRUCTURE", "CLASSSTRUCTUREID", this.getString("classstructureid"));
			String sql = sqf.format();
			// The relation name includes the table name, so checks on different tables do not
			// share a set.
			MboSetRemote mboSetToCheck = this.getMboSet("$_BeforeDeleteCheckTable_" + tableName, tableName, sql);
			if (!mboSetToCheck.isEmpty()) {
				throw new MXApplicationException("assetcatalog", "classStructureIsUsed");
			}
			mboSetToCheck.reset();
		}
	}

	/**
	 * When a new class structure with a new classification has no org or no site,
	 * ask the user whether the org and site should be checked.
	 *
	 * @exception MXException
	 * @exception RemoteException
	 * @return boolean: true if the user chose to check the org and site
	 */
	public boolean userSaidToCheckOrgSite() throws MXException, RemoteException {
		boolean userSaidToCheckOrgSite = false;
		if (this.toBeAdded() && (this.isNull("orgid") || this.isNull("siteid"))) {
			MboRemote classification = this.getMboSet("CLASSIFICATION_ADD").getMbo(0);
			if (classification != null && classification.toBeAdded()) {
				int userInput = -999;
				UserInfo userInfo = getUserInfo();
				// Without an interactive user there is no prompt, and the answer is false.
				if (!userInfo.isInteractive()) {
					userSaidToCheckOrgSite = false;
				} else {
					userInput = MXApplicationYesNoCancelException.getUserInput("Indicate_addClassStructureCheckOrgSite",
							MXServer.getMXServer(), userInfo);
					// When getUserInput returns NULL, the question is raised as an exception that
					// names the first missing field, orgid before siteid.
					switch (userInput) {
					case MXApplicationYesNoCancelException.NULL: {
						// check orgid first, then siteid
						String value = "";
						if (this.isNull("orgid")) {
							value = this.getMboValue("orgid").getColumnTitle();

						} else if (this.isNull("siteid")) {
							value = this.getMboValue("siteid").getColumnTitle();
						}
						Object[] obj = { value };
						throw new MXApplicationYesNoCancelException("Indicate_addClassStructureCheckOrgSite", "assetcatalog",
								"addClassStructureCheckOrgSite", obj);
					}
					case MXApplicationYesNoCancelException.YES:
						userSaidToCheckOrgSite = false;
						break;
					case MXApplicationYesNoCancelException.NO:
						userSaidToCheckOrgSite = true;
						break;
					default:
						break;
					}
				}
			}
		}
		return userSaidToCheckOrgSite;
	}

	/**
	 * Makes the organization and site of a saved top level class structure read
	 * only when it has children or classspecs.
	 *
	 * @param attrName
	 *            String attribute Name
	 * @exception MXEXception
	 */
	public void initFieldFlagsOnMbo(String attrName) throws MXException {
		super.initFieldFlagsOnMbo(attrName);

		// This applies only to orgid and siteid on a saved top structure. Once it has children or
		// specs, both fields are locked, since those records were built with its org and site.
		if (!this.toBeAdded() && !this.toBeDeleted()) {
			if (!attrName.equalsIgnoreCase("orgid") && !attrName.equalsIgnoreCase("siteid")) {
				return;
			}

			// A record with an owner takes its flags from init() and add().
			MboRemote owner = getOwner();
			if (owner != null) {
				return;
			}

			try {
				MboSetRemote children = getMboSet("CHILDREN");
				MboSetRemote parts = getMboSet("CLASSSPEC");
				if (!children.isEmpty() || !parts.isEmpty()) {
					this.setFieldFlag("orgid", MboConstants.READONLY, true);
					this.setFieldFlag("siteid", MboConstants.READONLY, true);
				}
			} catch (RemoteException e) {
			}
		}

	}

	public void canChangeOrgSite(String relationship, MboValue orgSiteMbv) throws MXException, RemoteException {
		// throws if any related record not to be deleted has an org or site that
		// is different from the new value
		String orgOrSiteValue = orgSiteMbv.getString();
		String orgOrSiteTitle = orgSiteMbv.getColumnTitle();
		String orgOrSiteAttr = orgSiteMbv.getAttributeName();
		// an empty value is allowed without checking the related records.
		if (orgOrSiteValue == null || orgOrSiteValue.equals("")) {
			// An empty new value is always accepted.
			return;
		} else {
			MboSetRemote relatedSet = getMboSet(relationship);
			MboRemote relatedMbo = null;
			for (int i = 0; i < relatedSet.count(); i++) {
				relatedMbo = relatedSet.getMbo(i);
				if (relatedMbo.toBeDeleted()) {
					// mbo is being deleted do not perform check
					continue;
				} else {
					String value = relatedMbo.getString(orgOrSiteAttr);
					// Any related record not being deleted whose value is empty or different
					// blocks the change. The comparison ignores case.
					if (value.equals("") || !value.equalsIgnoreCase(orgOrSiteValue)) {
						Object[] ex = { orgOrSiteTitle, orgOrSiteValue, orgOrSiteTitle, orgOrSiteTitle };
						throw new MXApplicationException("assetcatalog", "orgSiteValidation", ex);
					}
				}
			}
		}
	}

	/**
	 * canChangeOrgSite
	 *
	 * @param orgSiteMbv
	 *            the org or site MboValue
	 * @throws MXException
	 * @throws RemoteException
	 *
	 *             this will check if the class structure owner has the same
	 *             value as the org or site from the argument.
	 */
	public void canChangeOrgSite(MboValue orgSiteMbv) throws MXException, RemoteException {
		String orgOrSiteValue = orgSiteMbv.getString();
		String orgOrSiteTitle = orgSiteMbv.getColumnTitle();
		String orgOrSiteAttr = orgSiteMbv.getAttributeName();

		MboRemote classStruct = this.getOwner();
		// will throw if the owner has any other value except for the
		// one passed in
		if ((classStruct != null) && (classStruct instanceof ClassStructure)) {
			// An owner with an empty value accepts any value here.
			String value = classStruct.getString(orgOrSiteAttr);
			if (value != null && value.equals("")) {
				return;
			}

			// A value set on the owner cannot be cleared on the child, and any other value must
			// match the owner's, ignoring case.
			if (orgOrSiteValue.equals("") && !value.equals("")) {
				Object[] ex = { orgOrSiteTitle };
				throw new MXApplicationException("assetcatalog", "canNotAddforNullRequiredFld", ex);
			} else if (!orgOrSiteValue.equalsIgnoreCase(value)) {
				if (orgOrSiteAttr.equalsIgnoreCase("orgid")) {
					Object[] ex = { value, orgOrSiteValue };
					throw new MXApplicationException("assetcatalog", "orgMisMatch", ex);
				} else if (orgOrSiteAttr.equalsIgnoreCase("siteid")) {
					Object[] ex = { value, orgOrSiteValue };
					throw new MXApplicationException("assetcatalog", "siteMisMatch", ex);
				}
			}
		}
	}

	/**
	 * Attributes that belong to another object go to the framework.
	 */
	public void setApplicationRequired(String attribute, boolean required) throws MXException, RemoteException {
		MboRemote mbo = getMboForAttribute(attribute);
		MboValue mv = null;
		if (mbo == this) {
			mv = this.getMboValue(attribute);
			mv.setApplicationRequired(required);

			MboRemote owner = getOwner();
			// set required to real attribute so save logic works.
			MboValueInfo classStructureIdMV = null;
			if (owner != null) {
				classStructureIdMV = owner.getThisMboSet().getMboSetInfo().getAttribute("classstructureid");

			}

			// The required flag is also set on the owner's real classstructureid, so the owner's
			// save enforces it.
			if (classStructureIdMV != null && (attribute.equalsIgnoreCase("description_class")
					|| attribute.equalsIgnoreCase("hierarchypath"))) {
				owner.setApplicationRequired("classstructureid", required);
			}

		} else {
			super.setApplicationRequired(attribute, required);
		}
	}
	
	
	/**
	 * This is set only on siblings the sort order shift has already placed.
	 */
	public void setByPassSortOrderValidation(Boolean byPassSortOrderValidation) {
		this.byPassSortOrderValidation = byPassSortOrderValidation;
	}
}
