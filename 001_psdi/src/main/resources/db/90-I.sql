-- Part I: maps, crews, work zones, service addresses: their tables, the metadata that joins their
-- classes, domains and messages. Unique ids come from TABLENAMESEQ sequences.

-- ---- crews
create table amcrew (amcrew varchar2(8), orgid varchar2(8), description varchar2(100), amcrewtype varchar2(8),
  calnum varchar2(8), shiftnum varchar2(8), crewworkgroup varchar2(8), vendor varchar2(12), contractnum varchar2(8),
  status varchar2(20), amcrewid bigint primary key);
create sequence amcrewseq;
alter table workperiod add column if not exists workhours decimal(15,2) default 0;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values
  ('AMCREW', 'AMCREW', 'com.ibm.tivoli.maximo.amcrew.app.AMCrewSet', 'ORG', 'Crews');
insert into maxattribute (objectname, attributename, maxtype, length, primarykeycolseq) values
  ('AMCREW', 'AMCREW', 'UPPER', 8, 1), ('AMCREW', 'ORGID', 'UPPER', 8, 2);
insert into maxrelationship (name, parent, child, whereclause) values
  ('WORKPERIOD', 'AMCREW', 'WORKPERIOD', 'calnum = :calnum and shiftnum = :shiftnum and orgid = :orgid');

-- crew search of an assignment
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values
  ('ASSIGNCREW', null, 'com.ibm.tivoli.maximo.amcrew.app.workorder.virtual.AssignCrewSet', 0, 'SITE', 'Crew search');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values
  ('ASSIGNCREW', 'FROMDATE', 'DATETIME', 0, 0), ('ASSIGNCREW', 'TODATE', 'DATETIME', 0, 0),
  ('ASSIGNCREW', 'VENDOR', 'UPPER', 12, 0), ('ASSIGNCREW', 'ASSIGNED', 'YORN', 1, 0),
  ('ASSIGNCREW', 'CREWWORKGROUP', 'UPPER', 8, 0), ('ASSIGNCREW', 'AMCREWTYPE', 'UPPER', 8, 0),
  ('ASSIGNCREW', 'SITEID', 'UPPER', 8, 0), ('ASSIGNCREW', 'ORGID', 'UPPER', 8, 0);
insert into maxrelationship (name, parent, child, whereclause) values ('ASSIGNCREW', 'ASSIGNMENT', 'ASSIGNCREW', '');

-- ---- positions reported by devices (labor, crews)
create table lbslocation (refobject varchar2(30), keyvalue1 varchar2(30), keyvalue2 varchar2(30),
  keyvalue3 varchar2(30), latitude decimal(15,10), longitude decimal(15,10), locationaccuracy decimal(15,2),
  altitudeaccuracy decimal(15,2), altitude decimal(15,2), heading decimal(15,2), speed decimal(15,2),
  lastupdate timestamp, lbslocationid bigint primary key);
create sequence lbslocationseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values
  ('LBSLOCATION', 'LBSLOCATION', 'com.ibm.tivoli.maximo.map.LBSLocationSet', 'SYSTEM', 'Reported positions');
insert into maxrelationship (name, parent, child, whereclause) values
  ('LBSLOCATION', 'LABOR', 'LBSLOCATION', 'refobject = ''LABOR'' and keyvalue1 = :laborcode and keyvalue2 = :orgid'),
  ('LBSLOCATION', 'AMCREW', 'LBSLOCATION', 'refobject = ''AMCREW'' and keyvalue1 = :amcrew and keyvalue2 = :orgid');

-- ---- service addresses
create table serviceaddress (addresscode varchar2(12), orgid varchar2(8), siteid varchar2(8),
  description varchar2(100), streetaddress varchar2(100), city varchar2(36), stateprovince varchar2(36),
  postalcode varchar2(12), country varchar2(36), formattedaddress varchar2(500), latitudey decimal(15,10),
  longitudex decimal(15,10), serviceaddressid bigint primary key);
create sequence serviceaddressseq;
create table woserviceaddress (wonum varchar2(10), siteid varchar2(8), orgid varchar2(8), addresscode varchar2(12),
  description varchar2(100), streetaddress varchar2(100), city varchar2(36), stateprovince varchar2(36),
  postalcode varchar2(12), country varchar2(36), formattedaddress varchar2(500), latitudey decimal(15,10),
  longitudex decimal(15,10), woserviceaddressid bigint primary key);
create sequence woserviceaddressseq;
create table tkserviceaddress (ticketid varchar2(10), class varchar2(16), siteid varchar2(8), orgid varchar2(8),
  addresscode varchar2(12), description varchar2(100), streetaddress varchar2(100), city varchar2(36),
  stateprovince varchar2(36), postalcode varchar2(12), country varchar2(36), formattedaddress varchar2(500),
  latitudey decimal(15,10), longitudex decimal(15,10), tkserviceaddressid bigint primary key);
create sequence tkserviceaddressseq;
alter table asset add column if not exists saddresscode varchar2(12);
alter table locations add column if not exists saddresscode varchar2(12);
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values
  ('SERVICEADDRESS', 'SERVICEADDRESS', null, 'ORG', 'Service addresses'),
  ('WOSERVICEADDRESS', 'WOSERVICEADDRESS', 'com.ibm.tivoli.maximo.srvad.app.WOServiceAddressSet', 'SITE', 'Work order service address'),
  ('TKSERVICEADDRESS', 'TKSERVICEADDRESS', null, 'SITE', 'Ticket service address');
insert into maxrelationship (name, parent, child, whereclause) values
  ('SERVICEADDRESS', 'ASSET', 'SERVICEADDRESS', 'addresscode = :saddresscode and orgid = :orgid'),
  ('SERVICEADDRESS', 'LOCATIONS', 'SERVICEADDRESS', 'addresscode = :saddresscode and orgid = :orgid'),
  ('WOSERVICEADDRESS', 'WORKORDER', 'WOSERVICEADDRESS', 'wonum = :wonum and siteid = :siteid');
merge into maxrelationship (name, parent, child, whereclause) key (parent, name) values
  ('LOCATION', 'WORKORDER', 'LOCATIONS', 'location = :location and siteid = :siteid');
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('srvad', 'replacebyasset', 'BMXAA9001E', 'Replace the service address of the record with the service address of the asset?'),
  ('srvad', 'replacebylocation', 'BMXAA9002E', 'Replace the service address of the record with the service address of the location?'),
  ('srvad', 'deleteservaddr', 'BMXAA9003E', 'Remove the service address of the record?');
