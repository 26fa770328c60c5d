-- Work order UI (the WOTRACK app): the apps over the work order objects of 51-work.sql, with their
-- signature options, menus and presentations (tables made by 70-ui.sql).

-- ---- the work order app (WOTRACK, WOAppBean) and its Change Status dialog (WOChangeStatusBean)
insert into maxapps (app, description, maintbname, apptype, maxappsid) values ('WOTRACK', 'Work Order Tracking', 'WORKORDER', 'RUN', 5101);
insert into sigoption (app, optionname, description, sigoptionid) values
  ('WOTRACK', 'READ', 'Access to the app', sigoptionseq.nextval), ('WOTRACK', 'SAVE', 'Save', sigoptionseq.nextval),
  ('WOTRACK', 'INSERT', 'New work order', sigoptionseq.nextval), ('WOTRACK', 'STATUS', 'Change Status', sigoptionseq.nextval),
  ('WOTRACK', 'ENTERBYCREW', 'Enter Labor by Crew', sigoptionseq.nextval);
insert into applicationauth (groupname, app, optionname) select 'MAXADMIN', app, optionname from sigoption where app = 'WOTRACK';
insert into maxmenu (menutype, moduleapp, position, subposition, elementtype, keyvalue, headerdescription, visible, maxmenuid)
  values ('APPMENU', 'WOTRACK', 10, 0, 'OPTION', 'STATUS', 'Change Status', 1, maxmenuseq.nextval),
  ('APPMENU', 'WOTRACK', 20, 0, 'OPTION', 'ENTERBYCREW', 'Enter Labor by Crew', 1, maxmenuseq.nextval);
insert into maxpresentation (app, maxpresentationid, presentation) values ('WOTRACK', maxpresentationseq.nextval,
'<presentation id="wotrack" mboname="WORKORDER" beanclass="psdi.webclient.beans.workorder.WOAppBean" label="Work Order Tracking">
  <page id="mainrec">
    <pushbutton id="wotrack_actions" label="Select Action" mxevent="showmenu" menutype="action"/>
    <tabgroup id="maintabs">
      <tab id="results" type="list" label="List">
        <table id="results_showlist" label="Work Orders">
          <tablebody id="results_showlist_tablebody">
            <tablecol id="results_showlist_wonum" dataattribute="wonum"/>
            <tablecol id="results_showlist_description" dataattribute="description"/>
            <tablecol id="results_showlist_siteid" dataattribute="siteid"/>
            <tablecol id="results_showlist_status" dataattribute="status"/>
          </tablebody>
        </table>
      </tab>
      <tab id="main" type="insert" label="Work Order">
        <section id="main_wo">
          <textbox id="main_wo_wonum" dataattribute="wonum"/>
          <textbox id="main_wo_description" dataattribute="description"/>
          <textbox id="main_wo_siteid" dataattribute="siteid"/>
          <textbox id="main_wo_assetnum" dataattribute="assetnum"/>
          <textbox id="main_wo_location" dataattribute="location"/>
          <textbox id="main_wo_problemcode" dataattribute="problemcode"/>
          <textbox id="main_wo_status" dataattribute="status" inputmode="readonly"/>
        </section>
      </tab>
    </tabgroup>
  </page>
  <dialog id="status" label="Change Status" relationship="WOCHANGESTATUS" beanclass="psdi.webclient.beans.workorder.WOChangeStatusBean">
    <textbox id="status_status" dataattribute="status" label="New Status"/>
    <textbox id="status_memo" dataattribute="memo" label="Memo"/>
    <buttongroup id="status_buttons">
      <pushbutton id="status_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="status_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="alreadyreported" label="Problem Already Reported" relationship="$SIMILARWO">
    <table id="alreadyreported_wos" label="Open work orders with the same problem">
      <tablebody id="alreadyreported_wos_tablebody">
        <tablecol id="alreadyreported_wos_wonum" dataattribute="wonum"/>
        <tablecol id="alreadyreported_wos_description" dataattribute="description"/>
        <tablecol id="alreadyreported_wos_status" dataattribute="status"/>
      </tablebody>
    </table>
    <buttongroup id="alreadyreported_buttons">
      <pushbutton id="alreadyreported_save" label="Save Anyway" mxevent="savewithoutalreadyreportedcheck"/>
      <pushbutton id="alreadyreported_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
  <dialog id="pmalert" label="PM of the Work Order" relationship="PM">
    <table id="pmalert_pms" label="The PM that generated the work order">
      <tablebody id="pmalert_pms_tablebody">
        <tablecol id="pmalert_pms_pmnum" dataattribute="pmnum"/>
        <tablecol id="pmalert_pms_description" dataattribute="description"/>
        <tablecol id="pmalert_pms_nextdate" dataattribute="nextdate"/>
      </tablebody>
    </table>
    <pushbutton id="pmalert_ok" label="OK" mxevent="dialogok"/>
  </dialog>
  <dialog id="enterbycrew" label="Enter Labor by Crew" relationship="LABTRANSENTERBY" beanclass="com.ibm.tivoli.maximo.amcrew.labrep.beans.EnterByCrewBean">
    <textbox id="enterbycrew_amcrew" dataattribute="amcrew" label="Crew"/>
    <textbox id="enterbycrew_workdate" dataattribute="workdate" label="Work Date"/>
    <pushbutton id="enterbycrew_refresh" label="Refresh Crew" mxevent="refreshCrew"/>
    <table id="enterbycrew_labor" label="Labor" relationship="AMCREWWOLAB">
      <tablebody id="enterbycrew_labor_tablebody">
        <tablecol id="enterbycrew_labor_laborcode" dataattribute="laborcode"/>
        <tablecol id="enterbycrew_labor_refwo" dataattribute="refwo"/>
        <tablecol id="enterbycrew_labor_regular" dataattribute="totalregularhours"/>
        <tablecol id="enterbycrew_labor_premium" dataattribute="totalpremiumpayhours"/>
        <tablecol id="enterbycrew_labor_actual" dataattribute="totalactualhours"/>
      </tablebody>
    </table>
    <table id="enterbycrew_tools" label="Tools" relationship="AMCREWWOTL">
      <tablebody id="enterbycrew_tools_tablebody">
        <tablecol id="enterbycrew_tools_itemnum" dataattribute="itemnum"/>
        <tablecol id="enterbycrew_tools_toolhrs" dataattribute="toolhrs"/>
      </tablebody>
    </table>
    <buttongroup id="enterbycrew_buttons">
      <pushbutton id="enterbycrew_ok" label="OK" mxevent="dialogok"/>
      <pushbutton id="enterbycrew_cancel" label="Cancel" mxevent="dialogcancel"/>
    </buttongroup>
  </dialog>
</presentation>');

-- the Actuals tab: what was charged to the work order (its actuals) and its and its tasks' labor,
-- material and tool transactions (SHOWACTUALLABOR, SHOWACTUALMATERIAL, SHOWACTUALTOOL), to be read
update maxpresentation set presentation = replace(presentation, '    </tabgroup>',
'      <tab id="actuals" label="Actuals">
        <section id="actuals_wo">
          <textbox id="actuals_wo_wonum" dataattribute="wonum" inputmode="readonly"/>
          <textbox id="actuals_wo_actlabhrs" dataattribute="actlabhrs" inputmode="readonly"/>
          <textbox id="actuals_wo_actlabcost" dataattribute="actlabcost" inputmode="readonly"/>
          <textbox id="actuals_wo_actmatcost" dataattribute="actmatcost" inputmode="readonly"/>
          <textbox id="actuals_wo_acttoolcost" dataattribute="acttoolcost" inputmode="readonly"/>
        </section>
        <table id="actuals_labor" label="Labor" relationship="SHOWACTUALLABOR">
          <tablebody id="actuals_labor_tablebody">
            <tablecol id="actuals_labor_refwo" dataattribute="refwo" inputmode="readonly"/>
            <tablecol id="actuals_labor_laborcode" dataattribute="laborcode" inputmode="readonly"/>
            <tablecol id="actuals_labor_craft" dataattribute="craft" inputmode="readonly"/>
            <tablecol id="actuals_labor_regularhrs" dataattribute="regularhrs" inputmode="readonly"/>
            <tablecol id="actuals_labor_payrate" dataattribute="payrate" inputmode="readonly"/>
            <tablecol id="actuals_labor_linecost" dataattribute="linecost" inputmode="readonly"/>
          </tablebody>
        </table>
        <table id="actuals_materials" label="Materials" relationship="SHOWACTUALMATERIAL">
          <tablebody id="actuals_materials_tablebody">
            <tablecol id="actuals_materials_refwo" dataattribute="refwo" inputmode="readonly"/>
            <tablecol id="actuals_materials_itemnum" dataattribute="itemnum" inputmode="readonly"/>
            <tablecol id="actuals_materials_storeloc" dataattribute="storeloc" inputmode="readonly"/>
            <tablecol id="actuals_materials_quantity" dataattribute="quantity" inputmode="readonly"/>
            <tablecol id="actuals_materials_unitcost" dataattribute="unitcost" inputmode="readonly"/>
            <tablecol id="actuals_materials_linecost" dataattribute="linecost" inputmode="readonly"/>
          </tablebody>
        </table>
        <table id="actuals_tools" label="Tools" relationship="SHOWACTUALTOOL">
          <tablebody id="actuals_tools_tablebody">
            <tablecol id="actuals_tools_refwo" dataattribute="refwo" inputmode="readonly"/>
            <tablecol id="actuals_tools_itemnum" dataattribute="itemnum" inputmode="readonly"/>
            <tablecol id="actuals_tools_toolhrs" dataattribute="toolhrs" inputmode="readonly"/>
            <tablecol id="actuals_tools_toolrate" dataattribute="toolrate" inputmode="readonly"/>
            <tablecol id="actuals_tools_linecost" dataattribute="linecost" inputmode="readonly"/>
          </tablebody>
        </table>
      </tab>
    </tabgroup>') where app = 'WOTRACK';

-- an application is named in upper case (WOAppBean.afterFollowUpSave looks its MAXAPPS row up by the
-- app's id)
insert into maxattribute (objectname, attributename, maxtype, length) values ('MAXAPPS', 'APP', 'UPPER', 10);
