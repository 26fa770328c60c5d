/*
 * Validates and looks up a ticket's location field. The lookup list is limited to enabled,
 * non-decommissioned locations in the sites the user may see, and entering a location decides
 * whether the ticket's asset, asset site and GL account follow it. validate() drives the flow
 * through determineAssetNumAction() and determineGLAccountAction(), which may throw a
 * yes/no/cancel exception to ask the user and read the stored answer when validation runs again.
 * The decision state lives in instance fields that persist between those passes, and
 * resetFldState() and action() clear it. Non-interactive sessions take a path without the
 * yes/no/cancel questions asked here.
 */
package psdi.app.ticket;

import com.ibm.tivoli.maximo.srvad.app.common.SACommonWOSR;
import com.ibm.tivoli.maximo.srvad.app.common.WOTKTCommonFld;

import java.rmi.RemoteException;

import psdi.app.location.LocationRemote;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

public class FldTKLoc extends MAXTableDomain
{

    /**
     * Base filter last built by the constructor or getList(); validate() reapplies it, so the
     * entered value is checked against the status and site filter rather than the narrower user or
     * custodian clauses getList() may have set.
     */
    private String criteria = null;
    private String tempcriteria = null;
    /**
     * validate() calls determineAssetNumAction() only while locShowDialog is false and
     * changeAssetNum is still DIDNOTASK, unless needuserchoice forces it; glDialogShown gates
     * determineGLAccountAction() in the same way.
     */
    boolean locShowDialog = false;
    boolean glDialogShown = false;
    /**
     * DIDNOTASK before the asset question, CANCEL while a prompt is pending, then CHANGE or
     * NOCHANGE from the answer; validate() writes newAssetNum to the ticket only on CHANGE.
     */
    String changeAssetNum = "DIDNOTASK";
    /**
     * Starts as CHANGE, so the GL check runs unless the user answered NO to the GL question.
     */
    String changeGL = "CHANGE";
    /**
     * Asset offered by the chosen location through getAssetForLocation(); later checks test it for
     * null as well as for the empty string.
     */
    String newAssetNum = "";

    /**
     * True after an asset prompt has been thrown and before its answer is read, so the next
     * validate() pass calls determineAssetNumAction() again to pick up the answer.
     */
    boolean needuserchoice = false;
    /**
     * Marks that the first replacement prompt for a cleared location was raised, so the next pass
     * asks the follow-up question.
     */
    private boolean didPromptForReplacement = false;
    
    WOTKTCommonFld saReplacementController;

    public FldTKLoc(MboValue mbv) throws MXException
    {
        super(mbv);
        String thisAttr = getMboValue().getAttributeName();
        // The relationship binds this field's own attribute name, so the same lookup works for
        // whichever attribute the class is attached to.
        setRelationship("LOCATIONS", "location = :" + thisAttr);
        criteria = " disabled = :no";
        tempcriteria = criteria;

        
        Mbo mbo = getMboValue().getMbo();
        if(!mbo.isZombie())// skip for the integration user
        {
        	// toExternalList turns the internal DECOMMISSIONED status into the list of its
        	// external values for the IN clause; zombie tickets keep only the disabled filter.
        	String status = getTranslator().toExternalList("LOCASSETSTATUS", "DECOMMISSIONED", mbo);
        	tempcriteria = criteria + " and status not in ("+status+")";
        	setListCriteria(tempcriteria);
        	criteria = tempcriteria;
        }
        // The chosen location's siteid and location are copied into the ticket's assetsiteid and
        // location, in this order.
        String target[] =
            {
                "assetsiteid", "location"
            };
        String source[] =
            {
                "siteid", "location"
            };
        setLookupKeyMapInOrder(target, source);
        setErrorMessage("locations", "NotValidLoc");
        
        saReplacementController = new WOTKTCommonFld();
    }

    public void validate() throws MXException, RemoteException {
        // Restore the base filter before super.validate() checks that the entered location exists
        // under it.
        setListCriteria(criteria);
        super.validate();
        Ticket ticket = (Ticket) getMboValue().getMbo();
        
        UserInfo userInfo = ticket.getUserInfo();

        if (!userInfo.isInteractive())// if not the client, dont ask questions instead determine account
        {

            // determine if we should change asset number or not
            determineAssetNumAction();

            // With no one to ask, determineAssetNumAction() has already set CHANGE when the ticket
            // has no asset, and the asset, its multi-asset record, the location data and the
            // recomputed GL account are all applied directly.
            if (changeAssetNum.equals("CHANGE")) {
                ticket.setValue("AssetNum", newAssetNum, 11L);

                // Update asset MBO directly in zombie scenarios.
                ticket.createPrimaryMultiAssetRecord();
                ticket.applyAssetLoc();
                
                
                String mergedGLAccount = ticket.calcGLAccount();
                ticket.setValue("GLAccount", mergedGLAccount, NOACCESSCHECK);
            }
            saReplacementController.executeNonInteractiveFlow(getMboValue());
            // Return here, because everything below depends on answers to prompts.
            return;
        }

        // Reads the stored answer to the TICKETGL question; a CANCEL here, or a cancelled
        // replacement prompt, sends the field back through resetFldState().
        int userGLInput = MXApplicationYesNoCancelException.getUserInput("TICKETGL", MXServer.getMXServer(), userInfo);

        // if the user did not say cancel and no replacement prompt was cancelled, continue
        if (userGLInput != MXApplicationYesNoCancelException.CANCEL && !saReplacementController.hasPromptedAndCancelled(userInfo)) {
            
            // the location was cleared
            if (getMboValue().isNull()) {
                
                // prompt for asset if it has not been done
                if (saReplacementController.needsToConfirmAsset(userInfo)) {
                    // Set before the call, so the flag is still true if the call throws to show
                    // the question, and the block below asks the follow-up on the next pass.
                    didPromptForReplacement = true;
                    saReplacementController.confirmReplacementByAssetOrDelete(getMboValue("AssetNum"));
                }
                
                // if the prompt was asked and not cancelled, (ie., you clicked delete) then issue second prompt
                if (didPromptForReplacement) {
                    // Cleared before the second call, so a later pass does not repeat it; a CANCEL
                    // return rolls the location and asset back.
                    didPromptForReplacement = false;
                    int response = saReplacementController.confirmReplacementByAssetOrDelete(getMboValue("AssetNum"));
                    
                    // if the user cancelled
                    if (response == MXApplicationYesNoCancelException.CANCEL)
                        resetFldState();
                }
            }
            else if (saReplacementController.needsToConfirmLocation(userInfo)) {
                // When the ticket's LOCATION relationship finds nothing for the entered value, a
                // match is looked up ignoring the site and passed to the confirmation.
                if (!getMboValue().isNull() && ticket.getMboSet("LOCATION").isEmpty()) {
                    saReplacementController.confirmLocation(getMboValue(), getLocationWithoutSiteId(ticket, getMboValue()));
                }
                else {
                    saReplacementController.confirmLocation(getMboValue());
                }
            }

            // ask about the asset if not done yet or still waiting for the user's choice
            if ((!locShowDialog && changeAssetNum.equals("DIDNOTASK")) || needuserchoice) {
                // Runs once per edit, or again on the pass after an asset prompt was thrown.
                determineAssetNumAction();
            } 
            
            // The GL account is revisited only when the asset will change or the GL change has not
            // been declined.
            if ((!glDialogShown && (changeAssetNum.equals("CHANGE") || changeGL.equals("CHANGE")))) {
                determineGLAccountAction();
            }

            if (changeAssetNum.equals("CHANGE")) {
                // The entered location is saved and written back afterwards, so it survives
                // setting AssetNum and creating the primary multi-asset record.
                String oldLocation = ticket.getString("location");

                ticket.setValue("AssetNum", newAssetNum, 11L);
               
                ticket.createPrimaryMultiAssetRecord();

                ticket.setValue("location", oldLocation, 11L);
                
                // need to reset replacement flow if there is another asset that needs to be confirmed 
                if (SACommonWOSR.isUsingAssetsSA(userInfo))
                    saReplacementController.reset();
            }
            // The controller acts first, then applyAssetLoc() brings the ticket's asset and
            // location data into line with the final values.
            saReplacementController.executeAction(getMboValue());
            ticket.applyAssetLoc();
        }
        else {
            resetFldState();
        }
    }
    
    public static MboRemote getLocationWithoutSiteId(MboRemote ticket, MboValue locaMbv) throws RemoteException, MXException
    {
        MboRemote location = null;
        SqlFormat sqlf = new SqlFormat("location=:1");
        sqlf.setObject(1, "LOCATIONS", "location", locaMbv.getString());
        // A separately named set is used, so the ticket's own LOCATION relationship is left as it
        // was.
        MboSetRemote locset = ticket.getMboSet("$$$$$-location", "LOCATIONS", sqlf.format());

        // First try to find location in SR's destination site
        for (int i = 0; (location = locset.getMbo(i)) != null && (ticket.isNull("assetsiteid") || 
                                                                  !location.getString("siteid").equals(ticket.getString("assetsiteid"))); i++);

        // if none found in SR's destination site, simply default to first match
        if (location == null)
            location = locset.getMbo(0);
        
        // Null only when no location of that name exists in any site.
        return location;
    }

    /**
     * resets what user selected at validation time
     * 
     * @throws MXException
     * @throws RemoteException
     */
    private void resetFldState() throws MXException, RemoteException {
        // The location returns to its value before this edit; the asset is rolled back only when
        // this flow had decided to change it.
        getMboValue().setValue(getMboValue().getPreviousValue().toString(),
                               11L);
        
        if (changeAssetNum.equals("CHANGE")
            && !getMboValue("AssetNum").isNull()) {
            getMboValue("AssetNum").setValue(getMboValue("AssetNum").getPreviousValue().toString(),
                                             11L);
        }
        
        // All decision state returns to its initial values, so the next edit starts with every
        // question unasked.
        needuserchoice = false;
        locShowDialog = false;
        glDialogShown = false;
        changeGL = "CHANGE";
        changeAssetNum = "DIDNOTASK";

        saReplacementController.reset();
        
    }

    /**
     * Location MBO set
     *
     **/

    public MboSetRemote getList()
            throws MXException, RemoteException
    {
        // criteria is rebuilt on each lookup, so site clauses from an earlier call do not pile up.
        criteria = "disabled = :no";
        tempcriteria = null;
        Mbo mbo = getMboValue().getMbo();
        String user = mbo.getUserInfo().getPersonId();
        
        if(!mbo.isZombie())// skip for the integration user
        {
        	String status = getTranslator().toExternalList("LOCASSETSTATUS", "DECOMMISSIONED", mbo);
        	tempcriteria = criteria + " and status not in ("+status+")";
        	setListCriteria(tempcriteria);
        	criteria = tempcriteria;
        }
        
        String assetsiteid = mbo.getString("ASSETSITEID");

        String siteId = mbo.getString("SITEID");

        String siteToUse = null;
        
        // The asset site wins over the ticket site; siteToUse stays null when both are empty,
        // which later brings in the organization filter.
        if (assetsiteid != null && assetsiteid.length() > 0)
        {
            criteria = criteria + " and (siteid='" + assetsiteid + "')";
            siteToUse = assetsiteid;

        }
        else if (siteId != null && siteId.length() > 0)
        {
            criteria = criteria + " and (siteid='" + siteId + "')";
            siteToUse = siteId;			
        }		
		// To ensure the correct user-id is used throughout all of this code   
		// use the Loginuid if it is not blank and different from the current user.   
		String maxUserID = mbo.getUserInfo().getLoginUserName();   
		if(maxUserID!=null && !maxUserID.equals("") && !user.equalsIgnoreCase(maxUserID))   
		    user=maxUserID;   

        // sqf1 tests whether any of the user's groups has site authorizations; sqf2 limits
        // locations to the sites those groups authorize.
        SqlFormat sqf1 = new SqlFormat("exists (select 1 from siteauth where exists (select 1 from groupuser where siteauth.groupname=groupuser.groupname and groupuser.userid=:1))");
        sqf1.setObject(1, "GROUPUSER", "USERID", user);					

        SqlFormat sqf2 = new SqlFormat(" and siteid in (select siteid from siteauth where exists (select 1 from groupuser where siteauth.groupname=groupuser.groupname and groupuser.userid=:1))");
        sqf2.setObject(1, "GROUPUSER", "USERID", user);

        // When a group of the profile grants all sites, siteSet stays null and no site clause is
        // added; each later use of siteSet is guarded by !authAllSites first.
        boolean authAllSites = mbo.getProfile().oneGroupHasAllSites();

        MboSetRemote siteSet = null;
        
        if(!authAllSites)
        {
            siteSet = getMboSet(sqf1.format());
        }
 
        // A zombie ticket gets only the site-authorization clause, with no user or custodian
        // filtering; an empty siteSet adds no site clause at all.
        if(mbo.isZombie())
        {
            if(!authAllSites && !siteSet.isEmpty())
            {
               setListCriteria(criteria + sqf2.format());
            }
        }
        else
        {
            String assetuser = mbo.getString("ASSETUSER");
            String assetcust = mbo.getString("ASSETCUST");
            // The displayed filter value is mapped to its internal code, so PUBLIC and USERCUST
            // match whatever synonym the ticket holds.
            String assetfilterby = mbo.getTranslator().toInternalString("ASSETFILTERBY", mbo.getString("assetfilterby"));

            // PUBLIC shows only locations with no user or custodian assignment, checked within
            // siteToUse when known, otherwise against each location's own site.
            if (assetfilterby.equals("PUBLIC"))
            {
                if (siteToUse != null)
                {
                    tempcriteria = criteria + " and not exists (select location from locationusercust where siteid='" + siteToUse + "' and locationusercust.location=locations.location)";
                }
                else
                {
                    tempcriteria = criteria + " and not exists (select location from locationusercust where locationusercust.location=locations.location and locationusercust.siteid = locations.siteid)";
                }

                if(!authAllSites && !siteSet.isEmpty())
                {
                    tempcriteria = tempcriteria + sqf2.format();
                }

            }
            else if (assetfilterby.equals("USERCUST"))
            {
                // USERCUST example: assetuser and assetcust both X give every assignment row for
                // X; different people give user rows for assetuser or custodian rows for
                // assetcust; only one set gives that role alone; neither set gives 1=2, an empty
                // list.
                if ((assetuser != null && !assetuser.equals("")) || (assetcust != null && !assetcust.equals("")))
                {
                    if (assetuser != null && !assetuser.equals(""))
                    {
                        if (assetcust != null && !assetcust.equals(""))
                        {

                            if (assetuser.equals(assetcust))
                            {
                                tempcriteria = criteria + " and (location in (select location from locationusercust where personid=:assetuser))";
                            }
                            else
                            {
                                tempcriteria = criteria + " and (location in (select location from locationusercust where personid=:assetuser and isuser=:yes) or " +
                                    "location in (select location from locationusercust where personid=:assetcust and iscustodian=:yes) )";
                            }

                        }
                        else
                        {
                            tempcriteria = criteria + " and (location in (select location from locationusercust where personid=:assetuser and isuser=:yes) )";
                        }

                    }
                    else
                    {
                        //must be asset cust only then
                        tempcriteria = criteria + " and (location in (select location from locationusercust where personid=:assetcust and iscustodian=:yes) )";
                    }

                }
                else
                {
                    tempcriteria = criteria + " and 1=2";
                }

                if(!authAllSites && !siteSet.isEmpty())
                {
                    tempcriteria = tempcriteria + sqf2.format();
                }
            }
            else
            {
                // Any other filter value adds only the site-authorization clause, when one
                // applies.
                if(!authAllSites && !siteSet.isEmpty())
                {
                    tempcriteria = criteria + sqf2.format();
                }
                else
                {
                    tempcriteria = criteria;
                }
            }

            setListCriteria(tempcriteria);
        }

        // The parentheses wrap the existing criteria, so the organization test applies to all of
        // it and not just to the last OR branch.
        if (siteToUse == null && !mbo.isNull("assetorgid"))
        {
		// no site known: filter by the asset organization

            String criteriatemp = getListCriteria();
            setListCriteria("(" + criteriatemp + " and orgid=:assetorgid )");
        }

        // The parent builds the set from the list criteria set above.
        return super.getList();
    }

    public void action() throws MXException, RemoteException
    {
        // Runs after a successful validation: clearing the prompt state makes the next edit of the
        // field ask again.
        locShowDialog = false;
        glDialogShown = false;
        changeAssetNum = "DIDNOTASK";
        needuserchoice = false;
        Ticket ticketMbo = (Ticket)getMboValue().getMbo();
        if (changeAssetNum.equals("CHANGE"))
        {
            ticketMbo.setValue("assetnum", newAssetNum, 11L);
        }
        // A filled location pushes asset and location data onto the ticket; a cleared location
        // with no asset reopens assetsiteid and siteid for editing.
        if (!getMboValue().isNull())
        {
          ticketMbo.applyAssetLoc();  
        }
        else
        {
            if (ticketMbo.getString("assetnum") == null || ticketMbo.getString("assetnum").equals(""))
            {
                ticketMbo.setFieldFlag("assetsiteid", READONLY, false);
                ticketMbo.setFieldFlag("siteid", READONLY, false);
            }
        }
    }

    /**
     * determines the GLCODE for the asset/location combination This method
     * should only be called at Validation time.
     * 
     * @throws MXException
     * @throws RemoteException
     */
    private void determineGLAccountAction()
        throws MXException, RemoteException
    {
        Ticket ticket = (Ticket)getMboValue().getMbo();
        MboValue glValue = getMboValue("GLAccount");
        String glAccount = getMboValue("GLAccount").getString();

        String mergedGLAccount = ticket.calcGLAccount();

        UserInfo userInfo = getMboValue().getMbo().getUserInfo();

        MboValue locValue = getMboValue();
        int userInput;

        // A cleared location leaves the GL account untouched.
        if (locValue.isNull())
        {
            return;
        }

        // An empty GL account is filled silently, a different one triggers the TICKETGL question,
        // and an equal one needs nothing.
        if (glAccount.equals(""))
        {
            glValue.setValue(mergedGLAccount, 2L);
        }
        else
            if (!glAccount.equals(mergedGLAccount))
            {
                userInput = MXApplicationYesNoCancelException.getUserInput("TICKETGL", MXServer.getMXServer(), userInfo);
                locShowDialog = true;

                // NULL means no answer is stored yet; the exception shows the question, and the
                // answer is read here on the next validation pass.
                if (userInput == MXApplicationYesNoCancelException.NULL)
                {
                    throw new MXApplicationYesNoCancelException("TICKETGL", "ticket", "ChangeGLAccount");
                }
                else
                    if (userInput == MXApplicationYesNoCancelException.YES)
                    {
                        glValue.setValue(mergedGLAccount, 2L);
                        changeGL = "CHANGE";
                    }
                    else
                        if (userInput == MXApplicationYesNoCancelException.NO)
                        {
                            // NO writes the existing account back unchanged and records NOCHANGE,
                            // so validate() stops revisiting the GL account.
                            glValue.setValue(glAccount, 2L);
                            changeGL = "NOCHANGE";
                        }
            }

    }

    /**
     * determines the ASSET for the location combination This method should only
     * be called at Validation time.
     * 
     * @throws MXException
     * @throws RemoteException
     */
    private void determineAssetNumAction()
        throws MXException, RemoteException
    {
        Ticket ticket = (Ticket)getMboValue().getMbo();

        if (!getMboValue().isNull())
        {
            MboValue assetAttr = getMboValue("assetnum");

            MboSetRemote locset = ticket.getMboSet("LOCATION");

            MboRemote location = null;
            String assetsiteid = null;
            String newLocation = null;
            String assetLocation = null;
            boolean noAsset = false;
            // An empty LOCATION relationship means no match in the ticket's current site; the top
            // originator's asset site is tried next, then any site, preferring the asset site.
            if (locset.isEmpty())
            {
            	 // if the ticket has an originator, look for the location in the top originator's asset site
            	if(!ticket.isNull("origrecordid") && !ticket.getTopOriginator().isNull("assetsiteid"))
                {
            		SqlFormat sqlf = new SqlFormat("location=:1 and siteid=:2");
                	sqlf.setObject(1, "LOCATIONS", "location", getMboValue().getString());
                	sqlf.setObject(2, "LOCATIONS", "siteid", ticket.getTopOriginator().getString("assetsiteid"));
                	locset = ticket.getMboSet("$$$$$-location", "LOCATIONS", sqlf.format());
                }
            	// otherwise look for the location in any site, preferring the asset site
                if (locset.isEmpty())
                {
                	location = getLocationWithoutSiteId(ticket, getMboValue());	
                }
               
            }
            
            if (location == null)
            {
                // Covers a match found through the relationship or the originator's site; if every
                // lookup failed, location stays null.
                location = locset.getMbo(0);
            }
            if (location != null)
            {
                assetsiteid = location.getString("siteid");
                newLocation = location.getString("location");
            }
            // The asset site follows the found location when it is empty or differs; with no
            // location found and assetsiteid empty, null is written.
            if (ticket.isNull("assetsiteid") ||
                    ((assetsiteid != null) &&
                            !assetsiteid.equals(ticket.getString("assetsiteid"))))
            {
                ticket.setValue("assetsiteid", assetsiteid, NOACCESSCHECK);
            }
            
            if (ticket.getMboSet("ASSET").isEmpty())
            {
                noAsset = true;
            }
            else
            {
                assetLocation = ticket.getMboSet("ASSET").getMbo(0).getString("location");
            }
            // with a location found, pick its asset if the ticket has no asset
            // or the ticket's asset is in a different location
            if ((location != null) && (noAsset || !assetLocation.equalsIgnoreCase(newLocation)))
            {
                newAssetNum = ((LocationRemote)location).getAssetForLocation();
               
            }
            // Any linear-related asset locks assetsiteid.
            MboSetRemote tkAssetSet = ticket.getMboSet("LINEARRELATED");
            if (!tkAssetSet.isEmpty())
            {
                ticket.setFieldFlag("assetsiteid", READONLY, true);
            }
            UserInfo userInfo = ticket.getUserInfo();

            // newAssetNum is tested only for null, so an empty offered asset still sets CHANGE
            // when the ticket has no asset; non-interactive sessions also choose CHANGE when
            // nothing is offered.
            if ((newAssetNum != null && assetAttr.isNull()) || (!userInfo.isInteractive() && newAssetNum == null && assetAttr.isNull()))
            {
                changeAssetNum = "CHANGE";
            }
            else
                if (!assetAttr.isNull())
            {

                MboSetRemote assetsset = ticket.getMboSet("ASSET");

                MboRemote asset = null;
                // Same site preference as getLocationWithoutSiteId(): the first asset with this
                // number in the ticket's asset site, otherwise the first match.
                if (assetsset.isEmpty())
                {
                    assetsset = ticket.getMboSet("$$$$$-ASSET", "ASSET", "assetnum=:assetnum");
                    // prefer the asset in the ticket's asset site
                    for (int i = 0; (asset = assetsset.getMbo(i)) != null && (ticket.isNull("assetsiteid") || 
                                                                              !asset.getString("siteid").equals(ticket.getString("assetsiteid"))); i++);
                }
                if (asset == null)
                {
                    asset = assetsset.getMbo(0);
                }
                String assetsLoc = "";
                if (asset != null)
                {
                    assetsLoc = asset.getString("LOCATION");
                }
                //If asset is not from the same location selected
                if(!ticket.getString("LOCATION").equals(assetsLoc))
                {
                

                    if (!userInfo.isInteractive())
                    {
                        // non-interactive: take the location's asset without asking
                        if ((ticket.isNull("AssetNum") || ticket.getString("LOCATION").equals(""))
                                && !newAssetNum.equals(""))
                        {
                            ticket.setValue("AssetNum", newAssetNum, 11L);
                            ticket.applyAssetLoc();                               
                            String mergedGLAccount = ticket.calcGLAccount();
                            ticket.setValue("GLAccount", mergedGLAccount, NOACCESSCHECK);
                        }
                    }
                    else
                    {
                        int userInput;

                        // the location has a single asset to offer
                        if (newAssetNum != null && !newAssetNum.equals(""))
                        {
                            // CANCEL marks the question as pending; a YES or NO answer replaces it
                            // with CHANGE or NOCHANGE, and both set changeGL to CHANGE so the GL
                            // check follows.
                            changeAssetNum = "CANCEL";
                            userInput = MXApplicationYesNoCancelException.getUserInput("tikcetlocationasset_change", MXServer.getMXServer(), userInfo);
                            if (userInput == MXApplicationYesNoCancelException.NULL)
                            {
                                needuserchoice = true;
                                Object param[] =
                                    {
                                        newAssetNum
                                    };
                                // The offered asset number goes into the message, and
                                // needuserchoice makes validate() call back here to read the
                                // answer.
                                throw new MXApplicationYesNoCancelException("tikcetlocationasset_change", "ticket", "LocationChangeAsset", param);
                            }
                            else
                                if (userInput == MXApplicationYesNoCancelException.YES)
                                {
                                    changeAssetNum = "CHANGE";
                                    changeGL = "CHANGE";
                                    needuserchoice = false;
                                }
                                else
                                    if (userInput == MXApplicationYesNoCancelException.NO)
                                    {
                                        changeAssetNum = "NOCHANGE";
                                        changeGL = "CHANGE";
                                        needuserchoice = false;
                                    }
                            
                        }
                        else
                        {
                            // Same question with a different message when the location offers no
                            // single asset, so no asset number is passed.
                            changeAssetNum = "CANCEL";
                            userInput = MXApplicationYesNoCancelException.getUserInput("tikcetlocationasset_change", MXServer.getMXServer(), userInfo);
                            if (userInput == MXApplicationYesNoCancelException.NULL)
                            {
                                needuserchoice = true;
                                throw new MXApplicationYesNoCancelException("tikcetlocationasset_change", "ticket", "LocationChangeAssetMultiple");
                            }
                            else
                                if (userInput == MXApplicationYesNoCancelException.YES)
                                {
                                    changeAssetNum = "CHANGE";
                                    changeGL = "CHANGE";
                                    needuserchoice = false;
                                }
                                else
                                    if (userInput == MXApplicationYesNoCancelException.NO)
                                    {
                                        changeAssetNum = "NOCHANGE";
                                        changeGL = "CHANGE";
                                        needuserchoice = false;
                                    }
                        }

                        // Runs only once an answer has been read, since the NULL branches throw
                        // before reaching it.
                        ticket.applyAssetLoc();
                    }
                }
            }
        }
        else
        {
            // A cleared location still reapplies asset and location data and reopens assetsiteid
            // when the ticket has no asset.
            ticket.applyAssetLoc();
            if (ticket.getString("assetnum") == null || ticket.getString("assetnum").equals(""))
            {
                ticket.setFieldFlag("assetsiteid", READONLY, false);
            }
        }
    }

}
