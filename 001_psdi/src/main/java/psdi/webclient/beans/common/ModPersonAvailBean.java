/*
 * Records modified availability through a dialog. getMboSetRemote builds one dialog record,
 * prefilled with the start time, end time and work hours that every selected work period shares.
 * execute then adds one availability record per chosen work period, taking each dialog field when
 * it is filled and the period's own value when it is empty. Which data beans supply the periods
 * and receive the new records depends on the application id, the list tab and whether the owner is
 * based on LABORCRAFTRATE. In the multi-person branch, one record is added for each selected
 * person and chosen period pair, and every listed person then gets its date-to set from
 * results1_showlist.
 */
package psdi.webclient.beans.common;

import com.ibm.tivoli.maximo.skd.beans.ASNPersavilBean;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import psdi.app.person.PersonRemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class ModPersonAvailBean extends DataBean
{	
	MboRemote mbo;
	
	/**
	 * Adds modified availability records for the selected work periods and saves them
	 */	
	public synchronized int execute() throws MXException, java.rmi.RemoteException {
		
		// With a parent bean, execute only saves v21t2-personavail_modify and finishes through the
		// base execute, so none of the record building below runs.
		if (parent != null) {
			
			DataBean modavailset = app.getDataBean("v21t2-personavail_modify");
			modavailset.save();
			
			return super.execute ();
		
		}
		MboSetRemote ps = null;
		MboSetRemote as = null;

		MboSetRemote wps =null;
		
		// The else branch runs on the list tab, or for rlassign, grpassign, gworkassign and
		// cgrpassign when a results1_showlist bean exists; every other case takes this
		// single-person branch.
		if (!app.onListTab() && ((!app.getId().equalsIgnoreCase("rlassign") && !app.getId().equalsIgnoreCase("grpassign") && !app.getId().equalsIgnoreCase("gworkassign") && !app.getId().equalsIgnoreCase("cgrpassign")) || app.getDataBean("results1_showlist")==null))
		{	
			MboRemote owner = null;
			if( app.getId().equalsIgnoreCase("WORKMAN") )	{
				owner = app.getDataBean("modavail").getMbo();
			}	
			else	{	
				owner = app.getDataBean("persavail").getMbo();
			}	
			// A LABORCRAFTRATE owner uses the modavail2 beans; any other owner, including a null
			// one, uses the v2 beans.
			if( owner != null && owner.isBasedOn("LABORCRAFTRATE") )	{
				wps = app.getDataBean("modavail2_workper").getMboSet();
				as = app.getDataBean("modavail2_modify").getMboSet();
			}
			else	{
				as = app.getDataBean("v2t2-personavail_modify").getMboSet();
				wps = app.getDataBean("v2-personavail_modify").getMboSet();
			}
			
			MboRemote m = null;
			
			Vector selwps = wps.getSelection();
			int selwpsize = selwps.size();
			 
			String personid  = "";

			// The person comes from the persavail bean cast to ASNPersavilBean for rlassign and
			// grpassign, from labor.personid of modavail for a LABORCRAFTRATE owner, and otherwise
			// from the persavail record.
			if( app.getId().equalsIgnoreCase("rlassign") || app.getId().equalsIgnoreCase("grpassign") )
				personid = ((ASNPersavilBean)app.getDataBean("persavail")).getPersonId();
			else    {
				if( (owner != null) && owner.isBasedOn("LABORCRAFTRATE") )	{
					personid = app.getDataBean("modavail").getString("labor.personid");
				}
				else	{
					personid = app.getDataBean("persavail").getString("personid");
				}
			}	
			for (int j=0; j<wps.count(); j++)
			{  
				MboRemote wp = wps.getMbo(j);
				// With no period selected, every period in the set gets a record: 5 periods with 0
				// selected add 5 records, while 2 selected add only 2.
				if ( wp.isSelected() || (selwpsize == 0) )
				{
					m =  as.addAtEnd();
					Date odstart = null;
					Date odend = null; 
					String ohours = null;
					// A null dialog field means the user left it blank, so the period's own value
					// is kept; the reason code is always taken from the dialog.
					if (getMboValueData("starttime").isNull())
						odstart = wp.getDate("starttime");
					else 
						odstart = getDate("starttime");
					if (getMboValueData("endtime").isNull())
						odend = wp.getDate("endtime");
					else 
						odend = getDate("endtime");
					if (getMboValueData("workhours").isNull())
						ohours = wp.getString("workhours");
					else  
						ohours = getString("workhours");
						
						m.setValue("personid", personid ,MboConstants.NOACCESSCHECK);
						m.setValue("workdate", wp.getDate("workdate"));
						m.setValue("starttime", odstart, MboConstants.NOACCESSCHECK);
						m.setValue("endtime",  odend, MboConstants.NOACCESSCHECK);
						m.setValue("workhours", ohours, MboConstants.NOACCESSCHECK);
						m.setValue("day", wp.getString("day") ,MboConstants.NOACCESSCHECK);
						m.setValue("reasoncode", getString("reasoncode"), MboConstants.NOACCESSCHECK);
				  		// Each copied period is unselected as it is used.
				  		wp.unselect();
				}
			}
			// The new records are saved through the bean that owns them, and then both the modify
			// table and the period table are refreshed.
			if( (owner != null) && owner.isBasedOn("LABORCRAFTRATE") )	{
				// save the modavail
				DataBean dbean = app.getDataBean("modavail2_modify");
				dbean.save();
				// update the tables
				dbean.refreshTable();
				app.getDataBean("modavail2_workper").refreshTable();
			}
			else	{
				// save the modavail
				DataBean dbean = app.getDataBean("v2t2-personavail_modify");
				dbean.save();
				// update the tables
				dbean.refreshTable();
				app.getDataBean("v2-personavail_modify").refreshTable();
			}	

			
		}
		else
		{

			ps = app.getDataBean("results1_showlist").getMboSet();
		    as = app.getDataBean("v21t2-personavail_modify").getMboSet();
		    wps = app.getDataBean("v21-personavail_modify").getMboSet();
			
			MboRemote m = null;
			
			Vector selwps = wps.getSelection();
			int selwpsize = selwps.size();
			// Chosen periods are gathered and unselected once before the person loop, so that each
			// selected person reuses the same list; for example, 3 selected persons and 2 chosen
			// periods add 6 records.
			List<MboRemote> selectedItems = new ArrayList<MboRemote>();
			
			for (int j=0; j<wps.count(); j++)
			{  
				MboRemote wp = wps.getMbo(j);
				if ( wp.isSelected() || (selwpsize == 0) )
				{
					selectedItems.add(wp);
					wp.unselect();
				}
			}
			
			for (int i=0; i<ps.count(); i++)
			{
				MboRemote p = ps.getMbo(i);
				// Persons have no fallback: with none selected, no records are added.
				if ( p.isSelected())
				{	
					String personid = p.getString("personid");
					for (MboRemote wp : selectedItems) {
						m =  as.addAtEnd();
						Date odstart = null;
						Date odend = null; 
						String ohours = null;
						if (getMboValueData("starttime").isNull())
							odstart = wp.getDate("starttime");
						else 
							odstart = getDate("starttime");
						if (getMboValueData("endtime").isNull())
							odend = wp.getDate("endtime");
						else 
							odend = getDate("endtime");
						if (getMboValueData("workhours").isNull())
							ohours = wp.getString("workhours");
						else  
							ohours = getString("workhours");
							
						m.setValue("personid", personid ,MboConstants.NOACCESSCHECK);
						m.setValue("workdate", wp.getDate("workdate"));
						m.setValue("starttime", odstart, MboConstants.NOACCESSCHECK);
						m.setValue("endtime",  odend, MboConstants.NOACCESSCHECK);
						m.setValue("workhours", ohours, MboConstants.NOACCESSCHECK);
						m.setValue("day", wp.getString("day") ,MboConstants.NOACCESSCHECK);
						m.setValue("reasoncode", getString("reasoncode"), MboConstants.NOACCESSCHECK);
					}
				}
			}
				
			// save the modavail
			DataBean dbean = app.getDataBean("v21t2-personavail_modify");
			dbean.save();
			// update the tables
			dbean.refreshTable();
			app.getDataBean("v21-personavail_modify").refreshTable();
		}	

		// Update the dateto for every person in the list

		if (ps != null)
		{
			// ps is set only in the multi-person branch; every person in the list, selected or
			// not, gets its date-to set.
			for (int j=0; j<ps.count(); j++)
			{  
				PersonRemote p = (PersonRemote)ps.getMbo(j);

				p.setDateTo(app.getDataBean("results1_showlist").getDate("displayto"));
			}
		}


		
		return super.execute ();	   
	}
	
	public int cancelDialog() throws MXException, java.rmi.RemoteException {

		return super.cancelDialog();	   

	}
   
	
	/**
	 * Creates the dialog record, prefilled with the values that all selected work periods share
	 */	
	protected MboSetRemote getMboSetRemote() throws MXException, java.rmi.RemoteException 
	{
		MboSetRemote ms = super.getMboSetRemote();
		// One dialog record is added to the set that the base class returns, and its fields are
		// filled below.
		MboRemote m = ms.add();
		ms.setFlag(8L, true);
		Date  starttime = null; 
		Date  endtime = null; 
		Double  workhours = null;

		DataBean d = null;
		// The first of v2-personavail_modify, v21-personavail_modify and modavail2_workper that
		// exists in the application supplies the selected periods.
		if (app.getDataBean("v2-personavail_modify")!=null)
			d = app.getDataBean("v2-personavail_modify");
		else 
			if (app.getDataBean("v21-personavail_modify")!=null)
				d = app.getDataBean("v21-personavail_modify");
			else
				if (app.getDataBean("modavail2_workper")!=null)
					d = app.getDataBean("modavail2_workper");
		int i=0;		
		for (MboRemote  mr : d.getSelection())
		{
            // The first selected period seeds all three values. Each later period clears any value
            // it disagrees with, so a value survives only if every selected period has it; for
            // example, start times 08:00, 08:00 and 09:00 leave starttime null.
            if (i==0) 
            {
                starttime = mr.getDate("starttime");
    		    endtime = mr.getDate("endtime");
    		    workhours = mr.getDouble("workhours");
    
            }
    		if (starttime != null) {
    			if (mr.getDate("starttime") == null || starttime.compareTo(mr.getDate("starttime")) != 0) 
    				starttime = null;
            }

    		if (endtime != null) {
    			if (mr.getDate("endtime") == null || endtime.compareTo(mr.getDate("endtime")) != 0) 
    				endtime = null;
            }
    		
    		if (workhours != null) {
    			// Work hours are compared as exact doubles.
    			if (workhours.doubleValue() != (mr.getDouble("workhours")))
    				workhours = null;
    		}
     		i++;
        }
		
	    // Values left null stay empty in the dialog, so execute falls back to each period's own
	    // value for them; the reason code always starts empty.
	    m.setValue("starttime", starttime, 11L);
	    m.setValue("endtime", endtime, 11L);
	    if (workhours != null)
	       m.setValue("workhours", workhours.doubleValue(), 11L);
	    else
		   m.setValue("workhours", "", 11L);
	    m.setValue("reasoncode", "", 11L);

		return ms ;
	}
}
