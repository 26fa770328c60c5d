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
