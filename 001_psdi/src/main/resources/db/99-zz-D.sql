-- Part D, run last (name order): what the integrity checker expects of the rows all parts shipped.

-- the attributes of each object are numbered 1, 2, 3... (by name; the database tools number new ones after the last)
update maxattribute a set attributeno = (select count(*) from maxattribute b where b.objectname = a.objectname
  and b.attributename <= a.attributename) where objectname in (select objectname from maxattribute where attributeno is null);

-- the type of each variable (CheckMaxVars): the one its row names, else a system setting
insert into maxvartype (varname, vartype, maxvartypeid) select varname, coalesce(vartype, 'SYSTEM'), maxvartypeseq.nextval
  from maxvars v where not exists (select 1 from maxvartype t where t.varname = v.varname);

-- the required unique index on the unique id column of each table (MAXTABLE), as the tools' specify_index makes it
-- (the views of MAXTABLE, UNASSIGNEDWORKVIEW, LBSLABORVIEW and LBSCREWVIEW, can have none)
create unique index site_ndx1 on site (siteuid);
create unique index person_ndx1 on person (personuid);
create unique index synonymdomain_ndx1 on synonymdomain (synonymdomainid);
create unique index logicalrelationship_ndx1 on logicalrelationship (logicalrelationshipid);
create unique index personancestor_ndx1 on personancestor (personancestorid);
create unique index assetancestor_ndx1 on assetancestor (assetancestorid);
create unique index woancestor_ndx1 on woancestor (woancestorid);
create unique index pmancestor_ndx1 on pmancestor (pmancestorid);
create unique index matusetrans_ndx1 on matusetrans (matusetransid);
create unique index wpmaterial_ndx1 on wpmaterial (wpitemid);
create unique index wptool_ndx1 on wptool (wpitemid);
create unique index pm_ndx1 on pm (pmuid);
create unique index classstructure_ndx1 on classstructure (classstructureuid);
create unique index classification_ndx1 on classification (classificationuid);
create unique index workorder_ndx1 on workorder (workorderid);
create unique index escrefpoint_ndx1 on escrefpoint (refpointid);
create unique index eventresponse_ndx1 on eventresponse (erid);
create unique index wfinstance_ndx1 on wfinstance (wfid);
create unique index ticket_ndx1 on ticket (ticketuid);
create unique index multiassetlocci_ndx1 on multiassetlocci (multiid);
create unique index contracttype_ndx1 on contracttype (contracttypeuid);
create unique index imglib_ndx1 on imglib (imglibid);
create unique index oslcofflinearea_ndx1 on oslcofflinearea (offlineareauid);
insert into maxsysindexes (name, tbname, uniquerule, required) select t.tablename || '_NDX1', t.tablename, 'U', 1
  from maxtable t where exists (select 1 from information_schema.indexes i where i.index_name = t.tablename || '_NDX1');
insert into maxsyskeys (ixname, colname, colseq, ordering) select name, uniquecolumnname, 1, 'ASC'
  from maxsysindexes, maxtable where tbname = tablename and name = tablename || '_NDX1';
