/*
 * Backs the scheduler data manager screen, where the user starts a validation for one tab at a
 * time. Each validation either runs inline on the project's single data validation option row or
 * is sent to an asynchronous job when a related record count exceeds a server property. The
 * project's SELECTEDTAB and VALMSG attributes hold shared screen state: a new VALMSG filters the
 * current tab's list by error type, and a change to SHOWERRORSONLY reloads that list. Tab changes,
 * saves, refreshes and data changes all reset the bean and then re-read the project by the unique
 * id captured beforehand, so the screen stays on the same project.
 */
package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.tivoli.maximo.skd.app.SKDDataValOptionRemote;
import com.ibm.tivoli.maximo.skd.app.SKDProjectRemote;
import com.ibm.tivoli.maximo.skd.service.SKDAsyncJobSubmitter;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.controls.Tab;
import psdi.webclient.controls.TabGroup;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * Scheduler data manager validation
 */

public class SKDProjectDMAppBean extends AppBean
{
  /**
   * Set only after an asynchronous job is submitted and cleared by skdProjectDataChange. It lives
   * in this bean only, unlike isValidationInProgress, which reads the VALIDATIONINPRG flag from
   * the database.
   */
  private boolean validationInProgress = false;

  public SKDProjectDMAppBean()
  {

  }

  /**
   * Runs on every main tab switch. When an async validation was started, the view is rebuilt first
   * so results written by the job appear. The projects are read again and the app stays on its
   * project (the list's first row may be another). The filter message is then cleared, and the option row
   * is set up again for the new tab.
   */
  public int DMTabChanged() throws MXException, RemoteException
  {
    if(this.validationInProgress){
      this.skdProjectDataChange();
    }
    MboRemote skdDataValOption = getSKDDataValOption();
    long projectId = getUniqueIdValue();
    fireStructureChangedEvent();
        reset();
        getMboForUniqueId(projectId);
        getMbo().setValueNull("VALMSG",11L);
    setSelectedTab(skdDataValOption);
    return EVENT_HANDLED;
  }
  /**
   * Copies the id of the current control in "maintabs" into SELECTEDTAB, then makes SHOWERRORSONLY
   * editable and false so each tab opens with its full list. When the tab group or its current tab
   * is missing, nothing changes, not even the option flag.
   */
  private void setSelectedTab(MboRemote skdDataValOption) throws MXException, RemoteException{
    TabGroup tagGroup = (TabGroup) clientSession.getCurrentApp().getCurrentPage().getControlInstance("maintabs");
    if (tagGroup != null)
    {
      Tab currentTab = tagGroup.getCurrentTab();
      if (currentTab != null)
      {
        String tabName = currentTab.getId();
        getMbo().setValue("SELECTEDTAB",tabName, 11L);
        skdDataValOption.setFieldFlag("SHOWERRORSONLY",MboConstants.READONLY,false);
        skdDataValOption.setValue("SHOWERRORSONLY",false,11L);
      }
    }
  }

  /**
   * For VALMSG the raw data is returned rather than the formatted value from super. A null value
   * or any exception yields an empty string, so the filter field never shows an error. All other
   * attributes go to super.
   */
  public synchronized String getString(String s)
   {
     if(s.equals("VALMSG")){
        try{
          MboValueData mbv = getMboValueData("VALMSG");
          if(mbv.isNull()){
            return "";
          }else{
            return mbv.getData();
          }
        }catch(Exception ex){
          return "";
        }
     }

     return super.getString(s);
  }



  /**
   * Reads a fresh SKDPROJECT set from the session rather than the bean's cached row, so a flag
   * written by a background job is seen. The exact-match QBE keeps id 12 from also matching 120.
   * Returns false when there is no current row or no matching project.
   */
  public boolean isValidationInProgress() throws MXException, RemoteException{
    SKDProjectRemote skdProject = (SKDProjectRemote) getMbo();
    if(skdProject==null)
        return false;
    long uidValue = skdProject.getUniqueIDValue();
    MboSetRemote skdProjectSet1 = getMXSession().getMboSet("SKDPROJECT");
    skdProjectSet1.setQbeExactMatch(true);
    skdProjectSet1.setQbe("SKDPROJECTID",""+uidValue);
    MboRemote skdProject1 =skdProjectSet1.getMbo(0);
    if(skdProject1!=null && skdProject1.getInt("VALIDATIONINPRG") ==1){
      return true;
    }
    return false;
  }

  /**
   * Returns the first SKDDATAVALOPTION row under the app bean's current record. When there is
   * none, it adds one without an access check and saves it. The reference returned is the one
   * obtained from add, taken before the set is reset.
   */
  public MboRemote getSKDDataValOption() throws MXException, RemoteException{
    DataBean appBean = this.app.getAppBean();
    MboRemote currentMbo = appBean.getMbo();
    MboSetRemote skdDataValOptionSet = currentMbo.getMboSet("SKDDATAVALOPTION");
    MboRemote skddatavaloption = skdDataValOptionSet.getMbo(0);
    if(skddatavaloption == null){
      skddatavaloption = skdDataValOptionSet.add(MboConstants.NOACCESSCHECK);
      skdDataValOptionSet.save();
      skdDataValOptionSet.reset();
    }
    return skddatavaloption;
  }

  /**
   * Each validate handler shows a dialog instead of starting while the database flag is set. The
   * first argument to startValidation names the relationship whose count decides between an async
   * and an inline run. When it is null, as here and for CALENDAR and RESOURCE, the validation
   * always runs inline.
   */
  public int validateQuery() throws MXException, RemoteException
  {
      if(isValidationInProgress()){
        clientSession.loadDialog("validationstillinprogress");
        return EVENT_HANDLED;
      }
    return startValidation(null,"QUERY");
  }

  public int validateCalendar() throws MXException, RemoteException
  {
      if(isValidationInProgress()){
        clientSession.loadDialog("validationstillinprogress");
        return EVENT_HANDLED;
      }
    return startValidation(null,"CALENDAR");
  }

  public int validateWork() throws MXException, RemoteException
  {
      if(isValidationInProgress()){
        clientSession.loadDialog("validationstillinprogress");
        return EVENT_HANDLED;
      }
    return startValidation("WORKORDER", "WORK");
  }
  public int validateConstraints() throws MXException, RemoteException
  {
      if(isValidationInProgress()){
        clientSession.loadDialog("validationstillinprogress");
        return EVENT_HANDLED;
      }
    return startValidation("WOTASKRELATION", "CONSTRAINT");
  }
  public int validateResource() throws MXException, RemoteException
  {
      if(isValidationInProgress()){
        clientSession.loadDialog("validationstillinprogress");
        return EVENT_HANDLED;
      }
    return startValidation(null, "RESOURCE");
  }
  public int validateAssign() throws MXException, RemoteException
  {
    if(isValidationInProgress()){
      clientSession.loadDialog("validationstillinprogress");
      return EVENT_HANDLED;
    }
    return startValidation("ASSIGNMENT","ASSIGNMENT");
  }
  /**
   * SAVE must come before the reset, and both before updateProjectData, so pending edits are
   * committed before the project is read again and its data rebuilt. The second structure event
   * redraws the page with the refreshed data.
   */
  public int REFRESH() throws MXException, RemoteException
  {
    // Captured before SAVE and reset, because the reset drops the current row and the id is needed
    // to find it again.
    long projectId = getUniqueIdValue();
    // save any pending changes, then refresh data
    this.SAVE();
    fireStructureChangedEvent();
        reset();
        getMboForUniqueId(projectId);
    SKDProjectRemote skdProject = (SKDProjectRemote) this.getMbo();
    skdProject.updateProjectData();

    WebClientEvent event = clientSession.getCurrentEvent();
    clientSession.showMessageBox(event, "scheduler", "refreshproject", null);
        fireStructureChangedEvent();
    return EVENT_HANDLED;
  }

  /**
   * VALMSG is read first so the user's filter can be put back after the save. The three list beans
   * are saved explicitly before super.SAVE so their edits are included, and any bean that does not
   * exist is skipped.
   */
  public int SAVE() throws MXException, RemoteException
  {
    String filterBy = getMbo().getString ("VALMSG");

        DataBean table = this.app.getDataBean("constraint_showlist");
        if (table != null)
        {
            table.save();
        }

        table = this.app.getDataBean("assign_showlist");
        if (table != null)
        {
            table.save();
        }

        table = this.app.getDataBean("work_showlist");
        if (table != null)
        {
            table.save();
        }
    int result = super.SAVE();

    MboRemote skdDataValOption = getSKDDataValOption();

    // Restore the selected tab after the save
    setSelectedTab(skdDataValOption);

    // Restore the original filter
    getMbo().setValue ("VALMSG",filterBy);
    return result;
  }

  /**
   * Clears the local flag and re-reads the project by id, so records written by a finished job
   * become visible. It then reapplies the tab state. DMTabChanged calls it when the local flag is
   * set.
   */
  public int skdProjectDataChange() throws MXException, RemoteException {
    this.validationInProgress=false;
    long projectId = getUniqueIdValue();
    fireStructureChangedEvent();
        reset();
        getMboForUniqueId(projectId);

    MboRemote skdDataValOption = getSKDDataValOption();
    setSelectedTab(skdDataValOption);
    return EVENT_HANDLED;
  }

  public int validationopfailed() throws MXException,
    RemoteException {
    clientSession.loadDialog("validationopfailed");
    // EVENT_CONTINUE, unlike the other handlers, lets the event keep being processed after the
    // dialog is loaded.
    return EVENT_CONTINUE;
  }
  /**
   * Each filter handler casts a named list bean to its concrete type and passes it the current
   * VALMSG text as the error type.
   */
  public int filterWorkByErrorType() throws MXException, RemoteException {
    SKDWORecordsBean dataBean = (SKDWORecordsBean) this.app.getDataBean("work_showlist");
    dataBean.filterByError(this.getMbo().getString("VALMSG"));
    return EVENT_HANDLED;
  }
  public int filterConstraintByErrorType() throws MXException,
        RemoteException {
    SKDWOTaskRelationRecordsBean dataBean = (SKDWOTaskRelationRecordsBean) this.app.getDataBean("constraint_showlist");
    dataBean.filterByError(this.getMbo().getString("VALMSG"));
        return EVENT_HANDLED;
  }
  public int filterResourceByErrorType() throws MXException,
        RemoteException {
    SKDProjectResourceRecordsBean dataBean = (SKDProjectResourceRecordsBean) this.app.getDataBean("resource_showlist");
    dataBean.filterByError(this.getMbo().getString("VALMSG"));
        return EVENT_HANDLED;
  }
  public int filterAssignByErrorType() throws MXException,
        RemoteException {
    SKDAssignRecordsBean dataBean = (SKDAssignRecordsBean) this.app.getDataBean("assign_showlist");
    dataBean.filterByError(this.getMbo().getString("VALMSG"));
        return EVENT_HANDLED;
  }

  public synchronized void setValue(int rowFrom, String attributeName, String value, long access)
     throws MXException
   {
     // super runs first so the new VALMSG value is stored before the filter handlers read it back.
     super.setValue(rowFrom, attributeName, value, access);
     if(attributeName.toUpperCase().equals("VALMSG")){
       //do the query
       try{
         // SELECTEDTAB holds a tab id. WORKORDER, WOTASKRELATION, SKDPROJECTRESOURCE and
         // ASSIGNMENT each pick one list to filter, any other tab filters nothing, and a
         // RemoteException is ignored.
         String selectedTab =  getMbo().getString("SELECTEDTAB");
         if(selectedTab != null && selectedTab.equals("WORKORDER")){
           filterWorkByErrorType();
         }
         if(selectedTab != null && selectedTab.equals("WOTASKRELATION")){
           filterConstraintByErrorType();
         }
         if(selectedTab != null && selectedTab.equals("SKDPROJECTRESOURCE")){
           filterResourceByErrorType();
         }
         if(selectedTab != null && selectedTab.equals("ASSIGNMENT")){
          filterAssignByErrorType();
        }

       }catch(RemoteException ex){
         //do nothing
       }
     }
     // A change to SHOWERRORSONLY reloads the current tab's list. For GWORKASSIGN projects, the
     // assignment list first takes the where clause of the project's ASSIGNMENT relationship and
     // is reset, so the refresh shows that relationship's rows.
     if(attributeName.toUpperCase().equals("SKDDATAVALOPTION.SHOWERRORSONLY")){
       //do the query
       try{
         String selectedTab =  getMbo().getString("SELECTEDTAB");
         DataBean table = null;
         if(selectedTab != null && selectedTab.equals("WORKORDER")){
           table =this.app.getDataBean("work_showlist");
           table.reloadTable();
         }
         if(selectedTab != null && selectedTab.equals("WOTASKRELATION")){
           table =this.app.getDataBean("constraint_showlist");
           table.reloadTable();
         }
         if(selectedTab != null && selectedTab.equals("SKDPROJECTRESOURCE")){
           table =this.app.getDataBean("resource_showlist");
           table.refreshTable();
         }
         if(selectedTab != null && selectedTab.equals("ASSIGNMENT")){
           SKDProjectRemote skdProject = (SKDProjectRemote)this.getMbo();
           table =this.app.getDataBean("assign_showlist");
           if (skdProject.getString("USEWITH").equalsIgnoreCase("GWORKASSIGN"))
           {
             String where = skdProject.getMboSet("ASSIGNMENT").getWhere();
             table.getMboSet().setWhere(where);
             table.getMboSet().reset();
           }
           table.refreshTable();
         }

       }catch(RemoteException ex){
         //do nothing
       }
     }
   }


  /**
   * Whether to run asynchronously depends on the relationship count. For example, with the
   * property at 500, a WORKORDER count of 501 goes async and a count of 500 runs inline.
   */
  private int startValidation(String relationshipName, String tabName) throws MXException,
      RemoteException {
    SKDProjectRemote skdProject = (SKDProjectRemote) this.getMbo();
    MboRemote skdDataValOption = getSKDDataValOption();
    boolean asyncNeeded=false;
    if(relationshipName!=null){
      int count = skdProject.getMboSet(relationshipName).count();
      asyncNeeded = asyncValidationNeeded(count);
    }

    if (asyncNeeded) {
      MboSetRemote skdAsyncObjSet = null;
      skdAsyncObjSet = skdProject.getMboSet("SKDASYNCOBJ");
      // A job row is added, the set is narrowed to this project, and the set is then used as the
      // job submitter. VALIDATIONTAB records which tab's validation the job performs.
      skdAsyncObjSet.add();
      skdAsyncObjSet.setWhere("skdprojectid = "+ skdProject.getUniqueIDValue());
      SKDAsyncJobSubmitter skdAsyncJobSubmitter = (SKDAsyncJobSubmitter) skdAsyncObjSet;
      skdAsyncJobSubmitter.setValue("VALIDATIONTAB",tabName);
      skdAsyncJobSubmitter.setDescription("Scheduler Data Manager validation job");
      skdAsyncJobSubmitter.setJobName("SKDVALIDATIONJOB");
      skdAsyncJobSubmitter.execute(); // submit the validation job to run asynchronously
      // Set only after execute returns, so a submit that throws leaves the local flag false.
      this.validationInProgress=true;

      return clientSession.loadDialog("validationinprogress");

    } else {

      // The inline path calls the option row's validate method for the tab and saves it, then
      // reloads the tables that show results. CALENDAR reloads two tables, and a tab name matching
      // no branch runs nothing.
      if(tabName.equals("CALENDAR")){
        ((SKDDataValOptionRemote)skdDataValOption).CalendarTabValidate();
        saveAndRefreshUI(skdDataValOption);
        DataBean table = this.app.getDataBean("wp_table");
        table.reloadTable();

        DataBean table2 = this.app.getDataBean("projectdataval_table");
        table2.reloadTable();
      }else if(tabName.equals("QUERY")){
        ((SKDDataValOptionRemote)skdDataValOption).QueryTabValidate();
        saveAndRefreshUI(skdDataValOption);
        DataBean table = this.app.getDataBean("skdquery_table");
        table.reloadTable();
      }else if(tabName.equals("RESOURCE")){
        ((SKDDataValOptionRemote)skdDataValOption).ResourceTabValidate();
        saveAndRefreshUI(skdDataValOption);
        DataBean table = this.app.getDataBean("resource_showlist");
        table.reloadTable();
      }else if(tabName.equals("WORK")){
        ((SKDDataValOptionRemote)skdDataValOption).WorkTabValidate();
        saveAndRefreshUI(skdDataValOption);
        DataBean table = this.app.getDataBean("work_showlist");
        table.reloadTable();
      }else if(tabName.equals("CONSTRAINT")){
        ((SKDDataValOptionRemote)skdDataValOption).ConstraintsTabValidate();
        saveAndRefreshUI(skdDataValOption);
        DataBean table = this.app.getDataBean("constraint_showlist");
        table.reloadTable();
      }else if(tabName.equals("ASSIGNMENT")){
        ((SKDDataValOptionRemote)skdDataValOption).AssignTabValidate();
        saveAndRefreshUI(skdDataValOption);
        DataBean table = this.app.getDataBean("assign_showlist");
        table.reloadTable();
      }

      // Unlike setSelectedTab, this only updates SELECTEDTAB with the default access. It does not
      // reset SHOWERRORSONLY.
      TabGroup tagGroup = (TabGroup) clientSession.getCurrentApp()
        .getCurrentPage().getControlInstance("maintabs");
      if (tagGroup != null) {
        // get the tab that is currently selected
        Tab currentTab = tagGroup.getCurrentTab();
        if (currentTab != null) {
          tabName = currentTab.getId();
          getMbo().setValue("SELECTEDTAB", tabName);
        }
      }

      return EVENT_HANDLED;
    }
  }

  /**
   * Saves the set that holds the option row so the validation results persist, then redraws the
   * data and queues the "validateproject" message as a warning.
   */
  private void saveAndRefreshUI(MboRemote skddatavaloption) throws MXException,RemoteException{
    MboSetRemote set = skddatavaloption.getThisMboSet();
    set.save();
    fireDataChangedEvent();
    //show the validation message
    clientSession.addWarning(new MXApplicationException("scheduler", "validateproject"));
  }

  /**
   * When mxe.skd.validationcount is not set, this always returns false and every validation runs
   * inline. The comparison is strict, and a non-numeric value makes parseInt throw
   * NumberFormatException.
   */
  private boolean asyncValidationNeeded(int setCount) throws RemoteException{
    String countProp = MXServer.getMXServer().getProperty("mxe.skd.validationcount");
    if(countProp!=null){
      int maxRecordsCount = Integer.parseInt(countProp);
      if(setCount>maxRecordsCount){
        return true;
      }
    }
    return false;
  }
}
