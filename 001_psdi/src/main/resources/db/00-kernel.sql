-- The kernel's schema and seed rows (H2 in Oracle mode). The server runs every
-- db/*.sql in name order on an empty database; each area of the program has its own file (db/NN-area.sql).
-- Objects used as business objects have a unique id column TABLENAMEID (or as MAXTABLE says)
-- filled from the sequence TABLENAMESEQ.

-- the data dictionary
create table maxobject (objectname varchar2(30) primary key, classname varchar2(256), description varchar2(100),
  entityname varchar2(30), persistent smallint default 1, isview smallint default 0, mainobject smallint default 0,
  siteorgtype varchar2(20) default 'SYSTEM', extendsobject varchar2(30), servicename varchar2(18),
  userdefined smallint default 0, eauditenabled smallint default 0, internal smallint default 0, maxobjectid bigint);
create table maxtable (tablename varchar2(30) primary key, uniquecolumnname varchar2(30), langtablename varchar2(30),
  langcolumnname varchar2(30), islangtable smallint default 0, isaudittable smallint default 0, eaudittbname varchar2(30));
create table maxattribute (objectname varchar2(30) not null, attributename varchar2(50) not null, attributeno integer,
  columnname varchar2(30), entityname varchar2(30), maxtype varchar2(8), length integer, scale integer default 0 default on null,
  required smallint default 0, persistent smallint default 1, defaultvalue varchar2(256), domainid varchar2(18),
  classname varchar2(256), sameasobject varchar2(30), sameasattribute varchar2(50), title varchar2(80),
  remarks varchar2(512), primarykeycolseq integer, userdefined smallint default 0, mlinuse smallint default 0,
  esigenabled smallint default 0, eauditenabled smallint default 0, searchtype varchar2(20), autokeyname varchar2(40),
  maxattributeid bigint, primary key (objectname, attributename));
create table maxrelationship (name varchar2(30) not null, parent varchar2(30) not null, child varchar2(30) not null,
  whereclause varchar2(4000), cardinality varchar2(20), remarks varchar2(512), maxrelationshipid bigint,
  primary key (parent, name));
create table maxviewcolumn (viewname varchar2(30), viewcolumnname varchar2(30), tablename varchar2(30), columnname varchar2(30));
create table maxsequence (tbname varchar2(30), name varchar2(30), maxreserved bigint, sequencename varchar2(30));

-- domains (the rows any file inserts take their unique id from the sequence)
create sequence maxdomainseq;
create table maxdomain (domainid varchar2(18) primary key, domaintype varchar2(10), maxtype varchar2(8), length integer,
  scale integer, description varchar2(100), maxdomainid bigint default maxdomainseq.nextval);
create table alndomain (domainid varchar2(18), value varchar2(254), description varchar2(100), siteid varchar2(8),
  orgid varchar2(8), valueid varchar2(256), alndomainid bigint primary key);
create table numericdomain (domainid varchar2(18), value decimal(15,4), description varchar2(100), siteid varchar2(8),
  orgid varchar2(8), valueid varchar2(256), numericdomainid bigint primary key);
create table synonymdomain (domainid varchar2(18), maxvalue varchar2(50), value varchar2(50), description varchar2(100),
  defaults smallint default 0, siteid varchar2(8), orgid varchar2(8), valueid varchar2(256), synonymdomainid bigint primary key);
create table l_synonymdomain (ownerid bigint, langcode varchar2(4), description varchar2(100));
create table maxtabledomain (domainid varchar2(18), objectname varchar2(30), validtnwhereclause varchar2(4000),
  listwhereclause varchar2(4000), errorresourcbundle varchar2(30), erroraccesskey varchar2(80), siteid varchar2(8),
  orgid varchar2(8));
create sequence alndomainseq;
create sequence numericdomainseq;
create sequence synonymdomainseq;

-- the server: services, settings, messages, variables, languages
create table maxservice (servicename varchar2(18) primary key, classname varchar2(256), active smallint default 1,
  description varchar2(100));
create table serversession (serverhost varchar2(100), servername varchar2(100), servertimestamp timestamp,
  serversessionid bigint);
create sequence serversessionseq;
create sequence maxsessionseq;
create table maxpropvalue (propname varchar2(50), propvalue varchar2(512), servername varchar2(100),
  encryptedvalue blob, maxpropvalueid bigint);
create table appfielddefaults (app varchar2(10), objectname varchar2(30), attributename varchar2(50), defaultvalue varchar2(256));
create table maxmessages (msggroup varchar2(30), msgkey varchar2(50), msgid varchar2(20), value varchar2(2000),
  displaymethod varchar2(20), options integer, maxmessagesid bigint, primary key (msggroup, msgkey));
create table maxvars (varname varchar2(18), varvalue varchar2(512), orgid varchar2(8), siteid varchar2(8),
  vartype varchar2(8), maxvarsid bigint);
create sequence maxvarsseq;
create table language (maxlangcode varchar2(4) primary key, langname varchar2(50), enabled smallint default 1);
create table maxlicense (licensekey varchar2(50));
create table autokey (autokeyname varchar2(40), prefix varchar2(20), seed bigint, orgid varchar2(8), siteid varchar2(8),
  autokeyid bigint);
create table condition (conditionnum varchar2(25) primary key, description varchar2(100), expression varchar2(4000),
  type varchar2(20), classname varchar2(256), conditionid bigint);
create table longdescription (ldkey bigint, ldownertable varchar2(30), ldownercol varchar2(30), langcode varchar2(4),
  ldtext clob, longdescriptionid bigint primary key);
create sequence longdescriptionseq;
create table if not exists conversion (frommeasureunit varchar2(16), tomeasureunit varchar2(16), conversion decimal(15,8));
create table glconfigure (orgid varchar2(8), glorder integer, glcomplength integer, delimiter varchar2(1),
  compname varchar2(30));

-- logging settings
create table maxlogger (logkey varchar2(100), loglevel varchar2(10), appenders varchar2(256), active smallint default 1);
create table maxlogappender (appender varchar2(40), appenderimpl varchar2(256), filename varchar2(256),
  convpattern varchar2(256), filesize integer, backupindex integer);

-- users, groups, sites
create table organization (orgid varchar2(8) primary key, description varchar2(100), itemsetid varchar2(8),
  companysetid varchar2(8), basecurrency1 varchar2(8), active smallint default 1, organizationid bigint);
create table site (siteid varchar2(8) primary key, orgid varchar2(8), description varchar2(100),
  active smallint default 1, siteuid bigint);
create table person (personid varchar2(30) primary key, displayname varchar2(62), firstname varchar2(30),
  lastname varchar2(30), title varchar2(62), language varchar2(4), locale varchar2(10), timezone varchar2(50),
  primaryemail varchar2(100), primaryphone varchar2(30), city varchar2(36), postalcode varchar2(12),
  country varchar2(36), stateprovince varchar2(36), status varchar2(20), usernotftype varchar2(20), personuid bigint);
-- a person's e-mail addresses (PRIMARYEMAIL: the primary one), read for mail lists
create table email (personid varchar2(30), emailaddress varchar2(100), type varchar2(20), isprimary smallint default 0,
  emailid bigint);
create table maxuser (userid varchar2(30) primary key, loginid varchar2(50), personid varchar2(30),
  status varchar2(20), password varchar2(100), defsite varchar2(8), defstoreroom varchar2(12),
  querywithsite smallint default 1, screenreader smallint default 0, type varchar2(20), sysuser smallint default 0,
  maxuserid bigint);
create sequence maxgroupseq;
create sequence groupuserseq;
create table maxgroup (groupname varchar2(30) primary key, description varchar2(100), authallsites smallint default 0,
  independent smallint default 0,
  startapp varchar2(10), maxgroupid bigint default maxgroupseq.nextval);
create table groupuser (groupname varchar2(30), userid varchar2(30), groupuserid bigint default groupuserseq.nextval);
create table siteauth (groupname varchar2(30), siteid varchar2(8), orgid varchar2(8), siteauthid bigint);
create table applicationauth (groupname varchar2(30), app varchar2(10), optionname varchar2(25), conditionnum varchar2(25),
  applicationauthid bigint);
create table maxapps (app varchar2(10) primary key, description varchar2(100), maintbname varchar2(30),
  apptype varchar2(10), maxappsid bigint);
create table apikeytoken (apikey varchar2(256), usermapper varchar2(30), clientcert varchar2(256),
  expiration bigint, creationdate timestamp, apikeytokenid bigint);
create sequence maxuserseq;
create sequence personseq;
create sequence emailseq;
create sequence siteseq;

-- objects the kernel opens as business objects
insert into maxobject (objectname, entityname, description) values ('MAXATTRIBUTE', 'MAXATTRIBUTE', 'Attributes');
insert into maxobject (objectname, entityname, description) values ('MAXVARS', 'MAXVARS', 'Variables');
insert into maxobject (objectname, entityname, description) values ('SYNONYMDOMAIN', 'SYNONYMDOMAIN', 'Synonym values');
insert into maxobject (objectname, entityname, description) values ('ALNDOMAIN', 'ALNDOMAIN', 'ALN values');
insert into maxobject (objectname, entityname, description) values ('NUMERICDOMAIN', 'NUMERICDOMAIN', 'Numeric values');
insert into maxobject (objectname, entityname, description) values ('LONGDESCRIPTION', 'LONGDESCRIPTION', 'Long descriptions');
insert into maxobject (objectname, entityname, description) values ('MAXUSER', 'MAXUSER', 'Users');
insert into maxobject (objectname, entityname, description) values ('PERSON', 'PERSON', 'People');
insert into maxobject (objectname, entityname, description) values ('EMAIL', 'EMAIL', 'E-mail addresses');
insert into maxobject (objectname, entityname, description) values ('SITE', 'SITE', 'Sites');
insert into maxobject (objectname, entityname, description) values ('ORGANIZATION', 'ORGANIZATION', 'Organizations');
insert into maxobject (objectname, entityname, description) values ('MAXAPPS', 'MAXAPPS', 'Applications');
insert into maxobject (objectname, entityname, description) values ('MAXMESSAGES', 'MAXMESSAGES', 'Messages');
insert into maxobject (objectname, entityname, description) values ('GROUPUSER', 'GROUPUSER', 'Members of security groups');
insert into maxtable (tablename, uniquecolumnname) values ('SITE', 'SITEUID');
insert into maxtable (tablename, uniquecolumnname) values ('PERSON', 'PERSONUID');
insert into maxtable (tablename, uniquecolumnname) values ('SYNONYMDOMAIN', 'SYNONYMDOMAINID');
insert into maxrelationship (name, parent, child, whereclause) values ('PERSON', 'MAXUSER', 'PERSON', 'personid = :personid');
insert into maxrelationship (name, parent, child, whereclause) values ('MAXUSER', 'PERSON', 'MAXUSER', 'personid = :personid');
insert into maxrelationship (name, parent, child, whereclause) values ('PRIMARYEMAIL', 'PERSON', 'EMAIL', 'personid = :personid and isprimary = 1');
insert into maxdomain (domainid, domaintype) values ('NOTFTYPE', 'SYNONYM');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('PERSON', 'USERNOTFTYPE', 'UPPER', 20, 'NOTFTYPE');
insert into synonymdomain (domainid, maxvalue, value, description, defaults, synonymdomainid) values ('NOTFTYPE', 'EMAIL', 'EMAIL', 'E-mail', 1, synonymdomainseq.nextval);
insert into synonymdomain (domainid, maxvalue, value, description, defaults, synonymdomainid) values ('NOTFTYPE', 'SMS', 'SMS', 'Text message', 1, synonymdomainseq.nextval);
insert into maxrelationship (name, parent, child, whereclause) values ('SITE', 'ORGANIZATION', 'SITE', 'orgid = :orgid');

-- services
insert into maxservice (servicename, classname) values ('SECURITY', 'psdi.security.SecurityService');
insert into maxservice (servicename, classname) values ('MAXVARS', 'psdi.server.MaxVarService');
insert into maxservice (servicename, classname) values ('BBOARD', 'psdi.server.BulletinBoardService');
insert into maxservice (servicename, classname) values ('SYSTEM', 'psdi.server.AppService');

-- settings
insert into maxvars (varname, varvalue, maxvarsid) values ('BASELANGUAGE', 'EN', maxvarsseq.nextval);
insert into maxvars (varname, varvalue, maxvarsid) values ('MLSUPPORTED', '0', maxvarsseq.nextval);
insert into language (maxlangcode, langname) values ('EN', 'English');
insert into maxlogappender (appender, appenderimpl, convpattern) values ('Console', 'org.apache.log4j.ConsoleAppender', '%d{dd MMM yyyy HH:mm:ss:SSS} [%-2p] %m%n');
insert into maxlogger (logkey, loglevel, appenders) values ('log4j.logger.maximo', 'WARN', 'Console');

-- the administrator (password: maxadmin), in a group authorized for all sites
insert into person (personid, displayname, status, personuid) values ('MAXADMIN', 'Administrator', 'ACTIVE', personseq.nextval);
insert into maxuser (userid, loginid, personid, status, password, type, sysuser, maxuserid)
  values ('MAXADMIN', 'maxadmin', 'MAXADMIN', 'ACTIVE', 'a11bf1f3c7c86c71f1b756db5d660aa162636bec4bbd9225e7d47dcf8929d7f7', 'TYPE 1', 1, maxuserseq.nextval);
insert into maxgroup (groupname, description, authallsites) values ('MAXADMIN', 'Administrators', 1);
insert into groupuser (groupname, userid) values ('MAXADMIN', 'MAXADMIN');

-- messages of the kernel
insert into maxmessages (msggroup, msgkey, msgid, value) values ('system', 'notvalid', 'BMXAA0001E', '{0} is not a valid value: {1}.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('system', 'null', 'BMXAA0002E', '{0} is required.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('access', 'readonly', 'BMXAA0003E', '{0} is read-only.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('access', 'notauthorized', 'BMXAA0004E', 'You are not authorized to do this.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('access', 'invaliduser', 'BMXAA0005E', 'The user name or password is not valid.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('access', 'nolicense', 'BMXAA0009E', 'No licence is available for the user.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('system', 'overdueCrons', 'BMXAA0006W', 'These cron task instances are overdue: {0}');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('system', 'cronMonitorNotif', 'BMXAA0007I', 'Cron task monitor');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('system', 'duplicatekey', 'BMXAA0008E', 'The record {0} already exists.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('system', 'notyorn', 'BMXAA0010E', '{0} is not a yes or no value.');
insert into maxmessages (msggroup, msgkey, value) values
  ('system', 'invalidnumber', 'The value is not a valid number.'),
  ('system', 'invalidnumbernum', '{0} is not a valid number.'),
  ('system', 'invalidnumberint', '{0} is not a valid whole number.'),
  ('system', 'invaliddate', 'The value is not a valid date.'),
  ('system', 'notinteger', '{0} is not a whole number.'),
  ('system', 'numbertoolarge', '{0} is too large for the field.'),
  ('system', 'invalidduration', '{0} is not a valid duration.'),
  ('system', 'nolist', '{0} has no list of values.'),
  ('system', 'norelationship', 'There is no relationship {0} from {1}.'),
  ('system', 'unknownobject', 'There is no object {0}.'),
  ('system', 'invalidsite', '{0} is not a site.'),
  ('system', 'nokey', 'Object {0} has no key attributes.'),
  ('system', 'setclass', 'The set class {0} cannot be created.'),
  ('system', 'fieldclass', 'The field class {0} cannot be created.'),
  ('system', 'badsequence', '{0} is not a sequence name.'),
  ('system', 'sql', 'A database statement failed; the system log tells more.'),
  ('system', 'cryptokeynotset', 'No encryption key is set (mxe.security.crypto.key).'),
  ('system', 'cryptoerror', 'The value could not be encrypted or decrypted.'),
  ('access', 'notdeletable', '{0} records cannot be deleted.'),
  ('crontask', 'noinstance', 'There is no cron task instance {0}.'),
  ('crontask', 'nodefinition', 'There is no cron task {0}.'),
  ('linear', 'noconversion', 'There is no conversion from {0} to {1}.'),
  ('system', 'major', 'A major error occurred; the system log tells more.'),
  ('access', 'invalidapikey', 'The API key is not valid.'),
  ('crontask', 'noclass', 'The class {0} of the cron task cannot be loaded.'),
  ('crontask', 'invalidschedule', 'The schedule {0} is not valid.'),
  ('system', 'ParamNotAvailable', 'The cron task {0} has no parameter {1}.'),
  ('logging', 'FailedToLoadDBProps', 'The logging settings cannot be loaded from MAXLOGGER and MAXLOGAPPENDER: each LOGKEY begins with log4j.logger. and each appender has its CONVPATTERN.');

-- cron tasks
create table crontaskdef (crontaskname varchar2(18) primary key, classname varchar2(256), description varchar2(100),
  crontaskdefid bigint);
create table crontaskinstance (crontaskname varchar2(18), instancename varchar2(30), schedule varchar2(100),
  runasuserid varchar2(30), active smallint default 0, autoremoval smallint default 0, lastrun timestamp,
  keephistory smallint default 1, maxhistory integer default 1000, description varchar2(100),
  crontaskinstanceid bigint);
create table crontaskparam (crontaskname varchar2(18), instancename varchar2(30), parameter varchar2(50),
  value varchar2(512), crontaskparamid bigint);
create table crontaskhistory (crontaskname varchar2(18), instancename varchar2(30), activity varchar2(10),
  starttime timestamp, endtime timestamp, servername varchar2(100), errortext varchar2(4000), message varchar2(4000),
  crontaskhistoryid bigint);
create sequence crontaskdefseq;
create sequence crontaskinstanceseq;
create sequence crontaskparamseq;
insert into maxobject (objectname, entityname, classname, description) values ('CRONTASKDEF', 'CRONTASKDEF', null, 'Cron tasks');
insert into maxobject (objectname, entityname, classname, description) values ('CRONTASKINSTANCE', 'CRONTASKINSTANCE', 'psdi.app.system.CrontaskInstanceSet', 'Cron task instances');
insert into maxobject (objectname, entityname, classname, description) values ('CRONTASKPARAM', 'CRONTASKPARAM', null, 'Cron task parameters');
insert into maxrelationship (name, parent, child, whereclause) values ('CRONTASKINSTANCE', 'CRONTASKDEF', 'CRONTASKINSTANCE', 'crontaskname = :crontaskname');
insert into maxrelationship (name, parent, child, whereclause) values ('PARAMETER', 'CRONTASKINSTANCE', 'CRONTASKPARAM', 'crontaskname = :crontaskname and instancename = :instancename');

-- the cron task monitor: logs (and mails to its emailaddr) the instances that missed their schedule
insert into crontaskdef (crontaskname, classname, description, crontaskdefid) values ('CRONMONITOR', 'psdi.server.CronMonitorCronTask', 'Reports overdue cron task instances', crontaskdefseq.nextval);
insert into crontaskinstance (crontaskname, instancename, schedule, runasuserid, active, crontaskinstanceid) values ('CRONMONITOR', 'CRONMONITOR01', '1h,*,0,*,*,*,*,*,*,*', 'MAXADMIN', 1, crontaskinstanceseq.nextval);
insert into crontaskparam (crontaskname, instancename, parameter, value, crontaskparamid) values ('CRONMONITOR', 'CRONMONITOR01', 'emailaddr', null, crontaskparamseq.nextval);
-- the texts of the messages that these classes raise
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('doclink', 'noDMSMbo', 'BMXAA9500E', 'No API setting of document management system {0} is found for this document.'),
  ('system', 'CopyFileFailed', 'BMXAA9501E', 'File {0} could not be copied to {1}.'),
  ('system', 'dbconnectionnull', 'BMXAA9502E', 'There is no database connection.'),
  ('system', 'dbshortcut01', 'BMXAA9503E', 'There is no database connection: the statement was not run.'),
  ('system', 'dbshortcut02', 'BMXAA9504W', 'User {0}{1}: the SQL statement {2} took {3} ms, longer than the time limit. {4}'),
  ('system', 'dbshortcut03', 'BMXAA9505I', 'User {0}{1}: {2}'),
  ('system', 'invalidType1', 'BMXAA9506E', '{1}.{2} is a long text (type {0}): it is read and set only as text.'),
  ('system', 'LangDisabled', 'BMXAA9507E', 'Language {0} is not an enabled language.'),
  ('system', 'NotInitialized', 'BMXAA9508E', 'The cron task has no instance: its parameters cannot be read.'),
  ('system', 'siteorgproblem', 'BMXAA9509E', 'The site and organization condition of the query could not be built.');
