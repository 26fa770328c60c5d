-- Integration rows that need the web UI's tables (70-ui.sql)
-- the people app (PERSON): its records imported from a file through the data import dialog (ImportBean)
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('PERSON', 'People', 'PERSON', 'RUN', 6001);
insert into sigoption (app, optionname, description, sigoptionid) values ('PERSON', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('PERSON', 'IFIMPORT', 'Import Data', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'PERSON';
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('APPMENU', 'PERSON', 10, 0, 'OPTION', 'IFIMPORT', 'Import Data', 1, maxmenuseq.nextval);
insert into maxpresentation (app, maxpresentationid, presentation) values ('PERSON', maxpresentationseq.nextval,
'<presentation id="person" mboname="PERSON" label="People">
  <page id="mainrec">
    <pushbutton id="person_actions" label="Select Action" mxevent="showmenu" menutype="action"/>
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="People" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_personid" dataattribute="personid"/>
            <tablecol id="results_showlist_displayname" dataattribute="displayname"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Person">
        <section id="main_person">
          <textbox id="main_person_personid" dataattribute="personid"/>
          <textbox id="main_person_firstname" dataattribute="firstname"/>
          <textbox id="main_person_lastname" dataattribute="lastname"/>
          <textbox id="main_person_displayname" dataattribute="displayname"/>
          <textbox id="main_person_primaryemail" dataattribute="primaryemail"/>
          <textbox id="main_person_status" dataattribute="status"/>
        </section>
      </tab>
    </tabgroup>
  </page>
  <dialog id="ifimport" label="Import Data" mboname="MAXIFACELOAD" beanclass="psdi.webclient.beans.intobject.ImportBean">
    <textbox id="ifimport_filetype" dataattribute="filetype"/>
    <textbox id="ifimport_delimiter" dataattribute="delimiter"/>
    <uploadfile id="ifimport_file" label="File" mxevent="loadData" maxfilesize="1000000"/>
    <buttongroup id="ifimport_buttons">
      <pushbutton id="ifimport_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');
