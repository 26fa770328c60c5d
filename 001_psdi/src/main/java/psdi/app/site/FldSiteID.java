package psdi.app.site;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * A site id field: the value must be a site (SITE); subclasses narrow the list with
 * setListCriteria.
 */
public class FldSiteID extends MAXTableDomain
{
	public FldSiteID(MboValue mbv) throws MXException
	{
		super(mbv);
		setRelationship("SITE", "siteid = :" + getMboValue().getName());
	}
}
