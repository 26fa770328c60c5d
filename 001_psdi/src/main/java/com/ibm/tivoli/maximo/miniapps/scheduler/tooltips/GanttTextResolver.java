package com.ibm.tivoli.maximo.miniapps.scheduler.tooltips;

import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.util.TextReplacement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.security.UserInfo;

/**
 * Resolves the tokens of a scheduler tooltip from named values: its own, then those of the
 * resolvers added to it. A token "function:argument" calls a text function by its name.
 */
public class GanttTextResolver implements TextReplacement.TextResolver {

	/** A function of a token: its name, its argument and the resolver it runs in give its text. */
	public interface TextFunction {
		String apply(String name, String argument, GanttTextResolver resolver);
	}

	protected final Map<String, TextFunction> functions = new HashMap<String, TextFunction>();
	protected final IMXGanttModel model;
	protected final UserInfo userInfo;
	/** The named values of this resolver (a Map of name to value). */
	protected Object data = new HashMap<String, Object>();
	private final List<GanttTextResolver> resolvers = new ArrayList<GanttTextResolver>();

	public GanttTextResolver(IMXGanttModel model, UserInfo userInfo) {
		this.model = model;
		this.userInfo = userInfo;
		// ${date:name} and ${time:name}: the date or the time of day of a named date
		functions.put("date", new TextFunction() {
			public String apply(String name, String argument, GanttTextResolver resolver) {
				// Looked up in this resolver's values, then in the added ones. A missing or
				// non-date value gives empty text.
				Object v = resolver.getProperty(resolver.dataMap(), argument);
				return v instanceof java.util.Date ? FormatUtil.formatObject(v, psdi.util.MaxType.DATE, resolver.userInfo, resolver.formatDateAsUTC()) : "";
			}
		});
		functions.put("time", new TextFunction() {
			public String apply(String name, String argument, GanttTextResolver resolver) {
				Object v = resolver.getProperty(resolver.dataMap(), argument);
				return v instanceof java.util.Date ? FormatUtil.formatObject(v, psdi.util.MaxType.TIME, resolver.userInfo, resolver.formatDateAsUTC()) : "";
			}
		});
	}

	/**
	 * data is declared Object, and every lookup reads it as a map through this cast. A subclass
	 * that assigns a non-map would make each lookup throw ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	Map<String, Object> dataMap() {
		return (Map<String, Object>) data;
	}

	public void put(String name, Object value) {
		dataMap().put(name, value);
	}

	/** Adds a resolver whose values are read after this one's. */
	public void addResolverData(GanttTextResolver resolver) {
		resolvers.add(resolver);
	}

	/** The value of a name: in the map, else in the added resolvers, else null. */
	public Object getProperty(Map<String, Object> values, String name) {
		Object v = values == null ? null : values.get(name);
		// Stops at the first non-null. Added resolvers are tried in order, each with its own added
		// resolvers, so a null stored in a map counts as no value.
		for (int i = 0; v == null && i < resolvers.size(); i++) {
			GanttTextResolver r = resolvers.get(i);
			v = r.getProperty(r.dataMap(), name);
		}
		return v;
	}

	/** Whether dates are shown as UTC wall-clock times rather than in the user's zone. */
	protected boolean formatDateAsUTC() {
		return false;
	}

	public String resolve(String in) {
		if (in == null) {
			return "";
		}
		// Only the first colon splits, so "date:a:b" asks date for "a:b". A prefix that names no
		// function is looked up as one whole name.
		int pos = in.indexOf(':');
		if (pos != -1) {
			TextFunction func = functions.get(in.substring(0, pos));
			if (func != null) {
				return func.apply(in.substring(0, pos), in.substring(pos + 1), this);
			}
		}
		return FormatUtil.formatObject(getProperty(dataMap(), in), userInfo, formatDateAsUTC());
	}
}
