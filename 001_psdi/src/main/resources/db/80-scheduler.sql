-- The scheduler (H2 in Oracle mode).

-- scheduler projects and their activities, constraints, resources and reservations
create table skdproject (skdprojectid bigint primary key, name varchar2(20), description varchar2(100),
  scenarioname varchar2(30), dfltscenario smallint default 0, snapshot smallint default 0, usewith varchar2(20),
  projecttype varchar2(20), projecalcmethod varchar2(20), calnum varchar2(8), orgid varchar2(8), siteid varchar2(8),
  startdateacm timestamp, enddateacm timestamp, startassigndate timestamp, sdayoffset integer default 0,
  edayoffset integer default 0, viewtype smallint default 0, showmaintoper smallint default 0, rolling smallint default 0,
  daterestrict smallint default 0, alternateavail smallint default 0, preservestartdate smallint default 0,
  preserveskddata smallint default 0, toplevelonly smallint default 0,
  skdcompstart timestamp, skdcompend timestamp, status varchar2(20), createby varchar2(30), changedate timestamp,
  startweekday varchar2(2) default '02', skdpmfocostcaldate timestamp, rowstamp bigint);
create sequence skdprojectseq;
create table skdprojectstatus (skdprojectstatusid bigint primary key, skdprojectid bigint, status varchar2(20),
  changedate timestamp, changeby varchar2(30), memo varchar2(50));
create sequence skdprojectstatusseq;
create table skdquery (skdqueryid bigint primary key, skdprojectid bigint, skdobjectname varchar2(30),
  objectname varchar2(30), whereclause varchar2(4000));
create sequence skdqueryseq;
create table skdprojectshifts (skdprojectshiftsid bigint primary key, name varchar2(20), orgid varchar2(8),
  shiftnum varchar2(8));
create sequence skdprojectshiftsseq;
create sequence skdactivityseq;
create table skdactivity (skdactivityid bigint default next value for skdactivityseq primary key, skdprojectid bigint, id varchar2(250), name varchar2(200),
  parentid varchar2(250), objectname varchar2(30), refobjname varchar2(30), objectid bigint, objrowstamp bigint,
  parentassignid varchar2(250), starttime timestamp, endtime timestamp, duration float, initialized smallint default 0,
  modified smallint default 0, deleted smallint default 0, pcphys integer, pctaskcomp integer, pcacthrs integer,
  earlystart timestamp, earlyfinish timestamp, latestart timestamp, latefinish timestamp, floatval float,
  critical smallint default 0, interruptible smallint default 0, intshift varchar2(8), sneconstraint timestamp,
  fnlconstraint timestamp, targstartdate timestamp, targcompdate timestamp, wopriority integer,
  milestone smallint default 0, supervisor varchar2(30), errval bigint);
create sequence skdconstraintseq;
create table skdconstraint (skdconstraintid bigint default next value for skdconstraintseq primary key, skdprojectid bigint, fromactivityid varchar2(250),
  toactivityid varchar2(250), type varchar2(20), leadlaghours float default 0, optimize smallint default 0,
  optsplit smallint default 0, objectname varchar2(30), refobjname varchar2(30), objectid bigint,
  initialized smallint default 0, modified smallint default 0, deleted smallint default 0);
create sequence skdresourceseq;
create table skdresource (skdresourceid bigint default next value for skdresourceseq primary key, skdprojectid bigint,
  id varchar2(250), name varchar2(200), parentid varchar2(250), objectname varchar2(30), refobjname varchar2(30),
  objectid bigint, objrowstamp bigint, secondarycraftid bigint, initialized smallint default 0, modified smallint default 0,
  deleted smallint default 0);
create sequence skdresourceuseseq;
create table skdresourceuse (skdresourceuseid bigint default next value for skdresourceuseseq primary key,
  skdprojectid bigint, objectid bigint, objectname varchar2(30), refobjname varchar2(30));
create sequence skdreservationseq;
create table skdreservation (skdreservationid bigint default next value for skdreservationseq primary key, skdprojectid bigint, skdresourceid varchar2(250),
  skdactivityid varchar2(250), objectname varchar2(30), refobjname varchar2(30), objectid bigint,
  initialized smallint default 0, modified smallint default 0, deleted smallint default 0);

-- the scheduler's data dictionary: objects and their data managers, properties and their mappings, actions
create table skdobject (skdobjectid bigint primary key, skdobjectname varchar2(30), objectname varchar2(30),
  datagroupname varchar2(30), sameasobject varchar2(30), classname varchar2(256), execorder integer default 0);
create sequence skdobjectseq;
create table skdproperty (skdpropertyid bigint primary key, skdobjectname varchar2(30), propertyname varchar2(50),
  title varchar2(80), propertyorder integer, showtable smallint default 0, canbesorted smallint default 0,
  canbegrouped smallint default 0, filterable smallint default 0, alwaysvisible smallint default 0,
  internal smallint default 0, persistent smallint default 0, usermanaged smallint default 0, canedit smallint default 0,
  width integer);
create sequence skdpropertyseq;
create table skdpropertymap (skdpropertymapid bigint primary key, skdobjectname varchar2(30), propertyname varchar2(50),
  objectname varchar2(30), attributename varchar2(80), skdattributename varchar2(50), applinkapp varchar2(100));
create sequence skdpropertymapseq;
create table skduserprop (skduserpropid bigint primary key, projectname varchar2(20), userid varchar2(30),
  skdobjectname varchar2(30), propertyname varchar2(50), showtable smallint, canbesorted smallint,
  filterable smallint, propertyorder integer, width integer);
create sequence skduserpropseq;
create table skdgvpref (skdgvprefid bigint primary key, projectname varchar2(20), userid varchar2(30),
  hsplitdivloc integer, vsplitdivloc integer, visiblestart timestamp, visibleinterval bigint, vscrollpos integer,
  propertydata blob);
create sequence skdgvprefseq;
create table skdaction (skdactionid bigint primary key, actionname varchar2(30), skdobjectname varchar2(30),
  objectname varchar2(30), usewith varchar2(20), title varchar2(80), dialogname varchar2(30), icon varchar2(100),
  icontype varchar2(20), iconwidth integer, iconheight integer, iconconfig varchar2(512), multirec smallint default 0,
  license varchar2(30), selectiverefresh smallint default 0, actionorder integer default 0);
create sequence skdactionseq;

-- the work the schedules are made of (tables of the work order application, with the columns the scheduler reads)
create table if not exists workorder (workorderid bigint primary key);
alter table workorder add column if not exists wonum varchar2(10);
alter table workorder add column if not exists siteid varchar2(8);
alter table workorder add column if not exists orgid varchar2(8);
alter table workorder add column if not exists parent varchar2(10);
alter table workorder add column if not exists wogroup varchar2(10);
alter table workorder add column if not exists description varchar2(100);
alter table workorder add column if not exists status varchar2(20);
alter table workorder add column if not exists woclass varchar2(16);
alter table workorder add column if not exists historyflag smallint default 0;
alter table workorder add column if not exists istask smallint default 0;
alter table workorder add column if not exists inctasksinsched smallint default 0;
alter table workorder add column if not exists schedstart timestamp;
alter table workorder add column if not exists schedfinish timestamp;
alter table workorder add column if not exists targstartdate timestamp;
alter table workorder add column if not exists targcompdate timestamp;
alter table workorder add column if not exists actstart timestamp;
alter table workorder add column if not exists actfinish timestamp;
alter table workorder add column if not exists estdur float default 0;
alter table workorder add column if not exists pcphys integer;
alter table workorder add column if not exists pctaskcomp integer;
alter table workorder add column if not exists pcacthrs integer;
alter table workorder add column if not exists sneconstraint timestamp;
alter table workorder add column if not exists fnlconstraint timestamp;
alter table workorder add column if not exists wopriority integer;
alter table workorder add column if not exists interruptible smallint default 0;
alter table workorder add column if not exists intshift varchar2(8);
alter table workorder add column if not exists milestone smallint default 0;
alter table workorder add column if not exists supervisor varchar2(30);
-- the row stamps of a work order, a craft and a crew type change with each change of their row, which a project's update
-- compares with its activity's or resource's OBJROWSTAMP to take their new dates or descriptions
alter table workorder add column if not exists rowstamp bigint default rowstampseq.nextval on update rowstampseq.nextval;
alter table wptool add column if not exists hours float;
alter table craft add column if not exists rowstamp bigint default rowstampseq.nextval on update rowstampseq.nextval;
alter table wplabor add column if not exists wplaboruid bigint;
create table if not exists amcrewmodavail (amcrewmodavailid bigint primary key, amcrew varchar2(8), orgid varchar2(8),
  workdate timestamp, shiftnum varchar2(8), workhours float, reasoncode varchar2(10));
create table skdpmforecastjp (skdpmforecastjpid bigint primary key, skdprojectid bigint, pmnum varchar2(8),
  jpnum varchar2(10));
create sequence skdpmforecastjpseq;
alter table labor add column if not exists rowstamp bigint;
create table if not exists amcrewt (amcrewtid bigint primary key, amcrewtype varchar2(8), description varchar2(100),
  orgid varchar2(8), rowstamp bigint default rowstampseq.nextval on update rowstampseq.nextval);
create view toolitem as select itemid, itemnum, description, itemsetid, rotating from item where itemtype = 'TOOL';
insert into maxview (viewname) values ('TOOLITEM');

-- objects
insert into maxobject (objectname, entityname, classname, description, mainobject, siteorgtype) values ('SKDPROJECT', 'SKDPROJECT', 'com.ibm.tivoli.maximo.skd.app.SKDProjectSet', 'Scheduler projects', 1, 'ORG');
insert into maxobject (objectname, entityname, description) values ('SKDPROJECTSTATUS', 'SKDPROJECTSTATUS', 'Scheduler project status history');
insert into maxobject (objectname, entityname, description) values ('SKDQUERY', 'SKDQUERY', 'Scheduler project queries');
insert into maxobject (objectname, entityname, description) values ('SKDRESOURCE', 'SKDRESOURCE', 'Scheduler resources');
insert into maxrelationship (name, parent, child, whereclause) values
  ('SKDPROJECTSTATUS', 'SKDPROJECT', 'SKDPROJECTSTATUS', 'skdprojectid = :skdprojectid'),
  ('SKDPROJECTSCENARIO', 'SKDPROJECT', 'SKDPROJECT', 'name = :name and skdprojectid <> :skdprojectid'),
  ('SKDACTQUERY', 'SKDPROJECT', 'SKDQUERY', 'skdprojectid = :skdprojectid and skdobjectname = ''SKDACTIVITY'''),
  ('SKDASSETACTQUERY', 'SKDPROJECT', 'SKDQUERY', 'skdprojectid = :skdprojectid and skdobjectname = ''SKDACTIVITY'' and objectname = ''ASSET'''),
  ('SKDLOCACTQUERY', 'SKDPROJECT', 'SKDQUERY', 'skdprojectid = :skdprojectid and skdobjectname = ''SKDACTIVITY'' and objectname = ''LOCATIONS'''),
  ('SKDASSETLOCQUERY', 'SKDPROJECT', 'SKDQUERY', 'skdprojectid = :skdprojectid and skdobjectname = ''SKDRESOURCE'' and objectname in (''ASSET'', ''LOCATIONS'')'),
  ('SKDRESQUERY', 'SKDPROJECT', 'SKDQUERY', 'skdprojectid = :skdprojectid and skdobjectname = ''SKDRESOURCE'''),
  ('SKDLABORQUERY', 'SKDPROJECT', 'SKDQUERY', 'skdprojectid = :skdprojectid and skdobjectname = ''SKDRESOURCE'' and objectname = ''LABOR'''),
  ('SKDCREWQUERY', 'SKDPROJECT', 'SKDQUERY', 'skdprojectid = :skdprojectid and skdobjectname = ''SKDRESOURCE'' and objectname = ''AMCREW''');
insert into maxobject (objectname, entityname, description) values ('SKDACTIVITY', 'SKDACTIVITY', 'Scheduler activities');
insert into maxobject (objectname, entityname, description) values ('SKDCONSTRAINT', 'SKDCONSTRAINT', 'Scheduler constraints');
insert into maxobject (objectname, entityname, description) values ('SKDRESERVATION', 'SKDRESERVATION', 'Scheduler reservations');
insert into maxobject (objectname, entityname, classname, description) values ('SKDPROPERTY', 'SKDPROPERTY', 'com.ibm.tivoli.maximo.skd.app.SKDPropertySet', 'Scheduler properties');
insert into maxobject (objectname, entityname, classname, description) values ('SKDPROPERTYMAP', 'SKDPROPERTYMAP', 'com.ibm.tivoli.maximo.skd.app.SKDPropertyMapSet', 'Scheduler property mappings');
insert into maxattribute (objectname, attributename, maxtype, length, classname, title) values ('SKDPROPERTYMAP', 'OBJECTNAME', 'UPPER', 30, 'com.ibm.tivoli.maximo.skd.app.FldSKDPropertyMapObjectName', 'Object');
insert into maxrelationship (name, parent, child, whereclause) values
  ('SKDPROPERTYMAP', 'SKDPROPERTY', 'SKDPROPERTYMAP', 'propertyname = :propertyname and skdobjectname = :skdobjectname'),
  ('SKDACTPROPERTYMAP', 'SKDPROPERTY', 'SKDPROPERTYMAP', 'propertyname = :propertyname and skdobjectname = ''SKDACTIVITY'''),
  ('SKDRESPROPERTYMAP', 'SKDPROPERTY', 'SKDPROPERTYMAP', 'propertyname = :propertyname and skdobjectname = ''SKDRESOURCE'''),
  ('SKDUSERPROP', 'SKDPROPERTY', 'SKDUSERPROP', 'propertyname = :propertyname and skdobjectname = :skdobjectname');
insert into maxobject (objectname, entityname, description) values ('SKDUSERPROP', 'SKDUSERPROP', 'Scheduler user settings of properties');
insert into maxobject (objectname, entityname, description) values ('SKDGVPREF', 'SKDGVPREF', 'Scheduler Gantt view settings');
insert into maxattribute (objectname, attributename, maxtype, length, title) values ('SKDPROJECT', 'PROJECTTYPE', 'UPPER', 20, 'Project Type');
-- a new project is its own default scenario, not a history record (the project apps list those alone); its weeks start
-- on Monday (02, as the views read it)
-- (DFLTSCENARIO and HISTORYFLAG, defaults 1 and 0, are shipped with the project dialogs in 96-projectactions.sql)
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue, title) values
  ('SKDPROJECT', 'STARTWEEKDAY', 'ALN', 2, '02', 'Start Weekday');
insert into maxattribute (objectname, attributename, maxtype, length, domainid, title) values ('SKDPROJECT', 'PROJECALCMETHOD', 'UPPER', 20, 'PROJECALCMETHOD', 'Percent Complete Method');
insert into maxattribute (objectname, attributename, maxtype, length, title) values ('SKDPROJECT', 'SCENARIONAME', 'ALN', 30, 'Scenario');
merge into maxobject (objectname, entityname, description) key (objectname) values ('WORKORDER', 'WORKORDER', 'Work orders'),
  ('WOCHANGE', 'WORKORDER', 'Changes'), ('WORELEASE', 'WORKORDER', 'Releases'), ('WOACTIVITY', 'WORKORDER', 'Activities'),
  ('AMCREWT', 'AMCREWT', 'Crew types');

-- domains: work order classes, percent complete methods
insert into maxdomain (domainid, domaintype, maxtype, length) select 'WOCLASS', 'SYNONYM', 'UPPER', 16 from dual
  where not exists (select 1 from maxdomain where domainid = 'WOCLASS');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('PROJECALCMETHOD', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, valueid, synonymdomainid)
  select d, v, v, 1, d || '|' || v, synonymdomainseq.nextval from (values
  ('WOCLASS', 'WORKORDER'), ('WOCLASS', 'CHANGE'), ('WOCLASS', 'RELEASE'), ('WOCLASS', 'ACTIVITY'),
  ('PROJECALCMETHOD', 'NONE'), ('PROJECALCMETHOD', 'TASK'), ('PROJECALCMETHOD', 'ACTUAL'), ('PROJECALCMETHOD', 'PHYSICAL')) t(d, v)
  where not exists (select 1 from synonymdomain s where s.domainid = t.d and s.value = t.v);

-- the scheduler service
insert into maxservice (servicename, classname) values ('SCHEDULER', 'com.ibm.tivoli.maximo.skd.service.SKDAppService');

-- the data dictionary: work orders become activities, their task relations constraints
insert into skdobject (skdobjectid, skdobjectname, objectname, datagroupname, classname) values
  (skdobjectseq.nextval, 'SKDACTIVITY', 'WORKORDER', 'WORKORDER', 'com.ibm.tivoli.maximo.skd.max.service.ActivityMaxDataManager'),
  (skdobjectseq.nextval, 'SKDRESOURCE', 'CRAFT', 'CRAFT', 'com.ibm.tivoli.maximo.skd.objservice.WOResourceDataManager'),
  (skdobjectseq.nextval, 'SKDRESOURCE', 'AMCREWT', 'AMCREWT', 'com.ibm.tivoli.maximo.skd.objservice.amcrew.WOAMCrewTypeResourceDataManager');
insert into skdobject (skdobjectid, skdobjectname, objectname, classname) values
  (skdobjectseq.nextval, 'SKDCONSTRAINT', 'WOTASKRELATION', 'com.ibm.tivoli.maximo.skd.max.service.ConstraintMaxDataManager');
insert into skdproperty (skdpropertyid, skdobjectname, propertyname, title, propertyorder, showtable, canbesorted, filterable, alwaysvisible, internal, width) values
  (skdpropertyseq.nextval, 'SKDACTIVITY', 'id', 'ID', 0, 0, 0, 0, 0, 1, 0),
  (skdpropertyseq.nextval, 'SKDACTIVITY', 'name', 'Description', 1, 1, 1, 1, 1, 0, 200),
  (skdpropertyseq.nextval, 'SKDACTIVITY', 'WONUM', 'Work Order', 2, 1, 1, 1, 0, 0, 80),
  (skdpropertyseq.nextval, 'SKDACTIVITY', 'STATUS', 'Status', 3, 1, 1, 1, 0, 0, 80),
  (skdpropertyseq.nextval, 'SKDACTIVITY', 'startTime', 'Start', 4, 1, 1, 0, 0, 0, 120),
  (skdpropertyseq.nextval, 'SKDACTIVITY', 'endTime', 'Finish', 5, 1, 1, 0, 0, 0, 120),
  (skdpropertyseq.nextval, 'SKDACTIVITY', 'MXDURATION', 'Duration', 6, 1, 1, 0, 0, 0, 60);
insert into skdpropertymap (skdpropertymapid, skdobjectname, propertyname, objectname, attributename, skdattributename, applinkapp) values
  (skdpropertymapseq.nextval, 'SKDACTIVITY', 'name', 'WORKORDER', 'DESCRIPTION', 'NAME', null),
  (skdpropertymapseq.nextval, 'SKDACTIVITY', 'WONUM', 'WORKORDER', 'WONUM', null, 'WOTRACK'),
  (skdpropertymapseq.nextval, 'SKDACTIVITY', 'STATUS', 'WORKORDER', 'STATUS', null, null),
  (skdpropertymapseq.nextval, 'SKDACTIVITY', 'startTime', 'WORKORDER', null, 'STARTTIME', null),
  (skdpropertymapseq.nextval, 'SKDACTIVITY', 'endTime', 'WORKORDER', null, 'ENDTIME', null),
  (skdpropertymapseq.nextval, 'SKDACTIVITY', 'MXDURATION', 'WORKORDER', null, 'DURATION', null);
insert into skdaction (skdactionid, actionname, skdobjectname, title, icontype, actionorder) values
  (skdactionseq.nextval, 'CPMALL', 'TOOLBAR', 'Critical Path', 'Button', 1),
  (skdactionseq.nextval, 'CPMSEL', 'TOOLBAR', 'Critical Path of the Selected', 'Button', 2);

-- messages
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('scheduler', 'actioninprogress', 'BMXAA8000E', 'An action is in progress on an activity; save after it ends.'),
  ('scheduler', 'invalidclass', 'BMXAA8001E', 'The data manager {0} does not manage this kind of record.'),
  ('scheduler', 'saveModifiedModelChanges', 'BMXAA8002E', 'The changes to the schedule could not be saved.'),
  ('scheduler', 'saveConfigChanges', 'BMXAA8003E', 'The Gantt view settings could not be saved.'),
  ('scheduler', 'skdattrdupe', 'BMXAA8004E', 'The scheduler attribute {0} of object {1} is already mapped by another property.'),
  ('scheduler', 'propobjskdobjdupe', 'BMXAA8005E', 'Property {0} is already mapped on object {1}.'),
  ('scheduler', 'internalprop_nodelete', 'BMXAA8006E', 'Property {0} is internal and cannot be deleted.'),
  ('scheduler', 'NoObjectAttrib_Mapping', 'BMXAA8007E', 'Property {0} needs an attribute mapping.'),
  ('scheduler', 'failedtoinitactivity', 'BMXAA8008E', 'The activities could not be read.'),
  ('scheduler', 'failedtosaveactivities', 'BMXAA8009E', 'The activities could not be saved.'),
  ('scheduler', 'failedtoloadresource', 'BMXAA8010E', 'The resources could not be read.'),
  ('scheduler', 'failedtogetdefaultrestriction', 'BMXAA8011E', 'The default restriction of the project could not be made.'),
  ('scheduler', 'failedtopopulateactivities', 'BMXAA8012E', 'The activities of the project could not be made.'),
  ('scheduler', 'failedtopopulateresources', 'BMXAA8013E', 'The resources of the project could not be made.'),
  ('scheduler', 'failedtopopulateconstraints', 'BMXAA8032E', 'The constraints of the project could not be made.'),
  ('scheduler', 'skdddload', 'BMXAA8014E', 'The scheduler data dictionary could not be read.'),
  ('scheduler', 'failedtoloadproperties', 'BMXAA8015E', 'The scheduler properties could not be read.'),
  ('scheduler', 'failedtoloadcalendar', 'BMXAA8016E', 'The calendar of the project could not be read.'),
  ('scheduler', 'invalidconstraintoperation', 'BMXAA8017E', 'Unknown constraint change {0}.'),
  ('scheduler', 'snapshotreadonly', 'BMXAA8028E', 'Project {0} is a snapshot; it cannot be changed.'),
  ('scheduler', 'projectnotsaved', 'BMXAA8029E', 'Save project {0} first.'),
  ('scheduler', 'scheduler_cannotrunoptmz', 'BMXAA8030E', 'The schedule cannot be optimized: no optimization engine is available.'),
  ('scheduler', 'scheduler_cannotrunoptmzapikey', 'BMXAA8220E', 'The schedule cannot be optimized: no optimization service is configured (skd.optimization.service and its key optimization.mofapi.apikey).'),
  ('scheduler', 'notsupported', 'BMXAA8031E', 'This action is not available.'),
  ('scheduler', 'actcreate', 'BMXAA8018I', 'User {0} (session {1}) created the activities of project {2} in {3} ms: {4} rows.'),
  ('scheduler', 'actupdate', 'BMXAA8019I', 'User {0} (session {1}) updated the activities of project {2} in {3} ms: {4} rows.'),
  ('scheduler', 'actdescupdate', 'BMXAA8020I', 'User {0} (session {1}) updated the activity descriptions of project {2} in {3} ms: {4} rows.'),
  ('scheduler', 'actdelete', 'BMXAA8021I', 'User {0} (session {1}) deleted activities of project {2} in {3} ms: {4} rows.'),
  ('scheduler', 'actidupdate', 'BMXAA8022I', 'User {0} (session {1}) updated the activity parents of project {2} in {3} ms: {4} rows.'),
  ('scheduler', 'actcommit', 'BMXAA8023I', 'User {0} (session {1}) committed the activities of project {2} in {3} ms: {4} rows.'),
  ('scheduler', 'rescreate', 'BMXAA8024I', 'User {0} (session {1}) created the resources of project {2} in {3} ms: {4} rows.'),
  ('scheduler', 'resinsert', 'BMXAA8025I', 'User {0} (session {1}) inserted resources of project {2} in {3} ms: {4} rows.'),
  ('scheduler', 'resupdate', 'BMXAA8026I', 'User {0} (session {1}) updated the resources of project {2} in {3} ms: {4} rows.'),
  ('scheduler', 'resdelete', 'BMXAA8027I', 'User {0} (session {1}) deleted resources of project {2} in {3} ms: {4} rows.');

-- Oracle's TO_NUMBER, which H2 lacks, for the whole numbers the PM forecast cost reads from dates
create alias if not exists to_number for "java.lang.Long.parseLong";
-- PM forecast cost of a project's PM activities by week (timeperiod 13), month (1-12) and year (14)
create sequence skdpmfocostseq;
create table skdpmfocost (skdpmfocostid bigint default next value for skdpmfocostseq primary key, skdprojectid bigint,
  timeperiod varchar2(10), year varchar2(4), period integer, startweekdate varchar2(40), totallabhrs decimal(15,2),
  totallabcost decimal(15,2), totalmatcost decimal(15,2), totaltoolcost decimal(15,2), totalservcost decimal(15,2),
  totalcost decimal(15,2), contentuid varchar2(60), createdate timestamp);
create table skdpmfocosttemp (skdprojectid bigint, timeperiod varchar2(10), year varchar2(4), period integer,
  startweekdate varchar2(40), totallabhrs decimal(15,2), totallabcost decimal(15,2), totalmatcost decimal(15,2),
  totaltoolcost decimal(15,2), totalservcost decimal(15,2), contentuid varchar2(60));
insert into maxobject (objectname, entityname, classname, description) values ('SKDPMFOCOST', 'SKDPMFOCOST', 'com.ibm.tivoli.maximo.skd.app.SKDPMFOCostSet', 'Scheduler PM forecast cost');
insert into maxrelationship (name, parent, child, whereclause) values ('SKDPMFOCOST', 'SKDPROJECT', 'SKDPMFOCOST', 'skdprojectid = :skdprojectid');
insert into synonymdomain (domainid, maxvalue, value, defaults, description, synonymdomainid)
  select 'TIMEPERIOD', m, v, 1, v, synonymdomainseq.nextval from (values ('1', 'JAN'), ('2', 'FEB'), ('3', 'MAR'), ('4', 'APR'),
  ('5', 'MAY'), ('6', 'JUN'), ('7', 'JUL'), ('8', 'AUG'), ('9', 'SEP'), ('10', 'OCT'), ('11', 'NOV'), ('12', 'DEC'),
  ('13', 'WEEK'), ('14', 'YEAR')) t(m, v);

-- graphical work assignment: each work order with its assignments (a work order without one once,
-- with no assignment id)
alter table workorder add column if not exists persongroup varchar2(8);
alter table workorder add column if not exists crewworkgroup varchar2(8);
alter table assignment add column if not exists parentassignid bigint;
alter table assignment add column if not exists crewworkgroup varchar2(8);
create view wmassignment as select w.workorderid, w.wonum, w.siteid, w.orgid, w.description, w.status, w.woclass,
  w.wopriority, w.calcpriority, w.parent, w.wogroup, w.taskid, w.istask, w.haschildren, w.historyflag, w.schedstart,
  w.schedfinish, w.targstartdate, w.targcompdate, w.actstart, w.actfinish, w.estdur, w.sneconstraint, w.fnlconstraint,
  w.interruptible, w.intshift, w.persongroup, coalesce(a.crewworkgroup, w.crewworkgroup) crewworkgroup, a.assignmentid,
  a.parentassignid, a.laborcode, a.craft, a.skilllevel, a.amcrew, a.amcrewtype, a.laborhrs, a.scheduledate,
  a.status assignstatus, w.repairfacility, w.repfacsiteid
  from workorder w left join assignment a on a.wonum = w.wonum and a.siteid = w.siteid;
insert into maxobject (objectname, entityname, isview, description) values ('WMASSIGNMENT', 'WMASSIGNMENT', 1, 'Work orders and their assignments');
insert into maxview (viewname) values ('WMASSIGNMENT');
insert into maxrelationship (name, parent, child, whereclause)
  select n, p, c, w from (values ('AMCREWT', 'AMCREW', 'AMCREWT', 'amcrewtype = :amcrewtype and orgid = :orgid')) v(n, p, c, w)
  where not exists (select 1 from maxrelationship r where r.parent = v.p and r.name = v.n);
insert into skdproperty (skdpropertyid, skdobjectname, propertyname, title, propertyorder, showtable, canbesorted, filterable, alwaysvisible, internal, width) values
  (skdpropertyseq.nextval, 'SKDACTIVITY', 'WOGROUP', 'Work Group', 7, 0, 0, 0, 0, 1, 0);
insert into skdpropertymap (skdpropertymapid, skdobjectname, propertyname, objectname, attributename, skdattributename, applinkapp) values
  (skdpropertymapseq.nextval, 'SKDACTIVITY', 'WOGROUP', 'WMASSIGNMENT', 'WOGROUP', null, null),
  (skdpropertymapseq.nextval, 'SKDACTIVITY', 'WONUM', 'WMASSIGNMENT', 'WONUM', null, 'WOTRACK'),
  (skdpropertymapseq.nextval, 'SKDACTIVITY', 'STATUS', 'WMASSIGNMENT', 'STATUS', null, null);

-- a project's alternate availability of crafts, crew types and tools by shift and dates
create sequence skdoverrideavailseq;
create table skdoverrideavail (skdoverrideavailid bigint default next value for skdoverrideavailseq primary key,
  projectname varchar2(20), calnum varchar2(8), shiftnum varchar2(8), itemnum varchar2(30), craft varchar2(8),
  skilllevel varchar2(15), amcrewtype varchar2(8), quantity float, orgid varchar2(8), startdate timestamp, enddate timestamp);
insert into maxobject (objectname, entityname, description) values ('SKDOVERRIDEAVAIL', 'SKDOVERRIDEAVAIL', 'Scheduler alternate availability');

-- the large schedule's app SKDLARGE (GSMaxProjectAppBean): its work view (SchedulerMaxWorkView) and resource load view
-- (ResourceMaxHoursView), two mini-apps;
-- the project's display mode (RESOURCEDISPLAY: 1 shift, 2 day, 3 week, 4 month) and whether load in the past counts
alter table skdproject add column if not exists resourcedisplay varchar2(20) default 'DAY';
alter table skdproject add column if not exists allowpastload smallint default 0;
insert into synonymdomain (domainid, maxvalue, value, description, defaults, synonymdomainid) values
  ('RESOURCEDISPLAY', '1', 'SHIFT', 'By shift', 1, synonymdomainseq.nextval),
  ('RESOURCEDISPLAY', '2', 'DAY', 'By day', 1, synonymdomainseq.nextval),
  ('RESOURCEDISPLAY', '3', 'WEEK', 'By week', 1, synonymdomainseq.nextval),
  ('RESOURCEDISPLAY', '4', 'MONTH', 'By month', 1, synonymdomainseq.nextval);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('RESOURCEDISPLAY', 'SYNONYM', 'UPPER', 20);
-- the shift of a work assignment project, which its save asks for
alter table skdproject add column if not exists shiftnum varchar2(8);
-- the sequences of the calendar records the resources' availability is read from (PERSONCAL, WORKPERIOD)
create sequence if not exists personcalseq;
create sequence if not exists workperiodseq;
-- the reasons of modified availability (MODAVAIL.REASONCODE): hours worked over the shift, or taken off it
insert into maxdomain (domainid, domaintype, maxtype, length) values ('RSNCODE', 'SYNONYM', 'UPPER', 10);
insert into synonymdomain (domainid, maxvalue, value, description, defaults, synonymdomainid) values
  ('RSNCODE', 'WORK', 'WORK', 'Extra work', 1, synonymdomainseq.nextval),
  ('RSNCODE', 'NON-WORK', 'NON-WORK', 'Time off', 1, synonymdomainseq.nextval);
insert into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue, title) values
  ('SKDPROJECT', 'RESOURCEDISPLAY', 'UPPER', 20, 'RESOURCEDISPLAY', 'DAY', 'Resource Display');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('SKDLARGE', 'Large Schedule', 'SKDPROJECT', 'RUN', 8201);
insert into sigoption (app, optionname, description, sigoptionid) values ('SKDLARGE', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'SKDLARGE';
insert into maxpresentation (app, maxpresentationid, presentation) values ('SKDLARGE', maxpresentationseq.nextval,
'<presentation id="skdlarge" mboname="SKDPROJECT" label="Large Schedule" beanclass="com.ibm.tivoli.maximo.skd.beans.GSMaxProjectAppBean">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Projects">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_name" dataattribute="name"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Schedule">
        <section id="main_project">
          <textbox id="main_project_name" dataattribute="name"/>
          <miniapp id="workview" miniapp="largeschedule" beanclass="com.ibm.tivoli.maximo.miniapps.scheduler.max.SchedulerMaxWorkView" label="Work"/>
          <miniapp id="resourceview" miniapp="largeschedule" beanclass="com.ibm.tivoli.maximo.miniapps.scheduler.max.ResourceMaxHoursView" label="Load and Availability"/>
        </section>
      </tab>
    </tabgroup>
  </page>
</presentation>');
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('scheduler', 'PopupmenuCaptionHYPERLINK', 'BMXAA8040I', 'Go To'),
  ('scheduler', 'loading_resources', 'BMXAA8041I', 'Loading resources...'),
  ('scheduler', 'load_and_avail_tooltip_template', 'BMXAA8042I', '<b>${name}</b><br/>Load ${load} of ${avail} (${time:shift_start} - ${time:shift_end})');
-- the columns of the resource views: a resource's id, its craft (or crew type) and its name
insert into skdproperty (skdpropertyid, skdobjectname, propertyname, title, propertyorder, showtable, canbesorted, filterable, alwaysvisible, internal, width) values
  (skdpropertyseq.nextval, 'SKDRESOURCE', 'id', 'ID', 0, 0, 0, 0, 0, 1, 0),
  (skdpropertyseq.nextval, 'SKDRESOURCE', 'CRAFT', 'Resource', 1, 1, 1, 1, 1, 0, 80),
  (skdpropertyseq.nextval, 'SKDRESOURCE', 'name', 'Description', 2, 1, 1, 1, 1, 0, 200);
-- the header of a printed schedule: {ATTRIBUTE} stands for that attribute of the project
insert into maxpropvalue (propname, propvalue) values ('skd.printing.header', '{NAME}');
-- the texts of the messages that these classes raise
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('scheduler', 'failedtosaveinitactivities', 'BMXAA9798E', 'The activities of the schedule could not be saved.'),
  ('scheduler', 'invaliddata', 'BMXAA9799E', 'The filter, column or value holds characters that are not allowed.');
