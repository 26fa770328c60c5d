-- Report runs: a report run into a document by BIRTREPORT (the report engine's stand-in),
-- from a report dialog's Run (AppBean.requestreportrun) and from the REST action genreport
-- (GenReportActionHandler) on an object structure whose authorizing app holds the report.
alter table report add recordlimit integer;
create table reportlookup (reportlookupid bigint, reportname varchar2(30), appname varchar2(10),
  parametername varchar2(30), lookupname varchar2(30));
create sequence reportlookupseq;
insert into maxobject (objectname, entityname, classname, description) values ('REPORTLOOKUP', 'REPORTLOOKUP', null, 'Lookups of report parameters');
insert into maxrelationship (name, parent, child, whereclause) values ('REPORTADHOC', 'REPORT', 'REPORTADHOC', 'reportname = :reportname and appname = :appname');
-- the KPIs as a REST resource, authorized by the KPI app (its reports)
insert into maxintobject (intobjectname, description, usewith, authapp, maxintobjectid) values ('MXAPIKPI', 'KPIs', 'OSLC', 'KPI', maxintobjectseq.nextval);
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, objectorder, maxintobjdetailid) values ('MXAPIKPI', 'KPIMAIN', 'KPIMAIN', 1, maxintobjdetailseq.nextval);
insert into maxmessages (msggroup, msgkey, value) values
  ('reports', 'noreportformat', 'Report {0} cannot be written as {1}: the report service writes pdf, csv and html.'),
  ('reports', 'reportwriteerror', 'Report {0} could not be written to {1}.'),
  ('oslc', 'invalidreport', 'There is no report {0} of the application {1}.'),
  ('oslc', 'missingreportname', 'The report name (reportname) is required.'),
  ('oslc', 'reportlimitexceed', 'The report may run on at most {0} records; the request selects {1}.'),
  ('oslc', 'reportfilereaderror', 'The report''s document could not be read.');
