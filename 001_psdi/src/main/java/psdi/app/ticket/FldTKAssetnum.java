/*
 * Validates a ticket's asset number and supplies the asset lookup list, with decommissioned assets
 * excluded. getList builds the list filter from the ticket's site, organisation and asset
 * user/custodian settings. validate then works out the asset's location and GL account. In
 * interactive sessions it asks through yes/no/cancel prompts, whose answers are read back on a
 * later pass, so the decision fields at the end of the class keep their values between calls.
 * getList marks the ticket so that the next validate keeps the lookup's narrower filter; validate
 * always clears that mark again.
 */
package psdi.app.ticket;

import com.ibm.tivoli.maximo.srvad.app.common.SACommonWOSR;
import com.ibm.tivoli.maximo.srvad.app.common.WOTKTCommonFld;

import java.rmi.RemoteException;

import psdi.app.asset.FldAssetnum;
import psdi.app.location.LocationRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

public class FldTKAssetnum extends FldAssetnum
{
	private String criteria = null;
	private String siteCriteria = null;
	/**
	 * Filter without the user/custodian clauses: the constructor sets it to the status-only filter
	 * and getList sets it to the site-level one; validate restores it unless the value came from a
	 * lookup.
	 */
	private String originalCriteria = null;  


	public FldTKAssetnum(MboValue mbv) throws MXException
	{
		super(mbv);
	
		// Gives the external values of the decommissioned status, used as the SQL in-list in every
		// filter in this class.
		String status = getTranslator().toExternalList("LOCASSETSTATUS", "DECOMMISSIONED");

        criteria   = "status not in (" + status + ")";

       originalCriteria = criteria;

		this.setListCriteria(criteria);
							
		// Setup the lookup  
		String thisAttr = getMboValue().getAttributeName();
		// The ASSET relationship used throughout matches only on asset number, so it can return
		// rows from several sites.
		setRelationship("ASSET", " assetnum = :" + thisAttr);
		
        // The asset's siteid fills the ticket's assetsiteid and its assetnum fills assetnum, in
        // that order.
        String target[] = { "assetsiteid",  "assetnum" };
        String source[] = {"siteid" , "assetnum" };
		setLookupKeyMapInOrder(target, source);

		setErrorMessage("asset", "NotValidAsset" );
		
		// Make the linear asset fields read-only - if app is view only
		Ticket ticketMbo = (Ticket) getMboValue().getMbo();
		if (!ticketMbo.isZombie()) {
			try
			{
				String app = ticketMbo.getThisMboSet().getApp();
				// In the VIEWSR application the linear asset fields are made read-only; a
				// RemoteException here is ignored and the fields keep their state.
				if (app != null && app.equalsIgnoreCase("VIEWSR")) {
					ticketMbo.setLinearAssetFieldsReadOnly(null, true);
				}
			} catch (RemoteException e) {
			}
		}
		
		saReplacementController = new WOTKTCommonFld();
	}
	
	/**
	 * Set when the user was asked to confirm a replacement by location,
	 * so the confirmation is run again on the next validation.
	 */
	private boolean didPromptForReplacement = false;
	
	/**
	 * Validate, excluding checks on decommissioned assets.
	 */
	public void validate() throws psdi.util.MXException, java.rmi.RemoteException
	{
		boolean toInclude;
		Ticket ticket;
		UserInfo userInfo;
		
		ticket = (Ticket ) (this.getMboValue()).getMbo();
		
        // Set the listCriteria to ignore
        // decommissioned assets when we're looking at
        // an existing row.
 
        toInclude = ticket.getIncludeFilterBy();
 
        // Without a preceding lookup, validation is checked against the broader saved filter
        // instead of the user/custodian one.
        if (!toInclude )
        {
        	setListCriteria(originalCriteria);
        }
        
		try {
			super.validate();
			// The include mark is cleared on both success and failure, so it applies to one
			// validation only.
			if (toInclude ) {
				ticket.toIncludeFilterBy(false);
			}
		} catch (MXException e) {
			ticket.toIncludeFilterBy(false);
			throw e;
		}
		
		boolean locationSetByProgram = false;
		userInfo = ticket.getUserInfo();

		/*
		 * If we're running non-interactively, apply the asset's location and GL account
		 * without prompting.
		 */
		if (!userInfo.isInteractive()) {
			////////////////////////
			// Set the location if not null
			////////////////////////
			this.determineLocationAction();

			// Non-interactive runs take the asset's location and merged GL account as they are,
			// with no prompt.
			if (changeLocation.equals("CHANGE")) {
				ticket.setValue("Location", newLocation, NOACCESSCHECK);
				ticket.applyAssetLoc();
				String mergedGLAccount = ticket.calcGLAccount();
				ticket.setValue("GLAccount", mergedGLAccount, NOACCESSCHECK);
			}
			/*** Replacement Confirm ************************************************************/
			// Run the replacement flow without prompting.
			saReplacementController.executeNonInteractiveFlow(getMboValue());
			//////
			return;
		}
		
		// 4: the user cancelled
		if (MXApplicationYesNoCancelException.getUserInput("ticketassetlocation_change", MXServer.getMXServer(), userInfo) == MXApplicationYesNoCancelException.CANCEL
				|| MXApplicationYesNoCancelException.getUserInput("TICKETGL", MXServer.getMXServer(), userInfo) == MXApplicationYesNoCancelException.CANCEL) {
			// Cancelling either prompt reverts the asset and any changed location and clears all
			// decision state.
			this.resetFldState();
			return;
		}
		/*** Replacement Confirm ************************************************************/
		if (this.saReplacementController.hasPromptedAndCancelled(userInfo)) {
			this.resetFldState();
			return;
		}
			
                        // When the asset is cleared, the replacement controller may confirm
                        // replacement by location. A CANCEL answer from that confirmation reverts
                        // the field.
                        if ((getMboValue()).isNull())
                     {
                        	if(this.saReplacementController.needsToConfirmLocation(userInfo) ) {
                				didPromptForReplacement = true;
            				    // does have locations
                				this.saReplacementController.confirmReplacementByLocationsOrDelete(getMboValue("AssetNum"));
                			}
                        if(didPromptForReplacement) {
         			     didPromptForReplacement = false;
         			   if(this.saReplacementController.confirmReplacementByLocationsOrDelete(getMboValue("AssetNum")) == MXApplicationYesNoCancelException.CANCEL) {
         			   	 this.resetFldState();
         			   }
        				}
                        
                   }else if(this.saReplacementController.needsToConfirmAsset(userInfo))  {
                	   // asset needs substitution
                	   if (!(getMboValue()).isNull() && ticket.getMboSet("ASSET").isEmpty()){
                		   this.saReplacementController.confirmAsset(getMboValue(), getAssetWithoutSiteId(ticket, getMboValue(), getTranslator()));	
                	   }
                	   else {
                		   this.saReplacementController.confirmAsset(getMboValue());
                	   }
                        }
			/////////////////////////
		
		
        if ((!assetDialogShown && changeLocation.equals("DIDNOTASK") || needuserchoice) && !getMboValue().isNull() )
        {
			// Runs when the location question is still open, or when an answer is awaited, and
			// there is an asset. It may throw to show the location prompt.
			this.determineLocationAction();
        }

        if ( !glDialogShown && (changeLocation.equals("CHANGE") || changeGL.equals("CHANGE")) )
        {
 			// The asset's location is set before the GL step and cleared after it. When the
 			// location is to change, it is set again just below.
 			if (newLocation != null && !newLocation.equals("") && !changeLocation.equals("DIDNOTASK") && !changeLocation.equals("NOCHANGE") ) {
 				ticket.setValue("Location", newLocation, 3L);
 				locationSetByProgram = true;
 			}
 			
			this.determineGLAccountAction();
			if (locationSetByProgram && !ticket.isNull("location") && changeLocation.equals("CHANGE") ){
				   ticket.setValueNull("location", 3L);
			}

        }
		if (changeLocation.equals("CHANGE")) {
			ticket.setValue("Location", newLocation, 3L);
			// The replacement controller is reset only when the sites use locations.
			if (SACommonWOSR.isUsingLocationsSA(userInfo)) {
				saReplacementController.reset();
			}
			
			setCIForAsset();
		}

		/*** Replacement Confirm - Set ONLY if asset is valid ************************/
		this.saReplacementController.executeAction(getMboValue());
		/*****************************************************************************/
		ticket.applyAssetLoc();

   }
	
	/**
	 * Puts the asset back to its previous value, and also the location if a change had been
	 * decided. The decision fields go back to their declared starting values.
	 */
	private void resetFldState() throws MXException, RemoteException {
		getMboValue().setValue(getMboValue().getPreviousValue().toString(),
				11L);
		if (changeLocation.equals("CHANGE") && !getMboValue("Location").isNull())
		{
			getMboValue("Location").setValue(getMboValue("Location").getPreviousValue().toString(),
					11L);
		}

		this.needuserchoice = false;
		this.assetDialogShown = false;
		this.glDialogShown = false;
		this.changeGL = "CHANGE";
		this.changeLocation = "DIDNOTASK";

        // Reset WOTKTCommonFld.
		saReplacementController.reset();
	}

	// Doubles single quotes so the value can be embedded in a quoted SQL literal.
	private static String escapeSql(String value) {
		// Example: O'Neil becomes O''Neil; null stays null.
		return value == null ? null : value.replace("'", "''");
	}


public MboSetRemote getList() throws MXException, RemoteException
{
       String status = getTranslator().toExternalList("LOCASSETSTATUS", "DECOMMISSIONED");
 	
       	// Rebuilt from scratch on each call, so clauses never pile up across lookups.
       	criteria   = "status not in (" + status + ")";

	Mbo mbo = this.getMboValue().getMbo();
((Ticket ) mbo).toIncludeFilterBy(true);
	String assetsiteid = mbo.getString("ASSETSITEID");
	String siteid = mbo.getString("SITEID");
	String siteToUse = null;
	
	// The site comes from assetsiteid first, then siteid; with neither, the filter falls back to
	// the org bind, and with no org it adds no site clause.
	if ((assetsiteid != null) && assetsiteid.length() > 0) {
		criteria += " and (siteid='" + escapeSql(assetsiteid) + "')";
		siteToUse = assetsiteid;
	}
	else if ( (siteid != null) && siteid.length()>0 )
	{
		criteria += " and (siteid='" + escapeSql(siteid) + "')";
		siteToUse = siteid;
	}
	else if (! mbo.isNull("assetorgid")) {
		criteria += " and orgid=:assetorgid ";
	}
	
originalCriteria = criteria;

       String user = mbo.getUserInfo().getPersonId();
       // Used only as a non-empty check before the site-authorisation clause is added for zombie
       // tickets.
       MboSetRemote siteSet = getMboSet("exists (select 1 from siteauth where exists (select 1 from groupuser where siteauth.groupname=groupuser.groupname and groupuser.userid = '" + escapeSql(user) + "'))");
       // A zombie ticket gets only the site and authorisation filter and skips the user/custodian
       // rules.
       if(mbo.isZombie()){
    	   if(!siteSet.isEmpty()){
     	      criteria += " and siteid in (select siteid from siteauth where exists " +
     	    		"(select 1 from groupuser where siteauth.groupname=groupuser.groupname and groupuser.userid = '" + escapeSql(user) + "'))";
    	   }
    	   this.setListCriteria(criteria);
       }else{
	   
	String assetuser = mbo.getString("ASSETUSER");
	String assetcust = mbo.getString("ASSETCUST");
	// Compared by internal value, so any display synonym of PUBLIC or USERCUST matches.
	String assetfilterby = mbo.getTranslator().toInternalString("ASSETFILTERBY", mbo.getString("assetfilterby"));
	
	// PUBLIC leaves out assets that have any user/custodian record, only at the chosen site when
	// one is known.
	if (assetfilterby.equals("PUBLIC")) {
		if (siteToUse != null) {
			criteria += " and " +
				" not exists (select assetnum from assetusercust where assetusercust.siteid='" + escapeSql(siteToUse) + "' and assetusercust.assetnum=asset.assetnum) ";
		}
		else {
			criteria += " and " +
				" assetnum not in (select assetnum from assetusercust) ";
		}
		this.setListCriteria(criteria);
	}
	else if (assetfilterby.equals("USERCUST")) {
		// Neither user nor custodian is given, so an always-false filter gives an empty list.
		if ((assetuser == null || assetuser.equals("")) && (assetcust == null || assetcust.equals(""))) {
			// neither a user nor a custodian is given, so no asset matches
			this.setListCriteria("1=2");
		}
		else if (assetuser != null && !assetuser.equals("")) {
			if (assetcust != null && !assetcust.equals("")) {
				// When user and custodian are the same person, any record for that person matches,
				// with no isuser or iscustodian check. Example: user A and custodian B instead
				// give assets where A is a user or B is a custodian.
				if (assetuser.equals(assetcust)) {
					// user and custodian are the same person
					if (siteToUse != null) {
						criteria += " and " +
							"(assetnum in (select assetnum from assetusercust where assetusercust.personid=:assetuser and assetusercust.siteid='" + escapeSql(siteToUse) + "'))";
					}
					else {
						criteria += " and " +
							"(assetnum in (select assetnum from assetusercust where assetusercust.personid=:assetuser))";
					}
					this.setListCriteria(criteria);
				}
				else {
					// assets of the user or of the custodian
					criteria += " and " +
						"(assetnum in (select assetnum from assetusercust where assetusercust.personid=:assetuser and assetusercust.isuser=:yes) or " +
						"assetnum in (select assetnum from assetusercust where assetusercust.personid=:assetcust and assetusercust.iscustodian=:yes))";
					this.setListCriteria(criteria);
				}
			}
			else {
				criteria += " and " +
					"(assetnum in (select assetnum from assetusercust where assetusercust.personid=:assetuser and assetusercust.isuser=:yes ))";
				this.setListCriteria(criteria);
			}
		}
		else {
			criteria += " and " +
				"(assetnum in (select assetnum from assetusercust where assetusercust.personid=:assetcust and assetusercust.iscustodian=:yes ))";
			this.setListCriteria(criteria);
		}
	}
	else {
		// Any other filter type keeps only the status and site clauses.
		this.setListCriteria(criteria);
	}
       }
	return super.getList();
}

public void action() throws MXException, RemoteException
{
        // Clears the decision state so a new asset value starts with fresh prompts.
        assetDialogShown = false;
        glDialogShown = false;
        changeLocation = "DIDNOTASK";
        needuserchoice = false;
     Ticket ticketMbo = (Ticket) getMboValue().getMbo();
     if (changeLocation.equals("CHANGE")) {
    	 ticketMbo.setValue("Location", newLocation, 3L);
 	}
     // When asset is cleared and no location is set, make assetsiteid editable again
     if(getMboValue().isNull()) {
    	 // With no asset and no location left, the asset site becomes editable again.
    	 if(ticketMbo.getString("location") == null || ticketMbo.getString("location").equals("")){
    		 ticketMbo.setFieldFlag("assetsiteid", READONLY, false);
    	 }
     }
     
     MboRemote assetMbo = ticketMbo.getMboSet("ASSET").getMbo(0);
     // A linear asset gets its primary multi-asset record created.
     if(assetMbo != null && assetMbo.getBoolean("IsLinear")) {
    	 (ticketMbo).createPrimaryMultiAssetRecord();
     }
}

public static MboRemote getAssetWithoutSiteId(MboRemote ticket, MboValue assetMbv, Translate xlator) throws RemoteException, MXException {
	MboRemote asset = null;
	//get the assetnum from the mbo
	SqlFormat sqlf = new SqlFormat("assetnum=:1 and status not in (" + xlator.toExternalList("LOCASSETSTATUS", "DECOMMISSIONED") + ")");
	sqlf.setObject(1, "ASSET", "assetnum", assetMbv.getString());
	
	MboSetRemote assetsset = ticket.getMboSet("$$$$$$-ASSET", "ASSET", sqlf.format());
	
	// Advances until it finds a row whose site equals the ticket's assetsiteid. Example: rows in
	// sites A and B with assetsiteid B give the B row. With assetsiteid null no row matches, and
	// the first row is used.
	for (int i = 0;
			(asset = assetsset.getMbo(i)) != null &&
			(ticket.isNull("assetsiteid") || !asset.getString("siteid").equals(ticket.getString("assetsiteid"))); i++) {
	}
	if (asset == null) {
		// May still be null when no asset has this number.
		asset = assetsset.getMbo(0);
	}

	return asset;
}

private void determineLocationAction() throws MXException, RemoteException
{
	MboRemote asset;
	LocationRemote lr=null;
	MboRemote ar;
	MboSetRemote assetsset;
        int userInput;
	String assetsiteid;
	
	Ticket ticket = (Ticket ) (this.getMboValue()).getMbo();
	String oldLocation = ticket.getString("Location");

	assetsset = ticket.getMboSet("ASSET");
	asset = null;
	assetsiteid=null;

	// No asset through the relationship: look it up without the site
	if (assetsset.isEmpty()) {
		// Falls back to the cross-site lookup when the relationship finds no asset.
		asset = getAssetWithoutSiteId(ticket, this.getMboValue(), this.getTranslator());
	}
	if (asset == null) {
		// Only runs when the relationship has rows. The last row that is OPERATING or NOT READY
		// wins, and with none the asset stays null.
		for (int i=0; i < assetsset.count(); i++) {
			MboRemote tmpAsset = assetsset.getMbo(i);
			String status = this.getTranslator().toInternalString("LOCASSETSTATUS",tmpAsset.getString("STATUS"));
			if(status.equalsIgnoreCase("OPERATING") || status.equalsIgnoreCase("NOT READY")) {
				asset = tmpAsset;
			}
		}
	}
	if(asset != null) {
        newLocation = asset.getString("location");
		assetsiteid=asset.getString("siteid");
	}
	else
		newLocation=null;
	// assetsiteid is updated when it is empty or differs from the found asset's site; when no
	// asset is found, an empty assetsiteid is set to null.
	if(ticket.isNull("assetsiteid") || (assetsiteid != null && !assetsiteid.equals(ticket.getString("assetsiteid")))){
		ticket.setValue("assetsiteid", assetsiteid, NOACCESSCHECK);	
	}
	// Blank and null locations are both treated as empty text so the comparison below is by
	// content.
	if (newLocation == null || newLocation.trim().equals("") )
		newLocation = "";
	if (oldLocation == null || oldLocation.trim().equals("") )
		oldLocation = "";

    if (!newLocation.equals(oldLocation )) {
 			lr = null;
 	    	 	    	 ar = ticket.getMboSet("ASSET").getMbo(0);
 	    	    	if (ar != null) {
 	    	    		lr = (LocationRemote)ar.getMboSet("LOCATION").getMbo(0);
 	    		}
 	    	
     		// An empty ticket location is filled in without asking.
     		if (oldLocation.equals("") )
 			changeLocation = "CHANGE";
     		else if ( !ticket.isNull("Location") && !newLocation.equals( ticket.getString("Location") ))  {
				UserInfo userInfo = ticket.getUserInfo();

				/*
				 * Normally we would prompt, but if running non-interactively we will not prompt.
				 */
				if (!userInfo.isInteractive()) {

					if ((ticket.getString("Location") == null || ticket.getString("Location").equals("") ) && !newLocation.equals("")){
						ticket.setValue("LOCATION",newLocation,3L);
						ticket.applyAssetLoc();
				 		String mergedGLAccount=ticket.calcGLAccount();
						ticket.setValue("GLAccount",mergedGLAccount,NOACCESSCHECK);
					}

				} else {

					Object[] temp = {newLocation};
					userInput = MXApplicationYesNoCancelException.getUserInput("ticketassetlocation_change", MXServer.getMXServer(), userInfo);
					// NO keeps the location but leaves the GL marked to change, so the GL check
					// still runs. NULL means no answer yet: throwing the exception carries the
					// question, and needuserchoice makes validate ask again.
					switch(userInput) {
					case MXApplicationYesNoCancelException.NO:

						changeLocation = "NOCHANGE";
						changeGL = "CHANGE"; /*
											 * if location doesn't change, the current GL is still checked against the merged one.
											 */
						needuserchoice = false;
						break;

					case MXApplicationYesNoCancelException.YES:

						changeLocation = "CHANGE";
						changeGL = "CHANGE";
						needuserchoice = false;
						break;

					case MXApplicationYesNoCancelException.NULL:

						needuserchoice = true;
						throw new MXApplicationYesNoCancelException("ticketassetlocation_change", "ticket", "AssetChangeLocation", temp);
					}

					ticket.applyAssetLoc();
				}
			}
 	} else {
 		// When the location is unchanged, the asset location data is applied and the GL is set to
 		// the merged value straight away.
 		ticket.applyAssetLoc();
 		String mergedGLAccount=ticket.calcGLAccount();
		ticket.setValue("GLAccount",mergedGLAccount,NOACCESSCHECK);
	}
}

private void determineGLAccountAction() throws MXException, RemoteException
{
        int userInput;
	String glAccount;

	Ticket ticket = (Ticket ) (this.getMboValue()).getMbo();
	MboValue glValue = this.getMboValue("GLAccount");
	glAccount = getMboValue("GLAccount").getString();

	String mergedGLAccount=ticket.calcGLAccount();

	UserInfo userInfo = (this.getMboValue()).getMbo().getUserInfo();
        MboValue assetValue = this.getMboValue(); 
	// No asset, no GL change.
	if (assetValue.isNull())
		return;


	// An empty GL account takes the merged value without a prompt.
	if ( glAccount.equals("")) 
{
	glValue.setValue(mergedGLAccount, 2L);

} else if (!glAccount.equals(mergedGLAccount)) {
					
userInput = MXApplicationYesNoCancelException.getUserInput("TICKETGL", MXServer.getMXServer(), userInfo);
		
// NULL throws to ask the user. YES takes the merged account. NO writes back the current account
// and marks the GL as unchanged.
switch(userInput) {
case MXApplicationYesNoCancelException.NULL:

throw new MXApplicationYesNoCancelException("TICKETGL", "ticket", "ChangeGLAccount");

case MXApplicationYesNoCancelException.YES:
 
glValue.setValue(mergedGLAccount, 2L);
changeGL = "CHANGE";
needuserchoice = false;
break;

case MXApplicationYesNoCancelException.NO:
 
glValue.setValue( glAccount, 2L);
changeGL = "NOCHANGE";
needuserchoice = false;
		}

		
	}
}
	public void setCIForAsset() throws MXException, RemoteException {
		Ticket ticketMbo = (Ticket) getMboValue().getMbo();
		// Copies the CI of the first ASSETCI row; with no row, cinum is left as it is.
		MboRemote ci = ticketMbo.getMboSet("ASSETCI").getMbo(0);
		 
		if(ci != null){
			String cinum = ci.getString("cinum");
			ticketMbo.setValue("cinum", cinum , 11L);
		}
		
	}


	//////////////////////////////////////////////////////////////
	/*** Replacement Confirm ****************************************************************************/
	String newLocation = "";
	/**
	 * Decision state shared across validate passes: newLocation holds the asset's location, and
	 * changeLocation is DIDNOTASK, CHANGE or NOCHANGE. changeGL is CHANGE or NOCHANGE, and
	 * needuserchoice stays true while the location prompt awaits an answer.
	 */
	boolean needuserchoice = false;
	boolean assetDialogShown = false;
	boolean glDialogShown = false;
	String changeLocation = "DIDNOTASK";
	String changeGL = "CHANGE";
	WOTKTCommonFld saReplacementController;

	/*** End Replacement Confirm ************************************************************************/

}
