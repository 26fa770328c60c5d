/*
 * Validates and looks up the craft of an unrestricted crew labor row against labor craft rates. It
 * matches on the labor, craft, skill level, vendor, contract and organization values that the row
 * has marked as entered. The row's validate flags decide which values take part: lookup selection
 * and smartFind set the craft flag, while getSqlForEnteredFields and smartFind read all the flags.
 * action runs the built query and fills the row's key fields when exactly one rate matches.
 */
package com.ibm.tivoli.maximo.amcrew.app.virtual;

import java.rmi.RemoteException;

import psdi.app.common.FldCommonLaborCraftRate;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldAMCrewLabUnRestrictedCraft extends FldCommonLaborCraftRate {
	public FldAMCrewLabUnRestrictedCraft(MboValue mbv) throws MXException {
		super(mbv);
		// The list relationship binds laborcode and orgid from the row and keeps only crafts
		// defined in the same organization.
		setRelationship("laborcraftrate", "laborcode = :laborcode and "
				+ "orgid=:orgid and "
				+ "craft in (select craft from craft "
				+ "where orgid=:orgid)");
		
		// A value picked from the lookup copies these five fields into the row under the same
		// names.
		setLookupKeyMapInOrder(
                new String[] { "craft", "skilllevel", "vendor","contractnum","laborcode" },
                new String[] { "craft", "skilllevel", "vendor","contractnum","laborcode" });
	}

	/*
	 * Restricts the list to crafts of the current mbo's organization.
	 */
	public MboSetRemote getList() throws MXException, RemoteException {
		MboSetRemote msr = super.getList();
		SqlFormat sqlf = new SqlFormat(
				"craft in (select craft from craft where orgid=:1)");
		sqlf.setObject(1, "laborcraftrate", "orgid", getMboValue().getMbo()
				.getString("orgid"));
		msr.setWhere(sqlf.format());
		// reset makes the new where clause take effect before the set is returned.
		msr.reset();
		msr.getCompleteWhere();
		return msr;
	}

	public void setValueFromLookup(MboRemote lookup) throws MXException,
			RemoteException {
		AMCrewLabUnRestricted thismbo = (AMCrewLabUnRestricted) getMboValue()
				.getMbo();
		// Marking craft as entered before the values are copied makes later rate queries filter on
		// the chosen craft.
		thismbo.setValidateCraftField(true);
		super.setValueFromLookup(lookup, 3L);
	}


	public void action() throws MXException, RemoteException {
		if (getMboValue().isNull())
			return;
		Mbo mbo = getMboValue().getMbo();
		// getSqlForEnteredFields always ends in a space, so appending "and" forms valid SQL; with
		// only orgid present, the where clause reads 1=1 and orgid=:5 and craft in (select craft
		// from craft).
		MboSet set = (MboSet) mbo.getMboSet("$LABORCRAFTRATE", "LABORCRAFTRATE",
				getSqlForEnteredFields().format() + "and " + "craft in "
						+ "(select craft from craft)");

		// When no rate matches, the found flag is cleared and an error names the labor code and
		// craft. When more than one rate matches, the row is left as is and the flag is cleared.
		if (set != null && set.getMbo(0) == null) {
			setFoundLaborCraftRateFromLookup(false);
			throw new MXApplicationException("amcrew",
					"defaultcraftisnotcrewenabled", new String[] {
							mbo.getString("laborcode"), mbo.getString("craft") });
		} else if (set != null && set.getMbo(0) != null && set.getMbo(1) == null) {
			// exactly one matching rate: copy its key fields
			MboRemote param = set.getMbo(0);
			mbo.setValue("laborcode", param.getString("laborcode"),
					11L);
			mbo.setValue("craft", param.getString("craft"),
					11L);
			mbo.setValue("skilllevel", param.getString("skilllevel"),
					11L);
			mbo.setValue("vendor", param.getString("vendor"),
					11L);
			mbo.setValue("contractnum", param.getString("contractnum"),
					11L);

			setFoundLaborCraftRateFromLookup(true);
		} else {
			setFoundLaborCraftRateFromLookup(false);
		}
	}

	
	public MboSetRemote smartFind(String what, boolean showall)
			throws MXException, RemoteException {
		MboSetRemote lcrlookupset = super.smartFind(what, showall);
		// The inherited where clause is dropped, so only the QBE values set below, taken from
		// entered fields, restrict the lookup.
		lcrlookupset.setWhere("");
		AMCrewLabUnRestricted thismbo = (AMCrewLabUnRestricted) getMboValue()
				.getMbo();
		if (!thismbo.isNull("laborcode")
				&& thismbo.getValidateLaborField())
			lcrlookupset.setQbe("laborcode", thismbo.getString("laborcode"));
		if (!thismbo.isNull("craft")
				&& thismbo.getValidateCraftField())
			lcrlookupset.setQbe("craft", thismbo.getString("craft"));
		if (!thismbo.isNull("skilllevel")
				&& thismbo.getValidateSkillLevelField())
			lcrlookupset.setQbe("skilllevel", thismbo.getString("skilllevel"));
		if (!thismbo.isNull("vendor")
				&& thismbo.getValidateVendorField())
			lcrlookupset.setQbe("vendor", thismbo.getString("vendor"));
		if (!thismbo.isNull("contractnum")
				&& thismbo.getValidateContractField())
			lcrlookupset.setQbe("contractnum", thismbo.getString("contractnum"));
		// Organization restricts the lookup whenever it is present, regardless of the flags.
		if (!thismbo.isNull("orgid"))
			lcrlookupset.setQbe("orgid", thismbo.getString("orgid"));
		// Craft is marked as entered after each search, so the next rate query filters on it.
		thismbo.setValidateCraftField(true);
		return lcrlookupset;

	}
	
	/**
	 * Builds the rate query from the row's non-null values whose validate flag is set, plus
	 * organization when present. Placeholders keep fixed numbers 1 to 6 whatever is included. The
	 * same tests run twice so that each placeholder in the text gets its value; changing one test
	 * without the other leaves a parameter unbound or unused.
	 */
	public SqlFormat getSqlForEnteredFields() throws RemoteException,
	MXException {
		AMCrewLabUnRestricted mbo = (AMCrewLabUnRestricted) getMboValue().getMbo();
		String sql = "1=1 ";
		if (!mbo.isNull("laborcode") && mbo.getValidateLaborField())
			sql += "and laborcode=:1 ";
		if (!mbo.isNull("craft") && mbo.getValidateCraftField())
			sql += "and craft=:2 ";
		if (!mbo.isNull("skilllevel") && mbo.getValidateSkillLevelField())
			sql += " and skilllevel=:3 ";
		if (!mbo.isNull("vendor") && mbo.getValidateVendorField())
			sql += "and vendor=:4 ";
		if (!mbo.isNull("orgid"))
			sql += " and orgid=:5 ";
		if (!mbo.isNull("contractnum") && mbo.getValidateContractField())
			sql += " and contractnum = :6 ";

		SqlFormat sqf = new SqlFormat(mbo, sql);
		if (!mbo.isNull("laborcode") && mbo.getValidateLaborField())
			sqf.setObject(1, "LABORCRAFTRATE", "LABORCODE", mbo
					.getString("laborcode"));
		if (!mbo.isNull("craft") && mbo.getValidateCraftField())
			sqf.setObject(2, "LABORCRAFTRATE", "CRAFT", mbo.getString("craft"));
		if (!mbo.isNull("skilllevel") && mbo.getValidateSkillLevelField())
			sqf.setObject(3, "LABORCRAFTRATE", "SKILLLEVEL", mbo
					.getString("skilllevel"));
		if (!mbo.isNull("vendor") && mbo.getValidateVendorField())
			sqf.setObject(4, "LABORCRAFTRATE", "VENDOR", mbo.getString("vendor"));
		if (!mbo.isNull("orgid"))
			sqf.setObject(5, "LABORCRAFTRATE", "ORGID", mbo.getString("orgid"));
		if (!mbo.isNull("contractnum") && mbo.getValidateContractField())
			sqf.setObject(6, "LABORCRAFTRATE", "CONTRACTNUM", mbo.getString("contractnum"));
		return sqf;
	}
}
