package psdi.iface.mic;

import java.util.HashMap;
import java.util.Map;

/**
 * The integration context of the current thread: properties of the integration request being
 * processed (null when the thread processes none). The REST servlet creates it for each request
 * and destroys it at the end.
 */
public class IntegrationContext {

	/**
	 * One context per thread; a pooled thread keeps its context until destroyCurrentContext
	 * removes it.
	 */
	private static ThreadLocal<IntegrationContext> current = new ThreadLocal<IntegrationContext>();

	private HashMap<String, Object> properties = new HashMap<String, Object>();

	private boolean interactive = false;

	private String apiCsrfToken = null;

	public static IntegrationContext getCurrentContext() {
		return current.get();
	}

	/**
	 * Gives the current thread a new, empty context.
	 */
	public static IntegrationContext createCurrentContext() {
		IntegrationContext ctx = new IntegrationContext();
		// Replaces any context the thread had, dropping its properties.
		current.set(ctx);
		return ctx;
	}

	public static void destroyCurrentContext() {
		current.remove();
	}

	/**
	 * Clears the properties, keeping the context.
	 */
	public void softClearContext() {
		// Unlike destroyCurrentContext, the thread keeps this context, its interactive flag and
		// its token.
		properties.clear();
	}

	public Map<String, Object> getProperties() {
		// The live map, not a copy: changes through it change the context.
		return properties;
	}

	public void setProperties(Map<String, Object> props) {
		if (props != null) {
			// Merges into the existing properties; a null map changes nothing.
			properties.putAll(props);
		}
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * Sets a property; a null value removes it.
	 */
	public void setProperty(String name, Object value) {
		// Removing on null keeps getProperty null, so getBooleanProperty then returns its default.
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	public void setProperty(String name, int value) {
		properties.put(name, Integer.valueOf(value));
	}

	public void setProperty(String name, long value) {
		properties.put(name, Long.valueOf(value));
	}

	public void setProperty(String name, boolean value) {
		properties.put(name, Boolean.valueOf(value));
	}

	public void setIntegerProperty(String name, int value) {
		setProperty(name, value);
	}

	public String getStringProperty(String name) {
		Object v = properties.get(name);
		return v == null ? null : v.toString();
	}

	public Integer getIntegerProperty(String name) {
		Object v = properties.get(name);
		// A non-Integer value is parsed from its text, so a Long 5 or "5" gives 5; text that is
		// not a number throws NumberFormatException.
		return v instanceof Integer ? (Integer) v : v == null ? null : Integer.valueOf(v.toString());
	}

	public Long getLongProperty(String name) {
		Object v = properties.get(name);
		return v instanceof Long ? (Long) v : v == null ? null : Long.valueOf(v.toString());
	}

	/**
	 * A flag property, stored as a Boolean, 1/0 or "1"/"true"; the default when it is not set.
	 */
	public boolean getBooleanProperty(String name, boolean defaultValue) {
		Object v = properties.get(name);
		if (v == null) {
			return defaultValue;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		String s = v.toString();
		// Any other text, such as "yes" or "0", is false.
		return s.equals("1") || s.equalsIgnoreCase("true");
	}

	/**
	 * True in the context of a REST API request (the servlet sets "API" to 1).
	 */
	public boolean isAPICall() {
		Integer api = getIntegerProperty("API");
		// A missing API property, or any value but 1, means not an API call.
		return api != null && api.intValue() == 1;
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public String getAPICsrfToken() {
		return apiCsrfToken;
	}

	public void setAPICsrfToken(String apiCsrfToken) {
		this.apiCsrfToken = apiCsrfToken;
	}

	/**
	 * Adds a record (object name and unique id) to the branch that a bulk request marked with
	 * "branchfilter": only the records of the branch are written in the response.
	 */
	@SuppressWarnings("unchecked")
	public void setupBranchFilter(String mboName, long id) {
		// The filter map is created on the first record added and kept as the branchfilter
		// property.
		Map<String, Object> filter = getBranchFilter();
		if (filter == null) {
			filter = new java.util.HashMap<String, Object>();
			// Each object name maps to a set, so adding the same id twice keeps it once.
			setProperty("branchfilter", filter);
		}
		((java.util.Set<Long>) filter.computeIfAbsent(mboName, k -> new java.util.HashSet<Long>())).add(id);
	}

	/**
	 * The branch of the request by object name (each a set of unique ids), or null.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getBranchFilter() {
		Object filter = getProperty("branchfilter");
		// Any non-Map value under branchfilter counts as no filter.
		return filter instanceof Map ? (Map<String, Object>) filter : null;
	}
}
