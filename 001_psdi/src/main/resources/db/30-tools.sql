-- What the command-line database tools read and write (H2 in Oracle mode).

-- the metadata the change scripts (DBC) keep: more columns of the definitions, their
-- configuration copies (with the pending change flag), views, indexes, variable types
alter table maxattribute add column if not exists alias varchar2(50);
alter table maxattribute add column if not exists isldowner smallint default 0;
alter table maxattribute add column if not exists mustbe smallint default 0;
alter table maxattribute add column if not exists ispositive smallint default 0;
alter table maxattribute add column if not exists canautonum smallint default 0;
alter table maxattribute add column if not exists mlsupported smallint default 0;
alter table maxattribute add column if not exists localizable smallint default 0;
alter table maxattribute add column if not exists restricted smallint default 0;
alter table maxattribute add column if not exists extended smallint default 0;
alter table maxobject add column if not exists imported smallint default 0;
alter table maxtable add column if not exists addrowstamp smallint default 1;
alter table maxtable add column if not exists restoredata smallint default 0;
alter table maxtable add column if not exists storagepartition varchar2(30);
alter table maxtable add column if not exists textsearchenabled smallint default 0;
alter table maxtable add column if not exists trigroot varchar2(10);
alter table maxtable add column if not exists storagetype integer;
create table if not exists maxattributecfg as select * from maxattribute where 1 = 0;
alter table maxattributecfg add column if not exists changed varchar2(1) default 'N';
create table if not exists maxobjectcfg as select * from maxobject where 1 = 0;
alter table maxobjectcfg add column if not exists changed varchar2(1) default 'N';
create table if not exists maxtablecfg as select * from maxtable where 1 = 0;
alter table maxtablecfg add column if not exists changed varchar2(1) default 'N';
create table if not exists maxview (viewname varchar2(30), viewselect varchar2(4000), viewfrom varchar2(4000), viewwhere varchar2(4000),
  autoselect smallint default 0);
create table if not exists maxviewcfg (viewname varchar2(30), viewselect varchar2(4000), viewfrom varchar2(4000), viewwhere varchar2(4000),
  autoselect smallint default 0, changed varchar2(1) default 'N');
alter table maxviewcolumn add column if not exists tablecolumnname varchar2(30);
alter table maxviewcolumn add column if not exists samestorageas varchar2(30);
create table if not exists maxviewcolumncfg (viewname varchar2(30), viewcolumnname varchar2(30), tablename varchar2(30),
  tablecolumnname varchar2(30), samestorageas varchar2(30), changed varchar2(1) default 'N');
create table if not exists maxsysindexes (name varchar2(30), tbname varchar2(30), uniquerule varchar2(1), clusterrule smallint default 0,
  required smallint default 0, textsearch smallint default 0, changed varchar2(1) default 'N');
create table if not exists maxsyskeys (ixname varchar2(30), colname varchar2(30), colseq integer, ordering varchar2(4));
create table if not exists maxvartype (varname varchar2(18), vartype varchar2(8), description varchar2(100), defaultvalue varchar2(512), maxvartypeid bigint);
create sequence if not exists maxvartypeseq;
create table if not exists appfielddefaults (app varchar2(10), objectname varchar2(30), attributename varchar2(50), defaultvalue varchar2(256));
alter table autokey add column if not exists setid varchar2(8);
alter table autokey add column if not exists langcode varchar2(4);
create sequence if not exists autokeyseq;
create sequence if not exists maxmessagesseq start with 100000;
create sequence if not exists apikeytokenseq;

-- its BIGINT column tells the tools that unique id columns are BIGINT
create table if not exists dummy_table (dummy_bigint bigint);

-- the catalog views the tools read on the Oracle platform (which do not list themselves)
create view if not exists user_tables as select table_name from information_schema.tables
  where table_schema = current_schema and table_type = 'BASE TABLE';
create view if not exists user_views as select table_name as view_name from information_schema.tables
  where table_schema = current_schema and table_type = 'VIEW' and table_name not in ('USER_TABLES', 'USER_VIEWS');

-- logical relationships (ERDWithLogicalRelationships)
create table if not exists logicalrelationship (logicalrelationshipid bigint, objectname varchar2(30), targetobj varchar2(30),
  status varchar2(20), relnum varchar2(20), description varchar2(256), hasld smallint default 0);
create table if not exists lrkeys (logicalrelationshipid bigint, keynum integer, parentkey varchar2(50), targetkey varchar2(50));
create sequence if not exists logicalrelationshipseq;
insert into maxobject (objectname, entityname, description) values ('LOGICALRELATIONSHIP', 'LOGICALRELATIONSHIP', 'Logical relationships');
insert into maxtable (tablename, uniquecolumnname) values ('LOGICALRELATIONSHIP', 'LOGICALRELATIONSHIPID');

-- the scheduler's tooltip templates (class script psdi.scheduler.en.HF7680_13 loads en/scheduler/templates/gww_*.html)
create table if not exists schtooltip (name varchar2(30), template clob);

-- the version the product scripts were last run to (UpdateDB, RunScripts)
insert into maxvars (varname, varvalue, maxvarsid) values ('MAXUPG', 'V7613-00', maxvarsseq.nextval);

-- messages of the tools
insert into maxmessages (msggroup, msgkey, value) values ('dbchange', 'ScriptFailure', 'The script failed after statement {0} (line {1} of its flat file).');
-- the texts of the messages that these classes raise
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('dbchange', 'NoConnection', 'BMXAA9510E', 'There is no database connection to run the script on.'),
  ('dbchange', 'NoScript', 'BMXAA9511E', 'There is no script to run.'),
  ('dbchange', 'NoSQLText', 'BMXAA9512E', 'The script has no SQL text.'),
  ('scriptrun', 'NotValidAttrModify', 'BMXAA9513E', 'This change of the attribute drops and adds its column again, which is allowed only in development mode.');
