package psdi.app.common;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import psdi.app.asset.Asset;
import psdi.app.location.Location;
import psdi.app.location.LocationRemote;
import psdi.app.person.Person;
import psdi.app.pm.PM;
import psdi.app.workorder.WO;
import psdi.app.workorder.WOSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetEnumeration;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.MaxType;

public class AncestorManager
{
	private String keyName;
	private String ancTable;
	private String msClause;

	public static void updateAncestorRecords(AncMbo pivot, AncMbo parent) throws MXException, RemoteException
	{
		// The parent argument is ignored; the parent is resolved from the pivot itself.
		updateAncestorRecords(pivot);
	}

	public static void updateAncestorRecords(AncMbo pivot) throws MXException, RemoteException
	{
		// A pivot marked for deletion only has its ancestor rows removed; no new rows are built.
		if (pivot.toBeDeleted())
			new AncestorManager(pivot).deletePivotAncestors(pivot);
		else
		{
			String keyName = "";
			String msClause = "";

			if (pivot instanceof WO)
			{
				keyName = "WONUM";
				msClause = " and siteid = :siteid";
			}
			else if (pivot instanceof PM)
			{
				keyName = "PMNUM";
				msClause = " and siteid = :siteid";
			}
			else if (pivot instanceof Asset)
			{
				keyName = "ASSETNUM";
				msClause = " and siteid = :siteid";
			}
			else if (pivot instanceof Person)
			{
				keyName = "PERSONID";
				msClause = "";
			}
			else if (pivot instanceof Location && ((LocationRemote)pivot).isStore() == true)
			{
				keyName = "LOCATION";
				msClause = " and siteid = :siteid";
			}
			else if (pivot instanceof Location && ((LocationRemote)pivot).isStore() == false)
			{
				keyName = "LOCATION";
				// The "1=2" makes the refetch return no row for a location that is not a
				// storeroom. No ancestor update runs for it, but the transaction is still saved.
				msClause = " and siteid = :siteid and 1=2";
			}
			else
			{
				Object param[] =
				{ pivot.getName() };
				throw new MXSystemException("common", "AncestorManagerMbo", param);
			}

			MboSetRemote refetchSet = MXServer.getMXServer().getMboSet(pivot.getName(), pivot.getUserInfo());
			SqlFormat sqf = new SqlFormat(pivot, keyName + " = :" + keyName + msClause);
			refetchSet.setWhere(sqf.format());
			// The pivot is reloaded by its key into a fresh set. Row 0 is null when the pivot is
			// not in the database yet, or when the clause above excludes it.
			AncMbo anc = (AncMbo)refetchSet.getMbo(0);

			WOSet woSet = null;
			if (pivot.isBasedOn("WORKORDER"))
			{
				((WOSet)refetchSet).skipappvalidate = true;
				woSet = (WOSet)pivot.getThisMboSet();
			}

			if (anc != null)
				new AncestorManager(anc).updateRecords(anc, null, pivot);

			// This save runs even when no ancestor row was found, so it commits whatever the
			// refetch set holds.
			refetchSet.getMXTransaction().save();

			if (woSet != null)
				woSet.storeUncommittedAncestorVector(refetchSet.getMXTransaction());

		}
	}

	HashMap operations = new HashMap();

	// The common SQL used by all methods
	private String delPivot; // "(ASSETNUM = :ASSETNUM or ANCESTOR = :ASSETNUM) and siteid = :siteid"
	private String ancestorDeletes; // "ASSETNUM in (select ASSETNUM from ASSETANCESTOR where ANCESTOR = :ASSETNUM and siteid = :siteid) and ANCESTOR in (select ANCESTOR from ASSETANCESTOR where ASSETNUM = :ASSETNUM and ANCESTOR != :ASSETNUM and siteid = :siteid) and siteid = :siteid"
	private String fetchAncestors; // "ASSETNUM = :parent and siteid = :siteid"
	private String parentAncestors; // "ASSETNUM = :parent and hierarchylevels != 0 and siteid = :siteid"
	private String descendantSQL; //"ancestor = :assetnum and siteid = :siteid"
	private String fetchDescendants; //"ancestor = :assetnum and hierarchylevels != 0 and siteid = :siteid"
	private String formerParent; //"ASSETNUM = :1 and siteid = :siteid";

	// The constant SQL
	private String pmDelPivot = null;
	private String woDelPivot = null;
	private String personDelPivot = null;
	private String locationDelPivot = null;
	private String woAncestorDeletes;
	private String pmAncestorDeletes;
	private String personAncestorDeletes;
	private String locationAncestorDeletes;
	private String woFetchAncestors;
	private String pmFetchAncestors;
	private String personFetchAncestors;
	private String locationFetchAncestors;

	private String woParentAncestors;
	private String pmParentAncestors;
	private String personParentAncestors;
	private String locationParentAncestors;

	private String woDescendantSQL;
	private String pmDescendantSQL;
	private String personDescendantSQL;
	private String locationDescendantSQL;

	private String woFetchDescendants;
	private String pmFetchDescendants;
	private String personFetchDescendants;
	private String locationFetchDescendants;

	private String woFormerParent;
	private String pmFormerParent;
	private String personFormerParent;
	private String locationFormerParent;

	// Working members
	private Mbo pivotMbo;
	private Mbo parentMbo;
	private Mbo testMbo;
	private MboSetRemote ancestorAdditions;
	private MboSetRemote deleteSet;

	private AncestorManager(MboRemote mbo) throws MXException, RemoteException
	{
		// setup sql.
		if (mbo instanceof WO)
		{
			keyName = "WONUM";
			ancTable = "WOANCESTOR";
			msClause = " and siteid = :siteid";
			setupSQL(mbo);
		}
		else if (mbo instanceof PM)
		{
			keyName = "PMNUM";
			ancTable = "PMANCESTOR";
			msClause = " and siteid = :siteid";
			setupSQL(mbo);
		}
		else if (mbo instanceof Asset)
		{
			keyName = "ASSETNUM";
			ancTable = "ASSETANCESTOR";
			msClause = " and siteid = :siteid";
			setupSQL(mbo);
		}
		else if (mbo instanceof Person)
		{
			keyName = "PERSONID";
			ancTable = "PERSONANCESTOR";
			msClause = "";
			setupSQL(mbo);
		}
		else if (mbo instanceof Location)
		{
			keyName = "LOCATION";
			ancTable = "STOREROOMANCESTOR";
			msClause = " and siteid = :siteid";
			setupSQL(mbo);
		}
		else
		{
			Object param[] =
			{ mbo.getName() };
			throw new MXSystemException("common", "AncestorManagerMbo", param);
		}
	}

	private void setupSQL(MboRemote mbo)
	{
		if (mbo instanceof WO || mbo instanceof Asset)
		{
			if (woDelPivot == null)
			{
				// These strings are built only the first time they are needed. WO and Asset share
				// one cache, and the text takes its table and key from whichever type filled it.
				// The rows caught by woAncestorDeletes are those that have a pivot descendant as
				// key and a strict ancestor of the pivot as ancestor.
				woDelPivot = "(" + keyName + " = :" + keyName + " or ancestor = :" + keyName + ") " + msClause;
				// rows linking the pivot's descendants to the pivot's own ancestors
				woAncestorDeletes = keyName + " in (select " + keyName + " from " + ancTable + " where ancestor = :"
						+ keyName + " " + msClause + ") and " + "ancestor in (select ancestor from " + ancTable
						+ " where " + keyName + " = :" + keyName + " and ancestor != :" + keyName + " " + msClause
						+ ") " + msClause;
				woFetchAncestors = keyName + " = :parent " + msClause;
				woParentAncestors = keyName + " = :parent and hierarchylevels != 0 " + msClause;
				woDescendantSQL = "ancestor = :" + keyName + msClause;
				woFetchDescendants = "ancestor = :" + keyName + " and hierarchylevels != 0 " + msClause;
				woFormerParent = keyName + " = :1 " + msClause;
			}

			delPivot = woDelPivot;
			ancestorDeletes = woAncestorDeletes;
			fetchAncestors = woFetchAncestors;
			parentAncestors = woParentAncestors;
			descendantSQL = woDescendantSQL;
			fetchDescendants = woFetchDescendants;
			formerParent = woFormerParent;
		}
		else if (mbo instanceof PM)
		{
			if (pmDelPivot == null)
			{
				pmDelPivot = "(" + keyName + " = :" + keyName + " or ancestor = :" + keyName + ") " + msClause;
				pmAncestorDeletes = keyName + " in (select " + keyName + " from " + ancTable + " where ancestor = :"
						+ keyName + " " + msClause + ") and " + "ancestor in (select ancestor from " + ancTable
						+ " where " + keyName + " = :" + keyName + " and ancestor != :" + keyName + " " + msClause
						+ ") " + msClause;
				pmFetchAncestors = keyName + " = :parent " + msClause;
				pmParentAncestors = keyName + " = :parent and hierarchylevels != 0 " + msClause;
				pmDescendantSQL = "ancestor = :" + keyName + msClause;
				pmFetchDescendants = "ancestor = :" + keyName + " and hierarchylevels != 0 " + msClause;
				pmFormerParent = keyName + " = :1 " + msClause;
			}

			delPivot = pmDelPivot;
			ancestorDeletes = pmAncestorDeletes;
			fetchAncestors = pmFetchAncestors;
			parentAncestors = pmParentAncestors;
			descendantSQL = pmDescendantSQL;
			fetchDescendants = pmFetchDescendants;
			formerParent = pmFormerParent;
		}
		else if (mbo instanceof Person)
		{
			if (personDelPivot == null)
			{
				personDelPivot = "(" + keyName + " = :" + keyName + " or ancestor = :" + keyName + ") " + msClause;
				personAncestorDeletes = keyName + " in (select " + keyName + " from " + ancTable + " where ancestor = :"
						+ keyName + " " + msClause + ") and " + "ancestor in (select ancestor from " + ancTable
						+ " where " + keyName + " = :" + keyName + " and ancestor != :" + keyName + " " + msClause
						+ ") " + msClause;
				// For persons the parent bind variable is SUPERVISOR, and for locations further
				// down it is STOREROOMPARENT. For every other type it is PARENT.
				personFetchAncestors = keyName + " = :supervisor " + msClause;
				personParentAncestors = keyName + " = :supervisor and hierarchylevels != 0 " + msClause;
				personDescendantSQL = "ancestor = :" + keyName + msClause;
				personFetchDescendants = "ancestor = :" + keyName + " and hierarchylevels != 0 " + msClause;
				personFormerParent = keyName + " = :1 " + msClause;
			}

			delPivot = personDelPivot;
			ancestorDeletes = personAncestorDeletes;
			fetchAncestors = personFetchAncestors;
			parentAncestors = personParentAncestors;
			descendantSQL = personDescendantSQL;
			fetchDescendants = personFetchDescendants;
			formerParent = personFormerParent;

		}
		else if (mbo instanceof Location)
		{
			if (locationDelPivot == null)
			{
				locationDelPivot = "(" + keyName + " = :" + keyName + " or ancestor = :" + keyName + ") " + msClause;
				locationAncestorDeletes = keyName + " in (select " + keyName + " from " + ancTable + " where ancestor = :"
						+ keyName + " " + msClause + ") and " + "ancestor in (select ancestor from " + ancTable
						+ " where " + keyName + " = :" + keyName + " and ancestor != :" + keyName + " " + msClause
						+ ") " + msClause;
				locationFetchAncestors = keyName + " = :storeroomparent " + msClause;
				locationParentAncestors = keyName + " = :storeroomparent and hierarchylevels != 0 " + msClause;
				locationDescendantSQL = "ancestor = :" + keyName + msClause;
				locationFetchDescendants = "ancestor = :" + keyName + " and hierarchylevels != 0 " + msClause;
				locationFormerParent = keyName + " = :1 " + msClause;
			}

			delPivot = locationDelPivot;
			ancestorDeletes = locationAncestorDeletes;
			fetchAncestors = locationFetchAncestors;
			parentAncestors = locationParentAncestors;
			descendantSQL = locationDescendantSQL;
			fetchDescendants = locationFetchDescendants;
			formerParent = locationFormerParent;
		}
	}

	// called when record is deleted
	private void deletePivotAncestors(AncMbo pivot) throws MXException, RemoteException
	{
		// pivot is ready to be deleted.
		deleteSet = pivot.getMboSet("$ANCESTOR_DELPIVOT", ancTable, delPivot);
		deleteSet.deleteAll();
		// saved on its own, outside the pivot's transaction
		deleteSet.setMXTransaction(null);
		deleteSet.save();

		// Persons and locations have no PARENT field, so for them no former parent's children flag
		// is cleared here.
		if (!(pivot instanceof Person || pivot instanceof Location))
		{
			if (!pivot.isNull("PARENT"))
			{

				String parentname = pivot.getName();
				if (pivot.isBasedOn("WORKORDER"))
				{
					parentname = "WORKORDER";
				}

				SqlFormat sqf = new SqlFormat(pivot, formerParent);
				sqf.setObject(1, ancTable, keyName, pivot.getString("PARENT"));
				MboSetRemote parentset = pivot.getMboSet("$FORMER_PARENT", parentname, sqf.format());

				// If the parent has no more children, it's not entitled to this crown any more.
				MboRemote parent = parentset.getMbo(0);
				// The former parent's flag is cleared only once its CHILDREN set is empty. Assets
				// keep this flag in CHILDREN, and the other types keep it in HASCHILDREN.
				if (parent != null && parent.getMboSet("CHILDREN").count() < 1)
				{
					if (pivot.isBasedOn("ASSET"))
						parent.setValue("CHILDREN", false, MboConstants.NOACCESSCHECK);
					else
						parent.setValue("HASCHILDREN", false, MboConstants.NOACCESSCHECK);
					parentset.setMXTransaction(null);
					parentset.save();
				}
			}
			else if(((Mbo)pivot).getMboValue("PARENT").isModified())
			{
				MaxType formerParentValue = ((Mbo)pivot).getMboValue("PARENT").getInitialValue();
			    if (!formerParentValue.isNull()) {
			        pivotMbo = (Mbo)pivot;
			        String formerParentKey = formerParentValue.asString();
			        updateFormerParent(formerParentKey);
			    }
			}
		}
	}

	// called when record is updated or added.
	private void updateRecords(AncMbo pivot, AncMbo parent, AncMbo test) throws MXException, RemoteException
	{
		// create workers
		pivotMbo = (Mbo)pivot;
		parentMbo = (Mbo)parent; // will resolve if needed.
		testMbo = (Mbo)test; // use this to validate for quicker inserts.
		ancestorAdditions = null; // don't get the set if we don't need to.

		boolean parentHasChanged;
		if (testMbo instanceof Person)
		{
			parentHasChanged = testMbo.getMboValue("SUPERVISOR").isModified();
			if (parentHasChanged)
			{
				String prevSupervisor = testMbo.getMboValue("SUPERVISOR").getInitialValue().asString();
				String currentSupervisor = testMbo.getString("SUPERVISOR");
				// A modified supervisor that is equal to its initial value does not count as a
				// move.
				if (prevSupervisor.equals(currentSupervisor))
					parentHasChanged = false;
			}
		}
		else if (testMbo instanceof Location)
		{
			parentHasChanged = testMbo.getMboValue("STOREROOMPARENT").isModified();
			if (parentHasChanged)
			{
				String prevStoreroom = testMbo.getMboValue("STOREROOMPARENT").getInitialValue().asString();
				String currentStoreroom = testMbo.getString("STOREROOMPARENT");
				if (prevStoreroom.equals(currentStoreroom))
				{
					parentHasChanged = false;
				}
			}
		}
		else
		{
			parentHasChanged = testMbo.getMboValue("PARENT").isModified();
		}

		boolean hasNewParent;
		if (testMbo instanceof Person)
			hasNewParent = parentHasChanged ? (!testMbo.isNull("SUPERVISOR")) : false;
		else if (testMbo instanceof Location)
			hasNewParent = parentHasChanged ? (!testMbo.isNull("STOREROOMPARENT")) : false;
		else
		{
			// A parent that is cleared yields no new parent, but the old rows are still removed
			// below.
			hasNewParent = parentHasChanged ? (!testMbo.isNull("PARENT")) : false;

			// an attach-on-issue asset naming itself as parent gets no new parent
			if ((testMbo instanceof Asset) && !testMbo.isNull("itemnum"))
			{
				MboRemote item = testMbo.getMboSet("ITEM").getMbo(0);
				if (item != null && item.getBoolean("attachonissue"))
					if (testMbo.getString("assetnum").equalsIgnoreCase(testMbo.getString("parent")))
						hasNewParent = false;
			}
		}

		String formerParentKey = null;

		// A new record gets its level-0 identity row. It does not get the former-parent cleanup,
		// because a new record has no former parent.
		if (testMbo.toBeAdded())
		{
			createIdentity();
		}
		else if (parentHasChanged)
		{
			// We will need strings to locate the mbos we need.
			MaxType formerParentValue;
			if (testMbo instanceof Person)
				formerParentValue = testMbo.getMboValue("SUPERVISOR").getInitialValue();
			else if (testMbo instanceof Location)
				formerParentValue = testMbo.getMboValue("STOREROOMPARENT").getInitialValue();
			else
				formerParentValue = testMbo.getMboValue("PARENT").getInitialValue();
			if (!formerParentValue.isNull())
			{
				formerParentKey = formerParentValue.asString();
				updateFormerParent(formerParentKey); // clears HASCHILDREN of old parent.
			}
		}

		// If there was a parent, delete the heirarchy entries that created by that parent.
		if (formerParentKey != null)
		{
			deleteOldRelationship(formerParentKey);
		}

		if (hasNewParent)
		{
			// Make the hierarchy records for the new parent and its new children.
			createNewRelationship();

			if (parentMbo == null)
			{
				// Resolve the parent through the PARENT relationship.
				parentMbo = (Mbo)pivotMbo.getMboSet("PARENT").getMbo(0);
				// HASCHILDREN is set here only for parents that are neither assets nor persons.
				if (parentMbo != null && !(parentMbo instanceof Asset || parentMbo instanceof Person))
					parentMbo.setValue("HASCHILDREN", true, MboConstants.NOACCESSCHECK);
			}

			// If there are undeleted children, set my own HASCHILDREN.
			MboSetRemote pChildren = testMbo.getInstanciatedMboSet("CHILDREN");
			if (pChildren != null)
			{
				MboSetEnumeration mse = new MboSetEnumeration(pChildren);

				boolean noChildren = true;
				// The loop stops at the first child that is not marked for deletion. If every
				// child is marked, or there are no children, HASCHILDREN becomes false.
				while (mse.hasMoreElements() && noChildren)
					noChildren = mse.nextMbo().toBeDeleted();

				if (!(pivotMbo instanceof Asset))
					pivotMbo.setValue("HASCHILDREN", (!noChildren), MboConstants.NOACCESSCHECK);
			}
		}

		// Apply the net recorded additions and deletions.
		Iterator it = operations.keySet().iterator();
		AncestorChangeRecord acr;
		MboRemote newAnc;
		MboValue keymv;
		while (it.hasNext())
		{
			acr = (AncestorChangeRecord)operations.get(it.next());

			if (acr.isAddition)
			{
				newAnc = getAdditionSet().add(MboConstants.NOACCESSCHECK);
				// the keys are
				keymv = ((Mbo)newAnc).getMboValue(keyName);
				keymv.setGuaranteedUnique(true);
				keymv = ((Mbo)newAnc).getMboValue("ANCESTOR");
				keymv.setGuaranteedUnique(true);
				keymv = ((Mbo)newAnc).getMboValue("HIERARCHYLEVELS");
				keymv.setGuaranteedUnique(true);
				newAnc.setValue(keyName, acr.keyValue, MboConstants.NOACCESSCHECK);
				// The literal 11L is a combination of access flags, passed as it stands.
				newAnc.setValue("ANCESTOR", acr.ancestorValue, 11L);
				newAnc.setValue("HIERARCHYLEVELS", acr.hierarchyLevel, MboConstants.NOACCESSCHECK);
			}
			if (acr.isDeletion)
				if (acr.ancRemote != null)
					acr.ancRemote.delete(MboConstants.NOACCESSCHECK);
		}
	}

	void deletePivot() throws MXException, RemoteException
	{
		// Record a deletion for every ancestor row of the pivot or naming the pivot as ancestor.
		deleteSet = pivotMbo.getMboSet("$ANCESTOR_DELPIVOT", ancTable, delPivot);
		MboSetEnumeration mse = new MboSetEnumeration(deleteSet);
		while (mse.hasMoreElements())
		{
			recordDeletion(mse.nextMbo());
		}
	}

	void createIdentity() throws MXException, RemoteException
	{
		// Record pivot's ancestorhood to itself (hierarchy level 0).
		recordAddition(pivotMbo.getString(keyName), pivotMbo.getString(keyName), 0);
	}

	void deleteOldRelationship(String oldParentKey) throws MXException, RemoteException
	{
		// previous parent. What ancestor records has it got that are relevant to pivot.
		MboSetRemote deleteSet = pivotMbo.getMboSet("$ANCESTOR_DELETES", ancTable, ancestorDeletes);
		MboSetEnumeration mse = new MboSetEnumeration(deleteSet);
		while (mse.hasMoreElements())
		{
			MboRemote deleteMbo = mse.nextMbo();

			// Don't record deletion of records that will simply be cancelled out by asset moves
			if (pivotMbo instanceof Asset)
			{
				// Assetnum and siteid are concatenated to form the lookup key for
				// assetsMovedDirectly.
				String deleteMboKey = deleteMbo.getString("assetnum") + deleteMbo.getString("siteid");
				String pivotMboKey = pivotMbo.getString("assetnum") + pivotMbo.getString("siteid");

				// A row keyed by another asset that was moved directly is left alone, because that
				// asset's own move deals with it. The pivot's own rows are always deleted.
				if (!(pivotMboKey.equalsIgnoreCase(deleteMboKey)) && (((Asset)pivotMbo).assetsMovedDirectly != null)
						&& (((Asset)pivotMbo).assetsMovedDirectly.contains(deleteMboKey)))
				{
					continue;
				}
			}
			recordDeletion(deleteMbo);
		}
	}

	// Returns true if this was not a duplicate operation, false if it was a redundant deletion
	boolean recordDeletion(MboRemote anc) throws MXException, RemoteException
	{
		AncestorChangeRecord record = new AncestorChangeRecord(anc.getString(keyName), anc.getString("ANCESTOR"), anc
				.getInt("HIERARCHYLEVELS"), false, true, anc);
		return record.recorded();
	}

	void createNewRelationship() throws MXException, RemoteException
	{
		boolean newAddition;
		if (pivotMbo instanceof Person)
			newAddition = recordAddition(pivotMbo.getString(keyName), pivotMbo.getString("SUPERVISOR"), 1);
		else if (pivotMbo instanceof Location)
			newAddition = recordAddition(pivotMbo.getString(keyName), pivotMbo.getString("STOREROOMPARENT"), 1);
		else
			newAddition = recordAddition(pivotMbo.getString(keyName), pivotMbo.getString("PARENT"), 1);

		// If this is not a duplication recording pivots ancestors and new ancestor's new children.
		if (newAddition)
		{
			// get a list of pivot's adoption records.
			Vector ancestors = getAncestors(); // Costly

			// Make records of new ancestors children records. Note this works
			// for pivots w/ children so in the individual methods we don't
			// have to worry.
			Vector children = getChildren(); // Costly

			Enumeration ancs = ancestors.elements();
			while (ancs.hasMoreElements())
			{
				HierarchyLevel anchl = (HierarchyLevel)ancs.nextElement();

				Enumeration childs = children.elements();
				while (childs.hasMoreElements())
				{
					HierarchyLevel childhl = (HierarchyLevel)childs.nextElement();

					// Each ancestor is paired with each descendant, and the levels add up. For
					// example, a child 1 below the pivot and an ancestor 2 above it give a row
					// with level 3. The pivot itself enters at level 0 and its parent at level 1,
					// which yields the direct row 1 again; that row is deduplicated by the map.
					recordAddition(childhl.getKey(), anchl.getKey(), childhl.getLevel() + anchl.getLevel());
				}
			}
		}
	}

	private Vector getAncestors() throws MXException, RemoteException
	{
		Vector ancestors = new Vector();

		if (pivotMbo instanceof Person)
			ancestors.add(new HierarchyLevel(pivotMbo.getString("SUPERVISOR"), 1));
		else if (pivotMbo instanceof Location)
			ancestors.add(new HierarchyLevel(pivotMbo.getString("STOREROOMPARENT"), 1));
		else
			ancestors.add(new HierarchyLevel(pivotMbo.getString("PARENT"), 1));

		if (parentMbo != null)
		{
			// A parent without a PARENT of its own adds nothing beyond the level-1 entry.
			if (!parentMbo.isNull("PARENT"))
			{
				MboSetRemote ancestorSet = parentMbo.getMboSet("$ANCESTORS", ancTable, fetchAncestors);
				MboSetEnumeration mse = new MboSetEnumeration(ancestorSet);

				if (mse.hasMoreElements())
				{
					while (mse.hasMoreElements())
					{
						MboRemote mbo = mse.nextMbo();
						// These rows are the ancestors of the grandparent, so 2 is added. For
						// example, the grandparent's own identity row at level 0 becomes level 2
						// for the pivot.
						HierarchyLevel hl = new HierarchyLevel(mbo.getString("ANCESTOR"), mbo.getInt("HIERARCHYLEVELS") + 2);
						ancestors.add(hl);
					}
				}
				else
				{
					// No ancestor records for the parent; follow the parent and the owner chain upwards.
					int i = 2;
					ancestors.add(new HierarchyLevel(parentMbo.getString("PARENT"), i));

					Mbo thisAncestor = (Mbo)parentMbo.getOwner();
					while (thisAncestor != null)
					{
						if (!thisAncestor.isNull("PARENT"))
							ancestors.add(new HierarchyLevel(thisAncestor.getString("PARENT"), ++i));

						thisAncestor = (Mbo)thisAncestor.getOwner();
					}
				}
			}
		}
		else
		{
			MboSetRemote ancestorSet = pivotMbo.getMboSet("$ANCESTORS", ancTable, parentAncestors);
			MboSetEnumeration mse = new MboSetEnumeration(ancestorSet);
			while (mse.hasMoreElements())
			{
				MboRemote mbo = mse.nextMbo();
				// These are the parent's strict ancestors (levels 0 are excluded), one step
				// farther from the pivot. For example, the parent's level-1 ancestor becomes level
				// 2.
				HierarchyLevel hl = new HierarchyLevel(mbo.getString("ANCESTOR"), mbo.getInt("HIERARCHYLEVELS") + 1);
				ancestors.add(hl);
			}
		}

		return ancestors;
	}

	private Vector getChildren() throws MXException, RemoteException
	{
		// Get minimum reqirements.
		Vector children = new Vector();
		children.add(new HierarchyLevel(pivotMbo.getString(keyName), 0));

		// If the children set is being saved, collect the descendants of its unchanged children;
		// otherwise read the pivot's descendants from the ancestor table.
		MboSetRemote pChildren = pivotMbo.getInstanciatedMboSet("CHILDREN");

		// Unsaved children may not have ancestor rows yet, so descendants are read through each
		// unchanged child. Modified or deleted children are left out; they update themselves.
		if (pChildren != null && pChildren.toBeSaved())
		{
			MboSetEnumeration childEnum = new MboSetEnumeration(pChildren);

			while (childEnum.hasMoreElements())
			{
				MboRemote childMbo = childEnum.nextMbo();

				if (!childMbo.isModified() && !childMbo.toBeDeleted())
				{
					// skip assets moved directly, as for ancestors
					if (pivotMbo instanceof Asset)
					{
						String childKey = childMbo.getString("assetnum") + childMbo.getString("siteid");

						if (((Asset)pivotMbo).assetsMovedDirectly != null
								&& ((Asset)pivotMbo).assetsMovedDirectly.contains(childKey))
						{
							continue;
						}
					}

					MboSetRemote descendantSet = childMbo.getMboSet("$DESCENDING", ancTable, descendantSQL);
					MboSetEnumeration descEnum = new MboSetEnumeration(descendantSet);

					while (descEnum.hasMoreElements())
					{
						MboRemote descMbo = descEnum.nextMbo();
						HierarchyLevel hl = new HierarchyLevel(descMbo.getString(keyName), descMbo
								.getInt("HIERARCHYLEVELS") + 1);
						children.add(hl);
					}
				}
			}
		}
		// No children changes, so use the ANCESTOR table to maintain relations.
		else if (pChildren != null || !pivotMbo.toBeAdded())
		{
			MboSetRemote childrenSet = pivotMbo.getMboSet("$DESCENDANTS", ancTable, fetchDescendants);
			MboSetEnumeration mse = new MboSetEnumeration(childrenSet);
			while (mse.hasMoreElements())
			{
				MboRemote childMbo = mse.nextMbo();
				// skip assets moved directly, as for ancestors
				if (pivotMbo instanceof Asset)
				{
					String childKey = childMbo.getString("assetnum") + childMbo.getString("siteid");

					if (((Asset)pivotMbo).assetsMovedDirectly != null
							&& ((Asset)pivotMbo).assetsMovedDirectly.contains(childKey))
					{
						continue;
					}
				}
				children.add(new HierarchyLevel(childMbo.getString(keyName), childMbo.getInt("HIERARCHYLEVELS")));
			}
		}

		return children;
	}

	// Returns true if this was not already recorded
	boolean recordAddition(String keyvalue, String ancestor, int hLevel) throws MXException, RemoteException
	{
		AncestorChangeRecord record = new AncestorChangeRecord(keyvalue, ancestor, hLevel, true, false, null);
		return record.recorded();
	}

	private MboSetRemote getAdditionSet() throws MXException, RemoteException
	{
		if (ancestorAdditions == null)
			ancestorAdditions = pivotMbo.getMboSet("$ANCESTOR_CHANGES", ancTable, "");
		return ancestorAdditions;
	}

	// This guy does NOT remove all references to the given key; it only clears the former parent's children flag.
	void updateFormerParent(String oldParentKey) throws MXException, RemoteException
	{
		SqlFormat sqf = new SqlFormat(pivotMbo, formerParent);
		sqf.setObject(1, ancTable, keyName, oldParentKey);

		// The former parent is looked up in the pivot's own object type. Only row 0 is used.
		MboSetRemote parentSet = pivotMbo.getMboSet("$FORMER_PARENT", pivotMbo.getName(), sqf.format());
		// Hopefully this will only ever be 1 person or location or asset, but theoretically a model bug could forget to remove keys.
		Mbo parent = (Mbo)parentSet.getMbo(0);

		// If the former parent has no children left, it loses its children flag.
		MboSetRemote children = null;
		if (parent != null)
		{
			// Locations count their children through CHILDRENH rather than CHILDREN.
			if (parent instanceof Location)
				children = parent.getMboSet("CHILDRENH");
			else
				children = parent.getMboSet("CHILDREN");
		}

		if (parent != null && children.notExist())

		{
			if (parent instanceof Asset)
				parent.setValue("CHILDREN", false, MboConstants.NOACCESSCHECK);
			else if (!(parent instanceof Person))
				parent.setValue("HASCHILDREN", false, MboConstants.NOACCESSCHECK);
		}

	}

	class AncestorChangeRecord
	{
		String keyValue;
		String ancestorValue;
		int hierarchyLevel;
		MboRemote ancRemote;
		boolean isAddition;
		boolean isDeletion;
		private int hashCode;
		private boolean wasRecorded;

		AncestorChangeRecord(String key, String anc, int level, boolean added, boolean deleted, MboRemote ancRemote)
		{
			keyValue = key;
			ancestorValue = anc;
			hierarchyLevel = level;
			isAddition = added;
			isDeletion = deleted;
			this.ancRemote = ancRemote;

			// The hash mixes key, ancestor and level, but equals() still compares all three
			// fields, so two different records that happen to share a hash are never merged.
			hashCode = (keyValue.hashCode()) / 2 + (ancestorValue.hashCode()) / 3 + level;
			// put() returns the earlier equal record, if any. The new record replaces it either
			// way, so the map keeps one entry per key/ancestor/level triple.
			Object oldValue = operations.put(this, this);

			// Flag whether this record was already recorded
			wasRecorded = (oldValue == null);

			if (!wasRecorded)
			{
				boolean oldIsAddition = ((AncestorChangeRecord)oldValue).isAddition;
				boolean oldIsDeletion = ((AncestorChangeRecord)oldValue).isDeletion;

				// An addition and a deletion of the same record cancel each other out.
				if ((oldIsDeletion && this.isAddition) || (oldIsAddition && this.isDeletion))
				{
					operations.remove(oldValue);
				}
			}
		}

		public int hashCode()
		{
			return hashCode;
		}

		public boolean equals(Object obj)
		{
			if (obj instanceof AncestorChangeRecord)
			{
				AncestorChangeRecord acr = (AncestorChangeRecord)obj;

				if (acr.hashCode() == hashCode && keyValue.equals(acr.keyValue) && ancestorValue.equals(acr.ancestorValue)
						&& hierarchyLevel == acr.hierarchyLevel)
					return true;
				else
					return false;
			}
			else
				return false;
		}

		public boolean recorded()
		{
			return wasRecorded;
		}
	}

	/**
	 * Pairs a key with its distance from the pivot. Ancestors count upward and descendants
	 * downward, and the pivot itself is 0.
	 */
	class HierarchyLevel
	{

		String keyValue;
		int levelValue;

		public HierarchyLevel(String key, int level)
		{
			keyValue = key;
			levelValue = level;
		}

		public String getKey()
		{
			return keyValue;
		}

		public int getLevel()
		{
			return levelValue;
		}
	}

}
