package psdi.app.workorder;

import com.ibm.tivoli.maximo.srvad.app.common.WOTKTCommonFld;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

import psdi.app.asset.FldAssetnum;
import psdi.app.asset.LinearRefMethod;
import psdi.iface.mic.IntegrationContext;
import psdi.mbo.DomainInfo;
import psdi.mbo.GLFormat;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.CombineWhereClauses;
import psdi.util.CommonUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

public class FldWOAssetnum extends FldAssetnum
{
	/**
	 * changeSafetyPlan holds CANCEL, CHANGE, NOCHANGE or REMOVE; changeLocation holds DIDNOTASK,
	 * CHANGE, NOCHANGE or CANCEL.
	 */
	String changeSafetyPlan = "CANCEL";
	String newSafetyPlanID = "";
	boolean hadSafetyPlan = true;
	boolean assetDialogShown = false;
	boolean glDialogShown = false;
	String changeLocation = "DIDNOTASK";
	boolean disableNoSetValueFlag = false;
	String changeGL = "CHANGE";
	String newLocation = "";
	/**
	 * Set while the location question waits for an answer, so the next validate asks it again.
	 */
	boolean needuserchoice = false;
	WOTKTCommonFld saReplacementController;
	boolean checkedSAchange = false;
	
	public FldWOAssetnum (MboValue mbv) throws MXException {
		super(mbv);
		saReplacementController = new WOTKTCommonFld();
	}


	public void validate () throws MXException, RemoteException
	{
		int userInput;

		WO thisWO = (WO) getMboValue().getMbo();
		
		// Charge-store work orders with actuals cannot change asset; this is checked before the
		// parent validation.
		if ((thisWO.getBoolean("CHARGESTORE")) && (thisWO.hasActuals())) {
			Object params[] = { thisWO.getString("WONUM") };
			throw new MXApplicationException("workorder", "AssetCSActuals", params);
		}
		super.validate();
		UserInfo userInfo = thisWO.getUserInfo();
		// Non-interactive sessions are handled entirely by the replacement controller, with no
		// dialogs.
		if (!userInfo.isInteractive())
		{
			saReplacementController.executeNonInteractiveFlow(getMboValue());
			return;
		}
		MboSetRemote primaryAssetSet = thisWO.getMboSet("LINEARRELATED");
		MboRemote primaryAsset = null;
		if (!primaryAssetSet.isEmpty())
		{
			primaryAsset = primaryAssetSet.getMbo(0);
		}
		if ((primaryAsset != null && primaryAsset.getBoolean("performmoveto")) 
			|| !thisWO.getMboSet("AUTOATTRUPDATE").isEmpty()) {
			userInput = MXApplicationYesNoCancelException.getUserInput("woassetchange", MXServer.getMXServer(), userInfo);
			// NULL means no answer has been given yet; the exception carries the question to the
			// user.
			if (userInput == MXApplicationYesNoCancelException.NULL) {
				throw new MXApplicationYesNoCancelException("woassetchange", "workorder", "assetchange");
			}
		}
		userInput = MXApplicationYesNoCancelException.getUserInput("WOGL", MXServer.getMXServer(), userInfo);
		// A CANCEL on the WOGL prompt, or a cancelled replacement prompt, skips all follow-up
		// steps and restores the previous asset through resetFldState.
		if (userInput != MXApplicationYesNoCancelException.CANCEL && !saReplacementController.hasPromptedAndCancelled(userInfo)){
			if (getMboValue().isNull())
			{
				if (saReplacementController.needsToConfirmLocation(userInfo))
				{
					didPromptForReplacement = true;
					saReplacementController.confirmReplacementByLocationsOrDelete(getMboValue("Location"));
				}
				//a possible subtle/edge case that can happen is if the user:
				//1. sets the Asset to Null
				//2. Confirms the Location selection
				//3. Confirms the primary SP selection
				//4. Selects to change the location of the WO
				//5. Clicks OK on the new location confirmation
				
				//the replacement confirmation is re-executed here so that the resulting
				//cancel value is known before the changeover logic runs.
				if (didPromptForReplacement)
				{
					didPromptForReplacement = false;
					int response = saReplacementController.confirmReplacementByLocationsOrDelete(getMboValue("Location"));
					// Cancelling the repeated replacement prompt undoes the asset change.
					if (response == MXApplicationYesNoCancelException.CANCEL)
					{
						resetFldState();
					}
				}
			}
			if (saReplacementController.needsToConfirmAsset(userInfo))
			{
				saReplacementController.confirmAsset(getMboValue());				
			}
			// Runs once per change unless the previous run threw to ask the user (needuserchoice),
			// so the re-run of validate replays the question and reads the answer.
			if ((assetDialogShown == false && changeLocation.equals("DIDNOTASK"))||needuserchoice) {
				determineLocationAction();
			}
			if (changeLocation.equals("CHANGE")) {
				// For an API call where the user accepted the new location, NOSETVALUE on location is
				// cleared just for this write and set again afterwards, so the write goes through
				// and the flag ends as it was.
				if (IntegrationContext.getCurrentContext()!=null && IntegrationContext.getCurrentContext().isAPICall() && getMboValue("location").isFlagSet(NOSETVALUE) && disableNoSetValueFlag)  {
					getMboValue("location").setFlag(NOSETVALUE, false);
					thisWO.setValue("location", newLocation, 11L);
					getMboValue("location").setFlag(NOSETVALUE, true);
				} else
					thisWO.setValue("location", newLocation, 11L);
				if (saReplacementController.needsToConfirmLocation(userInfo))
				{
					saReplacementController.confirmLocation(getMboValue("Location"));				
				}
				setCIForAsset();

				// if the location's domain has crossover domains, run its action
				MboValue locationMV = getMboValue("Location");
				// Crossover actions run only if the location domain is of a type listed as
				// CROSSOVER in DOMTYPE and has related crossover domains.
				String domainid = getMboValue("Location").getMboValueInfo().getDomainId();
				if (domainid != null)
				{
					// look up the location domain if it is a crossover domain
					SqlFormat sqf = new SqlFormat("domainid=:1 and domaintype in (select value from synonymdomain where domainid='DOMTYPE' and maxvalue='CROSSOVER')");
					sqf.setObject(1,"MAXDOMAIN", "DOMAINID",domainid);
					MboRemote domain = getMboValue().getMbo().getMboSet("$MAXDOMAIN","MAXDOMAIN",sqf.format()).getMbo(0);

					if (domain != null)
					{
						// Are there any Related Crossover Domains
						if (!domain.getMboSet("CROSSOVERDOMAIN").isEmpty())
						{
							// For valid CrossOver Domain run the Action on the value
							DomainInfo info = MXServer.getMXServer().getMaximoDD().getDomainInfo(domainid);
							info.getDomainObject(locationMV).action();
						}
						// Closed whether or not the action ran.
						domain.getMboSet("CROSSOVERDOMAIN").close();
					}
				}


			}
			if (glDialogShown == false && 
				(changeLocation.equals("CHANGE") || changeGL.equals("CHANGE"))) {
				//Ask to change GL
				determineGLAccountAction();
			}
			saReplacementController.executeAction(getMboValue());	
			determineSafetyPlanAction();
		}
		else
		{
			resetFldState();
		}	
		// Once a location is present its los and lms flags become editable.
		if (!thisWO.getString("location").equals("")) {
			thisWO.setFieldFlag("los", MboConstants.READONLY, false);	
			thisWO.setFieldFlag("lms", MboConstants.READONLY, false);
		}
	}
	
	private void resetFldState() throws MXException, RemoteException
	{
		// Restores the previous asset and, only if this round changed it, the previous location,
		// then clears all dialog state so the next change asks every question again.
		getMboValue().setValue(getMboValue().getPreviousValue().toString(), 11L);
		if (changeLocation.equals("CHANGE") &&!(getMboValue("Location").isNull())) 
		{
			getMboValue("Location").setValue(getMboValue("Location").getPreviousValue().toString(), 11L);
		}
		needuserchoice = false;
		assetDialogShown = false;
		glDialogShown = false;
		changeGL = "CHANGE";
		changeLocation = "DIDNOTASK";
		saReplacementController.reset();
	}


	public void action() throws MXException, RemoteException {
		// Dialog state is cleared first so the next edit of the field starts with fresh prompts.
		assetDialogShown = false;
		glDialogShown = false;
		changeLocation = "DIDNOTASK";
		if (!MXServer.getBulletinBoard().isPosted("WO.ApplyingAssetLoc"))
		{
			//the bulletin board post ensures the asset/location change is applied only once,
			//regardless of how many recursion levels through action or validate there are.
			coordinateAssetLocChange();
		}

		WO wo = (WO) getMboValue().getMbo();
		performWarrantyContractCheck(wo);

		if (wo != null)
		{
			wo.clearMoveandDeleteAttrUpdate();
		}
		
		MboRemote assetMbo = null;
		if (wo != null)
		{
			assetMbo = wo.getMboSet("ASSET").getMbo(0);
		}

		if (assetMbo != null && assetMbo.getBoolean("IsLinear"))
		{ 
			createPrimaryMultiAssetRecord(assetMbo);
			if (wo != null)
			{
				// Only plain work orders (not WOCHANGE, WORELEASE or WOACTIVITY) maintain
				// haslinear.
				if (wo.isBasedOn("WORKORDER") && !wo.isBasedOn("WOCHANGE") && !wo.isBasedOn("WORELEASE") 
					&& !wo.isBasedOn("WOACTIVITY"))
				{
					wo.setValue("haslinear", true);
				}
			}
		}
		else 
		{
			MultiAssetLocCISetRemote multiAssetSet = (MultiAssetLocCISetRemote) wo.getMboSet("LINEARRELATED");
			MultiAssetLocCIRemote multiAssetMbo = (MultiAssetLocCIRemote) multiAssetSet.getMbo(0);
			if (multiAssetMbo != null)
			{
				wo.clearPrimaryLinearAssetFields(multiAssetMbo);
				wo.setPrimaryLinearAssetFieldsReadOnly(multiAssetMbo, true);
			}
			if (wo != null)
			{
				//if a linear asset can still be found among the multi assets, nothing is modified,
				//otherwise haslinear is set to false
				if (wo.isBasedOn("WORKORDER") && !wo.isBasedOn("WOCHANGE") && !wo.isBasedOn("WORELEASE") 
						&& !wo.isBasedOn("WOACTIVITY"))
				{
					boolean done = false;
					MultiAssetLocCIRemote multiAsset = null;
					multiAssetSet = (MultiAssetLocCISetRemote) wo.getMboSet("MULTIASSETLOCCI");

					int ii = 0;
					// Stops at the first multi-asset row whose asset is linear or at the end of
					// the set; rows without an assetnum are skipped.
					while ((multiAsset = (MultiAssetLocCIRemote) multiAssetSet.getMbo(ii)) != null && !done)
					{
						if (!multiAsset.isNull("assetnum"))
						{
							assetMbo = multiAsset.getMboSet("ASSET").getMbo(0);
							if (assetMbo.getBoolean("islinear"))
							{
								done = true;
							}
						}
						ii++;
					}
					if (!done)
					{
						wo.setValue("haslinear", false);
					}
				}
			}
		}
	    // update the failurereport assetnum when workorder's assetnum is been updated
	     if(!wo.getMboDataSet("FAILUREREPORT").isEmpty())
		 {
	      updateFailureReportAssetNum(wo.getMboDataSet("FAILUREREPORT"), wo.getString("assetnum"));
	     } 

	    copyPhyLocValueFromLocation();

		// Without an asset aos and ams are cleared and locked.
		if (wo.getString("assetnum").equals("")) {
			wo.setValue("aos", false, MboConstants.NOACCESSCHECK);
			wo.setValue("ams", false, MboConstants.NOACCESSCHECK);
			wo.setFieldFlag("aos", MboConstants.READONLY, true);
			wo.setFieldFlag("ams", MboConstants.READONLY, true);                        
		}                                                    
		else {
			wo.setFieldFlag("aos", MboConstants.READONLY, false);
			wo.setFieldFlag("ams", MboConstants.READONLY, false);
		}
		// When the asset is cleared but a LINEARRELATED row remains, its TOTALWORKUNITS is set to
		// 1.
		if (mboValue.isNull() && mboValue.getMbo().getMboSet("LINEARRELATED").getMbo(0)!=null) {
			mboValue.getMbo().getMboSet("LINEARRELATED").getMbo(0).setValue("TOTALWORKUNITS", 1, 10L);
		}
	}

	private void updateFailureReportAssetNum(Vector failureReportSet, String assetNum) throws MXException, RemoteException
	{
		// Every failure report row gets the new assetnum, including an empty one when the asset is
		// cleared.
		for(int i = 0; i<failureReportSet.size(); i++)
		{
			FailureReport failureCodeMbo = (FailureReport) failureReportSet.elementAt(i);
			failureCodeMbo.setValue("assetnum", assetNum, MboConstants.NOACCESSCHECK);
	    }
	}


	private void createPrimaryMultiAssetRecord(MboRemote assetMbo) throws MXException, RemoteException
	{
		if (assetMbo != null && assetMbo.getBoolean("IsLinear"))
		{ 
			WO woMbo = (WO) getMboValue().getMbo();
			MboSetRemote multiAssetSet = woMbo.getMboSet("LINEARRELATED");
			// A work order being deleted or without an asset loses all its linear related rows;
			// otherwise row 0 becomes the primary row, created if missing.
			if (woMbo.toBeDeleted() || woMbo.isNull("assetnum"))
			{
				if (!multiAssetSet.isEmpty())
				{
					multiAssetSet.deleteAll();
				}
			}
			else
			{
				
				MultiAssetLocCIRemote  multiAssetMbo = (MultiAssetLocCIRemote) multiAssetSet.getMbo(0);
				if (multiAssetMbo == null)
				{
					multiAssetMbo = (MultiAssetLocCIRemote) multiAssetSet.add();
				}
				else
				{
					woMbo.clearPrimaryLinearAssetFields(multiAssetMbo);
				}
				multiAssetMbo.setValue("isprimary", true, 11L);
				woMbo.copyWOFieldsToMultiAsset(multiAssetMbo);
				woMbo.setPrimaryLinearAssetFieldsReadOnly(multiAssetMbo,false);
				// Measures come from the asset; unit ids and offset references come from its
				// linear referencing method, the same value for start and end.
				multiAssetMbo.setValue("startmeasure", assetMbo.getDouble("startmeasure"), MboConstants.NOACCESSCHECK);
				multiAssetMbo.setValue("endmeasure", assetMbo.getDouble("endmeasure"), MboConstants.NOACCESSCHECK);
				// Offsets are read-only on the primary row.
				multiAssetMbo.setFieldFlag("startoffset", MboConstants.READONLY, true);
				multiAssetMbo.setFieldFlag("endoffset", MboConstants.READONLY, true);
				LinearRefMethod lrmMbo = (LinearRefMethod) assetMbo.getMboSet("LINEARREFMETHOD").getMbo(0);
				multiAssetMbo.setValue("basemeasureunitid", lrmMbo.getString("basemeasureunitid"), 11L);
				multiAssetMbo.setValue("startoffsetunitid", lrmMbo.getString("offsetmeasureunitid"), 11L);
				multiAssetMbo.setValue("endoffsetunitid", lrmMbo.getString("offsetmeasureunitid"), 11L);
				multiAssetMbo.setValue("startmeasureunitid", lrmMbo.getString("measureunitid"), 11L);
				multiAssetMbo.setValue("endmeasureunitid", lrmMbo.getString("measureunitid"), 11L);
				multiAssetMbo.setValue("startyoffsetref", lrmMbo.getString("yoffsetref"), 11L);
				multiAssetMbo.setValue("endyoffsetref", lrmMbo.getString("yoffsetref"), 11L);
				multiAssetMbo.setValue("startzoffsetref", lrmMbo.getString("zoffsetref"), 11L);
				multiAssetMbo.setValue("endzoffsetref", lrmMbo.getString("zoffsetref"), 11L);
			}
		}
	}

	public void setCIForAsset () throws MXException, RemoteException {
		WO mbo = (WO) getMboValue().getMbo();
		MboRemote ci = mbo.getMboSet("ASSETCI").getMbo(0);
		if (ci != null) {
			String cinum = ci.getString("cinum");
			mbo.setValue("cinum", cinum, 11L);
		}
	}

	
	
	
	
	/**
	 * Warranty contracts are always updated; the notice below is shown only when the WARREXPDATE
	 * setting is on, an asset is set, no child is being created and the record is not a new
	 * follow-up.
	 */
	private void performWarrantyContractCheck (WO wo) throws RemoteException, MXException {
		
		wo.updateWarrantyContracts();
		boolean checkWarr = 
			wo.getMboServer().getMaxVar().getBoolean("WARREXPDATE", wo.getOrgSiteForMaxvar("WARREXPDATE"));
		if (!checkWarr) {
			return;
		}
		if (wo.isNull("ASSETNUM")) {
			return;
		}
		if (wo.IsCreatingChild()) {
			return;
		}
		if (wo.toBeAdded() && !wo.isNull("ORIGRECORDID")) {
			return;
		}
		// Under warranty means the asset's warranty date is after the current server date.
		boolean assetUnderWarr = !wo.isNull("Asset.WARRANTYEXPDATE") && wo.getDate("Asset.WARRANTYEXPDATE")
		.after(MXServer.getMXServer().getDate());
		if (assetUnderWarr) {
			Object params[] = { getMboValue().getString() };
			wo.getThisMboSet().addWarning(new MXApplicationException("workorder", "AssetWarrantyNotice", params));
			return;
		}
		MboSetRemote woContractSet = wo.getMboSet("WOCONTRACT");
		MboRemote woContract = null;
		// The scan ends at the end of the set or at the first contract marked for deletion; one
		// notice at most is added.
		for (int i = 0; (woContract = woContractSet.getMbo(i)) != null && !woContract.toBeDeleted(); i++) {
			if (!woContract.isNull("ASSETNUM")) {
				Object params[] = { getMboValue().getString() };
				wo.getThisMboSet().addWarning(new MXApplicationException("workorder", "AssetWarrantyNotice", params));
				break;
			}
		}
	}

	private void coordinateAssetLocChange () throws RemoteException, MXException {
		// The post stops nested action or validate calls from applying the asset/location change
		// again; it is removed in the finally block so an exception cannot leave it posted and
		// block every later change.
		MXServer.getBulletinBoard().post("WO.ApplyingAssetLoc");
		try
		{
			WO wo = (WO) getMboValue().getMbo(); 
			if (getMboValue().isNull()) {
				wo.setValue("ChargeStore", false, MboConstants.NOACCESSCHECK);
			}
			else {
				UserInfo userInfo = wo.getUserInfo();
				if(!userInfo.isInteractive()) {
					determineLocationAction();
					determineGLAccountAction();
					wo.applyAssetLoc(hadSafetyPlan);
				}
				else if (changeSafetyPlan.equals("CANCEL") && hadSafetyPlan ||
						changeLocation.equals("CANCEL") && !hadSafetyPlan                   
				) {
					wo.applyAssetLoc (hadSafetyPlan);
				}
				else {
					if (changeSafetyPlan.equals("CHANGE")) {
						wo.setValue("SafetyPlanID", newSafetyPlanID, MboConstants.NOACCESSCHECK);
					}
					else if (changeSafetyPlan.equals("REMOVE")) {
						wo.setValue("SafetyPlanID", "", MboConstants.NOACCESSCHECK);
						wo.removeSafetyPlan();
					}
					if (changeLocation.equals("CHANGE")) {
						wo.setValue("Location", newLocation, MboConstants.NOACCESSCHECK);
					}
					wo.setValue("ChargeStore", false, 11L);
					// hadSafetyPlan stays true only when the user did not choose NOCHANGE for the
					// safety plan.
					hadSafetyPlan = hadSafetyPlan && (!changeSafetyPlan.equals("NOCHANGE"));
					wo.applyAssetLoc (hadSafetyPlan);
				}
			}
		}
		finally
		{
			MXServer.getBulletinBoard().remove("WO.ApplyingAssetLoc");
		}
	} 

	public void determineLocationAction() throws MXException, RemoteException {
		if (getMboValue().isNull()) {
			return;
		}
		WO wo = (WO) getMboValue().getMbo();
		boolean followup = false;
		String origRecordID = wo.getString("origrecordid");
		// A non-empty origrecordid marks a follow-up; non-interactive follow-ups take the asset's
		// location only while PM is generating work.
		if ((origRecordID != null) && (!origRecordID.equals(""))) {
			followup = true;
		}

		if (!wo.isNull("asset.LOCATION")) {
			newLocation = wo.getString("asset.LOCATION");
			UserInfo userInfo = wo.getUserInfo();
			// An empty work order location is filled from the asset without asking the user.
			if (wo.isNull("LOCATION")) {
				changeLocation = "CHANGE";
				if (!userInfo.isInteractive()) {
					if (!followup || MXServer.getBulletinBoard().isPosted("PM.GeneratingWork")) {
						wo.setValue ("LOCATION", newLocation, MboConstants.NOACCESSCHECK);
					}
				}
			}
			else if (!newLocation.equals(wo.getString("LOCATION"))) {
				if(!userInfo.isInteractive()) {
					if (!followup || MXServer.getBulletinBoard().isPosted("PM.GeneratingWork")) {
						wo.setValue ("LOCATION", newLocation, MboConstants.NOACCESSCHECK);
					}
				}
				else {	
					Object params[] = {newLocation};
					int userInput = MXApplicationYesNoCancelException.getUserInput("woassetlocation_change", MXServer.getMXServer(), userInfo);
					switch (userInput) {
					case MXApplicationYesNoCancelException.YES:
						needuserchoice = false;
						changeLocation = "CHANGE";
						changeGL = "CHANGE";
						disableNoSetValueFlag = true;
						break;
					case MXApplicationYesNoCancelException.NO:
						needuserchoice = false;
						changeLocation = "NOCHANGE";
						changeGL = "CHANGE";
						break;
					case MXApplicationYesNoCancelException.NULL:
						needuserchoice = true;
						throw new MXApplicationYesNoCancelException("woassetlocation_change","workorder","AssetChangeLocation", params);
					}
				}
			}
		}
		followup = true;
	}

	public void determineSafetyPlanAction() throws MXException, RemoteException {
		WO wo = (WO) getMboValue().getMbo();
		// Read before the null check so hadSafetyPlan reflects the work order even when the asset
		// is cleared.
		hadSafetyPlan = wo.hasSafetyPlan();

		if (getMboValue().isNull()) {
			return;
		}
		if (wo.isNull("JPNUM")) {
			return;
		}
		newSafetyPlanID = wo.getSafetyPlanID();
		// A plan is now required where there was none; a different existing plan does not enter
		// this branch.
		if ((!newSafetyPlanID.equals(""))&&(!newSafetyPlanID.equals(wo.getString("safetyplanid")) && !hadSafetyPlan)) {
			//a safety plan applies where there was none
			UserInfo userInfo = wo.getUserInfo();
			if(!userInfo.isInteractive()) {
				wo.setValue ("SafetyPlanID", newSafetyPlanID, MboConstants.NOACCESSCHECK);
			}
			else {
				int userInput = MXApplicationYesNoCancelException.getUserInput("woassetsafety_change", MXServer.getMXServer(), userInfo);
				// Once the safety plan question is asked, the asset and GL dialogs are marked as
				// shown so validate does not ask them again.
				assetDialogShown = true;
				glDialogShown = true;
				switch (userInput) {
				case MXApplicationYesNoCancelException.YES:
					changeSafetyPlan = "CHANGE";
					break;
				case MXApplicationYesNoCancelException.NO:
					changeSafetyPlan = "NOCHANGE";
					break;
				case MXApplicationYesNoCancelException.NULL:
					throw new MXApplicationYesNoCancelException("woassetsafety_change","workorder","AssetChangeSafety");
				}
			}
		}
		else if ((hadSafetyPlan && newSafetyPlanID.equals(""))||
				(!newSafetyPlanID.equals(wo.getString("safetyplanid"))  && hadSafetyPlan)) {	
			//new asset or location doesn't require the current sp
			UserInfo userInfo = wo.getUserInfo();
			if(!userInfo.isInteractive()) {
				wo.setValue ("SafetyPlanID", newSafetyPlanID, MboConstants.NOACCESSCHECK);
			}
			else {
				int userInput = MXApplicationYesNoCancelException.getUserInput("woasset_change_not_required", MXServer.getMXServer(), userInfo);
				assetDialogShown = true;
				glDialogShown = true;
				switch (userInput) {
				case MXApplicationYesNoCancelException.YES:
					changeSafetyPlan = "REMOVE";
					break;
				case MXApplicationYesNoCancelException.NO:
					changeSafetyPlan = "NOCHANGE";
					break;
				case MXApplicationYesNoCancelException.NULL:
					throw new MXApplicationYesNoCancelException("woasset_change_not_required","workorder","AssetSafetyPlanNotRequired");
				}

			}
		}
	}
	/**
	 * 
	 * the purpose of this method is to determine what the GL account should be when 
	 * changing locations based on the status of the chargestore field as well as the
	 * state of the asset field.
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */

	private void determineGLAccountAction () throws MXException, RemoteException {
		// an interaction will occur on change to:
		// 1.) the asset num
		// 2.) the asset location
		MboValue glValue = getMboValue("GLAccount"); // the GL account MV for this MBO
		String glAccount = getMboValue("GLAccount").getString(); // the GL account attribute for this MBO
		// Computed before the null-asset check, so the ChargeStore side effects of
		// calcMergedGLAccount happen even when this method returns early.
		String mergedGLAccount = calcMergedGLAccount(); // the desired merged GL account
		UserInfo userInfo = getMboValue().getMbo().getUserInfo();
		// if there is no asset selected then do nothing
		MboValue assetValue = getMboValue();
		if (assetValue.isNull())
			return;
		WO wo = (WO) getMboValue().getMbo();
		boolean followup = false;
		String origRecordID = wo.getString("origrecordid");
		if ((origRecordID != null) && (!origRecordID.equals(""))) {
			followup = true;
		}
		// An empty GL account in an interactive session is filled without asking.
		if (glAccount.equals("")&& userInfo.isInteractive()){
			// there is a valid asset selection and the original GL account is null, set the value w/o confirmation
			glValue.setValue(mergedGLAccount, MboConstants.NOACCESSCHECK);
		}
		else if (!glAccount.equals("") && userInfo.isInteractive()) {
			
			// an asset is selected and the GL account value is not empty
			if (userInfo.isInteractive() && mergedGLAccount !=null 
					&& !mergedGLAccount.equals("") && !glAccount.equals(mergedGLAccount)) 
			{
				int userInput = MXApplicationYesNoCancelException.getUserInput("WOGL", MXServer.getMXServer(), userInfo);
				// While PM is generating work the answer is forced to YES, so the merged account
				// is always taken.
				if (MXServer.getBulletinBoard().isPosted("PM.GeneratingWork")) userInput = MXApplicationYesNoCancelException.YES;
				switch (userInput)	
				{
					case MXApplicationYesNoCancelException.NULL:
						throw new MXApplicationYesNoCancelException("WOGL", "workorder",
						"ChangeGLAccount");
					case MXApplicationYesNoCancelException.YES:
						glValue.setValue(mergedGLAccount, MboConstants.NOACCESSCHECK);
						changeGL = "CHANGE";
						needuserchoice = false;
						break;
					case MXApplicationYesNoCancelException.NO:
						glValue.setValue(glAccount, MboConstants.NOACCESSCHECK);
						changeGL = "NOCHANGE";
						needuserchoice = false;
						break;
				}
			} else {
				if(!userInfo.isInteractive()){
					glValue.setValue(mergedGLAccount, MboConstants.NOACCESSCHECK);
				}
			}
			
		}
		else {
			if(!userInfo.isInteractive()){
				if(mergedGLAccount !=null &&  !mergedGLAccount.equals("") && !glAccount.equals(mergedGLAccount)){
					glValue.setValue(mergedGLAccount, MboConstants.NOACCESSCHECK);
				}
			}else if(!followup || MXServer.getBulletinBoard().isPosted("PM.GeneratingWork")) {
				glValue.setValue(mergedGLAccount, MboConstants.NOACCESSCHECK);
			}
		}
		followup = true;
		// Edit settings are fetched once and cached on the work order; GLAccount is read-only when
		// ChargeStore is set or the settings forbid editing it.
		if (wo.settings == null) {
			wo.settings = ((WOService) wo.getMboServer()).getEditSettings(wo);
		}
		wo.setFieldFlag("GLAccount",MboConstants.READONLY,wo.getBoolean("ChargeStore") || (wo.settings != null && !wo.settings.canEditGL()));		
	}
	/**
	 * 
	 * the purpose of this method is to calculate the merged GL account 
	 * based on the following conditions
	 * a) ChargeStore is true
	 *   i) If an asset exists, set and return the asset rotsuspacct
	 *   ii) If an asset doesn't exist return an empty string
	 * b) ChargeStore is false
	 *   i) If neither the asset nor the location has a GL account, return an empty string
	 *   ii) Otherwise merge the location GL account into the asset GL account through GLFormat
	 *   
	 * @return String the merged GL account
	 * @throws MXException,RemoteException
	 */

	private String calcMergedGLAccount () throws RemoteException, MXException {
		MboValue glValue = getMboValue("GLAccount");
		GLFormat fmt = null;

		// Side effect: with ChargeStore set and an asset present, this writes rotsuspacct into
		// GLAccount and makes it read-only; with no asset it returns "" and leaves GLAccount
		// unchanged. Otherwise GLAccount is made editable again.
		if ((getMboValue("ChargeStore")).getBoolean()) { // charge store is true
			if (!(getMboValue("assetnum")).isNull()) { 
				String rotSusp = getMboValue().getMbo().getString ("asset.rotsuspacct");	
				glValue.setValue(rotSusp, MboConstants.NOACCESSCHECK);
				glValue.setReadOnly(true);
				return rotSusp;
			}
			else
				return "";
		}
		else {
			glValue.setReadOnly(false);
			String assetGl="",locGl=""; // default to no GL acct info

			if (!(getMboValue("assetnum")).isNull()) {
				assetGl = getMboValue().getMbo().getString("asset.glaccount");
			}
			if (!(getMboValue().getMbo()).isNull("location"))
				locGl = getGLforLocation(getMboValue().getMbo().getString("location"));
			if(assetGl.equals("") && locGl.equals("")) {
				return "";
			}
			else {
				// The location GL account is merged into the asset GL account in the
				// organization's GL format.
				fmt = new GLFormat(assetGl,getMboValue("orgid").getString());
				fmt.mergeString( locGl );
				return fmt.toDisplayString();
			}
		}
	}


	/**
	 * 
	 * this method is responsible for obtaining the GL account for a given location
	 * in the Locations object.
	 * @param  location the value of the location field
	 * @return String the value of the GLACCOUNT from the location object
	 * @throws RemoteException, MXException
	 */ 
	private String getGLforLocation (String location) throws RemoteException, MXException
	{
		MboSetRemote locationSet = getMboValue().getMbo().getMboSet("ALLLOCATIONS");
		SqlFormat sqf = new SqlFormat(getMboValue().getMbo().getUserInfo(),"location = :1");
		sqf.setObject(1, "LOCATIONS", "LOCATION", location);
		locationSet.setWhere(sqf.format());
		locationSet.reset();
		// Reads glaccount from the first location that matches.
		return locationSet.getMbo(0).getString("glaccount");
	}
	// Detects where clauses that filter on siteid
	private static Pattern siteFilteringPattern = Pattern.compile("^\\s*?siteid\\s*?(=|in|not\\s+in)");
	private boolean didPromptForReplacement = false;
	// This variable tracks the bypassed "conditional" where clauses so that getList can
	// evaluate them itself
	private TreeSet<String[]> bypassedConditionalClauses = null;
	/**
	 * Only arrays that are equal element by element compare as 0; any other pair gives -1, so no
	 * ordering is imposed on the bypassed clauses.
	 */
	private static Comparator<String[]> biasedStringArrayComparator = new Comparator<String[]>() {
		public int compare(String[] object1, String[] object2) {
			if (Arrays.equals(object1, object2)) {
				return 0;
			}
			return -1;
		}
	};
	/**
	 * 
	 * Adds a conditional list where clause. When the user is authorized for all sites, the repair
	 * facility feature is enabled and the clause filters on siteid, the clause is not passed on but
	 * kept aside for getList. The condition "0" applies the clause when the attribute is null,
	 * "1" when it is not null.
	 *
	 * @param attribute
	 * @param condJoin
	 * @param where
	 */
	public void addConditionalListWhere(String attribute, String condJoin, String where) {
		
		MboRemote mbo = getMboValue().getMbo();
		try {
			
			// For a missing or zombie record nothing is bypassed and the clause goes to the
			// parent.
			if (mbo != null && !mbo.isZombie()) {
				
				boolean repairFacilityEnabled = CommonUtil.isRepairFacilityEnabled(getMboValue().getMbo(), MXServer.getMXServer());
				ProfileRemote profile = mbo.getThisMboSet().getProfile();
				boolean isAuthAllSites = false;
				// check whether the user is authorized for all sites
				TreeSet sites = profile.getSites(); 
				if (sites.contains("&ALL&")) {
					
					isAuthAllSites = true;
				}
				
				// a site filtering clause is bypassed instead of being added
				if (isAuthAllSites && repairFacilityEnabled && FldWOAssetnum.siteFilteringPattern.matcher(where).find()) {
					
					if (this.bypassedConditionalClauses == null) {
						this.bypassedConditionalClauses = new TreeSet<String[]>(biasedStringArrayComparator);
					}
					this.bypassedConditionalClauses.add(new String[]{attribute, condJoin, where});
					return;
				}
			}
			
		} catch (RemoteException e) {
			
			// On error the clause is still passed to the parent.
			new RuntimeException (e);
			e.printStackTrace();
		} catch (MXException e) {
			
			new RuntimeException (e);
			e.printStackTrace();			
		} 
		
		super.addConditionalListWhere(attribute, condJoin, where);
	}
	
	/**
	 * Returns the asset list. When the repair facility feature is enabled and the user is authorized
	 * for all sites, the relationship is extended: with an organization filter when called from the
	 * all-sites smart fill/find or list, otherwise with the bypassed conditional where clauses.
	 * See also addConditionalListWhere (String, String, String).
	 */
	public psdi.mbo.MboSetRemote getList() throws MXException, RemoteException {
		
		MboSetRemote assetSet = super.getList();
		
		MboRemote mbo = getMboValue().getMbo();
		if (!mbo.isZombie() && CommonUtil.isRepairFacilityEnabled(mbo, MXServer.getMXServer())) {
			
			ProfileRemote profile = mbo.getThisMboSet().getProfile();
			TreeSet sites = profile.getSites();
			if (!sites.contains("&ALL&")) {
				return assetSet;
			}
			
			// check the call stack for the all-sites smart fill/find or list calls
			boolean hasToFetchFromAllSites = false;
			// The call stack shows whether the list is requested by the all-sites smart fill/find
			// on WO or by getListFromAllSites on WOSet.
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			for (int i=0; i < stackTrace.length; i++) {
				StackTraceElement stackTraceElement = stackTrace[i];
				if (stackTraceElement.getClassName().equals(WO.class.getName())
						&& (stackTraceElement.getMethodName().equalsIgnoreCase("smartFillForAllSites") || 
							stackTraceElement.getMethodName().equalsIgnoreCase("smartFindForAllSites")) ) {
					
					hasToFetchFromAllSites = true;
					break;
				}
				if (stackTraceElement.getClassName().equals(WOSet.class.getName()) && 
						stackTraceElement.getMethodName().equalsIgnoreCase("getListFromAllSites")) {
					
					hasToFetchFromAllSites = true;
					break;
				} 
			}
			
			String oldRelationship = assetSet.getRelationship();
			CombineWhereClauses combination = new CombineWhereClauses(oldRelationship);
			
			if (hasToFetchFromAllSites) {
				
				// All-sites lookups filter by organization instead of the held-back site clauses.
				combination.addWhere("orgid = :orgid");
			} else {
				
				String conditionalWhere  = evalConditionalWhere(this.bypassedConditionalClauses);
				combination.addWhere(conditionalWhere);
			}
			
			assetSet.setRelationship(new SqlFormat(getMboValue().getMbo(), combination.getWhereClause()).format());
			
			return assetSet;
		}
		
		return assetSet;		
	}
	/**
	 * This service method interprets conditional where clause toggle values (0=unset,1 = set)
	 * and returns the combined accepted clauses.
	 *
	 * @param collection
	 * @return the combined where clause, or null if there are no clauses
	 * @throws MXException 
	 * @throws RemoteException 
	 */
	private String evalConditionalWhere(Collection<String[]> collection) throws MXException, RemoteException {
		
		// Null when nothing was held back.
		if (collection == null || collection.isEmpty()) {
			
			return null;
		}
		CombineWhereClauses combination = new CombineWhereClauses();
		
		for (String[] cw : collection) {
			// Example: {"location", "0", "siteid = :siteid"} is applied only while location is
			// null; with "1" only while it is set. Other toggle values and empty clauses are
			// ignored.
			if (cw[1].equals("0")) { // cw[0] = attribute, cw[1]= conditional joint, cw[2] = clause
				if (getMboValue(cw[0]).isNull() && cw[2] != null && !cw[2].equals("")) {
					combination.addWhere("(" + cw[2] + ")");
				}
			} else if (cw[1].equals("1")) {
				
				if (cw[2] != null && !cw[2].equals("") && !getMboValue(cw[0]).isNull())
					combination.addWhere("(" + cw[2] + ")");
			}
		}
		
		return combination.getWhereClause();
	}

	/**
	 * For getting the value of Phyloc from the asset and copying it to the WO
	 * 
	 */
	public void copyPhyLocValueFromLocation() throws MXException, RemoteException
	{
		MboRemote wo = getMboValue().getMbo();
		MboSetRemote assetSet = wo.getMboSet("ASSET");
		
		// Without an asset both physical location fields are cleared.
		if(!assetSet.isEmpty()) 
		{
			MboRemote asset = assetSet.getMbo(0);
			wo.setValue("PLUSCPHYLOC", asset.getString("PLUSCPHYLOC"));
			wo.setValue("PLUSCPHYLOC_LONGDESCRIPTION", asset.getString("PLUSCPHYLOC_LONGDESCRIPTION"));
		}
		else 
		{
			wo.setValueNull("PLUSCPHYLOC");
			wo.setValueNull("PLUSCPHYLOC_LONGDESCRIPTION");
		}
	}
}
