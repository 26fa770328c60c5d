-- Maps, crews, work zones, service addresses: their tables, the metadata that joins their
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

create table amcrewlab (amcrew varchar2(8), orgid varchar2(8), position varchar2(12), craft varchar2(8),
  skilllevel varchar2(15), vendor varchar2(12), contractnum varchar2(8), amcrewlabid bigint primary key);
create sequence amcrewlabseq;
create table amcrewlabor (amcrew varchar2(8), orgid varchar2(8), laborcode varchar2(8), position varchar2(12),
  craft varchar2(8), skilllevel varchar2(15), vendor varchar2(12), contractnum varchar2(8), effectivedate timestamp,
  enddate timestamp, amcrewlaborid bigint primary key);
create sequence amcrewlaborseq;
create table amcrewqual (amcrew varchar2(8), orgid varchar2(8), qualificationid varchar2(8), position varchar2(12),
  quantity integer default 1, amcrewqualid bigint primary key);
create sequence amcrewqualseq;
create table if not exists modavail (personid varchar2(30), workdate timestamp, starttime timestamp,
  endtime timestamp, workhours decimal(15,2) default 0, reasoncode varchar2(10), modavailid bigint);
alter table labtrans add column if not exists amcrew varchar2(8);
alter table labtrans add column if not exists position varchar2(12);
alter table craft add column if not exists iscrew smallint default 0;
alter table persongroup add column if not exists iscrewworkgroup smallint default 0;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values
  ('AMCREWLAB', 'AMCREWLAB', 'com.ibm.tivoli.maximo.amcrew.app.AMCrewLabPosSet', 'ORG', 'Crew labor positions'),
  ('AMCREWLABOR', 'AMCREWLABOR', 'com.ibm.tivoli.maximo.amcrew.app.AMCrewLaborSet', 'ORG', 'Crew labor'),
  ('AMCREWQUAL', 'AMCREWQUAL', 'com.ibm.tivoli.maximo.amcrew.app.AMCrewQualSet', 'ORG', 'Crew qualifications');
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values
  ('DAILYCREWREASSIGN', null, 'com.ibm.tivoli.maximo.amcrew.app.virtual.DailyCrewReassignSet', 0, 'ORG', 'Daily crew reassignment'),
  ('AMCREWLABUNRESTRICTED', null, 'com.ibm.tivoli.maximo.amcrew.app.virtual.AMCrewLabUnRestrictedSet', 0, 'ORG', 'Crew labor change');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, domainid, classname) values
  ('AMCREWLAB', 'REQUIREMENTSTATUS', 'UPPER', 20, 0, 'CREWASSIGNSTA', 'com.ibm.tivoli.maximo.amcrew.app.FldAMCrewLabPosRequirementStatus'),
  ('DAILYCREWREASSIGN', 'AMCREW', 'UPPER', 8, 0, null, null), ('DAILYCREWREASSIGN', 'ORGID', 'UPPER', 8, 0, null, null),
  ('DAILYCREWREASSIGN', 'CURRENTDATE', 'DATETIME', 0, 0, null, null), ('DAILYCREWREASSIGN', 'DIALOGID', 'ALN', 30, 0, null, null);
insert into maxattribute (objectname, attributename, maxtype, length, persistent, classname)
  select 'AMCREWLABUNRESTRICTED', a, t, l, 0, c from (values
  ('ORGID', 'UPPER', 8, null), ('LABORCODE', 'UPPER', 8, null), ('TOLABORCODE', 'UPPER', 8, null),
  ('POSITION', 'UPPER', 12, null), ('SKILLLEVEL', 'UPPER', 15, null), ('VENDOR', 'UPPER', 12, null),
  ('CONTRACTNUM', 'UPPER', 8, null), ('EFFECTIVEDATE', 'DATETIME', 0, null), ('ENDDATE', 'DATETIME', 0, null),
  ('RETURNDATE', 'DATETIME', 0, null),
  ('CRAFT', 'UPPER', 8, 'com.ibm.tivoli.maximo.amcrew.app.virtual.FldAMCrewLabUnRestrictedCraft')) v(a, t, l, c);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('CREWASSIGNSTA', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, description, synonymdomainid)
  select 'CREWASSIGNSTA', v, v, 1, v, synonymdomainseq.nextval from (values
  ('NOT ASSIGNED'), ('OK'), ('MULTIPLE'), ('REQ NOT MET'), ('NOT AVAILABLE')) x(v);
insert into maxrelationship (name, parent, child, whereclause) values
  ('AMCREWLAB', 'AMCREW', 'AMCREWLAB', 'amcrew = :amcrew and orgid = :orgid'),
  ('AMCREWLABOR', 'AMCREW', 'AMCREWLABOR', 'amcrew = :amcrew and orgid = :orgid'),
  ('AMCREWQUAL', 'AMCREW', 'AMCREWQUAL', 'amcrew = :amcrew and orgid = :orgid'),
  ('AMCREWLABUNRESTRICTED', 'AMCREW', 'AMCREWLABUNRESTRICTED', ''),
  ('LABTRANS', 'AMCREWLAB', 'LABTRANS', 'amcrew = :amcrew and orgid = :orgid'),
  ('AMCREW', 'AMCREWLABOR', 'AMCREW', 'amcrew = :amcrew and orgid = :orgid'),
  ('LABOR', 'AMCREWLABOR', 'LABOR', 'laborcode = :laborcode and orgid = :orgid'),
  ('CRAFTENABLECREW', 'AMCREWLABOR', 'CRAFT', 'craft = :craft and orgid = :orgid and iscrew = :yes'),
  ('AMCREW', 'DAILYCREWREASSIGN', 'AMCREW', 'amcrew = :amcrew and orgid = :orgid'),
  ('AMCREWLABUNRESTRICTED', 'DAILYCREWREASSIGN', 'AMCREWLABUNRESTRICTED', '');
insert into maxrelationship (name, parent, child, whereclause)
  select n, p, c, w from (values ('PERSONCAL', 'LABOR', 'PERSONCAL', 'personid = :personid and orgid = :orgid')) v(n, p, c, w)
  where not exists (select 1 from maxrelationship r where r.parent = v.p and r.name = v.n);
-- objects and relationships of other files that crews read, where those files have not made them
insert into maxobject (objectname, entityname, siteorgtype, description)
  select o, o, t, d from (values ('MODAVAIL', 'SYSTEM', 'Changes to availability'),
  ('WORKPERIOD', 'ORG', 'Work periods of calendar shifts'), ('LABOR', 'ORG', 'Labor')) v(o, t, d)
  where not exists (select 1 from maxobject m where m.objectname = v.o);
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('amcrew', 'deletelaborpos_laborassigned', 'BMXAA9010E', 'The position cannot be deleted: labor is assigned to it.'),
  ('amcrew', 'deletelaborpos_workorder', 'BMXAA9011E', 'The position cannot be deleted: labor transactions were reported for it.'),
  ('amcrew', 'deletecraft', 'BMXAA9012E', 'Qualifications are required of this position. Delete them with it?'),
  ('amcrew', 'craftisnotcrewenabled', 'BMXAA9013E', 'Craft {0} is not enabled for crews.'),
  ('amcrew', 'defaultcraftisnotcrewenabled', 'BMXAA9014E', 'Labor {0} has no crew-enabled craft rate for craft {1}.'),
  ('labor', 'invalidlaborcraftrate', 'BMXAA9015E', 'Labor {0} has no craft rate for craft {1}.');

-- crew field classes: on the crew, its labor, and the assignments of work orders (objects of 51-work.sql,
-- where it names no field class)
insert into maxattribute (objectname, attributename, maxtype, length, domainid, classname) values
  ('AMCREW', 'STATUS', 'UPPER', 20, 'CREWSTATUS', null),
  ('AMCREWLABOR', 'CRAFT', 'UPPER', 8, null, 'com.ibm.tivoli.maximo.amcrew.app.FldAMCrewLaborCraft');
insert into maxattribute (objectname, attributename, maxtype, length, classname)
  select o, a, 'UPPER', 8, c from (values
  ('ASSIGNMENT', 'AMCREW', 'com.ibm.tivoli.maximo.amcrew.app.workorder.FldAssignAMCrew'),
  ('JOBPLAN', 'CREWWORKGROUP', 'com.ibm.tivoli.maximo.amcrew.app.common.FldCrewWorkGroup'),
  ('JOBLABOR', 'CREWWORKGROUP', 'com.ibm.tivoli.maximo.amcrew.app.common.FldCrewWorkGroup')) v(o, a, c)
  where not exists (select 1 from maxattribute m where m.objectname = v.o and m.attributename = v.a);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('CREWSTATUS', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, description, synonymdomainid)
  select 'CREWSTATUS', v, v, 1, v, synonymdomainseq.nextval from (values ('ACTIVE'), ('INACTIVE'), ('PENDING')) x(v);
-- a new crew is ACTIVE (the crew lists and the crew assignment take the ACTIVE ones)
update maxattribute set defaultvalue = '!ACTIVE!' where objectname = 'AMCREW' and attributename = 'STATUS';
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('amcrew', 'invalidcrew', 'BMXAA9016E', 'Crew {1} is not an active crew of the organization.'),
  ('amcrew', 'invalidworkgroup', 'BMXAA9017E', 'Crew type {0} has no active crew in work group {1}.'),
  ('amcrew', 'invalidcrewforworkgroup', 'BMXAA9018E', 'Crew {1} is not in work group {0}.'),
  ('amcrew', 'workZoneNoMatch', 'BMXAA9019E', 'The crew works in none of the work zones of the asset or location.'),
  ('workman', 'crewwith_noshift', 'BMXAA9022E', 'The crew has no shift.');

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
  ('SERVICEADDRESS', 'SERVICEADDRESS', 'com.ibm.tivoli.maximo.srvad.app.ServiceAddressSet', 'ORG', 'Service addresses'),
  ('WOSERVICEADDRESS', 'WOSERVICEADDRESS', 'com.ibm.tivoli.maximo.srvad.app.WOServiceAddressSet', 'SITE', 'Work order service address'),
  ('TKSERVICEADDRESS', 'TKSERVICEADDRESS', null, 'SITE', 'Ticket service address');
insert into maxrelationship (name, parent, child, whereclause) values
  ('SERVICEADDRESS', 'ASSET', 'SERVICEADDRESS', 'addresscode = :saddresscode and orgid = :orgid'),
  ('SERVICEADDRESS', 'LOCATIONS', 'SERVICEADDRESS', 'addresscode = :saddresscode and orgid = :orgid'),
  ('WOSERVICEADDRESS', 'WORKORDER', 'WOSERVICEADDRESS', 'wonum = :wonum and siteid = :siteid'),
  ('TKSERVICEADDRESS', 'TICKET', 'TKSERVICEADDRESS', 'ticketid = :ticketid and class = :class');
insert into maxrelationship (name, parent, child, whereclause)
  select n, p, c, w from (values ('LOCATION', 'WORKORDER', 'LOCATIONS', 'location = :location and siteid = :siteid')) v(n, p, c, w)
  where not exists (select 1 from maxrelationship r where r.parent = v.p and r.name = v.n);
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('srvad', 'replacebyasset', 'BMXAA9001E', 'Replace the service address of the record with the service address of the asset?'),
  ('srvad', 'replacebylocation', 'BMXAA9002E', 'Replace the service address of the record with the service address of the location?'),
  ('srvad', 'deleteservaddr', 'BMXAA9003E', 'Remove the service address of the record?');

-- ---- work zones
create table workzone (workzone varchar2(12), type varchar2(20), orgid varchar2(8), description varchar2(100),
  workzoneid bigint primary key);
create sequence workzoneseq;
create table laborworkzone (laborcode varchar2(8), workzone varchar2(12), type varchar2(20), orgid varchar2(8),
  defaultzone smallint default 0, laborworkzoneid bigint primary key);
create sequence laborworkzoneseq;
create table amcrewworkzone (amcrew varchar2(8), workzone varchar2(12), type varchar2(20), orgid varchar2(8),
  defaultzone smallint default 0, amcrewworkzoneid bigint primary key);
create sequence amcrewworkzoneseq;
-- the labor and crew lists of a work order's assignments keep to the default zones of its asset's or location's zones
alter table workorder add column if not exists filterbyworkzone smallint default 1;
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue) values ('WORKORDER', 'FILTERBYWORKZONE', 'YORN', 1, '1');
create table locationworkzone (location varchar2(12), siteid varchar2(8), workzone varchar2(12), type varchar2(20),
  orgid varchar2(8), locationworkzoneid bigint primary key);
create sequence locationworkzoneseq;
create table assetworkzone (assetnum varchar2(12), siteid varchar2(8), workzone varchar2(12), type varchar2(20),
  orgid varchar2(8), assetworkzoneid bigint primary key);
create sequence assetworkzoneseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values
  ('WORKZONE', 'WORKZONE', 'com.ibm.tivoli.maximo.workzone.WorkZoneSet', 'ORG', 'Work zones'),
  ('LABORWORKZONE', 'LABORWORKZONE', null, 'ORG', 'Work zones of labor'),
  ('AMCREWWORKZONE', 'AMCREWWORKZONE', null, 'ORG', 'Work zones of crews'),
  ('LOCATIONWORKZONE', 'LOCATIONWORKZONE', null, 'SITE', 'Work zones of locations'),
  ('ASSETWORKZONE', 'ASSETWORKZONE', null, 'SITE', 'Work zones of assets');
insert into maxattribute (objectname, attributename, maxtype, length, primarykeycolseq) values
  ('WORKZONE', 'WORKZONE', 'UPPER', 12, 1), ('WORKZONE', 'TYPE', 'UPPER', 20, 2), ('WORKZONE', 'ORGID', 'UPPER', 8, 3);
insert into maxrelationship (name, parent, child, whereclause)
  select r, 'WORKZONE', r, 'workzone = :workzone and type = :type and orgid = :orgid' from (values
  ('LABORWORKZONE'), ('AMCREWWORKZONE'), ('LOCATIONWORKZONE'), ('ASSETWORKZONE')) v(r);
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('workzone', 'ReferenceByLaborCrew', 'BMXAA9020E', 'The work zone cannot be deleted: labor or crews are in it.'),
  ('workzone', 'ReferenceByAssetLocation', 'BMXAA9021E', 'The work zone cannot be deleted: assets or locations are in it.');
insert into maxservice (servicename, classname, active) values ('SRVAD', 'com.ibm.tivoli.maximo.srvad.app.ServiceAddressService', 1);
update maxobject set servicename = 'SRVAD' where objectname in ('SERVICEADDRESS', 'WOSERVICEADDRESS', 'TKSERVICEADDRESS');
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('srvad', 'orgidchangenotice', 'BMXAA9004W', 'The organization changed: select a site of the new organization.');

-- ---- map manager: maps, their sites, preload areas, map tips, symbology, linear layers
create table mapmanager (mapname varchar2(30), description varchar2(100), active smallint default 0,
  ismobile smallint default 0, carbonmap smallint default 0, mapprovider varchar2(20), openmapprovider varchar2(20),
  openmapurl varchar2(512), useproxy smallint default 0, lengthunit varchar2(20), mapsymbologyconfig clob,
  mapsymbologyconfiginfo clob, mapconfiguration blob, spatialgeocode varchar2(512), spatialroute varchar2(512),
  spatialdistancematrix varchar2(512), spatialusername varchar2(50), spatialpassword varchar2(50),
  plussgeomservurl varchar2(512), plussprintservice varchar2(512), plussprintservicetaskname varchar2(100),
  gmapsdistancematrix varchar2(512), gmapslicense varchar2(100), gmapsclientsecret varchar2(100),
  gmapauthmethod varchar2(20), gmapsapikey varchar2(100), gmapshttps smallint default 1, bmapsroute varchar2(512),
  bmapsdistancematrix varchar2(512), bmapsgeocode varchar2(512), bmapslicense varchar2(100),
  bmapshttps smallint default 1, mapmanagerid bigint primary key);
create sequence mapmanagerseq;
create table mapsites (mapname varchar2(30), siteid varchar2(8), orgid varchar2(8), zoomlevel decimal(10,2),
  initialx decimal(20,10), initialy decimal(20,10), mapsitesid bigint primary key);
create sequence mapsitesseq;
create table mafmappreloadcfg (mapname varchar2(30), siteid varchar2(8), areaname varchar2(100), xmin decimal(20,10),
  ymin decimal(20,10), xmax decimal(20,10), ymax decimal(20,10), initialzoom integer, finalzoom integer,
  spatialreference varchar2(20), mafmappreloadcfgid bigint primary key);
create sequence mafmappreloadcfgseq;
create table maptip (mapname varchar2(30), objectname varchar2(30), maptiptemplate clob, maptipsummarytemplate clob,
  mouseovertemplate clob, sigoption varchar2(30), maptipid bigint primary key);
create sequence maptipseq;
create table maptipmenu (mapname varchar2(30), objectname varchar2(30), menuitemname varchar2(100),
  dialogid varchar2(50), relationship varchar2(30), sigoption varchar2(30), maptipmenuid bigint primary key);
create sequence maptipmenuseq;
create table maptipdefaults (objectname varchar2(30), maptiptemplate clob, maptipsummarytemplate clob,
  mouseovertemplate clob, sigoption varchar2(30), maptipdefaultsid bigint primary key);
create sequence maptipdefaultsseq;
create table mapsymbologydefault (configtemplate clob, configtemplateinfo clob, mapsymbologydefaultid bigint primary key);
create sequence mapsymbologydefaultseq;
create table linearapplayer (mapname varchar2(30), app varchar2(30), description varchar2(100),
  linearapplayerid bigint primary key);
create sequence linearapplayerseq;
create table linearlayer (mapname varchar2(30), app varchar2(30), layername varchar2(100), objectname varchar2(30),
  idlabel varchar2(500), infoattributestemplate varchar2(2000), startmeasureattribute varchar2(50),
  endmeasureattribute varchar2(50), relationship varchar2(30), attributeidname varchar2(50),
  linearlayerid bigint primary key);
create sequence linearlayerseq;
create table linearattributedefault (app varchar2(30), layername varchar2(100), objectname varchar2(30),
  idlabel varchar2(500), infoattributestemplate varchar2(2000), startmeasureattribute varchar2(50),
  endmeasureattribute varchar2(50), relationship varchar2(30), attributeidname varchar2(50),
  linearattributedefaultid bigint primary key);
create sequence linearattributedefaultseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values
  ('MAPMANAGER', 'MAPMANAGER', 'com.ibm.tivoli.maximo.map.mapman.app.MapManagerSet', 'SYSTEM', 'Maps'),
  ('MAPSITES', 'MAPSITES', null, 'SYSTEM', 'Sites of a map'),
  ('MAFMAPPRELOADCFG', 'MAFMAPPRELOADCFG', 'com.ibm.tivoli.maximo.map.mapman.app.MAFMapPreloadCFGSet', 'SYSTEM', 'Preloaded map areas'),
  ('MAPTIP', 'MAPTIP', 'com.ibm.tivoli.maximo.map.mapman.app.maptips.MapTipSet', 'SYSTEM', 'Map tips'),
  ('MAPTIPMENU', 'MAPTIPMENU', null, 'SYSTEM', 'Map tip menu items'),
  ('MAPTIPDEFAULTS', 'MAPTIPDEFAULTS', null, 'SYSTEM', 'Default map tips'),
  ('MAPSYMBOLOGYDEFAULT', 'MAPSYMBOLOGYDEFAULT', null, 'SYSTEM', 'Default map symbology'),
  ('LINEARAPPLAYER', 'LINEARAPPLAYER', null, 'SYSTEM', 'Linear layers of an application'),
  ('LINEARLAYER', 'LINEARLAYER', null, 'SYSTEM', 'Linear layers'),
  ('LINEARATTRIBUTEDEFAULT', 'LINEARATTRIBUTEDEFAULT', null, 'SYSTEM', 'Default linear layers');
insert into maxattribute (objectname, attributename, maxtype, length, required, primarykeycolseq, domainid, classname, defaultvalue) values
  ('MAPMANAGER', 'MAPNAME', 'UPPER', 30, 1, 1, null, null, null),
  ('MAPMANAGER', 'MAPPROVIDER', 'UPPER', 20, 1, null, null, 'com.ibm.tivoli.maximo.map.mapman.app.FldMapProvider', null),
  ('MAPMANAGER', 'OPENMAPPROVIDER', 'UPPER', 20, 0, null, 'OMAPENGINE', null, null),
  ('MAPMANAGER', 'GMAPAUTHMETHOD', 'UPPER', 20, 0, null, 'GMAPAUTHMETHOD', null, null),
  ('MAPMANAGER', 'ACTIVE', 'YORN', 1, 1, null, null, null, '0'),
  ('MAPMANAGER', 'ISMOBILE', 'YORN', 1, 1, null, null, 'com.ibm.tivoli.maximo.map.mapman.app.FldIsMobile', '0'),
  ('MAPMANAGER', 'CARBONMAP', 'YORN', 1, 1, null, null, 'com.ibm.tivoli.maximo.map.mapman.app.FldCarbonMap', '0'),
  ('MAPSITES', 'MAPNAME', 'UPPER', 30, 0, 1, null, null, null), ('MAPSITES', 'SITEID', 'UPPER', 8, 1, 2, null, 'psdi.app.site.FldSiteID', null);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('MAPENGINE', 'SYNONYM', 'UPPER', 20),
  ('OMAPENGINE', 'SYNONYM', 'UPPER', 20), ('GMAPAUTHMETHOD', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, description, synonymdomainid)
  select d, v, v, 1, v, synonymdomainseq.nextval from (values ('MAPENGINE', 'GMAPS'), ('MAPENGINE', 'BINGMAPS'),
  ('MAPENGINE', 'SPATIAL'), ('MAPENGINE', 'OPENMAPS'), ('OMAPENGINE', 'ARCGISOMAPS'), ('OMAPENGINE', 'OPENSTREETOMAPS'),
  ('GMAPAUTHMETHOD', 'LICENSE'), ('GMAPAUTHMETHOD', 'APIKEY')) x(d, v);
insert into maxrelationship (name, parent, child, whereclause) values
  ('MAPSITES', 'MAPMANAGER', 'MAPSITES', 'mapname = :mapname'),
  ('MAPTIP', 'MAPMANAGER', 'MAPTIP', 'mapname = :mapname'),
  ('MAPTIPDEFAULTS', 'MAPMANAGER', 'MAPTIPDEFAULTS', '1=1'),
  ('LINEARAPPLAYER', 'MAPMANAGER', 'LINEARAPPLAYER', 'mapname = :mapname'),
  ('LINEARLAYER', 'MAPMANAGER', 'LINEARLAYER', 'mapname = :mapname'),
  ('LINEARLAYER', 'LINEARAPPLAYER', 'LINEARLAYER', 'mapname = :mapname and app = :app'),
  ('MAPTIPMENU', 'MAPTIP', 'MAPTIPMENU', 'mapname = :mapname and objectname = :objectname'),
  ('MAFMAPPRELOADCFG', 'MAPSITES', 'MAFMAPPRELOADCFG', 'mapname = :mapname and siteid = :siteid');
insert into condition (conditionnum, description, type, classname) values
  ('OPENMAP', 'The map is an open map', 'CLASS', 'com.ibm.tivoli.maximo.map.mapman.app.OpenMapCondition'),
  ('OPENSTREETMAP', 'The open map is OpenStreetMap', 'CLASS', 'com.ibm.tivoli.maximo.map.mapman.app.OpenStreetMapCondition'),
  ('ARCGISFREEMAP', 'The open map is ArcGIS', 'CLASS', 'com.ibm.tivoli.maximo.map.mapman.app.ArcGISFreeMapCondition'),
  ('CARBONMAP', 'The map is a carbon map', 'CLASS', 'com.ibm.tivoli.maximo.map.mapman.app.CarbonMapCondition'),
  ('MAPSYMBOLOGY', 'The map takes symbology', 'CLASS', 'com.ibm.tivoli.maximo.map.mapman.app.IsEnabledMapSymbology'),
  ('MAPTIPS', 'The map takes map tips', 'CLASS', 'com.ibm.tivoli.maximo.map.mapman.app.IsEnabledMapTips');
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('mapman', 'duplicateactivesite', 'BMXAA9030E', 'Sites {0} already have an active map.'),
  ('mapman', 'duplicatemobileactivesite', 'BMXAA9031E', 'Sites {0} already have an active mobile map.'),
  ('mapmanager', 'couldNotAccessMapConfUrl', 'BMXAA9032E', 'The map service at {0} could not be read: {1}');

-- ---- crew type and crew work group of planned labor (WPLABOR), crew types (AMCREWT)
alter table wplabor add column if not exists crewworkgroup varchar2(8);
alter table wplabor add column if not exists displayrate decimal(10,2) default 0;
alter table wplabor add column if not exists ratehaschanged smallint default 0;
alter table assignment add column if not exists crewworkgroup varchar2(8);
alter table amcrewt add column if not exists status varchar2(20);
alter table amcrewt add column if not exists standardrate decimal(10,2);
alter table amcrewt add column if not exists ostandardrate decimal(10,2);
create sequence if not exists amcrewtseq;
-- a crew type is one per organization; its status is of the CREWTSTATUS domain (FldWPLaborAMCrewType reads it so)
insert into maxattribute (objectname, attributename, maxtype, length, required, primarykeycolseq, domainid) values
  ('AMCREWT', 'AMCREWTYPE', 'UPPER', 8, 1, 1, null), ('AMCREWT', 'ORGID', 'UPPER', 8, 1, 2, null),
  ('AMCREWT', 'STATUS', 'UPPER', 20, 0, null, 'CREWTSTATUS');
insert into maxattribute (objectname, attributename, maxtype, length, classname)
  select o, a, 'UPPER', 8, c from (values
  ('WPLABOR', 'AMCREWTYPE', 'com.ibm.tivoli.maximo.amcrew.app.workorder.FldWPLaborAMCrewType'),
  ('WPLABOR', 'CREWWORKGROUP', 'com.ibm.tivoli.maximo.amcrew.app.common.FldLaborCrewWorkGroup')) v(o, a, c)
  where not exists (select 1 from maxattribute m where m.objectname = v.o and m.attributename = v.a);
-- the crew type's rate shown on the line is its rate, and so its line cost
insert into maxattribute (objectname, attributename, maxtype, length, scale, classname) values
  ('WPLABOR', 'DISPLAYRATE', 'DECIMAL', 10, 2, 'psdi.app.workorder.FldWpLaborDisplayRate');
insert into maxrelationship (name, parent, child, whereclause)
  select n, p, c, w from (values ('AMCREWT', 'WPLABOR', 'AMCREWT', 'amcrewtype = :amcrewtype and orgid = :orgid')) v(n, p, c, w)
  where not exists (select 1 from maxrelationship r where r.parent = v.p and r.name = v.n);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('CREWTSTATUS', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, description, synonymdomainid)
  select 'CREWTSTATUS', v, v, 1, v, synonymdomainseq.nextval from (values ('ACTIVE'), ('INACTIVE'), ('PENDING')) x(v);
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('jobplan', 'invalidcrewtypeforworkgroup', 'BMXAA9023E', 'Work group {0} has no active crew of crew type {1}.');

-- ---- organization of a service address
insert into maxattribute (objectname, attributename, maxtype, length, classname) values
  ('SERVICEADDRESS', 'ORGID', 'UPPER', 8, 'com.ibm.tivoli.maximo.srvad.app.FldServiceAddressOrgID');

-- ---- work center templates: the options of a work center's applications that a template grants
create table workcentertemplate (workcenter varchar2(10), template varchar2(30), description varchar2(100),
  userdefined smallint default 0, isdefault smallint default 0, workcentertemplateid bigint primary key);
create sequence workcentertemplateseq;
create table wctemplateauth (workcenter varchar2(10), template varchar2(30), app varchar2(10),
  optionname varchar2(25), wctemplateauthid bigint primary key);
create sequence wctemplateauthseq;
create table wcrelatedtemplate (workcenter varchar2(10), template varchar2(30), relworkcenter varchar2(10),
  reltemplate varchar2(30), wcrelatedtemplateid bigint primary key);
create sequence wcrelatedtemplateseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values
  ('WORKCENTERTEMPLATE', 'WORKCENTERTEMPLATE', 'com.ibm.tivoli.maximo.workcenter.app.WorkCenterTemplateSet', 'SYSTEM', 'Work center templates'),
  ('WCTEMPLATEAUTH', 'WCTEMPLATEAUTH', null, 'SYSTEM', 'Options granted by a work center template'),
  ('WCRELATEDTEMPLATE', 'WCRELATEDTEMPLATE', null, 'SYSTEM', 'Templates applied with a work center template');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values
  ('WORKCENTERTEMPLATE', 'NEWTEMPLATE', 'ALN', 30, 0), ('WORKCENTERTEMPLATE', 'NEWDESCRIPTION', 'ALN', 100, 0);
insert into maxrelationship (name, parent, child, whereclause) values
  ('WORKCENTERTEMPLATE', 'MAXAPPS', 'WORKCENTERTEMPLATE', 'workcenter = :app'),
  ('WCTEMPLATEAUTH', 'WORKCENTERTEMPLATE', 'WCTEMPLATEAUTH', 'workcenter = :workcenter and template = :template'),
  ('WCRELATEDTEMPLATE', 'WORKCENTERTEMPLATE', 'WCRELATEDTEMPLATE', 'workcenter = :workcenter and template = :template');
insert into maxobject (objectname, entityname, classname, siteorgtype, description)
  select 'MAXGROUP', 'MAXGROUP', 'psdi.app.signature.MaxGroupSet', 'SYSTEM', 'Security groups' from dual
  where not exists (select 1 from maxobject where objectname = 'MAXGROUP');
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('signature', 'cannotdeletetemplate', 'BMXAA9024E', 'Only a template that users defined, and not the default, can be deleted.'),
  ('signature', 'onedefaultrequired', 'BMXAA9025E', 'One template of the work center must be the default.');
-- applying a template to a security group: the group's applications, their main and other options
-- and the object structures they use; an option's AUTHORIZED flag is the group's APPLICATIONAUTH row
update maxobject set classname = 'psdi.app.signature.SigOptionSet' where objectname = 'SIGOPTION' and classname is null;
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('SIGOPTION', 'AUTHORIZED', 'YORN', 1, 0);
insert into maxrelationship (name, parent, child, whereclause) values
  ('MAXAPPS', 'MAXGROUP', 'MAXAPPS', '1=1'),
  ('SIGOMAIN', 'MAXAPPS', 'SIGOPTION', 'app = :app and optionname in (''READ'', ''INSERT'', ''SAVE'', ''DELETE'')'),
  ('SIGOOTHER', 'MAXAPPS', 'SIGOPTION', 'app = :app and optionname not in (''READ'', ''INSERT'', ''SAVE'', ''DELETE'')'),
  ('OSUSED', 'MAXAPPS', 'MAXINTOBJECT', 'app = :app'),
  ('SIGOMAIN', 'MAXINTOBJECT', 'SIGOPTION', 'app = :intobjectname and optionname in (''READ'', ''INSERT'', ''SAVE'', ''DELETE'')'),
  ('SIGOOTHER', 'MAXINTOBJECT', 'SIGOPTION', 'app = :intobjectname and optionname not in (''READ'', ''INSERT'', ''SAVE'', ''DELETE'')');
insert into maxobject (objectname, entityname, siteorgtype, description)
  select 'MAXINTOBJECT', 'MAXINTOBJECT', 'SYSTEM', 'Object structures' from dual
  where not exists (select 1 from maxobject where objectname = 'MAXINTOBJECT');

-- ---- the map control: its sites and map tip menus, and the work waiting for assignment it shows
update maxobject set classname = 'com.ibm.tivoli.maximo.map.mapman.app.MapSitesSet' where objectname = 'MAPSITES';
update maxobject set classname = 'com.ibm.tivoli.maximo.map.mapman.app.maptips.MapTipMenuSet' where objectname = 'MAPTIPMENU';
create view unassignedworkview as select w.workorderid, w.wonum, w.siteid, w.orgid, w.description, w.status,
  sa.latitudey, sa.longitudex, sa.formattedaddress from workorder w
  left join woserviceaddress sa on sa.wonum = w.wonum and sa.siteid = w.siteid
  where exists (select 1 from assignment a where a.wonum = w.wonum and a.siteid = w.siteid
  and a.status in (select value from synonymdomain where maxvalue = 'WAITASGN' and domainid = 'ASSTAT'));
insert into maxview (viewname) values ('UNASSIGNEDWORKVIEW');
insert into maxobject (objectname, entityname, classname, extendsobject, siteorgtype, isview, description) values
  ('UNASSIGNEDWORKVIEW', 'UNASSIGNEDWORKVIEW', 'com.ibm.tivoli.maximo.map.UnassignedWorkViewSet', 'WORKORDER', 'SITE', 1,
  'Work waiting for assignment');
insert into maxrelationship (name, parent, child, whereclause) values
  ('WORKORDER', 'UNASSIGNEDWORKVIEW', 'WORKORDER', 'wonum = :wonum and siteid = :siteid'),
  ('WOSERVICEADDRESS', 'UNASSIGNEDWORKVIEW', 'WOSERVICEADDRESS', 'wonum = :wonum and siteid = :siteid');
insert into maxservice (servicename, classname, active) values ('SLROUTE', 'com.ibm.tivoli.maximo.slroute.SLRouteService', 1);
-- offline areas of a map's sites: the extent and zoom levels a preload area gives mobile maps
create table oslcofflinearea (mapname varchar2(30), siteid varchar2(8), areaname varchar2(100), mblextent varchar2(2000),
  mblinitzoom integer, mblfinalzoom integer, offlineareauid bigint primary key);
create sequence oslcofflineareaseq;
insert into maxtable (tablename, uniquecolumnname) values ('OSLCOFFLINEAREA', 'OFFLINEAREAUID');
insert into maxobject (objectname, entityname, siteorgtype, description) values
  ('OSLCOFFLINEAREA', 'OSLCOFFLINEAREA', 'SYSTEM', 'Offline areas of map sites');
insert into maxrelationship (name, parent, child, whereclause) values
  ('OSLCOFFLINEAREA', 'MAPSITES', 'OSLCOFFLINEAREA', 'mapname = :mapname and siteid = :siteid'),
  ('OSLCOFFLINEAREA', 'MAFMAPPRELOADCFG', 'OSLCOFFLINEAREA', 'mapname = :mapname and siteid = :siteid and areaname = :areaname');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('MAPTIPMENUS', 'SYNONYM', 'ALN', 100);
insert into synonymdomain (domainid, maxvalue, value, defaults, description, synonymdomainid)
  select 'MAPTIPMENUS', v, v, 1, v, synonymdomainseq.nextval from (values ('Drill Down'), ('View Work Details'),
  ('Asset Details'), ('Federated Details'), ('CI Properties'), ('Address Related Records'), ('Assign Work Order')) x(v);
-- the symbology a new map starts with: no layers of its own
insert into mapsymbologydefault (configtemplate, configtemplateinfo, mapsymbologydefaultid)
  values ('{"layers": []}', '{}', mapsymbologydefaultseq.nextval);
-- labor and crews at their last reported positions, with the crew of the labor and the shift
create view lbslaborview as select l.laborid, l.laborcode, l.orgid, l.personid, cl.amcrew, cl.effectivedate, cl.enddate,
  pc.shiftnum, p.latitude, p.longitude, p.locationaccuracy, p.altitude, p.altitudeaccuracy, p.heading, p.speed, p.lastupdate
  from labor l join lbslocation p on p.refobject = 'LABOR' and p.keyvalue1 = l.laborcode and p.keyvalue2 = l.orgid
  and p.lastupdate = (select max(q.lastupdate) from lbslocation q where q.refobject = 'LABOR' and q.keyvalue1 = l.laborcode
  and q.keyvalue2 = l.orgid)
  left join amcrewlabor cl on cl.laborcode = l.laborcode and cl.orgid = l.orgid
  left join personcal pc on pc.personid = l.personid and pc.orgid = l.orgid and pc.isprimary = 1;
create view lbscrewview as select c.amcrewid, c.amcrew, c.orgid, c.description, c.shiftnum, p.latitude, p.longitude,
  p.locationaccuracy, p.altitude, p.altitudeaccuracy, p.heading, p.speed, p.lastupdate
  from amcrew c join lbslocation p on p.refobject = 'AMCREW' and p.keyvalue1 = c.amcrew and p.keyvalue2 = c.orgid
  and p.lastupdate = (select max(q.lastupdate) from lbslocation q where q.refobject = 'AMCREW' and q.keyvalue1 = c.amcrew
  and q.keyvalue2 = c.orgid);
insert into maxview (viewname) values ('LBSLABORVIEW'), ('LBSCREWVIEW');
insert into maxobject (objectname, entityname, classname, extendsobject, siteorgtype, isview, description) values
  ('LBSLABORVIEW', 'LBSLABORVIEW', 'com.ibm.tivoli.maximo.map.LBSResourceViewSet', 'LABOR', 'ORG', 1, 'Labor at its last position'),
  ('LBSCREWVIEW', 'LBSCREWVIEW', 'com.ibm.tivoli.maximo.map.LBSResourceViewSet', 'AMCREW', 'ORG', 1, 'Crews at their last position');
insert into maxrelationship (name, parent, child, whereclause) values
  ('LABOR', 'LBSLABORVIEW', 'LABOR', 'laborcode = :laborcode and orgid = :orgid'),
  ('AMCREW', 'LBSCREWVIEW', 'AMCREW', 'amcrew = :amcrew and orgid = :orgid');
-- the crew of an assignment
insert into maxrelationship (name, parent, child, whereclause)
  select n, p, c, w from (values ('AMCREW', 'ASSIGNMENT', 'AMCREW', 'amcrew = :amcrew and orgid = :orgid')) v(n, p, c, w)
  where not exists (select 1 from maxrelationship r where r.parent = v.p and r.name = v.n);
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('jobplan', 'invalidcrewidforworkgroup', 'BMXAA9026E', 'Work group {0} has no crew {1}.'),
  ('workorder', 'invalidcrew', 'BMXAA9027E', 'Crew {0} is not an active crew of the organization.'),
  ('workorder', 'crewtypeMismatch', 'BMXAA9028E', 'Crew {0} is of crew type {1}, not {2}. Take the crew anyway?');

-- ---- messages of the map control, its map services and crew assignments
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('mapserver', 'srvaddlocationset', 'BMXAA1801I', 'The address of the record was set to {0}.'),
  ('mapserver', 'srvaddcoordsset', 'BMXAA1802I', 'The coordinates of the record were set to {0}, {1}.'),
  ('mapserver', 'revgeocode_noresults', 'BMXAA1803W', 'No address was found at {0}, {1}.'),
  ('plussmap', 'couldNotAccessMapConfUrl', 'BMXAA1804E', 'The map service at {0} could not be read: {1}'),
  ('mapcontrol', 'noaccesstodialog', 'BMXAA1805E', 'You are not authorized to open this dialog in this application.'),
  ('mapcontrol', 'dialognotfound', 'BMXAA1806E', 'The application has no dialog of that name.'),
  ('mapcontrol', 'norecord', 'BMXAA1807E', 'The map names no record that can be opened.'),
  ('mapcontrol', 'norelationship', 'BMXAA1808E', 'The related record of the map has no object or id.'),
  ('mapcontrol', 'nogisableobject', 'BMXAA1809E', 'A {0} record cannot be placed on the map.'),
  ('mapcontrol', 'nospatialmapconf', 'BMXAA1810E', 'The spatial map configuration is not available.'),
  ('mapcontrol', 'toomanyresults', 'BMXAA1811E', 'The query selects too many records to show on the map.'),
  ('mapcontrol', 'linearRelationWhereNotExist', 'BMXAA1812E', 'Relationship {0} selects no record.'),
  ('mapcontrol', 'nullusersite', 'BMXAA1813E', 'You have no default insert site, so no map can be chosen.'),
  ('mapcontrol', 'nomapmanagerforsite', 'BMXAA1814E', 'No active map is set up for your default insert site.'),
  ('mapcontrol', 'errorCreatingLinearLayer', 'BMXAA1815E', 'The linear layer could not be made: {0}'),
  ('map', 'maxlimitfornearby', 'BMXAA1816W', 'There are more records near by than the map shows.'),
  ('jspmessages', 'tomanyresults', 'BMXAA1817W', 'The query selects more records than the map shows at once; ask again to show them.'),
  ('workorder', 'UnsavedNoUsage', 'BMXAA1818E', 'Save the record before you open it from the map.'),
  ('craft', 'invalidcontract', 'BMXAA1819E', 'The crew has no contract that is valid on the start date of the work order.'),
  ('iface', 'cannot_initialise_structure', 'BMXAA1820E', 'The object structure of the template could not be set up.'),
  ('condition', 'cannotbeusedasqualified', 'BMXAA1821E', 'This condition cannot be used in a qualified where clause.'),
  ('system', 'ioexception', 'BMXAA1822E', 'An input or output error occurred.'),
  ('system', 'unknownerror', 'BMXAA1824E', 'An unknown error occurred.'),
  ('system', 'remoteexception', 'BMXAA1825E', 'A remote service could not be reached.'),
  ('system', 'noattribute', 'BMXAA1826E', 'Attribute {0} is not an attribute of object {1}.'),
  ('system', 'duplicatekeyInBaseTable', 'BMXAA1827E', '{0} is already a record of {1}.');
-- the crew questions go on at OK and undo the change at Cancel (answers 2 and 4)
update maxmessages set options = 6 where (msggroup, msgkey) in (('amcrew', 'deletecraft'), ('amcrew', 'workZoneNoMatch'),
  ('workorder', 'crewtypeMismatch'));
