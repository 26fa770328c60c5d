-- Part F (second developer): the OpenAPI document of the REST API (H2 in Oracle mode).

-- the route that writes it: GET /oslc/oas?os=NAME,... (module=, tags=, includeactions=1)
insert into oslcroute (route, httpmethod, implclass) values ('oas', 'GET', 'com.ibm.tivoli.maximo.oslc.provider.OASRouteHandler');

-- actions of an object structure (name, its handler class, the application and signature option
-- that allow it)
create table ososlcaction (intobjectname varchar2(20), name varchar2(30), implementation varchar2(256),
  description varchar2(100), optionname varchar2(25), app varchar2(10), ososlcactionid bigint);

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
