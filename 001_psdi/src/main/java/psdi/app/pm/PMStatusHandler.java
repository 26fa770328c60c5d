/*
 * Governs status changes for the PM record it wraps. canChangeStatus translates the requested
 * external status to its internal PMSTATUS value and refuses ACTIVE when the next date is null and
 * the server property requiring one reads true. For records not being added, it then checks the
 * signature option named after that internal status, while checkStatusChangeAuthorization checks
 * the application option for the record's site instead. canChangeStatus also stores whether
 * NOACCESSCHECK was passed, and that stored flag makes later security checks on the same handler
 * return early. changeStatus writes the status field directly, without access checks.
 */
package psdi.app.pm;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboConstants;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.security.ProfileRemote;
import psdi.server.MXServer;
import psdi.util.BitFlag;
import psdi.util.MXAccessException;
import psdi.util.MXException;
import psdi.util.MXFormat;

public class PMStatusHandler extends StatusHandler
{
    private StatefulMbo parent = null;
    
    private String DRAFT = "DRAFT";
    private String ACTIVE = "ACTIVE";
    private String INACTIVE = "INACTIVE";
    
    private boolean internalProcess = false;

    public PMStatusHandler(StatefulMbo sm)
    {
        super(sm);
        parent = sm;
    }
    
    public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier) throws MXException, RemoteException
    {
    	// The flag is kept in a field, so checkUserSecurity uses the value from the most recent
    	// canChangeStatus call, including when it is reached through
    	// checkStatusChangeAuthorization.
    	internalProcess =  new BitFlag(accessModifier).isFlagSet(MboConstants.NOACCESSCHECK); //no security check, required for internal processing
        
        String desiredMaxStatus = parent.getTranslator().toInternalString("PMSTATUS", desiredStatus);

        if (desiredMaxStatus.equals(ACTIVE) && parent.isNull("nextdate"))
        {
	        
	        String checkForNextDateForACTIVE = MXServer.getMXServer().getProperty("mxe.app.pm.requireNextDateForActiveStatus");
	        
	        boolean b_checkForNextDateForACTIVE = false;
	        // A missing or empty property leaves the check off, so ACTIVE without a next date is
	        // allowed by default.
	        if( (checkForNextDateForACTIVE != null) && !checkForNextDateForACTIVE.isEmpty())
	        {
	        	b_checkForNextDateForACTIVE = MXFormat.stringToBoolean(checkForNextDateForACTIVE);
	        }
	        
	        if(b_checkForNextDateForACTIVE){ 
	        	String pmnum = parent.getString("pmnum");
	        	String nextdateColTitle = parent.getMboValue("nextdate").getColumnTitle();
	        	Object[] params = {desiredStatus,pmnum,nextdateColTitle}; 
	        	throw new MXAccessException("pm", "MissingInfoForPMStatusChange", params);
	        }
        }
               
        //If this PM isn't new...
        if ( !parent.toBeAdded() )
        {
        	// Passing false routes to the signature-option check rather than the
        	// application-option check.
        	checkUserSecurity(desiredMaxStatus,false);
        }
    }
    
    
    public void checkStatusChangeAuthorization(String desiredExternalStatus) throws MXException, RemoteException
    {
        String desiredMaxStatus = parent.getTranslator().toInternalString("PMSTATUS", desiredExternalStatus);
        
        checkUserSecurity(desiredMaxStatus);
    }
    
    public void checkUserSecurity(String desiredMaxStatus) throws MXException, RemoteException
    {
    	checkUserSecurity(desiredMaxStatus,true);
    }
    
    public void checkUserSecurity(String desiredMaxStatus,boolean applevel) throws MXException, RemoteException
    {
    	if (internalProcess)
        {
        	return;
        }
        
        String application = parent.getThisMboSet().getApp();
        
        // With no application on the record's set, no security check runs at all.
        if ( application != null && !application.equals("") )
        {
        	String optionName = null;
        	if (desiredMaxStatus.equals(DRAFT)) {
        		optionName = DRAFT;
        	} else if (desiredMaxStatus.equals(ACTIVE)) {
        		optionName = ACTIVE;
        	} else if (desiredMaxStatus.equals(INACTIVE)) {
        		optionName = INACTIVE;
        	}
        	if (applevel) //check applevel security options
        	{
        		ProfileRemote p = parent.getMboServer().getProfile(parent.getUserInfo());
        		// Any status other than DRAFT, ACTIVE or INACTIVE leaves optionName null and is
        		// refused outright at application level.
        		if ( optionName == null || !p.getAppOptionAuth( application, optionName, parent.getString("siteid") ) )
                {
                    throw new MXAccessException("access", "notauthorized");
                }
        	}
        	else
        	{
        	   // Unlike the application-level branch, a null optionName is passed on here as is.
        	   parent.sigOptionAccessAuthorized(optionName);
        	}
        }
    }
    
    public void changeStatus(String currentStatus, String desiredStatus, Date date, String memo) throws MXException, RemoteException
    {
        // desiredStatus is written as given, in its external form, not the translated internal
        // value.
        parent.setValue("status",desiredStatus,MboConstants.NOACCESSCHECK);
    }
}
