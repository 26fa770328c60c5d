-- Integration and the REST API (H2 in Oracle mode).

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
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('MAXINTOBJECT', 'USEWITH', 'UPPER', 20, 'INTUSEWITH');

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
-- assets written through the structure's own outbound class (DEFCLASS): an asset's classification path;
-- and taken in through its own inbound class (PROCESSCLASS): NEWLOCATION, NEWPARENT, NEWSITE move an asset
insert into maxintobject (intobjectname, description, usewith, defclass, processclass, maxintobjectid) values ('MXAPIASSET', 'Assets', 'OSLC', 'psdi.iface.app.asset.MoutAssetProcess', 'psdi.iface.app.asset.MaxAssetProcess', maxintobjectseq.nextval);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('ASSET', 'HIERARCHYPATH', 'ALN', 250, 0);
insert into maxrelationship (name, parent, child, whereclause) values ('CLASSSTRUCTURE', 'ASSET', 'CLASSSTRUCTURE', 'classstructureid = :classstructureid');
-- users and custodians of assets (the saved query publicAssets of MoutAssetProcess leaves their assets out); the
-- relationship ASSETUSERCUST leads to the asset's custodian, who owns a work order made from a request (TicketService)
create table assetusercust (assetnum varchar2(25), siteid varchar2(8), personid varchar2(30), isuser smallint default 0,
  iscustodian smallint default 0, assetusercustid bigint);
create sequence assetusercustseq;
insert into maxobject (objectname, entityname, description) values ('ASSETUSERCUST', 'ASSETUSERCUST', 'Users and custodians of assets');
insert into maxrelationship (name, parent, child, whereclause) values ('ASSETUSERCUST', 'ASSET', 'ASSETUSERCUST', 'assetnum = :assetnum and siteid = :siteid and iscustodian = :yes');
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
  ('oslc', 'attachmentnotsaved', 'The attachment could not be saved as {0}.'),
  ('oslc', 'attachmentnotfound', 'The attachment {0} could not be read.'),
  ('oslc', 'attachmentnotdeleted', 'The attachment {0} could not be deleted.'),
  ('rest', 'mboresourcenotfound', '{0} has no record {1}.'),
  ('rest', 'unsupportedformat', 'The resource {0}/{1} cannot be written in that format ({2}).'),
  ('rest', 'unsupportedresourcetype', '{0} is not a resource type of the REST API.'),
  ('rest', 'osresourcenotfound', 'The object structure {0} does not exist.'),
  ('rest', 'invalidparamvalue', '{0} is not a valid value for {1}.');
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, objectorder, maxintobjdetailid) values ('MXAPIASSET', 'ASSET', 'ASSET', 1, maxintobjdetailseq.nextval);
-- a STATUS sent changes the asset's status (MaxAssetProcess.changeStatus: ROLLTOALLCHILDREN, CHANGEPMSTATUS...)
insert into maxintobjcols (intobjectname, objectname, name, type, maxintobjcolsid) values ('MXAPIASSET', 'ASSET', 'STATUS', 'RESTRICTED', maxintobjcolsseq.nextval);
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
-- object structures themselves, taken in by MaxIntObjectProcess (a new structure's HIERARCHYPATH as given; the
-- HASLD and LANGCODE columns of an object added with it are skipped)
insert into maxobject (objectname, entityname, siteorgtype, description) values
  ('MAXINTOBJDETAIL', 'MAXINTOBJDETAIL', 'SYSTEM', 'Objects of object structures'), ('MAXINTOBJCOLS', 'MAXINTOBJCOLS', 'SYSTEM', 'Column rules of object structures');
insert into maxattribute (objectname, attributename, maxtype, length, primarykeycolseq) values
  ('MAXINTOBJDETAIL', 'INTOBJECTNAME', 'UPPER', 20, 1), ('MAXINTOBJDETAIL', 'OBJECTNAME', 'UPPER', 30, 2),
  ('MAXINTOBJCOLS', 'INTOBJECTNAME', 'UPPER', 20, 1), ('MAXINTOBJCOLS', 'OBJECTNAME', 'UPPER', 30, 2), ('MAXINTOBJCOLS', 'NAME', 'UPPER', 50, 3);
insert into maxrelationship (name, parent, child, whereclause) values
  ('MAXINTOBJDETAIL', 'MAXINTOBJECT', 'MAXINTOBJDETAIL', 'intobjectname = :intobjectname'),
  ('MAXINTOBJCOLS', 'MAXINTOBJDETAIL', 'MAXINTOBJCOLS', 'intobjectname = :intobjectname and objectname = :objectname');
create unique index maxintobjdetail_ndx2 on maxintobjdetail (intobjectname, objectname);
create unique index maxintobjcols_ndx2 on maxintobjcols (intobjectname, objectname, name);
insert into maxintobject (intobjectname, description, usewith, processclass, maxintobjectid) values ('MXINTOBJECT', 'Object structures', 'INTEGRATION', 'psdi.iface.app.intobject.MaxIntObjectProcess', maxintobjectseq.nextval);
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, parentobjname, relation, objectorder, maxintobjdetailid) values
  ('MXINTOBJECT', 'MAXINTOBJECT', 'MAXINTOBJECT', null, null, 1, maxintobjdetailseq.nextval),
  ('MXINTOBJECT', 'MAXINTOBJDETAIL', 'MAXINTOBJECT/MAXINTOBJDETAIL', 'MAXINTOBJECT', 'MAXINTOBJDETAIL', 2, maxintobjdetailseq.nextval),
  ('MXINTOBJECT', 'MAXINTOBJCOLS', 'MAXINTOBJECT/MAXINTOBJDETAIL/MAXINTOBJCOLS', 'MAXINTOBJDETAIL', 'MAXINTOBJCOLS', 3, maxintobjdetailseq.nextval);
-- issues and returns of a storeroom's items, taken in by MaxISUProcess (an issue made by the INVENTORY
-- service; a RETURN with ISSUEID returns that issue; only added, other issue types are skipped)
insert into maxintobject (intobjectname, description, usewith, processclass, maxintobjectid) values ('MXINVISSUE', 'Issues and returns', 'INTEGRATION', 'psdi.iface.app.isu.MaxISUProcess', maxintobjectseq.nextval);
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, objectorder, maxintobjdetailid) values ('MXINVISSUE', 'MATUSETRANS', 'MATUSETRANS', 1, maxintobjdetailseq.nextval);
-- receipts, returns and voids of PO lines and receipts of shipment lines, taken in by MaxRCVProcess (only
-- added, but an inspected one completes the receipt waiting for inspection; a RECEIPT needs EXTERNALREFID and SOURCESYSID, a shipment's SHIPMENTNUM; RECEIPTQUANTITY is in order
-- units, its sign set by the type), and receipts of rotating items by MaxRcvRotItmMProcess (a receipt of the
-- same external reference still waiting for inspection is added to)
insert into maxintobject (intobjectname, description, usewith, processclass, maxintobjectid) values
  ('MXRECEIPT', 'Receipts', 'INTEGRATION', 'psdi.iface.app.rcv.MaxRCVProcess', maxintobjectseq.nextval),
  ('MXRCVROTITM', 'Receipts of rotating items', 'INTEGRATION', 'psdi.iface.app.rcv.MaxRcvRotItmMProcess', maxintobjectseq.nextval);
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, objectorder, maxintobjdetailid) values
  ('MXRECEIPT', 'MATRECTRANS', 'MATRECTRANS', 1, maxintobjdetailseq.nextval), ('MXRCVROTITM', 'MATRECTRANS', 'MATRECTRANS', 1, maxintobjdetailseq.nextval);
-- the assets of a receipt of rotating items: those of its item in its storeroom (a message updating the receipt
-- deletes none it leaves out)
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, parentobjname, relation, objectorder, excludefromreplace, maxintobjdetailid) values
  ('MXRCVROTITM', 'ASSET', 'MATRECTRANS/ASSET', 'MATRECTRANS', 'ROTASSET', 2, 1, maxintobjdetailseq.nextval);
alter table matrectrans add column if not exists receiptquantity decimal(15,2);
alter table matrectrans add column if not exists externalrefid varchar2(10);
alter table matrectrans add column if not exists sourcesysid varchar2(10);
-- what an inspected message (INSPECTED) accepts and rejects of a receipt waiting for inspection, and the
-- quantity it may take in order units (INSPECTEDQTYDSPLY, shown by MatRecTrans.init)
alter table matrectrans add column if not exists acceptedqty decimal(15,2);
alter table matrectrans add column if not exists rejectqtydisplay decimal(15,2);
insert into maxattribute (objectname, attributename, maxtype, length, scale, persistent) values ('MATRECTRANS', 'INSPECTEDQTYDSPLY', 'DECIMAL', 15, 2, 0);
-- the quantity an inspected shipment receipt takes is the message's times its usage line's conversion
alter table invuseline add column if not exists conversion decimal(15,8) default 1;
insert into maxattribute (objectname, attributename, maxtype, length, scale, defaultvalue) values ('INVUSELINE', 'CONVERSION', 'DECIMAL', 15, 8, '1');
insert into maxrelationship (name, parent, child, whereclause) values
  ('INVUSELINE', 'MATRECTRANS', 'INVUSELINE', 'invusenum = :shipmentnum and invuselinenum = :shipmentlinenum and siteid = :fromsiteid'),
  ('ITEM', 'MATRECTRANS', 'ITEM', 'itemnum = :itemnum and itemsetid = :itemsetid'),
  ('ROTASSET', 'MATRECTRANS', 'ASSET', 'itemnum = :itemnum and siteid = :siteid and location = :tostoreloc'),
  ('ORIGINALRECEIPT', 'MATRECTRANS', 'MATRECTRANS', 'matrectransid = :receiptref'),
  ('PARENTMATRECTRANS', 'PO', 'MATRECTRANS', 'ponum = :ponum and positeid = :siteid'),
  ('SERVRECTRANS', 'PO', 'SERVRECTRANS', 'ponum = :ponum and positeid = :siteid'),
  ('PARENTMATRECTRANS', 'SHIPMENT', 'MATRECTRANS', 'shipmentnum = :shipmentnum and fromsiteid = :siteid and issuetype in (select value from synonymdomain where domainid = ''ISSUETYP'' and maxvalue = ''SHIPRECEIPT'')'),
  ('SHIPMENTLINE', 'SHIPMENT', 'SHIPMENTLINE', 'shipmentnum = :shipmentnum and fromsiteid = :siteid');
-- operating locations, taken in by MaxOperLocProcess (TYPE OPERATING unless given, only OPERATING, HOLDING,
-- SALVAGE, VENDOR or REPAIR; a SYSTEMID puts the location under PARENT in that system; a STATUS sent changes
-- the status) and written by MoutOperLocProcess (storerooms left out outside the REST API, the classification
-- path as HIERARCHYPATH); its specifications (LOCATIONSSPECCLASS) are read when it is written
insert into maxintobject (intobjectname, description, usewith, processclass, defclass, maxintobjectid) values ('MXOPERLOC', 'Operating locations', 'INTEGRATION', 'psdi.iface.app.location.MaxOperLocProcess', 'psdi.iface.app.location.MoutOperLocProcess', maxintobjectseq.nextval);
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, parentobjname, relation, objectorder, maxintobjdetailid) values
  ('MXOPERLOC', 'LOCATIONS', 'LOCATIONS', null, null, 1, maxintobjdetailseq.nextval),
  ('MXOPERLOC', 'LOCHIERARCHY', 'LOCATIONS/LOCHIERARCHY', 'LOCATIONS', 'LOCHIERARCHY', 2, maxintobjdetailseq.nextval);
insert into maxintobjcols (intobjectname, objectname, name, type, maxintobjcolsid) values ('MXOPERLOC', 'LOCATIONS', 'STATUS', 'RESTRICTED', maxintobjcolsseq.nextval);
insert into maxrelationship (name, parent, child, whereclause) values ('LOCHIERARCHY', 'LOCATIONS', 'LOCHIERARCHY', 'location = :location and siteid = :siteid');
alter table locations add column if not exists classstructureid varchar2(20);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('LOCATIONS', 'HIERARCHYPATH', 'ALN', 250, 0);
insert into maxrelationship (name, parent, child, whereclause) values ('CLASSSTRUCTURE', 'LOCATIONS', 'CLASSSTRUCTURE', 'classstructureid = :classstructureid');
create table locationspec (location varchar2(12), siteid varchar2(8), orgid varchar2(8), assetattrid varchar2(20),
  classstructureid varchar2(20), alnvalue varchar2(254), numvalue decimal(15,4), locationspecid bigint primary key);
create sequence locationspecseq;
insert into maxobject (objectname, entityname, siteorgtype, description) values ('LOCATIONSPEC', 'LOCATIONSPEC', 'SITE', 'Specifications of locations');
insert into maxrelationship (name, parent, child, whereclause) values ('LOCATIONSSPECCLASS', 'LOCATIONS', 'LOCATIONSPEC', 'location = :location and siteid = :siteid');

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
-- the texts of the messages that these classes raise
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('access', 'SaveForbidRowSecurity', 'BMXAA9659E', 'Row security does not allow this {0} record to be saved.'),
  ('BlankMsg', 'configure', 'BMXAA9660E', 'The text to speech request failed: {0}'),
  ('doclink', 'fileaffectedwithvirus', 'BMXAA9661E', 'The virus scanner found malicious code in file {0}: the file is rejected.'),
  ('doclink', 'virusscannernotconfigured', 'BMXAA9662E', 'File {0} could not be scanned: the virus scanner is not set up, cannot be reached or has no licence.'),
  ('fdmbo', 'invalidjsontype', 'BMXAA9663E', 'The JSON {0} {1} cannot be read as a single value.{2}'),
  ('fdmbo', 'multiplearray', 'BMXAA9664E', 'The JSON path {0} does not lead to a value or a list of values.'),
  ('fdmbo', 'notfound', 'BMXAA9665E', 'The JSON path {0} is not found.'),
  ('formula', 'nometerfoundforobject', 'BMXAA9666E', 'The record has no meter {0}.'),
  ('formula', 'noreadingformeter', 'BMXAA9667E', 'Meter {0} has no reading.'),
  ('iface', 'alreadyexist', 'BMXAA9668E', 'The {0} record already exists.'),
  ('iface', 'baduri', 'BMXAA9669E', '{0} is not a valid URI.'),
  ('iface', 'could_not_sucessfully_sent', 'BMXAA9670E', 'The message could not be sent to the end point.'),
  ('iface', 'dataNeededForVoidReceipt', 'BMXAA9671E', 'A void of a receipt needs the receipt reference, or the external reference and the source system.'),
  ('iface', 'doesntexist', 'BMXAA9672E', 'The {0} record does not exist.'),
  ('iface', 'emptypath', 'BMXAA9673E', 'The XPath expression selects no element.'),
  ('iface', 'invalid_hierarchypath', 'BMXAA9674E', '{0} is not the hierarchy path of a classification.'),
  ('iface', 'invalidActionInd', 'BMXAA9675E', 'Action {0} is not valid for this operation.'),
  ('iface', 'invalidesigpassformat', 'BMXAA9676E', 'The electronic signature header (esigauth) is not valid.'),
  ('iface', 'invalidoperator', 'BMXAA9677E', '{0} is not valid for attribute {1}.'),
  ('iface', 'invalidparam', 'BMXAA9678E', 'Parameter {0} does not name its object.'),
  ('iface', 'invalidreplaceaction', 'BMXAA9679E', 'The Replace action is not allowed on a child record here.'),
  ('iface', 'invonvokeaction', 'BMXAA9680E', 'The action of the invoke is neither an add nor a find.'),
  ('iface', 'isuaddallowed', 'BMXAA9681E', 'An issue message takes only the Add action.'),
  ('iface', 'jsonnotsupported', 'BMXAA9682E', 'This operation is not supported for this data format.'),
  ('iface', 'missingdatafortxn', 'BMXAA9683E', '{0} is required for this transaction.'),
  ('iface', 'missingkey', 'BMXAA9684E', 'The key {0} is missing.'),
  ('iface', 'mosusewith', 'BMXAA9685E', 'An object structure used with {0} cannot be used here.'),
  ('iface', 'multipath', 'BMXAA9686E', 'The XPath expression selects more than one element.'),
  ('iface', 'nodocinfo', 'BMXAA9687E', 'There is no document with URL name {0}.'),
  ('iface', 'nokeyforobject', 'BMXAA9688E', 'Object {0} of object structure {1} has no key.'),
  ('iface', 'nolicence', 'BMXAA9689E', 'Object structure {0} is not licensed.'),
  ('iface', 'noossecurity', 'BMXAA9690E', 'Object structure security is on, and {0} has no authorization application.'),
  ('iface', 'NotValidLocationType', 'BMXAA9691E', '{0} is not a location type that this interface takes (operating, holding, salvage, vendor or repair).'),
  ('iface', 'nullprimitive', 'BMXAA9692E', 'A value is required for a parameter of a primitive type.'),
  ('iface', 'originalReceiptNotFound', 'BMXAA9693E', 'The original receipt is not found.'),
  ('iface', 'oslcloaderr', 'BMXAA9694E', 'The cache could not be loaded.'),
  ('iface', 'rcptqtymustmatch', 'BMXAA9695E', 'The received quantity {0} is not the accepted quantity {1} plus the rejected quantity {2}.'),
  ('iface', 'skip_transaction', 'BMXAA9696E', 'The transaction is skipped.'),
  ('iface', 'ssmethodnopriv', 'BMXAA9697E', 'User {2} may not call method {0} of service {1}.'),
  ('iface', 'unsupported_primitive_array', 'BMXAA9698E', 'Arrays of type {0} are not supported.'),
  ('iface', 'unsupportedrcpttype', 'BMXAA9699E', 'The issue type is not a receipt, return or void that this interface takes.'),
  ('iface', 'unsupportedresourcetype', 'BMXAA9700E', 'Resource {0} is not of a supported type.'),
  ('iface', 'url_encoding_error', 'BMXAA9701E', 'The value could not be URL encoded.'),
  ('iface', 'wfnotactive', 'BMXAA9702E', 'Workflow process {0} has no active revision.'),
  ('iface', 'xmlstrm', 'BMXAA9703E', 'The XML response could not be written.'),
  ('iface', 'xpatherror', 'BMXAA9704E', 'The value could not be set through the XPath expression.'),
  ('inventory', 'AcceptQtyPlusRejectQtyGreaterInspQty', 'BMXAA9705E', 'On PO line {0}, the accepted plus the rejected quantity is more than the quantity inspected.'),
  ('jspmessages', 'contentLengthExceedsLimit', 'BMXAA9706E', 'The document is larger than {0} MB.'),
  ('jspmessages', 'passwdExpired', 'BMXAA9707E', 'Your password has expired.'),
  ('monitor', 'mmimonitor', 'BMXAA9708E', 'The session statistics could not be read.'),
  ('oslc', 'base64parseauthtok', 'BMXAA9709E', 'The maxauth header is not valid base64.'),
  ('oslc', 'bytestojson', 'BMXAA9710E', 'The data could not be read as JSON.'),
  ('oslc', 'create_on_updateuri', 'BMXAA9711E', 'A record is created on a collection URI, not on the URI of a record.'),
  ('oslc', 'errorcreatingdocstore', 'BMXAA9712E', 'The attachment store could not be created.'),
  ('oslc', 'errorgenschema', 'BMXAA9713E', 'The JSON schema could not be generated.'),
  ('oslc', 'esigneeded', 'BMXAA9714E', 'This change needs an electronic signature in the esigauth header.'),
  ('oslc', 'expectedarraygotobj', 'BMXAA9715E', 'A JSON array was expected.'),
  ('oslc', 'guestisnotvalid', 'BMXAA9716E', 'The guest id is not valid.'),
  ('oslc', 'guestisnotvalidAdminMail', 'BMXAA9717E', 'The guest id is not valid. Contact the administrator at {0}.'),
  ('oslc', 'invalidcsrftoken', 'BMXAA9718E', 'The CSRF token of the request is not valid.'),
  ('oslc', 'invaliddatetimeunit', 'BMXAA9719E', '{0} is not a date or time unit.'),
  ('oslc', 'invaliddomainwhere', 'BMXAA9720E', 'The domain of attribute {0} is not a synonym domain.'),
  ('oslc', 'invalidjsontype', 'BMXAA9721E', 'The value {1} of {2} is not of type {0}.'),
  ('oslc', 'invalidlinkosname', 'BMXAA9722E', 'Property {0} of {1} links to object structure {2}, which does not exist.'),
  ('oslc', 'invalidlinkresname', 'BMXAA9723E', '{0} of {1} links to {2}, which is not a resource.'),
  ('oslc', 'invalidlocalid', 'BMXAA9724E', '{0} is not a local id of this resource.'),
  ('oslc', 'invalidrouteclass', 'BMXAA9725E', 'The route handler class could not be created.'),
  ('oslc', 'invalidruleprop', 'BMXAA9726E', '{0} is not a valid rule property.'),
  ('oslc', 'invalidsetupdata', 'BMXAA9727E', 'The data has no {0} entry, or it is empty.'),
  ('oslc', 'invlaidwfinstid', 'BMXAA9728E', '{0} is not a workflow instance of this session.'),
  ('oslc', 'kpiisinvalid', 'BMXAA9729E', 'KPI {0} has no where clause.'),
  ('oslc', 'maxpagesizeexcd', 'BMXAA9730E', 'The page is larger than the maximum page size {0}.'),
  ('oslc', 'missingbooleanjsontype', 'BMXAA9731E', '{0} needs a true or false value.'),
  ('oslc', 'missingcachename', 'BMXAA9732E', 'The schema request names no object structure.'),
  ('oslc', 'missingheader', 'BMXAA9733E', 'The request header {0} is missing.'),
  ('oslc', 'missingnsprefix', 'BMXAA9734E', 'Property {0} has no prefix for its namespace {1}.'),
  ('oslc', 'missingobjectname', 'BMXAA9735E', 'The schema request names no object.'),
  ('oslc', 'missingwfinstid', 'BMXAA9736E', 'The request names no workflow instance.'),
  ('oslc', 'mmipriv', 'BMXAA9737E', 'You are not authorized for {0}.'),
  ('oslc', 'nonutf8data', 'BMXAA9738E', 'The request data is not UTF-8.'),
  ('oslc', 'notlicense', 'BMXAA9739E', 'The object structure of the resource is not licensed.'),
  ('oslc', 'opdelnotallowed', 'BMXAA9740E', 'A collection cannot be deleted: delete its records one at a time.'),
  ('oslc', 'pagegone', 'BMXAA9741E', 'Page {0} is no longer available: a stable set is read forward only.'),
  ('oslc', 'puburinotspecified', 'BMXAA9742E', 'The property {0}, the public address of the API, is not set.'),
  ('oslc', 'queryparseerror', 'BMXAA9743E', 'The query could not be parsed.'),
  ('oslc', 'requirescsrfsession', 'BMXAA9744E', 'The request needs a CSRF session.'),
  ('oslc', 'savedqueryencoding', 'BMXAA9745E', 'The saved query {0} could not be encoded in its URI.'),
  ('oslc', 'stableresourcenotfound', 'BMXAA9746E', 'The stable set {1} of {0} is not found.'),
  ('oslc', 'txconflict', 'BMXAA9747E', 'Transaction {0} was already applied to record {1} of {2}.'),
  ('oslc', 'unsupportedencoding', 'BMXAA9748E', 'The text could not be encoded in UTF-8.'),
  ('oslc', 'unsupportedtype', 'BMXAA9749E', 'The media type {0} is not supported.'),
  ('oslc', 'update_on_createuri', 'BMXAA9750E', 'A record is updated on its own URI, not on a collection URI.'),
  ('oslc', 'yamlio', 'BMXAA9751E', 'The API document could not be built.'),
  ('po', 'qtyvoidedmustequalreceipt', 'BMXAA9752E', 'The quantity voided must equal the quantity of the original receipt.'),
  ('rest', 'actionopnotallowed', 'BMXAA9753E', 'Action {4} of {0} {1} is not allowed through {2}: use {3}.'),
  ('rest', 'failedactioninvocation', 'BMXAA9754E', 'Action {2} of {0} {1} failed.'),
  ('rest', 'forbidden', 'BMXAA9755E', '{0} {1} is blocked.'),
  ('rest', 'invalidwfobjectmatch', 'BMXAA9756E', 'Workflow {0} is for object {1}, not {2}.'),
  ('rest', 'noresourceforthis', 'BMXAA9757E', 'Parameter {0} of {1} names this resource, which is not of the kind the parameter takes.'),
  ('rest', 'notacceptable', 'BMXAA9758E', 'The response format is not acceptable: the supported media types are {0}.'),
  ('rest', 'opnotallowed', 'BMXAA9759E', '{2} is not allowed on {0} {1}: use {3}.'),
  ('rest', 'servicemethoderr', 'BMXAA9760E', 'The service method failed.'),
  ('rest', 'whereblocked', 'BMXAA9761E', 'A where clause (_uw) is not allowed: mxe.rest.whereclausepolicy is neither parse nor noparse.'),
  ('script', 'endpointerror', 'BMXAA9762E', 'The data for the end point could not be encoded in UTF-8.'),
  ('script', 'posterror', 'BMXAA9763E', 'The data to post could not be encoded in UTF-8.'),
  ('signature', 'alertInvalidESig', 'BMXAA9764E', 'The electronic signature is not valid.'),
  ('signature', 'LoggedOutByAdmin', 'BMXAA9765E', 'An administrator logged you out.'),
  ('system', 'historyrecord', 'BMXAA9766E', 'No purchase order of this number and site has a status that allows this transaction.'),
  ('system', 'inknownobject', 'BMXAA9767E', 'The server date could not be read.'),
  ('system', 'invalidapikey', 'BMXAA9768E', 'The request has no API key.'),
  ('system', 'invaliddatetime', 'BMXAA9769E', 'A SYSDATE value needs an offset (+ or -).'),
  ('system', 'invalidnumberintdec', 'BMXAA9770E', '{0} is not a valid number.'),
  ('system', 'noaccess', 'BMXAA9771E', 'The class cannot be accessed.'),
  ('system', 'noclass', 'BMXAA9772E', 'The class could not be loaded.'),
  ('system', 'noinstance', 'BMXAA9773E', 'The class could not be instantiated.'),
  ('system', 'remote', 'BMXAA9774E', 'A remote call failed.'),
  ('system', 'rowupdateexinfo', 'BMXAA9775E', 'Record {0} was changed after it was read.'),
  ('system', 'unknowerror', 'BMXAA9776E', 'An unknown error occurred.'),
  ('system', 'utf8', 'BMXAA9777E', 'The text could not be encoded in UTF-8.');
