-- What the integrity checker reads (H2 in Oracle mode), and its messages.

-- the domain types and search types the checks compare against
insert into maxdomain (domainid, domaintype, maxtype, length) select 'DOMTYPE', 'SYNONYM', 'UPPER', 10 from dual
  where not exists (select 1 from maxdomain where domainid = 'DOMTYPE');
insert into maxdomain (domainid, domaintype, maxtype, length) select 'SEARCHTYPE', 'SYNONYM', 'UPPER', 20 from dual
  where not exists (select 1 from maxdomain where domainid = 'SEARCHTYPE');
insert into synonymdomain (domainid, maxvalue, value, description, defaults, synonymdomainid)
  select d, v, v, v, 1, synonymdomainseq.nextval from (values ('DOMTYPE', 'ALN'), ('DOMTYPE', 'NUMERIC'), ('DOMTYPE', 'SYNONYM'),
  ('DOMTYPE', 'TABLE'), ('DOMTYPE', 'CROSSOVER'), ('DOMTYPE', 'NUMRANGE'), ('DOMTYPE', 'ALNRANGE'), ('SEARCHTYPE', 'WILDCARD'),
  ('SEARCHTYPE', 'EXACT'), ('SEARCHTYPE', 'TEXT'), ('SEARCHTYPE', 'NONE')) t(d, v)
  where not exists (select 1 from synonymdomain s where s.domainid = t.d and s.maxvalue = t.v);

-- the rows of each domain type are read from the table named after it (CheckDomains): TABLE's are MAXTABLEDOMAIN's,
-- through a view that MAXVIEW lists as the other views (so CleanDatabase drops it before its table)
create view if not exists tabledomain as select * from maxtabledomain;
insert into maxview (viewname) values ('TABLEDOMAIN');

-- the sub-processes a workflow process calls (CheckWorkflowLoop; WFPROCESS and WFREVISION are in 52-servicedesk.sql)
create table if not exists wfsubprocess (processname varchar2(20), processrev integer, subprocessname varchar2(20));

-- the people's hierarchy and its ancestor table (AncestorCheck, IntegrityCheckAncestors)
alter table person add column if not exists supervisor varchar2(30);
create table if not exists personancestor (personid varchar2(30), ancestor varchar2(30), hierarchylevels integer, personancestorid bigint);
create sequence if not exists personancestorseq;
insert into maxtable (tablename, uniquecolumnname) values ('PERSONANCESTOR', 'PERSONANCESTORID'), ('ASSETANCESTOR', 'ASSETANCESTORID'),
  ('WOANCESTOR', 'WOANCESTORID'), ('PMANCESTOR', 'PMANCESTORID');
insert into personancestor (personid, ancestor, hierarchylevels, personancestorid) select personid, personid, 0, personancestorseq.nextval from person;

-- the columns of the object definitions, compared with their configuration copies (CheckMaxObjectCfg)
insert into maxattribute (objectname, attributename, attributeno, columnname, entityname, maxtype, length, persistent) values
  ('MAXOBJECT', 'OBJECTNAME', 1, 'OBJECTNAME', 'MAXOBJECT', 'UPPER', 30, 1),
  ('MAXOBJECT', 'CLASSNAME', 2, 'CLASSNAME', 'MAXOBJECT', 'ALN', 256, 1),
  ('MAXOBJECT', 'DESCRIPTION', 3, 'DESCRIPTION', 'MAXOBJECT', 'ALN', 100, 1),
  ('MAXOBJECT', 'ENTITYNAME', 4, 'ENTITYNAME', 'MAXOBJECT', 'UPPER', 30, 1),
  ('MAXOBJECT', 'PERSISTENT', 5, 'PERSISTENT', 'MAXOBJECT', 'YORN', 1, 1),
  ('MAXOBJECT', 'ISVIEW', 6, 'ISVIEW', 'MAXOBJECT', 'YORN', 1, 1),
  ('MAXOBJECT', 'MAINOBJECT', 7, 'MAINOBJECT', 'MAXOBJECT', 'YORN', 1, 1),
  ('MAXOBJECT', 'SITEORGTYPE', 8, 'SITEORGTYPE', 'MAXOBJECT', 'UPPER', 20, 1),
  ('MAXOBJECT', 'EXTENDSOBJECT', 9, 'EXTENDSOBJECT', 'MAXOBJECT', 'UPPER', 30, 1),
  ('MAXOBJECT', 'SERVICENAME', 10, 'SERVICENAME', 'MAXOBJECT', 'UPPER', 18, 1),
  ('MAXOBJECT', 'USERDEFINED', 11, 'USERDEFINED', 'MAXOBJECT', 'YORN', 1, 1),
  ('MAXOBJECT', 'EAUDITENABLED', 12, 'EAUDITENABLED', 'MAXOBJECT', 'YORN', 1, 1),
  ('MAXOBJECT', 'INTERNAL', 13, 'INTERNAL', 'MAXOBJECT', 'YORN', 1, 1),
  ('MAXOBJECT', 'MAXOBJECTID', 14, 'MAXOBJECTID', 'MAXOBJECT', 'BIGINT', 19, 1),
  ('MAXOBJECT', 'IMPORTED', 15, 'IMPORTED', 'MAXOBJECT', 'YORN', 1, 1);

-- the messages of the checks: titles (I), warnings (W) and errors (E)
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('configdb', 'configchanges', 'BMXAA4000I', 'Checking for configuration changes that are not applied yet.'),
  ('configdb', 'CHANGESPENDING', 'BMXAA4001W', 'Configuration changes are waiting to be applied to the database.'),
  ('configdb', 'TABLESNOTMAXTABLES', 'BMXAA4002W', 'These database tables are not defined in the metadata:'),
  ('configdb', 'TABLESNOTDBTABLES', 'BMXAA4003E', 'These tables are defined in the metadata but are not in the database:'),
  ('configdb', 'VIEWSNOTMAXIMOVIEWS', 'BMXAA4004W', 'These database views are not defined in the metadata:'),
  ('configdb', 'VIEWSNOTDBVIEWS', 'BMXAA4005E', 'These views are defined in the metadata but are not in the database:'),
  ('configure', 'NoEntity', 'BMXAA4006E', 'These persistent objects have no entity name:'),
  ('configdb', 'chkmxcols', 'BMXAA4007I', 'Checking that persistent attributes belong to persistent objects.'),
  ('configdb', 'PERSISTENTCOLUMNWOTABLE', 'BMXAA4008E', 'These persistent attributes belong to objects that are not persistent:'),
  ('configure', 'NoExtendsObj', 'BMXAA4009E', 'View {0} does not name the object it extends.'),
  ('configure', 'NoEauditTbname', 'BMXAA4010E', 'Object {0} is audited but its table names no audit table.'),
  ('configdb', 'verifysameas', 'BMXAA4011I', 'Checking the same-as attributes.'),
  ('configdb', 'MISSINGSAMEAS', 'BMXAA4012E', 'These attributes are the same as an attribute that does not exist:'),
  ('configdb', 'ROOTANDSAMEAS', 'BMXAA4013E', 'These attributes are the same as another attribute and others are the same as them:'),
  ('configdb', 'MISMATCHSAMEAS', 'BMXAA4014E', 'These attributes differ in type, length or scale from the attribute they are the same as:'),
  ('configdb', 'MISMATCHMUSTBE', 'BMXAA4015W', 'These attributes differ in must-be from the attribute they are the same as:'),
  ('configdb', 'verifycolval', 'BMXAA4016I', 'Checking the attributes that have domains.'),
  ('configdb', 'MISSINGDOMAIN', 'BMXAA4017E', 'Attribute {0} has domain {1}, which is not defined.'),
  ('configdb', 'BADDOMAINDATADEF', 'BMXAA4018E', 'Attribute {0} is {1} but its domain {2} is {3}.'),
  ('configdb', 'BADDOMAINDATADEFW', 'BMXAA4019W', 'Attribute {0} is {1} but its domain {2} is {3}.'),
  ('configdb', 'DomainDataTooBig', 'BMXAA4020E', 'Values of domain {1} are longer than attribute {0}.'),
  ('configdb', 'verifydomain', 'BMXAA4021I', 'Checking the domains.'),
  ('configdb', 'UNKNOWNDOMAINTYPE', 'BMXAA4022E', 'Domain {0} has the type {1}, which is not a domain type.'),
  ('configdb', 'BADDOMAINDEF', 'BMXAA4023E', 'Domain {0} of type {1} cannot be of data type {2} ({3}).'),
  ('configdb', 'NODOMAINVALUES', 'BMXAA4024E', 'Domain {0} ({1}) has no values.'),
  ('configdb', 'NOVALUELISTVALUES', 'BMXAA4025E', 'These value lists have no values:'),
  ('configdb', 'GLTOOBIG', 'BMXAA4026E', 'These GL attributes are longer than the GL account of the chart of accounts:'),
  ('configdb', 'GLTOOSMALL', 'BMXAA4027W', 'These GL attributes are shorter than the GL account of the chart of accounts:'),
  ('configdb', 'AUTOKEYWOCOLUMN', 'BMXAA4028W', 'No attribute uses these autokeys:'),
  ('configdb', 'verifyautokey', 'BMXAA4029I', 'Checking the autokeys of the autokeyed attributes.'),
  ('configdb', 'COLUMNWOAUTOKEY', 'BMXAA4030E', 'Attribute {0}.{1} lacks rows of its autokey {2}.'),
  ('configdb', 'mxuniqueid', 'BMXAA4031I', 'Checking the unique id columns.'),
  ('configdb', 'NOUNIQUECOLUMN', 'BMXAA4032E', 'These tables have no unique id column:'),
  ('configdb', 'NOUNIQUECOLUMNINDEX', 'BMXAA4033W', 'These tables have no index on their unique id column:'),
  ('configdb', 'UNIQUECOLUMNNOTBIGINT', 'BMXAA4034W', 'The unique id column of these tables is not BIGINT:'),
  ('configdb', 'mxkeycolseq', 'BMXAA4035I', 'Checking the primary key columns.'),
  ('configdb', 'NOPRIMARYSEQ', 'BMXAA4036W', 'These objects have no primary key columns:'),
  ('configdb', 'BADPRIMARYSEQ', 'BMXAA4037E', 'The primary key columns of these objects are not numbered 1, 2, 3...:'),
  ('configdb', 'BADPRIMARYSEQW', 'BMXAA4038W', 'The primary key columns of these objects are not numbered 1, 2, 3...:'),
  ('configdb', 'NOPRIMARYINDEX', 'BMXAA4039W', 'These tables have no unique index on their primary key columns:'),
  ('configdb', 'verifyattrnumbers', 'BMXAA4040I', 'Checking the numbering of the attributes.'),
  ('configdb', 'BADATTRNUMBERS', 'BMXAA4041E', 'The attributes of these objects are not numbered 1, 2, 3...:'),
  ('configdb', 'notlangcodeclass', 'BMXAA4042W', 'Language column {0} has the field class {1}, not a language code class.'),
  ('configdb', 'searchTypeNONE', 'BMXAA4043W', 'These attributes have a search type that does not fit them:'),
  ('configdb', 'checkmaxobjectcfg', 'BMXAA4044I', 'Comparing the objects with their configuration copies.'),
  ('configdb', 'CONFIGMISMATCH', 'BMXAA4045E', 'In {0} and {1}, {2} has {3} = {4} and {5}.'),
  ('configdb', 'checkMaxVars', 'BMXAA4046I', 'Checking the variables.'),
  ('system', 'badVarType', 'BMXAA4047E', 'These variables have no type:'),
  ('system', 'maxvarKeySystem', 'BMXAA4048E', 'These system variables have an organization or site:'),
  ('system', 'maxvarKeyOrg', 'BMXAA4049E', 'These organization variables have a site:'),
  ('system', 'maxvarKeySite', 'BMXAA4050E', 'These site variables have an organization:'),
  ('configdb', 'secureusers', 'BMXAA4051I', 'Checking the users and their groups.'),
  ('configdb', 'MAXPRIVSWOUSER', 'BMXAA4052E', 'These users in {0} are not users:'),
  ('configdb', 'USERWOMAXPRIVS', 'BMXAA4053E', 'These users are in no group:'),
  ('configdb', 'securegroups', 'BMXAA4054I', 'Checking the groups of the authorizations.'),
  ('configdb', 'AuthNotGroup', 'BMXAA4055W', 'Authorizations are granted to these groups, which do not exist:'),
  ('configdb', 'GRPWOMAXPRIVS', 'BMXAA4056W', 'These groups have no authorizations:'),
  ('configdb', 'mxusergroups', 'BMXAA4057I', 'Checking that the groups of the users exist.'),
  ('configdb', 'USRGRPNOTMAXGRP', 'BMXAA4058E', 'Users belong to groups that do not exist:'),
  ('system', 'validate01', 'BMXAA4059I', 'User {0} in group {1}'),
  ('configdb', 'verifyapp', 'BMXAA4060I', 'Checking the main tables of the applications.'),
  ('configdb', 'NOAPPMAINTABLE', 'BMXAA4061W', 'These applications name no main table:'),
  ('configdb', 'verifymenu', 'BMXAA4062I', 'Checking the menu positions of the applications.'),
  ('configdb', 'DUPMENUPOS', 'BMXAA4063W', 'Several applications share these menu positions:'),
  ('system', 'validate08', 'BMXAA4064I', 'Module {0}, position {1}'),
  ('configdb', 'chkworkflowloop', 'BMXAA4065I', 'Checking the workflow processes for loops.'),
  ('configdb', 'WFLOOP', 'BMXAA4066E', 'The sub-processes of workflow process {0} call each other in a loop:'),
  ('configdb', 'CHECKINGANCESTORTABLES', 'BMXAA4067I', 'Checking the ancestor tables.'),
  ('configdb', 'CORRUPTANC', 'BMXAA4068E', 'The ancestor table {0} does not match its records.'),
  ('configdb', 'verifycolumns', 'BMXAA4069I', 'Comparing the columns of the metadata with the database.'),
  ('configdb', 'COLUMNNOTINDB', 'BMXAA4070E', 'These columns are defined in the metadata but are not in the database:'),
  ('configdb', 'COLUMNNOTINMAXIMO', 'BMXAA4071W', 'These database columns are not defined in the metadata:'),
  ('configdb', 'COLUMNWRONGTYPE', 'BMXAA4072E', 'These columns are of another kind in the database than in the metadata:'),
  ('configdb', 'COLUMNTOOSHORT', 'BMXAA4073E', 'These database columns are shorter than their attributes:'),
  ('system', 'validate03', 'BMXAA4074I', '{0}.{1}'),
  ('configdb', 'VerifyMTExtensionViews', 'BMXAA4075I', 'Checking the extension views of the tenants.'),
  ('configdb', 'repairing', 'BMXAA4076I', 'Repairing.');
-- the texts of the messages that these classes raise
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('configdb', 'MTExtensionViewInvalid', 'BMXAA9514E', 'The extension view {1} of object {0} is not valid, and no statements were found to repair it.'),
  ('configdb', 'MTExtensionViewInvalidRepair', 'BMXAA9515E', 'The extension view {1} of object {0} is not valid; it can be repaired.'),
  ('configdb', 'MTExtensionViewMissing', 'BMXAA9516E', 'The extension view {1} of object {0} is missing, and no statements were found to create it.'),
  ('configdb', 'MTExtensionViewMissingRepair', 'BMXAA9517E', 'The extension view {1} of object {0} is missing; it can be repaired.');
