/*
 * Lookup bean for job plans picked from a work order. REFRESHLIST requeries the list with the
 * owner's jpnum list relationship and refreshes the table, the client and the app bean. REVISE
 * lets the revise action proceed only for an ACTIVE plan with no pending revision.
 */
package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;

import psdi.app.jobplan.JobPlan;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.LookupBean;

public class JobPlanBean extends LookupBean
{
	public int REFRESHLIST() throws MXException, RemoteException
    {
        MboSetRemote jpSet = getMboSetRemote();
        MboRemote woOwner = jpSet.getOwner();
        
        // The filter is the relationship that defines the owning record's jpnum value list, so the
        // lookup follows that list's rules.
        String jpSetWhere = woOwner.getList("jpnum").getRelationship();
        
        jpSet.setWhere(jpSetWhere);
        // reset requeries with the new where clause; the table refresh, filter clearing and change
        // events after it rely on the fresh rows.
        jpSet.reset();
         
        refreshTable();
        clearfilter();
        structureChangedEvent(this);
        fireDataChangedEvent(this);
        
        // Besides this bean, a client refresh is queued and the app bean is told its data changed,
        // so the main record view picks up the new list too.
        sessionContext.queueRefreshEvent();
        
        getMboSetRemote();
        this.app.getAppBean().fireDataChangedEvent(this.app.getAppBean());

        return EVENT_HANDLED;
    }
    
    /**
     * Returns EVENT_CONTINUE only for an ACTIVE job plan with no pending revision, EVENT_HANDLED
     * when there is no current record, and throws otherwise.
     */
    public int REVISE() throws RemoteException, MXException
    {
       StatefulMboRemote mbo = (StatefulMboRemote)getMbo();
        if(mbo != null)
        {
            if("ACTIVE".equals(mbo.getInternalStatus()))
            {
                MboSetRemote revPendJobPlanSet = mbo.getMboSet("$revPendJobPlan", "JOBPLAN");
                
                // Bound parameters: :1 takes this plan's jpnum and :2 the literal PNDREV, each
                // formatted as the matching JOBPLAN attribute.
                SqlFormat sqf = new SqlFormat(mbo, "jpnum=:1 and status=:2");
                
                sqf.setObject(1, "JOBPLAN", "jpnum", mbo.getString("jpnum"));
                sqf.setObject(2, "JOBPLAN", "status", "PNDREV");
                
                String where = sqf.format();            

                revPendJobPlanSet.setWhere(where);
                revPendJobPlanSet.reset();

                // Any row at all, read here as the first, means a revision of this plan is already
                // pending.
                JobPlan revPendJobPlan = (JobPlan)revPendJobPlanSet.getMbo(0);
                
                if(revPendJobPlan != null)
                {
                    //@TRANLATABLE
                    throw new MXApplicationException("pluscjp", "AlreadyInRevisionStatus");
                }                                
                
                return EVENT_CONTINUE;

            }
            else
            {
                throw new MXApplicationException("pluscjp","onlyReviseActive");
            }  
        }
                
        return EVENT_HANDLED;
            
    }
}
