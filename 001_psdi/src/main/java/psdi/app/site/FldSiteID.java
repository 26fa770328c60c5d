package psdi.app.site;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * A site id field: the value must be a site (SITE); subclasses narrow the list with
 * setListCriteria. A record's SITEID brings its organization (ORGID) with it.
 */
public class FldSiteID extends MAXTableDomain
{
	public FldSiteID(MboValue mbv) throws MXException
	{
		super(mbv);
		// Binds the attribute's own name, so subclasses can serve other site attributes.
		setRelationship("SITE", "siteid = :" + getMboValue().getName());
	}

	public void action() throws MXException, RemoteException
	{
		Mbo mbo = getMboValue().getMbo();
		// Only an attribute named SITEID sets ORGID, and only when the object has ORGID. Emptying
		// SITEID leaves ORGID as it is.
		if (getMboValue().getName().equals("SITEID") && !getMboValue().isNull()
			&& mbo.getMboSetInfo().getMboValueInfo("ORGID") != null)
			mbo.setValue("ORGID", mbo.getMboServer().getMaximoDD().getOrgId(getMboValue().getString()), NOACCESSCHECK);
	}
}
