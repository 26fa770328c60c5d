package com.ibm.tivoli.maximo.oslc.provider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MboIterator;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.MosDefinitionImpl;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;

/**
 * What the serializers of an object structure's records share: the structure and its OSLC
 * resource, the request and what it asks for (lean JSON, the selected properties, the page, the
 * total count, ...), the outbound rules of the structure (msi: MosDefinitionImpl, with the
 * request's npfilter conditions and the structure's script) and the generator of the records' URIs.
 */
public abstract class OSOslcSerializer
{
	protected String osName;
	protected OslcRequest oslcRequest;
	protected MosInfo mosInfo;
	protected OslcResourceInfo resourceInfo;
	protected MosDefinitionImpl msi;
	protected LocalURIGenerator luriGen = new LocalURIGenerator();
	protected Map<String, OslcResourceProperty> resourceProperties = null;
	protected String resURI = null;
	protected String resDfltNsURI = null;
	protected boolean leanJson = false;
	protected int pageSize = -1;
	protected int pageNum = 1;
	protected boolean paging = false;
	protected boolean bcollectionTotalCount = false;
	protected boolean ignoreKeyRef = false;
	protected boolean showHidden = false;
	protected boolean dropNulls = true;
	protected boolean addSchema = false;
	protected boolean addSchemaUrl = false;
	protected boolean retainMbos = false;
	protected boolean inlineAttachment = false;
	protected boolean setValueMode = false;
	protected boolean addRowStamp = true;
	protected boolean addAction = false;
	protected String selfrefRelation = null;
	protected Map<String, Object> branchFilter = null;
	protected StringBuilder rsBuffer = new StringBuilder();

	public OSOslcSerializer(String osName, OslcRequest oslcRequest) throws MXException, RemoteException
	{
		this.osName = osName;
		this.oslcRequest = oslcRequest;
		// Structure names are looked up in upper case, so the request may name the structure in
		// any case. An unknown name fails here, before anything else is read.
		this.mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase());
		if (mosInfo == null)
			throw new MXApplicationException("oslc", "oslcresourcenotfound", new String[] { osName });
		this.resourceInfo = OslcResourceCache.getInstance().getOslcResourceInfo(osName.toUpperCase());
		this.resDfltNsURI = resourceInfo.getDefaultNamespace();
		// The definition is built first, because setMosName, setJsonRequest and setUserInfo below
		// act on this instance.
		this.msi = definitionOf(mosInfo);
		this.msi.setMosName(mosInfo.getIntObjectName());
		this.msi.setJsonRequest(oslcRequest);
		// Without a request, the definition gets no user info and every flag keeps its field
		// default: dropNulls and addRowStamp true, no paging, page 1.
		if (oslcRequest != null)
			this.msi.setUserInfo(oslcRequest.getUserInfo());
		if (oslcRequest != null)
		{
			this.leanJson = oslcRequest.isLeanJSON();
			this.ignoreKeyRef = oslcRequest.isIgnoreKeyref();
			this.showHidden = oslcRequest.isShowHidden();
			this.dropNulls = oslcRequest.isDropNulls();
			this.addSchema = oslcRequest.isAddSchema();
			this.addSchemaUrl = oslcRequest.getBooleanQueryParam("addschemaurl", false);
			this.retainMbos = oslcRequest.isRetainsMbos();
			this.inlineAttachment = oslcRequest.isInlineDoc();
			this.setValueMode = oslcRequest.isSetValueMode();
			this.addAction = oslcRequest.isAddAction();
			this.selfrefRelation = oslcRequest.getProcessAsSelfRefRelName();
			this.bcollectionTotalCount = oslcRequest.isCollectionCount();
			this.resURI = oslcRequest.getOslcResourceURI();
			if (oslcRequest.getOslcQuery() != null)
			{
				// A page size of 0 or less from the query leaves pageSize at -1 and paging off.
				if (oslcRequest.getOslcQuery().getPageSize() > 0)
				{
					this.pageSize = oslcRequest.getOslcQuery().getPageSize();
					this.paging = true;
				}
				// Page numbers below 1 are ignored, so the page stays 1.
				if (oslcRequest.getOslcQuery().getPageNumber() > 0)
					this.pageNum = oslcRequest.getOslcQuery().getPageNumber();
			}
			// A positive default page size on the resource turns paging on even though pageSize
			// stays -1 here.
			if (!this.paging && resourceInfo.getDefaultPageSize() > 0)
				this.paging = true;
			// The branch filter comes from the thread's integration context. With no current
			// context it stays null, even when the request asks for it.
			if (oslcRequest.isBranchFilterOn() && IntegrationContext.getCurrentContext() != null)
				this.branchFilter = IntegrationContext.getCurrentContext().getBranchFilter();
		}
	}

	public void setAddRowStamp(boolean addRowStamp)
	{
		this.addRowStamp = addRowStamp;
	}

	public void setAddAction(boolean addAction)
	{
		this.addAction = addAction;
	}

	public void setRetainMbos(boolean retainMbos)
	{
		this.retainMbos = retainMbos;
	}

	protected MXLogger getLogger()
	{
		return OslcUtils.getLogger();
	}

	protected void debug(String message)
	{
		getLogger().debug(message);
	}

	protected boolean isNull(String value)
	{
		// A string of only whitespace counts as null.
		return value == null || value.trim().length() == 0;
	}

	/**
	 * The properties the request selects (oslc.select, or oslc.properties for a single
	 * resource), or null for all.
	 */
	protected Map<String, OslcResourceProperty> getPropertiesFromRequest(boolean queryResource) throws MXException, RemoteException
	{
		return OslcUtils.getPropertiesFromRequest(oslcRequest, osName, queryResource, false);
	}

	/**
	 * The collection URI of a member URI: the URI without its last path segment.
	 */
	protected String deriveCollectionURIFromMemberURI(String memberURI)
	{
		// Example: "/oslc/os/mxasset/123?lean=1" gives "/oslc/os/mxasset". A URI whose only slash
		// is at index 0, such as "/abc", comes back unchanged.
		if (memberURI == null)
			return null;
		int q = memberURI.indexOf('?');
		String uri = q >= 0 ? memberURI.substring(0, q) : memberURI;
		int slash = uri.lastIndexOf('/');
		return slash > 0 ? uri.substring(0, slash) : uri;
	}

	/**
	 * Rows before the page are skipped in the database unless mxe.oslc.skiprows is 0.
	 */
	protected boolean isAllowSkipRows() throws MXException
	{
		// An unset property counts as true.
		return MicUtil.getBooleanProperty("mxe.oslc.skiprows", true);
	}

	/**
	 * True for a paged export of a stable resource (the request names a stable id).
	 */
	protected boolean isPagedExport()
	{
		return oslcRequest != null && oslcRequest.getStableResourceId() != null && oslcRequest.getBooleanQueryParam("export", false);
	}

	/**
	 * Child records are identified by their local key (objectpath/key...) when the request asks
	 * for it (localref).
	 */
	protected boolean isIndexOnLocalResource()
	{
		return oslcRequest != null && oslcRequest.isLocalRef();
	}

	/**
	 * The most records a query may return (mxe.oslc.querylimit), or null when unlimited.
	 */
	protected Integer getQueryLimit() throws MXException
	{
		// A limit of 0 or less, including the unset default of -1, means no limit.
		int limit = MicUtil.getIntegerProperty("mxe.oslc.querylimit", -1);
		return limit > 0 ? Integer.valueOf(limit) : null;
	}

	/**
	 * The set is done with once its last page was written: unless the request keeps its records,
	 * the records read may be let go.
	 */
	protected void cleanUpMboSet(MboSetResource msr, MboIterator mboSet) throws MXException, RemoteException
	{
		// The set is left as it is when a MboSetResource is given or when the request retains its
		// records.
		if (msr == null && !retainMbos)
			mboSet.setDiscardable();
	}

	/**
	 * The most records one response may hold (mxe.oslc.OSNAME.maxfetchlimit, else
	 * mxe.oslc.maxfetchlimit), or -1 when unlimited.
	 */
	protected int getMaxFetchLimit(OslcResourceInfo info) throws MXException
	{
		// The per-structure setting wins only when it is positive. Example:
		// mxe.oslc.OSNAME.maxfetchlimit 0 with mxe.oslc.maxfetchlimit 500 gives 500.
		int limit = MicUtil.getIntegerProperty("mxe.oslc." + info.getOslcName() + ".maxfetchlimit", -1);
		return limit > 0 ? limit : MicUtil.getIntegerProperty("mxe.oslc.maxfetchlimit", -1);
	}

	/**
	 * The record of a structure's primary object with these key values (attribute names in lower
	 * case), or null.
	 */
	protected Mbo getMboFromKeyValueMap(String linkOSName, Map<String, Object> keyValueMap, UserInfo userInfo) throws MXException, RemoteException
	{
		MosInfo linked = ObjectStructureCache.getInstance().getMosInfo(linkOSName.toUpperCase());
		if (linked == null)
			return null;
		MboSetRemote set = MXServer.getMXServer().getMboSet(linked.getPrimaryMosDetailInfo().getObjectName(), userInfo);
		// Exact match makes each value compare as equal rather than as a QBE pattern, so "100"
		// does not match "1000".
		set.setQbeExactMatch(true);
		for (Map.Entry<String, Object> e : keyValueMap.entrySet())
		{
			// A null value leaves that key unrestricted; an empty map gives the first record of
			// the whole object.
			if (e.getValue() != null)
				set.setQbe(e.getKey(), e.getValue().toString());
		}
		return (Mbo) set.moveFirst();
	}

	/**
	 * The action the client may take next on the record: "Add" for a new record, "Update"
	 * otherwise (only on the records of the structure's header when headerObject).
	 */
	protected String getAction(MboRemote mbo, boolean headerObject) throws MXException, RemoteException
	{
		if (mbo == null)
			return null;
		// A record marked for deletion reports "Delete", and this is checked before isNew.
		if (mbo.toBeDeleted())
			return "Delete";
		return mbo.isNew() ? "Add" : "Update";
	}

	/**
	 * The bytes of the document an attachment record (DOCLINKS) points at (its URLNAME file).
	 */
	protected byte[] getAttachment(String uri, MboRemote docLink) throws MXException, RemoteException
	{
		// URLNAME is read as a local file path. A missing or unreadable file fails as
		// attachmentnotfound, naming the path.
		String file = docLink.getString("urlname");
		try (InputStream in = Files.newInputStream(Paths.get(file)))
		{
			return psdi.iface.util.XMLUtils.readBinaryData(in);
		}
		catch (IOException e)
		{
			throw new MXSystemException("oslc", "attachmentnotfound", new String[] { file }, e);
		}
	}

	/**
	 * The size of an attachment's document, or -1 when it is not a readable file.
	 */
	protected long getAttachmentSize(MboRemote docLink) throws MXException, RemoteException
	{
		String file = docLink.getString("urlname");
		try
		{
			// A null or empty URLNAME, or any I/O failure, gives -1 instead of an exception.
			return file == null || file.isEmpty() ? -1L : Files.size(Paths.get(file));
		}
		catch (IOException e)
		{
			return -1L;
		}
	}

	/**
	 * The properties of a linked resource that its source record already holds (the key values
	 * of the link), by name, or null when it holds none.
	 */
	protected Map<String, Object> prepareCachedResource(JSONObject prefixesOjo, String linkedOSName, String linkURI, Map<String, Object> keyValueMap)
	{
		return keyValueMap == null || keyValueMap.isEmpty() ? null : keyValueMap;
	}

	/**
	 * True when every property the request asks of a linked resource is held by the source record.
	 */
	protected boolean isAvailableFromSourceResource(String linkedOSName, Set<String> available, Map<String, OslcResourceProperty> requested)
	{
		// A null or empty set of requested properties counts as not available.
		if (requested == null || requested.isEmpty())
			return false;
		for (String prop : requested.keySet())
		{
			// A name qualified as {namespace}local is compared by its local part in lower case, so
			// available must hold lower-case names.
			String local = prop.indexOf('}') >= 0 ? prop.substring(prop.indexOf('}') + 1) : prop;
			if (!available.contains(local.toLowerCase()))
				return false;
		}
		return true;
	}
	/**
	 * The outbound definition of the structure's records: its definition class
	 * (MAXINTOBJECT.DEFCLASS), else MosDefinitionImpl.
	 */
	private static MosDefinitionImpl definitionOf(MosInfo mosInfo) throws MXException, RemoteException
	{
		String defClass = mosInfo.getDefClass();
		// A blank DEFCLASS falls back to the plain definition.
		if (defClass == null || defClass.trim().isEmpty())
			return new MosDefinitionImpl();
		try
		{
			// The class needs a public no-argument constructor and must extend MosDefinitionImpl.
			// Otherwise this fails as invaliddefclass, naming the class and the structure.
			return (MosDefinitionImpl) Class.forName(defClass.trim()).getConstructor().newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException e)
		{
			throw new MXSystemException("iface", "invaliddefclass", new Object[] { defClass, mosInfo.getIntObjectName() }, e);
		}
	}
}
