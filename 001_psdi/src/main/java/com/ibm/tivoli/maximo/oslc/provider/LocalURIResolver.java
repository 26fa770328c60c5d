/*
 * Resolves OSLC resource URIs and path tokens to the business objects they address. resolvePath
 * trims the web app URL, splits the rest on slashes and opens the object structure's primary set.
 * It then finds the root record by id and walks the remaining tokens in relation/id pairs,
 * recursing until it builds a ResolvedResource around one Mbo, an MboSet, an attachment or
 * external JSON. The uri-taking constructors instead split a URI into a structure name plus either
 * a resource id or a resourceQbe query, and fill keyValueMap or keyValue for the getters. Ids that
 * start with an underscore carry encoded key values, which are decoded and matched in order
 * against the structure's sorted key list.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tivoli.maximo.fdmbo.ExternalResourceProcessor;
import com.ibm.tivoli.maximo.fdmbo.JSONResourceCache;
import com.ibm.tivoli.maximo.fdmbo.JSONResourceInfo;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import psdi.app.doclink.DoclinksSet;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.ConversionUtil;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.NonPersistentMboSet;
import psdi.mbo.StatefulMbo;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.MaxType;

/**
 * Title:        LocalURIResolver
 * * Description:  <p>
 * * Resolves a ResolvedResource from a uri or from a path List.
 * *
 * *</p>
 */

public class LocalURIResolver {

    /**
     * Holds whichever id form the record lookups accept: a unique id number, "zombie", "newmbo", a
     * set position for non-persistent sets, or an underscore-prefixed encoded key.
     */
    private String resourceId = null;
    /**
     * Filled by parseQueryParams, both getMboParams variants and fillKeyValueMap. Names from
     * encoded keys are lowercased, while query and unique-id names keep the case they arrived in.
     */
    private Map<String, Object> keyValueMap = new HashMap<String, Object>();
    private String osName = null;
    /**
     * True when the parsed URI had no query string, so its last path token is a resource id rather
     * than the structure name.
     */
    private boolean idURI = false;
    private Object keyValue = null;
    /**
     * When false, a path holding only the collection token resolves to a result with a null set
     * instead of opening one.
     */
    private boolean resolveRootCollection = true;
    /**
     * Set by the parsing constructor when the path contains "/script/".
     */
    private boolean script = false;
    private static Set<String> attrsToNotCache = new HashSet<String>();

    static {
        attrsToNotCache.add("ASSETTYPE");
    }

    /**
     * Takes id and structure name as given, with no parsing and no key lookup, so keyValueMap
     * stays empty.
     */
    public LocalURIResolver(String resourceId, String osName) {
        this.resourceId = resourceId;
        this.osName = osName;
    }

    public LocalURIResolver(String uri, boolean create) throws MXException {
        this(uri, create, false);

    }

    /**
     * Passes create false and fillKeyMap true, so an id URI also fills keyValueMap through
     * fillKeyValueMap.
     */
    public LocalURIResolver(String uri) throws MXException {

        this(uri, false, true);

    }

    public LocalURIResolver() {
        this(true);
    }

    /**
     * Used for path resolution, where resolvePath later supplies the structure name and resource
     * id.
     */
    public LocalURIResolver(boolean resolveRootCollection) {

        this.resolveRootCollection = resolveRootCollection;
    }

    /**
     * Opens the relation's set on the record and reports whether it is a doclinks set; the set is
     * fetched as a side effect of asking.
     */
    public boolean isAttachment(MboRemote mbo, String relation) throws RemoteException, MXException {

        return ((mbo.getMboSet(relation)) instanceof DoclinksSet);
    }

    /**
     * Use this only at the entry to module to parse the entire URI into a  set of path tokens
     * @param localURI
     * @return ResolvedResource
     * @throws RemoteException
     * @throws MXException
     */
    public ResolvedResource resolvePath(final String osName, final String localURI, final OslcRequest oslcRequest)
	    throws RemoteException, MXException {
	// Everything after the first occurrence of the web app URL is taken as the resource path.
	final String webAppURL = OslcUtils.getOslcWebAppURL();
	final int i = localURI.indexOf(webAppURL);
	final String resourcePath = localURI.substring(i + webAppURL.length());

	final List<String> resPath = Arrays.asList(resourcePath.split("/"));

	// The first split token is dropped; it is empty when the remainder starts with a slash.
	return resolvePath(osName, resPath.subList(1, resPath.size()), oslcRequest);
    }

    /**
     * Token 0 is the collection, token 1 the root record id, and later tokens alternate relation
     * and child id. osName, not token 0, picks the structure.
     */
    public ResolvedResource resolvePath(String osName, final List<String> resPath, final OslcRequest oslcRequest)
	    throws RemoteException, MXException {

	final UserInfo userInfo = oslcRequest.getUserInfo();
	// Uppercased before the cache lookups, and this form is stored on every result built here.
	osName = osName.toUpperCase();
	final OslcResourceInfo resInfo = OslcResourceCache.getInstance().getOslcResourceInfo(osName);
	if (resInfo == null)
	    throw new MXApplicationException("oslc", "oslcresourcenotfound", new String[] { osName });

	final OslcResourceDetailInfo resDetInfo = resInfo.getPrimaryResourceDetailInfo();

	final MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName);

	ResolvedResource rr = null;
	this.osName = osName;

	// Structures used with reporting need an extra per-user permission before any set is opened.
	if ((mosInfo != null)
		&& MicUtil.getInternalValueList("INTUSEWITH", mosInfo.getUseWithApp()).equals("REPORTING"))
	    if (!ReportOSAuthCache.getInstance().hasPermission(osName, userInfo))
		throw new MXAccessException("access", "notauthorized");

	MboSetRemote mboSet = null;

	// Callers using resolveRootCollection false must expect getMboSet() to be null on this result.
	if ((resPath.size() == 1) && !resolveRootCollection) {

	    rr = new ResolvedResource(mboSet);
	    rr.osName = osName;
	    rr.setOslcResourceDetailInfo(resDetInfo);
	    return rr;
	}

	// Use the esid value of the resource URI to look up the bound Mbo
	String esid = null;
	// An underscore id whose decoded form contains "esid:" names a session-bound record. For a
	// decoded "esid:42" the value is "42"; 5 is the length of "esid:".
	if (resPath.size() > 1) {
	    final String resourceId = resPath.get(1);
	    if (resourceId.startsWith("_")) {
		final String decodedKey = OslcUtils.recoverResourceId(resourceId.substring(1));
		final int ind = decodedKey.indexOf("esid:");
		if (ind >= 0)
		    esid = decodedKey.substring(ind + 5);
	    }
	}

	// A non-empty useView request value replaces the primary object's set with a set of that view
	// name.
	final String viewName = oslcRequest.getUseView();
	if ((viewName != null) && !viewName.isEmpty())
	    mboSet = MXServer.getMXServer().getMboSet(viewName, userInfo);
	else
	    mboSet = MXServer.getMXServer().getMboSet(mosInfo.getPrimaryMosDetailInfo().getObjectName(), userInfo);

	// The authorization app is the structure's auth app, else its app for reporting structures.
	// With neither, the set runs without an app unless mxe.int.enableosauth is "1", which rejects
	// the request.
	String appName = mosInfo.getAuthApp();
	final String useWith = mosInfo.getUseWithApp();
	if (((appName == null) || appName.isEmpty())
		&& MicUtil.getInternalValueList("INTUSEWITH", useWith).equals("REPORTING"))
	    appName = mosInfo.getApp();
	if ((appName != null) && !appName.isEmpty())
	    mboSet.setApp(appName);
	else {
	    final String useOSSecurity = MicUtil.getProperty("mxe.int.enableosauth");
	    if ((useOSSecurity != null) && useOSSecurity.equals("1")) {
		final String[] params = new String[] { mosInfo.getIntObjectName() };

		throw new MXApplicationException("iface", "noossecurity", params);
	    }
	}

	// Non-persistent sets must be set up before records can be fetched from them.
	if (!(mboSet.getMboSetInfo().isPersistent()))
	    ((NonPersistentMboSet) mboSet).setup();

	if (resPath.size() > 1) {
	    MboRemote mbo = null;
	    this.resourceId = resPath.get(1);

	    // With an esid, the record comes from the session binding instead of a query on the new
	    // set.
	    if (esid != null)
		mbo = ((OslcSession) oslcRequest.getRESTSession()).getBoundMbo(esid);
	    else {
		mbo = (Mbo) getMboForUniformId(mboSet, oslcRequest);
		// In edit mode a record found by id is bound to the session, so later requests can name it
		// by esid.
		if (oslcRequest.isEditMode()) {
		    final String bindId = oslcRequest.bindMboToSession(osName, mbo);
		    String s = "esid:" + bindId;
		}
	    }
	    // Both lookup paths can yield null; the error carries the structure name and the raw id
	    // token.
	    if (mbo == null) {
		final String[] params = new String[] { osName, this.resourceId };
		throw new MXApplicationException("oslc", "osresourcenotfound", params);
	    }
	    // Tokens after the root id go to the private overload, which walks relation/id pairs from
	    // the root record.
	    if (resPath.size() > 2) {
		rr = resolvePath(resDetInfo, resPath.subList(2, resPath.size()), mbo, oslcRequest);

		// External JSON results get no root record or parent path. Other results inherit the root
		// structure name when the child named none.
		if (!rr.isExtRes()) {
		    if (rr.osName == null)
			// If the child is not pointing to a separate resource then
			// pick up the resource of the parent
			rr.osName = osName;
		    rr.setOSRootMbo((Mbo) mbo);
		    rr.setParentPath(generateParentPath(resPath));
		}
		return rr;
	    } else {
		rr = new ResolvedResource(mbo);
		rr.osName = osName;
		rr.setOslcResourceDetailInfo(resDetInfo);
		return rr;
	    }

	}

	// Reached when the path holds only the collection token and resolveRootCollection is true, so
	// the whole primary set is returned.
	rr = new ResolvedResource(mboSet);
	rr.osName = osName;
	rr.setOslcResourceDetailInfo(resDetInfo);

	return rr;
    }

    /**
     * For tokens ["MXASSET","12","ASSETMETER","0"] the builder holds "/ASSETMETER/0/" and the
     * result is "/ASSETMETER/0". Only called when the path has more than two tokens.
     */
    private String generateParentPath(final List<String> resPath) {
	// Skip the first 2 tokens
	final List<String> subPath = resPath.subList(2, resPath.size());
	final StringBuffer strb = new StringBuffer("/");
	for (final String s : subPath)
	    strb.append(s + "/");
	final String p = strb.toString();
	return p.substring(0, p.length() - 1); // exclude the trailing slash
    }

    /**
     * Handles $extres$ relations by processing the named external JSON resource.
     *
     * @param extResName
     * @param pmbo
     * @param oslcRequest
     * @throws RemoteException
     * @throws MXException
     */

    private ResolvedResource handleExtResource(final String extResName, final MboRemote pmbo,
	    final OslcRequest oslcRequest) throws RemoteException, MXException {

	// The name is uppercased for the cache lookup. An unknown name returns null instead of raising
	// an error.
	final JSONResourceInfo extResInfo = JSONResourceCache.getInstance()
		.getResourceInfo(extResName.toUpperCase());
	if (extResInfo == null) {
	    return (null);
	}
	final ExternalResourceProcessor processor = new ExternalResourceProcessor(extResInfo, pmbo);
	// Page number and size come from the request's OSLC query. Zero in either means the whole
	// resource is processed.
	int pageNum = oslcRequest.getOslcQuery().getPageNumber();
	final int pageSize = oslcRequest.getOslcQuery().getPageSize();
	JSONArtifact ja = null;
	// Process a single page only when both page size and page number are set
	if ((pageSize != 0) && (pageNum != 0))
	    ja = processor.processResource(pageSize, pageNum);
	else
	    ja = processor.processResource();

	// The JSON constructor marks the result as external, so no Mbo or set is attached.
	return (new ResolvedResource(ja));

    }

    /**
     * Resolves one relation/id pair under mbo and recurses on the rest. resPath[0] is a relation
     * name, "RELATION.RESPONSEOS", "$EXTRES$.NAME" or "ACTION~ATTRIBUTE", and resPath[1], when
     * present, is a child id.
     */
    private ResolvedResource resolvePath(final OslcResourceDetailInfo resDetInfo, final List<String> resPath,
	    final MboRemote mbo, final OslcRequest oslcRequest) throws RemoteException, MXException {

	// Stays -1 unless a status list is filtered, in which case it becomes the filtered size.
	int overriddenCount = -1;
	String relation = resPath.get(0).toUpperCase();

	String lookupSrcAttr = null;
	boolean cacheIt = false;
	String etag = null;
	boolean queryWhereApplied = false;
	boolean resourceNotModified = false;

	boolean callSetupOnNp = true;
	MboSetRemote mboSet = null;
	boolean actionRel = false;
	OslcResourceDetailInfo childResDetInfo = null;
	if (resDetInfo != null)
	    childResDetInfo = resDetInfo.getResourceDetailInfo(relation);

	// A responseos query value wins. Without it, "ASSETMETER.MXMETER" splits into relation
	// ASSETMETER and response structure MXMETER, and a "$EXTRES$" relation hands the second part
	// to handleExtResource. With responseos set, a dotted relation is not split.
	String responseOSName = oslcRequest.getQueryParam("responseos");
	if ((responseOSName == null) && (relation.indexOf('.') > 0)) {
	    final String[] tokens = relation.split("\\.");
	    relation = tokens[0];
	    responseOSName = tokens[1];
	    if (relation.equalsIgnoreCase("$extres$")) {

		return (handleExtResource(responseOSName, mbo, oslcRequest));

	    }
	}

	// "GETLIST~STATUS" splits into action GETLIST and attribute STATUS. The attribute's type, read
	// from the record's own set info, decides how the list is built.
	if (relation.indexOf('~') > 0) { // action case

	    actionRel = true;
	    final String[] tokens = relation.split("~");
	    final String action = tokens[0];
	    final String attrName = tokens[1];
	    final MboValueInfo mvi = mbo.getThisMboSet().getMboSetInfo().getMboValueInfo(attrName);
	    final int maxType = mvi.getTypeAsInt();

	    if (action.equalsIgnoreCase("getlist")) {
		// This is how glvalue list is accessed via the relation
		if (maxType == MaxType.GL) {
		    // GL attributes are listed through a GLLookupHandler over the "$_"-prefixed relation
		    // on glcomponents. In edit mode it is given the attribute's current value.
		    final GLLookupHandler gllh = new GLLookupHandler(
			    mbo.getMboSet("$_" + attrName.toUpperCase(), "glcomponents"), oslcRequest);

		    if (oslcRequest.isEditMode())
			mboSet = gllh.lookupSegment(mbo.getString(attrName));
		    else
			mboSet = gllh.lookupSegment();
		} else {

		    // Status lists on stateful records get the request's query clause first. Non-zombie
		    // records then narrow the list to valid next statuses and record its size, while
		    // zombie results are marked cacheable.
		    if (mbo instanceof StatefulMbo && attrName.equalsIgnoreCase("status")) {
			mboSet = mbo.getList("status");
			final OslcChildQueryHandler cqh = new OslcChildQueryHandler(mboSet, oslcRequest);
			cqh.handleQueryClause();
			if (!mbo.isZombie()) {
			    ((StatefulMbo) mbo).filterByValidStatusList(true, mboSet);
			    overriddenCount = mboSet.getSize();
			}
			queryWhereApplied = true;

			if (mbo.isZombie())
			    cacheIt = true;
		    } else {
			// use the setupdata query param to ensure that the OwnerTable mbo
			// has the Mbo attributes that provide values for the LookupList attributes
			if (oslcRequest.getQueryParam("setupdata") != null)
			    prepMbo(oslcRequest, mbo);
			// When setupdata is present, prepMbo first loads the path's records with its values.
			// ALNDOMAIN, SYNONYMDOMAIN and NUMERICDOMAIN lists may then be cached, and WORKORDER
			// worktype lists are always marked cacheable.
			mboSet = mbo.getList(attrName);
			// Domain lookup lists may be cached when enabled by property

			if ((mboSet.getName().equals("ALNDOMAIN")) || (mboSet.getName().equals("SYNONYMDOMAIN"))
				|| (mboSet.getName().equals("NUMERICDOMAIN"))) {
			    // Domain caching depends on mxe.oslc.cachedomainlookup. The etag is kept per
			    // domain id, and a matching If-None-Match without no-cache marks the result not
			    // modified.
			    if (MicUtil.getBooleanProperty("mxe.oslc.cachedomainlookup", false)) {
				cacheIt = true;

				etag = DomainETagCache.getInstance()
					.getDomainETag(OslcUtils.getDomainId(mbo, attrName));
				if ((etag != null) && !oslcRequest.getHeaderParams().isNoCache()
					&& oslcRequest.getHeaderParams().matchesEtagToNoneMatchHeader(etag))
				    resourceNotModified = true;

			    }
			} else if (mbo.getName().equals("WORKORDER") && attrName.equalsIgnoreCase("worktype"))
			    cacheIt = true;
		    }
		    // getList results skip the non-persistent setup below, unlike relation sets.
		    callSetupOnNp = false;
		}
		// Names the list set's attribute that matches the source attribute, so the chosen value
		// can be mapped back.
		if (mboSet != null)
		    lookupSrcAttr = ((Mbo) mbo).getMboValue(attrName).getMatchingAttr(mboSet.getName());

	    }
	}

	// For a doclinks relation, one token returns the attachment set. Otherwise the id is token 2
	// when present, else token 1, and a three-token path sets meta when token 1 is "meta" and
	// thumbnail for any other token 1.
	if (!actionRel && isAttachment(mbo, relation)) {
	    ResolvedResource rr = null;
	    if (resPath.size() == 1) {
		rr = new ResolvedResource(mbo.getMboSet(relation));
		rr.attachment = true;
		rr.setOslcResourceDetailInfo(childResDetInfo);
	    } else {
		// For ["DOCLINKS","meta","5-101"] the id is "5-101" and meta is set.
		final String attachmentId = resPath.size() > 2 ? resPath.get(2) : resPath.get(1);
		MboRemote attachmentMbo = null;
		// "index-uniqueid" ids use the index in edit mode and the unique id otherwise: "3-1045"
		// gives getMbo(3) or getMboForUniqueId(1045). Non-numeric parts throw
		// NumberFormatException.
		if (attachmentId.indexOf('-') > 0) {
		    final String[] idTokens = attachmentId.split("-");

		    if (oslcRequest.isEditMode()) {
			final int index = Integer.parseInt(idTokens[0]);
			attachmentMbo = mbo.getMboSet(relation).getMbo(index);
		    } else {
			final Long uId = Long.parseLong(idTokens[1]);
			attachmentMbo = mbo.getMboSet(relation).getMboForUniqueId(uId);
		    }
		} else
		    attachmentMbo = mbo.getMboSet(relation).getMboForUniqueId(Long.parseLong(attachmentId));
		if (attachmentMbo == null) {
		    final String[] params = new String[] { osName, "attachment " + attachmentId };
		    throw new MXApplicationException("oslc", "osresourcenotfound", params);
		}
		rr = new ResolvedResource(attachmentMbo);
		rr.attachment = true;
		rr.setOslcResourceDetailInfo(childResDetInfo);

		if (resPath.size() > 2) {

		    if (resPath.get(1).equalsIgnoreCase("meta"))
			rr.meta = true;
		    else
			rr.thumbnail = true;
		}

	    }
	    return rr;
	}
	MboRemote childMbo = null;
	// Relation sets are only opened for plain relations; action lists already set mboSet above.
	if (!actionRel)
	    mboSet = mbo.getMboSet(relation);

	if (!(mboSet.getMboSetInfo().isPersistent()) && callSetupOnNp)
	    ((NonPersistentMboSet) mboSet).setup();

	// When the parent's detail info has no entry for the relation but a response structure is
	// named, that structure's auth app secures the set, under the same enableosauth rule as the
	// root.
	if ((childResDetInfo == null) && (responseOSName != null)) {
	    if (ObjectStructureCache.getInstance().getMosInfo(responseOSName).getAuthApp() != null)
		mboSet.setApp(ObjectStructureCache.getInstance().getMosInfo(responseOSName).getAuthApp());
	    else {
		final String useOSSecurity = MicUtil.getProperty("mxe.int.enableosauth");
		if ((useOSSecurity != null) && useOSSecurity.equals("1")) {
		    final String[] params = new String[] { responseOSName };
		    throw new MXApplicationException("iface", "noossecurity", params);
		}
	    }
	}
	// A lone relation token yields the collection. It is tagged with the response structure when
	// there is one and as a related-record resource otherwise, and it carries the lookup, cache
	// and etag state gathered above.
	if (resPath.size() == 1) {
	    final ResolvedResource rr = new ResolvedResource(mboSet);
	    rr.setOslcResourceDetailInfo(childResDetInfo);
	    if ((childResDetInfo != null) && childResDetInfo.isSelfReferencingPrimary()) {
		rr.selfrefPrimary = true;
	    }

	    if (responseOSName != null)
		rr.osName = responseOSName;
	    else
		rr.relatedMboResource = true;

	    if (lookupSrcAttr != null)
		rr.setLookupSrcAttr(lookupSrcAttr);
	    if (queryWhereApplied)
		rr.setQueryWhereApplied();

	    rr.overriddenCount = overriddenCount;

	    rr.cacheIt = cacheIt;
	    rr.etag = etag;
	    rr.resourceNotModified = resourceNotModified;
	    return rr;
	} else {
	    // Child ids differ from root ids: a plain number is a position in the set here, while at
	    // the root it is a unique id.
	    final String id = resPath.get(1);

	    if (id.indexOf('-') > 0) {
		final String[] idTokens = id.split("-");

		if (oslcRequest.isEditMode()) {
		    final int index = Integer.parseInt(idTokens[0]);
		    childMbo = mboSet.getMbo(index);
		} else {
		    final Long uId = Long.parseLong(idTokens[1]);
		    childMbo = mboSet.getMboForUniqueId(uId);
		}

	    } else if (id.equalsIgnoreCase("zombie")) {

		// Special case for zombie when a createwithdata is being used
		if (oslcRequest != null && oslcRequest.getQueryParam("setupdata") != null) {
		    // With setupdata present, "zombie" makes a real new record without auto keys, so
		    // prepMbo values can be set on it; otherwise the set's zombie record is used.
		    mboSet.setAutoKeyFlag(false);
		    childMbo = mboSet.addAtEnd(MboConstants.NOACCESSCHECK);
		} else
		    childMbo = mboSet.getZombie();
	    } else if (id.equalsIgnoreCase("newmbo")) {
		// "newmbo" appends a record without auto keys or access checks.
		mboSet.setAutoKeyFlag(false);
		childMbo = mboSet.addAtEnd(MboConstants.NOACCESSCHECK);
	    } else {

		// "7" selects getMbo(7); a non-numeric id throws NumberFormatException.
		final int index = Integer.parseInt(id);
		childMbo = mboSet.getMbo(index);
	    }
	    // Of the lookup state, only overriddenCount is copied to a single-child result. Longer
	    // paths recurse with the child's detail info and the tokens from index 2 on.
	    if (resPath.size() == 2) {
		final ResolvedResource rr = new ResolvedResource(childMbo);
		rr.setOslcResourceDetailInfo(childResDetInfo);
		if (responseOSName != null)
		    rr.osName = responseOSName;
		else
		    rr.relatedMboResource = true;
		rr.overriddenCount = overriddenCount;

		return rr;

	    } else
		return resolvePath(childResDetInfo, resPath.subList(2, resPath.size()), childMbo, oslcRequest);
	}

    }

    /**
     * Loads the Mbos along the request path with values from the JSON
     * passed in the setupdata query parameter.
     */
    private void prepMbo(final OslcRequest oslcRequest, final MboRemote mbor) throws MXException, RemoteException {
	// Does nothing without a request or setupdata, so callers can invoke it unconditionally.
	if (oslcRequest == null)
	    return;
	final String lookupSetup = oslcRequest.getQueryParam("setupdata");
	if (lookupSetup == null)
	    return;
	// Collect the mbos along the request path
	final List<String> resPath = oslcRequest.getAbsolutePath();
	// Each relation/id pair past the first two tokens is one level: a six-token absolute path
	// gives (6-2)/2 = 2 levels.
	final int levels = (resPath.size() - 2) / 2;
	final List<MboRemote> pathMboList = new ArrayList<MboRemote>();

	MboRemote cMbo = mbor;

	for (int i = 0; i < levels; i++)
	    pathMboList.add(i, null);

	// Put the current mbo at the end of the list
	// now traverse the parent chain
	for (int i = levels; i > 0; i--) {
	    // Fills the list from the end along the owner chain. With 2 levels, slot 1 holds mbor and
	    // slot 0 its owner.
	    pathMboList.set(i - 1, cMbo);
	    cMbo = cMbo.getOwner();
	}

	try {
	    // The setupdata text is parsed as UTF-8 into an ordered JSON object. Level 0 takes values
	    // from the top-level object.
	    JSONObject jo = OslcUtils.bytesToOrderedJSONObject(lookupSetup.getBytes("utf-8"));
	    for (int i = 0; i < pathMboList.size(); i++) {
		final MboRemote mr = pathMboList.get(i);
		if (i == 0) {
		    jsonToMbo(mr, jo);
		} else {
		    // Each deeper level reads the member named by the lowercased object name. An object is
		    // used directly, an array by its first element, and a missing member, empty array or
		    // other type raises invalidsetupdata.
		    Object o = jo.get(mr.getName().toLowerCase());

		    if (o == null) {
			final String[] params = new String[] { mr.getName() };
			throw new MXApplicationException("oslc", "invalidsetupdata", params);
		    }
		    if (o instanceof JSONArray) {
			if (((JSONArray) o).size() == 0) {
			    final String[] params = new String[] { mr.getName() };
			    throw new MXApplicationException("oslc", "invalidsetupdata", params);
			}
			jo = (JSONObject) ((JSONArray) o).get(0);
		    } else if (o instanceof JSONObject)
			jo = (JSONObject) o;
		    else {
			final String[] params = new String[] { mr.getName() };
			throw new MXApplicationException("oslc", "invalidsetupdata", params);
		    }

		    jsonToMbo(mr, jo);
		}
	    }

	} catch (final Exception e) {
	    // Every failure inside the try, including the invalidsetupdata errors raised there,
	    // surfaces as bytestojson with the original as cause.
	    throw new MXApplicationException("oslc", "bytestojson", e);
	}
    }

    /**
     * Values are set in the JSON's key order, as strings and without access checks, and then the
     * record's own set is closed.
     */
    private void jsonToMbo(final MboRemote mbor, final JSONObject jo) throws RemoteException, MXException {
	// The cast requires the parsed object to be ordered, as bytesToOrderedJSONObject produces.
	final Iterator<String> keys = ((OrderedJSONObject) jo).getOrder();

	// With no key order nothing is set and the set is left open.
	if (keys == null)
	    return;

	while (keys.hasNext()) {

	    final String key = keys.next();
	    // Keys that are not attributes of the record's set, such as nested child objects, are
	    // skipped.
	    if (mbor.getThisMboSet().getMboSetInfo().getMboValueInfo(key) == null) { // not an attribute
		continue;
	    } else {
		mbor.setValue(key, jo.get(key).toString(), MboConstants.NOACCESSCHECK);
	    }

	}

	mbor.getThisMboSet().close();
    }

    /**
     * Passes a null key, so the map-filling branch of the four-argument constructor runs.
     */
    public LocalURIResolver(String uri, Map<String, String> keyMap, UserInfo userInfo) throws MXException {
	this(uri, keyMap, null, userInfo);
    }

    /**
     * With create true, the last path token is always the structure name and the query is ignored.
     */
    public LocalURIResolver(String uri, boolean create, boolean fillKeyMap) throws MXException {

	try {

	    URI uriParser = new URI(uri);

	    String uriPath = uriParser.getPath();

	    // One trailing slash is trimmed, so "/os/MXASSET/123/" and "/os/MXASSET/123" parse alike.
	    if (uriPath.endsWith("/")) {
		uriPath = uriPath.substring(
			0, uriPath.length() - 1);
	    }
	    String queryParams = uriParser.getQuery();

	    if (uriPath.indexOf("/script/") > 0) {
		script = true;
	    }

	    int index = uriPath.lastIndexOf('/');
	    String pathToken = uriPath.substring(index + 1);
	    uriPath = uriPath.substring(0, index);

	    // if no query params, then it is resourceid and os name

	    if (!create && ((queryParams == null) || (queryParams.trim().length() <= 0))) {

		// For path "/os/MXASSET/123" with no query, resourceId is "123" and osName is "MXASSET".
		idURI = true;
		resourceId = pathToken;

		index = uriPath.lastIndexOf('/');
		osName = uriPath.substring(index + 1).toUpperCase();
		if (fillKeyMap)
		    fillKeyValueMap();
	    } else {
		idURI = false;

		// A query URI ends in the structure name, as in "/os/MXASSET?resourceQbe=assetnum=1001".
		if (!create)
		    parseQueryParams(queryParams, null);
		osName = pathToken.toUpperCase();

	    }

	} catch (URISyntaxException e) {

	    // URI syntax errors keep their cause; a RemoteException is reported as unknownobject
	    // without it.
	    throw new MXApplicationException("system", "major", e);
	} catch (final RemoteException re) {
	    throw new MXSystemException("system", "unknownobject");
	}
    }

    public boolean isScript() {
	return (script);
    }

    /**
     * Query presence alone picks the form. A non-null key fills only keyValue; otherwise
     * keyValueMap is filled from keyMap's names.
     */
    public LocalURIResolver(String uri, Map<String, String> keyMap, String key, UserInfo userInfo) throws MXException {

	try {

	    URI uriParser = new URI(uri);

	    String uriPath = uriParser.getPath();

	    String queryParams = uriParser.getQuery();

	    if (uriPath.endsWith("/")) {
		uriPath = uriPath.substring(
			0, uriPath.length() - 1);
	    }

	    int index = uriPath.lastIndexOf('/');
	    String pathToken = uriPath.substring(index + 1);
	    uriPath = uriPath.substring(0, index);

	    if ((queryParams != null) && (queryParams.trim().length() > 0)) {

		idURI = false;
		osName = pathToken.toUpperCase();
		parseQueryParams(queryParams, key);

	    } else {

		idURI = true;
		resourceId = pathToken;

		index = uriPath.lastIndexOf('/');
		osName = uriPath.substring(index + 1).toUpperCase();

		if (key == null)
		    getMboParams(keyMap, userInfo);

		else
		    getMboParams(key, userInfo);

	    }

	} catch (URISyntaxException e) {

	    throw new MXApplicationException("system", "major", e);
	} catch (final RemoteException re) {
	    throw new MXSystemException("system", "unknownobject");
	}
    }

    private void parseQueryParams(final String queryParams, final String key) throws MXException, RemoteException {

	// Assumes the query starts with "resourceQbe=" and drops that many characters.
	// "resourceQbe=assetnum=1001&siteid=BEDFORD" maps assetnum and siteid to values typed by their
	// attribute types.
	final String resQbe = queryParams.substring("resourceQbe=".length());
	final StringTokenizer strtk = new StringTokenizer(resQbe, "&");

	while (strtk.hasMoreTokens()) {

	    final String tok = strtk.nextToken();

	    final StringTokenizer strtk1 = new StringTokenizer(tok, "=");

	    final String attrName = strtk1.nextToken();

	    // Each pair needs a value token, or NoSuchElementException is thrown. In "a=b=c" the value
	    // is "b".
	    final String value = strtk1.nextToken();

	    final String primaryObject = ObjectStructureCache.getInstance().getMosInfo(osName)
		    .getPrimaryMosDetailInfo()
		    .getObjectName();

	    final int maxType = MXServer.getMXServer().getMaximoDD().getMboSetInfo(primaryObject)
		    .getMboValueInfo(attrName).getTypeAsInt();

	    keyValueMap.put(attrName, ConversionUtil.getValueAsObject(value, maxType));

	}

	// keyValue stays null when the key was not among the query's attributes.
	if (key != null)
	    keyValue = keyValueMap.get(key);
    }

    /**
     * Encoded ids fill the map from the decoded keys, with "~NULL~" kept as text. Otherwise
     * resourceId is a unique id, and each name in keyMap is read from the loaded record; keyMap's
     * values are never read.
     */
    private void getMboParams(final Map<String, String> keyMap, final UserInfo userInfo)
	    throws MXException, RemoteException {

	final String primaryObject = ObjectStructureCache.getInstance().getMosInfo(osName)
		.getPrimaryMosDetailInfo().getObjectName();
	if (resourceId.startsWith("_")) {

	    final List<MboValueInfo> keyList = ObjectStructureCache.getInstance().getMosInfo(osName)
		    .getSortedKeyList();

	    final List<String> keyValueList = getKeyValueList();

	    if (keyList.size() != keyValueList.size())
		throw new MXApplicationException("oslc", "nomatchkeyvalue");

	    for (int i = 0; i < keyList.size(); i++) {

		final String data = keyValueList.get(i);

		final MboValueInfo mvi = keyList.get(i);
		if (data.equals("~NULL~"))
		    keyValueMap.put(mvi.getAttributeName().toLowerCase(), data);

		else {
		    keyValueMap.put(mvi.getAttributeName().toLowerCase(),
			    ConversionUtil.getValueAsObject(data, mvi.getTypeAsInt()));

		}

	    }

	} else {

	    final Set<String> keySet = keyMap.keySet();
	    // When the only requested name is the unique id attribute, its value is the id itself and
	    // no record is loaded.
	    if (keySet.size() == 1) {
		final String uniqueIDName = MXServer.getMXServer().getMaximoDD().getMboSetInfo(primaryObject)
			.getUniqueIDName();
		if (keySet.contains(uniqueIDName)) {

		    keyValueMap.put(uniqueIDName, new Long(resourceId));
		    return;
		}
	    }

	    final MboSetRemote set = MXServer.getMXServer().getMboSet(primaryObject, userInfo);

	    final MboRemote mbo = set.getMboForUniqueId(new Long(resourceId));

	    final Iterator itrNames = keyMap.keySet().iterator();

	    while (itrNames.hasNext()) {

		final String key = (String) itrNames.next();

		final int maxType = MXServer.getMXServer().getMaximoDD().getMboSetInfo(primaryObject)
			.getMboValueInfo(key).getTypeAsInt();

		keyValueMap.put(key, ConversionUtil.getMboValueAsObject(key, mbo, maxType));

	    }

	}

    }

    /**
     * Sets only keyValue. An encoded id is searched for a key whose lowercased name equals key, so
     * key must be lowercase; if none matches, the record is loaded and the attribute read from it.
     */
    private void getMboParams(final String key, final UserInfo userInfo) throws MXException, RemoteException {

	final String primaryObject = ObjectStructureCache.getInstance().getMosInfo(osName)
		.getPrimaryMosDetailInfo().getObjectName();

	if (resourceId.startsWith("_")) {

	    final List<MboValueInfo> keyList = ObjectStructureCache.getInstance().getMosInfo(osName)
		    .getSortedKeyList();

	    final List<String> keyValueList = getKeyValueList();

	    if (keyList.size() != keyValueList.size())
		throw new MXApplicationException("oslc", "nomatchkeyvalue");

	    for (int i = 0; i < keyList.size(); i++) {

		final String data = keyValueList.get(i);

		final MboValueInfo mvi = keyList.get(i);

		if (mvi.getAttributeName().toLowerCase().equals(key)) {

		    if (data.equals("~NULL~")) {

			keyValue = data;
			return;
		    }

		    else {

			keyValue = ConversionUtil.getValueAsObject(data, mvi.getTypeAsInt());
			return;

		    }

		}

	    }

	    final MboRemote mbo = getMboForUniformId(primaryObject, userInfo);
	    final int maxType = MXServer.getMXServer().getMaximoDD().getMboSetInfo(primaryObject)
		    .getMboValueInfo(key).getTypeAsInt();

	    keyValue = ConversionUtil.getMboValueAsObject(key, mbo, maxType);
	    return;

	}

	// A non-encoded id answers the unique id attribute directly; any other attribute needs the
	// record loaded by unique id.
	final String uniqueIDName = MXServer.getMXServer().getMaximoDD().getMboSetInfo(primaryObject)
		.getUniqueIDName();

	if (key.equals(uniqueIDName)) {

	    keyValue = new Long(resourceId);
	    return;
	}

	final MboSetRemote set = MXServer.getMXServer().getMboSet(primaryObject, userInfo);

	final MboRemote mbo = set.getMboForUniqueId(new Long(resourceId));

	final int maxType = MXServer.getMXServer().getMaximoDD().getMboSetInfo(primaryObject)
		.getMboValueInfo(key).getTypeAsInt();

	keyValue = ConversionUtil.getMboValueAsObject(key, mbo, maxType);

    }

    /**
     * osName must already be set by a constructor or resolvePath.
     */
    public MboRemote getMboForURI(final UserInfo userInfo) throws MXException, RemoteException {

	final String primaryObject = ObjectStructureCache.getInstance().getMosInfo(osName)
		.getPrimaryMosDetailInfo().getObjectName();

	return getMboForUniformId(primaryObject, userInfo);
    }

    /**
     * Opens a fresh set and passes no request, so the setupdata zombie rule never applies here.
     */
    public MboRemote getMboForUniformId(final String primaryMboName, final UserInfo userInfo)
	    throws MXException, RemoteException {

	final MboSetRemote mboSet = MXServer.getMXServer().getMboSet(primaryMboName, userInfo);

	return (getMboForUniformId(mboSet, null));
    }

    /**
     * Checks run in this order: "zombie", "newmbo", position in a non-persistent set, numeric
     * unique id, then encoded key.
     */
    public MboRemote getMboForUniformId(final MboSetRemote mboSet, final OslcRequest oslcRequest)
	    throws MXException, RemoteException {

	if (resourceId.equalsIgnoreCase("zombie")) {
	    // Special case for zombie when a createwithdata is being used
	    if (oslcRequest != null && oslcRequest.getQueryParam("setupdata") != null) {

		mboSet.setAutoKeyFlag(false);
		return (mboSet.addAtEnd(MboConstants.NOACCESSCHECK));
	    } else

		return (mboSet.getZombie());
	}
	if (resourceId.equalsIgnoreCase("newmbo")) {
	    mboSet.setAutoKeyFlag(false);
	    return (mboSet.addAtEnd(MboConstants.NOACCESSCHECK));
	}
	if (!mboSet.getMboSetInfo().isPersistent())

	    return (mboSet.getMbo(Integer.parseInt(resourceId)));

	if (!resourceId.startsWith("_"))
	    return (mboSet.getMboForUniqueId(new Long(resourceId)));

	// Decoded values pair with the sorted key list by position. Keys [ASSETNUM, SITEID] and tokens
	// ["1001","BEDFORD"] query assetnum=1001 and siteid=BEDFORD.
	final List<MboValueInfo> keyList = ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase())
		.getSortedKeyList();

	final List<String> keyValueList = getKeyValueList();

	// an id that decodes to no key value (not base64) would leave the query open, on the first record
	if (keyList.size() != keyValueList.size() || keyValueList.contains(""))
	    throw new MXApplicationException("oslc", "nomatchkeyvalue");

	// Use exact match and case sensitive QBE because we are looking for a specific
	// object
	mboSet.setQbeExactMatch(true);
	// Matching is exact and case-sensitive so that only the named record qualifies.
	mboSet.setQbeCaseSensitive(true);

	for (int i = 0; i < keyList.size(); i++) {

	    final String data = keyValueList.get(i);

	    final MboValueInfo mvi = keyList.get(i);

	    // "~NULL~" goes to the QBE unchanged; other values are first rendered in the user's locale
	    // for their type.
	    if (data.equals("~NULL~")) {
		mboSet.setQbe(mvi.getAttributeName(), data);
	    } else
		mboSet.setQbe(mvi.getAttributeName(),
			ConversionUtil.getValueAsLocalazedString(data,
				mvi.getTypeAsInt(), mboSet.getUserInfo().getLocale()));

	}

	// Returns the first match, or null when the keys match nothing.
	return (mboSet.moveFirst());
    }

    /**
     * Called only for id URIs. A plain id is stored under the unique id attribute name as returned
     * by the dictionary, and encoded ids fill one entry per decoded key.
     */
    private void fillKeyValueMap() throws MXException, RemoteException {

	if (!resourceId.startsWith("_")) {

	    final String primaryObject = ObjectStructureCache.getInstance().getMosInfo(osName)
		    .getPrimaryMosDetailInfo().getObjectName();
	    final String uniqueIDName = MXServer.getMXServer().getMaximoDD().getMboSetInfo(primaryObject)
		    .getUniqueIDName();

	    keyValueMap.put(uniqueIDName, new Long(resourceId));
	}

	else {

	    final List<MboValueInfo> keyList = ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase())
		    .getSortedKeyList();

	    final List<String> keyValueList = getKeyValueList();

	    if (keyList.size() != keyValueList.size())
		throw new MXApplicationException("oslc", "nomatchkeyvalue");

	    for (int i = 0; i < keyList.size(); i++) {

		final String data = keyValueList.get(i);

		final MboValueInfo mvi = keyList.get(i);
		if (data.equals("~NULL~"))
		    keyValueMap.put(mvi.getAttributeName().toLowerCase(), data);

		else {
		    keyValueMap.put(mvi.getAttributeName().toLowerCase(),
			    ConversionUtil.getValueAsObject(data, mvi.getTypeAsInt()));

		}

	    }

	}

    }

    /**
     * Expects resourceId to start with "_". It drops that character, recovers the encoded text and
     * splits it into ordered key values.
     */
    private List<String> getKeyValueList() throws MXException {

	final String decodedKey = OslcUtils.recoverResourceId(resourceId.substring(1));

	return (OslcUtils.tokenizeResourceId(decodedKey));

    }

    public String getResourceId() {
	return (resourceId);
    }

    public String getOSName() {
	return (osName);
    }

    public Object getKeyValue() {
	return (keyValue);
    }

    /**
     * Returns the field itself, so a caller's changes are seen by this resolver.
     */
    public Map<String, Object> getKeyValueMap() {
	return (keyValueMap);
    }

    public boolean isIdURI() {
	return (idURI);
    }

    /**
     * Holds one path step's object name, id and structure name; it has only accessors.
     */
    public static final class PathToken {

	private String mboName;
	private String id;
	private String osName;

	public String getMboName() {
	    return (mboName);
	}

	public void setMboName(final String mboName) {
	    this.mboName = mboName;
	}

	public String getId() {
	    return (id);
	}

	public void setId(final String id) {
	    this.id = id;
	}

	public String getOsName() {
	    return (osName);
	}

	public void setOsName(final String osName) {
	    this.osName = osName;
	}

    }

    /**
     * The constructor sets exactly one of mbo, mboSet or json, and collection is true only for the
     * set form. The constructors are private, so only LocalURIResolver builds these, and it sets
     * the remaining flags directly.
     */
    public static final class ResolvedResource {

	/**
	 * etag, cacheIt and resourceNotModified are only filled for getlist collections.
	 */
	public String etag = null;
	public boolean cacheIt = false;
	public boolean selfrefPrimary = false;
	public boolean thumbnail = false;
	boolean attachment = false;
	boolean meta = false;
	private MboRemote mbo;
	private MboSetRemote mboSet;
	private String osName;
	private boolean collection = false;
	private OslcResourceDetailInfo detInfo;
	private boolean relatedMboResource = false;
	private boolean resourceNotModified = false;
	/**
	 * Set, together with parentPath, only for results reached below a root record through a deeper
	 * path.
	 */
	private Mbo osRootMbo = null;
	/**
	 * Stays empty for root records, root collections and external JSON.
	 */
	private String parentPath = "";
	private JSONArtifact json = null;
	private boolean extRes = false;
	private String lookupSrcAttr = null;
	private boolean queryWhereApplied = false;
	/**
	 * -1 means the set's own size applies; otherwise it holds the filtered status list size.
	 */
	private int overriddenCount = -1;

	void setLookupSrcAttr(final String lookupSrcAttr) {
	    this.lookupSrcAttr = lookupSrcAttr;
	}

	public boolean isResourceNotModified() {
	    return (resourceNotModified);
	}

	public boolean isQueryWhereApplied() {
	    return (queryWhereApplied);
	}

	public void setQueryWhereApplied() {
	    queryWhereApplied = true;
	}

	public String getLookupSrcAttr() {
	    return (lookupSrcAttr);
	}

	public boolean isExtRes() {
	    return (extRes);
	}

	public boolean isCacheIt() {
	    return (cacheIt);
	}

	public String getETag() {
	    return (etag);
	}

	private ResolvedResource(final MboRemote mbo) {
	    this.mbo = mbo;
	    collection = false;
	}

	private ResolvedResource(final JSONArtifact json) {
	    extRes = true;
	    this.json = json;
	    collection = false;
	}

	public boolean isThumbNail() {
	    return (thumbnail);
	}

	public JSONArtifact getJSON() {
	    return (json);
	}

	void setParentPath(final String parentPath) {
	    this.parentPath = parentPath;
	}

	public String getParentPath() {
	    return (parentPath);
	}

	/**
	 * The set may be null when resolveRootCollection is false, yet collection is still true.
	 */
	private ResolvedResource(final MboSetRemote mboSet) {
	    this.mboSet = mboSet;
	    collection = true;
	}

	void setOSRootMbo(final Mbo osRootMbo) {
	    this.osRootMbo = osRootMbo;
	}

	public Mbo getOSRootMbo() {
	    return (osRootMbo);
	}

	public void setOslcResourceDetailInfo(final OslcResourceDetailInfo detInfo) {
	    this.detInfo = detInfo;
	}

	public OslcResourceDetailInfo getOslcResourceDetailInfo() {
	    return (detInfo);
	}

	public boolean isCollection() {
	    return (collection);
	}

	public boolean isRelatedMboResource() {
	    return (relatedMboResource);

	}

	public boolean isAttachment() {
	    return (attachment);

	}

	public boolean isMeta() {
	    return (meta);

	}

	public MboRemote getMbo() {
	    return (mbo);
	}

	public MboSetRemote getMboSet() {
	    return (mboSet);
	}

	public String getOsName() {
	    return (osName);
	}

	public int getOverriddenCount() {

	    return (overriddenCount);
	}

	public boolean isSelfRefPrimary() {
	    return (selfrefPrimary);
	}

    }

}
