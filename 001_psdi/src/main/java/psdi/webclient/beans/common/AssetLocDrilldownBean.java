package psdi.webclient.beans.common;

import java.rmi.RemoteException;
import java.util.Hashtable;

import psdi.app.asset.AssetRemote;
import psdi.app.asset.AssetService;
import psdi.app.asset.AssetServiceRemote;
import psdi.app.asset.AssetSetRemote;
import psdi.app.common.virtual.DrillDownSetRemote;
import psdi.app.location.LocationRemote;
import psdi.mbo.HierarchicalMboSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.BitFlag;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.QbeBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * Data bean behind the asset/location drilldown dialog. It reads the launching control's
 * properties on open, and on OK pushes the selected location, asset, system or site back to the
 * launching bean or the results list, as chosen by the drilldown flags.
 */
public class AssetLocDrilldownBean extends DataBean {
   /**
    * Bit values tested through getflag/setflag/clearflag. They combine, and
    * DRILLDOWN_DIALOG_RETURN_ALL (0x0F) is the OR of the four single flags (0x01|0x02|0x04|0x08).
    */
   public static final int DRILLDOWN_DIALOG_RETURN_NOTHING  = 0x00;
   public static final int DRILLDOWN_DIALOG_RETURN_LOCATION = 0x01;
   public static final int DRILLDOWN_DIALOG_RETURN_ASSET    = 0x02;
   public static final int DRILLDOWN_DIALOG_RETURN_SYSTEM   = 0x04;
   public static final int DRILLDOWN_DIALOG_RETURN_SITE     = 0x08;
   public static final int DRILLDOWN_DIALOG_RETURN_ALL      = 0x0F;
   
   private String srcControlId = null;
   private ControlInstance sourceControl = null;
   private String srcDataAttribute = "location";
   private BitFlag drilldownFlags = new BitFlag(0L);
   public DrilldownTreeBean locationsBean = null;
   public DrilldownTreeBean assetBean = null;
   /**
    * Mode passed to the drilldown set. 2 = query (QBE), 3 = default value, 4 = list tab with a
    * results set, 1 = everything else. execute branches on 2 and 3 only, and every other value
    * takes the plain setValue path.
    */
   public int pageType = 1; //the default state >> no destination (for multiple tabs, need some new state. For now, pick any)
   public String whichTabToStart = "";

   public AssetLocDrilldownBean()   {
      super();
   }
   
   @Override
   protected void initialize() throws MXException, RemoteException
   {
      super.initialize();
      
      final String lookuptypeDefault = "locations";
      String inputmode = "";
      String lookuptype = lookuptypeDefault;
      
      boolean openedWithNoDataAttribute = false;
      // The control that raised the current event is the dialog's source, and its datasrc,
      // dataattribute, lookup and inputmode properties drive everything below.
      sourceControl = clientSession.getCurrentEvent().getSourceControlInstance();
      // This dereference runs before the null check below, so a null source control fails here.
      srcControlId = sourceControl.getId(); //use to tell if this is the same popup!
      
      if (sourceControl != null) { //should never be null
         srcDataAttribute = sourceControl.getProperty("dataattribute");
         // An empty or absent dataattribute falls back to "location" and is remembered, so an
         // asset set can later switch it to assetnum.
         if (srcDataAttribute == null || srcDataAttribute.equals("")) {
            srcDataAttribute = "location";
            openedWithNoDataAttribute = true;
         }
         lookuptype = sourceControl.getProperty("lookup");
         if (lookuptype == null || lookuptype.equals("")) {
            lookuptype = "location";
         }
         inputmode  = sourceControl.getProperty("inputmode");
         if (inputmode == null || inputmode.equals("")) {
            inputmode = "location"; //default to location
         }
      }
      
      DrillDownSetRemote mboSetRemote = (DrillDownSetRemote) this.getMboSet();
      // datasrc names the bean that opened the dialog, and values are written back to it in
      // execute.
      DataBean originatingBean = this.clientSession.getDataBean(sourceControl.getProperty("datasrc"));
      MboSetRemote orginatingMboSet = null;
      
      // Query mode wins over every other check. A QBE bean or inputmode "query" makes later
      // returns set query criteria rather than field values.
      if (originatingBean instanceof QbeBean || (inputmode != null && inputmode.equalsIgnoreCase("query"))) {
         pageType = 2;
      }
      else if (inputmode != null && inputmode.equalsIgnoreCase("default")) {
         pageType = 3;
      }
      else  if (app.onListTab() ) {
         pageType = 4;
         if (app.getResultsBean() != null) {
        	if (originatingBean instanceof ResultsBean || originatingBean instanceof AppBean)
        		orginatingMboSet = app.getResultsBean().getMboSet();
        	else
        		pageType = 1;
         }
         else {
            pageType = 1;
         }
      }
      
      //if orginatingMboSet is still null at this point, orginatingMboSet will be the same as the regular mbo set. 
      if (orginatingMboSet == null) {
         orginatingMboSet = originatingBean.getMboSet();
      }
      
      // The drilldown set is set up before the originating info is handed to it.
      mboSetRemote.setup();
      
      //we must further decide if it's a location, or an asset for base apps
      if (originatingBean instanceof AppBean && (orginatingMboSet instanceof AssetSetRemote)) {
    	  //opened without a data attribute from an asset set, so use the asset number instead of the location
	      if (srcDataAttribute.equalsIgnoreCase("location") && openedWithNoDataAttribute) {
	    	  srcDataAttribute = "assetnum";
	      }
      }
      
      // Must run after srcDataAttribute is final, because the set uses this attribute and pageType
      // to seed the drilldown record.
      mboSetRemote.setOriginatingInfo(orginatingMboSet, srcDataAttribute, pageType);
      
      // Row 0 is the one drilldown record, and the reads below depend on it being current.
      this.setCurrentRow(0);
      // Its result is lower-cased and prefixed with "drilldown_" to name the tab the page opens
      // first, e.g. "LOCATIONS" becomes "drilldown_locations".
      whichTabToStart = mboSetRemote.startWithLocationOrAsset();
      
      //if no location value is set yet, take the one from the drilldown record
      String locvalue = this.getString("LOCVALUE");
      String drilldownLocValue = this.getMboSet().getMbo(0).getString("locvalue");
      // A value already present in LOCVALUE is kept. Only an empty one is filled from the
      // drilldown record.
      if (locvalue.equals("") && !drilldownLocValue.equals("")) {
         this.setValue("locvalue", drilldownLocValue);
      }
      
      //tell the current page which drilldown tab to open first
      AppInstance currentApp  = this.clientSession.getCurrentApp();
      PageInstance currentPage = currentApp.getCurrentPage();
      currentPage.put("starttab", "drilldown_" + whichTabToStart.toLowerCase());
   }

   public String getStartingTab() {
      return whichTabToStart;
   }
   
  
   
   @Override
   public int execute() throws MXException, RemoteException{
	   MboRemote appMbo = app.getAppBean().getMboOrZombie();
	   
	   if (sourceControl != null) {
	   
	      DataBean sourceDataBean = this.clientSession.getDataBean(sourceControl.getProperty("datasrc"));
	      ResultsBean resultsBean = app.getResultsBean();
	      
	      String dataAttribute = sourceControl.getProperty("dataattribute");
	      String siteid = "";
	      
	      siteid = getString("siteid");
	      
	      //LIKE Lookup Behavior
	      boolean returnsLikeLookup = WebClientRuntime.getWebClientProperty("webclient.drilldownlikelookup", "false").equalsIgnoreCase("true");
	      
	      ComponentInstance compInst = creatingEvent.getSourceComponentInstance();
	      
	      //Take care of the location properties
	      if (getflag(AssetLocDrilldownBean.DRILLDOWN_DIALOG_RETURN_LOCATION)) {
	         String locattribute = getString("LOCATTRIBUTE");
	         String locvalue = getString("LOCVALUE");

	         MboRemote location = locationsBean.getMbo();
	                                                                                      
	         //fall back to the site of the selected location
	         if ((siteid == null || siteid.equals("")) && location != null){
	            siteid = location.getString("siteid");
	         }         
	         
	         //for LIKE lookup behavior, we need a query
	         if (returnsLikeLookup) {
	        	 locvalue = "=" + locvalue; 
	         }
         
	         // A dataattribute means the dialog was opened from a bound field, so the value goes
	         // back to that bean. Without one it came from a menu or action and drives the results
	         // list instead.
	         if ( (dataAttribute != null) && !dataAttribute.equals("") ) { //we're riding on the shirttails of a QBE/LoadAndCreate...this means we're an insert page
	            //in some cases, the location attribute passed into the dialog is the location in asset. When this occurs, some checks below will fail, so use dataattribute instead
            boolean noLocAttrInTable = false; //the location attribute does not exist in the source table
	            // When LOCATTRIBUTE is empty the field's own attribute is used. If that attribute
	            // is the set's asset field, the location is being returned into an asset field,
	            // which the noLocAttrInTable branch below handles.
	            if ( (locattribute == null || locattribute.equals("")) && dataAttribute != null && !dataAttribute.equals("")) {
	               locattribute = dataAttribute;
	               DrillDownSetRemote ddSet = (DrillDownSetRemote) getMboSet();
	               String assetAttr = ddSet.getAssetField(); 
	               if ((assetAttr != null) && assetAttr.equalsIgnoreCase(dataAttribute))
	                  noLocAttrInTable = true;
	            }
		        if(sourceDataBean.isAttribute(locattribute)) { //need a check for each tab to see if it's the correct component to set a value on!

		        	// Guards against the location tree selection drifting from the drilldown
		        	// record. Returning 0 leaves the dialog open with nothing written.
		        	if (location == null || !location.getString("locationsid").equals(this.getString("locationsid"))) {
		        		//the selected location does not match the drilldown record
		        		return 0;
		        	}
		        	
		        	if (pageType == 2) {
		        		
		        		sourceDataBean.setQbe(locattribute, locvalue);
		        		
		        	}
		        	else if (pageType == 3) {
		        		
		        		sourceDataBean.setDefaultValue(locattribute, location);
		        		
		        	}
		        	else {
		        		if (sourceDataBean.getMbo() instanceof LocationRemote) {
		        			/** 
		        			 * Set the location to the mbo (Criteria is that
		        			 * the drilldown originated from the LOCATION mbo
		        			 */
		        			if (locattribute.equalsIgnoreCase("location")) {
		        				// For a location record with attribute "location", the source bean
		        				// moves to the selected record by id instead of setting a field.
		        				sourceDataBean.getMboForUniqueId(getMbo().getLong("locationsid"));
		        			}
		        			else {
		        				// Called before writing so a read-only target is checked first.
		        				if ( compInst != null && compInst instanceof BoundComponentInstance) {
		        					( (BoundComponentInstance) compInst).readOnlyCheck();
		        				}
		    					sourceDataBean.setValue(locattribute, locvalue);
		        			}
		        		}
		        		else { //*This will fire for all asset mboset's, anything having an attribute or location loader for assetloc. (traditional tree drilldown usage)
		            
		        			if ( compInst != null && compInst instanceof BoundComponentInstance)
		        			{
		        				( (BoundComponentInstance) compInst).readOnlyCheck();
		        			}
		        			
		        			if (noLocAttrInTable){ // The location attribute which is linked to this dialog is not from the current table, it's actually from ASSET. In this case
                                                    // if we do not have an asset that correspond then we should set the location attribute.            
                            
		        				String assetInLoc = getString("assetinloc");

		        				// With no asset in the chosen location the location code itself is
		        				// written. On failure the location flag is cleared before
		        				// rethrowing, so the error from this write is what gets recorded.
		        				if (assetInLoc == null || assetInLoc.equals("")) {
		        					try
		        					{
		        					 sourceDataBean.setValue(locattribute, locvalue); //set the location instead
		        					}
		        					catch (Exception re) {
		        					   clearflag(AssetLocDrilldownBean.DRILLDOWN_DIALOG_RETURN_LOCATION); //we want to correctly record the exceptions to set the value
		        					   throw re;
		        					}
		        				}
		        				else
		        					sourceDataBean.setValue(locattribute, assetInLoc);
		        			}
		        			else {
		        				sourceDataBean.setValue(locattribute, location);
		        			}
		        		}
		        	}
		        }
	         }
	         else { // not a QBE/LoadAndCreate (might be called from Action or Application Menu, might be from REC)
	            // The list is re-queried on the location. A single hit opens the insert tab, and
	            // zero or several hits open the list tab. The dialog is closed before the tab
	            // switch is queued.
	            if ( appMbo.isBasedOn("ASSET") ) { //REC
	               resultsBean.resetQbe();
	               resultsBean.setQbe(locattribute, locvalue);
	               resultsBean.reset();

                   WebClientEvent closeEvent = new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession);
                   WebClientRuntime.sendEvent(closeEvent);
                   // if one record is found, go to insert page
   				   if (resultsBean.getMbo(0) != null && resultsBean.getMbo(1) == null) 
   					   clientSession.queueEvent(new WebClientEvent("gototab", clientSession.getCurrentAppId(), "insert", clientSession));
	               else {
	            	   // otherwise switch to the list tab
	            	   clientSession.queueEvent(new WebClientEvent("gototab", clientSession.getCurrentAppId(), "list", clientSession));
	               }
	            }
	            else if ( appMbo.isBasedOn("LOCATIONS"))
	            {
	               //send a dialog close event. not a return event
	               WebClientEvent closeEvent = new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession);
	               WebClientRuntime.sendEvent(closeEvent);

	               // Saved and filtered criteria are cleared first so only the location and site
	               // restrict the list. The location match is always exact, whatever the LIKE
	               // property says.
	               resultsBean.resetQbe();
	               resultsBean.clearfilter();
	               resultsBean.getCompleteWhere();
	               resultsBean.clearSavedQbeSettings();
	               resultsBean.reset();
	               resultsBean.setQbe(locattribute, "=" + locvalue);
	               if (siteid != null && !siteid.equals(""))
	               {
	                  resultsBean.setQbe("siteid", "="+siteid);
	               }
	               resultsBean.reset();
	               clientSession.queueEvent(new WebClientEvent("gototab", clientSession.getCurrentAppId(), "insert", clientSession));
	            }
	         }
	      }
	   
	      if (getflag(AssetLocDrilldownBean.DRILLDOWN_DIALOG_RETURN_ASSET)) {
	         String assetattribute = getString("ASSETATTRIBUTE");
	         String assetvalue = getString("ASSETVALUE");

	         MboRemote asset = assetBean.getMbo();

	         //for LIKE lookup behavior, we need a query
             if (returnsLikeLookup) {
            	 assetvalue = "=" + assetvalue; 
             }

	         
	         // An attribute is accepted if the source bean has it, or if a query bean lists it
	         // among its QBE attributes.
	         if ( (dataAttribute != null) && !dataAttribute.equals("") ) //we're riding on the shirttails of a QBE/LoadAndCreate
	         {                                                //if this drilldown is being used inside other workflows, falls to the else case
	            
	            boolean attributeValid = false;
	            if (sourceDataBean.isAttribute(assetattribute)) {
	            	attributeValid = true;
	            }
	            else{
	            	Hashtable qbeAttInQbeBean = sourceDataBean.getQbeAttributes();
		            if (qbeAttInQbeBean != null) {
		            	attributeValid = qbeAttInQbeBean.containsKey(assetattribute);
		            }
	            }
	         	               
	            if(attributeValid){ //need a check for each tab to see if it's the correct component to set a value on!
	            	
	            	// When the asset tree has no selection, the asset is looked up by the record's
	            	// assetuid. If that also yields nothing, 0 keeps the dialog open.
	            	if (asset == null) {
	            		AssetServiceRemote lsr = (AssetServiceRemote) MXServer.getMXServer().lookup("ASSET");
	            		asset = ((AssetService) lsr).getAsset(getMXSession().getUserInfo(), "assetuid", getString("assetuid"));
	            	}
	            	
	            	if (asset == null) {
	            		return 0;
	            	}
	            	
	            	if (pageType == 2) {
		        		
		        		sourceDataBean.setQbe(assetattribute, assetvalue);
		        		
		        	}
		        	else if (pageType == 3) {
		        		
		        		if (asset != null)
		        			sourceDataBean.setDefaultValue(assetattribute, asset);
		        		else
		        			sourceDataBean.setDefaultValue(assetattribute, assetvalue);
		        		
		        	}
	            	else {
	            	   if (sourceDataBean.getMbo() instanceof AssetRemote) {
	            	       
	            	       if (assetattribute.equalsIgnoreCase("asset") )//Set the asset to the mbo
			        			sourceDataBean.getMboForUniqueId(getMbo().getLong("assetuid"));
	            	       else {
		            	        if ( compInst != null && compInst instanceof BoundComponentInstance) {
		    						( (BoundComponentInstance) compInst).readOnlyCheck();
		    	                }
		            	       sourceDataBean.setValue(assetattribute, assetvalue);
	            	       }
		            	        
	                    }
	                   else { //TICKET

	                	   // Before writing the asset, ticket and collection records get their
	                	   // site aligned with the asset's site, so the asset and site stay
	                	   // consistent.
	                	   if (appMbo != null && asset != null) {
	                		   
	                		   if (   appMbo.isBasedOn("TICKET") ) {
	                		   //have an asset, so let's ensure the site is set (if appropriate)
	                		   
	                		   if (sourceDataBean.isAttribute("ASSETSITEID")) {
	                			   String assetSiteOnTicket = sourceDataBean.getString("assetsiteid"); //force set it!
	                			   if (assetSiteOnTicket == null || !assetSiteOnTicket.equals(asset.getString("siteid")) ) {
	                				   sourceDataBean.setValue("assetsiteid", asset.getString("siteid"));
	                			   }
	                		   }
	                	   }
	                		   
	                		   else if (appMbo.isBasedOn("COLLECTION")) {
	                			   if (sourceDataBean.isAttribute("SITEID")) {
	                				   String assetSiteOnCollection = sourceDataBean.getString("siteid");
	                				   if (assetSiteOnCollection == null || !assetSiteOnCollection.equals(asset.getString("siteid")))
	                					   sourceDataBean.setValue("siteid", asset.getString("siteid"));
	                			   }
	                		   }
	                	   }
	                	   
	                	   
	                       if ( compInst != null && compInst instanceof BoundComponentInstance) {
								( (BoundComponentInstance) compInst).readOnlyCheck();
			                }
	                       
	                       // Under LIKE behaviour the asset object is passed, because assetvalue
	                       // now carries a leading "=".
	                       if (returnsLikeLookup && asset != null) {
	                    	   sourceDataBean.setValue(assetattribute, asset);
	                       }
	                       else {
	                    	   sourceDataBean.setValue(assetattribute, assetvalue);
	                       }
	                   }
	            	}
	            }

	         }
	         else // not a QBE/LoadAndCreate (might be called from Action or Application Menu, might be from REC)
	         {
	            if (appMbo.isBasedOn("ASSET") ) //REC
	            {
	               // The asset's own site narrows the list only when the record gives none.
	               if ((siteid == null || siteid.equals("")) && asset != null)
	               {
	                  siteid = asset.getString("siteid");
	               }
	               
	               //send a dialog close event. not a return event
                   WebClientEvent closeEvent = new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession);
                   WebClientRuntime.sendEvent(closeEvent);
	               resultsBean.resetQbe();
	               resultsBean.clearfilter();
	               resultsBean.getCompleteWhere();
	               resultsBean.clearSavedQbeSettings();

	               resultsBean.reset();
	               resultsBean.setQbe(assetattribute, "=" + assetvalue);
	               if (siteid != null && !siteid.equals(""))
	               {
	                  resultsBean.setQbe("siteid", "="+siteid);
	               }
	               resultsBean.reset();

	               clientSession.queueEvent(new WebClientEvent("gototab", clientSession.getCurrentAppId(), "insert", clientSession));
	            }
	            else if ( appMbo.isBasedOn("LOCATIONS")) { //REC
	           
	            	AssetServiceRemote lsr = (AssetServiceRemote) MXServer.getMXServer().lookup("ASSET");
	            	asset = ((AssetService) lsr).getAsset(getMXSession().getUserInfo(), "assetuid", getString("assetuid"));
	            	
	            	// Throws if no asset is found for the stored assetuid. When the asset has no
	            	// location, nothing happens and the dialog stays open.
	            	MboRemote loc = asset.getMboSet("LOCATION").getMbo(0);
	            	
	            	if (loc != null) {
	            		WebClientEvent closeEvent = new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession);
	            		WebClientRuntime.sendEvent(closeEvent); //close the dialog

	            		resultsBean.getMboForUniqueId(loc.getLong("locationsid"));
	            		clientSession.queueEvent(new WebClientEvent("gototab", clientSession.getCurrentAppId(), "insert", clientSession));
	            	}
	            } //REC LOCATIONS
	         }
	   
	      }
	      
	      if (getflag(AssetLocDrilldownBean.DRILLDOWN_DIALOG_RETURN_SYSTEM))
	      {
	         String systemid = getString("SYSTEMID");
	         if ( sourceDataBean.isAttribute("SYSTEMID"))
	         {
	            sourceDataBean.setValue("SYSTEMID", systemid);
	         }
	      }
	      
	      if (getflag(AssetLocDrilldownBean.DRILLDOWN_DIALOG_RETURN_SITE)) {
	         if (sourceDataBean.isAttribute("SITEID")) {
	            sourceDataBean.setValue("SITEID", getString("SITEID"));
	         }
	      }
	   } //null check
	   return EVENT_HANDLED;
   }//execute()
   

   /** 
    * sync up trees with field attributes of drilldown
    */
   @Override
   public synchronized void setValue(String attribute, String value) throws MXException { //overridden

      super.setValue(attribute, value ); //setValue normally

      //Need to sync the tree with the object...this leads to a where clause on the mbo set for the tree
      //    and refresh with new where and ultimately triggers the tree query

      if ( (attribute != null) && !attribute.equalsIgnoreCase("systemid"))
      {
    	  // Within this branch attribute is not "systemid", so everything except locationsid ends
    	  // here.
    	  if (attribute == null || !attribute.equalsIgnoreCase("locationsid")) {
    		  return;
    	  }
    	  else if (assetBean != null)
    	  {
             //the asset tree follows the selected location
             assetBean.syncUniqueIdWithParent();
             assetBean.setRefreshTree(true);
             fireDataChangedEvent();
    	     fireStructureChangedEvent(assetBean);
    	  }
    	  
    	  return;
      }
      
      if (assetBean != null)
      {
         assetBean.syncUniqueIdWithParent();
         assetBean.setRefreshTree(true);
      }
      if (locationsBean != null)
      {
         //sync up the location tree so that its children node trees can be refreshed
         if (attribute.equalsIgnoreCase("SYSTEMID") && locationsBean != null)
         {
           try {
              HierarchicalMboSetRemote locationSetRemote = (HierarchicalMboSetRemote) getMbo().getMboSet("LOCATIONS");
              HierarchicalMboSetRemote assetSetRemote= (HierarchicalMboSetRemote)getMbo().getMboSet("ASSET");
           
              // The location tree is rooted at the new system, and the asset tree at the location
              // tree's current id.
              locationSetRemote.setHierarchy(locationsBean.getobjectname(), locationsBean.getuniqueidvalue(), value);
              if (assetBean != null) {
                 assetSetRemote.setHierarchy(assetBean.getobjectname(),assetBean.getuniqueidvalue(),locationsBean.getuniqueidvalue()); 
              }
           } catch (RemoteException e) {
              e.printStackTrace();
           }

         }
         
         locationsBean.syncUniqueIdWithParent();
         locationsBean.setRefreshTree(true);
      }
      
   }//setValue()
   

   @Override
   public int setvalue() throws MXException, RemoteException {
      int returnvalue = 1;
      returnvalue = super.setvalue();
      String property = clientSession.getRequest().getParameter("property");
      if ( WebClientRuntime.isNull(property))
         property = "dataattribute";
      ControlInstance handler = clientSession.getCurrentEventHandler();
      String dataAttribute = handler.getProperty(property);
      
      String newsystemid = clientSession.getCurrentEvent().getValueString();
      if (dataAttribute.equalsIgnoreCase("SYSTEMID") && locationsBean != null)
      {
         HierarchicalMboSetRemote locationSetRemote = (HierarchicalMboSetRemote) getMbo().getMboSet("LOCATIONS");
         HierarchicalMboSetRemote assetSetRemote= (HierarchicalMboSetRemote)getMbo().getMboSet("ASSET");
      
         locationSetRemote.setHierarchy(locationsBean.getobjectname(), locationsBean.getuniqueidvalue(), newsystemid);
         if (assetBean != null) {
            assetSetRemote.setHierarchy(assetBean.getobjectname(),assetBean.getuniqueidvalue(),locationsBean.getuniqueidvalue()); 
         }
      }
      if (assetBean != null)
      {
         assetBean.syncUniqueIdWithParent();
         assetBean.setRefreshTree(true);
      }
      if (locationsBean != null)
      {
         locationsBean.syncUniqueIdWithParent();
         locationsBean.setRefreshTree(true);
      }
      return returnvalue;
   } 
   

   /** 
    * this setValue will exist exclusively for manipulating siteID 
    * 
    * While the site is set, key propagation on the drilldown record is turned off.
    */
   @Override
   public synchronized void setValue(String attribute, MboRemote mboRemote) throws MXException { //overridden
      // Site changes are written with key propagation off so the new site is not pushed into the
      // drilldown record's related sets. Any exception, including one from the write itself, is
      // swallowed, and the flag is then not restored.
      if (attribute.equalsIgnoreCase("siteid")) {
         try {
            getMbo().setPropagateKeyFlag(false); //override propgate keys flag
            super.setValue(attribute, mboRemote); //setValue normally
            getMbo().setPropagateKeyFlag(true);  //restore propagate keys flag
         } catch (Exception e) {
         }
         
      }
      else { //no need to override. use the super to show update
         super.setValue(attribute, mboRemote ); //setValue normally
      } 
      //Need to sync the tree with the object...this leads to a where clause on the mbo set for the tree
      //    and refresh with new where and ultimately triggers the tree query

      if ( (attribute != null) && attribute.equalsIgnoreCase("siteid"))
      {
         if (assetBean != null)
         {
            assetBean.syncUniqueIdWithParent();
            assetBean.setRefreshTree(true);
         }
         
         if (locationsBean != null)
         {
            locationsBean.syncUniqueIdWithParent();
            locationsBean.setRefreshTree(true);
         }
         
         return;
      }
            
   }
   
   public boolean getflag(long flag)
   {
      return drilldownFlags.isFlagSet(flag);
   }
   
   public void setflag(long flag)
   {
      drilldownFlags.setFlag(flag, true);
   }
   
   public void clearflag(long flag)
   {
      drilldownFlags.setFlag(flag, false);
   }

   @Override
   protected MboSetRemote getMboSetRemote() throws MXException, RemoteException {

     MboSetRemote setReturn = null;
     if (mboName != null) {
       MXSession s = getMXSession();
       if (s != null) {
         setReturn = s.getMboSet(mboName);
       }
     }
     else if (parent != null && parentRelationship != null) {
       MboRemote mboRemote = parent.getMboOrZombie();
       if (mboRemote != null) {
         setReturn = mboRemote.getMboSet(parentRelationship);
       }
     }
     return setReturn;
   }
   
   public boolean wasAssetNull() throws MXException, RemoteException {
	   DrillDownSetRemote mboSetRemote = (DrillDownSetRemote) this.getMboSet();
	   return mboSetRemote.wasAssetNull();
   }
   
   public boolean wasLocNull() throws MXException, RemoteException {
	   DrillDownSetRemote mboSetRemote = (DrillDownSetRemote) this.getMboSet();
	   return mboSetRemote.wasLocNull();
   }
   

}
