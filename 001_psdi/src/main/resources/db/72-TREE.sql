-- Hierarchy beans of the web UI: the assets app, whose list is searched by
-- classification (SearchSpecBean over the class structures used with assets; ClassificationBean
-- lists the assets of the class chosen or of one below it), and whose records are drilled down in
-- the tree of their locations and assets (AssetLocDojoTreeBean over EXTDRILLDOWN).
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description)
  values ('EXTDRILLDOWN', null, 'psdi.app.common.virtual.ExtDrillDownSet', 0, 'SYSTEM', 'Location and asset drill-down');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, classname) values
  ('EXTDRILLDOWN', 'SYSTEMID', 'UPPER', 8, 0, 'psdi.app.common.virtual.FldExtDrillDownSystemId'),
  ('EXTDRILLDOWN', 'SITEID', 'UPPER', 8, 0, null), ('EXTDRILLDOWN', 'ORGID', 'UPPER', 8, 0, null),
  ('EXTDRILLDOWN', 'OBJECTNAME', 'UPPER', 30, 0, null), ('EXTDRILLDOWN', 'OBJECTVALUE', 'BIGINT', 19, 0, null);
insert into maxrelationship (name, parent, child, whereclause) values
  ('ASSET', 'EXTDRILLDOWN', 'ASSET', ':objectname = ''ASSET'' and assetid = :objectvalue'),
  ('LOCATION', 'EXTDRILLDOWN', 'LOCATIONS', '(:objectname = ''LOCATIONS'' and locationsid = :objectvalue) or (:objectname = ''LOCHIERARCHY'' and exists
    (select 1 from lochierarchy h where h.lochierarchyid = :objectvalue and h.location = locations.location and h.siteid = locations.siteid))'),
  ('PM', 'EXTDRILLDOWN', 'PM', ':objectname = ''PM'' and pmuid = :objectvalue'),
  ('CHILDLOCATIONS', 'LOCHIERARCHY', 'LOCATIONS', 'location = :location and siteid = :siteid'),
  ('LOCHIERARCHYSELF', 'LOCATIONS', 'LOCHIERARCHY', 'location = :location and siteid = :siteid');
insert into maxrelationship (name, parent, child, whereclause) values ('CLASSANCESTOR', 'ASSET', 'CLASSANCESTOR', 'classstructureid = :classstructureid');
-- the drill-down of a location or asset field (AssetLocDrilldownBean over DRILLDOWN, its trees
-- DrilldownTreeBean over its LOCATIONS and ASSET), and the ASSET service it finds assets with
insert into maxservice (servicename, classname) values ('ASSET', 'psdi.app.asset.AssetService');
insert into maxobject (objectname, entityname, classname, persistent, siteorgtype, description)
  values ('DRILLDOWN', null, 'psdi.app.common.virtual.DrillDownSet', 0, 'SYSTEM', 'Location and asset field drill-down');
insert into maxattribute (objectname, attributename, maxtype, length, persistent) values
  ('DRILLDOWN', 'SITEID', 'UPPER', 8, 0), ('DRILLDOWN', 'ORGID', 'UPPER', 8, 0), ('DRILLDOWN', 'SYSTEMID', 'UPPER', 8, 0),
  ('DRILLDOWN', 'LOCATTRIBUTE', 'ALN', 50, 0), ('DRILLDOWN', 'LOCVALUE', 'UPPER', 12, 0), ('DRILLDOWN', 'LOCATIONSID', 'BIGINT', 19, 0),
  ('DRILLDOWN', 'ASSETATTRIBUTE', 'ALN', 50, 0), ('DRILLDOWN', 'ASSETVALUE', 'UPPER', 12, 0), ('DRILLDOWN', 'ASSETUID', 'BIGINT', 19, 0),
  ('DRILLDOWN', 'ASSETINLOC', 'UPPER', 12, 0);
insert into maxrelationship (name, parent, child, whereclause) values
  ('LOCATIONS', 'DRILLDOWN', 'LOCATIONS', 'siteid = :siteid and location in (select location from lochierarchy where systemid = :systemid and siteid = :siteid)'),
  ('ASSET', 'DRILLDOWN', 'ASSET', 'siteid = :siteid and location = (select location from locations where locationsid = :locationsid)');
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('ASSET', 'Assets', 'ASSET', 'RUN', 1301);
insert into sigoption (app, optionname, description, sigoptionid) values ('ASSET', 'READ', 'Access to the app', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('ASSET', 'SAVE', 'Save', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('LOCATION', 'VIEWPARENT', 'Move locations in the hierarchy', sigoptionseq.nextval);
insert into sigoption (app, optionname, description, sigoptionid) values ('ASSET', 'MOVEASSET', 'Move/Swap/Modify Assets', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'ASSET';
insert into maxpresentation (app, maxpresentationid, presentation) values ('ASSET', maxpresentationseq.nextval,
'<presentation id="asset" mboname="ASSET" label="Assets">
  <page id="mainrec">
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <pushbutton id="results_drilldown" label="Drilldown" mxevent="extended_drilldown"/>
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
          <textbox id="main_asset_location" dataattribute="location" datasrc="asset" lookup="locationlookup"/>
        </section>
        <pushbutton id="main_drilldown" label="Drilldown" mxevent="extended_drilldown"/>
      </tab>
    </tabgroup>
  </page>
  <dialog id="searchspec" label="Classification" mboname="CLASSSTRUCTURE" beanclass="psdi.webclient.beans.common.SearchSpecBean">
    <table id="searchspec_classes" label="Classifications" datasrc="searchspec">
      <tablebody id="searchspec_classes_tablebody">
        <tablecol id="searchspec_classes_classstructureid" dataattribute="classstructureid"/>
        <tablecol id="searchspec_classes_hierarchypath" dataattribute="hierarchypath"/>
      </tablebody>
    </table>
  </dialog>
  <dialog id="drilldown" label="Drilldown" mboname="DRILLDOWN" beanclass="psdi.webclient.beans.common.AssetLocDrilldownBean">
    <textbox id="drilldown_systemid" dataattribute="systemid"/>
    <textbox id="drilldown_locvalue" dataattribute="locvalue" inputmode="readonly"/>
    <tree id="drilldown_locations" label="Locations" relationship="LOCATIONS" beanclass="psdi.webclient.beans.common.DrilldownTreeBean"/>
    <tree id="drilldown_asset" label="Assets" relationship="ASSET" beanclass="psdi.webclient.beans.common.DrilldownTreeBean"/>
    <buttongroup id="drilldown_buttons">
      <pushbutton id="drilldown_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="drilldown_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="extended_drilldown" label="Drilldown" mboname="EXTDRILLDOWN" beanclass="psdi.webclient.beans.common.AssetLocDojoTreeBean">
    <textbox id="extended_drilldown_systemid" dataattribute="systemid"/>
    <pushbutton id="extended_drilldown_pathtotop" label="Show Path to Top" mxevent="showPathToTop"/>
    <pushbutton id="extended_drilldown_allsystems" label="Show All Systems" mxevent="showAllSystems"/>
    <tree id="extended_drilldown_tree"/>
    <section id="extended_drilldown_location_details" label="Location">
      <textbox id="extended_drilldown_location" dataattribute="location.location"/>
      <textbox id="extended_drilldown_location_description" dataattribute="location.description"/>
    </section>
    <section id="extended_drilldown_asset_details" label="Asset">
      <textbox id="extended_drilldown_asset" dataattribute="asset.assetnum"/>
      <textbox id="extended_drilldown_asset_description" dataattribute="asset.description"/>
    </section>
    <buttongroup id="extended_drilldown_buttons">
      <pushbutton id="extended_drilldown_ext_button_2" label="OK" mxevent="dialogok"/>
      <pushbutton id="extended_drilldown_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="drilldown_moveswap" label="Move Asset" beanclass="psdi.webclient.beans.common.DrilldownMoveBean">
    <buttongroup id="drilldown_moveswap_buttons">
      <pushbutton id="drilldown_moveswap_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="drilldown_moveswap_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="drilldown_movelocation" label="Move Location" beanclass="psdi.webclient.beans.common.DrilldownMoveBean">
    <buttongroup id="drilldown_movelocation_buttons">
      <pushbutton id="drilldown_movelocation_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="drilldown_movelocation_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="locationlookup" label="Select Location" beanclass="psdi.webclient.system.beans.LookupBean">
    <table id="locationlookup_locations" label="Locations" datasrc="locationlookup">
      <tablebody id="locationlookup_locations_tablebody">
        <tablecol id="locationlookup_locations_location" dataattribute="location"/>
        <tablecol id="locationlookup_locations_description" dataattribute="description"/>
      </tablebody>
    </table>
  </dialog>
</presentation>');
