-- Run last (name order): what the integrity checker expects of the rows all files shipped.

-- the attributes of each object are numbered 1, 2, 3... (by name; the database tools number new ones after the last)
update maxattribute a set attributeno = (select count(*) from maxattribute b where b.objectname = a.objectname
  and b.attributename <= a.attributename) where objectname in (select objectname from maxattribute where attributeno is null);

-- the type of each variable (CheckMaxVars): the one its row names, else a system setting
insert into maxvartype (varname, vartype, maxvartypeid) select varname, coalesce(vartype, 'SYSTEM'), maxvartypeseq.nextval
  from maxvars v where not exists (select 1 from maxvartype t where t.varname = v.varname);

-- the required unique index on the unique id column of the tables whose primary key is another column, as the
-- tools' specify_index makes it
create unique index site_ndx1 on site (siteuid);
create unique index person_ndx1 on person (personuid);
create unique index logicalrelationship_ndx1 on logicalrelationship (logicalrelationshipid);
create unique index personancestor_ndx1 on personancestor (personancestorid);
-- the unique indexes of the tables of MAXTABLE as the metadata lists them (MAXSYSINDEXES, MAXSYSKEYS), from the
-- catalog; the one on the unique id column alone is the table's required index
insert into maxsysindexes (name, tbname, uniquerule, required) select i.index_name, i.table_name, 'U', 0
  from information_schema.indexes i join maxtable t on t.tablename = i.table_name
  where i.table_schema = current_schema and i.index_type_name in ('PRIMARY KEY', 'UNIQUE INDEX');
insert into maxsyskeys (ixname, colname, colseq, ordering) select c.index_name, c.column_name, c.ordinal_position, 'ASC'
  from information_schema.index_columns c join maxsysindexes i on i.name = c.index_name and i.tbname = c.table_name
  where c.table_schema = current_schema;
update maxsysindexes i set required = 1 where name = (select min(x.name) from maxsysindexes x join maxtable t
  on t.tablename = x.tbname where x.tbname = i.tbname and 1 = (select count(*) from maxsyskeys k where k.ixname = x.name)
  and exists (select 1 from maxsyskeys k where k.ixname = x.name and k.colname = t.uniquecolumnname));
