package psdi.app.labor;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.workorder.AssignmentRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.mbo.Translate;
import psdi.security.ProfileRemote;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 Overridden status handling methods.
*/
public class LaborStatusHandler extends StatusHandler
{
    //Saved reference to the labor with which this handler is associated
    private Labor parent;

    /**
   * Constructor for the LaborStatusHandler
   *
   * @param sm the labor to which this handler applies
   */
   public LaborStatusHandler(StatefulMbo sm)
   {
       super(sm);
       this.parent = (Labor) sm;
   }

   /**
   * Determines whether we can change the status of the labor record. Our constraint
   * is that it isn't already set to that status
   *
   * @param currentStatus the current status of the labor record
   * @param desiredStatus the desired (new) status of the labor record
   *
   * @exception MXException
   * @exception RemoteException
   */
   public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier) throws MXException, RemoteException
   {
      String currentMaxStatus = parent.getTranslator().toInternalString("LABORSTATUS", currentStatus);
      String desiredMaxStatus = parent.getTranslator().toInternalString("LABORSTATUS", desiredStatus);

      // This compares references, not text, so equal internal values raise the error only when the
      // translator returns the same string object.
      if (currentMaxStatus == desiredMaxStatus)
         throw new MXApplicationException("labor", "InvalidStatus");
   }

  /**
   * Determines if I can inactivate this labor
   *
   * @exception MXException
   * @exception RemoteException
   */
   protected void canInactivate()
      throws MXException, RemoteException
   {
      Translate tr = MXServer.getMXServer().getMaximoDD().getTranslator();
      String wostatus = null, internalValue = null;
      // Work orders that are not history and have an assignment for this labor code in the same
      // organization.
      SqlFormat sqf = new SqlFormat("wonum in (select wonum from assignment where laborcode=:1 and orgid=:2) and orgid=:2 and historyflag=:NO");
      sqf.setObject(1,"LABOR","LABORCODE",this.parent.getString("laborcode"));
      sqf.setObject(2,"LABOR","ORGID",this.parent.getString("orgid"));
      MboSetRemote woSet = this.parent.getMboSet("$WORKORDER", "WORKORDER", sqf.format());
      if (!woSet.isEmpty()) { //some of the work orders for this labor record are not over
         for (int i=0;woSet.getMbo(i)!=null;i++) {
             MboRemote woMbo = woSet.getMbo(i);
             wostatus = woMbo.getString("status");
             internalValue = tr.toInternalString("WOSTATUS",wostatus);
             // Status is checked again here because historyflag alone does not mean the work order
             // is closed.
             if (!woMbo.getBoolean("historyflag") && !internalValue.equalsIgnoreCase("CAN") && !internalValue.equalsIgnoreCase("CLOSE") && !internalValue.equalsIgnoreCase("COMP")) {
                //we have an open w/o, check if this labor is assigned w/this open w/o
                SqlFormat assignpSql = new SqlFormat(this.parent.getUserInfo(), "laborcode = :1 and wonum = :2 and siteid = :3 and orgid=:4");
                assignpSql.setObject(1, "ASSIGNMENT", "LABORCODE", this.parent.getString("laborcode"));
                assignpSql.setObject(2, "ASSIGNMENT", "WONUM", woMbo.getString("wonum"));
                assignpSql.setObject(3, "ASSIGNMENT", "siteid", woMbo.getString("siteid"));
                assignpSql.setObject(4, "ASSIGNMENT", "ORGID", this.parent.getString("orgid"));
                AssignmentRemote assign = (AssignmentRemote)this.parent.getMboSet("$ASSIGNMNTLOOKUP", "ASSIGNMENT", assignpSql.format()).getMbo(0);
                if (assign != null) {
                    // The lookup set is closed before throwing so it does not stay open.
                    assign.getThisMboSet().close();
		    Object params[] = {this.parent.getString("laborcode")};
                    throw new MXApplicationException("labor", "AssignedLaborStatus", params);
                }
             }
         }
      }
      //also check planlabor
      sqf = new SqlFormat("wonum in (select wonum from wplabor where laborcode=:1 and orgid=:2) and orgid=:2 and historyflag=:NO");
      sqf.setObject(1,"LABOR","LABORCODE",this.parent.getString("laborcode"));
      sqf.setObject(2,"LABOR","ORGID",this.parent.getString("orgid"));
      MboSetRemote woSet2 = this.parent.getMboSet("$WORKORDER2", "WORKORDER", sqf.format());
      if (!woSet2.isEmpty()) { //some of the work orders for this labor record are not over
         // This loop walks woSet2, the work orders with planned labor for this labor code.
         for (int i=0;woSet2.getMbo(i)!=null;i++) {
             MboRemote woMbo = woSet2.getMbo(i);
             wostatus = woMbo.getString("status");
             internalValue = tr.toInternalString("WOSTATUS",wostatus);
             if (!woMbo.getBoolean("historyflag") && !internalValue.equalsIgnoreCase("CAN") && !internalValue.equalsIgnoreCase("CLOSE") && !internalValue.equalsIgnoreCase("COMP")) {
                //we have an open w/o, check if this labor is planned on this open w/o
                SqlFormat assignpSql = new SqlFormat(this.parent.getUserInfo(), "laborcode = :1 and wonum = :2 and siteid = :3 and orgid=:4");
                assignpSql.setObject(1, "WPLABOR", "LABORCODE", this.parent.getString("laborcode"));
                assignpSql.setObject(2, "WPLABOR", "WONUM", woMbo.getString("wonum"));
                assignpSql.setObject(3, "WPLABOR", "SITEID", woMbo.getString("siteid"));
                assignpSql.setObject(4, "WPLABOR", "ORGID", this.parent.getString("orgid"));
                MboRemote assign = this.parent.getMboSet("$WPLABORLOOKUP", "WPLABOR", assignpSql.format()).getMbo(0);
                if (assign != null) {
                    assign.getThisMboSet().close();
		    Object params[] = {this.parent.getString("laborcode")};
                    throw new MXApplicationException("labor", "AssignedLaborStatus", params);
                }
             }
         }
      }

      // check whether this labor (labor code) is attached to any Jobplan which are not revised/cancelled
      MboSetRemote jpSet = this.parent.getMboSet("Jobplan");
      // The current Jobplan relationship is reused with one more filter that keeps only job plans
      // whose internal status is not REVISED or CANCEL.
      String where = jpSet.getCompleteWhere() + " and status in (select value from synonymdomain where domainid='JOBPLANSTATUS' and maxvalue not in('REVISED', 'CANCEL'))";

      jpSet = parent.getMboSet("$_laborNotInRevisedJobPlan", "JOBPLAN", where);

      if(!jpSet.isEmpty())
      {
	 Object params[] = {this.parent.getString("laborcode")};
	 throw new MXApplicationException("labor", "AssignedJPLaborStatus", params);
      }
   }

   /**
    * Determines if I can activate this Labor.  Our constraint is
    * that the related Person record is in active status.
    *
    * @exception MXException
    * @exception RemoteException
    */
   protected void canActivate()
      throws MXException, RemoteException
   {
      MboSetRemote personSet = this.parent.getMboSet("Person");
      // Assumes the Person relationship returns a row; if it returns none, person is null here.
      MboRemote person = personSet.getMbo(0);

      if (!"ACTIVE".equalsIgnoreCase(this.parent.getTranslator().toInternalString("PERSONSTATUS", person.getString("status"))))
      {
         throw new MXApplicationException("labor", "InactivePersonStatus");
      }
   }

   /**
   * Sets a new status on the labor record.
   *
   * @param status the status to apply to the labor record
   * @param asOfDate the date on which this status change takes effect
   * @param memo an optional comment to add while saving the new status
   *
   * @exception MXException
   * @exception RemoteException
   */
    public void changeStatus(String currentStatus, String status, Date asOfDate, String memo) throws MXException, RemoteException
   {
      String desiredMaxStatus = this.parent.getTranslator().toInternalString("LABORSTATUS", status);
      String currentMaxStatus = this.parent.getTranslator().toInternalString("LABORSTATUS", currentStatus);

      // Changing to the same internal status does nothing, so the checks are skipped and no value
      // is written.
      if (desiredMaxStatus.equalsIgnoreCase(currentMaxStatus)) {
         return;
      }

      if (desiredMaxStatus.equalsIgnoreCase("inactive"))
      {
         this.canInactivate();
      }
      else if (desiredMaxStatus.equalsIgnoreCase("active"))
      {
         this.canActivate();
      }

      // The status is written with flag 11, the same flag used for the field writes in the receipt
      // class.
      this.parent.setValue("status", status, 11L);
   }
    /**
   * our constraint is that they have an active option specified that has authorization
   */
   public void checkStatusChangeAuthorization(String desiredStatus)
      throws MXException, RemoteException
   {
      String optionName = null;
      String desiredMaxStatus = parent.getTranslator().toInternalString("LABORSTATUS", desiredStatus);
      String application = parent.getThisMboSet().getApp();
      // When there is no application context, such as in background processing, the option check
      // is skipped.
      if (application == null || application.equals("")) { //don't try to check options if we're not in an app
          return;
      }

      if (desiredMaxStatus.equals("ACTIVE"))
         optionName = "ACTIVATE";
      else if (desiredMaxStatus.equals("INACTIVE"))
         optionName = "INACTIVATE";

      ProfileRemote p = parent.getMboServer().getProfile(parent.getUserInfo());
      // Only ACTIVE and INACTIVE have options; any other target status is always refused inside an
      // application.
      if (optionName == null || !p.getAppOptionAuth(application, optionName, parent.getString("orgid")))
      {
         throw new MXAccessException("access", "notauthorized");
      }
   }
}
