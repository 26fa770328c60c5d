package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import psdi.app.common.DateUtility;
import psdi.app.workorder.WO;
import psdi.app.workorder.WOSetRemote;
import psdi.mbo.MboConstants;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;

public class ReschedAssignBean extends DataBean
{
	/**
	 * Caches the yes/no/cancel exceptions raised while rescheduling, keyed
	 * by their lower-cased error key, so the user's answer can be reused
	 * when the transaction is resubmitted.
	 */
	private HashMap<String,MXApplicationYesNoCancelException> mxYesNoHash = new HashMap<String,MXApplicationYesNoCancelException>();

	/**
	 * Reschedules or unassigns the work orders, either all selected (or listed)
	 * ones on the list tab or the current record.
	 */
	public int execute() throws MXException, RemoteException
	{
		try
		{
			 // The flag stays posted for the whole run and is removed in the finally block, even
			 // when an error is thrown.
			 MXServer.getBulletinBoard().post("reschedulingAssignments");

			 boolean resched = getMbo(0).getBoolean("resched");				
			 Date reschedDate = getMbo(0).getDate("rescheddate");			

			 String userTimeZoneID =  getMbo().getUserInfo().getTimeZone().getID();

			 TimeZone systemTimeZone = TimeZone.getDefault();
			 TimeZone userTimeZone = TimeZone.getTimeZone(userTimeZoneID);
			 
			 boolean inUserTime = false;
			 // The date is shifted only when the user's zone differs from the server's; inUserTime
			 // tells each work order to read it as user time.
			 if(reschedDate != null && !userTimeZone.getID().equalsIgnoreCase(systemTimeZone.getID())) {
				 inUserTime = true;
				 reschedDate = DateUtility.getDate(reschedDate,systemTimeZone, userTimeZone);
			 }
			 
			 // Checked after the conversion: rescheduling needs a date, unassigning does not.
			 if(resched && (reschedDate == null))
			 {
				 //@TRANLATABLE
				 throw new MXApplicationException("workorder", "NoRescheduleDate");
			 }

			 if(app.onListTab())
			 {
				 ResultsBean woResultsBean = app.getResultsBean();
				 WOSetRemote theListWOSet = (WOSetRemote)woResultsBean.getMboSet();
				 WO theListWO = (WO)theListWOSet.getMbo(0);
				 
				 MXTransaction txn = theListWOSet.getMXTransaction();
				 DBManager dbManager = MXServer.getMXServer().getDBManager();
				 Connection connection =  dbManager.getConnection(theListWOSet.getUserInfo().getConnectionKey());
			
				 try
				 {
					 String listWOSetWhere = null;

					// Flag 32768 on the results table means rows were selected; without it every
					// row the list query matches is processed.
					boolean gotSelections = woResultsBean.getTableStateFlags().isFlagSet(32768);

					 if(gotSelections)
						 // User selected one or more rows.
						 listWOSetWhere = theListWOSet.getSelectionWhere();
					 else
					 {
						 // User didn't select any rows.
						 listWOSetWhere = theListWOSet.getCompleteWhere();
					 }
					 
					 // Changing layers of MboSets.It will need its own MXTransaction object.

					 WOSetRemote the2ndLayerWOSet = (WOSetRemote)(MXServer.getMXServer().getMboSet("WORKORDER", theListWO.getUserInfo()));
					 
					 the2ndLayerWOSet.setWhere(listWOSetWhere);
					 the2ndLayerWOSet.reset();
					 
					 // The set is queried again from the list query so it is not tied to the list
					 // set's transaction.
					 the2ndLayerWOSet.setFlag(MboConstants.DISCARDABLE, true);
					 
					 WO the2ndLayerWO = null;
					 
					 int ii = 0;
					 // Walks the set until getMbo returns null; ii ends as the number of work
					 // orders processed.
					 for(; (the2ndLayerWO = (WO)the2ndLayerWOSet.getMbo(ii)) != null; ii++)
					 {
						 if (inUserTime) {
							 // posting the user time to the bulletin board
							 MXServer.getBulletinBoard().post(the2ndLayerWO.getString("wonum")+"reschedDateInUserTime", the2ndLayerWO.getUserInfo());
						 }
						 BulkRescheduleSaveWO(the2ndLayerWO, resched, reschedDate, true);                     				
					 }
					 
					 // The success message is added only if something was processed and no other
					 // warning is already shown.
					 if(ii > 0 && !theListWOSet.hasWarnings())
					 {
						 if(resched)
							//@TRANLATABLE
							 theListWOSet.addWarning(new MXApplicationException("workorder", "reschedulesuccessall"));
						 else
							//@TRANLATABLE
							 theListWOSet.addWarning(new MXApplicationException("workorder", "unassignsuccessall"));
					 }
					 
					 // Detaches the list set from its transaction and sets the same transaction
					 // again before committing.
					 theListWOSet.getMXTransaction().remove(theListWOSet);
					 theListWOSet.setMXTransaction(null);
					 theListWOSet.setMXTransaction(txn);					 
					 
					 txn.commit();
				 }
				 catch(MXApplicationYesNoCancelException e)
				 {
					 String keyName = e.getErrorKey().toLowerCase();

					 // Process the MXApplicationYesNoCancelException thrown for either:
					 //   SchedDateLaterThanFinConst
					 //   SchedDateEarlierThanStConst
					 if( (keyName.equalsIgnoreCase("SchedDateLaterThanFinConst")
							 || keyName.equalsIgnoreCase("SchedDateEarlierThanStConst") ) &&
							 e.getErrorGroup().equalsIgnoreCase("workorder") )
					 {
						 /**
						  * The first time, the exception is cached and rethrown so the user can answer it.
						  * Once answered, the cached answer decides: no answer rethrows, 2 resubmits
						  * the transaction by the recursive execute() call.
						  */
						 if(!mxYesNoHash.containsKey(keyName))
						 {
							 // This is the first instance of this MXApplicationYesNoCancelException,
							 // so cache it and re-throw it.
							 mxYesNoHash.put(keyName, e);
							 throw e;
						 }
						  
						 MXApplicationYesNoCancelException mxYesNo = mxYesNoHash.get(keyName);
						 
						 // -1 means the cached question has not yet been answered.
						 int userInput = mxYesNo != null ? mxYesNo.getUserClickedValue() : -1;
						 
						 if(userInput == -1)
							 // Error condition hasn't been resolved, so rethrow exception.
							 throw mxYesNo;
						 
						 // Only answer 2 resubmits; any other answer ends without committing or
						 // rolling back.
						 if(userInput == 2)
						 {
							 // Resubmit transaction by recursive method call.
							 execute();
						 }
					 }
					 else
					 {
						 try
						 {
							 txn.rollback();
						 }
						 catch(MXException ex1)
						 {
							 // Show the rollback failure, then the original cause below.
							 clientSession.showMessageBox(clientSession.getCurrentEvent(), ex1);
						 }

						 clientSession.showMessageBox(this.clientSession.getCurrentEvent(), e);
					 }
				 }
				 catch(MXException ex)
				 {
					 try
					 {
						 txn.rollback();
					 }
					 catch(MXException ex1)
					 {
						 // Show the rollback failure, then the original cause below.
						 clientSession.showMessageBox(clientSession.getCurrentEvent(), ex1);
					 }

					 clientSession.showMessageBox(clientSession.getCurrentEvent(), ex);
				 }
				 finally
				 {
					 try
					 {
						 // The connection is always committed and released, even after a rollback;
						 // commit errors are ignored.
						 connection.commit();
					 }
					 catch(Exception e)
					 {
					 }

					 dbManager.freeConnection(theListWOSet.getUserInfo().getConnectionKey());
				 }

				 // Reset list tab flags.
				 woResultsBean.reset();
			 }
			 else
			 {
				 WO wo = (WO)app.getAppBean().getMbo();
				 // posting the user time to the bulletin board
				 if (inUserTime) {
					 MXServer.getBulletinBoard().post(wo.getString("wonum")+"reschedDateInUserTime", wo.getUserInfo());
				 }
				 wo.bulkReschedule(resched, reschedDate);
				 // Current-record mode saves through the app bean instead of an auxiliary set.
				 app.getAppBean().save();
			 }
		}
		finally
		{
			MXServer.getBulletinBoard().remove("reschedulingAssignments");
		}

		return EVENT_HANDLED;
	}

	/**
	 * Reschedule result of the last work order processed.
	 */
	private int rescheduled = -99;

	/**
	 * Unassign result of the last work order processed.
	 */
	private int unassigned = -99;

	/**
	 * Reschedules the passed WO through an auxiliary set and saves the
	 * changes to the DB.
	 */
	public void BulkRescheduleSaveWO(WO thePassedWO, boolean resched, Date reschedDate, boolean fromListTab) throws MXException, RemoteException
	{        
		// Reference existing WO in current DB context.
		long workorderId =  thePassedWO.getLong("workorderid");

		// Use auxilliary MboSet to do actual BulkReschedule work.
		WOSetRemote theAuxilliaryWOSet = (WOSetRemote)	(MXServer.getMXServer().getMboSet("WORKORDER", thePassedWO.getUserInfo()));

		theAuxilliaryWOSet.setQbeExactMatch(true);
		// An exact QBE match on workorderid makes the auxiliary set hold only this one work order.
		theAuxilliaryWOSet.setQbe("WORKORDERID",  new Long(workorderId).toString());			
		theAuxilliaryWOSet.reset();

		if (fromListTab) {
			theAuxilliaryWOSet.setApp(app.getId().toUpperCase());
		}

		WO theAuxilliaryWO = (WO)theAuxilliaryWOSet.getMbo(0);                                
		// Sharing the cache lets answers the user already gave apply to this work order.
		theAuxilliaryWO.initMXYesNoHash(this.mxYesNoHash);

		theAuxilliaryWO.bulkReschedule(resched, reschedDate, fromListTab);

		// Only the last work order's results are kept; each call overwrites them.
		rescheduled = theAuxilliaryWO.getRescheduled();
		unassigned = theAuxilliaryWO.getUnassigned();  	

		MXTransaction txnAux = theAuxilliaryWOSet.getMXTransaction();

		// Each work order is saved in its own transaction, so earlier ones stay saved if a later
		// one fails.
		txnAux.save();
	}
	/**
	 * Reschedule the passed WO object and save the bulk reschedule
	 * changes to the DB.
	 * 
	 * @param thePassedWO WO instance.
	 * @param resched Reschedule?
	 * @param reschedDate new date.
	 * @exception MXException
	 * @exception RemoteException
	 */
	public void BulkRescheduleSaveWO(WO thePassedWO, boolean resched, Date reschedDate) throws MXException, RemoteException
	{
		BulkRescheduleSaveWO(thePassedWO, resched, reschedDate, false);
	}


}
