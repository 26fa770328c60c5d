-- Run after every other file's rows and before 99-zz-integrity.sql (name order): the metadata row of
-- each table (MAXTABLE, MAXSEQUENCE), the key of each object with its unique index, and the texts of the
-- synonym values and messages shipped without one.

-- each table of the schema has its MAXTABLE row, its unique id column TABLENAMEID where it has one
-- (the planned services of a work order are numbered as its other planned items); a view takes the
-- unique id column of the table of the object it extends
insert into maxtable (tablename, uniquecolumnname) values ('WPSERVICE', 'WPITEMID');
insert into maxtable (tablename, uniquecolumnname) select t.table_name, c.column_name from information_schema.tables t
  left join information_schema.columns c on c.table_schema = t.table_schema and c.table_name = t.table_name
  and c.column_name = t.table_name || 'ID' where t.table_schema = current_schema and t.table_type = 'BASE TABLE'
  and not exists (select 1 from maxtable m where m.tablename = t.table_name);
-- and the sequence of its unique ids (MAXSEQUENCE: TABLENAMESEQ, which the kernel takes where none is listed)
insert into maxsequence (tbname, name, maxreserved, sequencename) select t.tablename, t.uniquecolumnname, 0, s.sequence_name
  from maxtable t join information_schema.sequences s on s.sequence_schema = current_schema and s.sequence_name = t.tablename || 'SEQ'
  where t.uniquecolumnname is not null and not exists (select 1 from maxsequence q where q.tbname = t.tablename);

-- the tasks and children of a work order are numbered as work orders are
merge into maxattribute (objectname, attributename, maxtype, length, autokeyname, required) key (objectname, attributename)
  values ('WOACTIVITY', 'WONUM', 'UPPER', 10, 'WORKORDERNUM', 1), ('WOCHILDREN', 'WONUM', 'UPPER', 10, 'WORKORDERNUM', 1);

-- the key of each object (MAXATTRIBUTE.PRIMARYKEYCOLSEQ): what its records are known by and what the
-- kernel keeps unique among them (Mbo.validateKeyUniqueness, system#duplicatekey); an object with no
-- such attributes is known by its unique id. A key is required; one the code numbers has its autokey.
merge into maxattribute a using (select k.o, k.n, k.s, c.data_type, c.character_maximum_length l from (values
  ('ACTION', 'ACTION', 1), ('ADDRESS', 'ADDRESSCODE', 1), ('ADDRESS', 'ORGID', 2),
  ('ASSET', 'ASSETNUM', 1), ('ASSET', 'SITEID', 2), ('ASSETATTRIBUTE', 'ASSETATTRID', 1), ('ASSETATTRIBUTE', 'ORGID', 2),
  ('AUTOSCRIPT', 'AUTOSCRIPT', 1), ('BUDGET', 'BUDGETNUM', 1), ('BUDGET', 'ORGID', 2),
  ('BUDGETANALYSISAXIS', 'BUDGETANALYSISAXISNUM', 1), ('BUDGETANALYSISAXIS', 'ORGID', 2),
  ('BUDGETRULE', 'BUDGETRULENUM', 1), ('BUDGETRULE', 'ORGID', 2), ('CHARTOFACCOUNTS', 'GLACCOUNT', 1),
  ('CHARTOFACCOUNTS', 'ORGID', 2), ('CLASSIFICATION', 'CLASSIFICATIONID', 1), ('CLASSSTRUCTURE', 'CLASSSTRUCTUREID', 1),
  ('COMPCONTACT', 'COMPANY', 1), ('COMPCONTACT', 'CONTACT', 2), ('COMPCONTACT', 'ORGID', 3),
  ('COMPCONTACTMSTR', 'COMPANY', 1), ('COMPCONTACTMSTR', 'CONTACT', 2), ('COMPCONTACTMSTR', 'COMPANYSETID', 3),
  ('COMPMASTER', 'COMPANY', 1), ('COMPMASTER', 'COMPANYSETID', 2),
  ('CONTRACT', 'CONTRACTNUM', 1), ('CONTRACT', 'REVISIONNUM', 2), ('CONTRACT', 'ORGID', 3),
  ('LEASEVIEW', 'CONTRACTNUM', 1), ('LEASEVIEW', 'REVISIONNUM', 2), ('LEASEVIEW', 'ORGID', 3),
  ('SCHLEASEVIEW', 'CONTRACTNUM', 1), ('SCHLEASEVIEW', 'REVISIONNUM', 2), ('SCHLEASEVIEW', 'ORGID', 3),
  ('CRONTASKDEF', 'CRONTASKNAME', 1), ('CRONTASKINSTANCE', 'CRONTASKNAME', 1), ('CRONTASKINSTANCE', 'INSTANCENAME', 2),
  ('CRONTASKPARAM', 'CRONTASKNAME', 1), ('CRONTASKPARAM', 'INSTANCENAME', 2), ('CRONTASKPARAM', 'PARAMETER', 3),
  ('DOCTYPES', 'DOCTYPE', 1), ('ESCALATION', 'ESCALATION', 1), ('FINANCIALPERIODS', 'FINANCIALPERIOD', 1),
  ('FINANCIALPERIODS', 'ORGID', 2), ('GLCOMPONENTS', 'GLORDER', 1), ('GLCOMPONENTS', 'COMPVALUE', 2),
  ('GLCOMPONENTS', 'ORGID', 3), ('GLCONFIGURE', 'GLORDER', 1), ('GLCONFIGURE', 'ORGID', 2),
  ('GROUPUSER', 'GROUPNAME', 1), ('GROUPUSER', 'USERID', 2), ('GUESTTRUSTDOMAIN', 'EMAILDOMAIN', 1),
  ('TICKET', 'TICKETID', 1), ('TICKET', 'CLASS', 2), ('SR', 'TICKETID', 1), ('SR', 'CLASS', 2),
  ('INCIDENT', 'TICKETID', 1), ('INCIDENT', 'CLASS', 2), ('PROBLEM', 'TICKETID', 1), ('PROBLEM', 'CLASS', 2),
  ('INSPECTIONFORM', 'INSPFORMNUM', 1), ('INSPECTIONFORM', 'REVISION', 2),
  ('INSPECTIONRESULT', 'RESULTNUM', 1), ('INSPECTIONRESULT', 'SITEID', 2),
  ('INVENTORY', 'ITEMNUM', 1), ('INVENTORY', 'ITEMSETID', 2), ('INVENTORY', 'LOCATION', 3), ('INVENTORY', 'SITEID', 4),
  ('INVOICE', 'INVOICENUM', 1), ('INVOICE', 'SITEID', 2), ('INVUSE', 'INVUSENUM', 1), ('INVUSE', 'SITEID', 2),
  ('INVUSELINE', 'INVUSENUM', 1), ('INVUSELINE', 'INVUSELINENUM', 2), ('INVUSELINE', 'SITEID', 3),
  ('ITEM', 'ITEMNUM', 1), ('ITEM', 'ITEMSETID', 2), ('ITEMCONDITION', 'ITEMNUM', 1), ('ITEMCONDITION', 'ITEMSETID', 2),
  ('ITEMCONDITION', 'CONDITIONCODE', 3), ('ITEMORGINFO', 'ITEMNUM', 1), ('ITEMORGINFO', 'ITEMSETID', 2),
  ('ITEMORGINFO', 'ORGID', 3), ('JOBPLAN', 'JPNUM', 1), ('JOBPLAN', 'PLUSCREVNUM', 2), ('JOBPLAN', 'ORGID', 3),
  ('KPIMAIN', 'KPINAME', 1), ('KPITEMPLATE', 'KPITEMPLATENUM', 1), ('KPITEMPLATEMAIN', 'KPITEMPLATEMAINNUM', 1),
  ('LOCATIONS', 'LOCATION', 1), ('LOCATIONS', 'SITEID', 2), ('LOCSYSTEM', 'SYSTEMID', 1), ('LOCSYSTEM', 'SITEID', 2),
  ('MAXAPPS', 'APP', 1), ('MAXATTRIBUTE', 'OBJECTNAME', 1), ('MAXATTRIBUTE', 'ATTRIBUTENAME', 2),
  ('MAXDOMAIN', 'DOMAINID', 1), ('MAXENDPOINTDTL', 'ENDPOINTNAME', 1), ('MAXENDPOINTDTL', 'PROPERTY', 2),
  ('MAXGROUP', 'GROUPNAME', 1), ('MAXINTOBJECT', 'INTOBJECTNAME', 1), ('MAXMESSAGES', 'MSGGROUP', 1),
  ('MAXMESSAGES', 'MSGKEY', 2), ('MAXOBJECT', 'OBJECTNAME', 1), ('MAXPRESENTATION', 'APP', 1), ('MAXROLE', 'MAXROLE', 1),
  ('MAXUSER', 'USERID', 1), ('MEASUREPOINT', 'POINTNUM', 1), ('MEASUREPOINT', 'SITEID', 2), ('METER', 'METERNAME', 1),
  ('ORGANIZATION', 'ORGID', 1), ('OSLCINTERACTION', 'INTERACTION', 1), ('PM', 'PMNUM', 1), ('PM', 'SITEID', 2),
  ('PO', 'PONUM', 1), ('PO', 'REVISIONNUM', 2), ('PO', 'SITEID', 3), ('POLINE', 'PONUM', 1), ('POLINE', 'POLINENUM', 2),
  ('POLINE', 'REVISIONNUM', 3), ('POLINE', 'SITEID', 4), ('PREMIUMPAY', 'PREMIUMPAYCODE', 1), ('PREMIUMPAY', 'ORGID', 2),
  ('PRLINE', 'PRNUM', 1), ('PRLINE', 'PRLINENUM', 2), ('PRLINE', 'SITEID', 3),
  ('QUERY', 'APP', 1), ('QUERY', 'CLAUSENAME', 2), ('QUERY', 'OWNER', 3),
  ('SERVICEADDRESS', 'ADDRESSCODE', 1), ('SERVICEADDRESS', 'ORGID', 2), ('SETS', 'SETID', 1),
  ('SHIPMENT', 'SHIPMENTNUM', 1), ('SHIPMENT', 'SITEID', 2), ('SHIPMENTLINE', 'SHIPMENTNUM', 1),
  ('SHIPMENTLINE', 'SHIPMENTLINENUM', 2), ('SHIPMENTLINE', 'SITEID', 3), ('SIGOPTION', 'APP', 1),
  ('SIGOPTION', 'OPTIONNAME', 2), ('SITE', 'SITEID', 1), ('SLA', 'SLANUM', 1), ('SOLUTION', 'SOLUTION', 1),
  ('TAXTYPE', 'TYPECODE', 1), ('TAXTYPE', 'ORGID', 2), ('TKTEMPLATE', 'TEMPLATEID', 1),
  ('WFPROCESS', 'PROCESSNAME', 1), ('WFPROCESS', 'PROCESSREV', 2), ('WORKTYPE', 'WORKTYPE', 1),
  ('WORKTYPE', 'WOCLASS', 2), ('WORKTYPE', 'ORGID', 3),
  ('WORKORDER', 'WONUM', 1), ('WORKORDER', 'SITEID', 2), ('WOACTIVITY', 'WONUM', 1), ('WOACTIVITY', 'SITEID', 2),
  ('WOCHANGE', 'WONUM', 1), ('WOCHANGE', 'SITEID', 2), ('WOCHILDREN', 'WONUM', 1), ('WOCHILDREN', 'SITEID', 2),
  ('WORELEASE', 'WONUM', 1), ('WORELEASE', 'SITEID', 2), ('UNASSIGNEDWORKVIEW', 'WONUM', 1), ('UNASSIGNEDWORKVIEW', 'SITEID', 2),
  ('LBSLABORVIEW', 'LABORCODE', 1), ('LBSLABORVIEW', 'ORGID', 2), ('LBSCREWVIEW', 'AMCREW', 1), ('LBSCREWVIEW', 'ORGID', 2)) k(o, n, s)
  join maxobject m on m.objectname = k.o
  join information_schema.columns c on c.table_schema = current_schema and c.table_name = m.entityname and c.column_name = k.n) k
  on (a.objectname = k.o and a.attributename = k.n)
  when matched then update set primarykeycolseq = k.s
  when not matched then insert (objectname, attributename, maxtype, length, primarykeycolseq) values (k.o, k.n,
    case k.data_type when 'INTEGER' then 'INTEGER' when 'BIGINT' then 'BIGINT' when 'SMALLINT' then 'YORN' else 'ALN' end, k.l, k.s);
-- an object with no other key is known by its unique id
merge into maxattribute a using (select m.objectname o, t.uniquecolumnname n, c.data_type from maxobject m
  join maxtable t on t.tablename = m.entityname join information_schema.columns c on c.table_schema = current_schema
  and c.table_name = t.tablename and c.column_name = t.uniquecolumnname where m.persistent = 1 and m.isview = 0
  and not exists (select 1 from maxattribute x where x.objectname = m.objectname and x.primarykeycolseq is not null)) k
  on (a.objectname = k.o and a.attributename = k.n)
  when matched then update set primarykeycolseq = 1
  when not matched then insert (objectname, attributename, maxtype, primarykeycolseq) values (k.o, k.n,
    case k.data_type when 'INTEGER' then 'INTEGER' else 'BIGINT' end, 1);
update maxattribute set required = 1 where primarykeycolseq is not null;

-- the required unique index on the unique id column of each table that has none yet (the integrity
-- checker's VerifyIndexRequired), and the unique index of each object's key
create unique index action_ndx1 on action (actionid); create unique index apikeytoken_ndx1 on apikeytoken (apikeytokenid);
create unique index applicationauth_ndx1 on applicationauth (applicationauthid);
create unique index assetusercust_ndx1 on assetusercust (assetusercustid);
create unique index attrformula_ndx1 on attrformula (attrformulaid); create unique index autokey_ndx1 on autokey (autokeyid);
create unique index autoscript_ndx1 on autoscript (autoscriptid);
create unique index bbstatushistory_ndx1 on bbstatushistory (bbstatushistoryid);
create unique index bulletinboard_ndx1 on bulletinboard (bulletinboardid);
create unique index busresource_ndx1 on busresource (busresourceid);
create unique index commtmpltsendto_ndx1 on commtmpltsendto (commtmpltsendtoid);
create unique index condition_ndx1 on condition (conditionid); create unique index conversion_ndx1 on conversion (conversionid);
create unique index crontaskdef_ndx1 on crontaskdef (crontaskdefid);
create unique index crontaskhistory_ndx1 on crontaskhistory (crontaskhistoryid);
create unique index crontaskinstance_ndx1 on crontaskinstance (crontaskinstanceid);
create unique index crontaskparam_ndx1 on crontaskparam (crontaskparamid);
create unique index docinfo_ndx1 on docinfo (docinfoid); create unique index doclinks_ndx1 on doclinks (doclinksid);
create unique index doctypes_ndx1 on doctypes (doctypesid); create unique index email_ndx1 on email (emailid);
create unique index escalation_ndx1 on escalation (escalationid); create unique index groupuser_ndx1 on groupuser (groupuserid);
create unique index guesttrust_ndx1 on guesttrust (guesttrustid);
create unique index jsonresource_ndx1 on jsonresource (jsonresourceid); create unique index kpihist_ndx1 on kpihist (kpihistid);
create unique index kpimain_ndx1 on kpimain (kpimainid); create unique index kpitemplate_ndx1 on kpitemplate (kpitemplateid);
create unique index kpitemplatemain_ndx1 on kpitemplatemain (kpitemplatemainid);
create unique index maxapps_ndx1 on maxapps (maxappsid); create unique index maxasyncjob_ndx1 on maxasyncjob (maxasyncjobid);
create unique index maxasyncjobmsg_ndx1 on maxasyncjobmsg (maxasyncjobmsgid);
create unique index maxasyncjobparam_ndx1 on maxasyncjobparam (maxasyncjobparamid);
create unique index maxattribute_ndx1 on maxattribute (maxattributeid);
create unique index maxdomain_ndx1 on maxdomain (maxdomainid);
create unique index maxendpoint_ndx1 on maxendpoint (maxendpointid);
create unique index maxendpointdtl_ndx1 on maxendpointdtl (maxendpointdtlid);
create unique index maxgroup_ndx1 on maxgroup (maxgroupid); create unique index maxhandler_ndx1 on maxhandler (maxhandlerid);
create unique index maxifaceinvoke_ndx1 on maxifaceinvoke (maxifaceinvokeid);
create unique index maxifaceout_ndx1 on maxifaceout (maxifaceoutid);
create unique index maxinteraction_ndx1 on maxinteraction (maxinteractionid);
create unique index maxintobjcols_ndx1 on maxintobjcols (maxintobjcolsid);
create unique index maxintobjdetail_ndx1 on maxintobjdetail (maxintobjdetailid);
create unique index maxintobject_ndx1 on maxintobject (maxintobjectid);
create unique index maxlabels_ndx1 on maxlabels (maxlabelsid); create unique index maxmenu_ndx1 on maxmenu (maxmenuid);
create unique index maxmessages_ndx1 on maxmessages (maxmessagesid);
create unique index maxobject_ndx1 on maxobject (maxobjectid);
create unique index maxpresentation_ndx1 on maxpresentation (maxpresentationid);
create unique index maxpropvalue_ndx1 on maxpropvalue (maxpropvalueid);
create unique index maxrelationship_ndx1 on maxrelationship (maxrelationshipid);
create unique index maxuser_ndx1 on maxuser (maxuserid); create unique index maxvars_ndx1 on maxvars (maxvarsid);
create unique index maxvartype_ndx1 on maxvartype (maxvartypeid); create unique index modavail_ndx1 on modavail (modavailid);
create unique index msgtemplate_ndx1 on msgtemplate (msgtemplateid);
create unique index objformula_ndx1 on objformula (objformulaid);
create unique index organization_ndx1 on organization (organizationid); create unique index osevent_ndx1 on osevent (oseventid);
create unique index oslcerror_ndx1 on oslcerror (oslcerrorid);
create unique index oslcquerytemplate_ndx1 on oslcquerytemplate (oslcquerytemplateid);
create unique index oslcroute_ndx1 on oslcroute (oslcrouteid);
create unique index ososlcaction_ndx1 on ososlcaction (ososlcactionid);
create unique index personcal_ndx1 on personcal (personcalid);
create unique index persongroup_ndx1 on persongroup (persongroupid);
create unique index persongroupteam_ndx1 on persongroupteam (persongroupteamid);
create unique index phone_ndx1 on phone (phoneid); create unique index query_ndx1 on query (queryid);
create unique index report_ndx1 on report (reportid); create unique index reportadhoc_ndx1 on reportadhoc (reportadhocid);
create unique index reportadhoccalc_ndx1 on reportadhoccalc (reportadhoccalcid);
create unique index reportadhocfield_ndx1 on reportadhocfield (reportadhocfieldid);
create unique index reportadhocsum_ndx1 on reportadhocsum (reportadhocsumid);
create unique index reportauth_ndx1 on reportauth (reportauthid);
create unique index reportlookup_ndx1 on reportlookup (reportlookupid);
create unique index reportsched_ndx1 on reportsched (reportschedid);
create unique index restsysaction_ndx1 on restsysaction (restsysactionid);
create unique index scriptlaunchpoint_ndx1 on scriptlaunchpoint (scriptlaunchpointid);
create unique index serversession_ndx1 on serversession (serversessionid);
create unique index sigoption_ndx1 on sigoption (sigoptionid); create unique index siteauth_ndx1 on siteauth (siteauthid);
create unique index sla_ndx1 on sla (slaid); create unique index wfassignment_ndx1 on wfassignment (wfassignmentid);
create unique index wfprocess_ndx1 on wfprocess (wfprocessid); create unique index wfrevision_ndx1 on wfrevision (wfrevisionid);
create unique index workperiod_ndx1 on workperiod (workperiodid);
create unique index address_ndx2 on address (addresscode, orgid); create unique index amcrew_ndx2 on amcrew (amcrew, orgid);
create unique index amcrewt_ndx2 on amcrewt (amcrewtype, orgid); create unique index asset_ndx2 on asset (assetnum, siteid);
create unique index assetattribute_ndx2 on assetattribute (assetattrid, orgid);
create unique index autoscript_ndx2 on autoscript (autoscript); create unique index budget_ndx2 on budget (budgetnum, orgid);
create unique index budgetanalysisaxis_ndx2 on budgetanalysisaxis (budgetanalysisaxisnum, orgid);
create unique index budgetrule_ndx2 on budgetrule (budgetrulenum, orgid);
create unique index chartofaccounts_ndx2 on chartofaccounts (glaccount, orgid);
create unique index classification_ndx2 on classification (classificationid);
create unique index classstructure_ndx2 on classstructure (classstructureid);
create unique index compcontact_ndx2 on compcontact (company, contact, orgid);
create unique index compcontactmstr_ndx2 on compcontactmstr (company, contact, companysetid);
create unique index compmaster_ndx2 on compmaster (company, companysetid);
create unique index contract_ndx2 on contract (contractnum, revisionnum, orgid);
-- (a craft's index leads with its organization: H2 finds no row for a query of CRAFT by name that binds
-- ORGID and orders by a constant, as the resources of a schedule are read, through an index led by CRAFT)
create unique index craft_ndx2 on craft (orgid, craft);
create unique index crontaskinstance_ndx2 on crontaskinstance (crontaskname, instancename);
create unique index crontaskparam_ndx2 on crontaskparam (crontaskname, instancename, parameter);
create unique index doctypes_ndx2 on doctypes (doctype);
create unique index financialperiods_ndx2 on financialperiods (financialperiod, orgid);
create unique index glcomponents_ndx2 on glcomponents (glorder, compvalue, orgid);
create unique index glconfigure_ndx2 on glconfigure (glorder, orgid);
create unique index groupuser_ndx2 on groupuser (groupname, userid);
create unique index guesttrustdomain_ndx2 on guesttrustdomain (emaildomain);
create unique index inspectionform_ndx2 on inspectionform (inspformnum, revision);
create unique index inspectionresult_ndx2 on inspectionresult (resultnum, siteid);
create unique index inventory_ndx2 on inventory (itemnum, itemsetid, location, siteid);
create unique index invoice_ndx2 on invoice (invoicenum, siteid);
create unique index invoiceline_ndx2 on invoiceline (invoicenum, invoicelinenum, siteid);
create unique index invuse_ndx2 on invuse (invusenum, siteid);
create unique index invuseline_ndx2 on invuseline (invusenum, invuselinenum, siteid);
create unique index item_ndx2 on item (itemnum, itemsetid);
create unique index itemcondition_ndx2 on itemcondition (itemnum, itemsetid, conditioncode);
create unique index itemorginfo_ndx2 on itemorginfo (itemnum, itemsetid, orgid);
create unique index jobplan_ndx2 on jobplan (jpnum, pluscrevnum, orgid); create unique index kpimain_ndx2 on kpimain (kpiname);
create unique index kpitemplate_ndx2 on kpitemplate (kpitemplatenum);
create unique index kpitemplatemain_ndx2 on kpitemplatemain (kpitemplatemainnum);
create unique index labor_ndx2 on labor (laborcode, orgid); create unique index locations_ndx2 on locations (location, siteid);
create unique index locsystem_ndx2 on locsystem (systemid, siteid); create unique index mapmanager_ndx2 on mapmanager (mapname);
create unique index mapsites_ndx2 on mapsites (mapname, siteid);
create unique index maxendpointdtl_ndx2 on maxendpointdtl (endpointname, property);
create unique index maxpresentation_ndx2 on maxpresentation (app); create unique index maxrole_ndx2 on maxrole (maxrole);
create unique index measurepoint_ndx2 on measurepoint (pointnum, siteid); create unique index meter_ndx2 on meter (metername);
create unique index mr_ndx2 on mr (mrnum, siteid); create unique index mrline_ndx2 on mrline (mrnum, mrlinenum, siteid);
create unique index oslcinteraction_ndx2 on oslcinteraction (interaction);
create unique index persongroupteam_ndx2 on persongroupteam (persongroup, respparty, resppartygroup);
create unique index pm_ndx2 on pm (pmnum, siteid); create unique index po_ndx2 on po (ponum, revisionnum, siteid);
create unique index poline_ndx2 on poline (ponum, polinenum, revisionnum, siteid);
create unique index premiumpay_ndx2 on premiumpay (premiumpaycode, orgid);
create unique index prline_ndx2 on prline (prnum, prlinenum, siteid);
create unique index query_ndx2 on query (app, clausename, owner);
create unique index route_stop_ndx2 on route_stop (route, routestopid, siteid);
create unique index routes_ndx2 on routes (route, siteid);
create unique index serviceaddress_ndx2 on serviceaddress (addresscode, orgid); create unique index sets_ndx2 on sets (setid);
create unique index shipment_ndx2 on shipment (shipmentnum, siteid);
create unique index shipmentline_ndx2 on shipmentline (shipmentnum, shipmentlinenum, siteid);
create unique index sigoption_ndx2 on sigoption (app, optionname); create unique index solution_ndx2 on solution (solution);
create unique index taxtype_ndx2 on taxtype (typecode, orgid); create unique index ticket_ndx2 on ticket (ticketid, class);
create unique index tktemplate_ndx2 on tktemplate (templateid);
create unique index wfprocess_ndx2 on wfprocess (processname, processrev);
create unique index workorder_ndx2 on workorder (wonum, siteid);
create unique index worktype_ndx2 on worktype (worktype, woclass, orgid);
create unique index workzone_ndx2 on workzone (workzone, type, orgid);
create unique index wplabor_ndx2 on wplabor (wonum, siteid, wplaborid);
-- a bulletin needs its subject
insert into maxattribute (objectname, attributename, maxtype, length, required) values ('BULLETINBOARD', 'SUBJECT', 'ALN', 100, 1);
-- classifications are numbered as they are added (ClassStructure.add), new items when a special order
-- line names none (WPMaterial)
insert into autokey (autokeyname, prefix, seed, autokeyid) values ('CLASSSTRUCTUREID', null, 1001, autokeyseq.nextval),
  ('ITEMNUM', null, 1001, autokeyseq.nextval);
update maxattribute set autokeyname = 'ITEMNUM' where objectname = 'ITEM' and attributename = 'ITEMNUM';

-- the texts of the synonym values shipped without one or with their code as text (a record's
-- status_description, the value lists; the map tip menus' values are their texts, the menus' names)
merge into synonymdomain s using (values ('ACTIONTYPE', 'SETVALUE', 'Set a value'),
  ('ACTIONTYPE', 'STATUS', 'Change the status'), ('ACTIONTYPE', 'CUSTOM', 'Run a custom class'),
  ('ACTIONTYPE', 'GROUP', 'Run a group of actions'), ('ACTIONUSEWITH', 'ESCALATION', 'Escalations'),
  ('ACTIONUSEWITH', 'WORKFLOW', 'Workflow'), ('ACTIONUSEWITH', 'ALL', 'All'), ('ASYNCJOBSTATUS', 'SUBMIT', 'Submitted'),
  ('ASYNCJOBSTATUS', 'INPROG', 'In progress'), ('ASYNCJOBSTATUS', 'COMPLETE', 'Complete'), ('ASYNCJOBSTATUS', 'ERROR', 'Error'),
  ('BUDGET_STATUS', 'DRAFT', 'Draft'), ('BUDGET_STATUS', 'WAPPR', 'Waiting on approval'), ('BUDGET_STATUS', 'APPR', 'Approved'),
  ('BUDGET_STATUS', 'CLOSED', 'Closed'), ('BUDGET_STATUS', 'CANCELLED', 'Cancelled'), ('CATEGORY', 'STK', 'Stocked'),
  ('CATEGORY', 'NS', 'Non-stocked'), ('CATEGORY', 'SP', 'Special order'), ('CONTRACTSTATUS', 'DRAFT', 'Draft'),
  ('CONTRACTSTATUS', 'APPR', 'Approved'), ('COSTTYPE', 'AVERAGE', 'Average cost'), ('COSTTYPE', 'STANDARD', 'Standard cost'),
  ('COSTTYPE', 'LIFO', 'Last in, first out'), ('COSTTYPE', 'FIFO', 'First in, first out'),
  ('DISPLAYRESTYPE', 'AUTOMATIC', 'Automatic'), ('DISPLAYRESTYPE', 'HARD', 'Hard'), ('DISPLAYRESTYPE', 'SOFT', 'Soft'),
  ('EMAILAGETYPE', 'MINUTES', 'Minutes'), ('EMAILAGETYPE', 'HOURS', 'Hours'), ('EMAILAGETYPE', 'DAYS', 'Days'),
  ('EMAILSTATUS', 'NEW', 'New'), ('EMAILSTATUS', 'INPROCESS', 'Being processed'), ('EMAILSTATUS', 'SUCCESS', 'Processed'),
  ('EMAILSTATUS', 'INVALID', 'Not valid'), ('EMAILSTATUS', 'ERROR', 'Error'), ('INSPECTFORMSTATUS', 'DRAFT', 'Draft'),
  ('INSPECTFORMSTATUS', 'PNDREV', 'Pending revision'), ('INSPECTFORMSTATUS', 'ACTIVE', 'Active'),
  ('INSPECTFORMSTATUS', 'INACTIVE', 'Inactive'), ('INSPECTFORMSTATUS', 'REVISED', 'Revised'),
  ('INSPRESULTSTATUS', 'PENDING', 'Pending'), ('INSPRESULTSTATUS', 'INPROG', 'In progress'),
  ('INSPRESULTSTATUS', 'REVIEW', 'In review'), ('INSPRESULTSTATUS', 'COMPLETED', 'Completed'),
  ('INSPRESULTSTATUS', 'CAN', 'Cancelled'), ('INVTYPE', 'INVOICE', 'Invoice'), ('INVTYPE', 'CREDIT', 'Credit'),
  ('INVTYPE', 'DEBIT', 'Debit'), ('INVUSETYPE', 'ISSUE', 'Issue'), ('INVUSETYPE', 'TRANSFER', 'Transfer'),
  ('INVUSETYPE', 'MIXED', 'Issues and transfers'), ('ISSUETYP', 'ISSUE', 'Issue'), ('ISSUETYP', 'RETURN', 'Return'),
  ('ISSUETYP', 'RECEIPT', 'Receipt'), ('ISSUETYP', 'TRANSFER', 'Transfer'), ('ISSUETYP', 'SHIPTRANSFER', 'Shipment transfer'),
  ('ISSUETYP', 'INVOICE', 'Invoice'), ('ISSUETYP', 'POCOST', 'Purchase order cost'), ('ISSUETYP', 'VOIDRECEIPT', 'Voided receipt'),
  ('ISSUETYP', 'MISCLRECEIPT', 'Miscellaneous receipt'), ('ISSUETYP', 'SHIPRECEIPT', 'Shipment receipt'),
  ('ISSUETYP', 'SHIPRETURN', 'Shipment return'), ('ITEMSTATUS', 'ACTIVE', 'Active'), ('ITEMSTATUS', 'PLANNING', 'Planning'),
  ('ITEMSTATUS', 'PENDING', 'Pending'), ('ITEMSTATUS', 'PENDOBS', 'Pending obsolescence'), ('ITEMSTATUS', 'OBSOLETE', 'Obsolete'),
  ('ITEMTYPE', 'ITEM', 'Item'), ('ITEMTYPE', 'TOOL', 'Tool'), ('ITEMTYPE', 'STDSERVICE', 'Standard service'),
  ('ITTYPE', 'CURBALADJ', 'Current balance adjustment'), ('ITTYPE', 'RECBALADJ', 'Reconciled balance adjustment'),
  ('ITTYPE', 'PCOUNTADJ', 'Physical count adjustment'), ('ITTYPE', 'STDCSTADJ', 'Standard cost adjustment'),
  ('ITTYPE', 'AVGCSTADJ', 'Average cost adjustment'), ('LINETYPE', 'ITEM', 'Item'), ('LINETYPE', 'MATERIAL', 'Material'),
  ('LINETYPE', 'SERVICE', 'Service'), ('LINETYPE', 'STDSERVICE', 'Standard service'), ('LINETYPE', 'TOOL', 'Tool'),
  ('LINETYPE', 'SPORDER', 'Special order'), ('LOTTYPE', 'LOT', 'Lotted'), ('LOTTYPE', 'NOLOT', 'Not lotted'),
  ('MAXUSERSTATUS', 'ACTIVE', 'Active'), ('MAXUSERSTATUS', 'INACTIVE', 'Inactive'), ('MAXUSERSTATUS', 'BLOCKED', 'Blocked'),
  ('MAXUSERSTATUS', 'DELETED', 'Deleted'), ('MRSTATUS', 'DRAFT', 'Draft'), ('MRSTATUS', 'WAPPR', 'Waiting on approval'),
  ('MRSTATUS', 'APPR', 'Approved'), ('MRSTATUS', 'CLOSE', 'Closed'), ('MRSTATUS', 'CAN', 'Cancelled'),
  ('PERSONSTATUS', 'ACTIVE', 'Active'), ('PERSONSTATUS', 'INACTIVE', 'Inactive'), ('POSTATUS', 'WAPPR', 'Waiting on approval'),
  ('POSTATUS', 'APPR', 'Approved'), ('POSTATUS', 'INPRG', 'In progress'), ('POSTATUS', 'CLOSE', 'Closed'),
  ('POSTATUS', 'CAN', 'Cancelled'), ('POSTATUS', 'PNDREV', 'Pending revision'), ('PROJECALCMETHOD', 'NONE', 'None'),
  ('PROJECALCMETHOD', 'TASK', 'By tasks'), ('PROJECALCMETHOD', 'ACTUAL', 'By actual hours'),
  ('PROJECALCMETHOD', 'PHYSICAL', 'By physical completion'), ('RECEIPTS', 'NONE', 'None received'),
  ('RECEIPTS', 'PARTIAL', 'Partly received'), ('RECEIPTS', 'COMPLETE', 'Fully received'), ('RECEIPTSTATUS', 'COMP', 'Complete'),
  ('RECEIPTSTATUS', 'WINSP', 'Waiting for inspection'), ('RELATETYPE', 'ORIGINATOR', 'Originator'), ('RESTYPE', 'HARD', 'Hard'),
  ('RESTYPE', 'APHARD', 'Automatic hard'), ('RESTYPE', 'SOFT', 'Soft'), ('RESTYPE', 'APSOFT', 'Automatic soft'),
  ('RESTYPE', 'AUTOMATIC', 'Automatic'), ('RESTYPE', 'BACKORDER', 'Back order'), ('ROLETYPE', 'PERSON', 'A person'),
  ('ROLETYPE', 'PERSONGROUP', 'A person group'), ('ROLETYPE', 'DATASET', 'A set of records'),
  ('ROLETYPE', 'USERDATA', 'Data of the user'), ('ROLETYPE', 'CUSTOM', 'A custom class'),
  ('ROLETYPE', 'EMAILADDRESS', 'An e-mail address'), ('SITEORGTYPE', 'SYSTEM', 'System'), ('SITEORGTYPE', 'SITE', 'Site'),
  ('SITEORGTYPE', 'ORG', 'Organization'), ('SITEORGTYPE', 'ORGSITE', 'Organization and site'),
  ('SITEORGTYPE', 'ITEMSET', 'Item set'), ('SITEORGTYPE', 'COMPANYSET', 'Company set'),
  ('SLACOMMITTYPE', 'RESPONSE', 'Response'), ('SLACOMMITTYPE', 'RESOLUTION', 'Resolution'), ('SLACOMMITTYPE', 'CONTACT', 'Contact'),
  ('SLASTATUS', 'DRAFT', 'Draft'), ('SLASTATUS', 'ACTIVE', 'Active'), ('SLASTATUS', 'INACTIVE', 'Inactive'),
  ('SLATYPE', 'CUSTOMER', 'Customer'), ('SLATYPE', 'INTERNAL', 'Internal'), ('SLATYPE', 'VENDOR', 'Vendor'),
  ('SOLUTIONSTATUS', 'DRAFT', 'Draft'), ('SOLUTIONSTATUS', 'ACTIVE', 'Active'), ('SOLUTIONSTATUS', 'INACTIVE', 'Inactive'),
  ('SRSTATUS', 'NEW', 'New'), ('SRSTATUS', 'QUEUED', 'Queued'), ('SRSTATUS', 'PENDING', 'Pending'),
  ('SRSTATUS', 'INPROG', 'In progress'), ('SRSTATUS', 'RESOLVED', 'Resolved'), ('SRSTATUS', 'CLOSED', 'Closed'),
  ('TEMPLATESTATUS', 'DRAFT', 'Draft'), ('TEMPLATESTATUS', 'ACTIVE', 'Active'), ('TEMPLATESTATUS', 'INACTIVE', 'Inactive'),
  ('TKCLASS', 'SR', 'Service request'), ('TKCLASS', 'INCIDENT', 'Incident'), ('TKCLASS', 'PROBLEM', 'Problem'),
  ('WFNODETYPE', 'WFSTART', 'Start'), ('WFNODETYPE', 'WFTASK', 'Task'), ('WFNODETYPE', 'WFINPUT', 'Input'),
  ('WFNODETYPE', 'WFINTERACTION', 'Interaction'), ('WFNODETYPE', 'WFCONDITION', 'Condition'), ('WFNODETYPE', 'WFSTOP', 'Stop'),
  ('ASSTAT', 'WAITASGN', 'Waiting to be assigned'), ('ASSTAT', 'ASSIGNED', 'Assigned'), ('ASSTAT', 'STARTED', 'Started'),
  ('ASSTAT', 'INTERRUPTED', 'Interrupted'), ('ASSTAT', 'COMPLETE', 'Complete'), ('CREWASSIGNSTA', 'NOT ASSIGNED', 'Not assigned'),
  ('CREWASSIGNSTA', 'OK', 'Assigned'), ('CREWASSIGNSTA', 'MULTIPLE', 'More than one labor assigned'),
  ('CREWASSIGNSTA', 'REQ NOT MET', 'Requirements not met'), ('CREWASSIGNSTA', 'NOT AVAILABLE', 'Labor not available'),
  ('CREWSTATUS', 'ACTIVE', 'Active'), ('CREWSTATUS', 'INACTIVE', 'Inactive'), ('CREWSTATUS', 'PENDING', 'Pending'),
  ('CREWTSTATUS', 'ACTIVE', 'Active'), ('CREWTSTATUS', 'INACTIVE', 'Inactive'), ('CREWTSTATUS', 'PENDING', 'Pending'),
  ('DOMTYPE', 'ALN', 'Text'), ('DOMTYPE', 'NUMERIC', 'Number'), ('DOMTYPE', 'SYNONYM', 'Synonyms of internal values'),
  ('DOMTYPE', 'TABLE', 'Values from a table'), ('DOMTYPE', 'CROSSOVER', 'Values copied from a table'),
  ('DOMTYPE', 'NUMRANGE', 'Ranges of numbers'), ('DOMTYPE', 'ALNRANGE', 'Ranges of text'), ('FREQUNIT', 'DAYS', 'Days'),
  ('FREQUNIT', 'WEEKS', 'Weeks'), ('FREQUNIT', 'MONTHS', 'Months'), ('FREQUNIT', 'YEARS', 'Years'),
  ('GMAPAUTHMETHOD', 'LICENSE', 'Client ID and license'), ('GMAPAUTHMETHOD', 'APIKEY', 'API key'),
  ('INVUSESTATUS', 'ENTERED', 'Entered'), ('INVUSESTATUS', 'STAGED', 'Staged'), ('INVUSESTATUS', 'SHIPPED', 'Shipped'),
  ('INVUSESTATUS', 'COMPLETE', 'Complete'), ('INVUSESTATUS', 'CANCELLED', 'Cancelled'), ('JOBPLANSTATUS', 'DRAFT', 'Draft'),
  ('JOBPLANSTATUS', 'ACTIVE', 'Active'), ('JOBPLANSTATUS', 'INACTIVE', 'Inactive'),
  ('JOBPLANSTATUS', 'PNDREV', 'Pending revision'), ('LABORSTATUS', 'ACTIVE', 'Active'), ('LABORSTATUS', 'INACTIVE', 'Inactive'),
  ('LOCASSETSTATUS', 'OPERATING', 'Operating'), ('LOCASSETSTATUS', 'NOT READY', 'Not ready'),
  ('LOCASSETSTATUS', 'DECOMMISSIONED', 'Decommissioned'), ('LOCTYPE', 'OPERATING', 'Operating'),
  ('LOCTYPE', 'STOREROOM', 'Storeroom'), ('LOCTYPE', 'COURIER', 'Courier'), ('LOCTYPE', 'LABOR', 'Labor'),
  ('LOCTYPE', 'REPAIR', 'Repair'), ('LOCTYPE', 'HOLDING', 'Holding'), ('LOCTYPE', 'VENDOR', 'Vendor'),
  ('LOCTYPE', 'SALVAGE', 'Salvage'), ('LTTYPE', 'WORK', 'Work'), ('LTTYPE', 'NON-WORK', 'Non-work time'),
  ('LTTYPE', 'OT-REF', 'Overtime refused'), ('MAPENGINE', 'GMAPS', 'Google maps'), ('MAPENGINE', 'BINGMAPS', 'Bing maps'),
  ('MAPENGINE', 'SPATIAL', 'Spatial (GIS) maps'), ('MAPENGINE', 'OPENMAPS', 'Open maps'),
  ('METERTYPE', 'CONTINUOUS', 'Continuous'), ('METERTYPE', 'GAUGE', 'Gauge'), ('METERTYPE', 'CHARACTERISTIC', 'Characteristic'),
  ('OMAPENGINE', 'ARCGISOMAPS', 'ArcGIS open maps'), ('OMAPENGINE', 'OPENSTREETOMAPS', 'OpenStreetMap open maps'),
  ('PMSTATUS', 'DRAFT', 'Draft'), ('PMSTATUS', 'ACTIVE', 'Active'), ('PMSTATUS', 'INACTIVE', 'Inactive'),
  ('READINGSOURCE', 'ENTERED', 'Entered'), ('READINGSOURCE', 'INHERITED', 'Inherited from the asset'),
  ('READINGSOURCE', 'INHERITEDFROMLOC', 'Inherited from the location'), ('RELATETYPE', 'RELATED', 'Related'),
  ('RELATETYPE', 'FOLLOWUP', 'Follow-up'), ('ROLLDOWNSOURCE', 'NONE', 'None'), ('ROLLDOWNSOURCE', 'LOCATION', 'Location'),
  ('ROLLDOWNSOURCE', 'ASSET', 'Asset'), ('ROUTESTOPSBECOME', 'CHILD', 'Child work orders'),
  ('ROUTESTOPSBECOME', 'TASK', 'Tasks'), ('SEARCHTYPE', 'WILDCARD', 'Wildcard'), ('SEARCHTYPE', 'EXACT', 'Exact match'),
  ('SEARCHTYPE', 'TEXT', 'Text search'), ('SEARCHTYPE', 'NONE', 'None'), ('TIMEPERIOD', '1', 'January'),
  ('TIMEPERIOD', '2', 'February'), ('TIMEPERIOD', '3', 'March'), ('TIMEPERIOD', '4', 'April'), ('TIMEPERIOD', '5', 'May'),
  ('TIMEPERIOD', '6', 'June'), ('TIMEPERIOD', '7', 'July'), ('TIMEPERIOD', '8', 'August'), ('TIMEPERIOD', '9', 'September'),
  ('TIMEPERIOD', '10', 'October'), ('TIMEPERIOD', '11', 'November'), ('TIMEPERIOD', '12', 'December'),
  ('TIMEPERIOD', '13', 'Week'), ('TIMEPERIOD', '14', 'Year'), ('TIMEPERIOD', '15', 'Day'), ('TIMERSTATUS', 'ACTIVE', 'Active'),
  ('TIMERSTATUS', 'COMPLETE', 'Complete'), ('WOCLASS', 'WORKORDER', 'Work order'), ('WOCLASS', 'ACTIVITY', 'Activity'),
  ('WOCLASS', 'CHANGE', 'Change'), ('WOCLASS', 'RELEASE', 'Release'), ('WOSTATUS', 'WAPPR', 'Waiting on approval'),
  ('WOSTATUS', 'WMATL', 'Waiting on material'), ('WOSTATUS', 'APPR', 'Approved'), ('WOSTATUS', 'WSCH', 'Waiting to be scheduled'),
  ('WOSTATUS', 'INPRG', 'In progress'), ('WOSTATUS', 'COMP', 'Complete'), ('WOSTATUS', 'CLOSE', 'Closed'),
  ('WOSTATUS', 'CAN', 'Cancelled'))
  v(d, m, t) on (s.domainid = v.d and s.maxvalue = v.m and (s.description is null or s.description = s.value))
  when matched then update set description = v.t;

-- the texts of messages raised with their keys alone
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('meter', 'meterNotUnique', 'BMXAA2054E', 'The meter is already in these {0} records.'),
  ('ticket', 'globalnorelglobal', 'BMXAA3505W', '{0} {1} is global: a global record is not related to another global record.');
