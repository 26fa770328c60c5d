-- After the app tables of 70-ui.sql and the service addresses of 90-maps.sql: the locations app (LocationAppBean) and its dialogs: an item assembly structure applied
-- to a location (ApplyIASBean), meters, systems and service addresses of a location.

-- a location made in the app is an operating one (its list leaves out storerooms by their type),
-- in operation (the status lists of tickets and meter groups leave out a location without one)
update maxattribute set defaultvalue = 'OPERATING' where objectname = 'LOCATIONS' and attributename in ('TYPE', 'STATUS');

-- a location's item (its assembly structure), the calibration due date; ITEMSTRUCT.ITEMID is the
-- top item of the structure that a row belongs to
alter table locations add column if not exists itemnum varchar2(30);
alter table locations add column if not exists itemsetid varchar2(8);
alter table locations add column if not exists pluscduedate timestamp;
alter table itemstruct alter column itemid set data type varchar2(30);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values
  ('LOCATIONS', 'PLUSCDUEDATE_NP', 'DATETIME', 10, 0),
  ('LOCATIONS', 'NPADDRESSCODE', 'UPPER', 12, 0);
-- new locations (also those of an applied structure) are numbered by this autokey
insert into autokey (autokeyname, prefix, seed, autokeyid) values ('LOCATION', null, 1001, 5301);
insert into maxattribute (objectname, attributename, maxtype, length, autokeyname) values ('LOCATIONS', 'LOCATION', 'UPPER', 12, 'LOCATION');

-- a service address may stand under another one (its PARENT); a record's new address is put
-- together in a holding row of ADDRESSABLE_SERVICEADDRESS before it is made
alter table serviceaddress add column if not exists parent varchar2(12);
insert into maxrelationship (name, parent, child, whereclause) values
  ('ADDRESSABLE_SERVICEADDRESS', 'LOCATIONS', 'SERVICEADDRESS', 'orgid = :orgid and 1 = 0');

insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('locations', 'nometers', 'BMXAA5301E', 'Location {0} has no meters.'),
  ('locations', 'noreadings', 'BMXAA5302E', 'The meters of location {0} have no readings.'),
  ('locations', 'noitemforias', 'BMXAA5303E', 'Location {0} has no item whose assembly structure could be applied.'),
  ('locations', 'noiasforitem', 'BMXAA5304E', 'Item {0} has no assembly structure under it.'),
  ('locations', 'nosystemforias', 'BMXAA5305E', 'Location {0} is in no system, and its site has no primary system.'),
  ('location', 'cannotAssociateSystem', 'BMXAA5306E', 'The location is in every system of its site already.'),
  ('srvad', 'noserviceaddress', 'BMXAA5307E', 'The record has no service address.');

-- the locations app
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('LOCATION', 'Locations', 'LOCATIONS', 'RUN', 5301);
insert into sigoption (app, optionname, description, sigoptionid) values
  ('LOCATION', 'READ', 'Access to the app', sigoptionseq.nextval),
  ('LOCATION', 'SAVE', 'Save', sigoptionseq.nextval),
  ('LOCATION', 'APPLYIAS', 'Apply Item Assembly Structure', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('SRVAD', 'INSERT', 'New service address', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app in ('LOCATION', 'SRVAD');
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('APPMENU', 'LOCATION', 10, 0, 'OPTION', 'APPLYIAS', 'Apply Item Assembly Structure', 1, maxmenuseq.nextval);
insert into maxpresentation (app, maxpresentationid, presentation) values ('LOCATION', maxpresentationseq.nextval,
'<presentation id="location" mboname="LOCATIONS" beanclass="psdi.webclient.beans.location.LocationAppBean" label="Locations">
  <page id="mainrec">
    <pushbutton id="location_actions" label="Select Action" mxevent="showmenu" menutype="action"/>
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Locations" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_location" dataattribute="location"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Location">
        <section id="main_loc">
          <textbox id="main_loc_location" dataattribute="location"/>
          <textbox id="main_loc_description" dataattribute="description"/>
          <textbox id="main_loc_itemnum" dataattribute="itemnum"/>
          <textbox id="main_loc_saddresscode" dataattribute="saddresscode" inputmode="readonly"/>
          <pushbutton id="main_loc_newsa" label="New Service Address" mxevent="createNewSA"/>
        </section>
      </tab>
    </tabgroup>
  </page>
  <dialog id="applyias" label="Apply Item Assembly Structure" mboname="ITEMSTRUCT" beanclass="psdi.webclient.beans.location.ApplyIASBean">
    <textbox id="applyias_itemnum" dataattribute="itemnum"/>
    <table id="applyiasTable" label="Items under it" relationship="CHILDREN">
      <tablebody id="applyiasTable_tablebody">
        <tablecol id="applyiasTable_itemnum" dataattribute="itemnum"/>
        <tablecol id="applyiasTable_quantity" dataattribute="quantity"/>
      </tablebody>
    </table>
    <buttongroup id="applyias_buttons">
      <pushbutton id="applyias_autonum" label="Autonumber All" mxevent="applyIASAutoNumAll"/>
      <pushbutton id="applyias_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="applyias_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="addsys" label="Associate Systems" relationship="LOCHIERARCHYSELF">
    <table id="addsys_systems" label="Systems of the location">
      <tablebody id="addsys_systems_tablebody">
        <tablecol id="addsys_systems_systemid" dataattribute="systemid"/>
        <tablecol id="addsys_systems_parent" dataattribute="parent"/>
      </tablebody>
    </table>
    <textbox id="addsys_systemid" dataattribute="systemid"/>
    <textbox id="addsys_parent" dataattribute="parent"/>
    <buttongroup id="addsys_buttons">
      <pushbutton id="addsys_newrow" label="New Row" mxevent="addrow"/>
      <pushbutton id="addsys_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="addsys_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="viewCreateNewSA" label="New Service Address">
    <textbox id="viewCreateNewSA_code" dataattribute="npaddresscode"/>
    <table id="viewCreateNewSA_address" label="Address" relationship="ADDRESSABLE_SERVICEADDRESS">
      <tablebody id="viewCreateNewSA_address_tablebody">
        <tablecol id="viewCreateNewSA_address_description" dataattribute="description"/>
      </tablebody>
    </table>
    <buttongroup id="viewCreateNewSA_buttons">
      <pushbutton id="viewCreateNewSA_ok" label="OK" mxevent="addNewSAusingTempData"/>
      <pushbutton id="viewCreateNewSA_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');

-- the person availability app: a person's availability changed for the work periods of the
-- person's calendar shift (PRIMARYCALENDAR/PRIMARYSHIFT, as AvailCalc reads them), one changed
-- availability (MODAVAIL) a period, from the values of its dialog (ModPersonAvailBean)
alter table person add column if not exists primarycalendar varchar2(8);
alter table person add column if not exists primaryshift varchar2(8);
alter table workperiod add column if not exists day varchar2(10);
alter table modavail add column if not exists day varchar2(10);
create sequence if not exists modavailseq;
insert into maxobject (objectname, description, persistent) values ('MODPERSONAVAIL', 'Change of availability to apply', 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values
  ('MODPERSONAVAIL', 'STARTTIME', 'DATETIME', 10, 0),
  ('MODPERSONAVAIL', 'ENDTIME', 'DATETIME', 10, 0),
  ('MODPERSONAVAIL', 'WORKHOURS', 'DECIMAL', 15, 0),
  ('MODPERSONAVAIL', 'REASONCODE', 'UPPER', 10, 0),
  ('PERSON', 'DATETO', 'DATETIME', 10, 0);
insert into maxrelationship (name, parent, child, whereclause) values
  ('PERSONWORKPERIOD', 'PERSON', 'WORKPERIOD', 'calnum = :primarycalendar and shiftnum = :primaryshift'),
  ('PERSONMODAVAIL', 'PERSON', 'MODAVAIL', 'personid = :personid');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('PERSAVAIL', 'Person Availability', 'PERSON', 'RUN', 5302);
insert into sigoption (app, optionname, description, sigoptionid) values
  ('PERSAVAIL', 'READ', 'Access to the app', sigoptionseq.nextval),
  ('PERSAVAIL', 'MODAVAIL', 'Modify Availability', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'PERSAVAIL';
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('APPMENU', 'PERSAVAIL', 10, 0, 'OPTION', 'MODAVAIL', 'Modify Availability', 1, maxmenuseq.nextval);
insert into maxpresentation (app, maxpresentationid, presentation) values ('PERSAVAIL', maxpresentationseq.nextval,
'<presentation id="persavail" mboname="PERSON" label="Person Availability">
  <page id="mainrec">
    <pushbutton id="persavail_actions" label="Select Action" mxevent="showmenu" menutype="action"/>
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="People" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_personid" dataattribute="personid"/>
            <tablecol id="results_showlist_displayname" dataattribute="displayname"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Availability">
        <textbox id="main_personid" dataattribute="personid"/>
        <table id="v2-personavail_modify" label="Work periods" relationship="PERSONWORKPERIOD" selectmode="multiple">
          <tablebody id="v2-personavail_modify_tablebody">
            <tablecol id="v2-personavail_modify_workdate" dataattribute="workdate"/>
            <tablecol id="v2-personavail_modify_workhours" dataattribute="workhours"/>
          </tablebody>
        </table>
        <table id="v2t2-personavail_modify" label="Changed availability" relationship="PERSONMODAVAIL">
          <tablebody id="v2t2-personavail_modify_tablebody">
            <tablecol id="v2t2-personavail_modify_workdate" dataattribute="workdate"/>
            <tablecol id="v2t2-personavail_modify_workhours" dataattribute="workhours"/>
            <tablecol id="v2t2-personavail_modify_reasoncode" dataattribute="reasoncode"/>
          </tablebody>
        </table>
      </tab>
    </tabgroup>
  </page>
  <dialog id="modavail" label="Modify Availability" mboname="MODPERSONAVAIL" beanclass="psdi.webclient.beans.common.ModPersonAvailBean">
    <textbox id="modavail_starttime" dataattribute="starttime"/>
    <textbox id="modavail_endtime" dataattribute="endtime"/>
    <textbox id="modavail_workhours" dataattribute="workhours"/>
    <textbox id="modavail_reasoncode" dataattribute="reasoncode"/>
    <buttongroup id="modavail_buttons">
      <pushbutton id="modavail_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="modavail_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');
