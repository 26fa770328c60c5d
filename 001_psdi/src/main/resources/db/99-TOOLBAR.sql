-- After every app's file: the apps' toolbars, the MAXMENU rows of menu type APPTOOL that
-- AppInstance.getAppToolbarOptions reads and the main page renders above its tabs: New and Save
-- (INSERT, SAVE: on every tab, as a list's changes are saved too), Delete and the record actions an
-- app's bean offers of its own (on the record's tab, MAIN); apps that only show records made
-- elsewhere save them. Each option is a signature option of the app, granted to MAXADMIN.
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, tabdisplay, visible, maxmenuid)
  select 'APPTOOL', t.app, t.pos, 0, 'OPTION', t.opt, t.text, case when t.opt in ('INSERT', 'SAVE') then 'ALL' else 'MAIN' end, 1, maxmenuseq.nextval
  from (values
    ('ASSET', 10, 'INSERT', 'New'), ('ASSET', 20, 'SAVE', 'Save'), ('ASSET', 30, 'DELETE', 'Delete'),
    ('ASSETMTR', 20, 'SAVE', 'Save'),
    ('ASSIGNMT', 20, 'SAVE', 'Save'),
    ('AUTOSCRIPT', 10, 'INSERT', 'New'), ('AUTOSCRIPT', 20, 'SAVE', 'Save'), ('AUTOSCRIPT', 30, 'DELETE', 'Delete'),
    ('BBOARD', 10, 'INSERT', 'New'), ('BBOARD', 20, 'SAVE', 'Save'), ('BBOARD', 30, 'DELETE', 'Delete'),
    ('BUDGETRL', 10, 'INSERT', 'New'), ('BUDGETRL', 20, 'SAVE', 'Save'), ('BUDGETRL', 30, 'DELETE', 'Delete'),
    ('DESIGNER', 20, 'SAVE', 'Save'),
    ('GRESOURCE', 20, 'SAVE', 'Save'),
    ('GWASSIGN', 20, 'SAVE', 'Save'),
    ('INVENTOR', 10, 'INSERT', 'New'), ('INVENTOR', 20, 'SAVE', 'Save'), ('INVENTOR', 30, 'DELETE', 'Delete'),
    ('INVUSAGE', 10, 'INSERT', 'New'), ('INVUSAGE', 20, 'SAVE', 'Save'), ('INVUSAGE', 30, 'DELETE', 'Delete'),
    ('JOBPLAN', 10, 'INSERT', 'New'), ('JOBPLAN', 20, 'SAVE', 'Save'), ('JOBPLAN', 30, 'DELETE', 'Delete'),
    ('KPI', 10, 'INSERT', 'New'), ('KPI', 20, 'SAVE', 'Save'), ('KPI', 30, 'DELETE', 'Delete'),
    ('KPITEMP', 10, 'INSERT', 'New'), ('KPITEMP', 20, 'SAVE', 'Save'), ('KPITEMP', 30, 'DELETE', 'Delete'),
    ('LOCATION', 10, 'INSERT', 'New'), ('LOCATION', 20, 'SAVE', 'Save'), ('LOCATION', 30, 'DELETE', 'Delete'),
    ('LOCATION', 40, 'ROUTEWF', 'Route Workflow'),
    ('MAPMANAGER', 10, 'INSERT', 'New'), ('MAPMANAGER', 20, 'SAVE', 'Save'), ('MAPMANAGER', 30, 'DELETE', 'Delete'),
    ('MAPPRELD', 10, 'INSERT', 'New'), ('MAPPRELD', 20, 'SAVE', 'Save'), ('MAPPRELD', 30, 'DELETE', 'Delete'),
    ('OSLCINTER', 10, 'INSERT', 'New'), ('OSLCINTER', 20, 'SAVE', 'Save'), ('OSLCINTER', 30, 'DELETE', 'Delete'),
    ('PERSAVAIL', 20, 'SAVE', 'Save'),
    ('PERSON', 10, 'INSERT', 'New'), ('PERSON', 20, 'SAVE', 'Save'), ('PERSON', 30, 'DELETE', 'Delete'),
    ('POAPP', 10, 'INSERT', 'New'), ('POAPP', 20, 'SAVE', 'Save'), ('POAPP', 30, 'DELETE', 'Delete'),
    ('SCHEDULER', 20, 'SAVE', 'Save'),
    ('SKDLARGE', 20, 'SAVE', 'Save'),
    ('SKDPROJECT', 10, 'INSERT', 'New'), ('SKDPROJECT', 20, 'SAVE', 'Save'), ('SKDPROJECT', 30, 'DELETE', 'Delete'),
    ('SKDPROJECT', 40, 'CLEAR', 'Clear Changes'),
    ('SKDWORK', 20, 'SAVE', 'Save'),
    ('SRRELATE', 10, 'INSERT', 'New'), ('SRRELATE', 20, 'SAVE', 'Save'), ('SRRELATE', 30, 'DELETE', 'Delete'),
    ('STARTCNTR', 20, 'SAVE', 'Save'),
    ('TECHPHONE', 20, 'SAVE', 'Save'),
    ('WFDESIGN', 10, 'INSERT', 'New'), ('WFDESIGN', 20, 'SAVE', 'Save'), ('WFDESIGN', 30, 'DELETE', 'Delete'),
    ('WOPLAN', 20, 'SAVE', 'Save'),
    ('WOTRACK', 10, 'INSERT', 'New'), ('WOTRACK', 20, 'SAVE', 'Save'), ('WOTRACK', 30, 'DELETE', 'Delete'),
    ('WOTRACK', 40, 'DUPLICATE', 'Duplicate Work Order')
  ) t(app, pos, opt, text);
insert into sigoption (app, optionname, description, sigoptionid)
  select m.moduleapp, m.keyvalue, m.headerdescription, sigoptionseq.nextval from maxmenu m
  where m.menutype = 'APPTOOL' and not exists (select 1 from sigoption s where s.app = m.moduleapp and s.optionname = m.keyvalue);
insert into applicationauth (groupname, app, optionname)
  select 'MAXADMIN', m.moduleapp, m.keyvalue from maxmenu m where m.menutype = 'APPTOOL'
  and not exists (select 1 from applicationauth a where a.groupname = 'MAXADMIN' and a.app = m.moduleapp and a.optionname = m.keyvalue);

-- the scheduler's questions that SKDProjectAppBean.checkWOSelected tests for Yes (an app's file that
-- ships them first keeps its text): asked with Yes and No
insert into maxmessages (msggroup, msgkey, value)
  select 'scheduler', t.k, t.v from (values
    ('assignupdate', 'Commit the assignments of the selected work orders? Their tasks are left out.'),
    ('taskupdate', 'Commit the selected work orders? Their tasks are left out.')) t(k, v)
  where not exists (select 1 from maxmessages m where m.msggroup = 'scheduler' and m.msgkey = t.k);
update maxmessages set options = 24 where msggroup = 'scheduler' and msgkey in ('assignupdate', 'taskupdate');

-- a location typed that is none (an app's file that ships it first keeps its text)
insert into maxmessages (msggroup, msgkey, value)
  select 'locations', 'InvalidLocation', 'The location {1} is not valid.' from dual
  where not exists (select 1 from maxmessages m where m.msggroup = 'locations' and m.msgkey = 'InvalidLocation');
