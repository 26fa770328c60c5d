/*
 * Limits a labor-craft-rate field to crafts of the owner's organization, and to crew-enabled
 * crafts unless the owner is based on AMCREWWOLAB. The inherited relationship, the lookup list and
 * the validation all apply this filter. A lookup sets valueSetFromLaborCraftRate around the
 * parent's copy, so validate and action skip their rate checks for that pick. A typed value goes
 * through validate and then action. action queries LABORCRAFTRATE with getSqlForEnteredFields and
 * copies the fields of a single match back onto the owner. smartFind and getSqlForEnteredFields
 * use a field only when it is non-null and its AMCrewLabor validate flag is on; orgid needs no
 * flag.
 */
package com.ibm.tivoli.maximo.amcrew.app;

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

public class FldAMCrewLaborCraft extends FldCommonLaborCraftRate {
	/**
	 * Constructor that replaces the laborcraftrate relationship of the parent
	 * with one limited to crafts of the organization (crew-enabled crafts
	 * unless the owner is based on AMCREWWOLAB).
	 */									
	public FldAMCrewLaborCraft(MboValue mbv)
			throws psdi.util.MXException
	{
		super(mbv, true);
		Mbo mbo = getMboValue().getMbo();
		try {
			// AMCREWWOLAB owners accept any craft of the organization, while every other owner
			// also needs the craft's iscrew to match :yes.
			if(mbo.isBasedOn("amcrewwolab"))
				setRelationship("laborcraftrate", 
					"laborcode = :laborcode and orgid=:orgid and craft in (select craft from craft where orgid=:orgid)");
			else
				setRelationship("laborcraftrate", 
					"laborcode = :laborcode and orgid=:orgid and craft in (select craft from craft where orgid=:orgid and iscrew=:yes)");
		} catch (RemoteException e) {
			// If the owner type check fails, setRelationship is never called, so the relationship
			// set by the parent constructor stays in effect.
			e.printStackTrace();
		}
		// lookup key fields, mapped in the given order
		setLookupKeyMapInOrder(
			new String[] {"craft", "skilllevel", "vendor", "contractnum", "laborcode"},
			new String[] {"craft", "skilllevel", "vendor", "contractnum", "laborcode"}
		);
	}

    public MboSetRemote getList() throws MXException, RemoteException {
		// The parent's list keeps its other settings, but its where clause is replaced below by
		// the organization craft filter alone.
		MboSetRemote mboSet = super.getList();
		SqlFormat sqlf = null;
	    Mbo mbo = getMboValue().getMbo();
		if(mbo.isBasedOn("amcrewwolab"))
			sqlf = new SqlFormat("craft in (select craft from craft where orgid=:1)");
		else
			sqlf = new SqlFormat("craft in (select craft from craft where orgid=:1 and iscrew=:yes)");
		// The organization is bound from the owner's orgid, typed as LABORCRAFTRATE.ORGID.
		sqlf.setObject(1, "laborcraftrate", "orgid",getMboValue().getMbo().getString("orgid"));
		mboSet.setWhere(sqlf.format());
		// Reset makes the set run its query again under the new where clause.
		mboSet.reset();
		mboSet.getCompleteWhere();
		return mboSet;
	}
    
	// true while a value is being set from a LaborCraftRate lookup,
	// so that validate and action skip their rate checks
	private boolean valueSetFromLaborCraftRate = false;
	
	/**
	 * Sets the values from the looked-up record, noting whether it is a
	 * LaborCraftRate.
	 */
	public void setValueFromLookup(MboRemote sourceMbo)
			throws MXException, RemoteException
	{
		// The flag is raised only for the duration of the parent's copy, during which the copied
		// fields see it set.
		valueSetFromLaborCraftRate = 
			sourceMbo.isBasedOn("LaborCraftRate");
		
		// 11L = NOVALIDATION | NOACCESSCHECK | NOACTION
		super.setValueFromLookup(sourceMbo, 11L);
	    
		// Cleared straight after, so values typed later get the full checks again.
		valueSetFromLaborCraftRate = false;
	}
    
	/**
	 * Unless the owner is based on AMCREWWOLAB, checks that the craft is
	 * crew enabled and, when the value was not set from a LaborCraftRate
	 * lookup, runs the parent validation.
	 */
	public void validate() throws RemoteException, MXException
	{
		// An empty value passes with no checks at all.
		if (getMboValue().isNull())                 
		{
			return;
		}
		Mbo mbo = getMboValue().getMbo();
		// AMCREWWOLAB owners skip both the crew check and the parent validation.
		if(!mbo.isBasedOn("AMCREWWOLAB"))
		{
			MboSet craftSet =
						(MboSet) mbo.getMboSet("CRAFTENABLECREW");
			// An empty CRAFTENABLECREW set means the owner's craft is not crew enabled; the error
			// names that craft.
			if (craftSet.getMbo(0) == null)
			{
				throw new MXApplicationException("amcrew", "craftisnotcrewenabled", new String[]{mbo.getString("craft")});
			}
			if(!valueSetFromLaborCraftRate){
				super.validate();
			}
		}
    }
    
    public void action() throws MXException, RemoteException
	{
		Mbo mbo = getMboValue().getMbo();
		// Empty values and AMCREWWOLAB owners need no rate lookup.
		if(getMboValue().isNull() || mbo.isBasedOn("amcrewwolab")) return;
		
		if(!valueSetFromLaborCraftRate){
			// Each clause from getSqlForEnteredFields ends in a space, which keeps the appended
			// "and craft ..." separate from the clause before it.
			MboSet mboSet = (MboSet) mbo.getMboSet("$LABORCRAFTRATE", "LABORCRAFTRATE",
				super.getSqlForEnteredFields().format() + "and craft in (select craft from craft where iscrew=1)");
			
			// no matching crew rate: error; exactly one: copy its fields;
			// otherwise the rate is not found
	        if (mboSet != null) {
	        	if(mboSet.getMbo(0) == null)
	        	{
	    			// The flag is cleared before throwing, so no stale found state is left behind.
	    			setFoundLaborCraftRateFromLookup(false);
	    			throw new MXApplicationException("amcrew", "defaultcraftisnotcrewenabled",
							new String[]{mbo.getString("laborcode"), mbo.getString("craft")});
	    			
	        	}
	        	else if(mboSet.getMbo(0) != null && mboSet.getMbo(1) == null)
	        	{
	        		// With exactly one match, a partly typed entry is completed. For example, a
	        		// laborcode with a single crew rate fills in craft, skill level, vendor and
	        		// contract.
	        		MboRemote lookedUpRate = mboSet.getMbo(0);
	        		
	        		mbo.setValue("laborcode", lookedUpRate.getString("laborcode"), 11L);
	    			mbo.setValue("craft", lookedUpRate.getString("craft"), 11L);
	    			mbo.setValue("skilllevel", lookedUpRate.getString("skilllevel"), 11L);
	    			mbo.setValue("vendor", lookedUpRate.getString("vendor"), 11L);
	        		mbo.setValue("contractnum", lookedUpRate.getString("contractnum"), 11L);
	        		
	        		setFoundLaborCraftRateFromLookup(true);
	        	}
	        	else
	        		setFoundLaborCraftRateFromLookup(false);
	    	}
	        else
	        	setFoundLaborCraftRateFromLookup(false);
		}
	}
    
    public MboSetRemote smartFind(String column, boolean changeUserEntered)
	throws MXException, RemoteException {
		
		MboSetRemote mboSet  = super.smartFind(column, changeUserEntered);
		// The parent's where clause is dropped, so only the QBE values set below narrow the
		// search.
		mboSet.setWhere("");
		AMCrewLabor thismbo = (AMCrewLabor) getMboValue().getMbo();
		if (thismbo.isBasedOn("amcrewlabor"))
		{
			if (!thismbo.isNull("laborcode") && thismbo.getValidateLaborField())
				mboSet.setQbe("laborcode", thismbo.getString("laborcode"));
			if (!thismbo.isNull("craft") && thismbo.getValidateCraftField())
				mboSet.setQbe("craft", thismbo.getString("craft"));
			if (!thismbo.isNull("skilllevel") && thismbo.getValidateSkillLevelField())
				mboSet.setQbe("skilllevel", thismbo.getString("skilllevel"));
			if (!thismbo.isNull("vendor") && thismbo.getValidateVendorField())
				mboSet.setQbe("vendor", thismbo.getString("vendor"));
			if (!thismbo.isNull("contractnum") && thismbo.getValidateContractField())
				mboSet.setQbe("contractnum", thismbo.getString("contractnum"));
			// The organization always narrows the search when present, with no flag needed.
			if (!thismbo.isNull("orgid"))
				mboSet.setQbe("orgid", thismbo.getString("orgid"));

			// Craft validation is switched back on after each search, whatever its value was
			// before.
			thismbo.setValidateCraftField(true);		
		}
			return mboSet;			
	}
    
    public SqlFormat getSqlForEnteredFields()
	throws RemoteException, MXException
	{
		Mbo thisMbo = getMboValue().getMbo(); 
		// Owners not based on AMCREWLABOR keep the parent's filter.
		if(thisMbo.isBasedOn("amcrewlabor"))
		{
			AMCrewLabor mbo = (AMCrewLabor) thisMbo;
			// The "1=1 " start lets every later clause begin with "and".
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
			// Bindings repeat each test above, so every placeholder that was added gets a value.
			// For example, with only laborcode (flag on) and orgid set, the clause is "1=1 and
			// laborcode=:1  and orgid=:5 ", and only 1 and 5 are bound.
			SqlFormat sqf = new SqlFormat(mbo, sql);
			if (!mbo.isNull("laborcode") && mbo.getValidateLaborField())
				sqf.setObject(1, "LABORCRAFTRATE", "LABORCODE", mbo.getString("laborcode"));
			if (!mbo.isNull("craft") && mbo.getValidateCraftField())
				sqf.setObject(2, "LABORCRAFTRATE", "CRAFT", mbo.getString("craft"));
			if (!mbo.isNull("skilllevel") && mbo.getValidateSkillLevelField())
				sqf.setObject(3, "LABORCRAFTRATE", "SKILLLEVEL", mbo.getString("skilllevel"));
			if (!mbo.isNull("vendor") && mbo.getValidateVendorField())
				sqf.setObject(4, "LABORCRAFTRATE", "VENDOR", mbo.getString("vendor"));
			if (!mbo.isNull("orgid"))
				sqf.setObject(5, "LABORCRAFTRATE", "ORGID", mbo.getString("orgid"));
			if (!mbo.isNull("contractnum") && mbo.getValidateContractField())
				sqf.setObject(6, "LABORCRAFTRATE", "CONTRACTNUM", mbo.getString("contractnum"));
			
			return sqf;
		}
		else
			return super.getSqlForEnteredFields();
	}

}
