/*
 * Handles the compare-scenarios dialog action. It checks that exactly two selected scenarios each
 * have at least one SKDACTIVITY row. It then stores their unique IDs and JSON summaries in the
 * project application bean and sets skdid1, skdid2 and the compare flag. Finally it pushes a
 * compare event to the current compare sub-tab, but only when no switch to the compare tab had to
 * be queued. Cancelling the dialog while on the compare tab returns the user to the previous main
 * tab.
 */
package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.MiniAppControl;
import com.ibm.tivoli.maximo.skd.util.Log;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.controls.TabGroup;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class SKDSelectScenarioBeanTG extends SKDSelectScenarioBean  {
	
	public static final String COMPARE_EVENT_ID = "skd.compare.scenarios";
	private static final String COMPARE_TAB_ID = "viewercompareng";
	
	public int skdcomparescenario() throws MXException, RemoteException
	{	
		// Check to see if we're on the compare tab.  If not, move to it and then broadcast the
		// compare event to the components there.
		TabGroup maintab = (TabGroup) app.getApplicationPage().getControlInstance("maintabs");
		String tabid = maintab.getCurrentTab().getId();
		Log.debug("Compare Scenarios: Current Tab ID: {}",tabid);
		boolean tabChanged = false;
		// The tab test ignores case. Any tab other than the compare tab queues a gototab event,
		// and tabChanged later skips the direct event push because the tab switch has only been
		// queued.
		if (!tabid.equalsIgnoreCase(COMPARE_TAB_ID)) {
			Log.debug("Compare Scenarios: moving to compare tab {}",COMPARE_TAB_ID);
			clientSession.queueEvent(new WebClientEvent("gototab",clientSession.getCurrentAppId(),"compare_gantt",clientSession));
			tabChanged = true;
		} 
		
		// Assign the selected schedules to the global application 
		JSONArray compareList = new JSONArray();
		Vector<MboRemote> querySet=getSelection();
		Set<Long> selectedSet=null;
		if(app.getAppBean() instanceof SKDProjectAppBean) {
			selectedSet=((SKDProjectAppBean)app.getAppBean()).getSelectedScenarios();
			// Both the selected-ID set and the compare items are emptied before the loop, so
			// afterwards they hold only this run's selection.
			selectedSet.clear();
			
			// Remove any previously selected schedules to compare.
			SKDProjectAppBean bean = (SKDProjectAppBean) (app.getAppBean());
			bean.getCompareItems().clear();
		}
		int selected = 0;
		for(int i=0, s=querySet.size();i<s;i++){
			MboRemote mbo=querySet.get(i);
			if(mbo.isSelected()){
				MboSetRemote set = MXServer.getMXServer().getMboSet("SKDACTIVITY", getMXSession().getUserInfo());
				set.setWhere("skdprojectid = " + mbo.getLong("skdprojectid"));
				set.reset();
				// Each selected scenario must have at least one activity, and the first one
				// without any aborts the whole action with an application error.
				if (set.count() == 0) throw new MXApplicationException("scheduler","compare_scenarios_scenario_noactivity");
				// Add to the compare list
				compareList.add(toJsonObject(mbo));
				selected++;
				if(selectedSet!=null){
					selectedSet.add(mbo.getUniqueIDValue());
				}
			}																								
		}
		// Exactly two selected rows are accepted, so one or three both raise the invalid-selection
		// error.
		if (selected != 2) {
			throw new MXApplicationException("scheduler","compare_scenarios_invalid_selection");
		}
		
		// Update the scenario variables with the selected schedules.
		if(selectedSet!=null&&selectedSet.size()>0){
			int scenNum = 1;
			// The first ID the set's iterator yields goes to skdid1 and every later one to skdid2,
			// so with exactly two IDs each variable gets one.
			for (Iterator it = selectedSet.iterator(); it.hasNext();) {
				String skdprojectid = it.next().toString();			
				if (scenNum == 1) {
					app.getAppBean().setValue("skdid1",skdprojectid);
					scenNum++;
				} else {
					app.getAppBean().setValue("skdid2",skdprojectid);
				}
			}
			// Flag that the user requested to compare scenarios.
			app.getAppBean().getMbo().setValue("compare",true);
		}
		
		// Broadcast the compare event to the Gantt components
		JSONObject evtArgs = new JSONObject();
		evtArgs.put("compare", compareList);
		
		// Keep the compare list in the application bean.
		if(app.getAppBean() instanceof SKDProjectAppBean) {
			((SKDProjectAppBean) app.getAppBean()).getCompareItems().addAll(compareList); 
		}
		
		if (!tabChanged) {
			TabGroup tabs = (TabGroup) app.getApplicationPage().getControlInstance("viewercompareng_tabs"); 
			String tab = tabs.getCurrentTab().getId();
			try {
				// The target mini app ID is the current sub-tab ID with "_app" appended, so a
				// sub-tab X gives X_app. A failed push is only logged.
				MiniAppControl.pushClientEvent(clientSession,tab + "_app", COMPARE_EVENT_ID, evtArgs.serialize());
			} catch (IOException e) {
				Log.warn("Failed to push '" + COMPARE_EVENT_ID + "' event to Gantt Control", e);
			}							 
		}
		
		// Output the compare arguments for debugging.
		Log.debug("Compare Scenarios: Compare action completed with the following args: {}",evtArgs);
		
		// Close the dialog
		WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), "NOREFRESH", clientSession));
		
		return EVENT_HANDLED;
	}
    
    public int cancelDialog() throws MXException,RemoteException
	{
		int result = super.cancelDialog();
		TabGroup maintab = (TabGroup)app.getApplicationPage().getControlInstance("maintabs");
		String  tabId    = maintab.getCurrentTab().getId();
		// Unlike the tab test in skdcomparescenario, this check is case-sensitive. The main tab
		// group's last tab ID is put on the current event so that changetab switches back to it.
		if (tabId.equals(COMPARE_TAB_ID)) {
			clientSession.getCurrentEvent().setValue(maintab.getLastId());
			result = maintab.changetab();
		}
		return result;
	}
	

    /**
     * Builds one compare-list entry holding skdprojectid and scenarioname, both read as strings.
     */
    public static JSONObject toJsonObject(MboRemote mbo) throws RemoteException, MXException {
    	JSONObject jo = new JSONObject();
    	jo.put("skdprojectid", mbo.getString("skdprojectid"));
    	jo.put("scenarioname", mbo.getString("scenarioname"));
    	return jo;
    }
}
