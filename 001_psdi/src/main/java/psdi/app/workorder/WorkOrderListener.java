/*
 * Keeps work order hierarchy data in step with work order saves by listening for the add, update
 * and delete event topics. A single instance registers itself once through init and is
 * unregistered through destroy. During the save, eventAction rebuilds ancestor records when a work
 * order is added, deleted or given a different parent. After the commit, postCommitEventAction
 * commits the ancestor transactions queued on the work order's set and then clears the service's
 * parents in change status. The private SQL helpers read and rewrite the parent column of
 * inspection result rows directly over a database connection.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import psdi.app.common.AncestorManager;
import psdi.mbo.DBShortcut;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class WorkOrderListener implements EventListener {
    private static WorkOrderListener singleton = null;
    private static MXLogger logger = null;
    /**
     * Each entry has a matching slot in registrations at the same index, and destroy relies on
     * that pairing to unregister each topic with its own handle.
     */
    private static final String[] EVENTS = { "maximo.workorder.add", "maximo.workorder.update", "maximo.workorder.delete"};
    private static int[] registrations = new int[EVENTS.length];
    boolean haveInspection = false;
    
    private static MXLogger sqlLogger = null;

    private static MXLogger getSQLLogger() {
  		if ( sqlLogger == null ) {
  			sqlLogger = MXLoggerFactory.getLogger("maximo.sql");
  		}
  		return sqlLogger;
  	}
    
    /**
     * Registers this listener for every topic in EVENTS and keeps the handle returned for each one
     * so destroy can unregister it later.
     */
    private WorkOrderListener() throws RemoteException, MXException {
        singleton = this;
        int numEvents = EVENTS.length;
        for (int i = 0; i < numEvents; i++) {
            registrations[i] = MXServer.getEventTopicTree().register(EVENTS[i], this);
        }
    }

    /**
     * Repeated calls return the same instance, so the topics are registered only once until
     * destroy clears the singleton.
     */
    public static WorkOrderListener init() throws RemoteException, MXException {
        if (singleton == null) {
            singleton = new WorkOrderListener();
        }
        return singleton;
    }

    private static MXLogger getLogger() {
        if (logger == null) {
            logger = MXLoggerFactory.getLogger("maximo.service.WORKORDER");
        }
        return logger;
    }

    /**
     * Returning true lets every add, update and delete event through without checks.
     */
    public boolean eventValidate(EventMessage em) throws MXException {
        return true;
    }

    public void preSaveEventAction(EventMessage em) throws MXException {
    }

    public void eventAction(EventMessage em) throws MXException {
        // The event object is cast straight to WO, so these topics are expected to carry work
        // order objects only.
        WO wo = (WO) em.getEventObject();    	
    	try {
    		//given that parent is a relationship and it is possible to remove or change the relationship
    		//we should check not only for addition or deletion, but also by relationship value comparison.
    		boolean parentchange = !wo.getMboValue("parent").getCurrentValue().asString().equals(wo.getInitialValue("parent").asString());
        	if ((wo.getMboValue("PARENT").isModified() && parentchange) || wo.toBeAdded() || wo.toBeDeleted()) {
        		
        		// Remember the previous parent, update the ancestor records and mark the hierarchy as changed
                wo.setPreviousParent(wo.getInitialValue("parent").asString());
                AncestorManager.updateAncestorRecords(wo);
                wo.setChangeInHierarchy(true);
        	}     		       		
    		// The work pack hierarchy is refreshed only when the parent field is untouched;
    		// otherwise the ancestor update above handles the change.
    		if (! wo.getMboValue("parent").isModified())
    			wo.refreshWorkPackHierarchy();    		 	
    	} catch (RemoteException re) {
    		// A remote failure is logged and not rethrown, so the save goes on without the
    		// hierarchy update.
    		logRemoteException(re);
    	}      
    }

    /*
     * Commit the pending ancestor transactions of the work order set and
     * clear the parents that are in change status.
     */
    public void postCommitEventAction(EventMessage em) throws MXException {
        WO wo = (WO) em.getEventObject();          
        boolean createParentInspection = false;
        boolean haveInspection = false;
        
        if ( wo != null ) {
        	//Handle postcommit transaction.
            try {
                // The set holds one queued MXTransaction per pending ancestor change, and a null
                // vector means nothing is pending.
                Vector v = ((WOSet)wo.getThisMboSet()).getUncommittedAncestorVector();
                
                if (v != null) {
                    int size = v.size();
                    MXTransaction uncommittedTrans = null;
                    for (int i=0; i<size; i++) {
                        uncommittedTrans = (MXTransaction)v.elementAt(i);
                        if (uncommittedTrans != null) {
                            try {
                            
                                // Transactions commit in vector order; when one fails, only that
                                // one is rolled back and the exception is rethrown, so earlier
                                // ones stay committed and later ones are not attempted.
                                uncommittedTrans.commit();
                            } catch (MXException e) {
                                uncommittedTrans.rollback();

                                MboSet thisWOSet = wo.getThisMboSet();
                                  // Application exceptions are not logged here because they are
                                  // rethrown to the caller, and only other MXExceptions are
                                  // written to the set's logger.
                                  if (thisWOSet.getMboLogger().isErrorEnabled()) // only log errors if the exception is
                                                                                 // not a MXApplicationException
                                      if (!(e instanceof MXApplicationException))
                                          thisWOSet.getMboLogger().error(e);

                                throw (e);
                            }                        
                        }
                    }
                }

                // The WORKORDER service is reached only when every queued commit succeeded,
                // because a failed commit throws before this point.
                WOService workService = (WOService) ((AppService) wo.getMboServer()).getMXServer().
                                            lookup("WORKORDER");
                workService.clearParentsInChangeStatus();            	
            	
            } catch (RemoteException e) {}

        }
    }
    /**
     * Reads the distinct inspection result statuses under topLevelWO at this work order's site and
     * folds them into one status. PENDING is taken if any row is pending; INPROG replaces it only
     * when a later row is in progress; COMPLETED replaces INPROG only when a later row is
     * completed. Because of this the row order matters: rows PENDING, INPROG give INPROG, while
     * INPROG, PENDING give PENDING. No rows, or only COMPLETED rows, give the empty string.
     */
    private String getStatusForNewInspectionResult(WO wo, String topLevelWO) throws MXException, RemoteException {
    	DBShortcut dbShortcut= new DBShortcut();
    	ResultSet rs = null;
		ArrayList<String> statuses = new ArrayList<String>();
		String parentStatus = "";
		String inspectionResultRelationship = "select distinct status from inspectionresult where parent=:1 and siteid=:2";
		SqlFormat sqfInspResStatus = new SqlFormat(inspectionResultRelationship);
    	sqfInspResStatus.setObject(1, "INSPECTIONRESULT", "PARENT", topLevelWO);	
    	sqfInspResStatus.setObject(2, "INSPECTIONRESULT", "SITEID", wo.getString("siteid"));
    	String sqlInspResStatus = sqfInspResStatus.format();
    	// The formatted SQL is logged through the mboset20 message only when the SQL logger allows
    	// info, along with the login user, the app and the object name.
    	if (getSQLLogger().isInfoEnabled()) {
    		StringBuffer lQuery = new StringBuffer("");
    		Object[] params_msg = { wo.getUserInfo().getLoginUserName(), "", wo.getThisMboSet().getApp(), wo.getName(), sqlInspResStatus};
    		lQuery.append( new MXSystemException("system", "mboset20", params_msg).getMessage());
    		getSQLLogger().info( lQuery.toString() );
    	}    	
		// The connection comes from the user's connection key and is closed in the finally block,
		// whether or not the query works.
		dbShortcut.connect( wo.getUserInfo().getConnectionKey() );
		try {
	    	rs = dbShortcut.executeQuery( sqlInspResStatus );		    	
	    	while(rs.next()) {
	    		String status = rs.getString(1);
	    		statuses.add(status);
	    	}	    
		} catch(SQLException e) {
			// A SQL error is printed and not thrown, so the loop below works on whatever statuses
			// were read before the error.
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch(SQLException e) {e.printStackTrace();}
			}
			dbShortcut.close();
		}
		
		//Set the INSPECTIONRESULT status appropriately
		for (int j = 0; j < statuses.size(); j++) {
			String status = statuses.get(j);
			// Each status is compared, ignoring case, with the site and org's external value for
			// the internal inspresultstatus codes, so synonym values configured for a site still
			// match.
			if ( status.equalsIgnoreCase(wo.getTranslator().toExternalDefaultValue("inspresultstatus", "PENDING", wo.getString("siteid"), wo.getString("orgid"))) )
				parentStatus = wo.getTranslator().toExternalDefaultValue("inspresultstatus", "PENDING", wo.getString("siteid"), wo.getString("orgid"));
			if (status.equalsIgnoreCase(wo.getTranslator().toExternalDefaultValue("inspresultstatus", "INPROG", wo.getString("siteid"), wo.getString("orgid"))) 
					&& parentStatus.equalsIgnoreCase(wo.getTranslator().toExternalDefaultValue("inspresultstatus", "PENDING", wo.getString("siteid"), wo.getString("orgid")))) 
				parentStatus = wo.getTranslator().toExternalDefaultValue("inspresultstatus", "INPROG", wo.getString("siteid"), wo.getString("orgid"));
			if (status.equalsIgnoreCase(wo.getTranslator().toExternalDefaultValue("inspresultstatus", "COMPLETED", wo.getString("siteid"), wo.getString("orgid"))) 
					&& parentStatus.equalsIgnoreCase(wo.getTranslator().toExternalDefaultValue("inspresultstatus", "INPROG", wo.getString("siteid"), wo.getString("orgid")))) 
				parentStatus = wo.getTranslator().toExternalDefaultValue("inspresultstatus", "COMPLETED", wo.getString("siteid"), wo.getString("orgid"));
		}
		return parentStatus;
    }
    
    /**
     * Points the inspection results of ancestor2's work order or activity at topLevelWO and
     * returns the number of rows updated. Rows whose parent already equals topLevelWO are skipped
     * by parameter 4, which holds the same value as parameter 1. The update is committed at once
     * on its own connection and does not wait for the work order's transaction.
     */
    private int updateInspectionResultParent(WO wo, String topLevelWO, MboRemote ancestor2) throws MXException, RemoteException {
    	DBShortcut dbShortcut= new DBShortcut();
    	String inspectionResultRelationship = "update inspectionresult set parent=:1 where referenceobjectid=:2 and siteid=:3 and (parent is null or parent!=:4) and referenceobject in ('WORKORDER','WOACTIVITY')";
    	SqlFormat sqfInspResRel = new SqlFormat(inspectionResultRelationship);
    	sqfInspResRel.setObject(1, "INSPECTIONRESULT", "PARENT", topLevelWO);
    	sqfInspResRel.setObject(2, "INSPECTIONRESULT", "REFERENCEOBJECTID", ancestor2.getString("wonum"));
    	sqfInspResRel.setObject(3, "INSPECTIONRESULT", "SITEID", ancestor2.getString("siteid"));
    	sqfInspResRel.setObject(4, "INSPECTIONRESULT", "PARENT", topLevelWO);
    	String sqlInspResRel = sqfInspResRel.format();
    	
    	if (getSQLLogger().isInfoEnabled()) {
    		StringBuffer lQuery = new StringBuffer("");
    		Object[] params_msg = { wo.getUserInfo().getLoginUserName(), "", wo.getThisMboSet().getApp(), wo.getName(), sqlInspResRel};
    		lQuery.append( new MXSystemException("system", "mboset20", params_msg).getMessage());
    		getSQLLogger().info( lQuery.toString() );
    	}
    	    	
		dbShortcut.connect( wo.getUserInfo().getConnectionKey() );
		int updResult = dbShortcut.executeUpdate(dbShortcut.UPDATE, sqfInspResRel);
		try {
		    dbShortcut.commit();
		    dbShortcut.close();
		    
		} catch (SQLException e) {
		    e.printStackTrace();
		}		    		    
	    
	    return updResult;
    }

    private void logRemoteException(RemoteException re) {
        if (getLogger().isErrorEnabled()) {

            // The remote exception is wrapped in the REinREL application message so it is logged
            // in the service's usual format.
            MXException mxe = new MXApplicationException("system", "REinREL", re);
            getLogger().error(mxe);
        }
    }

    /**
     * A failure to unregister one topic is logged and the loop goes on with the rest; clearing the
     * singleton afterwards lets init create and register a fresh listener.
     */
    public static void destroy() {
        if (singleton != null) {
            int numEvents = registrations.length;
            for (int i = 0; i < numEvents; i++) {
                try {
                    MXServer.getEventTopicTree().unregister(EVENTS[i], registrations[i]);
                } catch (MXException e) {
                    MXException mxe = new MXApplicationException("system", "EventListenerDestroy");
                    getLogger().error(mxe, e);
                }
            }
            singleton = null;
        }
    }
    
    /**
     * Returns true when at least one WORKORDER or WOACTIVITY inspection result has, as its parent,
     * the previous parent if one was recorded or otherwise this work order's wonum, at the same
     * site and org.
     */
    private boolean checkInspectionResults(MboRemote wo) throws MXException, RemoteException {
	    DBShortcut dbShortcut= new DBShortcut();
	    boolean updateInspectionResultParentValues = false;
	    ResultSet rs = null;
	    String inspResultSQL = "select 1 from inspectionresult where referenceobject in ('WORKORDER','WOACTIVITY') and parent=:1 and siteid=:2 and orgid=:3";
	        
	    try {
			SqlFormat sqlFmt = new SqlFormat(wo.getUserInfo(), inspResultSQL);
			if (((WO)wo).getPreviousParent() != null && !((WO)wo).getPreviousParent().equals("")) 
				sqlFmt.setObject(1, "INSPECTIONRESULT", "PARENT", ((WO)wo).getPreviousParent());
			else
				sqlFmt.setObject(1, "INSPECTIONRESULT", "PARENT", wo.getString("wonum"));
			sqlFmt.setObject(2, "SITE", "SITEID", wo.getString("siteid"));
			sqlFmt.setObject(3, "ORGANIZATION", "ORGID", wo.getString("orgid"));	
			String fmtInspResultSQL = sqlFmt.format();	       
	        if (getSQLLogger().isInfoEnabled()) {
	    		StringBuffer lQuery = new StringBuffer("");
	    		Object[] params_msg = { wo.getUserInfo().getLoginUserName(), "", wo.getThisMboSet().getApp(), wo.getName(), fmtInspResultSQL};
	    		lQuery.append( new MXSystemException("system", "mboset20", params_msg).getMessage());
	    		getSQLLogger().info( lQuery.toString() );
	    	}	
	        dbShortcut.connect( wo.getUserInfo().getConnectionKey() );
	    	rs = dbShortcut.executeQuery( fmtInspResultSQL );	
	        // Only the first row is read, since a single row is enough to answer the question.
	        updateInspectionResultParentValues = rs.next();
	    } catch(SQLException e) {
	    	Object[] params = { Integer.valueOf(e.getErrorCode()).toString() };    
	        ((WO)wo).getMboLogger().error(e);
	        // A SQL failure is logged on the work order's logger and rethrown as a system message
	        // that carries the database error code.
	        throw new MXSystemException("system", "sql", params);
	    } finally {
	    	if (rs != null) {
				try {
					rs.close();
				} catch(SQLException e) {e.printStackTrace();}
			}
	    	dbShortcut.close();
	    }                    
	    return updateInspectionResultParentValues;
	}
}
