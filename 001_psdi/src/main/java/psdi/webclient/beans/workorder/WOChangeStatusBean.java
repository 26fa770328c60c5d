/*
 * Runs the work order change-status dialog. On the main tab, execute saves the dialog's change,
 * can build a report filter from work order ids, and checks for a PM alert. The alert result is
 * kept in a tenant-scoped set that all instances share. On the list tab, execute applies the
 * change through the results bean, either directly for asynchronous runs or after runLongOp
 * returns true. Before the long operation starts, beforedolongop selects every row if none is
 * selected, asks for the e-signature once, and can stop when PM-generated work orders would be
 * cancelled. The selectedRecords vector carries the chosen rows into the report filter, and the
 * PMALERT and CURRENTROW app values persist between calls.
 */
package psdi.webclient.beans.workorder;

import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import psdi.app.workorder.WORemote;
import psdi.app.workorder.virtual.WOChangeStatusSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.TenantLevelObj;
import psdi.webclient.beans.common.ChangeStatusBean;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;

public class WOChangeStatusBean extends ChangeStatusBean
{
   /**
    * Holds the latest PM alert set for each tenant and is shared by every bean instance. execute
    * creates it lazily under the class lock, and the static pmAlertSet method reads it.
    */
   private static TenantLevelObj<MboSetRemote> pmAlertSet = null;

   /**
    * Rows the change applies to. beforedolongop and the list-tab branch of execute set it, and the
    * list-tab report step walks it to collect work order ids.
    */
   Vector selectedRecords = new Vector();

   public void initialize() throws MXException, java.rmi.RemoteException
   {
      super.initialize();
      // SINGLEWO is 1 when the dialog acts on the main tab's single record and 0 when it acts on
      // the list tab's rows.
      if (app.onListTab())
      {
         setValue("SINGLEWO", "0");
      }
      else
      {
         setValue("SINGLEWO", "1");
      }
   }

   /**
    * The main tab saves the dialog, may queue a report, then checks for a PM alert. The list tab
    * saves against the results set. Every path that does not throw returns EVENT_HANDLED.
    */
   public int execute() throws MXException, java.rmi.RemoteException
   {
      MboRemote remy = null;
      if (!app.onListTab())
      {
         try
         {
            // The save applies the status change first. The success message is added only if the
            // save left the warnings stack null or empty, and never on mobile.
            save();
            Stack warningsStack = (Stack) app.get("warningsStack");
            if ((warningsStack == null || warningsStack.empty()) && !app.isMobile())
            {
               MXApplicationException exe[] = { new MXApplicationException("workorder", "StatusChangeSuccess") };
               // We only need this for non-mobile
               Utility.addMXWarnings(sessionContext, exe);
            }

            // Generate report if printreport=yes
            if (this.getBoolean("PRINTREPORT"))
            {
               // generate WHERE clause
               ArrayList<Long> WOList = new ArrayList<Long>();

               // Work orders whose status change failed are left out, so the report only covers
               // records that changed.
               ArrayList failedWOList = ((WOChangeStatusSetRemote) this.getMboSet()).getFailedWOChangeStatusRecord();
               WORemote wo = (WORemote) app.getAppBean().getMbo(0);
               // Selects the non-task descendants of this work order at its site through
               // woancestor. The :2 value fills both the subquery's siteid and the outer siteid.
               SqlFormat sqf = new SqlFormat("wonum in (select wonum from woancestor where ancestor=:1 and siteid =:2) and siteid=:2 and istask=0");
               sqf.setObject(1, "WORKORDER", "WONUM", wo.getString("wonum"));
               sqf.setObject(2, "WORKORDER", "SITEID", wo.getString("siteid"));
               MboSetRemote workorderSet = wo.getMboSet("$workorder", "WORKORDER", sqf.format());
               // A task contributes only its own id. A non-task contributes each id in
               // workorderSet. A failed work order contributes nothing.
               if (!failedWOList.contains(wo.getLong("workorderid")))
               { // Select all tasks
                  if (wo.getBoolean("istask"))
                  {
                     WOList.add(new Long(wo.getLong("workorderid")));
                  }
                  else
                  {
                     // getMbo returns null past the last row, which ends the loop.
                     for (int x = 0; workorderSet.getMbo(x) != null; x++)
                     {
                        WOList.add(new Long(workorderSet.getMbo(x).getLong("workorderid")));
                     }
                  }
               }
               // Joins the ids with commas for the IN clause below. For example, ids 12, 15 and 20
               // give "12,15,20".
               String sql = "";
               for (int x = 0; x < WOList.size(); x++)
               {
                  Long woid = WOList.get(x);
                  if (sql.equals(""))
                  {
                     sql = "" + woid + "";
                  }
                  else
                  {
                     sql = sql + "," + woid + "";
                  }
               }
               ((WOChangeStatusSetRemote) this.getMboSet()).clearFailedWOChangeStatusRecord(); // if the status dialog is reopened this set is used
               // don't generate the report if no work orders qualify
               if (WOList.size() == 0)
               {
                  // Returning here also skips the PM alert check and the refresh queued at the end
                  // of execute.
                  return EVENT_HANDLED;
               }
               // An asynchronous run stores the report parameters on the dialog's set under the
               // key "where". A synchronous run queues a RUNREPORTBYNAME event carrying the same
               // filter under the key "whereclause".
               if (this.getBoolean("async"))
               {
                  ReportParameterData parameterData = new ReportParameterData();
                  parameterData.addParameter("appname", sessionContext.getCurrentApp().getApp());
                  parameterData.addParameter("reportname", this.getString("reportname"));
                  parameterData.addParameter("where", "workorder.workorderid in (" + sql + ") ");
                  ((WOChangeStatusSetRemote) this.getMbo().getThisMboSet()).setReportParameterData(parameterData);

               }
               else
               {
                  Hashtable<String, String> reportInfo = new Hashtable<String, String>();
                  reportInfo.put("appname", sessionContext.getCurrentApp().getApp());
                  reportInfo.put("reportname", this.getString("reportname"));
                  reportInfo.put("whereclause", "workorder.workorderid in (" + sql + ") ");
                  sessionContext.queueEvent(new WebClientEvent("RUNREPORTBYNAME", "mainrec", reportInfo, sessionContext));
               }
            }

            WORemote mbo = (WORemote) app.getAppBean().getMbo(0);
            // Statuses are compared by their internal WOSTATUS value rather than the synonym.
            String status = MXServer.getMXServer().getMaximoDD().getTranslator()
            .toInternalString("WOSTATUS", mbo.getString("status"));
            String origStatus = MXServer.getMXServer().getMaximoDD().getTranslator()
            .toInternalString("WOSTATUS", this.getString("wostatus"));
            // When the work order is back in WAPPR, PMALERT is reset so a later change can raise
            // the alert again.
            if (status.equals("WAPPR"))
            {
               app.put("PMALERT", "false");
            }
            // CURRENTROW records which work order PMALERT belongs to. If the current work order
            // differs from the stored one, the flag is reset and the new id is stored, so the
            // alert is tracked per work order.
            String currentrow = mbo.getString("workorderid");
            if (app.get("CURRENTROW") == null)
            {
               app.put("CURRENTROW", currentrow);
            }
            String row = app.get("CURRENTROW").toString();
            if (!currentrow.equals(row))
            {
               app.put("PMALERT", "false");
               app.put("CURRENTROW", currentrow);
            }
            // pmAlertStatus is given the dialog's wostatus value. Its result is published to the
            // shared holder before the checks below, so callers of pmAlertSet() see this run's
            // set, even a null one.
            MboSetRemote alertSet = ((WORemote) app.getAppBean().getMbo(0)).pmAlertStatus(origStatus);
            // The class lock guards the lazy creation and the replacement of the shared holder
            // when several sessions run execute at once.
            synchronized (WOChangeStatusBean.class)
            {
               if (pmAlertSet == null)
               {
                  pmAlertSet = new TenantLevelObj<MboSetRemote>();
               }
               pmAlertSet.clearTenant(); // clear here for the current tenant
               pmAlertSet.set(alertSet);
            }
            if (alertSet != null)
            {
               // A missing PMALERT value counts as false.
               String pmAlert = "";
               if (app.get("PMALERT") == null)
               {
                  pmAlert = "false";
               }
               else
               {
                  pmAlert = app.get("PMALERT").toString();
               }
               // alertSet is this run's result for the current tenant
               if (!alertSet.isEmpty())
               {
                  // Only the first non-empty result for this work order queues the pmalert event
                  // and returns, which skips the refresh. Later runs find PMALERT true and fall
                  // through.
                  if (pmAlert.equals("false"))
                  {
                     app.put("PMALERT", "true");
                     sessionContext.queueEvent(new WebClientEvent("pmalert", app.getId(), null, sessionContext));
                     return EVENT_HANDLED;
                  }
               }
            }
         }
         catch (MXApplicationYesNoCancelException mxyesno)
         {
            // Marks the e-signature as validated before the yes/no/cancel prompt propagates to the
            // client.
            this.setEsigValidated(true);
            throw mxyesno;
         }
         catch (MXException mxe)
         {
            throw mxe;
         }
      }
      else
      { // on list tab
         // This stays true when no long operation runs, so the report step below still runs for
         // asynchronous changes. Otherwise it takes runLongOp's result.
         boolean longOpDone = true;
         // With this table flag set, only the first results row is passed to save, and only when
         // records are marked for action. With it clear, every loaded row is selected and the
         // first row is saved.
         if (app.getResultsBean().getTableStateFlags().isFlagSet(32768L))
         {
            // All rows selected and one record for action
            if (app.getResultsBean().hasRecordsForAction())
            {
               remy = app.getResultsBean().getMbo(0);
               // Carry the latest e-signature transaction id over from the app bean
               if (app.getAppBean().getMboSet().getESigTransactionId() != null)
               {
                  remy.getThisMboSet().setLastESigTransId(app.getAppBean().getMboSet().getESigTransactionId());
               }
               selectedRecords = app.getResultsBean().getSelection();
               // An asynchronous change saves directly. Otherwise the save happens only once
               // runLongOp returns true, and warnings on the owner's set suppress the success
               // message.
               if (this.getMbo().getBoolean("async"))
               {
                  this.save(remy);
               }
               else
               {
                  if (longOpDone = sessionContext.runLongOp(this, "execute"))
                  {
                     this.save(remy);
                  }
                  boolean containsWarnings = this.getMbo().getOwner().getThisMboSet().hasWarnings();
                  if (!containsWarnings && !app.isMobile())
                  {
                     MXApplicationException exe[] = { new MXApplicationException("workorder", "StatusChangeSuccess") };					// We only need this for non-mobile
                     Utility.addMXWarnings(sessionContext, exe);
                  }
               }
            }
         }
         else
         {
            if (this.getMbo().getBoolean("async"))
            {
               // If select all is not checked then select the individual rows
               int i = 0;
               // Selecting each loaded row makes getSelection return the whole results list.
               for (remy = app.getResultsBean().getMbo(i); remy != null; remy = app.getResultsBean().getMbo(++i))
               {
                  remy.select();
               }
               // all records are selected here
               selectedRecords = app.getResultsBean().getSelection();
               // Nothing is saved when the results list is empty.
               if (app.getResultsBean().getMbo(0) != null)
               {
                  // Carry the latest e-signature transaction id over from the app bean
                  if (app.getAppBean().getMboSet().getESigTransactionId() != null)
                  {
                     app.getResultsBean().getMboSet().setLastESigTransId(app.getAppBean().getMboSet().getESigTransactionId());
                  }
                  this.save(app.getResultsBean().getMbo(0));
               }
            }
            else
            {
               // Does the same selection and save as the asynchronous branch, but only once
               // runLongOp returns true, and then adds the success message unless there are
               // warnings or the client is mobile.
               if (longOpDone = sessionContext.runLongOp(this, "execute"))
               {
                  int i = 0;
                  for (remy = app.getResultsBean().getMbo(i); remy != null; remy = app.getResultsBean().getMbo(++i))
                  {
                     remy.select();
                  }
                  // all records are selected here
                  selectedRecords = app.getResultsBean().getSelection();
                  if (app.getResultsBean().getMbo(0) != null)
                  {
                     // Carry the latest e-signature transaction id over from the app bean
                     if (app.getAppBean().getMboSet().getESigTransactionId() != null)
                     {
                        app.getResultsBean().getMboSet().setLastESigTransId(app.getAppBean().getMboSet().getESigTransactionId());
                     }
                     this.save(app.getResultsBean().getMbo(0));
                  }
                  boolean containsWarnings = this.getMbo().getOwner().getThisMboSet().hasWarnings();
                  if (!containsWarnings && !app.isMobile())
                  {
                     MXApplicationException exe[] = { new MXApplicationException("workorder", "StatusChangeSuccess") };					// We only need this for non-mobile
                     Utility.addMXWarnings(sessionContext, exe);
                  }
               }
            }
         }

         // Builds the report filter the same way as the main tab, but repeats the descendant query
         // for each selected work order and pools the ids. It is skipped while the long operation
         // has not finished.
         if (longOpDone && this.getBoolean("PRINTREPORT"))
         {
            // generate WHERE clause
            ArrayList<Long> WOList = new ArrayList<Long>();
            Iterator itr = selectedRecords.iterator();
            ArrayList failedWOList = ((WOChangeStatusSetRemote) this.getMboSet()).getFailedWOChangeStatusRecord();
            while (itr.hasNext())
            {
               MboRemote wo = (MboRemote) itr.next();
               SqlFormat sqf = new SqlFormat("wonum in (select wonum from woancestor where ancestor=:1 and siteid =:2) and siteid=:2 and istask=0");
               sqf.setObject(1, "WORKORDER", "WONUM", wo.getString("wonum"));
               sqf.setObject(2, "WORKORDER", "SITEID", wo.getString("siteid"));
               MboSetRemote workorderSet = wo.getMboSet("$workorder", "WORKORDER", sqf.format());
               if (!failedWOList.contains(wo.getLong("workorderid")))
               { // Select all tasks
                  if (wo.getBoolean("istask"))
                  {
                     WOList.add(new Long(wo.getLong("workorderid")));
                  }
                  else
                  {
                     for (int x = 0; workorderSet.getMbo(x) != null; x++)
                     {
                        WOList.add(new Long(workorderSet.getMbo(x).getLong("workorderid")));
                     }
                  }
               }
            }
            String sql = "";
            for (int x = 0; x < WOList.size(); x++)
            {
               Long woid = WOList.get(x);
               if (sql.equals(""))
               {
                  sql = "" + woid + "";
               }
               else
               {
                  sql = sql + "," + woid + "";
               }
            }

            ((WOChangeStatusSetRemote) this.getMboSet()).clearFailedWOChangeStatusRecord(); // if the status dialog is reopened this set is used
            // don't generate the report if no work orders qualify
            if (WOList.size() == 0)
            {
               // Returning here skips the refresh at the end.
               return EVENT_HANDLED;
            }
            if (this.getBoolean("async"))
            {
               ReportParameterData parameterData = new ReportParameterData();
               parameterData.addParameter("appname", sessionContext.getCurrentApp().getApp());
               parameterData.addParameter("reportname", this.getString("reportname"));
               parameterData.addParameter("where", "workorder.workorderid in (" + sql + ") ");
               ((WOChangeStatusSetRemote) this.getMbo().getThisMboSet()).setReportParameterData(parameterData);

            }
            else
            {
               Hashtable<String, String> reportInfo = new Hashtable<String, String>();
               reportInfo.put("appname", sessionContext.getCurrentApp().getApp());
               reportInfo.put("reportname", this.getString("reportname"));
               reportInfo.put("whereclause", "workorder.workorderid in (" + sql + ") ");
               sessionContext.queueEvent(new WebClientEvent("RUNREPORTBYNAME", "mainrec", reportInfo, sessionContext));
            }
         }
      }

      // Reached by list-tab runs that do not return early, and by main-tab runs that neither
      // return early nor raise a PM alert.
      sessionContext.queueRefreshEvent();
      return EVENT_HANDLED;
   }

   /**
    * Returns the current tenant's latest alert set, or null if no execute has created the holder
    * yet.
    */
   public static MboSetRemote pmAlertSet()
   {
      return pmAlertSet == null ? null : pmAlertSet.get();
   }

   /**
    * Counts e-signature requests from beforedolongop. Nothing in this class resets it, so only the
    * first call asks.
    */
   int numberOfTimesAsked = 0;

   /**
    * Runs before the long operation and does nothing once it has started. Always returns
    * EVENT_HANDLED.
    */
   public int beforedolongop() throws MXException, java.rmi.RemoteException
   {
      boolean cancel = false;
      // The work runs only before the long operation starts, so a repeated call while it is in
      // progress does nothing.
      if (!clientSession.hasLongOpStarted())
      {
         // On the list tab, with the table flag clear and nothing selected, every loaded row is
         // selected so the change and the cancel check cover the whole list.
         if (app.onListTab() && !app.getResultsBean().getTableStateFlags().isFlagSet(32768L)
               && app.getResultsBean().getSelection().size() == 0)
         {
            int i = 0;
            for (MboRemote remy = app.getResultsBean().getMbo(i); remy != null; remy = app.getResultsBean().getMbo(++i))
            {
               remy.select();
            }
         }

         // Make first call to esig authentication
         if (numberOfTimesAsked == 0)
         {
            numberOfTimesAsked++;
            checkESigAuthenticated("STATUS");
         }

         // If cancelling from the list view, handle the warning message
         selectedRecords = app.getResultsBean().getSelection();
         // A true result closes the dialog instead of starting the long operation. Otherwise a
         // dolongop event is sent.
         if (cancel = cancelYesNOMessage(selectedRecords.elements()))
         {
            Utility.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, sessionContext));
            return EVENT_HANDLED;
         }
         Utility.sendEvent(new WebClientEvent("dolongop", app.getCurrentPageId(), null, sessionContext));
      }
      return EVENT_HANDLED;
   }

   /**
    * Returns true only when the user picks CANCEL. It returns false when the target status is not
    * CAN, when no selected work order has a pmnum, when the session is not interactive, or when
    * the user answers YES or NO. If no answer has been given yet, it throws the prompt.
    */
   public boolean cancelYesNOMessage(Enumeration enumit) throws MXException, RemoteException
   {
      // The check uses the internal WOSTATUS value, so any synonym of CAN counts.
      String status = MXServer.getMXServer().getMaximoDD().getTranslator()
         .toInternalString("WOSTATUS", this.getString("status"));
      if (!status.equalsIgnoreCase("CAN"))
         return false;

      boolean pmGeneratedWork = false;
      MboRemote wo = null;
      // The scan stops at the first work order that has a pmnum.
      while (enumit.hasMoreElements())
      {
         wo = (MboRemote) enumit.nextElement();

         if (!wo.isNull("pmnum"))
         {
            pmGeneratedWork = true;
            break;
         }
      }

      if (pmGeneratedWork)
      {
         int userInput;
         UserInfo userInfo = this.getMbo().getUserInfo();
         if (userInfo.isInteractive())
         {
            // NULL means no answer yet, so the prompt is thrown to the client. The next call reads
            // the stored answer.
            userInput = MXApplicationYesNoCancelException.getUserInput("cancelListWorkOrders", MXServer
                        .getMXServer(), userInfo);
            switch (userInput)
            {
               case MXApplicationYesNoCancelException.YES:
                  WOChangeStatusSetRemote changeStatus = (WOChangeStatusSetRemote) this
                                                         .getMboSetRemote();
                  // YES records on the dialog's set that PM-generated work orders may be
                  // cancelled, and the change goes ahead.
                  changeStatus.setPMWOCancelUserListResponse(true);
                  break;

               case MXApplicationYesNoCancelException.CANCEL:
                  return true;

               case MXApplicationYesNoCancelException.NULL:
                  // If a STATUS e-signature check has been counted, the e-signature is marked
                  // validated before the prompt is thrown.
                  if (esigStatusTimes > 0)
                  {
                     this.setEsigValidated(true);
                  }
                  throw new MXApplicationYesNoCancelException("cancelListWorkOrders", "workorder", "cancelListWO");
            }
         }
      }
      return false;
   }

   /**
    * Counts STATUS or LIST_STATUS e-signature checks made while esigvalidated was false.
    * cancelYesNOMessage reads it.
    */
   int esigStatusTimes = 0;

   /**
    * Updates the count before delegating to the parent check. The method is synchronized, so
    * concurrent calls on one bean update the count one at a time.
    */
   public synchronized void checkESigAuthenticated(String option) throws MXException, java.rmi.RemoteException
   {
      if (option.equalsIgnoreCase("status") || option.equalsIgnoreCase("list_status"))
      {

         if (!esigvalidated)
            esigStatusTimes++;
      }
      super.checkESigAuthenticated(option);
   }
}
