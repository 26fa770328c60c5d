/*
 * Keeps ticket templates in a sort order within groups of templates, and builds work orders from a
 * template's activities. A group shares classstructureid, class and, when this record has an
 * orgid, orgid. New templates start in the draft status. On save, an empty sort order is set to
 * one past the highest in the group. Validation rejects negative values and, when the chosen value
 * is already taken, shifts the adjoining run of group members by one; it reads them through new
 * sets opened with the system user's info. Duplication, deletion and status changes also copy,
 * remove or report on the related activity and spec records.
 */
package psdi.app.ticket;

import com.ibm.tivoli.maximo.util.mbo.IterableMboSet;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashSet;

import psdi.app.assetcatalog.AssetCatalogServiceRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class TKTemplate extends StatefulMbo implements TKTemplateRemote {
    /**
     * Set to true on a group member after another template's validation has moved its sort order.
     * That member's own appValidate then skips the sort-order checks when its set is saved.
     */
    private Boolean byPassSortOrderValidation = false;
	public TKTemplate(MboSet ms) throws MXException, java.rmi.RemoteException {
		super(ms);
	}

	public void init() throws MXException {
		super.init();
		// Status is read-only so it is not edited as a plain field.
		setFieldFlag("STATUS", READONLY, true);
	}

	public void add() throws MXException, RemoteException {
		Date currentDate = MXServer.getMXServer().getDate();
		// The internal DRAFT value of the TEMPLATESTATUS list is translated to the external value
		// to store. The status date takes the server's current date.
		setValue("status",getTranslator().toExternalDefaultValue("TEMPLATESTATUS", "DRAFT", this),11L);
	        setValue("statusdate", currentDate, 11L);
	}
	
	protected void save() throws MXException, RemoteException {
		// An empty sort order is filled here, before the parent save writes the record.
		setSortOrder();
        super.save();
    }
	public void appValidate() throws MXException, RemoteException
	{
	    // Skipped when the sort order is empty, or when this template was just moved by another
	    // template's shifting.
	    if (!isNull("SORTORDER")  && !byPassSortOrderValidation) 
	    {
	        if (getInt("SORTORDER") < 0) 
			{
	            throw new MXApplicationException("ticket", "negativeSortOrder");
	        }
	        Integer sortOrder = getInt("SORTORDER");
	        // Shifting happens only when another group member already holds the requested value;
	        // otherwise the value is kept as entered.
	        if (isSortOrderInUse()) 
	        {
	        	// previousSortOrder is the value stored for this template, or null when there is
	        	// no stored row or it holds zero. Comparing it with the new value tells whether
	        	// the template moves to a higher or a lower number.
	        	Integer previousSortOrder = getPreviousSortOrder();
	        	// Moving to a higher number: group members between the old and new values are read
	        	// from highest down. Each one sitting exactly at currentPosition drops by one, and
	        	// the loop stops at the first gap. Example: old 2, new 5, members at 5, 4 and 3
	        	// become 4, 3 and 2, filling the slot this template left.
	        	if(previousSortOrder != null && previousSortOrder <= sortOrder)
	        	{
	        		MboSetRemote tkTemplateSet = getTKTemplateRange(previousSortOrder,sortOrder);
	 				tkTemplateSet.setOrderBy("sortorder desc");
	 				tkTemplateSet.reset();
	 				
	 				IterableMboSet iterableMboSet = new IterableMboSet(tkTemplateSet);
	                if (iterableMboSet.iterator() != null) {
	        			int currentPosition = sortOrder;
	        			 while (iterableMboSet.iterator().hasNext()) 
	        			 {
	        				MboRemote temp = iterableMboSet.iterator().next();
	        				if (temp.getInt("sortorder") !=currentPosition)
	        					break;
		        			currentPosition--;
		        			// The moved member is flagged so its own validation, run during the
		        			// save below, does not start another shift.
		        			temp.setValue("sortorder", currentPosition);
		        			((TKTemplate)temp).setByPassSortOrderValidation(true);
	        			 }
	        			 // The shifted members are saved through their own set, separate from the
	        			 // set this template belongs to.
	        			 tkTemplateSet.save();
	                }
	        	}
	        	else
	        	{
	        		// Moving to a lower number, or no stored value: members from the new value
	        		// upward, bounded by the old value when there is one, are read in ascending
	        		// order. Each adjoining one moves up by one. Example: new 1, no old value,
	        		// members at 1, 2 and 4: 1 becomes 2 and 2 becomes 3, while 4 stays because it
	        		// no longer matches 3.
	        		MboSetRemote tkTemplateSet;
	        		if(previousSortOrder !=null)
	        		{
	        			 tkTemplateSet = getTKTemplateRange(sortOrder,previousSortOrder);
	        		}
	        		else
		        			 tkTemplateSet = getTKTemplateRange(sortOrder);
				     tkTemplateSet.setOrderBy("sortorder");
				     tkTemplateSet.reset();
				     IterableMboSet iterableMboSet = new IterableMboSet(tkTemplateSet);
                     if (iterableMboSet.iterator() != null) {
            			int currentPosition = sortOrder;
            			 while (iterableMboSet.iterator().hasNext()) 
            			 {
        				MboRemote temp = iterableMboSet.iterator().next();
        				if (temp.getInt("sortorder") != currentPosition)
        					break;
        				currentPosition++;
	        				temp.setValue("sortorder", currentPosition);
	        				((TKTemplate)temp).setByPassSortOrderValidation(true);
            			 }
            			 tkTemplateSet.save();
                     }
	        		
	        	}
	            
	        }
	    }
	}
    /**
     * Returns the other templates of the same classification and class whose sort order
     * is the same as or higher than the sort order passed as argument
     * @param sortOrder
     * @throws RemoteException
     * @throws MXException
     */
    private MboSetRemote getTKTemplateRange(Integer sortOrder) throws RemoteException, MXException 
    {
    	// This template is excluded by id. The orgid filter is added only when this record has an
    	// orgid; otherwise members from any organization are included.
    	StringBuilder sqlBuilder= new StringBuilder();
    	sqlBuilder.append("  tktemplateid <> :1 and classstructureid =:2 and class =:3 and " +
    	" sortorder is not null and sortorder >= :4");
    	if(!isNull("ORGID"))
    	{
    		sqlBuilder.append(" and orgid = :5");
    	}
        SqlFormat query = new SqlFormat(getUserInfo(), sqlBuilder.toString());
        query.setObject(1, "TKTEMPLATE", "tktemplateid", getString("tktemplateid"));
        query.setObject(2, "TKTEMPLATE", "classstructureid", getString("classstructureid"));
        query.setObject(3, "TKTEMPLATE", "class", getString("class"));
        query.setInt(4,sortOrder);
        if(!isNull("ORGID"))
    	{
        	query.setObject(5, "TKTEMPLATE", "ORGID", getString("ORGID"));
    	}
        // A new set opened with the system user's info holds the group members, apart from the set
        // this template belongs to.
        MboSetRemote tkTemplateSet = MXServer.getMXServer().getMboSet("TKTEMPLATE", MXServer.getMXServer().getSystemUserInfo());
        tkTemplateSet.setWhere(query.format());
        tkTemplateSet.reset();
        return tkTemplateSet;
    }
    
    /**
     * Returns the other templates of the same classification and class whose sort order
     * lies between fromOrder and toOrder, both included
     * @param fromOrder
     * @param toOrder
     * @throws RemoteException
     * @throws MXException
     */
    private MboSetRemote getTKTemplateRange(Integer fromOrder,Integer toOrder) throws RemoteException, MXException 
    {
    	StringBuilder sqlBuilder= new StringBuilder();
    	// Both bounds are inclusive, so the members at the old value and at the new value are both
    	// in the range.
    	sqlBuilder.append("  tktemplateid <> :1 and classstructureid =:2 and class =:3 " +
		"and sortorder is not null and (sortorder >= :4 and sortorder <= :5) ");
    	if(!isNull("ORGID"))
    	{
    		sqlBuilder.append("and orgid = :6");
    	}
        SqlFormat query = new SqlFormat(getUserInfo(),sqlBuilder.toString());
        query.setObject(1, "TKTEMPLATE", "tktemplateid", getString("tktemplateid"));
        query.setObject(2, "TKTEMPLATE", "classstructureid", getString("classstructureid"));
        query.setObject(3, "TKTEMPLATE", "class", getString("class"));
        query.setInt(4,fromOrder);
        query.setInt(5,toOrder);
        if(!isNull("ORGID"))
    	{
        	query.setObject(6, "TKTEMPLATE", "ORGID", getString("ORGID"));
    	}
        MboSetRemote tkTemplateSet = MXServer.getMXServer().getMboSet("TKTEMPLATE", MXServer.getMXServer().getSystemUserInfo());
        tkTemplateSet.setWhere(query.format());
        tkTemplateSet.reset();
        return tkTemplateSet;
    }
    /**
     * Returns the sort order stored for this template, or null if it is zero
     * @throws RemoteException
     * @throws MXException
     */
    private Integer getPreviousSortOrder() throws RemoteException, MXException 
    {
    	// Reads the stored row with this template's id, whose sort order is the value before the
    	// current edit.
    	StringBuilder sqlBuilder= new StringBuilder();
    	sqlBuilder.append("  tktemplateid = :1 and classstructureid =:2 and class =:3 ");
    	if(!isNull("ORGID"))
    	{
    		sqlBuilder.append("and orgid = :4");
    	}
        SqlFormat query = new SqlFormat(getUserInfo(),"tktemplateid = :1 and classstructureid =:2 and class =:3");
        query.setObject(1, "TKTEMPLATE", "tktemplateid", getString("tktemplateid"));
        query.setObject(2, "TKTEMPLATE", "classstructureid", getString("classstructureid"));
        query.setObject(3, "TKTEMPLATE", "class", getString("class"));
        if(!isNull("ORGID"))
    	{
        	query.setObject(4, "TKTEMPLATE", "ORGID", getString("ORGID"));
    	}
        MboSetRemote tkTemplateSet = MXServer.getMXServer().getMboSet("TKTEMPLATE", MXServer.getMXServer().getSystemUserInfo());
        tkTemplateSet.setWhere(query.format());
        tkTemplateSet.reset();
        Integer previusSortOrder = null; 
        // An unsaved template has no stored row, so getMbo(0) is null and the result stays null. A
        // stored zero is also returned as null.
        if(tkTemplateSet.getMbo(0)!=null)
        {
        	previusSortOrder = tkTemplateSet.getMbo(0).getInt("SORTORDER");
        	if(previusSortOrder ==0)
        		previusSortOrder= null;
        }
        return previusSortOrder;
    }

	private void setSortOrder() throws RemoteException, MXException 
    {
    	// Only an empty sort order is filled, and only when a class is set, since groups are
    	// formed by class.
    	if(isNull("sortorder") && !isNull("class")) 
    	{
			StringBuilder sqlBuilder= new StringBuilder();
        	sqlBuilder.append(" tktemplateid <> :1 and classstructureid =:2 and class =:3 and sortorder is not null ");
        	if(!isNull("ORGID"))
        	{
        		sqlBuilder.append("and orgid = :5");
        	}
            SqlFormat query = new SqlFormat(getUserInfo(), sqlBuilder.toString());
            query.setObject(1, "TKTEMPLATE", "tktemplateid", getString("tktemplateid"));
            query.setObject(2, "TKTEMPLATE", "classstructureid", getString("classstructureid"));
            query.setObject(3, "TKTEMPLATE", "class", getString("class"));
            query.setInt(4,getInt("sortorder"));
            if(!isNull("ORGID"))
        	{
        		query.setObject(5, "TKTEMPLATE","ORGID", getString("ORGID"));
        	}
            MboSetRemote tkTemplateSet = MXServer.getMXServer().getMboSet("TKTEMPLATE", MXServer.getMXServer().getSystemUserInfo());
            tkTemplateSet.setWhere(query.format());
            // Sorting in descending order puts the highest group value first, and the new value is
            // one past it. Example: members at 1, 3 and 7 give 8; with no members the value is 1.
            tkTemplateSet.setOrderBy("sortorder desc");
            tkTemplateSet.reset();
            if(tkTemplateSet.isEmpty())
            	setValue("sortorder", 1); 
            else
            	setValue("sortorder", tkTemplateSet.getMbo(0).getInt("sortorder") + 1); 
    	}
    }
    
    
    
    private boolean isSortOrderInUse() throws RemoteException, MXException 
    {
    	StringBuilder sqlBuilder= new StringBuilder();
    	// Looks for an exact match on the requested value among the other group members; a
    	// non-empty result means the value is taken.
    	sqlBuilder.append(" tktemplateid <> :1 and classstructureid =:2 and class =:3 and sortorder = :4");
    	if(!isNull("ORGID"))
    	{
    		sqlBuilder.append(" and orgid = :5");
    	}
        SqlFormat query = new SqlFormat(getUserInfo(), sqlBuilder.toString());
        query.setObject(1, "TKTEMPLATE", "tktemplateid", getString("tktemplateid"));
        query.setObject(2, "TKTEMPLATE", "classstructureid", getString("classstructureid"));
        query.setObject(3, "TKTEMPLATE", "class", getString("class"));
        query.setInt(4,getInt("sortorder"));
        if(!isNull("ORGID"))
    	{
    		query.setObject(5, "TKTEMPLATE", "ORGID", getString("ORGID"));
    	}
        MboSetRemote tkTemplateSet = MXServer.getMXServer().getMboSet("TKTEMPLATE", MXServer.getMXServer().getSystemUserInfo());
        tkTemplateSet.setWhere(query.format());
        tkTemplateSet.reset();
        return !tkTemplateSet.isEmpty();
    }
    
	/**
	 * Field names that skipCopyField reports for leaving out. They are filled on the first call to
	 * duplicate and shared by every instance through these static fields.
	 */
	private static HashSet skipFieldCopy = new HashSet();
	private static boolean isHashSetLoaded = false;
	/**
	 * Will copy the TK Template specs and Activity.
	 */
	public MboRemote duplicate() throws MXException, java.rmi.RemoteException {
		// The shared set is loaded lazily; the flag is raised before the names are added.
		if (isHashSetLoaded == false) {
			loadSkipFieldCopyHashSet();
		}
		MboRemote newTemplateRemote = null;
		// copy creates the new template. The activities and both spec-class relationships are then
		// copied into the same-named relationships on the new record.
		newTemplateRemote = copy();
		copyRelationshipMboSet(newTemplateRemote, "ACTIVITY");
		copyRelationshipMboSet(newTemplateRemote, "TKTEMPLATESPECCLASS");
		copyRelationshipMboSet(newTemplateRemote, "TKTEMPLTACTIVITYSPECCLASS");

		return (newTemplateRemote);
	}

	protected void copyRelationshipMboSet(MboRemote targetMbo,
			String relationshipName) throws java.rmi.RemoteException,
			psdi.util.MXException {
		MboSetRemote sourceMboSet = getMboSet(relationshipName);
		// Copies the records of this template's related set into the target's set under the same
		// relationship name.
		sourceMboSet.copy(targetMbo.getMboSet(relationshipName));
	}

	public void delete(long accessModifier) throws MXException, RemoteException {
		// The parent delete runs first. Then activities and spec records are removed without
		// access checks, so rights on those child records do not block the template's deletion.
		super.delete(accessModifier);
		deleteAssociatedRecords();
	}

	private void deleteAssociatedRecords() throws MXException, RemoteException {
		getMboSet("ACTIVITY").deleteAll(MboConstants.NOACCESSCHECK);
		getMboSet("TKTEMPLATESPEC").deleteAll(MboConstants.NOACCESSCHECK);
	}
	
	private static void loadSkipFieldCopyHashSet() throws MXException,
			RemoteException {
		isHashSetLoaded = true;
		skipFieldCopy.add("TEMPLATEID");
		skipFieldCopy.add("STATUS");
		skipFieldCopy.add("STATUSDATE");
	}
	protected boolean skipCopyField(MboValueInfo mvi) throws MXException,
			RemoteException {
		// Returns true for TEMPLATEID, STATUS and STATUSDATE, the names loaded into skipFieldCopy.
		if (skipFieldCopy.contains(mvi.getName())) {
			return true;
		}
		return false;

	}
	protected StatusHandler getStatusHandler() {
		// A new handler, tied to this template, is returned on each call.
		return new TemplateStatusHandler(this);
	}

	public String getStatusListName() {
		// Names the value list that status values of this template belong to.
		return "TEMPLATESTATUS";
	}

	public void changeStatus(String status, Date date, String memo,
							 long accessModifier)
			throws MXException, RemoteException 
		{
		MXException me = null; 
		MboSet thisMboSet = getThisMboSet();
		// The template id and target status fill both the success and the failure message. With
		// bidirectional text enabled, each is wrapped for the user's language so it displays in
		// the right direction.
		Object[] params = { getString("TEMPLATEID"), status };
		if (BidiUtils.isBidiEnabled()) {
			params[0] = BidiUtils.buildAndPush(getMboSetInfo(), "TEMPLATEID", (String) params[0], getUserInfo().getLangCode());
			params[1] = BidiUtils.buildAndPush("", "", status, getUserInfo().getLangCode());
		}

		try {
			super.changeStatus(status, date, memo, accessModifier);
		}
		catch (Throwable t) {
			// Any failure, runtime errors included, is wrapped in a StatusChangeFailure message.
			// That message is both added to the set's warnings and thrown.
			me = new MXApplicationException("ticket", "StatusChangeFailure",
											 params, t);
	        thisMboSet.addWarning(me);
			throw me;
		}
	    // Reached only when the parent status change returned normally.
	    thisMboSet.addWarning(new MXApplicationException("ticket",
							 "StatusChangeSuccess", params));

	}

	protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
		// Status history is read through the TEMPLATESTATUS relationship.
		return getMboSet("TEMPLATESTATUS");
	}
 
	public void generateWO(String ticketid , String ticketclass, MboRemote tk)throws MXException, RemoteException {
		// A template without activities creates no work orders.
		TKTempltActivitySet activitySet = (TKTempltActivitySet) getMboSet("ACTIVITY");
		if (activitySet.isEmpty())
			return;
		String loggedSite = getProfile().getDefaultSite();
		String siteID=null;
		// The site is the ticket's siteid, else its assetsiteid, else the user's default site. The
		// organization is then read from that site's record.
		if (tk.isNull("siteid"))
			if (tk.isNull("assetsiteid"))
				siteID=loggedSite;
			else
				siteID=tk.getString("assetsiteid");
		else
			siteID=tk.getString("siteid");
		SqlFormat sqf = new SqlFormat(this, "siteid=:1");
		sqf.setObject(1, "SITE", "SITEID", siteID);
		MboSetRemote siteSet = this.getMboSet("$SITE", "SITE", sqf.format());
		String orgID=siteSet.getMbo(0).getString("orgid");
		// Only activities tied to this site and organization, or with no site or organization, are
		// used, in jpsequence order. The loop reads them by index until getMbo returns null.
		SqlFormat activityWhere = new SqlFormat(this, "(siteid=:1 or siteid is null) and (orgid=:2 or orgID is null)");
		activityWhere.setObject(1, "SITE", "SITEID", siteID);
		activityWhere.setObject(2, "SITE", "ORGID", orgID);
		activitySet.setUserWhere(activityWhere.format());
		activitySet.setOrderBy("jpsequence asc");
		activitySet.reset();
		int i=0;
		MboRemote activityMbo =activitySet.getMbo(i);
		MboSetRemote newWOSet = tk.getMboSet("WOACTIVITY");
		Mbo newWO = null;
		boolean apply = false;
		boolean flag = false;
		UserInfo ui = this.getUserInfo();
		String defSiteId = ui.getInsertSite();
		// the autokey is generated only after the site has been set when it differs from the insert site
		if (defSiteId == null || !defSiteId.equalsIgnoreCase(siteID))
			apply = true;
		
		for (;activityMbo != null; activityMbo = activitySet.getMbo(i)) {
			if (apply) {
				// The current autokey state is saved, and auto-numbering is turned off while the
				// row is added and its siteid set. The state is then restored, and keys are
				// generated only if it was on.
				flag = newWOSet.setAutoKeyFlag(false);
				newWO = (Mbo) newWOSet.addAtEnd();
				newWO.setValue("siteid", siteID, MboConstants.NOACCESSCHECK);
				newWOSet.setAutoKeyFlag(flag);
				if (flag){
					newWO.setAutokeyFields();
}
		   }
      else {  
				newWO = (Mbo) newWOSet.addAtEnd();
				newWO.setValue("siteid", siteID, MboConstants.NOACCESSCHECK);
	     }
	     boolean setJobPlan=false;
			// With a job plan, the work order takes the plan number and revision. The JOBPLAN
			// relationship is narrowed to active plans, and an empty result throws and stops the
			// generation. The plan's description is copied only when exactly one active plan
			// matches.
			if (!activityMbo.isNull("jpnum")) {
				newWO.setValue("jpnum", activityMbo.getString("jpnum"), MboConstants.NOACCESSCHECK);
				setJobPlan=true;
				newWO.setValue("pluscjprevnum", activityMbo.getString("jprevnum_np"), MboConstants.NOACCESSCHECK);
				String[] status={"ACTIVE"};
				String activestatus = getTranslator().toExternalList("JOBPLANSTATUS", status);
				MboSetRemote jobPlanSet = newWO.getMboSet("JOBPLAN");
				jobPlanSet.setUserWhere(" status in ("+activestatus+")");
				jobPlanSet.reset();
				if (jobPlanSet.isEmpty()) {
					throw new MXApplicationException("ticket",
											 "NotValidJobplan");
				}
				if (jobPlanSet.count() == 1) {
					MboRemote jp = jobPlanSet.getMbo(0);
					newWO.setValue("description", jp.getString("description"), MboConstants.NOACCESSCHECK);
				}
			}
			else {
				// Without a job plan, the description, long description, owner, owner group,
				// priority and vendor come straight from the activity. The assigned owner group is
				// set only when the activity has one that differs from the new row's.
				newWO.setValue("description", activityMbo.getString("description"), MboConstants.NOACCESSCHECK);
				newWO.setValue("description_longdescription", activityMbo.getString("description_longdescription"), MboConstants.NOACCESSCHECK);
				newWO.setValue("owner", activityMbo.getString("owner"), MboConstants.NOACCESSCHECK);
				newWO.setValue("ownergroup", activityMbo.getString("ownergroup"), MboConstants.NOACCESSCHECK);				
				if(!activityMbo.isNull("assignedownergroup") && !activityMbo.getString("assignedownergroup").equals(newWO.getString("assignedownergroup")))
					newWO.setValue("assignedownergroup", activityMbo.getString("assignedownergroup"), MboConstants.NOACCESSCHECK);
				
				newWO.setValue("wopriority", activityMbo.getString("priority"), MboConstants.NOACCESSCHECK);
				newWO.setValue("vendor", activityMbo.getString("vendor"), MboConstants.NOACCESSCHECK);
				
			}
			// Only work orders without a parent record the originating ticket id and class.
			if(newWO.isNull("parent")) {
				newWO.setValue("origrecordid", ticketid, MboConstants.NOACCESSCHECK);
				newWO.setValue("origrecordclass", ticketclass, MboConstants.NOACCESSCHECK);
			}
			// Classification is copied only for activities without a job plan, keyed by the
			// activity's templateid.
			if (!setJobPlan) {
				doClassificationCreate(newWO,activityMbo,activityMbo.getString("templateid"));
			}
			// The activity's jpsequence becomes the work order sequence, so work orders follow the
			// template's activity order.
			newWO.setValue("wosequence", activityMbo.getInt("jpsequence"), 11L);
			i++;
		}
	}

        /**
         * Holds the value passed to setHierarchyPath and returned by getHierarchyPath.
         */
        public MboValue mbv = null;
        public void clearClassification() throws java.rmi.RemoteException, MXException {
                // Empties the classification reference using the given access flags.
                this.setValueNull("classstructureid", 18L);
        }
        public void setHierarchyPath(MboValue val) throws java.rmi.RemoteException, MXException {
                mbv = val;
        }
        public MboValue getHierarchyPath() throws java.rmi.RemoteException, MXException {
                return mbv;
        }
        public void doClassificationCreate(MboRemote newMbo, MboRemote sourceMbo, String keyAttribute) throws MXException, RemoteException {
                // Nothing is copied when the source has no classification.
                if (sourceMbo.isNull("classstructureid")) {
                	return;
                }
                try {

                  // The classification is set first. The asset catalog service then generates the
                  // spec set for the new record from the key attribute and the source record.
                  newMbo.setValue("classstructureid", sourceMbo.getString("classstructureid"), 10L);
                  AssetCatalogServiceRemote assetCatService = (AssetCatalogServiceRemote) ((AppService)this.getMboServer()).getMXServer().lookup("ASSETCATALOG");
                  assetCatService.generateSpecSet(newMbo,keyAttribute,sourceMbo);
                }
                catch (Exception ex) {
                  // failures while copying the classification are ignored
                }
        }
		/**
		 * sets the byPassSortOrderValidation attribute; when true the sort order
		 * validation in appValidate is skipped
		 * @param byPassSortOrderValidation
		 */
		public void setByPassSortOrderValidation(Boolean byPassSortOrderValidation) {
			// Also set to true by appValidate on the group members it shifts.
			this.byPassSortOrderValidation = byPassSortOrderValidation;
		}
	}
