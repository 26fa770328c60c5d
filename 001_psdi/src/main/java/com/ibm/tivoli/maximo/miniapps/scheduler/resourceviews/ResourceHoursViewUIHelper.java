/*
 * Builds the TreeGrid layout JSON for a resource hours Gantt view and produces the hover tooltip
 * for one resource row on one date. The getLayoutUI overloads all end in the variant taking a date
 * range. That variant sets grid options, adds visible identity columns, and adds hidden avail,
 * load and overload columns for each group. It then points the Gantt availability settings at
 * those columns and finishes with configureGantt. Column names from the *GroupName helpers and the
 * CSV lists from toCSVString use the same prefixes, so the Gantt settings name the hidden columns
 * in one fixed order. getTooltipForDate finds the resource, gathers shift, bucket and hour
 * figures, and fills an HTML template with them.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.scheduler.AbstractTreeGridMiniAppBean;
import com.ibm.tivoli.maximo.miniapps.scheduler.BaseTreeGridMiniAppBean;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIHelper;
import com.ibm.tivoli.maximo.miniapps.scheduler.UIOptions;
import com.ibm.tivoli.maximo.miniapps.scheduler.compare.max.CompareMaxResourceHoursBean;
import com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data.AlternateAvailHashMap;
import com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.data.ResourceData;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.BucketTextResolver;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.DynamicTooltip;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.GenericTextResolver;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.ResourceTextResolver;
import com.ibm.tivoli.maximo.miniapps.scheduler.tooltips.ShiftTextResolver;
import com.ibm.tivoli.maximo.miniapps.treegrid.TreeGridColumn;
import com.ibm.tivoli.maximo.miniapps.treegrid.UIBuilder;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.IGanttConfigInfo;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.IMXGanttPropertyInfo;
import com.ibm.tivoli.maximo.skd.model.IMXResource;
import com.ibm.tivoli.maximo.skd.model.ISKDUIInfo;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.SKDUIInfo;
import com.ibm.tivoli.maximo.skd.util.Log;
import com.ibm.tivoli.maximo.util.DateRangeWithValue;
import com.ibm.tivoli.maximo.util.Range;
import com.ibm.tivoli.maximo.util.TextReplacement;
import com.ibm.tivoli.maximo.util.buckets.AbstractShiftBucketDataSet;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import psdi.iface.mic.MicUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.webclient.system.session.WebClientSession;

public class ResourceHoursViewUIHelper
{
	public static final String COL_ID        = "id";
	public static final String COL_RESOURCE = "CRAFT";
	public static final String COL_DESCRIPTION = "name";
	public static final String COL_LOAD = "load";
	public static final String COL_OVERLOAD = "overload";
	public static final String COL_AVAIL = "avail";
	public static final String COL_COMMON = "common";

	/**
	 * Reads the skd.avail.overlap property, which is false when unset. When true, getLayoutUI adds
	 * one column group for each model shift beside the common group.
	 */
	public static boolean useOverlappingAvails() throws MXApplicationException
	{
		//DEFAULT is to behave as normal and show single non-overlapping availabilities
		//You can overide by Setting the system properties to TRUE
		return MicUtil.getBooleanProperty("skd.avail.overlap", false);
	}

	/**
	 * Prefixes the group with "avail", for example DAY becomes availDAY. This matches the names
	 * toCSVString builds with useGroup true, so the Gantt finds these columns.
	 */
	public static String availGroupName( String shift )
	{
		return COL_AVAIL + shift;
	}

	public static String loadGroupName( String shift )
	{
		return COL_LOAD + shift;
	}

	public static String overloadGroupName( String shift )
	{
		return COL_OVERLOAD + shift;
	}

	/**
	 * Blocks on the future until the model is ready. Any interruption or failure while loading it
	 * comes out of this call as an exception.
	 */
	public static JSONObject getLayoutUI( WebClientSession sess, BaseTreeGridMiniAppBean bean, UIOptions uiOptions, SKDUIInfo skdUIInfo, Future modelFuture) throws Exception 
	{
		return getLayoutUI( sess, bean, uiOptions, skdUIInfo, (IMXGanttModel)modelFuture.get());
	}

	public static JSONObject getLayoutUI( WebClientSession sess, BaseTreeGridMiniAppBean bean, UIOptions uiOptions, SKDUIInfo skdUIInfo, IMXGanttModel model ) throws Exception 
	{
		// Uses the model's own project start and end as the date range.
		return getLayoutUI( sess, bean, uiOptions, skdUIInfo, model, model.getProjectStartEnd() );
	}

	/**
	 * Returns the builder itself as the layout JSON, after these calls have filled its Cfg,
	 * columns, Gantt, Def and Head sections.
	 */
	public static JSONObject getLayoutUI( WebClientSession sess, AbstractTreeGridMiniAppBean bean, UIOptions uiOptions, SKDUIInfo skdUIInfo, IMXGanttModel model, Range<Date> projectDates ) throws Exception 
	{
		UIBuilder builder = new UIBuilder();

		GanttUtil.addCommonActions( builder, uiOptions );
		GanttUtil.addCommonCFG( sess, builder.Cfg(), uiOptions, bean );
		GanttUtil.addCommonLangCFG( builder, sess.getUserInfo(), skdUIInfo );

		GanttUtil.setCommonPrintExportMenuOptions( builder, sess.getUserInfo() );
		
		GanttUtil.addTreeDef( builder.Def() );
 
		builder.Cfg().put( "AutoUpdate", 0 );
		builder.Cfg().put( "CenterMessage", 1 );
		builder.Cfg().put( "Editing", 0 );
		builder.Cfg().put( "Copying", 0 );
		builder.Cfg().put( "Deleting", 0 );
		builder.Cfg().put( "GroupTree", 1 );
		builder.Cfg().put( "MainCol", "name" );
		builder.Cfg().put( "PrintAllCSS", 1 );

		GanttUtil.createAndAddToolbar( builder, uiOptions );

		GanttUtil.setLeftPanelOptions( builder.Panel(), uiOptions );
		
		// Extra locked columns go to the left panel. A header label is written only when the
		// column has one.
		if (uiOptions.additionalLockedColumns.size() > 0)
		{
			for( TreeGridColumn c : uiOptions.additionalLockedColumns )
			{
				JSONObject Col = builder.addLeftCol( );
				Col.putAll( c.getColumnModel() );
				if (c.getLabel() != null)
				{
					builder.Header().put( c.getId(), c.getLabel() );
				}
			}
		}
		
		JSONObject col = null;
		
		IGanttConfigInfo ganttConfig = model.getGanttConfigInfo();

		// The id column is always added but hidden. The CRAFT column is added only when the config
		// has property info for it.
		IMXGanttPropertyInfo propertyInfo = ganttConfig.getResourcePropertyInfo( COL_ID );
			col = GanttUtil.ColMoveInSectionOnly( ResourceHoursViewUIHelper.hide( builder.addCol( COL_ID, propertyInfo.getTitle() ) ))  ;
		
		propertyInfo = ganttConfig.getResourcePropertyInfo( COL_RESOURCE );
		if ( propertyInfo != null )
		{
			col = GanttUtil.ColMoveInSectionOnly( builder.addCol( COL_RESOURCE, propertyInfo.getTitle() ) );
		}
		
		
		propertyInfo = ganttConfig.getResourcePropertyInfo( COL_DESCRIPTION );
		// The description column has a 200 minimum width and grows by relative width. CanHide 0
		// stops the user hiding it.
		JSONObject descColumn = builder.addCol( COL_DESCRIPTION, propertyInfo.getTitle() );
		
		descColumn.put( "MinWidth", 200 );
		descColumn.put( "RelWidth", 200 );
		descColumn.put( "RelWidthType", 1 );
		descColumn.put( "Overlay", 1 );
		descColumn.put( "Overflow", 1 );
		col = GanttUtil.ColMoveInSectionOnly( descColumn );
		col.put("CanHide", 0);

		// Common is always first, and shift names follow only when overlapping availabilities are
		// on. For common, DAY and NIGHT this gives nine hidden columns, three per group. Print,
		// export and hide are all turned off for them, since they only feed the Gantt availability
		// chart.
		List<String> groups = new ArrayList();
		groups.add(COL_COMMON);
		if ( useOverlappingAvails() )
			groups.addAll( model.getShifts() );
		
		for (String group : groups)
		{
				col = GanttUtil.ColMoveInSectionOnly( hide( builder.addCol( availGroupName( group ))));
				col.put("CanPrint", 0);
				col.put("CanExport", 0);
				col.put("CanHide", 0);
				col = GanttUtil.ColMoveInSectionOnly( hide( builder.addCol( loadGroupName( group ))));
				col.put("CanPrint", 0);
				col.put("CanExport", 0);
				col.put("CanHide", 0);
				col = GanttUtil.ColMoveInSectionOnly( hide( builder.addCol( overloadGroupName( group )) ) );
				col.put("CanPrint", 0);
				col.put("CanExport", 0);
				col.put("CanHide", 0);
		}
		
		
		UIHelper.setAutoExpand( builder.Cols(), builder.Header());


		JSONObject Gantt = builder.addGantt();

		// Receives the same groups list used for the columns just added, so the CSV lists it
		// builds name exactly those columns in matching order.
		configureAvailabilities( bean, Gantt, groups );
		Gantt.put("GanttPaging", true);
		Gantt.put("GanttPagingFixed", 6); 
		Gantt.put("GanttHeaderPaging1", 1);
		Gantt.put("GanttHeaderPaging2", 1);
		Gantt.put("GanttHeaderPaging3", 1);
		Gantt.put("GanttHeaderPaging4", 1);
		// Disable automatic size fitting of the chart
		Gantt.put( "GanttSizeFit", "0" );
		Gantt.put( "GanttMenu", "");

		configureGantt( bean, model, projectDates, Gantt, builder, uiOptions, skdUIInfo );

		UIHelper.setAutoExpand( builder.RightCols(), builder.Header(), "_gresizer" );

		// Defines the CRAFT row type with its icon, which is used for the name column.
		JSONObject Def = builder.addDef();
		Def.put("Name", "CRAFT");
		Def.put("nameIcon", "miniapps/scheduler/tr_craft.gif");
		Def.put("nameIconWidth", 30);

		// Adds a filter row to the head, shown or not according to uiOptions.filterVisible.
		JSONObject Filter = new JSONObject();
		builder.Head().add(Filter);
		Filter.put("Kind", "Filter");
		Filter.put("Visible", uiOptions.filterVisible);

		builder.Cfg().put("VisibleLap", 0);
		builder.Cfg().put("ExpandedLap", 0);
		builder.Cfg().put("ColsLap", 0);
		builder.Cfg().put("ColsPosLap", 0);
		builder.Cfg().put("WidthLap", 1);
		builder.Cfg().put("GanttLap", 0);
		builder.Cfg().put("AutoSortLap", 1);
		builder.Cfg().put("GroupLap", 1);
		builder.Cfg().put("GroupedLap", 1);
		builder.Cfg().put("HoverLap", 1);
		builder.Cfg().put("ScrollLeftLap", 1);
		builder.Cfg().put("SectionWidthLap", 1);
		builder.Cfg().put("PrintLap", 1);
		builder.Cfg().put("ResizingMainLap", 1);
		builder.Cfg().put("ScrollTopLap", 1);
		builder.Cfg().put("SearchLap", 1);
		builder.Cfg().put("SearchedLap", 1);
		builder.Cfg().put("ShowDragLap", 1);
		builder.Cfg().put("SortLap", 1);
		builder.Cfg().put("SortIconsLap", 1);
		builder.Cfg().put("SortedLap", 1);
		builder.Cfg().put("StyleLap", 1);
		builder.Cfg().put("CheckIntervalLap", 1);

		return builder;
	}
	//e.g. for groups = common, DAY, NIGHT & prefixes = avail, load, overload with useGroup,
	//toCSVString returns availcommon,availDAY,availNIGHT,loadcommon,loadDAY,loadNIGHT,overloadcommon,overloadDAY,overloadNIGHT
	private static String toCSVString( List<String> groups, String availPrefix, String loadPrefix, String overloadPrefix, boolean useGroup )
	{
		// Each entry is appended with a leading comma, and substring(1) drops the first comma of
		// each buffer. With null or empty groups the buffers stay empty, and substring(1) throws
		// StringIndexOutOfBoundsException. That cannot happen from getLayoutUI, because groups
		// always holds common there.
		StringBuffer avail = new StringBuffer();
		StringBuffer load = new StringBuffer();
		StringBuffer overload = new StringBuffer();
		StringBuffer result = new StringBuffer();
		if ((groups!=null)&&(!groups.isEmpty()))
		{
			String groupName = "";
			for (String group : groups)
			{
				// With useGroup false, groupName stays empty, so each prefix is repeated once per
				// group. For common and DAY with Yellow, Blue and Red this returns
				// Yellow,Yellow,Blue,Blue,Red,Red, one entry for each column in GanttAvailability.
				if (useGroup)
					groupName = group;
				avail.append( String.format( ",%s%s", availPrefix, groupName) );
				load.append( String.format( ",%s%s", loadPrefix, groupName) );
				overload.append( String.format( ",%s%s", overloadPrefix, groupName) );
			}
		}		
		result.append(avail.substring(1)).append(",").append(load.substring(1)).append(",").append(overload.substring(1));
		return result.toString();
	}

	private static void configureAvailabilities( AbstractTreeGridMiniAppBean bean, JSONObject Gantt, List<String> groups )
	{
		// Lists the hidden column names, all avail columns first, then load, then overload. The
		// class, position and other CSV lists below follow that same order.
		Gantt.put("GanttAvailability", toCSVString( groups, COL_AVAIL, COL_LOAD, COL_OVERLOAD, true ) );
		Gantt.put("GanttAvailabilityJoin", 0 );
		// The compare bean draws overload in Blue, like load. Other beans draw it in Red.
		if( (Object) bean instanceof CompareMaxResourceHoursBean)
		{
			Gantt.put( "GanttAvailabilityClass", toCSVString( groups, "Yellow", "Blue", "Blue", false ) );	
		}
		else
		{
		Gantt.put( "GanttAvailabilityClass", toCSVString( groups, "Yellow", "Blue", "Red", false ) );
		}
		Gantt.put( "GanttAvailabilityTransparent", 2 );
		Gantt.put( "GanttAvailabilityTextRepeat", 5000  );
		// Avail columns get horizontal position 1 and vertical position 0. Load and overload both
		// get 2 and 3.
		Gantt.put( "GanttAvailabilityHPos", toCSVString( groups, "1", "2", "2", false ) );
		Gantt.put( "GanttAvailabilityVPos", toCSVString( groups, "0", "3", "3", false ) );
	}

	/**
	 * Sets the column invisible and returns the same object, so it can wrap builder.addCol inline.
	 */
	public static JSONObject hide(JSONObject col)
	{
		col.put("Visible", false);
		return col;
	}

	/**
	 * Uses the model's project start and end as the date range.
	 */
	public static void configureGantt(BaseTreeGridMiniAppBean bean, IMXGanttModel model, JSONObject Gantt, UIBuilder builder, UIOptions options, ISKDUIInfo uiInfo) throws MXException, IOException
	{
		configureGantt( bean, model, model.getProjectStartEnd(), Gantt, builder, options, uiInfo );
	}
	/**
	 * Adds work periods for the model's shifts, common Gantt options, start and end in the bean's
	 * time zone, zoom levels, and locale date formats.
	 */
	public static void configureGantt(AbstractTreeGridMiniAppBean bean, IMXGanttModel model, Range<Date> projectDates, JSONObject Gantt, UIBuilder builder, UIOptions options, ISKDUIInfo uiInfo) throws MXException, IOException
	{
		GanttUtil.addWorkPeriodInfo( Gantt, model, bean.getSchedulerProperties(),model.getShifts() );
		GanttUtil.addCommonGantt( Gantt, options );
		GanttUtil.addCommonGanttStartEnd( Gantt, model, bean.getTimeZone(), true );

		GanttUtil.addGanttZooms( builder, uiInfo, options, bean, Gantt );

		GanttUtil.updateFormatForLocale( builder.Format(), bean.getUserInfo(), uiInfo );
	}

	/**
	 * Returns null when the resource is not found, when both load and availability are zero, when
	 * the template fails to load, or when an IOException is caught. Otherwise it returns a tooltip
	 * whose htmlTip is the filled template.
	 */
	public static DynamicTooltip getTooltipForDate(AbstractTreeGridMiniAppBean bean, IMXGanttModel model, String id, Date d) throws MXException, RemoteException, InterruptedException, ExecutionException
	{
		Log.debug("Fetching Resource Hours ToolTip for Date: {}, for Row: {}", d, id);
		try
		{
			IMXResource res = null;
			// Only Schedule and MXGanttModel models can resolve the id. Any other model leaves res
			// null, and the method returns null.
			if (model instanceof Schedule)
			{
				res = ((Schedule) model).getResourceManager().getResourceForId(id);
			}
			else if (model instanceof MXGanttModel)
			{
				res = (IMXResource) GanttUtil.findResourceById(id, ((MXGanttModel) model).getRootResource(), (MXGanttModel) model);
			}

			if (res != null)
			{
				// Shift info is looked up at the resource level first, then at the project level.
				// It may stay null, and it is still passed to ShiftTextResolver later.
				AbstractTreeGridMiniAppBean.ShiftInfo shiftInfo = bean.getShiftWorkPeriodInfoForDate(res, model, d);
				if (shiftInfo == null) //We need to check whether it's on the project level
				{
					Log.debug("No Shift Information at the resource level, will check the project level");
					shiftInfo = bean.getShiftWorkPeriodInfoForDate(model, d);

					if (shiftInfo == null)
					{
						Log.debug("No Shift Info for Date: {}", d);
					}
				}

				ResourceData chartData = ResourceHoursViewModelHelper.getResourceChartData(res);

				AbstractTreeGridMiniAppBean.BucketInfo bucketInfo = null;
				// Bucket info is set only when both datasets exist, availability is a shift bucket
				// dataset, and the bucket key computed from the date has an entry. In that case
				// BucketTextResolver is used instead of ShiftTextResolver.
				if (chartData.availabilityDataSet != null && chartData.loadDataSet != null)
				{
					if (AbstractShiftBucketDataSet.class.isInstance(chartData.availabilityDataSet))
					{
						AbstractShiftBucketDataSet bucketDs = (AbstractShiftBucketDataSet) chartData.availabilityDataSet;

						String key = bucketDs.calculateKey(d);
						DateRangeWithValue result = bucketDs.get(key);
						if (result != null)
						{
							bucketInfo = new AbstractTreeGridMiniAppBean.BucketInfo();
							bucketInfo.dateRange = result;
							bucketInfo.bucketDataSet = bucketDs;
						}
					}
				}

				double avail = 0;
				double load = 0;
				// The alternate availability map is keyed by project name and the user's
				// connection key. It is passed only to the availability calculation, not the load
				// calculation.
				AlternateAvailHashMap alternateAvailHashMap = ResourceHoursViewModelHelper.getAlternateAvailHashMap( model.getProjectName(), bean.getUserInfo().getConnectionKey(), model.isAlternateAvailEnabled());
				avail = chartData.getAvailableHoursData(model, res, bean.getUserInfo(), d, alternateAvailHashMap);
				load = chartData.getLoadHoursData(model, res, bean.getUserInfo(), d);

				if (load > 0 || avail > 0)
				{
					double laborcrew = 0;
					double addcapacity = 0;
					double addcapacityqtt = 0;
					AbstractTreeGridMiniAppBean.ShiftInfo breakInfo = bean.getShiftBreakInfoForDate(res, model, d);
					IMXActivity modavail = bean.getModAvailForDate(res, model, d);

					// Additional capacity comes from load and availability. The labor crew and
					// quantity figures also use the shift info, which may be null.
					addcapacity = chartData.getAdditionalCapacity(load, avail);
					laborcrew = chartData.getLaborCrewTotalhours(avail, shiftInfo);
					addcapacityqtt = chartData.getAdditionalCapacityQuantity(addcapacity, shiftInfo);

					DynamicTooltip tt = new DynamicTooltip();

					String template = "load_and_avail_tooltip_template";
					String objName = (String) res.getProperty("_OBJECTNAME");
					// Rows whose object name is PLUSAZONE or TOOLITEM are treated as tools. They
					// use the tool template, their quantity equals their additional capacity, and
					// their hours are put as raw numbers instead of formatted durations.
					if ("PLUSAZONE".equalsIgnoreCase(objName) || "TOOLITEM".equalsIgnoreCase(objName)) //Assume this is a tool
					{
						template = "tool_load_and_avail_tooltip_template";
						addcapacityqtt = addcapacity;
					}

					String tip = bean.loadTooltip(template);

					if (tip != null)
					{
						// This resolver formats dates as UTC. The shift or bucket resolver and the
						// resource resolver are added to it below.
						GenericTextResolver resv = new GenericTextResolver(model, bean.getUserInfo())
						{
							protected boolean formatDateAsUTC()
							{
								return true;
							};
						};

						if ("PLUSAZONE".equalsIgnoreCase(objName) || "TOOLITEM".equalsIgnoreCase(objName))
						{
							resv.put("load", load);
							resv.put("avail", avail);
						}
						else
						{
							resv.put("load", formatHHmm(load));
							resv.put("avail", formatHHmm(avail));
						}

						// The addcapacity and addcapacityqtt placeholders are filled only when
						// additional capacity is positive, and laborcrew only when it is positive.
						// Otherwise the resolver gets no value for them.
						if (addcapacity > 0)
						{
							if ("PLUSAZONE".equalsIgnoreCase(objName) || "TOOLITEM".equalsIgnoreCase(objName))
							{
								resv.put("addcapacity", addcapacity);
							}
							else
							{
								resv.put("addcapacity", formatHHmm(addcapacity));
							}
							// %.0f rounds to a whole number, for example 2.6 gives 3.
							resv.put("addcapacityqtt", String.format("%.0f", addcapacityqtt));
						}

						if (laborcrew > 0)
							resv.put("laborcrew", String.format("%.0f", laborcrew));

						if (bucketInfo == null)
						{
							resv.addResolverData(new ShiftTextResolver(shiftInfo, breakInfo, modavail, model, bean.getUserInfo()));
						}
						else
						{
							resv.addResolverData(new BucketTextResolver(bucketInfo, model, bean.getUserInfo()));
						}

						resv.addResolverData(new ResourceTextResolver(res, model, bean.getUserInfo()));

						// Fills the template's dollar-prefixed placeholders with values from the
						// resolver chain built above.
						TextReplacement repl = TextReplacement.newPrefixDollarTextReplacement(resv);

						tt.htmlTip = repl.doReplacements(tip);

						Log.debug("TEMPLATE {}", tt.htmlTip);
						return tt;
					}
					else
					{
						Log.warn("Failed to load tooltip {}", template);
					}
				}
				else
				{
					Log.debug("Load and Availability was 0 for {}", id);
				}
			}
			else
			{
				Log.debug("Failed to find resourse {} in model {}", id, model.getProjectId());
			}
		}
		catch (IOException e)
		{
			Log.error("Failed to create Tooltip", e);
		}
		return null;
	}

	/**
	 * Divides the value by 60 before MXFormat turns it into a duration string. For example, 150
	 * becomes 2.5.
	 */
	private static String formatHHmm(double value)
	{
		double inMinutes = value / (60);
		return MXFormat.doubleToDuration(inMinutes);

	}

}
