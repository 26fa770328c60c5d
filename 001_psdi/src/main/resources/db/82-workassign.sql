-- the graphical work assignment app GWASSIGN (presentation gworkassign; app names hold 10 characters) (GWAProjectAppBean): its assignment schedule view
-- (GWAResourceScheduleView) and its resource week view (GWAResourceHoursView), two mini-apps
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('GWASSIGN', 'Graphical Work Assignment', 'SKDPROJECT', 'RUN', 8221);
insert into sigoption (app, optionname, description, sigoptionid) values ('GWASSIGN', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'GWASSIGN';
insert into maxpresentation (app, maxpresentationid, presentation) values ('GWASSIGN', maxpresentationseq.nextval,
'<presentation id="gworkassign" mboname="SKDPROJECT" label="Graphical Work Assignment" beanclass="com.ibm.tivoli.maximo.skd.beans.GWAProjectAppBean">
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
      <tab id="main" type="insert" label="Assignments">
        <section id="main_project">
          <textbox id="main_project_name" dataattribute="name"/>
          <miniapp id="scheduleview" beanclass="com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign.GWAResourceScheduleView" label="Assignments"/>
          <miniapp id="hoursview" beanclass="com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign.GWAResourceHoursView" label="Resources by day"/>
        </section>
      </tab>
    </tabgroup>
  </page>
</presentation>');
