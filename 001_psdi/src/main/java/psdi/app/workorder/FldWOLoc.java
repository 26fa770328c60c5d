/*
 * Validates and applies a change to a work order's location, driving a chain of yes/no/cancel
 * prompts and then carrying out the chosen results. validate asks, in order, to confirm the
 * location change, to handle service address replacement through the WOTKTCommonFld controller, to
 * take the location's asset, to merge the GL account and to change the safety plan. Each prompt
 * throws MXApplicationYesNoCancelException while no answer is recorded, so validate runs again
 * after every answer, and the instance fields carry decisions between passes. action then applies
 * the recorded decisions through coordinateAssetLocChange, checks warranty and contracts, sets the
 * LOS/LMS and loop fields, and keeps the primary linear multi-asset record and haslinear in step
 * with the asset. Non-interactive sessions skip the prompts and take default choices.
 */
package psdi.app.workorder;

import com.ibm.tivoli.maximo.srvad.app.common.WOTKTCommonFld;

import java.rmi.RemoteException;

import psdi.app.asset.LinearRefMethod;
import psdi.app.location.FldLocation;
import psdi.app.location.LocationRemote;
import psdi.iface.mic.IntegrationContext;
import psdi.mbo.DomainInfo;
import psdi.mbo.GLFormat;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

/**
 * Extends the plain location field with work-order coordination; its fields hold prompt answers
 * across repeated validate passes for one field instance, so they must be reset after each
 * completed or cancelled change.
 */
public class FldWOLoc extends FldLocation
{
	/**
	 * If the safety plan is changed, this flag is set to indicate
	 * the action. Valid values: CHANGE, NOCHANGE, REMOVE, CANCEL, and DIDNOTASK.
	 */	
	String changeSafetyPlan="DIDNOTASK";
	/**
	 * Safety plan ID read from the work order by determineSafetyPlanAction;
	 * coordinateAssetLocChange writes it only when changeSafetyPlan is CHANGE.
	 */
	String newSafetyPlanID = "";
	/**
	 * Refreshed from wo.hasSafetyPlan() on each determineSafetyPlanAction call; a CANCEL on the
	 * safety plan blocks coordination only while this is true, and its negation is passed to
	 * applyAssetLoc.
	 */
	boolean hadSafetyPlan = true;
	/**
	 * When true, validate skips the asset prompt unless needuserchoice is set; the safety plan
	 * prompts set it, and action and resetFldState clear it.
	 */
	boolean locDialogShown = false;
	/**
	 * When true, validate skips determineGLAccountAction; set together with locDialogShown by the
	 * safety plan prompts.
	 */
	boolean glDialogShown = false;
	/**
	 * Asset decision for the current change: DIDNOTASK, CHANGE, NOCHANGE or CANCEL; only CHANGE
	 * makes validate and coordinateAssetLocChange write newAssetNum.
	 */
	String changeAssetNum ="DIDNOTASK";
	/**
	 * Set when the user answers YES to the asset prompt; lets validate lift NOSETVALUE on assetnum
	 * around its own write during an API call.
	 */
	boolean disableNoSetValueFlag = false;
	/**
	 * Starts as CHANGE so the GL merge is considered even when the asset is not changed; NOCHANGE
	 * records that the user kept the current account.
	 */
	String changeGL = "CHANGE";
	/**
	 * Asset returned by the selected location's getAssetForLocation, recomputed on every
	 * determineAssetNumAction call.
	 */
	String newAssetNum = "";
    /**
     * True while the asset prompt has been thrown but not answered; forces determineAssetNumAction
     * on the next pass even when locDialogShown is set.
     */
    boolean needuserchoice=false;
    /**
     * Holds the service address prompt state; reset together with the other fields by
     * resetFldState.
     */
    WOTKTCommonFld saReplacementController;
    /**
     * Marks that the replacement question was raised in this pass, so the answer is read once and
     * the flag cleared before reading.
     */
    private boolean didPromptForReplacement = false;

	/**
	 * One controller is created per field instance, so its prompt state lives exactly as long as
	 * this field object.
	 */
	public FldWOLoc(MboValue mbv) throws MXException
    {
        super(mbv);
        saReplacementController = new WOTKTCommonFld();
    }


    public void validate() throws MXException, RemoteException
    {
        // The owning record is cast to WO because the coordination calls below are WO methods.
        WO thisWO = (WO) getMboValue().getMbo();                
        
        // Base location checks run first, so an invalid location fails before any prompt is
        // raised.
        super.validate();
        
        //add for service address        
        UserInfo userInfo = thisWO.getUserInfo();
        // Non-interactive sessions never see a prompt; the asset and GL decisions for them are
        // made later in coordinateAssetLocChange during action.
        if(!userInfo.isInteractive()){
            saReplacementController.executeNonInteractiveFlow(getMboValue());
            return;
        }
        
        // The first LINEARRELATED record is taken as the primary linear asset; an empty set leaves
        // primaryAsset null.
        MboSetRemote primaryAssetSet  = thisWO.getMboSet("LINEARRELATED");
        MboRemote primaryAsset = null;
        if (! primaryAssetSet.isEmpty())
        	primaryAsset = primaryAssetSet.getMbo(0);
        // Asked only while no asset decision exists and either the primary linear asset has
        // performmoveto set or AUTOATTRUPDATE rows exist; any recorded answer, NO included, lets
        // validation go on.
        if (changeAssetNum.equals("DIDNOTASK") && (primaryAsset != null && primaryAsset.getBoolean("performmoveto") || 
            !thisWO.getMboSet("AUTOATTRUPDATE").isEmpty())) {
            
            int userInput = MXApplicationYesNoCancelException.getUserInput("wolocationchange", MXServer.getMXServer(), userInfo);
            // NULL means the user has not answered yet; throwing sends the question to the client,
            // and the field is validated again once an answer exists.
            if (userInput == MXApplicationYesNoCancelException.NULL){
                throw new MXApplicationYesNoCancelException("wolocationchange", "workorder","locationchange");
            }
        }
        
        // The GL answer is read here, before determineGLAccountAction asks again, so a CANCEL
        // recorded on an earlier pass rolls the whole change back.
        int userInput = MXApplicationYesNoCancelException.getUserInput("WOGL", MXServer.getMXServer(), userInfo);
        
        // A CANCEL answer to the GL prompt, or a cancelled replacement prompt, rolls the location
        // back and clears all dialog state so the next change starts fresh.
        if (userInput == MXApplicationYesNoCancelException.CANCEL || saReplacementController.hasPromptedAndCancelled(userInfo)){
        	resetFldState();
        	return;
        }
            
        // An emptied location may need the service address replacement confirmed before the rest
        // runs.
        if (getMboValue().isNull()){                
            //for add empty location , let the system prompt user to choose continue or not
            if (saReplacementController.needsToConfirmAsset(userInfo) && !thisWO.getWOServiceAddress().isAddressChanged()){
                // The replacement prompt is asked first to raise the question; the second call
                // below reads the answer on the next pass, and a CANCEL response undoes the change.
                didPromptForReplacement = true;
                saReplacementController.confirmReplacementByAssetOrDelete(getMboValue("AssetNum"));
            }
                        
            if ( didPromptForReplacement ){
                didPromptForReplacement = false;
                int response = saReplacementController.confirmReplacementByAssetOrDelete(getMboValue("AssetNum"));                            
                if ( response == MXApplicationYesNoCancelException.CANCEL ){
                    resetFldState();
                }
            }
        }        
                
        // Location confirmation for the service address runs only when the controller reports it
        // is needed for this user.
        if (saReplacementController.needsToConfirmLocation(userInfo)){
            saReplacementController.confirmLocation(getMboValue());
        }
        
        // Normally the asset question is asked once per change; needuserchoice keeps it asked
        // until an answer is recorded.
        if ((!locDialogShown && changeAssetNum.equals("DIDNOTASK")) || needuserchoice)
        {
            determineAssetNumAction();
        }
        
        // CHANGE comes from a YES answer, a non-interactive default, or an empty asset field with
        // a location that has an asset.
        if (changeAssetNum.equals("CHANGE")) {
            
            // In an API call where assetnum carries NOSETVALUE and the user said YES, the flag is
            // lifted only around this one write and restored right after, so other setValue paths
            // stay blocked.
            if (IntegrationContext.getCurrentContext() != null && IntegrationContext.getCurrentContext().isAPICall() && getMboValue("assetnum").isFlagSet(NOSETVALUE) && disableNoSetValueFlag) {
                //prevent triggers or other attribute or field coordiation using setValue from firing, there will be setvalue from location
                getMboValue("assetnum").setFlag(NOSETVALUE, false);
                thisWO.setValue("assetnum", newAssetNum, 11L);
                getMboValue("assetnum").setFlag(NOSETVALUE, true);
            } else {
                thisWO.setValue("assetnum", newAssetNum, 11L);
            }
            
            // The asset confirmation of the service address controller is raised only after the
            // new asset has been written.
            if (saReplacementController.needsToConfirmAsset(userInfo)){
                saReplacementController.confirmAsset(getMboValue("AssetNum"));
            }
            
            //change the asset dominId for location changing,for crossover , need to create asset crossoveroper
            MboValue value = getMboValue("AssetNum");
            // A null domain ID means the asset field has no domain, and the crossover step is
            // skipped.
            String domainid = getMboValue("AssetNum").getMboValueInfo().getDomainId();
            if(domainid != null){
  
                // Matches this domain only when its type is listed as CROSSOVER in the DOMTYPE
                // synonym domain.
                SqlFormat sqf = new SqlFormat("domainid=:1 and domaintype in (select value from synonymdomain where domainid='DOMTYPE' and maxvalue='CROSSOVER')");
                sqf.setObject(1, "MAXDOMAIN", "DOMAINID", domainid);
                // getMbo(0) returns null when no such domain row exists, which the next check
                // handles.
                MboRemote domain = getMboValue().getMbo().getMboSet("$MAXDOMAIN", "MAXDOMAIN", sqf.format()).getMbo(0);
                if(domain != null && !domain.getMboSet("CROSSOVERDOMAIN").isEmpty()){
                    // With crossover rows present, the domain object's action runs against the
                    // AssetNum value after the asset has changed.
                    DomainInfo info = MXServer.getMXServer().getMaximoDD().getDomainInfo(domainid);
                    info.getDomainObject(value).action();
                }
            }        
        }
        
                
        // The GL question is asked at most once per change, and only when the asset changed or a
        // GL merge is still wanted.
        if (!glDialogShown && (changeAssetNum.equals("CHANGE") || changeGL.equals("CHANGE")))
        {
            determineGLAccountAction();
        }         
        
        // The controller's action runs after the asset and GL decisions, so it sees the final
        // values.
        saReplacementController.executeAction(getMboValue());
        // The safety plan check runs last; its prompts set locDialogShown and glDialogShown before
        // throwing, so on the answered pass the asset and GL prompts are not repeated.
        determineSafetyPlanAction();            
    }
    
    private void resetFldState()  throws MXException, RemoteException
    {
        // Restores the location to its value before this change.
        getMboValue().setValue(getMboValue().getPreviousValue().toString(), 11);        
    	
        // The asset is rolled back only when this change had replaced it; a null asset is left as
        // it is.
        if (changeAssetNum.equals("CHANGE"))
        {
            if ((!getMboValue("AssetNum").isNull())) {
                getMboValue("AssetNum").setValue(getMboValue("AssetNum").getPreviousValue().toString(), 11);
            }
        }

        // All dialog state returns to its starting values so the next location edit asks every
        // question again.
        needuserchoice = false;
        locDialogShown = false;
        glDialogShown = false;
        changeGL="CHANGE";
        changeAssetNum="DIDNOTASK";
        
        // The service address controller's own prompt state is cleared too, or its cancelled
        // answer would be seen again.
        saReplacementController.reset();

    }
    
    public void action() throws MXException, RemoteException
    {
        // Dialog flags are reset here because action runs after all prompts for this change have
        // been answered; the next location edit must ask again. The asset answer is cleared only
        // once the coordination has read it.
        locDialogShown = false;
        glDialogShown = false;
        needuserchoice = false;
    	
        // Skip coordination while an asset/location change is already being applied
        if (!MXServer.getBulletinBoard().isPosted("WO.ApplyingAssetLoc")) { coordinateAssetLocChange(); }
        changeAssetNum="DIDNOTASK";
        
        WO wo = (WO) getMboValue().getMbo();                 
        // Runs after coordination, so the warranty check sees the asset and location as applied.
        performWarrantyContractCheck(wo);        
		
		wo.clearMoveandDeleteAttrUpdate();
		
		copyLoopValueFromLocation();
		
		// An empty location forces LOS and LMS off and read-only; any location makes them editable
		// again without changing their values.
		if (wo.getString("location").equals(""))
		{
			wo.setValue("los", false, MboConstants.NOACCESSCHECK);
			wo.setValue("lms", false, MboConstants.NOACCESSCHECK);
			wo.setFieldFlag("los", MboConstants.READONLY, true);
			wo.setFieldFlag("lms", MboConstants.READONLY, true);
		}
		else
		{
			wo.setFieldFlag("los", MboConstants.READONLY, false);
			wo.setFieldFlag("lms", MboConstants.READONLY, false);
		}
		
		//check if primary linear asset exists..
		//check if asset is linear, if it is then create new MultiAsset record
		//if not, then obtain any existing MultiAsset record on workorder indicated as
		//linear, if any exist, then turn haslinear off on workorder.

		MboRemote assetMbo = null;
		// The asset record is fetched only when assetnum is set, so assetMbo stays null for
		// location-only work orders.
		if (wo != null && (!wo.isNull("assetnum")))	
			assetMbo = wo.getMboSet("ASSET").getMbo(0);
		if (assetMbo != null && assetMbo.getBoolean("IsLinear"))
		{
			// Plain work orders, not WOCHANGE, WORELEASE or WOACTIVITY, get haslinear set whenever
			// the primary asset is linear.
			createPrimaryMultiAssetRecord(assetMbo);
			if (wo != null && wo.isBasedOn("WORKORDER") &&
				!wo.isBasedOn("WOCHANGE") &&
				!wo.isBasedOn("WORELEASE") &&
				!wo.isBasedOn("WOACTIVITY"))
				wo.setValue("haslinear", true);
		}
		else
		{
			//This block of code is for non-linear assets
			MultiAssetLocCISetRemote multiAssetSet =
				(MultiAssetLocCISetRemote)wo.getMboSet("LINEARRELATED");
			// For a non-linear or missing asset, an existing primary linear row keeps its record
			// but its linear fields are cleared and made read-only.
			MultiAssetLocCIRemote multiAssetMbo = (MultiAssetLocCIRemote)multiAssetSet.getMbo(0);
			if (multiAssetMbo != null)
			{
				wo.clearPrimaryLinearAssetFields(multiAssetMbo);
				wo.setPrimaryLinearAssetFieldsReadOnly(multiAssetMbo, true);
			}
			
			if (wo != null && wo.isBasedOn("WORKORDER") &&
				!wo.isBasedOn("WOCHANGE") &&
				!wo.isBasedOn("WORELEASE") &&
				!wo.isBasedOn("WOACTIVITY"))
			{
				boolean done = false;
				MultiAssetLocCIRemote multiAsset = null;
				multiAssetSet = (MultiAssetLocCISetRemote)wo.getMboSet("MULTIASSETLOCCI");
				// Scans MULTIASSETLOCCI rows and stops at the first one whose asset is linear;
				// haslinear is cleared only when no row has a linear asset.
				for (int ii = 0; (multiAsset = (MultiAssetLocCIRemote)multiAssetSet.getMbo(ii)) != null && !done; ii++)
				{
					if (!multiAsset.isNull("assetnum"))
					{
						assetMbo = multiAsset.getMboSet("ASSET").getMbo(0);
						if (assetMbo.getBoolean("islinear"))
							done = true;
					}
				}
				if (!done)
					wo.setValue("haslinear", false);
			}
		}
	}

	private void createPrimaryMultiAssetRecord(MboRemote assetMbo)
		throws MXException, RemoteException
	{
		// Returns at once for a null or non-linear asset, so callers need not check first.
		if (assetMbo == null || !assetMbo.getBoolean("IsLinear"))
			return;
			
		WO woMbo = (WO) getMboValue().getMbo();
		MboSetRemote multiAssetSet = woMbo.getMboSet("LINEARRELATED");
		
		// A work order being deleted or with no asset keeps no primary linear rows, so every
		// LINEARRELATED row is deleted.
		if (woMbo.toBeDeleted() || woMbo.isNull("assetnum"))
		{
			if (!multiAssetSet.isEmpty())
				multiAssetSet.deleteAll();
			return;
		}
		
		// The first LINEARRELATED row is reused as the primary, with its old linear fields
		// cleared; a new row is added only when the set is empty.
		MultiAssetLocCIRemote multiAssetMbo = (MultiAssetLocCIRemote)multiAssetSet.getMbo(0);
		if (multiAssetMbo == null)
			multiAssetMbo = (MultiAssetLocCIRemote) multiAssetSet.add();
		else
			woMbo.clearPrimaryLinearAssetFields(multiAssetMbo);
			
		// The row is flagged primary before the work order fields are copied into it.
		multiAssetMbo.setValue("isprimary", true, 11L);
		woMbo.copyWOFieldsToMultiAsset(multiAssetMbo);
		
		woMbo.setPrimaryLinearAssetFieldsReadOnly(multiAssetMbo, false);

		// copy measures from the asset
		multiAssetMbo.setValue("startmeasure", assetMbo.getDouble("startmeasure"), MboConstants.NOACCESSCHECK);
		multiAssetMbo.setValue("endmeasure", assetMbo.getDouble("endmeasure"), MboConstants.NOACCESSCHECK);
		multiAssetMbo.setFieldFlag("startoffset", MboConstants.READONLY, true);
		multiAssetMbo.setFieldFlag("endoffset", MboConstants.READONLY, true);

		// Unit and offset reference values come from the asset's linear referencing method; start
		// and end always receive the same unit, for example measureunitid for both
		// startmeasureunitid and endmeasureunitid.
		LinearRefMethod lrmMbo = 
			(LinearRefMethod) assetMbo.getMboSet("LINEARREFMETHOD").getMbo(0);
		
		multiAssetMbo.setValue("basemeasureunitid", lrmMbo.getString("basemeasureunitid") , 11L);
		multiAssetMbo.setValue("startoffsetunitid", lrmMbo.getString("offsetmeasureunitid") , 11L);
		multiAssetMbo.setValue("endoffsetunitid", lrmMbo.getString("offsetmeasureunitid") , 11L);
		multiAssetMbo.setValue("startmeasureunitid", lrmMbo.getString("measureunitid") , 11L);
		multiAssetMbo.setValue("endmeasureunitid", lrmMbo.getString("measureunitid") , 11L);
		multiAssetMbo.setValue("startyoffsetref", lrmMbo.getString("yoffsetref") , 11L);
		multiAssetMbo.setValue("endyoffsetref", lrmMbo.getString("yoffsetref") , 11L);
		multiAssetMbo.setValue("startzoffsetref", lrmMbo.getString("zoffsetref") , 11L);
		multiAssetMbo.setValue("endzoffsetref", lrmMbo.getString("zoffsetref") , 11L);
	}

    /**
     * Warranty Contract Check
     *
     */
    private void performWarrantyContractCheck(WO wo) throws RemoteException, MXException {
        
        // Warranty contracts are updated on every call, before any of the early returns below.
        wo.updateWarrantyContracts();
        
        //disable warning for location warranty/contract line prompt
        boolean checkWarr =
            wo.getMboServer().getMaxVar().
            getBoolean("WARREXPDATE", wo.getOrgSiteForMaxvar("WARREXPDATE"));
        // The WARREXPDATE setting for the work order's org or site turns the location notice off.
        if (checkWarr == false) {
            return;
        }
        
        //Location property not set, no need to check warranty/contract
        if (wo.isNull("LOCATION")) {
            return;
        }
        
        //do not check warranty for a child WO
        if (wo.IsCreatingChild()) {
            return;
        }
        
        
        // A new record with ORIGRECORDID set, which determineAssetNumAction and
        // determineGLAccountAction treat as a follow-up, gets no notice.
        if (wo.toBeAdded() && !wo.isNull("ORIGRECORDID") ) {
            return;
        }

        // The location counts as under warranty only when its expiry date is strictly after the
        // server date; an expiry equal to the server time gives no notice.
        boolean underWarr =
            !wo.isNull("Location.LocOper.WARRANTYEXPDATE") &&
            wo.getDate("Location.LocOper.WARRANTYEXPDATE").after(MXServer.getMXServer().getDate());

        if (underWarr) {
            // The warning names the new location value and goes onto the work order's set, so the
            // save continues.
            Object[] params = { getMboValue().getString() };
            wo.getThisMboSet().addWarning(new
                                                    MXApplicationException("workorder",
                                                                           "LocWarrantyNotice", params));

            return;
        }
        
        // Location warranty not in force; check for contracts...
        MboSetRemote woContractSet = wo.getMboSet("WOCONTRACT");
        MboRemote woContract = null;

        // The scan stops at the first contract row marked for deletion or at the first row with a
        // location, so at most one notice is added.
        for (int i = 0; (woContract = woContractSet.getMbo(i)) != null && !woContract.toBeDeleted(); i++) {
            if (!woContract.isNull("location")) {
                Object[] params = { getMboValue().getString() };
                wo.getThisMboSet().addWarning(new
                                                        MXApplicationException("workorder",
                                                                               "LocWarrantyNotice", params));

                break;
            }
        }
    }// End performWarrantyContractCheck
    
    private void coordinateAssetLocChange() throws RemoteException, MXException {
        // The posted flag makes action skip coordination while this method runs, so a nested
        // location action cannot apply the change twice.
        MXServer.getBulletinBoard().post("WO.ApplyingAssetLoc");
        
        try {
            MboValue locValue = getMboValue();
            WO wo = (WO) locValue.getMbo();       
            
            // A null location returns early, and the finally block still removes the flag.
            if (locValue.isNull())
            return;

            UserInfo userInfo = wo.getUserInfo();
            // Non-interactive sessions were not asked in validate, so their asset and GL defaults
            // are decided here.
            if (!userInfo.isInteractive()) {
                determineAssetNumAction();
                determineGLAccountAction();
            }
            
            // user has cancelled the change
            if ((changeSafetyPlan.equals("CANCEL") && hadSafetyPlan) ||
                changeAssetNum.equals("CANCEL")) {
                return;
            }
            
            //Set the safety plan values into the WO
            if (changeSafetyPlan.equals("CHANGE")) {
                // CHANGE writes the plan ID from determineSafetyPlanAction; REMOVE blanks the ID
                // and then removes the plan.
                wo.setValue("SafetyPlanID", newSafetyPlanID, MboConstants.NOACCESSCHECK);
            } else if (changeSafetyPlan.equals("REMOVE")) {
                wo.setValue("SafetyPlanID", "", MboConstants.NOACCESSCHECK);
                wo.removeSafetyPlan();
            }
            
            if (changeAssetNum.equals("CHANGE")) {
                wo.setValue("AssetNum", newAssetNum, MboConstants.NOACCESSCHECK);
            }
            // Passes true when the work order had no safety plan at the last
            // determineSafetyPlanAction call.
            wo.applyAssetLoc( ! hadSafetyPlan);
            
        }
        finally {
            // clear the flag once the change has been applied
            MXServer.getBulletinBoard().remove("WO.ApplyingAssetLoc");
        }
    }

    
	// this method displays a dialog box to the user asking them whether they want
	// to change the asset to match the newly changed location on the WO.
	// will pop up only if asset is already set on WO and the location does not match
	// the asset's location
	    
	private void determineAssetNumAction()
        throws MXException, RemoteException
    {  
    	
        // An emptied location leaves the asset decision unchanged.
        if (getMboValue().isNull()) {
            return;
        }
               
        WO wo = (WO)getMboValue().getMbo();
        boolean followup = false;
        
        // A work order with a non-empty ORIGRECORDID is treated as a follow-up.
        String origRecordID = wo.getString("origrecordid");
        if(origRecordID != null  &&  !origRecordID.equals(""))
            followup = true;
        MboValue assetAttr = getMboValue("assetnum");
        // The field's related set holds the selected location, whose own method supplies the asset
        // offered for the work order.
        LocationRemote Location = (LocationRemote)getMboSet().getMbo(0);
        newAssetNum = Location.getAssetForLocation();
        //no asset on the work order yet: take the location's asset, if any
        if (assetAttr.isNull()) {       
            if (newAssetNum != null && !newAssetNum.equals("")) {
                changeAssetNum = "CHANGE";
            }
        } else {
            String assetsLoc =  wo.getString("ASSET.LOCATION");
            // Nothing is decided when the current asset is already at the new location;
            // changeAssetNum keeps its value.
            if (!wo.getString("LOCATION").equals(assetsLoc)) {
                
                UserInfo userInfo = wo.getUserInfo();
                
                if (!userInfo.isInteractive()) {
                    // Without a user, the asset is written directly for non-follow-ups, and for
                    // follow-ups only while PM.GeneratingWork is posted.
                    if (!followup || MXServer.getBulletinBoard().isPosted("PM.GeneratingWork")) {
                        wo.setValue("AssetNum", newAssetNum, MboConstants.NOACCESSCHECK);
                    }
                } else {                
                    int assetlocationInput = MXApplicationYesNoCancelException.getUserInput("woassetlocation_change", MXServer.getMXServer(), userInfo);   
                    // The prompt runs when there is no integration context, or in an API call that
                    // has no recorded woassetlocation_change answer; an API call with an answer
                    // leaves the decision unchanged.
                    if (IntegrationContext.getCurrentContext() != null && IntegrationContext.getCurrentContext().isAPICall() && assetlocationInput == MXApplicationYesNoCancelException.NULL ||
                        IntegrationContext.getCurrentContext() == null) {
                    
                        // Both branches read the same wolocationasset_change answer; they differ
                        // only in the message shown, which names the location's asset when it has
                        // one.
                        if (newAssetNum != null && !newAssetNum.equals("")) {
                            // CANCEL is the default, so an answer other than YES, NO or NULL
                            // leaves CANCEL, which stops coordinateAssetLocChange from applying
                            // the change.
                            changeAssetNum = "CANCEL";
                            
                            int userInput = 
                                MXApplicationYesNoCancelException.getUserInput("wolocationasset_change" , MXServer.getMXServer(), userInfo);
                            switch (userInput) {
                            case MXApplicationYesNoCancelException.YES:
                                changeAssetNum = "CHANGE";
                                changeGL="CHANGE";
                                needuserchoice=false;
                                disableNoSetValueFlag = true;//api set will have set the sasset again in the loc field dispatcher, so disable that 
                                break;
                            case MXApplicationYesNoCancelException.NO:
                                changeAssetNum = "NOCHANGE";
                                changeGL="CHANGE";
                                needuserchoice=false;
                                break;
                            case MXApplicationYesNoCancelException.NULL:
                                // no answer yet: ask the user
                                needuserchoice = true;
                                Object[] params = {newAssetNum};
                                throw new MXApplicationYesNoCancelException("wolocationasset_change", "workorder","LocationChangeAsset", params );
                            default:
                            }                    
                        } else {
                            // Here newAssetNum is null or empty, so a YES carries that value into
                            // the asset field.
                            changeAssetNum = "CANCEL";
                            int userInput = 
                                MXApplicationYesNoCancelException.getUserInput("wolocationasset_change" , MXServer.getMXServer(), userInfo);
                            switch (userInput) {
                            case MXApplicationYesNoCancelException.YES:
                                changeAssetNum = "CHANGE";
                                changeGL="CHANGE";
                                needuserchoice=false;
                                disableNoSetValueFlag = true;//api set will have set the sasset again in the loc field dispatcher, so disable that 
                                break;
                            case MXApplicationYesNoCancelException.NO:
                                changeAssetNum = "NOCHANGE";
                                changeGL="CHANGE";
                                needuserchoice=false;
                                break;
                            case MXApplicationYesNoCancelException.NULL:                            
                                // no answer yet: ask the user
                                needuserchoice = true;
                                throw new MXApplicationYesNoCancelException("wolocationasset_change", "workorder","LocationChangeAssetMultiple");
                            default:
                            }                    
                        }                    
                    }
                }
            }
        }

        followup = false;
    }

    private void determineSafetyPlanAction()
        throws MXException, RemoteException
    {
        WO wo = (WO)getMboValue().getMbo();
              
        // Read before the null check so coordinateAssetLocChange always sees whether the work
        // order currently has a plan.
        hadSafetyPlan = wo.hasSafetyPlan();

        if (getMboValue().isNull()) {
            return;
        }
        
        if (hadSafetyPlan)
        {
            // the job plan was removed
            if (wo.isNull("JPNum"))
            {
                return;
            }
            
            // The plan ID the work order would now take, compared below against its stored
            // safetyplanid.
            newSafetyPlanID = wo.getSafetyPlanID();

            //case 1. SP was originally set.  Now it is set to a different value.  Ask to change.
            if (newSafetyPlanID != "" && !newSafetyPlanID.equals(wo.getString("safetyplanid"))) {

                UserInfo userInfo = wo.getUserInfo();
                // Non-interactive sessions take the new plan ID without asking.
                if (!userInfo.isInteractive()) {
                    wo.setValue("SafetyPlanID", newSafetyPlanID, MboConstants.NOACCESSCHECK); 
                } else {
                    // CANCEL is set before reading the answer, so an answer other than YES, NO or
                    // NULL leaves it.
                    changeSafetyPlan = "CANCEL";
                    int userInput = 
                        MXApplicationYesNoCancelException.getUserInput("wolocationsafety_change" , MXServer.getMXServer(), userInfo);
                    // Both dialog flags are set before a possible throw so that, once answered,
                    // the asset and GL prompts are skipped on the next pass.
                    locDialogShown = true;
                    glDialogShown = true;
                    switch (userInput) {
                    case MXApplicationYesNoCancelException.YES:
                        changeSafetyPlan = "CHANGE";
                        break;
                    case MXApplicationYesNoCancelException.NO:
                        changeSafetyPlan = "NOCHANGE";
                        break;
                    case MXApplicationYesNoCancelException.NULL:
                        throw new MXApplicationYesNoCancelException("wolocationsafety_change", "workorder","LocationChangeSafety");
                    default:
                    }                
                }
            } else if (newSafetyPlanID == "" && !newSafetyPlanID.equals(wo.getString("safetyplanid"))) {            
                // Case 2: Originally there was a SP.  Now there isn't.  Ask to remove                
    
                UserInfo userInfo = wo.getUserInfo();
                // Non-interactive sessions take the new, empty plan ID without asking.
                if (!userInfo.isInteractive()) {
                    wo.setValue("SafetyPlanID", newSafetyPlanID, MboConstants.NOACCESSCHECK); 
                } else {
                    // As in case 1, CANCEL stays unless the answer is YES (REMOVE) or NO
                    // (NOCHANGE).
                    changeSafetyPlan = "CANCEL";
                    int userInput = 
                        MXApplicationYesNoCancelException.getUserInput("wolocation_change_not_required", MXServer.getMXServer(), userInfo);
                    locDialogShown = true;
                    glDialogShown = true;
                    switch (userInput) {
                    case MXApplicationYesNoCancelException.YES:
                        changeSafetyPlan = "REMOVE";
                        break;
                    case MXApplicationYesNoCancelException.NO:
                        changeSafetyPlan = "NOCHANGE";
                        break;
                    case MXApplicationYesNoCancelException.NULL:
                        throw new MXApplicationYesNoCancelException("wolocation_change_not_required", "workorder","LocationSafetyPlanNotRequired");
                    default:
                    }                 
                }
            }
        }
        else
        {
            // A work order without a safety plan never prompts, and its plan is left alone during
            // coordination.
            changeSafetyPlan = "NOCHANGE";
        }
    }

	private void determineGLAccountAction()
		throws MXException, RemoteException
	{
        MboValue glValue = getMboValue("GLAccount");
        String glAccount = getMboValue("GLAccount").getString();
        // Computed before the null check because calcMergedGLAccount also sets the GL field and
        // its read-only state.
        String mergedGLAccount = calcMergedGLAccount();
                
        UserInfo userInfo = getMboValue().getMbo().getUserInfo();
        
        MboValue locValue = getMboValue();
		if (locValue.isNull())
		return;
        
		WO wo = (WO)getMboValue().getMbo();
        boolean followup = false;
        
        // A work order with a non-empty ORIGRECORDID is treated as a follow-up.
        String origRecordID = wo.getString("origrecordid");
        if(origRecordID != null  &&  !origRecordID.equals(""))
            followup = true;

        // An empty GL account in an interactive session takes the merged account without a prompt.
        if (glAccount.equals("") && userInfo.isInteractive()) {
            glValue.setValue(mergedGLAccount, MboConstants.NOACCESSCHECK);         
        } else if (!glAccount.equals("") && userInfo.isInteractive()) {
            // The prompt is raised only when the merged account is non-empty and differs from the
            // current one.
            if (userInfo.isInteractive() && mergedGLAccount!=null && !mergedGLAccount.equals("") && !glAccount.equals(mergedGLAccount)) {
                
                int userInput = MXApplicationYesNoCancelException.getUserInput("WOGL", MXServer.getMXServer(), userInfo);
                
                // auto merge of gl account for the generate ncessary pm.
                if (MXServer.getBulletinBoard().isPosted("PM.GeneratingWork")) {
                    userInput = MXApplicationYesNoCancelException.YES;
                }
                
                // CANCEL is not handled here; validate reads the WOGL answer on the next pass and
                // rolls the change back.
                switch (userInput) {
                case MXApplicationYesNoCancelException.YES:
                    glValue.setValue(mergedGLAccount, MboConstants.NOACCESSCHECK);
                    changeGL="CHANGE";
                    needuserchoice=false;
                    break;
                case MXApplicationYesNoCancelException.NO:
                    glValue.setValue(glAccount, MboConstants.NOACCESSCHECK);
                    changeGL="NOCHANGE";
                    needuserchoice=false;
                    break;  
                case MXApplicationYesNoCancelException.NULL:
                    throw new MXApplicationYesNoCancelException("WOGL","workorder","ChangeGLAccount");                    
                }
            }
        } else if (!userInfo.isInteractive()) {
            // Non-interactive sessions take a non-empty merged account whenever it differs from
            // the current one.
            if (mergedGLAccount!=null && !mergedGLAccount.equals("") && !glAccount.equals(mergedGLAccount)) {
                glValue.setValue(mergedGLAccount, MboConstants.NOACCESSCHECK);
            }
        } else if (!followup || MXServer.getBulletinBoard().isPosted("PM.GeneratingWork")) {
            glValue.setValue(mergedGLAccount, MboConstants.NOACCESSCHECK);                
        }

        followup = false;
        
        // Edit settings are fetched once from the WO service and cached on the work order.
        if (wo.settings == null) {
            wo.settings = ((WOService) wo.getMboServer()).getEditSettings(wo);
        }
        
        // GL stays read-only for ChargeStore work orders or when the settings forbid GL edits.
        wo.setFieldFlag("GLAccount", MboConstants.READONLY, wo.getBoolean("ChargeStore") || (wo.settings != null && !wo.settings.canEditGL())); 
	}

	private String calcMergedGLAccount()
		throws RemoteException, MXException
	{
		MboValue glValue = getMboValue("GLAccount");

		GLFormat fmt = null;

		// ChargeStore work orders use the asset's rotsuspacct as the account and lock the GL
		// field; without an asset the result is empty.
		if (getMboValue("ChargeStore").getBoolean())
		{
			if (!getMboValue("assetnum").isNull())
			{
				String rotSusp = getMboValue().getMbo().getString("asset.rotsuspacct");
				glValue.setValue(rotSusp, MboConstants.NOACCESSCHECK);
				glValue.setReadOnly(true);
				return rotSusp;
			}
			else
				return "";
		}
		
		// Outside ChargeStore the GL field is made editable again before the merge.
		glValue.setReadOnly(false);

		String assetGl = "";
		String locGl = "";
		// A missing asset or location leaves its part as the empty string.
		if (!getMboValue("assetnum").isNull())
			assetGl = getMboValue().getMbo().getString("asset.glaccount");
	    if (!getMboValue("location").isNull())
			locGl = getMboValue().getMbo().getString("location.glaccount");
	    
	    // merge asset and location gl accounts by default

        if (assetGl.equals("") && locGl.equals("")) {
            // With neither account set, the result is empty, which makes determineGLAccountAction
            // skip the prompt.
            return "";
        }
        
        // The asset account is the base and the location account is merged into it for the work
        // order's org; an empty asset account gives a base built from the empty string.
        fmt = new GLFormat(assetGl, getMboValue("orgid").getString());
        fmt.mergeString(locGl);
        return fmt.toDisplayString();
	}

	protected void copyLoopValueFromLocation() throws RemoteException, MXException
	{
		// Copies PLUSCLOOP from the first related location; with no location record the work
		// order's value is left unchanged.
		MboRemote wo = getMboValue().getMbo();
		MboSetRemote locationSet = wo.getMboSet("LOCATION");
		if (!locationSet.isEmpty() )
		{
			MboRemote location = locationSet.getMbo(0);
			wo.setValue("PLUSCLOOP", location.getBoolean("PLUSCLOOP"));
		}
	}
	
}
