-- KPIs (part KPI): a KPI's SELECT statement run to its value (KPIMAIN), its history for the trend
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
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'KPI';
insert into maxpresentation (app, maxpresentationid, presentation) values ('KPI', maxpresentationseq.nextval,
'<presentation id="kpi" mboname="KPIMAIN" beanclass="psdi.webclient.beans.kpi.KPIAppBean" label="KPI Manager">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="KPIs">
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
</presentation>');
