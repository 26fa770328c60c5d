-- The actions of the first-commit app beans placed where a person reaches
-- them (Select Action options granted to MAXADMIN, dialog buttons, table events), the dialogs
-- they open with the controls their beans read, and the metadata they need. Runs after the apps'
-- own files (91-WO.sql, 93-LOC.sql, ...): a dialog is added to an app's presentation by
-- replacing its closing tag, as 74-upload.sql does.

-- ---- WOTRACK (WOAppBean)
-- the copy of a work order (DUPLICATE) takes the work order alone (WODUPFLAG DUPHEADER); one with
-- children asks first (dialog duplicate, DUPLICATECHECK)
insert into maxattribute (objectname, attributename, maxtype, length, persistent, domainid) values
  ('WORKORDER', 'DUPFLAG', 'UPPER', 16, 0, 'WODUPFLAG');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('WODUPFLAG', 'SYNONYM', 'UPPER', 16);
insert into synonymdomain (domainid, maxvalue, value, description, defaults, synonymdomainid) values
  ('WODUPFLAG', 'DUPHEADER', 'DUPHEADER', 'The work order alone', 1, synonymdomainseq.nextval);
-- the tickets and work orders a work order can create (INCIDENT and PROBLEM are tickets of their
-- class, as SR; WOCHANGE and WORELEASE work orders numbered as the others)
insert into maxobject (objectname, entityname, classname, siteorgtype, description, mainobject, extendsobject) values
  ('INCIDENT', 'TICKET', 'psdi.app.ticket.TicketSet', 'SITE', 'Incidents', 1, 'TICKET'),
  ('PROBLEM', 'TICKET', 'psdi.app.ticket.TicketSet', 'SITE', 'Problems', 1, 'TICKET');
insert into maxattribute (objectname, attributename, maxtype, length, autokeyname, required) values
  ('INCIDENT', 'TICKETID', 'UPPER', 10, 'TICKETID', 1), ('PROBLEM', 'TICKETID', 'UPPER', 10, 'TICKETID', 1),
  ('WOCHANGE', 'WONUM', 'UPPER', 10, 'WORKORDERNUM', 1), ('WORELEASE', 'WONUM', 'UPPER', 10, 'WORKORDERNUM', 1);
-- a change or release work order is of its class
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue, domainid) values
  ('WOCHANGE', 'WOCLASS', 'UPPER', 16, 'CHANGE', 'WOCLASS'), ('WORELEASE', 'WOCLASS', 'UPPER', 16, 'RELEASE', 'WOCLASS');
-- meters read from a work order, its asset's downtime, the assets it covers (MULTIASSETLOCCI)
insert into maxrelationship (name, parent, child, whereclause) values
  ('ASSETMETER', 'WORKORDER', 'ASSETMETER', 'assetnum = :assetnum and siteid = :siteid'),
  ('LOCATIONMETER', 'WORKORDER', 'LOCATIONMETER', 'location = :location and siteid = :siteid'),
  ('MODDOWNTIMEHIST', 'WORKORDER', 'MODDOWNTIMEHIST', ''),
  ('MULTIASSETLOCCI', 'WORKORDER', 'MULTIASSETLOCCI', 'recordkey = :wonum and recordclass = :woclass and siteid = :siteid');
-- the tag-outs of a work order's safety plan (removed with it, REMOVESP)
create table wotagout (wonum varchar2(10), siteid varchar2(8), orgid varchar2(8), tagoutid varchar2(8),
  wotagoutid bigint primary key);
create sequence wotagoutseq;
insert into maxobject (objectname, entityname, siteorgtype, description) values ('WOTAGOUT', 'WOTAGOUT', 'SITE', 'Work order tag-outs');
insert into maxrelationship (name, parent, child, whereclause) values ('WOTAGOUT', 'WORKORDER', 'WOTAGOUT', 'wonum = :wonum and siteid = :siteid');
-- the new parent of Assign New Parent, the new location of Move Assets, the message of Create
-- Communication: search objects of no table
insert into maxobject (objectname, classname, description, persistent) values
  ('ASGNEWPRNT', 'psdi.mbo.NonPersistentMboSet', 'New parent of work orders', 0),
  ('MASSMOVE', 'psdi.mbo.NonPersistentMboSet', 'New location of a work order''s assets', 0),
  ('CREATECOMM', 'psdi.mbo.NonPersistentMboSet', 'A message about a record', 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent, required) values
  ('ASGNEWPRNT', 'PARENT', 'UPPER', 10, 0, 1), ('MASSMOVE', 'NEWLOCATION', 'UPPER', 12, 0, 1),
  ('CREATECOMM', 'SENDTO', 'ALN', 254, 0, 1), ('CREATECOMM', 'SUBJECT', 'ALN', 254, 0, 0), ('CREATECOMM', 'MESSAGE', 'ALN', 2000, 0, 0);
insert into sigoption (app, optionname, description, sigoptionid) values
  ('WOTRACK', 'DUPLICATE', 'Duplicate Work Order', sigoptionseq.nextval),
  ('WOTRACK', 'EDITHIST', 'Edit History Work Order', sigoptionseq.nextval),
  ('WOTRACK', 'REMOVEWP', 'Remove Work Plan', sigoptionseq.nextval),
  ('WOTRACK', 'REMOVESP', 'Remove Safety Plan', sigoptionseq.nextval),
  ('WOTRACK', 'NEWWRKPKG', 'Create Work Package', sigoptionseq.nextval),
  ('WOTRACK', 'METERREAD', 'Enter Meter Readings', sigoptionseq.nextval),
  ('WOTRACK', 'REPDOWN', 'Report Downtime', sigoptionseq.nextval),
  ('WOTRACK', 'MANDWNTIME', 'Manage Downtime History', sigoptionseq.nextval),
  ('WOTRACK', 'OWNERSHIP', 'Take Ownership', sigoptionseq.nextval),
  ('WOTRACK', 'STARTTIMER', 'Start Timer', sigoptionseq.nextval),
  ('WOTRACK', 'STOPTIMER', 'Stop Timer', sigoptionseq.nextval),
  ('WOTRACK', 'ASGNEWPRNT', 'Assign New Parent', sigoptionseq.nextval),
  ('WOTRACK', 'MASSMOVE', 'Move Assets', sigoptionseq.nextval),
  ('WOTRACK', 'CREATECOMM', 'Create Communication', sigoptionseq.nextval),
  ('WOTRACK', 'COPYLNK2WO', 'Copy Attachments of Asset and Location', sigoptionseq.nextval),
  ('WOTRACK', 'ENTERINSP', 'Enter Inspection Results', sigoptionseq.nextval),
  ('WOTRACK', 'CREATEWORKORDER', 'Create Follow-up Work Order', sigoptionseq.nextval),
  ('WOTRACK', 'CREATESERVICEREQUEST', 'Create Service Request', sigoptionseq.nextval),
  ('WOTRACK', 'CREATEINCIDENT', 'Create Incident', sigoptionseq.nextval),
  ('WOTRACK', 'CREATEPROBLEM', 'Create Problem', sigoptionseq.nextval),
  ('WOTRACK', 'CREATECHANGE', 'Create Change', sigoptionseq.nextval),
  ('WOTRACK', 'CREATERELEASE', 'Create Release', sigoptionseq.nextval),
  ('WOTRACK', 'SIMULATE', 'Simulate Job Plan', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption
  where app = 'WOTRACK' and optionname not in (select optionname from applicationauth where groupname = 'MAXADMIN' and app = 'WOTRACK');
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid) values
  ('APPMENU', 'WOTRACK', 30, 0, 'OPTION', 'DUPLICATE', 'Duplicate Work Order', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 40, 0, 'OPTION', 'EDITHIST', 'Edit History Work Order', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 50, 0, 'OPTION', 'REMOVEWP', 'Remove Work Plan', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 60, 0, 'OPTION', 'REMOVESP', 'Remove Safety Plan', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 70, 0, 'OPTION', 'NEWWRKPKG', 'Create Work Package', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 80, 0, 'OPTION', 'ASGNEWPRNT', 'Assign New Parent', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 90, 0, 'OPTION', 'OWNERSHIP', 'Take Ownership', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 100, 0, 'OPTION', 'METERREAD', 'Enter Meter Readings', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 110, 0, 'OPTION', 'REPDOWN', 'Report Downtime', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 120, 0, 'OPTION', 'MANDWNTIME', 'Manage Downtime History', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 130, 0, 'OPTION', 'MASSMOVE', 'Move Assets', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 140, 0, 'OPTION', 'STARTTIMER', 'Start Timer', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 150, 0, 'OPTION', 'STOPTIMER', 'Stop Timer', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 160, 0, 'OPTION', 'CREATECOMM', 'Create Communication', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 170, 0, 'OPTION', 'COPYLNK2WO', 'Copy Attachments of Asset and Location', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 180, 0, 'OPTION', 'ENTERINSP', 'Enter Inspection Results', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 190, 0, 'OPTION', 'SIMULATE', 'Simulate Job Plan', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 200, 0, 'OPTION', 'createWorkorder', 'Create Follow-up Work Order', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 200, 10, 'OPTION', 'createServiceRequest', 'Create Service Request', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 200, 20, 'OPTION', 'createIncident', 'Create Incident', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 200, 30, 'OPTION', 'createProblem', 'Create Problem', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 200, 40, 'OPTION', 'createChange', 'Create Change', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 200, 50, 'OPTION', 'createRelease', 'Create Release', 1, maxmenuseq.nextval);
-- Create Follow-up Work Order where the organization's WOENABLEREPFAC is 1 and the work order has
-- no repair facility: the follow-up takes its repair facility in the dialog createWOWithRepFacility
-- (CreateWOWithRepFacilityBean over the app bean's createFollowUp, canSaveFollowUp,
-- beforeFollowUpSave, afterFollowUpSave)
update maxpresentation set presentation = replace(presentation, '</presentation>',
'  <dialog id="createWOWithRepFacility" label="Create Follow-up Work Order" beanclass="psdi.webclient.beans.repfacility.CreateWOWithRepFacilityBean">
    <textbox id="createwowithrepfac_repairfacility" dataattribute="repairfacility" label="Repair Facility"/>
    <textbox id="createwowithrepfac_repfacsiteid" dataattribute="repfacsiteid" label="Repair Facility Site"/>
    <buttongroup id="createwowithrepfac_buttons">
      <pushbutton id="createwowithrepfac_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="createwowithrepfac_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>') where app = 'WOTRACK';
insert into maxmessages (msggroup, msgkey, msgid, value, options) values
  ('system', 'duprecord', 'BMXAA2101I', 'The record was duplicated: save the copy to keep it.', null),
  ('system', 'StatusChangeNotAllowed', 'BMXAA2102E', 'No status can follow the record''s present status.', null),
  ('workorder', 'workplanWO', 'BMXAA2103I', 'The work plan of work order {0} was removed.', null),
  ('workorder', 'NoFromSameSite', 'BMXAA2104E', 'The work orders must all be of one site.', null),
  ('workorder', 'nomaximox', 'BMXAA2105E', 'No inspection client is set up (mxe.x_context): inspection results cannot be entered.', null),
  ('workorder', 'noinspresult', 'BMXAA2106E', 'The work order has no inspection result to enter.', null),
  ('workorder', 'CannotRemoveWorkPlan', 'BMXAA2107E', 'The work plan of work order {0} cannot be removed: it is history or has actuals.', null),
  ('workorder', 'NoParentWO', 'BMXAA2108E', 'Work order {0} does not exist in site {1}.', null),
  ('workorder', 'NoAssetsToMove', 'BMXAA2109E', 'Work order {0} lists no assets to move.', null);
update maxmessages set options = 24 where msggroup = 'workorder' and msgkey = 'removeSafetyPlan';
update maxpresentation set presentation = replace(presentation,
'<textbox id="main_wo_status" dataattribute="status" inputmode="readonly"/>',
'<textbox id="main_wo_status" dataattribute="status" inputmode="readonly"/>
          <textbox id="main_wo_parent" dataattribute="parent"/>
          <textbox id="main_wo_owner" dataattribute="owner" inputmode="readonly"/>
          <textbox id="main_wo_jpnum" dataattribute="jpnum"/>
          <textbox id="main_wo_safetyplanid" dataattribute="safetyplanid"/>
          <textbox id="main_wo_historyflag" dataattribute="historyflag" inputmode="readonly"/>
        </section>
        <table id="main_multiassetlocci" label="Assets and Locations" relationship="MULTIASSETLOCCI">
          <tablebody id="main_multiassetlocci_tablebody">
            <tablecol id="main_multiassetlocci_assetnum" dataattribute="assetnum"/>
            <tablecol id="main_multiassetlocci_location" dataattribute="location"/>
          </tablebody>
        </table>
        <section id="main_multiassetlocci_row">
          <pushbutton id="main_multiassetlocci_new" label="New Row" mxevent="addrow" targetid="main_multiassetlocci"/>
          <textbox id="main_multiassetlocci_row_assetnum" dataattribute="assetnum" datasrc="main_multiassetlocci"/>
          <textbox id="main_multiassetlocci_row_location" dataattribute="location" datasrc="main_multiassetlocci"/>') where app = 'WOTRACK';
update maxpresentation set presentation = replace(presentation, '</presentation>',
'  <dialog id="duplicate" label="Duplicate Work Order">
    <section id="duplicate_text" value="The work order has children: only the work order itself is copied."/>
    <buttongroup id="duplicate_buttons">
      <pushbutton id="duplicate_ok" label="OK" mxevent="DUPLICATECHECK"/>
      <pushbutton id="duplicate_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="meterread" label="Enter Meter Readings">
    <table id="meterread_asset" label="Meters of the asset" relationship="ASSETMETER">
      <tablebody id="meterread_asset_tablebody">
        <tablecol id="meterread_asset_metername" dataattribute="metername"/>
        <tablecol id="meterread_asset_lastreading" dataattribute="lastreading"/>
        <tablecol id="meterread_asset_newreading" dataattribute="newreading"/>
      </tablebody>
    </table>
    <textbox id="meterread_asset_row_newreading" dataattribute="newreading" datasrc="meterread_asset"/>
    <table id="meterread_location" label="Meters of the location" relationship="LOCATIONMETER">
      <tablebody id="meterread_location_tablebody">
        <tablecol id="meterread_location_metername" dataattribute="metername"/>
        <tablecol id="meterread_location_lastreading" dataattribute="lastreading"/>
        <tablecol id="meterread_location_newreading" dataattribute="newreading"/>
      </tablebody>
    </table>
    <textbox id="meterread_location_row_newreading" dataattribute="newreading" datasrc="meterread_location"/>
    <buttongroup id="meterread_buttons">
      <pushbutton id="meterread_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="meterread_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="repdown" label="Report Downtime" relationship="DOWNTIMEREPORT">
    <textbox id="repdown_statuschangedate" dataattribute="statuschangedate" label="Date"/>
    <textbox id="repdown_statuschangecode" dataattribute="statuschangecode" label="Downtime Code"/>
    <textbox id="repdown_operational" dataattribute="operational" label="Running (Y/N)"/>
    <buttongroup id="repdown_buttons">
      <pushbutton id="repdown_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="repdown_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="mandwntime" label="Manage Downtime History" relationship="MODDOWNTIMEHIST">
    <table id="mandwntime_hist" label="Downtime of the asset">
      <tablebody id="mandwntime_hist_tablebody">
        <tablecol id="mandwntime_hist_startdate" dataattribute="startdate"/>
        <tablecol id="mandwntime_hist_enddate" dataattribute="enddate"/>
        <tablecol id="mandwntime_hist_code" dataattribute="code"/>
        <tablecol id="mandwntime_hist_downtime" dataattribute="downtime"/>
      </tablebody>
    </table>
    <textbox id="mandwntime_hist_row_startdate" dataattribute="startdate" datasrc="mandwntime_hist"/>
    <textbox id="mandwntime_hist_row_enddate" dataattribute="enddate" datasrc="mandwntime_hist"/>
    <buttongroup id="mandwntime_buttons">
      <pushbutton id="mandwntime_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="mandwntime_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="confirmlabtrans" label="Stop Timer" beanclass="psdi.webclient.beans.workorder.ConfirmLabTransBean">
    <table id="confirmlabtrans_labtrans" label="Labor transactions of the work order" relationship="LABTRANS">
      <tablebody id="confirmlabtrans_labtrans_tablebody">
        <tablecol id="confirmlabtrans_labtrans_laborcode" dataattribute="laborcode"/>
        <tablecol id="confirmlabtrans_labtrans_start" dataattribute="startdatetime"/>
        <tablecol id="confirmlabtrans_labtrans_finish" dataattribute="finishdatetime"/>
        <tablecol id="confirmlabtrans_labtrans_hours" dataattribute="regularhrs"/>
        <tablecol id="confirmlabtrans_labtrans_timerstatus" dataattribute="timerstatus"/>
      </tablebody>
    </table>
    <buttongroup id="confirmlabtrans_buttons">
      <pushbutton id="confirmlabtrans_ok" label="Stop the timer" mxevent="dialogok"/>
      <pushbutton id="confirmlabtrans_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="asgnewprnt" label="Assign New Parent" mboname="ASGNEWPRNT" beanclass="psdi.webclient.beans.workorder.AssignNewParentBean">
    <textbox id="asgnewprnt_parent" dataattribute="parent" label="New Parent Work Order"/>
    <buttongroup id="asgnewprnt_buttons">
      <pushbutton id="asgnewprnt_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="asgnewprnt_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="massmove" label="Move Assets" mboname="MASSMOVE" beanclass="psdi.webclient.beans.workorder.MassMoveBean">
    <textbox id="massmove_newlocation" dataattribute="newlocation" label="New Location"/>
    <buttongroup id="massmove_buttons">
      <pushbutton id="massmove_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="massmove_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="CREATECOMM" label="Create Communication" mboname="CREATECOMM" beanclass="psdi.webclient.beans.common.CreateCommBean">
    <textbox id="createcomm_sendto" dataattribute="sendto" label="To"/>
    <textbox id="createcomm_subject" dataattribute="subject" label="Subject"/>
    <textbox id="createcomm_message" dataattribute="message" label="Message"/>
    <buttongroup id="createcomm_buttons">
      <pushbutton id="createcomm_attach" label="Attach File" mxevent="commattach" datasrc="main_wo_docs"/>
      <pushbutton id="createcomm_ok" label="Send" mxevent="dialogok"/>
      <pushbutton id="createcomm_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>') where app = 'WOTRACK';
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('system', 'mailerror', 'BMXAA2110E', 'The mail could not be sent: {0}'),
  ('system', 'norecord', 'BMXAA2111E', 'There is no record to change.'),
  ('jobplan', 'notvalidjp', 'BMXAA2112E', 'Job plan {1} is not an active job plan of the record''s organization or site.'),
  ('system', 'fieldlength', 'BMXAA2113E', '{0} holds at most {1} characters.');

-- ---- the simulation of a job plan (jobplan.SimulationBean, JOBPLAN's Simulate) and of a work
-- order's assets (workorder.SimulationBean, WOTRACK's SIMULATE, its Update Work Order UPDATEWO):
-- SIMULATION, an object of no table, holds the assets, locations and measures tried
-- (ALLMULTIASSETLOCCI, never saved); a work order's row of its linear asset is LINEARRELATED, the
-- others MULTIASSETLOCCI
alter table multiassetlocci add column if not exists cinum varchar2(20);
alter table multiassetlocci add column if not exists targetdesc varchar2(100);
alter table multiassetlocci add column if not exists totalworkunits decimal(15,2);
alter table multiassetlocci add column if not exists startmeasure decimal(15,3);
alter table multiassetlocci add column if not exists startmeasureunitid varchar2(16);
alter table multiassetlocci add column if not exists endmeasure decimal(15,3);
alter table multiassetlocci add column if not exists endmeasureunitid varchar2(16);
-- a row's asset (FldMultiAssetNum): an asset of the row's site, whose location the row takes (asked first when
-- it has another); the rest of the stretch of a linear asset, which a new asset clears
alter table multiassetlocci add column if not exists startoffset decimal(15,3);
alter table multiassetlocci add column if not exists endoffset decimal(15,3);
alter table multiassetlocci add column if not exists basemeasureunitid varchar2(16);
alter table multiassetlocci add column if not exists startoffsetunitid varchar2(16);
alter table multiassetlocci add column if not exists endoffsetunitid varchar2(16);
alter table multiassetlocci add column if not exists startyoffsetref varchar2(20);
alter table multiassetlocci add column if not exists endyoffsetref varchar2(20);
alter table multiassetlocci add column if not exists startzoffsetref varchar2(20);
alter table multiassetlocci add column if not exists endzoffsetref varchar2(20);
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('MULTIASSETLOCCI', 'ASSETNUM', 'UPPER', 12, 'psdi.app.workorder.FldMultiAssetNum');
insert into maxobject (objectname, classname, description, persistent) values
  ('SIMULATION', 'psdi.mbo.NonPersistentMboSet', 'Simulation of a job plan on assets and locations', 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('SIMULATION', 'DESCRIPTION', 'ALN', 100, 0);
update maxrelationship set whereclause = 'recordkey = :wonum and recordclass = :woclass and siteid = :siteid and (assetnum is null'
  || ' or assetnum not in (select assetnum from asset where siteid = :siteid and islinear = 1))'
  where name = 'MULTIASSETLOCCI' and parent = 'WORKORDER';
insert into maxrelationship (name, parent, child, whereclause) values
  ('LINEARRELATED', 'WORKORDER', 'MULTIASSETLOCCI', 'recordkey = :wonum and recordclass = :woclass and siteid = :siteid'
    || ' and assetnum in (select assetnum from asset where siteid = :siteid and islinear = 1)'),
  ('ALLMULTIASSETLOCCI', 'SIMULATION', 'MULTIASSETLOCCI', '1 = 2'),
  ('ASSET', 'MULTIASSETLOCCI', 'ASSET', 'assetnum = :assetnum and siteid = :siteid'),
  ('LOCATION', 'MULTIASSETLOCCI', 'LOCATIONS', 'location = :location and siteid = :siteid');
update maxpresentation set presentation = replace(presentation, '<textbox id="main_jp_status" dataattribute="status"/>',
'<textbox id="main_jp_status" dataattribute="status"/>
          <pushbutton id="main_jp_simulate" label="Simulate" mxevent="simulate"/>') where app = 'JOBPLAN';
update maxpresentation set presentation = replace(presentation, '</presentation>',
'  <dialog id="simulate" label="Simulate" mboname="SIMULATION" beanclass="psdi.webclient.beans.jobplan.SimulationBean">
    <table id="simulate_multi" label="Assets and locations tried" relationship="ALLMULTIASSETLOCCI">
      <tablebody id="simulate_multi_tablebody">
        <tablecol id="simulate_multi_assetnum" dataattribute="assetnum"/>
        <tablecol id="simulate_multi_location" dataattribute="location"/>
        <tablecol id="simulate_multi_totalworkunits" dataattribute="totalworkunits"/>
      </tablebody>
    </table>
    <pushbutton id="simulate_multi_new" label="New Row" mxevent="addrow" targetid="simulate_multi"/>
    <textbox id="simulate_multi_row_assetnum" dataattribute="assetnum" datasrc="simulate_multi"/>
    <textbox id="simulate_multi_row_location" dataattribute="location" datasrc="simulate_multi"/>
    <textbox id="simulate_multi_row_totalworkunits" dataattribute="totalworkunits" datasrc="simulate_multi"/>
    <pushbutton id="simulate_close" label="Close" mxevent="dialogcancel"/>
  </dialog>
</presentation>') where app = 'JOBPLAN';
update maxpresentation set presentation = replace(presentation, '</presentation>',
'  <dialog id="simulate" label="Simulate Job Plan" mboname="SIMULATION" beanclass="psdi.webclient.beans.workorder.SimulationBean">
    <table id="simulate_multi" label="Assets and locations tried" relationship="ALLMULTIASSETLOCCI">
      <tablebody id="simulate_multi_tablebody">
        <tablecol id="simulate_multi_assetnum" dataattribute="assetnum"/>
        <tablecol id="simulate_multi_location" dataattribute="location"/>
        <tablecol id="simulate_multi_totalworkunits" dataattribute="totalworkunits"/>
        <tablecol id="simulate_multi_startmeasure" dataattribute="startmeasure"/>
        <tablecol id="simulate_multi_endmeasure" dataattribute="endmeasure"/>
      </tablebody>
    </table>
    <pushbutton id="simulate_multi_new" label="New Row" mxevent="addrow" targetid="simulate_multi"/>
    <pushbutton id="simulate_multi_delete" label="Delete Row" mxevent="toggledeleterow" targetid="simulate_multi"/>
    <textbox id="simulate_multi_row_assetnum" dataattribute="assetnum" datasrc="simulate_multi"/>
    <textbox id="simulate_multi_row_location" dataattribute="location" datasrc="simulate_multi"/>
    <textbox id="simulate_multi_row_totalworkunits" dataattribute="totalworkunits" datasrc="simulate_multi"/>
    <textbox id="simulate_multi_row_startmeasure" dataattribute="startmeasure" datasrc="simulate_multi"/>
    <textbox id="simulate_multi_row_endmeasure" dataattribute="endmeasure" datasrc="simulate_multi"/>
    <buttongroup id="simulate_buttons">
      <pushbutton id="simulate_updatewo" label="Update Work Order" mxevent="UPDATEWO"/>
      <pushbutton id="simulate_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>') where app = 'WOTRACK';
-- Enter Labor by Crew: the entries of a crew and day are kept before another crew (selectCrew) or
-- the crew's next working day (selectWorkDate) is chosen
update maxpresentation set presentation = replace(presentation, '<pushbutton id="enterbycrew_refresh" label="Refresh Crew" mxevent="refreshCrew"/>',
'<pushbutton id="enterbycrew_refresh" label="Refresh Crew" mxevent="refreshCrew"/>
    <pushbutton id="enterbycrew_selectcrew" label="Keep and Choose Another Crew" mxevent="selectCrew"/>
    <pushbutton id="enterbycrew_selectworkdate" label="Keep and Go to Next Work Date" mxevent="selectWorkDate"/>') where app = 'WOTRACK';
update maxpresentation set presentation = replace(presentation, '<table id="enterbycrew_tools" label="Tools" relationship="AMCREWWOTL">',
'<textbox id="enterbycrew_labor_row_regular" dataattribute="totalregularhours" datasrc="enterbycrew_labor" label="Regular hours of the labor chosen"/>
    <textbox id="enterbycrew_labor_row_actual" dataattribute="totalactualhours" datasrc="enterbycrew_labor" label="Actual hours of the labor chosen"/>
    <table id="enterbycrew_tools" label="Tools" relationship="AMCREWWOTL">') where app = 'WOTRACK';
-- the status dialog's OK runs as a long operation, prepared by WOChangeStatusBean.beforedolongop
update maxpresentation set presentation = replace(presentation, '<pushbutton id="status_ok" label="OK" mxevent="dialogok"/>',
  '<pushbutton id="status_ok" label="OK" mxevent="beforedolongop"/>') where app = 'WOTRACK';
-- the work order list: filtered, and its rows selected for the actions on several (NEWWRKPKG, ...)
update maxpresentation set presentation = replace(presentation, '<table id="results_showlist" label="Work Orders">',
  '<pushbutton id="results_select" label="Select Records" mxevent="toggleselectrecords" targetid="results_showlist"/>
        <table id="results_showlist" label="Work Orders" filterable="true">') where app = 'WOTRACK';

-- ---- LOCATION (LocationAppBean)
-- the status change of locations (LOCSTATUS, which checks through STATUSSUB that a status can
-- follow); the readings of a location's meters; the work and PMs of a location (VIEWWOPM, dialog
-- wopms_byloc over VIEWWOPMS, whose row takes the location it is opened on)
insert into maxobject (objectname, classname, persistent, siteorgtype, description) values
  ('LOCCHANGESTATUS', 'psdi.app.location.virtual.LocChangeStatusSet', 0, 'SITE', 'Location status change'),
  ('VIEWWOPMS', 'psdi.app.workorder.virtual.ViewWOPMsSet', 0, 'SITE', 'Work and PMs of a location or asset');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, domainid) values
  ('LOCCHANGESTATUS', 'STATUS', 'UPPER', 20, 0, 'LOCASSETSTATUS'), ('LOCCHANGESTATUS', 'MEMO', 'ALN', 50, 0, null),
  ('LOCCHANGESTATUS', 'ROLLTOALLCHILDREN', 'YORN', 1, 0, null), ('LOCCHANGESTATUS', 'ROLLTOALLASSETS', 'YORN', 1, 0, null),
  ('VIEWWOPMS', 'LOCATION', 'UPPER', 12, 0, null), ('VIEWWOPMS', 'ASSETNUM', 'UPPER', 12, 0, null),
  ('VIEWWOPMS', 'SITEID', 'UPPER', 8, 0, null);
insert into maxrelationship (name, parent, child, whereclause) values
  ('LOCCHANGESTATUS', 'LOCATIONS', 'LOCCHANGESTATUS', ''),
  ('LOCMETERREADING', 'LOCATIONS', 'LOCMETERREADING', 'location = :location and siteid = :siteid'),
  ('VIEWWOPMS', 'LOCATIONS', 'VIEWWOPMS', ''),
  ('VIEWWORK_BYLOC', 'VIEWWOPMS', 'WORKVIEW', 'siteid = :siteid and (recordkey in (select wonum from workorder where location = :location'
    || ' and siteid = :siteid) or recordkey in (select ticketid from ticket where location = :location and siteid = :siteid))'),
  ('PMS_BYLOC', 'VIEWWOPMS', 'PM', 'location = :location and siteid = :siteid');
insert into sigoption (app, optionname, description, sigoptionid) values
  ('LOCATION', 'LOCSTATUS', 'Change Status', sigoptionseq.nextval),
  ('LOCATION', 'ROUTEWF', 'Route Workflow', sigoptionseq.nextval),
  ('LOCATION', 'ADDSYS', 'Associate Systems', sigoptionseq.nextval),
  ('LOCATION', 'METREAD', 'Enter Meter Readings', sigoptionseq.nextval),
  ('LOCATION', 'METRESET', 'Reset/Replace Meter Readings', sigoptionseq.nextval),
  ('LOCATION', 'METHIST', 'Meter Reading History', sigoptionseq.nextval),
  ('LOCATION', 'VIEWWOPM', 'View Work Orders and PMs', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption
  where app = 'LOCATION' and optionname not in (select optionname from applicationauth where groupname = 'MAXADMIN' and app = 'LOCATION');
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid) values
  ('APPMENU', 'LOCATION', 20, 0, 'OPTION', 'LOCSTATUS', 'Change Status', 1, maxmenuseq.nextval),
  ('APPMENU', 'LOCATION', 30, 0, 'OPTION', 'ROUTEWF', 'Route Workflow', 1, maxmenuseq.nextval),
  ('APPMENU', 'LOCATION', 40, 0, 'OPTION', 'ADDSYS', 'Associate Systems', 1, maxmenuseq.nextval),
  ('APPMENU', 'LOCATION', 50, 0, 'OPTION', 'METREAD', 'Enter Meter Readings', 1, maxmenuseq.nextval),
  ('APPMENU', 'LOCATION', 60, 0, 'OPTION', 'METRESET', 'Reset/Replace Meter Readings', 1, maxmenuseq.nextval),
  ('APPMENU', 'LOCATION', 70, 0, 'OPTION', 'METHIST', 'Meter Reading History', 1, maxmenuseq.nextval),
  ('APPMENU', 'LOCATION', 80, 0, 'OPTION', 'VIEWWOPM', 'View Work Orders and PMs', 1, maxmenuseq.nextval);
update maxpresentation set presentation = replace(presentation,
'<pushbutton id="main_loc_newsa" label="New Service Address" mxevent="createNewSA"/>',
'<pushbutton id="main_loc_newsa" label="New Service Address" mxevent="createNewSA"/>
          <pushbutton id="main_loc_saparent" label="Make Address Top of Its Hierarchy" mxevent="convertsachildtoparent"/>
          <pushbutton id="main_loc_satemplate" label="Change Template State" mxevent="changeTemplateState"/>
          <textbox id="main_loc_status" dataattribute="status" inputmode="readonly"/>') where app = 'LOCATION';
update maxpresentation set presentation = replace(presentation, '</presentation>',
'  <dialog id="locstatus" label="Change Status" relationship="LOCCHANGESTATUS" beanclass="psdi.webclient.beans.common.ChangeStatusBean">
    <textbox id="locstatus_status" dataattribute="status" label="New Status"/>
    <textbox id="locstatus_memo" dataattribute="memo" label="Memo"/>
    <textbox id="locstatus_rolltoallchildren" dataattribute="rolltoallchildren" label="Locations under it too (Y/N)"/>
    <textbox id="locstatus_rolltoallassets" dataattribute="rolltoallassets" label="Assets at it too (Y/N)"/>
    <buttongroup id="locstatus_buttons">
      <pushbutton id="locstatus_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="locstatus_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="metread" label="Enter Meter Readings">
    <table id="metread_meters" label="Meters of the location" relationship="LOCATIONMETER">
      <tablebody id="metread_meters_tablebody">
        <tablecol id="metread_meters_metername" dataattribute="metername"/>
        <tablecol id="metread_meters_lastreading" dataattribute="lastreading"/>
        <tablecol id="metread_meters_newreading" dataattribute="newreading"/>
      </tablebody>
    </table>
    <textbox id="metread_meters_row_newreading" dataattribute="newreading" datasrc="metread_meters"/>
    <buttongroup id="metread_buttons">
      <pushbutton id="metread_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="metread_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="metreset" label="Reset/Replace Meter Readings">
    <table id="metreset_meters" label="Meters of the location" relationship="LOCATIONMETER">
      <tablebody id="metreset_meters_tablebody">
        <tablecol id="metreset_meters_metername" dataattribute="metername"/>
        <tablecol id="metreset_meters_lastreading" dataattribute="lastreading"/>
        <tablecol id="metreset_meters_lastreadingdate" dataattribute="lastreadingdate"/>
      </tablebody>
    </table>
    <textbox id="metreset_meters_row_lastreading" dataattribute="lastreading" datasrc="metreset_meters" label="Reading after the reset"/>
    <textbox id="metreset_meters_row_lastreadingdate" dataattribute="lastreadingdate" datasrc="metreset_meters" label="Date of the reset"/>
    <buttongroup id="metreset_buttons">
      <pushbutton id="metreset_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="metreset_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="methist" label="Meter Reading History">
    <table id="methist_readings" label="Readings of the location''s meters" relationship="LOCMETERREADING">
      <tablebody id="methist_readings_tablebody">
        <tablecol id="methist_readings_metername" dataattribute="metername"/>
        <tablecol id="methist_readings_readingdate" dataattribute="readingdate"/>
        <tablecol id="methist_readings_reading" dataattribute="reading"/>
      </tablebody>
    </table>
    <pushbutton id="methist_close" label="Close" mxevent="dialogcancel"/>
  </dialog>
  <dialog id="wopms_byloc" label="View Work Orders and PMs" relationship="VIEWWOPMS">
    <table id="wopms_byloc_work" label="Work orders and tickets of the location" relationship="VIEWWORK_BYLOC">
      <tablebody id="wopms_byloc_work_tablebody">
        <tablecol id="wopms_byloc_work_recordkey" dataattribute="recordkey"/>
        <tablecol id="wopms_byloc_work_class" dataattribute="class"/>
        <tablecol id="wopms_byloc_work_description" dataattribute="description"/>
        <tablecol id="wopms_byloc_work_status" dataattribute="status"/>
      </tablebody>
    </table>
    <table id="wopms_byloc_pms" label="PMs of the location" relationship="PMS_BYLOC">
      <tablebody id="wopms_byloc_pms_tablebody">
        <tablecol id="wopms_byloc_pms_pmnum" dataattribute="pmnum"/>
        <tablecol id="wopms_byloc_pms_description" dataattribute="description"/>
        <tablecol id="wopms_byloc_pms_status" dataattribute="status"/>
      </tablebody>
    </table>
    <pushbutton id="wopms_byloc_close" label="Close" mxevent="dialogcancel"/>
  </dialog>
</presentation>') where app = 'LOCATION';

-- ---- KPI: the app's saved reports, opened by their number (KPIAppBean.openreport); the Create
-- Report dialog's fields chosen by their rows, grouping/sorting/filter cleared, calculations built
-- from fields and operators, summaries of the report's columns, and Preview (CreateReportBean)
insert into maxrelationship (name, parent, child, whereclause) values ('APPREPORTS', 'KPIMAIN', 'REPORT', 'appname = ''KPI''');
update maxpresentation set presentation = replace(presentation,
'<pushbutton id="main_kpi_openlinked" label="Open Linked KPI" mxevent="openlinkedkpi"/>
        </section>',
'<pushbutton id="main_kpi_openlinked" label="Open Linked KPI" mxevent="openlinkedkpi"/>
        </section>
        <table id="main_kpi_reports" label="Reports of the app" relationship="APPREPORTS">
          <tablebody id="main_kpi_reports_tablebody">
            <tablecol id="main_kpi_reports_reportnum" dataattribute="reportnum"/>
            <tablecol id="main_kpi_reports_description" dataattribute="description"/>
          </tablebody>
        </table>
        <pushbutton id="main_kpi_openreport" label="Open Report" mxevent="openreport" inputs="value:Report number"/>') where app = 'KPI';
update maxpresentation set presentation = replace(replace(replace(presentation,
'<table id="selected_field_table" label="Selected Fields" relationship="REPORTADHOCFIELD_TEMP"',
'<pushbutton id="available_field_table_select" label="Select Available Fields" mxevent="toggleselectrecords" targetid="available_field_table"/>
    <pushbutton id="createrept_addselected" label="Add Selected" mxevent="addSelectedAttributes"/>
    <table id="selected_field_table" label="Selected Fields" displayrowsperpage="20" relationship="REPORTADHOCFIELD_TEMP"'),
'<textbox id="createrept_expression" dataattribute="expression_np"/>',
'<pushbutton id="selected_field_table_select" label="Select Selected Fields" mxevent="toggleselectrecords" targetid="selected_field_table"/>
    <pushbutton id="createrept_removeselected" label="Remove Selected" mxevent="removeSelectedAttributes"/>
    <textbox id="selected_field_table_grouplevel" dataattribute="grouplevel" datasrc="selected_field_table" label="Group level of the field chosen"/>
    <textbox id="selected_field_table_sortorder" dataattribute="sortorder" datasrc="selected_field_table" label="Sort (ASC/DESC) of the field chosen"/>
    <textbox id="createrept_filterattributename1" dataattribute="filterattributename1"/>
    <textbox id="createrept_filtervalue1" dataattribute="filtervalue1"/>
    <buttongroup id="createrept_clearbuttons">
      <pushbutton id="createrept_removegroup" label="Clear Grouping" mxevent="removeGroupFields"/>
      <pushbutton id="createrept_removesort" label="Clear Sorting" mxevent="removeSortFields"/>
      <pushbutton id="createrept_removefilter" label="Clear Filter" mxevent="removeFilterFields"/>
    </buttongroup>
    <table id="available_field_calc_table" label="Fields for calculations" beanclass="psdi.webclient.beans.report.ReportAttributesAvailableCalcBean">
      <tablebody id="available_field_calc_table_tablebody">
        <tablecol id="available_field_calc_table_attributename" dataattribute="attributename"/>
        <tablecol id="available_field_calc_table_title" dataattribute="title"/>
      </tablebody>
    </table>
    <pushbutton id="available_field_calc_table_select" label="Select Fields for the Calculation" mxevent="toggleselectrecords" targetid="available_field_calc_table"/>
    <pushbutton id="createrept_addcalcfields" label="Add to Expression" mxevent="addSelectedAttributesCalc"/>
    <buttongroup id="createrept_operators">
      <pushbutton id="createrept_op_add" label="+" mxevent="mathEvent" value="add"/>
      <pushbutton id="createrept_op_subtract" label="-" mxevent="mathEvent" value="subtract"/>
      <pushbutton id="createrept_op_multiply" label="*" mxevent="mathEvent" value="multiply"/>
      <pushbutton id="createrept_op_divide" label="/" mxevent="mathEvent" value="divide"/>
      <pushbutton id="createrept_op_open" label="(" mxevent="mathEvent" value="open_parenthesis"/>
      <pushbutton id="createrept_op_close" label=")" mxevent="mathEvent" value="close_parenthesis"/>
      <pushbutton id="createrept_op_date" label="Current Date" mxevent="mathEvent" value="curr_date"/>
    </buttongroup>
    <textbox id="createrept_expression" dataattribute="expression_np"/>'),
'<buttongroup id="createrept_buttons">',
'<buttongroup id="createrept_calcbuttons2">
      <pushbutton id="createrept_cancelexp" label="Clear Calculation" mxevent="cancelExpression"/>
      <pushbutton id="createrept_refreshcalc" label="Renumber Calculations" mxevent="refreshCalc"/>
    </buttongroup>
    <table id="available_field_sum_table" label="Columns to summarize" relationship="REPORTADHOCFIELD_TEMP" beanclass="psdi.webclient.beans.report.ReportAttributesAvailableSumBean">
      <tablebody id="available_field_sum_table_tablebody">
        <tablecol id="available_field_sum_table_attributename" dataattribute="attributename"/>
      </tablebody>
    </table>
    <pushbutton id="available_field_sum_table_select" label="Select Column to Summarize" mxevent="toggleselectrecords" targetid="available_field_sum_table"/>
    <pushbutton id="createrept_addsumfield" label="Summarize Selected" mxevent="addSelectedAttributesSum"/>
    <textbox id="createrept_sumattrname" dataattribute="sumattrname_np" inputmode="readonly"/>
    <buttongroup id="createrept_functions">
      <pushbutton id="createrept_fn_total" label="Total" mxevent="sumEvent" value="Total"/>
      <pushbutton id="createrept_fn_count" label="Count" mxevent="sumEvent" value="Count"/>
      <pushbutton id="createrept_fn_average" label="Average" mxevent="sumEvent" value="Average"/>
      <pushbutton id="createrept_fn_minimum" label="Minimum" mxevent="sumEvent" value="Minimum"/>
      <pushbutton id="createrept_fn_maximum" label="Maximum" mxevent="sumEvent" value="Maximum"/>
    </buttongroup>
    <textbox id="createrept_function" dataattribute="function_np" inputmode="readonly"/>
    <textbox id="createrept_sumdesc" dataattribute="sumdesc_np"/>
    <buttongroup id="createrept_sumbuttons">
      <pushbutton id="createrept_addsummary" label="Add Summary" mxevent="addSummary"/>
      <pushbutton id="createrept_cancelsummary" label="Clear Summary" mxevent="cancelSummary"/>
    </buttongroup>
    <table id="sum_listing_table" label="Summaries" relationship="REPORTADHOCSUM_TEMP" beanclass="psdi.webclient.beans.report.ReportExpressionsSumBean">
      <tablebody id="sum_listing_table_tablebody">
        <tablecol id="sum_listing_table_attributename" dataattribute="attributename"/>
        <tablecol id="sum_listing_table_sumfunction" dataattribute="sumfunction"/>
        <tablecol id="sum_listing_table_description" dataattribute="description"/>
      </tablebody>
    </table>
    <buttongroup id="createrept_buttons">
      <pushbutton id="createrept_preview" label="Preview" mxevent="previewReport"/>
      <pushbutton id="createrept_run" label="Run" mxevent="createuserreport"/>') where app = 'KPI';
-- the names of the summary functions shown for the function chosen (CreateReportBean.sumEvent)
merge into maxmessages (msggroup, msgkey, value) key (msggroup, msgkey) values
  ('reports', 'totalbutton', 'Total'), ('reports', 'countbutton', 'Count'), ('reports', 'averagebutton', 'Average'),
  ('reports', 'minimumbutton', 'Minimum'), ('reports', 'maximumbutton', 'Maximum'), ('reports', 'medianbutton', 'Median'),
  ('reports', 'modebutton', 'Mode');

-- ---- STARTCNTR: Create Template (StartCenterAppBean.createtemplate) makes a start center described
-- as a new template and opens it in the start center configuration app (SCCONFIG); Modify Templates
-- deletes a template by its row's Delete (ModifyTemplates.deleterow, asked first)
insert into maxmessages (msggroup, msgkey, value) values ('startcntr', 'newtemplate', 'New start center template');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('SCCONFIG', 'Start Center Configuration', 'SCCONFIG', 'RUN', 21001);
insert into sigoption (app, optionname, description, sigoptionid) values
  ('SCCONFIG', 'READ', 'Access to the app', sigoptionseq.nextval), ('SCCONFIG', 'SAVE', 'Save', sigoptionseq.nextval),
  ('STARTCNTR', 'CREATETEMPLATE', 'Create Template', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption
  where app = 'SCCONFIG' or (app = 'STARTCNTR' and optionname = 'CREATETEMPLATE');
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid) values
  ('APPTOOL', 'SCCONFIG', 10, 0, 'OPTION', 'SAVE', 'Save', 1, maxmenuseq.nextval);
insert into maxpresentation (app, maxpresentationid, presentation) values ('SCCONFIG', maxpresentationseq.nextval,
'<presentation id="scconfig" mboname="SCCONFIG" label="Start Center Configuration">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Start Centers" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_description" dataattribute="description"/>
            <tablecol id="results_showlist_userid" dataattribute="userid"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Start Center">
        <section id="main_sc">
          <textbox id="main_sc_description" dataattribute="description"/>
          <textbox id="main_sc_pagelayout" dataattribute="pagelayout"/>
        </section>
        <table id="main_sc_portlets" label="Portlets" relationship="LAYOUT">
          <tablebody id="main_sc_portlets_tablebody">
            <tablecol id="main_sc_portlets_portletid" dataattribute="portletid"/>
            <tablecol id="main_sc_portlets_layoutcolumn" dataattribute="layoutcolumn"/>
          </tablebody>
        </table>
        <pushbutton id="main_sc_portlets_new" label="New Row" mxevent="addrow" targetid="main_sc_portlets"/>
        <textbox id="main_sc_portlets_row_portletid" dataattribute="portletid" datasrc="main_sc_portlets"/>
        <textbox id="main_sc_portlets_row_layoutcolumn" dataattribute="layoutcolumn" datasrc="main_sc_portlets"/>
      </tab>
    </tabgroup>
  </page>
</presentation>');
update maxpresentation set presentation = replace(replace(presentation,
'<pushbutton id="sc_savetemplate" label="Save as Template" mxevent="savetemplate"/>',
'<pushbutton id="sc_savetemplate" label="Save as Template" mxevent="savetemplate"/>
      <pushbutton id="sc_createtemplate" label="Create Template" mxevent="createtemplate"/>'),
'<tablecol id="modtemplates_templates_pagelayout" dataattribute="pagelayout"/>',
'<tablecol id="modtemplates_templates_pagelayout" dataattribute="pagelayout"/>
        <tablecol id="modtemplates_templates_delete" label="Delete" mxevent="deleterow"/>') where app = 'STARTCNTR';

-- ---- MAPPRELD: the preloaded area's offline package made and downloaded (PreloadBboxBean; the
-- buttons' ids are those the bean enables); both are the spatial add-on's (service PLUSSGIS). An
-- area's package size and its offline area's package state are what the bean reads.
alter table mafmappreloadcfg add column if not exists packagesize decimal(15,2) default 0;
alter table oslcofflinearea add column if not exists packageprocessing smallint default 0;
alter table oslcofflinearea add column if not exists packageready smallint default 0;
update maxpresentation set presentation = replace(presentation, '<pushbutton id="preloadbbox_ok" label="OK" mxevent="dialogok"/>',
'<pushbutton id="map_sites_table_Preload_tabledetails_buttons_create_offline_package" label="Create Offline Package" mxevent="createOfflinePackage"/>
      <pushbutton id="map_sites_table_Preload_tabledetails_buttons_download_offline_package" label="Download Offline Package" mxevent="downloadOfflinePackage"/>
      <pushbutton id="preloadbbox_ok" label="OK" mxevent="dialogok"/>') where app = 'MAPPRELD';

-- ---- OSLCINTER: the resource type of an interaction's provider; choosing it lists its usages
-- again (OslcCommonBean.discover, also its Discover button), which the bean clears first
alter table oslcinteraction alter column resourcetype set data type varchar2(254);
insert into maxobject (objectname, classname, persistent, description) values
  ('OSLCRESOURCEUSAGE', 'psdi.mbo.NonPersistentMboSet', 0, 'Usages of an OSLC resource type');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('OSLCRESOURCEUSAGE', 'USAGE', 'ALN', 254, 0);
insert into maxrelationship (name, parent, child, whereclause) values ('USAGE', 'OSLCINTERACTION', 'OSLCRESOURCEUSAGE', '');
update maxpresentation set presentation = replace(presentation, '<textbox id="main_inter_appname" dataattribute="appname"/>',
'<textbox id="main_inter_appname" dataattribute="appname"/>
          <textbox id="main_inter_resourcetype" dataattribute="resourcetype" label="Resource Type"/>
          <pushbutton id="main_inter_discover" label="Discover" mxevent="discover"/>
        </section>
        <table id="main_inter_usage" label="Usages of the resource type" relationship="USAGE">
          <tablebody id="main_inter_usage_tablebody">
            <tablecol id="main_inter_usage_usage" dataattribute="usage"/>
          </tablebody>
        </table>
        <section id="main_inter_end">') where app = 'OSLCINTER';

-- ---- ASSET: the drilldown's node opened in its app (AssetLocDojoTreeBean.applink: its OK shows the
-- menu HYPERLINK of the chosen node's app; DUMMY is the menu of none) and a PM's work
-- (showAssetWorkDetails: the work and PMs of the asset, wopms_byasset, or of the location, wopms_byloc)
update maxpresentation set presentation = replace(presentation, '</menus>', '  <menu id="HYPERLINK">
    <menuitem id="HYPERLINK_applink" event="applink" label="Go To"/>
  </menu>
  <menu id="DUMMY">
    <menuitem id="DUMMY_none" label="No application to go to"/>
  </menu>
</menus>') where app = 'MENUS';
insert into maxrelationship (name, parent, child, whereclause) values
  ('VIEWWOPMS', 'ASSET', 'VIEWWOPMS', ''), ('VIEWWOPMS', 'EXTDRILLDOWN', 'VIEWWOPMS', ''),
  ('VIEWWORK_BYASSET', 'VIEWWOPMS', 'WORKVIEW', 'siteid = :siteid and (recordkey in (select wonum from workorder where assetnum = :assetnum'
    || ' and siteid = :siteid) or recordkey in (select ticketid from ticket where assetnum = :assetnum and siteid = :siteid))'),
  ('PMS_BYASSET', 'VIEWWOPMS', 'PM', 'assetnum = :assetnum and siteid = :siteid');
update maxpresentation set presentation = replace(replace(presentation,
'<pushbutton id="extended_drilldown_ext_button_2" label="OK" mxevent="dialogok"/>',
'<pushbutton id="extended_drilldown_workdetails" label="Work of the PM" mxevent="showAssetWorkDetails"/>
      <pushbutton id="extended_drilldown_ext_button_2" label="OK" mxevent="dialogok"/>'), '</presentation>',
'  <dialog id="wopms_byasset" label="Work Orders and PMs of the Asset" relationship="VIEWWOPMS">
    <table id="wopms_byasset_work" label="Work orders and tickets of the asset" relationship="VIEWWORK_BYASSET">
      <tablebody id="wopms_byasset_work_tablebody">
        <tablecol id="wopms_byasset_work_recordkey" dataattribute="recordkey"/>
        <tablecol id="wopms_byasset_work_class" dataattribute="class"/>
        <tablecol id="wopms_byasset_work_description" dataattribute="description"/>
        <tablecol id="wopms_byasset_work_status" dataattribute="status"/>
      </tablebody>
    </table>
    <table id="wopms_byasset_pms" label="PMs of the asset" relationship="PMS_BYASSET">
      <tablebody id="wopms_byasset_pms_tablebody">
        <tablecol id="wopms_byasset_pms_pmnum" dataattribute="pmnum"/>
        <tablecol id="wopms_byasset_pms_description" dataattribute="description"/>
      </tablebody>
    </table>
    <pushbutton id="wopms_byasset_close" label="Close" mxevent="dialogcancel"/>
  </dialog>
  <dialog id="wopms_byloc" label="Work Orders and PMs of the Location" relationship="VIEWWOPMS">
    <table id="wopms_byloc_work" label="Work orders and tickets of the location" relationship="VIEWWORK_BYLOC">
      <tablebody id="wopms_byloc_work_tablebody">
        <tablecol id="wopms_byloc_work_recordkey" dataattribute="recordkey"/>
        <tablecol id="wopms_byloc_work_class" dataattribute="class"/>
        <tablecol id="wopms_byloc_work_description" dataattribute="description"/>
      </tablebody>
    </table>
    <table id="wopms_byloc_pms" label="PMs of the location" relationship="PMS_BYLOC">
      <tablebody id="wopms_byloc_pms_tablebody">
        <tablecol id="wopms_byloc_pms_pmnum" dataattribute="pmnum"/>
        <tablecol id="wopms_byloc_pms_description" dataattribute="description"/>
      </tablebody>
    </table>
    <pushbutton id="wopms_byloc_close" label="Close" mxevent="dialogcancel"/>
  </dialog>
</presentation>') where app = 'ASSET';

-- ---- SRRELATE: a lookup closed keeping the value typed (OwnerCustBean.lucontinue); the selected
-- tickets related to a global one (RelateBean.relateToGlobal, then its dialog relateToGlobal)
update maxpresentation set presentation = replace(replace(replace(presentation,
'<pushbutton id="ownercust_refresh" label="Refresh" mxevent="REFRESHLIST"/>',
'<pushbutton id="ownercust_refresh" label="Refresh" mxevent="REFRESHLIST"/>
    <pushbutton id="ownercust_continue" label="Continue" mxevent="lucontinue"/>'),
'<pushbutton id="relate_ok" label="Relate" mxevent="relate" datasrc="relate_tickets"/>',
'<pushbutton id="relate_ok" label="Relate" mxevent="relate" datasrc="relate_tickets"/>
      <pushbutton id="relate_global" label="Relate to Global" mxevent="relateToGlobal" datasrc="relate_tickets"/>'),
'</presentation>',
'  <dialog id="relateToGlobal" label="Relate to Global">
    <section id="relateToGlobal_text" value="The selected tickets are related to the global ticket."/>
    <pushbutton id="relateToGlobal_ok" label="OK" mxevent="dialogok"/>
  </dialog>
</presentation>') where app = 'SRRELATE';
-- the dialog's rows are chosen by their links (Relate and Relate to Global act on those)
update maxpresentation set presentation = replace(presentation, '<table id="relate_tickets" label="Service Requests" relationship',
  '<table id="relate_tickets" label="Service Requests" selectmode="multiple" relationship') where app = 'SRRELATE';
update maxpresentation set presentation = replace(presentation, '<pushbutton id="main_sr_relate" label="Relate Tickets" mxevent="relate"/>',
'<pushbutton id="main_sr_relate" label="Relate Tickets" mxevent="relate"/>
          <textbox id="main_sr_isglobal" dataattribute="isglobal" label="Global"/>') where app = 'SRRELATE';
-- what Relate warns of: a ticket related already
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('ticket', 'RelatedRecordViolation', 'BMXAA6830W', '{1} {0} is already related to this record.');
insert into maxrelationship (name, parent, child, whereclause) values
  ('RELATEDRECORDS', 'SR', 'RELATEDRECORD', 'relatedreckey = :ticketid and relatedrecclass = :class'),
  ('RELATEDGLOBALREC', 'TICKET', 'RELATEDRECORD', 'recordkey = :ticketid and class = :class');
update maxpresentation set presentation = replace(presentation, '<textbox id="main_sr_isglobal" dataattribute="isglobal" label="Global"/>',
'<textbox id="main_sr_isglobal" dataattribute="isglobal" label="Global"/>
        </section>
        <table id="main_sr_related" label="Tickets related to this one" relationship="RELATEDRECORDS">
          <tablebody id="main_sr_related_tablebody">
            <tablecol id="main_sr_related_recordkey" dataattribute="recordkey"/>
            <tablecol id="main_sr_related_class" dataattribute="class"/>
          </tablebody>
        </table>
        <section id="main_sr_end">') where app = 'SRRELATE';

-- ---- VIEWSR: service requests viewed by their users (SearchBean, the app bean): the list searched
-- and cleared (searchsr, clearsr), a work log added (servicelog, dialog servicelog: the button's SearchBean is
-- over THISSR, the SR chosen, whose first record servicelog takes; the dialog works on it, its OK saves), solutions found
-- by words (a second SearchBean over SEARCHSOLUTION: find, text index queries, CONTAINS, which the database lacks and
-- the schema defines onto psdi.server.DBTextIndex; the long descriptions are searched as a text
-- index, LDTEXT's search type TEXT), the linear assets to filter by (filterByLinearAssets, dialog
-- FLTRLASET) and back to the list (returnSolution)
create alias if not exists contains for "psdi.server.DBTextIndex.contains";
merge into maxattribute (objectname, attributename, maxtype, length, searchtype) key (objectname, attributename) values
  ('LONGDESCRIPTION', 'LDTEXT', 'CLOB', 32000, 'TEXT');
insert into maxrelationship (name, parent, child, whereclause) values
  ('LINEARASSETS', 'SR', 'ASSET', 'siteid = :siteid and islinear = 1'),
  ('THISSR', 'SR', 'SR', 'ticketid = :ticketid and class = :class');
insert into maxapps (app, description, maintbname, apptype, maxappsid, originalapp) values
  ('VIEWSR', 'View Service Requests', 'TICKET', 'RUN', 21002, 'VIEWSR');
insert into sigoption (app, optionname, description, sigoptionid) values
  ('VIEWSR', 'READ', 'Access to the app', sigoptionseq.nextval), ('VIEWSR', 'SAVE', 'Save', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'VIEWSR';
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid) values
  ('APPTOOL', 'VIEWSR', 10, 0, 'OPTION', 'SAVE', 'Save', 1, maxmenuseq.nextval);
insert into maxpresentation (app, maxpresentationid, presentation) values ('VIEWSR', maxpresentationseq.nextval,
'<presentation id="viewsr" mboname="SR" beanclass="psdi.webclient.beans.servicedesk.SearchBean" label="View Service Requests">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Service Requests" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_ticketid" dataattribute="ticketid"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
            <tablecol id="results_showlist_status" dataattribute="status"/>
          </tablebody>
        </table>
        <pushbutton id="results_searchsr" label="Search" mxevent="searchsr"/>
        <pushbutton id="results_clearsr" label="Clear Search" mxevent="clearsr"/>
      </tab>
      <tab id="main" type="insert" label="Service Request">
        <section id="main_sr">
          <textbox id="main_sr_ticketid" dataattribute="ticketid" inputmode="readonly"/>
          <textbox id="main_sr_description" dataattribute="description" inputmode="readonly"/>
          <textbox id="main_sr_status" dataattribute="status" inputmode="readonly"/>
          <section id="main_sr_log" relationship="THISSR" beanclass="psdi.webclient.beans.servicedesk.SearchBean">
            <pushbutton id="main_sr_servicelog" label="Add Work Log" mxevent="servicelog"/>
          </section>
          <pushbutton id="main_sr_linear" label="Filter by Linear Assets" mxevent="filterByLinearAssets"/>
          <pushbutton id="main_sr_return" label="Return to List" mxevent="returnSolution"/>
        </section>
        <table id="main_sr_worklog" label="Work Log" relationship="WORKLOG">
          <tablebody id="main_sr_worklog_tablebody">
            <tablecol id="main_sr_worklog_description" dataattribute="description"/>
            <tablecol id="main_sr_worklog_createby" dataattribute="createby"/>
            <tablecol id="main_sr_worklog_createdate" dataattribute="createdate"/>
          </tablebody>
        </table>
        <section id="searchsol" label="Search Solutions" mboname="SEARCHSOLUTION" beanclass="psdi.webclient.beans.servicedesk.SearchBean">
          <textbox id="searchsol_description" dataattribute="description" label="Words of the solution"/>
          <pushbutton id="searchsol_find" label="Find Solutions" mxevent="find"/>
          <pushbutton id="searchsol_clear" label="Clear" mxevent="clear"/>
        </section>
        <table id="SearchSol" label="Solutions" mboname="SOLUTION">
          <tablebody id="SearchSol_tablebody">
            <tablecol id="SearchSol_solution" dataattribute="solution"/>
            <tablecol id="SearchSol_description" dataattribute="description"/>
            <tablecol id="SearchSol_status" dataattribute="status"/>
          </tablebody>
        </table>
      </tab>
    </tabgroup>
  </page>
  <dialog id="servicelog" label="Add Work Log" datasrc="main_sr_log">
    <section id="servicelog_entry" relationship="WORKLOG">
      <textbox id="servicelog_description" dataattribute="description" label="Note"/>
    </section>
    <buttongroup id="servicelog_buttons">
      <pushbutton id="servicelog_ok" label="OK" mxevent="SAVE"/>
      <pushbutton id="servicelog_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="FLTRLASET" label="Filter by Linear Assets">
    <table id="FLTRLASET_assets" label="Linear assets of the site" relationship="LINEARASSETS">
      <tablebody id="FLTRLASET_assets_tablebody">
        <tablecol id="FLTRLASET_assets_assetnum" dataattribute="assetnum"/>
        <tablecol id="FLTRLASET_assets_description" dataattribute="description"/>
      </tablebody>
    </table>
    <pushbutton id="FLTRLASET_close" label="Close" mxevent="dialogcancel"/>
  </dialog>
</presentation>');
-- the solutions that service requests find, written and made ACTIVE in the Solutions app
insert into maxobject (objectname, classname, persistent, description) values
  ('SOLCHANGESTATUS', 'psdi.app.solution.virtual.SolChangeStatusSet', 0, 'Solution status change');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, domainid) values
  ('SOLCHANGESTATUS', 'STATUS', 'UPPER', 20, 0, 'SOLUTIONSTATUS'), ('SOLCHANGESTATUS', 'MEMO', 'ALN', 50, 0, null);
insert into maxrelationship (name, parent, child, whereclause) values ('SOLCHANGESTATUS', 'SOLUTION', 'SOLCHANGESTATUS', '');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('SOLUTION', 'Solutions', 'SOLUTION', 'RUN', 21003);
insert into sigoption (app, optionname, description, sigoptionid) values
  ('SOLUTION', 'READ', 'Access to the app', sigoptionseq.nextval), ('SOLUTION', 'INSERT', 'New solution', sigoptionseq.nextval),
  ('SOLUTION', 'SAVE', 'Save', sigoptionseq.nextval), ('SOLUTION', 'STATUS', 'Change Status', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'SOLUTION';
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid) values
  ('APPTOOL', 'SOLUTION', 10, 0, 'OPTION', 'INSERT', 'New', 1, maxmenuseq.nextval),
  ('APPTOOL', 'SOLUTION', 20, 0, 'OPTION', 'SAVE', 'Save', 1, maxmenuseq.nextval),
  ('APPMENU', 'SOLUTION', 10, 0, 'OPTION', 'STATUS', 'Change Status', 1, maxmenuseq.nextval),
  ('APPMENU', 'SOLUTION', 20, 0, 'OPTION', 'NEWSR', 'Create Service Request', 1, maxmenuseq.nextval);
-- Create Service Request (NEWSR, SolutionAppBean): a resolved service request of the solution
insert into sigoption (app, optionname, description, sigoptionid) values ('SOLUTION', 'NEWSR', 'Create Service Request', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) values ('MAXADMIN', 'SOLUTION', 'NEWSR');
insert into maxpresentation (app, maxpresentationid, presentation) values ('SOLUTION', maxpresentationseq.nextval,
'<presentation id="solution" mboname="SOLUTION" beanclass="psdi.webclient.beans.solution.SolutionAppBean" label="Solutions">
  <page id="mainrec">
    <pushbutton id="solution_actions" label="Select Action" mxevent="showmenu" menutype="action"/>
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Solutions" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_solution" dataattribute="solution"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
            <tablecol id="results_showlist_status" dataattribute="status"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Solution">
        <section id="main_sol">
          <textbox id="main_sol_solution" dataattribute="solution"/>
          <textbox id="main_sol_description" dataattribute="description"/>
          <textbox id="main_sol_status" dataattribute="status" inputmode="readonly"/>
          <textbox id="main_sol_resolution" dataattribute="resolution"/>
        </section>
      </tab>
    </tabgroup>
  </page>
  <dialog id="status" label="Change Status" relationship="SOLCHANGESTATUS" beanclass="psdi.webclient.beans.common.ChangeStatusBean">
    <textbox id="status_status" dataattribute="status" label="New Status"/>
    <textbox id="status_memo" dataattribute="memo" label="Memo"/>
    <buttongroup id="status_buttons">
      <pushbutton id="status_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="status_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');

-- ---- WFDESIGN: the process's canvas in plain HTML (WFDesignAppBean's node and action events: the
-- canvas names the beans of its nodes and of the current node's actions, and each event's form sends
-- the request parameters the bean reads, as the designer client of mxe.webclient.wfdesigner.usewfapplet
-- does); Validate, View Synchronization (VIEWSYNC, dialog VIEWSYNC: the process's running instances)
alter table wfnode add column if not exists xcoordinate integer;
alter table wfnode add column if not exists ycoordinate integer;
insert into maxpropvalue (propname, propvalue) values ('mxe.webclient.wfdesigner.usewfapplet', '1');
-- a new process is its revision 1 (its nodes are of the revision)
merge into maxattribute (objectname, attributename, maxtype, length, defaultvalue) key (objectname, attributename) values
  ('WFPROCESS', 'PROCESSREV', 'INTEGER', 12, '1');
insert into autokey (autokeyname, prefix, seed, autokeyid) values ('WFNODEID', null, 1, 21001), ('WFACTIONID', null, 1, 21002);
insert into maxattribute (objectname, attributename, maxtype, length, autokeyname, domainid) values
  ('WFNODE', 'NODEID', 'INTEGER', 12, 'WFNODEID', null), ('WFACTION', 'ACTIONID', 'INTEGER', 12, 'WFACTIONID', null),
  ('WFNODE', 'NODETYPE', 'UPPER', 20, null, 'WFNODETYPE');
insert into maxrelationship (name, parent, child, whereclause) values
  ('NODES', 'WFPROCESS', 'WFNODE', 'processname = :processname and processrev = :processrev'),
  ('ACTIONS', 'WFNODE', 'WFACTION', 'processname = :processname and processrev = :processrev and ownernodeid = :nodeid'),
  ('INSTANCES', 'WFPROCESS', 'WFINSTANCE', 'processname = :processname and active = 1');
merge into maxmessages (msggroup, msgkey, value) key (msggroup, msgkey) values
  ('workflow', 'ViewSyncNotActive', 'Only an active process has instances to synchronize.');
-- Validate and Enable check what an instance needs (WFProcess.validateProcess): the object, a start
-- node, each node's type, actions between nodes of the revision; Validate tells a valid one so
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('workflow', 'nonodetype', 'BMXAA6832E', 'Node {0} of workflow process {1} has no node type.'),
  ('workflow', 'processvalid', 'BMXAA6833I', 'Workflow process {0} is valid.');
update maxpresentation set presentation = replace(presentation,
'<pushbutton id="main_proc_activate" label="Activate" mxevent="ACTIVATE"/>
        </section>',
'<pushbutton id="main_proc_activate" label="Activate" mxevent="ACTIVATE"/>
          <pushbutton id="main_proc_validate" label="Validate" mxevent="VALIDATE"/>
          <pushbutton id="main_proc_viewsync" label="View Synchronization" mxevent="VIEWSYNC"/>
        </section>
        <section id="wfcanvas" label="Canvas" nodedatasrc="wfcanvas_nodes" actiondatasrc="wfcanvas_actions">
          <table id="wfcanvas_nodes" label="Nodes" relationship="NODES">
            <tablebody id="wfcanvas_nodes_tablebody">
              <tablecol id="wfcanvas_nodes_nodeid" dataattribute="nodeid"/>
              <tablecol id="wfcanvas_nodes_nodetype" dataattribute="nodetype"/>
              <tablecol id="wfcanvas_nodes_title" dataattribute="title"/>
              <tablecol id="wfcanvas_nodes_xcoordinate" dataattribute="xcoordinate"/>
              <tablecol id="wfcanvas_nodes_ycoordinate" dataattribute="ycoordinate"/>
            </tablebody>
          </table>
          <textbox id="wfcanvas_nodes_row_title" dataattribute="title" datasrc="wfcanvas_nodes" label="Title of the node chosen"/>
          <pushbutton id="wfcanvas_addnode" label="Add Node" mxevent="addnode" targetid="wfcanvas" inputs="node_type:Type (start/task/input/interaction/condition/stop),node_x:X,node_y:Y"/>
          <pushbutton id="wfcanvas_movenode" label="Move Node" mxevent="movenode" targetid="wfcanvas" inputs="node_row:Row,node_x:X,node_y:Y"/>
          <pushbutton id="wfcanvas_selectnode" label="Select Node" mxevent="selectnode" targetid="wfcanvas" inputs="node_row:Row"/>
          <pushbutton id="wfcanvas_deletenode" label="Delete Node" mxevent="deletenode" targetid="wfcanvas" inputs="node_row:Row"/>
          <section id="wfcanvas_node" datasrc="wfcanvas_nodes">
            <table id="wfcanvas_actions" label="Actions of the node chosen" relationship="ACTIONS">
              <tablebody id="wfcanvas_actions_tablebody">
                <tablecol id="wfcanvas_actions_actionid" dataattribute="actionid"/>
                <tablecol id="wfcanvas_actions_ownernodeid" dataattribute="ownernodeid"/>
                <tablecol id="wfcanvas_actions_membernodeid" dataattribute="membernodeid"/>
                <tablecol id="wfcanvas_actions_ispositive" dataattribute="ispositive"/>
              </tablebody>
            </table>
          </section>
          <pushbutton id="wfcanvas_addaction" label="Add Action" mxevent="addaction" targetid="wfcanvas" inputs="node_row:Row of its node,owner_node_id:From node,member_node_id:To node,action_positive:Positive (1/0)"/>
          <pushbutton id="wfcanvas_selectaction" label="Select Action" mxevent="selectaction" targetid="wfcanvas" inputs="node_row:Row of its node,action_row:Row,action_index:Line"/>
          <pushbutton id="wfcanvas_deleteaction" label="Delete Action" mxevent="deleteaction" targetid="wfcanvas" inputs="node_row:Row of its node,action_row:Row"/>
        </section>') where app = 'WFDESIGN';
update maxpresentation set presentation = replace(presentation, '</presentation>',
'  <dialog id="VIEWSYNC" label="View Synchronization">
    <table id="viewsync_instances" label="Running instances of the process" relationship="INSTANCES">
      <tablebody id="viewsync_instances_tablebody">
        <tablecol id="viewsync_instances_processrev" dataattribute="processrev"/>
        <tablecol id="viewsync_instances_ownertable" dataattribute="ownertable"/>
        <tablecol id="viewsync_instances_ownerid" dataattribute="ownerid"/>
        <tablecol id="viewsync_instances_nodeid" dataattribute="nodeid"/>
      </tablebody>
    </table>
    <pushbutton id="viewsync_close" label="Close" mxevent="dialogcancel"/>
  </dialog>
  <dialog id="showerror" label="Designer">
    <section id="showerror_text" value="The designer refused the change: the nodes and actions show as they stand."/>
    <pushbutton id="showerror_ok" label="OK" mxevent="dialogcancel"/>
  </dialog>
</presentation>') where app = 'WFDESIGN';
-- Select Action: Create Revision (CREATEREV: the process saved, then its next revision, neither
-- enabled nor active, with its nodes and actions) and Clear Auto-Initiate (ATOINITCLR)
insert into sigoption (app, optionname, description, sigoptionid) values
  ('WFDESIGN', 'CREATEREV', 'Create Revision', sigoptionseq.nextval),
  ('WFDESIGN', 'ATOINITCLR', 'Clear Auto-Initiate', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) values ('MAXADMIN', 'WFDESIGN', 'CREATEREV'), ('MAXADMIN', 'WFDESIGN', 'ATOINITCLR');
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid) values
  ('APPMENU', 'WFDESIGN', 10, 0, 'OPTION', 'CREATEREV', 'Create Revision', 1, maxmenuseq.nextval),
  ('APPMENU', 'WFDESIGN', 20, 0, 'OPTION', 'ATOINITCLR', 'Clear Auto-Initiate', 1, maxmenuseq.nextval);
-- and the process's other actions (WFDesignAppBean): Deactivate (not active, nor auto-initiated), Disable (an
-- active one refused), Set Auto-Initiate (an active one only), Deletable and Not Deletable (DELETABLE), Resynchronize
-- (the running instances of its other revisions moved onto it)
insert into sigoption (app, optionname, description, sigoptionid) values
  ('WFDESIGN', 'DEACTIVATE', 'Deactivate', sigoptionseq.nextval), ('WFDESIGN', 'DISABLE', 'Disable', sigoptionseq.nextval),
  ('WFDESIGN', 'AUTOINIT', 'Set Auto-Initiate', sigoptionseq.nextval), ('WFDESIGN', 'DELETABLE', 'Deletable', sigoptionseq.nextval),
  ('WFDESIGN', 'NODELETE', 'Not Deletable', sigoptionseq.nextval), ('WFDESIGN', 'RESYNC', 'Resynchronize', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) values ('MAXADMIN', 'WFDESIGN', 'DEACTIVATE'), ('MAXADMIN', 'WFDESIGN', 'DISABLE'),
  ('MAXADMIN', 'WFDESIGN', 'AUTOINIT'), ('MAXADMIN', 'WFDESIGN', 'DELETABLE'), ('MAXADMIN', 'WFDESIGN', 'NODELETE'), ('MAXADMIN', 'WFDESIGN', 'RESYNC');
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid) values
  ('APPMENU', 'WFDESIGN', 30, 0, 'OPTION', 'DEACTIVATE', 'Deactivate', 1, maxmenuseq.nextval),
  ('APPMENU', 'WFDESIGN', 40, 0, 'OPTION', 'DISABLE', 'Disable', 1, maxmenuseq.nextval),
  ('APPMENU', 'WFDESIGN', 50, 0, 'OPTION', 'AUTOINIT', 'Set Auto-Initiate', 1, maxmenuseq.nextval),
  ('APPMENU', 'WFDESIGN', 60, 0, 'OPTION', 'DELETABLE', 'Deletable', 1, maxmenuseq.nextval),
  ('APPMENU', 'WFDESIGN', 70, 0, 'OPTION', 'NODELETE', 'Not Deletable', 1, maxmenuseq.nextval),
  ('APPMENU', 'WFDESIGN', 80, 0, 'OPTION', 'RESYNC', 'Resynchronize', 1, maxmenuseq.nextval);
update maxpresentation set presentation = replace(presentation, '<page id="mainrec">', '<page id="mainrec">
    <pushbutton id="wfdesign_actions" label="Select Action" mxevent="showmenu" menutype="action"/>') where app = 'WFDESIGN';
update maxpresentation set presentation = replace(presentation, '<textbox id="main_proc_active" dataattribute="active" inputmode="readonly"/>',
'<textbox id="main_proc_active" dataattribute="active" inputmode="readonly"/>
          <textbox id="main_proc_processrev" dataattribute="processrev" inputmode="readonly"/>
          <textbox id="main_proc_autoinitiate" dataattribute="autoinitiate" inputmode="readonly"/>') where app = 'WFDESIGN';

-- ---- attachments: ASSET lists its documents (DocLinksBean; a row's Delete, instantdelete, asks
-- first); Add Attachment (AddDocLinksBean) and Add Document (AddDocBean) upload one over the
-- attachments table their button names; a document marked Copy to Work Orders is what WOTRACK's
-- COPYLNK2WO copies. WOTRACK lists its documents, adds one through the app (AddDocLinksDrBean) or
-- from its communication (AddAttachmentsBean, saved with the communication CREATECOMM).
insert into maxmessages (msggroup, msgkey, value, options) values
  ('doclink', 'attachmentDelete', 'Delete the attachment?', 24);
-- a document's type is one of the document types, its list (the upload beans default it to the
-- first listed): ATTACHMENTS
merge into maxattribute (objectname, attributename, maxtype, length, classname) key (objectname, attributename) values
  ('DOCLINKS', 'DOCTYPE', 'UPPER', 16, 'psdi.app.doclink.FldDocType');
insert into doctypes (doctype, description, doctypesid) values ('ATTACHMENTS', 'Attachments', doctypesseq.nextval);
-- a document added from a file is uploaded unless the person says otherwise
update maxattribute set defaultvalue = '1' where objectname = 'DOCLINKS' and attributename = 'UPLOAD';
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('CREATECOMM', 'TEMPLATEID', 'UPPER', 20, 0),
  ('DOCLINKS', 'ADDINFO', 'YORN', 1, 0);
update maxpresentation set presentation = replace(replace(presentation,
'<pushbutton id="main_drilldown" label="Drilldown" mxevent="extended_drilldown"/>',
'<pushbutton id="main_drilldown" label="Drilldown" mxevent="extended_drilldown"/>
        <table id="main_asset_docs" label="Attachments" relationship="DOCLINKS" beanclass="psdi.webclient.beans.doclinks.DocLinksBean">
          <tablebody id="main_asset_docs_tablebody">
            <tablecol id="main_asset_docs_document" dataattribute="document"/>
            <tablecol id="main_asset_docs_doctype" dataattribute="doctype"/>
            <tablecol id="main_asset_docs_copylinktowo" dataattribute="copylinktowo"/>
            <tablecol id="main_asset_docs_delete" label="Delete" mxevent="instantdelete"/>
          </tablebody>
        </table>
        <textbox id="main_asset_docs_row_copylinktowo" dataattribute="copylinktowo" datasrc="main_asset_docs" label="Copy to Work Orders (Y/N)"/>
        <pushbutton id="main_asset_addattach" label="Add Attachment" mxevent="addattach" datasrc="main_asset_docs"/>
        <pushbutton id="main_asset_adddoc" label="Add Document" mxevent="adddoc" datasrc="main_asset_docs"/>'),
'</presentation>',
'  <dialog id="addattach" label="Add Attachment" beanclass="psdi.webclient.beans.doclinks.AddDocLinksBean">
    <textbox id="addattach_description" dataattribute="description"/>
    <textbox id="addattach_upload" dataattribute="upload" label="Upload"/>
    <textbox id="addattach_urlname" dataattribute="urlname" label="Address (when not uploaded)"/>
    <uploadfile id="addattach_file" label="File" mxevent="dialogok"/>
    <pushbutton id="addattach_cancel" label="Cancel" mxevent="dialogcancel"/>
  </dialog>
  <dialog id="adddoc" label="Add Document" beanclass="psdi.webclient.beans.doclinks.AddDocBean">
    <textbox id="adddoc_description" dataattribute="description"/>
    <textbox id="adddoc_upload" dataattribute="upload" label="Upload"/>
    <textbox id="adddoc_urlname" dataattribute="urlname" label="Address (when not uploaded)"/>
    <uploadfile id="adddoc_file" label="File" mxevent="dialogok"/>
    <pushbutton id="adddoc_cancel" label="Cancel" mxevent="dialogcancel"/>
  </dialog>
</presentation>') where app = 'ASSET';
update maxpresentation set presentation = replace(replace(presentation,
'<textbox id="main_multiassetlocci_row_location" dataattribute="location" datasrc="main_multiassetlocci"/>',
'<textbox id="main_multiassetlocci_row_location" dataattribute="location" datasrc="main_multiassetlocci"/>
        </section>
        <table id="main_wo_docs" label="Attachments" relationship="DOCLINKS">
          <tablebody id="main_wo_docs_tablebody">
            <tablecol id="main_wo_docs_document" dataattribute="document"/>
            <tablecol id="main_wo_docs_doctype" dataattribute="doctype"/>
            <tablecol id="main_wo_docs_urlname" dataattribute="urlname" type="attachment"/>
          </tablebody>
        </table>
        <section id="main_wo_docs_buttons">
          <pushbutton id="main_wo_addattach" label="Add Attachment" mxevent="woattach" datasrc="main_wo_docs"/>'),
'</presentation>',
'  <dialog id="woattach" label="Add Attachment" beanclass="psdi.webclient.beans.doclinks.AddDocLinksDrBean">
    <textbox id="woattach_description" dataattribute="description"/>
    <textbox id="woattach_upload" dataattribute="upload" label="Upload"/>
    <textbox id="woattach_urlname" dataattribute="urlname" label="Address (when not uploaded)"/>
    <uploadfile id="woattach_file" label="File" mxevent="dialogok"/>
    <pushbutton id="woattach_cancel" label="Cancel" mxevent="dialogcancel"/>
  </dialog>
  <dialog id="commattach" label="Attach File to the Communication" beanclass="psdi.webclient.beans.doclinks.AddAttachmentsBean">
    <textbox id="commattach_description" dataattribute="description"/>
    <textbox id="commattach_upload" dataattribute="upload" label="Upload"/>
    <textbox id="commattach_urlname" dataattribute="urlname" label="Address (when not uploaded)"/>
    <uploadfile id="commattach_file" label="File" mxevent="dialogok"/>
    <pushbutton id="commattach_cancel" label="Cancel" mxevent="dialogcancel"/>
  </dialog>
</presentation>') where app = 'WOTRACK';

-- ---- PERSON: Import Data previews a file (loadData with Preview Y: the preview results dialog),
-- then imports the file last posted (importdata); the records read of it (readCountFile) are no
-- event: loadData reads them into its message of a limited import
update maxpresentation set presentation = replace(replace(replace(presentation,
'<textbox id="ifimport_delimiter" dataattribute="delimiter"/>',
'<textbox id="ifimport_delimiter" dataattribute="delimiter"/>
    <textbox id="ifimport_textqualifier" dataattribute="textqualifier"/>
    <textbox id="ifimport_maxcount" dataattribute="maxcount"/>
    <textbox id="ifimport_ispreview" dataattribute="ispreview" label="Preview (Y/N)"/>'),
'<pushbutton id="ifimport_cancel" label="Cancel" mxevent="dialogcancel"/>',
'<pushbutton id="ifimport_importdata" label="Import the File Posted Last" mxevent="importdata"/>
      <pushbutton id="ifimport_cancel" label="Cancel" mxevent="dialogcancel"/>'), '</presentation>',
'  <dialog id="ifimportpreviewresults" label="Preview of the Import">
    <section id="ifimportpreviewresults_text" value="The file was read and checked; nothing was saved. Import it from Import Data with Preview N."/>
    <pushbutton id="ifimportpreviewresults_close" label="Close" mxevent="dialogcancel"/>
  </dialog>
</presentation>') where app = 'PERSON';

-- ---- INVUSAGE: the reservations of Select Reserved Items filtered (the dialog bean's filterrows,
-- which a table's filter row now calls), stepped through (scrollnext, scrollprev) and chosen by
-- their links (OK makes the chosen ones lines)
update maxpresentation set presentation = replace(replace(presentation,
'<table id="selectreserveditems_table" label="Reservations">',
'<table id="selectreserveditems_table" label="Reservations" datasrc="selectreserveditems" filterable="true" selectmode="multiple">'),
'<pushbutton id="selectreserveditems_ok" label="OK" mxevent="dialogok"/>',
'<pushbutton id="selectreserveditems_prev" label="Previous" mxevent="scrollprev"/>
      <pushbutton id="selectreserveditems_next" label="Next" mxevent="scrollnext"/>
      <pushbutton id="selectreserveditems_ok" label="OK" mxevent="dialogok"/>') where app = 'INVUSAGE';
-- the shipment of a usage (SHIPMENT of INVUSE, listed on the usage; it carries the usage's number, as
-- its lines do, and its site as FROMSITEID, by which a shipment's receipt message finds it): entered
-- from its status change, whose dialog status opens the split dialog (its Split
-- Usage Quantity, or its OK with SHIPPED, InvUseChangeStatusBean); the split's OK (VALIDATEQTY), with
-- SHIPPED pending, gives the lines their shipment lines and opens the dialog createshipment
-- (InvUseLineShipmentBean: a ship date is required; OK saves the status change, the usage, its
-- shipment lines and its shipment)
create table shipment (shipmentnum varchar2(12), siteid varchar2(8), orgid varchar2(8), invusenum varchar2(12),
  fromsiteid varchar2(8), shipdate timestamp, carrier varchar2(30), shipmentid bigint primary key);
create sequence shipmentseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('SHIPMENT', 'SHIPMENT', 'psdi.app.po.ShipmentSet', 'SITE', 'Shipments of inventory usage');
insert into autokey (autokeyname, prefix, seed, autokeyid) values ('SHIPMENTNUM', null, 1001, 21003);
insert into maxattribute (objectname, attributename, maxtype, length, autokeyname, title) values
  ('SHIPMENT', 'SHIPMENTNUM', 'UPPER', 12, 'SHIPMENTNUM', 'Shipment'), ('SHIPMENT', 'SHIPDATE', 'DATETIME', 0, null, 'Ship Date');
insert into maxrelationship (name, parent, child, whereclause) values ('SHIPMENT', 'INVUSE', 'SHIPMENT', 'invusenum = :invusenum and shipmentnum = :invusenum and siteid = :siteid and fromsiteid = :siteid');
insert into maxmessages (msggroup, msgkey, value) values
  ('inventory', 'StatusChangeSuccess', 'The status of inventory usage {0} was changed.');
update maxpresentation set presentation = replace(replace(presentation,
'<pushbutton id="main_use_split" label="Split Usage Quantity" mxevent="SPLITUSAGEQTY"/>',
'<pushbutton id="main_use_split" label="Split Usage Quantity" mxevent="SPLITUSAGEQTY"/>
          <pushbutton id="main_use_status" label="Change Status" mxevent="status"/>
        </section>
        <table id="main_use_shipment" label="Shipments" relationship="SHIPMENT">
          <tablebody id="main_use_shipment_tablebody">
            <tablecol id="main_use_shipment_shipmentnum" dataattribute="shipmentnum"/>
            <tablecol id="main_use_shipment_shipdate" dataattribute="shipdate"/>
            <tablecol id="main_use_shipment_carrier" dataattribute="carrier"/>
          </tablebody>
        </table>
        <section id="main_use_end">'), '</presentation>',
'  <dialog id="status" label="Change Status" relationship="INVUSECHANGESTATUS" beanclass="psdi.webclient.beans.invusage.InvUseChangeStatusBean">
    <textbox id="status_status" dataattribute="status" label="New Status"/>
    <buttongroup id="status_buttons">
      <pushbutton id="status_shipment" label="Split Usage Quantity" mxevent="SPLITUSAGEQTY" datasrc="MAINRECORD"/>
      <pushbutton id="status_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="status_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="createshipment" label="Shipment" beanclass="psdi.webclient.beans.invusage.InvUseLineShipmentBean">
    <pushbutton id="shipment_new" label="New Shipment" mxevent="addrow" targetid="main_use_shipment"/>
    <textbox id="shipment_shipmentnum" dataattribute="shipmentnum" datasrc="main_use_shipment" inputmode="readonly"/>
    <textbox id="shipment_shipdate" dataattribute="shipdate" datasrc="main_use_shipment"/>
    <textbox id="shipment_carrier" dataattribute="carrier" datasrc="main_use_shipment"/>
    <buttongroup id="shipment_buttons">
      <pushbutton id="shipment_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="shipment_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>') where app = 'INVUSAGE';

-- ---- INVENTOR: rotating items received into the storeroom as assets (dialog receiverotatingitems
-- over the item's assets at the storeroom, ReceiveRotatingItemsBean: OK saves the new ones)
insert into maxrelationship (name, parent, child, whereclause) values
  ('ROTATINGASSETS', 'INVENTORY', 'ASSET', 'itemnum = :itemnum and location = :location and siteid = :siteid'),
  ('ITEM', 'ASSET', 'ITEM', 'itemnum = :itemnum and itemsetid = :itemsetid');
update maxpresentation set presentation = replace(replace(presentation,
'<textbox id="main_inv_location" dataattribute="location"/>',
'<textbox id="main_inv_location" dataattribute="location"/>
          <pushbutton id="main_inv_receiverot" label="Receive Rotating Items" mxevent="receiverotatingitems"/>'), '</presentation>',
'  <dialog id="receiverotatingitems" label="Receive Rotating Items" relationship="ROTATINGASSETS" beanclass="psdi.webclient.beans.shiprec.ReceiveRotatingItemsBean">
    <table id="receiverotatingitems_assets" label="Assets of the item at the storeroom">
      <tablebody id="receiverotatingitems_assets_tablebody">
        <tablecol id="receiverotatingitems_assets_assetnum" dataattribute="assetnum"/>
        <tablecol id="receiverotatingitems_assets_description" dataattribute="description"/>
      </tablebody>
    </table>
    <pushbutton id="receiverotatingitems_new" label="New Row" mxevent="addrow" targetid="receiverotatingitems_assets"/>
    <textbox id="receiverotatingitems_row_assetnum" dataattribute="assetnum" datasrc="receiverotatingitems_assets"/>
    <textbox id="receiverotatingitems_row_description" dataattribute="description" datasrc="receiverotatingitems_assets"/>
    <buttongroup id="receiverotatingitems_buttons">
      <pushbutton id="receiverotatingitems_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="receiverotatingitems_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>') where app = 'INVENTOR';

-- ---- WOTRACK: the work on the work order's configuration item (View Work by CI: dialog viewworkbyci
-- over VIEWWOPMS, its table ViewWOByCIBean over the other work whose assets and locations name the
-- CI, VIEWWORK_BYCI; Refresh, doRefresh, fetches it again)
insert into maxattribute (objectname, attributename, maxtype, length, persistent, defaultvalue) values
  ('VIEWWOPMS', 'CINUM', 'UPPER', 20, 0, null), ('VIEWWOPMS', 'SHOWCONTAINMENTCIS', 'YORN', 1, 0, '0');
insert into maxrelationship (name, parent, child, whereclause) values
  ('VIEWWOPMS', 'WORKORDER', 'VIEWWOPMS', ''),
  ('VIEWWORK_BYCI', 'VIEWWOPMS', 'WORKVIEW', 'exists (select 1 from multiassetlocci where multiassetlocci.cinum = :cinum'
    || ' and multiassetlocci.recordkey = workview.recordkey and multiassetlocci.recordclass = workview.class)');
insert into sigoption (app, optionname, description, sigoptionid) values ('WOTRACK', 'VIEWWORKBYCI', 'View Work by CI', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) values ('MAXADMIN', 'WOTRACK', 'VIEWWORKBYCI');
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid) values
  ('APPMENU', 'WOTRACK', 195, 0, 'OPTION', 'VIEWWORKBYCI', 'View Work by CI', 1, maxmenuseq.nextval);
update maxpresentation set presentation = replace(replace(presentation,
'<textbox id="main_multiassetlocci_row_location" dataattribute="location" datasrc="main_multiassetlocci"/>',
'<textbox id="main_multiassetlocci_row_location" dataattribute="location" datasrc="main_multiassetlocci"/>
          <textbox id="main_multiassetlocci_row_cinum" dataattribute="cinum" datasrc="main_multiassetlocci"/>'), '</presentation>',
'  <dialog id="viewworkbyci" label="View Work by CI" relationship="VIEWWOPMS">
    <textbox id="viewworkbyci_cinum" dataattribute="cinum" label="Configuration Item" inputmode="readonly"/>
    <table id="viewworkbyci_work" label="Other work orders and tickets on the CI" beanclass="psdi.webclient.beans.common.ViewWOByCIBean">
      <tablebody id="viewworkbyci_work_tablebody">
        <tablecol id="viewworkbyci_work_recordkey" dataattribute="recordkey"/>
        <tablecol id="viewworkbyci_work_class" dataattribute="class"/>
        <tablecol id="viewworkbyci_work_description" dataattribute="description"/>
      </tablebody>
    </table>
    <pushbutton id="viewworkbyci_refresh" label="Refresh" mxevent="doRefresh" targetid="viewworkbyci_work"/>
    <pushbutton id="viewworkbyci_close" label="Close" mxevent="dialogcancel"/>
  </dialog>
</presentation>') where app = 'WOTRACK';

-- ---- ASSET: the linear visual control (its data sets: the page's work orders, WorkOrders over
-- workorders_datasrc and its table work_tabs_wo_table, and the asset's children,
-- GroupedChildrenDataSet); licensed, so the tab is made only where the LINEAR key is held
update maxpresentation set presentation = replace(presentation, '    </tabgroup>',
'      <tab id="linear" label="Linear" licensekey="LINEAR">
        <section id="workorders_datasrc" relationship="OPENWO">
          <table id="work_tabs_wo_table" label="Work Orders" datasrc="workorders_datasrc">
            <tablebody id="work_tabs_wo_table_tablebody" displayrowsperpage="10">
              <tablecol id="work_tabs_wo_table_wonum" dataattribute="wonum"/>
              <tablecol id="work_tabs_wo_table_description" dataattribute="description"/>
            </tablebody>
          </table>
        </section>
        <linearvisualcontrol id="linear_view"/>
      </tab>
    </tabgroup>') where app = 'ASSET';
