package psdi.mbo;

import java.rmi.RemoteException;
import java.util.HashSet;

import psdi.util.MXException;

/**
* This class represents the local ALN domain information.
*/
public class ALNDomainInfo extends NewDomainInfo 
{
	static final long serialVersionUID = 1736576604883939103L;

	protected HashSet <String> objsAcceptsCondition = null;
	
	/**
	* Constructor
	* 
	* @param id cacheing id
	*/
	ALNDomainInfo(long id) 
	{
		super(id);
	}
	
	/**
	* Constructor
	* 
	* @param name domain name
	*/
	public ALNDomainInfo(String name)
	{
		super(name);
	}

	/**
	* Gets a ALNDomain instance containing the captioned attribute (mbo + mbovalue) 
	*  and this domain info.
	* 
	* @return a MboValueListener
	*/
	public MboValueListener getDomainObject(MboValue mbv) 
	{
		ALNDomain dom = new ALNDomain(mbv);
		// The domain is told if this object, or every object, accepts value conditions.
		dom.setDomainId(getName(), hasValueCondition(mbv.getMbo().getName()));
		return dom;
	}
	
	public String toString() 
	{
		return "Value Domain : " + getName() + "\n";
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

	ALNDomainInfoBase getReference() 
	{
		return (ALNDomainInfoBase) super.getReference();
	}

	public void addConditionObj(String obj) 
	{
		// When a cached base exists, conditions are stored there, so all infos sharing that base
		// see them.
		if (cachedObjectPointer != null)
			getReference().addConditionObj(obj);
		else
		{
			if (objsAcceptsCondition == null)
				objsAcceptsCondition = new HashSet<String> ();

			// A null object is stored as "", which later matches every object.
			if (obj == null)
				objsAcceptsCondition.add("");
			else
				objsAcceptsCondition.add(obj);
		}
	}

	public boolean hasValueCondition(String object) 
	{
		if (cachedObjectPointer != null)
			return getReference().hasValueCondition(object);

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
		// if the domain is cached then pass the call on to the cached domain
		if (this.cachedObjectPointer != null) 
		{
			return this.getReference().getSiteOrgWhere(domain);
		}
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
		// The order of tests matters: the later branches dereference detail, and they are reached
		// only when detail is non-null or the mbo is a zombie.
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
			sqf = new SqlFormat(mbo, "(orgid is null or " + orgFilter + ") and (siteid is null or (" + siteFilter + "))");
		} 
		else 
		{
			// Otherwise only values that belong to neither site nor org are allowed.
			sqf = new SqlFormat(mbo, "siteid is null and orgid is null");
		}

		return sqf.format();
	}
}
