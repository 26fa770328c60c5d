/*
 * Data bean for a dialog that records labor by crew. refreshCrew fills temporary labor, tool and
 * assignment records for the chosen crew and work date. execute checks each crew member's hours,
 * then saveScreen writes the records back: into the work order's labor and tool transactions when
 * the app record is a work order, or through the entry set otherwise. skippedRefresh keeps execute
 * from saving before any refresh. selectWorkDate saves the screen, moves to the next available
 * date and refreshes, while selectCrew saves and then clears the work date.
 */
package com.ibm.tivoli.maximo.amcrew.labrep.beans;

import com.ibm.tivoli.maximo.amcrew.app.AMCrewRemote;
import com.ibm.tivoli.maximo.amcrew.app.labor.AMCrewWoLabSetRemote;
import com.ibm.tivoli.maximo.amcrew.app.labor.AMCrewWoTlSetRemote;
import com.ibm.tivoli.maximo.amcrew.app.labor.WMAssignTmpSetRemote;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;

import psdi.app.labor.LabTransSetRemote;
import psdi.app.labor.virtual.LabTransEnterByRemote;
import psdi.app.labor.virtual.LabTransEnterBySetRemote;
import psdi.app.tool.ToolTransSetRemote;
import psdi.app.workorder.WORemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * Bean for entering labor by crew.
 */

public class EnterByCrewBean extends DataBean
{

    public EnterByCrewBean()
    {
    }

    /**
     * Cached in initialize; saveScreen hands the actual writes to this set, so it must be an
     * enter-by labor transaction set.
     */
    LabTransEnterBySetRemote labTransMboSet;
    /**
     * Starts true so execute saves nothing until refreshCrew has run once; only refreshCrew sets
     * it false, and nothing sets it back.
     */
    boolean skippedRefresh = true;

    protected void initialize()
        throws MXException, RemoteException
    {
        labTransMboSet = (LabTransEnterBySetRemote)getMboSetRemote();
        super.initialize();
    }

    /*
     * Checks the crew labor hours, then saves the data on the screen.
     */
    public int execute()
        throws MXException, RemoteException
    {
        // nothing to save until the crew has been refreshed
        if(skippedRefresh){
            // Nothing has been loaded yet, so the dialog returns without checking hours or saving.
            return EVENT_HANDLED;
        }

        LabTransEnterByRemote labTransMbo = (LabTransEnterByRemote)getMbo();
        
        try
        {
            MboSetRemote amCrewWOLabSet = labTransMbo.getMboSet("AMCREWWOLAB");
            // Totalactualhours = totalregularhours+totalpremiumpayhours
            if (!amCrewWOLabSet.isEmpty())
            {
                MboRemote amCrewWOLaMbo = null;
                int i = 0;
                // getMbo returns null past the last row, which ends the loop.
                while ((amCrewWOLaMbo = amCrewWOLabSet.getMbo(i)) != null)
                {
                    String[] params = new String[1];
                    params[0] = amCrewWOLaMbo.getString("laborcode");                
                    // Exact double comparison, so the split must add up precisely: actual 8.0 with
                    // regular 6.0 and premium 2.0 passes, while actual 9.0 throws
                    // labor_totacthrs_high with the labor code as the message parameter.
                    if (amCrewWOLaMbo.getDouble("totalactualhours") == amCrewWOLaMbo
                        .getDouble("totalregularhours")
                        + amCrewWOLaMbo.getDouble("totalpremiumpayhours"))
                    {
                        i++;
                        continue;
                    }
                    else if (amCrewWOLaMbo.getDouble("totalactualhours") > amCrewWOLaMbo
                    .getDouble("totalregularhours")
                    + amCrewWOLaMbo.getDouble("totalpremiumpayhours"))
                    {
                        // Any single mismatched row stops the whole save; no rows are written.
                        throw new MXApplicationException("amcrew",
                            "labor_totacthrs_high",params);
                    }
                    else if (amCrewWOLaMbo.getDouble("totalactualhours") < amCrewWOLaMbo
                    .getDouble("totalregularhours")
                    + amCrewWOLaMbo.getDouble("totalpremiumpayhours"))
                    {
                        throw new MXApplicationException("amcrew",
                            "labor_totacthrs_low",params);
                    }
                    
                    i++;
                }
            }
            // Reached only when every crew row has matching hours, or the set is empty.
            saveScreen(labTransMbo);
        }
        catch (MXException e)
        {
            throw e;
        }

        // if this query comes from existing labtrans, check to see if need
        // to replace data after we saved
        DataBean appBean = app.getAppBean();
        // When the dialog was opened over a labor transaction, resetting the app bean makes it
        // reread the rows just saved.
        if (appBean.getMbo() != null && appBean.getMbo().isBasedOn("LABTRANS"))
        {
            appBean.reset();
        }

        return EVENT_HANDLED;
    }
    
    public int refreshCrew()
    throws MXException, RemoteException
    {
        // Cleared before the null checks, so even a refresh that stops early lets a later execute
        // save.
        skippedRefresh = false;

        LabTransEnterByRemote labTransMbo = (LabTransEnterByRemote)getMbo();

        // make sure the crewCode and the workDate are not null.  
        if (labTransMbo.isNull("AMCREW") || labTransMbo.isNull("WORKDATE")){
            // Without both a crew and a work date there is nothing to load.
            return EVENT_HANDLED;
        }
        
        WORemote wo = null;
        DataBean appBean = app.getAppBean();
        // A work order is passed only when the app record is based on WORKORDER; in other apps
        // fillTemporaryMbos gets null.
        if (appBean.getMbo() != null && appBean.getMbo().isBasedOn("WORKORDER"))
            wo = (WORemote) appBean.getMbo();
        labTransMbo.fillTemporaryMbos(wo);

        // simply want to refresh current data so fire a change full case
        structureChangedEvent(this);
        fireChildChangedEvent();

        return EVENT_HANDLED;
    }

    public int selectCrew()
            throws MXException, RemoteException
     {
         LabTransEnterByRemote labTransMbo = (LabTransEnterByRemote)getMbo();
         
         try
         {
             // Pending rows are saved before the work date is cleared, so a save error propagates
             // and leaves the record unchanged.
             saveScreen(labTransMbo);
             labTransMbo.cleanMainRecord("WORKDATE");        
         	structureChangedEvent(this);
         	fireChildChangedEvent();
            return EVENT_HANDLED;
         }
         catch (MXException e)
         {
         	throw e;
         }
     }

    
    private void saveScreen(LabTransEnterByRemote labTransMbo) throws MXException,
    RemoteException 
    {
        // Both crew and work date are required before anything is written; each missing field has
        // its own message.
        if (labTransMbo.isNull("AMCREW")) {
            throw new MXApplicationException("workman", "nocrew");
        }

        if (labTransMbo.isNull("WORKDATE")) {
            throw new MXApplicationException("ltenterby", "noworkdate");
        }
        
        AMCrewWoTlSetRemote toolSet = (AMCrewWoTlSetRemote) labTransMbo
                .getMboSet("AMCREWWOTL");
        AMCrewWoLabSetRemote labSet = (AMCrewWoLabSetRemote) labTransMbo
                .getMboSet("AMCREWWOLAB");
        WMAssignTmpSetRemote assignSet = (WMAssignTmpSetRemote) labTransMbo
        .getMboSet("WMASSIGNTMP");
        // With no app record, the method returns without saving, even though the three sets have
        // already been fetched.
        MboRemote appMbo = app.getAppBean().getMbo();
        if (appMbo == null) {
            return;
        }
            
        if (app.getAppBean().getMbo().isBasedOn("WORKORDER")) {
            // Save into the work order's labor and tool transactions
        	LabTransSetRemote labtransset = (LabTransSetRemote) appMbo.getMboSet("LABTRANS");
        	ToolTransSetRemote tooltransset = (ToolTransSetRemote) appMbo.getMboSet("TOOLTRANS");  
			// Rows are written only when the work order returns both transaction sets.
			if (labtransset != null && tooltransset != null) {
                labTransMboSet.saveScreen(labSet, toolSet, assignSet,labTransMbo, (WORemote) appMbo,
                    labtransset, tooltransset);
			}
		} else {

			labTransMboSet.saveScreen(labSet, toolSet, assignSet, labTransMbo);

			// In a labor transaction app, the base bean's execute also saves the app record
			// itself.
			if (appMbo.isBasedOn("LABTRANS"))
				super.execute();
		}
    }
    
    public int selectWorkDate()
        throws MXException, RemoteException
    {
        LabTransEnterByRemote labTransMbo = (LabTransEnterByRemote)getMbo();
        // only save when the crewCode and the workDate are not null.  
        if (!labTransMbo.isNull("AMCREW") && !labTransMbo.isNull("WORKDATE")){
            // A save error is held so the screen still refreshes before it is rethrown; the
            // rethrow also skips the date change below.
            MXException ex = null;
            
            // before the data in this screen is lost, save it
            try
            {
                saveScreen(labTransMbo);
            }
            catch (MXException e)
            {
                ex = e;
            }

            // simply want to refresh current data so fire a change full case
            structureChangedEvent(this);
            fireChildChangedEvent();

            if(ex != null){
                throw ex;
            }
        }
        
        // The next available date may be null, which clears WORKDATE; refreshCrew then does
        // nothing and only re-enables saving.
        labTransMbo.setValue("WORKDATE", getNextAvaiableDate(labTransMbo), 11L);
        
        refreshCrew();
        
        return EVENT_HANDLED;
    }
    
    /**
     * Returns true when the crew's AMCREWMODAVAIL set has no row on that exact work date. The user
     * where replaces any earlier filter, and reset re-queries with it.
     */
    private boolean isAvaiable(AMCrewRemote crewremote, Date date) throws MXException, RemoteException
    {
        MboSetRemote mbosetremote = crewremote.getMboSet("AMCREWMODAVAIL");
        SqlFormat sql = new SqlFormat("workdate=:1");
        sql.setDate(1, date);
        mbosetremote.setUserWhere(sql.format());
        mbosetremote.reset();
        return mbosetremote.isEmpty();
    }

    
    /**
     * Picks the next date in one of two ways, depending on whether the crew has both a calendar
     * and a shift.
     */
    private Date getNextAvaiableDate(LabTransEnterByRemote labTransMbo) throws MXException, RemoteException
    {
        AMCrewRemote crewremote = (AMCrewRemote)labTransMbo.getMboSet("AMCREW").moveFirst();
        MboSetRemote mbosetremote = null;
        
        if(crewremote == null || crewremote.isNull("CALNUM") || crewremote.isNull("SHIFTNUM")){
            // no crew calendar: take the next weekday after the current work date
            if(labTransMbo.isNull("WORKDATE")){
                // With no current date there is nothing to step forward from.
                return null;
            }
            
            Date date = labTransMbo.getDate("WORKDATE");
            
            Calendar calendar = Calendar.getInstance();
            
            calendar.setTime(date);
            // Starts from the day after the current date and skips weekends, so a Friday becomes
            // the following Monday, and a Saturday or Sunday also becomes Monday.
            calendar.add(Calendar.DATE, 1);
            int dayoftheweek = calendar.get(Calendar.DAY_OF_WEEK);
            while(dayoftheweek == Calendar.SATURDAY || dayoftheweek == Calendar.SUNDAY){
                calendar.add(Calendar.DATE, 1);
                dayoftheweek = calendar.get(Calendar.DAY_OF_WEEK);
            }            
            return calendar.getTime();

        }else {
            
            // first work period of the crew's calendar and shift on which the crew is available
            mbosetremote = labTransMbo.getMboSet("LABTRANSWORKPERIOD");
            String attribute[] = {"CALNUM", "SHIFTNUM"};
            String expression[] = {crewremote.getString("CALNUM"), crewremote.getString("SHIFTNUM")};
            // Work periods are filtered by the crew's calendar and shift and sorted by ascending
            // date. The scan starts at the earliest period in the set, not at the current work
            // date, and the first period that passes isAvaiable is returned.
            mbosetremote.setQbe(attribute, expression);
            mbosetremote.setOrderBy("workdate asc");
            mbosetremote.reset();
            MboRemote mbo = mbosetremote.moveFirst();
            
            while (mbo != null){            
                if(isAvaiable(crewremote, mbo.getDate("WORKDATE"))){
                    break;
                }else {
                    mbo = mbosetremote.moveNext();
                }
            }
            
            if (mbo != null){
                return mbo.getDate("WORKDATE");
            }
                
        }
        
        // Also reached when no work period passes the check, which leaves the caller with a null
        // date.
        return null;
    }
    
}
