-- Part TREE (hierarchy beans of the web UI): the assets app, whose list is searched by
-- classification (SearchSpecBean over the class structures used with assets; ClassificationBean
-- lists the assets of the class chosen or of one below it).
insert into maxrelationship (name, parent, child, whereclause) values ('CLASSANCESTOR', 'ASSET', 'CLASSANCESTOR', 'classstructureid = :classstructureid');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('ASSET', 'Assets', 'ASSET', 'RUN', 1301);
insert into sigoption (app, optionname, description, sigoptionid) values ('ASSET', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('ASSET', 'SAVE', 'Save', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'ASSET';
insert into maxpresentation (app, maxpresentationid, presentation) values ('ASSET', maxpresentationseq.nextval,
'<presentation id="asset" mboname="ASSET" label="Assets">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <pushbutton id="results_classify" label="Classification" mxevent="searchspec" datasrc="results_showlist"/>
        <textbox id="results_classstructure" label="Classification" dataattribute="classstructure" datasrc="results_showlist" inputmode="readonly"/>
        <table id="results_showlist" label="Assets" beanclass="psdi.webclient.beans.common.ClassificationBean">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_assetnum" dataattribute="assetnum"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
            <tablecol id="results_showlist_classstructureid" dataattribute="classstructureid"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Asset">
        <section id="main_asset">
          <textbox id="main_asset_assetnum" dataattribute="assetnum"/>
          <textbox id="main_asset_description" dataattribute="description"/>
          <textbox id="main_asset_location" dataattribute="location"/>
        </section>
      </tab>
    </tabgroup>
  </page>
  <dialog id="searchspec" label="Classification" mboname="CLASSSTRUCTURE" beanclass="psdi.webclient.beans.common.SearchSpecBean">
    <table id="searchspec_classes" label="Classifications">
      <tablebody id="searchspec_classes_tablebody">
        <tablecol id="searchspec_classes_classstructureid" dataattribute="classstructureid"/>
        <tablecol id="searchspec_classes_hierarchypath" dataattribute="hierarchypath"/>
      </tablebody>
    </table>
  </dialog>
</presentation>');
