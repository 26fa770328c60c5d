-- the classic work view of a schedule (WorkViewBean), a mini-app of the app SKDWORK: its data event
-- answers the project's activities as the classic model's tree, each under its parent; its app bean SKDProjectAppBean saves
-- the changes made in the view
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('SKDWORK', 'Work View', 'SKDPROJECT', 'RUN', 8301);
insert into sigoption (app, optionname, description, sigoptionid) values ('SKDWORK', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'SKDWORK';
insert into maxpresentation (app, maxpresentationid, presentation) values ('SKDWORK', maxpresentationseq.nextval,
'<presentation id="skdwork" mboname="SKDPROJECT" label="Work View" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDProjectAppBean">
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
      <tab id="main" type="insert" label="Schedule">
        <section id="main_project">
          <textbox id="main_project_name" dataattribute="name"/>
          <miniapp id="workview" miniapp="classicworkview" beanclass="com.ibm.tivoli.maximo.miniapps.scheduler.WorkViewBean" label="Work"/>
        </section>
      </tab>
    </tabgroup>
  </page>
</presentation>');
