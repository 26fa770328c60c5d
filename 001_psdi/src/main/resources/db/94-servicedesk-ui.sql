-- The rows of the service desk and map jobs that need the tables of 70-ui.sql.

-- ---- the service request app (SR, 52-servicedesk.sql's MAXAPPS row): a list and the request's fields; its
-- toolbar: New, Save and Route Workflow (AppBean.ROUTEWF starts the active workflow process of SR;
-- 99-TOOLBAR.sql makes and grants their signature options)
insert into sigoption (app, optionname, description, sigoptionid) values ('SR', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) values ('MAXADMIN', 'SR', 'READ');
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, tabdisplay, visible, maxmenuid)
  values ('APPTOOL', 'SR', 10, 0, 'OPTION', 'INSERT', 'New', 'ALL', 1, maxmenuseq.nextval),
  ('APPTOOL', 'SR', 20, 0, 'OPTION', 'SAVE', 'Save', 'ALL', 1, maxmenuseq.nextval),
  ('APPTOOL', 'SR', 40, 0, 'OPTION', 'ROUTEWF', 'Route Workflow', 'MAIN', 1, maxmenuseq.nextval);
insert into maxpresentation (app, maxpresentationid, presentation) values ('SR', maxpresentationseq.nextval,
'<presentation id="sr" mboname="SR" label="Service Requests">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Service Requests" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_ticketid" dataattribute="ticketid"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
            <tablecol id="results_showlist_reportedby" dataattribute="reportedby"/>
            <tablecol id="results_showlist_status" dataattribute="status"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Service Request">
        <section id="main_sr">
          <textbox id="main_sr_ticketid" dataattribute="ticketid"/>
          <textbox id="main_sr_description" dataattribute="description"/>
          <textbox id="main_sr_status" dataattribute="status" inputmode="readonly"/>
          <textbox id="main_sr_reportedpriority" dataattribute="reportedpriority"/>
          <textbox id="main_sr_siteid" dataattribute="siteid"/>
        </section>
        <section id="main_people">
          <textbox id="main_people_reportedby" dataattribute="reportedby"/>
          <textbox id="main_people_reportedphone" dataattribute="reportedphone"/>
          <textbox id="main_people_reportedemail" dataattribute="reportedemail"/>
          <textbox id="main_people_affectedperson" dataattribute="affectedperson"/>
          <textbox id="main_people_affectedphone" dataattribute="affectedphone"/>
          <textbox id="main_people_affectedemail" dataattribute="affectedemail"/>
        </section>
        <section id="main_where">
          <textbox id="main_where_assetnum" dataattribute="assetnum"/>
          <textbox id="main_where_location" dataattribute="location"/>
        </section>
      </tab>
    </tabgroup>
  </page>
</presentation>');

-- ---- a start center portlet with the colours of its rows through the REST API (MXAPILAYOUT): a colour is
-- made by its portlet, whose attribute it is tested on
insert into maxintobject (intobjectname, description, usewith, maxintobjectid) values ('MXAPILAYOUT', 'Start center portlets', 'OSLC', maxintobjectseq.nextval);
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, parentobjname, relation, objectorder, maxintobjdetailid) values
  ('MXAPILAYOUT', 'LAYOUT', 'LAYOUT', null, null, 1, maxintobjdetailseq.nextval),
  ('MXAPILAYOUT', 'PORTLETDISPLAY', 'LAYOUT/PORTLETDISPLAY', 'LAYOUT', 'PORTLETDISPLAY', 2, maxintobjdetailseq.nextval);
-- ---- inspection forms with their fields through the REST API (MXAPIINSPFORM), which shows whether a form's
-- revision has a required field (HASREQUIREDQUESTION, FldHasRequiredQuestion, in oslc.select)
insert into maxintobject (intobjectname, description, usewith, maxintobjectid) values ('MXAPIINSPFORM', 'Inspection forms', 'OSLC', maxintobjectseq.nextval);
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, parentobjname, relation, objectorder, maxintobjdetailid) values
  ('MXAPIINSPFORM', 'INSPECTIONFORM', 'INSPECTIONFORM', null, null, 1, maxintobjdetailseq.nextval),
  ('MXAPIINSPFORM', 'INSPFIELD', 'INSPECTIONFORM/INSPFIELD', 'INSPECTIONFORM', 'INSPFIELD', 2, maxintobjdetailseq.nextval);

-- ---- the map of the graphical work assignment app (GWASSIGN over SKDPROJECT, 82-workassign.sql): a Map tab whose
-- map control shows the work of the dispatcher's project waiting for assignment (MapControl.queryUnassignedWorkDispatcher)
update maxpresentation set presentation = replace(presentation, '    </tabgroup>',
'      <tab id="map" label="Map">
        <mapcontrol id="map_map"/>
      </tab>
    </tabgroup>') where app = 'GWASSIGN';

-- ---- the service address app (SRVAD, whose INSERT option LocationAppBean asks for; 93-LOC.sql grants it): a list,
-- the address, and its map, from which the address takes its place (MapControl.setCurrentSALocation)
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('SRVAD', 'Service Addresses', 'SERVICEADDRESS', 'RUN', 18001);
insert into sigoption (app, optionname, description, sigoptionid) values ('SRVAD', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) values ('MAXADMIN', 'SRVAD', 'READ');
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, tabdisplay, visible, maxmenuid)
  values ('APPTOOL', 'SRVAD', 10, 0, 'OPTION', 'INSERT', 'New', 'ALL', 1, maxmenuseq.nextval),
  ('APPTOOL', 'SRVAD', 20, 0, 'OPTION', 'SAVE', 'Save', 'ALL', 1, maxmenuseq.nextval);
insert into maxpresentation (app, maxpresentationid, presentation) values ('SRVAD', maxpresentationseq.nextval,
'<presentation id="srvad" mboname="SERVICEADDRESS" label="Service Addresses">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Service Addresses" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_addresscode" dataattribute="addresscode"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
            <tablecol id="results_showlist_formattedaddress" dataattribute="formattedaddress"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Service Address">
        <section id="main_sa">
          <textbox id="main_sa_addresscode" dataattribute="addresscode"/>
          <textbox id="main_sa_description" dataattribute="description"/>
          <textbox id="main_sa_orgid" dataattribute="orgid"/>
          <textbox id="main_sa_siteid" dataattribute="siteid"/>
          <textbox id="main_sa_formattedaddress" dataattribute="formattedaddress"/>
          <textbox id="main_sa_latitudey" dataattribute="latitudey"/>
          <textbox id="main_sa_longitudex" dataattribute="longitudex"/>
        </section>
        <mapcontrol id="main_map"/>
      </tab>
    </tabgroup>
  </page>
</presentation>');

-- ---- the crew of a work order's assignment (ASSIGNMENT.AMCREW, FldAssignAMCrew) in the Assign Labor dialog of
-- SKDPROJECT (81-project.sql): its Select Value lists the active crews, of the default zones of the work order's asset
-- or location when it filters by work zone
update maxpresentation set presentation = replace(replace(replace(presentation,
'        <tablecol id="assign_assignments_laborcode" dataattribute="laborcode"/>',
'        <tablecol id="assign_assignments_laborcode" dataattribute="laborcode"/>
        <tablecol id="assign_assignments_amcrew" dataattribute="amcrew"/>'),
'    <textbox id="assign_laborcode" dataattribute="laborcode" datasrc="assign_assignments"/>',
'    <textbox id="assign_laborcode" dataattribute="laborcode" datasrc="assign_assignments"/>
    <textbox id="assign_amcrew" dataattribute="amcrew" datasrc="assign_assignments" lookup="crewlookup"/>
    <image id="assign_amcrew_menu" dataattribute="amcrew" datasrc="assign_assignments" lookup="crewlookup" iconmenu="VALUELIST"/>'),
'</presentation>',
'  <dialog id="crewlookup" label="Select Value" beanclass="psdi.webclient.system.beans.LookupBean">
    <table id="crewlookup_crews" label="Crews" datasrc="crewlookup">
      <tablebody id="crewlookup_crews_tablebody">
        <tablecol id="crewlookup_crews_amcrew" dataattribute="amcrew"/>
        <tablecol id="crewlookup_crews_description" dataattribute="description"/>
        <tablecol id="crewlookup_crews_amcrewtype" dataattribute="amcrewtype"/>
      </tablebody>
    </table>
  </dialog>
</presentation>') where app = 'SKDPROJECT';
