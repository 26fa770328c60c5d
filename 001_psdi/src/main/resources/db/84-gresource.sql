-- the graphical resource app GRESOURCE (presentation gresource; GResourceProjectAppBean): the resources of a work
-- assignment project by day (GResourceView, a mini-app over the project's GRSchedule, SKDAppService.loadScheduleGR)
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('GRESOURCE', 'Graphical Resources', 'SKDPROJECT', 'RUN', 22001);
insert into sigoption (app, optionname, description, sigoptionid) values ('GRESOURCE', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'GRESOURCE';
insert into maxpresentation (app, maxpresentationid, presentation) values ('GRESOURCE', maxpresentationseq.nextval,
'<presentation id="gresource" mboname="SKDPROJECT" label="Graphical Resources" beanclass="com.ibm.tivoli.maximo.skd.beans.GResourceProjectAppBean">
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
      <tab id="main" type="insert" label="Resources">
        <section id="main_project">
          <textbox id="main_project_name" dataattribute="name"/>
          <miniapp id="resourceview" beanclass="com.ibm.tivoli.maximo.miniapps.scheduler.gresource.GResourceView" label="Resources by day"/>
        </section>
      </tab>
    </tabgroup>
  </page>
</presentation>');
-- the properties its layout names beside a resource's craft and name (hidden columns of the resources' shift, work
-- location and crew assignment, and of an assignment's skill level)
insert into skdproperty (skdpropertyid, skdobjectname, propertyname, title, propertyorder, showtable, canbesorted, filterable, alwaysvisible, internal, width) values
  (skdpropertyseq.nextval, 'SKDRESOURCE', 'SHIFTNUM', 'Shift', 3, 0, 0, 0, 0, 1, 0),
  (skdpropertyseq.nextval, 'SKDRESOURCE', 'WORKLOCATION', 'Work Location', 4, 0, 0, 0, 0, 1, 0),
  (skdpropertyseq.nextval, 'SKDRESOURCE', 'CREWASSIGNMENT', 'Crew Assignment', 5, 0, 0, 0, 0, 1, 0),
  (skdpropertyseq.nextval, 'SKDACTIVITY', 'SKILLLEVEL', 'Skill Level', 20, 0, 0, 0, 0, 1, 0);
-- availability changed in the week views (GWASSIGN's hoursview, GRESOURCE's resourceview, with the option
-- ENABLEMODAVAIL): a reason code chosen for a labor's or crew's day, or for its whole week (MODAVAILDURTYPE),
-- is written to its MODAVAIL; Remove deletes it. Labels of the views' week tools (scheduler messages).
insert into sigoption (app, optionname, description, sigoptionid)
  select app, 'ENABLEMODAVAIL', 'Change Availability in the Views', sigoptionseq.nextval from maxapps where app in ('GWASSIGN', 'GRESOURCE');
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where optionname = 'ENABLEMODAVAIL';
-- the day an assignment is worked when it is not its scheduled day (Unassign All of a labor's or crew's day in
-- the week view takes the assignments of that day)
alter table assignment add column if not exists workdate timestamp;
-- the planned labor an assignment was made from, whose craft it takes again when its labor is taken off
insert into maxrelationship (name, parent, child, whereclause) select 'WPLABOR', 'ASSIGNMENT', 'WPLABOR', 'wplaborid = :wplaborid'
  from dual where not exists (select 1 from maxrelationship where name = 'WPLABOR' and parent = 'ASSIGNMENT');
-- the changes of a person's (MODAVAIL) or a crew's (AMCREWMODAVAIL) availability, as the views write them
insert into maxrelationship (name, parent, child, whereclause) values
  ('MODAVAIL', 'PERSON', 'MODAVAIL', 'personid = :personid'),
  ('MODAVAIL', 'AMCREW', 'AMCREWMODAVAIL', 'amcrew = :amcrew and orgid = :orgid');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('MODAVAILDURTYPE', 'SYNONYM', 'UPPER', 10);
insert into synonymdomain (domainid, maxvalue, value, description, defaults, synonymdomainid) values
  ('MODAVAILDURTYPE', 'FULLDAY', 'FULLDAY', 'Full Day', 1, synonymdomainseq.nextval),
  ('MODAVAILDURTYPE', 'FULLWEEK', 'FULLWEEK', 'Full Week', 1, synonymdomainseq.nextval);
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('scheduler', 'previousWeek', 'BMXAA9350I', 'Previous Week'),
  ('scheduler', 'nextWeek', 'BMXAA9351I', 'Next Week'),
  ('scheduler', 'goto_selected_day_tooltip', 'BMXAA9352I', 'Go to the Week of the Day'),
  ('scheduler', 'reasonCode', 'BMXAA9353I', 'Reason Code'),
  ('scheduler', 'modavail_type', 'BMXAA9354I', 'Duration'),
  ('scheduler', 'previousPeriod', 'BMXAA9355I', 'Previous Period'),
  ('scheduler', 'nextPeriod', 'BMXAA9356I', 'Next Period'),
  ('jsoneditor', 'removeText', 'BMXAA9357I', 'Remove');
