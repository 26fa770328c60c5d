-- Purchasing and inventory objects (H2 in Oracle mode).

-- synonym domains the purchasing and inventory objects translate through (value = internal value)
insert into maxdomain (domainid, domaintype, maxtype, length) select d, 'SYNONYM', 'UPPER', 20 from (values
  ('BUDGET_STATUS'), ('POSTATUS'), ('LINETYPE'), ('ISSUETYP'), ('RECEIPTSTATUS'), ('RECEIPTS'), ('INVTYPE'),
  ('CONTRACTSTATUS'), ('ITEMSTATUS'), ('COSTTYPE'), ('CATEGORY'), ('ITTYPE'), ('ITEMTYPE')) t(d);
insert into maxdomain (domainid, domaintype, maxtype, length) values ('LOTTYPE', 'SYNONYM', 'UPPER', 10), ('MRSTATUS', 'SYNONYM', 'UPPER', 12);
insert into synonymdomain (domainid, maxvalue, value, defaults, valueid, synonymdomainid)
  select d, v, v, 1, d || '|' || v, synonymdomainseq.nextval from (values
  ('BUDGET_STATUS', 'DRAFT'), ('BUDGET_STATUS', 'WAPPR'), ('BUDGET_STATUS', 'APPR'), ('BUDGET_STATUS', 'CLOSED'),
  ('BUDGET_STATUS', 'CANCELLED'),
  ('POSTATUS', 'WAPPR'), ('POSTATUS', 'APPR'), ('POSTATUS', 'INPRG'), ('POSTATUS', 'CLOSE'), ('POSTATUS', 'CAN'),
  ('POSTATUS', 'PNDREV'),
  ('LINETYPE', 'ITEM'), ('LINETYPE', 'MATERIAL'), ('LINETYPE', 'SERVICE'), ('LINETYPE', 'STDSERVICE'),
  ('LINETYPE', 'TOOL'), ('LINETYPE', 'SPORDER'),
  ('ISSUETYP', 'ISSUE'), ('ISSUETYP', 'RETURN'), ('ISSUETYP', 'RECEIPT'), ('ISSUETYP', 'TRANSFER'),
  ('ISSUETYP', 'SHIPTRANSFER'), ('ISSUETYP', 'INVOICE'), ('ISSUETYP', 'POCOST'), ('ISSUETYP', 'VOIDRECEIPT'),
  ('ISSUETYP', 'MISCLRECEIPT'), ('ISSUETYP', 'SHIPRECEIPT'), ('ISSUETYP', 'SHIPRETURN'),
  ('RECEIPTSTATUS', 'COMP'), ('RECEIPTSTATUS', 'WINSP'),
  ('RECEIPTS', 'NONE'), ('RECEIPTS', 'PARTIAL'), ('RECEIPTS', 'COMPLETE'),
  ('INVTYPE', 'INVOICE'), ('INVTYPE', 'CREDIT'), ('INVTYPE', 'DEBIT'),
  ('CONTRACTSTATUS', 'DRAFT'), ('CONTRACTSTATUS', 'APPR'),
  ('ITEMSTATUS', 'ACTIVE'), ('ITEMSTATUS', 'PLANNING'), ('ITEMSTATUS', 'PENDING'), ('ITEMSTATUS', 'PENDOBS'),
  ('ITEMSTATUS', 'OBSOLETE'),
  ('LOTTYPE', 'LOT'), ('LOTTYPE', 'NOLOT'),
  ('COSTTYPE', 'AVERAGE'), ('COSTTYPE', 'STANDARD'), ('COSTTYPE', 'LIFO'), ('COSTTYPE', 'FIFO'),
  ('CATEGORY', 'STK'), ('CATEGORY', 'NS'), ('CATEGORY', 'SP'),
  ('ITTYPE', 'CURBALADJ'), ('ITTYPE', 'RECBALADJ'), ('ITTYPE', 'PCOUNTADJ'), ('ITTYPE', 'STDCSTADJ'),
  ('ITTYPE', 'AVGCSTADJ'),
  ('ITEMTYPE', 'ITEM'), ('ITEMTYPE', 'TOOL'), ('ITEMTYPE', 'STDSERVICE'),
  ('MRSTATUS', 'DRAFT'), ('MRSTATUS', 'WAPPR'), ('MRSTATUS', 'APPR'), ('MRSTATUS', 'CLOSE'), ('MRSTATUS', 'CAN')) t(d, v);

-- services
insert into maxservice (servicename, classname) values ('BUDGET', 'psdi.app.po.BudgetService');
insert into maxservice (servicename, classname) values ('FINANCIAL', 'psdi.app.financial.FinancialService');
insert into maxservice (servicename, classname) values ('CURRENCY', 'psdi.app.currency.CurrencyService');
insert into maxservice (servicename, classname) values ('INTEGRATION', 'psdi.app.integration.IntegrationService');
insert into maxservice (servicename, classname) values ('MR', 'psdi.app.mr.MRService');
insert into maxservice (servicename, classname) values ('PO', 'psdi.app.po.POService');
insert into maxservice (servicename, classname) values ('INVUSE', 'psdi.app.inventory.InvUseService');
insert into maxservice (servicename, classname) values ('INVENTORY', 'psdi.app.inventory.InventoryService');
insert into maxservice (servicename, classname) values ('PR', 'psdi.app.pr.PRService');

-- budget monitoring: a budget of an organization (and site) covers a period; its lines are the
-- budget codes built from its analysis axes; the organization's rules say which transactions (object,
-- amount attribute, date attributes, condition) post to which line amount, and each posting leaves a flag
create table budget (budgetnum varchar2(20), description varchar2(100), orgid varchar2(8), siteid varchar2(8),
  year varchar2(4), financialperiod varchar2(6), calcstart timestamp, calcend timestamp, supervisor varchar2(30),
  status varchar2(20), statusdate timestamp, createdby varchar2(30), createdate timestamp, changedby varchar2(30),
  changedate timestamp, budgetid bigint primary key);
create table budgetstatus (budgetnum varchar2(20), orgid varchar2(8), status varchar2(20), changedate timestamp,
  changeby varchar2(30), memo varchar2(100), budgetstatusid bigint primary key);
create table budgetline (budgetnum varchar2(20), budgetcode varchar2(100), description varchar2(256), orgid varchar2(8),
  siteid varchar2(8), axiskeyvalue varchar2(30),
  estintlabhrs decimal(15,2) default 0, estoutlabhrs decimal(15,2) default 0, esttotlabhrs decimal(15,2) default 0,
  estintlabcost decimal(15,2) default 0, estoutlabcost decimal(15,2) default 0, esttotlabcost decimal(15,2) default 0,
  estdirmatcost decimal(15,2) default 0, eststomatcost decimal(15,2) default 0, esttotmatcost decimal(15,2) default 0,
  estservcost decimal(15,2) default 0, esttoolcost decimal(15,2) default 0, esttotcost decimal(15,2) default 0,
  appintlabhrs decimal(15,2) default 0, appoutlabhrs decimal(15,2) default 0, apptotlabhrs decimal(15,2) default 0,
  appintlabcost decimal(15,2) default 0, appoutlabcost decimal(15,2) default 0, apptotlabcost decimal(15,2) default 0,
  appdirmatcost decimal(15,2) default 0, appstomatcost decimal(15,2) default 0, apptotmatcost decimal(15,2) default 0,
  appservcost decimal(15,2) default 0, apptoolcost decimal(15,2) default 0, apptotcost decimal(15,2) default 0,
  actintlabhrs decimal(15,2) default 0, actoutlabhrs decimal(15,2) default 0, acttotlabhrs decimal(15,2) default 0,
  actintlabcost decimal(15,2) default 0, actoutlabcost decimal(15,2) default 0, acttotlabcost decimal(15,2) default 0,
  actdirmatcost decimal(15,2) default 0, actstomatcost decimal(15,2) default 0, acttotmatcost decimal(15,2) default 0,
  actservcost decimal(15,2) default 0, acttoolcost decimal(15,2) default 0, acttotcost decimal(15,2) default 0,
  budintlabhrs decimal(15,2) default 0, budoutlabhrs decimal(15,2) default 0, budtotlabhrs decimal(15,2) default 0,
  budintlabcost decimal(15,2) default 0, budoutlabcost decimal(15,2) default 0, budtotlabcost decimal(15,2) default 0,
  buddirmatcost decimal(15,2) default 0, budstomatcost decimal(15,2) default 0, budtotmatcost decimal(15,2) default 0,
  budservcost decimal(15,2) default 0, budtoolcost decimal(15,2) default 0, budtotcost decimal(15,2) default 0,
  appintlabpct decimal(15,2) default 0, appoutlabpct decimal(15,2) default 0, apptotlabpct decimal(15,2) default 0,
  appdirmatpct decimal(15,2) default 0, appstomatpct decimal(15,2) default 0, apptotmatpct decimal(15,2) default 0,
  appservpct decimal(15,2) default 0, apptoolpct decimal(15,2) default 0, apptotpct decimal(15,2) default 0,
  actintlabpct decimal(15,2) default 0, actoutlabpct decimal(15,2) default 0, acttotlabpct decimal(15,2) default 0,
  actdirmatpct decimal(15,2) default 0, actstomatpct decimal(15,2) default 0, acttotmatpct decimal(15,2) default 0,
  actservpct decimal(15,2) default 0, acttoolpct decimal(15,2) default 0, acttotpct decimal(15,2) default 0,
  budgetlineid bigint primary key);
create table budgetflag (budgetid bigint, budgetlineid bigint, budgetruleid bigint, transactionobject varchar2(30),
  transactionid bigint, transactionrowstamp varchar2(40), transactionamount decimal(15,2), budgetflagid bigint primary key);
create table budgetanalysisaxis (budgetanalysisaxisnum varchar2(20), description varchar2(100), orgid varchar2(8),
  objectname varchar2(30), attributename varchar2(50), descattributename varchar2(50), budgetanalysisaxisid bigint primary key);
create table budgetanalysisaxisnumber (budgetnum varchar2(20), orgid varchar2(8), siteid varchar2(8),
  budgetanalysisaxisnum varchar2(20), sequence integer, condition varchar2(4000), budgetanalysisaxisnumberid bigint primary key);
create table budgetrule (budgetrulenum varchar2(20), description varchar2(100), orgid varchar2(8), objectname varchar2(30),
  attributename varchar2(50), relation2owner varchar2(30), operation varchar2(1), type varchar2(30),
  condition varchar2(25), budgetruleid bigint primary key);
create table budgetruleassoc (budgetrulenum varchar2(20), orgid varchar2(8), budgetanalysisaxisnum varchar2(20),
  attributename varchar2(50), dataaccessor varchar2(256), condition varchar2(25), budgetruleassocid bigint primary key);
create table budgetruletransdate (budgetrulenum varchar2(20), orgid varchar2(8), attributename varchar2(80),
  sequence integer, budgetruletransdateid bigint primary key);
create table budgetruleproc (budgetnum varchar2(20), budgetrulenum varchar2(20), orgid varchar2(8), procname varchar2(100),
  useforall smallint default 0, usefortrans smallint default 0, budgetruleprocid bigint primary key);
create table budgetruleproctrans (budgetnum varchar2(20), budgetrulenum varchar2(20), orgid varchar2(8),
  transactionid bigint, budgetruleproctransid bigint primary key);
create table financialperiods (financialperiod varchar2(6), orgid varchar2(8), periodstart timestamp, periodend timestamp,
  financialperiodsid bigint primary key);
create sequence budgetseq;
create sequence budgetstatusseq;
create sequence budgetlineseq;
create sequence budgetflagseq;
create sequence budgetanalysisaxisseq;
create sequence budgetanalysisaxisnumberseq;
create sequence budgetruleseq;
create sequence budgetruleassocseq;
create sequence budgetruletransdateseq;
create sequence budgetruleprocseq;
create sequence budgetruleproctransseq;
create sequence financialperiodsseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('BUDGET', 'BUDGET', 'psdi.app.po.BudgetSet', 'ORG', 1, 'Budgets'),
  ('BUDGETSTATUS', 'BUDGETSTATUS', null, 'ORG', 0, 'Budget status history'),
  ('BUDGETLINE', 'BUDGETLINE', 'psdi.app.po.BudgetLineSet', 'ORG', 0, 'Budget lines'),
  ('BUDGETFLAG', 'BUDGETFLAG', 'psdi.app.po.BudgetFlagSet', 'SYSTEM', 0, 'Transactions posted to budget lines'),
  ('BUDGETANALYSISAXIS', 'BUDGETANALYSISAXIS', 'psdi.app.po.BudgetAnalysisAxisSet', 'ORG', 0, 'Budget analysis axes'),
  ('BUDGETANALYSISAXISNUMBER', 'BUDGETANALYSISAXISNUMBER', 'psdi.app.po.BudgetAnalysisAxisNumberSet', 'ORG', 0, 'Analysis axes of a budget'),
  ('BUDGETRULE', 'BUDGETRULE', 'psdi.app.po.BudgetRuleSet', 'ORG', 0, 'Budget rules'),
  ('BUDGETRULEASSOC', 'BUDGETRULEASSOC', 'psdi.app.po.BudgetRuleAssociationSet', 'ORG', 0, 'Budget rule associations'),
  ('BUDGETRULETRANSDATE', 'BUDGETRULETRANSDATE', 'psdi.app.po.BudgetRuleTransactionDateSet', 'ORG', 0, 'Budget rule dates'),
  ('BUDGETRULEPROC', 'BUDGETRULEPROC', null, 'ORG', 0, 'Budget rule procedures'),
  ('BUDGETRULEPROCTRANS', 'BUDGETRULEPROCTRANS', null, 'ORG', 0, 'Transactions listed by a budget rule procedure'),
  ('FINANCIALPERIODS', 'FINANCIALPERIODS', null, 'ORG', 0, 'Financial periods');
-- the budgeted amounts are required on a line, and start at 0
insert into maxattribute (objectname, attributename, maxtype, length, scale, defaultvalue)
  select 'BUDGETLINE', a, 'DECIMAL', 15, 2, '0' from (values ('BUDINTLABHRS'), ('BUDOUTLABHRS'), ('BUDINTLABCOST'),
  ('BUDOUTLABCOST'), ('BUDDIRMATCOST'), ('BUDSTOMATCOST'), ('BUDSERVCOST'), ('BUDTOOLCOST')) t(a);
-- a budget's and an item organization record's status is a value of its status list
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values
  ('BUDGET', 'STATUS', 'UPPER', 20, 'BUDGET_STATUS'), ('ITEMORGINFO', 'STATUS', 'UPPER', 20, 'ITEMSTATUS');
insert into maxrelationship (name, parent, child, whereclause) values
  ('BUDGETLINES', 'BUDGET', 'BUDGETLINE', 'budgetnum = :budgetnum and orgid = :orgid'),
  ('LINES', 'BUDGET', 'BUDGETLINE', 'budgetnum = :budgetnum and orgid = :orgid'),
  ('FLAGS', 'BUDGET', 'BUDGETFLAG', 'budgetid = :budgetid'),
  ('BUDGETANALYSISAXIS', 'BUDGET', 'BUDGETANALYSISAXISNUMBER', 'budgetnum = :budgetnum and orgid = :orgid'),
  ('BUDGETSTATUS', 'BUDGET', 'BUDGETSTATUS', 'budgetnum = :budgetnum and orgid = :orgid'),
  ('BUDGETRULE', 'BUDGET', 'BUDGETRULE', 'orgid = :orgid'),
  ('BUDGETANALYSISAXIS', 'BUDGETANALYSISAXISNUMBER', 'BUDGETANALYSISAXIS', 'budgetanalysisaxisnum = :budgetanalysisaxisnum and orgid = :orgid'),
  ('BUDGET', 'BUDGETLINE', 'BUDGET', 'budgetnum = :budgetnum and orgid = :orgid'),
  ('BUDGET', 'BUDGETANALYSISAXISNUMBER', 'BUDGET', 'budgetnum = :budgetnum and orgid = :orgid'),
  ('ASSOC', 'BUDGETRULE', 'BUDGETRULEASSOC', 'budgetrulenum = :budgetrulenum and orgid = :orgid'),
  ('BUDGETRULETRANSDATE', 'BUDGETRULE', 'BUDGETRULETRANSDATE', 'budgetrulenum = :budgetrulenum and orgid = :orgid'),
  ('BUDGETRULEPROCTRANS', 'BUDGETRULEPROC', 'BUDGETRULEPROCTRANS', 'budgetnum = :budgetnum and budgetrulenum = :budgetrulenum and orgid = :orgid');
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('budget', 'axisRequired', 'BMXAA5001E', 'A budget needs at least one analysis axis.'),
  ('budget', 'notApproved', 'BMXAA5002E', 'The budget is not approved.'),
  ('budget', 'assocMissing', 'BMXAA5003E', 'No budget rule is associated with every analysis axis.'),
  ('budget', 'cannotDeleteLines', 'BMXAA5004E', 'The lines of an approved budget cannot be deleted.'),
  ('budget', 'onlySupervisor', 'BMXAA5005E', 'Only the supervisor can change a budget waiting for approval.'),
  ('budget', 'notDraft', 'BMXAA5006E', 'The budget is not a draft.'),
  ('budget', 'cannotDeleteAxisNumber', 'BMXAA5007E', 'The analysis axis cannot be deleted in this status.'),
  ('budget', 'invalidDataAccessor', 'BMXAA5008E', '{0} is not a budget data accessor.'),
  ('budget', 'addAxisNumber', 'BMXAA5009E', 'An analysis axis is added from its budget.');

-- purchase orders and their lines (the transactions of the budget example)
create table po (ponum varchar2(8), revisionnum integer default 0, description varchar2(100), siteid varchar2(8),
  orgid varchar2(8), vendor varchar2(12), status varchar2(12), statusdate timestamp, potype varchar2(6),
  internal smallint default 0, storeloc varchar2(12), storelocsiteid varchar2(8), currencycode varchar2(8),
  exchangerate decimal(15,7), exchangerate2 decimal(15,7), exchangedate timestamp, contractrefnum varchar2(8),
  contractrefid bigint, contractrefrev integer, receipts varchar2(8), receivedtotalcost decimal(15,2),
  pretaxtotal decimal(15,2), totaltax1 decimal(15,2), totaltax2 decimal(15,2), totaltax3 decimal(15,2),
  totaltax4 decimal(15,2), totaltax5 decimal(15,2), billto varchar2(12), billtoattn varchar2(62), shipto varchar2(12),
  rowstamp bigint, poid bigint primary key);
create table poline (ponum varchar2(8), polinenum integer, revisionnum integer default 0, siteid varchar2(8),
  orgid varchar2(8), tositeid varchar2(8), linetype varchar2(15), itemnum varchar2(30), itemsetid varchar2(8),
  description varchar2(100), vendor varchar2(12), storeloc varchar2(12), conditioncode varchar2(30), issue smallint default 0,
  orderqty decimal(15,2), orderunit varchar2(16), conversion decimal(15,2) default 1, unitcost decimal(15,5),
  linecost decimal(15,2), linecost2 decimal(15,2), loadedcost decimal(15,2), proratecost decimal(15,2) default 0,
  receivedqty decimal(15,2) default 0, receivedtotalcost decimal(15,2) default 0, receiptscomplete smallint default 0,
  receipttolerance decimal(15,2), receipttolqty decimal(15,2), receipttolamt decimal(15,2), inspectionrequired smallint default 0,
  taxexempt smallint default 0, tax1code varchar2(8), tax1 decimal(15,2), tax2code varchar2(8), tax2 decimal(15,2),
  tax3code varchar2(8), tax3 decimal(15,2), tax4code varchar2(8), tax4 decimal(15,2), tax5code varchar2(8),
  tax5 decimal(15,2), catalogcode varchar2(30), manufacturer varchar2(12), modelnum varchar2(8), prnum varchar2(8),
  prlinenum integer, contractrefnum varchar2(8), contractrefid bigint, contractrefrev integer, gldebitacct varchar2(30),
  enterdate timestamp, enterby varchar2(30), currencycode varchar2(8), exchangerate decimal(15,7), exchangerate2 decimal(15,7),
  rowstamp bigint, polineid bigint primary key);
create sequence poseq;
create sequence polineseq;
create sequence rowstampseq;
alter table po alter column rowstamp set default rowstampseq.nextval;
alter table po alter column rowstamp set on update rowstampseq.nextval;
alter table poline alter column rowstamp set default rowstampseq.nextval;
alter table poline alter column rowstamp set on update rowstampseq.nextval;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('PO', 'PO', 'psdi.app.po.POSet', 'SITE', 1, 'Purchase orders'),
  ('POLINE', 'POLINE', 'psdi.app.po.POLineSet', 'SITE', 0, 'Purchase order lines');
-- a new PO is revision 0 (its lines are found by it)
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue) values ('PO', 'REVISIONNUM', 'INTEGER', 12, '0');
-- a new PO waits for approval (POSTATUS WAPPR, as the domain names it); the domain is as long as PO.STATUS
insert into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue) values ('PO', 'STATUS', 'UPPER', 12, 'POSTATUS', '!WAPPR!');
update maxdomain set length = 12 where domainid = 'POSTATUS';
insert into maxrelationship (name, parent, child, whereclause) values
  ('POLINE', 'PO', 'POLINE', 'ponum = :ponum and revisionnum = :revisionnum and siteid = :siteid'),
  ('PO', 'POLINE', 'PO', 'ponum = :ponum and revisionnum = :revisionnum and siteid = :siteid');
-- an internal PO approved reserves its item lines in its storeroom (STORELOC, STORELOCSITEID) for the line's
-- storeroom, work order (REFWO) and delivery date, AUTOMATIC unless said otherwise (InvReserveSet.addPOReservation)
alter table poline add column if not exists refwo varchar2(25);
alter table poline add column if not exists restype varchar2(20);
alter table poline add column if not exists requestedby varchar2(30);
alter table poline add column if not exists reqdeliverydate timestamp;
alter table poline add column if not exists toorgid varchar2(8);
insert into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue) values
  ('POLINE', 'RESTYPE', 'UPPER', 20, 'DISPLAYRESTYPE', 'AUTOMATIC');
insert into maxrelationship (name, parent, child, whereclause) values
  ('INVRESERVE', 'PO', 'INVRESERVE', 'ponum = :ponum and storelocsiteid = :storelocsiteid');

-- companies (vendors, manufacturers) of an organization, made from master companies of a company set
create table companies (company varchar2(12), name varchar2(50), type varchar2(1), orgid varchar2(8),
  companysetid varchar2(8), parentcompany varchar2(12), currencycode varchar2(8), contact varchar2(50),
  remitcontact varchar2(50), disabled smallint default 0, ecommerceenabled smallint default 0,
  inclusive1 smallint default 0, inclusive2 smallint default 0, inclusive3 smallint default 0,
  inclusive4 smallint default 0, inclusive5 smallint default 0, payonreceipt smallint default 0,
  punchoutenabled smallint default 0, autoreceiveonasn smallint default 0, autoapproveinv smallint default 0,
  autosendpocancel smallint default 0, useparentremitto smallint default 0, vendorsendsasn smallint default 0,
  vendorsendsinv smallint default 0, vendorsendsstatus smallint default 0, inspectionrequired smallint default 0,
  catalogname varchar2(30), changedate timestamp, changeby varchar2(30), companiesid bigint primary key);
create sequence companiesseq;
create unique index companies_ndx1 on companies (company, orgid);
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('COMPANIES', 'COMPANIES', 'psdi.app.company.CompanySet', 'ORG', 1, 'Companies');
insert into maxattribute (objectname, attributename, maxtype, length, primarykeycolseq) values
  ('COMPANIES', 'COMPANY', 'UPPER', 12, 1), ('COMPANIES', 'ORGID', 'UPPER', 8, 2);

-- purchasing, receipt and invoice line rules: the field classes of PO lines, receipts and
-- invoice lines keep quantity, unit cost, line cost, taxes and loaded cost in step
create table pocost (ponum varchar2(8), polinenum integer, revisionnum integer default 0, siteid varchar2(8),
  orgid varchar2(8), costlinenum integer, percentage decimal(15,2), quantity decimal(15,2), linecost decimal(15,2),
  loadedcost decimal(15,2), gldebitacct varchar2(30), pocostid bigint primary key);
create table prline (prnum varchar2(8), prlinenum integer, siteid varchar2(8), orgid varchar2(8), ponum varchar2(8),
  polinenum integer, linetype varchar2(15), itemnum varchar2(30), itemsetid varchar2(8), description varchar2(100),
  vendor varchar2(12), storeloc varchar2(12), gldebitacct varchar2(30), orderqty decimal(15,2), orderunit varchar2(16),
  unitcost decimal(15,5), linecost decimal(15,2), prlineid bigint primary key);
create table matrectrans (ponum varchar2(8), polinenum integer, porevisionnum integer default 0, positeid varchar2(8),
  siteid varchar2(8), fromsiteid varchar2(8), orgid varchar2(8), itemnum varchar2(30), itemsetid varchar2(8),
  issuetype varchar2(20), status varchar2(20), quantity decimal(15,2), unitcost decimal(15,5), actualcost decimal(15,5),
  linecost decimal(15,2), currencylinecost decimal(15,2), loadedcost decimal(15,2), exchangerate decimal(15,7) default 1,
  tostoreloc varchar2(12), tobin varchar2(8), tolot varchar2(8), fromstoreloc varchar2(12), frombin varchar2(8),
  fromlot varchar2(8), courier varchar2(12), receiptref bigint, belongsto bigint, issue smallint default 0,
  gldebitacct varchar2(30), ownersysid varchar2(10), transdate timestamp, statusdate timestamp, shipmentnum varchar2(8),
  shipmentlinenum integer, conditioncode varchar2(30), tax1code varchar2(8), tax1 decimal(15,2),
  tax2code varchar2(8), tax2 decimal(15,2), tax3code varchar2(8), tax3 decimal(15,2), tax4code varchar2(8),
  tax4 decimal(15,2), tax5code varchar2(8), tax5 decimal(15,2), currencytax1 decimal(15,2), currencytax2 decimal(15,2),
  currencytax3 decimal(15,2), currencytax4 decimal(15,2), currencytax5 decimal(15,2), proratecost decimal(15,2) default 0,
  prorated smallint default 0, currencyloadedcost decimal(15,2), conversion decimal(15,8), matrectransid bigint primary key);
create table servrectrans (ponum varchar2(8), polinenum integer, porevisionnum integer default 0, positeid varchar2(8),
  siteid varchar2(8), orgid varchar2(8), issuetype varchar2(20), status varchar2(20), quantity decimal(15,2),
  linecost decimal(15,2), currencylinecost decimal(15,2), loadedcost decimal(15,2), servrectransid bigint primary key);
create table invoice (invoicenum varchar2(8), siteid varchar2(8), orgid varchar2(8), vendor varchar2(12),
  documenttype varchar2(8), status varchar2(20), reverseinvnum varchar2(8), currencycode varchar2(8),
  totaltax1 decimal(15,2), totaltax2 decimal(15,2), totaltax3 decimal(15,2), totaltax4 decimal(15,2),
  totaltax5 decimal(15,2), invoiceid bigint primary key);
create table invoiceline (invoicenum varchar2(8), invoicelinenum integer, siteid varchar2(8), orgid varchar2(8),
  ponum varchar2(8), polinenum integer, positeid varchar2(8), porevisionnum integer default 0, invoiceqty decimal(15,2),
  unitcost decimal(15,5), linecost decimal(15,2), loadedcost decimal(15,2), prorateservice smallint default 0,
  tax1code varchar2(8), tax1 decimal(15,2), tax2code varchar2(8), tax2 decimal(15,2), tax3code varchar2(8),
  tax3 decimal(15,2), tax4code varchar2(8), tax4 decimal(15,2), tax5code varchar2(8), tax5 decimal(15,2),
  proratecost decimal(15,2) default 0, invoicelineid bigint primary key);
create table invoicecost (invoicenum varchar2(8), invoicelinenum integer, costlinenum integer, siteid varchar2(8),
  orgid varchar2(8), percentage decimal(15,2), quantity decimal(15,2), unitcost decimal(15,5), linecost decimal(15,2),
  qtyforui decimal(15,2), linecostforui decimal(15,2), gldebitacct varchar2(30), invoicecostid bigint primary key);
create table tax (taxcode varchar2(8), typecode varchar2(1), orgid varchar2(8), taxrate decimal(10,4), taxid bigint primary key);
create table taxtype (typecode varchar2(1), orgid varchar2(8), loadissue smallint default 0, loadstore smallint default 0,
  includetax1 smallint default 0, includetax2 smallint default 0, includetax3 smallint default 0,
  includetax4 smallint default 0, taxtypeid bigint primary key);
create table exchange (currencycode varchar2(8), currencycodeto varchar2(8), orgid varchar2(8), exchangerate decimal(15,7),
  activedate timestamp, expiredate timestamp, exchangeid bigint primary key);
create sequence pocostseq;
create sequence prlineseq;
create sequence matrectransseq;
create sequence servrectransseq;
create sequence invoiceseq;
create sequence invoicelineseq;
create sequence invoicecostseq;
create sequence taxseq;
create sequence taxtypeseq;
create sequence exchangeseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('POCOST', 'POCOST', null, 'SITE', 0, 'PO line cost distribution'),
  ('PRLINE', 'PRLINE', 'psdi.app.pr.PRLineSet', 'SITE', 0, 'Purchase requisition lines'),
  ('MATRECTRANS', 'MATRECTRANS', 'psdi.app.inventory.MatRecTransSet', 'SITE', 0, 'Material receipts'),
  ('SERVRECTRANS', 'SERVRECTRANS', null, 'SITE', 0, 'Service receipts'),
  ('INVOICE', 'INVOICE', 'psdi.app.invoice.InvoiceSet', 'SITE', 1, 'Invoices'),
  ('INVOICELINE', 'INVOICELINE', 'psdi.app.invoice.InvoiceLineSet', 'SITE', 0, 'Invoice lines'),
  ('INVOICECOST', 'INVOICECOST', 'psdi.app.invoice.InvoiceCostSet', 'SITE', 0, 'Invoice line cost distribution'),
  ('TAX', 'TAX', null, 'ORG', 0, 'Tax codes and rates'),
  ('TAXTYPE', 'TAXTYPE', 'psdi.app.financial.TaxTypeSet', 'ORG', 0, 'Tax types'),
  ('EXCHANGE', 'EXCHANGE', null, 'ORG', 0, 'Exchange rates');
insert into maxrelationship (name, parent, child, whereclause) values
  ('POCOST', 'POLINE', 'POCOST', 'ponum = :ponum and polinenum = :polinenum and revisionnum = :revisionnum and siteid = :siteid'),
  ('PRLINE', 'POLINE', 'PRLINE', 'ponum = :ponum and polinenum = :polinenum and siteid = :siteid'),
  ('MATRECTRANS', 'POLINE', 'MATRECTRANS', 'ponum = :ponum and polinenum = :polinenum and positeid = :siteid'),
  ('SERVRECTRANS', 'POLINE', 'SERVRECTRANS', 'ponum = :ponum and polinenum = :polinenum and positeid = :siteid'),
  ('INVOICELINE', 'POLINE', 'INVOICELINE', 'ponum = :ponum and polinenum = :polinenum and positeid = :siteid'),
  ('POLINE', 'MATRECTRANS', 'POLINE', 'ponum = :ponum and polinenum = :polinenum and revisionnum = :porevisionnum and siteid = :positeid'),
  ('INVOICELINE', 'INVOICE', 'INVOICELINE', 'invoicenum = :invoicenum and siteid = :siteid'),
  ('INVOICE', 'INVOICELINE', 'INVOICE', 'invoicenum = :invoicenum and siteid = :siteid'),
  ('INVOICECOST', 'INVOICELINE', 'INVOICECOST', 'invoicenum = :invoicenum and invoicelinenum = :invoicelinenum and siteid = :siteid'),
  ('POLINE', 'INVOICELINE', 'POLINE', 'ponum = :ponum and polinenum = :polinenum and revisionnum = :porevisionnum and siteid = :positeid');
-- the field classes of the lines
insert into maxattribute (objectname, attributename, maxtype, length, scale, classname) values
  ('POLINE', 'ORDERQTY', 'DECIMAL', 15, 2, 'psdi.app.common.purchasing.FldPurOrderQty'),
  ('POLINE', 'UNITCOST', 'DECIMAL', 15, 5, 'psdi.app.common.purchasing.FldPurUnitCost'),
  ('POLINE', 'LINECOST', 'DECIMAL', 15, 2, 'psdi.app.common.purchasing.FldPurLineCost'),
  ('POLINE', 'ENTERBY', 'UPPER', 30, 0, 'psdi.app.common.purchasing.FldPurEnterBy'),
  ('POLINE', 'CONDITIONCODE', 'UPPER', 30, 0, 'psdi.app.common.purchasing.FldPurConditionCode'),
  ('MATRECTRANS', 'LINECOST', 'DECIMAL', 15, 2, 'psdi.app.common.receipt.FldMatServLineCost'),
  ('PO', 'STORELOCSITEID', 'UPPER', 8, 0, 'psdi.app.common.purchasing.FldPurStoreLocSiteID'),
  ('POLINE', 'TAX1', 'DECIMAL', 15, 2, 'psdi.app.common.FldCommonTax'),
  ('POLINE', 'TAX2', 'DECIMAL', 15, 2, 'psdi.app.common.FldCommonTax'),
  ('POLINE', 'PRNUM', 'UPPER', 8, 0, 'psdi.app.po.FldPOLinePRNum'),
  ('POLINE', 'CONTRACTREFNUM', 'UPPER', 8, 0, 'psdi.app.common.purchasing.FldPurContractRefNum'),
  ('PO', 'RECEIVEDTOTALCOST', 'DECIMAL', 15, 2, 'psdi.app.po.FldPOReceivedTotalCost'),
  ('INVOICELINE', 'UNITCOST', 'DECIMAL', 15, 5, 'psdi.app.invoice.FldInvoiceLineUnitCost'),
  ('INVOICELINE', 'INVOICEQTY', 'DECIMAL', 15, 2, 'psdi.app.invoice.FldInvoiceLineQty'),
  ('INVOICELINE', 'LINECOST', 'DECIMAL', 15, 2, 'psdi.app.common.receipt.FldMatServLineCost'),
  ('INVOICELINE', 'TAX1', 'DECIMAL', 15, 2, 'psdi.app.common.FldCommonTax'),
  ('INVOICELINE', 'TAX2', 'DECIMAL', 15, 2, 'psdi.app.common.FldCommonTax'),
  ('INVOICECOST', 'LINECOST', 'DECIMAL', 15, 2, 'psdi.app.invoice.FldInvoiceCostLineCost');
-- a PO line's type is one of LINETYPE (a type typed on the line that is none is refused), ITEM unless said otherwise
insert into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue) values ('POLINE', 'LINETYPE', 'UPPER', 20, 'LINETYPE', 'ITEM');
-- a receipt's type is one of ISSUETYP (a misspelt type is refused)
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('MATRECTRANS', 'ISSUETYPE', 'UPPER', 20, 'ISSUETYP');
-- a receipt names a line of an approved or in progress PO (MatRecTrans.appValidate); a top receipt's
-- cost goes to its child receipts, those that belong to it, once its PO is approved (FldMatServLineCost)
insert into maxmessages (msggroup, msgkey, msgid, value) values ('po', 'receiptNotOnApprovedLine', 'BMXAA9250E',
  'Line {1} of PO {0} takes no receipt: a receipt is taken only on a line of an approved or in progress PO.');
insert into maxrelationship (name, parent, child, whereclause) values
  ('MATRECTRANS', 'MATRECTRANS', 'MATRECTRANS', 'belongsto = :matrectransid'),
  ('SERVRECTRANS', 'SERVRECTRANS', 'SERVRECTRANS', 'belongsto = :servrectransid');
-- a requisition line's cost follows its quantity and unit cost as a PO line's does (spread over
-- its cost lines, PRCOST, by their percentage); a line is of type ITEM unless said otherwise
create table prcost (prnum varchar2(8), prlinenum integer, siteid varchar2(8), orgid varchar2(8), costlinenum integer,
  percentage decimal(15,2), quantity decimal(15,2), linecost decimal(15,2), gldebitacct varchar2(30), prcostid bigint primary key);
create sequence prcostseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('PRCOST', 'PRCOST', null, 'SITE', 0, 'PR line cost distribution');
insert into maxrelationship (name, parent, child, whereclause) values
  ('PRCOST', 'PRLINE', 'PRCOST', 'prnum = :prnum and prlinenum = :prlinenum and siteid = :siteid');
insert into maxattribute (objectname, attributename, maxtype, length, scale, classname, defaultvalue) values
  ('PRLINE', 'ORDERQTY', 'DECIMAL', 15, 2, 'psdi.app.common.purchasing.FldPurOrderQty', null),
  ('PRLINE', 'UNITCOST', 'DECIMAL', 15, 5, 'psdi.app.common.purchasing.FldPurUnitCost', null),
  ('PRLINE', 'LINETYPE', 'UPPER', 15, 0, null, 'ITEM');
-- a requisition line's type is one of LINETYPE, as a PO line's (its unit cost reads it)
update maxattribute set domainid = 'LINETYPE', length = 20 where objectname = 'PRLINE' and attributename = 'LINETYPE';
insert into maxattribute (objectname, attributename, maxtype, length, scale, defaultvalue) values
  ('MATRECTRANS', 'EXCHANGERATE', 'DECIMAL', 15, 7, '1'), ('MATRECTRANS', 'CONVERSION', 'DECIMAL', 15, 8, '1'),
  ('MATRECTRANS', 'POREVISIONNUM', 'INTEGER', 12, 0, '0');
-- an invoice line is known by its invoice and number (a line made on its own finds its invoice by them)
insert into maxattribute (objectname, attributename, maxtype, length, primarykeycolseq) values
  ('INVOICELINE', 'INVOICENUM', 'UPPER', 8, 1), ('INVOICELINE', 'INVOICELINENUM', 'INTEGER', 12, 2), ('INVOICELINE', 'SITEID', 'UPPER', 8, 3);
-- and its invoice must be one of the site (relationship INVOICE)
insert into maxdomain (domainid, domaintype, maxtype, length) values ('INVOICENUM', 'TABLE', 'UPPER', 8);
insert into maxtabledomain (domainid, objectname, validtnwhereclause) values ('INVOICENUM', 'INVOICE', 'invoicenum = :invoicenum and siteid = :siteid');
update maxattribute set domainid = 'INVOICENUM' where objectname = 'INVOICELINE' and attributename = 'INVOICENUM';
insert into maxattribute (objectname, attributename, maxtype, length, scale, persistent, classname) values
  ('POLINE', 'UNINVOICEDQTY', 'DECIMAL', 15, 2, 0, 'psdi.app.po.FldPOLineUnInvoicedQuantity');
insert into maxvars (varname, varvalue, maxvarsid) values ('NUMBEROFTAXCODES', '5', maxvarsseq.nextval);
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('po', 'qtycannotlessthanreceived', 'BMXAA5101E', 'The quantity ordered cannot be less than the quantity received.'),
  ('po', 'qtycannotlessthanreceivedPND', 'BMXAA5102E', 'Order quantity {0} is less than the {1} received on PO {2}.'),
  ('po', 'costcannotlessthanreceived', 'BMXAA5103E', 'The line cost cannot be less than the {0} received.'),
  ('system', 'mustbepositive', 'BMXAA5104E', '{0} must be positive.'),
  ('invoice', 'LineCostSumInvalid', 'BMXAA5105E', 'The cost line exceeds the line cost of the invoice line.'),
  ('po', 'addline', 'BMXAA5106E', 'A line is added from its purchase order.');

-- items of an item set, their records per organization (with a status) and per vendor, and
-- their assembly structure
create table item (itemnum varchar2(30), itemsetid varchar2(8), description varchar2(100), itemtype varchar2(10),
  status varchar2(20), rotating smallint default 0, lottype varchar2(10), iskit smallint default 0,
  conditionenabled smallint default 0, inspectionrequired smallint default 0, commoditygroup varchar2(8),
  commodity varchar2(8), classstructureid varchar2(20), orderunit varchar2(16), issueunit varchar2(16),
  hazardid varchar2(8), sparepartautoadd smallint default 0, attachonissue smallint default 0, groupname varchar2(10),
  metername varchar2(10), hasld smallint default 0, itemid bigint primary key);
create table itemorginfo (itemnum varchar2(30), itemsetid varchar2(8), orgid varchar2(8), status varchar2(20),
  statusdate timestamp, category varchar2(4), glaccount varchar2(30), receipttolerance decimal(15,2),
  taxexempt smallint default 0, itemorginfoid bigint primary key);
create table itemstatus (itemnum varchar2(30), itemsetid varchar2(8), orgid varchar2(8), status varchar2(20),
  changedate timestamp, changeby varchar2(30), memo varchar2(100), itemstatusid bigint primary key);
create table invvendor (itemnum varchar2(30), itemsetid varchar2(8), orgid varchar2(8), siteid varchar2(8),
  vendor varchar2(12), manufacturer varchar2(12), modelnum varchar2(8), catalogcode varchar2(30),
  conditioncode varchar2(30), orderunit varchar2(16), isdefault smallint default 0, lastcost decimal(15,5),
  lastdate timestamp, receipttolerance decimal(15,2), taxexempt smallint default 0, invvendorid bigint primary key);
create table itemstruct (itemnum varchar2(30), itemsetid varchar2(8), itemid bigint, parent varchar2(30),
  instance integer default 0, parinst integer default 0, quantity decimal(15,2), itemstructid bigint primary key);
create sequence itemseq;
create sequence itemorginfoseq;
create sequence itemstatusseq;
create sequence invvendorseq;
create sequence itemstructseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('ITEM', 'ITEM', 'psdi.app.item.ItemSet', 'ITEMSET', 1, 'Items'),
  ('ITEMORGINFO', 'ITEMORGINFO', 'psdi.app.item.ItemOrgInfoSet', 'ORG', 0, 'Items of an organization'),
  ('ITEMSTATUS', 'ITEMSTATUS', null, 'ORG', 0, 'Item status history'),
  ('INVVENDOR', 'INVVENDOR', 'psdi.app.item.InvVendorSet', 'ORG', 0, 'Item vendors'),
  ('ITEMSTRUCT', 'ITEMSTRUCT', 'psdi.app.item.ItemStructSet', 'ITEMSET', 0, 'Item assemblies');
-- the items of job plans, which an item's organization record (a status change) and a company look for
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('JOBITEM', 'JOBMATERIAL', null, 'ORG', 0, 'Items of job plans');
insert into maxrelationship (name, parent, child, whereclause) values
  ('ITEMORGINFO', 'ITEM', 'ITEMORGINFO', 'itemnum = :itemnum and itemsetid = :itemsetid'),
  ('INVVENDOR', 'ITEM', 'INVVENDOR', 'itemnum = :itemnum and itemsetid = :itemsetid'),
  ('TOPITEMSTRUCT', 'ITEM', 'ITEMSTRUCT', 'itemnum = :itemnum and itemsetid = :itemsetid and parent is null'),
  ('TOPITEMSTRUCT_1', 'ITEM', 'ITEMSTRUCT', 'itemnum = :itemnum and itemsetid = :itemsetid and parent is null'),
  ('CHILDREN', 'ITEMSTRUCT', 'ITEMSTRUCT', 'parent = :itemnum and itemsetid = :itemsetid'),
  ('ITEM', 'ITEMORGINFO', 'ITEM', 'itemnum = :itemnum and itemsetid = :itemsetid'),
  ('ITEMSTATUS', 'ITEMORGINFO', 'ITEMSTATUS', 'itemnum = :itemnum and itemsetid = :itemsetid and orgid = :orgid'),
  ('ITEM', 'INVVENDOR', 'ITEM', 'itemnum = :itemnum and itemsetid = :itemsetid'),
  ('ITEMORGINFO', 'POLINE', 'ITEMORGINFO', 'itemnum = :itemnum and itemsetid = :itemsetid and orgid = :orgid'),
  ('INVVENDOR', 'POLINE', 'INVVENDOR', 'itemnum = :itemnum and itemsetid = :itemsetid and orgid = :orgid and vendor = :vendor');
insert into maxattribute (objectname, attributename, maxtype, length, scale, classname) values
  ('ITEM', 'ISKIT', 'YORN', 1, 0, 'psdi.app.item.FldItemIsKit'),
  ('ITEM', 'ROTATING', 'YORN', 1, 0, 'psdi.app.item.FldItemRotating'),
  ('ITEM', 'LOTTYPE', 'UPPER', 10, 0, 'psdi.app.item.FldItemLotType');
-- an item is not lotted unless said otherwise (an issue of it asks whether it is)
update maxattribute set domainid = 'LOTTYPE', defaultvalue = 'NOLOT' where objectname = 'ITEM' and attributename = 'LOTTYPE';
-- an item is of type ITEM unless said otherwise (a request or PO line of type ITEM takes it), one of ITEMTYPE
insert into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue) values ('ITEM', 'ITEMTYPE', 'UPPER', 10, 'ITEMTYPE', 'ITEM');
update maxdomain set length = 10 where domainid = 'ITEMTYPE';
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('item', 'Invalidstatuschange', 'BMXAA5201E', 'The status of this {0} record cannot change that way.'),
  ('item', 'samestatus', 'BMXAA5202E', 'The {0} record already has this status.'),
  ('item', 'invalidstatus', 'BMXAA5203E', '{0} is not an item status.'),
  ('item', 'CannotChgStWOExist', 'BMXAA5204E', 'Work orders use the item of this {0} record.'),
  ('item', 'CannotChgStInvBalExist', 'BMXAA5205E', 'Storerooms hold balances of the item of this {0} record.'),
  ('item', 'CannotChgStNoIAS', 'BMXAA5206E', 'Kit {0} has no assembly structure.'),
  ('item', 'cannotToggleKit', 'BMXAA5207E', 'Item {0} is stocked: whether it is a kit cannot change.'),
  ('item', 'cannotToggleRotating', 'BMXAA5208E', 'Item {0} is stocked: whether it is rotating cannot change.'),
  ('item', 'multipleDefaultVendors', 'BMXAA5209E', 'Only one vendor of an item can be its default.');

-- GL components (the values of each GL account segment) and the chart of accounts (GLCOMP01-20:
-- GLComponentsSet names one column for each GLCONFIGURE row of all organizations); master
-- companies of a company set, their contacts
create table glcomponents (glorder integer, compvalue varchar2(20), comptext varchar2(100), orgid varchar2(8),
  active smallint default 1, ownersysid varchar2(10), sourcesysid varchar2(10), sendersysid varchar2(50),
  glcomponentsid bigint primary key);
create table chartofaccounts (glaccount varchar2(30), orgid varchar2(8), accountname varchar2(100),
  glcomp01 varchar2(20), glcomp02 varchar2(20), glcomp03 varchar2(20), glcomp04 varchar2(20),
  glcomp05 varchar2(20), glcomp06 varchar2(20), glcomp07 varchar2(20), glcomp08 varchar2(20),
  glcomp09 varchar2(20), glcomp10 varchar2(20), glcomp11 varchar2(20), glcomp12 varchar2(20),
  glcomp13 varchar2(20), glcomp14 varchar2(20), glcomp15 varchar2(20), glcomp16 varchar2(20),
  glcomp17 varchar2(20), glcomp18 varchar2(20), glcomp19 varchar2(20), glcomp20 varchar2(20),
  active smallint default 1, activedate timestamp, expiredate timestamp, oldexpiredate timestamp,
  chartofaccountsid bigint primary key);
create table sets (setid varchar2(8), settype varchar2(10), description varchar2(100), autoupdate smallint default 0,
  setsid bigint primary key);
create table compmaster (company varchar2(12), name varchar2(50), type varchar2(1), companysetid varchar2(8),
  currencycode varchar2(8), contact varchar2(50), remitcontact varchar2(50), disabled smallint default 0,
  ecommerceenabled smallint default 0, punchoutenabled smallint default 0, autoreceiveonasn smallint default 0,
  autoapproveinv smallint default 0, autosendpocancel smallint default 0, vendorsendsasn smallint default 0,
  vendorsendsinv smallint default 0, vendorsendsstatus smallint default 0, inspectionrequired smallint default 0,
  updaterelatedcos smallint default 0, catalogname varchar2(30), changedate timestamp, changeby varchar2(30),
  compmasterid bigint primary key);
create table compcontactmstr (company varchar2(12), companysetid varchar2(8), contact varchar2(50), position varchar2(50),
  compcontactmstrid bigint primary key);
create table compcontact (company varchar2(12), orgid varchar2(8), contact varchar2(50), position varchar2(50),
  compcontactid bigint primary key);
create sequence glcomponentsseq;
create sequence chartofaccountsseq;
create sequence setsseq;
create sequence compmasterseq;
create sequence compcontactmstrseq;
create sequence compcontactseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('GLCOMPONENTS', 'GLCOMPONENTS', 'psdi.app.financial.GLComponentsSet', 'ORG', 0, 'GL components'),
  ('CHARTOFACCOUNTS', 'CHARTOFACCOUNTS', 'psdi.app.financial.AccountSet', 'ORG', 1, 'Chart of accounts'),
  ('GLCONFIGURE', 'GLCONFIGURE', 'psdi.app.financial.GLConfigureSet', 'ORG', 0, 'GL account format'),
  ('SETS', 'SETS', null, 'SYSTEM', 0, 'Item and company sets'),
  ('COMPMASTER', 'COMPMASTER', 'psdi.app.compmaster.CompMasterSet', 'COMPANYSET', 1, 'Master companies'),
  ('COMPCONTACTMSTR', 'COMPCONTACTMSTR', 'psdi.app.compmaster.CompContactMasterSet', 'COMPANYSET', 0, 'Master company contacts'),
  ('COMPCONTACT', 'COMPCONTACT', null, 'ORG', 0, 'Company contacts');
insert into maxrelationship (name, parent, child, whereclause) values
  ('SETS_COMPANY', 'COMPANIES', 'SETS', 'setid = (select companysetid from organization where orgid = :orgid)'),
  ('CONTACT', 'COMPANIES', 'COMPCONTACT', 'company = :company and orgid = :orgid'),
  ('COMPANYPARENT', 'COMPANIES', 'COMPANIES', 'parentcompany = :company and orgid = :orgid'),
  ('INVVENDOR', 'COMPANIES', 'INVVENDOR', 'vendor = :company and orgid = :orgid'),
  ('COMPCONTACTMSTR', 'COMPMASTER', 'COMPCONTACTMSTR', 'company = :company and companysetid = :companysetid'),
  ('COMPANIES', 'COMPMASTER', 'COMPANIES', 'company = :company and orgid in (select orgid from organization where companysetid = :companysetid)'),
  ('ORGANIZATIONS_USING', 'COMPMASTER', 'ORGANIZATION', 'companysetid = :companysetid');
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('company', 'cannotAddNewCompanies', 'BMXAA5301E', 'Companies of this organization are added from its master companies.'),
  ('company', 'companiesCreated', 'BMXAA5308I', 'Company {0} was added to the organizations: {1}. Organizations that had it already: {2}.'),
  ('system', 'saverecord', 'BMXAA5302I', 'The record was saved.'),
  ('signature', 'SiteInactive', 'BMXAA5300E', '{0} {1} is not an organization.');

-- material requests and their lines
create table mr (mrnum varchar2(8), description varchar2(100), siteid varchar2(8), orgid varchar2(8), status varchar2(12),
  statusdate timestamp, wonum varchar2(25), assetnum varchar2(25), location varchar2(12), storeloc varchar2(12),
  storelocsiteid varchar2(8), gldebitacct varchar2(30), fincntrlid varchar2(8), requireddate timestamp, mrid bigint primary key);
create table mrline (mrnum varchar2(8), mrlinenum integer, siteid varchar2(8), orgid varchar2(8), linetype varchar2(15),
  itemnum varchar2(30), itemsetid varchar2(8), description varchar2(100), qty decimal(15,2), unitcost decimal(15,5),
  linecost decimal(15,2), storeloc varchar2(12), storelocsite varchar2(8), directreq smallint default 0,
  conditioncode varchar2(30), vendor varchar2(12), manufacturer varchar2(12), commoditygroup varchar2(8),
  commodity varchar2(8), classstructureid varchar2(20), inspectionrequired smallint default 0, wonum varchar2(25),
  assetnum varchar2(25), location varchar2(12), gldebitacct varchar2(30), requestnum varchar2(20),
  requireddate timestamp, hasld smallint default 0, restype varchar2(20), mrlineid bigint primary key);
create table mrstatus (mrnum varchar2(8), siteid varchar2(8), status varchar2(12), changedate timestamp,
  changeby varchar2(30), memo varchar2(100), mrstatusid bigint primary key);
create sequence mrseq;
create sequence mrlineseq;
create sequence mrstatusseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('MR', 'MR', 'psdi.app.mr.MRSet', 'SITE', 1, 'Material requests'),
  ('MRLINE', 'MRLINE', 'psdi.app.mr.MRLineSet', 'SITE', 0, 'Material request lines'),
  ('MRSTATUS', 'MRSTATUS', null, 'SITE', 0, 'Material request status history');
insert into maxrelationship (name, parent, child, whereclause) values
  ('MRLINE', 'MR', 'MRLINE', 'mrnum = :mrnum and siteid = :siteid'),
  ('MRSTATUS', 'MR', 'MRSTATUS', 'mrnum = :mrnum and siteid = :siteid'),
  ('MR', 'MRLINE', 'MR', 'mrnum = :mrnum and siteid = :siteid'),
  ('ITEMORGINFO', 'MRLINE', 'ITEMORGINFO', 'itemnum = :itemnum and itemsetid = :itemsetid and orgid = :orgid'),
  ('ITEMORGINFOSTATUS', 'MRLINE', 'ITEMORGINFO', 'itemnum = :itemnum and itemsetid = :itemsetid and orgid = :orgid and status in (select value from synonymdomain where domainid = ''ITEMSTATUS'' and maxvalue in (''ACTIVE'', ''PLANNING'', ''PENDOBS''))'),
  ('ITEM', 'MRLINE', 'ITEM', 'itemnum = :itemnum and itemsetid = :itemsetid'),
  ('INVENTORY', 'MRLINE', 'INVENTORY', 'itemnum = :itemnum and itemsetid = :itemsetid and location = :storeloc and siteid = :storelocsite'),
  ('INVRESERVE', 'MR', 'INVRESERVE', 'mrnum = :mrnum and siteid = :siteid');
insert into maxattribute (objectname, attributename, maxtype, length, scale, classname) values
  ('MRLINE', 'ITEMNUM', 'UPPER', 30, 0, 'psdi.app.mr.FldMRLineItemnum'),
  ('MR', 'WONUM', 'UPPER', 25, 0, 'psdi.app.mr.FldMRWonum');
-- a new request waits for approval; it always has a status (MRLineSet reads it)
insert into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue, required) values
  ('MR', 'STATUS', 'UPPER', 12, 'MRSTATUS', 'WAPPR', 1);
-- a stocked line is reserved AUTOMATIC, unless said otherwise, when its request is approved
insert into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue) values
  ('MRLINE', 'RESTYPE', 'UPPER', 20, 'DISPLAYRESTYPE', 'AUTOMATIC');
-- a request is known by its number and site, a line by its request and number
insert into maxattribute (objectname, attributename, maxtype, length, primarykeycolseq) values
  ('MR', 'MRNUM', 'UPPER', 8, 1), ('MR', 'SITEID', 'UPPER', 8, 2),
  ('MRLINE', 'MRNUM', 'UPPER', 8, 1), ('MRLINE', 'MRLINENUM', 'INTEGER', 12, 2), ('MRLINE', 'SITEID', 'UPPER', 8, 3);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values
  ('ITEM', 'DESCRIPTION_LONGDESCRIPTION', 'CLOB', 32000, 0), ('MRLINE', 'DESCRIPTION_LONGDESCRIPTION', 'CLOB', 32000, 0);
-- a user's favorite request lines (FAVITEM, MRService.addToFavorites, addFromFavorites): one of each item a
-- person; the request line values they copy
alter table mrline add column if not exists catalogcode varchar2(30);
alter table mrline add column if not exists currencycode varchar2(8);
alter table mrline add column if not exists modelnum varchar2(8);
alter table mrline add column if not exists orderunit varchar2(16);
alter table mrline add column if not exists remarks varchar2(254);
alter table mrline add column if not exists mktplcitem smallint default 0;
create table favitem (personid varchar2(30), itemnum varchar2(30), itemsetid varchar2(8), catalogcode varchar2(30),
  currencycode varchar2(8), description varchar2(100), inspectionrequired smallint default 0, linetype varchar2(15),
  manufacturer varchar2(12), modelnum varchar2(8), orderunit varchar2(16), remarks varchar2(254), storeroom varchar2(12),
  storeroomsite varchar2(8), unitcost decimal(15,5), vendor varchar2(12), vendorsetid varchar2(8),
  mktplcitem smallint default 0, quantity decimal(15,2), requireddate timestamp, favitemid bigint primary key);
create sequence favitemseq;
create unique index favitem_ndx2 on favitem (personid, itemnum, itemsetid);
insert into maxobject (objectname, entityname, siteorgtype, description) values ('FAVITEM', 'FAVITEM', 'SYSTEM', 'Favorite request lines');
insert into maxattribute (objectname, attributename, maxtype, length, primarykeycolseq) values
  ('FAVITEM', 'PERSONID', 'UPPER', 30, 1), ('FAVITEM', 'ITEMNUM', 'UPPER', 30, 2), ('FAVITEM', 'ITEMSETID', 'UPPER', 8, 3);
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('mr', 'InvalidMRNum', 'BMXAA5401E', '{0}{1} is not a material request.'),
  ('mr', 'notValidApprovedMR', 'BMXAA5402E', '{0}Material request {1} is not approved.'),
  ('mr', 'cannotAdd', 'BMXAA5403E', 'Lines can be added only to a request in status {0} or {1}.'),
  ('mr', 'addline', 'BMXAA5404E', 'A line is added from its material request.'),
  ('mr', 'mrWonum', 'BMXAA5405E', 'Work order {1} is not an open work order of this site that takes charges.'),
  ('mr', 'itemnum', 'BMXAA5406E', 'The item is not an item of the item set.'),
  ('po', 'itemtype', 'BMXAA5407E', 'Item {0} is not of the line type.'),
  ('po', 'itemused', 'BMXAA5408E', 'A special order line takes an item that is not in the item master.'),
  ('item', 'ActionNotAllowedInvalidStatus', 'BMXAA5409E', 'Item {0}: the {1} record is not in a status that allows this.'),
  ('item', 'InvalidItem', 'BMXAA5410E', 'Item {1} is not in the item set.');

-- inventory: an item stocked in a storeroom, its balances by bin and lot, its costs by condition,
-- the issues and returns made from it (MATUSETRANS) and the adjustments of its balances and costs (INVTRANS)
insert into maxdomain (domainid, domaintype, maxtype, length) values ('RESTYPE', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, valueid, synonymdomainid)
  select 'RESTYPE', v, v, 1, 'RESTYPE|' || v, synonymdomainseq.nextval from (values
  ('HARD'), ('APHARD'), ('SOFT'), ('APSOFT'), ('AUTOMATIC'), ('BACKORDER')) t(v);
-- the reservation type a planned material asks for
insert into maxdomain (domainid, domaintype, maxtype, length) values ('DISPLAYRESTYPE', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, valueid, synonymdomainid)
  select 'DISPLAYRESTYPE', v, v, 1, 'DISPLAYRESTYPE|' || v, synonymdomainseq.nextval from (values
  ('AUTOMATIC'), ('HARD'), ('SOFT')) t(v);
create table inventory (itemnum varchar2(30), itemsetid varchar2(8), location varchar2(12), siteid varchar2(8),
  orgid varchar2(8), status varchar2(20), category varchar2(4), costtype varchar2(10), binnum varchar2(8), lotnum varchar2(8),
  issueunit varchar2(16), orderunit varchar2(16), controlacc varchar2(30), shrinkageacc varchar2(30),
  glaccount varchar2(30), hardresissue smallint default 0, consignment smallint default 0, consvendor varchar2(12),
  ownersysid varchar2(10), deliverytime integer default 0,
  inventoryid bigint primary key);
create table invbalances (itemnum varchar2(30), itemsetid varchar2(8), location varchar2(12), siteid varchar2(8),
  orgid varchar2(8), binnum varchar2(8), lotnum varchar2(8), conditioncode varchar2(30), curbal decimal(15,2) default 0,
  physcnt decimal(15,2) default 0, physcntdate timestamp, reconciled smallint default 0, newcurbal decimal(15,2),
  pre_adjustment decimal(15,2), pre_date timestamp, invbalancesid bigint primary key);
create table invcost (itemnum varchar2(30), itemsetid varchar2(8), location varchar2(12), siteid varchar2(8),
  orgid varchar2(8), conditioncode varchar2(30), avgcost decimal(15,5) default 0, stdcost decimal(15,5) default 0,
  lastcost decimal(15,5) default 0, newavgcost decimal(15,5), newstdcost decimal(15,5), controlacc varchar2(30),
  invcostid bigint primary key);
create table matusetrans (itemnum varchar2(30), itemsetid varchar2(8), storeloc varchar2(12), siteid varchar2(8),
  orgid varchar2(8), binnum varchar2(8), lotnum varchar2(8), conditioncode varchar2(30), issuetype varchar2(20),
  linetype varchar2(15), quantity decimal(15,2), qtyrequested decimal(15,2), curbal decimal(15,2), physcnt decimal(15,2),
  unitcost decimal(15,5), actualcost decimal(15,5), linecost decimal(15,2), currencyunitcost decimal(15,5),
  currencylinecost decimal(15,2), exchangerate decimal(15,7), rotassetnum varchar2(12), wonum varchar2(25),
  refwo varchar2(25), assetnum varchar2(12), location varchar2(12), mrnum varchar2(8), mrlinenum integer,
  glcreditacct varchar2(30), gldebitacct varchar2(30), ownersysid varchar2(10), issueid bigint, issueto varchar2(30),
  enterby varchar2(30), transdate timestamp, actualdate timestamp, tositeid varchar2(8), matusetransid bigint primary key);
-- an issue's row stamp, which a budget update compares with the one its budget flag keeps
alter table matusetrans add column if not exists rowstamp bigint default rowstampseq.nextval on update rowstampseq.nextval;
create table invtrans (transtype varchar2(20), itemnum varchar2(30), itemsetid varchar2(8), storeloc varchar2(12),
  siteid varchar2(8), binnum varchar2(8), lotnum varchar2(8), conditioncode varchar2(30), quantity decimal(15,2),
  curbal decimal(15,2), physcnt decimal(15,2), oldcost decimal(15,5), newcost decimal(15,5), transdate timestamp,
  invtransid bigint primary key);
create table invreserve (itemnum varchar2(30), itemsetid varchar2(8), location varchar2(12), siteid varchar2(8),
  orgid varchar2(8), restype varchar2(20), reservedqty decimal(15,2), wonum varchar2(25), mrnum varchar2(8),
  mrlinenum integer, requestedby varchar2(30), requireddate timestamp, requestnum varchar2(20), assetnum varchar2(12),
  tostoreloc varchar2(12), storelocsiteid varchar2(8), conditioncode varchar2(30), ponum varchar2(8), polinenum integer,
  pendingqty decimal(15,2) default 0, stagedqty decimal(15,2) default 0, shippedqty decimal(15,2) default 0,
  actualqty decimal(15,2) default 0, description varchar2(100), directreq smallint default 0, initflag smallint default 0,
  glaccount varchar2(30), issueto varchar2(30), oplocation varchar2(12), dellocation varchar2(12), polineid bigint,
  newsite varchar2(8), requesteddate timestamp, fincntrlid varchar2(8), porevisionnum integer, wogroup varchar2(10),
  hardbackorder smallint default 0, binnum varchar2(8), invreserveid bigint primary key);
create sequence inventoryseq;
create sequence invbalancesseq;
create sequence invcostseq;
create sequence matusetransseq;
create sequence invtransseq;
create sequence invreserveseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('INVENTORY', 'INVENTORY', 'psdi.app.inventory.InventorySet', 'SITE', 1, 'Items in storerooms'),
  ('INVBALANCES', 'INVBALANCES', 'psdi.app.inventory.InvBalancesSet', 'SITE', 0, 'Inventory balances'),
  ('INVCOST', 'INVCOST', 'psdi.app.inventory.InvCostSet', 'SITE', 0, 'Inventory costs'),
  ('MATUSETRANS', 'MATUSETRANS', 'psdi.app.inventory.MatUseTransSet', 'SITE', 0, 'Material issues and returns'),
  ('INVTRANS', 'INVTRANS', null, 'SITE', 0, 'Inventory adjustments'),
  ('INVRESERVE', 'INVRESERVE', 'psdi.app.inventory.InvReserveSet', 'SITE', 0, 'Reservations of inventory'),
  ('ISSUECURRENTITEM', 'MATUSETRANS', 'psdi.app.inventory.MatUseTransSet', 'SITE', 0, 'Issues of the current item'),
  ('WOMATSTATUSSYNC', 'WOMATSTATUSSYNC', 'psdi.app.inventory.WOMATStatusSyncSet', 'SITE', 0, 'Work order material statuses to recompute');
insert into maxtable (tablename, uniquecolumnname) values ('MATUSETRANS', 'MATUSETRANSID');
create table womatstatussync (itemnum varchar2(30), itemsetid varchar2(8), location varchar2(12), siteid varchar2(8),
  orgid varchar2(8), womatstatussyncid bigint primary key);
create sequence womatstatussyncseq;
insert into maxattribute (objectname, attributename, maxtype, length, scale, classname) values
  ('MATUSETRANS', 'STORELOC', 'UPPER', 12, 0, 'psdi.app.inventory.FldMatUseTransStoreloc'),
  ('MATUSETRANS', 'UNITCOST', 'DECIMAL', 15, 5, 'psdi.app.inventory.FldMatUseTransUnitCost'),
  ('ISSUECURRENTITEM', 'STORELOC', 'UPPER', 12, 0, 'psdi.app.inventory.FldMatUseTransStoreloc'),
  ('ISSUECURRENTITEM', 'UNITCOST', 'DECIMAL', 15, 5, 'psdi.app.inventory.FldMatUseTransUnitCost'),
  ('INVRESERVE', 'RESTYPE', 'UPPER', 20, 0, 'psdi.app.inventory.FldInvResType');
-- an issue's type is one of ISSUETYP, as a receipt's (a misspelt type is refused)
insert into maxattribute (objectname, attributename, maxtype, length, domainid) values ('MATUSETRANS', 'ISSUETYPE', 'UPPER', 20, 'ISSUETYP'),
  ('ISSUECURRENTITEM', 'ISSUETYPE', 'UPPER', 20, 'ISSUETYP');
-- an issue is dated when it is made (a budget rule posts it on its TRANSDATE, the default rules 1111 and 1112 on its ACTUALDATE)
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue) values
  ('MATUSETRANS', 'TRANSDATE', 'DATETIME', 0, '&SYSDATE&'), ('ISSUECURRENTITEM', 'TRANSDATE', 'DATETIME', 0, '&SYSDATE&'),
  ('MATUSETRANS', 'ACTUALDATE', 'DATETIME', 0, '&SYSDATE&'), ('ISSUECURRENTITEM', 'ACTUALDATE', 'DATETIME', 0, '&SYSDATE&');
-- a receipt is dated when it is made (the default budget rule 1154 posts it on its ACTUALDATE)
alter table matrectrans add column if not exists actualdate timestamp;
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue) values ('MATRECTRANS', 'ACTUALDATE', 'DATETIME', 0, '&SYSDATE&');
-- a receipt's row stamp, which a budget update compares with the one its budget flag keeps
alter table matrectrans add column if not exists rowstamp bigint default rowstampseq.nextval on update rowstampseq.nextval;
-- a PO is ordered when it is made, and may be required by a date (the default PO line rules post on either)
alter table po add column if not exists requireddate timestamp;
alter table po add column if not exists orderdate timestamp;
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue) values ('PO', 'ORDERDATE', 'DATETIME', 0, '&SYSDATE&');
-- what the Default Rules of BUDGETRL read: the amount LINECOST1 of PO and requisition lines, a requisition
-- line's asset and location, a receipt's location, and the row stamps a budget update compares
alter table poline add column if not exists linecost1 decimal(15,2);
alter table prline add column if not exists linecost1 decimal(15,2);
alter table prline add column if not exists assetnum varchar2(12);
alter table prline add column if not exists location varchar2(12);
alter table prline add column if not exists rowstamp bigint default rowstampseq.nextval on update rowstampseq.nextval;
alter table matrectrans add column if not exists location varchar2(12);
alter table servrectrans add column if not exists rowstamp bigint default rowstampseq.nextval on update rowstampseq.nextval;
-- a requisition line's requisition (relationship PR), whose required and issue dates the requisition line rules read
create table pr (prnum varchar2(8), siteid varchar2(8), orgid varchar2(8), requireddate timestamp, issuedate timestamp,
  prid bigint primary key);
create sequence prseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('PR', 'PR', null, 'SITE', 0, 'Purchase requisitions');
insert into maxrelationship (name, parent, child, whereclause) values ('PR', 'PRLINE', 'PR', 'prnum = :prnum and siteid = :siteid');
insert into maxattribute (objectname, attributename, maxtype, length, scale, persistent, classname) values
  ('INVENTORY', 'AVBLBALANCE', 'DECIMAL', 15, 2, 0, null),
  ('INVRESERVE', 'DISPLAYWONUM', 'UPPER', 10, 0, 0, 'psdi.app.inventory.FldInvReserveDisplayWonum'),
  ('INVRESERVE', 'DISPLAYTASKID', 'INTEGER', 12, 0, 0, null), ('INVRESERVE', 'WODESCRIPTION', 'ALN', 100, 0, 0, null),
  ('INVRESERVE', 'SHOWALLRESERVATION', 'YORN', 1, 0, 0, null);
-- a storeroom's item made without them is active and stocked (transfers and requests read both)
-- and issued at its average cost (an issue's cost reads its COSTTYPE)
insert into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue) values
  ('INVENTORY', 'STATUS', 'UPPER', 20, 'ITEMSTATUS', '!ACTIVE!'), ('INVENTORY', 'CATEGORY', 'UPPER', 4, null, 'STK'),
  ('INVENTORY', 'COSTTYPE', 'UPPER', 10, 'COSTTYPE', '!AVERAGE!');
update maxdomain set length = 10 where domainid = 'COSTTYPE';
update maxattribute set domainid = 'RESTYPE' where objectname = 'INVRESERVE' and attributename = 'RESTYPE';
-- a new reservation has nothing pending, staged or shipped yet (Select Reserved Items offers what is left)
insert into maxattribute (objectname, attributename, maxtype, length, scale, defaultvalue) values
  ('INVRESERVE', 'PENDINGQTY', 'DECIMAL', 15, 2, '0'), ('INVRESERVE', 'STAGEDQTY', 'DECIMAL', 15, 2, '0'),
  ('INVRESERVE', 'SHIPPEDQTY', 'DECIMAL', 15, 2, '0');
-- whether a hard reservation may take more than the available balance (ALLOW, DISALLOW)
insert into maxvars (varname, varvalue, maxvarsid) values ('NEGATIVEAVAIL', 'DISALLOW', maxvarsseq.nextval);
-- whether an issue may take a bin's current balance below zero (ALLOW, DISALLOW)
insert into maxvars (varname, varvalue, maxvarsid) values ('NEGATIVECURBAL', 'DISALLOW', maxvarsseq.nextval);
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('inventory', 'negativeBalisNotAllowed', 'BMXAA5516E', 'The current balance of the bin may not go below zero.'),
  ('inventory', 'negativeAvailisNotAllowed', 'BMXAA5517E', 'The available balance may not go below zero.'),
  ('reorder', 'warning', 'BMXAA5518E', 'Item {0}:{1}');
insert into maxrelationship (name, parent, child, whereclause) values
  ('INVBALANCES', 'INVENTORY', 'INVBALANCES', 'itemnum = :itemnum and itemsetid = :itemsetid and location = :location and siteid = :siteid'),
  ('INVCOST', 'INVENTORY', 'INVCOST', 'itemnum = :itemnum and itemsetid = :itemsetid and location = :location and siteid = :siteid'),
  ('MATUSETRANS', 'INVENTORY', 'MATUSETRANS', 'itemnum = :itemnum and itemsetid = :itemsetid and storeloc = :location and siteid = :siteid'),
  ('MATRECTRANS', 'INVENTORY', 'MATRECTRANS', 'itemnum = :itemnum and itemsetid = :itemsetid and tostoreloc = :location and siteid = :siteid'),
  ('ITEM', 'INVENTORY', 'ITEM', 'itemnum = :itemnum and itemsetid = :itemsetid'),
  ('INVENTORY', 'INVBALANCES', 'INVENTORY', 'itemnum = :itemnum and itemsetid = :itemsetid and location = :location and siteid = :siteid'),
  ('INVTRANS', 'INVBALANCES', 'INVTRANS', 'itemnum = :itemnum and itemsetid = :itemsetid and storeloc = :location and siteid = :siteid'),
  ('INVENTORY', 'INVCOST', 'INVENTORY', 'itemnum = :itemnum and itemsetid = :itemsetid and location = :location and siteid = :siteid'),
  ('INVTRANS', 'INVCOST', 'INVTRANS', 'itemnum = :itemnum and itemsetid = :itemsetid and storeloc = :location and siteid = :siteid'),
  ('INVENTORY', 'MATUSETRANS', 'INVENTORY', 'itemnum = :itemnum and itemsetid = :itemsetid and location = :storeloc and siteid = :siteid'),
  ('INVENTORY', 'INVRESERVE', 'INVENTORY', 'itemnum = :itemnum and itemsetid = :itemsetid and location = :location and siteid = :siteid'),
  ('INVVENDOR', 'INVENTORY', 'INVVENDOR', 'itemnum = :itemnum and itemsetid = :itemsetid and orgid = :orgid'),
  ('INVENTORY', 'ITEM', 'INVENTORY', 'itemnum = :itemnum and itemsetid = :itemsetid'),
  ('FROMINVENTORYSTATUS', 'MATUSETRANS', 'INVENTORY', 'itemnum = :itemnum and itemsetid = :itemsetid and location = :storeloc and siteid = :siteid and status in (select value from synonymdomain where domainid = ''ITEMSTATUS'' and maxvalue in (''ACTIVE'', ''PENDOBS''))'),
  ('INVBALANCES_BINLOT', 'MATUSETRANS', 'INVBALANCES', 'itemnum = :itemnum and itemsetid = :itemsetid and location = :storeloc and siteid = :siteid and binnum = :binnum and lotnum = :lotnum'),
  ('INVBALANCES_BINNOLOT', 'MATUSETRANS', 'INVBALANCES', 'itemnum = :itemnum and itemsetid = :itemsetid and location = :storeloc and siteid = :siteid and binnum = :binnum'),
  ('INVRESERVE', 'MATUSETRANS', 'INVRESERVE', 'itemnum = :itemnum and itemsetid = :itemsetid and location = :storeloc and siteid = :siteid'),
  ('ITEM', 'MATUSETRANS', 'ITEM', 'itemnum = :itemnum and itemsetid = :itemsetid'),
  ('ROTATINGASSET', 'MATUSETRANS', 'ASSET', 'assetnum = :rotassetnum and siteid = :siteid'),
  ('MATUSETRANSISSUE', 'LOCATIONS', 'MATUSETRANS', 'storeloc = :location and siteid = :siteid');
-- an issue of the current item (ISSUECURRENTITEM, a view of MATUSETRANS) follows the same relationships
insert into maxrelationship (name, parent, child, whereclause)
  select name, 'ISSUECURRENTITEM', child, whereclause from maxrelationship where parent = 'MATUSETRANS';
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('inventory', 'invbalNotInInventory', 'BMXAA5501E', 'The item is not stocked in this storeroom, bin and lot.'),
  ('inventory', 'invalidReturn', 'BMXAA5502E', 'Items are returned only to a storeroom.'),
  ('inventory', 'matusetransNoBalances', 'BMXAA5503E', 'There is no balance of the item at this location.'),
  ('inventory', 'ActionNotAllowedInvalidStatus', 'BMXAA5504E', 'Item {0}: the {1} record is not in a status that allows this.'),
  ('inventory', 'greaterThanZeroUnitCost', 'BMXAA5505E', 'The unit cost of a material line must be greater than zero.'),
  ('WORKORDER', 'HARDINVENTORY', 'BMXAA5506E', 'Only hard reservations can be issued from this storeroom.'),
  ('workorder', 'WPCauseNegBal', 'BMXAA5512E', 'The hard reservation is more than the available balance.');

-- the financial set-up of an organization that a new organization gets (Organization.appValidate):
-- its tax types, default accounts and GL account format
create table accountdefaults (orgid varchar2(8), dfltgroup varchar2(20), groupvalue varchar2(30), glaccount varchar2(30),
  glrescode varchar2(30), accountdefaultsid bigint primary key);
create sequence accountdefaultsseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('ACCOUNTDEFAULTS', 'ACCOUNTDEFAULTS', 'psdi.app.financial.AccountDefaultsSet', 'ORG', 0, 'Default GL accounts');
insert into maxrelationship (name, parent, child, whereclause) values
  ('TAXTYPE', 'ORGANIZATION', 'TAXTYPE', 'orgid = :orgid'),
  ('ACCOUNTDEFAULTS', 'ORGANIZATION', 'ACCOUNTDEFAULTS', 'orgid = :orgid'),
  ('GLCONFIGURE', 'ORGANIZATION', 'GLCONFIGURE', 'orgid = :orgid');
-- a format row's unique id, by which a row just added is read back (the REST create reply)
alter table glconfigure add column if not exists glconfigureid bigint;
create sequence glconfigureseq;
create unique index glconfigure_ndx1 on glconfigure (glconfigureid);
-- the organization of a site (the inventory service finds a site's item set through it)
insert into maxrelationship (name, parent, child, whereclause) values ('ORGANIZATION', 'SITE', 'ORGANIZATION', 'orgid = :orgid');

-- inventory usage documents (issues and transfers from a storeroom, line by line); the two check boxes
-- of the document (reserved items, returns) are kept as the user's preferences
create table invuse (invusenum varchar2(12), description varchar2(100), siteid varchar2(8), orgid varchar2(8),
  fromstoreloc varchar2(12), usetype varchar2(20), status varchar2(20), autocreated smallint default 0,
  invuseid bigint primary key);
create sequence invuseseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('INVUSE', 'INVUSE', 'psdi.app.inventory.InvUseSet', 'SITE', 1, 'Inventory usage');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values
  ('INVUSE', 'RESVPREF', 'YORN', 1, 0), ('INVUSE', 'RETURNPREF', 'YORN', 1, 0);
create table invuseline (invusenum varchar2(12), invuselinenum integer, siteid varchar2(8), orgid varchar2(8),
  usetype varchar2(20), itemnum varchar2(30), itemsetid varchar2(8), fromstoreloc varchar2(12), tostoreloc varchar2(12),
  wonum varchar2(25), taskid integer, requestnum varchar2(20), assetnum varchar2(12), conditioncode varchar2(30),
  quantity decimal(15,2), tositeid varchar2(8), unitcost decimal(15,5), inspectionrequired smallint default 0, invuselineid bigint primary key);
create sequence invuselineseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('INVUSELINE', 'INVUSELINE', 'psdi.app.inventory.InvUseLineSet', 'SITE', 0, 'Inventory usage lines');
insert into maxrelationship (name, parent, child, whereclause) values
  ('INVUSELINE', 'INVUSE', 'INVUSELINE', 'invusenum = :invusenum and siteid = :siteid'),
  ('WORKORDER', 'INVUSELINE', 'WORKORDER', 'wonum = :wonum and siteid = :siteid');
insert into maxattribute (objectname, attributename, maxtype, length, scale, classname) values
  ('INVUSELINE', 'TASKID', 'INTEGER', 12, 0, 'psdi.app.inventory.FldInvUseLineTaskID'),
  ('INVUSELINESPLIT', 'ROTASSETNUM', 'UPPER', 12, 0, 'psdi.app.inventory.FldInvUseLineSplitRotAssetnum');
-- the parts of a usage line taken from one bin, lot or rotating asset
create table invuselinesplit (invusenum varchar2(12), invuselinenum integer, siteid varchar2(8), orgid varchar2(8),
  itemnum varchar2(30), itemsetid varchar2(8), fromstoreloc varchar2(12), frombin varchar2(8), fromlot varchar2(8),
  fromconditioncode varchar2(30), rotassetnum varchar2(12), quantity decimal(15,2), unitcost decimal(15,5),
  plstate varchar2(20), returnqty decimal(15,2), invuselinesplitid bigint primary key);
create sequence invuselinesplitseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('INVUSELINESPLIT', 'INVUSELINESPLIT', 'psdi.app.inventory.InvUseLineSplitSet', 'SITE', 0, 'Parts of inventory usage lines');
insert into maxrelationship (name, parent, child, whereclause) values
  ('ITEM', 'INVUSELINESPLIT', 'ITEM', 'itemnum = :itemnum and itemsetid = :itemsetid'),
  ('INVENTORY', 'INVUSELINESPLIT', 'INVENTORY', 'itemnum = :itemnum and itemsetid = :itemsetid and location = :fromstoreloc and siteid = :siteid');
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('inventory', 'invalidRotAssetItem', 'BMXAA5514E', 'The item is not rotating, or the rotating asset is not of the item, storeroom or condition of the line.');
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('workorder', 'TaskAcceptsChargesNo', 'BMXAA5513E', 'Task {1} of work order {0} does not accept charges.');
insert into maxdomain (domainid, domaintype, maxtype, length) values ('INVUSETYPE', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, valueid, synonymdomainid)
  select 'INVUSETYPE', v, v, 1, 'INVUSETYPE|' || v, synonymdomainseq.nextval from (values ('ISSUE'), ('TRANSFER'), ('MIXED')) t(v);
-- a new usage document is numbered, entered (INVUSESTATUS ENTERED) and an issue unless said otherwise
insert into maxdomain (domainid, domaintype, maxtype, length) values ('INVUSESTATUS', 'SYNONYM', 'UPPER', 20);
insert into synonymdomain (domainid, maxvalue, value, defaults, valueid, synonymdomainid)
  select 'INVUSESTATUS', v, v, 1, 'INVUSESTATUS|' || v, synonymdomainseq.nextval from (values ('ENTERED'), ('STAGED'), ('SHIPPED'), ('COMPLETE'), ('CANCELLED')) t(v);
insert into autokey (autokeyname, prefix, seed, autokeyid) values ('INVUSENUM', null, 1001, 5001);
merge into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue, autokeyname) key (objectname, attributename) values
  ('INVUSE', 'INVUSENUM', 'UPPER', 12, null, null, 'INVUSENUM'), ('INVUSE', 'STATUS', 'UPPER', 20, 'INVUSESTATUS', 'ENTERED', null),
  ('INVUSE', 'USETYPE', 'UPPER', 20, 'INVUSETYPE', 'ISSUE', null);

-- the conditions an item is kept in (new, used, ...) with their value as a percentage of the new one;
-- a purchasing line's condition takes the storeroom's account of that condition
create table itemcondition (itemnum varchar2(30), itemsetid varchar2(8), conditioncode varchar2(30), description varchar2(100),
  condrate integer, itemconditionid bigint primary key);
create sequence itemconditionseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('ITEMCONDITION', 'ITEMCONDITION', null, 'ITEMSET', 0, 'Item conditions');
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('item', 'invalidConditionCode', 'BMXAA5205E', 'The condition code is not a condition of the item.'),
  ('item', 'addInvVendor', 'BMXAA5206E', 'Vendors of an item are added from the item, its inventory or a purchase order.');

-- contracts; a lease contract's payment schedule (SCHLEASEVIEW, of the lease seen as LEASEVIEW) has lines
-- whose periodic payment gives their cost, through the lease rate factor or the number of payments
create table contract (contractnum varchar2(8), revisionnum integer default 0, description varchar2(100),
  orgid varchar2(8), vendor varchar2(12), contracttype varchar2(20), status varchar2(20), startdate timestamp,
  enddate timestamp, leaseratefactor decimal(15,7), numofpayments integer, contractid bigint primary key);
create table scheduleline (contractnum varchar2(8), revisionnum integer default 0, orgid varchar2(8),
  schedulelinenum integer, schedulerev integer default 0, duedate timestamp, periodicpayment decimal(15,2),
  linecost decimal(15,2), schedulelineid bigint primary key);
create sequence contractseq;
create sequence schedulelineseq;
alter table invoiceline add column contractnum varchar2(8);
alter table invoiceline add column schedulelinenum integer;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('CONTRACT', 'CONTRACT', 'psdi.app.contract.ContractSet', 'ORG', 1, 'Contracts'),
  ('LEASEVIEW', 'CONTRACT', 'psdi.app.contract.ContractSet', 'ORG', 0, 'Lease contracts'),
  ('SCHLEASEVIEW', 'CONTRACT', 'psdi.app.contract.schedule.SchLeaseViewSet', 'ORG', 0, 'Payment schedules of lease contracts'),
  ('SCHEDULELINE', 'SCHEDULELINE', 'psdi.app.contract.schedule.ScheduleLineSet', 'ORG', 0, 'Payment schedule lines');
-- a contract's lines, whose items an item's organization record (a status change) looks for
create table contractline (contractnum varchar2(8), revisionnum integer default 0, orgid varchar2(8),
  contractlinenum integer, itemnum varchar2(30), itemsetid varchar2(8), contractlineid bigint primary key);
create sequence contractlineseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('CONTRACTLINE', 'CONTRACTLINE', null, 'ORG', 0, 'Contract lines');
insert into maxattribute (objectname, attributename, maxtype, length, scale, classname) values
  ('SCHEDULELINE', 'PERIODICPAYMENT', 'AMOUNT', 15, 2, 'psdi.app.contract.schedule.FldScheduleLinePeriodicPayment');
insert into maxrelationship (name, parent, child, whereclause) values
  ('SCHLEASEVIEW', 'LEASEVIEW', 'SCHLEASEVIEW', 'contractnum = :contractnum and revisionnum = :revisionnum and orgid = :orgid'),
  ('SCHEDULELINE', 'SCHLEASEVIEW', 'SCHEDULELINE', 'contractnum = :contractnum and revisionnum = :revisionnum and orgid = :orgid'),
  ('INVOICELINE', 'SCHEDULELINE', 'INVOICELINE', 'contractnum = :contractnum and schedulelinenum = :schedulelinenum and orgid = :orgid');

-- specifications of purchasing, request and invoice lines: each keeps its line (object, id, number), the
-- line's header and item, and one value (text, number or table value) of an attribute of the item's class
create table pdspec (pdownerid bigint, refobjectid bigint, refobjectname varchar2(30), refobjectlinenum integer,
  itemnum varchar2(30), classstructureid varchar2(20), classspecid bigint, assetattrid varchar2(20), section varchar2(10),
  measureunitid varchar2(16), displaysequence integer, mandatory smallint default 0, alnvalue varchar2(254),
  numvalue decimal(15,4), tablevalue varchar2(254), orgid varchar2(8), siteid varchar2(8), changedate timestamp,
  changeby varchar2(30), pdspecid bigint primary key);
create sequence pdspecseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('PDSPEC', 'PDSPEC', 'psdi.app.po.PDSpecSet', 'SITE', 0, 'Specifications of purchasing lines');
insert into maxrelationship (name, parent, child, whereclause) values
  ('PDSPEC', 'POLINE', 'PDSPEC', 'refobjectid = :polineid and refobjectname = ''POLINE'''),
  ('CLASSSPEC', 'PDSPEC', 'CLASSSPEC', 'classspecid = :classspecid'),
  ('ASSETATTRIBUTE', 'PDSPEC', 'ASSETATTRIBUTE', 'assetattrid = :assetattrid');
-- a text (or date) value is one of the value list (ALN domain) of the attribute or class spec, when it has one
insert into maxattribute (objectname, attributename, maxtype, length, classname) values
  ('PDSPEC', 'ALNVALUE', 'ALN', 254, 'psdi.app.assetcatalog.FldSpecificationAlnValue');

-- a transfer of a storeroom's current item to another storeroom (TRANSFERCURITEM, entered from the
-- inventory record): the receiving storeroom gives the debit account, bin and unit conversion
alter table organization add column if not exists category varchar2(4);
alter table conversion add column if not exists itemsetid varchar2(8);
alter table conversion add column if not exists itemnum varchar2(30);
alter table conversion add column if not exists conversionid bigint;
create sequence conversionseq;
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values
  ('TRANSFERCURITEM', null, 'psdi.app.inventory.virtual.TransferCurItemSet', 0, 'SITE', 'Transfer of the current item'),
  ('CONVERSION', 'CONVERSION', null, 1, 'SYSTEM', 'Unit of measure conversions');
insert into maxattribute (objectname, attributename, maxtype, length, scale, persistent, classname) values
  ('TRANSFERCURITEM', 'ITEMNUM', 'UPPER', 30, 0, 0, null), ('TRANSFERCURITEM', 'ITEMSETID', 'UPPER', 8, 0, 0, null),
  ('TRANSFERCURITEM', 'FROMSTORELOC', 'UPPER', 12, 0, 0, null), ('TRANSFERCURITEM', 'SITEID', 'UPPER', 8, 0, 0, null),
  ('TRANSFERCURITEM', 'ORGID', 'UPPER', 8, 0, 0, null), ('TRANSFERCURITEM', 'TOSITEID', 'UPPER', 8, 0, 0, null),
  ('TRANSFERCURITEM', 'TOSTORELOC', 'UPPER', 12, 0, 0, 'psdi.app.inventory.virtual.FldTransferCurItemToStoreloc'),
  ('TRANSFERCURITEM', 'TOBIN', 'UPPER', 8, 0, 0, null), ('TRANSFERCURITEM', 'TOLOT', 'UPPER', 8, 0, 0, null),
  ('TRANSFERCURITEM', 'CONDITIONCODE', 'UPPER', 30, 0, 0, null), ('TRANSFERCURITEM', 'GLDEBITACCT', 'UPPER', 30, 0, 0, null),
  ('TRANSFERCURITEM', 'QUANTITY', 'DECIMAL', 15, 2, 0, null);
insert into maxattribute (objectname, attributename, maxtype, length, scale, persistent, defaultvalue) values
  ('TRANSFERCURITEM', 'CONVERSION', 'DECIMAL', 15, 8, 0, '1');
insert into maxrelationship (name, parent, child, whereclause) values
  ('TRANSFERCURITEM', 'INVENTORY', 'TRANSFERCURITEM', 'itemnum = :itemnum and itemsetid = :itemsetid and fromstoreloc = :location and siteid = :siteid');
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('inventory', 'siteundefined', 'BMXAA5507E', 'Enter the site of the storeroom first.'),
  ('locations', 'invalidlocationsite', 'BMXAA5508E', 'Location {0} is not a location of site {1}.'),
  ('common', 'nonstockorg', 'BMXAA5509E', 'The organization of location {0} does not stock items.'),
  ('inventory', 'ActionNotAllowedStatus', 'BMXAA5510E', 'Item {0} is in status {1} in that storeroom.'),
  ('inventory', 'parametesAreRequired', 'BMXAA5511E', 'The units of measure and the item set are required.');
insert into maxrelationship (name, parent, child, whereclause) values
  ('INVRESERVE', 'WORKORDER', 'INVRESERVE', 'wonum = :wonum and siteid = :siteid'),
  ('ITEM', 'INVRESERVE', 'ITEM', 'itemnum = :itemnum and itemsetid = :itemsetid'),
  ('WORKORDER', 'INVRESERVE', 'WORKORDER', 'wonum = :wonum and siteid = :siteid');

-- a usage line split over the bins and lots of its storeroom: the lines to split (SPLITUSELINE) and
-- the parts being entered (LINESPLIT) become the line's INVUSELINESPLIT records
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description) values
  ('SPLITUSELINE', null, 'psdi.app.inventory.virtual.SplitUseLineSet', 0, 'SITE', 'Usage lines to split'),
  ('LINESPLIT', null, 'psdi.mbo.NonPersistentMboSet', 0, 'SITE', 'Parts of a usage line being split');
insert into maxattribute (objectname, attributename, maxtype, length, scale, persistent) values
  ('SPLITUSELINE', 'ITEMNUM', 'UPPER', 30, 0, 0), ('SPLITUSELINE', 'ITEMSETID', 'UPPER', 8, 0, 0),
  ('SPLITUSELINE', 'FROMSTORELOC', 'UPPER', 12, 0, 0), ('SPLITUSELINE', 'SITEID', 'UPPER', 8, 0, 0),
  ('SPLITUSELINE', 'INVUSELINENUM', 'INTEGER', 12, 0, 0), ('SPLITUSELINE', 'QUANTITY', 'DECIMAL', 15, 2, 0),
  ('SPLITUSELINE', 'INVUSENUM', 'UPPER', 12, 0, 0),
  ('LINESPLIT', 'FROMBIN', 'UPPER', 8, 0, 0), ('LINESPLIT', 'FROMLOT', 'UPPER', 8, 0, 0),
  ('LINESPLIT', 'FROMCONDITIONCODE', 'UPPER', 30, 0, 0), ('LINESPLIT', 'ROTASSETNUM', 'UPPER', 12, 0, 0),
  ('LINESPLIT', 'QUANTITY', 'DECIMAL', 15, 2, 0);
insert into maxrelationship (name, parent, child, whereclause) values
  ('SPLITUSELINE', 'INVUSE', 'SPLITUSELINE', ''),
  ('LINESPLIT', 'INVUSELINE', 'LINESPLIT', ''),
  ('INVUSELINESPLIT', 'INVUSELINE', 'INVUSELINESPLIT', 'invusenum = :invusenum and invuselinenum = :invuselinenum and siteid = :siteid'),
  ('INVUSE', 'INVUSELINE', 'INVUSE', 'invusenum = :invusenum and siteid = :siteid');
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('inventory', 'splitQtyNotMatch', 'BMXAA5515E', 'The parts of usage line {0} add up to {1}, not to its quantity {2}.');

-- the lines of a shipment of inventory from one site to another (a shipped usage document), which the
-- receiving site receives (INVUSE service)
create table shipmentline (shipmentnum varchar2(12), shipmentlinenum integer, fromsiteid varchar2(8), siteid varchar2(8),
  orgid varchar2(8), itemnum varchar2(30), itemsetid varchar2(8), fromstoreloc varchar2(12), tostoreloc varchar2(12),
  quantity decimal(15,2), unitcost decimal(15,5), shipmentlineid bigint primary key);
create sequence shipmentlineseq;
insert into maxobject (objectname, entityname, classname, siteorgtype, mainobject, description) values
  ('SHIPMENTLINE', 'SHIPMENTLINE', 'psdi.app.po.ShipmentLineSet', 'SITE', 0, 'Shipment lines');
insert into maxrelationship (name, parent, child, whereclause) values
  ('SHIPMENTLINE', 'INVUSE', 'SHIPMENTLINE', 'shipmentnum = :invusenum and fromsiteid = :siteid');
-- the texts of the messages that these classes raise
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('common', 'NoOwnerFound', 'BMXAA9518E', 'The {1} record of this {0} is not found.'),
  ('company', 'CannotDeleteParentCompany', 'BMXAA9519E', 'The company is the parent of other companies: it cannot be deleted.'),
  ('company', 'CatalogNameRequiredForVendor', 'BMXAA9520E', 'A vendor with punchout enabled needs a catalog name.'),
  ('company', 'deletecompany', 'BMXAA9521E', 'The company cannot be deleted: it is used by an inventory vendor, inventory, an asset, a job plan, a craft rate or a location, or by an open requisition, purchase order, invoice, material request, work order or request for quotation.'),
  ('compmaster', 'cannotDeleteCompMaster', 'BMXAA9522E', 'Organizations use this master company: it cannot be deleted.'),
  ('compmaster', 'catalogNameRequiredForPunchout', 'BMXAA9523E', 'A master company with punchout enabled needs a catalog name.'),
  ('contract', 'InvalidDate', 'BMXAA9524E', 'Today is not within the start and end dates of the contract.'),
  ('inventory', 'conversionDoesNotExist', 'BMXAA9525E', 'There is no conversion from unit {0} to unit {1}.'),
  ('inventory', 'copyReservation', 'BMXAA9526E', 'A reservation cannot be copied.'),
  ('inventory', 'CouldNotPhyCnt', 'BMXAA9527E', 'The physical count of {0} (item/storeroom/site) could not be taken.'),
  ('inventory', 'CreatePickListNotAllowed', 'BMXAA9528E', 'A reservation to a storeroom cannot go on a pick list.'),
  ('inventory', 'InvalidShipmentLine', 'BMXAA9855E', 'Shipment {0} has no line {1}.'),
  ('inventory', 'noBalanceRecord', 'BMXAA9529E', 'The item has no balance in this bin and lot.'),
  ('inventory', 'noConditionCode', 'BMXAA9530E', 'Item {0} is condition enabled: enter a condition code.'),
  ('inventory', 'noDeleteInvReservePO', 'BMXAA9531E', 'The reservation of purchase order {0} has quantities shipped, staged or pending: it cannot be deleted.'),
  ('inventory', 'OrderCostExceeded', 'BMXAA9532W', 'The received cost {0} is more than the cost left on PO line {1} (line cost {2}), by {3}.'),
  ('inventory', 'ReservationAddNotAllowed', 'BMXAA9533E', 'Reservations cannot be added to a closed pick list.'),
  ('inventory', 'reservationexistoninvuseline', 'BMXAA9534E', 'The reservation has quantities shipped, staged or pending: it cannot be deleted.'),
  ('inventory', 'returnMoreThanReceipt', 'BMXAA9535E', 'More would be returned or voided than was received.'),
  ('inventory', 'shipReceiptMoreThanLeft', 'BMXAA9856E', 'Line {1} of shipment {0} has {2} left to receive.'),
  ('item', 'CannotChgStCIExist', 'BMXAA9536E', 'Configuration items use the item of this {0} record.'),
  ('item', 'CannotChgStContractExist', 'BMXAA9537E', 'Contracts use the item of this {0} record.'),
  ('item', 'CannotChgStJPExist', 'BMXAA9538E', 'Job plans use the item of this {0} record.'),
  ('item', 'CannotChgStMRExist', 'BMXAA9539E', 'Material requests use the item of this {0} record.'),
  ('item', 'CannotChgStPOExist', 'BMXAA9540E', 'Purchase orders use the item of this {0} record.'),
  ('item', 'CannotChgStPRExist', 'BMXAA9541E', 'Purchase requisitions use the item of this {0} record.'),
  ('item', 'duplicateitemvenmfrmod', 'BMXAA9542E', 'The item already has this vendor, manufacturer and model.'),
  ('item', 'kitCantHaveDupItems', 'BMXAA9543E', 'Item {0} is already in the structure of the kit.'),
  ('item', 'noRotOrLotOrCEForKitStruct', 'BMXAA9544E', 'A kit cannot hold rotating, lotted or condition enabled items.'),
  ('item', 'saveBeforeKitTrue', 'BMXAA9545E', 'Save the item structure before the item is made a kit.'),
  ('item', 'SpecifyIAS', 'BMXAA9546E', 'Kit {0} has no items in its structure.'),
  ('locations', 'InvalidLocation', 'BMXAA9547E', 'The location is not valid.'),
  ('Locations', 'LocationNotFound', 'BMXAA9548E', 'The storeroom is not a location of the site.'),
  ('mr', 'favoriteAddedAlready', 'BMXAA9549E', 'Item {0} is already a favorite.'),
  ('mr', 'NoItemDescriptionForFavorites', 'BMXAA9550E', 'Enter an item or a description to add the line to the favorites.'),
  ('mr', 'selectQuantity', 'BMXAA9551W', 'Enter a quantity for at least one favorite.'),
  ('po', 'contractisnotauthorized', 'BMXAA9552E', 'Contract {0} is not authorized for this site.'),
  ('po', 'contractnotapproved', 'BMXAA9553E', 'The contract is not an approved contract.'),
  ('po', 'createrelfalse', 'BMXAA9554E', 'The contract makes its own releases: a purchase order cannot reference it.'),
  ('po', 'InvalidPOLineNum', 'BMXAA9555E', 'Line {0} is not a line of purchase order {1}.'),
  ('po', 'nonNegativeQty', 'BMXAA9556E', 'The quantity must be greater than zero.'),
  ('po', 'poisrequired', 'BMXAA9557E', 'The contract takes no purchase orders (PO Required is not set).'),
  ('workorder', 'NotValidApprovedWo', 'BMXAA9558E', '{0}Work order {1} is not approved.'),
  ('workorder', 'NotValidWo', 'BMXAA9559E', '{0}{1} is not a work order.');
