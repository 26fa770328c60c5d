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
