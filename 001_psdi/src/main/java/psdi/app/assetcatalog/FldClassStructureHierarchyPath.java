/*
 * Field domain for a class structure hierarchy path shown under an owner such as an asset,
 * location or ticket template. A typed or looked-up path is resolved through the ASSETCATALOG
 * service to a classstructureid. That id and its hierarchypath are written into the owner. The
 * owner attribute to write is taken from the relation name of this row's set by
 * getCorrectClassStructureAttribute, so one owner can carry several class fields. initValue
 * decides read-only state from owner flags, owner type, relation and the user's SAVE rights, which
 * isAppNoSAVE and getAppOwner work out.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.app.asset.AssetRemote;
import psdi.app.location.LocationRemote;
import psdi.app.signature.MaxAppsInfo;
import psdi.app.signature.SignatureCache;
import psdi.app.ticket.TKTemplate;
import psdi.app.ticket.TKTemplateRemote;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.security.ProfileRemote;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldClassStructureHierarchyPath extends MAXTableDomain {
	public FldClassStructureHierarchyPath(MboValue mbv) throws MXException {
		super(mbv);
		// The lookup list from getList is drawn from CLASSSTRUCTURE with an empty where clause.
		setRelationship("CLASSSTRUCTURE", "");
	}

	public void setValueFromLookup(MboRemote sourceMbo) throws MXException,
			RemoteException {
		// The selected id goes into the owner's class attribute. The path then goes through a
		// relationship of the same name, or through "classstructure" when the attribute is
		// classstructureid. For example, a relation named XCLASS writes "XCLASS.hierarchypath".
		String classStructureAttribute = getCorrectClassStructureAttribute();
		MboRemote owner = getMboValue().getMbo().getOwner();
		if (owner != null) {
			owner.setValue(classStructureAttribute, sourceMbo
					.getString("classstructureid"), 18L);
			if (classStructureAttribute.equalsIgnoreCase("classstructureid"))
				owner.setValue("classstructure.hierarchypath", sourceMbo
						.getString("hierarchypath"), 18L);
			else
				owner.setValue(classStructureAttribute + ".hierarchypath",
						sourceMbo.getString("hierarchypath"),
						18L);
		}
	}

	public MboSetRemote smartFind(String sourceObj, String value,
			boolean exact) throws MXException, RemoteException {
		String classStructureAttribute = getCorrectClassStructureAttribute();
		MboSetRemote retSet = getList();
		AssetCatalogServiceRemote assetServ = (AssetCatalogServiceRemote) MXServer
				.getMXServer().lookup("ASSETCATALOG");
		MboRemote classStruct = assetServ.getClassStructureFromPath(retSet
				.getUserInfo(), value);
		MboRemote thisMbo = getMboValue().getMbo();
		MboRemote owner = thisMbo.getOwner();

		if (classStruct != null) {
			// If the path resolves, its id is used unless the owner already holds a different id,
			// in which case the owner's id wins.
			value = classStruct.getString("classstructureid");
			// get the current classstructureid to find out if it stays or
			// changes (from multiple specs)
			String currentClassID = "";
			if (owner != null && !owner.isNull(classStructureAttribute))
				currentClassID = owner.getString(classStructureAttribute);

			if (!currentClassID.equals("") && !value.equals(currentClassID))
				value = currentClassID;
			// has multiple specs?
			if (classStruct.getThisMboSet().getMbo(1) != null) {
				// When the path matches several class rows, the owner's own id is taken. For a
				// new-and-discarded (zombie) row under a zombie owner, the id comes from the owner
				// set's classstructureid QBE, which is then cleared.
				if (owner != null && !owner.isNull(classStructureAttribute))
					value = owner.getString(classStructureAttribute);
				else if (thisMbo.isZombie() && owner != null
						&& owner.isZombie()) {
					MboSetRemote qbeSet = owner.getThisMboSet();
					String tempValue = qbeSet.getQbe("classstructureid");
					if (tempValue != null && !tempValue.equals("")) {
						value = tempValue;
						qbeSet.setQbe("classstructureid", "");
					}
				}
			}
		} else if (owner != null && !owner.isNull(classStructureAttribute))
			value = owner.getString(classStructureAttribute);

		// A ClassStructure set is filtered on its own key, and any other set on the owner-specific
		// attribute.
		if (retSet instanceof ClassStructureSetRemote)
			retSet.setQbe("classstructureid", value);
		else
			retSet.setQbe(classStructureAttribute, value);

		// The list is re-queried with an exact match on the chosen id.
		retSet.setQbeExactMatch(true);
		retSet.reset();
		return retSet;
	}

	/**
	 * Sets the path read only (READONLY) when the owner is read only or flagged NOUPDATE, when an asset or
	 * location has an item, when a ticket template has no class, for CHILDREN rows, or when the
	 * app cannot save.
	 */
	public void initValue() throws MXException, RemoteException {

		MboValue pathMbv = getMboValue();
		MboRemote thisMbo = pathMbv.getMbo();
		MboRemote owner = thisMbo.getOwner();
		if (owner != null) {
			if (owner.isFlagSet(READONLY)
					|| owner.isFlagSet(NOUPDATE)
					|| ((owner instanceof AssetRemote || owner instanceof LocationRemote)
							&& !owner.isNull("itemnum"))
					|| (owner instanceof TKTemplateRemote && owner
							.isNull("class")))
				pathMbv.setFlag(READONLY, true);

			// Ticket templates compute the path themselves, and their classstructureid is locked
			// while no class is set.
			if (owner instanceof TKTemplateRemote) {
				((TKTemplate) owner).setHierarchyPath(getMboValue());
				if (owner.isNull("class"))
					owner.setFieldFlag("classstructureid",
							READONLY, true);
			}
			
            // Rows reached through a CHILDREN relation under a class structure are never editable
            // here.
            if(owner instanceof ClassStructureRemote){
                String relationName = thisMbo.getThisMboSet().getRelationName();
                if( relationName != null && relationName.equalsIgnoreCase("CHILDREN")){
                    pathMbv.setFlag(READONLY, true);
                }
            }
			
			if (isAppNoSAVE()) {
				pathMbv.setFlag(READONLY, true);
			}
		} else
			pathMbv.setFlag(READONLY, true);

		// This cast requires the row to be a ClassStructure.
		psdi.app.assetcatalog.ClassStructure classStruct = (psdi.app.assetcatalog.ClassStructure) pathMbv
				.getMbo();
		// For zombie rows, read-only follows the owner's class id field; otherwise the row-level
		// READONLY flag is cleared. The method returns before the path is recomputed.
		if (classStruct.isZombie()) {
			MboValue classIdMbv = getCorrectClassStructureMboValue();
			if (classIdMbv != null && classIdMbv.isReadOnly())
				pathMbv.setFlag(READONLY, true);
			else
				classStruct.setFlag(READONLY, false);
			return;
		} else if (owner != null && !owner.isFlagSet(READONLY)
				&& !owner.isFlagSet(NOUPDATE)
				&& !pathMbv.isReadOnly()) {
			MboValue classIdMbv = getCorrectClassStructureMboValue();
			if (classIdMbv != null && classIdMbv.isReadOnly()) {
				pathMbv.setFlag(READONLY, true);
			}
		}

		// Refreshes the stored path from the row's computed hierarchy.
		String parentClassifications = classStruct.getHierarchyPath();
		classStruct.setValue("hierarchyPath", parentClassifications,
				11L);

	}

	public void validate() throws MXException, RemoteException {
		MboRemote thisMbo = getMboValue().getMbo();
		String classStructureAttribute = getCorrectClassStructureAttribute();
		MboRemote owner = thisMbo.getOwner();
		// Clearing the path also clears the owner's class attribute.
		if (getMboValue().isNull()) {
			if (owner != null)
				owner.setValueNull(classStructureAttribute,
						18L);
		} else {
			AssetCatalogServiceRemote assetServ = (AssetCatalogServiceRemote) MXServer
					.getMXServer().lookup("ASSETCATALOG");
			MboRemote classStruct = assetServ.getClassStructureFromPath(thisMbo
					.getUserInfo(), getMboValue().getString());

			if (classStruct == null) {
				// if zombie or template not necessarily an error
				if ((thisMbo.getUserInfo().isInteractive())
						|| (!thisMbo.toBeAdded()
								&& owner != null && !(owner instanceof ClassStructureRemote))) {
					Object param[] = { getMboValue().getString() };
					if (BidiUtils.isBidiEnabled()) {
						param[0] = BidiUtils.buildAndPush(getMboSet()
								.getMboSetInfo(), getMboValue()
								.getAttributeName(), (String) param[0], thisMbo
								.getUserInfo().getLangCode());

					}
					throw new MXApplicationException("assetcatalog",
							"invalidPath", param);
				} else
					return; // exit here so no attempt to set
			}
			if (owner != null) {
				MboSetRemote classStructSet = classStruct.getThisMboSet();
				if (classStructSet.getMbo(1) != null) { // there are multiple
														// classspecs
					MboRemote candidate = null;
					int index = 0;
					boolean keepTry = true;
					// Tries each matching class id on the owner in order, keeping the first one
					// the owner accepts. For example, with three matches where the first two are
					// rejected, the third is written and its row supplies the path. If every
					// candidate is rejected, the last error is rethrown.
					while (((candidate = classStructSet.getMbo(index)) != null)
							&& keepTry) {
						try {
							owner.setValue(classStructureAttribute, candidate
									.getString("classstructureid"),
									18L);
							keepTry = false;
							classStruct = candidate;
						} catch (MXException e) {
							keepTry = true;
							index++;
							if (classStructSet.getMbo(index) == null)
								throw e;
						}
					}
				} else {
					owner.setValue(classStructureAttribute, classStruct
							.getString("classstructureid"),
							18L);
				}

				if (classStructureAttribute.equalsIgnoreCase("classstructureid"))
					owner.setValue("classstructure.hierarchypath", classStruct
							.getString("hierarchypath"),
							18L);
				else
					owner.setValue(classStructureAttribute + ".hierarchypath",
							classStruct.getString("hierarchypath"),
							18L);
			}
		}
	}

	private String getCorrectClassStructureAttribute() throws MXException,
			RemoteException {
		// owner or set may have more than one relationship for class;
		// a relation other than CLASSSTRUCTURE names the attribute to use
		MboRemote thisMbo = getMboValue().getMbo();
		MboSetRemote thisMboSet = thisMbo.getThisMboSet();
		String relationshipName = thisMboSet.getRelationName();
		// A null, empty or CLASSSTRUCTURE relation maps to "classstructureid", and any other
		// relation name is returned as given.
		if (relationshipName == null || relationshipName.equals("")
				|| relationshipName.equalsIgnoreCase("CLASSSTRUCTURE"))
			return "classstructureid";
		return relationshipName;

	}

	private MboValue getCorrectClassStructureMboValue() throws MXException,
			RemoteException {
		String attributeName = getCorrectClassStructureAttribute();
		MboValue classIdMbv = null;
		MboValue pathMbv = getMboValue();
		MboRemote thisMbo = pathMbv.getMbo();
		MboRemote owner = thisMbo.getOwner();
		if (owner == null)
			return null;
		// Any exception while fetching the owner's value yields null, as does a missing owner, so
		// callers must check for null.
		try {
			classIdMbv = ((Mbo) owner).getMboValue(attributeName);
		} catch (Exception e) {
			classIdMbv = null;
		}
		return classIdMbv;
	}

	public boolean isAppNoSAVE() throws MXException, RemoteException {
		boolean cantSave;
		String appName;
		MboValue pathMbv = getMboValue();
		MboRemote thisMbo = pathMbv.getMbo();
		MboRemote owner = thisMbo.getOwner();
		// Returns true when the owner's parent app grants READ but not SAVE for the owner's site,
		// or its org when the set has no siteid attribute. Failing that, it returns true when the
		// app lock is off and the app owner lacks the SAVE option. It returns false when there is
		// no owner or no parent app.
		if (owner != null) {
			appName = owner.getThisMboSet().getParentApp();
			if (appName != null) {
				appName = appName.trim();
				ProfileRemote profile = owner.getThisMboSet().getProfile();
				MboValueInfo siteMV = owner.getThisMboSet().getMboSetInfo()
						.getAttribute("siteid");
				MboValueInfo orgMV = null;
				String siteOrg = "";
				if (siteMV == null)
					orgMV = owner.getThisMboSet().getMboSetInfo().getAttribute(
							"orgid");

				if (siteMV != null)
					siteOrg = owner.getString("siteid");
				else if (orgMV != null)
					siteOrg = owner.getString("orgid");

				if (profile.getAppOptionAuth(appName, "READ", siteOrg)
						&& !profile.getAppOptionAuth(appName, "SAVE", siteOrg)) {
					return true;
				}
				// cache read check
				MboRemote appOwner = null;
				// A top-level owner is its own app owner. Otherwise the nearest owner with an app
				// is used, falling back to the owner's owner.
				if (owner.getOwner() == null)
					appOwner = owner;
				else {
					appOwner = getAppOwner(owner);
					if (appOwner == null)
						appOwner = owner.getOwner();
				}
				boolean appLockEnabled = false;
				// only interactive users are checked against the app lock
				if (appOwner != null && appOwner.getUserInfo().isInteractive()) {
					MaxAppsInfo mai = ((SignatureCache) MXServer.getMXServer()
							.getFromMaximoCache("SIGNATURE"))
							.getMaxAppsCache(appName.toUpperCase());
					if (mai != null)
						appLockEnabled = mai.isLockEnabled(); // check if
																// the app lock
																// is enabled
				}
				cantSave = !appLockEnabled
						&& (!appOwner.sigopGranted(appName, "SAVE"));
				return cantSave;
			}
		}
		return false;
	}

	// walks up the owner chain to the first owner whose set belongs to an
	// application
	public MboRemote getAppOwner(MboRemote currentOwner) throws MXException,
			RemoteException {
		MboRemote returnOwner = null;
		MboSetRemote lastSet = currentOwner.getThisMboSet();
		boolean keepLooking = true;
		// Starts from currentOwner's set owner, so currentOwner itself is never tested. Returns
		// null when the chain ends without an owner whose set names an app.
		while (keepLooking) {

			MboRemote owner = lastSet.getOwner();
			if (owner != null) {
				MboSetRemote ownerSet = owner.getThisMboSet();
				String app = ownerSet.getApp();
				if (app != null && !app.equals("")) {
					returnOwner = owner;
					keepLooking = false;
				} else
					lastSet = ownerSet;
			} else
				keepLooking = false;
		}
		return returnOwner;
	}

}
