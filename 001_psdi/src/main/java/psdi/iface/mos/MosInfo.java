package psdi.iface.mos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An object structure (a MAXINTOBJECT row) with the tree of its objects (MAXINTOBJDETAIL).
 */
public class MosInfo {

	private String intObjectName;
	private String useWithApp;
	private String module;
	private String authApp;
	private String app;
	private boolean selfReferencing;
	private boolean queryOnly;
	private boolean internal;
	private boolean primaryAPI;
	private String restrictWhere;
	private int autoPagingThreshold;
	private List<String> tags = new ArrayList<String>();
	private String processClass;
	private String defClass;

	private MosDetailInfo primaryMosDetailInfo;
	private Map<String, MosDetailInfo> detailsByPath = new HashMap<String, MosDetailInfo>();

	MosInfo(Map<String, Object> row) {
		intObjectName = (String) row.get("INTOBJECTNAME");
		useWithApp = (String) row.get("USEWITH");
		module = (String) row.get("MODULE");
		authApp = (String) row.get("AUTHAPP");
		app = (String) row.get("APP");
		selfReferencing = flag(row.get("SELFREFERENCE"));
		queryOnly = flag(row.get("QUERYONLY"));
		internal = flag(row.get("INTERNAL"));
		primaryAPI = flag(row.get("PRIMARYAPI"));
		restrictWhere = (String) row.get("RESTRICTWHERE");
		Object threshold = row.get("AUTOPAGINGTHRESHOLD");
		// A missing threshold becomes -1, which means no paging.
		autoPagingThreshold = threshold == null ? -1 : ((Number) threshold).intValue();
		processClass = (String) row.get("PROCESSCLASS");
		defClass = (String) row.get("DEFCLASS");
		String tagList = (String) row.get("TAGS");
		if (tagList != null) {
			// Tags are trimmed and empty entries dropped, so "a, ,b" gives [a, b].
			for (String tag : tagList.split(",")) {
				if (tag.trim().length() > 0) {
					tags.add(tag.trim());
				}
			}
		}
	}

	/**
	 * Null and zero are false, any other number is true; a value that is not a Number fails the
	 * cast.
	 */
	static boolean flag(Object value) {
		return value != null && ((Number) value).intValue() != 0;
	}

	void addDetail(MosDetailInfo detail) {
		// A second detail with the same path replaces the first.
		detailsByPath.put(detail.getObjectPath(), detail);
		// The parent must be set before the detail is added, or a child would be taken as primary;
		// if several details have no parent, the last one added wins.
		if (detail.isPrimaryTable()) {
			primaryMosDetailInfo = detail;
		}
	}

	public String getIntObjectName() {
		return intObjectName;
	}

	/**
	 * The external value of the INTUSEWITH domain the structure is used with (INTEGRATION, OSLC,
	 * REPORTING, MIGRATIONMGR, ...).
	 */
	public String getUseWithApp() {
		return useWithApp;
	}

	public String getModule() {
		return module;
	}

	/**
	 * The application whose security authorizes access to the structure.
	 */
	public String getAuthApp() {
		return authApp;
	}

	public String getApp() {
		return app;
	}

	public boolean isSelfReferencing() {
		return selfReferencing;
	}

	public boolean isQueryOnly() {
		return queryOnly;
	}

	public boolean isInternal() {
		return internal;
	}

	public boolean isPrimaryAPI() {
		return primaryAPI;
	}

	/**
	 * The condition number that restricts the records the API gives.
	 */
	public String getRestrictWhere() {
		return restrictWhere;
	}

	/**
	 * Above this count of records a query is paged; -1 for none.
	 */
	public int getAutoPagingThreshold() {
		return autoPagingThreshold;
	}

	/**
	 * The structure's own inbound processing class (a MosProcessImpl subclass), or null when the
	 * records go through MosProcessImpl itself.
	 */
	public String getProcessClass() {
		return processClass;
	}

	/**
	 * The structure's own outbound definition class (a MosDefinitionImpl subclass), or null when
	 * its records are written through MosDefinitionImpl itself.
	 */
	public String getDefClass() {
		return defClass;
	}

	public List<String> getTags() {
		return tags;
	}

	public MosDetailInfo getPrimaryMosDetailInfo() {
		return primaryMosDetailInfo;
	}

	/**
	 * The object of the structure at a path such as "PO/POLINE".
	 */
	public MosDetailInfo getMosDetailInfo(String objectPath) {
		// An exact, case-sensitive path match; null when no object has that path.
		return detailsByPath.get(objectPath);
	}

	/**
	 * The key attributes of the primary object, in key order.
	 */
	public List<psdi.mbo.MboValueInfo> getSortedKeyList() {
		// Fails with a NullPointerException when no primary object was added.
		return primaryMosDetailInfo.getSortedKeyList();
	}
}
