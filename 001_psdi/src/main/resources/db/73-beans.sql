-- Apps and dialogs that reach UI beans shipped in no other app.

-- asset meters: an asset's meter reading history, corrected in the Manage Meter Reading History
-- dialog (MeterHistoryUpdateBean) over the readings of the asset (METERREADINGS); the asset's
-- attachments (DocLinksControlBean): only printable documents are printed with the record; the
-- Repair Facility dialog of the list (OrgSetDependentForConditionalUIBean over ORGSETHOLDER) takes
-- a repair facility only when the listed assets are of one organization
alter table meterreading add column if not exists ismodificationadelta smallint default 0;
alter table meterreading add column if not exists reason varchar2(100);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('ASSETMETER', 'LASTREADINGDATENEW', 'DATETIME', 0, 0);
insert into maxrelationship (name, parent, child, whereclause) values ('DOCLINKS', 'ASSET', 'DOCLINKS', 'ownertable = ''ASSET'' and ownerid = :assetid');
insert into maxmessages (msggroup, msgkey, value) values ('doclink', 'printdocerror', 'Documents of type {0} cannot be printed with the record; printable types: {1}.');
insert into maxrelationship (name, parent, child, whereclause) values ('METERREADINGS', 'ASSET', 'METERREADING', 'assetnum = :assetnum and siteid = :siteid');
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values
  ('ORGSETHOLDER', null, 'psdi.app.common.OrgSetHolderForConditionalUISet', 0, 'SYSTEM', 'The organizations of the records a dialog acts on');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values
  ('ORGSETHOLDER', 'USEASSETDEFREPFAC', 'YORN', 1, 0), ('ORGSETHOLDER', 'REPFACSITEID', 'UPPER', 8, 0),
  ('ORGSETHOLDER', 'REPAIRFACILITY', 'UPPER', 12, 0);
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('ASSETMTR', 'Asset Meters', 'ASSET', 'RUN', 7301);
insert into sigoption (app, optionname, description, sigoptionid) values ('ASSETMTR', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('ASSETMTR', 'SAVE', 'Save', sigoptionseq.nextval);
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
        <pushbutton id="results_repfac" label="Repair Facility" mxevent="repfac"/>
      </tab>
      <tab id="main" type="insert" label="Asset">
        <section id="main_asset">
          <textbox id="main_asset_assetnum" dataattribute="assetnum"/>
        </section>
        <table id="main_docs" label="Attachments" relationship="DOCLINKS" beanclass="psdi.webclient.beans.doclinks.DocLinksControlBean">
          <tablebody id="main_docs_tablebody">
            <tablecol id="main_docs_document" dataattribute="document"/>
            <tablecol id="main_docs_urlname" dataattribute="urlname"/>
            <tablecol id="main_docs_printthrulink" dataattribute="printthrulink"/>
          </tablebody>
        </table>
        <textbox id="main_docs_print" dataattribute="printthrulink" datasrc="main_docs"/>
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
  <dialog id="repfac" label="Repair Facility" mboname="ORGSETHOLDER" beanclass="psdi.webclient.beans.repfacility.OrgSetDependentForConditionalUIBean">
    <textbox id="repfac_repairfacility" dataattribute="repairfacility"/>
    <pushbutton id="repfac_ok" label="OK" mxevent="dialogok"/>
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
          <textbox id="main_jp_description" dataattribute="description"/>
          <textbox id="main_jp_jpduration" dataattribute="jpduration"/>
          <textbox id="main_jp_status" dataattribute="status"/>
        </section>
        <table id="main_jptask" label="Tasks" relationship="JOBTASK">
          <tablebody id="main_jptask_tablebody">
            <tablecol id="main_jptask_jptask" dataattribute="jptask"/>
            <tablecol id="main_jptask_description" dataattribute="description"/>
            <tablecol id="main_jptask_taskduration" dataattribute="taskduration"/>
          </tablebody>
        </table>
        <pushbutton id="main_jptask_new" label="New Row" mxevent="addrow" datasrc="main_jptask"/>
        <textbox id="main_jptask_row_jptask" dataattribute="jptask" datasrc="main_jptask"/>
        <textbox id="main_jptask_row_description" dataattribute="description" datasrc="main_jptask"/>
        <textbox id="main_jptask_row_taskduration" dataattribute="taskduration" datasrc="main_jptask"/>
        <table id="main_joblabor" label="Labor" relationship="JOBLABOR">
          <tablebody id="main_joblabor_tablebody">
            <tablecol id="main_joblabor_jptask" dataattribute="jptask"/>
            <tablecol id="main_joblabor_craft" dataattribute="craft"/>
            <tablecol id="main_joblabor_quantity" dataattribute="quantity"/>
            <tablecol id="main_joblabor_laborhrs" dataattribute="laborhrs"/>
            <tablecol id="main_joblabor_rate" dataattribute="rate"/>
          </tablebody>
        </table>
        <pushbutton id="main_joblabor_new" label="New Row" mxevent="addrow" datasrc="main_joblabor"/>
        <textbox id="main_joblabor_row_jptask" dataattribute="jptask" datasrc="main_joblabor"/>
        <textbox id="main_joblabor_row_craft" dataattribute="craft" datasrc="main_joblabor"/>
        <textbox id="main_joblabor_row_quantity" dataattribute="quantity" datasrc="main_joblabor"/>
        <textbox id="main_joblabor_row_laborhrs" dataattribute="laborhrs" datasrc="main_joblabor"/>
        <textbox id="main_joblabor_row_rate" dataattribute="rate" datasrc="main_joblabor"/>
        <table id="main_jobmaterial" label="Materials" relationship="JOBMATERIAL">
          <tablebody id="main_jobmaterial_tablebody">
            <tablecol id="main_jobmaterial_jptask" dataattribute="jptask"/>
            <tablecol id="main_jobmaterial_itemnum" dataattribute="itemnum"/>
            <tablecol id="main_jobmaterial_itemsetid" dataattribute="itemsetid"/>
            <tablecol id="main_jobmaterial_description" dataattribute="description"/>
            <tablecol id="main_jobmaterial_itemqty" dataattribute="itemqty"/>
            <tablecol id="main_jobmaterial_linetype" dataattribute="linetype"/>
            <tablecol id="main_jobmaterial_location" dataattribute="location"/>
            <tablecol id="main_jobmaterial_storelocsite" dataattribute="storelocsite"/>
          </tablebody>
        </table>
        <pushbutton id="main_jobmaterial_new" label="New Row" mxevent="addrow" datasrc="main_jobmaterial"/>
        <textbox id="main_jobmaterial_row_jptask" dataattribute="jptask" datasrc="main_jobmaterial"/>
        <textbox id="main_jobmaterial_row_itemnum" dataattribute="itemnum" datasrc="main_jobmaterial"/>
        <textbox id="main_jobmaterial_row_itemsetid" dataattribute="itemsetid" datasrc="main_jobmaterial"/>
        <textbox id="main_jobmaterial_row_description" dataattribute="description" datasrc="main_jobmaterial"/>
        <textbox id="main_jobmaterial_row_itemqty" dataattribute="itemqty" datasrc="main_jobmaterial"/>
        <textbox id="main_jobmaterial_row_linetype" dataattribute="linetype" datasrc="main_jobmaterial"/>
        <textbox id="main_jobmaterial_row_location" dataattribute="location" datasrc="main_jobmaterial"/>
        <textbox id="main_jobmaterial_row_storelocsite" dataattribute="storelocsite" datasrc="main_jobmaterial"/>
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

-- start center: the user's start centers (StartCenterAppBean over SCCONFIG); Update Start Center
-- (event updatestartcenter), once confirmed, replaces it by a fresh copy of its template; Modify
-- Templates (dialog modtemplates over SCTEMPLATE, ModifyTemplates) opens a template's working copy,
-- which Save as Template (savetemplate) writes back
insert into maxmessages (msggroup, msgkey, value, options) values ('startcntr', 'updatescconfirm', 'Replace your start center by the latest version of its template?', 24);
insert into maxmessages (msggroup, msgkey, value) values ('startcntr', 'scupdated', 'Your start center was updated from its template.');
insert into maxmessages (msggroup, msgkey, value, options) values ('startcntr', 'cancelchanges', 'Discard the changes made to this start center?', 24);
insert into maxmessages (msggroup, msgkey, value, options) values ('startcntr', 'deletetemplate', 'Delete this start center template?', 24);
insert into maxmessages (msggroup, msgkey, value) values ('startcntr', 'templatesaved', 'The start center template was saved.');
insert into maxmessages (msggroup, msgkey, value) values ('startcntr', 'templatedeleted', 'The start center template was deleted.');
insert into maxmessages (msggroup, msgkey, value) values ('startcntr', 'templatebeingmodified', 'Another user is modifying this template.');
insert into maxmessages (msggroup, msgkey, value) values ('startcntr', 'grouptemplatedelete', 'The template is used by a security group and cannot be deleted.');
insert into maxmessages (msggroup, msgkey, value) values ('startcntr', 'notemplate', 'Start center template {0} does not exist.');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('STARTCNTR', 'Start Center', 'SCCONFIG', 'RUN', 7303);
insert into sigoption (app, optionname, description, sigoptionid) values ('STARTCNTR', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'STARTCNTR';
insert into maxpresentation (app, maxpresentationid, presentation) values ('STARTCNTR', maxpresentationseq.nextval,
'<presentation id="startcntr" mboname="SCCONFIG" beanclass="psdi.webclient.beans.startcntr.StartCenterAppBean" label="Start Center">
  <page id="mainrec">
    <startcenter id="sc_list" label="Start Centers"/>
    <hyperlink id="sc_bboard" label="Bulletin Board" mxevent="changeapp" value="bboard"/>
    <accessiblelink id="sc_accessibility" label="Accessibility statement"/>
    <section id="sc">
      <textbox id="sc_description" dataattribute="description"/>
      <textbox id="sc_pagelayout" dataattribute="pagelayout"/>
      <pushbutton id="sc_update" label="Update Start Center" mxevent="updatestartcenter"/>
      <pushbutton id="sc_modtemplates" label="Modify Templates" mxevent="modtemplates"/>
      <pushbutton id="sc_savetemplate" label="Save as Template" mxevent="savetemplate"/>
    </section>
    <table id="sc_portlets" label="Portlets" relationship="LAYOUT">
      <tablebody id="sc_portlets_tablebody">
        <tablecol id="sc_portlets_portletid" dataattribute="portletid"/>
        <tablecol id="sc_portlets_layoutcolumn" dataattribute="layoutcolumn"/>
      </tablebody>
    </table>
  </page>
  <dialog id="modtemplates" label="Modify Templates">
    <table id="modtemplates_templates" label="Templates" mboname="SCTEMPLATE" beanclass="psdi.webclient.beans.startcntr.ModifyTemplates">
      <tablebody id="modtemplates_templates_tablebody">
        <tablecol id="modtemplates_templates_description" dataattribute="description"/>
        <tablecol id="modtemplates_templates_pagelayout" dataattribute="pagelayout"/>
      </tablebody>
    </table>
    <pushbutton id="modtemplates_cancel" label="Cancel" mxevent="dialogcancel"/>
  </dialog>
</presentation>');

-- budget rules: the rules of the user's default organization (BUDGETRULE); on the list, Configure
-- (event CONFIGOBJS of BudgetRulesBean) replaces them by those of the rules file
-- psdi/webclient/beans/po/config.xml; the Default Rules dialog (BudgetRulesDialogBean) by the
-- default rules its code holds. Either asks first when the organization has rules.
insert into maxattribute (objectname, attributename, maxtype, length, autokeyname) values ('BUDGETRULE', 'BUDGETRULENUM', 'UPPER', 20, 'BUDGETRULENUM');
insert into autokey (autokeyname, prefix, seed, autokeyid) values ('BUDGETRULENUM', null, 1, 7301);
insert into maxmessages (msggroup, msgkey, value) values ('budget', 'autoConfig', 'Replace the budget rules of your organization?');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('BUDGETRL', 'Budget Rules', 'BUDGETRULE', 'RUN', 7304);
insert into sigoption (app, optionname, description, sigoptionid) values ('BUDGETRL', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'BUDGETRL';
insert into maxpresentation (app, maxpresentationid, presentation) values ('BUDGETRL', maxpresentationseq.nextval,
'<presentation id="budgetrl" mboname="BUDGETRULE" label="Budget Rules">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Budget Rules" beanclass="psdi.webclient.beans.po.BudgetRulesBean">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_objectname" dataattribute="objectname"/>
            <tablecol id="results_showlist_attributename" dataattribute="attributename"/>
            <tablecol id="results_showlist_type" dataattribute="type"/>
          </tablebody>
        </table>
        <pushbutton id="results_configobjs" label="Configure" mxevent="CONFIGOBJS" datasrc="results_showlist"/>
        <pushbutton id="results_defaultrules" label="Default Rules" mxevent="defaultrules"/>
      </tab>
      <tab id="main" type="insert" label="Budget Rule">
        <section id="main_rule">
          <textbox id="main_rule_objectname" dataattribute="objectname"/>
        </section>
      </tab>
    </tabgroup>
  </page>
  <dialog id="defaultrules" label="Default Budget Rules" mboname="BUDGETRULE" beanclass="psdi.webclient.beans.po.BudgetRulesDialogBean">
    <buttongroup id="defaultrules_buttons">
      <pushbutton id="defaultrules_ok" label="Configure" mxevent="CONFIGOBJS"/>
      <pushbutton id="defaultrules_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');

-- technician's work list (TECHPHONE, a mobile app over WORKORDER, TechnicianAppBean): on a mobile
-- app the list is ordered as the organization's EPWRKQUERY says: 0 by scheduled start, 1 by the
-- latest assignment date, else by priority
insert into maxvars (varname, varvalue, vartype, maxvarsid) values ('EPWRKQUERY', '0', 'ORG', maxvarsseq.nextval);
insert into maxapps (app, description, maintbname, apptype, originalapp, maxappsid) values ('TECHPHONE', 'Work Execution', 'WORKORDER', 'RUN', 'TECHPHONE', 7305);
insert into sigoption (app, optionname, description, sigoptionid) values ('TECHPHONE', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'TECHPHONE';
insert into maxpresentation (app, maxpresentationid, presentation) values ('TECHPHONE', maxpresentationseq.nextval,
'<presentation id="techphone" mboname="WORKORDER" beanclass="psdi.webclient.beans.fwm.TechnicianAppBean" label="Work Execution" mobile="true">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Work Orders" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_wonum" dataattribute="wonum"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
            <tablecol id="results_showlist_schedstart" dataattribute="schedstart"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Work Order">
        <section id="main_wo">
          <textbox id="main_wo_wonum" dataattribute="wonum"/>
          <textbox id="main_wo_description" dataattribute="description"/>
        </section>
      </tab>
    </tabgroup>
  </page>
</presentation>');

-- preloaded map areas (MAPPRELD over MAFMAPPRELOADCFG): the map stores the user's view
-- (storeUserLocation); Use Map View (dialog preloadbbox, PreloadBboxBean) copies its extent and
-- level into the area and its offline area
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('MAPPRELD', 'Preloaded Map Areas', 'MAFMAPPRELOADCFG', 'RUN', 7306);
insert into sigoption (app, optionname, description, sigoptionid) values ('MAPPRELD', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('MAPPRELD', 'SAVE', 'Save', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'MAPPRELD';
insert into maxpresentation (app, maxpresentationid, presentation) values ('MAPPRELD', maxpresentationseq.nextval,
'<presentation id="mappreld" mboname="MAFMAPPRELOADCFG" label="Preloaded Map Areas">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Areas" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_areaname" dataattribute="areaname"/>
            <tablecol id="results_showlist_mapname" dataattribute="mapname"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Area">
        <section id="main_area">
          <textbox id="main_area_areaname" dataattribute="areaname"/>
          <textbox id="main_area_xmin" dataattribute="xmin"/>
          <textbox id="main_area_ymax" dataattribute="ymax"/>
          <textbox id="main_area_initialzoom" dataattribute="initialzoom"/>
          <pushbutton id="main_area_usemap" label="Use Map View" mxevent="preloadbbox"/>
        </section>
        <mapcontrol id="main_map"/>
      </tab>
    </tabgroup>
  </page>
  <dialog id="preloadbbox" label="Use Map View" beanclass="psdi.webclient.beans.mngr.PreloadBboxBean">
    <buttongroup id="preloadbbox_buttons">
      <pushbutton id="preloadbbox_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="preloadbbox_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');

-- workflow designer (WFDESIGN over WFPROCESS, WFDesignAppBean): Enable validates a process and
-- enables it, Activate makes it its process's active revision; a process whose object has no app
-- that can route it opens the Application Support dialog
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('WFDESIGN', 'Workflow Designer', 'WFPROCESS', 'RUN', 7307);
insert into sigoption (app, optionname, description, sigoptionid) values ('WFDESIGN', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('WFDESIGN', 'SAVE', 'Save', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'WFDESIGN';
insert into maxpresentation (app, maxpresentationid, presentation) values ('WFDESIGN', maxpresentationseq.nextval,
'<presentation id="wfdesign" mboname="WFPROCESS" beanclass="psdi.webclient.beans.wfdesign.WFDesignAppBean" label="Workflow Designer">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Processes" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_processname" dataattribute="processname"/>
            <tablecol id="results_showlist_processrev" dataattribute="processrev"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Process">
        <section id="main_proc">
          <textbox id="main_proc_processname" dataattribute="processname"/>
          <textbox id="main_proc_objectname" dataattribute="objectname"/>
          <textbox id="main_proc_enabled" dataattribute="enabled" inputmode="readonly"/>
          <textbox id="main_proc_active" dataattribute="active" inputmode="readonly"/>
          <pushbutton id="main_proc_enable" label="Enable" mxevent="ENABLE"/>
          <pushbutton id="main_proc_activate" label="Activate" mxevent="ACTIVATE"/>
        </section>
      </tab>
    </tabgroup>
  </page>
  <dialog id="APPSUPPORT" label="Application Support">
    <textbox id="appsupport_objectname" dataattribute="objectname" inputmode="readonly"/>
    <pushbutton id="appsupport_ok" label="OK" mxevent="dialogok"/>
  </dialog>
</presentation>');

-- related service requests (SRRELATE over SR): Relate Tickets (dialog relate, RelateBean over the
-- other service requests, RELATETICKETS) relates the selected ones to the service request
insert into maxrelationship (name, parent, child, whereclause) values ('RELATETICKETS', 'SR', 'TICKET', 'class = :class and ticketid <> :ticketid');
insert into maxrelationship (name, parent, child, whereclause) values ('RELATEDRECORD', 'TICKET', 'RELATEDRECORD', 'recordkey = :ticketid and class = :class');
insert into maxmessages (msggroup, msgkey, value) values ('jspmessages', 'table_noselectedrows', 'Select the rows first.');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('SRRELATE', 'Related Service Requests', 'TICKET', 'RUN', 7308);
insert into sigoption (app, optionname, description, sigoptionid) values ('SRRELATE', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('SRRELATE', 'SAVE', 'Save', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'SRRELATE';
insert into maxpresentation (app, maxpresentationid, presentation) values ('SRRELATE', maxpresentationseq.nextval,
'<presentation id="srrelate" mboname="SR" label="Related Service Requests">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Service Requests" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_ticketid" dataattribute="ticketid"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Service Request">
        <section id="main_sr">
          <textbox id="main_sr_ticketid" dataattribute="ticketid"/>
          <pushbutton id="main_sr_relate" label="Relate Tickets" mxevent="relate"/>
          <textbox id="main_sr_reportedby" dataattribute="reportedby" lookup="ownercust"/>
          <image id="main_sr_reportedby_menu" dataattribute="reportedby" lookup="ownercust" iconmenu="VALUELIST"/>
        </section>
      </tab>
    </tabgroup>
  </page>
  <dialog id="ownercust" label="Select Person" beanclass="psdi.webclient.beans.servicedesk.OwnerCustBean">
    <table id="ownercust_people" label="People" datasrc="ownercust">
      <tablebody id="ownercust_people_tablebody">
        <tablecol id="ownercust_people_personid" dataattribute="personid"/>
        <tablecol id="ownercust_people_displayname" dataattribute="displayname"/>
      </tablebody>
    </table>
    <pushbutton id="ownercust_refresh" label="Refresh" mxevent="REFRESHLIST"/>
  </dialog>
  <dialog id="relate" label="Relate Tickets">
    <table id="relate_tickets" label="Service Requests" relationship="RELATETICKETS" beanclass="psdi.webclient.beans.common.RelateBean">
      <tablebody id="relate_tickets_tablebody">
        <tablecol id="relate_tickets_ticketid" dataattribute="ticketid"/>
        <tablecol id="relate_tickets_description" dataattribute="description"/>
      </tablebody>
    </table>
    <buttongroup id="relate_buttons">
      <pushbutton id="relate_ok" label="Relate" mxevent="relate" datasrc="relate_tickets"/>
      <pushbutton id="relate_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');

-- inventory usage (INVUSAGE over INVUSE, InvUseAppBean): Select Reserved Items (dialog
-- selectreserveditems, InvUseLineSelectReservedItems over the reservations of the storeroom)
-- lists those still to be issued for an issue (transfers for a transfer) and makes the selected
-- ones lines of the document; Split Usage Quantity (dialog SPLITUSAGEQTY over the lines to split,
-- InvUseLineSplitBean) splits them over the storeroom's bins (AUTOSPLITQTY) and, once they add up
-- (VALIDATEQTY), makes the parts the lines' split records, saved with the document
insert into maxrelationship (name, parent, child, whereclause) values ('INVRESERVE', 'INVUSE', 'INVRESERVE', 'location = :fromstoreloc and siteid = :siteid');
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values
  ('INVUSECHANGESTATUS', null, 'psdi.app.inventory.virtual.InvUseChangeStatusSet', 0, 'SITE', 'Status change of an inventory usage');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, domainid) values ('INVUSECHANGESTATUS', 'STATUS', 'UPPER', 20, 0, 'INVUSESTATUS');
insert into maxrelationship (name, parent, child, whereclause) values ('INVUSECHANGESTATUS', 'INVUSE', 'INVUSECHANGESTATUS', '');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('INVUSAGE', 'Inventory Usage', 'INVUSE', 'RUN', 7309);
insert into sigoption (app, optionname, description, sigoptionid) values ('INVUSAGE', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('INVUSAGE', 'SAVE', 'Save', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'INVUSAGE';
insert into maxpresentation (app, maxpresentationid, presentation) values ('INVUSAGE', maxpresentationseq.nextval,
'<presentation id="invusage" mboname="INVUSE" beanclass="psdi.webclient.beans.invusage.InvUseAppBean" label="Inventory Usage">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Usage" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_invusenum" dataattribute="invusenum"/>
            <tablecol id="results_showlist_fromstoreloc" dataattribute="fromstoreloc"/>
            <tablecol id="results_showlist_status" dataattribute="status"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Usage">
        <section id="main_use">
          <textbox id="main_use_invusenum" dataattribute="invusenum"/>
          <textbox id="main_use_usetype" dataattribute="usetype"/>
          <textbox id="main_use_status" dataattribute="status" inputmode="readonly"/>
          <textbox id="main_use_fromstoreloc" dataattribute="fromstoreloc"/>
          <pushbutton id="main_use_selectres" label="Select Reserved Items" mxevent="selectreserveditems"/>
          <pushbutton id="main_use_split" label="Split Usage Quantity" mxevent="SPLITUSAGEQTY"/>
        </section>
        <table id="main_lines" label="Usage Lines" relationship="INVUSELINE">
          <tablebody id="main_lines_tablebody">
            <tablecol id="main_lines_invuselinenum" dataattribute="invuselinenum"/>
            <tablecol id="main_lines_itemnum" dataattribute="itemnum"/>
            <tablecol id="main_lines_wonum" dataattribute="wonum"/>
            <tablecol id="main_lines_quantity" dataattribute="quantity"/>
            <tablecol id="main_lines_fromstoreloc" dataattribute="fromstoreloc"/>
            <tablecol id="main_lines_usetype" dataattribute="usetype"/>
            <tablecol id="main_lines_tositeid" dataattribute="tositeid"/>
            <tablecol id="main_lines_tostoreloc" dataattribute="tostoreloc"/>
          </tablebody>
        </table>
        <pushbutton id="main_lines_new" label="New Row" mxevent="addrow" datasrc="main_lines"/>
        <textbox id="main_lines_item" dataattribute="itemnum" datasrc="main_lines"/>
        <textbox id="main_lines_itemsetid" dataattribute="itemsetid" datasrc="main_lines"/>
        <textbox id="main_lines_qty" dataattribute="quantity" datasrc="main_lines"/>
        <textbox id="main_lines_tosite" dataattribute="tositeid" datasrc="main_lines"/>
        <textbox id="main_lines_tostore" dataattribute="tostoreloc" datasrc="main_lines"/>
      </tab>
    </tabgroup>
  </page>
  <dialog id="SPLITUSAGEQTY" label="Split Usage Quantity" relationship="SPLITUSELINE" beanclass="psdi.webclient.beans.invusage.InvUseLineSplitBean">
    <table id="splitteduselines" label="Lines to split">
      <tablebody id="splitteduselines_tablebody">
        <tablecol id="splitteduselines_invuselinenum" dataattribute="invuselinenum"/>
        <tablecol id="splitteduselines_itemnum" dataattribute="itemnum"/>
        <tablecol id="splitteduselines_quantity" dataattribute="quantity"/>
      </tablebody>
    </table>
    <table id="splitteduselinesRot" label="Rotating lines to split">
      <tablebody id="splitteduselinesRot_tablebody">
        <tablecol id="splitteduselinesRot_itemnum" dataattribute="itemnum"/>
      </tablebody>
    </table>
    <table id="splitteduselinesRotCost" label="Rotating lines to split, with cost">
      <tablebody id="splitteduselinesRotCost_tablebody">
        <tablecol id="splitteduselinesRotCost_itemnum" dataattribute="itemnum"/>
      </tablebody>
    </table>
    <buttongroup id="SPLITUSAGEQTY_buttons">
      <pushbutton id="SPLITUSAGEQTY_auto" label="Autosplit" mxevent="AUTOSPLITQTY"/>
      <pushbutton id="SPLITUSAGEQTY_ok" label="OK" mxevent="VALIDATEQTY"/>
      <pushbutton id="SPLITUSAGEQTY_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="selectreserveditems" label="Select Reserved Items" relationship="INVRESERVE" beanclass="psdi.webclient.beans.invusage.InvUseLineSelectReservedItems">
    <table id="selectreserveditems_table" label="Reservations">
      <tablebody id="selectreserveditems_table_tablebody">
        <tablecol id="selectreserveditems_table_wonum" dataattribute="wonum"/>
        <tablecol id="selectreserveditems_table_itemnum" dataattribute="itemnum"/>
        <tablecol id="selectreserveditems_table_reservedqty" dataattribute="reservedqty"/>
      </tablebody>
    </table>
    <buttongroup id="selectreserveditems_buttons">
      <pushbutton id="selectreserveditems_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="selectreserveditems_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');

-- assignments (ASSIGNMT over ASSIGNMENT): Assign Labor (dialog assignlabor over the assignment's
-- search criteria, ASSIGNLABOR, AssignLaborBean) lists the labor that meets them
-- (AssignLaborLaborBean); choosing one makes it the assignment's labor
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values
  ('ASSIGNLABOR', null, 'psdi.app.workorder.virtual.AssignLaborSet', 0, 'SITE', 'Labor search criteria of an assignment');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values
  ('ASSIGNLABOR', 'CRAFT', 'UPPER', 8, 0), ('ASSIGNLABOR', 'SKILLLEVEL', 'UPPER', 15, 0), ('ASSIGNLABOR', 'VENDOR', 'UPPER', 12, 0),
  ('ASSIGNLABOR', 'CONTRACTNUM', 'UPPER', 8, 0), ('ASSIGNLABOR', 'LOCATION', 'UPPER', 12, 0), ('ASSIGNLABOR', 'SITEID', 'UPPER', 8, 0),
  ('ASSIGNLABOR', 'ORGID', 'UPPER', 8, 0), ('ASSIGNLABOR', 'ASSIGNED', 'YORN', 1, 0), ('ASSIGNLABOR', 'FROMDATE', 'DATETIME', 0, 0),
  ('ASSIGNLABOR', 'TODATE', 'DATETIME', 0, 0);
insert into maxrelationship (name, parent, child, whereclause) values ('ASSIGNLABOR', 'ASSIGNMENT', 'ASSIGNLABOR', '');
insert into maxrelationship (name, parent, child, whereclause) values ('LABOR', 'ASSIGNMENT', 'LABOR', 'laborcode = :laborcode and orgid = :orgid');
insert into maxrelationship (name, parent, child, whereclause) values ('WORKORDER', 'ASSIGNMENT', 'WORKORDER', 'wonum = :wonum and siteid = :siteid');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('ASSIGNMT', 'Assignments', 'ASSIGNMENT', 'RUN', 7310);
insert into sigoption (app, optionname, description, sigoptionid) values ('ASSIGNMT', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('ASSIGNMT', 'SAVE', 'Save', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'ASSIGNMT';
insert into maxpresentation (app, maxpresentationid, presentation) values ('ASSIGNMT', maxpresentationseq.nextval,
'<presentation id="assignmt" mboname="ASSIGNMENT" label="Assignments">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Assignments" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_wonum" dataattribute="wonum"/>
            <tablecol id="results_showlist_craft" dataattribute="craft"/>
            <tablecol id="results_showlist_laborcode" dataattribute="laborcode"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Assignment">
        <section id="main_asg">
          <textbox id="main_asg_wonum" dataattribute="wonum"/>
          <textbox id="main_asg_laborcode" dataattribute="laborcode"/>
          <pushbutton id="main_asg_assignlabor" label="Assign Labor" mxevent="assignlabor"/>
        </section>
      </tab>
    </tabgroup>
  </page>
  <dialog id="assignlabor" label="Assign Labor" relationship="ASSIGNLABOR" beanclass="psdi.webclient.beans.workorder.AssignLaborBean">
    <textbox id="assignlabor_craft" dataattribute="craft"/>
    <table id="assignlabor_labor" label="Labor" beanclass="psdi.webclient.beans.workorder.AssignLaborLaborBean">
      <tablebody id="assignlabor_labor_tablebody">
        <tablecol id="assignlabor_labor_laborcode" dataattribute="laborcode"/>
        <tablecol id="assignlabor_labor_orgid" dataattribute="orgid"/>
      </tablebody>
    </table>
    <pushbutton id="assignlabor_cancel" label="Cancel" mxevent="dialogcancel"/>
  </dialog>
</presentation>');

-- purchase orders (POAPP over PO): Copy PR Lines (dialog copyprlines, PRLineBean over the
-- requisition lines of the PO's organization on no PO yet) makes the chosen lines (all when none
-- is chosen) lines of the PO and saves it
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('POAPP', 'Purchase Orders', 'PO', 'RUN', 7311);
insert into sigoption (app, optionname, description, sigoptionid) values ('POAPP', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('POAPP', 'SAVE', 'Save', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('POAPP', 'COPYPRLNPO', 'Copy PR lines to a new PO', sigoptionseq.nextval);
-- Change Status (dialog status over POCHANGESTATUS): the PO takes the new status, one of POSTATUS
insert into sigoption (app, optionname, description, sigoptionid) values ('POAPP', 'STATUS', 'Change Status', sigoptionseq.nextval);
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('APPMENU', 'POAPP', 10, 0, 'OPTION', 'STATUS', 'Change Status', 1, maxmenuseq.nextval);
insert into maxobject (objectname, classname, persistent, siteorgtype, description) values
  ('POCHANGESTATUS', 'psdi.app.po.virtual.POChangeStatusSet', 0, 'SITE', 'PO status change');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, required, domainid) values
  ('POCHANGESTATUS', 'STATUS', 'UPPER', 12, 0, 1, 'POSTATUS');
insert into maxrelationship (name, parent, child, whereclause) values ('POCHANGESTATUS', 'PO', 'POCHANGESTATUS', '');
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'POAPP';
insert into maxpresentation (app, maxpresentationid, presentation) values ('POAPP', maxpresentationseq.nextval,
'<presentation id="poapp" mboname="PO" label="Purchase Orders">
  <page id="mainrec">
    <pushbutton id="poapp_actions" label="Select Action" mxevent="showmenu" menutype="action"/>
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Purchase Orders" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_ponum" dataattribute="ponum"/>
            <tablecol id="results_showlist_vendor" dataattribute="vendor"/>
            <tablecol id="results_showlist_status" dataattribute="status"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="PO">
        <section id="main_po">
          <textbox id="main_po_ponum" dataattribute="ponum"/>
          <textbox id="main_po_vendor" dataattribute="vendor"/>
          <textbox id="main_po_status" dataattribute="status" inputmode="readonly"/>
          <textbox id="main_po_pretaxtotal" dataattribute="pretaxtotal"/>
          <pushbutton id="main_po_copyprlines" label="Copy PR Lines" mxevent="copyprlines"/>
        </section>
        <table id="main_lines" label="PO Lines" relationship="POLINE">
          <tablebody id="main_lines_tablebody">
            <tablecol id="main_lines_polinenum" dataattribute="polinenum"/>
            <tablecol id="main_lines_prnum" dataattribute="prnum"/>
            <tablecol id="main_lines_linecost" dataattribute="linecost"/>
          </tablebody>
        </table>
        <pushbutton id="main_lines_new" label="New Row" mxevent="addrow" datasrc="main_lines"/>
        <pushbutton id="main_lines_delete" label="Delete Row" mxevent="toggledeleterow" datasrc="main_lines"/>
        <textbox id="main_lines_linetype" dataattribute="linetype" datasrc="main_lines"/>
        <textbox id="main_lines_orderqty" dataattribute="orderqty" datasrc="main_lines"/>
        <textbox id="main_lines_unitcost" dataattribute="unitcost" datasrc="main_lines"/>
      </tab>
    </tabgroup>
  </page>
  <dialog id="copyprlines" label="Copy PR Lines" beanclass="psdi.webclient.beans.po.PRLineBean">
    <table id="copyprlines_lines" label="Requisition Lines">
      <tablebody id="copyprlines_lines_tablebody">
        <tablecol id="copyprlines_lines_prnum" dataattribute="prnum"/>
        <tablecol id="copyprlines_lines_prlinenum" dataattribute="prlinenum"/>
        <tablecol id="copyprlines_lines_linecost" dataattribute="linecost"/>
      </tablebody>
    </table>
    <buttongroup id="copyprlines_buttons">
      <pushbutton id="copyprlines_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="copyprlines_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="status" label="Change Status" relationship="POCHANGESTATUS" beanclass="psdi.webclient.beans.common.ChangeStatusBean">
    <textbox id="status_status" dataattribute="status" label="New Status"/>
    <buttongroup id="status_buttons">
      <pushbutton id="status_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="status_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');

-- work order plans (WOPLAN over WORKORDER): the planned services of a work order (WPSERVICE,
-- PlanServicesBean); Select Standard Services (event selectstdservicesonplans) opens its dialog
-- only while the work order's services may be edited (not for a history work order); Reschedule
-- or Unassign (dialog reschedassign over RESCHEDASSIGN, ReschedAssignBean) moves the work order's
-- open assignments to a date, or unassigns them
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values
  ('RESCHEDASSIGN', null, 'psdi.mbo.NonPersistentMboSet', 0, 'SYSTEM', 'Reschedule or unassign assignments');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values
  ('RESCHEDASSIGN', 'RESCHED', 'YORN', 1, 0), ('RESCHEDASSIGN', 'RESCHEDDATE', 'DATETIME', 0, 0);
insert into maxmessages (msggroup, msgkey, value) values ('workorder', 'NoRescheduleDate', 'Enter the date to reschedule to.');
create table wpservice (wonum varchar2(10), siteid varchar2(8), orgid varchar2(8), taskid integer, itemnum varchar2(30),
  itemsetid varchar2(8), description varchar2(100), linetype varchar2(15), itemqty decimal(15,2) default 0,
  unitcost decimal(10,2) default 0, linecost decimal(15,2) default 0, wpitemid bigint primary key);
create sequence wpserviceseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('WPSERVICE', 'WPSERVICE', 'psdi.app.workorder.WPItemSet', 'SITE', 'Planned services');
insert into maxrelationship (name, parent, child, whereclause) values ('WPSERVICE', 'WORKORDER', 'WPSERVICE', 'wonum = :wonum and siteid = :siteid');
-- Predecessors (dialog wopredwo, WOPredWOBean): the other children of the work order's parent
-- (WOSIBLINGS), or the work order's own children (SHOWCHILDREN), are listed in WOTASKLOOKUP; the
-- selected ones become the work order's WOTASKRELATION rows and their numbers its PREDECESSORS
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values
  ('WOTASKLOOKUP', null, 'psdi.mbo.NonPersistentMboSet', 0, 'SITE', 'Predecessor candidates of a work order');
insert into maxattribute (objectname, attributename, maxtype, length, scale, persistent, defaultvalue, classname) values
  ('WOTASKLOOKUP', 'WONUM', 'UPPER', 10, 0, 0, null, null), ('WOTASKLOOKUP', 'SITEID', 'UPPER', 8, 0, 0, null, null),
  ('WOTASKLOOKUP', 'PARENT', 'UPPER', 10, 0, 0, null, null), ('WOTASKLOOKUP', 'TASKID', 'INTEGER', 12, 0, 0, null, null),
  ('WOTASKLOOKUP', 'DESCRIPTION', 'ALN', 100, 0, 0, null, null), ('WOTASKLOOKUP', 'DISPLAYTASKID', 'INTEGER', 12, 0, 0, null, null),
  ('WOTASKLOOKUP', 'WODESCRIPTION', 'ALN', 100, 0, 0, null, null), ('WOTASKLOOKUP', 'TOSTORELOC', 'UPPER', 12, 0, 0, null, null),
  ('WOTASKLOOKUP', 'DISPLAYWONUM', 'UPPER', 10, 0, 0, null, 'psdi.app.inventory.FldInvReserveDisplayWonum'),
  ('WOTASKLOOKUP', 'RELTYPE', 'UPPER', 16, 0, 0, 'FS', null), ('WOTASKLOOKUP', 'LEADLAGHOURS', 'DECIMAL', 15, 2, 0, '0', null),
  ('WORKORDER', 'PREDECESSORS', 'ALN', 200, 0, 0, null, null);
insert into maxrelationship (name, parent, child, whereclause) values
  ('WOTASKLOOKUP', 'WORKORDER', 'WOTASKLOOKUP', ''),
  ('WOSIBLINGS', 'WORKORDER', 'WORKORDER', 'parent = :parent and siteid = :siteid'),
  ('SHOWCHILDREN', 'WORKORDER', 'WORKORDER', 'parent = :wonum and siteid = :siteid');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('WOPLAN', 'Work Order Plans', 'WORKORDER', 'RUN', 7312);
insert into sigoption (app, optionname, description, sigoptionid) values ('WOPLAN', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('WOPLAN', 'SAVE', 'Save', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'WOPLAN';
insert into maxpresentation (app, maxpresentationid, presentation) values ('WOPLAN', maxpresentationseq.nextval,
'<presentation id="woplan" mboname="WORKORDER" label="Work Order Plans">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Work Orders" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_wonum" dataattribute="wonum"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Plans">
        <section id="main_wo">
          <textbox id="main_wo_wonum" dataattribute="wonum"/>
          <textbox id="main_wo_estlabhrs" dataattribute="estlabhrs" inputmode="readonly"/>
        </section>
        <table id="main_services" label="Services" relationship="WPSERVICE" beanclass="psdi.webclient.beans.workorder.PlanServicesBean">
          <tablebody id="main_services_tablebody">
            <tablecol id="main_services_description" dataattribute="description"/>
            <tablecol id="main_services_linecost" dataattribute="linecost"/>
          </tablebody>
        </table>
        <pushbutton id="main_services_select" label="Select Standard Services" mxevent="selectstdservicesonplans" datasrc="main_services"/>
        <table id="main_labor" label="Planned Labor" relationship="SHOWPLANLABOR">
          <tablebody id="main_labor_tablebody">
            <tablecol id="main_labor_craft" dataattribute="craft"/>
            <tablecol id="main_labor_quantity" dataattribute="quantity"/>
            <tablecol id="main_labor_laborhrs" dataattribute="laborhrs"/>
          </tablebody>
        </table>
        <pushbutton id="main_labor_new" label="New Row" mxevent="addrow" datasrc="main_labor"/>
        <textbox id="main_labor_craftfld" dataattribute="craft" datasrc="main_labor"/>
        <textbox id="main_labor_qty" dataattribute="quantity" datasrc="main_labor"/>
        <textbox id="main_labor_hrs" dataattribute="laborhrs" datasrc="main_labor"/>
        <table id="main_tools" label="Planned Tools" relationship="SHOWPLANTOOL">
          <tablebody id="main_tools_tablebody">
            <tablecol id="main_tools_itemnum" dataattribute="itemnum"/>
            <tablecol id="main_tools_location" dataattribute="location"/>
            <tablecol id="main_tools_itemqty" dataattribute="itemqty"/>
            <tablecol id="main_tools_requestnum" dataattribute="requestnum"/>
          </tablebody>
        </table>
        <pushbutton id="main_tools_new" label="New Row" mxevent="addrow" datasrc="main_tools"/>
        <textbox id="main_tools_itemnumfld" dataattribute="itemnum" datasrc="main_tools"/>
        <textbox id="main_tools_locationfld" dataattribute="location" datasrc="main_tools"/>
        <textbox id="main_tools_qty" dataattribute="itemqty" datasrc="main_tools"/>
        <table id="main_materials" label="Planned Materials" relationship="SHOWPLANMATERIAL">
          <tablebody id="main_materials_tablebody">
            <tablecol id="main_materials_taskid" dataattribute="taskid"/>
            <tablecol id="main_materials_itemnum" dataattribute="itemnum"/>
            <tablecol id="main_materials_location" dataattribute="location"/>
            <tablecol id="main_materials_itemqty" dataattribute="itemqty"/>
            <tablecol id="main_materials_requestnum" dataattribute="requestnum"/>
          </tablebody>
        </table>
        <pushbutton id="main_materials_new" label="New Row" mxevent="addrow" datasrc="main_materials"/>
        <textbox id="main_materials_itemnumfld" dataattribute="itemnum" datasrc="main_materials"/>
        <textbox id="main_materials_locationfld" dataattribute="location" datasrc="main_materials"/>
        <textbox id="main_materials_qty" dataattribute="itemqty" datasrc="main_materials"/>
        <textbox id="main_materials_taskidfld" dataattribute="taskid" datasrc="main_materials"/>
        <pushbutton id="main_wo_resched" label="Reschedule or Unassign" mxevent="reschedassign"/>
        <pushbutton id="main_wo_preds" label="Predecessors" mxevent="wopredwo" datasrc="MAINRECORD" dataattribute="predecessors"/>
      </tab>
    </tabgroup>
  </page>
  <dialog id="reschedassign" label="Reschedule or Unassign" mboname="RESCHEDASSIGN" beanclass="psdi.webclient.beans.workorder.ReschedAssignBean">
    <textbox id="reschedassign_resched" dataattribute="resched"/>
    <textbox id="reschedassign_rescheddate" dataattribute="rescheddate"/>
    <pushbutton id="reschedassign_ok" label="OK" mxevent="dialogok"/>
  </dialog>
  <dialog id="wopredwo" label="Predecessors" beanclass="psdi.webclient.beans.workorder.WOPredWOBean">
    <table id="wopredwo_table" label="Work Orders" selectmode="multiple">
      <tablebody id="wopredwo_table_tablebody">
        <tablecol id="wopredwo_table_displaywonum" dataattribute="displaywonum"/>
        <tablecol id="wopredwo_table_description" dataattribute="description"/>
        <tablecol id="wopredwo_table_reltype" dataattribute="reltype"/>
        <tablecol id="wopredwo_table_leadlaghours" dataattribute="leadlaghours"/>
      </tablebody>
    </table>
    <pushbutton id="wopredwo_new" label="New Row" mxevent="addrow" datasrc="wopredwo_table"/>
    <textbox id="wopredwo_displaywonum" dataattribute="displaywonum" datasrc="wopredwo_table"/>
    <textbox id="wopredwo_reltype" dataattribute="reltype" datasrc="wopredwo_table"/>
    <textbox id="wopredwo_leadlaghours" dataattribute="leadlaghours" datasrc="wopredwo_table"/>
    <pushbutton id="wopredwo_ok" label="OK" mxevent="selectPredWos"/>
  </dialog>
  <dialog id="selectstdservicesonplans" label="Select Standard Services">
    <textbox id="selectstdservicesonplans_wonum" dataattribute="wonum" inputmode="readonly"/>
    <pushbutton id="selectstdservicesonplans_ok" label="OK" mxevent="dialogok"/>
  </dialog>
</presentation>');
-- a work plan service row's work order (whose dates and account the Default Rules of BUDGETRL read) and its
-- row stamp, which a budget update compares
insert into maxrelationship (name, parent, child, whereclause) values ('WORKORDER', 'WPSERVICE', 'WORKORDER', 'wonum = :wonum and siteid = :siteid');
alter table wpservice add column if not exists rowstamp bigint default rowstampseq.nextval on update rowstampseq.nextval;
