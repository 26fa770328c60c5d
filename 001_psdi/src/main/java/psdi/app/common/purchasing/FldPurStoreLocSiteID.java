/*
 * Drives the store location site on a PR or PO header. The site list offers active sites whose
 * organization shares an item set with the header's organization. Once lines exist on a saved
 * record, the field is locked. Any change clears the store location and resets the currency code
 * to the base currency of the site's organization, or of the header's own organization when the
 * site is cleared.
 */
package psdi.app.common.purchasing;

import java.rmi.RemoteException;

import psdi.app.currency.CurrencyServiceRemote;
import psdi.app.po.PORemote;
import psdi.app.pr.PRRemote;
import psdi.app.site.FldSiteID;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

public class FldPurStoreLocSiteID extends FldSiteID
{

	public FldPurStoreLocSiteID(MboValue mbv) throws MXException
	{
		super(mbv);
		setListCriteria("active = :yes and orgid in (select a.orgid from organization a, organization b where a.itemsetid = b.itemsetid and b.orgid = :orgid)");		
	}
	
	public void init() throws MXException, RemoteException
	{
		MboRemote pornmbo = getMboValue().getMbo();
		// New records skip the lock check, so the site stays editable until the record is saved.
		if (pornmbo.toBeAdded())
		{
			return;
		}
		MboSetRemote prset = null;
		if (pornmbo instanceof PRRemote)
			prset = pornmbo.getMboSet("PRLINE");
		else if (pornmbo instanceof PORemote)
			prset = pornmbo.getMboSet("POLINE");
		
		if (!prset.notExist())
			pornmbo.setFieldFlag("storelocsiteid", READONLY, true);
	}
	
	public void action() throws MXException, RemoteException
	{
		MboRemote pornmbo = getMboValue().getMbo();	
		// The store location belonged to the old site, so it is cleared before anything else.
		pornmbo.setValueNull("storeloc", NOACCESSCHECK);
		if (getMboValue().isNull())
		{
			CurrencyServiceRemote currService = (CurrencyServiceRemote)MXServer.getMXServer().lookup("CURRENCY");
			pornmbo.setValue("currencycode", currService.getBaseCurrency1(pornmbo.getString("orgid"), pornmbo.getUserInfo()), 11L);
			return;
		}	
		
		// Finds the organization that owns the chosen site, which supplies the currency.
		SqlFormat sqf = new SqlFormat(pornmbo, "orgid = (select orgid from site where siteid = :storelocsiteid)");
		MboRemote org = pornmbo.getMboSet("$getorg", "ORGANIZATION", sqf.format()).getMbo(0);
		pornmbo.setValue("currencycode", org.getString("basecurrency1"), 11L);
	}
}
