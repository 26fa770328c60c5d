-- The scheduler project app (SKDProjectAppBean) and its dialogs.

-- the project list opens on the default scenarios that are not history (SKDProjectAppBean.initializeApp)
alter table skdproject add column if not exists historyflag smallint default 0;
-- the app a status list is built for (SKDWOChangeStatusBean.getList reads MAXAPPS.ORIGINALAPP)
alter table maxapps add column if not exists originalapp varchar2(10);
-- the scheduler project app: projects listed and opened, the status of the selected work orders
-- changed from its dialog
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('SKDPROJECT', 'Scheduler Projects', 'SKDPROJECT', 'RUN', 8102);
insert into sigoption (app, optionname, description, sigoptionid) values ('SKDPROJECT', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('SKDPROJECT', 'SAVE', 'Save', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('SKDPROJECT', 'STATUS', 'Change Work Order Status', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'SKDPROJECT';
insert into maxpresentation (app, maxpresentationid, presentation) values ('SKDPROJECT', maxpresentationseq.nextval,
'<presentation id="skdproject" mboname="SKDPROJECT" label="Scheduler Projects" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDProjectAppBean">
  <page id="mainrec">
    <pushbutton id="skdproject_actions" label="Select Action" mxevent="showmenu" menutype="action"/>
    <tabgroup id="maintabs" changeevent="solutionsTabChanged">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Projects">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_name" dataattribute="name"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Project">
        <section id="main_project">
          <textbox id="main_project_name" dataattribute="name"/>
          <textbox id="main_project_description" dataattribute="description"/>
          <textbox id="main_project_usewith" dataattribute="usewith"/>
          <textbox id="main_project_orgid" dataattribute="orgid"/>
          <textbox id="main_project_calnum" dataattribute="calnum"/>
          <textbox id="main_project_shiftnum" dataattribute="shiftnum"/>
          <textbox id="main_project_startdateacm" dataattribute="startdateacm"/>
          <textbox id="main_project_enddateacm" dataattribute="enddateacm"/>
          <textbox id="main_project_startweekday" dataattribute="startweekday"/>
          <textbox id="main_project_scenarioname" dataattribute="scenarioname" inputmode="readonly"/>
          <textbox id="main_project_skdcompstart" dataattribute="skdcompstart"/>
          <textbox id="main_project_skdcompend" dataattribute="skdcompend"/>
        </section>
        <pushbutton id="main_project_searchwork" label="Search Work" mxevent="searchwork" parameters="showall=true"/>
        <table id="main_project_shifts" label="Shifts of the Project" relationship="SKDPROJECTSHIFTS">
          <tablebody id="main_project_shifts_tablebody">
            <tablecol id="main_project_shifts_shiftnum" dataattribute="shiftnum"/>
          </tablebody>
        </table>
        <pushbutton id="main_project_shifts_new" label="New Shift" mxevent="addrow" targetid="main_project_shifts"/>
        <textbox id="main_project_shifts_row_shiftnum" dataattribute="shiftnum" datasrc="main_project_shifts" label="Shift"/>
        <pushbutton id="main_project_altavail" label="Alternate Availability" mxevent="changeapp" value="skdaltav"/>
      </tab>
      <tab id="workorders" label="Work Orders">
        <table id="workorders_table" label="Work Orders of the Project" relationship="WORKORDER" selectmode="multiple">
          <tablebody id="workorders_table_tablebody">
            <tablecol id="workorders_table_wonum" dataattribute="wonum"/>
            <tablecol id="workorders_table_description" dataattribute="description"/>
            <tablecol id="workorders_table_status" dataattribute="status"/>
            <tablecol id="workorders_table_istask" dataattribute="istask"/>
            <tablecol id="workorders_table_schedstart" dataattribute="schedstart"/>
            <tablecol id="workorders_table_schedfinish" dataattribute="schedfinish"/>
          </tablebody>
        </table>
        <buttongroup id="workorders_buttons">
          <pushbutton id="workorders_status" label="Change Status" mxevent="STATUS" listevent="LIST_STATUS" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_owner" label="Select Owner" mxevent="OWNER" listevent="LIST_OWNER" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_split" label="Split Work Order" mxevent="splittask" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_asgnewprnt" label="Assign New Parent" mxevent="ASGNEWPRNT" listevent="LIST_ASGNEWPRNT" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_newwrkpkg" label="New Work Package" mxevent="NEWWRKPKG" listevent="LIST_NEWWRKPKG" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_modifywo" label="Modify Work Orders" mxevent="MODIFYWO" listevent="LIST_MODIFYWO" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_reschdassn" label="Reschedule or Unassign" mxevent="RESCHDASSN" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_assign" label="Assign Labor" mxevent="ASSIGN" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_itemavail" label="Item Availability" mxevent="ITEMAVAIL" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_createjp" label="Create Job Plan" mxevent="CREATEJP" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_createcomm" label="Create Communication" mxevent="CREATECOMM" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_wfinit" label="Start Workflow" mxevent="WFINIT" listevent="LIST_WFINIT" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_createwo" label="Create Follow-up Work Order" mxevent="CREATEWO" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_createchg" label="Create Change" mxevent="CREATECHG" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_createrel" label="Create Release" mxevent="CREATEREL" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_createsreq" label="Create Service Request" mxevent="CREATESREQ" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_createinct" label="Create Incident" mxevent="CREATEINCT" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_createprob" label="Create Problem" mxevent="CREATEPROB" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_commselected" label="Commit Selected" mxevent="COMMSELECTED" listevent="LIST_COMMSELECTED" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_commselconst" label="Commit Selected with Constraints" mxevent="COMMSELCONST" listevent="COMMSELCONSTS" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_remove" label="Remove Tasks from the Schedule" mxevent="REMOVE" listevent="LIST_REMOVE" selection="workorders_table" targetid="skdproject"/>
          <pushbutton id="workorders_applink" label="Go To Work Order Tracking" mxevent="applink" selection="workorders_table" targetid="skdproject" parameters="linkedapp=WOTRACK"/>
        </buttongroup>
      </tab>
      <tab id="viewer" label="Schedule">
        <miniapp id="workview" miniapp="classicworkview" beanclass="com.ibm.tivoli.maximo.miniapps.scheduler.WorkViewBean" label="Work"/>
      </tab>
      <tab id="viewercompareng" type="compare_gantt" label="Compare">
        <tabgroup id="viewercompareng_tabs">
          <tab id="compare_cost" label="Weekly Cost">
            <section id="compare_scenarios">
              <textbox id="compare_skdid1" dataattribute="skdid1" inputmode="readonly"/>
              <textbox id="compare_skdid2" dataattribute="skdid2" inputmode="readonly"/>
            </section>
            <pushbutton id="compare_cost" label="Calculate the Weekly Cost of Both" mxevent="calculatewocostall"/>
            <table id="skdcostcomp_week_table" label="Weekly Cost of the First" relationship="SKDCOSTCOMP1">
              <tablebody id="skdcostcomp_week_table_tablebody">
                <tablecol id="skdcostcomp_week_table_startweekdate" dataattribute="startweekdate"/>
                <tablecol id="skdcostcomp_week_table_totallabhrs" dataattribute="totallabhrs"/>
                <tablecol id="skdcostcomp_week_table_totallabcost" dataattribute="totallabcost"/>
                <tablecol id="skdcostcomp_week_table_totalmatcost" dataattribute="totalmatcost"/>
                <tablecol id="skdcostcomp_week_table_totaltoolcost" dataattribute="totaltoolcost"/>
                <tablecol id="skdcostcomp_week_table_totalservcost" dataattribute="totalservcost"/>
                <tablecol id="skdcostcomp_week_table_totalcost" dataattribute="totalcost"/>
              </tablebody>
            </table>
            <table id="skdcostcomp2_week_table" label="Weekly Cost of the Second" relationship="SKDCOSTCOMP2">
              <tablebody id="skdcostcomp2_week_table_tablebody">
                <tablecol id="skdcostcomp2_week_table_startweekdate" dataattribute="startweekdate"/>
                <tablecol id="skdcostcomp2_week_table_totallabhrs" dataattribute="totallabhrs"/>
                <tablecol id="skdcostcomp2_week_table_totallabcost" dataattribute="totallabcost"/>
                <tablecol id="skdcostcomp2_week_table_totalmatcost" dataattribute="totalmatcost"/>
                <tablecol id="skdcostcomp2_week_table_totaltoolcost" dataattribute="totaltoolcost"/>
                <tablecol id="skdcostcomp2_week_table_totalservcost" dataattribute="totalservcost"/>
                <tablecol id="skdcostcomp2_week_table_totalcost" dataattribute="totalcost"/>
              </tablebody>
            </table>
          </tab>
        </tabgroup>
      </tab>
    </tabgroup>
  </page>
  <dialog id="status" label="Change Status" mboname="WOCHANGESTATUS" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDWOChangeStatusBean">
    <textbox id="status_status" dataattribute="status"/>
    <textbox id="status_memo" dataattribute="memo"/>
    <buttongroup id="status_buttons">
      <pushbutton id="status_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="status_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="splittask" label="Split Work Order" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDWOTaskSplitBean">
    <textbox id="splittask_wonum" dataattribute="wonum" inputmode="readonly"/>
    <textbox id="splittask_estdur" dataattribute="estdur"/>
    <table id="plans_plans_labor_labor_table_res" label="Planned Labor" relationship="SHOWPLANLABOR">
      <tablebody id="plans_plans_labor_labor_table_res_tablebody">
        <tablecol id="plans_plans_labor_labor_table_res_craft" dataattribute="craft"/>
        <tablecol id="plans_plans_labor_labor_table_res_laborhrs" dataattribute="laborhrs"/>
      </tablebody>
    </table>
    <table id="plans_plans_tools_tool_table_res" label="Planned Tools" relationship="SHOWPLANTOOL">
      <tablebody id="plans_plans_tools_tool_table_res_tablebody">
        <tablecol id="plans_plans_tools_tool_table_res_itemnum" dataattribute="itemnum"/>
        <tablecol id="plans_plans_tools_tool_table_res_toolhrs" dataattribute="toolhrs"/>
      </tablebody>
    </table>
    <buttongroup id="splittask_buttons">
      <pushbutton id="splittask_hours" label="Hours from Duration" mxevent="updateAllHours"/>
      <pushbutton id="splittask_ok" label="OK" mxevent="dialogok"/>
    </buttongroup>
  </dialog>
  <dialog id="owner" label="Select Owner" mboname="SKDOWNERSEARCH" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDPersonSearchBean">
    <textbox id="owner_persongroup" dataattribute="persongroup"/>
    <textbox id="owner_filterdate" dataattribute="filterdate"/>
    <table id="owner_people" label="People" mboname="PERSONGROUPVIEW" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDOwnerBean">
      <tablebody id="owner_people_tablebody">
        <tablecol id="owner_people_personid" dataattribute="personid"/>
        <tablecol id="owner_people_displayname" dataattribute="displayname"/>
      </tablebody>
    </table>
    <buttongroup id="owner_buttons">
      <pushbutton id="owner_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="asgnewprnt" label="Assign New Parent" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDSelectedWorkBean">
    <table id="asgnewprnt_wos" label="Work Orders" datasrc="asgnewprnt">
      <tablebody id="asgnewprnt_wos_tablebody">
        <tablecol id="asgnewprnt_wos_wonum" dataattribute="wonum"/>
        <tablecol id="asgnewprnt_wos_description" dataattribute="description"/>
        <tablecol id="asgnewprnt_wos_parent" dataattribute="parent"/>
      </tablebody>
    </table>
    <textbox id="asgnewprnt_parent" dataattribute="parent" label="New Parent"/>
    <buttongroup id="asgnewprnt_buttons">
      <pushbutton id="asgnewprnt_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="asgnewprnt_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="newwrkpkg" label="New Work Package" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDNewWorkPkgBean">
    <textbox id="newwrkpkg_wonum" dataattribute="wonum" label="Work Package"/>
    <textbox id="newwrkpkg_description" dataattribute="description"/>
    <buttongroup id="newwrkpkg_buttons">
      <pushbutton id="newwrkpkg_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="newwrkpkg_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="modifywo" label="Modify Work Orders" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDSelectedWorkBean">
    <table id="modifywo_wos" label="Work Orders" datasrc="modifywo">
      <tablebody id="modifywo_wos_tablebody">
        <tablecol id="modifywo_wos_wonum" dataattribute="wonum"/>
        <tablecol id="modifywo_wos_description" dataattribute="description"/>
        <tablecol id="modifywo_wos_schedstart" dataattribute="schedstart"/>
        <tablecol id="modifywo_wos_schedfinish" dataattribute="schedfinish"/>
        <tablecol id="modifywo_wos_wopriority" dataattribute="wopriority"/>
      </tablebody>
    </table>
    <textbox id="modifywo_schedstart" dataattribute="schedstart"/>
    <textbox id="modifywo_schedfinish" dataattribute="schedfinish"/>
    <textbox id="modifywo_wopriority" dataattribute="wopriority"/>
    <buttongroup id="modifywo_buttons">
      <pushbutton id="modifywo_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="modifywo_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="reschdassn" label="Reschedule or Unassign" mboname="RESCHEDASSIGN" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDReschedAssignBean">
    <textbox id="reschdassn_resched" dataattribute="resched" label="Reschedule (Y) or Unassign (N)"/>
    <textbox id="reschdassn_rescheddate" dataattribute="rescheddate" label="Reschedule To"/>
    <buttongroup id="reschdassn_buttons">
      <pushbutton id="reschdassn_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="reschdassn_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="assign" label="Assign Labor" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDSelectedWorkBean">
    <table id="assign_wos" label="Work Orders" datasrc="assign">
      <tablebody id="assign_wos_tablebody">
        <tablecol id="assign_wos_wonum" dataattribute="wonum"/>
        <tablecol id="assign_wos_description" dataattribute="description"/>
      </tablebody>
    </table>
    <table id="assign_assignments" label="Assignments" relationship="ASSIGNMENT">
      <tablebody id="assign_assignments_tablebody">
        <tablecol id="assign_assignments_craft" dataattribute="craft"/>
        <tablecol id="assign_assignments_laborcode" dataattribute="laborcode"/>
        <tablecol id="assign_assignments_scheduledate" dataattribute="scheduledate"/>
        <tablecol id="assign_assignments_laborhrs" dataattribute="laborhrs"/>
        <tablecol id="assign_assignments_status" dataattribute="status"/>
      </tablebody>
    </table>
    <pushbutton id="assign_newrow" label="New Row" mxevent="addrow" targetid="assign_assignments"/>
    <textbox id="assign_craft" dataattribute="craft" datasrc="assign_assignments"/>
    <textbox id="assign_laborcode" dataattribute="laborcode" datasrc="assign_assignments"/>
    <textbox id="assign_scheduledate" dataattribute="scheduledate" datasrc="assign_assignments"/>
    <textbox id="assign_laborhrs" dataattribute="laborhrs" datasrc="assign_assignments"/>
    <buttongroup id="assign_buttons">
      <pushbutton id="assign_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="assign_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="itemavail" label="Item Availability" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDSelectedWorkBean">
    <table id="itemavail_wos" label="Work Orders" datasrc="itemavail">
      <tablebody id="itemavail_wos_tablebody">
        <tablecol id="itemavail_wos_wonum" dataattribute="wonum"/>
        <tablecol id="itemavail_wos_description" dataattribute="description"/>
      </tablebody>
    </table>
    <table id="itemavail_materials" label="Planned Materials" relationship="WPMATERIAL">
      <tablebody id="itemavail_materials_tablebody">
        <tablecol id="itemavail_materials_itemnum" dataattribute="itemnum"/>
        <tablecol id="itemavail_materials_location" dataattribute="location"/>
        <tablecol id="itemavail_materials_itemqty" dataattribute="itemqty"/>
        <tablecol id="itemavail_materials_avblbalance" dataattribute="inventory.avblbalance" label="Available"/>
      </tablebody>
    </table>
    <buttongroup id="itemavail_buttons">
      <pushbutton id="itemavail_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="createjp" label="Create Job Plan" mboname="WOCREATEJP" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDCreateJPBean">
    <textbox id="createjp_jpnum" dataattribute="jpnum"/>
    <textbox id="createjp_description" dataattribute="description"/>
    <buttongroup id="createjp_buttons">
      <pushbutton id="createjp_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="createjp_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="createcomm" label="Create Communication" mboname="CREATECOMM" beanclass="psdi.webclient.beans.common.CreateCommBean">
    <textbox id="createcomm_sendto" dataattribute="sendto" label="To"/>
    <textbox id="createcomm_subject" dataattribute="subject" label="Subject"/>
    <textbox id="createcomm_message" dataattribute="message" label="Message"/>
    <buttongroup id="createcomm_buttons">
      <pushbutton id="createcomm_ok" label="Send" mxevent="dialogok"/>
      <pushbutton id="createcomm_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="publish" label="Publish" mboname="SKDSCENARIOINPUT" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDScenarioBean">
    <buttongroup id="publish_buttons">
      <pushbutton id="publish_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="publish_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="snapshot" label="Create Snapshot" mboname="SKDSCENARIOINPUT" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDScenarioBean">
    <textbox id="snapshot_scenarioname" dataattribute="scenarioname"/>
    <textbox id="snapshot_description" dataattribute="description"/>
    <textbox id="snapshot_reason" dataattribute="reason"/>
    <buttongroup id="snapshot_buttons">
      <pushbutton id="snapshot_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="snapshot_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="selectcomparescenarios" label="Compare Scenarios" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDSelectScenarioBeanTG">
      <table id="selectcomparescenarios_table" label="Scenarios of the Project" datasrc="selectcomparescenarios" selectmode="multiple">
        <tablebody id="selectcomparescenarios_table_tablebody">
          <tablecol id="selectcomparescenarios_table_description" dataattribute="description"/>
            <tablecol id="selectcomparescenarios_table_scenarioname" dataattribute="scenarioname"/>
          <tablecol id="selectcomparescenarios_table_dfltscenario" dataattribute="dfltscenario"/>
          <tablecol id="selectcomparescenarios_table_snapshot" dataattribute="snapshot"/>
        </tablebody>
      </table>
    <pushbutton id="selectcomparescenarios_compare" label="Compare" mxevent="skdcomparescenario"/>
    <buttongroup id="selectcomparescenarios_buttons">
      <pushbutton id="selectcomparescenarios_cancel" label="Close" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="manresults" label="Scenarios and Snapshots" relationship="SCENARIOPROJECTS" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDScenarioBean">
      <table id="manresults_table" label="Scenarios and Snapshots" datasrc="manresults">
        <tablebody id="manresults_table_tablebody">
          <tablecol id="manresults_table_description" dataattribute="description"/>
            <tablecol id="manresults_table_scenarioname" dataattribute="scenarioname"/>
          <tablecol id="manresults_table_dfltscenario" dataattribute="dfltscenario"/>
          <tablecol id="manresults_table_snapshot" dataattribute="snapshot"/>
        </tablebody>
      </table>
    <buttongroup id="manresults_buttons">
      <pushbutton id="manresults_switch" label="Switch" mxevent="switchscenario"/>
      <pushbutton id="manresults_cancel" label="Close" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="calculatewocost" label="Weekly Work Order Cost" relationship="SKDCOST">
      <table id="calculatewocost_table" label="Weekly Cost" datasrc="calculatewocost">
        <tablebody id="calculatewocost_table_tablebody">
          <tablecol id="calculatewocost_table_startweekdate" dataattribute="startweekdate"/>
          <tablecol id="calculatewocost_table_totallabhrs" dataattribute="totallabhrs"/>
          <tablecol id="calculatewocost_table_totallabcost" dataattribute="totallabcost"/>
          <tablecol id="calculatewocost_table_totalmatcost" dataattribute="totalmatcost"/>
          <tablecol id="calculatewocost_table_totaltoolcost" dataattribute="totaltoolcost"/>
          <tablecol id="calculatewocost_table_totalservcost" dataattribute="totalservcost"/>
          <tablecol id="calculatewocost_table_totalcost" dataattribute="totalcost"/>
        </tablebody>
      </table>
    <buttongroup id="calculatewocost_buttons">
      <pushbutton id="calculatewocost_cancel" label="Close" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="calculatelaborhrs" label="Labor Hours" relationship="SKDLABORHRS">
      <table id="calculatelaborhrs_table" label="Labor Hours by Day, Week and Month" datasrc="calculatelaborhrs">
        <tablebody id="calculatelaborhrs_table_tablebody">
          <tablecol id="calculatelaborhrs_table_craft" dataattribute="craft"/>
          <tablecol id="calculatelaborhrs_table_timeperiod" dataattribute="timeperiod"/>
          <tablecol id="calculatelaborhrs_table_daily" dataattribute="daily"/>
          <tablecol id="calculatelaborhrs_table_availlaborhrs" dataattribute="availlaborhrs"/>
          <tablecol id="calculatelaborhrs_table_planwplaborhrs" dataattribute="planwplaborhrs"/>
        </tablebody>
      </table>
    <buttongroup id="calculatelaborhrs_buttons">
      <pushbutton id="calculatelaborhrs_cancel" label="Close" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="calculatepmfocost" label="PM Forecast Cost" relationship="SKDPMFOCOST">
      <table id="calculatepmfocost_table" label="PM Forecast Cost" datasrc="calculatepmfocost">
        <tablebody id="calculatepmfocost_table_tablebody">
          <tablecol id="calculatepmfocost_table_timeperiod" dataattribute="timeperiod"/>
          <tablecol id="calculatepmfocost_table_year" dataattribute="year"/>
          <tablecol id="calculatepmfocost_table_period" dataattribute="period"/>
          <tablecol id="calculatepmfocost_table_totallabhrs" dataattribute="totallabhrs"/>
          <tablecol id="calculatepmfocost_table_totalcost" dataattribute="totalcost"/>
        </tablebody>
      </table>
    <buttongroup id="calculatepmfocost_buttons">
      <pushbutton id="calculatepmfocost_cancel" label="Close" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="searchwork" label="Search Work">
    <textbox id="searchwork_skdactivityqbe" dataattribute="skdactivityqbe"/>
      <table id="searchwork_queries" label="Work Queries of the Project" relationship="SKDACTQUERY">
        <tablebody id="searchwork_queries_tablebody">
          <tablecol id="searchwork_queries_objectname" dataattribute="objectname"/>
          <tablecol id="searchwork_queries_whereclause" dataattribute="whereclause"/>
        </tablebody>
      </table>
    <pushbutton id="searchwork_newrow" label="New Query" mxevent="addrow" targetid="searchwork_queries"/>
    <textbox id="searchwork_objectname" dataattribute="objectname" datasrc="searchwork_queries"/>
    <textbox id="searchwork_whereclause" dataattribute="whereclause" datasrc="searchwork_queries"/>
    <buttongroup id="searchwork_buttons">
      <pushbutton id="searchwork_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="searchwork_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="list_wfinit" label="Start Workflow on the Selected Work Orders" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDListWorkflowBean">
    <table id="list_wfinit_wos" label="Work Orders" datasrc="list_wfinit">
      <tablebody id="list_wfinit_wos_tablebody">
        <tablecol id="list_wfinit_wos_wonum" dataattribute="wonum"/>
        <tablecol id="list_wfinit_wos_description" dataattribute="description"/>
      </tablebody>
    </table>
    <buttongroup id="list_wfinit_buttons">
      <pushbutton id="list_wfinit_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="list_wfinit_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="commitinprogress" label="Commit in the Background" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDAsyncJobBean" relationship="SKDASYNCOBJ">
    <statictext id="commitinprogress_text" label="The commit runs as a background job; check it to see the project when it ends."/>
    <table id="commitinprogress_jobs" label="Jobs of the Project" datasrc="commitinprogress">
      <tablebody id="commitinprogress_jobs_tablebody">
        <tablecol id="commitinprogress_jobs_jobname" dataattribute="jobname"/>
        <tablecol id="commitinprogress_jobs_status" dataattribute="status"/>
        <tablecol id="commitinprogress_jobs_message" dataattribute="message"/>
      </tablebody>
    </table>
    <buttongroup id="commitinprogress_buttons">
      <pushbutton id="commitinprogress_check" label="Check the Job" mxevent="checkjob"/>
      <pushbutton id="commitinprogress_cancel" label="Close" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="commitstillinprogress" label="Commit in Progress" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDAsyncJobBean" relationship="SKDASYNCOBJ">
    <statictext id="commitstillinprogress_text" label="A commit of this project is still running; the project can be changed when it ends."/>
    <buttongroup id="commitstillinprogress_buttons">
      <pushbutton id="commitstillinprogress_check" label="Check the Job" mxevent="checkjob"/>
      <pushbutton id="commitstillinprogress_cancel" label="Close" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="commitopfailed" label="The Commit Failed" relationship="SKDASYNCOBJ">
    <statictext id="commitopfailed_text" label="The background commit of the project failed; its work records keep what they had."/>
    <table id="commitopfailed_jobs" label="Jobs of the Project" datasrc="commitopfailed">
      <tablebody id="commitopfailed_jobs_tablebody">
        <tablecol id="commitopfailed_jobs_jobname" dataattribute="jobname"/>
        <tablecol id="commitopfailed_jobs_status" dataattribute="status"/>
        <tablecol id="commitopfailed_jobs_message" dataattribute="message"/>
      </tablebody>
    </table>
    <buttongroup id="commitopfailed_buttons">
      <pushbutton id="commitopfailed_ok" label="OK" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="rollprj" label="Roll the Project">
    <textbox id="rollprj_rolling" dataattribute="rolling"/>
    <buttongroup id="rollprj_buttons">
      <pushbutton id="rollprj_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="rollprj_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');

-- a project whose commit runs in the background is marked until the job ends (SKDProjectAppBean.isCommitInProgress)
alter table skdproject add column if not exists commitinprg smallint default 0;

-- a project's weekly work order cost (SKDProjectAppBean.calculatewocost, SKDCostSet)
create sequence skdcostseq;
create table skdcost (skdcostid bigint default next value for skdcostseq primary key, skdprojectid bigint, year integer,
  period integer, startweekdate timestamp, totallabhrs float default 0, totallabcost float default 0, totalmatcost float default 0,
  totaltoolcost float default 0, totalservcost float default 0, totalcost float default 0);
insert into maxobject (objectname, entityname, classname, description) values ('SKDCOST', 'SKDCOST', 'com.ibm.tivoli.maximo.skd.app.SKDCostSet', 'Scheduler project cost by week');
insert into maxrelationship (name, parent, child, whereclause) values ('SKDCOST', 'SKDPROJECT', 'SKDCOST', 'skdprojectid = :skdprojectid');

-- the owner dialog (SKDPersonSearchBean, SKDOwnerBean): the person group and date searched (a
-- search of no table), and the people of the person groups (PERSONGROUPVIEW, a view of the teams);
-- the option it needs on the work orders' app (granted with the app's options in 91-WO.sql)
insert into sigoption (app, optionname, description, sigoptionid) values ('WOTRACK', 'OWNER', 'Select Owner', sigoptionseq.nextval);
insert into maxobject (objectname, entityname, classname, persistent, description) values
  ('SKDOWNERSEARCH', null, 'psdi.mbo.NonPersistentMboSet', 0, 'Owner search of the scheduler');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values
  ('SKDOWNERSEARCH', 'PERSONGROUP', 'UPPER', 8, 0), ('SKDOWNERSEARCH', 'FILTERDATE', 'DATETIME', 0, 0),
  ('SKDOWNERSEARCH', 'ORGID', 'UPPER', 8, 0), ('SKDOWNERSEARCH', 'SITEID', 'UPPER', 8, 0);
create view persongroupview as select t.persongroupteamid persongroupviewid, t.persongroup, p.personid, p.displayname, p.status
  from persongroupteam t join person p on p.personid = t.respparty;
insert into maxview (viewname, viewselect, viewfrom, viewwhere) values ('PERSONGROUPVIEW',
  't.persongroupteamid persongroupviewid, t.persongroup, p.personid, p.displayname, p.status', 'persongroupteam t, person p', 'p.personid = t.respparty');
insert into maxobject (objectname, entityname, classname, isview, description) values
  ('PERSONGROUPVIEW', 'PERSONGROUPVIEW', 'psdi.app.person.PersonGroupViewSet', 1, 'People of the person groups');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('PERSONGROUPVIEW', 'STATUS', 'UPPER', 20, 'PERSONSTATUS');

-- Split Work Order (dialog splittask, SKDWOTaskSplitBean): the plan sets of a work order and its
-- tasks (SHOWPLANLABOR, SHOWPLANTOOL, SHOWPLANMATERIAL: set classes made with their owner work order),
-- its own planned services, and the work order of a successor's activity (WORKORDER)
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values
  ('SHOWPLANLABOR', null, 'psdi.app.workorder.virtual.ShowPlanLaborSet', 0, 'SITE', 'Planned labor of a work order and its tasks'),
  ('SHOWPLANTOOL', null, 'psdi.app.workorder.virtual.ShowPlanToolSet', 0, 'SITE', 'Planned tools of a work order and its tasks'),
  ('SHOWPLANMATERIAL', null, 'psdi.app.workorder.virtual.ShowPlanMaterialSet', 0, 'SITE', 'Planned materials of a work order and its tasks');
insert into maxrelationship (name, parent, child, whereclause) values
  ('SHOWPLANLABOR', 'WORKORDER', 'SHOWPLANLABOR', ''), ('SHOWPLANTOOL', 'WORKORDER', 'SHOWPLANTOOL', ''),
  ('SHOWPLANMATERIAL', 'WORKORDER', 'SHOWPLANMATERIAL', ''),
  ('SHOWPLANSERVICE', 'WORKORDER', 'WPSERVICE', 'wonum = :wonum and siteid = :siteid'),
  ('WORKORDER', 'SKDACTIVITY', 'WORKORDER', 'workorderid = :objectid');
insert into maxmessages (msggroup, msgkey, value) values ('scheduler', 'refreshproject', 'The project was refreshed.');

-- Create Job Plan of a project's work order (SKDCreateJPBean, WOService.createJPFromWO): with no
-- number typed the service takes the job plan's autokey (generateAutoKey on JPNUM)
merge into maxattribute (objectname, attributename, maxtype, length, autokeyname) key (objectname, attributename) values ('JOBPLAN', 'JPNUM', 'UPPER', 10, 'JPNUM');
insert into autokey (autokeyname, prefix, seed, autokeyid) values ('JPNUM', null, 1001, 35001);
