package com.ibm.tivoli.maximo.miniapps.treegrid;

import com.ibm.icu.text.DateFormatSymbols;
import com.ibm.icu.text.DecimalFormatSymbols;
import com.ibm.icu.util.Calendar;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.MiniAppControl;
import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.skd.util.Log;

import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvTimeInterval;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.time.DayOfWeek;
import java.time.temporal.WeekFields;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Pattern;

import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.webclient.system.session.WebClientSession;

/**
 * Utilities for JSON Serialization for TreeGrid
 */
public class TreeGridUtil {

	/**
	 * What the serialization needs of the view that writes: its user, the user's time zone for
	 * dates, and which values are written at all.
	 */
	public interface ITGSerializationHelper {
		UserInfo getUserInfo();

		TimeZone getUserTimeZone();

		boolean isSerializable(String name, Object value);
	}

	TreeGridUtil() {
	}

	/**
	 * Write a value, automatically handling nulls and dates.  All dates are assumed to be MXServer Dates
	 * and must be converted to TimeZone Offset Dates.  The helper will provide the correct TimeZone for the Date
	 * (From the client).
	 * @param jsonWriter
	 * @param name
	 * @param value
	 * @param helper
	 * @throws IOException
	 */
	public static void write(TGJsonWriter jsonWriter, String name, Object value, ITGSerializationHelper helper) throws IOException {
		jsonWriter.name(name);
		writeValue(value,jsonWriter,helper);
	}

	/**
	 * Handle writing a value depending on input type.
	 * @param o
	 * @param jsonWriter
	 * @param helper
	 * @throws IOException
	 */
	private static void writeValue(Object o, TGJsonWriter jsonWriter, ITGSerializationHelper helper) throws IOException {
		// Null becomes an empty string, so a missing value of any type reaches the client as ""
		// rather than JSON null.
		if (o == null) {
			jsonWriter.value("");
			return;
		}

		// Dates are written as a numeric millisecond value shifted into the user's zone, not as
		// text.
		if (o instanceof Date) {
			// Build Date
			jsonWriter.value(toTreeGridDate((Date)o, helper.getUserTimeZone()));
			return;
		}

		if (o instanceof Number) {
			// Number
			jsonWriter.value((Number)o);
			return;
		}

		if (o instanceof Boolean) {
			// Boolean
			jsonWriter.value(((Boolean)o).booleanValue());
			return;
		}

		// Default
		jsonWriter.value(o.toString());
	}

	/**
	 * For non-JSON Serialization, for instance I18n Packs, return the Serialized Value
	 * for the TreeGrid Client.
	 * @param o
	 * @param helper
	 * @return
	 * @throws IOException
	 */
	public static Object toSerializedValue(Object o, ITGSerializationHelper helper) throws IOException {
		if (o == null) {
			return "";
		}
		if (o instanceof Date) {
			return toTreeGridDate((Date)o, helper.getUserTimeZone());
		}
		if (o instanceof Number) {
			return (Number)o;
		}
		if (o instanceof Boolean) {
			return (Boolean)o;
		}
		// A duration that cannot be converted is reported as 0 rather than failing the whole
		// serialization.
		if (o instanceof IlvDuration) {
			try {
				return GanttUtil.IlvDurationToDouble((IlvDuration)o,helper.getUserInfo());
			} catch (Exception e) {
				return 0d;
			}
		}
		// Time intervals have no serialized form and are sent as empty.
		if (o instanceof IlvTimeInterval) {
			return "";
		}

		return o.toString();
	}

	/**
	 *  Convert a Maximo Date into a Time which is corrected for any local timezone offsets relative to UTC.
	 * @param d
	 * @param tz
	 * @return
	 */
	public static long toTreeGridDate(Date d, TimeZone tz) {
		// A null date becomes 0, which the client will read as the epoch rather than as empty.
		if (d == null)
			return 0;

		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// Seconds and milliseconds are dropped before the offset is applied, so TreeGrid dates are
		// always whole minutes; fromTreeGridDate rounds the same way.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		// CORRECT THE OFFSETS
		int off = tz.getOffset(c.getTimeInMillis());  // This is the Current Offset (Timezone + Daylight Savings Time)
		// The offset is added to the instant, so a user zone at UTC-5 (off = -18,000,000) moves
		// the time back five hours and the client sees wall-clock fields. Offset is taken at the
		// rounded instant, so near a daylight-saving change it is the offset of that minute.
		c.add(Calendar.MILLISECOND, -(off * -1));

		return c.getTimeInMillis();
	}

	public static long toTreeGridUTCDate(Date d) {
		if (d == null)
			return 0;

		Calendar c = Calendar.getInstance();
		c.setTimeZone(com.ibm.icu.util.TimeZone.getTimeZone("UTC"));

		// Remove Local Offset
		int off = -com.ibm.icu.util.TimeZone.getDefault().getOffset(d.getTime());
		// Shifts by the server default zone offset, not the user's, so the result depends on where
		// the server runs; toMaximoDate undoes it with the same default zone.
		c.setTimeInMillis(d.getTime()-off);

		// Maintain Round to Minutes
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		return c.getTimeInMillis();
	}

	/**
	 *  Utility Method to convert UTC to Local Time (for Maximo).  This is the inverse of the above function.
	 * @param ltime
	 * @return
	 */
	public static Date toMaximoDate(long ltime) {

		Calendar c = Calendar.getInstance();
		c.setTimeZone(com.ibm.icu.util.TimeZone.getTimeZone("UTC"));

		// Add Local Offset
		int off = -com.ibm.icu.util.TimeZone.getDefault().getOffset(ltime);
		// The offset is read at the incoming UTC value rather than the result, so around a DST
		// change the round trip with toTreeGridUTCDate can be off by the DST delta.
		c.setTimeInMillis(ltime+off);

		return c.getTime();
	}

	/**
	 * This is the opposite of toTreeGridDate.  It translates back to an Maximo Date.
	 * @param ms
	 * @param tz
	 * @return
	 */
	public static Date fromTreeGridDate(long ms, TimeZone tz) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		// CORRECT THE OFFSETS
		int off = tz.getOffset(c.getTimeInMillis());  // This is the Current Offset (Timezone + Daylight Savings Time)
		// Inverse of toTreeGridDate: subtracts the offset read at the shifted instant, which can
		// differ by the DST delta from the offset used going out when the two instants straddle a
		// transition.
		c.add(Calendar.MILLISECOND, off * -1);
		return c.getTime();
	}

	public static JSONObject loadTreeGridLocalizedText(WebClientSession sess, MiniAppControl miniapp) {
		Locale loc = sess.getLocale();

		// is there a custom locale override?
		String customLocale = sess.getRequest().getParameter("_locale");
		// A non-blank _locale request parameter replaces the session locale for this request.
		if (customLocale != null && customLocale.trim().length() > 0) {
			Log.warn("LOCALE is being overridden to {}",customLocale);
			loc = Locale.forLanguageTag(customLocale);
		}

		// Attempt Load
		try {
			return loadLocaleResource(loc, miniapp);
		} catch (IOException | MXException e) {
			// Failure is returned as a reply with Result 1 and a message instead of throwing, so
			// the client always gets a JSON body.
			ReplyBuilder reply = new ReplyBuilder();
			reply.IO().put("Result", 1);
			reply.IO().put("Message", "Failed to load locale resource for " + loc + "; Error: "+e.getMessage());
			return reply;
		}
	}

	/**
	 * Load a json object with just the locale resources.
	 * @param loc
	 * @return
	 * @throws IOException
	 * @throws MXException
	 */
	public static JSONObject loadLocaleResource(Locale loc, MiniAppControl miniapp) throws IOException, MXException {
		// conver the json text object into a properties object
		UIBuilder builder = new UIBuilder();
		builder.Cfg().put("TextVersion", 150001);
		// A locale with no file of its own falls back to language only and then to the base file;
		// null here means even the base file failed.
		String data = loadLocaleResource(loc.toString(),false, miniapp);
		if (data == null)
			throw new IOException("Missing Language Files for " + loc);

		Properties prop = new Properties();
		// load the DEFAULT translation,
		prop.load(new ByteArrayInputStream(loadMiniAppResource("../libraries/treegrid/i18n/orig/Defaults.properties",miniapp).getBytes()));

		Properties locProps = new Properties();
		locProps.load(new StringReader(data));

		// load the LOCALE translation (Clearing the application override of PageSizes and Importing the Defaults)
		locProps.remove("Lang.MenuPrint.PrintPageSizes");
		if (locProps.containsKey("Lang.MenuPrint.PrintPageSizesExt")) {
			// use the extended page sizes in place of the removed PrintPageSizes
			locProps.put("Lang.MenuPrint.PrintPageSizes", locProps.getProperty("Lang.MenuPrint.PrintPageSizesExt"));
		}
		// Locale values override Defaults key by key; keys only in Defaults keep their default
		// text.
		prop.putAll(locProps); // PROVIDE THE DEFAULT TRANSLATIONS

		// load the Translation as a JSON Structure
		populateJSONFromProperties(builder, prop);

		// These print settings are forced to empty after the merge so no translation can supply
		// them.
		setJSONValue(builder,"Lang.MenuPrint.PrintWidth","");
		setJSONValue(builder,"Lang.MenuPrint.PrintHeight","");
		setJSONValue(builder,"Lang.MenuPrint.PrintMarginWidth","");
		setJSONValue(builder,"Lang.MenuPrint.PrintMarginHeight","");
		setJSONValue(builder,"Lang.MenuPrint.PrintPageRoot","");

		return builder;
	}

	/**
	 * Just transform the properties into their JSON Format.
	 * @param jo
	 * @param prop
	 */
	private static void populateJSONFromProperties(JSONObject jo, Properties prop) {
		for (Object key : prop.keySet()) {
			Log.debug("Setting Message: {}={}",key,prop.getProperty((String)key));
			setJSONValue(jo,(String)key, prop.getProperty((String)key));
		}

		// ENSURE THIS TAG IS SET for error messages
		setJSONValue(jo,"Solid.I.id", "NoData");
	}

    /**
     * Set a dotted key as a value in nested JSON objects, creating missing levels.
     * @param jo
     * @param key
     * @param property
     */
    static void setJSONValue(JSONObject jo, String key, String property) {
        int dot = key.indexOf(".");
        if (dot < 0) {
            jo.put(key, property);
        } else {
            String left = key.substring(0,dot);
            // If a shorter key already stored a string at this level, a longer dotted key under it
            // cannot be nested and is dropped with only a debug log. Property iteration order
            // decides which one wins.
            Object oSrc = jo.get(left);
            if (oSrc != null) {
                if (oSrc instanceof JSONObject) {
                    JSONObject o = (JSONObject)oSrc;
                    String right = key.substring(dot+1);
                    setJSONValue(o,right,property);
                } else {
                	Log.debug("Invalid Text key in Text: '{}'.'{}'",key,property);
                }
            } else {
                JSONObject o = new JSONObject();
                jo.put(left, o);
                String right = key.substring(dot+1);
                setJSONValue(o,right,property);
            }
        }
    }


	/**
	 * Load the TreeGrid text resource for a locale, falling back to the language only
	 * and then to the base file.  Returns null if nothing could be loaded.
	 * @param loc
	 * @param failonerror
	 * @return
	 * @throws IOException
	 * @throws MXException
	 */
	public static String loadLocaleResource(String loc, boolean failonerror, MiniAppControl miniapp) throws IOException, MXException {
		String sloc = loc;
		if (sloc != null) {
			// "en_US" becomes "_en_US"; null gives "" so the base TreeGridText.properties is
			// tried.
			sloc = "_" + loc;
		}
		if (sloc == null)
			sloc = "";

		Log.debug("Loading Locale Resources for {}",sloc);
		try {
			String data = loadMiniAppResource("../libraries/treegrid/i18n/TreeGridText" + sloc + ".properties", miniapp);
			if (data == null) {
				if (failonerror)
					throw new IOException("No Localized Resources for " + loc);
				// Strip the country part and retry; without one, fall back to the base file.
				String[] parts = loc.split(Pattern.quote("_"));
				// Retry order is en_US, then en, then the base file, which is loaded with
				// failonerror true so the recursion stops there.
				if (parts.length == 1) {
					return loadLocaleResource(null,true,miniapp);
				}
				return loadLocaleResource(parts[0],false,miniapp);
			}
			return data;
		} catch (Throwable t) {
			Log.warn("IOError loading locale resources for {}",loc);
			return null;
		}
	}

	private static String loadMiniAppResource(String path, MiniAppControl miniapp) {
		return miniapp.loadMiniAppResource(path);
	}

	/**
	 * Add the Default CFG text for going into CFG.Lang
	 * @param root
	 * @param userInfo
	 */
	public static void addCommonLangCFG(JSONObject root, UserInfo userInfo) {
		JSONObject Lang = new JSONObject();
		root.put("Lang", Lang);
		JSONObject Format = new JSONObject();
		Lang.put("Format", Format);
		Format.put("GMT", "1");
		updateTreeGridLangFormatForLocale(Format, userInfo);
	}

	/**
	 * Fill in the locale-specific date, time and number formatting.
	 * @param format
	 * @param userInfo
	 */
	public static void updateTreeGridLangFormatForLocale(JSONObject format, UserInfo userInfo) {

   		DateFormatSymbols dfs = DateFormatSymbols.getInstance(userInfo.getICULocale());
   		format.put("LongDayNames", toStringArray(dfs.getWeekdays()));
   		format.put("ShortDayNames", toStringArray(dfs.getShortWeekdays()));
   		format.put("LongMonthNames", toStringArray(dfs.getMonths()));
   		format.put("LongMonthNames2", toStringArray(dfs.getMonths()));
   		format.put("ShortMonthNames", toStringArray(dfs.getShortMonths()));
   		format.put("AMDesignator", dfs.getAmPmStrings()[0]);
   		format.put("PMDesignator", dfs.getAmPmStrings()[1]);
   		String[] weekDays = dfs.getShortWeekdays();
   		// Null or empty entries are skipped, so the filled values are packed at the front and
   		// trailing slots stay null.
   		String[] Day2CharWeekDays = new String[weekDays.length];

   		int i = 0;
   		for (String week : weekDays) {
   			if (week != null && week.length() >= 2) {
   				Day2CharWeekDays[i++] = week.substring(0,2);
   			} else if (week != null && week.length() > 0) {
   				Day2CharWeekDays[i++] = week;
   			}
   		}
   		// ICU weekday arrays start with an unused empty slot at index 0, which the loop above
   		// skips; toStringArray then appends "null" for each unfilled trailing slot.
   		format.put("Day2CharNames", toStringArray(Day2CharWeekDays));


		WeekFields weekFields = WeekFields.of(userInfo.getLocale());
        DayOfWeek firstDayOfWeek = weekFields.getFirstDayOfWeek();
   		int FirstWeekDay;
   		int FirstWeekYearDay;

   		// Sunday-first locales send 0 for both values; all others send the ISO day number and 3
   		// for FirstWeekYearDay.
   		if (firstDayOfWeek.getValue() == DayOfWeek.SUNDAY.getValue()) {
   			FirstWeekDay = 0;
   			FirstWeekYearDay = 0;
   		} else {
   			FirstWeekDay = firstDayOfWeek.getValue(); // 1 (Monday) through 7 (Sunday)
   			FirstWeekYearDay = 3;
   		}

		// Format (Gantt)
   		format.put("FirstWeekDay",FirstWeekDay);
   		format.put("FirstWeekYearDay",FirstWeekYearDay);

   		// DecimalFormatSymbols
   		DecimalFormatSymbols decfs = DecimalFormatSymbols.getInstance(userInfo.getICULocale());
   		format.put("Percent", String.valueOf(decfs.getPercent()));
   		format.put("DecimalSeparator", String.valueOf(decfs.getDecimalSeparator()));
   		format.put("GroupSeparator", String.valueOf(decfs.getGroupingSeparator()));
	}


	/**
	 * Just concatenate the strings together.
	 * @param items
	 * @return
	 */
	public static Object toStringArray(String[] items) {
		// Separator is added only after the first item, so null or empty input gives "" and null
		// elements appear as "null".
		StringBuilder sb = new StringBuilder();
		if (items != null && items.length > 0) {
			for (String s : items) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(s);
			}
		}
		return sb.toString();
	}
}
