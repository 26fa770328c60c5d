/*
 * Domain for a data sheet plan number that offers and validates approved plans, keyed by plan
 * number and revision. The constructor builds one where clause from the owner: a tool item's org
 * and site come from the first matching TOOLINV row, any other owner supplies its own, and the
 * clause then admits plans that are global, org-wide or for that site. getList applies the same
 * clause, and validate passes the chosen org and site to the asset link row's own check.
 */
package psdi.plusc.app.pluscds;

import java.rmi.RemoteException;

import psdi.app.item.ToolItem;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * To get List of Data Sheets . 
 * 
 *
 */

public class PlusCFldDSPlanNum extends MAXTableDomain
{
	/**
	 * Starts as an approved-status filter only; with no owner it stays that way and dsOrgID and
	 * dsSiteID stay null.
	 */
	String apprWhereClause="status in (" + getTranslator().toExternalList("PLUSCDSSTATUS", "APPR") + ")";    
	String dsOrgID;//to set the orgID and site ID for pick list of approved data sheet based on item Set ID of tool
	String dsSiteID;
	public PlusCFldDSPlanNum(MboValue mbv) throws MXException,RemoteException
	{
		super(mbv);
		MboRemote owner=mbv.getMbo().getOwner();
		if(owner!=null){
			// :1 is bound to the org and :2 to the site, so global, org-level and site-level plans
			// all match.
			String condition=" and ((orgid is null and siteid is null) or (orgid =:1 and siteid is null) or (orgid =:1 and siteid =:2))"; 
			if(owner instanceof ToolItem){	        		
				String itemNum= owner.getString("ITEMNUM");
				String itemSet= owner.getString("ITEMSETID");
				SqlFormat toolSqf=new SqlFormat(owner,"itemnum =:1 and itemsetid =:2");
				toolSqf.setObject(1,"TOOLINV","ITEMNUM",itemNum);
				toolSqf.setObject(2,"TOOLINV","ITEMSETID",itemSet);
				MboSetRemote toolInv=owner.getMboSet("$TOOL", "TOOLINV",toolSqf.format());
				// A tool with no inventory row limits the list to plans with neither org nor site.
				if(toolInv.count()>0){
					dsSiteID =toolInv.getMbo(0).getString("SITEID");
					dsOrgID=toolInv.getMbo(0).getString("ORGID");
					SqlFormat sqf=new SqlFormat(owner,condition);
					sqf.setObject(1,"PLUSDSPLAN","ORGID",dsOrgID);
					sqf.setObject(2,"PLUSDSPLAN","SITEID",dsSiteID);
					
					apprWhereClause=apprWhereClause+sqf.format();
				} else{
					condition=" and ((orgid is null and siteid is null))";
					apprWhereClause=apprWhereClause+condition;
				}				
			}else{
				dsSiteID=owner.getString("SITEID");
				dsOrgID=owner.getString("ORGID");
				SqlFormat sqf=new SqlFormat(owner,condition);
				sqf.setObject(1,"PLUSDSPLAN","ORGID",dsOrgID);
				sqf.setObject(2,"PLUSDSPLAN","SITEID",dsSiteID);
				apprWhereClause=apprWhereClause+sqf.format();
			}
		}    
		setErrorMessage("plusdsplan","NotValidDS"); 		
		setRelationship("PLUSDSPLAN", "dsplannum =:dsplannum and revisionnum =:revisionnum");
		String[] source = {"revisionnum","dsplannum"};
		String[] target = {"revisionnum","dsplannum"};
		// Revision and plan number are copied across under the same names when a plan is picked.
		setLookupKeyMapInOrder(target, source);
		setListCriteria(apprWhereClause); 
	}
	public void validate() throws MXException,RemoteException
	{
		MboRemote thisMbo = getMboValue().getMbo();
		// Only asset link rows are checked, and only when a plan number has been entered.
		if(thisMbo instanceof PlusCDSAssetsLink){
			PlusCDSAssetsLinkRemote assetMbo=(PlusCDSAssetsLinkRemote)thisMbo;			
			if((getMboValue().getString()!=null) && !((getMboValue().getString()).equalsIgnoreCase(""))){
				assetMbo.validateDS(getMboValue().getString(),getMboValue().getMbo().getString("revisionnum"),dsOrgID,dsSiteID);
			}			
		}
	}

	/**
	 * Throws NotValidDS, naming the dsplannum column title and the entered value, when an asset
	 * link with the same plan number, asset, org and site already exists; exact-match QBE compares
	 * whole values.
	 */
	private void dataSheetAlreadyAdded(MboRemote thisMbo)throws RemoteException,MXException
	{  
		MboSetRemote dsPlanSetForQbe = MXServer.getMXServer().getMboSet("PLUSCDSASSETLINK", thisMbo.getUserInfo());
		thisMbo.getOwner();
		dsPlanSetForQbe.resetQbe();
		dsPlanSetForQbe.setQbe("DSPLANNUM", getMboValue().getString());
		dsPlanSetForQbe.setQbe("assetnum", thisMbo.getString("assetnum"));
		dsPlanSetForQbe.setQbe("orgid", thisMbo.getString("orgid"));
		dsPlanSetForQbe.setQbe("siteid", thisMbo.getString("siteid"));
		dsPlanSetForQbe.setQbeExactMatch(true);
		dsPlanSetForQbe.reset();
		if(!dsPlanSetForQbe.notExist()){	
			MboValue mboValue=getMboValue("dsplannum");
			Object[] params={mboValue.getColumnTitle(),getMboValue().getString()};
			throw new MXApplicationException("plusdsplan","NotValidDS",params);     		
		}
	}

	public MboSetRemote getList() throws MXException,RemoteException
	{
		MboSetRemote list = super.getList();
		// Replaces the parent's where clause, so the list shows only what the constructor's
		// approved, org and site filter admits.
		list.setWhere(apprWhereClause);
		return list;
	}

}
