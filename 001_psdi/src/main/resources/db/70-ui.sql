-- The web UI. The apps' presentations (MAXPRESENTATION) and their labels (MAXLABELS),
-- the menus (MAXMENU), saved queries and signature options, the UI's settings and messages, and
-- the Application Designer app (presentations imported and exported by PresentationLoader).

create table maxpresentation (app varchar2(30), presentation clob, maxpresentationid bigint);
create sequence maxpresentationseq;
create table if not exists maxlabels (app varchar2(10), property varchar2(50), id varchar2(100), value varchar2(512),
  maxlabelsid bigint);
create sequence if not exists maxlabelsseq;
create table maxmenu (menutype varchar2(12), moduleapp varchar2(30), position integer, subposition integer,
  elementtype varchar2(10), keyvalue varchar2(30), headerdescription varchar2(100), url varchar2(256),
  visible smallint default 1, image varchar2(30), accesskey varchar2(1), tabdisplay varchar2(256), maxmenuid bigint);
create sequence maxmenuseq;
create table if not exists sigoption (app varchar2(10), optionname varchar2(25), description varchar2(100),
  esigenabled smallint default 0, sigoptionid bigint);
create sequence if not exists sigoptionseq;
create table if not exists query (app varchar2(10), clausename varchar2(40), owner varchar2(30), description varchar2(100),
  clause varchar2(4000), ispublic smallint default 0, isuserlist smallint default 0, queryid bigint);
create sequence if not exists queryseq;
alter table query add column if not exists isuserlist smallint default 0;
alter table maxapps add column if not exists originalapp varchar2(10);
alter table maxapps add column if not exists lockenabled smallint default 0;

insert into maxobject (objectname, entityname, classname, description) values ('MAXPRESENTATION', 'MAXPRESENTATION', null, 'App presentations');
insert into maxobject (objectname, entityname, classname, description) values ('MAXLABELS', 'MAXLABELS', 'psdi.app.appsetup.MaxLabelsSet', 'Labels of the presentations');
insert into maxobject (objectname, entityname, classname, description) values ('MAXMENU', 'MAXMENU', null, 'Menus');
insert into maxattribute (objectname, attributename, maxtype, length) values ('MAXPRESENTATION', 'APP', 'UPPER', 30);
insert into maxattribute (objectname, attributename, maxtype, length) values ('MAXLABELS', 'APP', 'UPPER', 10);
insert into maxobject (objectname, entityname, classname, description)
  select 'SIGOPTION', 'SIGOPTION', null, 'Signature options' from dual where not exists (select 1 from maxobject where objectname = 'SIGOPTION');
insert into maxobject (objectname, entityname, classname, description)
  select 'QUERY', 'QUERY', null, 'Saved queries' from dual where not exists (select 1 from maxobject where objectname = 'QUERY');
insert into maxobject (objectname, classname, description, persistent) values ('DATASTORE', 'psdi.app.designer.virtual.DatastoreSet', 'Data stores of a presentation', 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('DATASTORE', 'ID', 'ALN', 100, 0);

-- the login and logout pages of the UI front (under /ui)
insert into maxpropvalue (propname, propvalue) values ('webclient.loginpage', 'login');
insert into maxpropvalue (propname, propvalue) values ('webclient.logoutpage', 'login');
insert into maxpropvalue (propname, propvalue) values ('webclient.loginerrorpage', 'login');

insert into maxmessages (msggroup, msgkey, value) values ('settings', 'HOTKEY_ALT', 'ALT');
insert into maxmessages (msggroup, msgkey, value) values ('settings', 'HOTKEY_CTRL', 'CTRL');
insert into maxmessages (msggroup, msgkey, value) values ('ui', 'msgboxtitle', 'Message');
insert into maxmessages (msggroup, msgkey, value) values ('messagebox', 'MSG_BTNOK', 'OK');
insert into maxmessages (msggroup, msgkey, value) values ('messagebox', 'MSG_BTNCANCEL', 'Cancel');
insert into maxmessages (msggroup, msgkey, value) values ('messagebox', 'MSG_BTNYES', 'Yes');
insert into maxmessages (msggroup, msgkey, value) values ('messagebox', 'MSG_BTNNO', 'No');
insert into maxmessages (msggroup, msgkey, value) values ('messagebox', 'MSG_BTNCLOSE', 'Close');
insert into maxmessages (msggroup, msgkey, value) values ('jspmessages', 'blanklogin', 'Enter a user name and a password.');
insert into maxmessages (msggroup, msgkey, value) values ('jspmessages', 'redirectlogin', 'Sign in from the login page.');
insert into maxmessages (msggroup, msgkey, value) values ('doclink', 'fileNotExist', 'The file of the attachment does not exist.');
insert into maxmessages (msggroup, msgkey, value) values ('doclink', 'notAuthorized', 'You are not authorized to open this attachment.');
insert into maxmessages (msggroup, msgkey, value) values ('doclink', 'zeroLength', 'The attachment is empty.');
insert into maxmessages (msggroup, msgkey, value) values ('doclink', 'fileNotFoundExc', 'The attachment could not be read.');
insert into maxmessages (msggroup, msgkey, value) values ('jspmessages', 'session_timeout', 'Your session has ended.');
insert into maxmessages (msggroup, msgkey, value) values ('jspmessages', 'ALL_RECORDS', 'All Records');
insert into maxmessages (msggroup, msgkey, value) values ('jspmessages', 'ALL_BOOKMARKS', 'All Bookmarks');
insert into maxmessages (msggroup, msgkey, value) values ('jspmessages', 'extendstomenu', 'More {0}');
insert into maxmessages (msggroup, msgkey, value) values ('designer', 'noapp', 'There is no application {0}.');
insert into maxmessages (msggroup, msgkey, value) values ('designer', 'nopresentation', 'There is no presentation {0}.');
insert into maxmessages (msggroup, msgkey, value) values ('system', 'saveorcontinue', 'Do you want to save your changes before continuing?');
insert into maxmessages (msggroup, msgkey, value) values ('jspmessages', 'savecontinue', 'Do you want to save your changes before continuing?');

-- attachments: documents (DOCINFO), the links of records to them (DOCLINKS) and document types
create table docinfo (docinfoid bigint, document varchar2(20), description varchar2(254), doctype varchar2(16),
  urltype varchar2(8), urlname varchar2(256), printthrulinkdflt smallint default 1, createby varchar2(30),
  createdate timestamp);
create sequence docinfoseq;
create table doclinks (doclinksid bigint, document varchar2(20), ownertable varchar2(30), ownerid bigint,
  doctype varchar2(16), docinfoid bigint, getlatestversion smallint default 1, printthrulink smallint default 1,
  copylinktowo smallint default 0, createby varchar2(30), createdate timestamp);
create sequence doclinksseq;
create table doctypes (doctype varchar2(16), description varchar2(100), defaultfilepath varchar2(256), doctypesid bigint);
create sequence doctypesseq;
insert into maxobject (objectname, entityname, classname, description) values ('DOCINFO', 'DOCINFO', 'psdi.app.doclink.DocinfoSet', 'Documents');
insert into maxobject (objectname, entityname, classname, description) values ('DOCLINKS', 'DOCLINKS', 'psdi.app.doclink.DoclinksSet', 'Attachments');
insert into maxobject (objectname, entityname, classname, description) values ('DOCTYPES', 'DOCTYPES', null, 'Document types');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, domainid) values ('DOCLINKS', 'URLTYPE', 'UPPER', 8, 0, 'URLTYPE');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('DOCLINKS', 'URLNAME', 'ALN', 256, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('DOCLINKS', 'NEWURLNAME', 'ALN', 256, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('DOCLINKS', 'WEBURL', 'ALN', 256, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('DOCLINKS', 'DESCRIPTION', 'ALN', 254, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('DOCLINKS', 'PRINTTHRULINKDFLT', 'YORN', 1, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('DOCLINKS', 'UPLOAD', 'YORN', 1, 0);
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('DOCLINKS', 'APP', 'UPPER', 10, 0);
insert into maxrelationship (name, parent, child, whereclause) values ('DOCINFO', 'DOCLINKS', 'DOCINFO', 'docinfoid = :docinfoid');
insert into maxdomain (domainid, domaintype, maxtype, length, description) values ('URLTYPE', 'SYNONYM', 'UPPER', 8, 'Attachment locations');
insert into synonymdomain (domainid, maxvalue, value, description, defaults, synonymdomainid) values ('URLTYPE', 'FILE', 'FILE', 'File', 1, synonymdomainseq.nextval);
insert into synonymdomain (domainid, maxvalue, value, description, defaults, synonymdomainid) values ('URLTYPE', 'WWW', 'WWW', 'Web address', 1, synonymdomainseq.nextval);
insert into synonymdomain (domainid, maxvalue, value, description, defaults, synonymdomainid) values ('URLTYPE', 'DMS', 'DMS', 'Document management system', 1, synonymdomainseq.nextval);
insert into maxservice (servicename, classname) values ('DOCLINK', 'psdi.app.doclink.DoclinkService');

-- the security service the UI front asks about passwords
alter table maxuser add column if not exists pwexpiration timestamp;
insert into maxservice (servicename, classname)
  select 'SIGNATURE', 'psdi.app.signature.SignatureService' from dual where not exists (select 1 from maxservice where servicename = 'SIGNATURE');

-- the Application Designer app: the presentations, imported from and exported to XML files
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('DESIGNER', 'Application Designer', 'MAXPRESENTATION', 'RUN', 1001);
insert into sigoption (app, optionname, description, sigoptionid) values ('DESIGNER', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('DESIGNER', 'SAVE', 'Save', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('DESIGNER', 'IMPORTAPP', 'Import Application Definition', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('DESIGNER', 'EXPORTAPP', 'Export Application Definition', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'DESIGNER';
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('APPMENU', 'DESIGNER', 10, 0, 'OPTION', 'IMPORTAPP', 'Import Application Definition', 1, maxmenuseq.nextval);
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('APPMENU', 'DESIGNER', 20, 0, 'OPTION', 'EXPORTAPP', 'Export Application Definition', 1, maxmenuseq.nextval);
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('MODULE', 'CONFIGUR', 10, 0, 'MODULE', 'CONFIGUR', 'System Configuration', 1, maxmenuseq.nextval);
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('MODULE', 'CONFIGUR', 10, 10, 'APP', 'DESIGNER', 'Application Designer', 1, maxmenuseq.nextval);
-- the menus library (Menus, the Image component's "iconmenu"): VALUELIST, a field's lookup
insert into maxpresentation (app, maxpresentationid, presentation) values ('MENUS', maxpresentationseq.nextval,
'<menus id="menus">
  <menu id="VALUELIST">
    <menuitem id="VALUELIST_select" event="selectvalue" image="img_lookup.gif" label="Select Value"/>
  </menu>
</menus>');
-- the profile menu (WebClientSession.getSystemOptionMap): the user's start center and signing out
insert into maxmenu (menutype, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('PROFILE', 10, 0, 'APP', 'STARTCNTR', 'Start Center', 1, maxmenuseq.nextval);
insert into maxmenu (menutype, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('PROFILE', 20, 0, 'OPTION', 'logout', 'Sign Out', 1, maxmenuseq.nextval);
insert into maxmessages (msggroup, msgkey, value) values ('designer', 'imported', 'The application {0} was imported.');
insert into maxmessages (msggroup, msgkey, value) values ('designer', 'nofile', 'Choose the file to import.');
insert into maxmessages (msggroup, msgkey, value) values ('designer', 'badxml', 'The file is not an application definition: {0}');
insert into maxpresentation (app, maxpresentationid, presentation) values ('DESIGNER', maxpresentationseq.nextval,
'<presentation id="designer" mboname="MAXPRESENTATION" beanclass="psdi.webclient.beans.designer.DesignerAppBean" label="Application Designer">
  <page id="mainrec">
    <pushbutton id="designer_actions" label="Select Action" mxevent="showmenu" menutype="action"/>
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Applications" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_app" dataattribute="app"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Application">
        <section id="main_app">
          <textbox id="main_app_app" dataattribute="app" inputmode="readonly"/>
          <pushbutton id="main_app_export" label="Export Application Definition" mxevent="EXPORTAPP"/>
        </section>
      </tab>
    </tabgroup>
  </page>
  <dialog id="importapp" label="Import Application Definition">
    <uploadfile id="importapp_file" label="File" mxevent="importapp"/>
    <buttongroup id="importapp_buttons">
      <pushbutton id="importapp_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');

-- the automation scripts app: a script's source edited in the script editor mini-app (AceEditorBean)
create table if not exists autoscript (autoscript varchar2(256), description varchar2(254), scriptlanguage varchar2(20),
  source clob, autoscriptid bigint);
create sequence if not exists autoscriptseq;
insert into maxobject (objectname, entityname, classname, description)
  select 'AUTOSCRIPT', 'AUTOSCRIPT', null, 'Automation scripts' from dual where not exists (select 1 from maxobject where objectname = 'AUTOSCRIPT');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('AUTOSCRIPT', 'Automation Scripts', 'AUTOSCRIPT', 'RUN', 1002);
insert into sigoption (app, optionname, description, sigoptionid) values ('AUTOSCRIPT', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('AUTOSCRIPT', 'SAVE', 'Save', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'AUTOSCRIPT';
insert into maxpresentation (app, maxpresentationid, presentation) values ('AUTOSCRIPT', maxpresentationseq.nextval,
'<presentation id="autoscript" mboname="AUTOSCRIPT" label="Automation Scripts">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Scripts">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_autoscript" dataattribute="autoscript"/>
            <tablecol id="results_showlist_scriptlanguage" dataattribute="scriptlanguage"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Script">
        <section id="main_script">
          <textbox id="main_script_autoscript" dataattribute="autoscript"/>
          <textbox id="main_script_scriptlanguage" dataattribute="scriptlanguage"/>
          <miniapp id="scripteditor" beanclass="com.ibm.tivoli.maximo.miniapps.aceeditor.AceEditorBean" dataattribute="source" label="Source"/>
        </section>
      </tab>
    </tabgroup>
  </page>
</presentation>');

-- the bulletin board app: posted messages, and a message's status changes (PmChangeStatusBean)
create table bulletinboard (bulletinboardid bigint, subject varchar2(100), message varchar2(4000), status varchar2(20));
create sequence bulletinboardseq;
create table bbstatushistory (bbstatushistoryid bigint, bulletinboardid bigint, status varchar2(20), changedby varchar2(30),
  changedate timestamp);
create sequence bbstatushistoryseq;
insert into maxobject (objectname, entityname, classname, description) values ('BULLETINBOARD', 'BULLETINBOARD', null, 'Bulletin board messages');
insert into maxobject (objectname, entityname, classname, description) values ('BBSTATUSHISTORY', 'BBSTATUSHISTORY', null, 'Message status history');
insert into maxdomain (domainid, domaintype, maxtype, length, description, maxdomainid) values ('BBSTATUS', 'ALN', 'UPPER', 20, 'Message statuses', 1001);
insert into alndomain (domainid, value, description, alndomainid) values ('BBSTATUS', 'ACTIVE', 'Shown', 1001);
insert into alndomain (domainid, value, description, alndomainid) values ('BBSTATUS', 'INACTIVE', 'Not shown', 1002);
-- a new message is shown (ACTIVE) until its status is changed
insert into maxattribute (objectname, attributename, maxtype, length, domainid, defaultvalue) values ('BULLETINBOARD', 'STATUS', 'UPPER', 20, 'BBSTATUS', 'ACTIVE');
insert into maxrelationship (name, parent, child, whereclause) values ('DOCLINKS', 'BULLETINBOARD', 'DOCLINKS', 'ownertable = ''BULLETINBOARD'' and ownerid = :bulletinboardid');
insert into maxrelationship (name, parent, child, whereclause) values ('BBSTATUSHISTORY', 'BULLETINBOARD', 'BBSTATUSHISTORY', 'bulletinboardid = :bulletinboardid');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('BBOARD', 'Bulletin Board', 'BULLETINBOARD', 'RUN', 1003);
insert into sigoption (app, optionname, description, sigoptionid) values ('BBOARD', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('BBOARD', 'SAVE', 'Save', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('BBOARD', 'STATUS', 'Change Status', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'BBOARD';
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('APPMENU', 'BBOARD', 10, 0, 'OPTION', 'STATUS', 'Change Status', 1, maxmenuseq.nextval);
insert into maxpresentation (app, maxpresentationid, presentation) values ('BBOARD', maxpresentationseq.nextval,
'<presentation id="bboard" mboname="BULLETINBOARD" beanclass="psdi.webclient.beans.bboard.BBoardAppBean" label="Bulletin Board">
  <page id="mainrec">
    <pushbutton id="bboard_actions" label="Select Action" mxevent="showmenu" menutype="action"/>
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Messages">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_subject" dataattribute="subject"/>
            <tablecol id="results_showlist_status" dataattribute="status"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Message">
        <section id="main_msg">
          <textbox id="main_msg_subject" dataattribute="subject"/>
          <textbox id="main_msg_message" dataattribute="message"/>
          <textbox id="main_msg_status" dataattribute="status" inputmode="readonly"/>
        </section>
        <table id="main_docs" label="Attachments" relationship="DOCLINKS" beanclass="psdi.webclient.beans.doclinks.DocLinksBean">
          <tablebody id="main_docs_tablebody">
            <tablecol id="main_docs_description" dataattribute="description"/>
            <tablecol id="main_docs_urlname" dataattribute="urlname" type="attachment"/>
          </tablebody>
        </table>
      </tab>
    </tabgroup>
  </page>
  <dialog id="status" label="Change Status" beanclass="psdi.webclient.beans.bboard.PmChangeStatusBean">
    <textbox id="status_status" dataattribute="status" label="New Status"/>
    <radiobuttongroup id="status_choice" dataattribute="status" label="Status"/>
    <buttongroup id="status_buttons">
      <pushbutton id="status_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="status_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');

-- the inventory app: storeroom items (INVENTORY) and their consignment dialog (InvConsignmentBean)
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('INVENTOR', 'Inventory', 'INVENTORY', 'RUN', 1004);
insert into sigoption (app, optionname, description, sigoptionid) values ('INVENTOR', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('INVENTOR', 'SAVE', 'Save', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('INVENTOR', 'CONSIGNMENT', 'Consignment', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('INVENTOR', 'TRANSFER', 'Transfer Current Item', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'INVENTOR';
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('APPMENU', 'INVENTOR', 10, 0, 'OPTION', 'CONSIGNMENT', 'Consignment', 1, maxmenuseq.nextval),
  ('APPMENU', 'INVENTOR', 20, 0, 'OPTION', 'TRANSFER', 'Transfer Current Item', 1, maxmenuseq.nextval);
insert into maxpresentation (app, maxpresentationid, presentation) values ('INVENTOR', maxpresentationseq.nextval,
'<presentation id="inventor" mboname="INVENTORY" label="Inventory">
  <page id="mainrec">
    <pushbutton id="inventor_actions" label="Select Action" mxevent="showmenu" menutype="action"/>
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Inventory" filterable="true">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_itemnum" dataattribute="itemnum"/>
            <tablecol id="results_showlist_location" dataattribute="location"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Inventory">
        <section id="main_inv">
          <textbox id="main_inv_itemnum" dataattribute="itemnum"/>
          <textbox id="main_inv_location" dataattribute="location"/>
        </section>
      </tab>
    </tabgroup>
  </page>
  <dialog id="consignment" label="Consignment" beanclass="psdi.webclient.beans.inventory.InvConsignmentBean">
    <textbox id="consignment_consignment" dataattribute="consignment"/>
    <textbox id="consignment_consvendor" dataattribute="consvendor"/>
    <buttongroup id="consignment_buttons">
      <pushbutton id="consignment_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="consignment_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="transfer" label="Transfer Current Item" relationship="TRANSFERCURITEM">
    <textbox id="transfer_tositeid" dataattribute="tositeid"/>
    <textbox id="transfer_tostoreloc" dataattribute="tostoreloc"/>
    <textbox id="transfer_tobin" dataattribute="tobin"/>
    <textbox id="transfer_conversion" dataattribute="conversion"/>
    <textbox id="transfer_quantity" dataattribute="quantity"/>
    <buttongroup id="transfer_buttons">
      <pushbutton id="transfer_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="transfer_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');

-- the map manager app: a map and its sites; a site's start location from the open map service (MapSitesTableDataBean)
insert into maxattribute (objectname, attributename, maxtype, length, scale) values ('MAPSITES', 'INITIALX', 'DECIMAL', 20, 10);
insert into maxattribute (objectname, attributename, maxtype, length, scale) values ('MAPSITES', 'INITIALY', 'DECIMAL', 20, 10);
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('MAPMANAGER', 'Map Manager', 'MAPMANAGER', 'RUN', 1201);
insert into sigoption (app, optionname, description, sigoptionid) values ('MAPMANAGER', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('MAPMANAGER', 'SAVE', 'Save', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'MAPMANAGER';
insert into maxpresentation (app, maxpresentationid, presentation) values ('MAPMANAGER', maxpresentationseq.nextval,
'<presentation id="mapmanager" mboname="MAPMANAGER" label="Map Manager">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Maps">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_mapname" dataattribute="mapname"/>
            <tablecol id="results_showlist_openmapurl" dataattribute="openmapurl"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Map">
        <section id="main_map">
          <textbox id="main_map_mapname" dataattribute="mapname"/>
          <textbox id="main_map_mapprovider" dataattribute="mapprovider" lookup="valuelist"/>
          <image id="main_map_mapprovider_menu" dataattribute="mapprovider" lookup="valuelist" iconmenu="VALUELIST"/>
          <textbox id="main_map_openmapprovider" dataattribute="openmapprovider" lookup="valuelist"/>
          <image id="main_map_openmapprovider_menu" dataattribute="openmapprovider" lookup="valuelist" iconmenu="VALUELIST"/>
          <textbox id="main_map_openmapurl" dataattribute="openmapurl"/>
          <checkbox id="main_map_active" dataattribute="active"/>
        </section>
        <table id="main_sites" label="Sites" relationship="MAPSITES" beanclass="com.ibm.tivoli.maximo.map.mapman.beans.MapSitesTableDataBean">
          <tablebody id="main_sites_tablebody">
            <tablecol id="main_sites_siteid" dataattribute="siteid"/>
            <tablecol id="main_sites_initialx" dataattribute="initialx"/>
            <tablecol id="main_sites_initialy" dataattribute="initialy"/>
            <pushbutton id="main_sites_locate" label="Select Location" mxevent="openmapSelectLocation"/>
          </tablebody>
        </table>
        <pushbutton id="main_sites_new" label="New Row" mxevent="addrow" targetid="main_sites"/>
        <textbox id="main_sites_row_siteid" dataattribute="siteid" datasrc="main_sites"/>
        <textbox id="main_sites_row_initialx" dataattribute="initialx" datasrc="main_sites"/>
        <textbox id="main_sites_row_initialy" dataattribute="initialy" datasrc="main_sites"/>
      </tab>
    </tabgroup>
  </page>
  <dialog id="valuelist" label="Select Value" beanclass="psdi.webclient.system.beans.LookupBean">
    <table id="valuelist_values" label="Values" datasrc="valuelist">
      <tablebody id="valuelist_values_tablebody">
        <tablecol id="valuelist_values_value" dataattribute="value"/>
        <tablecol id="valuelist_values_description" dataattribute="description"/>
      </tablebody>
    </table>
  </dialog>
</presentation>');

-- the scheduler app: projects, and the work logs of an assignment (SKDAssignWorkLogBean); a log
-- added there is of the assignment, and the assignment is marked as having logs (WORKLOG)
alter table assignment add column if not exists worklog smallint default 0;
alter table worklog add column if not exists assignmentid bigint;
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue) values ('ASSIGNMENT', 'WORKLOG', 'YORN', 1, '0');
insert into maxattribute (objectname, attributename, maxtype, length) values ('WORKLOG', 'ASSIGNMENTID', 'BIGINT', 19);
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('SCHEDULER', 'Scheduler', 'SKDPROJECT', 'RUN', 1202);
insert into sigoption (app, optionname, description, sigoptionid) values ('SCHEDULER', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('SCHEDULER', 'SAVE', 'Save', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'SCHEDULER';
insert into maxpresentation (app, maxpresentationid, presentation) values ('SCHEDULER', maxpresentationseq.nextval,
'<presentation id="scheduler" mboname="SKDPROJECT" label="Scheduler">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Projects">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_name" dataattribute="name"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Project">
        <section id="main_project">
          <textbox id="main_project_name" dataattribute="name"/>
          <textbox id="main_project_description" dataattribute="description"/>
        </section>
      </tab>
    </tabgroup>
  </page>
  <dialog id="assignworklog" label="Assignment Work Log" mboname="WORKLOG" beanclass="com.ibm.tivoli.maximo.skd.beans.SKDAssignWorkLogBean">
    <table id="assignworklog_logs" label="Work Log">
      <tablebody id="assignworklog_logs_tablebody">
        <tablecol id="assignworklog_logs_description" dataattribute="description"/>
        <tablecol id="assignworklog_logs_logtype" dataattribute="logtype"/>
      </tablebody>
    </table>
    <textbox id="assignworklog_description" dataattribute="description"/>
    <buttongroup id="assignworklog_buttons">
      <pushbutton id="assignworklog_new" label="New Row" mxevent="addrow"/>
      <pushbutton id="assignworklog_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="assignworklog_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');

-- the OSLC interactions app: an interaction keeps the presentation of the app it is generated
-- into (OslcCommonBean exports it when APPNAME changes)
create table oslcinteraction (interaction varchar2(40), description varchar2(100), resourcetype varchar2(30),
  appname varchar2(30), genapp smallint default 0, presentation clob, oslcinteractionid bigint primary key);
create sequence oslcinteractionseq;
insert into maxobject (objectname, entityname, classname, description)
  values ('OSLCINTERACTION', 'OSLCINTERACTION', 'com.ibm.tivoli.maximo.oslc.consumer.app.interaction.OslcInteractionSet', 'OSLC interactions');
insert into maxattribute (objectname, attributename, maxtype, length, required) values ('OSLCINTERACTION', 'INTERACTION', 'UPPER', 40, 1);
insert into maxattribute (objectname, attributename, maxtype, length, title) values ('OSLCINTERACTION', 'APPNAME', 'UPPER', 30, 'Application');
insert into maxattribute (objectname, attributename, maxtype, length, defaultvalue) values ('OSLCINTERACTION', 'GENAPP', 'YORN', 1, '0');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('OSLCINTER', 'OSLC Interactions', 'OSLCINTERACTION', 'RUN', 1203);
insert into sigoption (app, optionname, description, sigoptionid) values ('OSLCINTER', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('OSLCINTER', 'SAVE', 'Save', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'OSLCINTER';
insert into maxpresentation (app, maxpresentationid, presentation) values ('OSLCINTER', maxpresentationseq.nextval,
'<presentation id="oslcinter" mboname="OSLCINTERACTION" label="OSLC Interactions">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Interactions">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_interaction" dataattribute="interaction"/>
            <tablecol id="results_showlist_appname" dataattribute="appname"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Interaction" beanclass="com.ibm.tivoli.maximo.oslc.consumer.webclient.beans.interaction.OslcCommonBean">
        <section id="main_inter">
          <textbox id="main_inter_interaction" dataattribute="interaction"/>
          <checkbox id="main_inter_genapp" dataattribute="genapp"/>
          <textbox id="main_inter_appname" dataattribute="appname"/>
        </section>
      </tab>
    </tabgroup>
  </page>
</presentation>');
-- the texts of the messages that these classes raise
insert into maxmessages (msggroup, msgkey, msgid, value) values
  ('access', 'NotAuthorizedForMbo', 'BMXAA9778E', 'You are not authorized for this option of the record.'),
  ('botc', 'nosystempresentataions', 'BMXAA9779E', 'The system presentations (library, lookups, menus) cannot be imported when BOTC is installed.'),
  ('dojotree', 'dragndropnotvalid', 'BMXAA9780W', 'The record cannot be moved there: an asset moves under an asset or a location, a location under a location.'),
  ('extdrilldown', 'wrongobject', 'BMXAA9781E', 'The selected record cannot be used in this field.'),
  ('iface', 'invalidrootxmlelement', 'BMXAA9782E', 'The record {0} does not define {1}.'),
  ('importApp', 'generic', 'BMXAA9783E', 'The import failed: {0}'),
  ('jspmessages', 'passwdWillExpire', 'BMXAA9784W', 'Your password expires in {0} days.'),
  ('jspmessages', 'uisession_timeout', 'BMXAA9785E', 'Your session has timed out.'),
  ('meter', 'dupseqnumResolution', 'BMXAA9786W', 'Give the meters different sequence numbers.'),
  ('mt', 'loginrequired', 'BMXAA9787E', 'Enter a user name.'),
  ('plussmapmanager', 'novalueretrieved', 'BMXAA9788E', 'The map gave no extent (xmin, xmax, ymin, ymax) for the location.'),
  ('reports', 'cannotEditQbrROSNotFound', 'BMXAA9789E', 'The report cannot be edited: its object structure {0} does not exist.'),
  ('reports', 'cannotEditQbrWithChangedOS', 'BMXAA9790E', 'The report cannot be edited: its object structure was changed after the report.'),
  ('reports', 'unsuppencoding', 'BMXAA9791E', 'The address of report {0} could not be encoded.'),
  ('ticket', 'cannotRelateWOToTkT', 'BMXAA9792W', '{1} {0} has no parent ticket, so it is not related.'),
  ('ticket', 'NoOwnParent', 'BMXAA9793W', 'Ticket {0} cannot be related to itself.'),
  ('workorder', 'cancelListWO', 'BMXAA9794Y', 'At least one of the work orders was generated by a preventive maintenance record. Cancel the work orders?'),
  ('workorder', 'NoOwnParent', 'BMXAA9795W', 'Work order {0} cannot be related to itself.'),
  ('workorder', 'reschedulesuccessall', 'BMXAA9796I', 'The assignments of the work orders were rescheduled.'),
  ('workorder', 'unassignsuccessall', 'BMXAA9797I', 'The assignments of the work orders were unassigned.');
