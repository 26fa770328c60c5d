/*
 * Handles inbound integration object definitions and changes how their column and alias rows are
 * stored. createMboSet keeps one MAXINTOBJCOLS set per parent object name and raises colsExist
 * when it hands back a cached set. checkBusinessRules reads colsExist, so the flag it sees is the
 * one left by the latest createMboSet call. When mxe.int.checkdupalias is on, setAdditionalData
 * deletes a matching stored alias, saves that deletion at once, and records the alias name.
 * afterReplace then skips the superclass step for aliases recorded this way. cleanup empties the
 * cache and resets the flag.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import psdi.iface.mic.MicSetIn;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MosDetailInfo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

public class MaxIntObjectProcess extends MicSetIn {
	/**
	 * Keyed by the parent's objectname, so every column row for the same object goes into the
	 * first set created for it.
	 */
	private Map<String,MboSetRemote> objMap = new HashMap<String,MboSetRemote>();
	/**
	 * True only while the set returned by the latest createMboSet came from objMap.
	 */
	private boolean colsExist = false;
	/**
	 * Alias names whose stored rows setAdditionalData deleted; afterReplace checks this set.
	 */
	protected HashSet<String> deletedAliasSet = new HashSet<String>();
	
	/**
	 * @throws MXException
	 * @throws RemoteException
	 */
	public MaxIntObjectProcess() throws MXException, RemoteException {
	}

	/* (non-Javadoc)
	 * @see psdi.iface.mic.MicSetIn#checkBusinessRules(psdi.mbo.MboSetRemote, java.lang.String)
	 */
	public int checkBusinessRules(MboSetRemote mboSet, String tableName) throws MXException, RemoteException {
		if(INTEGRATIONLOGGER.isDebugEnabled()) INTEGRATIONLOGGER.debug("Entering checkBusinessRules "+tableName);
		// Skip if a column mbo set already exists for the same object
		if(tableName.equals("MAXINTOBJCOLS") && colsExist){
			// A reused column set returns 3 without reaching the superclass.
			return 3;
		}else if(tableName.equals("MAXINTOBJCOLS") && mboSet.getOwner()!=null && mboSet.getOwner().toBeAdded()){
			// Skip if a column mbo with hasld/langcode is to be added
			String colName = this.struc.getCurrentDataAsString("NAME");			
			if(colName!=null && (colName.equalsIgnoreCase("HASLD") || colName.equalsIgnoreCase("LANGCODE")))
				return 3;
		}
		// With the property on, every alias row returns 5 regardless of its content. The property
		// defaults to false.
		if (tableName.equals(("MAXINTOBJALIAS")) && MicUtil.getBooleanProperty("mxe.int.checkdupalias", false)) {
			return 5;
		}
		INTEGRATIONLOGGER.debug("Leaving checkBusinessRules ");
		return super.checkBusinessRules(mboSet,tableName);
	}
	
	/* (non-Javadoc)
	 * @see psdi.iface.mic.MicSetIn#createMboSet(boolean, psdi.mbo.MboRemote, psdi.iface.mos.MosDetailInfo, java.lang.String)
	 */
	public MboSetRemote createMboSet(boolean primaryMbo, MboRemote parentMbo, MosDetailInfo mdi, String processTable) throws MXException, RemoteException {
		if(INTEGRATIONLOGGER.isDebugEnabled()) INTEGRATIONLOGGER.debug("Entering createMboSet "+mdi.getObjectName());
		colsExist = false;
		if(processTable.equalsIgnoreCase("MAXINTOBJCOLS") && parentMbo!=null){
			if(!objMap.isEmpty() && objMap.containsKey(parentMbo.getString("objectname"))) {
				colsExist = true;
				// No new set is created, and the flag tells the next checkBusinessRules call to
				// return 3.
				return objMap.get(parentMbo.getString("objectname"));
			}
				
			MboSetRemote colSet = super.createMboSet(primaryMbo, parentMbo, mdi, processTable);
			objMap.put(parentMbo.getString("objectname"), colSet);
			return colSet;
		}
				
		return super.createMboSet(primaryMbo, parentMbo, mdi, processTable);
	}
	
	/* (non-Javadoc)
	 * @see psdi.iface.mic.MicSetIn#setAdditionalData(psdi.mbo.MboSetRemote, java.lang.String)
	 */
	public void setAdditionalData(MboSetRemote mboSet,String objectName) throws MXException, RemoteException {
		if(INTEGRATIONLOGGER.isDebugEnabled()) INTEGRATIONLOGGER.debug("Entering setAdditionalData  " + objectName);
		// HIERARCHYPATH is copied only onto detail rows that are being added and only when the
		// incoming data carries it.
		if(objectName.equals("MAXINTOBJDETAIL") && mbo.toBeAdded() && struc.isInCurrentData("HIERARCHYPATH")){
			mbo.setValue("HIERARCHYPATH", struc.getCurrentData("HIERARCHYPATH"), 38L);
		}
		
		if (objectName.equals("MAXINTOBJALIAS") && (MicUtil.getBooleanProperty("mxe.int.checkdupalias", false))) {		
			MboSetRemote aliasSet = getMboServer().getMboSet("MAXINTOBJALIAS", getUserInfo());	
			SqlFormat sqf1 = null;
			// For Change and AddChange, any stored alias with the same object and alias name
			// matches. For other actions, the row with this record's objectid is excluded from the
			// match.
			if(struc.getAction() != null && (struc.getAction().equals("Change") || struc.getAction().equals("AddChange"))) {			
				sqf1 = new SqlFormat(getUserInfo(), "intobjectname = :1 and aliasname = :2");	
				sqf1.setObject(1, "MAXINTOBJALIAS", "INTOBJECTNAME", mbo.getString("intobjectname"));	
				sqf1.setObject(2, "MAXINTOBJALIAS", "ALIASNAME", mbo.getString("aliasname"));
			}else {
				sqf1 = new SqlFormat(getUserInfo(), "intobjectname = :1 and aliasname = :2 and objectid != :3");	
				sqf1.setObject(1, "MAXINTOBJALIAS", "INTOBJECTNAME", mbo.getString("intobjectname"));	
				sqf1.setObject(2, "MAXINTOBJALIAS", "ALIASNAME", mbo.getString("aliasname"));
				sqf1.setInt(3, mbo.getInt("objectid"));
			}
			aliasSet.setWhere(sqf1.format());
			// Only the first match is deleted. The access check is bypassed, and the deletion is
			// committed before the superclass runs.
			MboRemote originalMbo = aliasSet.getMbo(0);
			if ( originalMbo!= null ){
				originalMbo.delete(MboConstants.NOACCESSCHECK);
				deletedAliasSet.add(mbo.getString("aliasname"));
				aliasSet.getMXTransaction().save();			
			}
		}
		super.setAdditionalData(mboSet, objectName);
		if(INTEGRATIONLOGGER.isDebugEnabled()) INTEGRATIONLOGGER.debug("Leaving setAdditionalData  " + objectName);
	}
	
	public void cleanup() throws MXException, RemoteException {
		super.cleanup();
		// Clearing the cache stops column sets from one run being reused in the next.
		objMap.clear();
		colsExist = false;
	}
	
	public void afterReplace(MboRemote child) throws MXException, RemoteException
	{
		// All three conditions must hold. Otherwise the superclass afterReplace runs as usual.
		if (child.getName().equals("MAXINTOBJALIAS") && deletedAliasSet.contains(child.getString("aliasname"))
		 && MicUtil.getBooleanProperty("mxe.int.checkdupalias", false)) {		
				return;
		}
		super.afterReplace(child);
	}
	
}
