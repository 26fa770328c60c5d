package psdi.app.item;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.inventory.InventoryRemote;
import psdi.app.inventory.InventorySetRemote;
import psdi.app.po.PORemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.Translate;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Vendor, manufacturer and model record for an item; it is added through an inventory, PO or item
 * owner.
 */
public class InvVendor extends Mbo implements InvVendorRemote {
	private InvVendorSet vendorSet = null;

	public InvVendor(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	public void add() throws MXException, RemoteException {
		// Default this field to false.
		setValue("isDefault", false, 11L);

		MboRemote owner = getOwner();
		// prevent a user from adding an invvendor directly
		if (owner != null &&
				(!(owner instanceof InventoryRemote))
				&& (!(owner instanceof PORemote))
				&& (!(owner instanceof ItemRemote))) {
			throw new MXApplicationException("item", "addInvVendor");
		}

		// A PO owner carries no item key, so itemnum, item set, order unit and condition come only
		// from an inventory or item owner.
		if (owner != null && (!(owner instanceof PORemote))) {
			// Copy in the inventory primary key from the owner if
			// the owner is not the PO.
			setValue("itemnum", owner.getString("itemnum"), 11L);
			setValue("itemsetid", owner.getString("itemsetid"), 11L);
			setValue("orderunit", owner.getString("orderunit"), 11L);
			if (isConditionEnabled()) {
				setValue("conditioncode", owner.getString("conditioncode"), 11L);
			}

			// Default tax exempt and receipt tolerance values from the item,
			// per organization when the orgid is known.
			if (owner instanceof ItemRemote) {
				// With an org set, the values come from the matching ITEMORGINFO row; if no row
				// matches, they stay unset.
				if (!isNull("orgid") && !getString("orgid").equals("")) {
					MboSetRemote itemorgset = owner.getMboSet("ITEMORGINFO");
					int i = 0;

					for (MboRemote itemorg = itemorgset.getMbo(i); itemorg != null; itemorg =
							itemorgset.getMbo(++i)) {
						if (itemorg.getString("ORGID").equals(getString("ORGID"))) {
							setValue("taxexempt", itemorg.getBoolean("taxexempt"), 11L);
							if (!itemorg.isNull("RECEIPTTOLERANCE")) {
								setValue("RECEIPTTOLERANCE", itemorg.getDouble("RECEIPTTOLERANCE"),
										11L);
							}
							break;
						}
					}
				} else {
					setValue("taxexempt", owner.getBoolean("taxexempt"), 11L);

					if (!owner.isNull("RECEIPTTOLERANCE")) {
						setValue("RECEIPTTOLERANCE", owner.getDouble("RECEIPTTOLERANCE"), 11L);
					}
				}
			} else {
				// otherwise look up the ITEMORGINFO record for this org
				MboRemote orgMbo = getMboSet("$$$ITEMORGINFO", "ITEMORGINFO",
						"itemnum=:itemnum and itemsetid=:itemsetid and orgid=:orgid").getMbo(0);
				if (orgMbo != null) {
					setValue("taxexempt", orgMbo.getBoolean("taxexempt"), 11L);
					if (!orgMbo.isNull("RECEIPTTOLERANCE")) {
						setValue("RECEIPTTOLERANCE", orgMbo.getDouble("RECEIPTTOLERANCE"),
								11L);
					}
				} else {
					setValue("taxexempt", owner.getBoolean("taxexempt"), 11L);
					if (!owner.isNull("RECEIPTTOLERANCE")) {
						setValue("RECEIPTTOLERANCE", owner.getDouble("RECEIPTTOLERANCE"), 11L);
					}
				}
			}
		}

		// The condition code can only be edited when the item is condition-enabled.
		setFieldFlag("conditioncode", READONLY, !isConditionEnabled());
		super.add();
	}

	public void init() throws MXException {
		super.init();

		// The identifying vendor fields are locked once the record exists.
		if (!toBeAdded()) {
			String[] sometimesReadOnly =
					{"vendor", "manufacturer", "modelnum", "catalogcode"};
			setFieldFlag(sometimesReadOnly, READONLY, true);
		}
	}

	public void updateLastCost(double unitcost, java.util.Date lastdate)
			throws MXException, RemoteException {
		setValue("lastcost", unitcost, NOACCESSCHECK);
		if (lastdate != null) {
			setValue("lastdate", lastdate, NOACCESSCHECK);
		}
	}

	public double getLastCost() throws MXException, RemoteException {
		return getDouble("lastcost");
	}

	public InventorySetRemote getInventorySet() throws MXException, RemoteException {
		String[] attributes = {"itemnum", "itemsetid", "vendor", "manufacturer", "modelnum", "catalogcode"};
		// One value slot exists for each attribute.
		String[] values = new String[attributes.length];
		for (int i = 0; i < attributes.length; i++) {
			values[i] = this.getString(attributes[i]);
		}
		InventorySetRemote invSet = (InventorySetRemote) this.getMboSet("INVENTORYVENDOR");
		invSet.getCustomInventorySet(attributes, values);
		return invSet;
	}

	/**
	 * Validates that this inv vendor can be the default vendor. In the event
	 * multiple vendors are being marked as default in the same set, this
	 * prevents the user from marking more than one as default.
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void validateDefaultVendor() throws MXException, RemoteException {
		InvVendorSet thisSet = (InvVendorSet) this.getThisMboSet();
		// find out if a default was already found in this same set
		thisSet.defaultVendorFound(this.getString("itemnum"), this);
		// count the number of default vendors marked, which should only be 0 or
		// 1
		int numDefaultFoundFromThisSet = thisSet.countDefaultVendor(this);

		if (numDefaultFoundFromThisSet > 1) {
			throw new MXApplicationException("item", "multipleDefaultVendors");
		}
	}

	public void appValidate() throws MXException, RemoteException {
		super.appValidate();

		MboValue mbvIsDef = this.getMboValue("isDefault");
		// the update is when isDefault is being marked from no to yes
		if (mbvIsDef.isModified() && !(mbvIsDef.getInitialValue()).asBoolean() && this
				.getBoolean("isDefault")) {
			this.validateDefaultVendor();
		}

		if ((toBeAdded()) && (!isUnique())) {
			throw new MXApplicationException("item", "duplicateitemvenmfrmod");
		}
		
		MboValue mbv = getMboValue("catalogcode");
		if(mbv.isModified()){
			MboRemote owner = getOwner();
			if(owner != null && owner instanceof InventoryRemote){
				// keep the catalog code of the owning inventory record in sync
				// when this vendor matches it
				if(!getString("itemnum").equals(owner.getString("itemnum")))
					return;
				else if(!getString("itemsetid").equals(owner.getString("itemsetid")))
					return;
				else if(!getString("vendor").equals(owner.getString("vendor")))
					return;
				else if(!getString("manufacturer").equals(owner.getString("manufacturer")))
					return;
				else if(!getString("modelnum").equals(owner.getString("modelnum")))
					return;
				owner.setValue("catalogcode", getString("catalogcode"), NOACCESSCHECK);
			}
		}
	}

	public boolean isUnique() throws MXException, RemoteException {
		MboSetRemote thisSet = this.getThisMboSet();

		// only 0,1 invvendor does not need unique check
		int count = thisSet.count();
		if (count <= 1) {
			return true;
		}

		String itemnum = this.getString("itemnum"), itemsetid = this.getString("itemsetid"),
				orgid = this.getString("orgid"), siteid = this.getString("siteid"),
				vendor = this.getString("vendor"),
				manufacturer = this.getString("manufacturer"),
				modelnum = this.getString("modelnum"),
				conditioncode = this.getString("conditioncode"),
				catalogcode = this.getString("catalogcode");

		// The loop compares every record in the set, the last one included.
		for (int i = 0; i < count; i++) {
			MboRemote currentVendor = thisSet.getMbo(i);
			// Reference comparison skips this record itself; a match on all nine fields counts as
			// a duplicate.
			if (!(currentVendor == this)
					&& (currentVendor.getString("itemnum").equals(itemnum))
					&& (currentVendor.getString("itemsetid").equals(itemsetid))
					&& (currentVendor.getString("orgid").equals(orgid))
					&& (currentVendor.getString("siteid").equals(siteid))
					&& (currentVendor.getString("vendor").equals(vendor))
					&& (currentVendor.getString("manufacturer")
							.equals(manufacturer))
							&& (currentVendor.getString("modelnum").equals(modelnum))
							&& (currentVendor.getString("catalogcode").equals(catalogcode))
							&& (currentVendor.getString("conditioncode").equals(conditioncode))) {
				return false;
			}
		}
		return true;
	}

	/*
	 * Returns a sql expression of the form:
	 * modelnum = '...' and manufacturer = '...' and catalogcode = '...'
	 * with "is null" for empty values
	 * 
	 * @returns SqlString
	 */
	public String getBasicInvVendorSql() throws MXException, RemoteException {
		// Empty values become "is null" and single quotes are doubled, e.g. O'Neil becomes
		// 'O''Neil'.
		StringBuffer whereClause = new StringBuffer();
		if (getString("modelnum").equals("")) {
			whereClause.append("modelnum is null and ");
		} else {
			whereClause.append("modelnum = '" + getString("modelnum").replace("'", "''") + "' and ");
		}
		if (getString("manufacturer").equals("")) {
			whereClause.append("manufacturer is null and ");
		} else {
			whereClause.append("manufacturer = '" + getString("manufacturer").replace("'", "''") + "' and ");
		}
		if (getString("catalogcode").equals("")) {
			whereClause.append("catalogcode is null");
		} else {
			whereClause.append("catalogcode = '" + getString("catalogcode").replace("'", "''") + "'");
		}
		return whereClause.toString();
	}

	/*
	 * Returns the external values of the APPR, INPRG, WAPPR and CLOSE
	 * PO statuses, enclosed in parentheses
	 * 
	 * @returns SqlString
	 */
	public String getPOStatusString() throws MXException, RemoteException {
		Translate tr = getTranslator();
		return "(" + tr.toExternalList("POSTATUS", new String[] {"APPR", "INPRG", "WAPPR", "CLOSE"})
				+ ")";
	}

	protected boolean isConditionEnabled() throws MXException, RemoteException {
		// With no item number the item cannot be looked up, so condition tracking counts as off.
		if (this.isNull("itemnum")) {
			return false;
		}

		MboRemote owner = getOwner();
		// An Item owner is asked directly instead of loading the ITEM relationship.
		if (owner != null && owner instanceof ItemRemote) {
			return ((Item) owner).isConditionEnabled();
		}

		ItemRemote item = (ItemRemote) getMboSet("ITEM").getMbo(0);
		return (item != null && item.isConditionEnabled());
	}
}
