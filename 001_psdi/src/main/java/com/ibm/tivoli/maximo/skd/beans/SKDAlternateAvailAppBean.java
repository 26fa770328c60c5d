/*
 * Application bean for a scheduler screen that keeps rows of the SKDOVERRIDEAVAIL table for one
 * project. The selected project travels through the search data bean, and the table rows live in a
 * separate table data bean; both are looked up by their ids. When the screen is opened from the
 * project application, that project is handed to the search bean and modify fills the table.
 * modify adds one enabled row for each shift and resource (craft, crew type, rotating tool) that
 * the project's work orders use, and skips rows that already exist. clear deletes every row of the
 * project with direct SQL, and duplicateAlternateAvails replaces the rows of target projects with
 * copies of a source project's rows.
 */
package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.tivoli.maximo.skd.app.SKDProject;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;

public class SKDAlternateAvailAppBean extends  AppBean
{

	  /**
	   * Id of the data bean holding the availability table rows; save, clear and modify each look
	   * it up with this id.
	   */
	  public static final String alternateAvailTableId = "3070e3fff91b46d29eb1d3bb31ecfb5e";
	  /**
	   * Id of the search data bean that carries the selected project; clear, modify and
	   * initializeApp cast it to SKDAlternateAvailSearchDataBean.
	   */
	  public static final String alternateAvailSearchDataBeanId = "c9d3089e080745d7aa0078caecb20e18";
	  
	  public SKDAlternateAvailAppBean()
	  {
	    super();
	  }
	  
	  /**
	   * The table rows belong to their own data bean, so they are saved before the app bean's own
	   * save, or rows added by modify would not be written. If that bean is absent, only the
	   * normal save runs. A RemoteException is printed and swallowed, so the caller sees a normal
	   * return.
	   */
	  public synchronized void save()
	    throws MXException
	  {
	    try
	    {
	      DataBean overrideAvailDataBean = this.app.getDataBean(alternateAvailTableId);
	      if (overrideAvailDataBean != null)
	      {
	        MboSetRemote overrideAvailMbos = overrideAvailDataBean.getMboSet();
	        overrideAvailMbos.save();
	      }
	      super.save();
	    }
	    catch (RemoteException e)
	    {
	      e.printStackTrace();
	    }
	  }
	  
	  public void initializeApp()
	    throws MXException, RemoteException
	  {
	    // Only when the previous application's bean is the project bean is its current project
	    // passed on and the table filled; otherwise initialization is unchanged.
	    if ((this.clientSession.getPreviousApp() != null) && ((this.clientSession.getPreviousApp().getAppBean() instanceof SKDProjectAppBean)))
	    {
	      SKDProject currentProject = ((SKDProjectAppBean)this.clientSession.getPreviousApp().getAppBean()).getCurrentProject();
	      if (currentProject != null)
	      {
	    	  SKDAlternateAvailSearchDataBean alternateDataBean = (SKDAlternateAvailSearchDataBean) this.app.getDataBean(alternateAvailSearchDataBeanId);
	    	  
	    	  alternateDataBean.setProject(currentProject);
	    	  
	        try 
	        {
	        	this.modify();
	        	// modify ends by pointing resultsBean at the table bean; here it is set back to
	        	// null before the inherited initialization runs.
	        	this.resultsBean = null;
	        }
	        catch (SQLException e) 
	        {
	          // A SQL failure inside modify is only printed, and initialization carries on.
	          e.printStackTrace();
	        }
	      }
	    }
	    super.initializeApp();
	  }
	  
	  /**
	   * Builds the key that identifies a generated row. modify builds it from existing rows and
	   * performActionOnResource from candidates, so the two keys must match. The resource is
	   * craft, else crew type, else tool item, with empty strings treated as absent. Example:
	   * project P1, shift DAY, craft ELEC, org O1 gives "P1_DAY_ELEC_O1".
	   */
	  private String buildKeyName(String projectname, String shiftNum, String craft, String crewType, String toolItem,String orgId)
	  {
		  String resource = null;
		  if((craft != null) && (!craft.isEmpty()))
		  {
			  resource = craft;
		  }
		  else
		  {
			  if((crewType != null) && (!crewType.isEmpty()))
			  {		
				  resource = crewType;
			  }
			  else
			  {
				  resource = toolItem;
			  }
		  }		  
		  String result = null;
		  // Tool rows are stored with a null shift, so their key leaves the shift out: tool T1
		  // gives "P1_T1_O1" whatever shift is passed.
		  if((toolItem == null) || (toolItem.isEmpty()))
		  {
			  result = String.format("%s_%s_%s_%s", projectname,shiftNum,resource,orgId);
		  }
		  else
		  {
			  result = String.format("%s_%s_%s", projectname,resource,orgId);
		  }
		  return result;
	  }
	  
	  /**
	   * Adds at most one new row to the table bean for one resource in one shift. type is the
	   * OBJECTNAME value from getResources and is compared in lower case to choose which of craft,
	   * crew type or tool item receives resKey.
	   */
	  private void performActionOnResource(DataBean alternateAvailTableDataBean, TreeSet<String> addedToolitems, TreeSet<String>currentAlternateAvailItems, MboRemote shift, MboRemote selectedProject, String type, String resKey)  throws RemoteException, MXException 	 
	  {
		  String projectName = selectedProject.getString("name");
		  String calNum = selectedProject.getString("calnum");
		  String shiftNum = shift.getString("shiftnum");
		  String craft = null;
		  String toolItem = null;
		  String crewType = null;
		  if(type.toLowerCase().equals("craft"))
		  {
			  craft = resKey;
		  }
		  else if(type.toLowerCase().equals("amcrewt"))
		  {
			  crewType = resKey;
		  }
		  else if(type.toLowerCase().equals("toolitem"))
		  {
			  toolItem = resKey;
		  }
		  String orgid = selectedProject.getString("orgid");
		  
        
        // Make sure this item is not already added..
		if(!currentAlternateAvailItems.contains(buildKeyName(projectName,shiftNum,craft,crewType,toolItem,orgid)))
		{
	        	// Since we create every item with a null start/end date the key name for an existing item has no date information
	        	if((toolItem == null) || (!addedToolitems.contains(toolItem)))
	        	{
	            	// The new row is only added to the bean's set here; it is written when modify
	            	// saves the set.
	            	MboRemote newAlternateAvailMbo = alternateAvailTableDataBean.getMboSet().addAtEnd();
	        		newAlternateAvailMbo.setValue("projectname", projectName);
	        		newAlternateAvailMbo.setValue("calnum", calNum);
	        		// A tool row gets no shift, so the same tool met again for a later shift adds
	        		// nothing new.
	        		newAlternateAvailMbo.setValue("shiftnum", (toolItem == null) ? shiftNum : null);
	        		newAlternateAvailMbo.setValue("craft", craft);
	        		newAlternateAvailMbo.setValue("amcrewtype", crewType);
	        		newAlternateAvailMbo.setValue("itemnum", toolItem);
	        		newAlternateAvailMbo.setValue("orgid", orgid);
	        		// Every generated row starts with quantity 1 and enabled.
	        		newAlternateAvailMbo.setValue("quantity", 1);
	        		
	        		newAlternateAvailMbo.setValue("enabled", 1);
	        		
	        		//Keep track of what we added				
	        		if(toolItem != null)
	        		{
	        			// addedToolitems is shared across all shift passes of one modify call, so
	        			// each tool is added at most once per call.
	        			addedToolitems.add(toolItem);
	        		}
	        	}
		}
	  }
	  
	  /**
	   * Deletes the rows of every target project in a single statement on the user's connection
	   * and commits. Any failure is printed and gives false; otherwise the result is true.
	   */
	  public boolean deleteAlternateAvails(UserInfo userInfo, Vector<MboRemote> targetProjectVector)
	  {
		  DBManager  dbManager = null;
		  Connection connection = null;
		  try
		  {

	  		MXServer mxServer = MXServer.getMXServer();
			dbManager = mxServer.getDBManager();
	  		connection = dbManager.getConnection(userInfo.getConnectionKey());
	  		
	  		// The always-false base lets each loop pass simply append an "or" clause bound to one
	  		// project's name. With an empty vector the statement deletes nothing.
	  		SqlFormat sqlF = new SqlFormat("delete from skdoverrideavail where 1=0");
	  		
	  		for(int i =0; i < targetProjectVector.size(); i++)
	  		{
	  			 MboRemote targetProjectMbo = targetProjectVector.get(i);
  				 sqlF.appendStatement(" or projectname = :1").setObject(1, "ALN", targetProjectMbo.getString("name"));	
	  		}
	  		
	  		// The statement text comes fully formatted from SqlFormat, so no parameters are bound
	  		// on the PreparedStatement.
	  		PreparedStatement stmt = connection.prepareStatement(sqlF.format());
	  		stmt.execute();
	  		connection.commit();
		  }
		  catch (RemoteException | MXException | SQLException e) 
		  {
			  e.printStackTrace();
			  return false;
		  }
		  finally 
	      {
	          // The connection is released by the user's connection key whether the delete
	          // succeeded or failed.
	          if (connection != null) 
	          {
	            dbManager.freeConnection(userInfo.getConnectionKey());	              
	          }          
	      }	      
		  return true;
	  }
	  
	  /**
	   * Returns null when the source is null or the deletion fails. Otherwise every row of the
	   * source project, including skill level and dates, is copied once for each target into one
	   * new set. Each copy takes the target's name and is forced to enabled. The set is saved
	   * after each target and is returned.
	   */
	  public MboSetRemote  duplicateAlternateAvails(MboRemote sourceProject, Vector<MboRemote> targetProjectVector)  throws MXException, RemoteException
	  {	 	
		  
		// Delete any existing alternative avaible values for the target projects
		if(sourceProject != null && deleteAlternateAvails(sourceProject.getUserInfo(), targetProjectVector))
		{  
			MboSetRemote newAlternateAvailSet = MXServer.getMXServer().getMboSet("SKDOVERRIDEAVAIL", sourceProject.getUserInfo());					
			for(int i =0; i < targetProjectVector.size(); i++)
	  		{
	  			 MboRemote targetProjectMbo = targetProjectVector.get(i);
				// Get the name of the target project
				String targetProjectName = targetProjectMbo.getString("name");
			
				// Now copy data from the source over to the target using new record
				MboSetRemote sourceAlternateAvailMboSet = sourceProject.getMboSet("SKDPROJECTSKDOVERRIDEAVAILS");
				// reset makes the source relation load its rows afresh on each target pass before
				// they are counted and read.
				sourceAlternateAvailMboSet.reset();	
				
				for(int j = 0; j < sourceAlternateAvailMboSet.count(); j++)
				{
					// Get source mbo						
					MboRemote sourceAlternateAvailMbo = sourceAlternateAvailMboSet.getMbo(j);
					
					// Copy data from source
					MboRemote newAlternateAvailMbo = newAlternateAvailSet.addAtEnd();
					newAlternateAvailMbo.setValue("calnum", sourceAlternateAvailMbo.getString("calnum"));
					newAlternateAvailMbo.setValue("shiftnum", sourceAlternateAvailMbo.getString("shiftnum"));
					newAlternateAvailMbo.setValue("itemnum", sourceAlternateAvailMbo.getString("itemnum"));
					newAlternateAvailMbo.setValue("craft", sourceAlternateAvailMbo.getString("craft"));
					newAlternateAvailMbo.setValue("skilllevel", sourceAlternateAvailMbo.getString("skilllevel"));
					newAlternateAvailMbo.setValue("amcrewtype",  sourceAlternateAvailMbo.getString("amcrewtype"));
					newAlternateAvailMbo.setValue("quantity",  sourceAlternateAvailMbo.getDouble("quantity"));
					newAlternateAvailMbo.setValue("orgid", sourceAlternateAvailMbo.getString("orgid"));
					newAlternateAvailMbo.setValue("enabled",  1);
					newAlternateAvailMbo.setValue("startdate", sourceAlternateAvailMbo.getDate("startdate"));
					newAlternateAvailMbo.setValue("enddate", sourceAlternateAvailMbo.getDate("enddate"));
					
					// The project name is set last and is the one field not taken from the source
					// row.
					newAlternateAvailMbo.setValue("projectname", targetProjectName);
				}
				newAlternateAvailSet.save();			
				newAlternateAvailSet.reset();			
	  		}		
			return  newAlternateAvailSet;			
		}
		else
		{
			return null;
		}
	  }
	  	  
	  public int clear() throws MXException, RemoteException , SQLException
	  {		     	  		        
	        // Clearing is a no-op when no project or project name is selected; it returns
	        // EVENT_HANDLED in every case.
	        MboRemote selectedProject = ((SKDAlternateAvailSearchDataBean) this.app.getDataBean(alternateAvailSearchDataBeanId)).getProject();
	        if (selectedProject == null)
	        {
	          return EVENT_HANDLED;
	        }
	        String selectedProjectName = selectedProject.getString("name");
	        if((selectedProjectName == null) || (selectedProjectName.isEmpty()))
	        {
	        	return EVENT_HANDLED;
	        }		    		  
	  		UserInfo userInfo = selectedProject.getUserInfo();
	  		MXServer mxServer = MXServer.getMXServer();
	  		DBManager dbManager = mxServer.getDBManager();
	  		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
	  		// Unlike modify, which collects keys only from undated rows, this removes every row of
	  		// the project, dated ones included.
	  		SqlFormat sqlF = new SqlFormat("delete from skdoverrideavail where projectname = :1"); 
	  		sqlF.setObject(1, "ALN", selectedProjectName);
	  		PreparedStatement stmt = connection.prepareStatement(sqlF.format());
	  		stmt.execute();	 		
	  		connection.commit();
	  		// The connection is released as soon as the commit is done and before the table bean
	  		// is touched.
	  		dbManager.freeConnection(userInfo.getConnectionKey());
                
	        DataBean alternateAvailTableDataBean = this.app.getDataBean(alternateAvailTableId);
	        // Resetting makes the table read its rows again, now without the deleted ones.
	        alternateAvailTableDataBean.reset();
	        return EVENT_HANDLED; 
	  }
	  
	  public int modify()
	    throws MXException, RemoteException , SQLException
	  {	   
	        this.resultsBean = null;
	        MboRemote selectedProject = ((SKDAlternateAvailSearchDataBean) this.app.getDataBean(alternateAvailSearchDataBeanId)).getProject();
	        if (selectedProject == null)
	        {
	          return EVENT_HANDLED;
	        }
	        String selectedProjectName = selectedProject.getString("name");
	        
	        // The project's record in the main bean is flagged as modified before the name check,
	        // so this happens even when the name turns out to be empty.
	        DataBean appBean = this.app.getAppBean();
		    if(appBean  != null)
		    {
			   appBean.getMboForUniqueId(selectedProject.getUniqueIDValue()).setModified(true);
		    }
	        
	        if((selectedProjectName == null) || (selectedProjectName.isEmpty()))
	        {
	        	return EVENT_HANDLED;
	        }		    		  
	        DataBean alternateAvailTableDataBean = this.app.getDataBean(alternateAvailTableId);
	        
	        // Get all existing entries so we can decide if we need to add new entries or not
	        // We only want generic project name which have no specific shift/dates info associated with the
	        SqlFormat sqlF = new SqlFormat("projectname = :1 and startdate is null and enddate is null"); 
	        sqlF.setObject(1, "ALN", selectedProjectName);
	        // The first filter limits the table to undated rows, so only those rows feed the set
	        // of existing keys.
	        alternateAvailTableDataBean.setUserWhere(sqlF.format());
	        alternateAvailTableDataBean.reset();	        
	        
	        TreeSet<String> currentAlternateAvailItems = new TreeSet<String>();
	        // Each undated row contributes its key; a generated candidate whose key is already
	        // present is skipped.
	        if(alternateAvailTableDataBean.count() > 0)
	        {
		        while(alternateAvailTableDataBean.next())
		        {
		        	MboRemote currentAnternate = alternateAvailTableDataBean.getMbo();
		        	currentAlternateAvailItems.add( buildKeyName(currentAnternate.getString("projectname"),
		        												 currentAnternate.getString("shiftnum"),
		        												 currentAnternate.getString("craft"),
		        												 currentAnternate.getString("amcrewtype"),
		        												 currentAnternate.getString("itemnum"),
		        												 currentAnternate.getString("orgid")));
		        }
	        }
	       
	        // Get all generic project information chnaging where statement for both query and insert use
	        sqlF = new SqlFormat("projectname = :1"); 
	        sqlF.setObject(1, "ALN", selectedProjectName);
	        // The filter is then widened to all rows of the project, so the table shows them all
	        // and new rows are added to this set.
	        alternateAvailTableDataBean.setUserWhere(sqlF.format());
	        alternateAvailTableDataBean.reset();	
	        
	        
	    	TreeSet<String> addedToolitems = new TreeSet<String>();	      
		  	MboSetRemote projectShifts = selectedProject.getMboSet("SKDPROJECTSHIFTS");  
		  	projectShifts.reset();
		  		  
			if(!projectShifts.isEmpty())
			{
				int shiftCount = projectShifts.count();
				for(int i = 0; i < shiftCount; i++)
				{
					MboRemote shift = projectShifts.getMbo(i);				
			        // The resource query runs again for each shift because its ResultSet is used
			        // up by one pass. Each run's statement and connection are released in the
			        // finally block even if adding a row fails.
			        ResultSet resourceSet = this.getResources(selectedProject);
			        try
			        {
			        while (resourceSet.next()) 
			        {
			        	// Create a new available  entry as needed
		              performActionOnResource(alternateAvailTableDataBean, addedToolitems, currentAlternateAvailItems, shift, selectedProject,
		            		  resourceSet.getString("OBJECTNAME").toString(), resourceSet.getString("RESOURCEKEY").toString());	                 
		              
			        }      
			        }
			        finally
			        {
			        	resourceSet.getStatement().close();
			        	MXServer.getMXServer().getDBManager().freeConnection(selectedProject.getUserInfo().getConnectionKey());
			        }
	  		  	}
			}	    
			// Save 	
	    	alternateAvailTableDataBean.getMboSet().save();
	    	alternateAvailTableDataBean.reset();
	        alternateAvailTableDataBean.refreshTable();
	        alternateAvailTableDataBean.reloadTable();
	        // The table bean becomes the results bean, and initializeApp clears it again
	        // afterwards.
	        this.resultsBean = ((ResultsBean) alternateAvailTableDataBean);
	        return EVENT_HANDLED;
	  }
	  
	  
	  /**
	   * The rows are read on the connection of the project's user, which stays held until the
	   * caller, having read them, closes their statement and frees that connection.
	   */
	  public ResultSet getResources(MboRemote projectMbo) throws RemoteException, MXException
	  {		     
	  		// The connection is taken here and, on success, stays open for the caller together
	  		// with the returned ResultSet.
	  		UserInfo userInfo = projectMbo.getUserInfo();
	  		MXServer mxServer = MXServer.getMXServer();
	  		DBManager dbManager = mxServer.getDBManager();
	  		Connection connection = dbManager.getConnection(userInfo.getConnectionKey());
			
	  		// Now we build a query to select all resources used the with work orders associated with
	  		// the specified project		  		
	  		String projectId = (new Long(projectMbo.getUniqueIDValue())).toString();
		  		// woQuery lists the work order numbers of the project's scheduler activities that
		  		// point at work orders and are not marked deleted (DELETED null or not 1). It is
		  		// inlined as a subquery in all three parts of the union.
		  		SqlFormat woQuery = new SqlFormat("");	
		         woQuery.appendStatement("SELECT WONUM FROM WORKORDER WO, ");
		         woQuery.appendStatement("SKDACTIVITY A ");
		         woQuery.appendStatement(" WHERE ");
	             woQuery.appendStatement("WO.WORKORDERID = A.OBJECTID AND ");
	             woQuery.appendStatement("A.OBJECTNAME = 'WORKORDER' AND ");
	             woQuery.appendStatement("(A.DELETED IS NULL OR ");
	             woQuery.appendStatement("A.DELETED <> 1) AND ");
		  		 woQuery.appendStatement("A.SKDPROJECTID = :1").setObject(1, "ALN", projectId);		    
	             String formattedWOQuery = woQuery.format();
	             
	             StringBuilder query = new StringBuilder();
	             //--- Retrieve used crewtypes (AMCREWTYPE entity)
	             query.append("SELECT AT.AMCREWTYPE RESOURCEKEY, AT.DESCRIPTION, AT.ORGID SETID, 'AMCREWT' OBJECTNAME, AT.AMCREWTID OBJECTID ");
	             query.append("FROM AMCREWT AT WHERE AT.AMCREWTYPE IN ");
	             query.append("(SELECT AMCREWTYPE FROM ASSIGNMENT WHERE WONUM IN (");
	             query.append(formattedWOQuery);
	             query.append(")) ");
	             
	             //--- Retrieve uses toolitems (TOOLITEM entity)
	             query.append("UNION ");
	             // Only rotating tools planned on the work orders under the project's insert
	             // organization are taken.
	             query.append("SELECT TI.ITEMNUM RESOURCEKEY, TI.DESCRIPTION, TI.ITEMSETID SETID, 'TOOLITEM' OBJECTNAME, TI.ITEMID OBJECTID ");
	             query.append("FROM TOOLITEM TI WHERE TI.ROTATING=1 AND TI.ITEMNUM IN ");
	             query.append("(SELECT ITEMNUM FROM WPTOOL WHERE ORGID = '");
	             query.append(projectMbo.getInsertOrganization());
	             query.append("' AND WONUM IN (");
	             query.append(formattedWOQuery);
	             query.append(")) ");
	             
	             //--- Retrieve craft (CRAFT entity) and limit items to organization of the project
	             query.append("UNION ");
	             // Crafts come from work order assignments and must belong to the project's insert
	             // organization.
	             query.append("SELECT C.CRAFT RESOURCEKEY, C.DESCRIPTION, C.ORGID SETID, 'CRAFT' OBJECTNAME, C.CRAFTID OBJECTID ");
	             query.append("FROM CRAFT C WHERE C.CRAFT IN (");
	             query.append("SELECT CRAFT FROM ASSIGNMENT WHERE WONUM IN (");
	             query.append(formattedWOQuery);
	             query.append("))  AND C.ORGID = '");			
	             query.append(projectMbo.getInsertOrganization());
	             // The ordering groups the result by resource type: crew types, crafts, then
	             // tools.
	             query.append("' ORDER BY OBJECTNAME");	        
	         
				try 
				{
	             String sql = (new SqlFormat(query.toString())).format();

	             PreparedStatement stmt = connection.prepareStatement(sql);
	             // The open ResultSet is returned, and the caller must close its statement and
	             // free the connection.
	             return stmt.executeQuery();
	         }
	         catch (SQLException e) 
	         {
	        	 // SQL errors free the connection and are rethrown as the application error
	        	 // "failedtoloadresource" in the "scheduler" group.
	             if (connection != null) 
	             {
	            	 dbManager.freeConnection(userInfo.getConnectionKey());	              
	             }          
	        	 throw new psdi.util.MXApplicationException("scheduler", "failedtoloadresource", e);
	         }
	  }
}
