-- The quick-print toolbar of the KPI app: a `dynamictoolbar` over the non-persistent
-- QUICKPRINT (QuickPrintSet) shows a button for each quick-print action (QL quick link, DP direct
-- print, PAD direct print with attachments) of the app's reports that have a toolbar sequence, are
-- BIRT reports (RUNTYPE, REPORTTYPES), that one of the user's groups may run (REPORTAUTH, service
-- REPORT) and whose app grants the user RUNREPORTS. A report's quick-print settings and groups are
-- set on the KPI tab, under its reports; its button sends requestreportrun (AppBean) with NUMBER_TYPE.
alter table report add toolbarsequence integer;
alter table report add ql smallint;
alter table report add dp smallint;
alter table report add pad smallint;
alter table report add qlloc varchar2(20);
alter table report add dploc varchar2(20);
alter table report add padloc varchar2(20);
alter table report add runtype varchar2(20);
alter table report add basetablename varchar2(30);
alter table report add reportfolder varchar2(256);
alter table report add destinationfolder varchar2(256);
alter table report add norequestpage integer;
alter table report add detail integer;
alter table report add langcode varchar2(4);
alter table report add usewherewithparam integer;
insert into maxattribute (objectname, attributename, maxtype, length, title, defaultvalue, domainid) values
  ('REPORT', 'TOOLBARSEQUENCE', 'INTEGER', 12, 'Toolbar Sequence', null, null), ('REPORT', 'QL', 'YORN', 1, 'Quick Link', '0', null),
  ('REPORT', 'DP', 'YORN', 1, 'Direct Print', '0', null), ('REPORT', 'PAD', 'YORN', 1, 'Direct Print with Attachments', '0', null),
  ('REPORT', 'RUNTYPE', 'UPPER', 20, 'Report Type', 'BIRT', 'REPORTTYPES');
insert into maxdomain (domainid, domaintype, maxtype, length, description) values ('REPORTTYPES', 'SYNONYM', 'UPPER', 20, 'Report types');
insert into synonymdomain (domainid, maxvalue, value, defaults, description, synonymdomainid)
  values ('REPORTTYPES', 'BIRT', 'BIRT', 1, 'Report run by the report service', synonymdomainseq.nextval);
insert into maxrelationship (name, parent, child, whereclause) values ('REPORTAUTH', 'REPORT', 'REPORTAUTH', 'reportname = :reportname and appname = :appname');
insert into maxservice (servicename, classname) values ('REPORT', 'psdi.app.report.ReportService');
insert into maxobject (objectname, entityname, classname, persistent, description) values
  ('QUICKPRINT', null, 'psdi.app.report.virtual.QuickPrintSet', 0, 'Quick-print toolbar entries of an app''s reports');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values
  ('QUICKPRINT', 'REPORTID', 'BIGINT', 19, 0), ('QUICKPRINT', 'REPORTNUM', 'INTEGER', 12, 0),
  ('QUICKPRINT', 'BASETABLENAME', 'UPPER', 30, 0), ('QUICKPRINT', 'REPORTFOLDER', 'ALN', 256, 0),
  ('QUICKPRINT', 'REPORTNAME', 'ALN', 30, 0), ('QUICKPRINT', 'APPNAME', 'UPPER', 10, 0), ('QUICKPRINT', 'RUNTYPE', 'UPPER', 20, 0),
  ('QUICKPRINT', 'ATTACHEDDOC', 'YORN', 1, 0), ('QUICKPRINT', 'DESTINATIONFOLDER', 'ALN', 256, 0),
  ('QUICKPRINT', 'NOREQUESTPAGE', 'INTEGER', 12, 0), ('QUICKPRINT', 'DETAIL', 'INTEGER', 12, 0),
  ('QUICKPRINT', 'LANGCODE', 'UPPER', 4, 0), ('QUICKPRINT', 'USEWHEREWITHPARAM', 'INTEGER', 12, 0),
  ('QUICKPRINT', 'RECORDLIMIT', 'INTEGER', 12, 0), ('QUICKPRINT', 'GROUPNAME', 'UPPER', 30, 0),
  ('QUICKPRINT', 'TOOLBARLOCATION', 'UPPER', 20, 0), ('QUICKPRINT', 'TOOLBARICON', 'ALN', 50, 0),
  ('QUICKPRINT', 'TOOLBARSEQUENCE', 'INTEGER', 12, 0), ('QUICKPRINT', 'DESCRIPTION', 'ALN', 200, 0),
  ('QUICKPRINT', 'QUICKPRINTTYPE', 'UPPER', 3, 0);
insert into sigoption (app, optionname, description, sigoptionid) values ('KPI', 'RUNREPORTS', 'Run Reports', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) values ('MAXADMIN', 'KPI', 'RUNREPORTS');
update maxpresentation set presentation = replace(replace(presentation,
'<pushbutton id="kpi_actions" label="Select Action" mxevent="showmenu" menutype="action"/>',
'<pushbutton id="kpi_actions" label="Select Action" mxevent="showmenu" menutype="action"/>
    <dynamictoolbar id="kpi_quickprint" label="Quick print" mboname="QUICKPRINT" keyattribute="REPORTNUM" mxevent="requestreportrun"/>'),
'<pushbutton id="main_kpi_openreport" label="Open Report" mxevent="openreport" inputs="value:Report number"/>',
'<pushbutton id="main_kpi_openreport" label="Open Report" mxevent="openreport" inputs="value:Report number"/>
        <section id="main_kpi_qp" label="Quick print of the report chosen above" datasrc="main_kpi_reports">
          <textbox id="main_kpi_qp_sequence" dataattribute="toolbarsequence"/>
          <checkbox id="main_kpi_qp_ql" dataattribute="ql"/>
          <checkbox id="main_kpi_qp_dp" dataattribute="dp"/>
          <checkbox id="main_kpi_qp_pad" dataattribute="pad"/>
          <table id="main_kpi_qp_groups" label="Groups that may run it" relationship="REPORTAUTH">
            <tablebody id="main_kpi_qp_groups_tablebody">
              <tablecol id="main_kpi_qp_groups_groupname" dataattribute="groupname"/>
            </tablebody>
          </table>
          <pushbutton id="main_kpi_qp_groups_new" label="New Row" mxevent="addrow" datasrc="main_kpi_qp_groups"/>
          <textbox id="main_kpi_qp_groupname" dataattribute="groupname" datasrc="main_kpi_qp_groups"/>
        </section>') where app = 'KPI';
