-- Apps and dialogs that reach UI beans built by part G but shipped in no other app (helper REACH).

-- asset meters: an asset's meter reading history, corrected in the Manage Meter Reading History
-- dialog (MeterHistoryUpdateBean) over the readings of the asset (METERREADINGS)
alter table meterreading add column if not exists ismodificationadelta smallint default 0;
alter table meterreading add column if not exists reason varchar2(100);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('ASSETMETER', 'LASTREADINGDATENEW', 'DATETIME', 0, 0);
insert into maxrelationship (name, parent, child, whereclause) values ('METERREADINGS', 'ASSET', 'METERREADING', 'assetnum = :assetnum and siteid = :siteid');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('ASSETMTR', 'Asset Meters', 'ASSET', 'RUN', 7301);
insert into sigoption (app, optionname, description, sigoptionid) values ('ASSETMTR', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('ASSETMTR', 'MRHIST', 'Manage Meter Reading History', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'ASSETMTR';
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('APPMENU', 'ASSETMTR', 10, 0, 'OPTION', 'MRHIST', 'Manage Meter Reading History', 1, maxmenuseq.nextval);
insert into maxpresentation (app, maxpresentationid, presentation) values ('ASSETMTR', maxpresentationseq.nextval,
'<presentation id="assetmtr" mboname="ASSET" label="Asset Meters">
  <page id="mainrec">
    <pushbutton id="assetmtr_actions" label="Select Action" mxevent="showmenu" menutype="action"/>
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Assets" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_assetnum" dataattribute="assetnum"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Asset">
        <section id="main_asset">
          <textbox id="main_asset_assetnum" dataattribute="assetnum"/>
        </section>
      </tab>
    </tabgroup>
  </page>
  <dialog id="mrhist" label="Manage Meter Reading History">
    <table id="mrhist_readings" label="Readings" relationship="METERREADINGS" beanclass="psdi.webclient.beans.meter.MeterHistoryUpdateBean">
      <tablebody id="mrhist_readings_tablebody">
        <tablecol id="mrhist_readings_readingdate" dataattribute="readingdate"/>
        <tablecol id="mrhist_readings_metername" dataattribute="metername"/>
        <tablecol id="mrhist_readings_reading" dataattribute="reading"/>
      </tablebody>
    </table>
    <textbox id="mrhist_modifiedreading" dataattribute="modifiedreading" datasrc="mrhist_readings"/>
    <textbox id="mrhist_modifieddelta" dataattribute="modifieddelta" datasrc="mrhist_readings"/>
    <buttongroup id="mrhist_buttons">
      <pushbutton id="mrhist_ok" label="OK" mxevent="updatereading" datasrc="mrhist_readings"/>
      <pushbutton id="mrhist_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');

-- job plans: the list's bean is JobPlanBean; Revise (event REVISE) on the list's current job plan
-- opens the revise dialog for an active job plan with no pending revision, and refuses any other
insert into maxmessages (msggroup, msgkey, value) values ('pluscjp', 'onlyReviseActive', 'Only an active job plan can be revised.');
insert into maxmessages (msggroup, msgkey, value) values ('pluscjp', 'AlreadyInRevisionStatus', 'The job plan already has a revision pending.');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('JOBPLAN', 'Job Plans', 'JOBPLAN', 'RUN', 7302);
insert into sigoption (app, optionname, description, sigoptionid) values ('JOBPLAN', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'JOBPLAN';
insert into maxpresentation (app, maxpresentationid, presentation) values ('JOBPLAN', maxpresentationseq.nextval,
'<presentation id="jobplan" mboname="JOBPLAN" label="Job Plans">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Job Plans" filterable="true" beanclass="psdi.webclient.beans.workorder.JobPlanBean">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_jpnum" dataattribute="jpnum"/>
            <tablecol id="results_showlist_status" dataattribute="status"/>
          </tablebody>
        </table>
        <pushbutton id="results_revise" label="Revise" mxevent="REVISE" datasrc="results_showlist"/>
      </tab>
      <tab id="main" type="insert" label="Job Plan">
        <section id="main_jp">
          <textbox id="main_jp_jpnum" dataattribute="jpnum"/>
          <textbox id="main_jp_status" dataattribute="status"/>
        </section>
      </tab>
    </tabgroup>
  </page>
  <dialog id="revise" label="Revise Job Plan">
    <textbox id="revise_jpnum" dataattribute="jpnum"/>
    <textbox id="revise_pluscrevnum" dataattribute="pluscrevnum"/>
    <buttongroup id="revise_buttons">
      <pushbutton id="revise_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="revise_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');
