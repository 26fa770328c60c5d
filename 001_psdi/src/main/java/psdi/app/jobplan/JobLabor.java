/*
 * Holds one labor line of a job plan: an individual labor code, a craft, a crew type or a crew.
 * The owning job plan is read from the field jpOwner of JobLaborSet. When a line is added, the
 * plan's keys, organization, site, crew work group and appointment flag are copied into it. For
 * crew and crew-type lines it keeps JOBTOOL rows, linked through JOBLABORREF to this line's
 * JOBLABORID, in step when the line is deleted, undeleted or updated. appValidate checks the
 * license, the job task, the craft rate and the crew work group before a save.
 */
package psdi.app.jobplan;

import com.ibm.tivoli.maximo.util.mbo.MboSetIterator;

import java.rmi.RemoteException;
import java.util.List;

import psdi.app.craft.CraftRateSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class JobLabor extends Mbo implements JobLaborRemote {
   public JobLabor(MboSet ms) throws MXException, RemoteException {
      super(ms);
   }

   /**
    * <b>Description:</b> Initialize the object by setting the field flags to
    * read only for certain field dependent values.
    * @exception MXException
    */

   public void init() throws MXException {
      // super.init runs first because the flags below test values that must already be loaded.
      super.init();

      // Failures while setting the field flags are only logged.
      try {
         // setLineCost writes linecost with NOACCESSCHECK, so this read-only flag does not block
         // the computed value.
         setFieldFlag("linecost", MboConstants.READONLY, true);
         setFieldFlag("payrate", MboConstants.READONLY, true);

         // Labor code, craft, crew type and crew lock each other: once one is set, the fields for
         // the other kinds of assignment become read only.
         if (!isNull("laborcode")) {
            setFieldFlag("orgid", MboConstants.READONLY, true);
            setFieldFlag("craft", MboConstants.READONLY, true);
            setFieldFlag("skilllevel", MboConstants.READONLY, true);
            setFieldFlag("vendor", MboConstants.READONLY, true);
            setFieldFlag("contractnum", MboConstants.READONLY, true);
            setFieldFlag("quantity", MboConstants.READONLY, true);
         }

         if (!isNull("craft")) {
            setFieldFlag("orgid", MboConstants.READONLY, true);
            setFieldFlag("laborcode", MboConstants.READONLY, true);
         }

         //Start Crew
         if (!isNull("AMCREWTYPE")) {

            String[] readOnly = new String[]{"AMCREW", "ORGID", "CRAFT",
                                             "SKILLLEVEL", "VENDOR", "CONTRACTNUM",
                                             "LABORCODE", "QUANTITY"};

            // A crew type locks the crew field and every individual labor field, including
            // quantity.
            setFieldFlag(readOnly, MboConstants.READONLY, true);
         }
         if (!isNull("AMCREW")) {
            String[] readOnly = new String[]{"AMCREWTYPE", "ORGID", "CRAFT",
                                             "SKILLLEVEL", "VENDOR", "CONTRACTNUM",
                                             "LABORCODE", "QUANTITY"};

            setFieldFlag(readOnly, MboConstants.READONLY, true);
         }
         //End

      } catch (Exception e) {
         // Any failure is only logged at info level and init returns normally, so the flags set
         // after the failing call stay editable.
         MXLogger myLogger = MXLoggerFactory.getLogger(
                 "maximo.application.JOBPLAN");
         myLogger.info(e.getMessage());
      }
   }

   /**
    * These three flags record whether initFieldFlagsOnMbo has been called for ORGID and SITEID;
    * the job-task check runs only after both calls.
    */
   private boolean orgIdInitDone = false;
   private boolean siteIdInitDone = false;
   private boolean bothOrgIdAndSiteIdInitDone = false;

   /**
    * Set field flags for orgid, siteid fields based on the fact that they are
    * not null in the parent MBO.
    *
    */
   public void initFieldFlagsOnMbo(String attrName) throws MXException {
      // Attribute names other than ORGID and SITEID, in any case, are ignored.
      if (attrName.equalsIgnoreCase("ORGID") ||
          (attrName.equalsIgnoreCase("SITEID"))) {
         if (attrName.equalsIgnoreCase("ORGID")) {
            orgIdInitDone = true;
         }
         if (attrName.equalsIgnoreCase("SITEID")) {
            siteIdInitDone = true;
         }
         MboRemote jpOwner = null;
         try {
            // getJpOwner throws MXApplicationException when this record is to be saved and the set
            // has no owner; the catch below then locks the field. A RemoteException leaves the
            // field as it was.
            jpOwner = getJpOwner();
            // attr is read only when there is no parent or the parent has it set
            if (jpOwner == null || !jpOwner.isNull(attrName)) {
               setFieldFlag(attrName, MboConstants.READONLY, true);
            }
         }
         catch (MXApplicationException mxe) {
            setFieldFlag(attrName, MboConstants.READONLY, true);
         }
         catch (RemoteException e) {
         }

         // Example: a first call with ORGID sets only orgIdInitDone, so the task check is skipped;
         // a later call with SITEID makes both flags true and the check runs.
         bothOrgIdAndSiteIdInitDone = orgIdInitDone && siteIdInitDone;
         // If orgid or siteid are still editable, they are made read only
         // when the job task this labor belongs to has them set.
         MboSetRemote jpTaskSet = null;
         try {
            boolean needToCheckIfOrgSiteConstrainedByJPTasks =
                    bothOrgIdAndSiteIdInitDone &&
                    (!getMboValue("orgid").isReadOnly() ||
                     !getMboValue("siteid").isReadOnly());
            if (needToCheckIfOrgSiteConstrainedByJPTasks && !isNull("jptask")) {
               // find the job task associated with this labor
               jpTaskSet = jpOwner.getMboSet("JOBTASK");
               int index = 0;
               // The loop walks the owner's JOBTASK set by index until getMbo returns null. Tasks
               // marked for deletion are skipped, and only the first task whose jptask number
               // matches this line is used.
               for (MboRemote jpTask = jpTaskSet.getMbo(index);
                                     jpTask != null;
                                     jpTask = jpTaskSet.getMbo(index)) {
                  if (!jpTask.toBeDeleted()) {
                     if (jpTask.getInt("jpTask") == getInt("jpTask")) {
                        if (!jpTask.isNull("orgid"))
                           setFieldFlag("orgid", MboConstants.READONLY,
                                                 true);
                        if (!jpTask.isNull("siteid"))
                           setFieldFlag("siteid", MboConstants.READONLY,
                                                 true);
                        break;
                     }
                  }
                  index++;
               }
            }
         } catch (MXApplicationException mxe) {
            // If the job-task lookup fails, both orgid and siteid are locked.
            setFieldFlag("orgid", MboConstants.READONLY, true);
            setFieldFlag("siteid", MboConstants.READONLY, true);
         } catch (RemoteException re) {
            setFieldFlag("orgid", MboConstants.READONLY, true);
            setFieldFlag("siteid", MboConstants.READONLY, true);
         }
      }
   }

   @Override
   public void add() throws MXException, RemoteException {
      // Can throw needjptomodify through getJpOwner; a null owner leaves every field unset.
      JobPlanRemote jpOwner = (JobPlanRemote)getJpOwner();
      
      if(jpOwner != null) {
        // The revision number and the keys below use the same access modifier, 11L.
        setValue("pluscjprevnum", jpOwner.getString("pluscrevnum"), 11L);
      }
      
      if (jpOwner != null) {
         setValue("jpnum", jpOwner.getString("jpnum"), 11L);

         if (!jpOwner.isNull("jobplanid"))
           setValue("jobplanid", jpOwner.getLong("jobplanid"),
                 11L);
         
         if(!jpOwner.isNull("orgid"))
        	 setValue("orgid",jpOwner.getString("orgid"),11L);
         if(!jpOwner.isNull("siteid"))
             setValue("siteid",jpOwner.getString("siteid"),11L);
         
         
         // componentAdded is called on the plan after its keys have been copied here.
         jpOwner.componentAdded();
         if (!jpOwner.isNull("CREWWORKGROUP")) {
        	 setValue("CREWWORKGROUP", jpOwner.getString("CREWWORKGROUP"),
        			 NOACCESSCHECK);
           }
    	   // apptrequired is copied even when it is false, so a new line always takes the plan's
    	   // value.
    	   setValue("apptrequired",jpOwner.getBoolean("apptrequired"),NOACCESSCHECK);
    	   
      }
   }

   
  
   
   @Override
   public void propagateKeyValue(String keyName, String keyValue)
                         throws MXException, RemoteException {
      // Only jpnum is propagated; any other key name is ignored.
      if (keyName.equalsIgnoreCase("jpnum")) {
         setValue("jpnum",keyValue,NOACCESSCHECK);
         
      }
   }

    /**
     * Returns the owner stored on the set. It throws needjptomodify only when this record is to be
     * saved and no owner exists; otherwise it may return null.
     */
    MboRemote getJpOwner() throws MXException, RemoteException {
      JobLaborSet jlset = (JobLaborSet)getThisMboSet();
      MboRemote jpOwner = jlset.jpOwner;
      if (this.toBeSaved() && jpOwner == null) 
         throw new MXApplicationException("jobplan", "needjptomodify");
      return jpOwner;
   }

  public void setLineCost() throws MXException, RemoteException {
      double laborHrs = getDouble("laborhrs");
      double quantity = getDouble("quantity");
      double payRate = getDouble("payrate");
    
      // Example: 2 hours × quantity 3 × rate 50 gives 300.0; if any factor is 0, linecost is set
      // to 0.0 explicitly.
      if (laborHrs == 0 || quantity == 0 || payRate == 0) 
           setValue("linecost", 0.0, NOACCESSCHECK);
      else
           setValue("linecost", laborHrs * quantity * payRate,NOACCESSCHECK);
      
   }
    
    public String[] getValidateOrder() 
    { 
    // laborcode is validated before quantity, and quantity before laborhrs.
    return new String[] { "laborcode", "quantity", "laborhrs" };
    }
    
    /**
     * Returns true, ignoring case, only for jpnum, jobplanid and pluscjprevnum; add fills these
     * from the owning plan.
     */
    protected boolean skipCopyField(MboValueInfo mvi) throws RemoteException, MXException {
        if (mvi.getName().equalsIgnoreCase("jpnum"))
          return true;
        if (mvi.getName().equalsIgnoreCase("jobplanid"))
          return true;   
        if (mvi.getName().equalsIgnoreCase("pluscjprevnum"))
            return true;
        return false;
      }

    // add tool as per crew or crewtype
    public void undeleteAddAssociatedTool() throws MXException,RemoteException {
    	
    	MboSetRemote tools=null;
    	boolean iscrew=false;
    	
    	// If both crew type and crew were set, the crew's tool set would win, because it is
    	// assigned second.
    	if (!getMboValue("amcrewtype").isNull()) 
    		tools = getMboSet("AMCTTOOL");
    	if (!getMboValue("amcrew").isNull()) {
    		tools = getMboSet("AMCREWTOOLSQ");
    		iscrew=true;
    	}
    			
    	if(tools!=null && !tools.isEmpty()){
    		
       		MboRemote owner = getOwner();
    		JobToolSetRemote jobtoolset = (JobToolSetRemote)owner.getMboSet("JOBTOOL");
    		
    		// For each crew or crew-type tool, the JOBTOOL row for this tool and this JOBLABORID
    		// is looked up. A row marked for deletion is undeleted; in every other case a new row
    		// is added at the end of JOBTOOL.
    		for (int i=0; i< tools.count(); i++) {
    	    
    			MboRemote mbo = tools.getMbo(i);
    	      
    			String toolname = mbo.getString("itemnum");
    			MboRemote jobtoolremote=null;
    			if(iscrew)
    		     jobtoolremote = jobtoolset.findByAttributeToolForCrew(toolname,true,getString("amcrew"),getString("JOBLABORID"));
    			else
    			 jobtoolremote = jobtoolset.findByAttributeToolForCrewType(toolname,true,getString("amcrewtype"),getString("JOBLABORID"));
    			if(jobtoolremote!=null && jobtoolremote.toBeDeleted()) 
       		     jobtoolremote.undelete();
    			else{
    			double laborhrs = getDouble("laborhrs");
    			 MboRemote tool = jobtoolset.addAtEnd();
    		     // JOBLABORREF ties the tool row to this labor line; deleteAssociatedTool and
    		     // updateAssociatedToolData find the rows through this value.
    		     tool.setValue("JOBLABORREF",this.getString("JOBLABORID"));

    			tool.setValue("orgid", mbo.getString("orgid"), 3L);

    			tool.setValue("itemsetid", mbo.getString("itemsetid"), 11L);
    			tool.setValue("itemnum", toolname, MboConstants.NOACCESSCHECK);
    			tool.setValue("jobplanid", getOwner().getString("jobplanid"), MboConstants.NOACCESSCHECK);
    			
    			if(!isNull("JPTASK"))
    				tool.setValue("JPTASK", getInt("JPTASK"));

    			if (!getMboValue("amcrewtype").isNull()) {
    				tool.setValue("amcrewtype", mbo.getString("amcrewtype"),11L);
    				// Tool hours copy the labor line's laborhrs, read once before the row is
    				// added.
    				tool.setValue("hours",laborhrs,11L);
    			}
    			
    			if (!getMboValue("amcrew").isNull()) {
    				tool.setValue("amcrew", mbo.getString("amcrew"),11L);
    				tool.setValue("hours",laborhrs,11L);
    			}
    			
    		      Translate translator = MXServer.getMXServer().getMaximoDD().getTranslator();
    			  // linetype gets the external value that the data dictionary maps to the internal
    			  // TOOL value of the linetype domain.
    			  tool.setValue("linetype",translator.toExternalDefaultValue("linetype", "TOOL", tool), 11L);
    			  ((JobToolRemote)tool).checkReadOnly();
    			}
    		}
    		
    		// Line cost is recomputed only when the crew or crew type had at least one tool.
    		setLineCost();
    	}	
    	
    }
    
    // removes the tools that were added for this labor
    public void deleteAssociatedTool() throws MXException, RemoteException {
      
    	// Matches JOBTOOL rows by JOBLABORREF; rows already marked for deletion are left alone.
    	long laborId = getLong("JOBLABORID");
    	
      MboSetRemote tools =  getOwner().getMboSet("JOBTOOL");
      MboSetIterator iterator = new MboSetIterator(tools);
      
      while(iterator.hasNext()){
    	  MboRemote tool = iterator.next();
        if(!tool.toBeDeleted() && tool.getLong("JOBLABORREF") == laborId){
          
        	// A row not yet saved is taken out of the set through the iterator; a saved row is
        	// marked for deletion instead.
        	if (tool.isNew())
                iterator.remove();
             else
                 tool.delete(MboConstants.NOACCESSCHECK);
        }
      }
    }
    
    public void delete(long accessModifier) throws MXException , RemoteException{
      
       // The labor line is deleted first, then its tools.
       super.delete(accessModifier);
                  
       deleteAssociatedTool();
      }
    
    public void undelete() throws RemoteException, MXException {
        super.undelete();   
        
        // After an undelete, jptask is cleared if it no longer names a valid task in the owner's
        // JOBTASK set.
        if (!isNull("jptask")) {
           MboRemote jpOwner = getJpOwner();
           JobTaskSetRemote jpTaskSet = (JobTaskSetRemote)jpOwner.getMboSet("JOBTASK");
           if (!jpTaskSet.isValidTaskComponentKey(this)) {
              setValueNull("jptask", 11L);
           }
        }
      
      // Tools are restored only for crew or crew-type lines.
      if(!isNull("AMCREWTYPE") || !isNull("AMCREW"))
      undeleteAddAssociatedTool();
      
    }
    
    
    
    public void updateAssociatedToolData() throws MXException,RemoteException
    {
    	MboSetRemote tools=null;
    	     	
    	if (!getMboValue("amcrewtype").isNull()) 
    		tools = getMboSet("AMCTTOOL");
    	if (!getMboValue("amcrew").isNull()) 
    		tools = getMboSet("AMCREWTOOLSQ");
    	
    	if(tools!=null && !tools.isEmpty()){
    	
    		MboRemote owner = getOwner();
    		JobToolSetRemote jobtoolset = (JobToolSetRemote)owner.getMboSet("JOBTOOL");
    		
    		for (int i=0; i< tools.count(); i++) {
    			// The outer loop repeats once per crew tool. Each pass sets hours and itemqty on
    			// every JOBTOOL row found for this JOBLABORID, so the result equals a single pass.
    			List list = jobtoolset.findTools(getString("JOBLABORID"));
    			if(list!=null){
    		      MboRemote jobtoolremote=null;
    			for(int j=0;j < list.size();j++)	{
    		     jobtoolremote =(MboRemote) list.get(j);
    		      if(jobtoolremote!=null){
    		       double laborhrs = getDouble("laborhrs");
    		       // Both branches write the same laborhrs; the row's hours are left unchanged
    		       // only when neither crew field is set.
    		       if (!getMboValue("amcrewtype").isNull()) 
    		         jobtoolremote.setValue("hours",laborhrs, NOACCESSCHECK);
    		       if (!getMboValue("amcrew").isNull()) 
    		          jobtoolremote.setValue("hours",laborhrs,NOACCESSCHECK);
    		            
    		          int quantity = getInt("QUANTITY");
    		         // itemqty takes the labor line's QUANTITY.
    		         jobtoolremote.setValue("itemqty",quantity,NOACCESSCHECK);
    		          }
    			    }
    		  }
    		}
    	}
    }

    
   //Crew implementation
	public void appValidate() throws MXException, RemoteException {
		
    super.appValidate();
    
		// A line with neither labor code nor craft needs the CREW license key, and then a crew
		// type or a crew.
		if (isNull("laborcode")&& isNull("craft")) {
			
			if(!(MXServer.getMXServer().getLicenseKeys().contains("CREW")))
			 throw new MXApplicationException("jobplan", "nolabororcraft");
		
			if(isNull("AMCREWTYPE") && isNull("AMCREW"))
		    throw new MXApplicationException("jobplan", "nolabororcraftorcrewtype");
			
		}
	
		 
        if (!isNull("jptask")) {
           JobTaskSetRemote taskSet = (JobTaskSetRemote)getJpOwner().getMboSet("JOBTASK");
           // A null task set ends validation here, which skips the craft-rate and work-group
           // checks below.
           if (taskSet == null) return;
        
           if (!taskSet.isValidTaskComponentKey(this)) {
        	   Object[]params = { getString("jptask"), getString("orgid"), getString("siteid") };
              throw new MXApplicationException("jobplan", "labornotvalidjptask", params );
           }
        }

		if (isNull("laborcode")) {

			 
			boolean isRevising = false;
			MboRemote jobPlan = getJpOwner();
			if (jobPlan != null) {
				 isRevising = ((JobPlan) jobPlan).getRevisedStatus();
			}
			// The craft-rate check is skipped for crew lines and while the plan is being revised.
			if ((isNull("AMCREWTYPE") && isNull("AMCREW")) && !isRevising) {
				CraftRateSet crs = (CraftRateSet) getMboSet("$CRAFTRATE_WPLABOR",
						"CRAFTRATE");
				// matchLabor narrows the craft rates to this line's values; an empty result means
				// the craft is not valid.
				crs = (CraftRateSet) crs.matchLabor(this);
				if (crs.isEmpty()) {
					throw new MXApplicationException("labor", "InvalidCraft");
				}
			}
        	   	
		}
        
        // the crew or crew type must be active and fit the crew work group
        if (!isNull("CREWWORKGROUP")){
        	
        	MboSetRemote mboset= null;
        	
        	if(!isNull("AMCREW")) {
        		
        		// :1 is the line's work group and :2 its crew. The crew must have a status that
        		// CREWSTATUS maps to ACTIVE, and either the same work group or none.
        		SqlFormat sqf = new SqlFormat(getUserInfo(), "amcrew=:2 and status in (select value from synonymdomain where maxvalue='ACTIVE' and domainid='CREWSTATUS') and (crewworkgroup=:1 or crewworkgroup is null)");
          	    sqf.setObject(1,"JOBLABOR", "CREWWORKGROUP",this.getString("CREWWORKGROUP"));
          	    sqf.setObject(2,"JOBLABOR", "AMCREW",       this.getString("AMCREW"));
        		
        		mboset =getMboSet("$JOBLABOR_AMCREW","AMCREW",sqf.format());
        			
        		if(mboset.isEmpty() )
        		{
      		    	      String[] params = { this.getString("CREWWORKGROUP"),this.getString("AMCREW")};
      		    	      // With bidirectional text enabled, both message parameters are wrapped
      		    	      // for the user's language before the error is raised.
      		    	      if (psdi.util.BidiUtils.isBidiEnabled()) {
      					    params[0] = psdi.util.BidiUtils.buildAndPush(this.getName(), "CREWWORKGROUP",params[0], this.getUserInfo().getLangCode());
      					    params[1] = psdi.util.BidiUtils.buildAndPush(this.getName(), "AMCREW",       params[1], this.getUserInfo().getLangCode());
      				        }
      		    	     throw new MXApplicationException("jobplan", "invalidcrewidforworkgroup", params);

        		}
        		
            }
        	
        	if(!isNull("AMCREWTYPE")) {

        		// The crew type is accepted only if at least one active crew of that type has this
        		// work group or no work group.
        		SqlFormat sqf = new SqlFormat(getUserInfo(), "amcrewtype=:2 and amcrewtype in (select amcrewtype from amcrew where (crewworkgroup=:1 or crewworkgroup is null) and status in (select value from synonymdomain where maxvalue='ACTIVE' and domainid='CREWSTATUS'))");
          	    sqf.setObject(1,"JOBLABOR", "CREWWORKGROUP",this.getString("CREWWORKGROUP"));
          	    sqf.setObject(2,"JOBLABOR", "AMCREWTYPE",       this.getString("AMCREWTYPE"));
        		
        		mboset =getMboSet("$JOBLABOR_AMCREWTYPE","AMCREWT",sqf.format());
        		
        		if(mboset.isEmpty() )
        		{
      		    	      String[] params = { this.getString("CREWWORKGROUP"),this.getString("AMCREWTYPE")};
      		    	    // Same wrapping as for the crew message, applied to the work group and the
      		    	    // crew type.
      		    	    if (psdi.util.BidiUtils.isBidiEnabled()) {
      					    params[0] = psdi.util.BidiUtils.buildAndPush(this.getName(), "CREWWORKGROUP",params[0], this.getUserInfo().getLangCode());
      					    params[1] = psdi.util.BidiUtils.buildAndPush(this.getName(), "AMCREWTYPE",       params[1], this.getUserInfo().getLangCode());
      				     }		     
      		    	     throw new MXApplicationException("jobplan", "invalidcrewtypeforworkgroup", params);
        		}
        		
        	}
        }
        
       	}

}
