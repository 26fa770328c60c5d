/*
 * Processes inbound inventory issue and return messages. The no-argument checkBusinessRules
 * rejects any action except Add, while an absent action is allowed. The per-table version returns
 * 2 for MATUSETRANS rows whose issue type is neither ISSUE nor RETURN, 5 for the other MATUSETRANS
 * rows, and 1 for any other table. createMboSet builds the record through the INVENTORY service
 * and stores it in the inherited mbo field. If ISSUEID is given and the type maps to RETURN, it
 * builds a return against that issue; otherwise it builds a new issue. setAdditionalData then
 * writes the quantity and work order onto that same mbo, so it relies on createMboSet having run
 * first.
 */
package psdi.iface.app.isu;

import java.rmi.RemoteException;

import psdi.app.inventory.InventoryService;
import psdi.app.inventory.InventoryServiceRemote;
import psdi.iface.mic.MicSetIn;
import psdi.iface.mic.MicSetInfo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.Translate;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * <b>MaxISUProcess</b> extends the MicSetIn class.  This class intercepts the data stored
 * in the structure object prior to the automatic insert into the database and provides 
 * application-specific functionality for INVENTORYISSUE and INVENTORYRETURN transactions.
 *
 */

public class MaxISUProcess extends MicSetIn{
	
	/**
	 * @throws MXException
	 * @throws RemoteException
	 */
	public MaxISUProcess() throws MXException, RemoteException {
	}

	public int checkBusinessRules() throws MXException, RemoteException {
		// The comparison is case-sensitive, so "add", "Change" or "Delete" all throw
		// iface/isuaddallowed.
		if (!struc.isActionNull() && !struc.getAction().equals("Add")){
			throw new MXApplicationException("iface", "isuaddallowed");
		}

		// The superclass result is discarded; when nothing throws, the method always returns 5.
		super.checkBusinessRules();
		
		return 5;
	}
	
	/**
	 * Called for each process table within the map file before
	 * getting data from the MBO.
	 * @param mboSet
	 * @param tableName
	 * @return
	 * @throws MXException
	 * @throws RemoteException
	 */
	public int checkBusinessRules(MboSetRemote mboSet, String tableName) throws MXException, RemoteException {
		// The superclass result is discarded here too, and the return value depends only on the
		// table and the issue type.
		super.checkBusinessRules(mboSet,tableName);
		
		if (tableName.equalsIgnoreCase("MATUSETRANS")){
			if (INTEGRATIONLOGGER.isDebugEnabled()) INTEGRATIONLOGGER.debug("[MaxISUProcess] Entering checkBusinessRules " + tableName);
			String issueType = struc.getCurrentData("ISSUETYPE");
			// isValueEQ checks the incoming type against ISSUETYP domain values. A type outside
			// ISSUE and RETURN gets 2.
			if (!isValueEQ("ISSUETYP", "ISSUE", issueType) && !isValueEQ("ISSUETYP", "RETURN", issueType)){
				INTEGRATIONLOGGER.debug("[MaxISUProcess] Returning back from checkBusinessRules() due to ISSUETYPE = INVOICE.");
				return 2;
			}
			if (INTEGRATIONLOGGER.isDebugEnabled()) INTEGRATIONLOGGER.debug("[MaxISUProcess] Leaving checkBusinessRules " + tableName);
			return 5;
		}
		return 1;
	}
	
	/**
	 * Called for each process table within the map file to create the
	 * MboSet and return it.
	 */
	public MboSetRemote createMboSet(boolean primaryMbo, MboRemote parentMbo, MicSetInfo micInfo, String processTable) throws MXException, RemoteException {
		if (INTEGRATIONLOGGER.isDebugEnabled()) INTEGRATIONLOGGER.debug("[MaxISUProcess] Entering createMboSet  " + processTable);
		
		MboRemote issueMbo = null;
		String maxValue = null;		
		if (struc.isInCurrentData("ISSUEID")){
			// If ISSUEID is present but empty, issueMbo and maxValue stay null, so the new-issue
			// branch runs.
			Long issueid = struc.getCurrentDataAsLong("ISSUEID");
			if (issueid != null){
				issueMbo = MXServer.getMXServer().getMboSet("MATUSETRANS", getUserInfo()).getMboForUniqueId(issueid);
				String issueType = struc.getCurrentData("ISSUETYPE");				
				Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
				// Maps the external issue type to its internal ISSUETYP value. A synonym of
				// RETURN, for example, becomes "RETURN", which the next check compares ignoring
				// case.
				maxValue = translate.toInternalString("ISSUETYP", issueType, issueMbo);
			}
		}

		MboSetRemote mboSet = null;
		// Both conditions must hold. An ISSUEID with an ISSUE type still creates a new issue.
		if (struc.isInCurrentData("ISSUEID") && "RETURN".equalsIgnoreCase(maxValue)){
			InventoryService invServ = (InventoryService)MXServer.getMXServer().lookup("INVENTORY");			
			// Sets the inherited mbo, which setAdditionalData later updates.
			mbo = invServ.createReturnForIssueStoreloc(issueMbo);

			// remove lineCost data
			struc.removeFromCurrentData("LINECOST");
			struc.removeFromCurrentData("CURRENCYLINECOST");
		}
		else {
			String ownersysid = struc.getCurrentData("OWNERSYSID");
			String siteid = struc.getCurrentData("SITEID");
			// When OWNERSYSID is missing, SENDERSYSID is used as the owner system.
			if (ownersysid == null){
				ownersysid = struc.getCurrentData("SENDERSYSID");
			}
			// mboSet is still null when it is passed here.
			mbo = ((InventoryServiceRemote)((AppService)getMboServer()).getMXServer().lookup("INVENTORY")).createIssue(getUserInfo(), mboSet, struc.getCurrentData("ITEMNUM"), struc.getCurrentData("STORELOC"), siteid, ownersysid);
		}
	
		// Returns the set that owns the created record, not a separately built set.
		mboSet = mbo.getThisMboSet();
		if (INTEGRATIONLOGGER.isDebugEnabled()) INTEGRATIONLOGGER.debug("[MaxISUProcess] Leaving createMboSet " + processTable);
		return mboSet;
	}
	
	
	/**
	 * Called for each process table within the map file after
	 * inserting the data from the MBO into the database.
	 */
	public void setAdditionalData(MboSetRemote mboSet, String objectName) throws MXException, RemoteException {
		if (INTEGRATIONLOGGER.isDebugEnabled()) INTEGRATIONLOGGER.debug("[MaxISUProcess] Entering setAdditionalData  " + objectName);

		String issueType = struc.getCurrentData("ISSUETYPE");
		Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
		// Translates again, this time against the record created in createMboSet.
		String maxValue = translate.toInternalString("ISSUETYP", issueType, mbo);
		
		// For a return with an ISSUEID, POSITIVEQUANTITY wins over QUANTITY. If both are sent,
		// only POSITIVEQUANTITY is set.
		if ("RETURN".equalsIgnoreCase(maxValue) && !struc.isCurrentDataNull("ISSUEID")){
			if (struc.isInCurrentData("POSITIVEQUANTITY")){				
				mbo.setValue("POSITIVEQUANTITY", struc.getCurrentDataAsDouble("POSITIVEQUANTITY"), MboConstants.NOACCESSCHECK);
			}
			else if (struc.isInCurrentData("QUANTITY")){
				mbo.setValue("quantity", struc.getCurrentDataAsDouble("QUANTITY"), MboConstants.NOACCESSCHECK);
			}
		}
		else if (struc.isInCurrentData("QUANTITY")){
			mbo.setValue("quantity", struc.getCurrentDataAsDouble("QUANTITY"), MboConstants.NOACCESSCHECK);
		}

		// REFWO is copied for issues and returns alike, without an access check.
		if (struc.isInCurrentData("REFWO")){
			mbo.setValue("refwo", struc.getCurrentData("REFWO"), MboConstants.NOACCESSCHECK);
		}
		if (INTEGRATIONLOGGER.isDebugEnabled()) INTEGRATIONLOGGER.debug("[MaxISUProcess] Leaving setAdditionalData [MaxISUProcess] " + objectName);
	}
}
