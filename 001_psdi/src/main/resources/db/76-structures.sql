-- Rows that join the purchasing, inventory, work and asset objects to the REST API and the apps (after the tables of 60-integration.sql and 70-ui.sql).

-- routes with their stops through the REST API (MXAPIROUTE): a stop is made by its route
insert into maxintobject (intobjectname, description, usewith, maxintobjectid) values ('MXAPIROUTE', 'Routes', 'OSLC', maxintobjectseq.nextval);
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, parentobjname, relation, objectorder, maxintobjdetailid) values
  ('MXAPIROUTE', 'ROUTES', 'ROUTES', null, null, 1, maxintobjdetailseq.nextval),
  ('MXAPIROUTE', 'ROUTE_STOP', 'ROUTES/ROUTE_STOP', 'ROUTES', 'ROUTE_STOP', 2, maxintobjdetailseq.nextval);

-- meter groups with their meters through the REST API (MXAPIMETERGROUP): a meter is added by its group
insert into maxintobject (intobjectname, description, usewith, maxintobjectid) values ('MXAPIMETERGROUP', 'Meter groups', 'OSLC', maxintobjectseq.nextval);
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, parentobjname, relation, objectorder, maxintobjdetailid) values
  ('MXAPIMETERGROUP', 'METERGROUP', 'METERGROUP', null, null, 1, maxintobjdetailseq.nextval),
  ('MXAPIMETERGROUP', 'METERINGROUP', 'METERGROUP/METERINGROUP', 'METERGROUP', 'METERINGROUP', 2, maxintobjdetailseq.nextval);

-- labor through the REST API (MXLABOR), processed by MaxLaborProcess: a STATUS sent is not set as
-- it stands (RESTRICTED) but changes the labor's status (StatefulMicSetIn, Labor.changeStatus),
-- kept in LABORSTATUS
insert into maxintobject (intobjectname, description, usewith, processclass, maxintobjectid) values
  ('MXLABOR', 'Labor', 'OSLC', 'psdi.iface.app.labor.MaxLaborProcess', maxintobjectseq.nextval);
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, parentobjname, relation, objectorder, maxintobjdetailid) values
  ('MXLABOR', 'LABOR', 'LABOR', null, null, 1, maxintobjdetailseq.nextval);
insert into maxintobjcols (intobjectname, objectname, name, type, maxintobjcolsid) values
  ('MXLABOR', 'LABOR', 'STATUS', 'RESTRICTED', maxintobjcolsseq.nextval);

-- material requests with their lines through the REST API (MXAPIMR): a line is made by its
-- request (MRLineSet adds lines only to a request waiting for approval or a draft)
insert into maxintobject (intobjectname, description, usewith, maxintobjectid) values ('MXAPIMR', 'Material requests', 'OSLC', maxintobjectseq.nextval);
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, parentobjname, relation, objectorder, maxintobjdetailid) values
  ('MXAPIMR', 'MR', 'MR', null, null, 1, maxintobjdetailseq.nextval),
  ('MXAPIMR', 'MRLINE', 'MR/MRLINE', 'MR', 'MRLINE', 2, maxintobjdetailseq.nextval);

-- purchase orders with their lines and the lines' specifications through the REST API (MXAPIPO): a
-- specification is made by its line (PDSpec takes the line and its PO)
insert into maxintobject (intobjectname, description, usewith, maxintobjectid) values ('MXAPIPO', 'Purchase orders', 'OSLC', maxintobjectseq.nextval);
insert into maxintobjdetail (intobjectname, objectname, hierarchypath, parentobjname, relation, objectorder, maxintobjdetailid) values
  ('MXAPIPO', 'PO', 'PO', null, null, 1, maxintobjdetailseq.nextval),
  ('MXAPIPO', 'POLINE', 'PO/POLINE', 'PO', 'POLINE', 2, maxintobjdetailseq.nextval),
  ('MXAPIPO', 'PDSPEC', 'PO/POLINE/PDSPEC', 'POLINE', 'PDSPEC', 3, maxintobjdetailseq.nextval);
-- a job plan task's organization and site (JOBTASK.ORGID, FldJobTaskOrgId) on Job Plans
update maxpresentation set presentation = replace(presentation,
'<textbox id="main_jptask_row_taskduration" dataattribute="taskduration" datasrc="main_jptask"/>',
'<textbox id="main_jptask_row_taskduration" dataattribute="taskduration" datasrc="main_jptask"/>
        <textbox id="main_jptask_row_orgid" dataattribute="orgid" datasrc="main_jptask"/>
        <textbox id="main_jptask_row_siteid" dataattribute="siteid" datasrc="main_jptask"/>') where app = 'JOBPLAN';
