/*
 * Outbound processing for operating locations and their meters, built on the MicSetOut hooks. For
 * a LOCATIONS record, checkBusinessRules first restores some specification rows, then returns 2
 * for a type that does not translate, or, outside API calls, for a type other than OPERATING,
 * HOLDING, SALVAGE, VENDOR or REPAIR. Records that pass get HIERARCHYPATH and, when the
 * integration context carries a "lochier" property, a "json" entry built by createJSON and
 * processDesc. For LOCATIONMETER the latest reading of the matching active meter is copied. The
 * outcome then comes from the superclass check, with the extra values passed through
 * ovrdColValueMap.
 */
package psdi.iface.app.location;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.provider.LocalURIGenerator;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.app.assetcatalog.SpecificationMbo;
import psdi.app.location.LocHierarchyCache;
import psdi.app.location.LocationCache;
import psdi.app.location.LocationInfo;
import psdi.app.location.LocationSetRemote;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicSetOut;
import psdi.iface.mos.MosDetailInfo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Processing for the location (Operating) MIC Outbound process.
 */
public class MoutOperLocProcess extends MicSetOut {

  /**
   * @throws MXException
   * @throws RemoteException
   */
  public MoutOperLocProcess() throws MXException, RemoteException {
  }
  
  /**
   * Always returns null; its only effect is marking a LOCATIONS set as non-storeroom.
   */
  public MboRemote createNewMbo(MboSetRemote setMbo)
  throws RemoteException,MXException
  {
		if (setMbo.getName().equals("LOCATIONS")) {
			((LocationSetRemote)setMbo).setNonStoreroom();			
		}
	  return null;
 }
  
  /** 
   * Business rules for outbound location and locationmeter
   */
  @Override
  public int checkBusinessRules (MboRemote mbo, MosDetailInfo mosDetInfo, Map<String, Object> ovrdColValueMap) throws MXException, RemoteException
  {
    INTEGRATIONLOGGER.debug("Entering checkBusinessRules ");
    if (mbo.getName().equalsIgnoreCase("LOCATIONS"))
    {
    	// Runs before the type check, so specification rows are adjusted even for a record that
    	// then returns 2.
    	handleLocationSpec(mbo);
		// The external TYPE value is mapped to its internal LOCTYPE value before it is compared.
		String locType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("LOCTYPE", 
				mbo.getString("TYPE"));
		// A type with no translation returns 2 for API and non-API calls alike.
		if (locType == null) {
			return 2;
		} else if (!isApiCall() && !locType.equals("OPERATING") && !locType.equals("HOLDING") 
            																&& !locType.equals("SALVAGE")
            																&& !locType.equals("VENDOR")
            																&& !locType.equals("REPAIR")) {
			// API calls skip this list and accept any translated type.
			return 2;
		}
		if (!mbo.isNull("CLASSSTRUCTUREID")) {
			// The class hierarchy path is read through the CLASSSTRUCTURE relationship only when a
			// class is set.
			ovrdColValueMap.put("HIERARCHYPATH", mbo.getString("CLASSSTRUCTURE.HIERARCHYPATH"));
	    }
        // Without a current context or a "lochier" property no "json" entry is added.
        if (IntegrationContext.getCurrentContext() != null 
        	&& (IntegrationContext.getCurrentContext().getStringProperty("lochier") != null))
        {
        	createJSON(mbo, ovrdColValueMap);
        }
    }
    if (mbo.getName().equalsIgnoreCase("LOCATIONMETER"))
    {
      // Active meters come from the location that owns this meter row.
      MboSetRemote activeMeterSet=mbo.getOwner().getMboSet("ACTIVELOCATIONMETER");
      MboRemote activeMeter=null;
      int j=0;
      // Walks the set until getMbo returns null; the first meter with the same name wins, and with
      // no match no reading is overridden.
      while((activeMeter=activeMeterSet.getMbo(j)) != null)
      {
         if(mbo.getString("metername").equals(activeMeter.getString("metername")))
         {
             ovrdColValueMap.put("NEWREADING", activeMeter.getString("NEWREADING"));
             ovrdColValueMap.put("NEWREADINGDATE", activeMeter.getDate("NEWREADINGDATE"));
             break;
         }
         j++;
      }
    }
    INTEGRATIONLOGGER.debug("Leaving checkBusinessRules ");
    // The superclass result is returned, so the override map feeds into its processing.
    return super.checkBusinessRules(mbo, mosDetInfo, ovrdColValueMap);
  }
  
  protected void createJSON (MboRemote mbo, Map<String, Object> ovrdColValueMap) throws RemoteException, MXException
  {
	  String location = mbo.getString("location");
	  String siteid = mbo.getString("siteid");
	  // Systems in which this location appears in the hierarchy, for its site.
	  Set<String> sysSet = LocHierarchyCache.getInstance().getSystemsForLocSite(siteid, location);
	  JSONArray jsonArray = new JSONArray();
	  Map<String, Object> jsonMap = new HashMap<String, Object>();
	  jsonMap.put("associatedsystems", jsonArray);
	  // The map and array are stored before they are filled, so later additions show up by
	  // reference and "json" always holds "associatedsystems", which stays empty when no system is
	  // found.
	  ovrdColValueMap.put("json", jsonMap);
	  if (sysSet != null && sysSet.size() > 0){
		  for (String systemid : sysSet)
		  {
			  JSONObject jo = new JSONObject();
			  jsonArray.add(jo);
			  jo.put("systemid", systemid);
			  // Each system gets its own entry with that system's hierarchy paths and whether the
			  // location has children there.
			  LocationInfo locInfo = LocHierarchyCache.getInstance().getLocationHierarchyPathInfo(siteid, systemid, location);
			  jo.put("hpath", locInfo.gethPaths());
			  jo.put("children", locInfo.hasChildren()); // whether the location has children in this system
			  JSONObject mapDesc = processDesc (mbo, locInfo.gethPaths());
			  JSONObject mapDesc1 = (JSONObject) jsonMap.get("locationdesc");
			  if (mapDesc != null){
				  if (mapDesc1 != null)
				  {
					  // Entries gathered for earlier systems are copied over the new ones, so for
					  // a location repeated across systems the first system's entry is kept; e.g.
					  // system A giving L1, L2 and system B giving L2, L3 ends with L1, L2 from A,
					  // and L3.
					  mapDesc.putAll(mapDesc1);
				  }
				  jsonMap.put("locationdesc", mapDesc);
			  }
		  }
	  }
  }
  
  protected JSONObject processDesc (MboRemote mbo, List<List<String>> paths) throws RemoteException, MXException
  {
	  JSONObject jo =  new JSONObject();
	  // With no paths an empty object is returned.
	  if (paths.size() > 0){
		  for (List<String> path : paths)
		  {
			  for (String loc : path)
			  {
		          // Each location on every path gets its description from the site's location
		          // cache, keyed by location name, so a location on several paths is written again
		          // with the same content.
		          String desc = LocationCache.getInstance().getDescForLocSite(mbo.getString("siteid"), loc, mbo.getUserInfo());
		          Map<String, Object> keyValueMap = new HashMap<String, Object>();
		          keyValueMap.put("siteid", mbo.getString("siteid"));
		          keyValueMap.put("location", loc);
		          LocalURIGenerator lug = new LocalURIGenerator();
		          // The link is built from the site and location key values for the current MOS
		          // name.
		          String uri = lug.getURI(keyValueMap, getMosName());
				  JSONObject joC =  new JSONObject();
		          joC.put("href", uri);
		          joC.put("desc", desc);
		          jo.put(loc, joC);
			  }
		  }
	  }
	  return jo;
  }
  
  public void handleLocationSpec(MboRemote mbo)
  throws MXException, RemoteException
  {
  	// Walks every specification row of the location by index until getMbo returns null.
  	MboSetRemote newLocSpecSet = mbo.getMboSet("LOCATIONSSPECCLASS");
	  SpecificationMbo specMbo = null;
	  int index =0;
	  while((specMbo = (SpecificationMbo)newLocSpecSet.getMbo(index))!=null)
	  {
	  	// Only new rows already marked for deletion that have oldSpecMarkedUnDeleted set are
	  	// undeleted and made read-only.
	  	if(specMbo.toBeDeleted() && specMbo.isNew() && specMbo.oldSpecMarkedUnDeleted != null)
	  	{
	  		specMbo.undelete();
	  		specMbo.setFlag(MboConstants.READONLY, true);
	  	}
	  	index++;
	  }
  }
  
  /**
   * True only when a current integration context exists and reports an API call.
   */
  private boolean isApiCall()
  {
    return ((IntegrationContext.getCurrentContext() != null) &&
      IntegrationContext.getCurrentContext().isAPICall());    
  }
}
