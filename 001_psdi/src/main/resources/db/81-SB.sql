-- Part SB: the scheduler project app (SKDProjectAppBean) and its dialogs.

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
    <tabgroup id="maintabs">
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
        </section>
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
-- tasks (SHOWPLANLABOR, SHOWPLANTOOL: set classes made with their owner work order), and its own
-- planned materials and services (WPMaterialSet is no MboSetListenable, which ShowPlanMaterialSet needs)
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values
  ('SHOWPLANLABOR', null, 'psdi.app.workorder.virtual.ShowPlanLaborSet', 0, 'SITE', 'Planned labor of a work order and its tasks'),
  ('SHOWPLANTOOL', null, 'psdi.app.workorder.virtual.ShowPlanToolSet', 0, 'SITE', 'Planned tools of a work order and its tasks');
insert into maxrelationship (name, parent, child, whereclause) values
  ('SHOWPLANLABOR', 'WORKORDER', 'SHOWPLANLABOR', ''), ('SHOWPLANTOOL', 'WORKORDER', 'SHOWPLANTOOL', ''),
  ('SHOWPLANMATERIAL', 'WORKORDER', 'WPMATERIAL', 'wonum = :wonum and siteid = :siteid'),
  ('SHOWPLANSERVICE', 'WORKORDER', 'WPSERVICE', 'wonum = :wonum and siteid = :siteid');
insert into maxmessages (msggroup, msgkey, value) values ('scheduler', 'refreshproject', 'The project was refreshed.');
