/*
 * Application bean for locations whose event methods return EVENT_CONTINUE to let default handling
 * go on, EVENT_HANDLED to stop it, or 0 after showing an error. Initialization limits the main,
 * results and quick-find sets to non-storeroom locations. SAVE notes a meter group change before
 * saving, then may add a warning about duplicate sequence numbers. Creating a service address runs
 * in steps: createNewSA saves pending edits and opens a dialog, and addNewSAusingTempData builds
 * the address and sends a changeTemplateState event carrying it. LOCSTATUS checks through
 * STATUSSUB that a status change is allowed.
 */
package psdi.webclient.beans.location;

import com.ibm.tivoli.maximo.srvad.app.ServiceAddress;
import com.ibm.tivoli.maximo.srvad.app.ServiceAddressRemote;
import com.ibm.tivoli.maximo.srvad.app.ServiceAddressSetRemote;
import com.ibm.tivoli.maximo.srvad.app.common.AddressableMbo;
import com.ibm.tivoli.maximo.srvad.beans.SAActions;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.servlet.ServletException;

import psdi.app.location.LocationRemote;
import psdi.app.location.LocationSetRemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMboRemote;
import psdi.security.ProfileRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.controller.RequestHandler;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class LocationAppBean extends AppBean
{
	public LocationAppBean(){};
	
    public int ROUTEWF()
	        throws MXException, RemoteException
	    {
	        // The location is flagged for a non-interactive status change before the inherited
	        // workflow routing runs, so the flag is already set when routing starts.
	        LocationRemote location = (LocationRemote)this.getMbo();
	        location.setInitNonInteractiveStatChange(true);
	        return super.ROUTEWF();
	    }
    
	public void initializeApp()
				throws MXException, RemoteException{

/** begin results set filtering **/

		try {
			// The inherited initialization runs first. Any MXException from it or from the
			// filtering is shown in a message box and not rethrown, so the filters can be left
			// partly applied.
			super.initializeApp();
			ResultsBean locs = this.getResultsBean();
			((LocationSetRemote) this.getMboSet()).setNonStoreroom();
			((LocationSetRemote) locs.getMboSet()).setNonStoreroom();
			((LocationSetRemote) this.getQuickFindRemote()).setNonStoreroom();
		} catch (MXException ex) {
			Utility.showMessageBox(
			sessionContext.getCurrentEvent(), ex);
		}
/** end results set filtering **/
	}


	/**
	 * Returns EVENT_CONTINUE when canApplyIAS() does not throw; otherwise it shows the error and
	 * returns 0.
	 */
	public int APPLYIAS ()
		throws RemoteException, IOException, ServletException
	{
		// The event is read before the check so the message box can be tied to it if canApplyIAS
		// throws.
		WebClientEvent event = sessionContext.getCurrentEvent();
		int retValue = 0;
		
		try {
			LocationRemote location = (LocationRemote) getMbo();
			location.canApplyIAS();
			retValue = EVENT_CONTINUE;
		} 
			catch(MXException e) 
		{
			Utility.showMessageBox(event, e);
		}
		
		return retValue;
	}
	

	/**
	 * Returns EVENT_HANDLED on both paths; the addsys dialog opens only when a system can be
	 * associated.
	 */
	public int ADDSYS()
        throws MXException, RemoteException
    {
        LocationRemote objectmod = (LocationRemote)getMbo();
        // Both branches return EVENT_HANDLED; only the outcome of canAssociateSystem decides
        // between the cannotAssociateSystem message and the addsys dialog.
        if(!objectmod.canAssociateSystem())
        {
            Utility.showMessageBox(sessionContext.getCurrentEvent(), "location", "cannotAssociateSystem", null);
            return EVENT_HANDLED;
        } else
        {
            RequestHandler.showDialog(sessionContext, "addsys");
            return EVENT_HANDLED;
        }
    }

	public int METREAD()
	throws MXException, RemoteException, IOException, ServletException{
		return hasMeters();
	}
  
	public int METRESET() throws MXException, RemoteException
	{
		return hasMeters();
	}

	public int METHIST() throws MXException, RemoteException
	{
		return hasReadings();
	}

  /**
   * hasMeters() is called only for its exception. This returns EVENT_CONTINUE when the call does
   * not throw, and 0 after showing the error. METREAD and METRESET use it.
   */
  private int hasMeters()
    throws MXException, RemoteException
  {

	  WebClientEvent event = sessionContext.getCurrentEvent();

	  try
	  {
		  LocationRemote location = (LocationRemote) this.getMbo();
		  location.hasMeters();

	  }
	  catch (MXException me)
	  {
          Utility.showMessageBox(event, me);
          return 0;
	  }
	  return EVENT_CONTINUE;

  }

  /**
   * Same EVENT_CONTINUE/0 contract as hasMeters, based on hasReadings(); METHIST uses it.
   */
  private int hasReadings()
    throws MXException, RemoteException
  {

	  WebClientEvent event = sessionContext.getCurrentEvent();

	  try
	  {

		  LocationRemote location = (LocationRemote) this.getMbo();
		  location.hasReadings();

	  }
	  catch (MXException me)
	  {
          Utility.showMessageBox(event, me);
          return 0;
	  }

	  return EVENT_CONTINUE;

  }

  public int VIEWWOPM()
    throws RemoteException, IOException, ServletException
  {
      // Opens the wopms_byloc dialog and stops further handling of the event.
      RequestHandler.showDialog(sessionContext, "wopms_byloc");
      return EVENT_HANDLED;
  }

  public int SAVE()
      throws RemoteException, MXException
  {
	  boolean metergroupmodified = false;

	  // The group name change is read before super.SAVE() runs. Only the first LOCOPER row is
	  // checked, and an empty set leaves the flag false.
	  MboSetRemote locoperSet = this.getMbo().getMboSet("LOCOPER");
	  
	  if (!locoperSet.isEmpty())
	  {
		  MboRemote locoper = locoperSet.getMbo(0); 
		  if (locoper.isModified("groupname"))
			  metergroupmodified = true;
	  }
	  
	  int result = super.SAVE();
      
      app.getDataBean("meters_location_meter");

      // Need to display additional warning message if the group code changes and meters are
      // assigned to the location that belong to a group other than the new group.
      if ( metergroupmodified )
      {
          // Only when the group changed and the save produced warnings are those warnings scanned
          // for an MXException whose error key contains dupseqnum.
          if (sessionContext.hasWarnings()) 
          {
  		        ArrayList warningsList = sessionContext.getWarnings();
  		        ListIterator li = warningsList.listIterator();
          	    
  		        while (li.hasNext()) {
  		           Object o = li.next();
  		           if (o instanceof MXException) {
  		        	  MXException mxe = (MXException) o;
  		        	  String key = mxe.getErrorKey();
  		        	  if ( key.indexOf("dupseqnum") > -1 )
  			          {
  		        		// A dupseqnumResolution warning is added after the matching warning. The
  		        		// method returns at once, so at most one is added and the iterator is
  		        		// never advanced after the list has changed.
  		        		warningsList.add(
  		        				new MXApplicationException("meter", "dupseqnumResolution")
  		        			);

      	                sessionContext.showLongOpStatus();
      	                return result;
      	                
  			          }
  		          }
  		        }
          	  }
      }

      return result;
  }



  /**
   * Copies the PLUSCDUEDATE_NP date into PLUSCDUEDATE with access modifier 11L before the
   * inherited save. A RemoteException is wrapped in an MXSystemException because this method
   * declares only MXException.
   */
  public synchronized void save()
      throws MXException
  {
	try
    {
		LocationRemote pluscLoc = (LocationRemote) getMbo();
          if (pluscLoc != null)
            {       
              pluscLoc.setValue("PLUSCDUEDATE",pluscLoc.getDate("PLUSCDUEDATE_NP"),11L);
            }
    } catch (RemoteException ex) {
        throw new MXSystemException("system", "remoteexception", ex); 
    }
    super.save();
  }  


  public int convertsachildtoparent()
      throws MXException, RemoteException
  {
      MboRemote location = getMbo();
      
      // get the service address record
      ServiceAddressRemote saChild = (ServiceAddressRemote) location.getMboSet("SERVICEADDRESS").getMbo(0); 

      
      SAActions saAction = new SAActions();
      return saAction.convertsachildtoparent(this,location, saChild, clientSession);
  }
    
  public int createNewSA()
      throws MXException, RemoteException
  {
      String orgId = getMbo().getString("orgid");
      MXSession mxs = app.getWebClientSession().getMXSession();

      ProfileRemote profile = mxs.getProfile();
      // The user needs INSERT rights on the SRVAD application for the location's organization;
      // otherwise a notauthorized error is thrown.
      if(!profile.getAppOptionAuth("SRVAD", "INSERT", orgId))
      {
          throw new MXApplicationException("access", "notauthorized");
      }

      AddressableMbo addressable = (AddressableMbo) getMbo();

      
      // save pending changes on the main page first
      {
           // Pending changes are saved before the service address temp data is built, and the MBO
           // is read again afterwards so later steps use the bean's current record.
           if(addressable.toBeSaved()){
              save();
              addressable = (AddressableMbo) getMbo();
          }
      }



      ServiceAddressSetRemote sAddressSet = (ServiceAddressSetRemote) addressable.getMboSet("ADDRESSABLE_SERVICEADDRESS" );

      // put together the temp/holding address for the service address record
      sAddressSet.setAddressTempData(addressable);
      // NPADDRESSCODE is made required while the viewCreateNewSA dialog is in use.
      addressable.setFieldFlag("NPADDRESSCODE", MboConstants.REQUIRED, true );
      clientSession.loadDialog("viewCreateNewSA");

      fireDataChangedEvent();

      return EVENT_HANDLED;
  } 
    

  public int addNewSAusingTempData()
      throws MXException, RemoteException
  {

      AddressableMbo addressable = (AddressableMbo) getMbo();

      // Uses a separately named SERVICEADDRESS relation ($addNewSAToSet) as the set to create the
      // new address in.
      ServiceAddressSetRemote sAddressSet = (ServiceAddressSetRemote) addressable.getMboSet("$addNewSAToSet","SERVICEADDRESS","SERVICEADDRESS");
      try {
          // Order matters here: create the address from the location, save, close the dialog, make
          // the address editable, and then send changeTemplateState carrying the new address.
          ServiceAddress sa = (ServiceAddress)sAddressSet.createSAfromAddressableMbo(addressable);
          save();
          WebClientRuntime.sendEvent(clientSession, app.getCurrentPageId(), "dialogclose", null);

          sa.makeEditableOnSAInfoEdit(addressable);
          WebClientRuntime.sendEvent(clientSession, app.getCurrentPageId(), "changeTemplateState", sa);

      } catch (MXApplicationException mxAppEx) {
          throw mxAppEx;
      }

      return EVENT_HANDLED;
  }


  public int changeTemplateState()
      throws MXException, RemoteException
  {
      MboRemote addressable = getMbo();

      ServiceAddressRemote servAddr = (ServiceAddressRemote)addressable.getMboSet("SERVICEADDRESS").getMbo(0) ;

      // When the location's SERVICEADDRESS relation has no row, the address is taken from the
      // event value, which addNewSAusingTempData fills with the newly created address.
      if( servAddr == null ){
          WebClientEvent event = clientSession.getCurrentEvent();
          servAddr = (ServiceAddressRemote) event.getValue();
      }

     servAddr.makeSAParent();

     return EVENT_HANDLED;
  }

  /**
   * Holds the chosen target status option; STATUSSUB sets it to null when no valid status is
   * available.
   */
  public String targetStatusOption = null;

  /* LOCSTATUS - checks that a status change is allowed
   */
  public int LOCSTATUS()
       throws RemoteException, IOException, ServletException, MXException    {
       // Returns EVENT_CONTINUE whenever STATUSSUB() does not throw.
       STATUSSUB();
       return EVENT_CONTINUE;
   }

    /*
     * marks whether the change comes from the list tab; otherwise fails
     * when no valid status is available
     */
     public int STATUSSUB()
         throws MXException, RemoteException {
         DataBean appBean = app.getAppBean();
         StatefulMboRemote statefullRemote = (StatefulMboRemote) appBean.getMbo();

         // On the list tab only the flag is set. On other tabs the status change is refused when
         // the valid status list is empty, and both target status options are cleared before the
         // exception is thrown.
         if(app.onListTab()) {
             statefullRemote.setOnListTab(true);
        } else {
             statefullRemote.setOnListTab(false);
             MboSetRemote statuslist = statefullRemote.getValidStatusList();
             if(statuslist.getMbo(0) == null)
             {
                statefullRemote.setTargetStatusOption(null);
                targetStatusOption = null;
                throw new MXApplicationException("system", "StatusChangeNotAllowed");                
             }
        }
        return EVENT_CONTINUE;
     }
  
   

}
