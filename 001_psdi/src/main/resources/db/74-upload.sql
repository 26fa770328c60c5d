-- Attachment upload through the UI: the bulletin board app's attachments dialog
-- (RegisterDocBean over the message's DOCLINKS); the file posted with its OK is registered and,
-- with Upload set, written to the document type's folder (else mxe.doclink.doctypes.defpath)
alter table maxapps add column if not exists originalapp varchar2(10);
insert into sigoption (app, optionname, description, sigoptionid) values ('BBOARD', 'ADDATTACH', 'Add Attachment', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) values ('MAXADMIN', 'BBOARD', 'ADDATTACH');
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('APPMENU', 'BBOARD', 20, 0, 'OPTION', 'ADDATTACH', 'Add Attachment', 1, maxmenuseq.nextval);
update maxpresentation set presentation = replace(presentation, '</presentation>',
'  <dialog id="addattach" label="Add Attachment" relationship="DOCLINKS" beanclass="psdi.webclient.beans.doclinks.RegisterDocBean">
    <textbox id="addattach_description" dataattribute="description"/>
    <textbox id="addattach_upload" dataattribute="upload" label="Upload"/>
    <textbox id="addattach_urlname" dataattribute="urlname" label="Address (when not uploaded)"/>
    <uploadfile id="addattach_file" label="File" mxevent="dialogok"/>
    <buttongroup id="addattach_buttons">
      <pushbutton id="addattach_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>') where app = 'BBOARD';
insert into maxmessages (msggroup, msgkey, value) values ('doclink', 'errorattachdocinvalidchars', 'A file name may not contain {0}.');
insert into maxmessages (msggroup, msgkey, value) values ('doclink', 'errordoclinkinvalidleadingchars', 'A file name may not begin with {0}.');
insert into maxmessages (msggroup, msgkey, value) values ('doclink', 'errordoclinkinvalidextension', 'Files of type {0} cannot be attached; allowed types: {1}.');
insert into maxmessages (msggroup, msgkey, value) values ('doclink', 'errorprintthrulink', 'Only printable documents can be printed with the record.');
