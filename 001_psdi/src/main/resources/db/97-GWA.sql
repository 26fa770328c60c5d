-- The work assignment apps (GWASSIGN, 82-workassign.sql and 96-projectactions.sql; GRESOURCE, 84-gresource.sql)
-- the labor and crews GWASSIGN lists to give the selected assignments to are those of its schedule, the ones
-- the project's assignments name (as its week view shows them; ASSIGNLAB and CRWASSIGNA read the chosen one there)
update maxrelationship set whereclause = 'orgid = :orgid and status = ''ACTIVE'' and laborcode in (select laborcode from assignment where orgid = :orgid and wonum in (select wonum from workorder where workorderid in (select objectid from skdactivity where skdprojectid = :skdprojectid and objectname = ''WORKORDER'')))'
  where name = 'PROJECTLABOR' and parent = 'SKDPROJECT';
update maxrelationship set whereclause = 'orgid = :orgid and amcrew in (select amcrew from assignment where orgid = :orgid and wonum in (select wonum from workorder where workorderid in (select objectid from skdactivity where skdprojectid = :skdprojectid and objectname = ''WORKORDER'')))'
  where name = 'PROJECTCREW' and parent = 'SKDPROJECT';
-- the project's Refresh on Opening, which GWAProjectAppBean.solutionsTabChanged reads; a change made here is
-- saved by the next change of tab
update maxpresentation set presentation = replace(presentation, '<textbox id="main_project_name" dataattribute="name"/>',
  '<textbox id="main_project_name" dataattribute="name"/>
          <textbox id="main_project_autorefreshgview" dataattribute="autorefreshgview"/>') where app = 'GWASSIGN';

-- GRESOURCE: the availability of the people of the labor selected (dialog persavail, ASNPersavilBean: the
-- people (their table results1_showlist, a bean of its own over the dialog's people, is the one OK reads), their
-- window of days shown (PERSON DISPLAYFROM/DISPLAYTO: from the project's start, MODAVAILROWS days), their changed
-- availability; a row added is kept for the people selected and saved by OK; the dialog is
-- over PERSON, so it starts on its first person, not on the row of the project chosen in the list)
insert into maxattribute (objectname, attributename, maxtype, length, persistent, classname, title) values
  ('PERSON', 'DISPLAYFROM', 'DATE', 10, 0, 'psdi.app.person.FldPersonDisplayFrom', 'Shown From'),
  ('PERSON', 'DISPLAYTO', 'DATE', 10, 0, null, 'Shown To');
insert into maxvars (varname, varvalue, maxvarsid) values ('MODAVAILROWS', '14', maxvarsseq.nextval);
update maxpresentation set presentation = replace(presentation,
'<miniapp id="resourceview" beanclass="com.ibm.tivoli.maximo.miniapps.scheduler.gresource.GResourceView" label="Resources by day"/>
        </section>',
'<miniapp id="resourceview" beanclass="com.ibm.tivoli.maximo.miniapps.scheduler.gresource.GResourceView" label="Resources by day"/>
        </section>
        <table id="gres_labor" label="Labor" relationship="PROJECTLABOR" selectmode="multiple">
          <tablebody id="gres_labor_tablebody">
            <tablecol id="gres_labor_laborcode" dataattribute="laborcode"/>
            <tablecol id="gres_labor_personid" dataattribute="personid"/>
          </tablebody>
        </table>
        <pushbutton id="gres_persavail" label="Person Availability" mxevent="persavail" selection="gres_labor" targetid="gresource" parameters="projectid=:skdprojectid"/>') where app = 'GRESOURCE';
update maxpresentation set presentation = replace(presentation, '</presentation>',
'  <dialog id="persavail" label="Person Availability" mboname="PERSON" beanclass="com.ibm.tivoli.maximo.skd.beans.ASNPersavilBean">
    <table id="results1_showlist" label="People" selectmode="multiple">
      <tablebody id="results1_showlist_tablebody">
        <tablecol id="results1_showlist_personid" dataattribute="personid"/>
        <tablecol id="results1_showlist_displayname" dataattribute="displayname"/>
        <tablecol id="results1_showlist_displayfrom" dataattribute="displayfrom"/>
        <tablecol id="results1_showlist_displayto" dataattribute="displayto"/>
      </tablebody>
    </table>
    <table id="v21t2-personavail_modify" label="Changed availability" relationship="PERSONMODAVAIL">
      <tablebody id="v21t2-personavail_modify_tablebody">
        <tablecol id="v21t2-personavail_modify_workdate" dataattribute="workdate"/>
        <tablecol id="v21t2-personavail_modify_starttime" dataattribute="starttime"/>
        <tablecol id="v21t2-personavail_modify_endtime" dataattribute="endtime"/>
        <tablecol id="v21t2-personavail_modify_workhours" dataattribute="workhours"/>
        <tablecol id="v21t2-personavail_modify_reasoncode" dataattribute="reasoncode"/>
      </tablebody>
    </table>
    <pushbutton id="v21t2-personavail_modify_new" label="New Row" mxevent="addrow" targetid="v21t2-personavail_modify"/>
    <textbox id="persavail_workdate" dataattribute="workdate" datasrc="v21t2-personavail_modify"/>
    <textbox id="persavail_starttime" dataattribute="starttime" datasrc="v21t2-personavail_modify"/>
    <textbox id="persavail_endtime" dataattribute="endtime" datasrc="v21t2-personavail_modify"/>
    <textbox id="persavail_workhours" dataattribute="workhours" datasrc="v21t2-personavail_modify"/>
    <textbox id="persavail_reasoncode" dataattribute="reasoncode" datasrc="v21t2-personavail_modify"/>
    <buttongroup id="persavail_buttons">
      <pushbutton id="persavail_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="persavail_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>') where app = 'GRESOURCE';

-- the views drawn on the page by the plain stand-in for their grid (webclient/miniapps/gworkassign/gworkassign.js)
update maxpresentation set presentation = replace(replace(replace(presentation,
  '<miniapp id="scheduleview" ', '<miniapp id="scheduleview" miniapp="gworkassign" '),
  '<miniapp id="hoursview" ', '<miniapp id="hoursview" miniapp="gworkassign" '),
  '<miniapp id="resourceview" ', '<miniapp id="resourceview" miniapp="gworkassign" ') where app in ('GWASSIGN', 'GRESOURCE');

-- GWASSIGN's Refresh (GWAProjectAppBean.REFRESH, on its toolbar; signature option as 99-TOOLBAR.sql gives): the project's
-- activities made again from its queries (SKDProjectAppBean.SAVE: updateProjectData), which its lists of assignments, labor
-- and crews select, and its schedule read again; a project with Refresh on Opening does so as it is opened
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, tabdisplay, visible, maxmenuid) values
  ('APPTOOL', 'GWASSIGN', 30, 0, 'OPTION', 'REFRESH', 'Refresh', 'MAIN', 1, maxmenuseq.nextval);
