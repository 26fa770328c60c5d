package com.ibm.tivoli.maximo.amcrew.app;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A labor assigned to a crew position (object AMCREWLABOR) from its effective date to its end
 * date (none: open-ended). The validate flags choose which entered fields narrow the labor
 * craft rate lookups and checks.
 */
public class AMCrewLabor extends Mbo
{
	/**
	 * All false by default, so a new row narrows nothing until a flag is set.
	 */
	private boolean validateLaborField = false;
	private boolean validateSkillLevelField = false;
	private boolean validateCraftField = false;
	private boolean validateVendorField = false;
	private boolean validateContractField = false;

	public AMCrewLabor(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Sets the crew and organization from the owning crew.
	 */
	public void add() throws MXException, RemoteException
	{
		MboRemote crew = getOwner();
		// Under any other owner, amcrew and orgid are left unset.
		if (crew != null && crew.isBasedOn("AMCREW"))
		{
			setValue("amcrew", crew.getString("amcrew"), 11L);
			setValue("orgid", crew.getString("orgid"), 11L);
		}
	}

	/**
	 * The hours of the period from the later of the shift start and the given date to the shift
	 * end during which this labor is assigned.
	 */
	public double findAvailableTime(Date shiftStart, Date shiftEnd, Date from) throws MXException, RemoteException
	{
		// Example: shift 08:00–16:00, from 10:00, labor end date 14:00 gives 4.0 hours. A null
		// effective or end date sets no limit.
		long start = Math.max(shiftStart.getTime(), from.getTime());
		long end = shiftEnd.getTime();
		Date effective = getDate("effectivedate");
		Date enddate = getDate("enddate");
		if (effective != null)
			start = Math.max(start, effective.getTime());
		if (enddate != null)
			end = Math.min(end, enddate.getTime());
		// No overlap gives 0, never a negative value. Milliseconds divided by 3,600,000 give
		// hours.
		return end <= start ? 0 : (end - start) / 3600000.0;
	}

	public void setValidateLaborField(boolean val)
	{
		validateLaborField = val;
	}

	public boolean getValidateLaborField()
	{
		return validateLaborField;
	}

	public void setValidateCraftField(boolean val)
	{
		validateCraftField = val;
	}

	public boolean getValidateCraftField()
	{
		return validateCraftField;
	}

	public void setValidateSkillLevelField(boolean val)
	{
		validateSkillLevelField = val;
	}

	public boolean getValidateSkillLevelField()
	{
		return validateSkillLevelField;
	}

	public void setValidateVendorField(boolean val)
	{
		validateVendorField = val;
	}

	public boolean getValidateVendorField()
	{
		return validateVendorField;
	}

	public void setValidateContractField(boolean val)
	{
		validateContractField = val;
	}

	public boolean getValidateContractField()
	{
		return validateContractField;
	}
}
