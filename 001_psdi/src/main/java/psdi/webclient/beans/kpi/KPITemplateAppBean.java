/*
 * Generates KPI records from KPI templates and handles template deletion in the KPI template
 * application. GENKPI works on the selected list rows or on the current record. For each template,
 * processGENKPI turns every related template entry into a KPI named from the template and entry
 * numbers, either updating the KPI with that name or adding a new one. Per-entry errors become
 * warnings, and one SAVE commits the batch. DELETE asks whether a template's child records go too
 * when it has any.
 */
package psdi.webclient.beans.kpi;

import com.ibm.tivoli.maximo.util.StringUtil;
import com.ibm.tivoli.maximo.util.mbo.IterableMboSet;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.kpi.KPI;
import psdi.app.kpi.KPITemplate;
import psdi.app.kpi.KPITemplateMain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.controller.WebClientEvent;

public class KPITemplateAppBean extends AppBean
{
	
	/**
	 * On the list tab the selected results rows are processed and the results bean saved. On a
	 * record tab, pending edits are saved before generation.
	 */
	public int GENKPI() throws MXException, RemoteException {		
		if (app.onListTab())
		{
			ResultsBean rsb = getResultsBean();
			MboSetRemote rsbMboSet = rsb.getMboSet();
			processGENKPIonList(rsbMboSet.getSelection());
			if(rsb.toBeSaved())
			{
				rsb.save();
			}
		}
		else
		{
			if (toBeSaved())
				SAVE();
			processGENKPI(getMbo());
		}
		clientSession.handleMXWarnings(false);
		return EVENT_HANDLED;
	}
	
	void processGENKPIonList(Vector<MboRemote> selection) throws RemoteException, MXException {		
		if (selection == null || selection.size() <= 0)
			throw new MXApplicationException("jspmessages","table_noselectedrows");
		
		for(MboRemote mbo:selection)
		{
			processGENKPI(mbo);
		}
	}
	
	void processGENKPI(MboRemote mbo) throws RemoteException, MXException {		
		KPITemplate template = (KPITemplate)mbo;
		
		// validateQuery runs before any KPI is touched, so if it throws, nothing is added or
		// changed for this template.
		template.validateQuery();
			
		// to see existing KPIs in the system, loaded template definitions
		MboSetRemote existingKPIs = template.getMboSet("ALLKPIS");
		existingKPIs.reset();
		
		MboSetRemote relatedKPIs = template.getMboSet("KPITEMPLATEMAINS");
		relatedKPIs.reset();
		
		int added = 0;
		int skipped = 0;
		int updated = 0;
		for (MboRemote m: new IterableMboSet(relatedKPIs))		
		{
			try {
				KPITemplateMain kpi = (KPITemplateMain)m;
				// The query comes from validateTemplate, so an invalid entry throws here; it is
				// reported as a warning and the remaining entries are still processed.
				String query = createQuery(kpi);

					
				// For example, template T1 with entry M2 gives T1_M2, the key matched against
				// existing KPI names.
				String kpiName = createKPIName(template, kpi);
				// The entry's description is used first; the template description is used only
				// when the entry's is empty.
				String kpiDesc = StringUtil.firstNonEmpty(new String[]{kpi.getString("DESCRIPTION"),template.getString("DESCRIPTION")});

				// look for the existing kpi
				MboRemote main = getExistingKPI(kpiName, existingKPIs);				
	
				// A matching KPI without a template entry number is left unchanged and counted as
				// skipped, with a warning naming it.
				if (main != null)
				{
					// don't allow update existing readonly KPIs
					if (isReadOnly(main))
					{
						skipped++;
						relatedKPIs.addWarning(new MXApplicationException("kpi", "kpigen_skip_update", new Object[] {kpiName} ));	
						continue;
					}
					
					updated++;
				}
				else
				{
					// New KPIs are linked to their template and entry, and that link is what later
					// lets them be updated rather than skipped.
					main = existingKPIs.add();
					main.setValue("KPITEMPLATENUM", kpi.getString("KPITEMPLATENUM"));
					main.setValue("KPITEMPLATEMAINNUM", kpi.getString("KPITEMPLATEMAINNUM"));
					main.setValue("kpiname", kpiName, 11L);	
					added++;
				}
			
				((KPI)main).setClearRelatedKPI(false);
			
				main.setValue("app",template.getString("APP"), 11L);
				main.setValue("cautionmax", kpi.getDouble("CAUTIONMAX"), 11L);
				main.setValue("cautionmin", kpi.getDouble("CAUTIONMIN"), 11L);
				main.setValue("description", kpiDesc, 11L);
				main.setValue("description_longdescription",template.getString("DESCRIPTION_LONGDESCRIPTION"), 11L);
				main.setValue("format",template.getString("FORMAT"), 11L);
				main.setValue("ispublic", kpi.getBoolean("ISPUBLIC"), 11L);
				main.setValue("owner", template.getString("OWNER"), 11L );
				main.setValue("realtime", kpi.getBoolean("ISACTIVE"), 11L);
				main.setValue("selectstmt", query);
				main.setValue("target", kpi.getDouble("TARGET"), 11L);
				main.setValue("lastupdated", MXServer.getMXServer().getDate(), 11L);
				
				// Support trending
				main.setValue("trendenabled", template.getBoolean("TRENDENABLED"), 11L);
				main.setValue("trendbatchsize", template.getDouble("TRENDBATCHSIZE"), 11L);				
			} catch (MXException ex){
				// Counters already incremented stay incremented, so a KPI counted as added or
				// updated may have failed on a later field.
				relatedKPIs.addWarning(ex);
			}
		}
		
		clientSession.addMXWarnings(relatedKPIs.getWarnings());
		
		// For example, 2 added, 1 updated and 1 skipped reports 3 saved and 1 skipped. With
		// nothing to save, the message depends only on whether any KPI was skipped.
		if(added+updated>0)
		{
			try {
				SAVE();
				if(skipped>0)
					clientSession.addWarning(new MXApplicationException("kpi", "some_kpis_saved", new Object[] {Integer.valueOf(added+updated),Integer.valueOf(skipped),template.getString("kpitemplatenum")}));
				else	
					clientSession.addWarning(new MXApplicationException("kpi", "kpis_were_generated", new Object[] {Integer.valueOf(added+updated),template.getString("kpitemplatenum")}));
			}
			catch(MXException me)
			{
				// On a failed save, the generated changes are rolled back and the set refetched.
				// SAVE then runs again for anything else pending; errors there are only printed,
				// and the first error is reported.
				existingKPIs.rollback();
				existingKPIs.reset();				
				try
				{
					SAVE();
				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
				clientSession.addWarning(me);
			}
		}
		else if(skipped>0)
			clientSession.addWarning(new MXApplicationException("kpi", "kpis_were_generated", new Object[] { Integer.valueOf(0),template.getString("kpitemplatenum")}));
		else
			clientSession.addWarning(new MXAccessException("kpi", "no_kpis_defined", new Object[] {template.getString("kpitemplatenum")}));
	}

	boolean isReadOnly(MboRemote main) throws RemoteException,MXException {
		return main != null && main.isNull( "KPITEMPLATEMAINNUM");
	}

	/**
	 * Returns the first KPI whose name equals kpiName, or null when the name is null or nothing
	 * matches.
	 */
	MboRemote getExistingKPI(String kpiName, MboSetRemote existingKPIs) throws RemoteException,MXException {
		if(kpiName==null)
			return null;	
		for (MboRemote mbo:new IterableMboSet(existingKPIs))
		{
			if(kpiName.equals(mbo.getString("kpiname")))
				return mbo;
		}	
		return null;
	}

	String createQuery(KPITemplateMain kpi) throws RemoteException,MXException {
		return kpi.validateTemplate();
	}

	String createKPIName(KPITemplate template, KPITemplateMain kpi) throws RemoteException,MXException {
		return template.getString("KPITEMPLATENUM") + "_" + kpi.getString("KPITEMPLATEMAINNUM");
	}
	
	/**
	 * A template with no KPITEMPLATES records is deleted normally. Otherwise the first call throws
	 * a yes/no/cancel question and the event returns with the answer: no deletes only the
	 * template, yes also deletes and saves the child records, and cancel deletes nothing.
	 */
	@Override
	public int DELETE() throws MXException, RemoteException
	{
		MboRemote mbo =getMbo();
		if(mbo == null)
			return EVENT_HANDLED;
	
		// if there are no child records
		if( mbo.getMboSet("KPITEMPLATES").isEmpty() ){
			// just call the super delete method
			return super.DELETE();		
		}
		
		WebClientEvent event =  clientSession.getCurrentEvent();
		int msgRet = event.getMessageReturn();
		
		// no answer yet, ask the user
		if ( msgRet < 0)	
			throw new MXApplicationYesNoCancelException("KPITemplateAppBean_DELETE", "kpi", "delete_all_kpis_and_children");
		 
		// if no
		if (msgRet == MXApplicationYesNoCancelException.NO) {
			// delete KPI template but not children records
			superDELETE();
		}else if (msgRet == MXApplicationYesNoCancelException.YES){		
			// delete the KPI template and its children records
			superDELETE();
			
			MboSetRemote msr = mbo.getMboSet("KPITEMPLATES");	
			msr.deleteAll();		
			msr.save();		
		}
													
		return EVENT_HANDLED;
	}
		
	/**
	* Deletes the current record, reports the deletion and goes to the list tab.
	**/
	private void superDELETE() throws RemoteException, MXException{
		
		// The signature check comes first, so a failed check stops the delete before anything is
		// removed.
		checkESigAuthenticated("DELETE");
		
		delete();
		save();
		clientSession.showMessageBox( clientSession.getCurrentEvent(), "system", "deleterecord", (Object[]) null );
		gotoTab(clientSession, "list");
		
	}
	
	@Override
	public synchronized void save() throws MXException 
	{
		// With changes pending, the current record is marked modified so it is saved with them. A
		// RemoteException while marking is ignored and the save still runs.
		if(toBeSaved())
		{
			// mark the current record as modified so it is saved as well
			try
			{
				getMbo().setModified(true);
			}
			catch (RemoteException e)
			{
			}
		}
		super.save();
	}
}
