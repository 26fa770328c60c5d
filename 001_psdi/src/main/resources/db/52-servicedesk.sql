-- Service desk, administration and background tasks (H2 in Oracle mode).

-- synonym domains the service desk and administration objects translate through
create sequence e3domseq start with 100000;
insert into maxdomain (domainid, domaintype, maxtype, length) values ('SITEORGTYPE', 'SYNONYM', 'UPPER', 20);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('ACTIONTYPE', 'SYNONYM', 'UPPER', 20);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('ACTIONUSEWITH', 'SYNONYM', 'UPPER', 20);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('SLASTATUS', 'SYNONYM', 'UPPER', 20);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('MAXUSERSTATUS', 'SYNONYM', 'UPPER', 20);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('PERSONSTATUS', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, valueid, synonymdomainid)
  select d, v, v, 1, d || '|' || v, e3domseq.nextval from (values
  ('SITEORGTYPE', 'SYSTEM'), ('SITEORGTYPE', 'SITE'), ('SITEORGTYPE', 'ORG'), ('SITEORGTYPE', 'ORGSITE'),
  ('SITEORGTYPE', 'ITEMSET'), ('SITEORGTYPE', 'COMPANYSET'),
  ('ACTIONTYPE', 'SETVALUE'), ('ACTIONTYPE', 'STATUS'), ('ACTIONTYPE', 'CUSTOM'), ('ACTIONTYPE', 'GROUP'),
  ('ACTIONUSEWITH', 'ESCALATION'), ('ACTIONUSEWITH', 'WORKFLOW'), ('ACTIONUSEWITH', 'ALL'),
  ('SLASTATUS', 'DRAFT'), ('SLASTATUS', 'ACTIVE'), ('SLASTATUS', 'INACTIVE'),
  ('MAXUSERSTATUS', 'ACTIVE'), ('MAXUSERSTATUS', 'INACTIVE'), ('MAXUSERSTATUS', 'BLOCKED'), ('MAXUSERSTATUS', 'DELETED'),
  ('PERSONSTATUS', 'ACTIVE'), ('PERSONSTATUS', 'INACTIVE')) t(d, v);

-- the data dictionary as objects; cron task definitions through their set class
insert into maxobject (objectname, entityname, classname, description) values ('MAXOBJECT', 'MAXOBJECT', 'psdi.app.configure.MaxObjectSet', 'Objects');
update maxobject set classname = 'psdi.app.system.CrontaskDefSet' where objectname = 'CRONTASKDEF';
update maxobject set classname = 'psdi.app.system.MXValueSet' where objectname = 'SYNONYMDOMAIN';
insert into maxobject (objectname, entityname, classname, description) values ('MAXDOMAIN', 'MAXDOMAIN', 'psdi.app.system.MaxDomainSet', 'Domains');
-- system property definitions (MAXPROP, MaxProp): a new one is user defined, of type ALN, and keeps its
-- value as its COMMON row of MAXPROPVALUE (encrypted when it says so); an existing one keeps its name,
-- and one not user defined its type and rules
create table maxprop (propname varchar2(50), description varchar2(254), maxtype varchar2(8), domainid varchar2(18),
  nullsallowed smallint default 1, securelevel varchar2(20), accesstype integer default 0, valuerules varchar2(20),
  maximodefault varchar2(512), userdefined smallint default 0, globalonly smallint default 0, instanceonly smallint default 0,
  liverefresh smallint default 0, onlinechanges smallint default 0, encrypted smallint default 0, masked smallint default 0,
  changeby varchar2(30), changedate timestamp, maxpropid bigint primary key);
create sequence maxpropseq;
create table maxpropinstance (propname varchar2(50), maxpropinstanceid bigint primary key);
create sequence maxpropinstanceseq;
alter table maxpropvalue add column if not exists accesstype integer default 0;
create sequence if not exists maxpropvalueseq;
insert into maxobject (objectname, entityname, classname, description, servicename) values
  ('MAXPROP', 'MAXPROP', 'psdi.app.system.MaxPropSet', 'System properties', 'SYSTEM'),
  ('MAXPROPVALUE', 'MAXPROPVALUE', 'psdi.app.system.MaxPropValueSet', 'Values of system properties', 'SYSTEM'),
  ('MAXPROPINSTANCE', 'MAXPROPINSTANCE', null, 'System properties of a server', 'SYSTEM');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values
  ('MAXPROP', 'DISPPROPVALUE', 'ALN', 512, 0), ('MAXPROP', 'CACHEDVALUE', 'ALN', 512, 0), ('MAXPROP', 'FILEOVERRIDE', 'YORN', 1, 0),
  ('MAXPROPVALUE', 'DISPPROPVALUE', 'ALN', 512, 0);
insert into maxattribute (objectname, attributename, maxtype, length, primarykeycolseq) values ('MAXPROP', 'PROPNAME', 'ALN', 50, 1);
create unique index maxprop_ndx2 on maxprop (propname);
insert into maxrelationship (name, parent, child, whereclause) values
  ('MAXPROPVALUE', 'MAXPROP', 'MAXPROPVALUE', 'propname = :propname'),
  ('MAXPROPINSTANCE', 'MAXPROP', 'MAXPROPINSTANCE', 'propname = :propname');

-- escalations: an escalation's cron instance (ESCALATION.ESC<name>) applies the actions of its
-- reference points to the records of its object
create table escalation (escalation varchar2(25) primary key, description varchar2(100), objectname varchar2(30),
  condition varchar2(4000), active smallint default 0, schedule varchar2(100), instancename varchar2(30),
  crontaskname varchar2(18), lastrun timestamp, siteid varchar2(8), orgid varchar2(8), changeby varchar2(30),
  changedate timestamp, validation varchar2(4000), esccalorgid varchar2(8), esccalendar varchar2(8),
  escshift varchar2(8), escstatusflag smallint default 0, escalationid bigint);
create table escrefpoint (escalation varchar2(25), refpointnum integer, description varchar2(100), elapsedinterval decimal(15,2),
  intervaluom varchar2(16), eventattribute varchar2(50), calcorgid varchar2(8), calccalendar varchar2(8), calcshift varchar2(8),
  expobject varchar2(30), repeat smallint default 0, eventcondition varchar2(4000), action varchar2(30),
  validationerror smallint default 0, refpointid bigint primary key);
create table escrepeattrack (escalation varchar2(25), refpointnum integer, objectname varchar2(30), ownerid bigint,
  lastrun timestamp, escrepeattrackid bigint primary key);
create table escnotification (escalation varchar2(25), refpointnum integer, templateid varchar2(20), escnotificationid bigint primary key);
create table escstatus (escalation varchar2(25), objectname varchar2(30), ownerid bigint, escstatusid bigint primary key);
create table action (action varchar2(30) primary key, description varchar2(100), type varchar2(20), objectname varchar2(30),
  value varchar2(256), parameter varchar2(256), usewith varchar2(20), actionid bigint);
create table actiongroup (action varchar2(30), member varchar2(30), sequence integer, actiongroupid bigint primary key);
create table sla (slanum varchar2(10) primary key, description varchar2(100), status varchar2(20), escalation varchar2(25),
  objectname varchar2(30), statusdate timestamp, slatype varchar2(20), condition varchar2(4000), siteid varchar2(8),
  orgid varchar2(8), calcorgid varchar2(8), calccalendar varchar2(8), calcshift varchar2(8), slaorgid varchar2(8),
  slacalendar varchar2(8), slashift varchar2(8), vendor varchar2(12), classstructureid varchar2(20), priority integer,
  createdate timestamp, createby varchar2(30), changedate timestamp, changeby varchar2(30), slaid bigint);
create sequence escalationseq;
create sequence escrefpointseq;
create sequence escrepeattrackseq;
create sequence escnotificationseq;
create sequence escstatusseq;
create sequence actionseq;
create sequence actiongroupseq;
create sequence slaseq;
insert into maxobject (objectname, entityname, classname, description, mainobject) values ('ESCALATION', 'ESCALATION', 'psdi.app.escalation.EscalationSet', 'Escalations', 1);
insert into maxobject (objectname, entityname, classname, description) values ('ESCREFPOINT', 'ESCREFPOINT', 'psdi.app.escalation.EscalationReferencePointSet', 'Escalation reference points');
insert into maxobject (objectname, entityname, description) values ('ESCREPEATTRACK', 'ESCREPEATTRACK', 'Records an escalation point handled');
insert into maxobject (objectname, entityname, description) values ('ESCNOTIFICATION', 'ESCNOTIFICATION', 'Escalation notifications');
insert into maxobject (objectname, entityname, description) values ('ESCSTATUS', 'ESCSTATUS', 'Escalation status');
insert into maxobject (objectname, entityname, classname, description) values ('ACTION', 'ACTION', 'psdi.common.action.ActionSet', 'Actions');
insert into maxobject (objectname, entityname, description) values ('ACTIONGROUP', 'ACTIONGROUP', 'Members of an action group');
insert into maxobject (objectname, entityname, classname, description, mainobject) values ('SLA', 'SLA', 'psdi.app.sla.SLASet', 'Service level agreements', 1);
insert into maxtable (tablename, uniquecolumnname) values ('ESCREFPOINT', 'REFPOINTID');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('ESCALATION', 'EXPOBJECT', 'UPPER', 30, 0);
-- an escalation's object is an object of the data dictionary (Escalation.enableDisableSiteOrg reads its MAXOBJECT row)
insert into maxdomain (domainid, domaintype, maxtype, length) values ('ESCOBJECT', 'TABLE', 'UPPER', 30);
insert into maxtabledomain (domainid, objectname, validtnwhereclause) values ('ESCOBJECT', 'MAXOBJECT', 'objectname = :objectname');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('ESCALATION', 'OBJECTNAME', 'UPPER', 30, 'ESCOBJECT');
insert into maxrelationship (name, parent, child, whereclause) values ('ESCREFPOINT', 'ESCALATION', 'ESCREFPOINT', 'escalation = :escalation');
insert into maxrelationship (name, parent, child, whereclause) values ('ESCREPEATTRACK', 'ESCALATION', 'ESCREPEATTRACK', 'escalation = :escalation');
insert into maxrelationship (name, parent, child, whereclause) values ('ESCSTATUS', 'ESCALATION', 'ESCSTATUS', 'escalation = :escalation');
insert into maxrelationship (name, parent, child, whereclause) values ('ESCNOTIFICATION', 'ESCREFPOINT', 'ESCNOTIFICATION', 'escalation = :escalation and refpointnum = :refpointnum');
insert into maxrelationship (name, parent, child, whereclause) values ('ESCACTION', 'ESCREFPOINT', 'ACTION', 'action = :action');
insert into maxrelationship (name, parent, child, whereclause) values ('ESCACTIONGRP', 'ESCREFPOINT', 'ACTIONGROUP', 'action = :action');
insert into maxrelationship (name, parent, child, whereclause) values ('ACTIONGROUP', 'ACTION', 'ACTIONGROUP', 'action = :action');
insert into maxrelationship (name, parent, child, whereclause) values ('MEMBERACTION', 'ACTIONGROUP', 'ACTION', 'action = :member');
insert into crontaskdef (crontaskname, classname, description, crontaskdefid) values ('ESCALATION', 'psdi.app.escalation.engine.EscalationCronTask', 'Runs an escalation', crontaskdefseq.nextval);
insert into maxmessages (msggroup, msgkey, msgid, value) values ('escalation', 'norefpoints', 'BMXAA3001E', 'Escalation {0} has no reference points.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('escalation', 'noactionsnotificat', 'BMXAA3002E', 'Reference point {1} of escalation {0} has no action and no notification.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('escalation', 'nochangeallowed', 'BMXAA3003E', 'The object of escalation {0} cannot change while it has reference points.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('escalation', 'EscHeaderError', 'BMXAA3004E', 'The escalation condition is not valid: ');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('escalation', 'EscPointError', 'BMXAA3005E', 'The condition of reference point ');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('sla', 'escalationOfDraftSla', 'BMXAA3006E', 'Escalation {0} belongs to a draft SLA: activate the SLA.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('sla', 'escalationUsedBySla', 'BMXAA3007E', 'Escalation {0} is used by SLA {1}.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('parse', 'parseerror', 'BMXAA3008E', 'The expression is not valid.');

-- asynchronous jobs: the cron tasks ASYNCJOB (scheduled) and ASYNCIMMEDIATEJOB claim MAXASYNCJOB rows and run their handler
create table if not exists serversession (serverhost varchar2(100), servername varchar2(100), servertimestamp timestamp,
  serversessionid bigint);
create table maxasyncjob (jobnum varchar2(30), jobname varchar2(50), userid varchar2(30), locale varchar2(10),
  classname varchar2(256), objectname varchar2(30), whereclause varchar2(4000), email smallint default 0,
  emailaddress varchar2(100), status varchar2(20), runimmediately smallint default 0, scheduletime timestamp,
  submittime timestamp, retry smallint default 0, serverhost varchar2(100), servername varchar2(100), maxasyncjobid bigint);
create table maxasyncjobparam (jobnum varchar2(30), name varchar2(50), maxtype varchar2(8), value varchar2(4000),
  maxasyncjobparamid bigint);
create table maxasyncjobmsg (jobnum varchar2(30), jobname varchar2(50), msgtype varchar2(10), msggroup varchar2(30),
  msgkey varchar2(50), message varchar2(4000), msgdate timestamp, maxasyncjobmsgid bigint);
create sequence maxasyncjobseq;
create sequence maxasyncjobparamseq;
create sequence maxasyncjobmsgseq;
insert into maxobject (objectname, entityname, classname, description) values ('MAXASYNCJOB', 'MAXASYNCJOB', 'psdi.app.system.MaxAsyncJobSet', 'Asynchronous jobs');
insert into maxobject (objectname, entityname, description) values ('MAXASYNCJOBPARAM', 'MAXASYNCJOBPARAM', 'Asynchronous job parameters');
insert into maxobject (objectname, entityname, description) values ('MAXASYNCJOBMSG', 'MAXASYNCJOBMSG', 'Asynchronous job messages');
insert into maxrelationship (name, parent, child, whereclause) values ('MAXASYNCJOBPARAM', 'MAXASYNCJOB', 'MAXASYNCJOBPARAM', 'jobnum = :jobnum');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('ASYNCJOBSTATUS', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, valueid, synonymdomainid)
  select 'ASYNCJOBSTATUS', v, v, 1, 'ASYNCJOBSTATUS|' || v, e3domseq.nextval from (values ('SUBMIT'), ('INPROG'), ('COMPLETE'), ('ERROR')) t(v);
insert into crontaskdef (crontaskname, classname, description, crontaskdefid) values ('ASYNCJOB', 'psdi.common.asyncjob.AsyncScheduledJobCron', 'Runs scheduled asynchronous jobs', crontaskdefseq.nextval);
insert into crontaskdef (crontaskname, classname, description, crontaskdefid) values ('ASYNCIMMEDIATEJOB', 'psdi.common.asyncjob.AsyncImmediateJobCron', 'Runs asynchronous jobs at once', crontaskdefseq.nextval);
insert into crontaskinstance (crontaskname, instancename, schedule, runasuserid, active, crontaskinstanceid) values ('ASYNCJOB', 'ASYNCJOB01', '5m,*,*,*,*,*,*,*,*,*', 'MAXADMIN', 1, crontaskinstanceseq.nextval);
insert into crontaskinstance (crontaskname, instancename, schedule, runasuserid, active, crontaskinstanceid) values ('ASYNCIMMEDIATEJOB', 'ASYNCIMMEDIATEJOB01', '30s,*,*,*,*,*,*,*,*,*', 'MAXADMIN', 1, crontaskinstanceseq.nextval);
insert into crontaskparam (crontaskname, instancename, parameter, value, crontaskparamid) values ('ASYNCJOB', 'ASYNCJOB01', 'jobnames', null, crontaskparamseq.nextval);
insert into crontaskparam (crontaskname, instancename, parameter, value, crontaskparamid) values ('ASYNCJOB', 'ASYNCJOB01', 'condition', null, crontaskparamseq.nextval);
insert into crontaskparam (crontaskname, instancename, parameter, value, crontaskparamid) values ('ASYNCIMMEDIATEJOB', 'ASYNCIMMEDIATEJOB01', 'jobnames', null, crontaskparamseq.nextval);
insert into crontaskparam (crontaskname, instancename, parameter, value, crontaskparamid) values ('ASYNCIMMEDIATEJOB', 'ASYNCIMMEDIATEJOB01', 'condition', null, crontaskparamseq.nextval);
insert into maxmessages (msggroup, msgkey, msgid, value) values ('system', 'AsyncJobPickedUp', 'BMXAA3101I', 'The job was picked up.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('system', 'AsyncJobProcessStarted', 'BMXAA3102I', 'The job started.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('system', 'AsyncJobComplete', 'BMXAA3103I', 'The job is complete.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('system', 'AsyncJobProcessFailed', 'BMXAA3104E', 'The job failed.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('system', 'AsyncJobProcessNotStarted', 'BMXAA3105E', 'The job did not start.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('system', 'AsyncProcessNotStarted', 'BMXAA3106E', 'The job did not start.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('system', 'AsyncHandlerClassError', 'BMXAA3107E', 'The handler class of the job cannot be loaded.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('system', 'AsyncJobParamError', 'BMXAA3108E', 'A parameter of the job is not valid.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('system', 'AsyncJobProcessError', 'BMXAA3109E', 'The job failed to process.');

-- directory synchronization: the LDAPSYNC cron task copies users and groups of a directory
-- (its Host, Port, Principal, Credential parameters) into MAXUSER, PERSON, PHONE, EMAIL, MAXGROUP, GROUPUSER
-- the mappings are XML documents longer than the kernel's parameter column
alter table crontaskparam alter column value set data type varchar2(4000);
alter table person add column if not exists addressline1 varchar2(100);
alter table person add column if not exists statusdate timestamp;
create table if not exists phone (personid varchar2(30), phonenum varchar2(30), type varchar2(20), isprimary smallint default 0,
  phoneid bigint);
create table if not exists email (personid varchar2(30), emailaddress varchar2(100), type varchar2(20), isprimary smallint default 0,
  emailid bigint);
create sequence if not exists phoneseq;
create sequence if not exists emailseq;
create sequence if not exists maxgroupseq;
create sequence if not exists groupuserseq;
insert into crontaskdef (crontaskname, classname, description, crontaskdefid) values ('LDAPSYNC', 'psdi.security.ldap.LdapSyncCronTask', 'Copies users and groups of a directory', crontaskdefseq.nextval);
insert into crontaskinstance (crontaskname, instancename, schedule, runasuserid, active, crontaskinstanceid) values ('LDAPSYNC', 'LDAPSYNC01', '1d,*,0,0,*,*,*,*,*,*', 'MAXADMIN', 0, crontaskinstanceseq.nextval);
insert into maxmessages (msggroup, msgkey, msgid, value) values ('system', 'ldapsynccrontask01', 'BMXAA3201E', 'The directory synchronization failed.');

-- the objects above are served by the SYSTEM application service
update maxobject set servicename = 'SYSTEM' where servicename is null and objectname in ('ESCALATION', 'ESCREFPOINT',
  'ESCREPEATTRACK', 'ESCNOTIFICATION', 'ESCSTATUS', 'ACTION', 'ACTIONGROUP', 'SLA', 'MAXOBJECT', 'MAXASYNCJOB',
  'MAXASYNCJOBPARAM', 'MAXASYNCJOBMSG');

-- administration: users, persons, sites through their classes; the SITE service
insert into maxservice (servicename, classname) values ('SITE', 'psdi.app.site.SiteService');
update maxobject set classname = 'psdi.app.person.PersonSet' where objectname = 'PERSON';
-- a person's status is one of PERSONSTATUS, a new person ACTIVE (the readers of persons take the ACTIVE ones)
insert into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue) values ('PERSON', 'STATUS', 'UPPER', 20, 'PERSONSTATUS', '!ACTIVE!');
update maxobject set classname = 'psdi.app.signature.MaxUserSet' where objectname = 'MAXUSER';
-- a user's status is one of MAXUSERSTATUS, a new user ACTIVE (the sign-in takes the ACTIVE ones)
insert into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue) values ('MAXUSER', 'STATUS', 'UPPER', 20, 'MAXUSERSTATUS', '!ACTIVE!');
-- saved queries (QUERY, its table in db/61-openapi.sql): only the owner changes or deletes his own; a name is public
-- once in its app, and a query made private again asks to drop the other users' defaults of it (DEFAULTQUERY)
insert into maxobject (objectname, entityname, classname, description) values ('QUERY', 'QUERY', 'psdi.app.signature.QuerySet', 'Saved queries');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('QUERY', 'ISPUBLIC', 'YORN', 1, 'psdi.app.signature.FldQueryPublic');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('QUERY', 'DEFAULT', 'YORN', 1, 0);
create table defaultquery (app varchar2(10), clausename varchar2(40), userid varchar2(30), defaultqueryid bigint primary key);
create sequence defaultqueryseq;
insert into maxobject (objectname, entityname, classname, description) values ('DEFAULTQUERY', 'DEFAULTQUERY', 'psdi.app.signature.DefaultQuerySet', 'Default queries of the users');
insert into maxrelationship (name, parent, child, whereclause) values
  ('DEFAULTQUERY', 'QUERY', 'DEFAULTQUERY', 'app = :app and clausename = :clausename'),
  ('USERQUERY', 'QUERY', 'DEFAULTQUERY', 'app = :app and clausename = :clausename and userid = :owner');
-- an option asks for an e-signature: not with SAML sign-in (mxe.useSAML) unless mxe.allownativeesig is 1
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('SIGOPTION', 'ESIGENABLED', 'YORN', 1, 'psdi.app.signature.FldEsigEnabled');
update maxobject set servicename = 'SITE' where objectname in ('ORGANIZATION', 'SITE');
create table if not exists personcal (personid varchar2(30), orgid varchar2(8), calnum varchar2(8), shiftnum varchar2(8),
  isprimary smallint default 0, personcalid bigint);
create table if not exists workperiod (orgid varchar2(8), calnum varchar2(8), shiftnum varchar2(8), workdate timestamp,
  starttime timestamp, endtime timestamp, workperiodid bigint);
create table if not exists commtmpltsendto (templateid varchar2(20), type varchar2(20), sendtovalue varchar2(256),
  commtmpltsendtoid bigint);
-- communication templates: the mail an escalation's notification (ESCNOTIFICATION.TEMPLATEID) sends about a
-- record (:attribute in the subject and message is the record's value) to the recipients (TYPE ROLE,
-- PERSONGROUP or PERSON, SENDTOVALUE its name)
create table commtemplate (templateid varchar2(20) primary key, subject varchar2(254), message varchar2(4000),
  commtemplateid bigint);
create unique index commtemplate_ndx1 on commtemplate (commtemplateid);
create sequence commtemplateseq;
create sequence if not exists commtmpltsendtoseq;
insert into maxobject (objectname, entityname, classname, description, servicename) values
  ('COMMTEMPLATE', 'COMMTEMPLATE', 'psdi.common.commtmplt.CommTemplateSet', 'Communication templates', 'SYSTEM'),
  ('COMMTMPLTSENDTO', 'COMMTMPLTSENDTO', null, 'Recipients of communication templates', 'SYSTEM');
insert into maxrelationship (name, parent, child, whereclause) values
  ('COMMTEMPLATE', 'ESCNOTIFICATION', 'COMMTEMPLATE', 'templateid = :templateid'),
  ('COMMTMPLTSENDTO', 'COMMTEMPLATE', 'COMMTMPLTSENDTO', 'templateid = :templateid'),
  ('ROLE', 'COMMTMPLTSENDTO', 'MAXROLE', 'maxrole = :sendtovalue'),
  ('PERSONGROUP', 'COMMTMPLTSENDTO', 'PERSONGROUP', 'persongroup = :sendtovalue'),
  ('PERSON', 'COMMTMPLTSENDTO', 'PERSON', 'personid = :sendtovalue');
create table if not exists wfassignment (processname varchar2(20), processrev integer, nodeid integer, roleid varchar2(30),
  wfassignmentid bigint);
create table persongroup (persongroup varchar2(8) primary key, description varchar2(100), persongroupid bigint);
create table persongroupteam (persongroup varchar2(8), respparty varchar2(30), resppartygroup varchar2(30),
  resppartyseq integer, resppartygroupseq integer, groupdefault smallint default 0, orgdefault smallint default 0,
  sitedefault smallint default 0, usefororg varchar2(8), useforsite varchar2(8), persongroupteamid bigint);
create sequence persongroupseq;
create sequence persongroupteamseq;
insert into maxobject (objectname, entityname, classname, description, servicename) values ('PERSONGROUP', 'PERSONGROUP', 'psdi.app.persongroup.PersonGroupSet', 'Person groups', 'SYSTEM');
insert into maxobject (objectname, entityname, classname, description, servicename) values ('PERSONGROUPTEAM', 'PERSONGROUPTEAM', 'psdi.app.persongroup.PersonGroupTeamSet', 'Person group members', 'SYSTEM');
insert into maxobject (objectname, entityname, description, servicename) values ('PERSONCAL', 'PERSONCAL', 'Work calendars of persons', 'SYSTEM');
insert into maxrelationship (name, parent, child, whereclause) values ('PERSONGROUP_PRIMARYMEMBERS', 'PERSONGROUP', 'PERSONGROUPTEAM', 'persongroup = :persongroup and resppartygroupseq is not null');
insert into maxrelationship (name, parent, child, whereclause) values ('PERSONGROUPTEAM', 'PERSONGROUP', 'PERSONGROUPTEAM', 'persongroup = :persongroup');
insert into maxrelationship (name, parent, child, whereclause) values ('PRIMARYPERSONGROUPPERSONS', 'PERSONGROUP', 'PERSON', 'personid in (select respparty from persongroupteam where persongroup = :persongroup and resppartygroupseq is not null)');
insert into maxrelationship (name, parent, child, whereclause) values ('ALLPEOPLEINPERSONGROUP', 'PERSONGROUP', 'PERSON', 'personid in (select respparty from persongroupteam where persongroup = :persongroup)');
insert into maxrelationship (name, parent, child, whereclause) values ('PRIMARYMEMBER_ALTERNATES', 'PERSONGROUPTEAM', 'PERSONGROUPTEAM', 'persongroup = :persongroup and resppartygroup = :respparty and resppartygroupseq is null');
insert into maxrelationship (name, parent, child, whereclause) values ('RESPPARTY_PERSONS', 'PERSONGROUPTEAM', 'PERSON', 'personid = :respparty');
insert into maxrelationship (name, parent, child, whereclause) values ('RESPPARTYGROUP_PERSONS', 'PERSONGROUPTEAM', 'PERSON', 'personid = :resppartygroup');

-- event responses and the workflow service (WorkflowNoStatus registers a record's status changes as answered by its workflow)
insert into maxservice (servicename, classname) values ('EVENTRESPONSE', 'psdi.app.eventresponse.EventResponseService');
insert into maxservice (servicename, classname) values ('WORKFLOW', 'psdi.workflow.WorkFlowService');
create table eventresponse (sourcetable varchar2(30), sourceid bigint, reftable varchar2(30), refid bigint,
  targettable varchar2(30), targetid bigint, eventname varchar2(100), validateactionid varchar2(30),
  presaveactionid varchar2(30), eventactionid varchar2(30), postcommitid varchar2(30), erid bigint primary key);
create sequence eventresponseseq;
create table wfprocess (processname varchar2(20), processrev integer, description varchar2(100), objectname varchar2(30),
  enabled smallint default 0, active smallint default 0, wfprocessid bigint);
create table wfrevision (mainprocess varchar2(20), revision integer, processname varchar2(20), processrev integer,
  wfrevisionid bigint);
create table wfinstance (processname varchar2(20), processrev integer, ownertable varchar2(30), ownerid bigint,
  active smallint default 1, wfid bigint primary key);
create sequence wfprocessseq;
create sequence wfrevisionseq;
create sequence wfinstanceseq;
insert into maxobject (objectname, entityname, classname, description, servicename) values ('EVENTRESPONSE', 'EVENTRESPONSE', 'psdi.app.eventresponse.EventResponseSet', 'Event responses', 'EVENTRESPONSE');
insert into maxobject (objectname, entityname, classname, description, servicename) values ('WFPROCESS', 'WFPROCESS', 'psdi.workflow.WFProcessSet', 'Workflow processes', 'WORKFLOW');
insert into maxobject (objectname, entityname, classname, description, servicename) values ('WFREVISION', 'WFREVISION', 'psdi.workflow.WFRevisionSet', 'Workflow revisions', 'WORKFLOW');
insert into maxobject (objectname, entityname, description, servicename) values ('WFINSTANCE', 'WFINSTANCE', 'Workflow instances', 'WORKFLOW');
insert into maxtable (tablename, uniquecolumnname) values ('EVENTRESPONSE', 'ERID');
insert into maxtable (tablename, uniquecolumnname) values ('WFINSTANCE', 'WFID');

-- tickets: service requests (SR over TICKET), their status history, work logs and the work view
create table ticket (ticketid varchar2(10), class varchar2(16), description varchar2(100), status varchar2(20),
  statusdate timestamp, reportedby varchar2(30), reportedbyname varchar2(62), reportedphone varchar2(30),
  reportedemail varchar2(100), reportdate timestamp, affectedperson varchar2(30), affectedusername varchar2(62),
  affectedphone varchar2(30), affectedemail varchar2(100), affecteddate timestamp, assetnum varchar2(12),
  assetsiteid varchar2(8), assetorgid varchar2(8), location varchar2(12), cinum varchar2(150), siteid varchar2(8),
  orgid varchar2(8), glaccount varchar2(20), owner varchar2(30), ownergroup varchar2(10), assignedownergroup varchar2(10),
  classstructureid varchar2(20), reportedpriority integer, internalpriority integer, templateid varchar2(10),
  origrecordid varchar2(10), origrecordclass varchar2(16), solution varchar2(8), failurecode varchar2(8),
  assetuser varchar2(30), assetcust varchar2(30), actualstart timestamp, actualfinish timestamp,
  historyflag smallint default 0, hasld smallint default 0, changedate timestamp, changeby varchar2(30), ticketuid bigint primary key);
create sequence ticketseq;
create table tkstatus (ticketid varchar2(10), class varchar2(16), status varchar2(20), changedate timestamp,
  changeby varchar2(30), memo varchar2(256), siteid varchar2(8), orgid varchar2(8), tkstatusid bigint primary key);
create sequence tkstatusseq;
create table worklog (recordkey varchar2(10), class varchar2(16), siteid varchar2(8), orgid varchar2(8),
  description varchar2(100), logtype varchar2(16), createby varchar2(30), createdate timestamp, hasld smallint default 0,
  worklogid bigint primary key);
create sequence worklogseq;
create table if not exists multiassetlocci (recordkey varchar2(10), recordclass varchar2(16), assetnum varchar2(12),
  location varchar2(12), isprimary smallint default 0, siteid varchar2(8), orgid varchar2(8), multiid bigint primary key);
create sequence if not exists multiassetlocciseq;
create table workview (recordkey varchar2(10), class varchar2(16), description varchar2(100), status varchar2(20),
  siteid varchar2(8), orgid varchar2(8), reportdate timestamp, workviewid bigint primary key);
create sequence workviewseq;
alter table workorder add column if not exists origrecordid varchar2(10);
alter table workorder add column if not exists origrecordclass varchar2(16);
alter table locations add column if not exists glaccount varchar2(20);
-- a request's location list and check take the locations not disabled (FldTKLoc: disabled = :no)
alter table locations add column if not exists disabled smallint default 0;
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue) values ('LOCATIONS', 'DISABLED', 'YORN', 1, '0');
alter table person add column if not exists loctoservreq smallint default 0;
alter table person add column if not exists locationsite varchar2(8);
alter table person add column if not exists locationorg varchar2(8);
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('TICKET', 'TICKET', 'psdi.app.ticket.TicketSet', 'SYSTEM', 'Tickets');
insert into maxobject (objectname, entityname, classname, siteorgtype, description, mainobject, extendsobject) values ('SR', 'TICKET', 'psdi.app.ticket.SRSet', 'SYSTEM', 'Service requests', 1, 'TICKET');
insert into maxobject (objectname, entityname, description) values ('TKSTATUS', 'TKSTATUS', 'Ticket status history');
insert into maxobject (objectname, entityname, classname, description) values ('WORKLOG', 'WORKLOG', 'psdi.app.ticket.WorkLogSet', 'Work logs');
insert into maxobject (objectname, entityname, description) values ('WORKVIEW', 'WORKVIEW', 'Tickets and work orders');
merge into maxobject (objectname, entityname, classname, description) key (objectname) values ('MULTIASSETLOCCI', 'MULTIASSETLOCCI', 'psdi.app.workorder.MultiAssetLocCISet', 'Assets and locations of a record');
merge into maxobject (objectname, entityname, description) key (objectname) values ('PHONE', 'PHONE', 'Phone numbers');
merge into maxobject (objectname, entityname, description) key (objectname) values ('EMAIL', 'EMAIL', 'E-mail addresses');
insert into maxtable (tablename, uniquecolumnname) values ('TICKET', 'TICKETUID');
insert into maxtable (tablename, uniquecolumnname) values ('MULTIASSETLOCCI', 'MULTIID');
insert into autokey (autokeyname, prefix, seed, autokeyid) values ('TICKETID', null, 1001, 5201);
insert into maxattribute (objectname, attributename, maxtype, length, autokeyname, required) values ('SR', 'TICKETID', 'UPPER', 10, 'TICKETID', 1);
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('SR', 'ASSETNUM', 'UPPER', 12, 'psdi.app.ticket.FldTKAssetnum');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('SR', 'LOCATION', 'UPPER', 12, 'psdi.app.ticket.FldTKLoc');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('SR', 'REPORTEDBY', 'UPPER', 30, 'psdi.app.ticket.FldTkReportedBy');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('SR', 'AFFECTEDPERSON', 'UPPER', 30, 'psdi.app.ticket.FldTkAffectedUser');
-- a site typed on a request is a site, and brings its organization (the request itself is system-level)
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('SR', 'SITEID', 'UPPER', 8, 'psdi.app.site.FldSiteID');
-- the affected user picked by name: an active person's display name, whose person (AFFECTEDPERSONID, then
-- AFFECTEDPERSON) it names; a name of no person stays as typed
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('SR', 'AFFECTEDUSERNAME', 'ALN', 62, 'psdi.app.ticket.FldTkAffectedUserName');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('SR', 'AFFECTEDPERSONID', 'UPPER', 30, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('SR', 'DESCRIPTION_LONGDESCRIPTION', 'CLOB', 32000, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('WORKLOG', 'DESCRIPTION_LONGDESCRIPTION', 'CLOB', 32000, 0);
insert into maxrelationship (name, parent, child, whereclause) values ('TKSTATUS', 'SR', 'TKSTATUS', 'ticketid = :ticketid and class = :class');
insert into maxrelationship (name, parent, child, whereclause) values ('ASSET', 'SR', 'ASSET', 'assetnum = :assetnum and siteid = :assetsiteid');
insert into maxrelationship (name, parent, child, whereclause) values ('LOCATION', 'SR', 'LOCATIONS', 'location = :location and siteid = :assetsiteid');
-- the configuration item of a request's asset: an asset taken with its location gives the request its CINUM
insert into maxrelationship (name, parent, child, whereclause) values ('ASSETCI', 'SR', 'CI', 'assetnum = :assetnum and assetlocsiteid = :assetsiteid');
insert into maxrelationship (name, parent, child, whereclause) values ('WORKLOG', 'SR', 'WORKLOG', 'recordkey = :ticketid and class = :class');
insert into maxrelationship (name, parent, child, whereclause) values ('RELATEDRECORD', 'SR', 'RELATEDRECORD', 'recordkey = :ticketid and class = :class');
insert into maxrelationship (name, parent, child, whereclause) values ('MULTIASSETLOCCI', 'SR', 'MULTIASSETLOCCI', 'recordkey = :ticketid and recordclass = :class');
insert into maxrelationship (name, parent, child, whereclause) values ('LINEARRELATED', 'SR', 'MULTIASSETLOCCI', 'recordkey = :ticketid and recordclass = :class'
  || ' and assetnum in (select assetnum from asset where siteid = :assetsiteid and islinear = 1)');
insert into maxrelationship (name, parent, child, whereclause) values ('AFFECTEDPERSON', 'SR', 'PERSON', 'personid = :affectedperson');
insert into maxrelationship (name, parent, child, whereclause) values ('PERSON', 'SR', 'PERSON', 'displayname = :affectedusername');
merge into maxrelationship (name, parent, child, whereclause) key (parent, name) values ('PHONE', 'PERSON', 'PHONE', 'personid = :personid');
merge into maxrelationship (name, parent, child, whereclause) key (parent, name) values ('EMAIL', 'PERSON', 'EMAIL', 'personid = :personid');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('SRSTATUS', 'SYNONYM', 'UPPER', 20);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('TKCLASS', 'SYNONYM', 'UPPER', 16);
insert into synonymdomain (domainid, maxvalue, value, defaults, valueid, synonymdomainid)
  select d, v, v, 1, d || '|' || v, e3domseq.nextval from (values
  ('SRSTATUS', 'NEW'), ('SRSTATUS', 'QUEUED'), ('SRSTATUS', 'PENDING'), ('SRSTATUS', 'INPROG'), ('SRSTATUS', 'RESOLVED'),
  ('SRSTATUS', 'CLOSED'), ('TKCLASS', 'SR'), ('TKCLASS', 'INCIDENT'), ('TKCLASS', 'PROBLEM'), ('RELATETYPE', 'ORIGINATOR')) t(d, v);
insert into maxmessages (msggroup, msgkey, msgid, value) values ('ticket', 'InvalidStatus', 'BMXAA3211E', '{0} is not a ticket status.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('ticket', 'CannotChangeStatus', 'BMXAA3212E', 'A ticket cannot change from status {0} to {1}.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('person', 'InvalidPerson', 'BMXAA3213E', 'The person is not valid.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('locations', 'NotValidLoc', 'BMXAA3214E', 'Location {1} is not valid.');
merge into maxrelationship (name, parent, child, whereclause) key (parent, name) values ('WORKLOG', 'WORKORDER', 'WORKLOG', 'recordkey = :wonum and class = :woclass');

-- user preferences (SIGNATURE service getUserPref/setUserPref)
create table maxuserpref (userid varchar2(30), prefname varchar2(50), prefvalue varchar2(256), maxuserprefid bigint primary key);
create sequence maxuserprefseq;

-- the expression service; users at sites (SITEUSER)
insert into maxservice (servicename, classname) values ('PARSER', 'psdi.common.parse.ParserService');
create table siteuser (username varchar2(30), siteid varchar2(8), laborcode varchar2(8), siteuserid bigint primary key);
create sequence siteuserseq;
insert into maxobject (objectname, entityname, classname, description) values ('SITEUSER', 'SITEUSER', 'psdi.app.signature.SiteAuthSet', 'Users at sites');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('workflow', 'noactiveprocess', 'BMXAA3301E', 'Workflow process {0} is not active for this record.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('workflow', 'alreadyactive', 'BMXAA3302E', 'Workflow process {0} is already running on this record.');

-- service level agreements: an active SLA's escalation sets its commitments' targets on the records it applies to (SLARECORDS)
alter table escalation add column if not exists slanum varchar2(10);
create table slacommitments (slanum varchar2(10), type varchar2(20), value decimal(15,2), unitofmeasure varchar2(16),
  description varchar2(100), slacommitmentsid bigint primary key);
create sequence slacommitmentsseq;
create table slaassetloc (slanum varchar2(10), assetnum varchar2(12), location varchar2(12), siteid varchar2(8),
  assettype varchar2(16), slaassetlocid bigint primary key);
create sequence slaassetlocseq;
create table slarecords (slanum varchar2(10), ownertable varchar2(30), ownerid bigint, slarecordsid bigint primary key);
create sequence slarecordsseq;
create table relatedsla (parentslanum varchar2(10), childslanum varchar2(10), relatedslaid bigint primary key);
create sequence relatedslaseq;
create table slakpi (slanum varchar2(10), kpiname varchar2(30), slakpiid bigint primary key);
create sequence slakpiseq;
create table contractsla (slanum varchar2(10), contractnum varchar2(8), contractslaid bigint primary key);
create sequence contractslaseq;
create table if not exists bookmark (app varchar2(10), keyvalue varchar2(100), userid varchar2(30), description varchar2(100), bookmarkid bigint primary key);
create sequence if not exists bookmarkseq;
alter table ticket add column if not exists targetstart timestamp;
alter table ticket add column if not exists targetfinish timestamp;
alter table ticket add column if not exists targetcontactdate timestamp;
alter table ticket add column if not exists actualcontactdate timestamp;
insert into maxobject (objectname, entityname, classname, description) values ('SLACOMMITMENTS', 'SLACOMMITMENTS', 'psdi.app.sla.SLACommitmentsSet', 'SLA commitments');
insert into maxobject (objectname, entityname, classname, description) values ('SLAASSETLOC', 'SLAASSETLOC', 'psdi.app.sla.SLAAssetLocSet', 'Assets and locations of SLAs');
insert into maxobject (objectname, entityname, description) values ('SLARECORDS', 'SLARECORDS', 'Records SLAs apply to');
insert into maxobject (objectname, entityname, description) values ('RELATEDSLA', 'RELATEDSLA', 'Related SLAs');
insert into maxobject (objectname, entityname, description) values ('SLAKPI', 'SLAKPI', 'KPIs of SLAs');
insert into maxobject (objectname, entityname, description) values ('CONTRACTSLA', 'CONTRACTSLA', 'Contracts of SLAs');
merge into maxobject (objectname, entityname, description) key (objectname) values ('BOOKMARK', 'BOOKMARK', 'Bookmarks');
insert into maxobject (objectname, entityname, classname, persistent, description) values ('SLADUMMYSTATUS', null, 'psdi.mbo.NonPersistentMboSet', 0, 'Status changes of an SLA (not kept)');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('SLADUMMYSTATUS', 'STATUS', 'UPPER', 20, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('SLADUMMYSTATUS', 'CHANGEDATE', 'DATETIME', 0, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('SLA', 'EXPOBJECT', 'UPPER', 30, 0);
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('SLA', 'STATUS', 'UPPER', 20, 'SLASTATUS');
insert into maxrelationship (name, parent, child, whereclause) values ('SLACOMMITMENTS', 'SLA', 'SLACOMMITMENTS', 'slanum = :slanum');
insert into maxrelationship (name, parent, child, whereclause) values ('SLAASSETLOCASSETLOC', 'SLA', 'SLAASSETLOC', 'slanum = :slanum and assettype is null');
insert into maxrelationship (name, parent, child, whereclause) values ('SLAASSETLOCTYPE', 'SLA', 'SLAASSETLOC', 'slanum = :slanum and assettype is not null');
insert into maxrelationship (name, parent, child, whereclause) values ('SLARECORDS', 'SLA', 'SLARECORDS', 'slanum = :slanum');
insert into maxrelationship (name, parent, child, whereclause) values ('RELATEDSLACHILD', 'SLA', 'RELATEDSLA', 'parentslanum = :slanum');
insert into maxrelationship (name, parent, child, whereclause) values ('RELATEDSLAPARENT', 'SLA', 'RELATEDSLA', 'childslanum = :slanum');
insert into maxrelationship (name, parent, child, whereclause) values ('SLAKPI', 'SLA', 'SLAKPI', 'slanum = :slanum');
insert into maxrelationship (name, parent, child, whereclause) values ('CONTRACTRECORDS', 'SLA', 'CONTRACTSLA', 'slanum = :slanum');
insert into maxrelationship (name, parent, child, whereclause) values ('ESCALATION', 'SLA', 'ESCALATION', 'slanum = :slanum');
insert into maxrelationship (name, parent, child, whereclause) values ('BOOKMARK', 'SLA', 'BOOKMARK', 'app = ''SLA'' and keyvalue = :slanum');
insert into maxrelationship (name, parent, child, whereclause) values ('SLADUMMYSTATUS', 'SLA', 'SLADUMMYSTATUS', '1=2');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('SLATYPE', 'SYNONYM', 'UPPER', 20);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('SLACOMMITTYPE', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, valueid, synonymdomainid)
  select d, v, v, 1, d || '|' || v, e3domseq.nextval from (values
  ('SLATYPE', 'CUSTOMER'), ('SLATYPE', 'INTERNAL'), ('SLATYPE', 'VENDOR'),
  ('SLACOMMITTYPE', 'RESPONSE'), ('SLACOMMITTYPE', 'RESOLUTION'), ('SLACOMMITTYPE', 'CONTACT')) t(d, v);
insert into maxmessages (msggroup, msgkey, msgid, value) values ('sla', 'InvalidStatus', 'BMXAA3401E', '{0} is not an SLA status.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('sla', 'CannotChangeStatus', 'BMXAA3402E', 'An SLA cannot change from status {0} to {1}.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('sla', 'invalidSQLSla', 'BMXAA3403E', 'The condition of the SLA is not valid.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('sla', 'invalidSQLEsc', 'BMXAA3404E', 'The escalation of the SLA is not valid.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('sla', 'escalationNotExist', 'BMXAA3405E', 'The SLA has no escalation.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('sla', 'activateEscalation', 'BMXAA3406E', 'Save the SLA before activating its escalation.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('escalation', 'validationfailed', 'BMXAA3407E', 'The escalation is not valid.');
insert into autokey (autokeyname, prefix, seed, autokeyid) values ('ESCALATION', null, 1001, 5202);
merge into maxattribute (objectname, attributename, maxtype, length, autokeyname) key (objectname, attributename) values ('ESCALATION', 'ESCALATION', 'UPPER', 25, 'ESCALATION');

-- solutions: a solution raises a resolved service request with its specifications
create table solution (solution varchar2(8), description varchar2(100), status varchar2(20), statusdate timestamp,
  classstructureid varchar2(20), symptom varchar2(100), cause varchar2(100), resolution varchar2(100),
  changeby varchar2(30), changedate timestamp, solutionid bigint primary key);
create sequence solutionseq;
create table solutionstatus (solution varchar2(8), status varchar2(20), changedate timestamp, changeby varchar2(30),
  memo varchar2(256), solutionstatusid bigint primary key);
create sequence solutionstatusseq;
create table solutionspec (solution varchar2(8), assetattrid varchar2(20), measureunitid varchar2(16), section varchar2(10),
  numvalue decimal(15,4), alnvalue varchar2(254), solutionspecid bigint primary key);
create sequence solutionspecseq;
create table ticketspec (ticketid varchar2(10), class varchar2(16), assetattrid varchar2(20), measureunitid varchar2(16),
  section varchar2(10), mandatory smallint default 0, numvalue decimal(15,4), alnvalue varchar2(254), ticketspecid bigint primary key);
create sequence ticketspecseq;
insert into maxobject (objectname, entityname, classname, description, mainobject) values ('SOLUTION', 'SOLUTION', 'psdi.app.solution.SolutionSet', 'Solutions', 1);
insert into maxobject (objectname, entityname, description) values ('SOLUTIONSTATUS', 'SOLUTIONSTATUS', 'Solution status history');
insert into maxobject (objectname, entityname, description) values ('SOLUTIONSPEC', 'SOLUTIONSPEC', 'Solution specifications');
insert into maxobject (objectname, entityname, classname, description) values ('TICKETSPEC', 'TICKETSPEC', 'psdi.app.ticket.TicketSpecSet', 'Ticket specifications');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('SOLUTION', 'STATUS', 'UPPER', 20, 'SOLUTIONSTATUS');
insert into maxrelationship (name, parent, child, whereclause) values ('SOLUTIONSTATUS', 'SOLUTION', 'SOLUTIONSTATUS', 'solution = :solution');
insert into maxrelationship (name, parent, child, whereclause) values ('SOLUTIONSPEC', 'SOLUTION', 'SOLUTIONSPEC', 'solution = :solution');
insert into maxrelationship (name, parent, child, whereclause) values ('SOLUTIONSPECCLASS', 'SOLUTION', 'SOLUTIONSPEC', 'solution = :solution and section is null');
insert into maxrelationship (name, parent, child, whereclause) values ('DOCLINKS', 'SOLUTION', 'DOCLINKS', 'ownertable = ''SOLUTION'' and ownerid = :solutionid');
insert into maxrelationship (name, parent, child, whereclause) values ('TICKETSPEC', 'SR', 'TICKETSPEC', 'ticketid = :ticketid and class = :class');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('SOLUTIONSTATUS', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, valueid, synonymdomainid)
  select 'SOLUTIONSTATUS', v, v, 1, 'SOLUTIONSTATUS|' || v, e3domseq.nextval from (values ('DRAFT'), ('ACTIVE'), ('INACTIVE')) t(v);
insert into maxmessages (msggroup, msgkey, msgid, value) values ('solution', 'InvalidStatus', 'BMXAA3501E', '{0} is not a solution status.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('solution', 'CannotChangeStatus', 'BMXAA3502E', 'A solution cannot change from status {0} to {1}.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('solution', 'StatusChangeFailure', 'BMXAA3503E', 'Solution {0} could not change to status {1}.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('ticket', 'StatusChangeSuccess', 'BMXAA3504I', '{0} changed to status {1}.');

-- organizations: a new organization gets its settings, autokeys, edit settings, tax types and order,
-- account defaults, contract types, work types and crafts
create sequence if not exists organizationseq;
insert into maxmessages (msggroup, msgkey, value) values
  ('organization', 'InvalidChar', 'An organization id cannot contain a quote.'),
  ('site', 'baseCurrenciesEqual', 'Base currency 1 and base currency 2 must differ.');
alter table organization add column if not exists enterby varchar2(30);
alter table organization add column if not exists enterdate timestamp;
alter table organization add column if not exists category varchar2(16);
alter table organization add column if not exists clearingacct varchar2(20);
alter table organization add column if not exists basecurrency2 varchar2(8);
alter table organization add column if not exists dfltitemstatus varchar2(20);
create table if not exists taxorder (orgid varchar2(8), tablename varchar2(30), taxorder varchar2(2), taxorderid bigint primary key);
create sequence if not exists taxorderseq;
create table if not exists contracttype (orgid varchar2(8), contracttypeid varchar2(20), maxcontracttype varchar2(20),
  description varchar2(100), contracttypeuid bigint primary key);
create sequence if not exists contracttypeseq;
create table if not exists propertydefault (orgid varchar2(8), propertyid varchar2(20), defaultvalue varchar2(254),
  editable smallint default 1, contracttypeid varchar2(20), propertydefaultid bigint primary key);
create sequence if not exists propertydefaultseq;
create table if not exists contractdefault (maxcontracttype varchar2(20), propertyid varchar2(20), defaultvalue varchar2(254),
  editable smallint default 1, contractdefaultid bigint primary key);
create sequence if not exists contractdefaultseq;
create table if not exists lvcmsginfo (orgid varchar2(8), layername varchar2(30), description varchar2(100), objectname varchar2(30),
  relationship varchar2(30), app varchar2(10), label varchar2(100), infoattributestemplate varchar2(4000), lvcmsginfoid bigint primary key);
create sequence if not exists lvcmsginfoseq;
create table if not exists lvcmsginfodflt (layername varchar2(30), description varchar2(100), objectname varchar2(30),
  relationship varchar2(30), app varchar2(10), label varchar2(100), infoattributestemplate varchar2(4000), lvcmsginfodfltid bigint primary key);
create table if not exists lvcsymbology (orgid varchar2(8), app varchar2(10), lvcsymbologyconfig varchar2(4000),
  lvcsymbologyconfiginfo varchar2(4000), lvcsymbologyconfigschema varchar2(4000), lvcsymbologyid bigint primary key);
create sequence if not exists lvcsymbologyseq;
create table if not exists lvcsymbologydflt (app varchar2(10), configtemplate varchar2(4000), configtemplateinfo varchar2(4000),
  configtemplateschema varchar2(4000), lvcsymbologydfltid bigint primary key);
update maxobject set classname = 'psdi.app.site.OrganizationSet', servicename = 'SITE' where objectname = 'ORGANIZATION';
update maxobject set classname = 'psdi.app.system.MaxVarsSet' where objectname = 'MAXVARS';
merge into maxobject (objectname, entityname, classname, description) key (objectname) values ('AUTOKEY', 'AUTOKEY', 'psdi.app.system.AutoKeySet', 'Autokey counters');
update maxobject set classname = 'psdi.app.system.AutoKeySet' where objectname = 'AUTOKEY';
merge into maxobject (objectname, entityname, description) key (objectname) values ('TAXORDER', 'TAXORDER', 'Tax order of an organization');
merge into maxobject (objectname, entityname, description) key (objectname) values ('CONTRACTTYPE', 'CONTRACTTYPE', 'Contract types of an organization');
merge into maxobject (objectname, entityname, description) key (objectname) values ('PROPERTYDEFAULT', 'PROPERTYDEFAULT', 'Contract property defaults of an organization');
merge into maxobject (objectname, entityname, description) key (objectname) values ('CONTRACTDEFAULT', 'CONTRACTDEFAULT', 'Contract property defaults');
merge into maxobject (objectname, entityname, description) key (objectname) values ('LVCMSGINFO', 'LVCMSGINFO', 'Map layer information of an organization');
merge into maxobject (objectname, entityname, description) key (objectname) values ('LVCMSGINFODFLT', 'LVCMSGINFODFLT', 'Map layer information defaults');
merge into maxobject (objectname, entityname, description) key (objectname) values ('LVCSYMBOLOGY', 'LVCSYMBOLOGY', 'Map symbology of an organization');
merge into maxobject (objectname, entityname, description) key (objectname) values ('LVCSYMBOLOGYDFLT', 'LVCSYMBOLOGYDFLT', 'Map symbology defaults');
insert into maxtable (tablename, uniquecolumnname) values ('CONTRACTTYPE', 'CONTRACTTYPEUID');
merge into maxrelationship (name, parent, child, whereclause) key (parent, name) values
  ('MAXVARS', 'ORGANIZATION', 'MAXVARS', 'orgid = :orgid and siteid is null'),
  ('AUTOKEYALL', 'ORGANIZATION', 'AUTOKEY', 'orgid = :orgid'),
  ('AUTOKEY', 'ORGANIZATION', 'AUTOKEY', 'orgid = :orgid and siteid is null'),
  ('WPEDITSETTING', 'ORGANIZATION', 'WPEDITSETTING', 'orgid = :orgid'),
  ('TAXORDER', 'ORGANIZATION', 'TAXORDER', 'orgid = :orgid'),
  ('CONTRACTTYPE', 'ORGANIZATION', 'CONTRACTTYPE', 'orgid = :orgid'),
  ('LVCMSGINFO', 'ORGANIZATION', 'LVCMSGINFO', 'orgid = :orgid'),
  ('LVCSYMBOLOGY', 'ORGANIZATION', 'LVCSYMBOLOGY', 'orgid = :orgid'),
  ('WORKTYPE', 'ORGANIZATION', 'WORKTYPE', 'orgid = :orgid'),
  ('CRAFT', 'ORGANIZATION', 'CRAFT', 'orgid = :orgid'),
  ('ITEMORGINFO', 'ORGANIZATION', 'ITEMORGINFO', 'orgid = :orgid');
insert into maxvartype (varname, vartype, description, maxvartypeid) values ('DEFLANGUAGE', 'ORG', 'Default language of an organization', maxvartypeseq.nextval);
insert into maxvars (varname, varvalue, vartype, maxvarsid) values ('DEFLANGUAGE', 'EN', 'ORG', maxvarsseq.nextval);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('DEFAULTWORKTYPE', 'SYNONYM', 'UPPER', 5);
insert into synonymdomain (domainid, maxvalue, value, description, defaults, valueid, synonymdomainid)
  select d, v, v, t, 1, d || '|' || v, e3domseq.nextval from (values
  ('DEFAULTWORKTYPE', 'CM', 'Corrective maintenance'), ('DEFAULTWORKTYPE', 'PM', 'Preventive maintenance')) t(d, v, t);
alter table worktype add column if not exists contentuid varchar2(50);
alter table worktype add column if not exists keeptaskstatushist smallint default 0;

-- e-mail listener (cron task LSNRCRON): each instance reads the mailbox of its INBOUNDCOMMCFG row; a mail becomes
-- an INBOUNDCOMM row and then a service request (free form), an addition to the one its subject names, or the record
-- a formatted mail describes
create table inboundcommcfg (emailaddress varchar2(100), mailserver varchar2(100), port integer, protocol varchar2(10),
  starttls smallint default 0, emailpassword varchar2(100), emailfolder varchar2(100) default 'INBOX', active smallint default 1,
  emaildeletion smallint default 0, agethreshold integer default 0, ageuom varchar2(10), objkeydelimiter varchar2(10),
  preprocessor varchar2(256), connfactory varchar2(100), queue varchar2(100), async smallint default 0,
  adminemail varchar2(100), wfprocess varchar2(20), crontaskname varchar2(18), crontaskinstance varchar2(30),
  oauthclientid varchar2(256), oauthclientsecret varchar2(256), oauthrefreshtoken varchar2(2000), oauthtokenurl varchar2(256),
  oauthaccesstoken varchar2(4000), oauthaccesstokendexpdate timestamp, inboundcommcfgid bigint primary key);
create sequence inboundcommcfgseq;
create table inboundcomm (sendfrom varchar2(100), sendto varchar2(1000), cc varchar2(1000), bcc varchar2(1000),
  replyto varchar2(256), subject varchar2(100), msgbody clob, priority varchar2(20), receivedate timestamp,
  senddate timestamp, mailid varchar2(256), personid varchar2(30), action varchar2(20), objectname varchar2(30),
  objectkey varchar2(30), status varchar2(20), statusdate timestamp, error varchar2(4000), emailaddress varchar2(100),
  mailserver varchar2(100), createdate timestamp, changedate timestamp, changeby varchar2(30), inboundcommid bigint primary key);
create sequence inboundcommseq;
create table inbcommsecurity (emailaddress varchar2(100), mailserver varchar2(100), objectname varchar2(30), app varchar2(10),
  inbcommsecurityid bigint primary key);
create sequence inbcommsecurityseq;
insert into maxobject (objectname, entityname, classname, description) values ('INBOUNDCOMMCFG', 'INBOUNDCOMMCFG', 'psdi.common.emailstner.InboundCommCfgSet', 'E-mail listeners');
-- a listener made without them is active and reads INBOX (as the table's defaults say)
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue) values
  ('INBOUNDCOMMCFG', 'ACTIVE', 'YORN', 1, '1'), ('INBOUNDCOMMCFG', 'EMAILFOLDER', 'ALN', 100, 'INBOX');
insert into maxobject (objectname, entityname, classname, description) values ('INBOUNDCOMM', 'INBOUNDCOMM', 'psdi.common.emailstner.InboundCommSet', 'Mails received');
insert into maxobject (objectname, entityname, description) values ('INBCOMMSECURITY', 'INBCOMMSECURITY', 'Applications of objects of mails');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('INBOUNDCOMM', 'STATUS', 'UPPER', 20, 'EMAILSTATUS');
insert into maxattribute (objectname, attributename, maxtype, length) values ('INBOUNDCOMM', 'SUBJECT', 'ALN', 100);
insert into maxrelationship (name, parent, child, whereclause) values ('LSNRCFG', 'INBOUNDCOMM', 'INBOUNDCOMMCFG', 'emailaddress = :emailaddress and mailserver = :mailserver');
insert into maxrelationship (name, parent, child, whereclause) values ('LSNRSR', 'INBOUNDCOMM', 'SR', 'ticketid = :objectkey and class = ''SR''');
insert into maxrelationship (name, parent, child, whereclause) values ('INBCOMMSEC', 'INBOUNDCOMM', 'INBCOMMSECURITY', 'emailaddress = :emailaddress and mailserver = :mailserver');
insert into maxrelationship (name, parent, child, whereclause) values ('DOCLINKS', 'INBOUNDCOMM', 'DOCLINKS', 'ownertable = ''INBOUNDCOMM'' and ownerid = :inboundcommid');
insert into maxrelationship (name, parent, child, whereclause) values ('DOCLINKS', 'SR', 'DOCLINKS', 'ownertable = ''SR'' and ownerid = :ticketuid');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('EMAILSTATUS', 'SYNONYM', 'UPPER', 20);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('EMAILAGETYPE', 'SYNONYM', 'UPPER', 10);
insert into synonymdomain (domainid, maxvalue, value, defaults, valueid, synonymdomainid)
  select d, v, v, 1, d || '|' || v, e3domseq.nextval from (values
  ('EMAILSTATUS', 'NEW'), ('EMAILSTATUS', 'INPROCESS'), ('EMAILSTATUS', 'SUCCESS'), ('EMAILSTATUS', 'INVALID'), ('EMAILSTATUS', 'ERROR'),
  ('EMAILAGETYPE', 'MINUTES'), ('EMAILAGETYPE', 'HOURS'), ('EMAILAGETYPE', 'DAYS')) t(d, v);
insert into crontaskdef (crontaskname, classname, description, crontaskdefid) values ('LSNRCRON', 'psdi.common.emailstner.LSNRCronTask', 'Reads the mailbox of an e-mail listener', crontaskdefseq.nextval);
insert into maxmessages (msggroup, msgkey, msgid, value) values ('emaillstner', 'cfgnotfound', 'BMXAA3601E', 'No e-mail listener is set for cron task {0}.{1}.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('emaillstner', 'cfgnotactive', 'BMXAA3602E', 'The e-mail listener of cron task {0}.{1} is not active.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('emaillstner', 'connectionok', 'BMXAA3603E', 'Connected to {0} as {1}.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('emaillstner', 'personerror', 'BMXAA3604E', 'The sender {0} is not a person known to the system.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('emaillstner', 'invalidfmt', 'BMXAA3605E', 'Mail {0} is not in a format the listener reads.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('emaillstner', 'invsubject', 'BMXAA3606E', 'Mail {0} has no subject, or one that is too long.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('emaillstner', 'nosecapp', 'BMXAA3607E', 'No application decides the security of mail {0}.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('emaillstner', 'invalidticket', 'BMXAA3608E', 'Mail {1} names a {0} that does not exist.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('emaillstner', 'closedticket', 'BMXAA3609E', '{0} {1} is closed.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('emaillstner', 'norecord', 'BMXAA3610E', 'The mail selects no record to update.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('emaillstner', 'processfail', 'BMXAA3611E', 'The mailbox could not be read.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('emaillstner', 'lsnrcronfail', 'BMXAA3612E', 'The e-mail listener of cron task {0}.{1} failed.');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('SR', 'Service Requests', 'SR', 'RUN', 5201);

-- ticket templates and the TICKET service (tickets from templates, work orders of tickets, guest user trust lists)
insert into maxservice (servicename, classname) values ('TICKET', 'psdi.app.ticket.TicketService');
update maxobject set servicename = 'TICKET' where objectname in ('TICKET', 'SR', 'TKSTATUS', 'WORKLOG', 'TICKETSPEC');
create table tktemplate (templateid varchar2(10), description varchar2(100), class varchar2(16), status varchar2(20),
  statusdate timestamp, classstructureid varchar2(20), sortorder integer, orgid varchar2(8), siteid varchar2(8),
  owner varchar2(30), ownergroup varchar2(10), internalpriority integer, instractions varchar2(254),
  hasld smallint default 0, tktemplateid bigint primary key);
create sequence tktemplateseq;
create table tktemplatespec (templateid varchar2(10), assetattrid varchar2(20), mandatory smallint default 0,
  tktemplatespecid bigint primary key);
create sequence tktemplatespecseq;
create table tktempltactivity (templateid varchar2(10), jpsequence integer, description varchar2(100), jpnum varchar2(10),
  owner varchar2(30), ownergroup varchar2(10), assignedownergroup varchar2(10), priority integer, vendor varchar2(12),
  siteid varchar2(8), orgid varchar2(8), classstructureid varchar2(20), tktempltactivityid bigint primary key);
create sequence tktempltactivityseq;
create table tktemplatestatus (templateid varchar2(10), status varchar2(20), changedate timestamp, changeby varchar2(30),
  memo varchar2(256), tktemplatestatusid bigint primary key);
create sequence tktemplatestatusseq;
create table guesttrustdomain (emaildomain varchar2(100), guesttrustdomainid bigint primary key);
create sequence guesttrustdomainseq;
create table guesttrustemail (emailid varchar2(100), guesttrustemailid bigint primary key);
create sequence guesttrustemailseq;
alter table workorder add column if not exists wosequence integer;
-- what TKTemplate.generateWO copies from an activity to its work order: the long description, the job
-- plan's revision (non-persistent) and the vendor
alter table workorder add column if not exists vendor varchar2(12);
alter table tktempltactivity add column if not exists hasld smallint default 0;
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values
  ('TKTEMPLTACTIVITY', 'DESCRIPTION_LONGDESCRIPTION', 'CLOB', 32000, 0), ('TKTEMPLTACTIVITY', 'JPREVNUM_NP', 'INTEGER', 12, 0),
  ('WORKORDER', 'DESCRIPTION_LONGDESCRIPTION', 'CLOB', 32000, 0);
insert into maxobject (objectname, entityname, classname, description, mainobject, servicename) values ('TKTEMPLATE', 'TKTEMPLATE', 'psdi.app.ticket.TKTemplateSet', 'Ticket templates', 1, 'TICKET');
insert into maxobject (objectname, entityname, description) values ('TKTEMPLATESPEC', 'TKTEMPLATESPEC', 'Specifications of ticket templates');
insert into maxobject (objectname, entityname, classname, description) values ('TKTEMPLTACTIVITY', 'TKTEMPLTACTIVITY', 'psdi.app.ticket.TKTempltActivitySet', 'Activities of ticket templates');
insert into maxobject (objectname, entityname, description) values ('TKTEMPLATESTATUS', 'TKTEMPLATESTATUS', 'Ticket template status history');
insert into maxobject (objectname, entityname, description) values ('GUESTTRUSTDOMAIN', 'GUESTTRUSTDOMAIN', 'Mail domains whose guests are trusted');
insert into maxobject (objectname, entityname, description) values ('GUESTTRUSTEMAIL', 'GUESTTRUSTEMAIL', 'Mail addresses of trusted guests');
insert into maxattribute (objectname, attributename, maxtype, length, autokeyname, required) values ('TKTEMPLATE', 'TEMPLATEID', 'UPPER', 10, 'TKTEMPLATEID', 1);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('TKTEMPLATE', 'INSTRACTIONS_LONGDESCRIPTION', 'CLOB', 32000, 0);
insert into autokey (autokeyname, prefix, seed, autokeyid) values ('TKTEMPLATEID', null, 1001, 5203);
insert into maxrelationship (name, parent, child, whereclause) values ('TKTEMPLATESPEC', 'TKTEMPLATE', 'TKTEMPLATESPEC', 'templateid = :templateid');
insert into maxrelationship (name, parent, child, whereclause) values ('ACTIVITY', 'TKTEMPLATE', 'TKTEMPLTACTIVITY', 'templateid = :templateid');
insert into maxrelationship (name, parent, child, whereclause) values ('TEMPLATESTATUS', 'TKTEMPLATE', 'TKTEMPLATESTATUS', 'templateid = :templateid');
insert into maxrelationship (name, parent, child, whereclause) values ('WOACTIVITY', 'SR', 'WORKORDER', 'origrecordid = :ticketid and origrecordclass = :class');
-- the work orders a template's activities make for an incident or problem (TKTemplate.generateWO)
insert into maxrelationship (name, parent, child, whereclause) values ('WOACTIVITY', 'INCIDENT', 'WORKORDER', 'origrecordid = :ticketid and origrecordclass = :class'),
  ('WOACTIVITY', 'PROBLEM', 'WORKORDER', 'origrecordid = :ticketid and origrecordclass = :class');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('TEMPLATESTATUS', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, valueid, synonymdomainid)
  select 'TEMPLATESTATUS', v, v, 1, 'TEMPLATESTATUS|' || v, e3domseq.nextval from (values ('DRAFT'), ('ACTIVE'), ('INACTIVE')) t(v);
insert into maxmessages (msggroup, msgkey, msgid, value) values ('ticket', 'negativeSortOrder', 'BMXAA3701E', 'The sort order cannot be negative.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('ticket', 'StatusChangeFailure', 'BMXAA3702E', '{0} could not change to status {1}.');

-- inspections: forms (questions, fields), their results and field results; a completed result posts its meter
-- readings to the asset or location (service INSPECTION)
insert into maxservice (servicename, classname) values ('INSPECTION', 'psdi.app.inspection.InspectionService');
create table inspectionform (inspformnum varchar2(12), name varchar2(100), description varchar2(100), status varchar2(20),
  statusdate timestamp, revision integer default 0, originalformnum varchar2(12), hasrevision smallint default 0,
  readconfirmation smallint default 0, audioguided smallint default 0, type varchar2(20), orgid varchar2(8), siteid varchar2(8),
  createdate timestamp, createdby varchar2(30), changedate timestamp, changeby varchar2(30), hasld smallint default 0,
  propupdatepending varchar2(1), inspectionformid bigint primary key);
create sequence inspectionformseq;
create table inspquestion (inspformnum varchar2(12), revision integer, inspquestionnum varchar2(12), sequence integer,
  description varchar2(254), orgid varchar2(8), inspquestionid bigint primary key);
create sequence inspquestionseq;
create table inspfield (inspformnum varchar2(12), revision integer, inspquestionnum varchar2(12), inspfieldnum varchar2(12),
  sequence integer, description varchar2(254), fieldtype varchar2(10), metername varchar2(10), orgid varchar2(8), inspfieldid bigint primary key);
create sequence inspfieldseq;
create table inspcascadeoption (inspformnum varchar2(12), revision integer, inspfieldnum varchar2(12), srcfield varchar2(12),
  inspcascadeoptionid bigint primary key);
create sequence inspcascadeoptionseq;
create table inspformscript (inspformnum varchar2(12), revision integer, autoscript varchar2(256), inspformscriptid bigint primary key);
create sequence inspformscriptseq;
create table inspectionformstatus (inspformnum varchar2(12), revision integer, status varchar2(20), changedate timestamp,
  changeby varchar2(30), memo varchar2(256), orgid varchar2(8), inspectionformstatusid bigint primary key);
create sequence inspectionformstatusseq;
create table inspectionresult (resultnum varchar2(12), inspformnum varchar2(12), revision integer, status varchar2(20),
  statusdate timestamp, asset varchar2(12), location varchar2(12), referenceobject varchar2(30), referenceobjectid varchar2(12),
  parent varchar2(12), siteid varchar2(8), orgid varchar2(8), createdate timestamp, createdby varchar2(30),
  inspectionresultid bigint primary key);
create sequence inspectionresultseq;
create table inspfieldresult (resultnum varchar2(12), inspformnum varchar2(12), revision integer, inspquestionnum varchar2(12),
  inspfieldnum varchar2(12), txtresponse varchar2(254), numresponse decimal(15,2), metername varchar2(10),
  rolloverflag smallint default 0, entereddate timestamp, enteredby varchar2(30), errorflag integer, errormessage varchar2(1000),
  siteid varchar2(8), orgid varchar2(8), inspfieldresultid bigint primary key);
create sequence inspfieldresultseq;
create table inspresultstatus (resultnum varchar2(12), status varchar2(20), changedate timestamp, changeby varchar2(30),
  memo varchar2(256), siteid varchar2(8), orgid varchar2(8), inspresultstatusid bigint primary key);
create sequence inspresultstatusseq;
create table inspectionaudio (inspformnum varchar2(12), revision integer, ownertable varchar2(30), ownerid bigint, audio blob,
  inspectionaudioid bigint primary key);
create sequence inspectionaudioseq;
insert into maxobject (objectname, entityname, classname, description, mainobject, servicename) values ('INSPECTIONFORM', 'INSPECTIONFORM', 'psdi.app.inspection.InspectionFormSet', 'Inspection forms', 1, 'INSPECTION');
insert into maxobject (objectname, entityname, classname, description, servicename) values ('INSPQUESTION', 'INSPQUESTION', 'psdi.app.inspection.InspQuestionSet', 'Questions of inspection forms', 'INSPECTION');
insert into maxobject (objectname, entityname, description, servicename) values ('INSPFIELD', 'INSPFIELD', 'Fields of inspection questions', 'INSPECTION');
insert into maxobject (objectname, entityname, description, servicename) values ('INSPCASCADEOPTION', 'INSPCASCADEOPTION', 'Cascading options of inspection fields', 'INSPECTION');
insert into maxobject (objectname, entityname, description, servicename) values ('INSPFORMSCRIPT', 'INSPFORMSCRIPT', 'Scripts of inspection forms', 'INSPECTION');
insert into maxobject (objectname, entityname, description, servicename) values ('INSPECTIONFORMSTATUS', 'INSPECTIONFORMSTATUS', 'Inspection form status history', 'INSPECTION');
insert into maxobject (objectname, entityname, classname, siteorgtype, description, mainobject, servicename) values ('INSPECTIONRESULT', 'INSPECTIONRESULT', 'psdi.app.inspection.InspectionResultSet', 'SITE', 'Inspection results', 1, 'INSPECTION');
insert into maxobject (objectname, entityname, siteorgtype, description, servicename) values ('INSPFIELDRESULT', 'INSPFIELDRESULT', 'SITE', 'Answers of inspection results', 'INSPECTION');
insert into maxobject (objectname, entityname, siteorgtype, description, servicename) values ('INSPRESULTSTATUS', 'INSPRESULTSTATUS', 'SITE', 'Inspection result status history', 'INSPECTION');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('INSPECTIONFORM', 'STATUS', 'UPPER', 20, 'INSPECTFORMSTATUS');
-- a revision of a form (InspectionForm.initRevision) is marked; saving it marks its original
alter table inspectionform add column if not exists isrevision smallint default 0;
insert into maxattribute (objectname, attributename, maxtype, length) values ('INSPECTIONFORM', 'ISREVISION', 'YORN', 1);
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue) values ('INSPECTIONFORM', 'REVISION', 'INTEGER', 12, '0');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('INSPECTIONFORM', 'DESCRIPTION_LONGDESCRIPTION', 'CLOB', 32000, 0);
-- whether a form's revision has a required field (INSPFIELD.REQUIRED)
alter table inspfield add column if not exists required smallint default 0;
insert into maxattribute (objectname, attributename, maxtype, length, persistent, classname) values ('INSPECTIONFORM', 'HASREQUIREDQUESTION', 'YORN', 1, 0, 'psdi.app.inspection.FldHasRequiredQuestion');
insert into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue) values ('INSPECTIONRESULT', 'STATUS', 'UPPER', 20, 'INSPRESULTSTATUS', '!PENDING!');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('INSPECTIONRESULT', 'INSPFORMNUM', 'UPPER', 12, 'psdi.app.inspection.FldInspectionResultInspFormNum');
-- an answer takes the time it is entered (the reading its meter answer posts is of that time)
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue) values ('INSPFIELDRESULT', 'ENTEREDDATE', 'DATETIME', 0, '&SYSDATE&');
insert into maxrelationship (name, parent, child, whereclause) values ('INSPQUESTION', 'INSPECTIONFORM', 'INSPQUESTION', 'inspformnum = :inspformnum and revision = :revision');
insert into maxrelationship (name, parent, child, whereclause) values ('INSPFIELD', 'INSPECTIONFORM', 'INSPFIELD', 'inspformnum = :inspformnum and revision = :revision');
insert into maxrelationship (name, parent, child, whereclause) values ('INSPFIELD', 'INSPQUESTION', 'INSPFIELD', 'inspformnum = :inspformnum and revision = :revision and inspquestionnum = :inspquestionnum');
insert into maxrelationship (name, parent, child, whereclause) values ('INSPCASCADEOPTION', 'INSPECTIONFORM', 'INSPCASCADEOPTION', 'inspformnum = :inspformnum and revision = :revision');
insert into maxrelationship (name, parent, child, whereclause) values ('INSPFORMSCRIPT', 'INSPECTIONFORM', 'INSPFORMSCRIPT', 'inspformnum = :inspformnum and revision = :revision');
insert into maxrelationship (name, parent, child, whereclause) values ('INSPECTIONFORMSTATUS', 'INSPECTIONFORM', 'INSPECTIONFORMSTATUS', 'inspformnum = :inspformnum and revision = :revision');
insert into maxrelationship (name, parent, child, whereclause) values ('PENDINGINSPECTIONRESULT', 'INSPECTIONFORM', 'INSPECTIONRESULT', 'inspformnum = :inspformnum and status in (select value from synonymdomain where domainid = ''INSPRESULTSTATUS'' and maxvalue = ''PENDING'')');
insert into maxrelationship (name, parent, child, whereclause) values ('INSPECTIONFORM', 'INSPECTIONRESULT', 'INSPECTIONFORM', 'inspformnum = :inspformnum and revision = :revision');
insert into maxrelationship (name, parent, child, whereclause) values ('INSPFIELDRESULTMET', 'INSPECTIONRESULT', 'INSPFIELDRESULT', 'resultnum = :resultnum and siteid = :siteid and metername is not null');
-- the answers selected for a field of a result (INSPFIELDRESULTSELECTION, InspFieldResultSelectionSet), each its text
create table inspfieldresultselection (resultnum varchar2(12), inspfieldnum varchar2(12), txtresponse varchar2(254),
  siteid varchar2(8), orgid varchar2(8), inspfieldresultselectionid bigint primary key);
create sequence inspfieldresultselectionseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description, servicename) values ('INSPFIELDRESULTSELECTION',
  'INSPFIELDRESULTSELECTION', 'psdi.app.inspection.InspFieldResultSelectionSet', 'SITE', 'Answers selected for a field of a result', 'INSPECTION');
insert into maxrelationship (name, parent, child, whereclause) values ('INSPFIELDRESULTSELECTION', 'INSPFIELDRESULT',
  'INSPFIELDRESULTSELECTION', 'resultnum = :resultnum and inspfieldnum = :inspfieldnum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('INSPRESULTSTATUS', 'INSPECTIONRESULT', 'INSPRESULTSTATUS', 'resultnum = :resultnum and siteid = :siteid');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('INSPECTFORMSTATUS', 'SYNONYM', 'UPPER', 20);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('INSPRESULTSTATUS', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, valueid, synonymdomainid)
  select d, v, v, 1, d || '|' || v, e3domseq.nextval from (values
  ('INSPECTFORMSTATUS', 'DRAFT'), ('INSPECTFORMSTATUS', 'PNDREV'), ('INSPECTFORMSTATUS', 'ACTIVE'), ('INSPECTFORMSTATUS', 'INACTIVE'),
  ('INSPECTFORMSTATUS', 'REVISED'), ('INSPRESULTSTATUS', 'PENDING'), ('INSPRESULTSTATUS', 'INPROG'), ('INSPRESULTSTATUS', 'REVIEW'),
  ('INSPRESULTSTATUS', 'COMPLETED'), ('INSPRESULTSTATUS', 'CAN')) t(d, v);
insert into maxmessages (msggroup, msgkey, msgid, value) values ('inspection', 'InvalidStatus', 'BMXAA3801E', '{0} is not a status of inspections.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('inspection', 'CannotChangeStatus', 'BMXAA3802E', 'The status cannot change from {0} to {1}.');

-- the expression builder of escalations and SLAs (not kept)
insert into maxobject (objectname, entityname, classname, persistent, description) values ('EXPBUILDER', null, 'psdi.common.expbuilder.ExpressionBuilderSet', 0, 'Expression builder');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('EXPBUILDER', 'USERSQL', 'ALN', 4000, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('EXPBUILDER', 'ISCUSTOMCLASS', 'YORN', 1, 0);
insert into maxrelationship (name, parent, child, whereclause) values ('EXPBUILDER', 'ESCALATION', 'EXPBUILDER', '1=1');
insert into maxrelationship (name, parent, child, whereclause) values ('EXPBUILDER', 'SLA', 'EXPBUILDER', '1=1');

-- images of records (IMGLIB): in the database, or in the object store when mxe.imglibcosstore is 1
create table imglib (refobject varchar2(30), refobjectid bigint, imagename varchar2(256), mimetype varchar2(100), image blob,
  imguri varchar2(512), endpointname varchar2(30), imglibid bigint primary key);
create sequence imglibseq;
insert into maxobject (objectname, entityname, classname, description) values ('IMGLIB', 'IMGLIB', 'psdi.app.system.ImgLibSet', 'Images of records');
merge into maxrelationship (name, parent, child, whereclause) key (parent, name) values ('IMGLIB', 'ASSET', 'IMGLIB', 'refobject = ''ASSET'' and refobjectid = :assetid');
insert into maxrelationship (name, parent, child, whereclause) values ('PARENTSLA', 'RELATEDSLA', 'SLA', 'slanum = :parentslanum');
insert into maxrelationship (name, parent, child, whereclause) values ('CHILDSLA', 'RELATEDSLA', 'SLA', 'slanum = :childslanum');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('sla', 'invalidCommitmentForRelatedSLAs', 'BMXAA3408W', 'The commitment does not fit the commitments of the related SLAs.');
alter table wfassignment add column if not exists ownertable varchar2(30);
alter table wfassignment add column if not exists ownerid bigint;
alter table wfassignment add column if not exists assigncode varchar2(30);
alter table wfassignment add column if not exists assignstatus varchar2(20);
alter table wfprocess add column if not exists autoinitiate smallint default 0;
alter table wfprocess add column if not exists deletable smallint default 1;
insert into maxmessages (msggroup, msgkey, msgid, value) values ('workflow', 'activeprocess', 'BMXAA3303E', 'Workflow process {0} is active: deactivate it first.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('workflow', 'novalidobject', 'BMXAA3304E', 'Workflow process {0} names no object.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('workflow', 'notenabled', 'BMXAA3305E', 'Workflow process {0} is not enabled.');
alter table ticket add column if not exists isglobal smallint default 0;
alter table ticket add column if not exists globalticketid varchar2(10);
alter table ticket add column if not exists globalticketclass varchar2(16);
alter table relatedrecord add column if not exists relatedrecorgid varchar2(8);
update maxobject set classname = 'psdi.app.ticket.RelatedRecordSet' where objectname = 'RELATEDRECORD';
insert into maxrelationship (name, parent, child, whereclause) values ('RELATEDGLOBALREC', 'SR', 'RELATEDRECORD', 'recordkey = :ticketid and class = :class');

-- workflow nodes and actions: an instance moves from the start node along actions to its stopping points
alter table wfinstance add column if not exists nodeid integer;
alter table wfinstance add column if not exists memo varchar2(256);
create table wfnode (processname varchar2(20), processrev integer, nodeid integer, nodetype varchar2(20), title varchar2(100),
  condition varchar2(4000), wfnodeid bigint primary key);
create sequence wfnodeseq;
create table wfaction (processname varchar2(20), processrev integer, actionid integer, ownernodeid integer, membernodeid integer,
  ispositive smallint default 1, instruction varchar2(100), wfactionid bigint primary key);
create sequence wfactionseq;
create table if not exists wfinteraction (processname varchar2(20), processrev integer, nodeid integer, app varchar2(10),
  directions varchar2(254), hasld smallint default 0, wfinteractionid bigint primary key);
create sequence if not exists wfinteractionseq;
update maxobject set classname = 'psdi.workflow.WFInstanceSet' where objectname = 'WFINSTANCE';
insert into maxobject (objectname, entityname, classname, description, servicename) values ('WFNODE', 'WFNODE', 'psdi.workflow.WFNodeSet', 'Workflow nodes', 'WORKFLOW');
insert into maxobject (objectname, entityname, description, servicename) values ('WFACTION', 'WFACTION', 'Workflow actions', 'WORKFLOW');
insert into maxobject (objectname, entityname, description, servicename) values ('WFINTERACTION', 'WFINTERACTION', 'Workflow interactions', 'WORKFLOW');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('WFINTERACTION', 'DIRECTIONS_LONGDESCRIPTION', 'CLOB', 32000, 0);
insert into maxrelationship (name, parent, child, whereclause) values ('INTERACTION', 'WFNODE', 'WFINTERACTION', 'processname = :processname and processrev = :processrev and nodeid = :nodeid');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('WFNODETYPE', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, valueid, synonymdomainid)
  select 'WFNODETYPE', v, v, 1, 'WFNODETYPE|' || v, e3domseq.nextval from (values ('WFSTART'), ('WFTASK'), ('WFINPUT'),
  ('WFINTERACTION'), ('WFCONDITION'), ('WFSTOP')) t(v);
insert into maxmessages (msggroup, msgkey, msgid, value) values ('workflow', 'nostartnode', 'BMXAA3306E', 'Workflow process {0} has no start node.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('workflow', 'noaction', 'BMXAA3307E', 'The current node has no action {0}.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('workflow', 'nonode', 'BMXAA3308E', 'The workflow has no node {0}.');
-- a workflow action applies the ACTION it names as an instance takes it (WorkflowNoStatus registers an event response)
alter table wfaction add column if not exists action varchar2(30);
insert into maxrelationship (name, parent, child, whereclause) values ('ACTION', 'WFACTION', 'ACTION', 'action = :action');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('SR', 'STATUS', 'UPPER', 20, 'SRSTATUS');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('workflow', 'notStatefulMbo', 'BMXAA3309E', '{0} cannot be used with {1}: it has no status.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('eventresponse', 'TargetIsSource', 'BMXAA3310W', 'The event response of {0} {1} names the record itself.');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('eventresponse', 'ERToString', 'BMXAA3311I', 'Event {0} of {1} {2} answered for {3} {4} (target {5} {6})');
-- The search row of the service desk's solution search (SearchBean)
insert into maxobject (objectname, entityname, classname, persistent, description) values ('SEARCHSOLUTION', null, 'psdi.app.solution.virtual.SearchSolutionSet', 0, 'Solution search');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('SEARCHSOLUTION', 'CLASSIFICATION', 'ALN', 254, 0),
  ('SEARCHSOLUTION', 'CLASSSTRUCTUREID', 'UPPER', 20, 0), ('SEARCHSOLUTION', 'DESCRIPTION', 'ALN', 100, 0);
-- Start centers (service SCCONFIG): templates, users' start centers, their portlets (LAYOUT), portlets
create table if not exists sctemplate (sctemplateid bigint primary key, description varchar2(100), pagelayout varchar2(2),
  changedate timestamp);
create sequence if not exists sctemplateseq;
create table if not exists scconfig (scconfigid bigint primary key, userid varchar2(30), description varchar2(100),
  pagelayout varchar2(2), sctemplateid bigint, groupname varchar2(30), istemplate smallint default 0,
  ismobile smallint default 0, loaddate timestamp);
create sequence if not exists scconfigseq;
create table if not exists layout (layoutid bigint primary key, scconfigid bigint, sctemplateid bigint, portletid varchar2(18),
  layoutcolumn varchar2(1), rowno integer, queryclausename varchar2(40), queryapp varchar2(10));
create sequence if not exists layoutseq;
create table if not exists portlet (portletid varchar2(18) primary key, controlname varchar2(40), description varchar2(100));
alter table maxgroup add column if not exists sctemplateid bigint;
-- the administrators' template: a member without a start center of his own gets a copy of it
insert into sctemplate (sctemplateid, description, pagelayout) values (sctemplateseq.nextval, 'Administrator', 'EQ');
update maxgroup set sctemplateid = (select sctemplateid from sctemplate where description = 'Administrator') where groupname = 'MAXADMIN';
insert into maxservice (servicename, classname) values ('SCCONFIG', 'psdi.app.scconfig.SCConfigService');
insert into maxobject (objectname, entityname, classname, servicename, description) values
  ('SCCONFIG', 'SCCONFIG', 'psdi.app.scconfig.SCConfigSet', 'SCCONFIG', 'Start centers'),
  ('SCTEMPLATE', 'SCTEMPLATE', null, 'SCCONFIG', 'Start center templates'),
  ('LAYOUT', 'LAYOUT', 'psdi.app.scconfig.LayoutSet', 'SCCONFIG', 'Portlets of start centers'),
  ('PORTLET', 'PORTLET', null, 'SCCONFIG', 'Portlets');
insert into maxrelationship (name, parent, child, whereclause) values
  ('LAYOUT', 'SCCONFIG', 'LAYOUT', 'scconfigid = :scconfigid'),
  ('SCTEMPLATE', 'SCCONFIG', 'SCTEMPLATE', 'sctemplateid = :sctemplateid'),
  ('LAYOUT', 'SCTEMPLATE', 'LAYOUT', 'sctemplateid = :sctemplateid'),
  ('TEMPLATE_GROUP', 'SCTEMPLATE', 'MAXGROUP', 'sctemplateid = :sctemplateid');
-- the colours of a result-set portlet's rows (PORTLETDISPLAY, PortletDisplaySet): each an expression, its value
-- and a colour, tested on the attribute its layout names (LAYOUT.RSCONDITIONATTR)
alter table layout add column if not exists rsconditionattr varchar2(50);
create table portletdisplay (layoutid bigint, expression varchar2(20), expvalue varchar2(254), color varchar2(20),
  portletdisplayid bigint primary key);
create sequence portletdisplayseq;
insert into maxobject (objectname, entityname, classname, servicename, description) values
  ('PORTLETDISPLAY', 'PORTLETDISPLAY', 'psdi.app.scconfig.PortletDisplaySet', 'SCCONFIG', 'Colours of result-set portlets');
insert into maxrelationship (name, parent, child, whereclause) values ('PORTLETDISPLAY', 'LAYOUT', 'PORTLETDISPLAY', 'layoutid = :layoutid');

-- token licensing (TokenLicenseUtil, with mxe.tokenlic.licensepath set): the installed products
-- and their features, the apps and licence keys of add-ons, the active licences and the users'
-- licence assignments that a sign-in reads before it asks the licence server; none ship, so the
-- sign-in asks for no feature in particular and the server (the stand-in client) refuses it
create table maxlicprdkeylist (maxprodid varchar2(20), featurename varchar2(100), expressfeaturename varchar2(100),
  limitedfeaturename varchar2(100), addonfeaturename varchar2(100), isinstalled smallint default 0,
  isbasemaximo smallint default 0, isindustrysolution smallint default 0, isaddonsolution smallint default 0,
  maxlicprdkeylistid bigint primary key);
create table maxlicprodapps (maxprodid varchar2(20), appname varchar2(10), maxlicprodappsid bigint primary key);
create table maxlicincladdon (maxprodid varchar2(20), addonprodid varchar2(20), maxlicincladdonid bigint primary key);
create table maxlicsigflaglink (maxprodid varchar2(20), licensekey varchar2(50), maxlicsigflaglinkid bigint primary key);
create table sigoptflag (app varchar2(10), optionname varchar2(30), flagname varchar2(30), value varchar2(50),
  sigoptflagid bigint primary key);
create table tokenlicense (tokenlicnum varchar2(20), maxprodid varchar2(20), status varchar2(20), tokenlicenseid bigint primary key);
-- the users' licence assignments come from installed licences alone: a view that holds none, so no
-- row posted to it (a SELF_SERV_LIC assignment) lets a sign-in pass without the server
create view tokenlicusers as select cast(null as varchar2(30)) userid, cast(null as varchar2(20)) tokenlicnum,
  cast(null as varchar2(20)) maxprodid, cast(null as varchar2(20)) licmetrictype, cast(0 as smallint) isaddon,
  cast(0 as smallint) isis, cast(null as bigint) tokenlicusersid from dual where 1 = 0;
insert into maxobject (objectname, entityname, description) values
  ('MAXLICPRDKEYLIST', 'MAXLICPRDKEYLIST', 'Installed products and their licence features'),
  ('MAXLICPRODAPPS', 'MAXLICPRODAPPS', 'Apps of products'),
  ('MAXLICSIGFLAGLINK', 'MAXLICSIGFLAGLINK', 'Products of licence keys'),
  ('SIGOPTFLAG', 'SIGOPTFLAG', 'Flags of signature options'),
  ('TOKENLICENSE', 'TOKENLICENSE', 'Token licences of products'),
  ('TOKENLICUSERS', 'TOKENLICUSERS', 'Licence assignments of users');
update maxobject set isview = 1 where objectname = 'TOKENLICUSERS';
insert into maxview (viewname) values ('TOKENLICUSERS');

-- messages the service desk and administration objects raise; the questions get the buttons their code answers
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('access', 'CantGenAutoKey', 'BMXAA1830E', 'No number can be made for a new {0}: it has no autokey.'),
  ('action', 'badcustomclass', 'BMXAA1831E', 'The custom action class {0} could not be loaded.'),
  ('commtmplt', 'roleInUse', 'BMXAA1832E', 'Role {0} cannot be deleted: communication template {1} sends to it.'),
  ('configure', 'BlankMsg', 'BMXAA1833E', '{0}'),
  ('domain', 'dupSynonym', 'BMXAA1834E', 'Value {0} is already a value of domain {1}.'),
  ('emaillstner', 'agethresholdfail', 'BMXAA1835E', 'The old mails of {0} could not be removed.'),
  ('emaillstner', 'closemailserver', 'BMXAA1836E', 'The connection to the mail server could not be closed.'),
  ('emaillstner', 'docinfofail', 'BMXAA1837E', 'The attachments of the mail could not be stored.'),
  ('emaillstner', 'emaildoc', 'BMXAA1838I', 'E-mail attachment'),
  ('emaillstner', 'filetext', 'BMXAA1839I', 'File {0} attached'),
  ('emaillstner', 'getcfgfail', 'BMXAA1840E', 'The listener settings of cron task {0}.{1} could not be read.'),
  ('emaillstner', 'getfromnull', 'BMXAA1841E', 'Mail {0} to {1} on {2} has no sender.'),
  ('emaillstner', 'getobjactionfail', 'BMXAA1842E', 'The object and action of mail {0} could not be read.'),
  ('emaillstner', 'imgattached', 'BMXAA1843I', 'Image {0} attached as {1}'),
  ('emaillstner', 'inboundcommfail', 'BMXAA1844E', 'The mail could not be recorded.'),
  ('emaillstner', 'jmsfactory', 'BMXAA1845E', 'The queue connection factory of cron task {0}.{1} was not found.'),
  ('emaillstner', 'jmsqueue', 'BMXAA1846E', 'The queue of cron task {0}.{1} was not found.'),
  ('emaillstner', 'maildatafail', 'BMXAA1847E', 'The content of the mail could not be read.'),
  ('emaillstner', 'multipartfail', 'BMXAA1848E', 'A part of the mail could not be read.'),
  ('emaillstner', 'newmailcheckfail', 'BMXAA1849E', 'The mailbox could not be checked for new mail.'),
  ('emaillstner', 'newprocessfail', 'BMXAA1850E', 'The new mails could not be processed.'),
  ('emaillstner', 'newstatusmailfail', 'BMXAA1851E', 'Mail {0} could not be processed.'),
  ('emaillstner', 'parseaction', 'BMXAA1852E', 'The action of mail {0} could not be read.'),
  ('emaillstner', 'parseattrvalue', 'BMXAA1853E', 'The values of mail {0} could not be read.'),
  ('emaillstner', 'parsecallfail', 'BMXAA1854E', 'Mail {0} could not be parsed.'),
  ('emaillstner', 'parsefmtmode', 'BMXAA1855E', 'The format of mail {0} could not be told.'),
  ('emaillstner', 'parsekeycheck', 'BMXAA1856E', 'The key values of mail {0} could not be checked.'),
  ('emaillstner', 'parsekeycol', 'BMXAA1857E', 'The key attributes of the object of mail {0} could not be read.'),
  ('emaillstner', 'parseobjname', 'BMXAA1858E', 'The object of mail {0} could not be read.'),
  ('emaillstner', 'parsereadmsg', 'BMXAA1859E', 'The formatted content of mail {0} could not be read.'),
  ('emaillstner', 'parseresultcols', 'BMXAA1860E', 'The result columns of mail {0} could not be read.'),
  ('emaillstner', 'parsewhereclause', 'BMXAA1861E', 'The condition of mail {0} could not be read.'),
  ('emaillstner', 'usererror', 'BMXAA1862E', 'No user was found for person {0}.'),
  ('expbuilder', 'badcustomclass', 'BMXAA1863E', 'Class {0} is not a custom condition class.'),
  ('expbuilder', 'invalidcustomclass', 'BMXAA1864E', 'The custom condition class could not be loaded: {0}'),
  ('expbuilder', 'TextExpNeedObjectName', 'BMXAA1865E', 'A condition needs the object it applies to.'),
  ('iface', 'InvalidEndPoint', 'BMXAA1866E', 'End point {0} is not set up.'),
  ('jobplan', 'cannotdeleterevised', 'BMXAA1867E', 'A revised record cannot be deleted.'),
  ('message', 'deletePortletsWarning', 'BMXAA1868W', 'Start center portlets show this query. Delete them with it?'),
  ('mt', 'accesstype_nomodify', 'BMXAA1869E', 'The access type of this property cannot be changed.'),
  ('mt', 'invalidboolrule', 'BMXAA1870E', 'A yes/no property cannot take this rule.'),
  ('mt', 'invalidintrule', 'BMXAA1871E', 'Only a whole number property can take an increase-only or decrease-only rule.'),
  ('oslc', 'imageexists', 'BMXAA1872E', 'The record already has an image.'),
  ('persongroup', 'AtLeastGroupDefaultRequired', 'BMXAA1873E', 'One member of the group must be its group default.'),
  ('persongroup', 'deletepersongroupofcommodityowner', 'BMXAA1874E', 'The person group owns a commodity and cannot be deleted.'),
  ('persongroup', 'deletepersongroupofcommunicationstemplat', 'BMXAA1875E', 'A communication template sends to the person group: it cannot be deleted.'),
  ('persongroup', 'deletepersongroupofjobplan', 'BMXAA1876E', 'A job plan names the person group: it cannot be deleted.'),
  ('persongroup', 'deletepersongroupofjobplantask', 'BMXAA1877E', 'A job plan task names the person group: it cannot be deleted.'),
  ('persongroup', 'deletepersongroupofpm', 'BMXAA1878E', 'A PM names the person group: it cannot be deleted.'),
  ('persongroup', 'deletepersongroupofsiteowner', 'BMXAA1879E', 'The person group owns a site: it cannot be deleted.'),
  ('persongroup', 'deletepersongroupofticket', 'BMXAA1880E', 'A ticket names the person group: it cannot be deleted.'),
  ('persongroup', 'deletepersongroupoftktemplate', 'BMXAA1881E', 'A ticket template names the person group: it cannot be deleted.'),
  ('persongroup', 'deletepersongroupoftktemplateactivity', 'BMXAA1882E', 'A ticket template activity names the person group: it cannot be deleted.'),
  ('persongroup', 'deletepersongroupofworkorder', 'BMXAA1883E', 'A work order names the person group: it cannot be deleted.'),
  ('persongroup', 'groupmemberAlreadyExists', 'BMXAA1884E', 'The person is already a member of the group with this use.'),
  ('persongroup', 'incompatibleusefororg', 'BMXAA1885E', 'The member already stands for the group in this organization.'),
  ('persongroup', 'incompatibleuseforsite', 'BMXAA1886E', 'The member already stands for the group at this site.'),
  ('persongroup', 'MoreThanOneGroupDefault', 'BMXAA1887E', 'Only one member of the group can be its group default.'),
  ('role', 'EmailOnly', 'BMXAA1888E', 'Role {0} gives e-mail addresses only, not people.'),
  ('role', 'InitFailed', 'BMXAA1889E', 'The role could not be read.'),
  ('role', 'InvalidRoleResolution', 'BMXAA1890E', 'Role {0} has a type that gives no people.'),
  ('role', 'LoadRoleCustomClass', 'BMXAA1891E', 'The custom role class {0} could not be loaded.'),
  ('role', 'NotWorkflowProcess', 'BMXAA1892E', 'Role {0} can be used in a workflow process only.'),
  ('workflow', 'LoadRoleCustomClass', 'BMXAA1893E', 'The custom role class {0} could not be loaded.'),
  ('workflow', 'NoActiveWFRevision', 'BMXAA1894E', 'Workflow process {0} has no active revision.'),
  ('workflow', 'roleInUse', 'BMXAA1895E', 'Role {0} cannot be deleted: workflow process {1} assigns to it.'),
  ('workflow', 'SubProcMissing', 'BMXAA1896E', 'Sub-process {0} revision {1} of process {2} revision {3} is missing.'),
  ('scconfig', 'colorattribempty', 'BMXAA1897E', 'A color needs the attribute it applies to.'),
  ('scconfig', 'colorparamempty', 'BMXAA1898E', 'A color needs its expression, value and color.'),
  ('scheduler', 'circularDependencyDetected', 'BMXAA1899E', 'The cascading options depend on each other in a circle: {0}'),
  ('signature', 'CreateNewPersonQuestion', 'BMXAA1900W', 'Person {0} does not exist. Create it?'),
  ('signature', 'deleteDefaultFlags', 'BMXAA1901W', 'Users keep this query as their default. Clear their defaults?'),
  ('signature', 'InactivePerson', 'BMXAA1902E', 'The {0} is not an active person.'),
  ('signature', 'noesigforsaml', 'BMXAA1903E', 'Electronic signatures cannot be used with SAML sign-in.'),
  ('signature', 'notQueryOwner', 'BMXAA1904E', 'Only the owner of a query can change it.'),
  ('signature', 'notunique', 'BMXAA1905E', 'A query of this name already exists.'),
  ('signature', 'PersonAssignedToDeletedUser', 'BMXAA1906E', 'The person belongs to a deleted user.'),
  ('signature', 'PersonAssignedToOtherUser', 'BMXAA1907E', 'The person belongs to another user.'),
  ('site', 'cannotDelete', 'BMXAA1908E', 'The organization has sites and cannot be deleted.'),
  ('site', 'clearingacct', 'BMXAA1909E', 'The organization needs a clearing account.'),
  ('sla', 'deleteEscalation', 'BMXAA1910W', 'The SLA has escalations. Delete them with it?'),
  ('sla', 'invalidRelatedSLAs', 'BMXAA1911W', 'The commitments do not fit those of the related SLAs. Save anyway?'),
  ('sla', 'invalidSQLEscOther', 'BMXAA1912E', 'The condition of the escalation is not valid: {0}'),
  ('sla', 'invalidSQLSlaOther', 'BMXAA1913E', 'The condition of the SLA is not valid: {0}'),
  ('system', 'cannotDeleteMaxvalue', 'BMXAA1914E', 'The last value of an internal value cannot be deleted.'),
  ('system', 'conditionclass', 'BMXAA1915E', 'Condition class {0} could not be loaded.'),
  ('system', 'deleteDomainOrgSiteSynonymWarning', 'BMXAA1916W', 'This default value belongs to an organization or site. Delete it?'),
  ('system', 'invalidfetch', 'BMXAA1917E', 'The property could not be read.'),
  ('system', 'noDeleteSynonymDefaults', 'BMXAA1918E', 'A default value of a domain cannot be deleted.'),
  ('system', 'saveMaxValueAdd', 'BMXAA1919E', 'Save the new internal value {0} first.'),
  ('system', 'ServiceInitFailed', 'BMXAA1920E', 'The service could not start.'),
  ('system', 'valueTooLong', 'BMXAA1921E', 'The value is longer than the domain allows.'),
  ('ticket', 'AssetChangeLocation', 'BMXAA1922W', 'The asset is at location {0}. Change the location of the ticket to it?'),
  ('ticket', 'ChangeGLAccount', 'BMXAA1923W', 'Change the GL account to that of the new asset or location?'),
  ('ticket', 'LocationChangeAsset', 'BMXAA1924W', 'Asset {0} is not at the new location. Change the asset?'),
  ('ticket', 'LocationChangeAssetMultiple', 'BMXAA1925W', 'The asset is not at the new location. Clear the asset?'),
  ('ticket', 'NotValidJobplan', 'BMXAA1926E', 'The template names a job plan that is not active.');
update maxmessages set options = 24 where (msggroup, msgkey) in (('ticket', 'AssetChangeLocation'), ('ticket', 'LocationChangeAsset'),
  ('ticket', 'LocationChangeAssetMultiple'), ('signature', 'CreateNewPersonQuestion'), ('signature', 'deleteDefaultFlags'));
update maxmessages set options = 28 where (msggroup, msgkey) = ('ticket', 'ChangeGLAccount');
update maxmessages set options = 6 where (msggroup, msgkey) in (('message', 'deletePortletsWarning'), ('sla', 'deleteEscalation'),
  ('sla', 'invalidRelatedSLAs'), ('system', 'deleteDomainOrgSiteSynonymWarning'));

-- roles (MAXROLE): the people a workflow task node assigns its record to (WFASSIGNMENT.ROLEID): a
-- person, a person group, a person read from the record (DATASET, USERDATA), or a CUSTOM class
create table maxrole (maxrole varchar2(30), description varchar2(100), type varchar2(20), value varchar2(254),
  objectname varchar2(30), parameter varchar2(254), isbroadcast smallint default 0, isemaildataset smallint default 0,
  maxroleid bigint primary key);
create sequence maxroleseq;
create sequence if not exists wfassignmentseq;
insert into maxobject (objectname, entityname, classname, description) values
  ('MAXROLE', 'MAXROLE', 'psdi.common.role.MaxRoleSet', 'Roles'),
  ('WFASSIGNMENT', 'WFASSIGNMENT', null, 'Workflow assignments');
insert into maxattribute (objectname, attributename, maxtype, length, required, domainid) values
  ('MAXROLE', 'MAXROLE', 'UPPER', 30, 1, null), ('MAXROLE', 'TYPE', 'UPPER', 20, 1, 'ROLETYPE');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('ROLETYPE', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, valueid, synonymdomainid)
  select 'ROLETYPE', v, v, 1, 'ROLETYPE|' || v, e3domseq.nextval from (values ('PERSON'), ('PERSONGROUP'), ('DATASET'),
  ('USERDATA'), ('CUSTOM'), ('EMAILADDRESS')) t(v);
insert into maxrelationship (name, parent, child, whereclause) values
  ('PERSON', 'MAXROLE', 'PERSON', 'personid = :value'),
  ('PERSONGROUP', 'MAXROLE', 'PERSONGROUP', 'persongroup = :value'),
  ('MAXROLE', 'WFASSIGNMENT', 'MAXROLE', 'maxrole = :roleid');
update maxobject set classname = 'psdi.app.site.SiteSet' where objectname = 'SITE';
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('SITE', 'ORGID', 'UPPER', 8, 'psdi.app.site.FldOrganizationID');
-- organization and site ids are upper case, as the site's ORGID and a user's DEFSITE that name them
insert into maxattribute (objectname, attributename, maxtype, length) values ('ORGANIZATION', 'ORGID', 'UPPER', 8), ('SITE', 'SITEID', 'UPPER', 8);
-- a user's default site (the insert site of the records he makes) is a site
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('MAXUSER', 'DEFSITE', 'UPPER', 8, 'psdi.app.site.FldSiteID');
-- a user's person: an active person of no other user (a missing one is made, when the user says so)
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('MAXUSER', 'PERSONID', 'UPPER', 30, 'psdi.app.signature.FldMaxUserPersonID');
