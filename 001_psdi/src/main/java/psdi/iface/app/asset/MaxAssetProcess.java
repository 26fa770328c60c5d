/*
 * Prepares asset-related records from a stateful inbound message before they are validated and
 * saved. For an ASSET, it sets the classification. New assets get site, location, parent and bin
 * from the message. For existing assets, it detects a move, fills NEWSITE, NEWLOCATION and
 * NEWPARENT, and can carry out the move. For records with start and end measures, it takes each
 * measure from a referenced feature or from the message. When the message nulls a cleared measure,
 * the measure is restored to its initial value. Validation of those records runs
 * non-interactively, and status changes take their options from the message.
 */
package psdi.iface.app.asset;

import java.rmi.RemoteException;

import psdi.app.asset.Asset;
import psdi.app.asset.AssetFeature;
import psdi.app.asset.AssetSet;
import psdi.iface.mic.StatefulMicSetIn;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXException;

public class MaxAssetProcess extends StatefulMicSetIn
{

	public MaxAssetProcess() throws MXException, RemoteException
	{
		super();
	}
	
	
	
	
	@Override
	public void setAdditionalData(MboSetRemote parentSet, String objectWithNeedsData) throws MXException, RemoteException 
	{
		if(objectWithNeedsData.equals("ASSET"))
		{
			// The classification is set before any site, location or parent handling below.
			setClassStructureId();

			//Detect whether the parent differs from its initial value.
	        MboValue parentMbv = ((Mbo)mbo).getMboValue("parent");
	        String initialAssetParent = "";
	        String newAssetParent = mbo.getString("parent");
	        boolean isValueChangedParent = false;
	        // When there is no MboValue, the initial parent stays "", so any non-empty current
	        // parent counts as changed. The comparison ignores case: initial "A100" and current
	        // "a100" is no change, while "A100" and "B200" sets isValueChangedParent.
	        if(parentMbv != null)
	        	initialAssetParent = parentMbv.getInitialValue().asString();
	        if(!initialAssetParent.equalsIgnoreCase(newAssetParent))
	        	isValueChangedParent = true;
			
            // New assets take SITEID only from a non-null NEWSITE in the message. LOCATION, PARENT
            // and BINNUM are copied from the message unconditionally, with whatever value it
            // carries.
            if(mbo.toBeAdded())
            {
                    if(!struc.isCurrentDataNull("NEWSITE")) 
                    {
                    	mbo.setValue("SITEID", (struc.getCurrentData("NEWSITE")), MboConstants.NOACCESSCHECK);
                    }
                    mbo.setValue("LOCATION", (struc.getCurrentData("LOCATION")), MboConstants.NOACCESSCHECK);
                    mbo.setValue("PARENT", (struc.getCurrentData("PARENT")), MboConstants.NOACCESSCHECK);
                    
                    mbo.setValue("BINNUM", (struc.getCurrentData("BINNUM")), MboConstants.NOACCESSCHECK);
                  	
            }
            //An existing asset is moved when its location, parent, site or GL account changes
            else if (( struc.isInCurrentData("LOCATION") && struc.isCurrentDataNull("LOCATION") && !mbo.isNull("LOCATION") ) ||
            		( !struc.isCurrentDataNull("LOCATION") && struc.isInCurrentData("LOCATION") && !mbo.getString("LOCATION").equalsIgnoreCase(struc.getCurrentData("LOCATION")) ) ||
            		( !struc.isCurrentDataNull("NEWLOCATION") && struc.isInCurrentData("NEWLOCATION") && !mbo.getString("LOCATION").equalsIgnoreCase(struc.getCurrentData("NEWLOCATION")) ) ||
            		( struc.isInCurrentData("PARENT") && struc.isCurrentDataNull("PARENT") && !mbo.isNull("PARENT") ) ||
            		( !struc.isCurrentDataNull("PARENT") && struc.isInCurrentData("PARENT") && !mbo.getString("PARENT").equalsIgnoreCase(struc.getCurrentData("PARENT")) ) ||
            		( isValueChangedParent ) ||
            		( !struc.isCurrentDataNull("NEWPARENT") && struc.isInCurrentData("NEWPARENT") && !mbo.getString("PARENT").equalsIgnoreCase(struc.getCurrentData("NEWPARENT")) ) ||
            		( !struc.isCurrentDataNull("NEWSITE") && struc.isInCurrentData("NEWSITE") && !mbo.getString("SITEID").equalsIgnoreCase(struc.getCurrentData("NEWSITE")) ) ||
                    ( !mbo.isNull("TLOAMNEWGLACCOUNT") && struc.isInCurrentData("TLOAMNEWGLACCOUNT") && !mbo.getString("GLACCOUNT").equalsIgnoreCase(mbo.getString("TLOAMNEWGLACCOUNT")) ))
            {
            	//Determine the site from which data can be retrieved.
            	String siteForData = mbo.getString("siteid");
            	
            	// Any single clause of the move test is enough. Examples are message LOCATION "L2"
            	// against asset location "L1", a message that sends PARENT as null while the asset
            	// has one, or a TLOAMNEWGLACCOUNT that differs from GLACCOUNT. The site then comes
            	// from NEWSITE first, then the message SITEID, then the asset's own siteid. For
            	// example, NEWSITE null and SITEID "S2" gives "S2".
            	if(!struc.isCurrentDataNull("NEWSITE"))
            		siteForData = struc.getCurrentData("NEWSITE");
            	else if(!struc.isCurrentDataNull("SITEID"))
            		siteForData = struc.getCurrentData("SITEID");
            		
            	mbo.setValue("NEWSITE", siteForData);
            	
            	//Determine NewLocation
            	String newLocation = null;
            	boolean useNewLocation = false;
            	// Presence in the message decides here, not nullness. A message that includes
            	// NEWLOCATION passes its value on as is, and LOCATION is used only when
            	// NEWLOCATION is absent.
            	if(struc.isInCurrentData("NEWLOCATION"))
            	{
            		newLocation = struc.getCurrentData("NEWLOCATION");
            		useNewLocation = true;
            	}
            	else if(struc.isInCurrentData("LOCATION"))
            	{
            		newLocation = struc.getCurrentData("LOCATION");
            		useNewLocation = true;
            	}
            	
            	// If the message has neither field, NEWLOCATION is set to the asset's current
            	// location.
            	if(useNewLocation)
            		mbo.setValue("NEWLOCATION", newLocation);
            	else
            		mbo.setValue("NEWLOCATION", mbo.getString("LOCATION"));
            	
            	//Determine NewParent
            	String newParent = null;
            	boolean useNewParent = false;
            	// The parent follows the same order as the location: NEWPARENT if present, then
            	// PARENT, else the asset's current parent.
            	if(struc.isInCurrentData("NEWPARENT"))
            	{
            		newParent = struc.getCurrentData("NEWPARENT");
            		useNewParent = true;
            	}
            	else if(struc.isInCurrentData("PARENT"))
            	{
            		newParent = struc.getCurrentData("PARENT");
            		useNewParent = true;
            	}
            	
            	if(useNewParent)
            		mbo.setValue("NEWPARENT", newParent);
            	else
            		mbo.setValue("NEWPARENT", mbo.getString("PARENT"));


    			
    			// The record's assetMoved runs before the set's moveAsset, and only outside
    			// set-value mode. In set-value mode the three NEW fields are filled but no move is
    			// triggered here. The parent set is cast to AssetSet.
    			if (!struc.isSetValueMode())
    			{
    				((Asset)mbo).assetMoved();
    				((AssetSet)parentSet).moveAsset();			
    			}
                
    			
            }
		}
		else if (objectWithNeedsData.equals("DOWNTIMEREPORT"))
		{
			// Only a true ISDOWNTIMEREPORT is copied; a null or false value leaves the record's
			// field unchanged.
			if(!struc.isCurrentDataNull("ISDOWNTIMEREPORT") && struc.getCurrentDataAsBoolean("ISDOWNTIMEREPORT"))
				mbo.setValue("ISDOWNTIMEREPORT", struc.getCurrentData("ISDOWNTIMEREPORT"));
		}
		else if (objectWithNeedsData.equals("ASSETLOCRELATION"))		{
						
			// For each of the four ends, its offset picks the flag passed with the measure copied
			// from a feature: 2L when the offset is exactly 0, 11L otherwise.
			double targetStartOffset	= struc.getCurrentObject().getCurrentDataAsDouble("TARGETSTARTOFFSET");
			double sourceStartOffset	= struc.getCurrentObject().getCurrentDataAsDouble("SOURCESTARTOFFSET");
			double targetEndOffset		= struc.getCurrentObject().getCurrentDataAsDouble("TARGETENDOFFSET");
			double sourceEndOffset		= struc.getCurrentObject().getCurrentDataAsDouble("SOURCEENDOFFSET");

			// A referenced target start feature supplies the label and its STARTMEASURE, so any
			// measure in the message is ignored. If the feature set is empty, nothing is written.
			if (!mbo.isNull("TARGETSTARTASSETFEATUREID")) {
				MboSetRemote afSet = mbo.getMboSet("TARGETSTARTASSETFEATURE");
				MboRemote af = afSet.getMbo(0);
				if(af!=null) {
					mbo.setValue("TARGETSTARTFEATURELABEL",af.getString("label"),MboConstants.NOACCESSCHECK);
					mbo.setValue("TARGETSTARTMEASURE", af.getDouble("STARTMEASURE"), (targetStartOffset == 0) ? 2L : 11L);
					mbo.setValue("TARGETSTARTOFFSET", targetStartOffset, MboConstants.NOACCESSCHECK);
				}
			} else if ( struc.isInCurrentData("TARGETSTARTMEASURE")) {
				if ( !struc.isCurrentDataNull("TARGETSTARTMEASURE") ) {
					mbo.setValue("TARGETSTARTMEASURE", struc.getCurrentObject().getCurrentDataAsDouble("TARGETSTARTMEASURE"), MboConstants.NOACCESSCHECK) ;
				} else if ( !mbo.getInitialValue("TARGETSTARTMEASURE").isNull() && mbo.isNull("TARGETSTARTMEASURE") ) {
					// When the message sends a null measure and the field was cleared, its initial
					// value is restored. NOSETVALUE is dropped around the write so setValue is
					// accepted, then put back, leaving the field's flags as they were.
					boolean isNoSetValue = ((Mbo)mbo).getMboValue("TARGETSTARTMEASURE").isFlagSet(MboConstants.NOSETVALUE);
					if (isNoSetValue)
						mbo.setFieldFlag("TARGETSTARTMEASURE",MboConstants.NOSETVALUE,false) ;
					mbo.setValue("TARGETSTARTMEASURE", mbo.getInitialValue("TARGETSTARTMEASURE").asDouble(), MboConstants.NOACCESSCHECK);
					if (isNoSetValue)
						mbo.setFieldFlag("TARGETSTARTMEASURE",MboConstants.NOSETVALUE,true) ;
				}
			}

			// Source start follows the same pattern, using the SOURCESTARTASSETFEATURE relation
			// and the feature's STARTMEASURE.
			if (!mbo.isNull("SOURCESTARTASSETFEATUREID")) {
				MboSetRemote afSet = mbo.getMboSet("SOURCESTARTASSETFEATURE");
				MboRemote af = afSet.getMbo(0);
				if(af!=null) {
					mbo.setValue("SOURCESTARTFEATURELABEL",af.getString("label"),MboConstants.NOACCESSCHECK);
					mbo.setValue("SOURCESTARTMEASURE", af.getDouble("STARTMEASURE"), (sourceStartOffset == 0) ? 2L : 11L);
					mbo.setValue("SOURCESTARTOFFSET", sourceStartOffset, MboConstants.NOACCESSCHECK);
				}
			} else if ( struc.isInCurrentData("SOURCESTARTMEASURE")) {
				if ( !struc.isCurrentDataNull("SOURCESTARTMEASURE") ) {
					mbo.setValue("SOURCESTARTMEASURE", struc.getCurrentObject().getCurrentDataAsDouble("SOURCESTARTMEASURE"), MboConstants.NOACCESSCHECK);
				} else if ( !mbo.getInitialValue("SOURCESTARTMEASURE").isNull() && mbo.isNull("SOURCESTARTMEASURE") ) {
					boolean isNoSetValue = ((Mbo)mbo).getMboValue("SOURCESTARTMEASURE").isFlagSet(MboConstants.NOSETVALUE);				
					if (isNoSetValue)
						mbo.setFieldFlag("SOURCESTARTMEASURE",MboConstants.NOSETVALUE,false) ;
					mbo.setValue("SOURCESTARTMEASURE", mbo.getInitialValue("SOURCESTARTMEASURE").asDouble(), MboConstants.NOACCESSCHECK);
					if (isNoSetValue)
						mbo.setFieldFlag("SOURCESTARTMEASURE",MboConstants.NOSETVALUE,true) ;
				}
			}

			// Target end follows the same pattern, but takes the feature's ENDMEASURE and re-reads
			// the end offset from the message when writing TARGETENDOFFSET.
			if (!mbo.isNull("TARGETENDASSETFEATUREID")) {
				MboSetRemote afSet = mbo.getMboSet("TARGETENDASSETFEATURE");
				MboRemote af = afSet.getMbo(0);
				if(af!=null) {
					mbo.setValue("TARGETENDFEATURELABEL",af.getString("label"),MboConstants.NOACCESSCHECK);
					mbo.setValue("TARGETENDMEASURE", af.getDouble("ENDMEASURE"), (targetEndOffset == 0) ? 2L : 11L);
					mbo.setValue("TARGETENDOFFSET", struc.getCurrentObject().getCurrentDataAsDouble("TARGETENDOFFSET"), MboConstants.NOACCESSCHECK);
				}
			} else if ( struc.isInCurrentData("TARGETENDMEASURE")) {
				if ( !struc.isCurrentDataNull("TARGETENDMEASURE") ) {
					mbo.setValue("TARGETENDMEASURE", struc.getCurrentObject().getCurrentDataAsDouble("TARGETENDMEASURE"), MboConstants.NOACCESSCHECK);
				} else if ( !mbo.getInitialValue("TARGETENDMEASURE").isNull() && mbo.isNull("TARGETENDMEASURE") ) {
					boolean isNoSetValue = ((Mbo)mbo).getMboValue("TARGETENDMEASURE").isFlagSet(MboConstants.NOSETVALUE);	
					if (isNoSetValue)
						mbo.setFieldFlag("TARGETENDMEASURE",MboConstants.NOSETVALUE,false) ;
					mbo.setValue("TARGETENDMEASURE", mbo.getInitialValue("TARGETENDMEASURE").asDouble(), MboConstants.NOACCESSCHECK);
					if (isNoSetValue)
						mbo.setFieldFlag("TARGETENDMEASURE",MboConstants.NOSETVALUE,true) ;
				}
			}

			// Source end mirrors target end: the feature's ENDMEASURE, with the offset re-read
			// from the message.
			if (!mbo.isNull("SOURCEENDASSETFEATUREID")) {
				MboSetRemote afSet = mbo.getMboSet("SOURCEENDASSETFEATURE");
				MboRemote af = afSet.getMbo(0);
				if(af!=null) {
					mbo.setValue("SOURCEENDFEATURELABEL",af.getString("label"),MboConstants.NOACCESSCHECK);
					mbo.setValue("SOURCEENDMEASURE", af.getDouble("ENDMEASURE"), (sourceEndOffset == 0) ? 2L : 11L);
					mbo.setValue("SOURCEENDOFFSET", struc.getCurrentObject().getCurrentDataAsDouble("SOURCEENDOFFSET"), MboConstants.NOACCESSCHECK);
				}
			} else if ( struc.isInCurrentData("SOURCEENDMEASURE")) {
				if ( !struc.isCurrentDataNull("SOURCEENDMEASURE") ) {
					mbo.setValue("SOURCEENDMEASURE", struc.getCurrentObject().getCurrentDataAsDouble("SOURCEENDMEASURE"), MboConstants.NOACCESSCHECK);
				} else if ( !mbo.getInitialValue("SOURCEENDMEASURE").isNull() && mbo.isNull("SOURCEENDMEASURE") ) {
					boolean isNoSetValue = ((Mbo)mbo).getMboValue("SOURCEENDMEASURE").isFlagSet(MboConstants.NOSETVALUE);		
					if (isNoSetValue)
						mbo.setFieldFlag("SOURCEENDMEASURE",MboConstants.NOSETVALUE,false) ;
					mbo.setValue("SOURCEENDMEASURE", mbo.getInitialValue("SOURCEENDMEASURE").asDouble(), MboConstants.NOACCESSCHECK);
					if (isNoSetValue)
						mbo.setFieldFlag("SOURCEENDMEASURE",MboConstants.NOSETVALUE,true) ;
				}
			}
		}
		else if ((objectWithNeedsData.equals("ASSETFEATURE"))||
				 (objectWithNeedsData.equals("ASSETSPEC"))||
				 (objectWithNeedsData.equals("ASSETFEATURESPEC"))||
				 (objectWithNeedsData.equals("ASSETMETER"))
				)
				{
			// These two offsets drive the flag choice for STARTMEASURE and ENDMEASURE below, and
			// are written to STARTOFFSET and ENDOFFSET.
			double startOffset	= struc.getCurrentObject().getCurrentDataAsDouble("STARTOFFSET");
			double endOffset 	= struc.getCurrentObject().getCurrentDataAsDouble("ENDOFFSET");		

			if (objectWithNeedsData.equals("ASSETFEATURESPEC"))	{
				// A feature spec copies ASSETFEATUREID from its owner only when that owner is an
				// AssetFeature; any other owner leaves the field as it is.
				MboRemote assetfeatSpecAF = mbo.getOwner();  // grab parent MboRemote instance
				if (assetfeatSpecAF instanceof AssetFeature) {
					mbo.setValue("ASSETFEATUREID",assetfeatSpecAF.getLong("ASSETFEATUREID"), MboConstants.NOACCESSCHECK);
				}
			}
			
				// The interactive setting is saved and turned off for all the measure writes
				// below, then put back once they finish.
				boolean origIsInteractiveValue = mbo.getUserInfo().isInteractive();
				mbo.getUserInfo().setInteractive(false);
				if (!mbo.isNull("STARTASSETFEATUREID")) {
					MboSetRemote afSet = mbo.getMboSet("STARTASSETFEATURE");
					MboRemote af = afSet.getMbo(0);
					if(af!=null) {
						mbo.setValue("STARTFEATURELABEL",af.getString("label"),MboConstants.NOACCESSCHECK);
						mbo.setValue("STARTMEASURE", af.getDouble("STARTMEASURE"), (startOffset == 0) ? 2L : 11L);
						mbo.setValue("STARTOFFSET", startOffset, MboConstants.NOACCESSCHECK);
					}
				} else if ( struc.isInCurrentData("STARTMEASURE")) {
					if ( !struc.isCurrentDataNull("STARTMEASURE") ) {
						mbo.setValue("STARTMEASURE", struc.getCurrentObject().getCurrentDataAsDouble("STARTMEASURE"), MboConstants.NOACCESSCHECK) ;
					} else if ( !mbo.getInitialValue("startmeasure").isNull() && mbo.isNull("startmeasure") ) {
						boolean isNoSetValue = ((Mbo)mbo).getMboValue("startmeasure").isFlagSet(MboConstants.NOSETVALUE);
						if (isNoSetValue)
							mbo.setFieldFlag("startmeasure",MboConstants.NOSETVALUE,false) ;
						mbo.setValue("STARTMEASURE", mbo.getInitialValue("startmeasure").asDouble(), MboConstants.NOACCESSCHECK);
						if (isNoSetValue)
							mbo.setFieldFlag("startmeasure",MboConstants.NOSETVALUE,true) ;
					}
				}

				if (!mbo.isNull("ENDASSETFEATUREID")) {
					MboSetRemote afSet = mbo.getMboSet("ENDASSETFEATURE");
					MboRemote af = afSet.getMbo(0);
					if(af!=null) {
						mbo.setValue("ENDFEATURELABEL",af.getString("label"),MboConstants.NOACCESSCHECK);
						// The 2L or 11L flag choice here tests endOffset.
						mbo.setValue("ENDMEASURE", af.getDouble("ENDMEASURE"), (endOffset == 0) ? 2L : 11L);
						// Field flag 512L is set only around the ENDOFFSET write and then cleared
						// to false, not restored to its earlier state.
						mbo.setFieldFlag("ENDOFFSET", 512L, true);					
						mbo.setValue("ENDOFFSET", endOffset, MboConstants.NOACCESSCHECK);
						mbo.setFieldFlag("ENDOFFSET", 512L, false);	
					}
				} else if ( struc.isInCurrentData("ENDMEASURE")) {
					// The message measure, or the initial-value restore when it is sent as null,
					// applies only when no end feature id is set.
					if ( !struc.isCurrentDataNull("ENDMEASURE") ) {
						mbo.setValue("ENDMEASURE", struc.getCurrentObject().getCurrentDataAsDouble("ENDMEASURE"), MboConstants.NOACCESSCHECK) ;
					} else if ( !mbo.getInitialValue("endmeasure").isNull() && mbo.isNull("endmeasure") ) {
						boolean isNoSetValue = ((Mbo)mbo).getMboValue("endmeasure").isFlagSet(MboConstants.NOSETVALUE);
						if (isNoSetValue)
							mbo.setFieldFlag("endmeasure",MboConstants.NOSETVALUE,false) ;
						mbo.setValue("ENDMEASURE", mbo.getInitialValue("endmeasure").asDouble(), MboConstants.NOACCESSCHECK);
						if (isNoSetValue)
							mbo.setFieldFlag("endmeasure",MboConstants.NOSETVALUE,true) ;
					}
				}

				mbo.getUserInfo().setInteractive(origIsInteractiveValue);
			
		}
	}
	
	
	@Override
	public void checkValidateErrors() throws MXException, RemoteException 
	{
		// The same four record types as in setAdditionalData are validated with the interactive
		// setting off, and the original setting is restored afterwards.
		if (processTable.equals("ASSETFEATURE") ||
				processTable.equals("ASSETSPEC") ||
				processTable.equals("ASSETFEATURESPEC") ||
				processTable.equals("ASSETMETER")
				)
		{
			boolean origIsInteractiveValue = mbo.getUserInfo().isInteractive();
			mbo.getUserInfo().setInteractive(false);
		    super.checkValidateErrors();
		    mbo.getUserInfo().setInteractive(origIsInteractiveValue);
		}
		else
		{
			super.checkValidateErrors();
		}
	}
	
	@Override
	public void changeStatus(MboRemote setMbo,String stat,String memo) throws  MXException, RemoteException 
	{		
		// Each of the four options is false unless its field is in the message. The memo argument
		// is not passed on to Asset.changeStatus.
		boolean rollToAllChildren = struc.isInCurrentData("ROLLTOALLCHILDREN")?struc.getCurrentDataAsBoolean("ROLLTOALLCHILDREN"):false;
		boolean removeFromActiveRoutes = struc.isInCurrentData("REMOVEFROMACTIVEROUTES")?struc.getCurrentDataAsBoolean("REMOVEFROMACTIVEROUTES"):false;
		boolean removeFromActiveSP = struc.isInCurrentData("REMOVEFROMACTIVESP")?struc.getCurrentDataAsBoolean("REMOVEFROMACTIVESP"):false;
		boolean changePMStatus = struc.isInCurrentData("CHANGEPMSTATUS")?struc.getCurrentDataAsBoolean("CHANGEPMSTATUS"):false;
		
		((Asset)setMbo).changeStatus(stat,rollToAllChildren,removeFromActiveRoutes,removeFromActiveSP,changePMStatus);
	}
}
