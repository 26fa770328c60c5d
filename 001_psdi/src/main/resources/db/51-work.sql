-- Work and asset objects (work orders, PMs, job plans, routes, labor and crafts, meters
-- and measurements, assets and locations): their tables, the metadata that joins their classes,
-- domains, messages and cron tasks. Unique ids come from TABLENAMESEQ sequences.

-- ---- locations and assets
create table locations (location varchar2(12), siteid varchar2(8), orgid varchar2(8), description varchar2(100),
  type varchar2(16), status varchar2(20), haschildren smallint default 0, storeroomparent varchar2(12),
  pluscloop smallint default 0, autowogen smallint default 0, changedate timestamp, changeby varchar2(30), controlacc varchar2(30),
  shrinkageacc varchar2(30), toolcontrolacc varchar2(30), locationsid bigint primary key);
create sequence locationsseq;
create table locoper (location varchar2(12), siteid varchar2(8), orgid varchar2(8), locpriority integer,
  groupname varchar2(10), locoperid bigint primary key);
create sequence locoperseq;
create table asset (assetnum varchar2(12), siteid varchar2(8), orgid varchar2(8), description varchar2(100),
  location varchar2(12), status varchar2(20), isrunning smallint default 1, totdowntime decimal(15,2) default 0,
  priority integer, failurecode varchar2(8), itemnum varchar2(30), itemsetid varchar2(8), itemtype varchar2(16),
  parent varchar2(12), children smallint default 0, moved smallint default 0, islinear smallint default 0,
  groupname varchar2(10), toolrate decimal(10,2), iscalibration smallint default 0, glaccount varchar2(20),
  rotsuspacct varchar2(20), autowogen smallint default 0, binnum varchar2(8), changedate timestamp,
  changeby varchar2(30), classstructureid varchar2(20), conditioncode varchar2(30), assetid bigint primary key);
create sequence assetseq;
create table assetstatus (assetnum varchar2(12), siteid varchar2(8), orgid varchar2(8), isrunning smallint,
  changedate timestamp, changeby varchar2(30), code varchar2(8), downtime decimal(15,2), location varchar2(12),
  wonum varchar2(10), assetstatusid bigint primary key);
create sequence assetstatusseq;
create table assetancestor (assetnum varchar2(12), ancestor varchar2(12), hierarchylevels integer, siteid varchar2(8),
  orgid varchar2(8), assetancestorid bigint primary key);
create sequence assetancestorseq;

insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('LOCATIONS', 'LOCATIONS', 'psdi.app.location.LocationSet', 'SITE', 'Locations');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('LOCOPER', 'LOCOPER', 'psdi.app.location.LocOperSet', 'SITE', 'Operating locations');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('ASSET', 'ASSET', 'psdi.app.asset.AssetSet', 'SITE', 'Assets');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('ASSETSTATUS', 'ASSETSTATUS', null, 'SITE', 'Asset status history');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('ASSETANCESTOR', 'ASSETANCESTOR', null, 'SITE', 'Asset ancestors');
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values ('DOWNTIMEREPORT', null, 'psdi.app.asset.virtual.DowntimeReportSet', 0, 'SITE', 'Downtime report');
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values ('MODDOWNTIMEHIST', null, 'psdi.app.asset.virtual.ModDowntimeHistSet', 0, 'SITE', 'Downtime history');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, classname) values ('DOWNTIMEREPORT', 'STATUSCHANGEDATE', 'DATETIME', 0, 0, 'psdi.app.asset.FldAssetStatusChangeDate');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, classname) values ('DOWNTIMEREPORT', 'STATUSCHANGECODE', 'UPPER', 8, 0, null);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('DOWNTIMEREPORT', 'OPERATIONAL', 'YORN', 1, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('MODDOWNTIMEHIST', 'ASSETNUM', 'UPPER', 12, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('MODDOWNTIMEHIST', 'SITEID', 'UPPER', 8, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('MODDOWNTIMEHIST', 'ORGID', 'UPPER', 8, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent, classname) values ('MODDOWNTIMEHIST', 'STARTDATE', 'DATETIME', 0, 0, 'psdi.app.asset.virtual.FldModDowntimeHistStartDate');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, classname) values ('MODDOWNTIMEHIST', 'ENDDATE', 'DATETIME', 0, 0, 'psdi.app.asset.virtual.FldModDowntimeHistEndDate');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('MODDOWNTIMEHIST', 'CODE', 'UPPER', 8, 0);
insert into maxattribute (objectname, attributename, maxtype, length, scale, persistent) values ('MODDOWNTIMEHIST', 'DOWNTIME', 'DECIMAL', 15, 2, 0);
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('ASSETSTATUS', 'CHANGEDATE', 'DATETIME', 0, 'psdi.app.asset.FldAssetStatusChangeDate');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('ASSET', 'LOCATION', 'UPPER', 12, 'psdi.app.asset.FldAssetLocation');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('ASSET', 'PARENT', 'UPPER', 12, 'psdi.app.asset.FldAssetnum');
insert into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue) values ('ASSET', 'STATUS', 'UPPER', 20, 'LOCASSETSTATUS', '!OPERATING!');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('LOCATIONS', 'STATUS', 'UPPER', 20, 'LOCASSETSTATUS');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('LOCATIONS', 'TYPE', 'UPPER', 16, 'LOCTYPE');
insert into maxrelationship (name, parent, child, whereclause) values ('ASSETSTATUS', 'ASSET', 'ASSETSTATUS', 'assetnum = :assetnum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('LOCATION', 'ASSET', 'LOCATIONS', 'location = :location and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('LOCOPER', 'LOCATIONS', 'LOCOPER', 'location = :location and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('PARENT', 'ASSET', 'ASSET', 'assetnum = :parent and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('CHILDREN', 'ASSET', 'ASSET', 'parent = :assetnum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('MODDOWNTIMEHIST', 'ASSET', 'MODDOWNTIMEHIST', '');
insert into maxrelationship (name, parent, child, whereclause) values ('DOWNTIMEREPORT', 'ASSET', 'DOWNTIMEREPORT', '');

insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('ASSET', 'NEWSITE', 'UPPER', 8, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('ASSET', 'NEWLOCATION', 'UPPER', 12, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('ASSET', 'NEWPARENT', 'UPPER', 12, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('ASSET', 'TLOAMNEWGLACCOUNT', 'ALN', 20, 0);
-- an asset's item: a rotating item of its organization in a status that allows it, whose type, description,
-- group, specifications, tool rate, accounts and calibration flags the asset takes
alter table asset add column if not exists invcost decimal(15,2) default 0;
alter table asset add column if not exists purchaseprice decimal(15,2) default 0;
alter table asset add column if not exists toolcontrolaccount varchar2(20);
alter table asset add column if not exists pluscismte smallint default 0;
alter table asset add column if not exists pluscismteclass smallint default 0;
alter table asset add column if not exists pluscisinhousecal smallint default 0;
alter table asset add column if not exists pluscsolution smallint default 0;
alter table item add column if not exists pluscismte smallint default 0;
alter table item add column if not exists pluscismteclass smallint default 0;
alter table item add column if not exists pluscisinhousecal smallint default 0;
alter table item add column if not exists pluscsolution smallint default 0;
alter table item add column if not exists capitalized smallint default 0;
alter table itemorginfo add column if not exists controlacc varchar2(30);
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('ASSET', 'ITEMNUM', 'UPPER', 30, 'psdi.app.asset.FldAssetItemnum');
insert into maxattribute (objectname, attributename, maxtype, length, scale, persistent) values ('ASSET', 'DEPSTARTINGCOSTNP', 'AMOUNT', 15, 2, 0);
insert into maxrelationship (name, parent, child, whereclause) values
  ('ASSETSPECCLASS', 'ASSET', 'ASSETSPEC', 'assetnum = :assetnum and siteid = :siteid'),
  ('INVENTORY', 'ASSET', 'INVENTORY', 'itemnum = :itemnum and itemsetid = :itemsetid and location = :location and siteid = :siteid'),
  ('ITEMORGINFOSTATUS', 'ASSET', 'ITEMORGINFO', 'itemnum = :itemnum and itemsetid = :itemsetid and orgid = :orgid and status in'
    || ' (select value from synonymdomain where domainid = ''ITEMSTATUS'' and maxvalue in (''ACTIVE'', ''PLANNING'', ''PENDOBS''))');
create table lochierarchy (location varchar2(12), parent varchar2(12), systemid varchar2(8), siteid varchar2(8),
  orgid varchar2(8), children smallint default 0, lochierarchyid bigint primary key);
create sequence lochierarchyseq;
create table locsystem (systemid varchar2(8), siteid varchar2(8), orgid varchar2(8), description varchar2(100),
  primarysystem smallint default 0, locsystemid bigint primary key);
create sequence locsystemseq;
create table locauth (groupname varchar2(30), location varchar2(12), siteid varchar2(8), locauthid bigint primary key);
create sequence locauthseq;
alter table maxgroup add column if not exists authallstorerooms smallint default 0;
update maxgroup set authallstorerooms = 1 where groupname = 'MAXADMIN';
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('LOCHIERARCHY', 'LOCHIERARCHY', null, 'SITE', 'Location hierarchies');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('LOCSYSTEM', 'LOCSYSTEM', null, 'SITE', 'Location systems');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('LOCAUTH', 'LOCAUTH', null, 'SITE', 'Storerooms of security groups');
insert into maxservice (servicename, classname) values ('LOCATION', 'psdi.app.location.LocationService');

-- ---- work orders
create table workorder (wonum varchar2(10), siteid varchar2(8), orgid varchar2(8), description varchar2(100),
  status varchar2(16), statusdate timestamp, woclass varchar2(16), worktype varchar2(5), wopriority integer,
  assetlocpriority integer, calcpriority integer, reportdate timestamp, reportedby varchar2(30), respondby timestamp,
  parent varchar2(10), istask smallint default 0, taskid integer, haschildren smallint default 0,
  historyflag smallint default 0, woacceptscharges smallint default 1, assetnum varchar2(12), location varchar2(12),
  jpnum varchar2(10), pluscjprevnum integer, pmnum varchar2(8), pointnum varchar2(8), failurecode varchar2(8),
  glaccount varchar2(20), chargestore smallint default 0, safetyplanid varchar2(8), inspformnum varchar2(12),
  estdur decimal(15,2) default 0, estmatcost decimal(15,2) default 0, estlabcost decimal(15,2) default 0,
  estlabhrs decimal(15,2) default 0, estoutlabhrs decimal(15,2) default 0, esttoolcost decimal(15,2) default 0,
  estservcost decimal(15,2) default 0, actlabhrs decimal(15,2) default 0, actmatcost decimal(15,2) default 0,
  acttoolcost decimal(15,2) default 0, actservcost decimal(15,2) default 0, schedstart timestamp,
  schedfinish timestamp, targstartdate timestamp, targcompdate timestamp, actstart timestamp, actfinish timestamp,
  sneconstraint timestamp, fnlconstraint timestamp, owner varchar2(30), ownergroup varchar2(8),
  origrecordid varchar2(10), origrecordclass varchar2(16), unitsofwork decimal(15,2), haslinear smallint default 0,
  ownersysid varchar2(10), fincntrlid varchar2(8), workorderid bigint primary key);
create sequence workorderseq;
create table wostatus (wonum varchar2(10), siteid varchar2(8), orgid varchar2(8), status varchar2(16),
  changedate timestamp, changeby varchar2(30), memo varchar2(50), wostatusid bigint primary key);
create sequence wostatusseq;
create table woancestor (wonum varchar2(10), ancestor varchar2(10), hierarchylevels integer, siteid varchar2(8),
  orgid varchar2(8), woancestorid bigint primary key);
create sequence woancestorseq;
create table wplabor (wonum varchar2(10), siteid varchar2(8), orgid varchar2(8), taskid integer, craft varchar2(8),
  skilllevel varchar2(15), laborcode varchar2(8), quantity integer default 1, laborhrs decimal(15,2) default 0,
  rate decimal(10,2) default 0, linecost decimal(15,2) default 0, vendor varchar2(12), contractnum varchar2(8),
  outside smallint default 0, amcrew varchar2(8), amcrewtype varchar2(8), wplaborid bigint primary key);
create sequence wplaborseq;
create table wpmaterial (wonum varchar2(10), siteid varchar2(8), orgid varchar2(8), taskid integer,
  itemnum varchar2(30), itemsetid varchar2(8), itemqty decimal(15,2) default 0, description varchar2(100),
  linetype varchar2(15), location varchar2(12), storelocsite varchar2(8), requestnum varchar2(20),
  requiredate timestamp, requestby varchar2(30), restype varchar2(16), directreq smallint default 0,
  conditioncode varchar2(30), orderunit varchar2(16), unitcost decimal(10,2) default 0, linecost decimal(15,2) default 0,
  unitcosthaschanged smallint default 0, pr varchar2(8), vendor varchar2(12), issueto varchar2(30),
  wpitemid bigint primary key);
create sequence wpmaterialseq;
create table wptool (wonum varchar2(10), siteid varchar2(8), orgid varchar2(8), taskid integer, itemnum varchar2(30),
  itemsetid varchar2(8), itemqty decimal(15,2) default 0, toolqty decimal(15,2) default 0, toolhrs decimal(15,2) default 0,
  rate decimal(10,2) default 0, linecost decimal(15,2) default 0, location varchar2(12), requestnum varchar2(20),
  requiredate timestamp, directreq smallint default 0, wplaborref bigint, amcrew varchar2(8), amcrewtype varchar2(8),
  hours decimal(15,2) default 0, storelocsite varchar2(8), description varchar2(100), restype varchar2(20),
  conditioncode varchar2(30), issueto varchar2(30), wpitemid bigint primary key);
create sequence wptoolseq;
-- a planned tool is reserved AUTOMATIC, as a planned material, when its work order is approved
insert into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue) values
  ('WPTOOL', 'RESTYPE', 'UPPER', 20, 'DISPLAYRESTYPE', 'AUTOMATIC');
create table assignment (wonum varchar2(10), siteid varchar2(8), orgid varchar2(8), laborcode varchar2(8),
  craft varchar2(8), skilllevel varchar2(15), vendor varchar2(12), contractnum varchar2(8), amcrew varchar2(8),
  amcrewtype varchar2(8), laborhrs decimal(15,2) default 0, scheduledate timestamp, finishdate timestamp,
  status varchar2(20), wplaborid bigint, assignmentid bigint primary key);
create sequence assignmentseq;
create table wohazard (wonum varchar2(10), siteid varchar2(8), orgid varchar2(8), hazardid varchar2(8),
  wosafetydatasource varchar2(8), wohazardid bigint primary key);
create sequence wohazardseq;
create table woprecaution (wonum varchar2(10), siteid varchar2(8), orgid varchar2(8), precautionid varchar2(8),
  description varchar2(100), wosafetydatasource varchar2(8), woprecautionid bigint primary key);
create sequence woprecautionseq;
create table wohazardprec (wonum varchar2(10), siteid varchar2(8), orgid varchar2(8), hazardid varchar2(8),
  precautionid varchar2(8), description varchar2(100), wosafetydatasource varchar2(8), wohazardprecid bigint primary key);
create sequence wohazardprecseq;
create table wpeditsetting (status varchar2(16), orgid varchar2(8), editglaccount smallint default 0,
  editasset smallint default 0, editloc smallint default 0, editwplab smallint default 0, editwpmat smallint default 0,
  editwpser smallint default 0, editwptool smallint default 0, editsafety smallint default 0,
  pluscedital smallint default 0, plusceditds smallint default 0, plusceditpoint smallint default 0,
  wpeditsettingid bigint primary key);
create sequence wpeditsettingseq;
create table worktype (worktype varchar2(5), orgid varchar2(8), woclass varchar2(16), wtypedesc varchar2(50),
  startstatus varchar2(16), completestatus varchar2(16), worktypeid bigint primary key);
create sequence worktypeseq;
create table prioritymatrix (siteid varchar2(8), wopriority integer, assetlocpriority integer, calcpriority integer,
  responsetime integer, prioritymatrixid bigint primary key);
create sequence prioritymatrixseq;
create table relatedrecord (recordkey varchar2(10), class varchar2(16), siteid varchar2(8), relatedreckey varchar2(10),
  relatedrecclass varchar2(16), relatedrecsiteid varchar2(8), relatetype varchar2(16), relatedrecordid bigint primary key);
create sequence relatedrecordseq;

insert into maxobject (objectname, entityname, classname, siteorgtype, description, servicename) values ('WORKORDER', 'WORKORDER', 'psdi.app.workorder.WOSet', 'SITE', 'Work orders', 'WORKORDER');
insert into maxservice (servicename, classname) values ('WORKORDER', 'psdi.app.workorder.WOService');
insert into maxobject (objectname, entityname, classname, siteorgtype, description, extendsobject) values ('WOCHILDREN', 'WORKORDER', 'psdi.app.workorder.virtual.ChildrenSet', 'SITE', 'Child work orders', 'WORKORDER');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('WOSTATUS', 'WOSTATUS', null, 'SITE', 'Work order status history');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('WOANCESTOR', 'WOANCESTOR', null, 'SITE', 'Work order ancestors');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('WPLABOR', 'WPLABOR', 'psdi.app.workorder.WPLaborSet', 'SITE', 'Planned labor');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('WPMATERIAL', 'WPMATERIAL', 'psdi.app.workorder.WPMaterialSet', 'SITE', 'Planned materials');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('WPTOOL', 'WPTOOL', 'psdi.app.workorder.WPToolSet', 'SITE', 'Planned tools');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('ASSIGNMENT', 'ASSIGNMENT', 'psdi.app.workorder.AssignmentSet', 'SITE', 'Assignments');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('WOHAZARD', 'WOHAZARD', null, 'SITE', 'Work order hazards');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('WOPRECAUTION', 'WOPRECAUTION', null, 'SITE', 'Work order precautions');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('WOHAZARDPREC', 'WOHAZARDPREC', 'psdi.app.workorder.WoHazardPrecSet', 'SITE', 'Work order hazard precautions');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('WPEDITSETTING', 'WPEDITSETTING', null, 'ORG', 'Work plan edit settings');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('WORKTYPE', 'WORKTYPE', 'psdi.app.workorder.WorkTypeSet', 'ORG', 'Work types');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('PRIORITYMATRIX', 'PRIORITYMATRIX', null, 'SITE', 'Work order priority matrix');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('RELATEDRECORD', 'RELATEDRECORD', null, 'SYSTEM', 'Related records');
insert into maxtable (tablename, uniquecolumnname) values ('WPMATERIAL', 'WPITEMID');
insert into maxtable (tablename, uniquecolumnname) values ('WPTOOL', 'WPITEMID');
insert into maxattribute (objectname, attributename, maxtype, length, autokeyname, required) values ('WORKORDER', 'WONUM', 'UPPER', 10, 'WORKORDERNUM', 1);
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('WORKORDER', 'STATUS', 'UPPER', 16, 'WOSTATUS');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('WORKORDER', 'INSPFORMNUM', 'UPPER', 12, 'psdi.app.workorder.FldWOInspFormNum');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('WORKORDER', 'ASSETNUM', 'UPPER', 12, 'psdi.app.workorder.FldWOAssetnum');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('WORKORDER', 'LOCATION', 'UPPER', 12, 'psdi.app.workorder.FldWOLoc');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('WPLABOR', 'LABORHRS', 'DECIMAL', 15, 'psdi.app.workorder.FldWpLaborHrs');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('WPLABOR', 'QUANTITY', 'INTEGER', 12, 'psdi.app.workorder.FldWpLaborQty');
-- a line is of its work order (set first, so a line made on its own over the REST API has it when
-- its hours and quantity count on it)
merge into maxattribute (objectname, attributename, maxtype, length, primarykeycolseq, required) key (objectname, attributename) values
  ('WPLABOR', 'WONUM', 'UPPER', 10, 1, 1), ('WPLABOR', 'SITEID', 'UPPER', 8, 2, 1), ('WPLABOR', 'WPLABORID', 'BIGINT', 19, 3, 1);
-- a planned material's item, storeroom and its site give its unit cost, which with its quantity gives its line cost
insert into maxattribute (objectname, attributename, maxtype, length, scale, classname) values
  ('WPMATERIAL', 'ITEMNUM', 'UPPER', 30, 0, 'psdi.app.workorder.FldWpMaterialCost'),
  ('WPMATERIAL', 'LOCATION', 'UPPER', 12, 0, 'psdi.app.workorder.FldWpMaterialCost'),
  ('WPMATERIAL', 'STORELOCSITE', 'UPPER', 8, 0, 'psdi.app.workorder.FldWpMaterialCost'),
  ('WPMATERIAL', 'ITEMQTY', 'DECIMAL', 15, 2, 'psdi.app.workorder.FldWpMaterialCost'),
  ('WPMATERIAL', 'UNITCOST', 'DECIMAL', 10, 2, 'psdi.app.workorder.FldWpMaterialCost');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('ASSIGNMENT', 'FINISHDATE', 'DATETIME', 0, 'psdi.app.workorder.FldAssignFinishDate');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('ASSIGNMENT', 'LABORCODE', 'UPPER', 8, 'psdi.app.workorder.FldAssignLaborCode');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('ASSIGNMENT', 'SKILLLEVEL', 'UPPER', 15, 'psdi.app.workorder.FldAssignCraftRateSkillLevel');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('ASSIGNMENT', 'STATUS', 'UPPER', 20, 'ASSTAT');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('WOHAZARDPREC', 'PRECAUTIONID', 'UPPER', 8, 'psdi.app.workorder.FldWoHazardPrecPrecautionId');
insert into maxrelationship (name, parent, child, whereclause) values ('WOSTATUS', 'WORKORDER', 'WOSTATUS', 'wonum = :wonum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('CHILDREN', 'WORKORDER', 'WOCHILDREN', 'parent = :wonum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('PARENT', 'WORKORDER', 'WORKORDER', 'wonum = :parent and siteid = :siteid');
-- the inspection results of a work order or activity (FldWOInspFormNum locks the form once one has a number)
insert into maxrelationship (name, parent, child, whereclause) values ('INSPECTIONRESULT', 'WORKORDER', 'INSPECTIONRESULT', 'referenceobject in (''WORKORDER'', ''WOACTIVITY'') and referenceobjectid = :wonum and siteid = :siteid');
-- the asset field of a work order asks before moving the attribute updates of an asset move; nothing
-- queues such updates, so a work order has none
insert into maxrelationship (name, parent, child, whereclause) values ('AUTOATTRUPDATE', 'WORKORDER', 'MULTIASSETLOCCI', '1 = 2');
insert into maxrelationship (name, parent, child, whereclause) values ('ASSET', 'WORKORDER', 'ASSET', 'assetnum = :assetnum and siteid = :siteid');
-- a configuration item of an asset: a work order's asset gives it its CINUM
create table ci (cinum varchar2(150), ciname varchar2(100), assetnum varchar2(12), assetlocsiteid varchar2(8), itemnum varchar2(30), itemsetid varchar2(8), ciid bigint primary key);
create sequence ciseq;
alter table workorder add column if not exists cinum varchar2(150);
insert into maxobject (objectname, entityname, siteorgtype, description) values ('CI', 'CI', 'SYSTEM', 'Configuration items');
insert into maxrelationship (name, parent, child, whereclause) values ('ASSETCI', 'WORKORDER', 'CI', 'assetnum = :assetnum and assetlocsiteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('ALLLOCATIONS', 'WORKORDER', 'LOCATIONS', 'siteid = :siteid');
-- the failures reported on a work order, for its asset
create table failurereport (wonum varchar2(10), siteid varchar2(8), orgid varchar2(8), assetnum varchar2(12),
  failurecode varchar2(8), type varchar2(12), failurereportid bigint primary key);
create sequence failurereportseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('FAILUREREPORT', 'FAILUREREPORT', 'psdi.app.workorder.FailureReportSet', 'SITE', 'Failures reported on work orders');
insert into maxrelationship (name, parent, child, whereclause) values ('FAILUREREPORT', 'WORKORDER', 'FAILUREREPORT', 'wonum = :wonum and siteid = :siteid');
-- a work order's asset gives it its physical location; without an asset, the asset's out-of-service
-- and maintenance-status flags (AOS, AMS) are cleared
alter table asset add column if not exists pluscphyloc varchar2(100);
alter table asset add column if not exists hasld smallint default 0;
alter table workorder add column if not exists pluscphyloc varchar2(100);
alter table workorder add column if not exists hasld smallint default 0;
alter table workorder add column if not exists aos smallint default 0;
alter table workorder add column if not exists ams smallint default 0;
-- a work order's location gives it its loop flag; without a location, the location's out-of-service and
-- maintenance-status flags (LOS, LMS) are cleared
alter table workorder add column if not exists pluscloop smallint default 0;
alter table workorder add column if not exists los smallint default 0;
alter table workorder add column if not exists lms smallint default 0;
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values
  ('ASSET', 'PLUSCPHYLOC_LONGDESCRIPTION', 'CLOB', 32000, 0), ('WORKORDER', 'PLUSCPHYLOC_LONGDESCRIPTION', 'CLOB', 32000, 0);
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('workorder', 'AssetChangeLocation', 'BMXAA2118Y', 'The asset is at location {0}. Change the location of the work order to {0}?'),
  ('workorder', 'assetchange', 'BMXAA2119Y', 'The assets of the work order have moves or attribute updates to apply. Change the asset?'),
  ('workorder', 'ChangeGLAccount', 'BMXAA2120Y', 'Change the GL account of the work order to that of the new asset and location?'),
  ('workorder', 'AssetChangeSafety', 'BMXAA2121Y', 'The new asset or location has a safety plan. Apply it to the work order?'),
  ('workorder', 'AssetSafetyPlanNotRequired', 'BMXAA2122Y', 'The new asset or location does not need the safety plan of the work order. Remove it?'),
  ('workorder', 'AssetWarrantyNotice', 'BMXAA2123W', 'Asset {0} is under warranty or a contract.'),
  ('workorder', 'AssetCSActuals', 'BMXAA2124E', 'Work order {0} is charged to a store and has actuals: its asset cannot change.'),
  ('workorder', 'locationchange', 'BMXAA2125Y', 'The assets of the work order have moves or attribute updates to apply. Change the location?'),
  ('workorder', 'LocationChangeAsset', 'BMXAA2126Y', 'Asset {0} is at the new location. Change the asset of the work order to {0}?'),
  ('workorder', 'LocationChangeAssetMultiple', 'BMXAA2127Y', 'The asset of the work order is not at the new location. Clear the asset?'),
  ('workorder', 'LocationChangeSafety', 'BMXAA2128Y', 'The new location has a safety plan. Apply it to the work order?'),
  ('workorder', 'LocationSafetyPlanNotRequired', 'BMXAA2129Y', 'The new location does not need the safety plan of the work order. Remove it?'),
  ('workorder', 'LocWarrantyNotice', 'BMXAA2130W', 'Location {0} is under warranty or a contract.');
insert into maxrelationship (name, parent, child, whereclause) values ('LOCOPER', 'WORKORDER', 'LOCOPER', 'location = :location and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('JOBPLAN', 'WORKORDER', 'JOBPLAN', 'jpnum = :jpnum and (orgid = :orgid or orgid is null)');
insert into maxrelationship (name, parent, child, whereclause) values ('PM', 'WORKORDER', 'PM', 'pmnum = :pmnum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('WPLABOR', 'WORKORDER', 'WPLABOR', 'wonum = :wonum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('WPMATERIAL', 'WORKORDER', 'WPMATERIAL', 'wonum = :wonum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('WPTOOL', 'WORKORDER', 'WPTOOL', 'wonum = :wonum and siteid = :siteid');
create table if not exists amcttool (amcrewtype varchar2(8), orgid varchar2(8), itemnum varchar2(30), itemsetid varchar2(8),
  quantity decimal(15,2) default 1, amcttoolid bigint primary key);
create sequence if not exists amcttoolseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('AMCTTOOL', 'AMCTTOOL', null, 'ORG', 'Tools of crew types');
insert into maxrelationship (name, parent, child, whereclause) values ('AMCTTOOL', 'WPLABOR', 'AMCTTOOL', 'amcrewtype = :amcrewtype and orgid = :orgid');
insert into maxrelationship (name, parent, child, whereclause) values ('AMCTTOOL', 'JOBLABOR', 'AMCTTOOL', 'amcrewtype = :amcrewtype and orgid = :orgid');
insert into maxrelationship (name, parent, child, whereclause) values ('ASSIGNMENT', 'WORKORDER', 'ASSIGNMENT', 'wonum = :wonum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('SHOWASSIGNMENT', 'WORKORDER', 'ASSIGNMENT', 'wonum = :wonum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('WOHAZARD', 'WORKORDER', 'WOHAZARD', 'wonum = :wonum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('WOPRECAUTION', 'WORKORDER', 'WOPRECAUTION', 'wonum = :wonum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('WOHAZARDPREC', 'WORKORDER', 'WOHAZARDPREC', 'wonum = :wonum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('RELATEDRECORD', 'WORKORDER', 'RELATEDRECORD', 'recordkey = :wonum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('LABTRANS', 'WORKORDER', 'LABTRANS', 'refwo = :wonum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('DOWNTIMEREPORT', 'WORKORDER', 'DOWNTIMEREPORT', '');
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description, servicename) values
  ('WOCHANGESTATUS', null, 'psdi.app.workorder.virtual.WOChangeStatusSet', 0, 'SITE', 'Work order status change', 'WORKORDER');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, domainid) values
  ('WOCHANGESTATUS', 'STATUS', 'UPPER', 16, 0, 'WOSTATUS'), ('WOCHANGESTATUS', 'ASOFDATE', 'DATETIME', 0, 0, null),
  ('WOCHANGESTATUS', 'MEMO', 'ALN', 50, 0, null);
insert into maxrelationship (name, parent, child, whereclause) values ('WOCHANGESTATUS', 'WORKORDER', 'WOCHANGESTATUS', '');
-- the dialog's OK needs a new status
update maxattribute set required = 1 where objectname = 'WOCHANGESTATUS' and attributename = 'STATUS';
insert into maxrelationship (name, parent, child, whereclause) values ('OPENWO', 'ASSET', 'WORKORDER', 'assetnum = :assetnum and siteid = :siteid and historyflag = 0');
insert into autokey (autokeyname, prefix, seed, autokeyid) values ('WORKORDERNUM', null, 1001, autokeyseq.nextval);

-- ---- preventive maintenance
create table pm (pmnum varchar2(8), siteid varchar2(8), orgid varchar2(8), description varchar2(100),
  status varchar2(20), assetnum varchar2(12), location varchar2(12), jpnum varchar2(10), worktype varchar2(5),
  wostatus varchar2(16), priority integer, frequency integer default 0, frequnit varchar2(8),
  laststartdate timestamp, lastcompdate timestamp, nextdate timestamp, usetargetdate smallint default 0,
  leadtime integer default 0, parent varchar2(8), haschildren smallint default 0, pmcounter integer default 0,
  pmactmeter smallint default 0, pmassetwogen smallint default 0, route varchar2(8), repairfacility varchar2(12),
  repfacsiteid varchar2(8), useassetdefrepfac smallint default 0, changedate timestamp, changeby varchar2(30),
  pmuid bigint primary key);
create sequence pmseq;
insert into maxtable (tablename, uniquecolumnname) values ('PM', 'PMUID');
create table pmmeter (pmnum varchar2(8), siteid varchar2(8), orgid varchar2(8), metername varchar2(10),
  frequency decimal(15,2) default 0, lastpmwogenread decimal(15,2) default 0, readingatnextwo decimal(15,2),
  unitstogo decimal(15,2), rollover decimal(15,2), ltdlastpmworead decimal(15,2) default 0,
  ltdreadatnextwo decimal(15,2), dateofnextwo timestamp, pmmeterid bigint primary key);
create sequence pmmeterseq;
create table pmancestor (pmnum varchar2(8), ancestor varchar2(8), hierarchylevels integer, siteid varchar2(8),
  orgid varchar2(8), pmancestorid bigint primary key);
create sequence pmancestorseq;
create table pmforecast (pmnum varchar2(8), siteid varchar2(8), forecastseqno integer, forecastdate timestamp,
  newdate timestamp, pmforecastid bigint primary key);
create sequence pmforecastseq;
create table pmforecastjp (pmnum varchar2(8), siteid varchar2(8), forecastseqno integer, jpnum varchar2(10),
  totallabhrs decimal(15,2) default 0, totallabcost decimal(15,2) default 0, totalmatcost decimal(15,2) default 0,
  totaltoolcost decimal(15,2) default 0, totalservcost decimal(15,2) default 0, pmforecastjpid bigint primary key);
create sequence pmforecastjpseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description, servicename) values ('PM', 'PM', 'psdi.app.pm.PMSet', 'SITE', 'Preventive maintenance', 'PM');
insert into maxservice (servicename, classname) values ('PM', 'psdi.app.pm.PMService');
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description, servicename) values ('PMCHANGESTATUS', null, 'psdi.app.pm.virtual.PMChangeStatusSet', 0, 'SITE', 'PM status change', 'PM');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, domainid) values ('PMCHANGESTATUS', 'STATUS', 'UPPER', 20, 0, 'PMSTATUS');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('PMCHANGESTATUS', 'ROLLTOALLCHILDREN', 'YORN', 1, 0);
insert into maxrelationship (name, parent, child, whereclause) values ('PMCHANGESTATUS', 'PM', 'PMCHANGESTATUS', '');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('PMMETER', 'PMMETER', 'psdi.app.pm.PMMeterSet', 'SITE', 'PM meters');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('PMANCESTOR', 'PMANCESTOR', null, 'SITE', 'PM ancestors');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('PMFORECAST', 'PMFORECAST', null, 'SITE', 'PM forecast');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('PMFORECASTJP', 'PMFORECASTJP', null, 'SITE', 'PM forecast job plan resources');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('PM', 'STATUS', 'UPPER', 20, 'PMSTATUS');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('PM', 'FREQUNIT', 'UPPER', 8, 'FREQUNIT');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('PM', 'PMASSETWOGEN', 'YORN', 1, 'psdi.app.pm.FldPMAssetWogen');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('PMMETER', 'LASTPMWOGENREAD', 'DECIMAL', 15, 'psdi.app.pm.FldPMMeterLastPmWogenRead');
insert into maxrelationship (name, parent, child, whereclause) values ('PMMETER', 'PM', 'PMMETER', 'pmnum = :pmnum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('CHILDREN', 'PM', 'PM', 'parent = :pmnum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('PARENT', 'PM', 'PM', 'pmnum = :parent and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('PMFORECAST', 'PM', 'PMFORECAST', 'pmnum = :pmnum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('PMFORECASTJP', 'PM', 'PMFORECASTJP', 'pmnum = :pmnum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('ASSET', 'PM', 'ASSET', 'assetnum = :assetnum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('LOCATIONS', 'PM', 'LOCATIONS', 'location = :location and siteid = :siteid');
-- a linear asset's measures and its linear referencing method (LINEARREFMETHOD: units, offset references); its
-- features (ASSETFEATURE: a labelled stretch, from and to other features); a PM of a linear asset names one of
-- them (FEATURE or FEATURELABEL, FldPMFeature), whose stretch it takes, else the asset's whole length
alter table asset add column if not exists lrm varchar2(20);
alter table asset add column if not exists startmeasure decimal(15,3);
alter table asset add column if not exists endmeasure decimal(15,3);
create table linearrefmethod (lrm varchar2(20), description varchar2(100), measureunitid varchar2(16),
  basemeasureunitid varchar2(16), offsetmeasureunitid varchar2(16), yoffsetref varchar2(30), zoffsetref varchar2(30),
  linearrefmethodid bigint primary key);
create sequence linearrefmethodseq;
create table assetfeature (assetnum varchar2(12), siteid varchar2(8), orgid varchar2(8), feature varchar2(30), label varchar2(30),
  startmeasure decimal(15,3), endmeasure decimal(15,3), startassetfeatureid bigint, startoffset decimal(15,3),
  startyoffset decimal(15,3), startyoffsetref varchar2(30), startzoffset decimal(15,3), startzoffsetref varchar2(30),
  endassetfeatureid bigint, endoffset decimal(15,3), endyoffset decimal(15,3), endyoffsetref varchar2(30),
  endzoffset decimal(15,3), endzoffsetref varchar2(30), assetfeatureid bigint primary key);
create sequence assetfeatureseq;
alter table pm add column if not exists feature varchar2(30);
alter table pm add column if not exists featurelabel varchar2(30);
alter table pm add column if not exists assetfeatureid bigint;
alter table pm add column if not exists startassetfeatureid bigint;
alter table pm add column if not exists startfeaturelabel varchar2(30);
alter table pm add column if not exists startmeasure decimal(15,3);
alter table pm add column if not exists startoffset decimal(15,3);
alter table pm add column if not exists startyoffset decimal(15,3);
alter table pm add column if not exists startyoffsetref varchar2(30);
alter table pm add column if not exists startzoffset decimal(15,3);
alter table pm add column if not exists startzoffsetref varchar2(30);
alter table pm add column if not exists endassetfeatureid bigint;
alter table pm add column if not exists endfeaturelabel varchar2(30);
alter table pm add column if not exists endmeasure decimal(15,3);
alter table pm add column if not exists endoffset decimal(15,3);
alter table pm add column if not exists endyoffset decimal(15,3);
alter table pm add column if not exists endyoffsetref varchar2(30);
alter table pm add column if not exists endzoffset decimal(15,3);
alter table pm add column if not exists endzoffsetref varchar2(30);
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values
  ('LINEARREFMETHOD', 'LINEARREFMETHOD', 'psdi.app.asset.LinearRefMethodSet', 'SYSTEM', 'Linear referencing methods'),
  ('ASSETFEATURE', 'ASSETFEATURE', null, 'SITE', 'Features of linear assets');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values
  ('PM', 'FEATURE', 'UPPER', 30, 'psdi.app.pm.FldPMFeature'), ('PM', 'FEATURELABEL', 'ALN', 30, 'psdi.app.pm.FldPMFeature');
insert into maxrelationship (name, parent, child, whereclause) values
  ('LINEARREFMETHOD', 'ASSET', 'LINEARREFMETHOD', 'lrm = :lrm'),
  ('ASSETFEATURE', 'PM', 'ASSETFEATURE', 'assetfeatureid = :assetfeatureid'),
  ('STARTASSETFEATURE', 'ASSETFEATURE', 'ASSETFEATURE', 'assetfeatureid = :startassetfeatureid'),
  ('ENDASSETFEATURE', 'ASSETFEATURE', 'ASSETFEATURE', 'assetfeatureid = :endassetfeatureid');

-- ---- job plans and routes
create table jobplan (jpnum varchar2(10), orgid varchar2(8), siteid varchar2(8), description varchar2(100),
  status varchar2(16), jpduration decimal(15,2) default 0, pluscrevnum integer default 0, priority integer,
  unitsofwork decimal(15,2), dynamic smallint default 0, hasnestedjp smallint default 0, apptrequired smallint default 0,
  inspformnum varchar2(12), crewworkgroup varchar2(8), applynondynamiccalc smallint default 0, jobplanid bigint primary key);
create sequence jobplanseq;
create table joblabor (jpnum varchar2(10), jobplanid bigint, orgid varchar2(8), siteid varchar2(8), jptask integer,
  craft varchar2(8), skilllevel varchar2(15), laborcode varchar2(8), quantity integer default 1,
  laborhrs decimal(15,2) default 0, rate decimal(10,2) default 0, linecost decimal(15,2) default 0,
  vendor varchar2(12), contractnum varchar2(8), amcrew varchar2(8), amcrewtype varchar2(8),
  apptrequired smallint default 0, inspformnum varchar2(12), pluscjprevnum integer, crewworkgroup varchar2(8),
  joblaborid bigint primary key);
create sequence joblaborseq;
create table jobmaterial (jpnum varchar2(10), jobplanid bigint, orgid varchar2(8), siteid varchar2(8), jptask integer,
  itemnum varchar2(30), itemsetid varchar2(8), itemqty decimal(15,2) default 0, description varchar2(100),
  linetype varchar2(15), location varchar2(12), storelocsite varchar2(8), vendor varchar2(12),
  conditioncode varchar2(30), directreq smallint default 0, restype varchar2(16), orderunit varchar2(16),
  unitcost decimal(10,2) default 0, linecost decimal(15,2) default 0, pluscjprevnum integer,
  jobmaterialid bigint primary key);
create sequence jobmaterialseq;
create table jobtool (jpnum varchar2(10), jobplanid bigint, orgid varchar2(8), siteid varchar2(8), jptask integer,
  itemnum varchar2(30), itemsetid varchar2(8), itemqty decimal(15,2) default 0, toolqty decimal(15,2) default 0,
  toolhrs decimal(15,2) default 0, hours decimal(15,2) default 0, rate decimal(10,2) default 0,
  linecost decimal(15,2) default 0, joblaborref bigint, amcrew varchar2(8), amcrewtype varchar2(8),
  linetype varchar2(15), location varchar2(12), storelocsite varchar2(8), vendor varchar2(12),
  pluscjprevnum integer, jobtoolid bigint primary key);
create sequence jobtoolseq;
create table jobtask (jpnum varchar2(10), jobplanid bigint, orgid varchar2(8), siteid varchar2(8), jptask integer,
  description varchar2(100), taskduration decimal(15,2), nestedjpnum varchar2(10), inspformnum varchar2(12),
  pluscjprevnum integer, jobtaskid bigint primary key);
create sequence jobtaskseq;
create table routes (route varchar2(8), siteid varchar2(8), orgid varchar2(8), description varchar2(100),
  routestopsbecome varchar2(16), routesid bigint primary key);
create sequence routesseq;
create table route_stop (route varchar2(8), siteid varchar2(8), orgid varchar2(8), routestopid integer,
  stopsequence integer, assetnum varchar2(12), location varchar2(12), assetlocsiteid varchar2(8), jpnum varchar2(10),
  description varchar2(100), assetlocorgid varchar2(8), assetdescription varchar2(100), inspformnum varchar2(12),
  feature varchar2(30), featurelabel varchar2(30), startmeasure decimal(15,2), endmeasure decimal(15,2),
  totalworkunits decimal(15,2), jpassets smallint default 0, jpincludeclassless smallint default 1, jpclass varchar2(20),
  pluscjprevnum_np integer, route_stopid bigint primary key);
create sequence route_stopseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('JOBPLAN', 'JOBPLAN', 'psdi.app.jobplan.JobPlanSet', 'ORG', 'Job plans');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('JOBLABOR', 'JOBLABOR', 'psdi.app.jobplan.JobLaborSet', 'ORG', 'Job plan labor');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('JOBMATERIAL', 'JOBMATERIAL', 'psdi.app.jobplan.JobItemSet', 'ORG', 'Job plan materials');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('JOBTOOL', 'JOBTOOL', 'psdi.app.jobplan.JobToolSet', 'ORG', 'Job plan tools');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('JOBTASK', 'JOBTASK', 'psdi.app.jobplan.JobTaskSet', 'ORG', 'Job plan tasks');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('ROUTES', 'ROUTES', 'psdi.app.route.RouteSet', 'SITE', 'Routes');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('ROUTE_STOP', 'ROUTE_STOP', 'psdi.app.route.RouteStopSet', 'SITE', 'Route stops');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('JOBPLAN', 'STATUS', 'UPPER', 16, 'JOBPLANSTATUS');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('JOBPLAN', 'INSPFORMNUM', 'UPPER', 12, 'psdi.app.jobplan.FldJobPlanInspFormNum');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('JOBTASK', 'INSPFORMNUM', 'UPPER', 12, 'psdi.app.jobplan.FldJobTaskInspFormNum');
-- the organization of a job plan (one of the user's) or task: a change clears what no longer fits it (the site,
-- the inspection form, a plan's classification of another organization, a task's nested plan)
alter table jobplan add column if not exists classstructureid varchar2(20);
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('JOBPLAN', 'ORGID', 'UPPER', 8, 'psdi.app.jobplan.FldJobPlanOrgId');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('JOBTASK', 'ORGID', 'UPPER', 8, 'psdi.app.jobplan.FldJobTaskOrgId');
insert into maxrelationship (name, parent, child, whereclause) values ('CLASSSTRUCTURE', 'JOBPLAN', 'CLASSSTRUCTURE', 'classstructureid = :classstructureid');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('JOBMATERIAL', 'CONDITIONCODE', 'UPPER', 30, 'psdi.app.jobplan.FldJobMatCondCode');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('ROUTE_STOP', 'JPNUM', 'UPPER', 10, 'psdi.app.route.FldRouteStopJPNum');
-- a stop's inspection form: one of INSPECTIONFORM, its list the active forms of the route's organization
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('ROUTE_STOP', 'INSPFORMNUM', 'UPPER', 12, 'psdi.app.inspection.FldNPInspFormInspFormNum');
insert into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue) values ('ROUTES', 'ROUTESTOPSBECOME', 'UPPER', 16, 'ROUTESTOPSBECOME', 'CHILD');
insert into maxrelationship (name, parent, child, whereclause) values ('JOBLABOR', 'JOBPLAN', 'JOBLABOR', 'jpnum = :jpnum and (orgid = :orgid or orgid is null) and pluscjprevnum = :pluscrevnum');
insert into maxrelationship (name, parent, child, whereclause) values ('JOBMATERIAL', 'JOBPLAN', 'JOBMATERIAL', 'jpnum = :jpnum and (orgid = :orgid or orgid is null) and pluscjprevnum = :pluscrevnum');
insert into maxrelationship (name, parent, child, whereclause) values ('JOBTOOL', 'JOBPLAN', 'JOBTOOL', 'jpnum = :jpnum and (orgid = :orgid or orgid is null) and pluscjprevnum = :pluscrevnum');
insert into maxrelationship (name, parent, child, whereclause) values ('JOBTASK', 'JOBPLAN', 'JOBTASK', 'jpnum = :jpnum and (orgid = :orgid or orgid is null) and pluscjprevnum = :pluscrevnum');
-- the job plan of a task read on its own
insert into maxrelationship (name, parent, child, whereclause) values ('JOBPLAN', 'JOBTASK', 'JOBPLAN', 'jobplanid = :jobplanid');
insert into maxrelationship (name, parent, child, whereclause) values ('JOBTOOL', 'JOBLABOR', 'JOBTOOL', 'joblaborref = :joblaborid');
insert into maxrelationship (name, parent, child, whereclause) values ('ROUTE_STOP', 'ROUTES', 'ROUTE_STOP', 'route = :route and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('JOBPLAN', 'ROUTE_STOP', 'JOBPLAN', 'jpnum = :jpnum');
insert into maxrelationship (name, parent, child, whereclause) values ('ASSET', 'ROUTE_STOP', 'ASSET', 'assetnum = :assetnum and siteid = :assetlocsiteid');
-- a stop's asset is an asset of its site (relationship ASSET)
insert into maxdomain (domainid, domaintype, maxtype, length) values ('ROUTESTOPASSET', 'TABLE', 'UPPER', 12);
insert into maxtabledomain (domainid, objectname, validtnwhereclause) values ('ROUTESTOPASSET', 'ASSET', 'assetnum = :assetnum and siteid = :assetlocsiteid');
merge into maxattribute (objectname, attributename, maxtype, length, domainid) key (objectname, attributename) values ('ROUTE_STOP', 'ASSETNUM', 'UPPER', 12, 'ROUTESTOPASSET');
insert into maxattribute (objectname, attributename, maxtype, length, primarykeycolseq) values
  ('ROUTES', 'ROUTE', 'UPPER', 8, 1), ('ROUTES', 'SITEID', 'UPPER', 8, 2),
  ('ROUTE_STOP', 'ROUTE', 'UPPER', 8, 1), ('ROUTE_STOP', 'ROUTESTOPID', 'INTEGER', 12, 2), ('ROUTE_STOP', 'SITEID', 'UPPER', 8, 3);

-- ---- labor and crafts
create table craft (craft varchar2(8), orgid varchar2(8), description varchar2(100), craftid bigint primary key);
create sequence craftseq;
create table craftskill (craft varchar2(8), orgid varchar2(8), skilllevel varchar2(15), description varchar2(100),
  rank integer, standardrate decimal(10,2) default 0, craftskillid bigint primary key);
create sequence craftskillseq;
create table craftrate (craft varchar2(8), orgid varchar2(8), skilllevel varchar2(15), vendor varchar2(12),
  contractnum varchar2(8), revisionnum integer, standardrate decimal(10,2) default 0, craftrateid bigint primary key);
create sequence craftrateseq;
create table premiumpay (premiumpaycode varchar2(8), orgid varchar2(8), description varchar2(100),
  globalppcode smallint default 0, premiumpayid bigint primary key);
create sequence premiumpayseq;
create table ppcraftrate (craft varchar2(8), orgid varchar2(8), skilllevel varchar2(15), vendor varchar2(12),
  contractnum varchar2(8), premiumpaycode varchar2(8), rate decimal(10,2), ratetype varchar2(16),
  ppcraftrateid bigint primary key);
create sequence ppcraftrateseq;
create table labor (laborcode varchar2(8), orgid varchar2(8), personid varchar2(30), status varchar2(20),
  worklocation varchar2(12), worksite varchar2(8), vendor varchar2(12), lbslocation varchar2(12),
  reportedhrs decimal(15,2) default 0, ytdothrs decimal(15,2) default 0, laborid bigint primary key);
create sequence laborseq;
create table laborstatus (laborcode varchar2(8), orgid varchar2(8), status varchar2(20), changedate timestamp,
  changeby varchar2(30), memo varchar2(50), laborstatusid bigint primary key);
create sequence laborstatusseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values
  ('LABOR', 'LABOR', 'psdi.app.labor.LaborSet', 'ORG', 'Labor'),
  ('LABORSTATUS', 'LABORSTATUS', null, 'ORG', 'Labor status history');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('LABOR', 'STATUS', 'UPPER', 20, 'LABORSTATUS');
insert into maxattribute (objectname, attributename, maxtype, length, primarykeycolseq) values ('LABOR', 'LABORCODE', 'UPPER', 8, 1), ('LABOR', 'ORGID', 'UPPER', 8, 2);
-- a labor's calendar and shift, copied to its work calendar (PERSONCAL) when changed
alter table labor add column if not exists calnum varchar2(8);
alter table labor add column if not exists shiftnum varchar2(8);
insert into maxattribute (objectname, attributename, maxtype, length, classname) values
  ('LABOR', 'CALNUM', 'UPPER', 8, 'psdi.app.labor.FldLaborCalendar'), ('LABOR', 'SHIFTNUM', 'UPPER', 8, 'psdi.app.labor.FldLaborCalendar');
insert into maxrelationship (name, parent, child, whereclause) values
  ('LABORSTATUS', 'LABOR', 'LABORSTATUS', 'laborcode = :laborcode and orgid = :orgid'),
  ('PERSON', 'LABOR', 'PERSON', 'personid = :personid'),
  ('JOBPLAN', 'LABOR', 'JOBPLAN', 'jpnum in (select jpnum from joblabor where laborcode = :laborcode and orgid = :orgid)');
-- a labor's certificate history: each validation of its certificate, on a day not ahead of today
create table laborcerthist (laborcode varchar2(8), orgid varchar2(8), validationdate date, laborcerthistid bigint primary key);
create sequence laborcerthistseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('LABORCERTHIST', 'LABORCERTHIST', null, 'ORG', 'Labor certificate history');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('LABORCERTHIST', 'VALIDATIONDATE', 'DATE', 0, 'psdi.app.labor.FldLaborCertHistValidationDate');
insert into maxrelationship (name, parent, child, whereclause) values ('LABORCERTHIST', 'LABOR', 'LABORCERTHIST', 'laborcode = :laborcode and orgid = :orgid');
create table laborcraftrate (laborcode varchar2(8), orgid varchar2(8), craft varchar2(8), skilllevel varchar2(15),
  vendor varchar2(12), contractnum varchar2(8), rate decimal(10,2) default 0, defaultcraft smallint default 0,
  laborcraftrateid bigint primary key);
create sequence laborcraftrateseq;
create table labtrans (laborcode varchar2(8), orgid varchar2(8), siteid varchar2(8), refwo varchar2(10),
  assetnum varchar2(12), location varchar2(12), craft varchar2(8), skilllevel varchar2(15), vendor varchar2(12),
  contractnum varchar2(8), revisionnum integer, transtype varchar2(16), startdatetime timestamp,
  finishdatetime timestamp, regularhrs decimal(15,2) default 0, payrate decimal(10,2) default 0,
  premiumpaycode varchar2(8), premiumpayhours decimal(15,2) default 0, premiumpayrate decimal(10,2) default 0,
  premiumpayratetype varchar2(16), linecost decimal(15,2) default 0, timerstatus varchar2(16),
  anywhererefid bigint, labtransid bigint primary key);
create sequence labtransseq;
-- the entry date and outside flag of a labor transaction, which budget monitoring reads (Budget.getTransactionIDs)
alter table labtrans add column if not exists enterdate timestamp;
alter table labtrans add column if not exists outside smallint default 0;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('CRAFT', 'CRAFT', 'psdi.app.craft.CraftSet', 'ORG', 'Crafts');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('CRAFTSKILL', 'CRAFTSKILL', 'psdi.app.craft.CraftSkillSet', 'ORG', 'Craft skill levels');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('CRAFTRATE', 'CRAFTRATE', 'psdi.app.craft.CraftRateSet', 'ORG', 'Craft rates');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('PREMIUMPAY', 'PREMIUMPAY', null, 'ORG', 'Premium pay codes');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('PPCRAFTRATE', 'PPCRAFTRATE', 'psdi.app.craft.PPCraftRateSet', 'ORG', 'Premium pay craft rates');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('LABORCRAFTRATE', 'LABORCRAFTRATE', 'psdi.app.labor.LaborCraftRateSet', 'ORG', 'Labor craft rates');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('LABTRANS', 'LABTRANS', 'psdi.app.labor.LabTransSet', 'SITE', 'Labor transactions');
insert into maxattribute (objectname, attributename, maxtype, length, classname, domainid) values ('CRAFTSKILL', 'SKILLLEVEL', 'UPPER', 15, 'psdi.app.craft.FldCraftSkillLevel', 'SKILLLEVEL');
insert into maxattribute (objectname, attributename, maxtype, length, classname, domainid) values ('LABTRANS', 'TRANSTYPE', 'UPPER', 16, 'psdi.app.labor.FldLabTransType', 'LTTYPE');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('LABTRANS', 'PREMIUMPAYCODE', 'UPPER', 8, 'psdi.app.labor.FldLabTransPremiumPayCode');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('LABTRANS', 'TIMERSTATUS', 'UPPER', 16, 'TIMERSTATUS');
-- a craft's own skill and rate rows (no skill level, vendor or contract), made with it and keyed by it
insert into maxattribute (objectname, attributename, maxtype, length, primarykeycolseq) values
  ('CRAFT', 'CRAFT', 'UPPER', 8, 1), ('CRAFT', 'ORGID', 'UPPER', 8, 2);
insert into maxrelationship (name, parent, child, whereclause) values
  ('NEWCRAFTSKILL', 'CRAFT', 'CRAFTSKILL', 'craft = :craft and orgid = :orgid and skilllevel is null'),
  ('NEWCRAFTRATE', 'CRAFT', 'CRAFTRATE', 'craft = :craft and orgid = :orgid and skilllevel is null and vendor is null and contractnum is null');
insert into maxrelationship (name, parent, child, whereclause) values ('CRAFTSKILLNOTNULL', 'CRAFT', 'CRAFTSKILL', 'craft = :craft and orgid = :orgid and skilllevel is not null');
insert into maxrelationship (name, parent, child, whereclause) values ('CRAFTRATENOTNULL', 'CRAFT', 'CRAFTRATE', 'craft = :craft and orgid = :orgid and skilllevel is not null');
insert into maxrelationship (name, parent, child, whereclause) values ('PPCRAFTRATE', 'CRAFT', 'PPCRAFTRATE', 'craft = :craft and orgid = :orgid and skilllevel is null and vendor is null');
insert into maxrelationship (name, parent, child, whereclause) values ('LABORCRAFTRATE', 'CRAFT', 'LABORCRAFTRATE', 'craft = :craft and orgid = :orgid');
insert into maxrelationship (name, parent, child, whereclause) values ('LABOR', 'LABORCRAFTRATE', 'LABOR', 'laborcode = :laborcode and orgid = :orgid');
-- the crafts and skill levels that qualifications ask for: a craft one names is not deleted (Craft.canDelete)
create table qualcraftskill (qualificationid varchar2(8), orgid varchar2(8), craft varchar2(8), skilllevel varchar2(15),
  qualcraftskillid bigint primary key);
create sequence qualcraftskillseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('QUALCRAFTSKILL', 'QUALCRAFTSKILL', null, 'ORG', 'Qualification crafts');

-- ---- meters and measurements
create table meter (metername varchar2(10), description varchar2(100), metertype varchar2(16), domainid varchar2(18),
  measureunitid varchar2(16), rollover decimal(15,2), meterid bigint primary key);
create sequence meterseq;
create table assetmeter (assetnum varchar2(12), siteid varchar2(8), orgid varchar2(8), metername varchar2(10),
  sequence integer, active smallint default 1, lastreading varchar2(40), lastreadingdate timestamp,
  lastreadinginspctr varchar2(30), newreading varchar2(40), newreadingdate timestamp, previousreading decimal(15,2),
  deltavalue decimal(15,2) default 0, isdelta smallint default 0, dorollover smallint default 0, rollover decimal(15,2),
  lifetodate decimal(15,2) default 0, average decimal(15,2), avgcalcmethod varchar2(16), readingtype varchar2(16),
  slidingwindowsize integer, measureunitid varchar2(16), domainid varchar2(18), inspector varchar2(30),
  changeby varchar2(30), changedate timestamp, rolldownsource varchar2(16), locmeterreadingid bigint,
  pointnum varchar2(8), assetmeterid bigint primary key);
create sequence assetmeterseq;
create table locationmeter (location varchar2(12), siteid varchar2(8), orgid varchar2(8), metername varchar2(10),
  sequence integer, active smallint default 1, lastreading varchar2(40), lastreadingdate timestamp,
  lastreadinginspctr varchar2(30), newreading varchar2(40), newreadingdate timestamp, previousreading decimal(15,2),
  deltavalue decimal(15,2) default 0, isdelta smallint default 0, dorollover smallint default 0, rollover decimal(15,2),
  lifetodate decimal(15,2) default 0, average decimal(15,2), avgcalcmethod varchar2(16), readingtype varchar2(16),
  slidingwindowsize integer, measureunitid varchar2(16), domainid varchar2(18), inspector varchar2(30),
  changeby varchar2(30), changedate timestamp, pointnum varchar2(8), locationmeterid bigint primary key);
create sequence locationmeterseq;
create table meterreading (assetnum varchar2(12), siteid varchar2(8), orgid varchar2(8), metername varchar2(10),
  reading varchar2(40), readingdate timestamp, delta decimal(15,2), inspector varchar2(30), readingsource varchar2(16),
  rolldownsource varchar2(16), rolldownid bigint, assetid bigint, refwo varchar2(10), modifiedreading decimal(15,2),
  modifieddelta decimal(15,2), dorollover smallint default 0, matusetransid bigint, locmeterreadingid bigint,
  inheritedfromasset varchar2(12), meterreadingid bigint primary key);
create sequence meterreadingseq;
create table locmeterreading (location varchar2(12), siteid varchar2(8), orgid varchar2(8), metername varchar2(10),
  reading varchar2(40), readingdate timestamp, delta decimal(15,2), inspector varchar2(30), refwo varchar2(10),
  locmeterreadingid bigint primary key);
create sequence locmeterreadingseq;
create table measurepoint (pointnum varchar2(8), siteid varchar2(8), orgid varchar2(8), description varchar2(100),
  assetnum varchar2(12), location varchar2(12), metername varchar2(10), upperaction decimal(15,2),
  upperwarning decimal(15,2), loweraction decimal(15,2), lowerwarning decimal(15,2), ulpmnum varchar2(8),
  uljpnum varchar2(10), ulpriority integer, llpmnum varchar2(8), lljpnum varchar2(10), llpriority integer,
  repairfacility varchar2(12), repfacsiteid varchar2(8), useassetdefrepfac smallint default 0,
  measureunitid varchar2(16), measurepointid bigint primary key);
create sequence measurepointseq;
create table measurement (pointnum varchar2(8), siteid varchar2(8), orgid varchar2(8), assetnum varchar2(12),
  location varchar2(12), metername varchar2(10), measurementvalue decimal(15,2), observation varchar2(25),
  measuredate timestamp, inspector varchar2(30), workorderid bigint, evaluatedforwogen smallint default 0,
  islinear smallint default 0, startmeasure decimal(15,3), endmeasure decimal(15,3),
  measurementid bigint primary key);
create sequence measurementseq;
create table pointwo (pointnum varchar2(8), siteid varchar2(8), orgid varchar2(8), wonum varchar2(10),
  effectivedate timestamp, description varchar2(100), pointmeasurementid bigint, pointwoid bigint primary key);
create sequence pointwoseq;
insert into maxobject (objectname, entityname, classname, description) values ('METER', 'METER', 'psdi.app.meter.MeterSet', 'Meters');
insert into maxobject (objectname, entityname, classname, siteorgtype, description, servicename) values ('ASSETMETER', 'ASSETMETER', 'psdi.app.asset.AssetMeterSet', 'SITE', 'Asset meters', 'METER');
insert into maxobject (objectname, entityname, classname, siteorgtype, description, servicename) values ('LOCATIONMETER', 'LOCATIONMETER', 'psdi.app.location.LocationMeterSet', 'SITE', 'Location meters', 'METER');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('METERREADING', 'METERREADING', 'psdi.app.asset.MeterReadingSet', 'SITE', 'Meter readings');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('LOCMETERREADING', 'LOCMETERREADING', null, 'SITE', 'Location meter readings');
insert into maxobject (objectname, entityname, classname, siteorgtype, description, servicename) values ('MEASUREPOINT', 'MEASUREPOINT', 'psdi.app.measurement.MeasurePointSet', 'SITE', 'Measure points', 'MEASUREMENT');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('MEASUREMENT', 'MEASUREMENT', 'psdi.app.measurement.MeasurementSet', 'SITE', 'Measurements');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('POINTWO', 'POINTWO', null, 'SITE', 'Measure point work orders');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('METER', 'METERTYPE', 'UPPER', 16, 'METERTYPE');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('METERNAME', 'TABLE', 'UPPER', 10);
insert into maxtabledomain (domainid, objectname, validtnwhereclause) values ('METERNAME', 'METER', 'metername = :metername');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('ASSETMETER', 'METERNAME', 'UPPER', 10, 'METERNAME');
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('LOCATIONMETER', 'METERNAME', 'UPPER', 10, 'METERNAME');
-- a meter's asset or location number is upper case, as the asset's and location's own (so a meter posted on its own meets SAMEMETER)
insert into maxattribute (objectname, attributename, maxtype, length) values ('ASSETMETER', 'ASSETNUM', 'UPPER', 12), ('LOCATIONMETER', 'LOCATION', 'UPPER', 12);
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('ASSETMETER', 'NEWREADING', 'ALN', 40, 'psdi.app.meter.FldDeployedMeterNewReading');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('ASSETMETER', 'LASTREADINGDATE', 'DATETIME', 0, 'psdi.app.meter.FldDeployedMeterLastReadingDate');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('LOCATIONMETER', 'NEWREADING', 'ALN', 40, 'psdi.app.meter.FldDeployedMeterNewReading');
-- a location meter's last reading date is checked as an asset meter's (not in the future)
insert into maxattribute (objectname, attributename, maxtype, length, classname, persistent) values
  ('LOCATIONMETER', 'LASTREADINGDATE', 'DATETIME', 0, 'psdi.app.meter.FldDeployedMeterLastReadingDate', 1),
  ('LOCATIONMETER', 'LASTREADINGDATENEW', 'DATETIME', 0, null, 0);
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('MEASUREMENT', 'MEASUREDATE', 'DATETIME', 0, 'psdi.app.measurement.FldMeasurementMeasureDate');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('MEASUREPOINT', 'ULPMNUM', 'UPPER', 8, 'psdi.app.measurement.FldMeasurePointPMNum');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('MEASUREPOINT', 'ULJPNUM', 'UPPER', 10, 'psdi.app.measurement.FldMeasurePointJPNum');
insert into maxrelationship (name, parent, child, whereclause) values ('ASSETMETER', 'ASSET', 'ASSETMETER', 'assetnum = :assetnum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('LOCATIONMETER', 'LOCATIONS', 'LOCATIONMETER', 'location = :location and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('METERREADING', 'ASSETMETER', 'METERREADING', 'assetnum = :assetnum and siteid = :siteid and metername = :metername');
insert into maxrelationship (name, parent, child, whereclause) values ('LOCMETERREADING', 'LOCATIONMETER', 'LOCMETERREADING', 'location = :location and siteid = :siteid and metername = :metername');
insert into maxrelationship (name, parent, child, whereclause) values ('ASSET', 'ASSETMETER', 'ASSET', 'assetnum = :assetnum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('DEPLOYEDMETER', 'METERREADING', 'ASSETMETER', 'assetnum = :assetnum and siteid = :siteid and metername = :metername');
-- the other meters of the same name on a meter's asset or location (a meter posted on its own)
insert into maxrelationship (name, parent, child, whereclause) values
  ('SAMEMETER', 'ASSETMETER', 'ASSETMETER', 'assetnum = :assetnum and siteid = :siteid and metername = :metername and assetmeterid <> :assetmeterid'),
  ('SAMEMETER', 'LOCATIONMETER', 'LOCATIONMETER', 'location = :location and siteid = :siteid and metername = :metername and locationmeterid <> :locationmeterid');
insert into maxrelationship (name, parent, child, whereclause) values ('MEASUREMENT', 'MEASUREPOINT', 'MEASUREMENT', 'pointnum = :pointnum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('POINTWO', 'MEASUREPOINT', 'POINTWO', 'pointnum = :pointnum and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values
  ('METER', 'MEASUREPOINT', 'METER', 'metername = :metername'),
  ('POINTWO', 'MEASUREMENT', 'POINTWO', 'pointmeasurementid = :measurementid'),
  ('MEASUREPOINT', 'MEASUREMENT', 'MEASUREPOINT', 'pointnum = :pointnum and siteid = :siteid'),
  ('ASSET', 'MEASUREPOINT', 'ASSET', 'assetnum = :assetnum and siteid = :siteid'),
  ('ASSETMETER', 'MEASUREPOINT', 'ASSETMETER', 'assetnum = :assetnum and metername = :metername and siteid = :siteid'),
  ('LOCATIONMETER', 'MEASUREPOINT', 'LOCATIONMETER', 'location = :location and metername = :metername and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('WORKORDERGENFROMJP', 'MEASUREPOINT', 'WORKORDER', '1=2');
-- meter groups (METERGROUP) and their meters (METERINGROUP, added from the group): a meter added to a
-- group that propagates is written on the operating assets (ASSET.GROUPNAME) and locations (LOCOPER)
-- of the group that lack it, with the columns a new asset or location meter is inserted with
create table metergroup (groupname varchar2(10), description varchar2(100), propagatemod smallint default 0,
  metergroupid bigint primary key);
create sequence metergroupseq;
create table meteringroup (groupname varchar2(10), metername varchar2(10), sequence integer, avgcalcmethod varchar2(16),
  rollover decimal(15,2), slidingwindowsize integer, staticaverage decimal(15,2), propagatemetergroupmod smallint default 0,
  meteringroupid bigint primary key);
create sequence meteringroupseq;
alter table meter add column if not exists readingtype varchar2(16);
alter table assetmeter add column if not exists hasld smallint default 0;
alter table assetmeter add column if not exists langcode varchar2(4);
alter table assetmeter add column if not exists linearassetmeterid bigint;
alter table locationmeter add column if not exists hasld smallint default 0;
alter table locationmeter add column if not exists langcode varchar2(4);
alter table assetmeter add column if not exists startmeasure decimal(15,3);
alter table assetmeter add column if not exists startbasemeasure decimal(15,3);
alter table assetmeter add column if not exists endmeasure decimal(15,3);
alter table assetmeter add column if not exists endbasemeasure decimal(15,3);
alter table assetmeter add column if not exists startmeasureunitid varchar2(16);
alter table assetmeter add column if not exists endmeasureunitid varchar2(16);
alter table assetmeter add column if not exists basemeasureunitid varchar2(16);
alter table assetmeter add column if not exists startoffsetunitid varchar2(16);
alter table assetmeter add column if not exists endoffsetunitid varchar2(16);
alter table assetmeter add column if not exists startyoffsetref varchar2(30);
alter table assetmeter add column if not exists endyoffsetref varchar2(30);
alter table assetmeter add column if not exists startzoffsetref varchar2(30);
alter table assetmeter add column if not exists endzoffsetref varchar2(30);
alter table assetmeter add column if not exists startoffset decimal(15,3);
alter table assetmeter add column if not exists startyoffset decimal(15,3);
alter table assetmeter add column if not exists startzoffset decimal(15,3);
alter table assetmeter add column if not exists endoffset decimal(15,3);
alter table assetmeter add column if not exists endyoffset decimal(15,3);
alter table assetmeter add column if not exists endzoffset decimal(15,3);
alter table assetmeter add column if not exists sinceinstall decimal(15,2) default 0;
alter table assetmeter add column if not exists sincelastinspect decimal(15,2) default 0;
alter table assetmeter add column if not exists sincelastoverhaul decimal(15,2) default 0;
alter table assetmeter add column if not exists sincelastrepair decimal(15,2) default 0;
alter table locationmeter add column if not exists sinceinstall decimal(15,2) default 0;
alter table locationmeter add column if not exists sincelastinspect decimal(15,2) default 0;
alter table locationmeter add column if not exists sincelastoverhaul decimal(15,2) default 0;
alter table locationmeter add column if not exists sincelastrepair decimal(15,2) default 0;
insert into maxobject (objectname, entityname, classname, description, servicename) values
  ('METERGROUP', 'METERGROUP', 'psdi.app.meter.MeterGroupSet', 'Meter groups', 'METER'),
  ('METERINGROUP', 'METERINGROUP', 'psdi.app.meter.MeterInGroupSet', 'Meters of meter groups', 'METER');
insert into maxattribute (objectname, attributename, maxtype, length, primarykeycolseq) values ('METERGROUP', 'GROUPNAME', 'UPPER', 10, 1);
create unique index metergroup_ndx2 on metergroup (groupname);
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('METERINGROUP', 'AVGCALCMETHOD', 'UPPER', 16, 'AVERAGEMETHOD');
-- an asset is not moved and not linear unless said so (the assets a group's new meter reaches)
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue) values ('ASSET', 'MOVED', 'YORN', 1, '0'), ('ASSET', 'ISLINEAR', 'YORN', 1, '0');
insert into maxrelationship (name, parent, child, whereclause) values
  ('METERINGROUP', 'METERGROUP', 'METERINGROUP', 'groupname = :groupname'),
  ('METER', 'METERINGROUP', 'METER', 'metername = :metername');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('AVERAGEMETHOD', 'SYNONYM', 'UPPER', 16);
insert into synonymdomain (domainid, maxvalue, value, defaults, description, valueid, synonymdomainid)
  select 'AVERAGEMETHOD', v, v, 1, d, 'AVERAGEMETHOD|' || v, synonymdomainseq.nextval from (values ('ALL', 'All readings'), ('STATIC', 'Static average')) t(v, d);
-- the actions of a characteristic measure point: for a measurement's observation (VALUE), a job plan or
-- an active PM of the point's asset (else location), with the priority it brings
create table charpointaction (pointnum varchar2(8), siteid varchar2(8), orgid varchar2(8), assetnum varchar2(12),
  location varchar2(12), value varchar2(25), jpnum varchar2(10), pmnum varchar2(8), priority integer, charpointactionid bigint primary key);
create sequence charpointactionseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values ('CHARPOINTACTION', 'CHARPOINTACTION', null, 'SITE', 'Actions of characteristic measure points');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values
  ('CHARPOINTACTION', 'JPNUM', 'UPPER', 10, 'psdi.app.measurement.FldCharPointActionJPNum'),
  ('CHARPOINTACTION', 'PMNUM', 'UPPER', 8, 'psdi.app.measurement.FldCharPointActionPMNum');
insert into maxrelationship (name, parent, child, whereclause) values
  ('CHARPOINTACTION', 'MEASUREPOINT', 'CHARPOINTACTION', 'pointnum = :pointnum and siteid = :siteid and (assetnum = :assetnum or location = :location)');
insert into maxservice (servicename, classname) values ('METER', 'psdi.app.meter.MeterService');
insert into maxservice (servicename, classname) values ('MEASUREMENT', 'psdi.app.measurement.MeasurementService');
insert into maxservice (servicename, classname) values ('ASSETCATALOG', 'psdi.app.assetcatalog.AssetCatalogService');

-- ---- service receipts (SERVRECTRANS, created by 50-purchasing.sql) and the PO line columns they read
alter table servrectrans add column if not exists exchangerate decimal(15,7);
alter table servrectrans add column if not exists exchangerate2 decimal(15,7);
alter table servrectrans add column if not exists currencycode varchar2(8);
alter table servrectrans add column if not exists currencyunitcost decimal(15,5);
alter table servrectrans add column if not exists unitcost decimal(15,5);
alter table servrectrans add column if not exists linecost2 decimal(15,2);
alter table servrectrans add column if not exists rejectcost decimal(15,2);
alter table servrectrans add column if not exists percentage decimal(15,2);
alter table servrectrans add column if not exists prorated smallint default 0;
alter table servrectrans add column if not exists belongsto bigint;
alter table servrectrans add column if not exists costlinenum integer;
alter table servrectrans add column if not exists receiptref bigint;
alter table servrectrans add column if not exists remark varchar2(50);
alter table servrectrans add column if not exists commodity varchar2(8);
alter table servrectrans add column if not exists commoditygroup varchar2(8);
alter table servrectrans add column if not exists wonum varchar2(10);
alter table servrectrans add column if not exists taskid integer;
alter table servrectrans add column if not exists location varchar2(12);
alter table servrectrans add column if not exists assetnum varchar2(12);
alter table servrectrans add column if not exists gldebitacct varchar2(30);
alter table servrectrans add column if not exists statusdate timestamp;
alter table servrectrans add column if not exists transdate timestamp;
alter table servrectrans add column if not exists enterby varchar2(30);
alter table servrectrans add column if not exists ownersysid varchar2(10);
alter table servrectrans add column if not exists externalrefid varchar2(10);
alter table servrectrans add column if not exists sourcesysid varchar2(10);
alter table poline add column if not exists prorateservice smallint default 0;
alter table poline add column if not exists remark varchar2(50);
alter table poline add column if not exists commodity varchar2(8);
alter table poline add column if not exists commoditygroup varchar2(8);
alter table poline add column if not exists wonum varchar2(10);
alter table poline add column if not exists taskid integer;
alter table poline add column if not exists location varchar2(12);
alter table poline add column if not exists assetnum varchar2(12);
update maxobject set classname = 'psdi.app.labor.ServRecTransSet' where objectname = 'SERVRECTRANS';
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('SERVRECTRANS', 'POLINENUM', 'INTEGER', 12, 'psdi.app.labor.FldServRecTransPoLinenum');
insert into maxattribute (objectname, attributename, maxtype, length, scale, persistent, classname) values ('SERVRECTRANS', 'QTYTORECEIVE', 'DECIMAL', 15, 2, 0, 'psdi.app.labor.FldServRecTransQtyToReceive');
insert into maxrelationship (name, parent, child, whereclause) values ('ORIGINALRECEIPT', 'SERVRECTRANS', 'SERVRECTRANS', 'servrectransid = :receiptref');

-- ---- domains
insert into maxdomain (domainid, domaintype, maxtype, length) values ('WOSTATUS', 'SYNONYM', 'UPPER', 16);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('PMSTATUS', 'SYNONYM', 'UPPER', 20);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('FREQUNIT', 'SYNONYM', 'UPPER', 8);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('WOCLASS', 'SYNONYM', 'UPPER', 16);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('LOCTYPE', 'SYNONYM', 'UPPER', 16);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('LOCASSETSTATUS', 'SYNONYM', 'UPPER', 20);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('JOBPLANSTATUS', 'SYNONYM', 'UPPER', 16);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('METERTYPE', 'SYNONYM', 'UPPER', 16);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('ASSTAT', 'SYNONYM', 'UPPER', 20);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('TIMERSTATUS', 'SYNONYM', 'UPPER', 16);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('LTTYPE', 'SYNONYM', 'UPPER', 16);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('LABORSTATUS', 'SYNONYM', 'UPPER', 20);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('RELATETYPE', 'SYNONYM', 'UPPER', 16);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('READINGSOURCE', 'SYNONYM', 'UPPER', 16);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('ROLLDOWNSOURCE', 'SYNONYM', 'UPPER', 16);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('SKILLLEVEL', 'ALN', 'UPPER', 15);
insert into alndomain (domainid, value, description, alndomainid) values ('SKILLLEVEL', 'FIRSTCLASS', 'First class', alndomainseq.nextval),
  ('SKILLLEVEL', 'SECONDCLASS', 'Second class', alndomainseq.nextval), ('SKILLLEVEL', 'APPRENTICE', 'Apprentice', alndomainseq.nextval);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('ROUTESTOPSBECOME', 'SYNONYM', 'UPPER', 16);
insert into synonymdomain (domainid, maxvalue, value, defaults, description, synonymdomainid)
  select d, v, v, 1, v, synonymdomainseq.nextval from (values
  ('WOSTATUS', 'WAPPR'), ('WOSTATUS', 'WMATL'), ('WOSTATUS', 'APPR'), ('WOSTATUS', 'WSCH'), ('WOSTATUS', 'INPRG'),
  ('WOSTATUS', 'COMP'), ('WOSTATUS', 'CLOSE'), ('WOSTATUS', 'CAN'), ('PMSTATUS', 'DRAFT'), ('PMSTATUS', 'ACTIVE'),
  ('PMSTATUS', 'INACTIVE'), ('FREQUNIT', 'DAYS'), ('FREQUNIT', 'WEEKS'), ('FREQUNIT', 'MONTHS'), ('FREQUNIT', 'YEARS'),
  ('WOCLASS', 'WORKORDER'), ('WOCLASS', 'ACTIVITY'), ('WOCLASS', 'CHANGE'), ('WOCLASS', 'RELEASE'),
  ('LOCTYPE', 'OPERATING'), ('LOCTYPE', 'STOREROOM'), ('LOCTYPE', 'COURIER'), ('LOCTYPE', 'LABOR'), ('LOCTYPE', 'REPAIR'),
  ('LOCTYPE', 'HOLDING'), ('LOCTYPE', 'VENDOR'), ('LOCTYPE', 'SALVAGE'), ('LOCASSETSTATUS', 'OPERATING'),
  ('LOCASSETSTATUS', 'NOT READY'), ('LOCASSETSTATUS', 'DECOMMISSIONED'), ('JOBPLANSTATUS', 'DRAFT'),
  ('JOBPLANSTATUS', 'ACTIVE'), ('JOBPLANSTATUS', 'INACTIVE'), ('JOBPLANSTATUS', 'PNDREV'), ('METERTYPE', 'CONTINUOUS'),
  ('METERTYPE', 'GAUGE'), ('METERTYPE', 'CHARACTERISTIC'), ('ASSTAT', 'WAITASGN'), ('ASSTAT', 'ASSIGNED'),
  ('ASSTAT', 'STARTED'), ('ASSTAT', 'INTERRUPTED'), ('ASSTAT', 'COMPLETE'), ('TIMERSTATUS', 'ACTIVE'),
  ('TIMERSTATUS', 'COMPLETE'), ('LTTYPE', 'WORK'), ('LTTYPE', 'NON-WORK'), ('LTTYPE', 'OT-REF'), ('LABORSTATUS', 'ACTIVE'),
  ('LABORSTATUS', 'INACTIVE'), ('RELATETYPE', 'RELATED'), ('RELATETYPE', 'FOLLOWUP'), ('READINGSOURCE', 'ENTERED'),
  ('READINGSOURCE', 'INHERITED'), ('READINGSOURCE', 'INHERITEDFROMLOC'), ('ROLLDOWNSOURCE', 'NONE'),
  ('ROLLDOWNSOURCE', 'LOCATION'), ('ROLLDOWNSOURCE', 'ASSET'), ('ROUTESTOPSBECOME', 'CHILD'),
  ('ROUTESTOPSBECOME', 'TASK')) as t(d, v);

-- ---- classifications (service ASSETCATALOG): class structures, their specs and the objects they are used with
create table classification (classificationid varchar2(20), description varchar2(100), orgid varchar2(8), siteid varchar2(8),
  classificationuid bigint primary key);
create sequence classificationseq;
create table classstructure (classstructureid varchar2(20), classificationid varchar2(20), description varchar2(100),
  parent varchar2(20), hierarchypath varchar2(250), haschildren smallint default 0, genassetdesc smallint default 0,
  useclassindesc smallint default 1, orgid varchar2(8), siteid varchar2(8), sortorder integer, classstructureuid bigint primary key);
create sequence classstructureseq;
create table classusewith (classstructureid varchar2(20), objectname varchar2(30), objectvalue varchar2(30), description varchar2(100),
  classusewithid bigint primary key);
create sequence classusewithseq;
create table classancestor (classstructureid varchar2(20), ancestor varchar2(20), ancestorclassid varchar2(20),
  hierarchylevels integer, classancestorid bigint primary key);
create sequence classancestorseq;
insert into maxtable (tablename, uniquecolumnname) values ('CLASSSTRUCTURE', 'CLASSSTRUCTUREUID'), ('CLASSIFICATION', 'CLASSIFICATIONUID');
insert into maxobject (objectname, entityname, classname, siteorgtype, description, servicename) values
  ('CLASSSTRUCTURE', 'CLASSSTRUCTURE', 'psdi.app.assetcatalog.ClassStructureSet', 'SYSTEM', 'Class structures', 'ASSETCATALOG'),
  ('CLASSIFICATION', 'CLASSIFICATION', 'psdi.app.assetcatalog.ClassificationSet', 'SYSTEM', 'Classifications', 'ASSETCATALOG'),
  ('CLASSUSEWITH', 'CLASSUSEWITH', null, 'SYSTEM', 'Objects a class structure is used with', 'ASSETCATALOG'),
  ('CLASSANCESTOR', 'CLASSANCESTOR', 'psdi.app.assetcatalog.ClassAncestorSet', 'SYSTEM', 'Class structure ancestors', 'ASSETCATALOG');
insert into maxattribute (objectname, attributename, maxtype, length, sameasobject, sameasattribute) values
  ('ASSET', 'CLASSSTRUCTUREID', 'UPPER', 20, 'CLASSSTRUCTURE', 'CLASSSTRUCTUREID');
insert into maxattribute (objectname, attributename, maxtype, length) values ('CLASSSTRUCTURE', 'CLASSSTRUCTUREID', 'UPPER', 20);
-- a class structure's path (FldClassStructureHierarchyPath): its classifications from the top, worked out when
-- first read (stored when given with a new class structure); another path given is refused
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('CLASSSTRUCTURE', 'HIERARCHYPATH', 'ALN', 250, 'psdi.app.assetcatalog.FldClassStructureHierarchyPath');
-- a new class structure generates asset descriptions when this default is not 0
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue) values ('CLASSSTRUCTURE', 'GENASSETDESC', 'YORN', 1, '0');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('CLASSSTRUCTURE', 'HASPARENT', 'YORN', 1, 0),
  ('CLASSSTRUCTURE', 'CLASSIFICATIONDESC', 'ALN', 100, 0), ('CLASSSTRUCTURE', 'CLASSIFICATIONDESC_LONGDESCRIPTION', 'LONGALN', 32000, 0);
insert into maxrelationship (name, parent, child, whereclause) values
  ('PARENT', 'CLASSSTRUCTURE', 'CLASSSTRUCTURE', 'classstructureid = :parent'),
  ('CHILDREN', 'CLASSSTRUCTURE', 'CLASSSTRUCTURE', 'parent = :classstructureid'),
  ('CLASSUSEWITH', 'CLASSSTRUCTURE', 'CLASSUSEWITH', 'classstructureid = :classstructureid'),
  ('CLASSIFICATION_ADD', 'CLASSSTRUCTURE', 'CLASSIFICATION', 'classificationid = :classificationid');
-- a class structure's specifications (CLASSSPEC, ClassSpecSet: one of an attribute in a section, site and
-- organization; applied down and up the hierarchy) and the objects each is used with (CLASSSPECUSEWITH)
create table classspec (classstructureid varchar2(20), assetattrid varchar2(20), assetattributeid bigint, section varchar2(10),
  orgid varchar2(8), siteid varchar2(8), datatype varchar2(8), domainid varchar2(18), tableattribute varchar2(50),
  lookupname varchar2(40), measureunitid varchar2(16), attrdescprefix varchar2(8), applydownhier smallint default 0,
  inheritedfrom varchar2(250), inheritedfromid bigint, continuous smallint default 0, lineartype varchar2(16),
  classspecid bigint primary key);
create sequence classspecseq;
create table classspecusewith (classspecid bigint, classstructureid varchar2(20), assetattrid varchar2(20), section varchar2(10),
  objectname varchar2(30), sequence integer, mandatory smallint default 0, useinspec smallint default 1,
  useindesc smallint default 0, defaultalnvalue varchar2(254), defaultnumvalue decimal(15,4), defaulttablevalue varchar2(254),
  classspecusewithid bigint primary key);
create sequence classspecusewithseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description, servicename) values
  ('CLASSSPEC', 'CLASSSPEC', 'psdi.app.assetcatalog.ClassSpecSet', 'SYSTEM', 'Specifications of class structures', 'ASSETCATALOG'),
  ('CLASSSPECUSEWITH', 'CLASSSPECUSEWITH', null, 'SYSTEM', 'Objects a specification is used with', 'ASSETCATALOG');
insert into maxrelationship (name, parent, child, whereclause) values
  ('CLASSSPEC', 'CLASSSTRUCTURE', 'CLASSSPEC', 'classstructureid = :classstructureid'),
  ('ASSETATTRIBUTE', 'CLASSSPEC', 'ASSETATTRIBUTE', 'assetattrid = :assetattrid'),
  ('CLASSSPECUSEWITH', 'CLASSSPEC', 'CLASSSPECUSEWITH', 'classspecid = :classspecid');

-- ---- calibration data sheets: instruments, their numbers kept in the user's locale with the instrument's precision
create table pluscdsinstr (dsplannum varchar2(10), revisionnum integer default 0, instrseq integer, orgid varchar2(8),
  siteid varchar2(8), plantype varchar2(10), inputprecision integer default 0, outputprecision integer default 0,
  instrcalrangefrom varchar2(30), instrcalrangeto varchar2(30), caldynamic smallint default 0,
  outputrange smallint default 0, pluscdsinstrid bigint primary key);
create sequence pluscdsinstrseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values
  ('PLUSCDSINSTR', 'PLUSCDSINSTR', 'psdi.plusc.app.pluscds.PlusCDSInstrSet', 'SYSTEM', 'Data sheet instruments');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, domainid, classname, defaultvalue) values
  ('PLUSCDSINSTR', 'PLANTYPE', 'UPPER', 10, 1, 'PLUSCDSPLANTYPE', null, 'ANALOG'),
  ('PLUSCDSINSTR', 'INSTRCALRANGEFROM_NP', 'ALN', 30, 0, null, 'psdi.plusc.app.pluscds.PlusCFldDSInternationalization', null),
  ('PLUSCDSINSTR', 'INSTRCALRANGETO_NP', 'ALN', 30, 0, null, 'psdi.plusc.app.pluscds.PlusCFldDSInternationalization', null);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('PLUSCDSPLANTYPE', 'SYNONYM', 'UPPER', 10);
insert into synonymdomain (domainid, maxvalue, value, defaults, description, synonymdomainid) values
  ('PLUSCDSPLANTYPE', 'ANALOG', 'ANALOG', 1, 'Analog', synonymdomainseq.nextval),
  ('PLUSCDSPLANTYPE', 'DISCRETE', 'DISCRETE', 1, 'Discrete', synonymdomainseq.nextval);
-- data sheets (PLUSDSPLAN, by number and revision) and the approved ones linked to assets
-- (PLUSCDSASSETLINK: DSPLANNUM lists and takes only an approved data sheet, global or of the owner's
-- organization or site)
create table plusdsplan (dsplannum varchar2(10), revisionnum integer default 0, description varchar2(100),
  status varchar2(20), orgid varchar2(8), siteid varchar2(8), plusdsplanid bigint primary key);
create sequence plusdsplanseq;
create table pluscdsassetlink (dsplannum varchar2(10), revisionnum integer default 0, assetnum varchar2(12),
  siteid varchar2(8), orgid varchar2(8), pluscdsassetlinkid bigint primary key);
create sequence pluscdsassetlinkseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values
  ('PLUSDSPLAN', 'PLUSDSPLAN', null, 'SYSTEM', 'Calibration data sheets'),
  ('PLUSCDSASSETLINK', 'PLUSCDSASSETLINK', 'psdi.plusc.app.pluscds.PlusCDSAssetsLinkSet', 'SYSTEM', 'Data sheets of assets');
insert into maxattribute (objectname, attributename, maxtype, length, domainid, classname) values
  ('PLUSDSPLAN', 'STATUS', 'UPPER', 20, 'PLUSCDSSTATUS', null),
  ('PLUSCDSASSETLINK', 'DSPLANNUM', 'UPPER', 10, null, 'psdi.plusc.app.pluscds.PlusCFldDSPlanNum');
insert into maxrelationship (name, parent, child, whereclause) values
  ('PLUSCDSASSETLINK', 'ASSET', 'PLUSCDSASSETLINK', 'assetnum = :assetnum and siteid = :siteid');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('PLUSCDSSTATUS', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, description, synonymdomainid) values
  ('PLUSCDSSTATUS', 'DRAFT', 'DRAFT', 1, 'Draft', synonymdomainseq.nextval),
  ('PLUSCDSSTATUS', 'APPR', 'APPR', 1, 'Approved', synonymdomainseq.nextval);
-- asset templates (PLUSCTEMPLATE) and their spare parts (PLUSCTPSPAREPART: ITEMNUM takes no rotating item, and
-- only an item whose organization record is ACTIVE, PLANNING or PENDOBS)
create table plusctemplate (templateid varchar2(20), description varchar2(100), orgid varchar2(8), siteid varchar2(8),
  classstructureid varchar2(20), plusctemplateid bigint primary key);
create sequence plusctemplateseq;
create table plusctpsparepart (templateid varchar2(20), itemnum varchar2(30), itemsetid varchar2(8), orgid varchar2(8),
  quantity decimal(15,2), plusctpsparepartid bigint primary key);
create sequence plusctpsparepartseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values
  ('PLUSCTEMPLATE', 'PLUSCTEMPLATE', null, 'ORG', 'Asset templates'), ('PLUSCTPSPAREPART', 'PLUSCTPSPAREPART', null, 'ORG', 'Spare parts of asset templates');
insert into maxattribute (objectname, attributename, maxtype, length, classname) values
  ('PLUSCTPSPAREPART', 'ITEMNUM', 'UPPER', 30, 'psdi.plusc.app.plusctmplt.PlusCFldSparePartItemnum');
insert into maxrelationship (name, parent, child, whereclause) values
  ('PLUSCTPSPAREPART', 'PLUSCTEMPLATE', 'PLUSCTPSPAREPART', 'templateid = :templateid'),
  ('ITEM', 'PLUSCTPSPAREPART', 'ITEM', 'itemnum = :itemnum and itemsetid = :itemsetid'),
  ('ITEMORGINFOSTATUS', 'PLUSCTPSPAREPART', 'ITEMORGINFO', 'itemnum = :itemnum and itemsetid = :itemsetid and orgid = :orgid'
    || ' and status in (select value from synonymdomain where domainid = ''ITEMSTATUS'' and maxvalue in (''ACTIVE'', ''PLANNING'', ''PENDOBS''))');
-- the specifications of asset templates (PLUSCATSPEC, PlusCATSpecSet): ALNVALUE (PlusCFldSpecAlnValue) and
-- NUMVALUE (PlusCFldSpecNumValue) only of an attribute of that data type, in the domain of the class
-- specification (CLASSSPEC of the template's class structure), else of the attribute
create table pluscatspec (templateid varchar2(20), assetattrid varchar2(20), classstructureid varchar2(20), section varchar2(10),
  orgid varchar2(8), siteid varchar2(8), alnvalue varchar2(254), numvalue decimal(15,4), tablevalue varchar2(254),
  measureunitid varchar2(16), mandatory smallint default 0, pluscatspecid bigint primary key);
create sequence pluscatspecseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values
  ('PLUSCATSPEC', 'PLUSCATSPEC', 'psdi.plusc.app.plusctmplt.PlusCATSpecSet', 'ORG', 'Specifications of asset templates');
insert into maxattribute (objectname, attributename, maxtype, length, scale, classname) values
  ('PLUSCATSPEC', 'ALNVALUE', 'ALN', 254, 0, 'psdi.plusc.app.plusctmplt.PlusCFldSpecAlnValue'),
  ('PLUSCATSPEC', 'NUMVALUE', 'DECIMAL', 15, 4, 'psdi.plusc.app.plusctmplt.PlusCFldSpecNumValue');
insert into maxrelationship (name, parent, child, whereclause) values
  ('PLUSCATSPEC', 'PLUSCTEMPLATE', 'PLUSCATSPEC', 'templateid = :templateid'),
  ('ASSETATTRIBUTE', 'PLUSCATSPEC', 'ASSETATTRIBUTE', 'assetattrid = :assetattrid'),
  ('CLASSSPEC', 'PLUSCATSPEC', 'CLASSSPEC', 'classstructureid = :classstructureid and assetattrid = :assetattrid');
-- the ranges of a NUMRANGE domain (NUMRANGEDOMAIN), in which a NUMVALUE of such a domain must fit: from
-- RANGEMINIMUM (none: 0) to RANGEMAXIMUM (none: no end), in steps of RANGEINTERVAL (none: any value)
create table numrangedomain (domainid varchar2(18), rangeminimum decimal(15,4), rangemaximum decimal(15,4),
  rangeinterval decimal(15,4), siteid varchar2(8), orgid varchar2(8), numrangedomainid bigint primary key);
create sequence numrangedomainseq;
insert into maxobject (objectname, entityname, description) values ('NUMRANGEDOMAIN', 'NUMRANGEDOMAIN', 'Numeric ranges');
-- the loop location of a calibration asset: a location of its site marked PLUSCLOOP (the list shows those)
alter table asset add column if not exists plusclploc varchar2(12);
insert into maxattribute (objectname, attributename, maxtype, length, persistent, classname) values
  ('ASSET', 'PLUSCLPLOC', 'UPPER', 12, 1, 'psdi.plusc.app.asset.PlusCFldAssetLoopLocation'), ('ASSET', 'PLUSCNEWLPLOC', 'UPPER', 12, 0, null);
insert into maxrelationship (name, parent, child, whereclause) values
  ('PLUSCLPLOC', 'ASSET', 'LOCATIONS', 'location = :plusclploc and siteid = :siteid');

-- ---- messages
insert into maxmessages (msggroup, msgkey, msgid, value) select g, k, i, v from (values
  ('pm', 'WOGenerated', 'BMXAA2001I', 'PM {0} generated work order {1}.'),
  ('pm', 'WOGenerationFailed', 'BMXAA2002E', 'PM {0} generated no work order: {1}'),
  ('pm', 'PMNotActive', 'BMXAA2003E', 'PM {0} is not active.'),
  ('pm', 'WogenMessage', 'BMXAA2004I', 'Generating the work orders of the PMs of site {0}.'),
  ('pm', 'CronPMGenWOResult', 'BMXAA2005I', 'Work order generation of {0} for site {1}:'),
  ('pm', 'GenWOEmailSubject', 'BMXAA2006I', 'Work orders generated from PMs for site {0}'),
  ('pm', 'lastWoGenReadPositive', 'BMXAA2007E', 'The reading at the last generated work order may not be negative.'),
  ('pm', 'lastWoGenReadExceedRollover', 'BMXAA2008E', 'The reading at the last generated work order exceeds the rollover.'),
  ('pm', 'MissingInfoForPMStatusChange', 'BMXAA2009E', 'PM {1} cannot change to {0} without {2}.'),
  ('pmwogencron', 'header', 'BMXAA2010I', 'PM work order generation'),
  ('pmwogencron', 'serverPMWOGen', 'BMXAA2011I', 'Server:'),
  ('pmwogencron', 'startDateTimePMWOGen', 'BMXAA2012I', 'Started:'),
  ('pmwogencron', 'endDateTimePMWOGen', 'BMXAA2013I', 'Ended:'),
  ('pmwogencron', 'cronTaskInstancePMWOGen', 'BMXAA2014I', 'Cron task instance:'),
  ('pmwogencron', 'problemsGeneratePMWOGen', 'BMXAA2015I', 'Work orders that could not be generated:'),
  ('pmwogencron', 'successGeneratePMWOGen', 'BMXAA2016I', 'Work orders generated:'),
  ('system', 'maxvarnotfound', 'BMXAA2017E', 'These settings are not defined: {0}'),
  ('workorder', 'CannotChangeStatus', 'BMXAA2020E', 'The work order cannot change from status {0} to {1}.'),
  ('workorder', 'InvalidStatus', 'BMXAA2021E', '{0} is not a work order status.'),
  ('workorder', 'WOHistory', 'BMXAA2022E', 'Work order {0} is history and cannot be changed.'),
  ('workorder', 'SchedDateLaterThanFinConst', 'BMXAA2063Y', 'The new start of work order {0} is after its finish-no-later-than constraint. Continue?'),
  ('workorder', 'SchedDateEarlierThanStConst', 'BMXAA2064Y', 'The new start of work order {0} is before its start-no-earlier-than constraint. Continue?'),
  ('assetcatalog', 'duplicateCommonSpec', 'BMXAA2065E', 'Attribute {0} is already a specification of this record.'),
  ('workorder', 'TimerAlreadyStarted', 'BMXAA2023E', 'Your timer on work order {0} is already running.'),
  ('workorder', 'NoActiveTimer', 'BMXAA2024E', 'You have no running timer on work order {0}.'),
  ('workorder', 'NoLaborForUser', 'BMXAA2025E', 'User {0} has no labor record.'),
  ('workorder', 'NoAssetForDowntime', 'BMXAA2026E', 'Work order {0} has no asset to report downtime for.'),
  ('workorder', 'NeedDowntime', 'BMXAA2027E', 'Report the downtime of the asset before completing the work order.'),
  ('workorder', 'finishbeforestart', 'BMXAA2028E', 'The finish date is before the start date.'),
  ('workorder', 'needwotomodify', 'BMXAA2029E', 'Planned labor and tools are entered on their work order: give the number of a work order of the site.'),
  ('jobplan', 'needjptomodify', 'BMXAA2030E', 'A job plan is needed to change its lines.'),
  ('jobplan', 'duplicatetask', 'BMXAA2031E', 'Task {0} already exists for organization {1}, site {2}.'),
  ('jobplan', 'labornotvalidjptask', 'BMXAA2032E', 'Task {0} is not a task of the job plan for organization {1}, site {2}.'),
  ('jobplan', 'nolabororcraft', 'BMXAA2033E', 'Enter a labor code or a craft.'),
  ('labor', 'InvalidCraft', 'BMXAA2034E', 'The craft has no matching craft rate.'),
  ('labor', 'AssignedLaborStatus', 'BMXAA2037E', 'Labor {0} is assigned to work that is not finished and stays active.'),
  ('labor', 'AssignedJPLaborStatus', 'BMXAA2038E', 'Labor {0} is on a job plan of work that is not finished and stays active.'),
  ('labor', 'InactivePersonStatus', 'BMXAA9150E', 'The person of the labor is not active, so the labor cannot be made active.'),
  ('labor', 'StatusChangeSuccess', 'BMXAA2039I', 'The status of labor {0} was changed.'),
  ('labor', 'samestatuslabor', 'BMXAA2093W', 'Labor {0} already has that status.'),
  ('labor', 'InvalidLabor', 'BMXAA2094E', 'The labor has no craft rate of the organization.'),
  ('labor', 'quantitynegative', 'BMXAA2095E', 'The quantity must be zero or more.'),
  ('route', 'needRouteOwner', 'BMXAA2035E', 'A route stop needs its route.'),
  ('route', 'selectassetlocation', 'BMXAA2036E', 'Enter an asset or a location for the route stop.'),
  ('measurement', 'WorkGeneration', 'BMXAA2040E', 'Measure point {0} could not generate work.'),
  ('measurement', 'CannotGenerateWO', 'BMXAA2041E', 'No work order was generated.'),
  ('measurement', 'WOGeneratedByMP', 'BMXAA2066I', 'Work order {0} was generated for measure point {1}.'),
  ('measurement', 'woAlreadyGen', 'BMXAA2067E', 'Work order {0} was already generated for the last measurement of measure point {1}.'),
  ('measurement', 'AssetOrLocRequired', 'BMXAA9100E', 'Enter the asset or location of the measure point before its PM.'),
  ('measurement', 'assetorlocrequiredforsave', 'BMXAA9101E', 'A measure point needs an asset or a location.'),
  ('measurement', 'BadPMforMeasurePoint', 'BMXAA9141E', 'PM {0} is no active PM of asset {1}.'),
  ('measurement', 'BadLocPMforMeasurePoint', 'BMXAA9142E', 'PM {0} is no active PM of location {1}.'),
  ('measurement', 'warningallrequiredforsave', 'BMXAA9102E', 'A measure point of a gauge meter needs an upper or a lower warning limit.'),
  ('measurement', 'upperactionrequiredforsave', 'BMXAA9103E', 'A measure point with an upper warning limit needs an upper action limit.'),
  ('measurement', 'ulworkplanrequiredforsave', 'BMXAA9104E', 'A measure point with an upper warning limit needs the PM or job plan of its upper limit.'),
  ('measurement', 'loweractionrequiredforsave', 'BMXAA9105E', 'A measure point with a lower warning limit needs a lower action limit.'),
  ('measurement', 'llworkplanrequiredforsave', 'BMXAA9106E', 'A measure point with a lower warning limit needs the PM or job plan of its lower limit.'),
  ('meter', 'nofuturereadings', 'BMXAA9107E', 'A reading cannot be dated in the future.'),
  ('measurepointwogencron', 'header', 'BMXAA2068I', 'Measure point work order generation'),
  ('measurepointwogencron', 'WogenMessage', 'BMXAA2069I', 'Generating the work orders of the measure points of site {0}.'),
  ('measurepointwogencron', 'CronCondMonGenWOResult', 'BMXAA2070I', 'Work order generation for site {0} finished at {1}.'),
  ('measurepointwogencron', 'subject', 'BMXAA2071I', 'Work orders generated from measure points for site {0}'),
  ('meter', 'readingDateNotUnique', 'BMXAA2050E', 'Meter {0} already has a reading of that date.'),
  ('meter', 'invalidDecimal', 'BMXAA2051E', '{0} is not a number.'),
  ('meter', 'alreadyOnAsset', 'BMXAA2052E', 'Meter {0} is already on the asset.'),
  ('meter', 'alreadyOnLocation', 'BMXAA2053E', 'Meter {0} is already on the location.'),
  ('asset', 'assetStatusOverlap', 'BMXAA2060E', 'The downtime overlaps the period before it.'),
  ('asset', 'invalidnewdate', 'BMXAA2061E', 'The asset already has a status change at or after that date.'),
  ('asset', 'InvalidAsset', 'BMXAA2058E', '{1} is not an asset of the site.'),
  ('asset', 'NotValidAsset', 'BMXAA2059E', '{1} is not a valid asset.'),
  ('locations', 'usernotauthorizedstore', 'BMXAA2062E', 'User {1} may not use storeroom {0}.')
  ) as t(g, k, i, v);

-- ---- cron tasks: work orders from PMs (parameters logfile, siteid, instance_pm_sqlwhere) and
-- from measure points (its getParameters names them)
insert into crontaskdef (crontaskname, classname, description, crontaskdefid) values ('PMWOGENCRONTASK', 'psdi.app.pm.PMWoGenCronTask', 'Generates the work orders of the PMs due', crontaskdefseq.nextval);
insert into crontaskinstance (crontaskname, instancename, schedule, runasuserid, active, crontaskinstanceid) values ('PMWOGENCRONTASK', 'PMWOGEN01', '1d,0,0,1,*,*,*,*,*,*', 'MAXADMIN', 0, crontaskinstanceseq.nextval);
insert into crontaskparam (crontaskname, instancename, parameter, value, crontaskparamid) values ('PMWOGENCRONTASK', 'PMWOGEN01', 'logfile', 'cronlogger', crontaskparamseq.nextval);
insert into crontaskparam (crontaskname, instancename, parameter, value, crontaskparamid) values ('PMWOGENCRONTASK', 'PMWOGEN01', 'siteid', null, crontaskparamseq.nextval);
insert into crontaskparam (crontaskname, instancename, parameter, value, crontaskparamid) values ('PMWOGENCRONTASK', 'PMWOGEN01', 'instance_pm_sqlwhere', null, crontaskparamseq.nextval);
-- the five settings a site gives it (MAXVARS by SITEID), of type SITE
insert into maxvartype (varname, vartype, maxvartypeid) values ('AUTOPMWOGEN', 'SITE', maxvartypeseq.nextval),
  ('WOGENEMAIL', 'SITE', maxvartypeseq.nextval), ('WOGENERATIONDAYS', 'SITE', maxvartypeseq.nextval),
  ('WOGENUSEFREQCRITRA', 'SITE', maxvartypeseq.nextval), ('WOGENWHERECLAUSE', 'SITE', maxvartypeseq.nextval);
insert into crontaskdef (crontaskname, classname, description, crontaskdefid) values ('MEASUREPOINTWOGEN', 'psdi.app.measurement.MeasurePointWoGenCronTask', 'Generates the work orders of the measure points past their limits', crontaskdefseq.nextval);
insert into crontaskinstance (crontaskname, instancename, schedule, runasuserid, active, crontaskinstanceid) values ('MEASUREPOINTWOGEN', 'MPWOGEN01', '1d,0,0,1,*,*,*,*,*,*', 'MAXADMIN', 0, crontaskinstanceseq.nextval);
insert into crontaskparam (crontaskname, instancename, parameter, value, crontaskparamid) values
  ('MEASUREPOINTWOGEN', 'MPWOGEN01', 'emailto', null, crontaskparamseq.nextval),
  ('MEASUREPOINTWOGEN', 'MPWOGEN01', 'logfile', 'stdout', crontaskparamseq.nextval),
  ('MEASUREPOINTWOGEN', 'MPWOGEN01', 'orgid', null, crontaskparamseq.nextval),
  ('MEASUREPOINTWOGEN', 'MPWOGEN01', 'siteid', null, crontaskparamseq.nextval);
-- the settings a site gives it (MAXVARS by SITEID), of type SITE
insert into maxvartype (varname, vartype, maxvartypeid) values ('AUTOMPWOGEN', 'SITE', maxvartypeseq.nextval),
  ('MPWOGENUSECRITERIA', 'SITE', maxvartypeseq.nextval), ('MPWOGENEMAIL', 'SITE', maxvartypeseq.nextval);
insert into maxpropvalue (propname, propvalue) values ('mxe.wogen.FormatCronTaskEmail', '1');

-- ---- work order classes (change, release, activity) over WORKORDER, and task relations
insert into maxobject (objectname, entityname, classname, siteorgtype, description, extendsobject, servicename) values
  ('WOCHANGE', 'WORKORDER', 'psdi.app.workorder.WOChangeSet', 'SITE', 'Change work orders', 'WORKORDER', 'WORKORDER'),
  ('WORELEASE', 'WORKORDER', 'psdi.app.workorder.WOReleaseSet', 'SITE', 'Release work orders', 'WORKORDER', 'WORKORDER'),
  ('WOACTIVITY', 'WORKORDER', 'psdi.app.workorder.WOActivitySet', 'SITE', 'Activity work orders', 'WORKORDER', 'WORKORDER');
create table wotaskrelation (wonum varchar2(10), siteid varchar2(8), orgid varchar2(8), predrefwonum varchar2(10),
  predwonum varchar2(10), predtaskid integer, reltype varchar2(16), leadlaghours decimal(15,2) default 0,
  optimize smallint default 0, optsplit smallint default 0, wotaskrelationid bigint primary key);
create sequence wotaskrelationseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description, servicename) values
  ('WOTASKRELATION', 'WOTASKRELATION', 'psdi.app.workorder.WOTaskRelationSet', 'SITE', 'Task relations', 'WORKORDER');
insert into maxrelationship (name, parent, child, whereclause) values
  ('WOTASKRELATION', 'WORKORDER', 'WOTASKRELATION', 'wonum = :wonum and siteid = :siteid');

-- ---- the work order app's actions (WOAppBean): deletion, safety plan, meters, similar work, links
alter table workorder add column if not exists problemcode varchar2(8);
-- the repair facility of a work order (a follow-up is given one in WOTRACK's createWOWithRepFacility
-- where an organization's WOENABLEREPFAC is 1; measure points give theirs to the work they generate)
alter table workorder add column if not exists repairfacility varchar2(12);
alter table workorder add column if not exists repfacsiteid varchar2(8);
insert into maxrelationship (name, parent, child, whereclause) values
  ('CHILDNOTASK', 'WORKORDER', 'WORKORDER', 'parent = :wonum and siteid = :siteid and istask = 0'),
  ('DOCLINKS', 'WORKORDER', 'DOCLINKS', 'ownertable = ''WORKORDER'' and ownerid = :workorderid');
insert into maxmessages (msggroup, msgkey, msgid, value) select g, k, i, v from (values
  ('workorder', 'CannotDeleteWO', 'BMXAA2080E', 'Work order {0} has actuals or is history and cannot be deleted.'),
  ('workorder', 'hasChild', 'BMXAA2081Y', 'The work order has child work orders. Delete them too (Yes) or keep them as top-level work orders (No)?'),
  ('workorder', 'removeSafetyPlan', 'BMXAA2082Y', 'Remove the safety plan of work order {0}?'),
  ('workorder', 'safeplanWO', 'BMXAA2083I', 'The safety plan of work order {0} was removed.'),
  ('workorder', 'NoAssetLocForMeter', 'BMXAA2084E', 'Work order {0} has no asset or location to read meters of.'),
  ('workorder', 'problemalreadyreported', 'BMXAA2085E', 'This problem is already reported on another open work order.'),
  ('system', 'deletecontinue', 'BMXAA2086Y', 'Delete record {0}?'),
  ('system', 'deleterecord', 'BMXAA2087I', 'Record {0} was deleted.'),
  ('workorder', 'StatusChangeSuccess', 'BMXAA2088I', 'The status was changed.')
  ) as t(g, k, i, v);
alter table workorder add column if not exists assignedownergroup varchar2(10);

-- ---- the work order app (WOTRACK, WOAppBean) and its Change Status dialog (WOChangeStatusBean)
insert into maxattribute (objectname, attributename, maxtype, length, persistent, domainid) values
  ('WOCHANGESTATUS', 'WOSTATUS', 'UPPER', 16, 0, 'WOSTATUS'), ('WOCHANGESTATUS', 'SINGLEWO', 'ALN', 1, 0, null),
  ('WOCHANGESTATUS', 'PRINTREPORT', 'YORN', 1, 0, null), ('WOCHANGESTATUS', 'REPORTNAME', 'ALN', 100, 0, null);

-- ---- labor entered by crew (EnterByCrewBean): tool transactions, and the objects in memory of the
-- crew's entry screen (LABTRANSENTERBY with its labor, tool and assignment rows)
create table tooltrans (itemnum varchar2(30), itemsetid varchar2(8), refwo varchar2(10), siteid varchar2(8),
  orgid varchar2(8), toolqty decimal(15,2) default 1, toolhrs decimal(15,2) default 0, toolrate decimal(10,2) default 0,
  linecost decimal(15,2) default 0, transdate timestamp, amcrew varchar2(8), rotassetnum varchar2(12),
  tooltransid bigint primary key);
create sequence tooltransseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values
  ('TOOLTRANS', 'TOOLTRANS', 'psdi.app.tool.ToolTransSet', 'SITE', 'Tool transactions');
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values
  ('LABTRANSENTERBY', null, 'psdi.app.labor.virtual.LabTransEnterBySet', 0, 'SITE', 'Labor entered by crew'),
  ('AMCREWWOLAB', null, 'com.ibm.tivoli.maximo.amcrew.app.labor.CrewEntryTmpSet', 0, 'SITE', 'Labor of a crew on a work order'),
  ('AMCREWWOTL', null, 'com.ibm.tivoli.maximo.amcrew.app.labor.CrewEntryTmpSet', 0, 'SITE', 'Tools of a crew on a work order'),
  ('WMASSIGNTMP', null, 'com.ibm.tivoli.maximo.amcrew.app.labor.CrewEntryTmpSet', 0, 'SITE', 'Assignments of a crew on its work date');
insert into maxattribute (objectname, attributename, maxtype, length, scale, persistent) values
  ('LABTRANSENTERBY', 'AMCREW', 'UPPER', 8, 0, 0), ('LABTRANSENTERBY', 'WORKDATE', 'DATE', 0, 0, 0),
  ('LABTRANSENTERBY', 'SITEID', 'UPPER', 8, 0, 0), ('LABTRANSENTERBY', 'ORGID', 'UPPER', 8, 0, 0),
  ('AMCREWWOLAB', 'LABORCODE', 'UPPER', 8, 0, 0), ('AMCREWWOLAB', 'CRAFT', 'UPPER', 8, 0, 0),
  ('AMCREWWOLAB', 'SKILLLEVEL', 'UPPER', 15, 0, 0), ('AMCREWWOLAB', 'POSITION', 'UPPER', 12, 0, 0),
  ('AMCREWWOLAB', 'REFWO', 'UPPER', 10, 0, 0), ('AMCREWWOLAB', 'SITEID', 'UPPER', 8, 0, 0),
  ('AMCREWWOLAB', 'PREMIUMPAYCODE', 'UPPER', 8, 0, 0), ('AMCREWWOLAB', 'TOTALREGULARHOURS', 'DECIMAL', 15, 2, 0),
  ('AMCREWWOLAB', 'TOTALPREMIUMPAYHOURS', 'DECIMAL', 15, 2, 0), ('AMCREWWOLAB', 'TOTALACTUALHOURS', 'DECIMAL', 15, 2, 0),
  ('AMCREWWOTL', 'ITEMNUM', 'UPPER', 30, 0, 0), ('AMCREWWOTL', 'ITEMSETID', 'UPPER', 8, 0, 0),
  ('AMCREWWOTL', 'REFWO', 'UPPER', 10, 0, 0), ('AMCREWWOTL', 'SITEID', 'UPPER', 8, 0, 0),
  ('AMCREWWOTL', 'TOOLQTY', 'DECIMAL', 15, 2, 0), ('AMCREWWOTL', 'TOOLHRS', 'DECIMAL', 15, 2, 0),
  ('WMASSIGNTMP', 'ASSIGNMENTID', 'BIGINT', 0, 0, 0), ('WMASSIGNTMP', 'WONUM', 'UPPER', 10, 0, 0),
  ('WMASSIGNTMP', 'SITEID', 'UPPER', 8, 0, 0), ('WMASSIGNTMP', 'LABORHRS', 'DECIMAL', 15, 2, 0),
  ('WMASSIGNTMP', 'STATUS', 'UPPER', 20, 0, 0);
insert into maxrelationship (name, parent, child, whereclause) values
  ('TOOLTRANS', 'WORKORDER', 'TOOLTRANS', 'refwo = :wonum and siteid = :siteid'),
  ('LABTRANSENTERBY', 'WORKORDER', 'LABTRANSENTERBY', ''),
  ('AMCREW', 'LABTRANSENTERBY', 'AMCREW', 'amcrew = :amcrew and orgid = :orgid'),
  ('AMCREWWOLAB', 'LABTRANSENTERBY', 'AMCREWWOLAB', ''),
  ('AMCREWWOTL', 'LABTRANSENTERBY', 'AMCREWWOTL', ''),
  ('WMASSIGNTMP', 'LABTRANSENTERBY', 'WMASSIGNTMP', ''),
  ('LABTRANSWORKPERIOD', 'LABTRANSENTERBY', 'WORKPERIOD', 'orgid = :orgid'),
  ('AMCREWMODAVAIL', 'AMCREW', 'AMCREWMODAVAIL', 'amcrew = :amcrew and orgid = :orgid');
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values
  ('AMCREWMODAVAIL', 'AMCREWMODAVAIL', null, 'ORG', 'Modified availability of crews');
-- a new labor transaction is work unless said otherwise (FldLabTransType.init reads its type)
update maxattribute set defaultvalue = 'WORK' where objectname = 'LABTRANS' and attributename = 'TRANSTYPE';

-- ---- a PM's job plan (FldPMJpnum): the job plan's downtime flag and revision, the job plan sequence
alter table pm add column if not exists reqasstdwntime smallint default 0;
alter table pm add column if not exists jpseqinuse smallint default 0;
alter table pm add column if not exists jpassets smallint default 0;
alter table pm add column if not exists jpincludeclassless smallint default 1;
alter table pm add column if not exists jpclass varchar2(16);
alter table jobplan add column if not exists reqasstdwntime smallint default 0;
create table jobplanclass (jobplanid bigint, woclass varchar2(16), jobplanclassid bigint primary key);
create sequence jobplanclassseq;
create table jpassetsplink (jobplanid bigint, location varchar2(12), assetnum varchar2(12), itemnum varchar2(30),
  siteid varchar2(8), orgid varchar2(8), jpassetsplinkid bigint primary key);
create sequence jpassetsplinkseq;
create table pmsequence (pmnum varchar2(8), siteid varchar2(8), orgid varchar2(8), jpnum varchar2(10),
  interval integer, pmsequenceid bigint primary key);
create sequence pmsequenceseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, description) values
  ('PMSEQUENCE', 'PMSEQUENCE', null, 'SITE', 'Job plan sequence of a PM');
insert into maxrelationship (name, parent, child, whereclause) values
  ('PMSEQUENCE', 'PM', 'PMSEQUENCE', 'pmnum = :pmnum and siteid = :siteid');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, classname) values
  ('PM', 'JPNUM', 'UPPER', 10, 1, 'psdi.app.pm.FldPMJpnum'), ('PM', 'PLUSCJPREVNUM_NP', 'INTEGER', 0, 0, null);
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue) values ('PM', 'JPINCLUDECLASSLESS', 'YORN', 1, '1');
-- a work order's job plan (FldWOJobPlan): choosing one copies its tasks, labor, materials and tools
-- into the work plan and takes its downtime flag; the lookup filters by the work order's JPASSETS,
-- JPCLASS and JPINCLUDECLASSLESS; a job plan's lines are those of its revision, 0 for a new plan; a
-- planned material without a storeroom takes the site's default storeroom (LOCATIONS.ISDEFAULT)
alter table workorder add column if not exists reqasstdwntime smallint default 0;
alter table workorder add column if not exists jpassets smallint default 0;
alter table workorder add column if not exists jpincludeclassless smallint default 1;
alter table workorder add column if not exists jpclass varchar2(16);
alter table locations add column if not exists isdefault smallint default 0;
insert into maxattribute (objectname, attributename, maxtype, length, classname, defaultvalue) values
  ('WORKORDER', 'JPNUM', 'UPPER', 10, 'psdi.app.workorder.FldWOJobPlan', null),
  ('WORKORDER', 'JPINCLUDECLASSLESS', 'YORN', 1, null, '1'),
  ('JOBPLAN', 'PLUSCREVNUM', 'INTEGER', 0, null, '0');
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('workorder', 'notvalidciforwo', 'BMXAA3030E', '{0} {1} is not an {2} job plan of the work order''s organization or site.'),
  ('workorder', 'LocMissing', 'BMXAA3031E', 'A planned material needs a storeroom: give its storeroom, or a default storeroom in the user''s profile.'),
  ('workorder', 'needstoreroomsite', 'BMXAA3032E', 'The storeroom of a planned material needs its site (STORELOCSITE).');
-- a job plan's material lines made in the Job Plans app (JobItem): an ITEM line reserved AUTOMATIC unless said
-- otherwise (the work order's planned material copies both, WPMaterial.copyPlan), on a task of the plan, a
-- storeroom with its site
insert into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue) values
  ('JOBMATERIAL', 'LINETYPE', 'UPPER', 20, 'LINETYPE', 'ITEM'),
  ('JOBMATERIAL', 'RESTYPE', 'UPPER', 20, 'DISPLAYRESTYPE', 'AUTOMATIC');
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('jobplan', 'materialnotvalidjptask', 'BMXAA2114E', 'Task {0} is not a task of the job plan for organization {1}, site {2}: the material cannot be on it.'),
  ('jobplan', 'needstorelocsite', 'BMXAA2116E', 'A line with a storeroom needs the storeroom''s site.'),
  ('jobplan', 'needorgid', 'BMXAA2117E', 'A line with a storeroom site or a vendor needs its organization.');
-- the work order of a plan line or a transaction (the budget rules' relation to their owner)
insert into maxrelationship (name, parent, child, whereclause) values
  ('WORKORDER', 'WPLABOR', 'WORKORDER', 'wonum = :wonum and siteid = :siteid'),
  ('WORKORDER', 'WPMATERIAL', 'WORKORDER', 'wonum = :wonum and siteid = :siteid'),
  ('WORKORDER', 'WPTOOL', 'WORKORDER', 'wonum = :wonum and siteid = :siteid'),
  ('WORKORDER', 'LABTRANS', 'WORKORDER', 'wonum = :refwo and siteid = :siteid'),
  ('WORKORDER', 'TOOLTRANS', 'WORKORDER', 'wonum = :refwo and siteid = :siteid');
-- what was charged to a work order (WO.chargeActuals from each labor, tool and material transaction,
-- costed at the labor's craft rate and the tool's rate in its organization), shown on its Actuals:
-- the transactions of the work order and its tasks (ShowActualMboSet, one list a relationship)
alter table workorder add column if not exists actlabcost decimal(15,2) default 0;
alter table itemorginfo add column if not exists toolrate decimal(10,2) default 0;
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values
  ('SHOWACTUALLABOR', null, 'psdi.app.workorder.virtual.ShowActualLaborSet', 0, 'SITE', 'Labor charged to a work order and its tasks'),
  ('SHOWACTUALMATERIAL', null, 'psdi.app.workorder.virtual.ShowActualMaterialSet', 0, 'SITE', 'Material issued to a work order and its tasks'),
  ('SHOWACTUALTOOL', null, 'psdi.app.workorder.virtual.ShowActualToolSet', 0, 'SITE', 'Tools used on a work order and its tasks');
insert into maxrelationship (name, parent, child, whereclause) values
  ('MATUSETRANS', 'WORKORDER', 'MATUSETRANS', 'refwo = :wonum and tositeid = :siteid'),
  ('SHOWACTUALLABOR', 'WORKORDER', 'SHOWACTUALLABOR', ''), ('SHOWACTUALMATERIAL', 'WORKORDER', 'SHOWACTUALMATERIAL', ''),
  ('SHOWACTUALTOOL', 'WORKORDER', 'SHOWACTUALTOOL', ''),
  ('INVRESERVETOOL', 'WORKORDER', 'INVRESERVE', 'wonum = :wonum and siteid = :siteid and requestnum in (select requestnum from wptool where wonum = :wonum and siteid = :siteid)');
-- the work order an issue is for (FldInterfaceWonum): one of the site's, kept in REFWO; an issue entered for a
-- task (ENTEREDASTASK) shows its parent and the task's number (TASKID)
alter table matusetrans add column if not exists taskid integer;
alter table matusetrans add column if not exists enteredastask smallint default 0;
insert into maxattribute (objectname, attributename, maxtype, length, classname) values ('MATUSETRANS', 'WONUM', 'UPPER', 25, 'psdi.app.workorder.FldInterfaceWonum');
insert into maxmessages (msggroup, msgkey, msgid, value) values ('workorder', 'InvalidWorkOrder', 'BMXAA9301E', '{1} is not a work order of the site.');
-- a work order's reservations go when it is closed or cancelled (CLOSE), or already when it is
-- completed (COMPLETE) (WOStatusHandler)
insert into maxvars (varname, varvalue, vartype, maxvarsid) values ('WOSTATUSCLEARRESV', 'CLOSE', 'ORG', maxvarsseq.nextval);
insert into maxvars (varname, varvalue, vartype, maxvarsid) values ('WOENABLEREPFAC', '0', 'ORG', maxvarsseq.nextval);
-- a planned material line with material issued for it stays (WPMaterial.canDelete)
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('workorder', 'deletewpmaterial', 'BMXAA9300E', 'The planned material cannot be deleted: material was issued to the work order for it.');
-- an assignment (one made for planned labor, WPLabor.updateAssignments) waits to be assigned
update maxattribute set defaultvalue = 'WAITASGN' where objectname = 'ASSIGNMENT' and attributename = 'STATUS';
insert into maxmessages (msggroup, msgkey, msgid, value) select g, k, i, v from (values
  ('amcrew', 'labor_totacthrs_high', 'BMXAA2089E', 'The actual hours of labor {0} are more than its regular and premium pay hours.'),
  ('amcrew', 'labor_totacthrs_low', 'BMXAA2090E', 'The actual hours of labor {0} are less than its regular and premium pay hours.'),
  ('workman', 'nocrew', 'BMXAA2091E', 'Choose a crew.'),
  ('ltenterby', 'noworkdate', 'BMXAA2092E', 'Choose a work date.')
  ) as t(g, k, i, v);
-- the questions of deleting a work order are answered yes or no (WOAppBean.DELETE: yes deletes the
-- children too, no keeps them as top-level work orders)
update maxmessages set options = 24 where msggroup = 'system' and msgkey = 'deletecontinue';
update maxmessages set options = 28 where msggroup = 'workorder' and msgkey = 'hasChild';
-- the unique id of a work order row, also for the objects over WORKORDER (WOCHILDREN, WOCHANGE, ...)
insert into maxtable (tablename, uniquecolumnname) values ('WORKORDER', 'WORKORDERID');
-- the change status dialog of the list tab asks whether to run in the background (WOChangeStatusBean)
insert into maxattribute (objectname, attributename, maxtype, length, persistent, defaultvalue) values
  ('WOCHANGESTATUS', 'ASYNC', 'YORN', 1, 0, '0');

-- the specifications of assets (an attribute's text or number, along a measured stretch of a linear asset),
-- read as segments by psdi.util.PreparedScriptHelper, which automation scripts call
create table assetattribute (assetattrid varchar2(20), description varchar2(100), datatype varchar2(8), orgid varchar2(8),
  assetattributeid bigint primary key);
create sequence assetattributeseq;
create table assetspec (assetnum varchar2(12), siteid varchar2(8), orgid varchar2(8), assetattrid varchar2(20),
  alnvalue varchar2(254), numvalue decimal(15,4), startmeasure decimal(15,4), endmeasure decimal(15,4),
  startmeasureunitid varchar2(16), endmeasureunitid varchar2(16), assetspecid bigint primary key);
create sequence assetspecseq;
insert into maxobject (objectname, entityname, siteorgtype, description) values
  ('ASSETATTRIBUTE', 'ASSETATTRIBUTE', 'ORG', 'Attributes of specifications'), ('ASSETSPEC', 'ASSETSPEC', 'SITE', 'Specifications of assets');
insert into maxrelationship (name, parent, child, whereclause) values
  ('ASSETSPEC', 'ASSET', 'ASSETSPEC', 'assetnum = :assetnum and siteid = :siteid'),
  ('ASSETATTRIBUTE', 'ASSETSPEC', 'ASSETATTRIBUTE', 'assetattrid = :assetattrid');
-- an attribute's data type and value list (DATATYPE, domain) decide what value a specification takes
alter table assetattribute add column if not exists domainid varchar2(18);
update maxobject set classname = 'psdi.app.assetcatalog.AssetAttributeSet' where objectname = 'ASSETATTRIBUTE';
-- a specification's attribute (FldCommonSpecAssetAttrid): one of ASSETATTRIBUTE, once a specification of its
-- record (section aside), whose unit it takes when picked from the list
alter table assetattribute add column if not exists measureunitid varchar2(16);
alter table assetspec add column if not exists measureunitid varchar2(16);
alter table assetspec add column if not exists section varchar2(10);
insert into maxattribute (objectname, attributename, maxtype, length, classname) values
  ('ASSETSPEC', 'ASSETATTRID', 'UPPER', 20, 'psdi.app.assetcatalog.FldCommonSpecAssetAttrid'),
  ('PDSPEC', 'ASSETATTRID', 'UPPER', 20, 'psdi.app.assetcatalog.FldCommonSpecAssetAttrid');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('DATATYPE', 'SYNONYM', 'UPPER', 8);
insert into synonymdomain (domainid, maxvalue, value, description, defaults, synonymdomainid) values
  ('DATATYPE', 'ALN', 'ALN', 'Text', 1, synonymdomainseq.nextval), ('DATATYPE', 'NUMERIC', 'NUMERIC', 'Number', 1, synonymdomainseq.nextval);
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('ASSETATTRIBUTE', 'DATATYPE', 'UPPER', 8, 'DATATYPE');
-- the texts of the messages that these classes raise
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('asset', 'assethasinvcost', 'BMXAA9560E', 'The asset has an inventory cost: a capitalized item cannot be set on it.'),
  ('asset', 'assetStatusNoAdd', 'BMXAA9561E', 'Downtime is changed only from an asset, a work order or the assets of a work order.'),
  ('asset', 'dtstartdatealreadyreported', 'BMXAA9562E', 'A status change of the asset is already reported at this date.'),
  ('asset', 'notinventoryloc', 'BMXAA9563E', 'The asset is at a storeroom: its item cannot be changed there.'),
  ('asset', 'rotNotSpare', 'BMXAA9564E', 'A rotating item cannot be a spare part.'),
  ('asset', 'spancompdtreport', 'BMXAA9565E', 'The downtime report that ends at {0} must start before {1}, the next status change of the asset.'),
  ('asset', 'splitcompdtreport', 'BMXAA9566E', 'The status of asset {0} that follows this date is a running status: the downtime report cannot be put here.'),
  ('assetcatalog', 'addClassStructureCheckOrgSite', 'BMXAA9567Y', '{0} is empty. Add the classification without it?'),
  ('assetcatalog', 'canNotAddforNullRequiredFld', 'BMXAA9568E', 'The parent classification has a {0}: it cannot be empty here.'),
  ('assetcatalog', 'classStructureIsUsed', 'BMXAA9569E', 'Records use this classification: it cannot be deleted.'),
  ('assetcatalog', 'duplicateKey', 'BMXAA9570E', '{0} {1} in {2} {3} is already a specification of the classification.'),
  ('assetcatalog', 'duplicateSequence', 'BMXAA9571E', '{0} {1} is already the sequence of another specification.'),
  ('assetcatalog', 'incorrectlySetAlnValue', 'BMXAA9572E', 'Attribute {0} is not of type ALN or DATE: it takes no text value.'),
  ('assetcatalog', 'invalidClass', 'BMXAA9573E', 'Classification {0} holds values that are not valid.'),
  ('assetcatalog', 'invalidPath', 'BMXAA9574E', '{0} is not a classification path.'),
  ('assetcatalog', 'invalidValueForDomain', 'BMXAA9575E', '{0} is not a value of domain {1}.'),
  ('assetcatalog', 'negativeSortOrder', 'BMXAA9576E', 'The sort order cannot be negative.'),
  ('assetcatalog', 'orgMisMatch', 'BMXAA9577E', 'Organization {0} is not {1}, the organization of the parent classification.'),
  ('assetcatalog', 'orgSiteValidation', 'BMXAA9578E', '{0} cannot be set to {1}: a record of the classification has another {2} or none.'),
  ('assetcatalog', 'siteMisMatch', 'BMXAA9579E', 'Site {0} is not {1}, the site of the parent classification.'),
  ('assetcatalog', 'subClassStructureIsUsed', 'BMXAA9580E', 'Classification {0} under this one cannot be deleted.'),
  ('assetcatalog', 'valueIsRequired', 'BMXAA9581E', '{0} is required for attribute {1}.'),
  ('assetTemplates', 'incorrectlySetNumValue', 'BMXAA9582E', 'Attribute {0} does not take a value of this type.'),
  ('common', 'AncestorManagerMbo', 'BMXAA9583E', 'The ancestors of {0} records are not kept.'),
  ('craft', 'delcraftrate', 'BMXAA9584E', 'Craft {0} has craft rates: it cannot be deleted.'),
  ('craft', 'delcraftskill', 'BMXAA9585E', 'Craft {0} has skill levels: it cannot be deleted.'),
  ('craft', 'dellaborcraftrate', 'BMXAA9586E', 'Labor records have craft {0}: it cannot be deleted.'),
  ('inventory', 'ReturnMustBeLessZero', 'BMXAA9587E', 'The quantity of a return must be negative.'),
  ('jobplan', 'nolabororcraftorcrewtype', 'BMXAA9588E', 'Enter a labor code, a craft, a crew type or a crew.'),
  ('jobplan', 'notavalidstorelocsite', 'BMXAA9589E', 'The storeroom site is not an active site of the organization, or it does not stock the item.'),
  ('jobplan', 'notvalidjptask', 'BMXAA9590E', 'Task {0} is not a task of the job plan for organization {1}, site {2}.'),
  ('jobplan', 'servicenotvalidjptask', 'BMXAA9591E', 'Task {0} is not a task of the job plan for organization {1}, site {2}: the service cannot be on it.'),
  ('jobplan', 'toolnotvalidjptask', 'BMXAA9592E', 'Task {0} is not a task of the job plan for organization {1}, site {2}: the tool cannot be on it.'),
  ('labor', 'assignmentdelete', 'BMXAA9593E', 'The labor has assignments on work orders that are not in history: it cannot be deleted.'),
  ('labor', 'attendancedelete', 'BMXAA9594E', 'The labor has attendance records: it cannot be deleted.'),
  ('labor', 'invalidcraftrate', 'BMXAA9596E', 'No craft rate of the labor has this craft, skill level, vendor and contract.'),
  ('labor', 'invalidpremiumcode', 'BMXAA9597E', 'Enter a craft before the premium pay code.'),
  ('labor', 'InvalidStatus', 'BMXAA9598E', 'The labor already has this status.'),
  ('labor', 'jobplandelete', 'BMXAA9599E', 'An active job plan names the labor: it cannot be deleted.'),
  ('labor', 'laborexistininventory', 'BMXAA9600E', 'The inventory location of labor {0} holds inventory: the labor cannot be deleted.'),
  ('labor', 'labtransdelete', 'BMXAA9601E', 'The labor has labor transactions on work orders that are not in history: it cannot be deleted.'),
  ('labor', 'PersonAlreadyExists', 'BMXAA9602E', 'Person {0} already has a labor record in this organization.'),
  ('labor', 'receiveonlyservice', 'BMXAA9603E', 'Only a service line of the purchase order is received here.'),
  ('labor', 'workplandelete', 'BMXAA9604E', 'The labor is on the plans of work orders that are not in history: it cannot be deleted.'),
  ('labor', 'YearInFuture', 'BMXAA9605E', 'The validation date cannot be in the future.'),
  ('labrep', 'inactivelabor', 'BMXAA9606E', 'Labor {0} is not active.'),
  ('labrep', 'reqdcraft', 'BMXAA9607E', 'Enter a craft first.'),
  ('linearmeasurewogen', 'WOGeneratedByMP', 'BMXAA9608I', 'Work order {0} was generated for measure point {1} of linear asset {2} ({3} to {4}), meter {5}, measure {6} of {7}, measurement {8}.'),
  ('measurement', 'CannotInsertPointWO', 'BMXAA9610E', 'The work order of the measure point could not be recorded.'),
  ('measurement', 'NoDeleteMeasurePoint', 'BMXAA9613E', 'Open work orders of the site have this measure point: it cannot be deleted.'),
  ('measurement', 'NoDeleteMeasurePointHere', 'BMXAA9614E', 'The measure point is reached from a {0} record: it cannot be deleted here.'),
  ('measurement', 'specifyactionforcharpoint', 'BMXAA9615E', 'The measure point has no action (job plan or PM) for this measurement.'),
  ('meter', 'alreadyingroup', 'BMXAA9618E', 'Meter {0} is already in the meter group.'),
  ('meter', 'dupseqnumQuery2', 'BMXAA9619Y', 'Keep the duplicate sequence number?'),
  ('meter', 'dupseqnumResolution2', 'BMXAA9620E', 'Change the sequence number of the meter: another meter has it.'),
  ('meter', 'invalidResetReplaceDate', 'BMXAA9621E', 'The new reset or replace date must be after {0}, the last reading date.'),
  ('meter', 'meterInGroupNoAdd', 'BMXAA9622E', 'A meter is added to a meter group only from the group.'),
  ('meter', 'notvalid', 'BMXAA9623E', '{1} is not a valid {0}.'),
  ('plusdsplan', 'nodeleteforpoint', 'BMXAA9624E', 'The point of the data sheet cannot be deleted.'),
  ('plusdsplan', 'NotValidDS', 'BMXAA9625E', 'The data sheet cannot be linked: it is not an approved data sheet of the organization or site, or the asset already has it.'),
  ('plustasset', 'nofuturestartdate', 'BMXAA9626E', 'The start date of the meter cannot be in the future.'),
  ('qual', 'qualcraftskill', 'BMXAA9627E', 'Qualifications use craft {0}: it cannot be deleted.'),
  ('route', 'cantundeletestop', 'BMXAA9628E', 'The asset or location of the stop is not at the site of the route: the stop cannot be restored.'),
  ('route', 'notavalidassetfeature', 'BMXAA9629E', 'The feature is not a feature of the linear asset.'),
  ('system', 'EventListenerDestroy', 'BMXAA9630E', 'The event listener could not be unregistered.'),
  ('system', 'mboset20', 'BMXAA9631I', 'User {0}{1}, application {2}, object {3}: {4}'),
  ('system', 'REinREL', 'BMXAA9632E', 'A remote call failed while the listener handled the event.'),
  ('workman', 'AssignmentRequiresCraftOrLaborOrCrew', 'BMXAA9633E', 'Enter a labor code, a craft, a crew or a crew type for the assignment.'),
  ('workman', 'CannotDeleteAssignment', 'BMXAA9634E', 'The row has no assignment to delete.'),
  ('workman', 'crewinactive', 'BMXAA9635E', 'Crew {0} is not active.'),
  ('workman', 'crewwithnocalendar', 'BMXAA9636E', 'The crew has no calendar.'),
  ('workman', 'FinishAssignment', 'BMXAA9637E', 'Only a started assignment can be finished.'),
  ('workman', 'InterruptAssignment', 'BMXAA9638E', 'Only a started assignment can be interrupted.'),
  ('workman', 'LaborWithNoCalendar', 'BMXAA9639E', 'The labor has no calendar.'),
  ('workman', 'LaborWithNoShift', 'BMXAA9640E', 'The labor has no shift.'),
  ('workman', 'NoAssignment', 'BMXAA9641E', 'Select an assignment.'),
  ('workman', 'NoLabor', 'BMXAA9642E', 'Select a labor.'),
  ('workman', 'StartAssignment', 'BMXAA9643E', 'Only an assigned assignment can be started.'),
  ('workman', 'UnplannedWorkorder', 'BMXAA9644E', 'The selected work has no assignment.'),
  ('workorder', 'AssignedWorkSelected', 'BMXAA9645Y', 'Some of the selected work is already assigned and is left out. Assign the rest?'),
  ('workorder', 'cannotdeleteworktype', 'BMXAA9646E', 'Open work orders of the organization have this work type: it cannot be deleted.'),
  ('workorder', 'DescriptionRequired', 'BMXAA9647E', 'A material line needs a description.'),
  ('workorder', 'DupWOHazardPrec', 'BMXAA9648E', 'The work order already has this hazard and precaution.'),
  ('workorder', 'JobPlanChangeSafety', 'BMXAA9649Y', 'The new job plan has another safety plan. Apply it to the work order?'),
  ('workorder', 'JobPlanSafetyPlanNotRequired', 'BMXAA9650Y', 'The new job plan does not need the safety plan of the work order. Remove it?'),
  ('workorder', 'NoItemForLineType', 'BMXAA9651E', 'An item line needs an item.'),
  ('workorder', 'NotAllowedTaskID', 'BMXAA9652E', '{0} {1}: the records of that task cannot be changed.'),
  ('workorder', 'NotValidTaskID', 'BMXAA9653E', '{0} {1} is not a task of the work order.'),
  ('workorder', 'ownerWoHazardPrec', 'BMXAA9654E', 'A hazard precaution is made only under a work order, its hazard, precaution or safety link.'),
  ('workorder', 'REinREL', 'BMXAA9655E', 'A remote call failed while the listener handled the event.'),
  ('meter', 'dupseqnum2', 'BMXAA9656W', 'Another meter already has sequence number {0}.'),
  ('meter', 'dupseqnumAsset2', 'BMXAA9657W', 'A meter of asset {1} already has sequence number {0}.'),
  ('meter', 'dupseqnumLocation2', 'BMXAA9658W', 'A meter of location {1} already has sequence number {0}.');
-- the crew and labor assignment of selected work asks with OK and Cancel (OK goes on with the work not yet assigned)
update maxmessages set options = 6 where msggroup = 'workorder' and msgkey = 'AssignedWorkSelected';
-- what the Default Rules of BUDGETRL (50-purchasing.sql) read: a labor or tool transaction's account, a tool
-- transaction's asset, location and entry date, a work plan labor row's total hours, and the row stamps
-- a budget update compares
alter table labtrans add column if not exists gldebitacct varchar2(30);
alter table labtrans add column if not exists rowstamp bigint default rowstampseq.nextval on update rowstampseq.nextval;
alter table tooltrans add column if not exists assetnum varchar2(12);
alter table tooltrans add column if not exists location varchar2(12);
alter table tooltrans add column if not exists gldebitacct varchar2(30);
alter table tooltrans add column if not exists enterdate timestamp;
alter table tooltrans add column if not exists rowstamp bigint default rowstampseq.nextval on update rowstampseq.nextval;
-- a labor or tool transaction is entered when it is made (the default rules 1107-1110 and 1114 post it on its ENTERDATE)
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue) values
  ('LABTRANS', 'ENTERDATE', 'DATETIME', 0, '&SYSDATE&'), ('TOOLTRANS', 'ENTERDATE', 'DATETIME', 0, '&SYSDATE&');
alter table wplabor add column if not exists totallaborhrs decimal(15,2);
alter table wplabor add column if not exists rowstamp bigint default rowstampseq.nextval on update rowstampseq.nextval;
alter table wpmaterial add column if not exists rowstamp bigint default rowstampseq.nextval on update rowstampseq.nextval;
alter table wptool add column if not exists rowstamp bigint default rowstampseq.nextval on update rowstampseq.nextval;
