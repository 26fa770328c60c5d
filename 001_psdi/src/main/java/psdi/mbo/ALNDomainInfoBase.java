package psdi.mbo;

import java.rmi.RemoteException;
import java.util.HashSet;

import psdi.util.MXException;

/**
 * This class represents the base-level ALN domain information.
 */
public class ALNDomainInfoBase extends DomainInfoBase 
{
	static final long serialVersionUID = 1736576604883939103L;

	/**
	 * Objects that accept value conditions; "" stands for all objects.
	 */
	protected HashSet <String> objsAcceptsCondition = null;

	/**
	* Constructor
	* 
	* @param name domain name
	* @param id cacheing id
	*/
	public ALNDomainInfoBase(String name, long id) 
	{
		super(name, id);
	}

	/**
	* Initiates a Detail instance.
	* 
	* @return a Detail
	*/
	public Detail initDetailObject() 
	{
		return new Detail(this);
	}
	
	/**
	 * Registers an object that accepts value conditions; null stands for all objects.
	 */
	public void addConditionObj(String obj) 
	{
		// Created on first use, so a domain with no registrations answers false without
		// allocating.
		if (objsAcceptsCondition == null)
			objsAcceptsCondition = new HashSet <String> ();

		if (obj == null)
			objsAcceptsCondition.add("");
		else
			objsAcceptsCondition.add(obj);
	}

	/**
	 * Tells whether the given object accepts value conditions.
	 */
	public boolean hasValueCondition(String object) 
	{
		// A "" entry, stored for a null registration, makes every object match.
		if (objsAcceptsCondition == null)
			return false;
		else if (objsAcceptsCondition.contains(""))
			return true;
		else if (objsAcceptsCondition.contains(object))
			return true;
		else
			return false;
	}

	/**
	 * get the siteorg portion as a string to be added on to the domain WHERE string
	 */
	public String getSiteOrgWhere(ALNDomain domain) throws MXException, RemoteException {
		if (!this.needToConsiderSiteOrg()) 
		{
			return "";
		}
		MboValue mboValue = domain.mboValue;
		String[] siteOrg = mboValue.getMbo().getSiteOrg();
		String siteId = siteOrg[0];
		String orgId = siteOrg[1];
		Detail detail = (Detail) this.getDetail(domain.lastSignature);
		Mbo mbo = mboValue.getMbo();
		SqlFormat sqf = null;
		// Branch order is significant: later tests read detail's fields, which assumes detail is
		// non-null or the mbo is a zombie.
		if (detail == null && !mbo.isZombie()) 
		{
			sqf = new SqlFormat(mbo, "siteid is null and orgid is null");
		}
		else if (!siteId.equals("") && detail.siteId != null && !detail.siteId.equals(""))
		{
			sqf = new SqlFormat(mbo, "siteid='"	+ SqlFormat.getSQLString(siteId) + "'");
		} 
		else if (!orgId.equals("") && detail.orgId != null && !detail.orgId.equals(""))
		{
			sqf = new SqlFormat(mbo, "orgid='" + SqlFormat.getSQLString(orgId)	+ "' and siteid is null");
		}
		else if (siteId.equals("") && orgId.equals("") && mbo.isZombie()) 
		{
			// Find where clauses for site and org based on preference
			String siteFilter = SiteOrgRestriction.getSiteLookupFilter(mbo, domain);
			String orgFilter = SiteOrgRestriction.getOrgLookupFilter(mbo, domain);
			// The site filter gets its own parentheses, so an OR inside it cannot escape the AND.
			sqf = new SqlFormat(mbo, "(orgid is null or " + orgFilter + ") and (siteid is null or (" + siteFilter + "))");
		} 
		else 
		{
			sqf = new SqlFormat(mbo, "siteid is null and orgid is null");
		}

		return sqf.format();
	}
}
