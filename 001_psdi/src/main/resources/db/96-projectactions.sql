-- Scheduler beans: the actions of the scheduler project apps placed where their
-- beans' code implies, with the objects, relationships, dialogs and messages they read.

-- the work orders of a project (its activities' records): the list its work order actions select from
insert into maxrelationship (name, parent, child, whereclause) values ('WORKORDER', 'SKDPROJECT', 'WORKORDER',
  'workorderid in (select objectid from skdactivity where skdprojectid = :skdprojectid and objectname = ''WORKORDER'')');

-- the project's actions: its Select Action menu (MAXMENU APPMENU, the key is the bean's method),
-- each a signature option of the app granted to the administrators
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  select 'APPMENU', 'SKDPROJECT', t.pos, 0, 'OPTION', t.opt, t.text, 1, maxmenuseq.nextval from (values
    (10, 'REFRESHALL', 'Refresh Data and Discard Uncommitted Changes'), (20, 'COMMIT', 'Commit Schedule'),
    (30, 'COMMITCONSTRAINTS', 'Commit Schedule and Constraints'), (40, 'PUBLISH', 'Publish'), (50, 'SNAPSHOT', 'Create Snapshot'),
    (60, 'DUPESCHEDL', 'Duplicate Schedule'), (70, 'COPYSCHEDU', 'Copy Schedule'), (80, 'SWSCEN', 'Switch Scenario'),
    (90, 'MOVETODFLT', 'Go to the Default Scenario'), (100, 'COMPARE', 'Compare Scenarios'), (110, 'CREATESLR', 'Create Routes'),
    (120, 'startcompliance', 'Start Schedule Compliance'), (130, 'endcompliance', 'End Schedule Compliance'),
    (140, 'calculatewocost', 'Calculate Weekly Work Order Cost'), (150, 'calculatelaborhrs', 'Calculate Labor Hours'),
    (160, 'calculatepmfocost', 'Calculate PM Forecast Cost'), (170, 'ROLLPRJ', 'Roll the Project'),
    (180, 'RESLPARAM', 'Resource Leveling Parameters'), (190, 'CAPPPARAM', 'Capacity Planning Parameters'),
    (200, 'LABORPARAM', 'Labor Parameters'), (210, 'SPATLPARAM', 'Spatial Parameters'), (220, 'RUNOPTMZ', 'Run Optimization'),
    (230, 'ODMERUNMON', 'Optimization Run Monitor'), (240, 'CONFOPTSRV', 'Configure the Optimization Service'),
    (250, 'ODMEVIEW', 'Optimization Results'), (260, 'ODMESCHD', 'Schedule Optimization'), (270, 'SCENARIOR', 'Optimization Scenario Results'),
    (280, 'SCENARIOC', 'Create Optimization Scenario'), (290, 'SCENARIOS', 'Optimization Scenarios'),
    (300, 'checkmofapikey', 'Check the Optimization Service Key')) t(pos, opt, text);
insert into sigoption (app, optionname, description, sigoptionid)
  select 'SKDPROJECT', upper(m.keyvalue), m.headerdescription, sigoptionseq.nextval from maxmenu m where m.moduleapp = 'SKDPROJECT' and m.menutype = 'APPMENU';
insert into applicationauth (groupname, app, optionname)
  select 'MAXADMIN', 'SKDPROJECT', upper(m.keyvalue) from maxmenu m where m.moduleapp = 'SKDPROJECT' and m.menutype = 'APPMENU';

-- the work order options the project's work order actions check on the work orders' apps
-- (SKDProjectAppBean.checkActionAccess), granted to the administrators
insert into sigoption (app, optionname, description, sigoptionid)
  select 'WOTRACK', t.opt, t.text, sigoptionseq.nextval from (values ('ASGNEWPRNT', 'Assign New Parent'), ('ASSIGN', 'Assign Labor'),
    ('ITEMAVAIL', 'Item Availability'), ('CREATEJP', 'Create Job Plan'), ('CREATECOMM', 'Create Communication'),
    ('INIT', 'Start Workflow'), ('CREATEWO', 'Create Follow-up Work Order'), ('CREATECHG', 'Create Change'), ('CREATEREL', 'Create Release'),
    ('CREATESREQ', 'Create Service Request'), ('CREATEINCT', 'Create Incident'), ('CREATEPROB', 'Create Problem'),
    ('MODIFYWO', 'Modify Work Orders'), ('RESCHDASSN', 'Reschedule or Unassign')) t(opt, text)
  where not exists (select 1 from sigoption s where s.app = 'WOTRACK' and s.optionname = t.opt);
insert into applicationauth (groupname, app, optionname)
  select 'MAXADMIN', app, optionname from sigoption s where app = 'WOTRACK'
  and not exists (select 1 from applicationauth a where a.groupname = 'MAXADMIN' and a.app = s.app and a.optionname = s.optionname);

-- Create Job Plan (dialog createjp, SKDCreateJPBean): the number and description of the new job plan
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values
  ('WOCREATEJP', null, 'psdi.mbo.NonPersistentMboSet', 0, 'SYSTEM', 'Job plan made from a work order');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, title) values
  ('WOCREATEJP', 'JPNUM', 'UPPER', 10, 0, 'Job Plan'), ('WOCREATEJP', 'DESCRIPTION', 'ALN', 100, 0, 'Description');

-- the messages the scheduler beans raise; OPTIONS where a bean tests the answer (8 Yes, 16 No, 4 Cancel)
insert into maxmessages (msggroup, msgkey, value, options) values
  ('scheduler', 'commitcontinue', 'Commit the changes of the schedule to the work records?', 24),
  ('scheduler', 'commitproject', 'The schedule was committed to the work records.', null),
  ('scheduler', 'RefreshData', 'Keep the uncommitted changes of the schedule? No refreshes the data and discards them.', 28),
  ('scheduler', 'deletescenarios', 'The project is a default scenario with other scenarios, which are deleted with it. Delete it?', 24),
  ('scheduler', 'lostchanges', 'The project has unsaved changes. Save them first?', 28),
  ('scheduler', 'saveyesnocontinue', 'Save the changes of the project and of its schedule?', 28),
  ('scheduler', 'taskupdate', 'Commit the schedule of the selected work orders to their records?', 24),
  ('scheduler', 'assignupdate', 'Commit the assignments of the selected work orders to their records?', 24),
  ('scheduler', 'nowoselected', 'Select a work order that is not a task.', null),
  ('scheduler', 'notasksselected', 'Select a task.', null),
  ('scheduler', 'sameWOClass', 'The selected records are of different classes; select records of one class.', null),
  ('scheduler', 'noscenarios', 'The project has no scenario to switch to.', null),
  ('scheduler', 'noenddate', 'Enter the end date of the project.', null),
  ('scheduler', 'shiftrequired', 'Enter the shift of the project.', null),
  ('scheduler', 'slrapplysuccess', 'The route of the project was made: {0} stops.', null),
  ('scheduler', 'validateproject', 'The project''s data was validated.', null),
  ('scheduler', 'scheduler_scenariotemplate', 'Open a project first.', null),
  ('scheduler', 'scheduler_gslpcannotrunoptmz', 'Optimization of a large schedule needs its alternate availability.', null),
  ('scheduler', 'LaborAssignedToCrew', 'The labor cannot take the assignment: it has no hours that day or works in a crew.', null),
  ('scheduler', 'compare_scenarios_invalid_selection', 'Select two scenarios to compare.', null),
  ('scheduler', 'compare_scenarios_scenario_noactivity', 'A selected scenario has no activities.', null),
  ('skdworkflow', 'ProcessesAlreadyStarted', 'Every workflow process of the record is already started.', null),
  ('slroute', 'startdate_required', 'Enter the start date of the project.', null),
  ('slroute', 'replaceroutes', 'The route {0} is there already. Replace its stops?', 28),
  ('slroute', 'daterangelongop', 'The project spans two weeks or more: making its route takes a while. Go on?', 6),
  ('calendar', 'startEndDateNotNull', 'Enter both the start and the end date.', null);

-- New Work Package (dialog newwrkpkg, SKDNewWorkPkgBean): the new parent takes the lead and a repair
-- location flag of the work order the action was chosen on; its repair location assignments are saved with it
alter table workorder add column if not exists lead varchar2(30);
alter table workorder add column if not exists repairlocflag smallint default 0;
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue, title) values
  ('WORKORDER', 'REPAIRLOCFLAG', 'YORN', 1, '0', 'Repair Location'), ('WORKORDER', 'LEAD', 'UPPER', 30, null, 'Lead');
insert into maxrelationship (name, parent, child, whereclause) values ('ASSIGNREPLOC', 'WORKORDER', 'ASSIGNMENT', 'wonum = :wonum and siteid = :siteid');

-- what the project app's actions read and write on a project: its scenario type (the optimization
-- parameters), the project it was duplicated from, the group assignment dates (routes), the end
-- of schedule compliance last recorded, the shift of assignment projects, a validation in progress;
-- a new project is its own default scenario (the list shows those); and, not stored, the duplicate and compare marks, the two scenarios compared, the work filter
alter table skdproject add column if not exists type varchar2(20);
alter table skdproject add column if not exists origschedule bigint;
alter table skdproject add column if not exists startdate timestamp;
alter table skdproject add column if not exists enddate timestamp;
alter table skdproject add column if not exists skdcomplaststart timestamp;
alter table skdproject add column if not exists shiftnum varchar2(8);
alter table skdproject add column if not exists validationinprg smallint default 0;
alter table skdproject add column if not exists autorefreshgview smallint default 0;
insert into maxattribute (objectname, attributename, maxtype, length, persistent, defaultvalue, title) values
  ('SKDPROJECT', 'DUPESCHEDULE', 'YORN', 1, 0, '0', 'Duplicated'), ('SKDPROJECT', 'COMPARE', 'YORN', 1, 0, '0', 'Compared'),
  ('SKDPROJECT', 'SKDID1', 'ALN', 20, 0, null, 'First Scenario'), ('SKDPROJECT', 'SKDID2', 'ALN', 20, 0, null, 'Second Scenario'),
  ('SKDPROJECT', 'SKDACTIVITYQBE', 'ALN', 254, 0, null, 'Work Filter'),
  ('SKDPROJECT', 'AUTOREFRESHGVIEW', 'YORN', 1, 1, '0', 'Refresh on Opening'), ('SKDPROJECT', 'ROLLING', 'YORN', 1, 1, '0', 'Rolling Schedule'), ('SKDPROJECT', 'DFLTSCENARIO', 'YORN', 1, 1, '1', 'Default Scenario'),
  ('SKDPROJECT', 'HISTORYFLAG', 'YORN', 1, 1, '0', 'History'), ('SKDPROJECT', 'SNAPSHOT', 'YORN', 1, 1, '0', 'Snapshot'),
  ('SKDPROJECT', 'SKDCOMPSTART', 'DATETIME', 0, 1, null, 'Compliance Start'), ('SKDPROJECT', 'SKDCOMPEND', 'DATETIME', 0, 1, null, 'Compliance End');
-- a project has a name (a new one is saved when a person changes its tab)
insert into maxattribute (objectname, attributename, maxtype, length, required, title) values ('SKDPROJECT', 'NAME', 'UPPER', 20, 1, 'Project');
insert into maxrelationship (name, parent, child, whereclause) values
  ('SCENARIOPROJECTS', 'SKDPROJECT', 'SKDPROJECT', 'name = :name'),
  ('SKDPROJECT1', 'SKDPROJECT', 'SKDPROJECT', 'skdprojectid = :skdid1'),
  ('SKDCOSTCOMP1', 'SKDPROJECT', 'SKDCOST', 'skdprojectid = :skdid1'),
  ('SKDCOSTCOMP2', 'SKDPROJECT', 'SKDCOST', 'skdprojectid = :skdid2');

-- Publish and Create Snapshot (dialogs publish, snapshot, SKDScenarioBean): the snapshot's name
-- (required), description and reason
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values
  ('SKDSCENARIOINPUT', null, 'psdi.mbo.NonPersistentMboSet', 0, 'SYSTEM', 'Scenario or snapshot made of a project');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, required, title) values
  ('SKDSCENARIOINPUT', 'SCENARIONAME', 'ALN', 30, 0, 1, 'Snapshot'), ('SKDSCENARIOINPUT', 'DESCRIPTION', 'ALN', 100, 0, 0, 'Description'),
  ('SKDSCENARIOINPUT', 'REASON', 'ALN', 100, 0, 0, 'Reason');

-- Calculate Labor Hours (SKDProjectAppBean.calculatelaborhrs): a project's available and planned
-- labor hours of each craft by day (time period 15), week (13) and month (1-12)
create sequence skdlaborhrsseq;
create table skdlaborhrs (skdlaborhrsid bigint default next value for skdlaborhrsseq primary key, skdprojectid bigint,
  year varchar2(4), daily timestamp, startweekdate timestamp, timeperiod varchar2(10), craft varchar2(8),
  plandurlaborhrs float default 0, planwplaborhrs float default 0, availlaborhrs float default 0, contentuid varchar2(60));
insert into maxobject (objectname, entityname, classname, description) values ('SKDLABORHRS', 'SKDLABORHRS', 'com.ibm.tivoli.maximo.skd.app.SKDLaborHrsSet', 'Scheduler labor hours');
insert into maxattribute (objectname, attributename, maxtype, length, title) values ('SKDLABORHRS', 'TIMEPERIOD', 'ALN', 10, 'Period');
insert into maxrelationship (name, parent, child, whereclause) values ('SKDLABORHRS', 'SKDPROJECT', 'SKDLABORHRS', 'skdprojectid = :skdprojectid');
insert into synonymdomain (domainid, maxvalue, value, defaults, description, synonymdomainid) values
  ('TIMEPERIOD', '15', 'DAY', 1, 'DAY', synonymdomainseq.nextval);

-- Item Availability (dialog itemavail): a planned material's item in its storeroom, with its available balance
insert into maxrelationship (name, parent, child, whereclause) values ('INVENTORY', 'WPMATERIAL', 'INVENTORY',
  'itemnum = :itemnum and itemsetid = :itemsetid and location = :location and siteid = :siteid');

-- Search Work (dialog searchwork): a query added there selects the project's work (activities)
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue, title) values
  ('SKDQUERY', 'SKDOBJECTNAME', 'UPPER', 30, 'SKDACTIVITY', 'Scheduler Object'), ('SKDQUERY', 'OBJECTNAME', 'UPPER', 30, null, 'Object'),
  ('SKDQUERY', 'WHERECLAUSE', 'ALN', 4000, null, 'Where Clause');

-- a record a work order makes of itself (WO.createRelated: follow-up work order, change, release,
-- service request, incident, problem) is saved, as the work order's set tells
insert into maxmessages (msggroup, msgkey, value) values ('workorder', 'recordcreated', '{0} {1} was created from work order {2}.');

-- a planned material line with material issued to its work order is not deleted (WPMaterial.canDelete;
-- the split copy drops the materials it was given)
insert into maxrelationship (name, parent, child, whereclause) values ('MATUSETRANS', 'WPMATERIAL', 'MATUSETRANS',
  'refwo = :wonum and siteid = :siteid and itemnum = :itemnum and itemsetid = :itemsetid');

-- the queries of a project (SKDProject.duplicate copies them to a scenario made by Duplicate Schedule)
insert into maxrelationship (name, parent, child, whereclause) values ('SKDQUERY', 'SKDPROJECT', 'SKDQUERY', 'skdprojectid = :skdprojectid');

-- ---- the scheduler data manager app SKDDM (SKDProjectDMAppBean): a project's calendar, queries,
-- work orders, task relations, crafts and assignments, each tab validated (SKDDATAVALOPTION,
-- SKDDataValOption) into SKDDATAVALRESULT and its list narrowed to the records of a message (VALMSG)
create sequence skddatavaloptionseq;
create table skddatavaloption (skddatavaloptionid bigint default next value for skddatavaloptionseq primary key, skdprojectid bigint,
  showerrorsonly smallint default 0);
create sequence skddatavalresultseq;
create table skddatavalresult (skddatavalresultid bigint default next value for skddatavalresultseq primary key, skdprojectid bigint,
  objectname varchar2(30), objectid bigint, valmsg varchar2(30), valdata varchar2(4000));
insert into maxobject (objectname, entityname, classname, description) values
  ('SKDDATAVALOPTION', 'SKDDATAVALOPTION', 'com.ibm.tivoli.maximo.skd.app.SKDDataValOptionSet', 'Scheduler project validation options'),
  ('SKDDATAVALRESULT', 'SKDDATAVALRESULT', null, 'Scheduler project validation results');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, defaultvalue, domainid, title) values
  ('SKDDATAVALOPTION', 'SHOWERRORSONLY', 'YORN', 1, 1, '0', null, 'Errors Only'),
  ('SKDDATAVALRESULT', 'VALMSG', 'UPPER', 30, 1, null, 'SKDVALMSG', 'Message'),
  ('SKDPROJECT', 'VALMSG', 'UPPER', 30, 0, null, 'SKDVALMSG', 'Show Records of Message'),
  ('SKDPROJECT', 'SELECTEDTAB', 'ALN', 30, 0, null, null, 'Tab'),
  ('SKDPROJECT', 'VALIDATIONINPRG', 'YORN', 1, 1, '0', null, 'Validation in Progress');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('SKDVALMSG', 'ALN', 'UPPER', 30);
insert into alndomain (domainid, value, description, alndomainid)
  select 'SKDVALMSG', v, d, alndomainseq.nextval from (values ('NOWORKPERIOD', 'The calendar has no work period in the project'),
  ('INVALIDQUERY', 'The query cannot run'), ('NODURATION', 'No duration'), ('NOSTART', 'No scheduled or target start'),
  ('CIRCULARDEPENDENCY', 'On a loop of relations'), ('NOLABOR', 'No active labor of the craft'),
  ('NORESOURCE', 'No labor, crew, craft or crew type')) t(v, d);
insert into maxrelationship (name, parent, child, whereclause) values
  ('SKDDATAVALOPTION', 'SKDPROJECT', 'SKDDATAVALOPTION', 'skdprojectid = :skdprojectid'),
  ('SKDPROJECTDATAVAL', 'SKDPROJECT', 'SKDDATAVALRESULT', 'skdprojectid = :skdprojectid and objectname = ''SKDPROJECT'''),
  ('PROJECTWORKPERIOD', 'SKDPROJECT', 'WORKPERIOD', 'calnum = :calnum and orgid = :orgid and workdate >= :startdateacm and workdate <= :enddateacm'),
  ('WOTASKRELATION', 'SKDPROJECT', 'WOTASKRELATION', 'wonum in (select wonum from workorder where workorderid in (select objectid from skdactivity where skdprojectid = :skdprojectid and objectname = ''WORKORDER''))'),
  ('ASSIGNMENT', 'SKDPROJECT', 'ASSIGNMENT', 'wonum in (select wonum from workorder where workorderid in (select objectid from skdactivity where skdprojectid = :skdprojectid and objectname = ''WORKORDER''))'),
  ('SKDPROJECTRESOURCE', 'SKDPROJECT', 'CRAFT', 'orgid = :orgid and craft in (select craft from assignment where wonum in (select wonum from workorder where workorderid in (select objectid from skdactivity where skdprojectid = :skdprojectid and objectname = ''WORKORDER'')))'),
  ('ACTIVECRAFTLABOR', 'CRAFT', 'LABORCRAFTRATE', 'craft = :craft and orgid = :orgid and laborcode in (select laborcode from labor where status = ''ACTIVE'' and orgid = :orgid)'),
  ('SKDDATAVALRESULT', 'WOTASKRELATION', 'SKDDATAVALRESULT', 'objectname = ''WOTASKRELATION'' and objectid = :wotaskrelationid');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('SKDDM', 'Scheduler Data Manager', 'SKDPROJECT', 'RUN', 23001);
insert into sigoption (app, optionname, description, sigoptionid) values ('SKDDM', 'READ', 'Access to the app', sigoptionseq.nextval),
  ('SKDDM', 'SAVE', 'Save', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'SKDDM';

insert into maxpresentation (app, maxpresentationid, presentation) values ('SKDDM', maxpresentationseq.nextval,
'<presentation id="skddm" mboname="SKDPROJECT" label="Scheduler Data Manager" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDProjectDMAppBean">
  <page id="mainrec">
    <tabgroup id="maintabs" changeevent="DMTabChanged">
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
          <textbox id="main_project_name" dataattribute="name" inputmode="readonly"/>
          <textbox id="main_project_description" dataattribute="description" inputmode="readonly"/>
          <textbox id="main_project_calnum" dataattribute="calnum"/>
          <textbox id="main_project_startdateacm" dataattribute="startdateacm"/>
          <textbox id="main_project_enddateacm" dataattribute="enddateacm"/>
        </section>
      </tab>
      <tab id="CALENDAR" label="Calendar">
        <pushbutton id="calendar_validate" label="Validate" mxevent="validateCalendar"/>
        <table id="wp_table" label="Work Periods of the Project" relationship="PROJECTWORKPERIOD">
          <tablebody id="wp_table_tablebody">
            <tablecol id="wp_table_workdate" dataattribute="workdate"/>
            <tablecol id="wp_table_shiftnum" dataattribute="shiftnum"/>
            <tablecol id="wp_table_starttime" dataattribute="starttime"/>
            <tablecol id="wp_table_endtime" dataattribute="endtime"/>
          </tablebody>
        </table>
        <table id="projectdataval_table" label="Results of the Project" relationship="SKDPROJECTDATAVAL">
          <tablebody id="projectdataval_table_tablebody">
            <tablecol id="projectdataval_table_valmsg" dataattribute="valmsg"/>
            <tablecol id="projectdataval_table_valdata" dataattribute="valdata"/>
          </tablebody>
        </table>
      </tab>
      <tab id="QUERY" label="Queries">
        <pushbutton id="query_validate" label="Validate" mxevent="validateQuery"/>
        <table id="skdquery_table" label="Queries" relationship="SKDQUERY">
          <tablebody id="skdquery_table_tablebody">
            <tablecol id="skdquery_table_skdobjectname" dataattribute="skdobjectname"/>
            <tablecol id="skdquery_table_objectname" dataattribute="objectname"/>
            <tablecol id="skdquery_table_whereclause" dataattribute="whereclause"/>
          </tablebody>
        </table>
      </tab>
      <tab id="WORKORDER" label="Work Orders">
        <pushbutton id="workorder_validate" label="Validate" mxevent="validateWork"/>
        <textbox id="workorder_valmsg" dataattribute="valmsg"/>
        <checkbox id="workorder_showerrorsonly" dataattribute="skddatavaloption.showerrorsonly" label="Errors Only"/>
        <table id="work_showlist" label="Work Orders" relationship="WORKORDER" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDWORecordsBean">
          <tablebody id="work_showlist_tablebody">
            <tablecol id="work_showlist_wonum" dataattribute="wonum"/>
            <tablecol id="work_showlist_description" dataattribute="description"/>
            <tablecol id="work_showlist_estdur" dataattribute="estdur"/>
            <tablecol id="work_showlist_schedstart" dataattribute="schedstart"/>
          </tablebody>
        </table>
      </tab>
      <tab id="WOTASKRELATION" label="Task Relations">
        <pushbutton id="wotaskrelation_validate" label="Validate" mxevent="validateConstraints"/>
        <textbox id="wotaskrelation_valmsg" dataattribute="valmsg"/>
        <checkbox id="wotaskrelation_showerrorsonly" dataattribute="skddatavaloption.showerrorsonly" label="Errors Only"/>
        <table id="constraint_showlist" label="Task Relations" relationship="WOTASKRELATION" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDWOTaskRelationRecordsBean">
          <tablebody id="constraint_showlist_tablebody">
            <tablecol id="constraint_showlist_wonum" dataattribute="wonum"/>
            <tablecol id="constraint_showlist_predwonum" dataattribute="predwonum"/>
            <tablecol id="constraint_showlist_reltype" dataattribute="reltype"/>
          </tablebody>
        </table>
        <pushbutton id="wotaskrelation_circular" label="Show the Loop of the Relation" mxevent="showcircular" targetid="constraint_showlist"/>
      </tab>
      <tab id="SKDPROJECTRESOURCE" label="Crafts">
        <pushbutton id="skdprojectresource_validate" label="Validate" mxevent="validateResource"/>
        <textbox id="skdprojectresource_valmsg" dataattribute="valmsg"/>
        <checkbox id="skdprojectresource_showerrorsonly" dataattribute="skddatavaloption.showerrorsonly" label="Errors Only"/>
        <table id="resource_showlist" label="Crafts" relationship="SKDPROJECTRESOURCE" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDProjectResourceRecordsBean">
          <tablebody id="resource_showlist_tablebody">
            <tablecol id="resource_showlist_craft" dataattribute="craft"/>
            <tablecol id="resource_showlist_description" dataattribute="description"/>
          </tablebody>
        </table>
      </tab>
      <tab id="ASSIGNMENT" label="Assignments">
        <pushbutton id="assignment_validate" label="Validate" mxevent="validateAssign"/>
        <textbox id="assignment_valmsg" dataattribute="valmsg"/>
        <checkbox id="assignment_showerrorsonly" dataattribute="skddatavaloption.showerrorsonly" label="Errors Only"/>
        <table id="assign_showlist" label="Assignments" relationship="ASSIGNMENT" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDAssignRecordsBean">
          <tablebody id="assign_showlist_tablebody">
            <tablecol id="assign_showlist_wonum" dataattribute="wonum"/>
            <tablecol id="assign_showlist_craft" dataattribute="craft"/>
            <tablecol id="assign_showlist_laborcode" dataattribute="laborcode"/>
            <tablecol id="assign_showlist_scheduledate" dataattribute="scheduledate"/>
          </tablebody>
        </table>
      </tab>
    </tabgroup>
  </page>
  <dialog id="validationinprogress" label="Validation in the Background" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDAsyncJobBean" relationship="SKDASYNCOBJ">
    <statictext id="validationinprogress_text" label="The validation runs as a background job; check it to see its results when it ends."/>
    <table id="validationinprogress_jobs" label="Jobs of the Project" datasrc="validationinprogress">
      <tablebody id="validationinprogress_jobs_tablebody">
        <tablecol id="validationinprogress_jobs_jobname" dataattribute="jobname"/>
        <tablecol id="validationinprogress_jobs_validationtab" dataattribute="validationtab"/>
        <tablecol id="validationinprogress_jobs_status" dataattribute="status"/>
        <tablecol id="validationinprogress_jobs_message" dataattribute="message"/>
      </tablebody>
    </table>
    <buttongroup id="validationinprogress_buttons">
      <pushbutton id="validationinprogress_check" label="Check the Job" mxevent="checkjob"/>
      <pushbutton id="validationinprogress_cancel" label="Close" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="validationstillinprogress" label="Validation in Progress" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDAsyncJobBean" relationship="SKDASYNCOBJ">
    <statictext id="validationstillinprogress_text" label="A validation of this project is still running; validate again when it ends."/>
    <buttongroup id="validationstillinprogress_buttons">
      <pushbutton id="validationstillinprogress_check" label="Check the Job" mxevent="checkjob"/>
      <pushbutton id="validationstillinprogress_cancel" label="Close" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="validationopfailed" label="The Validation Failed" relationship="SKDASYNCOBJ">
    <statictext id="validationopfailed_text" label="The background validation of the project failed."/>
    <table id="validationopfailed_jobs" label="Jobs of the Project" datasrc="validationopfailed">
      <tablebody id="validationopfailed_jobs_tablebody">
        <tablecol id="validationopfailed_jobs_jobname" dataattribute="jobname"/>
        <tablecol id="validationopfailed_jobs_validationtab" dataattribute="validationtab"/>
        <tablecol id="validationopfailed_jobs_status" dataattribute="status"/>
        <tablecol id="validationopfailed_jobs_message" dataattribute="message"/>
      </tablebody>
    </table>
    <buttongroup id="validationopfailed_buttons">
      <pushbutton id="validationopfailed_ok" label="OK" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="showcircular" label="Loop of the Relation" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDShowCircularDependenciesBean">
    <textbox id="showcircular_wonum" dataattribute="wonum" datasrc="constraint_showlist" inputmode="readonly"/>
    <textbox id="showcircular_predwonum" dataattribute="predwonum" datasrc="constraint_showlist" inputmode="readonly"/>
    <textbox id="showcircular_loop" dataattribute="skddatavalresult.valdata" datasrc="constraint_showlist" label="Work orders of the loop" inputmode="readonly"/>
    <buttongroup id="showcircular_buttons">
      <pushbutton id="showcircular_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="showcircular_cancel" label="Close" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');

-- ---- the alternate availability app SKDALTAV (SKDAlternateAvailAppBean), opened from a project
-- (SKDPROJECT's Alternate Availability): the project's crafts, crew types and tools by its shifts
-- (SKDPROJECTSHIFTS), each with the quantity available (SKDOVERRIDEAVAIL); the search area
-- (SKDAlternateAvailSearchDataBean) holds the project, the table the project's rows
alter table skdoverrideavail add column if not exists enabled smallint default 1;
insert into maxobject (objectname, entityname, description) values ('SKDPROJECTSHIFTS', 'SKDPROJECTSHIFTS', 'Shifts of scheduler projects');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, defaultvalue, title) values
  ('SKDOVERRIDEAVAIL', 'ENABLED', 'YORN', 1, 1, '1', 'Enabled'), ('SKDOVERRIDEAVAIL', 'QUANTITY', 'FLOAT', 8, 1, null, 'Quantity'),
  ('SKDOVERRIDEAVAIL', 'STARTDATE', 'DATETIME', 0, 1, null, 'From'), ('SKDOVERRIDEAVAIL', 'ENDDATE', 'DATETIME', 0, 1, null, 'To');
insert into maxrelationship (name, parent, child, whereclause) values
  ('SKDPROJECTSHIFTS', 'SKDPROJECT', 'SKDPROJECTSHIFTS', 'name = :name and orgid = :orgid'),
  ('SKDPROJECTSKDOVERRIDEAVAILS', 'SKDPROJECT', 'SKDOVERRIDEAVAIL', 'projectname = :name');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('SKDALTAV', 'Alternate Availability', 'SKDPROJECT', 'RUN', 23002);
insert into sigoption (app, optionname, description, sigoptionid) values ('SKDALTAV', 'READ', 'Access to the app', sigoptionseq.nextval),
  ('SKDALTAV', 'SAVE', 'Save', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'SKDALTAV';
insert into maxpresentation (app, maxpresentationid, presentation) values ('SKDALTAV', maxpresentationseq.nextval,
'<presentation id="skdaltav" mboname="SKDPROJECT" label="Alternate Availability" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDAlternateAvailAppBean">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Projects">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_name" dataattribute="name"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Alternate Availability">
        <section id="c9d3089e080745d7aa0078caecb20e18" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDAlternateAvailSearchDataBean">
          <textbox id="altavail_name" dataattribute="name" inputmode="readonly"/>
        </section>
        <pushbutton id="altavail_modify" label="Add the Project''s Resources" mxevent="modify"/>
        <pushbutton id="altavail_clear" label="Clear" mxevent="clear"/>
        <table id="3070e3fff91b46d29eb1d3bb31ecfb5e" label="Alternate Availability" mboname="SKDOVERRIDEAVAIL" beanclass="psdi.webclient.system.beans.ResultsBean">
          <tablebody id="altavail_table_tablebody">
            <tablecol id="altavail_table_craft" dataattribute="craft"/>
            <tablecol id="altavail_table_shiftnum" dataattribute="shiftnum"/>
            <tablecol id="altavail_table_amcrewtype" dataattribute="amcrewtype"/>
            <tablecol id="altavail_table_itemnum" dataattribute="itemnum"/>
            <tablecol id="altavail_table_quantity" dataattribute="quantity"/>
            <tablecol id="altavail_table_startdate" dataattribute="startdate"/>
            <tablecol id="altavail_table_enddate" dataattribute="enddate"/>
            <tablecol id="altavail_table_enabled" dataattribute="enabled"/>
          </tablebody>
        </table>
        <textbox id="altavail_row_quantity" dataattribute="quantity" datasrc="3070e3fff91b46d29eb1d3bb31ecfb5e"/>
        <textbox id="altavail_row_startdate" dataattribute="startdate" datasrc="3070e3fff91b46d29eb1d3bb31ecfb5e"/>
        <textbox id="altavail_row_enddate" dataattribute="enddate" datasrc="3070e3fff91b46d29eb1d3bb31ecfb5e"/>
      </tab>
    </tabgroup>
  </page>
</presentation>');

-- the toolbars of the data manager and the alternate availability apps (Save, as 99-TOOLBAR.sql gives others)
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, tabdisplay, visible, maxmenuid) values
  ('APPTOOL', 'SKDDM', 20, 0, 'OPTION', 'SAVE', 'Save', 'MAIN', 1, maxmenuseq.nextval),
  ('APPTOOL', 'SKDALTAV', 20, 0, 'OPTION', 'SAVE', 'Save', 'MAIN', 1, maxmenuseq.nextval);
-- the data manager's Select Action: Refresh (SKDProjectDMAppBean.REFRESH: the project saved, then its activities made
-- again from its queries)
insert into sigoption (app, optionname, description, sigoptionid) values ('SKDDM', 'REFRESH', 'Refresh', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) values ('MAXADMIN', 'SKDDM', 'REFRESH');
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid) values
  ('APPMENU', 'SKDDM', 10, 0, 'OPTION', 'REFRESH', 'Refresh', 1, maxmenuseq.nextval);
update maxpresentation set presentation = replace(presentation, '<page id="mainrec">', '<page id="mainrec">
    <pushbutton id="skddm_actions" label="Select Action" mxevent="showmenu" menutype="action"/>') where app = 'SKDDM';

-- ---- GWASSIGN (GWAProjectAppBean): the project's assignments, selected by their links, given to the
-- labor or crew chosen in its lists (ASSIGNLAB, CRWASSIGNA: the assignment dialogs of
-- SKDAssignAvailLabBean and SKDAssignAvailCrewBean), or followed to the Assignments app (applink)
insert into maxrelationship (name, parent, child, whereclause) values
  ('PROJECTLABOR', 'SKDPROJECT', 'LABOR', 'orgid = :orgid and status = ''ACTIVE'''),
  ('PROJECTCREW', 'SKDPROJECT', 'AMCREW', 'orgid = :orgid');
update maxpresentation set presentation = replace(presentation,
'<miniapp id="hoursview" beanclass="com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign.GWAResourceHoursView" label="Resources by day"/>
        </section>',
'<miniapp id="hoursview" beanclass="com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign.GWAResourceHoursView" label="Resources by day"/>
        </section>
        <table id="gwa_assignments" label="Assignments of the Project" relationship="ASSIGNMENT" selectmode="multiple">
          <tablebody id="gwa_assignments_tablebody">
            <tablecol id="gwa_assignments_wonum" dataattribute="wonum"/>
            <tablecol id="gwa_assignments_craft" dataattribute="craft"/>
            <tablecol id="gwa_assignments_laborcode" dataattribute="laborcode"/>
            <tablecol id="gwa_assignments_amcrew" dataattribute="amcrew"/>
            <tablecol id="gwa_assignments_scheduledate" dataattribute="scheduledate"/>
            <tablecol id="gwa_assignments_status" dataattribute="status"/>
          </tablebody>
        </table>
        <table id="gwa_labor" label="Labor" relationship="PROJECTLABOR">
          <tablebody id="gwa_labor_tablebody">
            <tablecol id="gwa_labor_laborcode" dataattribute="laborcode"/>
            <tablecol id="gwa_labor_personid" dataattribute="personid"/>
          </tablebody>
        </table>
        <table id="gwa_crews" label="Crews" relationship="PROJECTCREW">
          <tablebody id="gwa_crews_tablebody">
            <tablecol id="gwa_crews_amcrew" dataattribute="amcrew"/>
            <tablecol id="gwa_crews_amcrewtype" dataattribute="amcrewtype"/>
          </tablebody>
        </table>
        <buttongroup id="gwa_buttons">
          <pushbutton id="gwa_assignlab" label="Assign the Selected to the Labor" mxevent="ASSIGNLAB" selection="gwa_assignments" selectionformat="plain" uniqueid="gwa_labor" targetid="gworkassign" parameters="projectid=:skdprojectid"/>
          <pushbutton id="gwa_assigncrew" label="Assign the Selected to the Crew" mxevent="CRWASSIGNA" selection="gwa_assignments" selectionformat="plain" uniqueid="gwa_crews" targetid="gworkassign" parameters="projectid=:skdprojectid"/>
          <pushbutton id="gwa_applink" label="Go To Assignments" mxevent="applink" selection="gwa_assignments" targetid="gworkassign" parameters="linkedapp=ASSIGNMT"/>
        </buttongroup>') where app = 'GWASSIGN';
update maxpresentation set presentation = replace(presentation, '</presentation>',
'  <dialog id="assignlabdlg" label="Assign Labor" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDAssignAvailLabBean">
    <table id="assignlabdlg_assignments" label="Assignments" datasrc="assignlabdlg">
      <tablebody id="assignlabdlg_assignments_tablebody">
        <tablecol id="assignlabdlg_assignments_wonum" dataattribute="wonum"/>
        <tablecol id="assignlabdlg_assignments_laborcode" dataattribute="laborcode"/>
        <tablecol id="assignlabdlg_assignments_craft" dataattribute="craft"/>
        <tablecol id="assignlabdlg_assignments_scheduledate" dataattribute="scheduledate"/>
        <tablecol id="assignlabdlg_assignments_laborhrs" dataattribute="laborhrs"/>
        <tablecol id="assignlabdlg_assignments_status" dataattribute="status"/>
      </tablebody>
    </table>
    <buttongroup id="assignlabdlg_buttons">
      <pushbutton id="assignlabdlg_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="assignlabdlg_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="assignlabdlg-craftmismatch" label="Assign Labor of Another Craft" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDAssignAvailLabBean">
    <table id="assignlabdlg-craftmismatch_assignments" label="Assignments" datasrc="assignlabdlg-craftmismatch">
      <tablebody id="assignlabdlg-craftmismatch_assignments_tablebody">
        <tablecol id="assignlabdlg-craftmismatch_assignments_wonum" dataattribute="wonum"/>
        <tablecol id="assignlabdlg-craftmismatch_assignments_laborcode" dataattribute="laborcode"/>
        <tablecol id="assignlabdlg-craftmismatch_assignments_craft" dataattribute="craft"/>
        <tablecol id="assignlabdlg-craftmismatch_assignments_scheduledate" dataattribute="scheduledate"/>
        <tablecol id="assignlabdlg-craftmismatch_assignments_laborhrs" dataattribute="laborhrs"/>
        <tablecol id="assignlabdlg-craftmismatch_assignments_status" dataattribute="status"/>
      </tablebody>
    </table>
    <buttongroup id="assignlabdlg-craftmismatch_buttons">
      <pushbutton id="assignlabdlg-craftmismatch_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="assignlabdlg-craftmismatch_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="assigncrewdlg" label="Assign Crew" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDAssignAvailCrewBean">
    <table id="assigncrewdlg_assignments" label="Assignments" datasrc="assigncrewdlg">
      <tablebody id="assigncrewdlg_assignments_tablebody">
        <tablecol id="assigncrewdlg_assignments_wonum" dataattribute="wonum"/>
        <tablecol id="assigncrewdlg_assignments_amcrew" dataattribute="amcrew"/>
        <tablecol id="assigncrewdlg_assignments_scheduledate" dataattribute="scheduledate"/>
        <tablecol id="assigncrewdlg_assignments_laborhrs" dataattribute="laborhrs"/>
        <tablecol id="assigncrewdlg_assignments_status" dataattribute="status"/>
      </tablebody>
    </table>
    <buttongroup id="assigncrewdlg_buttons">
      <pushbutton id="assigncrewdlg_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="assigncrewdlg_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="assigncrewdlg-craftmismatch" label="Assign a Crew of Another Craft" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDAssignAvailCrewBean">
    <table id="assigncrewdlg-craftmismatch_assignments" label="Assignments" datasrc="assigncrewdlg-craftmismatch">
      <tablebody id="assigncrewdlg-craftmismatch_assignments_tablebody">
        <tablecol id="assigncrewdlg-craftmismatch_assignments_wonum" dataattribute="wonum"/>
        <tablecol id="assigncrewdlg-craftmismatch_assignments_amcrew" dataattribute="amcrew"/>
        <tablecol id="assigncrewdlg-craftmismatch_assignments_scheduledate" dataattribute="scheduledate"/>
        <tablecol id="assigncrewdlg-craftmismatch_assignments_laborhrs" dataattribute="laborhrs"/>
        <tablecol id="assigncrewdlg-craftmismatch_assignments_status" dataattribute="status"/>
      </tablebody>
    </table>
    <buttongroup id="assigncrewdlg-craftmismatch_buttons">
      <pushbutton id="assigncrewdlg-craftmismatch_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="assigncrewdlg-craftmismatch_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>') where app = 'GWASSIGN';
-- work orders and their assignments as the work assignment actions read them (WMAssignmentSet)
update maxobject set classname = 'psdi.app.workorder.WMAssignmentSet' where objectname = 'WMASSIGNMENT' and classname is null;
insert into maxrelationship (name, parent, child, whereclause) values ('WORKORDER', 'WMASSIGNMENT', 'WORKORDER', 'workorderid = :workorderid');
-- a person's change of the work assignment apps' tab saves the project first, the project opened refreshes it
-- when Refresh on Opening is ticked (GWAProjectAppBean.solutionsTabChanged)
update maxpresentation set presentation = replace(presentation, '<tabgroup id="maintabs">', '<tabgroup id="maintabs" changeevent="solutionsTabChanged">')
  where app in ('GWASSIGN', 'GRESOURCE');

-- A project's background jobs (SKDASYNCOBJ, SKDAsyncObjSet): a commit of more activities than
-- skd.commit.asyncthreshold (SKDCOMMITJOB) or a data manager validation of more records than
-- mxe.skd.validationcount (SKDVALIDATIONJOB) runs apart from the request; the dialogs
-- commitinprogress / validationinprogress (SKDAsyncJobBean) check how it ended
create sequence skdasyncobjseq;
create table skdasyncobj (skdasyncobjid bigint default next value for skdasyncobjseq primary key, skdprojectid bigint,
  jobname varchar2(30), description varchar2(100), validationtab varchar2(30), status varchar2(10), message varchar2(1000));
insert into maxobject (objectname, entityname, classname, description) values
  ('SKDASYNCOBJ', 'SKDASYNCOBJ', 'com.ibm.tivoli.maximo.skd.app.SKDAsyncObjSet', 'Background jobs of scheduler projects');
insert into maxattribute (objectname, attributename, maxtype, length, title) values
  ('SKDASYNCOBJ', 'JOBNAME', 'UPPER', 30, 'Job'), ('SKDASYNCOBJ', 'VALIDATIONTAB', 'UPPER', 30, 'Tab'),
  ('SKDASYNCOBJ', 'STATUS', 'UPPER', 10, 'Status'), ('SKDASYNCOBJ', 'MESSAGE', 'ALN', 1000, 'Message');
insert into maxrelationship (name, parent, child, whereclause) values ('SKDASYNCOBJ', 'SKDPROJECT', 'SKDASYNCOBJ', 'skdprojectid = :skdprojectid');
insert into maxmessages (msggroup, msgkey, value) values ('scheduler', 'jobrunning', 'The background job of the project is still running.');
