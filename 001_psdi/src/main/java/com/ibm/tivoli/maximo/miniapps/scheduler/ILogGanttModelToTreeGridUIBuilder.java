/*
 * Turns a scheduler Gantt model into the JSON layout that a TreeGrid Gantt widget reads. The main
 * method takes the finished model from a Future and fills a UIBuilder root with these sections in
 * order: Cfg, Calendars, Def, Panel, column lists, Header, the Gantt column, Head filter row,
 * grouping, pagers, toolbar and info row. The model's property columns come from GanttUtil for the
 * current UI mode and are reordered, filtered and tuned here. After them come fixed hidden
 * internal columns, which the Gantt settings name for runs, calendars, marks and dependencies.
 * Protected methods let subclasses change definitions, movement rules, menus and extra columns.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions.PagerMode;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions.UIMode;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridColumn;
import com.ibm.tivoli.maximo.miniapps.treegrid.UIBuilder;
import com.ibm.tivoli.maximo.skd.model.IGanttConfigInfo;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.IMXGanttPropertyInfo;
import com.ibm.tivoli.maximo.skd.model.ISKDUIInfo;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.service.SKDAppService;
import com.ibm.tivoli.maximo.skd.util.ColUtils;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.util.DateRange;
import com.ibm.tivoli.maximo.util.Range;
import com.ibm.tivoli.maximo.util.mbo.IterableMboSet;

import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvTimeInterval;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.concurrent.Future;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.FixedLoggers;
import psdi.util.logging.MXLogger;
import psdi.webclient.system.session.WebClientSession;

public class ILogGanttModelToTreeGridUIBuilder
{
  /**
   * Keys are fields that appear only when the SCHEDULER_PLUS license is present. The code only
   * checks whether a key is in the map and never reads the values, so each name maps to itself.
   */
  private Map<String, String> schedulerPlusFieldsMap = new HashMap<>();
  public static final MXLogger log = FixedLoggers.APPLOGGER;

  /**
   * Fixed hidden columns added after the model's columns. The Gantt settings point at several of
   * them: RUN for runs, DUR for run length, _GCAL for the calendar, _NWPARTS for marks and
   * _TG_DESENDANTS for descendants. The numbers are looked up in ColUtils.MAXIMO_TO_TREEGRIDMAP to
   * get each column's TreeGrid type.
   */
  public static final InternalField[] internalFields =
  {
    new InternalField("_HAS_ERRORS", 12),
    new InternalField("_READONLY_ASSIGNMENT", 12),
    new InternalField("_READONLY_DURATION", 12),
    new InternalField("_READONLY_STARTEND", 12),
    new InternalField("_TG_DESENDANTS", 0),
    new InternalField("_TG_DESENDANTS_EnforceLeadLag", 0),
    new InternalField("DUR", 9),
    new InternalField("RUN", 0),
    
    new InternalField("PMSEGMENTS", 0),
    new InternalField("_INTERNALSTATUS", 0),
    new InternalField("ALLSEGMENTSMOVABLE", 12),
    new InternalField("_GCAL", 0),
    new InternalField("_NWPARTS", 0),
    new InternalField("_UNCOMMITTED", 12)
  };

  private UserInfo userInfo;
  private ISKDUIInfo skdUIInfo;
  /**
   * Set by each getTreeGridUI call before anything else runs. isColumnInGrid,
   * addGanttConfiguration and the column loop read it, so those helpers depend on getTreeGridUI
   * having run first.
   */
  private UIOptions uiOptions;
  private WebClientSession clientSession;
  /**
   * Also set at the start of getTreeGridUI. isColumnInGrid reads it to decide whether the repair
   * facility columns are shown.
   */
  private BaseTreeGridMiniAppBean bean;
  private static ThreadLocal<String> personList = new ILogGanttModelToTreeGridUIBuilderClosure();

  /**
   * Builds the suggestion list for the SUPERVISOR column. It lists the person ids that appear as
   * supervisors on any activity of the given project, queried with the system user. Each id is
   * added followed by "|", so supervisors A and B give "||A|B|". If the query throws a
   * RemoteException or MXException, the text built up to that point is returned.
   */
  private String getSupervisorlookup(String projectid)
  {

    StringBuilder enumValues = new StringBuilder("||");
    try
    {
      MboSetRemote personSet = MXServer.getMXServer().getMboSet("PERSON", MXServer.getMXServer().getSystemUserInfo());
      // With no project id, the always-false filter "1=2" matches no person, so the result is just
      // the leading "||".
      String personwhere = "1=2";
      if (projectid != null && projectid.length() > 0)
      {
        // The project id is passed as a bound parameter through SqlFormat, typed by
        // SKDACTIVITY.SKDPROJECTID, rather than pasted into the SQL text.
        SqlFormat sqf = new SqlFormat(MXServer.getMXServer().getSystemUserInfo(), " personid in ( select supervisor from skdactivity where skdprojectid=:1)");
        sqf.setObject(1, "SKDACTIVITY", "SKDPROJECTID", projectid);
        personwhere = sqf.format();
      }
      personSet.setWhere(personwhere);
      personSet.reset();

      IterableMboSet itMboSet = new IterableMboSet(personSet);
      for (MboRemote person : itMboSet)
      {

        enumValues.append(person.getString("PERSONID"));
        enumValues.append("|");
      }

    }
    catch (RemoteException | MXException e)
    {
      // do nothing
    }

    return enumValues.toString();
  }

  /**
   * Fills the SCHEDULER_PLUS field set and keeps the user, UI info and web session. The options
   * and bean are supplied later, on each getTreeGridUI call.
   */
  public ILogGanttModelToTreeGridUIBuilder(UserInfo userInfo, ISKDUIInfo skduiInfo, WebClientSession sess)
  {
    this.schedulerPlusFieldsMap.put("PCACTHRS", "PCACTHRS");
    this.schedulerPlusFieldsMap.put("PCPHYS", "PCPHYS");
    this.schedulerPlusFieldsMap.put("PCTASKCOMP", "PCTASKCOMP");
    this.schedulerPlusFieldsMap.put("EARLYSTART", "EARLYSTART");
    this.schedulerPlusFieldsMap.put("EARLYFINISH", "EARLYFINISH");
    this.schedulerPlusFieldsMap.put("LATESTART", "LATESTART");
    this.schedulerPlusFieldsMap.put("LATEFINISH", "LATEFINISH");
    this.schedulerPlusFieldsMap.put("FLOATVAL", "FLOATVAL");
    this.schedulerPlusFieldsMap.put("CRITICAL", "CRITICAL");
    this.schedulerPlusFieldsMap.put("WTALERT", "WTALERT");

    this.userInfo = userInfo;
    this.skdUIInfo = skduiInfo;
    this.clientSession = sess;
  }

  /**
   * Waits on the Future for the model and returns null if the model is null. It throws if the
   * model has no GanttConfigInfo. Otherwise it returns the root JSON. Column order is: additional
   * locked columns in LeftCols, then the model columns, any missing startTime or endTime, the
   * internal fields, subclass columns and _Resources in Cols. The Gantt column goes in RightCols.
   * The Gantt and Def settings refer to columns by name, so every named column must end up in the
   * grid.
   */
  public JSONObject getTreeGridUI(final Future<MXGanttModel> modelFuture, final UIOptions options, final BaseTreeGridMiniAppBean bean) throws Exception
  {
    this.uiOptions = options;
    this.bean = bean;

    MXGanttModel model = modelFuture.get();
    if (model == null)
    {
      return null;
    }
    
    List<String> shifts = model.getShifts();
    
    Range<Date> projectDates = GanttUtil.getProjectStartEnd(model);
    // Only for RLASSIGN, the project start and end are moved outward by the model's offset days,
    // and the model is updated before GanttUtil later reads it.
    if(model.getUseWith()!= null && model.getUseWith().equals("RLASSIGN")){
      DateRange projectDateRange = new DateRange(projectDates.getStart(), projectDates.getEnd());
      projectDateRange.expandStart(model.getProjectStartOffsetDays());
      projectDateRange.expandEnd(model.getProjectEndOffsetDays());
      model.setProjectStartDate(projectDateRange.getStart());
      model.setProjectEndDate(projectDateRange.getEnd());
    }

    UIBuilder root = new UIBuilder();
    GanttUtil.addCommonLangCFG(root, this.userInfo, this.skdUIInfo);
    GanttUtil.setCommonPrintExportMenuOptions(root, userInfo);

    GanttUtil.addCommonActions(root, options);

    /*
    ----------------------------------------------
    Cfg
    ----------------------------------------------
    */
    JSONObject Cfg = new JSONObject();
    root.put("Cfg", Cfg);
    Cfg.put("SaveAttrs", "toolbar,Expression,toolbar,LOCKDUR,Filter,Visible,toolbar,TOGGLEDEPS");
    GanttUtil.addCommonCFG(clientSession, Cfg, options, bean);

    // When a group column is set, it becomes the tree's main column and the grid starts in
    // group-tree mode.
    if (this.uiOptions.groupCol != null)
    {
      Cfg.put("MainCol", this.uiOptions.groupCol);
      Cfg.put("GroupTree", 1);
    }

    Cfg.put("AutoUpdate", 1);
    Cfg.put("AutoUpdateLap", 1);

    /*
    ----------------------------------------------
    Calendars
    ----------------------------------------------
    */
    JSONArray Calendars = new JSONArray();
    root.put("Calendars", Calendars);
    {
      //--- this calendar controls the exclude dates for ganttshifts function
      JSONObject ShiftExcludes = new JSONObject();
      ShiftExcludes.put("Name", "ShiftsInclude");
      // A named calendar whose Exclude value is taken from the model's merged shifts. The
      // ganttshifts function refers to it by the name "ShiftsInclude".
      ShiftExcludes.put("Exclude", GanttUtil.getMergedShiftsAsInclude(model, this.userInfo));
      Calendars.add(ShiftExcludes);
    }

    /*
    ----------------------------------------------
    Def
    ----------------------------------------------
    */
    JSONArray Defs = new JSONArray();
    root.put("Def", Defs);
    {
      // The Def list order is: tree def, SUM, Run, RunData, PMRun, PMRunData, then the icon defs.
      // Each icon def refers to one of the earlier parents by name.
      GanttUtil.addTreeDef(Defs);

      //--- internal computed field
      Cfg.put("CalculatedChanges", "startTime,endTime");
      // CalculatedChanges makes startTime and endTime recalculate on change. This matches the SUM
      // def's CalcOrder and its formulas for those two columns.
      Defs.add(this.addDefSUM(model));

      Defs.add(this.addDefRun());
      Defs.add(this.addDefRunDataRow());

      Defs.add(this.addDefPMRun());
      Defs.add(this.addDefPMRunDataRow());

      addDefIcons(Defs);
    }

    /*
    ----------------------------------------------
    Panel
    ----------------------------------------------
    */
    JSONObject Panel = new JSONObject();
    root.put("Panel", Panel);
    GanttUtil.setLeftPanelOptions(Panel, options);

    /*
    ----------------------------------------------
    LeftCols
    ----------------------------------------------
    */
    JSONArray LeftCols = new JSONArray();
    root.put("LeftCols", LeftCols);

    /*
    ----------------------------------------------
    MiddleCols
    ----------------------------------------------
    */
    JSONArray Cols = new JSONArray();
    root.put("Cols", Cols);

    /*
    ----------------------------------------------
    Header
    ----------------------------------------------
    */
    JSONObject Header = new JSONObject();
    root.put("Header", Header);
    {
      Header.put("G", "Gantt");
    }

    IGanttConfigInfo info = model.getGanttConfigInfo();
    if (info == null)
    {
      throw new Exception("GanttConfigInfo is null");
    }

    boolean hasStartTime = false;
    boolean hasEndTime = false;

    List<String> groups = new ArrayList<>();

    // The extra locked columns are copied as they are into LeftCols. Only their header labels are
    // added here.
    if (options.additionalLockedColumns.size() > 0)
    {
      for (TreeGridColumn c : options.additionalLockedColumns)
      {
        JSONObject Col = new JSONObject();
        Col.putAll(c.getColumnModel());
        LeftCols.add(Col);

        Header.put(c.getId(), c.getLabel());
      }
    }

    // Activities and Resources modes pick their column lists. Any other mode throws.
    List<IMXGanttPropertyInfo> columns = resolveColumns(model, info, options.mode);

    // Runs before the loop so that the columnBeforeDescription reordering decides the order in
    // which columns are added to Cols.
    preprocessColumns(options, model, info, columns);

    Map<String, String> filterMenus = new HashMap<>();
    List<String> filterRangeMenus = new ArrayList<>();

    // For each model property that passes the filters below, this builds one column plus its
    // header label, filter menu and range settings, and records whether startTime and endTime were
    // seen.
    for (IMXGanttPropertyInfo pi : columns)
    {
      if (!isColumnInGrid(pi))
      {
        continue;
      }
      
      // SCHEDULER_PLUS fields are dropped when the license is missing. The same check is repeated
      // for the internal fields and in addInternalColumns.
      if((schedulerPlusFieldsMap.containsKey(pi.getPropertyName())) && !(SKDAppService.isLicensePresent("SCHEDULER_PLUS")))
      {
        continue;
      }
      // ISASSIGNMENT, UNPLANNEDWORK and ALLOCATION never become visible grid columns, in any
      // letter case.
      if("ISASSIGNMENT".equalsIgnoreCase(pi.getPropertyName()))
      {
              continue;
      }
      if("UNPLANNEDWORK".equalsIgnoreCase(pi.getPropertyName()))
      {
        continue;
      }
      if("ALLOCATION".equalsIgnoreCase(pi.getPropertyName()))
        {
          continue;
        }

      // The column object goes into Cols before its attributes are set. Later puts in this loop
      // fill it in place, and a later put on the same key replaces an earlier one.
      JSONObject Col = new JSONObject();
      Cols.add(Col);

      //--- keep the column from being moved in or out of the locked area
      GanttUtil.ColMoveInSectionOnly(Col);

      // The match is exact and case-sensitive. A property named STARTTIME would not count, and
      // startTime would then be added again after the loop.
      if ("startTime".equals(pi.getPropertyName()))
      {
        hasStartTime = true;
      }
      else if ("endTime".equals(pi.getPropertyName()))
      {
        hasEndTime = true;
      }

      Col.put("Name", pi.getPropertyName());

      // A configured width wins. Only the name column gets a default width of 200 when none is
      // set.
      if (pi.getWidth() > 0)
      {
        Col.put("Width", pi.getWidth());
      }
      else if ("name".equals(pi.getPropertyName()))
      {
        Col.put("Width", 200);
      }

      // Data type 3 gets the user's short date format, used both for display and as the
      // spreadsheet number format when exporting.
      if (pi.getDataType() == 3)
      {
        Col.put("Format", GanttUtil.getShortDateFormat(this.skdUIInfo));
        Col.put("ExportStyle", "mso-number-format:\"" + GanttUtil.getShortDateFormat(this.skdUIInfo) + "\";");
      }
      else if (pi.getDataType() == 4)
      {
        // For data type 4, the display format is "h". The export style uses the user's locale
        // date-time pattern after GanttUtil converts it for TreeGrid.
        Col.put("Format", "h");
        Col.put("EditFormat", "h");

        String dateTimeFormat = GanttUtil.sanitizeDateTimeFormatForTreeGrid(this.skdUIInfo.getSKDUserLocaleData().getDisplayDateTimePattern());

        Col.put("ExportStyle", "mso-number-format:\"" + dateTimeFormat + "\";");
      }

      Col.put("xHasMenu", pi.hasApplink());

      pi.getDataType();

      // A null TreeGrid type leaves Type unset here. Later branches may still set it for specific
      // columns.
      String dType = ColUtils.getTreeGridTypeFromDataType(pi);
      if(dType!=null)
      {
    	  Col.put("Type", dType);
      }



      // Groupable columns are collected in order. The custom group list built near the end uses
      // them.
      if (pi.canBeGrouped())
      {
        Col.put("CanGroup", 2);
        groups.add(pi.getPropertyName());
      }
      else
      {
        Col.put("CanGroup", 0);
      }

      // These columns get a Range filter with a Defaults button in the filter row. They are Text
      // and Int columns plus Resources, MXDURATION and FLOATVAL, whatever their type.
      if ("Text".equals(dType)
          || "Int".equals(dType)
          ||  "Resources".equalsIgnoreCase(pi.getPropertyName())
          ||  "MXDURATION".equalsIgnoreCase(pi.getPropertyName())
          || "FLOATVAL".equalsIgnoreCase(pi.getPropertyName()))
      {
        filterRangeMenus.add(pi.getPropertyName());
      }

      Col.put("CanSort", true);
      Col.put("CanFilter", true);
      Col.put(pi.getPropertyName()+"Tip", pi.getTitle());

      // Col.get("Type") reads the dType stored above. A column with data type -1 is also treated
      // as not case-sensitive.
      if ("Text".equals(Col.get("Type")) || pi.getDataType()==-1)
      {
        Col.put("CaseSensitive", false);
      }

      // In Resources mode every model column is read-only. Other modes go through the edit checks
      // below.
      if (this.uiOptions.mode == UIMode.Resources)
      {
        Col.put("CanEdit", 0);
      }
      else
      {
        // A column is editable when any of these holds: the property allows editing; it is PCPHYS
        // and the model uses physical percent complete; the options allow editing it; or it is
        // startTime or endTime.
        if(pi.canEdit() || ("PCPHYS".equalsIgnoreCase(pi.getPropertyName()) && GanttUtil.isPhysicalPercentComplete(model))
        		|| options.canEdit(pi.getPropertyName()) || ("startTime".equalsIgnoreCase(pi.getPropertyName()) || "endTime".equalsIgnoreCase(pi.getPropertyName())) ){
          Col.put("CanEdit", 1);
        }else{
          Col.put("CanEdit", 0);
        }
        
        // This runs after the edit checks, so MXDURATION becomes read-only whenever the project's
        // LOCKDUR sig option is not granted, even if a rule above allowed it.
        if(pi.getPropertyName().equalsIgnoreCase("MXDURATION")&& !bean.getProjectMbo().sigopGranted("LOCKDUR")){
          Col.put("CanEdit", 0);
        }

      }
      // This replaces whatever type was set earlier. The three percent-complete columns always
      // show as floats with the "#" format.
      if("PCPHYS".equalsIgnoreCase(pi.getPropertyName()) || "PCACTHRS".equalsIgnoreCase(pi.getPropertyName()) || "PCTASKCOMP".equalsIgnoreCase(pi.getPropertyName()) ){
    	  Col.put("Type", "Float");
    	  Col.put("Format", "#");
      }

      // CanHide 0 pins columns that are always visible or that ColUtils marks as hidden by their
      // order.
      Col.put("Visible", pi.isAlwaysVisible() || pi.showTable());
      if(pi.isAlwaysVisible() || ColUtils.isHiddenBasedOnOrder(pi))
      {
        Col.put("CanHide", 0);
      }
      else
      {
        Col.put("CanHide", 1);
      }

      // This uses dType, not the possibly changed Type. The PC columns therefore get CanEmpty only
      // if their original type was Int or Float.
      if ("Int".equals(dType) || "Float".equals(dType))
      {
        Col.put("CanEmpty", 1);
      }
      
      Col.put("CanPrint", 1);
      Col.put("CanExport", 1);
      
      // The id column stays in the data for row identity, but it is hidden and cannot be shown,
      // sorted, filtered, printed or exported.
      if ("id".equalsIgnoreCase(pi.getPropertyName()))
      {
        Col.put("CanExport", 0);
        Col.put("CanHide", 0);
        Col.put("CanPrint", 0);
        Col.put("CanSort", 0);
        Col.put("CanFilter", 0);
        Col.put("Visible", 0);
        Col.put("Hidden", 1);
      }

      Header.put(pi.getPropertyName(), pi.getTitle());

      // The Levels header icons are added only to the name column, and MinLevels only when it is
      // positive as well.
      if ("name".equalsIgnoreCase(pi.getPropertyName()) && options.treeIconsInHeader > 0)
      {
        Header.put(pi.getPropertyName() + "Levels", options.treeIconsInHeader);
        if (options.minTreeIconsInHeader > 0)
          Header.put(pi.getPropertyName() + "MinLevels", options.minTreeIconsInHeader);
      }

      // Resources is computed from the row by a grid formula and shown as case-insensitive text,
      // replacing any earlier type.
      if("Resources".equalsIgnoreCase(pi.getPropertyName())){
        Col.put("Formula", "Grid.ResourceFormula(Row)");
        Col.put("CaseSensitive", 0);
        Col.put("Type", "Text");
      }

      // Makes INTSHIFT a dropdown of the model's shifts. The text starts as "|" and each shift
      // adds "|" plus its name, so shifts DAY and NIGHT give "||DAY|NIGHT".
      if("INTSHIFT".equalsIgnoreCase(pi.getPropertyName())){
    	  String strShifts = "|";
    	  String strShiftCon = "|";
    	  for (Object shift : shifts.toArray()) {
    		  strShifts = strShifts +strShiftCon + (String)shift;
		  }
    	  Col.put("Defaults", strShifts );
    	  Col.put("Button", "Defaults");
    	  Col.put("Type", "Select");
      }

      // The supervisor suggestions come from a fresh PERSON query for each call, built for the
      // model's project id.
      if("SUPERVISOR".equalsIgnoreCase(pi.getPropertyName())){

    	  Col.put("Suggest", getSupervisorlookup(model.getProjectId()));

      }

      // One filter menu string per column, chosen by data type. These become the <name>MenuItems
      // attributes on the filter row.
      filterMenus.put(pi.getPropertyName(), UIHelper.getTGFilterMenuForTypeAsString(pi.getDataType()));
    }

    /*
     * If startTime or endTime were not defined, they are added here.
     * For CGRPASSIGN and the assignment view they are added hidden.
     */
    boolean isGCM = model.getUseWith()!= null && model.getUseWith().equalsIgnoreCase("CGRPASSIGN");
    // True only when this object is the resource tree grid subclass. That subclass and CGRPASSIGN
    // models get the fallback time columns in hidden form.
    boolean isAssignmentViewInGA = this instanceof ILogGanttModelToResourceTreeGridUIBuilder;

    if (!hasStartTime)
    {
      Log.debug("Missing startTime... will dynamically add it.  This shoud not happen.");

      // The fallback column keeps the Gantt's GanttStart and GanttEnd valid. It is editable unless
      // in Resources mode. Because addColumn is called with visible true, the hidden variant below
      // must clear Visible and CanHide itself.
      JSONObject startTimeColumn = this.addColumn(Header, Cols, "startTime", "Start Time", "Date", true, (this.uiOptions.mode != UIMode.Resources));
      startTimeColumn.put("Format", "h");
      if (isGCM || isAssignmentViewInGA)
      {
        startTimeColumn.put("Visible", false);
        startTimeColumn.put("CanHide", 0);
        startTimeColumn.put("Hidden", 1);
      }
    }

    if (!hasEndTime)
    {
      Log.debug("Missing endTime... will dynamically add it.  This shoud not happen.");

      JSONObject endTimeColumn = this.addColumn(Header, Cols, "endTime", "End Time", "Date", true, (this.uiOptions.mode != UIMode.Resources));
      endTimeColumn.put("Format", "h");
      if (isGCM || isAssignmentViewInGA)
      {
        endTimeColumn.put("Visible", false);
        endTimeColumn.put("CanHide", 0);
        endTimeColumn.put("Hidden", 1);
      }
    }
    // Each internal field becomes a read-only column. Its visible flag also sets CanHide, CanPrint
    // and CanExport, so an invisible field cannot be shown, printed or exported.
    for (InternalField f : internalFields)
    {
      if((schedulerPlusFieldsMap.containsKey(f.id)) && !(SKDAppService.isLicensePresent("SCHEDULER_PLUS")))
      {
        continue;
      }
      JSONObject Col = new JSONObject();
      Cols.add(Col);
      Col.put("Name", f.id);
      // The field's number is looked up in ColUtils.MAXIMO_TO_TREEGRIDMAP to get the TreeGrid
      // type.
      Col.put("Type", ColUtils.MAXIMO_TO_TREEGRIDMAP.get(f.maxType));
      Col.put("CanEdit", 0);
      Col.put("Visible", f.visible);
      Col.put("CanHide", f.visible);
      Col.put("CanPrint", f.visible);
      Col.put("CanExport", f.visible);
      if (f.format != null)
      {
          Col.put("Format", f.format);
      }
      // Only fields with a label get a tooltip and a header title.
      if (f.label != null)
      {
        Col.put("Tip", f.label);
        Header.put(f.id, f.label);
      }
    }

    // A hook for subclasses. It does nothing here and runs after the internal fields and before
    // _Resources.
    this.addAdditionalColumns(Cols);

    //--- a column for formula ganttresources
    this.addColumn(Header, Cols, "_Resources", "_Resources", "Text", false, true);

    // The column named by GanttResources below. addColumn with visible false also turns off hide,
    // print and export.
    UIHelper.setAutoExpand(Cols, Header);

    /*
    ----------------------------------------------
    RightCols
    ----------------------------------------------
    */
    JSONArray RightCols = new JSONArray();
    root.put("RightCols", RightCols);

    /*
    ----------------------------------------------
    Gantt
    ----------------------------------------------
    */
    JSONObject Gantt = new JSONObject();
    RightCols.add(Gantt);
    Gantt.put("Name", "G");
    Gantt.put("Type", "Gantt");

    // GanttCalendar is set again further down to "_GCAL", and that later put replaces this value.
    Gantt.put("GanttCalendar", 1);

    Gantt.put("GanttRunSummaryIdPrefix", "");

    //--- no row height update when paging (for example in pager year and month)
    Gantt.put("GanttPagingUpdateHeight", "0");

    if (!options.ganttCanHide)
    {
      Gantt.put("CanHide", 0);
    }

    Gantt.put("GanttShowBounds", 0);
    // These names must match existing columns. The fallback columns after the loop make sure both
    // exist.
    Gantt.put("GanttStart", "startTime");
    Gantt.put("GanttEnd", "endTime");
    Gantt.put("GanttComplete", GanttUtil.getGanttComplete(model));
    Gantt.put("GanttCheckTime", 3000);

    // The same units value is used both for the chart display units and for the data units.
    Gantt.put("GanttUnits", this.getGanttUnits());
    Gantt.put("GanttDataUnits", this.getGanttUnits());

    //--- Display drag tips while dragging
    Gantt.put("GanttDragTip", 31);
    Gantt.put("GanttDragTipDateFormat", "h");
    Gantt.put("GanttDragTipDurationFormat", "hh:mm");

    // _NWPARTS and _GCAL are internal fields, so each row supplies its own marked periods and
    // calendar.
    Gantt.put("GanttMark", "_NWPARTS");
    Gantt.put("GanttCalendar", "_GCAL");
    Gantt.put("GanttHover", 2);
    Gantt.put("GanttSlack", 1);

    Gantt.put("GanttStrict", 0);

    Gantt.put("GanttTask", this.getGanttTask());
    Gantt.put("GanttMarkIncorrectDependencies", 2);
    Gantt.put("GanttMarkDisabledDependencies", 2);

    Gantt.put("GanttCorrectDependencies", 0);
    Gantt.put("GanttDragDependenciesBetween", 2);
    Gantt.put("GanttDependencyTip", "");
    Gantt.put("GanttAssignDependencies", 0);
    Gantt.put("GanttDependencyColor", 0);
    Gantt.put("GanttDependencyIcons", 1);
    // Also an internal field. The Gantt reads each row's descendants from it.
    Gantt.put("GanttDescendants", "_TG_DESENDANTS");
    Gantt.put("GanttCheckDependencies", 3);
    Gantt.put("GanttAllDependencies", 4);

    Gantt.put("GanttHtmlRight", "");
    Gantt.put("GanttHtmlLeft", "");

    Gantt.put("GanttResources", "_Resources");
    Gantt.put("GanttResourcesAssign", 3);
    Gantt.put("GanttRunSelect", 5);

    Gantt.put("GanttTip", "*name*");

    Gantt.put("GanttRunTip", "*2*");

    // Run bars are read from the RUN internal column. The Run and PMRun defs fill it with the
    // ganttrunsum formula.
    Gantt.put("GanttRun", "RUN");

    // The menu items depend on the UI mode and the app name; see getGanttMenu.
    Gantt.put("GanttMenu", this.getGanttMenu(this.uiOptions, bean));

    Gantt.put("GanttRunResize", "All");

    // This runs after the settings above, so anything addCommonGantt or addCommonGanttStartEnd put
    // under the same key replaces them.
    this.addGanttConfiguration(Gantt, model, this.userInfo.getTimeZone());

    String projType = model.getProjectType();

    boolean showmaintoper = model.getShowMaintOperFlag();

    Log.debug("Work Period Info.  Show Maintenance/Operation?[{}], Project Type: {}, Use With: {}", showmaintoper, projType, model.getUseWith());

    //--- work period info is never shown in resource mode
    if ((this.uiOptions.mode != UIMode.Resources) &&
        (("RLASSIGN".equals(model.getUseWith())) ||
            (projType == null ||
                (showmaintoper==false) ||
                ((projType != null) && (projType.equalsIgnoreCase("ASSETSCHD") == false) &&
                    (projType.equalsIgnoreCase("LOCSCHD") == false)))))
    {
      // Added only outside Resources mode, and only when one of these holds: the model is
      // RLASSIGN; the project type is null; the maintenance/operation flag is off; or the type is
      // neither ASSETSCHD nor LOCSCHD. For example, an ASSETSCHD project with the flag on and no
      // RLASSIGN gets no work periods.
      GanttUtil.addWorkPeriodInfo(Gantt, model, bean.getSchedulerProperties(), model.getShifts());
    }

    GanttUtil.addGanttZooms(root, skdUIInfo, options, bean, Gantt);

    JSONArray Head = new JSONArray();
    root.put("Head", Head);

    JSONObject Filter1 = new JSONObject();
    Head.add(Filter1);
    Filter1.put("Kind", "Filter");
    Filter1.put("id", "Filter");
    // The filter row's name is overridden only when the Gantt options give one.
    if (options.ganttOptions.filterName != null)
    {
      Filter1.put("Name", options.ganttOptions.filterName);
    }

    Filter1.put("Visible", options.filterVisible);

    // The keys come from the column loop, so only columns that passed its filters get menu items.
    for (Entry<String, String> me : filterMenus.entrySet())
    {
      Filter1.put(me.getKey()+"MenuItems", me.getValue());
    }

    // Each range column gets a Defaults button with two fixed items. Only the STATUS column also
    // gets DefaultFilter.
    for (String s : filterRangeMenus)
    {
      Filter1.put(s+"Range", 1);
      Filter1.put(s+"Button", "Defaults");
      Filter1.put(s+"Defaults", "|*FilterOff|*RowsAll");
      if(s.equals("STATUS"))
      {
        Filter1.put(s+"DefaultFilter", 1);
      }
    }

    JSONArray Solids = new JSONArray();
    root.put("Solid", Solids);

    // The custom group row appears only when enabled and at least one column can be grouped. Its
    // List and Cols are built from the groupable names joined with "|".
    if (options.customGrouping && groups.size() > 0)
    {
      JSONObject Group = new JSONObject();
      Solids.add(Group);
      Group.put("Kind", "Group");
      Group.put("Cells", "List,Custom");
      Group.put("ListWidth", 165);
      Group.put("ListCustom", "unknown");

      StringBuilder flds = new StringBuilder();
      for (String s : groups)
      {
        if (flds.length() > 0)
        {
          flds.append("|");
        }

        flds.append(s);
      }

      // With groupable columns A and B, List becomes "|none|A|B" and Cols becomes "||A|B". Each
      // list entry then lines up with a column entry, and "none" lines up with an empty one.
      Group.put("List", "|none|" + flds.toString());
      Group.put("Cols", "||" + flds.toString());
    }

    // The empty Type turns off the built-in pager. The pagers defined below are used instead.
    JSONObject defaultPager = root.Pager();
    defaultPager.put("Type", ""); //--- disable default gantt pager

    JSONArray Pagers = new JSONArray();
    root.put("Pagers", Pagers);
    JSONObject Pager = new JSONObject();
    Pagers.add(Pager);
    // A hidden, non-printable pager is always added first. Year and month pagers may follow it.
    Pager.put("Name", "Pager");
    if (options.ganttOptions.pagerName != null)
      Pager.put("Name", options.ganttOptions.pagerName);
    Pager.put("Visible", 0);
    Pager.put("CanPrint", 0);
    Pager.put("CanHide", 0);
    Pager.put("CanExport", 0);

    // In Hidden pager mode, no year or month pager is added and RightCols is not given an
    // auto-expand resizer.
    if (options.pagerMode != PagerMode.Hidden)
    {
      boolean yearVisible = true;
      boolean monthVisible = true;
      // Smart mode measures the project's start-to-end span. A 100-day span shows the month pager
      // but not the year pager.
      if (options.pagerMode == PagerMode.Smart)
      {
        IlvDuration dur = new IlvTimeInterval(projectDates.getStart(), projectDates.getEnd()).getDuration();
        yearVisible = this.isYearPagerVisible(dur);
        monthVisible = this.isMonthPagerVisible(dur);
      }

      if (yearVisible)
      {
        Pager = new JSONObject();
        Pagers.add(Pager);
        Pager.put("Name", "year");
        Pager.put("Caption", bean.label("year"));
        Pager.put("Type", "Gantt");
        Pager.put("PageSize", "y");
        Pager.put("Format", "yyyy");
        Pager.put("ChartSize", 0);
        Pager.put("Click", 2);
        Pager.put("DblClick", 4);
        Pager.put("ShowUsedPages", 1);

        Pager.put("CanPrint", 0);
        Pager.put("CanHide", 1);
        Pager.put("CanExport", 0);
      }

      if (monthVisible)
      {
        Pager = new JSONObject();
        Pagers.add(Pager);
        Pager.put("Name", "month");
        Pager.put("Caption", bean.label("month"));
        Pager.put("Type", "Gantt");
        Pager.put("PageSize", "M");
        Pager.put("Format", "MMMM");
        Pager.put("ChartSize", "y");
        Pager.put("Click", 2);
        Pager.put("DblClick", 4);
        Pager.put("ShowUsedPages", 1);

        Pager.put("CanPrint", 0);
        Pager.put("CanHide", 1);
        Pager.put("CanExport", 0);
      }

      //--- Toggle visibility of pagers based on presentation options
      JSONObject appOptions = bean.getPresentationOptions();
      // The hide_pagers presentation option hides every pager in the list, including the first
      // one.
      if (appOptions != null && Boolean.TRUE.equals(appOptions.get("hide_pagers")))
      {
        for (Object pagerObject : Pagers)
        {
          ((JSONObject) pagerObject).put("Visible", Boolean.FALSE);
        }
      }

      UIHelper.setAutoExpand(RightCols, Header, "_gresizer");
    }

    //--- add the toolbar
    GanttUtil.createAndAddToolbar(root, options);

    // The info row is built only in Activities and Resources modes.
    if (options.mode == UIMode.Activities || options.mode == UIMode.Resources)
    {
      GanttUtil.buildInfoRow(root, model, options);
    }

    return root;
  }

  /**
   * Resource views of apps whose name ends in ASSIGN also get the ToggleTiledMode item. All others
   * get the four zoom items only.
   */
  protected String getGanttMenu(UIOptions opts, BaseTreeGridMiniAppBean bean)
  {
    if (opts.mode == UIMode.Resources && bean.getAppName() != null && bean.getAppName().endsWith("ASSIGN"))
    {
      return "ZoomBar,ZoomAll,ZoomFit,ZoomWork,ToggleTiledMode";
    }
    return "ZoomBar,ZoomAll,ZoomFit,ZoomWork";
  }

  /**
   * Changes the list in place before the column loop reads it. If the requested column is not in
   * the list, moveCol is -1, which is never greater than desc, so nothing moves.
   */
  protected void preprocessColumns(UIOptions opts, MXGanttModel model, IGanttConfigInfo info, List<IMXGanttPropertyInfo> columns)
  {
    // if the option is specified and that column comes after the description column (name), move it before the description column
    if (opts.columnBeforeDescription != null)
    {
      // Both indexes are -1 when the column is absent. A missing description column (desc == -1)
      // makes any present column count as "after" it, and that case falls into the desc <= 0
      // branch, which moves the column to the front.
      int desc = columnIndexOf(columns, "name");
      int moveCol = columnIndexOf(columns, opts.columnBeforeDescription);

      if (moveCol > desc)
      {
        //--- the name column is first (or missing), so move the column to the front
        if (desc <= 0)
        {
          IMXGanttPropertyInfo pinfo = columns.remove(moveCol);
          columns.add(0, pinfo);
        }
        else
        {
          //--- remove the column and reinsert it at the index of the description so it is always before it
          IMXGanttPropertyInfo pinfo = columns.remove(moveCol);
          // For example, with [A, name, B, C] and C requested, desc is 1 and moveCol is 3. C is
          // removed and put back at index 1, giving [A, C, name, B].
          columns.add(desc, pinfo);
        }
      }
    }
  }

  /**
   * A hook that subclasses may override. The common Gantt settings are added before the start and
   * end settings, so the latter replace any shared keys.
   */
  protected void addGanttConfiguration(JSONObject gantt, MXGanttModel model, TimeZone timeZone)
  {
    GanttUtil.addCommonGantt(gantt, this.uiOptions);
    GanttUtil.addCommonGanttStartEnd(gantt, model, timeZone);
  }

  /**
   * Finds the column ordinal based on the column name.
   * @param columns
   * @param name
   * @return return the column ordinal based on the name, or -1 if not found
   */
  public static int columnIndexOf(List<IMXGanttPropertyInfo> columns, String name)
  {
    // The search returns the first exact, case-sensitive match. A null list or name gives -1, as
    // does no match.
    if (columns == null || name == null)
    {
      return -1;
    }

    int s = columns.size();
    for (int i = 0; i < s; ++i)
    {  
      if (name.equals(columns.get(i).getPropertyName()))
      {
        return i;
      } 
    }

    return -1;
  }

  /**
   * Summary rows compute startTime and endTime from their children, using the ganttstart and
   * ganttend formulas in CalcOrder. Both stay editable through the all-edit Gantt setting.
   */
  protected JSONObject addDefSUM(IMXGanttModel model)
  {
    JSONObject Def = new JSONObject();
    Def.put("Name", "SUM");
    Def.put("Calculated", 1);
    Def.put("CalcOrder", "startTime,endTime");
    Def.put("startTimeFormula", "ganttstart(null,null,1)");
    Def.put("endTimeFormula", "ganttend(null,null,1)");

    Def.put("GGanttIcons", 1);

    Def.put("DefEmpty", "");
    Def.put("DefParent", "");

    Def.put("GGanttClass", "SKDSummary");

    Def.put("GGanttSummary", 0);

    Def.put("GGanttEdit", "all");

    Def.put("startTimeCanEdit", 1);
    Def.put("endTimeCanEdit", 1);

    return Def;
  }

  /**
   * Rows of this def show runs. RUN is summed from RunData child rows, and startTime, endTime and
   * DUR are derived from the run, so all three are read-only. The move modes come from the
   * overridable getters below.
   */
  protected JSONObject addDefRun()
  {
    JSONObject Def = new JSONObject();
    Def.put("Name", "Run");
    Def.put("Calculated", 1);
    Def.put("CDef", "Run");

    Def.put("GGanttSummaryCDef", "RunData");
    Def.put("RUNFormula", "ganttrunsum()");

    Def.put("RUNUndo", "1");
    Def.put("RUNNoUpload", "1");

    Def.put("GGanttSummaryCols", this.getRunDataColumns());

    Def.put("GGanttRun", "RUN");

    Def.put("GGanttRunStart", "startTime");
    Def.put("GGanttRunEnd", "endTime");
    Def.put("GGanttRunDuration", "DUR");

    // When RUN is empty the formulas give an empty string instead of calling the run functions.
    Def.put("startTimeFormula", "RUN?ganttrunstart():\"\"");
    Def.put("endTimeFormula", "RUN?ganttrunend():\"\"");
    Def.put("startTimeCanEdit", 0);
    Def.put("endTimeCanEdit", 0);
    Def.put("DURFormula", "ganttrunduration()");
    Def.put("DURCanEdit", "0");
    Def.put("DURNoUpload", "1");

    Def.put("GGanttRunMove", this.getDefaultGanttRunMove());

    //--- Horizontal only movement
    Def.put("GGanttRunMoveAlt", this.getDefaultGanttRunMoveHorzOnly());

    Def.put("GGanttRunMoveShift", this.getDefaultGanttRunMoveVertOnly());

    Def.put("GGanttRunAdjust", "Error,NoRound");
    Def.put("GGanttRunErrorsShift", 24);
    Def.put("GGanttRunSummary", 0);
    Def.put("GGanttRunHtml", "*2*");


    Def.put("GGanttStart", "");
    Def.put("GGanttEnd", "");
    Def.put("GGanttDuration", "");

    Def.put("NoUpload", 1);
    Def.put("startTimeUndo", 0);
    Def.put("endTimeUndo", 0);
    Def.put("DURUndo", 0);
    // RUNUndo was set to "1" above. This later put replaces it with 0.
    Def.put("RUNUndo", 0);

    return Def;
  }

  /**
   * Default moves for a plain run drag.
   */
  protected String getDefaultGanttRunMove()
  {
    return "All,Move,Selected,Entire,Clear,Mouse";
  }

  /**
   * The same as the default plus Vert. It is used with the Shift key.
   */
  protected String getDefaultGanttRunMoveVertOnly()
  {
    return "All,Move,Selected,Entire,Clear,Mouse,Vert";
  }

  /**
   * Uses Slide instead of Move. It is used with the Alt key, for horizontal-only moves.
   */
  protected String getDefaultGanttRunMoveHorzOnly()
  {
    return "All,Slide,Selected,Entire,Clear,Mouse";
  }

  /**
   * The column list for summary runs, read by the Run def's GGanttSummaryCols. Subclasses may
   * change it.
   */
  protected String getRunDataColumns()
  {
    return "startTime,endTime,,Type,name,_SKDRunClass,Tip,Id";
  }

  /**
   * The hidden child rows whose data the Run def sums into RUN. Filtering ignores them.
   */
  protected JSONObject addDefRunDataRow()
  {
    JSONObject Def = new JSONObject();
    Def.put("Name", "RunData");
    Def.put("Visible", 0);
    Def.put("Hidden", 1);
    Def.put("CanFilter", 0);

    return Def;
  }

  /**
   * The PM variant of Run. It is summed from PMRunData, with editable start, end and duration.
   * Moves are slide-only by mouse, and there is no adjust or resize mode.
   */
  protected JSONObject addDefPMRun()
  {
    JSONObject Def = new JSONObject();
    Def.put("Name", "PMRun");
    Def.put("Calculated", 1);
    Def.put("CDef", "PMRun");

    Def.put("GGanttSummaryCDef", "PMRunData");
    Def.put("RUNFormula", "ganttrunsum()");

    Def.put("RUNUndo", "1");

    Def.put("GGanttSummaryCols", "startTime,endTime,,Type,name,Class,Tip,Id");

    Def.put("GGanttRun", "RUN");

    Def.put("GGanttRunStart", "startTime");
    Def.put("GGanttRunEnd", "endTime");
    Def.put("GGanttRunDuration", "DUR");

    Def.put("startTimeFormula", "ganttrunstart()");
    Def.put("endTimeFormula", "ganttrunend()");
    Def.put("startTimeCanEdit", 1);
    Def.put("endTimeCanEdit", 1);

    Def.put("DURFormula", "ganttrunduration()");
    Def.put("DURCanEdit", "1");

    Def.put("GGanttRunAdjust", "");
    Def.put("GGanttRunMove", "Slide,Mouse");
    Def.put("GGanttRunResize", "");

    Def.put("GGanttRunErrorsShift", 16);
    Def.put("GGanttRunSummary", 0);
    Def.put("GGanttRunHtml", "*2*");

    Def.put("GGanttStart", "");
    Def.put("GGanttEnd", "");
    Def.put("GGanttDuration", "");

    Def.put("NoUpload", 1);
    Def.put("startTimeUndo", 0);
    Def.put("endTimeUndo", 0);
    Def.put("DURUndo", 0);
    Def.put("RUNUndo", 0);

    return Def;
  }

  /**
   * The children of PMRun rows. They are hidden but not marked Hidden and carry the same
   * slide-only movement.
   */
  protected JSONObject addDefPMRunDataRow()
  {
    JSONObject Def = new JSONObject();
    Def.put("Name", "PMRunData");
    Def.put("Visible", 0);
    Def.put("GGanttRunMove", "Slide,Mouse");
    Def.put("GGanttRunAdjust", "");
    Def.put("GGanttRunResize", "");

    return Def;
  }

  /**
   * Defines one row def per row kind, each with its own name-column icon. PM inherits from PMRun,
   * and WO_SUM and TASK_SUM inherit from SUM, so those rows get run or summary behaviour as well.
   */
  protected void addDefIcons(JSONArray Defs)
  {
    JSONObject Def = new JSONObject();
    Defs.add(Def);
    Def.put("Name", "PM");
    Def.put("Def", "PMRun");
    Def.put("nameIcon", "miniapps/scheduler/tr_preventiveMaintenance.png");
    Def.put("nameIconWidth", 30);

    Def = new JSONObject();
    Defs.add(Def);
    Def.put("Name", "WO");
    Def.put("nameIcon", "miniapps/scheduler/tr_workorder.gif");
    Def.put("nameIconWidth", 30);

    Def = new JSONObject();
    Defs.add(Def);
    Def.put("Name", "WO_SUM");
    Def.put("Def", "SUM");
    Def.put("nameIcon", "miniapps/scheduler/tr_workorder.gif");
    Def.put("nameIconWidth", 30);

    Def = new JSONObject();
    Defs.add(Def);
    Def.put("Name", "TASK");
    Def.put("nameIcon", "miniapps/scheduler/tr_task.gif");
    Def.put("nameIconWidth", 30);

    Def = new JSONObject();
    Defs.add(Def);
    Def.put("Name", "TASK_SUM");
    Def.put("Def", "SUM");
    Def.put("nameIcon", "miniapps/scheduler/tr_workorder.gif");
    Def.put("nameIconWidth", 30);

    Def = new JSONObject();
    Defs.add(Def);
    Def.put("Name", "ASSIGN");
    Def.put("nameIcon", "miniapps/scheduler/tr_assignment.png");
    Def.put("nameIconWidth", 30);

    Def = new JSONObject();
    Defs.add(Def);
    Def.put("Name", "CRAFT");
    Def.put("nameIcon", "miniapps/scheduler/tr_craft.png");
    Def.put("nameIconWidth", 30);
  }

  /**
   * HIGHLIGHTED never becomes a column. In the work view bean, the two repair facility columns
   * follow the bean's enabled flag.
   */
  protected boolean isColumnInGrid(IMXGanttPropertyInfo pi)
  {
    if ("HIGHLIGHTED".equals(pi.getPropertyName()))
      return false;
    if (this.bean != null && this.bean instanceof SchedulerWorkViewBean && ("REPAIRFACILITY".equals(pi.getPropertyName()) || "REPFACSITEID".equals(pi.getPropertyName())))
    {
      // if rep fac is enabled, then both fields are visible
      // if rep fac is NOT enabled, neither field is visible
      return ((SchedulerWorkViewBean) this.bean).isRepairFacilityEnabled();
    }
    return true;
  }

  /**
   * Overridable. The value here lets the main bar be changed in all ways and shown as a box.
   */
  protected String getGanttTask()
  {
    return "All,Box";
  }

  /**
   * Adds a hidden, read-only column for each of the given properties.
   * @param Cols
   * @param columns
   */
  public void addInternalColumns(JSONArray Cols, List<IMXGanttPropertyInfo> columns)
  {
    // The columns get the same read-only, hidden, non-exportable settings. A SCHEDULER_PLUS field
    // is skipped only when the license check succeeds and says no; if the check throws, the stack
    // trace is printed and the column is still added.
    for (IMXGanttPropertyInfo pi : columns)
    {
      
      if(schedulerPlusFieldsMap.containsKey(pi.getPropertyName()))
      {
        try
        {
          if(!(SKDAppService.isLicensePresent("SCHEDULER_PLUS")))
          {
            continue;
          }
        }
        catch (RemoteException e)
        {
          e.printStackTrace();
        }
        catch (MXException e)
        {
          e.printStackTrace();
        }
      }
      
      
      JSONObject Col = new JSONObject();
      Cols.add(Col);

      Col.put("Name", pi.getPropertyName());

      String dType = ColUtils.getTreeGridTypeFromDataType(pi);

      Col.put("Type", dType);
      Col.put("CanEdit", 0);
      Col.put("Visible", 0);

      Col.put("CanEmpty", 1);
      Col.put("CanHide", 0);
      Col.put("CanPrint", 0);
      Col.put("CanExport", 0);

      
    }
  }

  // 84 days
  boolean isMonthPagerVisible(IlvDuration dur)
  {
    // Returns true for a span of 84 days or more, so exactly 84 days shows the month pager.
    return (dur.getMillis() >= 7257600000L);
  }

  /**
   *
   * @param dur
   * @return true if the duration exceeds 728 days
   */
  boolean isYearPagerVisible(IlvDuration dur)
  {
    // Strictly greater than 728 days, so a span of exactly 728 days hides the year pager.
    return (dur.getMillis() > 62899200000L);
  }

  public void addAdditionalColumns(JSONArray Cols)
  {}

  /**
   * Adds a column to the given columns and its title to the header.
   * @return a column object
   */
  private JSONObject addColumn(JSONObject header, JSONArray cols, String colName, String title, String type, boolean visible, boolean canEdit)
  {
    // Adds the column to cols and its title to the header. An invisible column also cannot be
    // hidden, printed or exported.
    JSONObject Col = new JSONObject();
    cols.add(Col);
    Col.put("Name", colName);
    Col.put("Type", type);
    Col.put("Visible", visible);

    Col.put("CanSort", true);
    Col.put("CanFilter", true);
    Col.put(colName+"Tip", "");
    if ("Text".equals(type)){
    	Col.put("CaseSensitive", false);
    }

    Col.put("CanEdit", canEdit);

    if (!visible)
    {
      Col.put("CanHide", 0);
      Col.put("CanPrint", 0);
      Col.put("CanExport", 0);
    }

    //--- add the column title to the header
    header.put(colName, title);

    return Col;
  }

  /**
   * Only Activities and Resources are supported. Any other mode throws an
   * UnsupportedOperationException.
   */
  private List<IMXGanttPropertyInfo> resolveColumns(MXGanttModel model, IGanttConfigInfo info, UIMode uiMode)
  {
    if (uiMode == UIMode.Activities)
    {
      return this.getActivityColumns(info);
    }
    else if (uiMode == UIMode.Resources)
    {
      return this.getResourceColumns(info);
    }
    else
      throw new javax.help.UnsupportedOperationException("UIMode " + uiMode + " is unsupported.");

  }

  // By default, the tree grid units.
  public String getGanttUnits()
  {
    // Overridable. getTreeGridUI uses it for both GanttUnits and GanttDataUnits.
    return GanttUnits.getDefaultUnits();
  }

  /**
   * Calls the GanttUtil version of getActivityColumns
   * @see GanttUtil#getActivityColumns(IGanttConfigInfo)
   */
  public List<IMXGanttPropertyInfo> getActivityColumns(IGanttConfigInfo info)
  {
    // A public hook, so subclasses can supply a different activity column list.
    return GanttUtil.getActivityColumns(info);
  }

  /**
   * Calls the GanttUtil version of getResourceColumns
   * @see GanttUtil#getResourceColumns(IGanttConfigInfo)
   * @param info
   * @return list of IMXGanttPropertyInfo
   */
  private List<IMXGanttPropertyInfo> getResourceColumns(IGanttConfigInfo info)
  {
    return GanttUtil.getResourceColumns(info);
  }

}
