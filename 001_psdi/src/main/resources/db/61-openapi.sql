-- The OpenAPI document of the REST API (H2 in Oracle mode).

-- the route that writes it: GET /oslc/oas?os=NAME,... (module=, tags=, includeactions=1)
insert into oslcroute (route, httpmethod, implclass) values ('oas', 'GET', 'com.ibm.tivoli.maximo.oslc.provider.OASRouteHandler');

-- actions of an object structure (name, its handler class, the application and signature option
-- that allow it)
create table ososlcaction (intobjectname varchar2(20), name varchar2(30), implementation varchar2(256),
  description varchar2(100), optionname varchar2(25), app varchar2(10), impltype varchar2(20), scriptname varchar2(100),
  ososlcactionid bigint);

-- the HTTP status of the errors of the REST API
create table oslcerror (errorgrp varchar2(20), errorkey varchar2(50), httperrorcode integer, oslcerrorid bigint);
insert into oslcerror (errorgrp, errorkey, httperrorcode) values ('oslc', 'missingcachename', 400);
insert into oslcerror (errorgrp, errorkey, httperrorcode) values ('system', 'invaliduser', 401);
insert into oslcerror (errorgrp, errorkey, httperrorcode) values ('access', 'notauthorized', 403);
insert into oslcerror (errorgrp, errorkey, httperrorcode) values ('oslc', 'unknownobject', 404);
insert into oslcerror (errorgrp, errorkey, httperrorcode) values ('system', 'sql', 500);

-- an object structure for integration (the OpenAPI document describes those): people
insert into maxintobject (intobjectname, description, usewith, maxintobjectid) values ('MXPERSON', 'People', 'INTEGRATION', maxintobjectseq.nextval);
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, objectorder, maxintobjdetailid) values ('MXPERSON', 'PERSON', 'PERSON', 1, maxintobjdetailseq.nextval);

-- the custom type of an app of type APP or WC (a work center), listed by whoami?addapps=1
alter table maxapps add column if not exists custapptype varchar2(10);

-- what the logged in user's JSON (whoami) reads of the person: the labor and its default craft,
-- the location, the ship-to and bill-to addresses, and the user's last logout attempt
alter table person add column if not exists location varchar2(12);
alter table person add column if not exists shiptoaddress varchar2(12);
alter table person add column if not exists billtoaddress varchar2(12);
create table address (addresscode varchar2(12), orgid varchar2(8), description varchar2(100), addressid bigint primary key);
create sequence addressseq;
create table logouttracking (userid varchar2(30), attemptdate timestamp, attemptresult varchar2(20), logouttrackingid bigint primary key);
create sequence logouttrackingseq;
insert into maxobject (objectname, entityname, description) values ('ADDRESS', 'ADDRESS', 'Addresses');
insert into maxobject (objectname, entityname, description) values ('LOGOUTTRACKING', 'LOGOUTTRACKING', 'Login and logout attempts');
insert into maxrelationship (name, parent, child, whereclause) values ('LABOR', 'PERSON', 'LABOR', 'personid = :personid');
insert into maxrelationship (name, parent, child, whereclause) values ('LABORCRAFTRATEDEFAULT', 'LABOR', 'LABORCRAFTRATE', 'laborcode = :laborcode and orgid = :orgid and defaultcraft = 1');
insert into maxrelationship (name, parent, child, whereclause) values ('CRAFT', 'LABORCRAFTRATE', 'CRAFT', 'craft = :craft and orgid = :orgid');
insert into maxrelationship (name, parent, child, whereclause) values ('CRAFTSKILL', 'LABORCRAFTRATE', 'CRAFTSKILL', 'craft = :craft and skilllevel = :skilllevel and orgid = :orgid');
insert into maxrelationship (name, parent, child, whereclause) values ('LOCATION', 'PERSON', 'LOCATIONS', 'location = :location and siteid = :locationsite');
insert into maxrelationship (name, parent, child, whereclause) values ('SHIPTOADDRESS', 'PERSON', 'ADDRESS', 'addresscode = :shiptoaddress and orgid = :locationorg');
insert into maxrelationship (name, parent, child, whereclause) values ('BILLTOADDRESS', 'PERSON', 'ADDRESS', 'addresscode = :billtoaddress and orgid = :locationorg');
insert into maxrelationship (name, parent, child, whereclause) values ('LOGOUTTRACKING', 'MAXUSER', 'LOGOUTTRACKING', 'userid = :userid and attemptdate = (select max(attemptdate) from logouttracking where userid = :userid)');

-- the OSLC service providers: GET /oslc/sp (the list), /oslc/sp/PREFIX (a domain's provider)
insert into oslcroute (route, httpmethod, implclass) values ('sp', 'GET', 'com.ibm.tivoli.maximo.oslc.provider.SPRouteHandler');

-- saved queries of the apps (public ones are query capabilities of the structures of their app)
create table if not exists query (app varchar2(10), clausename varchar2(40), owner varchar2(30), description varchar2(100),
  clause varchar2(4000), ispublic smallint default 0, isdefault smallint default 0, queryid bigint);

-- notifications: subscriptions of people to events of records of object structures, the
-- notifications kept for them, and the queue of those sent by e-mail, SMS, push or an endpoint
create table osusersubscription (intobjectname varchar2(20), objectid bigint, eventname varchar2(30),
  eventforuser varchar2(30), snoozetime timestamp, usercondition varchar2(1000), messagetemplate varchar2(30),
  silent smallint default 0, endpointname varchar2(18), usernotftype varchar2(20), maxpushprojectname varchar2(50),
  osusersubscriptionid bigint primary key);
create sequence osusersubscriptionseq;
create table osusernotification (eventname varchar2(30), intobjectname varchar2(20), objectid bigint,
  eventforuser varchar2(30), endpointname varchar2(18), notificationtime timestamp, osusernotificationid bigint primary key);
create sequence osusernotificationseq;
insert into maxobject (objectname, entityname, description) values ('OSUSERSUBSCRIPTION', 'OSUSERSUBSCRIPTION', 'Subscriptions to events of records');
insert into maxobject (objectname, entityname, description) values ('OSUSERNOTIFICATION', 'OSUSERNOTIFICATION', 'Notifications of people');
create table notifqueue (queuename varchar2(100), eventforuser varchar2(30), properties varchar2(4000), data blob,
  textdata varchar2(4000), queuedate timestamp);

insert into maxmessages (msggroup, msgkey, msgid, value) values ('oslc', 'unknownobject', 'BMXAA9040E', 'There is no domain {0} of the service providers.');
-- UI label texts of an application (GET /oslc/bauitext/APP[/PROPERTY[/ID]], served without login)
insert into oslcroute (route, httpmethod, implclass) values ('bauitext', 'GET', 'com.ibm.tivoli.maximo.oslc.provider.UITextRouteHandler');
-- the errors of routes and of actions on records (?action=NAME)
insert into maxmessages (msggroup, msgkey, value) values
  ('oslc', 'invaliduricontext', 'The address names no resource of the REST API: {0}.'),
  ('oslc', 'invalidaction', 'The request names no action.'),
  ('oslc', 'actionnotfound', 'There is no action {0} for the object structure {1}.'),
  ('oslc', 'actionnotget', 'The action {0} cannot be run by GET.'),
  ('oslc', 'actionfailed', 'The action {0} failed.'),
  ('oslc', 'invalidactionclass', 'The class {0} of the action cannot be made.'),
  ('oslc', 'invalidactionbody', 'The body of an action must be a JSON object.'),
  ('oslc', 'missingactionparam', 'The action needs a value for {0}.'),
  ('oslc', 'imagenotvalid', 'The image is not valid: send an image type (image/...) or a file name with its type.'),
  ('oslc', 'imagenotsaved', 'The image could not be saved.'),
  ('oslc', 'osresourcenotfound', 'The object structure {0} has no record {1}.'),
  ('script', 'scripterror', 'The script {0} failed: {1}'),
  ('script', 'nosuchscript', 'There is no automation script {0}.'),
  ('script', 'nosuchlanguage', 'There is no script engine for the language {0}.'),
  ('oslc', 'unsupportedprop', 'The property {0} is not supported.'),
  ('formula', 'evalerror', 'The formula {0} cannot be evaluated: {1}.'),
  ('formula', 'invalidexp', 'The formula {1} cannot be read at {0}.'),
  ('formula', 'invalidattr', '{0} is not an attribute of the record (formula {1}).'),
  ('formula', 'invalidrelattr', '{0} is not an attribute of a related record (formula {1}).'),
  ('formula', 'invalidrel', '{0} is not a relationship of the record (formula {1}).'),
  ('formula', 'invalidvar', '{0} is not a variable of the formula {1}.'),
  ('formula', 'invalidcond', '{0} is not a condition of the formula {1}.'),
  ('formula', 'invalidprop', '{0} is not a property of the formula {1}.'),
  ('formula', 'invalidparams', 'The function {0} has the wrong number of arguments (formula {1}).');
