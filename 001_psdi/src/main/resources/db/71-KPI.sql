-- KPIs: a KPI's SELECT statement run to its value (KPIMAIN), its history for the trend
-- graph (KPIHIST), KPI templates generating KPIs (KPITEMPLATE, KPITEMPLATEMAIN); the KPI app
-- (KPIAppBean) and the KPI template app (KPITemplateAppBean).
create table kpimain (kpimainid bigint, kpiname varchar2(30), description varchar2(100),
  description_longdescription varchar2(4000), app varchar2(10), selectstmt varchar2(4000), clause varchar2(4000),
  kpivalue decimal(15,2), target decimal(15,2), cautionmin decimal(15,2), cautionmax decimal(15,2),
  format varchar2(10), owner varchar2(30), ispublic smallint default 1, realtime smallint default 0,
  lastupdated timestamp, linkto varchar2(30), comparekpi varchar2(30), trendenabled smallint default 0,
  trendbatchsize decimal(15,2), trendrange integer, trendstart timestamp, trendend timestamp,
  kpitemplatenum varchar2(20), kpitemplatemainnum varchar2(20));
create sequence kpimainseq;
create table kpihist (kpihistid bigint, kpiname varchar2(30), kpivalue decimal(15,2), recorddate timestamp);
create sequence kpihistseq;
create table kpitemplate (kpitemplateid bigint, kpitemplatenum varchar2(20), description varchar2(100),
  description_longdescription varchar2(4000), app varchar2(10), selectstmt varchar2(4000), format varchar2(10),
  owner varchar2(30), trendenabled smallint default 0, trendbatchsize decimal(15,2));
create sequence kpitemplateseq;
create table kpitemplatemain (kpitemplatemainid bigint, kpitemplatenum varchar2(20), kpitemplatemainnum varchar2(20),
  description varchar2(100), clause varchar2(4000), target decimal(15,2), cautionmin decimal(15,2),
  cautionmax decimal(15,2), ispublic smallint default 1, isactive smallint default 0);
create sequence kpitemplatemainseq;
insert into maxobject (objectname, entityname, classname, description) values ('KPIMAIN', 'KPIMAIN', 'psdi.app.kpi.KPISet', 'Key performance indicators');
insert into maxobject (objectname, entityname, classname, description) values ('KPIHIST', 'KPIHIST', null, 'KPI values recorded for trends');
insert into maxobject (objectname, entityname, classname, description) values ('KPITEMPLATE', 'KPITEMPLATE', 'psdi.app.kpi.KPITemplateSet', 'KPI templates');
insert into maxobject (objectname, entityname, classname, description) values ('KPITEMPLATEMAIN', 'KPITEMPLATEMAIN', 'psdi.app.kpi.KPITemplateMainSet', 'KPIs of KPI templates');
insert into maxattribute (objectname, attributename, maxtype, length, required) values ('KPIMAIN', 'KPINAME', 'UPPER', 30, 1);
insert into maxattribute (objectname, attributename, maxtype, length, required) values ('KPIMAIN', 'SELECTSTMT', 'ALN', 4000, 1);
insert into maxattribute (objectname, attributename, maxtype, length, required) values ('KPITEMPLATE', 'KPITEMPLATENUM', 'UPPER', 20, 1);
insert into maxattribute (objectname, attributename, maxtype, length, required) values ('KPITEMPLATEMAIN', 'KPITEMPLATEMAINNUM', 'UPPER', 20, 1);
insert into maxrelationship (name, parent, child, whereclause) values ('KPIHIST', 'KPIMAIN', 'KPIHIST', 'kpiname = :kpiname');
insert into maxrelationship (name, parent, child, whereclause) values ('KPITEMPLATEMAINS', 'KPITEMPLATE', 'KPITEMPLATEMAIN', 'kpitemplatenum = :kpitemplatenum');
insert into maxrelationship (name, parent, child, whereclause) values ('KPITEMPLATES', 'KPITEMPLATE', 'KPIMAIN', 'kpitemplatenum = :kpitemplatenum');
insert into maxrelationship (name, parent, child, whereclause) values ('ALLKPIS', 'KPITEMPLATE', 'KPIMAIN', '1=1');
insert into maxrelationship (name, parent, child, whereclause) values ('KPITEMPLATE', 'KPITEMPLATEMAIN', 'KPITEMPLATE', 'kpitemplatenum = :kpitemplatenum');
insert into maxmessages (msggroup, msgkey, value) values ('kpi', 'invalidselect', 'The KPI query cannot be run: {0}');
insert into maxmessages (msggroup, msgkey, value) values ('kpi', 'trenddates', 'The trend start date must not be after its end date.');
insert into maxmessages (msggroup, msgkey, value) values ('kpi', 'kpiConcurrentSave', 'The KPI was changed by another user. Refresh it and try again.');
insert into maxmessages (msggroup, msgkey, value) values ('kpi', 'kpigen_skip_update', 'KPI {0} was not created from a template and is not updated.');
insert into maxmessages (msggroup, msgkey, value) values ('kpi', 'some_kpis_saved', '{0} KPIs were generated; {1} were skipped (template {2}).');
insert into maxmessages (msggroup, msgkey, value) values ('kpi', 'kpis_were_generated', '{0} KPIs were generated from template {1}.');
insert into maxmessages (msggroup, msgkey, value) values ('kpi', 'no_kpis_defined', 'Template {0} defines no KPIs.');
insert into maxmessages (msggroup, msgkey, value) values ('kpi', 'delete_all_kpis_and_children', 'Delete the KPIs generated from this template too?');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('KPI', 'KPI Manager', 'KPIMAIN', 'RUN', 1101);
insert into sigoption (app, optionname, description, sigoptionid) values ('KPI', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('KPI', 'SAVE', 'Save', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('KPI', 'CREATEREPT', 'Create Report', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'KPI';
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('APPMENU', 'KPI', 10, 0, 'OPTION', 'CREATEREPT', 'Create Report', 1, maxmenuseq.nextval);
insert into maxpresentation (app, maxpresentationid, presentation) values ('KPI', maxpresentationseq.nextval,
'<presentation id="kpi" mboname="KPIMAIN" beanclass="psdi.webclient.beans.kpi.KPIAppBean" label="KPI Manager">
  <page id="mainrec">
    <pushbutton id="kpi_actions" label="Select Action" mxevent="showmenu" menutype="action"/>
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="KPIs" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_kpiname" dataattribute="kpiname"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
            <tablecol id="results_showlist_kpivalue" dataattribute="kpivalue"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="KPI">
        <section id="main_kpi">
          <textbox id="main_kpi_kpiname" dataattribute="kpiname"/>
          <textbox id="main_kpi_description" dataattribute="description"/>
          <textbox id="main_kpi_selectstmt" dataattribute="selectstmt"/>
          <textbox id="main_kpi_clause" dataattribute="clause"/>
          <textbox id="main_kpi_target" dataattribute="target"/>
          <textbox id="main_kpi_cautionmin" dataattribute="cautionmin"/>
          <textbox id="main_kpi_cautionmax" dataattribute="cautionmax"/>
          <textbox id="main_kpi_trendenabled" dataattribute="trendenabled"/>
          <textbox id="main_kpi_linkto" dataattribute="linkto"/>
          <textbox id="main_kpi_kpivalue" dataattribute="kpivalue" inputmode="readonly"/>
          <textbox id="main_kpi_lastupdated" dataattribute="lastupdated" inputmode="readonly"/>
          <pushbutton id="main_kpi_update" label="Update KPI" mxevent="updatekpis"/>
          <pushbutton id="main_kpi_openlinked" label="Open Linked KPI" mxevent="openlinkedkpi"/>
        </section>
      </tab>
    </tabgroup>
  </page>
  <dialog id="createrept" label="Create Report" beanclass="psdi.webclient.beans.report.CreateReportBean" mboname="REPORTADHOC">
    <textbox id="createrept_title" dataattribute="title"/>
    <table id="available_field_table" label="Available Fields" beanclass="psdi.webclient.beans.report.ReportAttributesAvailableBean">
      <tablebody id="available_field_table_tablebody">
        <tablecol id="available_field_table_attributename" dataattribute="attributename"/>
        <tablecol id="available_field_table_title" dataattribute="title"/>
      </tablebody>
    </table>
    <table id="selected_field_table" label="Selected Fields" relationship="REPORTADHOCFIELD_TEMP" beanclass="psdi.webclient.beans.report.ReportAttributesSelectedBean">
      <tablebody id="selected_field_table_tablebody">
        <tablecol id="selected_field_table_attributename" dataattribute="attributename"/>
        <tablecol id="selected_field_table_reportlabel" dataattribute="reportlabel"/>
        <tablecol id="selected_field_table_columnorder" dataattribute="columnorder"/>
      </tablebody>
    </table>
    <textbox id="createrept_expression" dataattribute="expression_np"/>
    <textbox id="createrept_expdesc" dataattribute="desc_np"/>
    <textbox id="createrept_datatype" dataattribute="datatype_np"/>
    <table id="objecttree_calc" label="Objects" beanclass="psdi.webclient.beans.report.CategoryTreeBeanCalc">
      <tablebody id="objecttree_calc_tablebody">
        <tablecol id="objecttree_calc_objectname" dataattribute="objectname"/>
      </tablebody>
    </table>
    <table id="expressions_table" label="Calculations" relationship="REPORTADHOCCALC_TEMP" beanclass="psdi.webclient.beans.report.ReportExpressionsBean">
      <tablebody id="expressions_table_tablebody">
        <tablecol id="expressions_table_expression" dataattribute="expression"/>
        <tablecol id="expressions_table_description" dataattribute="description"/>
        <tablecol id="expressions_table_datatype" dataattribute="datatype"/>
      </tablebody>
    </table>
    <buttongroup id="createrept_calcbuttons">
      <pushbutton id="createrept_testexp" label="Test Expression" mxevent="testExpression"/>
      <pushbutton id="createrept_addexp" label="Add Calculation" mxevent="addExpression"/>
    </buttongroup>
    <buttongroup id="createrept_buttons">
      <pushbutton id="createrept_addall" label="Add All" mxevent="addAll"/>
      <pushbutton id="createrept_removeall" label="Remove All" mxevent="removeAll"/>
      <pushbutton id="createrept_save" label="Run and Save" mxevent="runAndSaveReport"/>
      <pushbutton id="createrept_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('KPITEMP', 'KPI Templates', 'KPITEMPLATE', 'RUN', 1102);
insert into sigoption (app, optionname, description, sigoptionid) values ('KPITEMP', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('KPITEMP', 'SAVE', 'Save', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('KPITEMP', 'DELETE', 'Delete', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('KPITEMP', 'GENKPI', 'Generate KPIs', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'KPITEMP';
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('APPMENU', 'KPITEMP', 10, 0, 'OPTION', 'GENKPI', 'Generate KPIs', 1, maxmenuseq.nextval);
insert into maxpresentation (app, maxpresentationid, presentation) values ('KPITEMP', maxpresentationseq.nextval,
'<presentation id="kpitemp" mboname="KPITEMPLATE" beanclass="psdi.webclient.beans.kpi.KPITemplateAppBean" label="KPI Templates">
  <page id="mainrec">
    <pushbutton id="kpitemp_actions" label="Select Action" mxevent="showmenu" menutype="action"/>
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <pushbutton id="results_select" label="Select Records" mxevent="toggleselectrecords" targetid="results_showlist"/>
        <table id="results_showlist" label="KPI Templates">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_kpitemplatenum" dataattribute="kpitemplatenum"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="KPI Template">
        <section id="main_tmpl">
          <textbox id="main_tmpl_kpitemplatenum" dataattribute="kpitemplatenum"/>
          <textbox id="main_tmpl_description" dataattribute="description"/>
          <textbox id="main_tmpl_selectstmt" dataattribute="selectstmt"/>
          <textbox id="main_tmpl_trendenabled" dataattribute="trendenabled"/>
        </section>
        <table id="main_mains" label="KPIs" relationship="KPITEMPLATEMAINS">
          <tablebody id="main_mains_tablebody">
            <tablecol id="main_mains_kpitemplatemainnum" dataattribute="kpitemplatemainnum"/>
            <tablecol id="main_mains_description" dataattribute="description"/>
            <tablecol id="main_mains_clause" dataattribute="clause"/>
            <tablecol id="main_mains_target" dataattribute="target"/>
          </tablebody>
        </table>
      </tab>
    </tabgroup>
  </page>
</presentation>');

-- ad hoc reports: the Create Report dialog (CreateReportBean) builds a REPORTADHOC with
-- its columns, calculations and summaries, edited in non-persistent _TEMP copies; a saved one is
-- registered as a REPORT of its app. BIRTREPORT is the report service (the engine's stand-in).
insert into maxservice (servicename, classname) values ('BIRTREPORT', 'com.ibm.tivoli.maximo.report.birt.admin.ReportAdminService');
create table report (reportid bigint, reportnum integer, reportname varchar2(30), appname varchar2(10),
  description varchar2(100), userid varchar2(30), ispublic smallint default 0);
create sequence reportseq;
create table reportauth (reportauthid bigint, reportname varchar2(30), appname varchar2(10), groupname varchar2(30));
create sequence reportauthseq;
create table reportsched (reportschedid bigint, reportname varchar2(30), appname varchar2(10));
create sequence reportschedseq;
create table reportadhoc (reportadhocid bigint, reportname varchar2(30), appname varchar2(10), objectname varchar2(30),
  title varchar2(100), userid varchar2(30), ispublic smallint default 0, savequery smallint default 0,
  adddynamicquery smallint default 0, whereclause varchar2(4000), reportobject varchar2(30), changedate timestamp,
  filterattributename1 varchar2(50), filtervalue1 varchar2(254), tempreportname varchar2(30), labelsync smallint default 0,
  reportnum integer);
create sequence reportadhocseq;
create table reportadhocfield (reportadhocfieldid bigint, reportname varchar2(30), attributename varchar2(50),
  objectname varchar2(30), reportlabel varchar2(80), columnorder integer, grouplevel integer, sortorder varchar2(4));
create sequence reportadhocfieldseq;
create table reportadhoccalc (reportadhoccalcid bigint, reportname varchar2(30), expression varchar2(4000),
  description varchar2(100), datatype varchar2(20), objectname varchar2(30), exporder integer);
create sequence reportadhoccalcseq;
create table reportadhocsum (reportadhocsumid bigint, reportname varchar2(30), attributename varchar2(50),
  objectname varchar2(30), sumfunction varchar2(20), description varchar2(100), sumorder integer);
create sequence reportadhocsumseq;
insert into maxobject (objectname, entityname, classname, description) values ('REPORT', 'REPORT', null, 'Reports of the apps');
insert into maxobject (objectname, entityname, classname, description) values ('REPORTAUTH', 'REPORTAUTH', null, 'Groups that may run a report');
insert into maxobject (objectname, entityname, classname, description) values ('REPORTSCHED', 'REPORTSCHED', null, 'Scheduled report runs');
insert into maxobject (objectname, entityname, classname, description) values ('REPORTADHOC', 'REPORTADHOC', 'psdi.app.report.ReportAdHocSet', 'Ad hoc reports');
insert into maxobject (objectname, entityname, classname, description) values ('REPORTADHOCFIELD', 'REPORTADHOCFIELD', null, 'Columns of ad hoc reports');
insert into maxobject (objectname, entityname, classname, description) values ('REPORTADHOCCALC', 'REPORTADHOCCALC', null, 'Calculations of ad hoc reports');
insert into maxobject (objectname, entityname, classname, description) values ('REPORTADHOCSUM', 'REPORTADHOCSUM', null, 'Summaries of ad hoc reports');
insert into maxobject (objectname, entityname, classname, persistent, description) values ('RPTADHOCFIELDTMP', null, null, 0, 'Columns of an ad hoc report being edited');
insert into maxobject (objectname, entityname, classname, persistent, description) values ('RPTADHOCCALCTMP', null, null, 0, 'Calculations of an ad hoc report being edited');
insert into maxobject (objectname, entityname, classname, persistent, description) values ('RPTADHOCSUMTMP', null, null, 0, 'Summaries of an ad hoc report being edited');
insert into maxobject (objectname, entityname, classname, persistent, description) values ('REPORTATTRIBUTE', null, null, 0, 'Attributes a report may show');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, title, classname) values
  ('REPORTADHOC', 'SAVEREPORT', 'YORN', 1, 0, 'Save Report', null), ('REPORTADHOC', 'CLOSEWINDOW', 'YORN', 1, 0, 'Close Window', null),
  ('REPORTADHOC', 'INEDITMODE', 'YORN', 1, 0, 'In Edit Mode', null), ('REPORTADHOC', 'EXPRESSION_NP', 'ALN', 4000, 0, 'Expression', null),
  ('REPORTADHOC', 'DATATYPE_NP', 'UPPER', 20, 0, 'Data Type', null), ('REPORTADHOC', 'DESC_NP', 'ALN', 100, 0, 'Description', null),
  ('REPORTADHOC', 'OBJECTID_NP', 'INTEGER', 12, 0, 'Object', null), ('REPORTADHOC', 'TARGETID_NP', 'ALN', 30, 0, 'Target', null),
  ('REPORTADHOC', 'EXPORDER_NP', 'INTEGER', 12, 0, 'Order', null), ('REPORTADHOC', 'SUMATTRNAME_NP', 'UPPER', 50, 0, 'Attribute', null),
  ('REPORTADHOC', 'SUMDESC_NP', 'ALN', 100, 0, 'Description', null), ('REPORTADHOC', 'FUNCTION_NP', 'ALN', 20, 0, 'Function', null),
  ('REPORTADHOC', 'INTERNALFUNCTION_NP', 'ALN', 20, 0, 'Function', null), ('REPORTADHOC', 'SUMOBJECTID_NP', 'INTEGER', 12, 0, 'Object', null),
  ('REPORTADHOC', 'TITLE', 'ALN', 100, 1, 'Title', null), ('REPORTADHOC', 'APPNAME', 'UPPER', 10, 1, 'Application', 'psdi.app.report.FldReportAppName'),
  ('RPTADHOCFIELDTMP', 'REPORTNAME', 'UPPER', 30, 0, 'Report', null), ('RPTADHOCFIELDTMP', 'ATTRIBUTENAME', 'UPPER', 50, 0, 'Attribute', null),
  ('RPTADHOCFIELDTMP', 'OBJECTNAME', 'UPPER', 30, 0, 'Object', null), ('RPTADHOCFIELDTMP', 'REPORTLABEL', 'ALN', 80, 0, 'Label', null),
  ('RPTADHOCFIELDTMP', 'COLUMNORDER', 'INTEGER', 12, 0, 'Order', null), ('RPTADHOCFIELDTMP', 'GROUPLEVEL', 'INTEGER', 12, 0, 'Group Level', null),
  ('RPTADHOCFIELDTMP', 'SORTORDER', 'UPPER', 4, 0, 'Sort', null),
  ('RPTADHOCCALCTMP', 'REPORTNAME', 'UPPER', 30, 0, 'Report', null), ('RPTADHOCCALCTMP', 'EXPRESSION', 'ALN', 4000, 0, 'Expression', null),
  ('RPTADHOCCALCTMP', 'DESCRIPTION', 'ALN', 100, 0, 'Description', null), ('RPTADHOCCALCTMP', 'DATATYPE', 'UPPER', 20, 0, 'Data Type', null),
  ('RPTADHOCCALCTMP', 'OBJECTNAME', 'UPPER', 30, 0, 'Object', null), ('RPTADHOCCALCTMP', 'EXPORDER', 'INTEGER', 12, 0, 'Order', null),
  ('RPTADHOCSUMTMP', 'REPORTNAME', 'UPPER', 30, 0, 'Report', null), ('RPTADHOCSUMTMP', 'ATTRIBUTENAME', 'UPPER', 50, 0, 'Attribute', null),
  ('RPTADHOCSUMTMP', 'OBJECTNAME', 'UPPER', 30, 0, 'Object', null), ('RPTADHOCSUMTMP', 'SUMFUNCTION', 'ALN', 20, 0, 'Function', null),
  ('RPTADHOCSUMTMP', 'DESCRIPTION', 'ALN', 100, 0, 'Description', null), ('RPTADHOCSUMTMP', 'SUMORDER', 'INTEGER', 12, 0, 'Order', null),
  ('REPORTATTRIBUTE', 'ATTRIBUTENAME', 'UPPER', 50, 0, 'Attribute', null), ('REPORTATTRIBUTE', 'OBJECTNAME', 'UPPER', 30, 0, 'Object', null),
  ('REPORTATTRIBUTE', 'TITLE', 'ALN', 80, 0, 'Title', null);
insert into maxrelationship (name, parent, child, whereclause) values ('REPORT', 'REPORTADHOC', 'REPORT', 'reportname = :reportname and appname = :appname');
insert into maxrelationship (name, parent, child, whereclause) values ('REPORTSCHED', 'REPORTADHOC', 'REPORTSCHED', 'reportname = :reportname and appname = :appname');
insert into maxrelationship (name, parent, child, whereclause) values ('REPORTAUTH', 'REPORTADHOC', 'REPORTAUTH', 'reportname = :reportname and appname = :appname');
insert into maxrelationship (name, parent, child, whereclause) values ('REPORTADHOCFIELD', 'REPORTADHOC', 'REPORTADHOCFIELD', 'reportname = :reportname');
insert into maxrelationship (name, parent, child, whereclause) values ('REPORTADHOCCALC', 'REPORTADHOC', 'REPORTADHOCCALC', 'reportname = :reportname');
insert into maxrelationship (name, parent, child, whereclause) values ('REPORTADHOCSUM', 'REPORTADHOC', 'REPORTADHOCSUM', 'reportname = :reportname');
insert into maxrelationship (name, parent, child, whereclause) values ('REPORTADHOCFIELD_TEMP', 'REPORTADHOC', 'RPTADHOCFIELDTMP', '');
insert into maxrelationship (name, parent, child, whereclause) values ('REPORTADHOCCALC_TEMP', 'REPORTADHOC', 'RPTADHOCCALCTMP', '');
insert into maxrelationship (name, parent, child, whereclause) values ('REPORTADHOCSUM_TEMP', 'REPORTADHOC', 'RPTADHOCSUMTMP', '');
insert into maxrelationship (name, parent, child, whereclause) values ('MAXINTOBJECT', 'REPORTADHOC', 'MAXINTOBJECT', 'intobjectname = :reportobject');
insert into maxmessages (msggroup, msgkey, value) values ('reports', 'zeroColumnCount', 'Select at least one field or calculation for the report.');
insert into maxmessages (msggroup, msgkey, value) values ('reports', 'QBRTitleExists', 'You already have a report with this title. Replace it?');
insert into maxmessages (msggroup, msgkey, value) values ('reports', 'QBREditSaveAs', 'The title was changed. Save the report as a new report?');
insert into maxmessages (msggroup, msgkey, value) values ('reports', 'BIRTTitleExists', 'Another report of this application has this title.');
insert into maxmessages (msggroup, msgkey, value) values ('reports', 'ParentNotSelected', 'Select the object the chosen object belongs to first.');
insert into maxmessages (msggroup, msgkey, value) values ('reports', 'ParentNotSelectedCalc', 'A calculation may use the fields of the report''s object only.');
insert into maxmessages (msggroup, msgkey, value) values ('reports', 'invalid_field_or_keyword', '{0} is not a field or keyword of {1}.');
insert into maxmessages (msggroup, msgkey, value) values ('reports', 'birtmsgTestExpDivideByZero', 'The expression divides by zero at position {0}.');
insert into maxmessages (msggroup, msgkey, value) values ('reports', 'birtmsgTestExpDivideWarn', 'The expression divides by {0} (position {1}), which may be zero.');
insert into maxmessages (msggroup, msgkey, value) values ('reports', 'birtmsgTestExpSuccess', 'The expression is valid.');
insert into maxmessages (msggroup, msgkey, value) values ('reports', 'cannotValidateExp', 'The expression {0} cannot be validated.');
insert into maxmessages (msggroup, msgkey, value) values ('reports', 'incorrectDataType', 'The expression does not give a value of the chosen data type.');
insert into maxmessages (msggroup, msgkey, value) values ('reports', 'repappreqfield', '{0} is required.');
insert into maxmessages (msggroup, msgkey, value) values
  ('reports', 'repappnoxml', 'The application has no report dialog {0}.'),
  ('reports', 'adHocFiltersWithDynamicQuery', 'A report with a filter cannot add the application''s current query.'),
  ('reports', 'dynamicWhereNotEnabled', 'The report runs on its saved query only.'),
  ('reports', 'qbrCannotCreate', 'A report cannot be created here for {0}: a preview limit applies.'),
  ('reports', 'qbrPreviewLimit', 'The report selects more than {0} records and cannot be previewed.'),
  ('reports', 'qbrPreviewLimitSave', 'The report was saved; it selects more than {0} records and was not run.'),
  ('reports', 'cannotEditQbrNoReport', 'Select the report to edit.'),
  ('reports', 'adHocReportNotFound', 'Report {0} of {1} was not found.'),
  ('reports', 'cannotEditQbrUnlessOwner', 'Only the owner of the report may edit it.'),
  ('reports', 'cannotEditScheduledQbr', 'A scheduled report cannot be edited.'),
  ('reports', 'cannotEditPublicQbr', 'A report shared with groups cannot be edited.'),
  ('reports', 'incompatiblePrecision', 'The data type {0} may lose precision of the result ({1}).');
