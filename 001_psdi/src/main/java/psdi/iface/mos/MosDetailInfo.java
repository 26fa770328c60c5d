package psdi.iface.mos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.mbo.MboSetInfo;
import psdi.mbo.MboValueInfo;
import psdi.server.MXServer;

/**
 * An object of an object structure (a MAXINTOBJDETAIL row): its place in the tree, the relation
 * from its parent and its attributes less those the structure excludes (MAXINTOBJCOLS).
 */
public class MosDetailInfo {

	private String intObjectName;
	private String objectName;
	private String objectPath;
	private String relation;
	private MosDetailInfo parentInfo;
	private List<MosDetailInfo> children = new ArrayList<MosDetailInfo>();
	private boolean invokeExecute;
	private boolean skipKeys;
	private boolean skipDeleteOnReplace;
	private boolean deleteOnParentCreate;
	private Set<String> licenseKeys = new HashSet<String>();
	private Set<String> excluded = new HashSet<String>();
	private Set<String> restricted = new HashSet<String>();
	private Map<String, IfaceColumnInfo> columns;

	/**
	 * Flags are numeric columns; null or zero means false (MosInfo.flag).
	 */
	MosDetailInfo(Map<String, Object> row) {
		intObjectName = (String) row.get("INTOBJECTNAME");
		objectName = (String) row.get("OBJECTNAME");
		objectPath = (String) row.get("HIERARCHYPATH");
		relation = (String) row.get("RELATION");
		invokeExecute = MosInfo.flag(row.get("INVOKEEXECUTE"));
		skipKeys = MosInfo.flag(row.get("SKIPKEYUPDATE"));
		skipDeleteOnReplace = MosInfo.flag(row.get("EXCLUDEFROMREPLACE"));
		deleteOnParentCreate = MosInfo.flag(row.get("DELETEONCREATE"));
		String keys = (String) row.get("LICENSEKEYS");
		if (keys != null) {
			// Entries are trimmed but not filtered, so "A, ,B" also adds an empty key.
			for (String key : keys.split(",")) {
				licenseKeys.add(key.trim());
			}
		}
	}

	/**
	 * This also lists this object among the parent's children; call it once per object, or the
	 * object is listed twice.
	 */
	void setParentInfo(MosDetailInfo parentInfo) {
		this.parentInfo = parentInfo;
		parentInfo.children.add(this);
	}

	/**
	 * Marks an attribute EXCLUDED (left out of the structure) or RESTRICTED (not set from inbound
	 * data).
	 */
	void addColumnRule(String name, String type) {
		// Rule types match case-insensitively, and other types are ignored. Rules must be added
		// before the first getColumns call, whose result is cached.
		if ("EXCLUDE".equalsIgnoreCase(type)) {
			excluded.add(name.toUpperCase());
		} else if ("RESTRICTED".equalsIgnoreCase(type)) {
			restricted.add(name.toUpperCase());
		}
	}

	public String getIntObjectName() {
		return intObjectName;
	}

	public String getObjectName() {
		return objectName;
	}

	/**
	 * The path of the object in the structure, such as "PO/POLINE".
	 */
	public String getObjectPath() {
		return objectPath;
	}

	/**
	 * The relationship from the parent object's Mbo to this object's set.
	 */
	public String getRelation() {
		return relation;
	}

	public MosDetailInfo getParentInfo() {
		return parentInfo;
	}

	public boolean isPrimaryTable() {
		// An object without a parent is the root of the structure.
		return parentInfo == null;
	}

	public List<MosDetailInfo> getChildren() {
		return children;
	}

	/**
	 * True when the object is processed by its Mbo's execute method (non-persistent objects).
	 */
	public boolean invokeExecute() {
		return invokeExecute;
	}

	public boolean skipKeys() {
		return skipKeys;
	}

	public boolean skipDeleteOnReplace() {
		return skipDeleteOnReplace;
	}

	public boolean isDeleteOnParentCreate() {
		return deleteOnParentCreate;
	}

	public Set<String> getLicenseKeys() {
		return licenseKeys;
	}

	private MboSetInfo getMboSetInfo() {
		return MXServer.getMXServer().getMboSetInfo(objectName);
	}

	/**
	 * The attributes of the object in the structure, by name.
	 */
	public synchronized Map<String, IfaceColumnInfo> getColumns() {
		// Built once and cached, so later column rules do not change it; synchronized so that
		// concurrent callers build it only once.
		if (columns == null) {
			// A LinkedHashMap keeps the attributes in the order the metadata gives them.
			Map<String, IfaceColumnInfo> cols = new LinkedHashMap<String, IfaceColumnInfo>();
			for (Iterator<MboValueInfo> it = getMboSetInfo().getAttributes(); it.hasNext();) {
				MboValueInfo mvi = it.next();
				// An attribute that is both excluded and restricted is left out.
				if (!excluded.contains(mvi.getName())) {
					cols.put(mvi.getName(), new IfaceColumnInfo(mvi, restricted.contains(mvi.getName())));
				}
			}
			columns = cols;
		}
		return columns;
	}

	/**
	 * The attributes of the structure that get their value from an autokey.
	 */
	public List<String> getAutokeyCols() {
		List<String> keys = new ArrayList<String>();
		for (IfaceColumnInfo col : getColumns().values()) {
			// Recomputed on every call from the cached columns, so excluded attributes never
			// appear.
			if (col.getMboValueInfo().getAutoKeyName() != null) {
				keys.add(col.getName());
			}
		}
		return keys;
	}

	public String[] getKeys() {
		return getMboSetInfo().getKeyAttributes();
	}

	/**
	 * The key attributes in key order.
	 */
	public List<MboValueInfo> getSortedKeyList() {
		MboSetInfo info = getMboSetInfo();
		List<MboValueInfo> keyList = new ArrayList<MboValueInfo>();
		for (String key : info.getKeyAttributes()) {
			keyList.add(info.getMboValueInfo(key));
		}
		return keyList;
	}

	/**
	 * The attributes a create response gives: the keys and the unique id.
	 */
	public String[] getResponseKeys() {
		MboSetInfo info = getMboSetInfo();
		List<String> keys = new ArrayList<String>();
		for (String key : info.getKeyAttributes()) {
			keys.add(key);
		}
		// The unique id is added last and not twice: keys [A, B] with id C give [A, B, C], while
		// keys [C] give [C].
		if (info.getUniqueIDName() != null && !keys.contains(info.getUniqueIDName())) {
			keys.add(info.getUniqueIDName());
		}
		return keys.toArray(new String[keys.size()]);
	}
}
