/*
 * Builds outbound asset messages and named prepared queries over the asset set. checkBusinessRules
 * puts extra column values into the override map for each record before its data is read. It
 * copies the classification hierarchy path for ASSET and ASSETFEATURE, and the latest reading for
 * a meter from the owner's ACTIVEASSETMETER set. For a DOWNTIMEREPORT whose owner is new, it
 * returns 3 early. The annotated methods each narrow or sort the asset set they are given, through
 * a user where clause, an order by, or an integration context property.
 */
package psdi.iface.app.asset;

import com.ibm.tivoli.maximo.oslc.provider.PreparedQuery;

import java.rmi.RemoteException;
import java.util.Map;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicSetOut;
import psdi.iface.mos.MosDetailInfo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

public class MoutAssetProcess extends MicSetOut {
	/**
	 * @throws MXException
	 * @throws RemoteException
	 */
	public MoutAssetProcess() throws MXException,RemoteException {
	}

	/**
	 * Called for each process table within the map file before
	 * getting data from the MBO.
	 */
	public int checkBusinessRules(MboRemote mbo, MosDetailInfo mosDetInfo, Map<String, Object> ovrdColValueMap) throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering checkBusinessRules ");
		// Initial HIERARCHYPATH attribute if the CLASSSTRUCTUREID is not null
		if (mbo.getName().equalsIgnoreCase("ASSET") || mbo.getName().equalsIgnoreCase("ASSETFEATURE")) {
			if (!mbo.isNull("CLASSSTRUCTUREID")) {
				// The value is read through the CLASSSTRUCTURE relationship, so it is the path of
				// the asset's current classification.
				ovrdColValueMap.put("HIERARCHYPATH", mbo.getString("CLASSSTRUCTURE.HIERARCHYPATH"));
			}
		}
		// Initial NEWREADING and NEWREADINGDATE attribute for ASSETMETER
		if (mbo.getName().equalsIgnoreCase("ASSETMETER")) {
			MboSetRemote amset = mbo.getOwner().getMboSet("ACTIVEASSETMETER");
			MboRemote aMbo = null;
			int j = 0;
			// The loop ends when getMbo returns null past the end of the set. Only the first meter
			// with the same name is used, and if no name matches, no reading is added to the map.
			while((aMbo = amset.getMbo(j++))!=null){
				if(mbo.getString("metername").equals(aMbo.getString("metername"))){
					ovrdColValueMap.put("NEWREADING", aMbo.getString("NEWREADING"));
					ovrdColValueMap.put("NEWREADINGDATE", aMbo.getDate("NEWREADINGDATE"));
					break;
				}
			}
		}
		// Skip DOWNTIMEREPORT whose parent object is new
		if (mbo.getName().equalsIgnoreCase("DOWNTIMEREPORT") && mbo.getOwner().isNew()) {
			// This returns before the leaving debug line and without calling the superclass.
			return 3;
		}
		INTEGRATIONLOGGER.debug("Leaving checkBusinessRules ");
		return super.checkBusinessRules(mbo, mosDetInfo,ovrdColValueMap);
	}
	
	@PreparedQuery("http://maximo.nextgen.asset#publicAssets")
	public void publicAssets(MboSet assetSet)throws MXException, RemoteException{
		// Leaves out every asset whose assetnum appears in assetusercust.
		String whereusercust = "assetnum not in (select assetnum from assetusercust)";
		assetSet.setUserWhere(whereusercust);
		return;
	}
	
	@PreparedQuery("http://maximo.nextgen.asset#toptencostly")
	public void topTenCostliestAssets(MboSet assetSet)throws MXException, RemoteException{
		assetSet.setOrderBy("purchaseprice desc"); 
		// The limit of 10 is set only when an integration context is current; without one, the set
		// is only sorted.
		if(IntegrationContext.getCurrentContext() != null)
			IntegrationContext.getCurrentContext().setIntegerProperty("mbosetlimitcount", 10);
		return;
	}
	
	@PreparedQuery("http://maximo.nextgen.locasset#assetlookup")
	public void lookupAsset(MboSet assetSet, String siteid)throws MXException, RemoteException{
		// An asset qualifies if its location is null, or its itemnum is null, or it has an itemnum
		// and sits in a location at the site whose type is not STOREROOM, COURIER or LABOR. In
		// every case the asset's siteid must also match.
		String whereusercust = "(((location is null) or (location in (select location from locations where type in "
				+ "(select value from synonymdomain where domainid='LOCTYPE' and maxvalue not in "
				+ "('STOREROOM','COURIER','LABOR')) and siteid =:1) and itemnum is not null ) OR itemnum is null)"
				+ " and siteid =:1)";
		SqlFormat sqf = new SqlFormat(whereusercust);
		// Both :1 markers take the same value, upper-cased, so "bedford" is bound as "BEDFORD".
		sqf.setObject(1, "asset", "siteid", siteid.toUpperCase());
		assetSet.setUserWhere(sqf.format());
		return;
	}
	
	@PreparedQuery("http://maximo.nextgen.asset#assetlist")
	public void assetList(MboSet assetSet)throws MXException, RemoteException{
		// Keeps assets with no type, or with a type that maps to one of the four listed internal
		// values.
		String whereusercust = "((ASSETTYPE IS NULL) OR ASSETTYPE IN (select value from synonymdomain "
				+ "where domainid='ASSETTYPE' and maxvalue in ('FACILITIES','FLEET','IT','PRODUCTION')))";
		assetSet.setUserWhere(whereusercust);
		return;
	}
}
