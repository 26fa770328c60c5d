package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.tivoli.maximo.util.mbo.IterableMboSet;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.app.workorder.WOTaskRelationRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.ResultsBean;

/**
 * Results bean for the circular-dependency dialog. It publishes the task IDs of the activities in
 * the cycle as the session attribute CIRCULARPATH.
 */
public class SKDShowCircularDependenciesBean extends ResultsBean
{
    /**
     * Caps the size of each IN list. For example, 120 work order numbers give queries of 50, 50
     * and 20.
     */
    private static final int NUMBER_OF_ELEMENTS_IN_CLAUSE = 50;
    
    @Override
    protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
    {
    	// Task Relation that is returning errors
        WOTaskRelationRemote woTaskRelation = (WOTaskRelationRemote) getParent().getMbo();
        
        // String to hold the full circular dependency
        StringBuilder fullPath = new StringBuilder();
        IterableMboSet itMboSet = new IterableMboSet(woTaskRelation.getMboSet("SKDDATAVALRESULT"));
        for(MboRemote skdDataValResult:itMboSet)
        {
        	// Only CIRCULARDEPENDENCY rows contribute. Their VALDATA values are appended with no
        	// separator between rows.
        	if(skdDataValResult.getString("VALMSG").equals("CIRCULARDEPENDENCY"))
        		fullPath.append(skdDataValResult.getString("VALDATA"));
        }
        
        // List Holding Alias (Task ID) for all the acitivities involved in the 
        // Circular Dependency
        List<String> taskIDs = new ArrayList<String>();

        // Finding tasks
    	UserInfo ui = app.getAppBean().getMbo().getUserInfo();
    	Long skdProjectId = app.getAppBean().getMbo().getLong("SKDPROJECTID");
    	String circularPath = fullPath.toString();
    	

    	// An empty path still splits into one empty entry, so one query runs with an empty work
    	// order number.
    	String[] allWOs = circularPath.split(",");
    	List<String> currentList = new ArrayList<String>();
    	
    	// For-loop to load all the tasks IDs where the activity uses only 50 records per time
    	for (int i = 1; i <= allWOs.length; i++) {
    		
    		currentList.add(allWOs[i-1]);
    		
    		// The batch is flushed when it is full or when the last entry has been added.
    		if (i % NUMBER_OF_ELEMENTS_IN_CLAUSE == 0 || allWOs.length == i) {
        		
    			// Setting up where, separating the work order number parameters with commas
    			StringBuilder placeholders = new StringBuilder();
    			for (int j = 1; j <= currentList.size(); j++) {
    				if (j > 1)
    					placeholders.append(",");
    				placeholders.append(":").append(j);
    			}
    			String query = "skdprojectid = " + skdProjectId + " and objectname = 'WORKORDER' and objectid in ";
    			query += "(select workorderid from workorder where wonum in (" + placeholders.toString() + "))"; 
    			SqlFormat sqf = new SqlFormat(ui, query);
    			for (int j = 1; j <= currentList.size(); j++) {
    				// Work order numbers are bound as parameters after any surrounding quotes are
    				// stripped.
    				sqf.setObject(j, "WORKORDER", "WONUM", toWonum(currentList.get(j-1)));
    			}
    		
    			// Loading SKDActivity
    			MboSetRemote skdActivitySet = MXServer.getMXServer().getMboSet("SKDACTIVITY", ui);
    			skdActivitySet.setWhere(sqf.format());
    			skdActivitySet.reset();
    			IterableMboSet itActivitySet = new IterableMboSet(skdActivitySet);
    			for(MboRemote activity:itActivitySet)
    				taskIDs.add(activity.getString("ID"));
    			
    			// Releasing the activity set
            	skdActivitySet.close();
            	skdActivitySet.cleanup();
            	itActivitySet = null;
            	skdActivitySet = null;
            	
            	// Cleaning the current list
            	currentList.clear();
        	}
    	}
    	
        // Adding final taskIDs list to application attributes
        clientSession.setAttribute("CIRCULARPATH", taskIDs);

        // Returning the bean's current set
        return mboSetRemote;
    }
    
    /**
     * The circular dependency grid is a non-persistent view. When records
     * are deleted from it, the actual SKDDATAVALRESULT records are marked
     * but the grid is not updated.
     * This execute method is reseting the grid so it does not include anymore
     * the records deleted by users.
     */
    @Override
    public synchronized int execute() throws MXException, RemoteException 
    {   
        // IDs of rows marked for deletion are collected first, because the reset below reloads the
        // set. They are then deleted again on the reloaded rows.
        List<Long> deletedMbos = new ArrayList<Long>();
        IterableMboSet itMboSet = new IterableMboSet(getParent().getMboSet());        
        for(MboRemote mbo:itMboSet)
            if (mbo.toBeDeleted()) 
                deletedMbos.add(mbo.getUniqueIDValue());

        itMboSet = new IterableMboSet(getParent().getMboSet());
        getParent().getMboSet().reset();
        for (int i = 0; i<deletedMbos.size(); i++)         
            for(MboRemote mbo:itMboSet)             
                if (mbo.getUniqueIDValue() == deletedMbos.get(i)) 
                    mbo.delete();

        getParent().refreshTable();
        return super.execute();
    }
    
    /**
     * Trims the value and strips one pair of surrounding single quotes. For example, " 'W1' "
     * becomes "W1", while a lone "'" is left unchanged.
     */
    private static String toWonum(String value)
    {
        String wonum = value.trim();
        if (wonum.length() >= 2 && wonum.startsWith("'") && wonum.endsWith("'"))
            wonum = wonum.substring(1, wonum.length() - 1);
        return wonum;
    }
    
    /**
     * Clears the path so the next opening of the dialog does not see a stale list.
     */
    @Override
    public void close()
    {
        // Clear the stored circular path.
        clientSession.setAttribute("CIRCULARPATH", null);
        super.close();
    }
}
