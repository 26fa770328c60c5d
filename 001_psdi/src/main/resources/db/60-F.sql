-- Part F: integration and the REST API (H2 in Oracle mode).

-- object structures: the structure, its objects (a tree by parentobjname) and column rules
-- (type EXCLUDE or RESTRICTED)
create table maxintobject (intobjectname varchar2(20) primary key, description varchar2(100), usewith varchar2(20),
  module varchar2(20), authapp varchar2(10), app varchar2(10), selfreference smallint default 0,
  queryonly smallint default 0, internal smallint default 0, primaryapi smallint default 0,
  restrictwhere varchar2(25), autopagingthreshold integer, tags varchar2(256), processclass varchar2(256), defclass varchar2(256), maxintobjectid bigint);
create table maxintobjdetail (intobjectname varchar2(20), objectname varchar2(30), hierarchypath varchar2(256),
  parentobjname varchar2(30), relation varchar2(30), objectorder integer, invokeexecute smallint default 0,
  skipkeyupdate smallint default 0, excludefromreplace smallint default 0, deleteoncreate smallint default 0,
  licensekeys varchar2(256), maxintobjdetailid bigint);
create table maxintobjcols (intobjectname varchar2(20), objectname varchar2(30), name varchar2(50), type varchar2(20),
  maxintobjcolsid bigint);
create sequence maxintobjectseq;
create sequence maxintobjdetailseq;
create sequence maxintobjcolsseq;

insert into maxdomain (domainid, domaintype, maxtype, length) values ('INTUSEWITH', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, description, defaults, synonymdomainid) values ('INTUSEWITH', 'INTEGRATION', 'INTEGRATION', 'Integration', 1, synonymdomainseq.nextval);
insert into synonymdomain (domainid, maxvalue, value, description, defaults, synonymdomainid) values ('INTUSEWITH', 'OSLC', 'OSLC', 'REST API', 1, synonymdomainseq.nextval);
insert into synonymdomain (domainid, maxvalue, value, description, defaults, synonymdomainid) values ('INTUSEWITH', 'REPORTING', 'REPORTING', 'Reporting', 1, synonymdomainseq.nextval);
insert into synonymdomain (domainid, maxvalue, value, description, defaults, synonymdomainid) values ('INTUSEWITH', 'MIGRATIONMGR', 'MIGRATIONMGR', 'Migration manager', 1, synonymdomainseq.nextval);

-- REST API: query templates (select, order and page size by name, per object structure; a
-- person's own before a shared one)
create table oslcquerytemplate (templatename varchar2(40), intobjectname varchar2(20), personid varchar2(30),
  selectclause varchar2(4000), orderbyclause varchar2(1000), pagesize integer, oslcquerytemplateid bigint);

-- notifications: events of object structures (with their descriptions by language) and message
-- templates (a text with :attribute places, or the comma-separated attributes of a JSON message)
create table osevent (intobjectname varchar2(20), eventname varchar2(30), description varchar2(100),
  messagetemplate varchar2(30), templatename varchar2(40), msgtopic varchar2(100), usewith varchar2(20),
  oseventid bigint);
create table l_osevent (ownerid bigint, langcode varchar2(4), description varchar2(100));
create sequence oseventseq;
create table msgtemplate (templatename varchar2(30), istext smallint default 1, template varchar2(4000),
  msgtemplateid bigint);

-- UI label texts by application, property and id, with their translations
create table if not exists maxlabels (app varchar2(10), property varchar2(50), id varchar2(100), value varchar2(512),
  maxlabelsid bigint);
create table if not exists l_maxlabels (ownerid bigint, langcode varchar2(4), value varchar2(512));

-- router: handlers by name, endpoints (a handler with its properties)
create table maxhandler (handlername varchar2(18) primary key, handlerclass varchar2(256), maxhandlerid bigint);
create table maxendpoint (endpointname varchar2(18) primary key, handlername varchar2(18), description varchar2(100),
  maxendpointid bigint);
create table maxendpointdtl (endpointname varchar2(18), property varchar2(50), value varchar2(1000),
  maxendpointdtlid bigint);
create sequence maxendpointdtlseq;
insert into maxobject (objectname, entityname, description) values ('MAXENDPOINTDTL', 'MAXENDPOINTDTL', 'End point properties');
insert into maxhandler (handlername, handlerclass) values ('HTTP', 'psdi.iface.router.HTTPHandler');
insert into maxhandler (handlername, handlerclass) values ('TTS', 'com.ibm.tivoli.maximo.watson.texttospeech.TTSHandler');
-- the text to speech endpoint of audio-guided inspection forms: set its URL, USERNAME, PASSWORD,
-- AUDIOFORMAT and VOICE_xx properties to use it
insert into maxendpoint (endpointname, handlername, description) values ('WATSONTTS', 'TTS', 'Text to speech');

-- routes of the JSON REST API: the first path segment and HTTP method, the handler class, and the
-- application and signature option a caller needs (none: any logged in user)
create table oslcroute (route varchar2(40), httpmethod varchar2(10), implclass varchar2(256), sigapp varchar2(10),
  sigoption varchar2(25), oslcrouteid bigint);
insert into oslcroute (route, httpmethod, implclass) values ('os', 'GET', 'com.ibm.tivoli.maximo.oslc.provider.OSGETRouteHandler');
insert into oslcroute (route, httpmethod, implclass) values ('os', 'POST', 'com.ibm.tivoli.maximo.oslc.provider.OSPOSTRouteHandler');
insert into oslcroute (route, httpmethod, implclass) values ('whoami', 'GET', 'com.ibm.tivoli.maximo.oslc.provider.WhoamiRouteHandler');
insert into oslcroute (route, httpmethod, implclass) values ('jsonschemas', 'GET', 'com.ibm.tivoli.maximo.oslc.provider.JSONSchemaRouteHandler');
insert into oslcroute (route, httpmethod, implclass) values ('jsonmboschemas', 'GET', 'com.ibm.tivoli.maximo.oslc.provider.JSONMboSchemaRouteHandler');
insert into oslcroute (route, httpmethod, implclass) values ('wf', 'POST', 'com.ibm.tivoli.maximo.oslc.provider.WFInputRouteHandler');

-- bookmarks of users on records of applications (the REST API marks bookmarked records)
create table if not exists bookmark (app varchar2(10), keyvalue bigint, userid varchar2(30), description varchar2(100),
  bookmarkid bigint);

-- external JSON resources a record links to ($extres$.NAME): the URL (":attribute" places take
-- the record's values) and the path of the records in the document fetched
create table jsonresource (resourcename varchar2(30), url varchar2(1000), objectpath varchar2(256), jsonresourceid bigint);

-- the integration service (object structures of the REST API and their messages)
insert into maxservice (servicename, classname) values ('MIC', 'psdi.iface.mic.MicService');

-- automation scripts (language, source, log level) and their launch points
create table autoscript (autoscript varchar2(100), scriptlanguage varchar2(30), source clob, loglevel varchar2(10),
  description varchar2(100), autoscriptid bigint);
create table scriptlaunchpoint (launchpointname varchar2(30), autoscript varchar2(100), objectname varchar2(30),
  scriptlaunchpointid bigint);

-- guests the REST API trusts (a guest id with its expiry; none: no expiry)
create table guesttrust (guestid varchar2(100), expirydate timestamp, guesttrustid bigint);

-- object structures of the REST API: people (also the person of the logged in user) and assets
insert into maxintobject (intobjectname, description, usewith, maxintobjectid) values ('MXAPIPERSON', 'People', 'OSLC', maxintobjectseq.nextval);
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, objectorder, maxintobjdetailid) values ('MXAPIPERSON', 'PERSON', 'PERSON', 1, maxintobjdetailseq.nextval);
insert into maxintobject (intobjectname, description, usewith, maxintobjectid) values ('MXAPIPERUSER', 'Person of a user', 'OSLC', maxintobjectseq.nextval);
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, objectorder, maxintobjdetailid) values ('MXAPIPERUSER', 'PERSON', 'PERSON', 1, maxintobjdetailseq.nextval);
-- assets written through the structure's own outbound class (DEFCLASS): an asset's classification path
insert into maxintobject (intobjectname, description, usewith, defclass, maxintobjectid) values ('MXAPIASSET', 'Assets', 'OSLC', 'psdi.iface.app.asset.MoutAssetProcess', maxintobjectseq.nextval);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('ASSET', 'HIERARCHYPATH', 'ALN', 250, 0);
insert into maxrelationship (name, parent, child, whereclause) values ('CLASSSTRUCTURE', 'ASSET', 'CLASSSTRUCTURE', 'classstructureid = :classstructureid');
-- users and custodians of assets (the saved query publicAssets of MoutAssetProcess leaves their assets out)
create table assetusercust (assetnum varchar2(25), siteid varchar2(8), personid varchar2(30), isuser smallint default 0,
  iscustodian smallint default 0, assetusercustid bigint);
create sequence assetusercustseq;
insert into maxobject (objectname, entityname, description) values ('ASSETUSERCUST', 'ASSETUSERCUST', 'Users and custodians of assets');
insert into maxrelationship (name, parent, child, whereclause) values ('ASSETUSERCUST', 'ASSET', 'ASSETUSERCUST', 'assetnum = :assetnum and siteid = :siteid');
insert into maxmessages (msggroup, msgkey, value) values ('oslc', 'invalidsavedquery', 'The saved query {0} is not one of the object structure {1}.');
insert into maxmessages (msggroup, msgkey, value) values
  ('oslc', 'invalidproperty', '{0} is not a property of the resource.'),
  ('oslc', 'missingrequired', '{0} is required.'),
  ('iface', 'nomos', 'The object structure {0} does not exist.'),
  ('iface', 'invalidsite', '{0} is not a site.'),
  ('iface', 'siteorgmismatch', 'Site {0} is not a site of organization {1}.'),
  ('iface', 'mbojsonerror', 'The JSON text could not be read or written.'),
  ('oslc', 'invalidpagesize', '{0} is not a valid page size.'),
  ('oslc', 'invalidpagenum', '{0} is not a valid page number.'),
  ('oslc', 'pagenotfound', 'The page asked for does not exist.'),
  ('oslc', 'queryparse', 'The query of the request could not be read.'),
  ('oslc', 'invalidnumber', '{1} is not a valid number for {0}.'),
  ('oslc', 'invaliddate', '{1} is not a valid date for {0}; a date is written as 2026-03-05T14:30:00.'),
  ('oslc', 'unsupportedwhere', 'The query cannot compare with {0}.'),
  ('oslc', 'oslcresourcenotfound', 'There is no resource {0}.'),
  ('oslc', 'expectedobjgotarray', 'The body must be a JSON object, not an array.'),
  ('oslc', 'missingosnameinuri', 'The address names no object structure.'),
  ('oslc', 'nomatchkeyvalue', 'The record id does not hold the key of the object structure.'),
  ('oslc', 'invalidauthtok', 'The maxauth header is not a user name and password in base64.'),
  ('rest', 'mboresourcenotfound', '{0} has no record {1}.'),
  ('rest', 'unsupportedformat', 'The resource {0}/{1} cannot be written in that format ({2}).'),
  ('rest', 'unsupportedresourcetype', '{0} is not a resource type of the REST API.'),
  ('rest', 'osresourcenotfound', 'The object structure {0} does not exist.'),
  ('rest', 'invalidparamvalue', '{0} is not a valid value for {1}.');
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, objectorder, maxintobjdetailid) values ('MXAPIASSET', 'ASSET', 'ASSET', 1, maxintobjdetailseq.nextval);
-- attachments of people (POST on a person's doclinks)
insert into maxrelationship (name, parent, child, whereclause) values ('DOCLINKS', 'PERSON', 'DOCLINKS', 'ownertable = ''PERSON'' and ownerid = :personuid');
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, parentobjname, relation, objectorder, maxintobjdetailid) values ('MXAPIPERSON', 'DOCLINKS', 'PERSON/DOCLINKS', 'PERSON', 'DOCLINKS', 2, maxintobjdetailseq.nextval);
-- person groups with their members, processed by the structure's own class: the group's primary members are replaced
insert into maxattribute (objectname, attributename, maxtype, length, primarykeycolseq) values
  ('PERSON', 'PERSONID', 'UPPER', 30, 1), ('PERSONGROUP', 'PERSONGROUP', 'UPPER', 8, 1), ('PERSONGROUPTEAM', 'PERSONGROUP', 'UPPER', 8, 1),
  ('PERSONGROUPTEAM', 'RESPPARTY', 'UPPER', 30, 2), ('PERSONGROUPTEAM', 'RESPPARTYGROUP', 'UPPER', 30, 3);
insert into maxintobject (intobjectname, description, usewith, processclass, maxintobjectid) values ('DMPERSONGROUP', 'Person groups', 'INTEGRATION', 'psdi.dm.procclass.DMPersonGroupProcess', maxintobjectseq.nextval);
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, parentobjname, relation, objectorder, maxintobjdetailid) values
  ('DMPERSONGROUP', 'PERSONGROUP', 'PERSONGROUP', null, null, 1, maxintobjdetailseq.nextval),
  ('DMPERSONGROUP', 'PERSONGROUPTEAM', 'PERSONGROUP/PERSONGROUPTEAM', 'PERSONGROUP', 'PERSONGROUPTEAM', 2, maxintobjdetailseq.nextval);

-- publish channels: the object structure a channel publishes, and whether as JSON
create table maxifaceout (ifacename varchar2(30), intobjectname varchar2(20), publishjson smallint default 0,
  description varchar2(100), maxifaceoutid bigint);

-- system actions of the REST API (?action=NAME): the handler classes
create table restsysaction (actionname varchar2(30), classname varchar2(256), description varchar2(100), restsysactionid bigint);
insert into restsysaction (actionname, classname, description) values ('ADDIMAGE', 'com.ibm.tivoli.maximo.oslc.provider.action.AddImageActionHandler', 'Add an image to the record');

-- images of records (one a record: its object and unique id)
create table if not exists imglib (imglibid bigint primary key, refobject varchar2(30), refobjectid bigint, imagename varchar2(256),
  mimetype varchar2(100), image blob, imguri varchar2(512), endpointname varchar2(18));
create sequence if not exists imglibseq;
insert into maxobject (objectname, entityname, classname, description) select 'IMGLIB', 'IMGLIB', 'psdi.app.system.ImgLibSet', 'Images of records' from dual where not exists (select 1 from maxobject where objectname = 'IMGLIB');
insert into maxtable (tablename, uniquecolumnname) select 'IMGLIB', 'IMGLIBID' from dual where not exists (select 1 from maxtable where tablename = 'IMGLIB');

-- monitoring resources (/monitor/NAME): the loaded caches by tenant and the web sessions
create table busresource (resourcename varchar2(30), classname varchar2(256), busresourceid bigint);
insert into busresource (resourcename, classname) values ('MTCACHE', 'com.ibm.tivoli.maximo.oslc.provider.bus.MTCacheAnalyzerHandler');
insert into busresource (resourcename, classname) values ('SESSIONS', 'com.ibm.tivoli.maximo.oslc.provider.bus.SessionStatsInfo');
insert into oslcroute (route, httpmethod, implclass) values ('mtcache', 'GET', 'com.ibm.tivoli.maximo.oslc.provider.bus.MonitorRouteHandler');
insert into oslcroute (route, httpmethod, implclass) values ('sessions', 'GET', 'com.ibm.tivoli.maximo.oslc.provider.bus.MonitorRouteHandler');

-- formulas: named formulas of objects (exp$NAME) and formulas of attributes
create table objformula (objectname varchar2(30), formulaname varchar2(30), expression varchar2(4000), classname varchar2(256),
  description varchar2(100), objformulaid bigint);
create table attrformula (objectname varchar2(30), attributename varchar2(50), expression varchar2(4000), async smallint default 0,
  attrformulaid bigint);

-- invocation channels (the endpoint a record is sent to) and web service interactions (a channel)
create table maxifaceinvoke (ifacename varchar2(30), endpointname varchar2(18), intobjectname varchar2(20),
  description varchar2(100), maxifaceinvokeid bigint);
create table maxinteraction (interaction varchar2(30), channelname varchar2(30), description varchar2(100), maxinteractionid bigint);
insert into restsysaction (actionname, classname, description) values ('GENREPORT', 'com.ibm.tivoli.maximo.oslc.provider.action.GenReportActionHandler', 'Run a report over the records');

-- import and export of an application's data (the data import dialog, ImportBean)
insert into maxobject (objectname, entityname, classname, persistent, description) values ('MAXIFACELOAD', null, 'psdi.iface.app.common.MaxIfaceLoadSet', 0, 'Import and export of application data');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values
  ('MAXIFACELOAD', 'INTOBJECTNAME', 'UPPER', 20, 0), ('MAXIFACELOAD', 'PAGEID', 'ALN', 30, 0),
  ('MAXIFACELOAD', 'EXPORTCOUNT', 'INTEGER', 12, 0), ('MAXIFACELOAD', 'FILENAME', 'ALN', 254, 0),
  ('MAXIFACELOAD', 'FILETYPE', 'UPPER', 10, 0), ('MAXIFACELOAD', 'DELIMITER', 'ALN', 1, 0),
  ('MAXIFACELOAD', 'TEXTQUALIFIER', 'ALN', 1, 0), ('MAXIFACELOAD', 'MAXCOUNT', 'INTEGER', 12, 0),
  ('MAXIFACELOAD', 'ISPREVIEW', 'YORN', 1, 0), ('MAXIFACELOAD', 'WARNINGMSG', 'ALN', 4000, 0);
insert into maxmessages (msggroup, msgkey, value) values
  ('iface', 'successful_app_import', '{0} records were imported.'),
  ('iface', 'successful_app_import_limit', '{0} records were imported; the import stops at that number, the file has {1} lines.'),
  ('iface', 'successful_app_import_limit_xml', '{0} records were imported; the import stops at {1} records.'),
  ('iface', 'preview_successful', 'The preview of file {0} found no errors.'),
  ('iface', 'import_process_error', 'The import could not be processed.'),
  ('iface', 'fileimport_process_error', 'The file {0} could not be imported.'),
  ('iface', 'enterdelimiter', 'Enter the delimiter of the flat file.'),
  ('iface', 'entertextqualifier', 'Enter the text qualifier of the flat file.'),
  ('iface', 'noimportstructure', 'No object structure of integration is set up for application {0}.'),
  ('iface', 'no_import_target', 'There is no record to import into.'),
  ('iface', 'nothing_to_export', 'There are no records to export.');
