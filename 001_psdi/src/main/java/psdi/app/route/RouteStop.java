/*
 * Business object for one stop on a route. The route owner comes from RouteStopSet's routeOwner,
 * and add uses it to fill the id, route and asset site of a new stop. init sets the read-only
 * state of fields from the owner's ROUTESTOPSBECOME value, the stop's job plan and whether its
 * asset is linear; it also preserves descriptions. Asset and location are kept mutually exclusive,
 * and their descriptions are copied by setAssetDescription. Exceptions inside init are swallowed
 * and logged only at debug level.
 */
package psdi.app.route;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class RouteStop extends Mbo implements RouteStopRemote
{
  public RouteStop( MboSet ms ) throws MXException, java.rmi.RemoteException
  {
    super(ms);
  }

  public void init() throws MXException
  {
  	super.init();

  	// READONLY marks the key and the parent route as read only once the stop is loaded.
  	this.setFieldFlag("routestopid", READONLY, true);
	this.setFieldFlag("route", READONLY, true);
  	
  	try
 	{
		MboRemote route = this.getOwner();
  		if (route instanceof Route) 
  		{
			String routestopsbecome = getTranslator().
				toInternalString("ROUTESTOPSBECOME", route.getString("routestopsbecome"));
  			if (routestopsbecome.equals("CHILD")) 
  			{
				// A set jpnum takes priority and locks inspformnum; jpnum itself is locked only
				// when it is null and inspformnum is set.
				if (!getMboValue("jpnum").isNull())
				{
					setFieldFlag("inspformnum", READONLY, true);
				}
				else if (!getMboValue("inspformnum").isNull())
				{
					setFieldFlag("jpnum", READONLY, true);
				}
  			}
  		}

		// JPINCLUDECLASSLESS becomes true only when its attribute has no default.
		if (this.getMboValue("JPINCLUDECLASSLESS").getDefault() == null)
		{
			this.setValue("JPINCLUDECLASSLESS", true, NOACCESSCHECK);
		}
		
		// make sure we preserve the value of assetdescription
  		// only to be done when mbo is not to be added.
		// Duplicating a route sets all descriptions later
		if (!toBeAdded())
		{
			// Skipped while the route is being duplicated; getRouteOwner throws if the set has no
			// route owner, which ends init through the catch below.
			if (!((Route)getRouteOwner()).getIsDuplicate())
			{
				setAssetDescription();
			}
  		
			// Lock the asset descriptions and the form name
			String[] readOnly = {"assetdescription", "assetdescription_longdescription", "inspformname" };
			this.setFieldFlag( readOnly, READONLY, true );
		}
  		
		// Linear measure fields stay locked unless the stop has an asset that is linear.
		if(isNull("assetnum") || !getBoolean("asset.islinear"))
  		{
  			setLinearAssetFieldsReadOnly(true);
  		}

  		// E.g. no jpnum on a linear asset gives read only. A dynamic plan with APPLYNONDYNAMICCALC
  		// set on a linear asset gives editable. A non-linear asset always gives editable.
  		boolean totalunitreadonly = isNull("jpnum") || (getBoolean("jobplan.dynamic")
		 && !getBoolean("jobplan.APPLYNONDYNAMICCALC")) || !getBoolean("jobplan.dynamic");
  		boolean islinear = (!isNull("assetnum")) && getBoolean("asset.islinear");
  		totalunitreadonly  = totalunitreadonly && islinear;
  		getMboValue("TOTALWORKUNITS").setFlag(READONLY,totalunitreadonly);
  		
	}
  	catch (Exception ignore)
  	{
		MXLogger myLogger = MXLoggerFactory.getLogger("maximo.application.ROUTES");
		if (myLogger.isDebugEnabled()) { myLogger.debug(ignore.getMessage()); }
  	}
  }

  MboRemote getRouteOwner() throws MXException, RemoteException
  {
	  // routeOwner is held on the set, so every stop in a set shares one route.
	  MboRemote routeOwner = ((RouteStopSet)getThisMboSet()).routeOwner;
	  if (routeOwner == null)
	  {
		  throw new MXApplicationException("route", "needRouteOwner");
	  }
	  return routeOwner;
  }
  
  public void add() throws MXException, RemoteException
  {
	  // Fetched first so add fails with needRouteOwner before any value is set.
	  MboRemote routeOwner = getRouteOwner();

	  setValue("routestopid", getRouteStopId(), 11L);	  
	  setValue("route", routeOwner.getString("route"), 11L);	  
	  setValue("assetlocsiteid", getString("siteid"), 11L);	  
	  
	  // New stops start with the linear fields locked until a linear asset is chosen.
	  setLinearAssetFieldsReadOnly(true);
  }

  public void appValidate() throws MXException, RemoteException
  {
	super.appValidate();
	if (isNull("assetnum") && isNull("location")) {
	  throw new MXApplicationException("route","selectassetlocation");
	}
  
	// A linear asset with a feature or feature label needs at least one row in the ASSETFEATURE
	// relationship.
	if (!isNull("assetnum") && getBoolean("asset.islinear") && (!isNull("feature") || !isNull("featurelabel"))) {
	  MboSetRemote assetFeatureSet = getMboSet("ASSETFEATURE");
	  if (assetFeatureSet.getMbo(0) == null) {
		throw new MXApplicationException("route","notavalidassetfeature");
	  }
  	}
	
	return;
  }

  public void validateAssetLoc(boolean newAssetNum, boolean newLocation) throws MXException, RemoteException
  {
	  //skipped when duplicating a route
    if(!((Route)getRouteOwner()).getIsDuplicate())
    {
  	    
		String assetnum = getString("assetnum");
	  	String location = getString("location");
	  	
	  	if(newAssetNum && assetnum == ""){ setValueNull("assetnum", 11L); newAssetNum = false; }
	  	if(newLocation && location == ""){ setValueNull("location", 11L); newLocation = false; }
	  	
	  	// Choosing a new asset clears the location and a new location clears the asset, so at most
	  	// one of them is kept.
	  	if(newAssetNum) setValueNull("location", 11L);
	  	if(newLocation) setValueNull("assetnum", 11L);
	  	// With neither asset nor location, the asset site and org are cleared too.
	  	if(assetnum == "" && location == "") 
	  	{ 
	  		setValueNull("assetlocsiteid", 11L);
	  		setValueNull("assetlocorgid", 11L);
	  	}
	  	
	  	setAssetDescription();
      }
  }


  public int getRouteStopId() throws MXException, RemoteException
  {
	RouteStopSet rtStopSet = (RouteStopSet) this.getThisMboSet();
    // Ids come from the owning set, so they are allocated in the order stops are added to it.
    return rtStopSet.getNextRouteStopId();
  }

  
  protected boolean skipCopyField(MboValueInfo mvi) throws RemoteException,
		MXException
  {
	   //skip copying the route field
		if(mvi.getName().equalsIgnoreCase("route")) return true;
		else return false;
  }
  // Copies the description and long description of the stop's asset,
  // or of its location when there is no asset, into the asset description fields
  private void setAssetDescription() throws MXException, RemoteException
  {
	  MboSetRemote assetSet = null;
	  MboRemote assetMbo = null;
	  // Check for bulletin board so that generating work flag can be accounted
	  // for during batch processing
	  boolean isWoGen = MXServer.getBulletinBoard().isPosted("PM.GeneratingWork");
	  
	  // Set descriptions only when there is an interactive user
	  // or work is being generated
	  if (this.getUserInfo().isInteractive() || isWoGen)
	  {
		try
		{
			// The asset takes priority over the location; both lookups use assetlocsiteid, not the
			// stop's siteid.
			if (!isNull("assetnum"))
			{
				SqlFormat sqf = new SqlFormat( this.getUserInfo(), "assetnum = :1 and siteid = :2" );
				sqf.setObject(1, "asset", "assetnum", getString("assetnum"));
				sqf.setObject(2, "asset", "siteid", getString("assetlocsiteid"));
				
				assetSet = this.getMboSet( "$getasset1", "asset", sqf.format() );
			}
			else if (!isNull("location"))
			{
				SqlFormat sqf = new SqlFormat( this.getUserInfo(), "location = :1 and siteid = :2" );
				sqf.setObject(1, "locations", "location", getString("location"));
				sqf.setObject(2, "locations", "siteid", getString("assetlocsiteid"));

				assetSet = this.getMboSet( "$getasset2", "locations", sqf.format() );
			}
				
			if (assetSet != null && !assetSet.isEmpty())	
					assetMbo = assetSet.getMbo(0);
				
			// If no asset or location is found, clear the descriptions
			if (assetMbo != null)
				{
				this.setValue("assetdescription", assetMbo.getString("description"), 11L);
				this.setValue("assetdescription_longdescription", assetMbo.getString("description_longdescription"), 11L);
				}
			else // no asset or location unset descriptions
				{	
			    this.setValueNull("assetdescription", 11L);
			    this.setValueNull("assetdescription_longdescription", 11L);
				}
		}
		finally
		{
		    // Runs even when a lookup throws, so the temporary set is always cleaned up once it
		    // exists.
		    if(assetSet != null)
		    {
		        /* cleanup the rs */
		    	assetSet.cleanup(); 
		    	assetSet = null;
		    }
		}
	  }
  }
  
  public void undelete() throws MXException, RemoteException
  {
	  	MboRemote route = getOwner();
		String routestopsbecome = getTranslator().
			toInternalString("ROUTESTOPSBECOME", route.getString("routestopsbecome"));
			
		if (!routestopsbecome.equals("MULTI"))
		{
	    	// For routes other than MULTI, a stop whose asset site is set and differs from the
	    	// route's site cannot be undeleted; an empty asset site passes.
	    	if (!getString("assetlocsiteid").equals("") &&
	      		!getString("assetlocsiteid").equals(route.getString("siteid")))
	    	{
	    		throw new MXApplicationException("route","cantundeletestop");
	    	}
		}

	super.undelete();
  }
  /**
   * Shared by setLinearAssetFieldsReadOnly and clearLinearAssetFields, so adding a name here
   * affects both locking and clearing.
   */
  private static final String[] linearAssetFields = {
		  "ASSETFEATUREID",  
		  "FEATURE", "FEATURELABEL", "STARTBASEMEASURE", "ENDBASEMEASURE", "BASEMEASUREUNITID",
		  "STARTMEASURE", "STARTMEASUREUNITID", "STARTASSETFEATUREID", "STARTFEATURELABEL", 
		  "STARTOFFSET", "STARTOFFSETUNITID","STARTYOFFSET","STARTYOFFSETREF",
		  "STARTZOFFSET","STARTZOFFSETREF",
		  "ENDMEASURE", "ENDMEASUREUNITID", "ENDASSETFEATUREID", "ENDFEATURELABEL", 
		  "ENDOFFSET", "ENDOFFSETUNITID","ENDYOFFSET","ENDYOFFSETREF","ENDZOFFSET","ENDZOFFSETREF"};

  public void setLinearAssetFieldsReadOnly(boolean readonlystate) throws MXException, RemoteException
  {
	  setFieldFlag( linearAssetFields, READONLY, readonlystate );
	  
  }
  
  public void clearLinearAssetFields() throws MXException, RemoteException
  {
	  for(int ii=0;ii<linearAssetFields.length;ii++)
	  {
		   setValueNull( linearAssetFields[ii], 11L );
	  }
	  
  }  

  /**
   * Linear measure and offset fields set from a lookup are not treated as user changes.
   */
  public boolean isChangeByUserWhenSetFromLookup(String lookupAttrName,String attributeName)
  {
	  // Case-insensitive, e.g. "startmeasure" returns false while "FEATURE" returns true.
	  return 
		  !attributeName.equalsIgnoreCase("STARTBASEMEASURE") &&
		  !attributeName.equalsIgnoreCase("ENDBASEMEASURE") &&
		  !attributeName.equalsIgnoreCase("BASEMEASUREUNITID") &&
		  !attributeName.equalsIgnoreCase("STARTMEASURE") &&
		  !attributeName.equalsIgnoreCase("ENDMEASURE") &&
		  !attributeName.equalsIgnoreCase("STARTOFFSET") &&
		  !attributeName.equalsIgnoreCase("ENDOFFSET") &&
		  !attributeName.equalsIgnoreCase("STARTMEASUREUNITID") &&
		  !attributeName.equalsIgnoreCase("ENDMEASUREUNITID");
  }
  
  public void clearFormName() throws MXException, RemoteException 
  {
	setValueNull("inspformname", 11L);
  }
}
