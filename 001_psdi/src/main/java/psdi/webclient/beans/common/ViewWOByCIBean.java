/*
 * Builds the list of work records shown for a configuration item in a related-records grid and
 * lets the caller refresh it with history and task filters. The parent's current record supplies
 * the CI, the SHOWCONTAINMENTCIS and SHOWGLOBALWORK flags and the relationship used to fetch work,
 * while the app's main record decides which work is excluded from the list. Filter values handed
 * over through setRefreshHistoryTaskValue sit in a field until the next getMboSetRemote call
 * applies and clears them, so they must be set before the set is rebuilt.
 */
package psdi.webclient.beans.common;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.RelationInfo;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.controller.ControlInstance;

public class ViewWOByCIBean extends RelateBean
{
	/**
	 * Grid control ids; separate site-null and site-not-null queries are used only when both
	 * controls exist in the client session.
	 */
	private static final String siteSpecificWork_SiteNotNull ="viewWOandPMs_ViewWOandPMsFieldGridCI_wo_global_or_siteid_s1_c1_sec1_rbg1_sited";
	private static final String globalWork_SiteNull = "viewWOandPMs_ViewWOandPMsFieldGridCI_wo_global_or_siteid_s1_c1_sec1_rbg1_global";
	
	//History flag and task flag filter values
	String[] historyAndTask= null; 
	
	/**
	 * Stores the filters for the next set build; index 0 is the history flag and index 1 the task
	 * flag, and the method always returns 1.
	 */
	public int setRefreshHistoryTaskValue(String[] historyAndTaskFromViewWOPMs) throws MXException{
		historyAndTask = historyAndTaskFromViewWOPMs;
		return 1;
	}
	
	/**
	 * Picks a relationship, or for containment CIs a custom WORKVIEW query, then excludes the
	 * owning record's own work, applies any pending filters and resets the set.
	 */
	protected MboSetRemote getMboSetRemote () throws MXException, RemoteException
	{
		String relName= "VIEWWORK_BYCI";
		//taking parent
		MboRemote parentMbo = parent.getMbo();
		//taking boolean value SHOWCONTAINMENTCIS
		boolean showContainmentCIs = parentMbo.getBoolean("SHOWCONTAINMENTCIS");
		
		MboSetRemote workset=null;
		
		// check to determine if need separate SQL for worksiteid is null and not null
		ControlInstance globalCI = this.clientSession.getControlInstance(globalWork_SiteNull);
		ControlInstance siteCI = this.clientSession.getControlInstance(siteSpecificWork_SiteNotNull);
		// if both control instance is preset, then we need separate SQL for site null and not null.
		boolean useSeparateSQLForNullWorkSites = (globalCI != null && siteCI != null);
		
		if(useSeparateSQLForNullWorkSites)
		{
			// The not-null-site relationship is the default; SHOWGLOBALWORK of "1" switches to the
			// null-site one.
			relName = "VIEWWORK_BYCI_WORKSITENOTNULL";
			//taking value SHOWGLOBALWORK from parent
			String showGlobalWork = parentMbo.getString("SHOWGLOBALWORK"); 
			if (showGlobalWork.equalsIgnoreCase("1"))
			{
				 relName = "VIEWWORK_BYCI_WORKSITENULL";
			}
		}
		

		
		// Fall back to the plain relationship if the worksite-not-null one is not defined
		if(relName.indexOf("WORKSITENOTNULL") > 0)
		{
			HashMap<String, RelationInfo> viewwopms_rels = MXServer.getMXServer().getMaximoDD().getRelationships("VIEWWOPMS");
			if(viewwopms_rels!=null) 
			{
				boolean sqlWorkSiteNotNullExists = false;
				sqlWorkSiteNotNullExists = viewwopms_rels.containsKey(relName);
				if( !sqlWorkSiteNotNullExists )
				{
					// Strips the 16-character suffix, so "VIEWWORK_BYCI_WORKSITENOTNULL" (29
					// chars) becomes "VIEWWORK_BYCI"; if the relationship map is null, no fallback
					// happens.
					relName = relName.substring(0,relName.length()-16);
				}
			}
		}
		workset = parentMbo.getMboSet(relName);

		
		// Replaces the relationship set only when a containment ancestor row exists; otherwise the
		// set chosen above stays in use.
		if(showContainmentCIs == true)
		{
			MboSetRemote cirelAncSet = parentMbo.getMboSet("CONTAINMENTANCESTOR");
			//MboRemote variable
			MboRemote ciRel = cirelAncSet.getMbo(0);
			if(ciRel!=null){
				//taking ancestor ci
				String cirelAnc = ciRel.getString("ancestorci");
				//fetching cinum
				String ci = parentMbo.getString("cinum");
				//creating relationship
				String relationship = "workviewid in (select workviewid from workview where  exists (select 1 from multiassetlocci where (multiassetlocci.cinum= :1 " +
				"and (multiassetlocci.worksiteid=workview.siteid or multiassetlocci.worksiteid is null) " +
				"and multiassetlocci.recordkey=workview.recordkey and multiassetlocci.recordclass=workview.class)) " +
				"union all " +
				"select workviewid from workview where " +
				"exists (select 1 from multiassetlocci where (multiassetlocci.cinum is not null " +
				"and (multiassetlocci.worksiteid=workview.siteid or multiassetlocci.worksiteid is null) " +
				"and multiassetlocci.recordkey=workview.recordkey and multiassetlocci.recordclass=workview.class " +
				"and exists (select 1 from cirelation where (cirelation.ancestorci= :2)" +
				" and (multiassetlocci.cinum=cirelation.sourceci or multiassetlocci.cinum=cirelation.targetci) and cirelation.parentci is not null))))";
				//in case we don't want to show global work this relation will execute (site specific)
				if(useSeparateSQLForNullWorkSites)
				{
				 // Site-specific variant matches only work whose worksiteid equals the work view's
				 // site, dropping the null-worksiteid alternatives of the default query.
				 relationship = 
						"workviewid in (select workviewid from workview where exists " +
						"(select 1 from multiassetlocci where ( multiassetlocci.cinum=:1" +
						" and multiassetlocci.worksiteid=workview.siteid and multiassetlocci.recordkey=workview.recordkey and multiassetlocci.recordclass=workview.class)) " +
						"union all select workviewid from workview where exists (select 1 from multiassetlocci where" +
						" ( multiassetlocci.cinum is not null and multiassetlocci.worksiteid=workview.siteid and multiassetlocci.recordkey=workview.recordkey and multiassetlocci.recordclass=workview.class and" +
						" exists (select 1 from cirelation where (cirelation.ancestorci=:2) and (multiassetlocci.cinum=cirelation.sourceci or multiassetlocci.cinum=cirelation.targetci) and " +
						" cirelation.parentci is not null))))";
				
				//fetching value of showGlobalWork from parent
				String showGlobalWork = parentMbo.getString("SHOWGLOBALWORK");
				
					if (showGlobalWork.equalsIgnoreCase("1"))
					{
						// Global variant keeps only rows whose worksiteid is null, for the CI
						// itself or for related CIs under the same ancestor.
						relationship =
							"exists (select 1 from multiassetlocci where ((multiassetlocci.cinum=:1 " +
							"and multiassetlocci.worksiteid is null and multiassetlocci.recordkey=workview.recordkey and multiassetlocci.recordclass=workview.class) or " +
							"(multiassetlocci.cinum is not null and multiassetlocci.worksiteid is null " +
							"and multiassetlocci.recordkey=workview.recordkey and multiassetlocci.recordclass=workview.class and exists (select 1 from cirelation where " +
							"(cirelation.ancestorci=:2) and (multiassetlocci.cinum=cirelation.sourceci or multiassetlocci.cinum=cirelation.targetci) " +
							"and cirelation.parentci is not null   )  )   )     )";	
					}
				}
	
				// Binds :1 to the parent's cinum and :2 to the ancestor CI, both formatted as
				// CI.CINUM values.
				SqlFormat sqf = new SqlFormat(parentMbo, relationship );
				//formatting ci 
				sqf.setObject(1, "CI", "CINUM", ci);
				sqf.setObject(2, "CI", "CINUM", cirelAnc);
				//creating instance of WORKVIEW mboset
				workset = parentMbo.getMboSet("$ViewWorkForContainmentCIs","WORKVIEW",sqf.format());
				
				
			}
		}
		
		//String for sql
		String where = "";
		SqlFormat sqf2 = null;
		MboRemote owningMbo = null;
		//App bean
		owningMbo = app.getAppBean().getMbo();
		// Work belonging to the record open in the app is excluded; only ticket- and
		// work-order-based records are handled, others add no exclusion.
		if(owningMbo != null)
		{
			//if based on ticket
			if(owningMbo.isBasedOn("TICKET"))
			{
				where = "workviewid not in (select workviewid from workview where recordkey=:1 and class=:2)";
				
				sqf2 = new SqlFormat(parentMbo, where);
				
				sqf2.setObject(1, "TICKET", "ticketid", owningMbo.getString("ticketid"));
				sqf2.setObject(2, "TICKET", "class", owningMbo.getString("class"));
	
				workset.setWhere(sqf2.format());
			}
			//else if based on workorder
			else if(owningMbo.isBasedOn("WORKORDER"))
			{
				where = "workviewid not in (select workviewid from workview where recordkey=:1 and class=:2 and siteid=:3)";
				
				sqf2 = new SqlFormat(parentMbo, where);
				
				sqf2.setObject(1, "WORKORDER", "wonum", owningMbo.getString("wonum"));
				sqf2.setObject(2, "WORKORDER", "woclass", owningMbo.getString("woclass"));
				// Work orders also match on site, since a work order number is keyed per site,
				// while tickets match on key and class only.
				sqf2.setObject(3, "WORKORDER", "siteid", owningMbo.getString("siteid"));
	
				workset.setWhere(sqf2.format());
			}
		}
		
		if(historyAndTask!=null){
			if(historyAndTask[0]!=null){
				workset.setQbe("historyflag", historyAndTask[0]);
			}
			if(historyAndTask[1]!=null){
				workset.setQbe("isTask", historyAndTask[1]);
			}
		}
		// Cleared so the filters apply to this build only and a later rebuild runs without them
		// unless they are set again.
		historyAndTask=null;
		// Reset after setting the where clause and QBE so the set is queried again with them.
		workset.reset();
		
		//sending event
		structureChangedEvent(this);
		//fire event.
		fireChildChangedEvent();
		
		return workset;
	}
	

	/**
	 * Resets the bean so the set is rebuilt through getMboSetRemote, then redraws the table.
	 */
	public int doRefresh() throws MXException
	{
		reset();
		structureChangedEvent(this);
		refreshTable();
		return EVENT_HANDLED;
	}
}
