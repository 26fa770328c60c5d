/*
 * Turns the mbos of one object structure into JSON, either OSLC style (namespaced keys, a prefixes
 * object, rdf:about and rdf:resource links) or lean style (plain keys with href, localref and
 * member). The output can be a single resource, a paged collection, a resolved sub-resource or
 * attachment data. Each public entry point builds a root JSONObject, chooses the about URI and
 * paging window, and passes each mbo to mbo2OslcJson. That method runs the msi rule hooks, writes
 * columns through setMboColumnElement and extended properties through extPropHandler, and recurses
 * into child relations. Linked resources are built by nested instances that share
 * linkedResourceCache, which every entry point empties in its finally block. Paging uses the
 * inherited pageSize, pageNum and bcollectionTotalCount, plus the cached MboSetResource in msr for
 * stable ids.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tivoli.maximo.notification.RecordTouchedCache;
import com.ibm.tivoli.maximo.notification.ResourceMetaMemoryTable;
import com.ibm.tivoli.maximo.oslc.FileExtensionCache;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.consumer.OslcConstants;
import com.ibm.tivoli.maximo.script.ScriptCache;
import com.ibm.tivoli.maximo.script.ScriptUtil;
import com.ibm.tivoli.oslc.Constants;
import com.ibm.tivoli.oslc.ContentTypeCache;
import com.ibm.tivoli.oslc.util.timedresource.TimedResourceCacheFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.QName;

import psdi.app.signature.BookmarkCache;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.ConversionUtil;
import psdi.iface.mos.IfaceColumnInfo;
import psdi.iface.mos.MboIterator;
import psdi.iface.mos.MboSetIterator;
import psdi.iface.mos.MosConstants;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.util.XMLUtils;
import psdi.mbo.FauxMboSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.mbo.NonPersistentMboSet;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.MaxType;

/**
 * Handles the standard JSON serialization of mbos into their corresponding JSON Objects. This class supports both the OSLC
 * JSON and lean JSON serialization formats.
 * 
 */
public class OSOslcJsonSerializer extends OSOslcSerializer implements MosConstants {

	/**
	 * Maps a linked resource URI to the JSON already built for it, so a resource that several rows
	 * point to is serialized once per call. The map is handed to nested serializers through the
	 * constructor, so all of them fill the same map. Entry points clear it in their finally
	 * blocks, so entries never outlive one request.
	 */
	private Map<String, JSONObject> linkedResourceCache =  null;
	
	/**
	 * Set only when the collectionbm query parameter is "1". It is passed into the collection's
	 * response info as the flag for whether any member of the result is bookmarked.
	 */
	private boolean hasBookmark = false;
	
	/**
	 * When true, mbo2OslcJson writes no "<name>_collectionref" keys for child relations or
	 * self-referencing children.
	 */
	private boolean ignoreCollectionRefs =  false;
	/**
	 * When true, no "prefixes" object is created or filled anywhere in the output.
	 */
	private boolean ignorePrefixMeta = false;
	
	/**
	 * Builds extended properties (rel., script., exp., extres., cache., maxvar., sigopt., cond.
	 * and plain extended attributes), image refs and event subscriptions. It is built in each
	 * constructor only after leanJson and the localization flags are final, because it receives
	 * them at construction time.
	 */
	private ExtendedPropertyHandler extPropHandler;
	
	/**
	 * When true, numbers, booleans and dates are written raw and also repeated as a
	 * locale-formatted string under "<name>_localized".
	 */
	private boolean addLocalizedRep = false;
	/**
	 * When true, numbers, booleans and dates are written only as the locale-formatted string from
	 * the mbo, with no raw value. If both flags are set, this one wins in setMboColumnElement.
	 */
	private boolean setLocalizedRep = false;
	
	/**
	 * Maps an accumulated object path (the primary object name followed by "/<mbo name>" for each
	 * level) to the mbo on the walk-up path. It is filled by serializeWalkUpChildMbo. While it is
	 * non-null, mbo2OslcJson serializes only the children that lie on this path, and the
	 * single-mbo entry point regenerates the about URI from the root mbo.
	 */
	private Map<String, MboRemote> walkUpPathMbos = null;
	/**
	 * Leaf mbo of a walk-up request. Once recursion reaches it, walkDown becomes true and
	 * everything below it is serialized in full instead of only the path.
	 */
	private MboRemote walkUpMboLeaf = null;
	
	/**
	 * Largest numeric rowstamp seen on a header mbo in delta fetch mode. It stays null until one
	 * is seen, and serializeResource(MboIterator) sends it back in the "maxrowstamp" header.
	 */
	private Long maxRowStamp = null;
	/**
	 * Cached result set for a stable resource id, taken from the "oslc" timed cache. It supplies
	 * the total count and the last index already served, and receives the new last index and max
	 * rowstamp after each page.
	 */
	private MboSetResource msr = null;
	/**
	 * Shared with extPropHandler. After each mbo's extended properties are written, the entries
	 * gathered in linkedCacheTemp are moved in here.
	 */
	private Map<String,JSONObject> linkedCache = new HashMap<String,JSONObject>();
	
	/**
	 * Staging map for extPropHandler. mbo2OslcJson copies its entries into linkedCache and then
	 * clears it, once for each mbo that has extended properties.
	 */
	private Map<String,JSONObject> linkedCacheTemp = new HashMap<String,JSONObject>();	
	
	/**
	 * When true, new mbos get no href or rdf:about, and new members and children use the id
	 * "newmbo" instead of an index.
	 */
	private boolean newMboAction = false;
	
	public void setNewMboAction(boolean newMboAction) {
		this.newMboAction = newMboAction;
	}
	
	
	/**
	 * Used for type for content negotiation
	 */
	public String getContentType(){
		return "application/json";
	} 
	
	/**
	 * Also sets ignorePrefixMeta to the same value, in both directions. To make the two differ,
	 * call setIgnorePrefixMeta after this setter.
	 */
	public void setIgnoreCollectionRefs(boolean ignoreCollectionRefs) {
		this.ignoreCollectionRefs = ignoreCollectionRefs;
		setIgnorePrefixMeta(ignoreCollectionRefs);
	}
	
	public void setIgnorePrefixMeta(boolean ignorePrefixMeta) {
		this.ignorePrefixMeta = ignorePrefixMeta;
	}
	
	/**
	 * Returns the max rowstamp of the mbo set been serialized.
	 */
	
	public Long getMaxRowStamp() {
		return maxRowStamp;
	}

	/**
	 * Builds a serializer whose linked resource cache can be shared with an outer serializer. A
	 * null cache gets a fresh map. Lean mode comes from the request. When the integration context
	 * has contentlocalized set, exactly one localization flag is set: add if the request asks for
	 * it, otherwise set. Without that context property, each flag follows the request on its own.
	 */
	public OSOslcJsonSerializer( String osName, OslcRequest oslcRequest, Map<String, JSONObject> linkedResourceCache ) throws MXException, RemoteException {
		super(osName, oslcRequest);
		this.setIgnoreCollectionRefs(oslcRequest.isIgnoreCollectionRef());
		this.linkedResourceCache = linkedResourceCache != null ? linkedResourceCache : new HashMap<String, JSONObject>();
		if (oslcRequest.isLeanJSON())
			leanJson = true;
		if (IntegrationContext.getCurrentContext() != null && IntegrationContext.getCurrentContext().getBooleanProperty("contentlocalized", false)) {
			if (oslcRequest.isAddLocalizedRep())
				addLocalizedRep = true;
			else
				setLocalizedRep = true;
		}
		else {
			if (oslcRequest.isAddLocalizedRep())
				addLocalizedRep = true;
			if (oslcRequest.isSetLocalizedRep())
				setLocalizedRep = true;
		}
		// Created only after leanJson and the localization flags are decided, because the handler
		// receives these values when it is built. The handler then shares this instance's
		// linkedCache and linkedCacheTemp maps.
		this.extPropHandler = new ExtendedPropertyHandler(showHidden, dropNulls, leanJson,this.oslcRequest);  
		this.extPropHandler.setAddLocalizedRep(addLocalizedRep);
		this.extPropHandler.setSetLocalizedRep(setLocalizedRep);
		extPropHandler.setLinkedCache(linkedCache);
		extPropHandler.setLinkedCacheTemp(linkedCacheTemp);
	}

	/**
	 * Same setup as the other constructor, but lean mode is given explicitly and the linked
	 * resource cache is always a new map that no other serializer shares.
	 */
	public OSOslcJsonSerializer( String osName, OslcRequest oslcRequest, boolean leanJson ) throws MXException, RemoteException {
		super(osName, oslcRequest);
		this.setIgnoreCollectionRefs(oslcRequest.isIgnoreCollectionRef());
		if (IntegrationContext.getCurrentContext() != null && IntegrationContext.getCurrentContext().getBooleanProperty("contentlocalized", false)) {
			if (oslcRequest.isAddLocalizedRep())
				addLocalizedRep = true;
			else
				setLocalizedRep = true;
		}
		else {
			if (oslcRequest.isAddLocalizedRep())
				addLocalizedRep = true;
			if (oslcRequest.isSetLocalizedRep())
				setLocalizedRep = true;
		}
		
		this.linkedResourceCache = new HashMap<String, JSONObject>();
		// Must be assigned before the handler below is constructed, since the handler receives
		// leanJson as a constructor argument.
		this.leanJson = leanJson;
		this.extPropHandler = new ExtendedPropertyHandler(showHidden, dropNulls, leanJson,this.oslcRequest);
		this.extPropHandler.setAddLocalizedRep(addLocalizedRep);
		this.extPropHandler.setSetLocalizedRep(setLocalizedRep);
		extPropHandler.setLinkedCache(linkedCache);
		extPropHandler.setLinkedCacheTemp(linkedCacheTemp);
	}

	
	
	/**
	 * Returns true, if lean JSON mode is enabled. For lean JSON mode properties are not prefixed with a namespace, and special properties
	 * such as prefixes, rdf:about, rdf:resource are not included in the output.
	 */
	protected boolean isExcludeNS() {
		return leanJson;
	}

	// doubles single quotes so the value can be embedded in a SQL string literal
	private static String sqlQuote(String value) {
		// Example: a'b becomes a''b, which stays one literal inside '...'. A null value is
		// returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	//TODO we should not have to build the whole select .. this is just creating overhead when dealing with large where clauses
	private boolean hasBookmark( MboSetRemote mboSet ) throws RemoteException, MXException {
		String completeWhere = mboSet.getCompleteWhere();
		String eName = MicUtil.getEntityName(mboSet.getName());
		String whereClause = " exists (select bookmarkid from bookmark where app = '" + sqlQuote(mboSet.getApp()) + "' and keyvalue = " + eName.toLowerCase() + "." + mboSet.getMboSetInfo().getUniqueIDName().toLowerCase()+ " and userid='" + sqlQuote(mboSet.getUserName()) + "')"; 
		completeWhere =  completeWhere +  (completeWhere == null || completeWhere.trim().length() == 0 ? whereClause : (" and " + whereClause));

		// SqlFormat resolves the clause against the set's user info before it is wrapped into the
		// count query.
		completeWhere = new SqlFormat(mboSet.getUserInfo(), completeWhere).format();
		String sql = "select count(*) from " + eName.toLowerCase() + " where " + completeWhere;
		Connection connection =  null;
		Statement s = null;
		ResultSet rs = null;
		try {
			
			// The connection comes from the user's connection key and is released with the same
			// key in the finally block, whether the query succeeds or fails.
			connection = MXServer.getMXServer().getDBManager().getConnection(mboSet.getUserInfo().getConnectionKey());
			s = connection.createStatement(); 
			rs = s.executeQuery(sql);
			// count(*) with no group by returns exactly one row, so next() is called without
			// checking its result.
			rs.next();
			return rs.getInt(1) > 0;
		}
		//TODO put this in a log
		catch(SQLException sqle){
			// SQL failures are rethrown as an application exception. Close failures in the finally
			// block are only logged, so they never hide the query result.
			throw new MXApplicationException("system","sql",sqle);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					getLogger().warn(e.getMessage(), e);
				}
			}
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) {
					getLogger().warn(e.getMessage(), e);
				}
			}
			if (connection!=null)
				MXServer.getMXServer().getDBManager().freeConnection(mboSet.getUserInfo().getConnectionKey());
		}
	}
	
	/**
	 * Converts the {@link JSONObject} output to raw bytes.
	 * 
	 * @param ojo the JSON Object to convert
	 * @return the resulting bytes
	 * @throws MXException
	 */
	protected byte[] convertJSONObjectToBytes(JSONObject ojo) throws MXException {
		// Writes the object through the library's serialize into an in-memory buffer and returns
		// the buffer's bytes. Any failure becomes an MXSystemException with key
		// iface/mbojsonerror.
		ByteArrayOutputStream bo = null;
		try {
			bo = new ByteArrayOutputStream();
			ojo.serialize(bo);
			return bo.toByteArray();
		} catch (Exception e1) {
			throw new MXSystemException("iface", "mbojsonerror", e1);
		} finally {
			if (bo != null) {
				try {
					bo.close();
				} catch (IOException e) {
					getLogger().warn(e.getMessage(), e);
				}
			}
		}
	}
	/**
	 * Adds a "schema" object to the response info that points at the JSON schema URL instead of
	 * embedding the schema. The select clause comes from oslc.select, but a query template's own
	 * select clause replaces it. Example: object structure MXASSET with select "assetnum,status"
	 * gives "<webapp>/jsonschemas/mxasset?oslc.select=assetnum,status". The href is left out when
	 * ignoreKeyRef is set, though the template metadata can still be added.
	 */
	private void addSchemaUrlInfo( JSONObject responseJO ) throws RemoteException, MXException {
		// the full schema is added instead when addSchema is set
		if(addSchema){
			return;
		}
		JSONObject obj =  new JSONObject();
		String publicURI = OslcUtils.getOslcWebAppURL();
		String oslcJsonSchemaBaseURL = publicURI + "jsonschemas/" + osName.toLowerCase();
		String select = oslcRequest.getQueryParam("oslc.select");
		String templateName = oslcRequest.getQueryTemplate();
		OslcQueryTemplateInfo oqtInfo = null;
		if(templateName != null){
			// The template is looked up by the person id, the upper-cased object structure name
			// and the template name, so templates resolve per user.
			oqtInfo = OslcQueryTemplateCache.getInstance().getTemplateByOsAndTemplateName(oslcRequest.getUserInfo().getPersonId(), osName.toUpperCase(), templateName);
		}
		if(oqtInfo != null){
			JSONObject qtmeta = buildQueryTemplateSchema(oqtInfo,true);
			if (qtmeta.size() > 0)
				obj.put("querytemplate", qtmeta);
			if(oqtInfo.getSelectClause()!=null){
				select = oqtInfo.getSelectClause();
			}
		}
		if(select!=null && !select.isEmpty()){
			oslcJsonSchemaBaseURL = oslcJsonSchemaBaseURL+"?oslc.select="+select;
		}
		if(!ignoreKeyRef)
			obj.put("href", oslcJsonSchemaBaseURL);
		responseJO.put("schema", obj);
	}
	/**
	 * Collects query template metadata. The visible list is always included when present, while
	 * select, orderby and pagesize are added only for the embedded schema (isUrl false). A
	 * template with none of these yields an empty object, which callers skip.
	 */
	private JSONObject buildQueryTemplateSchema(OslcQueryTemplateInfo oqtInfo,boolean isUrl){
		JSONObject qtmeta = new JSONObject();
		if (oqtInfo.getVisibleList() != null) {
			JSONArray visible = new JSONArray();
			visible.addAll(oqtInfo.getVisibleList());
			qtmeta.put("visible", visible);
		}
		if(!isUrl){
			if (oqtInfo.getSelectAttrArray() != null) {
				JSONArray select = new JSONArray();
				select.addAll(oqtInfo.getSelectAttrArray());
				qtmeta.put("select", select);
			}
			if (oqtInfo.getOrderbyAttrList() != null) {
				JSONArray orderby = new JSONArray();
				orderby.addAll(oqtInfo.getOrderbyAttrList());
				qtmeta.put("orderby", orderby);
			}
			if (oqtInfo.getPagesize() != null)
				qtmeta.put("pagesize", Integer.valueOf(oqtInfo.getPagesize()));
		}
		return qtmeta;
	}
	/**
	 * Embeds the full generated JSON schema for the object structure as "schema", together with
	 * the complete query template metadata. resPath narrows the schema to a child object path; the
	 * collection entry point passes null.
	 */
	private void addSchemaInfo( JSONObject responseJO, String resPath ) throws RemoteException, MXException {
		OslcJsonSchemaGenerator ojsgen = new OslcJsonSchemaGenerator(this.oslcRequest, this.osName.toUpperCase(), resPath, false);
		String templateName = oslcRequest.getQueryTemplate();
		JSONObject obj = ojsgen.getRepresentationAsJSON();
		OslcQueryTemplateInfo oqtInfo =null;
		if(templateName != null){
			oqtInfo =  OslcQueryTemplateCache.getInstance().getTemplateByOsAndTemplateName(oslcRequest.getUserInfo().getPersonId(), this.osName.toUpperCase(), templateName);
		}
		if(oqtInfo != null){
			JSONObject qtmeta = buildQueryTemplateSchema(oqtInfo,false);
			if (qtmeta.size() > 0)
				obj.put("querytemplate", qtmeta);
		}
		responseJO.put("schema", obj);
	}

	/**
	 * Used on a nested serializer to build a linked resource inline. A null resource is created
	 * fresh with the URI. An existing one gets the URI added unless keys are ignored or the mbo is
	 * new under newMboAction. The mbo is then serialized as a header object, so header rules such
	 * as SKIP_TRANSACTION apply to it. This method also replaces this instance's resourceInfo with
	 * the cached info for osName.
	 */
	private JSONObject prepareResource(JSONObject resource, JSONObject prefixesOjo, String resourceURI, Mbo mbo, 
                                       Map<String, OslcResourceProperty> resourceProperties)  throws RemoteException, MXException
	{
	    if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::prepareResource::resourceURI="+resourceURI+" resourceProperties::"+resourceProperties);
		resourceInfo = OslcResourceCache.getInstance().getOslcResourceInfo(osName);
		String oslcNs = resourceInfo.getOslcNamespace();
		String nsPrefix = OslcNsPrefixCache.getInstance().getPrefixForNs(oslcNs); 
		MosDetailInfo mosDetailInfo = mosInfo.getPrimaryMosDetailInfo();
		
		if (resource == null)
			resource = OslcSerializationUtil.createResource(resourceURI,leanJson);
		else if (!ignoreKeyRef && (!newMboAction || (mbo != null && !mbo.isNew())))
			resource.put(leanJson ? "href" : "rdf:about", resourceURI);
		
		if (!ignorePrefixMeta && nsPrefix != null && !leanJson)
		{
			if (prefixesOjo == null) {
				prefixesOjo = new JSONObject();
				resource.put("prefixes",prefixesOjo);
			}
			prefixesOjo.put(nsPrefix, oslcNs);
		}
		
		// there is one resource detail info for every mos detail info so this call should never fail to return a resource detail info
		mbo2OslcJson(resource, prefixesOjo, mbo, mosDetailInfo, resourceInfo.getPrimaryResourceDetailInfo(), true, resourceProperties, resourceURI, "", false);
		
		return resource;
	}


	/**
	 * Serializes a request path that ends at a nested child mbo by serializing the object
	 * structure root and recording the mbos between root and leaf. The path after its first token
	 * alternates names and ids, such as [os, id, rel1, id1, rel2, id2]. Only the even indices (os,
	 * rel1, rel2) are visited, from last to first, and each visit climbs (ceil(size/2) - visit
	 * count) owners up from the leaf. For size 6 that is 2, 1 and 0 owners. The visits therefore
	 * reach the root, then the middle mbo, then the leaf.
	 */
	public OslcResourceResponse serializeWalkUpChildMbo(MboRemote mr) throws MXException, RemoteException
	{
		List<String> path = oslcRequest.getAbsolutePath();
		
		path = path.subList(1, path.size() );
        
        String osName = path.get(0);
        
        //generate the object path
        int pt= path.size()/2 + path.size()%2;
        
        int cnt = 0;
        MboRemote pMbo = mr;
        StringBuilder strb = new StringBuilder(ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase()).getPrimaryMosDetailInfo().getObjectName());
        MboRemote rootMbo = null;
        
		walkUpPathMbos = new HashMap<String,MboRemote>();
		this.walkUpMboLeaf = mr;
		
        for (int i = path.size() - 1 ; i >= 0 ; i--)
		{
			if (((i + 1) % 2) != 1)
				continue;
			
			cnt ++;
        	// Always starts again from the leaf, since pMbo is reset at the end of each pass.
        	for (int j=0 ; j < (pt - cnt) ; j++)
			{
				pMbo = pMbo.getOwner();
			}
        	 
			
        	// The first visit reaches the root and only records it. Each later visit appends the
        	// mbo name to the accumulated path and stores the mbo under that key.
        	if (cnt > 1)
			{
				String pathToken = path.get(i + 1);
				strb.append("/" + pMbo.getName());
								
				this.walkUpPathMbos.put(strb.toString(), pMbo);
			}
        	else
			{
				rootMbo = pMbo;
			}
        	
        	pMbo = mr;
		}
        
        // The accumulated object path, for example "ROOTOBJ/CHILDMBO/LEAFMBO", is returned to the
        // client in the "objectpath" header.
        if (oslcRequest != null && oslcRequest.getHttpServletResponse() != null )
			oslcRequest.getHttpServletResponse().setHeader("objectpath", strb.toString());
        
        return serializeResource((Mbo)rootMbo);
	}
	
	/**
	 * Serializes the resolved resource.
	 * 
	 * @param rr
	 * @return
	 * @throws MXException
	 * @throws RemoteException
	 */
	public OslcResourceResponse serializeResolvedResource( LocalURIResolver.ResolvedResource rr ) throws MXException, RemoteException
	{
		MboSetRemote mboSet = null;
		MboRemote mr = null;
		boolean editMode = oslcRequest.isEditMode();
		try{
			// No object structure detail info for the resolved target, so plain mbo serialization
			// is used. The flag passed to getPropertiesFromRequest differs between a single mbo
			// and a set.
			if ( rr.getOslcResourceDetailInfo() == null)
			{
				if ( rr.getMbo() != null){
					this.resourceProperties = getPropertiesFromRequest(false);
				}
				else {
					this.resourceProperties = getPropertiesFromRequest(true);
				}
				
				OslcMboJsonSerializer mboSer = new OslcMboJsonSerializer(this.oslcRequest,this.resourceProperties);
				OslcResourceResponse resResp = mboSer.serializeResolvedResource(rr);
				if(rr.getLookupSrcAttr() !=null)
					resResp.addHeader("lookupsrcattr", rr.getLookupSrcAttr().toLowerCase());
				return resResp;
				
			}
	
			JSONObject rootOjo = new JSONObject();
			JSONObject prefixesOjo = null;
			
			resourceProperties = getPropertiesFromRequest(true);
			
			mboSet = rr.getMboSet();
			mr = rr.getMbo();
			
			// A single resolved mbo returns at once, but the finally block below still clears the
			// linked cache and releases its set.
			if (mr != null){
				JSONObject res = new JSONObject();
				rrMbo2OslcJson(res, prefixesOjo, rr, this.resourceProperties, resURI);
				return new OslcResourceResponse(convertJSONObjectToBytes(res), "application/json", resURI);
			}
			
			// -1 means the total is unknown. With a stable id, the total and the last served index
			// come from the cached set. Otherwise a count query is run only when a total is wanted
			// for a page after the first; page one counts later.
			int rsTotal = -1;
			int lastAccessedCount = -1;
			
			if (!isNull(oslcRequest.getStableResourceId())){
				if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResource::stableid="+oslcRequest.getStableResourceId());
				msr = (MboSetResource) TimedResourceCacheFactory.getCache("oslc").getResource(oslcRequest.getStableResourceId());
				rsTotal = msr.getTotalCount();
				lastAccessedCount = msr.getLastAccessedCount();
			} else if (bcollectionTotalCount && pageNum>1){
				rsTotal = mboSet.count();
			}
			
			// Marks the set discardable so rows are not retained after reading. This is skipped
			// when mbos must be retained or when sorting happens in memory, which needs the rows
			// kept.
			if (!retainMbos && (oslcRequest == null || !oslcRequest.isInMemorySort()) ) 
			{
				mboSet.setFlag(MboConstants.DISCARDABLE, true);
			}
			
			// the following is for cases where the collection URI is not same as object structure URI. for example in aggrsrv collections.
	        String collectionResURI = resURI;
	        if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResource::resURI="+resURI+" rsTotal::"+rsTotal+" lastAccessedCount::"+lastAccessedCount+" bcollectionTotalCount::"+bcollectionTotalCount);
			if (!this.ignoreKeyRef)
	        	rootOjo.put( leanJson ? "href" : "rdf:about", resURI);
	        
	        JSONArray oslcResults = new JSONArray();
	        rootOjo.put(leanJson ? "member" : "rdfs:member", oslcResults);
	        
	        int rsStart = 0;
	        int maxItems = -1;
	        
	        // Paging window: rsStart = (pageNum - 1) * pageSize. Example: page 3 of size 20 starts
	        // at row 40 and takes 20 rows. With no explicit size but paging on, the resource's
	        // default page size is written into pageSize, which later also decides the next-page
	        // link.
	        if ( pageSize  > 0 )
			{
	        	rsStart = ( pageNum - 1 ) * pageSize;
	            maxItems = pageSize;
			}
			else if (this.paging){
				pageSize = resourceInfo.getDefaultPageSize();
	        	rsStart = ( pageNum - 1 ) * pageSize;
	            maxItems = pageSize;
			}
	        
	        // A fetch limit caps how far a client can page. A page starting at or past the limit
	        // is not found. A page that reaches the limit is cut short and gets no next link.
	        // Example: limit 50, start 40, size 20 gives 60 ≥ 50, so 10 extra rows are trimmed to
	        // 10 items and nextPage is false. Without a page size the limit itself becomes the
	        // item count.
	        int maxFetchLimit =  getMaxFetchLimit(resourceInfo);
	        if(getLogger().isDebugEnabled())
	        	getLogger().debug("serializer code maxFetchLimit="+maxFetchLimit);
	        boolean nextPage =  true;
	        if(maxFetchLimit > 0 && oslcRequest.useFetchLimit()){
	        		if(rsStart >= maxFetchLimit){
	        			String [] params = {""+pageNum};
		            	throw new MXApplicationException("oslc", "pagenotfound", params);
		        	}
	        		if(maxItems > 0 ){
	        			
	        			int totalToBeFetched = rsStart+maxItems;
	        			if(totalToBeFetched >= maxFetchLimit){
	        				int extras = totalToBeFetched - maxFetchLimit;
	        				maxItems = maxItems - extras;
	        				nextPage = false;
	        			}
	        		}else{
	        			maxItems = maxFetchLimit;
	        		}
	        	}
			
			int rsStartLoop = rsStart;
			int pageStartIndex= rsStartLoop;
			if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResource::resURI="+resURI+" rsTotal::"+rsTotal+" rsStart::"+rsStart+" maxItems::"+maxItems+" pageStartIndex::"+pageStartIndex);
	        // With a known total, a start past the total fails as pagenotfound. A start equal to
	        // the total passes and yields an empty page.
	        if(((bcollectionTotalCount && pageNum>1) || msr!=null) && rsStartLoop>rsTotal){
            	String [] params = {""+pageNum};
            	throw new MXApplicationException("oslc", "pagenotfound", params);
            }
	        
	        int i= 0;
	        boolean persistent = mboSet.getMboSetInfo().isPersistent();
	        // Lets the database skip the leading rows of a persistent, non-faux set, so iteration
	        // starts at index 0. This is not done with a stable id, because those rows are
	        // addressed by their absolute index in the cached set.
	        if (msr == null && rsStart>0 && isAllowSkipRows() && persistent && !(mboSet instanceof FauxMboSet))
			{
	        	((MboSet) mboSet).setSkipFirstNRows( rsStart );
	        	rsStartLoop = 0;
			}	         
			
	        i=rsStartLoop;
	        if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResource::i="+i);
	        // Stable result sets are read forward only. Example: with index 39 already served, a
	        // page starting at 20 fails as pagegone, while one starting at 40 is allowed.
	        if(msr!=null && i<=lastAccessedCount){
	        	String [] params = {""+pageNum};
            	throw new MXApplicationException("oslc", "pagegone", params);
	        }
	        	
	        Mbo mbo = null;
	        try{
	        	// A missing first mbo is an error only when the client asked for a page number
	        	// explicitly. A failure while fetching is turned into pagenotfound when no total
	        	// was wanted and the start lies past the set's count, and is rethrown otherwise.
	        	mbo = (Mbo) mboSet.getMbo( i );
	        	
	        		if(mbo == null && oslcRequest.getQueryParam("pageno") != null){
		            	String [] params = {""+pageNum};
		            	throw new MXApplicationException("oslc", "pagenotfound", params);
		            }
	        	
	        }catch(MXException me){
	        	if(!bcollectionTotalCount && pageStartIndex > mboSet.count()){
		        	String [] params = {""+pageNum};
	            	throw new MXApplicationException("oslc", "pagenotfound", params);
	        	} else {
	        		throw me;
	        	}
	        	
	        }
	        
	        // The per-object-structure property mxe.oslc.<os>.maxpagesize is read first, then the
	        // global mxe.oslc.maxpagesize. A negative result means there is no cap.
	        int maxPageSize = MicUtil.getIntegerProperty("mxe.oslc." + osName.toLowerCase() + ".maxpagesize", -1);
	        if ( maxPageSize < 0)
				maxPageSize = MicUtil.getIntegerProperty("mxe.oslc.maxpagesize", -1);
	        
	        // Marshall page by page.
			int pageCount = 0 ;
			OslcResourceDetailInfo resourceDetailInfo = rr.getOslcResourceDetailInfo();
			while (mbo != null )
			{
				try{
					JSONObject res = new JSONObject();
					// The member is added before its content is written, so the array keeps the
					// set's order.
					oslcResults.add( res );
					
					// For persistent sets the id is the loop index plus rsStart, then "-" and the
					// unique id when that can be read. Example: index 0, rsStart 40, unique id 981
					// gives "40-981". A failure reading the unique id keeps the bare index.
					String mboId = (persistent ? (i + rsStart)+ "" : i + "");
					if(mbo.getThisMboSet().getMboSetInfo().isPersistent() && mbo.getUniqueIDName()!=null){
						// faux mbo sets causing exceptions
						try{
							mboId = mboId+"-"+mbo.getUniqueIDValue();
						}catch(Exception e){}
						 
					}
					if (this.newMboAction && mbo.isNew()){
						mboId = "newmbo";
					}
					String resMemberURI = collectionResURI + "/" + mboId;
					// Members that carry selected properties are full descriptions (rdf:about).
					// Otherwise they are bare references (rdf:resource). Lean JSON uses "localref"
					// in both cases.
					if(this.resourceProperties!=null && this.resourceProperties.size()>0){
						if(!this.ignoreKeyRef)
							res.put(leanJson ? "localref" : "rdf:about", resMemberURI);
					}else{
						if(!this.ignoreKeyRef)
							res.put(leanJson ? "localref" : "rdf:resource", resMemberURI);
					}
					if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResource-loop mbo-::resURI="+resMemberURI);
					
					// add the child elements, if any
					if(this.resourceProperties!=null && (this.resourceProperties.size()>0 || (this.resourceProperties instanceof OslcPropMap && ((OslcPropMap)  this.resourceProperties).hasExtendedProp()))  ){
						mbo2OslcJson( res, prefixesOjo, mbo, resourceDetailInfo.getMosDetailInfo(), resourceDetailInfo, false, this.resourceProperties, resMemberURI, "",false);
					}
				
					pageCount++;
				
				}catch( MXException mxe ){
					// SKIP_TRANSACTION means the msi rules rejected this mbo. It is swallowed and
					// pageCount is not raised, while any other MXException stops the whole call.
					if (mxe.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION"))
					{
						// this mean the mbo has been skipped due to main object mbo rules. So lets skip.
					}
					else throw mxe;
				}
				i++;
				// scan thru the loop and skip records that are not returned by the loop
				if ( (maxItems <= 0) || (i < (rsStartLoop + maxItems)) )
				{
					// The cap counts members actually serialized. Passing it aborts the request
					// instead of returning a shortened page.
					if ( maxPageSize > 0 && pageCount > maxPageSize )
					{
						String [] params = {maxPageSize+""};
						throw new MXApplicationException( "oslc", "maxpagesizeexcd", params );
					}
					mbo = (Mbo) mboSet.getMbo( i );
	    		} 
	    		else {
	    			// A page-one request that wants the total runs the count query only when the
	    			// page filled up, since an earlier end of the set means pageCount is already
	    			// the total.
	    			if (bcollectionTotalCount && pageNum == 1) {
	    				rsTotal = mboSet.count();
	    			}
	    			break;
	    		}
			}
			if (bcollectionTotalCount && rsTotal<0 && pageNum == 1) {
				rsTotal = pageCount;
			}

			// Records the last index read (i - 1) so the next request for this stable id cannot
			// move backwards.
			if (msr != null)
			{
				if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResource-setLastAccessedCount="+(i-1));
				msr.setLastAccessedCount(i-1);
			}
			
			if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResource-pageSize="+pageSize);
			boolean createNextPageLink = false;
			// Without a known total, a next link is created only when the loop index equals
			// pageSize, another mbo exists at that index, and no fetch limit cut the page. That
			// equality holds only when iteration began at index 0. With a known total, the link
			// depends on total > rsStart + pageSize. Example: total 45, start 40, size 20 gives no
			// link and closes the set.
			if ( pageSize > 0 )
			{	
				if (!bcollectionTotalCount && msr == null)
				{ 
					if (i == pageSize && ( mboSet.getMbo( i ) != null) && nextPage)
					{
						createNextPageLink = true;
					}
					else
					{
						mboSet.close();
					}	
				}
				else if ( rsTotal > rsStart + pageSize && nextPage)
				{
					createNextPageLink = true;
				}
				else
				{
					mboSet.close();
				}	
			}
			
			// prepare the response info
			OslcSerializationUtil.createResponseInfo( oslcRequest, rootOjo, oslcRequest.useFetchLimit() && maxFetchLimit > 0 ?   maxFetchLimit :rsTotal, createNextPageLink, leanJson,bcollectionTotalCount, hasBookmark, pageSize);
			// Schema data and schema URLs are added only in lean JSON, and inside the existing
			// "responseInfo" object.
			if(addSchema && leanJson){
				JSONObject responseJO = (JSONObject) rootOjo.get("responseInfo");
				addSchemaInfo(responseJO, resourceDetailInfo.getMosDetailInfo().getObjectPath());
			}
			if(addSchemaUrl && leanJson){
				JSONObject responseJO = (JSONObject) rootOjo.get("responseInfo");
				addSchemaUrlInfo(responseJO);
			}
			OslcResourceResponse resResp = new OslcResourceResponse( convertJSONObjectToBytes(rootOjo),  "application/json", resURI);
			if(rr.getLookupSrcAttr() !=null)
				resResp.addHeader("lookupsrcattr", rr.getLookupSrcAttr().toLowerCase());
			
			// A cacheable result without an ETag gets a seven-day max age plus Vary. Otherwise the
			// resolver's ETag is set when there is one.
			if(rr.isCacheIt() && rr.getETag() == null){
				resResp.setMaxAgeWithVary( OslcUtils.SEVENDAYCACHE );
				return resResp;
			}
			
			if(rr.getETag() != null){
				resResp.setETagWithVary(""+rr.getETag());
			}
			
			return resResp;
		}finally{
			// Sets are left open when a stable id is in use, because later pages read them through
			// the cached resource, and in edit mode. Otherwise faux sets are cleared and closed
			// and other sets are cleaned up. The branch on mr covers the single-mbo return, where
			// mboSet is still null.
			if(linkedResourceCache !=null){ linkedResourceCache.clear(); }

			if(isNull(oslcRequest.getStableResourceId()) && !editMode){
	
				if(mboSet != null){
					if(mboSet instanceof FauxMboSet){
						mboSet.clear();
						mboSet.close();
					}else{
						mboSet.cleanup();
					}
				}else if (mr !=null){
					if(mr.getThisMboSet() instanceof FauxMboSet ){
						mr.getThisMboSet().clear();
						mr.getThisMboSet().close();
					}else{
						mr.getThisMboSet().cleanup();
					}
				}
			}
		}
	}

	/**
	 * Example: MXASSET gives "<webapp>/os/mxasset".
	 */
	private String getOSCollectionURI(String osName) throws MXException {
		return OslcUtils.getOslcWebAppURL() + "os/"+ osName.toLowerCase();
	}
	
	/**
	 * Writes the clear-text id from the URI generator as "_id", and writes nothing when the
	 * generator has no id for the mbo.
	 */
	public void setObjectID(JSONObject mboOjo, MboRemote mbo, MosDetailInfo oslcResInfo) throws RemoteException, MXException {
		String uniqueID = this.luriGen.getClearTextMboID(mbo, oslcResInfo);
		if ( uniqueID == null )
			return;
		
		mboOjo.put("_id",uniqueID);
	}
	
	/**
	 * Entry point for serializing all the information contained within the passed in {@link MboIterator} as a list 
	 * of resources in an {@link JSONObject}.
	 * 
	 * @param mboSet
	 * @return The JSON Object representing the collection
	 * @throws MXException
	 * @throws RemoteException
	 */
	public JSONObject serializeResourceAsObject(MboIterator mboSet) throws MXException, RemoteException
	{
		try
		{
			
			JSONObject rootOjo = new JSONObject();
			JSONObject prefixesOjo = null;
			
			// The collection root declares the oslc, rdf and rdfs namespace prefixes up front,
			// because its own keys (rdf:about, rdfs:member) use them.
			if (!ignorePrefixMeta && !leanJson)
			{
				prefixesOjo = new JSONObject();
				rootOjo.put("prefixes",prefixesOjo);
					prefixesOjo.put(OslcConstants.OSLC_NS.getPrefix(), OslcConstants.OSLC_NS.getURI());
					prefixesOjo.put(OslcConstants.RDF_NS.getPrefix(), OslcConstants.RDF_NS.getURI());
					prefixesOjo.put(OslcConstants.RDFS_NS.getPrefix(), OslcConstants.RDFS_NS.getURI()); 
			}
			
			resourceProperties = getPropertiesFromRequest(true);
			
			int rsTotal = -1;
			// A query limit replaces both the reported total and the fetch limit used below.
			Integer queryLimitCount = getQueryLimit();
			if(queryLimitCount != null){
				rsTotal = queryLimitCount;
			}
			int lastAccessedCount = -1;
			// The restriction where clause is added only to a fresh query: no stable id, no paged
			// export, a known object structure and an iterator that wraps a real set.
			if(isNull(oslcRequest.getStableResourceId()) && !isPagedExport() && osName != null && (mboSet instanceof MboSetIterator)){
				OslcUtils.setRestrictWhere(((MboSetIterator)mboSet).getMboSet(), this.mosInfo);
			}
			if (!isNull(oslcRequest.getStableResourceId())){
				if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResource::stableid="+oslcRequest.getStableResourceId());
				msr = (MboSetResource) TimedResourceCacheFactory.getCache("oslc").getResource(oslcRequest.getStableResourceId());
				rsTotal = queryLimitCount == null ? msr.getTotalCount() : queryLimitCount;
				lastAccessedCount = msr.getLastAccessedCount();
			} else if (bcollectionTotalCount && pageNum>1){
				rsTotal = queryLimitCount == null ? mboSet.count() : queryLimitCount;
			}
			
			// The bookmark check casts to MboSetIterator, so "collectionbm=1" works only with
			// iterators over a set.
			if("1".equals(this.oslcRequest.getQueryParam("collectionbm"))){
				hasBookmark = hasBookmark(((MboSetIterator)mboSet).getMboSet());
			}
			if (!retainMbos &&  (oslcRequest == null || !oslcRequest.isInMemorySort()) ) 
			{
				mboSet.setDiscardable();
			}
			
			
			// the following is for cases where the collection URI is not same as object structure URI. for example in aggrsrv collections.
	        String collectionResURI = getOSCollectionURI(this.osName);
	        if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResource::resURI="+resURI+" rsTotal::"+rsTotal+" lastAccessedCount::"+lastAccessedCount+" bcollectionTotalCount::"+bcollectionTotalCount);
			
			if (!this.ignoreKeyRef)
	        	rootOjo.put( leanJson ? "href" : "rdf:about", resURI);
	        
	        JSONArray oslcResults = new JSONArray();
	        rootOjo.put(leanJson ? "member" : "rdfs:member", oslcResults);
	        
	        int rsStart = 0;
	        int maxItems = -1;
	        
	        if ( pageSize  > 0 )
			{
	        	rsStart = ( pageNum - 1 ) * pageSize;
	            maxItems = pageSize;
			}
			else if (this.paging){
					pageSize = resourceInfo.getDefaultPageSize();
		        	rsStart = ( pageNum - 1 ) * pageSize;
		            maxItems = pageSize;
			}
	        
	        // The limit applies when the request uses fetch limits or a query limit exists.
	        // Example: query limit 30, page size 20, page 2 gives start 20, 40 ≥ 30, so 10 items
	        // and no next link.
	        int maxFetchLimit =  queryLimitCount == null ?  getMaxFetchLimit(resourceInfo) : queryLimitCount;
	        if(getLogger().isDebugEnabled())
	        	getLogger().debug("serializer code maxFetchLimit="+maxFetchLimit);
	        boolean nextPage =  true;
	        if(maxFetchLimit > 0 && (oslcRequest.useFetchLimit() || queryLimitCount != null) ){
        		if(rsStart >= maxFetchLimit){
        			String [] params = {""+pageNum};
	            	throw new MXApplicationException("oslc", "pagenotfound", params);
	        	}
        		if(maxItems > 0 ){
        			
        			int totalToBeFetched = rsStart+maxItems;
        			if(totalToBeFetched >= maxFetchLimit){
        				int extras = totalToBeFetched - maxFetchLimit;
        				maxItems = maxItems - extras;
        				nextPage = false;
        			}
        		}else{
        			maxItems = maxFetchLimit;
        		}
        	}
			
			int rsStartLoop = rsStart;
			int pageStartIndex= rsStartLoop;
			if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResource::resURI="+resURI+" rsTotal::"+rsTotal+" rsStart::"+rsStart+" maxItems::"+maxItems+" pageStartIndex::"+pageStartIndex);
	        if(((bcollectionTotalCount && pageNum>1) || msr!=null) && rsStartLoop>rsTotal){
            	String [] params = {""+pageNum};
            	throw new MXApplicationException("oslc", "pagenotfound", params);
            }
	        
	        int i= 0;
	        // Unlike the resolved-resource path, the iterator itself says whether it can skip rows
	        // at the source.
	        if (msr == null && rsStart > 0 && mboSet.canSkipRows() && isAllowSkipRows())
	        {
	        	mboSet.setSkipFirstNRows( rsStart );
	        	rsStartLoop = 0;
	        }	         
			
	        i=rsStartLoop;
	        if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResource::i="+i);
	        if(msr!=null && i<=lastAccessedCount){
	        	String [] params = {""+pageNum};
            	throw new MXApplicationException("oslc", "pagegone", params);
	        }
	        	
	        Mbo mbo = null;
	        try{
	        	// An empty first page is allowed; only a missing first mbo for pageno greater than
	        	// 1 is pagenotfound.
	        	mbo = (Mbo) mboSet.get( i );
	        	
	        		if(mbo == null && oslcRequest.getQueryParam("pageno") != null && oslcRequest.getIntegerQueryParam("pageno").intValue() > 1){
		            	String [] params = {""+pageNum};
		            	throw new MXApplicationException("oslc", "pagenotfound", params);
		            }
	        	
	        }catch(MXException me){
	        	if(!bcollectionTotalCount && pageStartIndex > mboSet.count()){
		        	String [] params = {""+pageNum};
	            	throw new MXApplicationException("oslc", "pagenotfound", params);
	        	} else {
	        		throw me;
	        	}
	        	
	        }
	        
	        // When mxe.oslc.<os>.touchlog is "1", the API access is registered once per request,
	        // provided there is a first mbo, and each member later gets a "_touched" flag for the
	        // requesting person.
	        String touchLog = MicUtil.getProperty("mxe.oslc."+osName.toLowerCase()+".touchlog");
	        if(touchLog != null && touchLog.equals("1") && mbo != null){
	        	ResourceMetaMemoryTable.registerApiAccess(this.osName.toUpperCase(), mbo.getUserInfo().getPersonId());
    		}
			
	        int maxPageSize = MicUtil.getIntegerProperty("mxe.oslc." + osName.toLowerCase() + ".maxpagesize", -1);
	        if ( maxPageSize < 0)
				maxPageSize = MicUtil.getIntegerProperty("mxe.oslc.maxpagesize", -1);
	        
	        // Marshall page by page.
			int pageCount = 0 ;
			// A positive threshold turns an unpaged request into one page of that size once that
			// many members have been written.
			int autoPagingThreshold = mosInfo.getAutoPagingThreshold();
			// Fails the whole request before any member is written when the object structure's
			// license keys do not pass.
			boolean licenseCheck = MicUtil.checkLicense(mosInfo.getPrimaryMosDetailInfo().getLicenseKeys());
			if(!licenseCheck)
				throw new MXApplicationException("oslc", "notlicense");
			while (mbo != null )
			{
				try{
					
					JSONObject res = new JSONObject();
					oslcResults.add( res );
					
					// Persistent members get a URI built from the mbo itself. Non-persistent ones
					// get one built from their position in the iteration.
					String resMemberURI = (mbo.getThisMboSet().getMboSetInfo().isPersistent() ? luriGen.getURI(collectionResURI, mbo, resourceInfo): luriGen.getURI(collectionResURI, i, resourceInfo) );
					
					if (!this.ignoreKeyRef){
						// Members with selected or extended properties carry rdf:about. Bare
						// references carry rdf:resource. Lean JSON uses href for both.
						if ( this.resourceProperties != null && ((this.resourceProperties.size() > 0) || (this.resourceProperties instanceof OslcPropMap && ((OslcPropMap)  this.resourceProperties).hasExtendedProp())) ){
			        		res.put(leanJson ? "href" : "rdf:about", resMemberURI);
						}else{
							res.put(leanJson ? "href" : "rdf:resource", resMemberURI);
						}
					}
					
					
					if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResource-loop mbo-::resURI="+resMemberURI);
					
					if(touchLog != null && touchLog.equals("1")){		
						res.put("_touched",  RecordTouchedCache.getInstance().isRecordTouched(this.osName.toUpperCase(), mbo.getUniqueIDValue(), mbo.getUserInfo().getPersonId()));
					}
					
					// add the child elements, if any
					if(this.resourceProperties!=null && (this.resourceProperties.size()>0 || (this.resourceProperties instanceof OslcPropMap && ((OslcPropMap)  this.resourceProperties).hasExtendedProp())) ){
						MosDetailInfo mosDetailInfo = mosInfo.getPrimaryMosDetailInfo();
						OslcResourceDetailInfo resourceDetailInfo = resourceInfo.getPrimaryResourceDetailInfo();
						mbo2OslcJson( res, prefixesOjo, mbo, mosDetailInfo, resourceDetailInfo, true, this.resourceProperties, resMemberURI, "", false);
					}
					
					pageCount++;
				}catch( MXException mxe ){
					if (mxe.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION"))
					{
						// this mean the mbo has been skipped due to main object mbo rules. So lets skip.
						if(oslcResults != null && oslcResults.size() > 0){
							oslcResults.remove(oslcResults.size()-1);
						}
					}
					else throw mxe;
				}
				i++;
				// scan thru the loop and skip records that are not returned by the loop
				if ( (maxItems > 0 ) && (i >= (rsStartLoop + maxItems)) ){
					if (bcollectionTotalCount && pageNum == 1) {
						rsTotal = queryLimitCount == null ? mboSet.count() : queryLimitCount;
					}
					break;
	    		} 
				if ( maxPageSize > 0 && pageCount > maxPageSize )
				{
					String [] params = {maxPageSize+""};
					throw new MXApplicationException( "oslc", "maxpagesizeexcd", params );
				}
				// Auto paging. Example: threshold 100 and no page size: after the 100th member
				// pageSize becomes 100, so the next-link logic below treats the response as page 1
				// of size 100 and links on when row 100 exists.
				if (pageSize <= 0 && autoPagingThreshold > 0 && pageCount == autoPagingThreshold ){
					pageSize = autoPagingThreshold;
					if (bcollectionTotalCount && pageNum == 1) {
						rsTotal = queryLimitCount == null ? mboSet.count() : queryLimitCount;
					}
					break;
				}
				mbo = (Mbo) mboSet.get( i );
	    		 
			}
			if (bcollectionTotalCount && rsTotal<0 && pageNum == 1) {
				rsTotal = pageCount;
			}

			if (msr != null)
			{
				if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResource-setLastAccessedCount="+(i-1));
				msr.setLastAccessedCount(i-1);
			}
			
			if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResource-pageSize="+pageSize);
			boolean createNextPageLink = false;
			if ( pageSize > 0 )
			{	
				if (!bcollectionTotalCount && msr == null)
				{ 
					if (i == pageSize && ( mboSet.get( i ) != null) && nextPage)
					{
						createNextPageLink = true;
					}
					else
					{
						// When no further page will be linked the set is released at once through
						// cleanUpMboSet, instead of being kept for paging.
						cleanUpMboSet(msr, mboSet);
					}	
				}
				else if ( rsTotal > rsStart + pageSize && nextPage)
				{
					createNextPageLink = true;
				}
				else
				{
					cleanUpMboSet(msr, mboSet);
				}	
			}
			
			// prepare the response info
			OslcSerializationUtil.createResponseInfo( oslcRequest, rootOjo, oslcRequest.useFetchLimit() && maxFetchLimit > 0 ?   maxFetchLimit :rsTotal, createNextPageLink, leanJson,bcollectionTotalCount, hasBookmark, pageSize);
			if(addSchema && leanJson){
				JSONObject responseJO = (JSONObject) rootOjo.get("responseInfo");
				addSchemaInfo(responseJO,null);
			}
			if(addSchemaUrl && leanJson){
				JSONObject responseJO = (JSONObject) rootOjo.get("responseInfo");
				addSchemaUrlInfo(responseJO);
			}
			
			return rootOjo;
		}finally{
			if(linkedResourceCache !=null){ linkedResourceCache.clear(); }

		}
	}

	/**
	 * Entry point for serializing all the information contained within the passed in {@link MboIterator} as a list 
	 * of resources in an {@link OslcResourceResponse}.
	 * 
	 * @param mboSet
	 * @return The JSON Object as {@link OslcResourceResponse}
	 * @throws MXException
	 * @throws RemoteException
	 */
	public OslcResourceResponse serializeResource(MboIterator mboSet) throws MXException, RemoteException
	{
		OslcResourceResponse resResp = new OslcResourceResponse( convertJSONObjectToBytes(serializeResourceAsObject(mboSet)), "application/json", resURI);
		if(maxRowStamp != null){
			if(msr==null)
				resResp.addHeader("maxrowstamp", ""+maxRowStamp);
			else
				resResp.addHeader("maxrowstamp", ""+msr.getMaxRowStamp());
		}
		return resResp;
	}
	
	/**
	 * Writes "_action" only when getAction returns a non-empty string.
	 */
	private void setAction(JSONObject jo,MboRemote mbo, boolean headerObject) throws MXException, RemoteException {
		String action = getAction(mbo, headerObject);
		if(action !=null && !action.isEmpty()){
			jo.put("_action", action);
		}
	}
	
	/**
	 * Entrypoint used to serialize individual mbo resources, into its JSON Object representation. The out is dependent upon
	 * various options.
	 * 
	 * @param mbo the mbo to serialize
	 * @return the JSON object representing the serialized mbo.
	 * @throws MXException
	 * @throws RemoteException
	 */
	
	//TODO review all caches
	public JSONObject serializeResourceAsObject(Mbo mbo) throws MXException, RemoteException {
		
		try
		{
					
			JSONObject rootOjo = new JSONObject();
			JSONObject prefixesOjo = null;
			if (!this.ignorePrefixMeta && !this.leanJson)
			{
				prefixesOjo = new JSONObject();
				rootOjo.put("prefixes",prefixesOjo);
				prefixesOjo.put(OslcConstants.OSLC_NS.getPrefix(), OslcConstants.OSLC_NS.getURI());
				prefixesOjo.put(OslcConstants.RDF_NS.getPrefix(), OslcConstants.RDF_NS.getURI());
			}
			String oslcName = resourceInfo.getOslcName();
			String oslcNs = resourceInfo.getOslcNamespace();
			String nsPrefix = OslcNsPrefixCache.getInstance().getPrefixForNs(oslcNs); 
			MosDetailInfo mosDetailInfo = mosInfo.getPrimaryMosDetailInfo();
			boolean licenseCheck = MicUtil.checkLicense(mosDetailInfo.getLicenseKeys());
			if(!licenseCheck)
				throw new MXApplicationException("oslc", "notlicense");
			OslcResourceDetailInfo primaryOslcResource = resourceInfo.getPrimaryResourceDetailInfo();
				
			// The namespace prefix is added to the same prefixes object created above; a new one
			// is made only when prefixes were not started.
			if (!this.ignorePrefixMeta && nsPrefix != null && !leanJson)
			{
				if (prefixesOjo == null)
					prefixesOjo = new JSONObject();
				
				rootOjo.put("prefixes",prefixesOjo);
				prefixesOjo.put(nsPrefix, oslcNs);
			}
			
			if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResourceAsObject::rdfAboutURI="+resURI);
			
			if(oslcRequest !=null){
				// Edit mode addresses mbos by session-bound ids. For writes, an mbo without an
				// ESId is first bound to the session and "/_" plus the encoded "esid:<id>" is
				// appended to the current resURI. One that has an ESId gets a URI rebuilt from
				// "<webapp>/os/<os>/_<encoded id>". Reads rewrite only existing mbos that already
				// have an ESId. The field itself changes, so serializeResource(Mbo) returns the
				// rewritten URI.
				if(oslcRequest.isEditMode()){
					if(!oslcRequest.isGET()){
						if(mbo.isNew()){
							if(mbo.getESId() == null){
								String bindId =  this.oslcRequest.bindMboToSession(this.osName, mbo);
								String clearTextId = "esid:" + bindId;
								resURI = resURI+"/_"+OslcUtils.encodeResourceId(clearTextId);	
							}else{
								String clearTextId = "esid:" + mbo.getESId();
								resURI = OslcUtils.getOslcWebAppURL() + "os/"+ this.osName.toLowerCase()+"/_"+OslcUtils.encodeResourceId(clearTextId);
							}
						}else if(mbo.getESId() == null){
							String bindId =  this.oslcRequest.bindMboToSession(this.osName, mbo);
							String clearTextId = "esid:" + bindId;
							resURI = resURI+"/_"+OslcUtils.encodeResourceId(clearTextId);	
						}else{
							String clearTextId = "esid:" + mbo.getESId();
							resURI = OslcUtils.getOslcWebAppURL() + "os/"+ this.osName.toLowerCase()+"/_"+OslcUtils.encodeResourceId(clearTextId);	
						}
					}else{
						if(!mbo.isNew()){
							if(mbo.getESId() !=null){
								String clearTextId = "esid:" + mbo.getESId();
								resURI = OslcUtils.getOslcWebAppURL() + "os/"+ this.osName.toLowerCase()+"/_"+OslcUtils.encodeResourceId(clearTextId);	
							}
						}
					}
				}else if(this.walkUpPathMbos != null){
					LocalURIGenerator lug = new LocalURIGenerator();
					resURI = lug.getURI(mbo, OslcResourceCache.getInstance().getOslcResourceInfo(this.osName.toUpperCase()));
				}
			}
			if(!ignoreKeyRef && (!this.newMboAction || (mbo != null && !mbo.isNew())))
				rootOjo.put(leanJson ? "href" : "rdf:about", resURI);

			// rdfType is built only for the debug log below.
			String rdfType = oslcNs + oslcName;
			
			if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResourceAsObject::rdfType="+rdfType);
			
			// Properties set through useThisResourceProperties are kept. The request's properties
			// are read only when none are set.
			if (this.resourceProperties == null || this.resourceProperties.size()==0)
				this.resourceProperties = getPropertiesFromRequest(false);
 				
			
			if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::serializeResourceAsObject::resourceProperties="+resourceProperties);

			// there is one resource detail info for every mos detail info so this call should never fail to return a resource detail info
			mbo2OslcJson(rootOjo, prefixesOjo, mbo, mosDetailInfo, primaryOslcResource, true, this.resourceProperties, resURI, "",false);
			return rootOjo;
		}finally{
			linkedResourceCache.clear();

		}
			
	}
	/**
	 * Sets the resource properties to use, overriding the ones from the request.
	 * 
	 * @param resourceProperties
	 */
	
	public void useThisResourceProperties( Map<String, OslcResourceProperty>  resourceProperties )
	{
		this.resourceProperties = resourceProperties;
	}
	
	/**
	 * Serializes the associated attachment collection.
	 * 
	 * @param attachments
	 * @param resDetInfo
	 * @return the JSON Object as {@link OslcResourceResponse}
	 * @throws MXException
	 * @throws RemoteException
	 */
	
	public OslcResourceResponse serializeAttachment(MboSetRemote attachments, OslcResourceDetailInfo resDetInfo) throws MXException, RemoteException
	{
		String resURI = OslcSerializationUtil.resPathToURI(oslcRequest.getAbsolutePath());
						
		this.resourceProperties = getPropertiesFromRequest(true);
		
		JSONObject attachmetsOjo = createAttachmentCollectionDetails(resDetInfo, null, null, resURI, attachments, null, this.resourceProperties);
		
		return new OslcResourceResponse( convertJSONObjectToBytes(attachmetsOjo), "application/json", resURI, true, 0, null);
	}
	
	/**
	 * Serializes the associated metadata for attachment or the attachment itself, in normal mode.
	 * 
	 * @param attachment {@link MboRemote}
	 * @param resDetInfo
	 * @param meta true or false
	 * @return the JSON Object as {@link OslcResourceResponse}
	 * @throws MXException
	 * @throws RemoteException
	 */
	
	public OslcResourceResponse serializeAttachment(MboRemote attachment, OslcResourceDetailInfo resDetInfo, boolean meta,boolean thumbNail) throws MXException, RemoteException
	{
		String resURI =  OslcSerializationUtil.resPathToURI(oslcRequest.getAbsolutePath());
		
		if (!meta)
		{
			// Conditional GET. The ETag is the hash code of the rowstamp string, and a match
			// returns an empty not-modified response.
			if (!oslcRequest.getHeaderParams().isNoCache()){
				if(oslcRequest.getHeaderParams().matchesEtagToNoneMatchHeader(""+((Mbo)attachment).getRowStamp().hashCode())){
					OslcResourceResponse o = new OslcResourceResponse((byte[])null, "application/json", null);
					o.setResourceNotModifed();
					return o;
				}
			}
			String contentType = null;
			String contentLocation = resURI;
			String urlType = attachment.getString("urltype");
			byte[] data = null;
			String internalUrlType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("URLTYPE", urlType);
			if (internalUrlType.equals("WWW"))
			{
				contentLocation = attachment.getString("urlname");
				if ( contentLocation != null)
					data = contentLocation.getBytes();
			}
			else
			{
				contentType = getContentTypeFrom(attachment);
				if (!thumbNail)
					data = getAttachment( resURI, attachment);
				else {
					// The thumbnail is looked up next to the stored file, named by the
					// attachment's unique id and the original extension. Example:
					// "/docs/a/report.pdf" with id 42 reads "/docs/a/42.pdf".
					File f = new File(attachment.getString("urlname"));
					String name = f.getName();
					String ext = name.substring( name.lastIndexOf('.') + 1);
					File ft = new File( f.getParentFile().getAbsolutePath() + File.separator + attachment.getUniqueIDValue() + "." + ext);
					data = XMLUtils.readXMLFileToBytes(ft.getAbsolutePath());
				}	
			}
			
			OslcResourceResponse response =  new OslcResourceResponse( data, contentType, contentLocation);
			if (!internalUrlType.equals("WWW"))
				response.setMaxAgeWithVary(OslcUtils.SEVENDAYCACHE);

			// The last path segment is removed so the meta link is a sibling path. Example:
			// ".../doclinks/42" links to ".../doclinks/meta/42".
			resURI = resURI.substring(0, resURI.lastIndexOf("/"));
			response.addHeader("Link", "<" + resURI + "/meta/" + attachment.getUniqueIDValue() + ">;rel=describes");
			return response;
		}
		
		// else serialized a meta object information about the entity.
		this.resourceProperties = getPropertiesFromRequest(false);
		
		JSONObject attachmetsMetaOjo = createAttachmentMeta(resDetInfo, attachment, null, resURI, this.resourceProperties);
													 
		return new OslcResourceResponse( convertJSONObjectToBytes(attachmetsMetaOjo), "application/json", resURI, false, 0, ((Mbo)attachment).getRowStamp());
	}
	
	/**
	 * Overrides the resource URI.
	 * 
	 * @param resURI the URI to override.
	 * 
	 */
	public void overrideResourceURI( String resURI )
	{
		this.resURI = resURI;
	}
	
	/**
	 * Entry point for serializing data for a mbo within a {@link OslcResourceResponse}.
	 * 
	 * @param mbo the mbo to serialize
	 * @return the JSON Object as {@link OslcResourceResponse}
	 * @throws MXException
	 * @throws RemoteException
	 */

	public OslcResourceResponse serializeResource(Mbo mbo) throws MXException, RemoteException {
		if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::sserializeResource(Mbo)::resURI="+resURI+" mboname::"+mbo.getName());
		// A not-modified response is possible only for a cacheable resource, an existing mbo and a
		// request without no-cache. The ETag compared is the hash code of the rowstamp string.
		if(!oslcRequest.getHeaderParams().isNoCache() && resourceInfo.isCache() && ! mbo.isNew()){
			if(oslcRequest.getHeaderParams().matchesEtagToNoneMatchHeader(""+mbo.getRowStamp().hashCode())){
				OslcResourceResponse o = new OslcResourceResponse((byte[])null, "application/json", null);
				o.setResourceNotModifed();
				return o;
			}
		}
		JSONObject ojo = serializeResourceAsObject(mbo); 
		
	    // The response is marked non-cacheable when the resource info is not cacheable. Its ETag
	    // is the hash code of the inherited rsBuffer's text.
	    return new OslcResourceResponse( convertJSONObjectToBytes(ojo), "application/json", this.resURI, !resourceInfo.isCache(),0,""+this.rsBuffer.toString().hashCode() );
	}

	
	/**
	 * Serializes a resolved child mbo in place. Child localrefs are built from the URI of the
	 * object structure's root mbo plus the resolver's parent path, while resURI is written only as
	 * this object's localref. The mbo is passed as a non-header object, so a rule skip returns
	 * instead of throwing.
	 */
	protected void rrMbo2OslcJson( JSONObject mboOjo, JSONObject prefixesOjo, LocalURIResolver.ResolvedResource rr, Map<String, OslcResourceProperty> resourceProperties, String resURI ) throws RemoteException, MXException {
		
		OslcResourceDetailInfo oslcResourceDetailInfo = rr.getOslcResourceDetailInfo();
		MosDetailInfo mosDetailInfo = oslcResourceDetailInfo.getMosDetailInfo();
		String osName = rr.getOsName();
		Mbo rootMbo = rr.getOSRootMbo();
		
		// get the subjectURI.
		LocalURIGenerator lug = new LocalURIGenerator();
		String subjectURI= lug.getURI(rootMbo, OslcResourceCache.getInstance().getOslcResourceInfo(osName.toUpperCase())); 

		if(!ignoreKeyRef)
			mboOjo.put("localref",resURI); // this is the about URI
		
		mbo2OslcJson(mboOjo, prefixesOjo, rr.getMbo(), mosDetailInfo, oslcResourceDetailInfo, false, resourceProperties, subjectURI, rr.getParentPath(),false);
		
	}
	
	 /*
	  * returns 3 when skipflag is true
	  */
	protected int mbo2OslcJson(JSONObject mboOjo, JSONObject prefixesOjo, MboRemote mbo, MosDetailInfo mosDetailInfo,
            OslcResourceDetailInfo oslcResourceDetailInfo, boolean headerObject,
            Map<String, OslcResourceProperty> resourceProperties, String subjectURI, String parentPath, boolean walkDown) throws RemoteException, MXException 
	{
		// The row restriction flags are copied into "_hidden" and "_readonly", and each key is
		// written only when set.
		if(mbo!=null && ((Mbo) mbo).getRowRestrictionFlag().isFlagSet(263L))
			mboOjo.put("_hidden", true);
		if(mbo!=null && ((Mbo) mbo).getRowRestrictionFlag().isFlagSet(MboConstants.READONLY))
			mboOjo.put("_readonly", true);
		if(addAction){
			setAction(mboOjo, mbo, headerObject);
		}
		String oslcPropNs = null;
		String nsPrefix = null;
		if (headerObject)
		{
			// The header mbo is handed to msi first, so the rule calls below and in child
			// recursion see it as the primary mbo.
			msi.setOSPrimaryMbo( mbo );
			// self referenced header object.
			if(!this.ignoreKeyRef && selfrefRelation !=null && !(mosInfo.isSelfReferencing()) ){
				String hrefAttr = leanJson ? "href" : "rdf:about";
				String href = (String) mboOjo.get(hrefAttr);
				if(href != null){
					mboOjo.put(selfrefRelation + "_collectionref", href + "/" +selfrefRelation  + "." + this.osName.toLowerCase());
				}
			}	
		}
		else{
			oslcPropNs = oslcResourceDetailInfo.getOslcPropNamespace();
			nsPrefix = OslcNsPrefixCache.getInstance().getPrefixForNs(oslcPropNs); 
			
			if (!this.ignorePrefixMeta && nsPrefix != null && !leanJson)
			{
				if (prefixesOjo == null)
					prefixesOjo = new JSONObject();
				
				mboOjo.put("prefixes",prefixesOjo);
				prefixesOjo.put(nsPrefix, oslcPropNs);
			}
		}
		// non primary mbo. Either an entity or the mbo references to another entity or is a class mbo.
		if ( !headerObject && !oslcResourceDetailInfo.isLocalResource())
		{
			String linkURI = null, linkedOSName = null;
			Map<String, Object> ovrdColValueMap = new HashMap<String, Object>();
			Map<String, Object> cachedProps = null;
			
			MboRemote relMbo = mbo;
			int retCode = msi.applyAPICondition(mbo, mosDetailInfo);
			if ( retCode == 3)
			{
				return 3; // this is leaf or that we don't need to continue as per caller.
			}
			else 
			{
				retCode = msi.checkBusinessRules(mbo, mosDetailInfo, ovrdColValueMap );
				
                int scriptRetCode = msi.scriptSkipMboRules(mbo, mosDetailInfo);
                
                // Any positive script result replaces the business rule result.
                if (scriptRetCode >= 1)
            		retCode = scriptRetCode;
                msi.scriptOverrideRules(mbo, mosDetailInfo, ovrdColValueMap);
                
				if ( retCode == 3)
					return 3;
			}

			// Link resources take their target from the mbo's "url" attribute.
			if ( oslcResourceDetailInfo.isLink()) {
				linkURI = mbo.getString("url");
				mboOjo.put( leanJson ? "href" : "rdf:resource", linkURI);
			} else {
				// A self-referencing primary links back into the same object structure. The
				// collection URI is derived from the subject URI, and the member URI from the mbo.
				if ( oslcResourceDetailInfo.isSelfReferencingPrimary())
				{
					linkedOSName = resourceInfo.getOsName();
					String collectionResURI = deriveCollectionURIFromMemberURI(subjectURI);
					if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::mbo2OslcJson::self-ref::collectionResURI::"+collectionResURI);
					linkURI = luriGen.getURI(collectionResURI,(Mbo)mbo, resourceInfo);
					if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::mbo2OslcJson::self-ref::linkURI::"+linkURI);
				}
				else
				{
					linkedOSName = oslcResourceDetailInfo.getLinkedOSName();
					
					if (ovrdColValueMap.get("linkosname") != null)
						linkedOSName = ovrdColValueMap.get("linkosname").toString().toUpperCase();
						
					if (oslcResourceDetailInfo.isAssociation())
					{
						Map<String, String> targetKeyMap = oslcResourceDetailInfo.getTargetKeyMap();
						String targetRelation = oslcResourceDetailInfo.getTargetRelation();
						Map<String,Object> keyValueMap = new HashMap<String, Object>();
						OslcResourceInfo linkedResInfo = OslcResourceCache.getInstance().getOslcResourceInfo(linkedOSName); 
						
						// With a target key map, the link URI is built from key values of this mbo
						// without loading the related mbo (relMbo becomes null). The same key
						// values are prepared as cached properties. Without a key map, the first
						// mbo of the target relation is loaded and the URI is built from it.
						if (  targetKeyMap != null)
						{
							relMbo = null;
							linkURI = luriGen.getURI(mbo,linkedOSName, targetKeyMap, keyValueMap );

							if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::mbo2OslcJson::association::uri::"+linkURI);
							cachedProps = prepareCachedResource(prefixesOjo, linkedOSName, linkURI, keyValueMap);
							if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::mbo2OslcJson::association::cachedProps::"+cachedProps);
						}
						else {
							relMbo = (Mbo) mbo.getMboSet(targetRelation).getMbo(0);
							linkURI = luriGen.getURI((Mbo) relMbo, linkedResInfo); 
						}	
					}
				}
				
				// The linked resource is embedded only when properties were selected. Otherwise
				// only its URI is written. An embedded resource is reused from linkedResourceCache
				// when the same URI was built earlier in this call.
				if (linkedOSName != null && resourceProperties!=null && (resourceProperties.size()>0 || (resourceProperties instanceof OslcPropMap && ((OslcPropMap)  resourceProperties).hasExtendedProp())) ){
					JSONObject linkedRes = this.linkedResourceCache.get(linkURI);
					
					if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::mbo2OslcJson::fetched from linkedResourceCache::linkURI::"+linkURI+" linkedRes::"+linkedRes);
					
					if (linkedRes==null){
						// When every requested property is available from the cached key values,
						// the resource is assembled from them without loading any mbo, with keys
						// qualified by their namespace prefix.
						if (cachedProps != null && isAvailableFromSourceResource(linkedOSName, cachedProps.keySet(), resourceProperties)){
							Set<String> reqProps = resourceProperties.keySet();
				            linkedRes = new JSONObject();
				            for(String reqProp : reqProps){
				            	QName reqPropQName = QName.valueOf(reqProp);
				            	String reqPropNSUri = reqPropQName.getNamespaceURI();
								String reqPropNSPrefix = OslcNsPrefixCache.getInstance().getPrefixForNs(reqPropNSUri); 
								String reqPropName =  getQualifiedJSONProperty(reqPropNSPrefix, reqPropQName.getLocalPart());
								linkedRes.put(reqPropName, cachedProps.get(reqProp));
				            }
				            if(!ignoreKeyRef)
				            	linkedRes.put( leanJson ? "href" : "rdf:about", linkURI);
				            
							if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::setMboColumnElement::adding to linkedResourceCache22::propUri::"+linkURI+" linkedRes::"+linkedRes);
							
							this.linkedResourceCache.put(linkURI, linkedRes);
						}
						else {
							// Otherwise a nested serializer for the linked structure, sharing this
							// cache, builds the resource from the related mbo. That mbo is loaded
							// here through the target relation if it was not loaded above.
							OSOslcJsonSerializer osSerializer =  new OSOslcJsonSerializer(linkedOSName, this.oslcRequest, this.linkedResourceCache);
							
							if (relMbo == null && oslcResourceDetailInfo.getTargetRelation() != null){
								relMbo = (Mbo) mbo.getMboSet(oslcResourceDetailInfo.getTargetRelation()).getMbo(0);
							}
							if (relMbo != null) {
								linkedRes = osSerializer.prepareResource(null, prefixesOjo, linkURI, (Mbo)relMbo, resourceProperties );
								
								if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::mbo2OslcJson::adding to linkedResourceCache::propUri::"+linkURI+" linkedRes::"+linkedRes);
								
								this.linkedResourceCache.put(linkURI, linkedRes);
							}
						}
					}
					// The linked resource's properties are merged into this object rather than
					// nested under a key.
					mboOjo.putAll(linkedRes); // lets add all the properties directly.
				} else {
					if(!ignoreKeyRef)
						mboOjo.put( leanJson ? "href" : "rdf:resource", linkURI); 
				}
			}
		}
		else // Header object or a local child. Also one level of associations need to be set here.
		{
			// Header objects and local children: a rule result of 3 throws SKIP_TRANSACTION for a
			// header, which the collection loops catch to drop the member, and returns 3 for a
			// child. Result 2 throws for both. Result 4 returns 4 at once with nothing written,
			// and callers pass 4 straight up.
			int retCode = msi.applyAPICondition(mbo, mosDetailInfo);
			if ( retCode == 3)
			{
				if(headerObject)
					throw new MXApplicationException("iface","SKIP_TRANSACTION");
				
				return 3; // this is leaf or that we don't need to continue as per caller.
			}
			
			Map<String, Object> ovrdColValueMap = new HashMap<String, Object>();
			retCode = msi.checkBusinessRules(mbo, mosDetailInfo, ovrdColValueMap );
			
            int scriptRetCode = msi.scriptSkipMboRules(mbo, mosDetailInfo);
            
            if (scriptRetCode >= 1)
        		retCode = scriptRetCode;
            msi.scriptOverrideRules(mbo, mosDetailInfo, ovrdColValueMap);
                
            if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::mbo2OslcJson::retCode::"+retCode+" mbo::"+mbo.getName());

            if (retCode == 2)
            	throw new MXApplicationException("iface","SKIP_TRANSACTION");
			if (retCode == 3)
			{
				if(headerObject)
					throw new MXApplicationException("iface","SKIP_TRANSACTION");
				
				return 3; // this is leaf or that we don't need to continue as per caller.
			}
            if (retCode == 4) {
            	return 4;
            }	
			if (!headerObject) // In the definition 
			{
				String oslcPropValuepName = oslcResourceDetailInfo.getOslcPropValueName();
				String  oslcPropValueNs = oslcResourceDetailInfo.getOslcPropValueNamespace();
				
				// Local resources can carry their own id as href or rdf:about, except a new mbo
				// under newMboAction.
				if ( isIndexOnLocalResource() )
				{
					String localURI = OslcUtils.getLocalResourceId(mbo, mosDetailInfo );
					if(getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::mbo2OslcJson::IndexOnLocalResource is true::oslcPropValuepName::"+oslcPropValuepName+" oslcPropValueNs::"+oslcPropValueNs+" localURI::"+localURI); 
					if(!ignoreKeyRef && (!this.newMboAction || (mbo != null && !mbo.isNew())))
						mboOjo.put( leanJson ? "href" : "rdf:about", localURI);
				}
			}
			
			// Columns to skip come from the msi rules and are then adjusted by script rules. A
			// null set means no column is skipped.
			Set<String> colsToSkip = msi.getColumnsToSkip(mbo);
			colsToSkip = msi.scriptSkipColRules(mbo, mosDetailInfo, colsToSkip);
			
			if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::mbo2OslcJson::columns to skip::"+colsToSkip+" mbo::"+mbo.getName());
			
			Map<String, IfaceColumnInfo> columns = mosDetailInfo.getColumns();
			if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::mbo2OslcJson::columns::"+columns+" mbo::"+mbo.getName());
			
			// The bookmark lookup runs only when the set has an app and the unique id is a real
			// attribute, and "_bookmarked" is written only when true.
			if ( mbo.getUniqueIDName() != null && mbo.getThisMboSet().getApp()!=null && mbo.getThisMboSet().getMboSetInfo().getMboValueInfo(mbo.getUniqueIDName())!=null){
				Long id = mbo.getUniqueIDValue();
				boolean bookmarked = BookmarkCache.getInstance().isBookMarked(mbo.getThisMboSet().getApp(), mbo.getUserName(), id);
				if(bookmarked){
					mboOjo.put("_bookmarked", bookmarked);
				}
			}
			// "_rowstamp" is written for existing, persistent mbos when rowstamps are requested.
			// Any failure reading it is only logged, and the key is then left out.
			if(!mbo.isNew() && mbo.getThisMboSet().getMboSetInfo().isPersistent() && addRowStamp){
				String rowStamp = null;
				try{
					rowStamp =  ((Mbo) mbo).getRowStamp();
					Object rowStampObj = ((Mbo) mbo).getRowStampObject();
					
					// In delta mode the header rowstamp becomes a number per database: Oracle
					// gives text to parse, DB2 a Long, others bytes read as a signed BigInteger.
					// Example: bytes 00 00 01 02 give 258. The largest value seen is kept in the
					// field and copied to the stable-id set.
					if(headerObject && oslcRequest !=null && oslcRequest.isFetchModeDelta()){
						int dbPlatform = MXServer.getMXServer().getDBPlatform();
						Long rStamp =  null;
				        if (dbPlatform == DBManager.DBORACLE)
				            rStamp = Long.parseLong(rowStampObj.toString());
				        else if (dbPlatform == DBManager.DBDB2)
				            rStamp = (Long)rowStampObj;
				        else
				            rStamp = new BigInteger((byte[])rowStampObj).longValue();
				        if(maxRowStamp == null || maxRowStamp < rStamp){
				        	maxRowStamp = rStamp;
				        	if ( this.msr != null){
				        		this.msr.setMaxRowStamp(maxRowStamp);
				        	}
				        }
				        
					}
				}catch(Exception e){debug("No rowstamp for mbo");}
				if(rowStamp != null)
					mboOjo.put("_rowstamp", rowStamp);
			}
			extPropHandler.setImageRef(mboOjo, mbo,null);
			extPropHandler.setEventSubscriptions(mboOjo, mbo,this.osName);
			if(this.oslcRequest.isAddID()) {
				setObjectID(mboOjo,mbo,mosDetailInfo);
			}
			Set<Map.Entry<String,IfaceColumnInfo>> colsSet = columns.entrySet();
			
			// just some caching of < check to avoid lookup for every column.
			boolean allHeaderProps = false;
			// Checked once per mbo, so an explicit request for all header properties bypasses the
			// per-column filter below.
			if (headerObject && resourceProperties!=null && resourceProperties.containsKey(OslcUtils.ALL_HEADER_PROPS))
				allHeaderProps = true; 
			// Status transition metadata is written before the columns.
			addCanChangeStatusMeta(mbo, mboOjo);
			for (Map.Entry<String, IfaceColumnInfo> entry : colsSet)
			{
				IfaceColumnInfo colInfo = entry.getValue();
				
				if ( colsToSkip == null || !colsToSkip.contains(colInfo.getName()))
				{
					OslcPropertyMapInfo propMapInfo = oslcResourceDetailInfo.getOslcPropertyMapInfo(colInfo.getName());
					String propName = (propMapInfo != null && propMapInfo.getPropName() != null) ? propMapInfo.getPropName() : colInfo.getName().toLowerCase();
					String propNs = (propMapInfo != null && propMapInfo.getPropNs() != null) ? propMapInfo.getPropNs() : resDfltNsURI;

					if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::mbo2OslcJson::setting columns loop::propName"+propName+" propNs::"+propNs+" mbo attr::"+entry.getKey());
					
					// this should pertain only to props so skip any prop not requested.
					// we need to set all the header props or requested props and may be set others for the ones that are requested.
					if (!allHeaderProps && (resourceProperties!=null && ((resourceProperties.size() > 0) || (resourceProperties instanceof OslcPropMap && ((OslcPropMap)  resourceProperties).hasExtendedProp())) ) 
							&& (!resourceProperties.containsKey(new QName(propNs, propName).toString()) && !resourceProperties.containsKey("*"))){
						
						if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::mbo2OslcJson::setting columns loop - skipping column::propName"+propName+" propNs::"+propNs+" mbo attr::"+entry.getKey());
						if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::mbo2OslcJson::setting columns loop::resourceProperties"+resourceProperties);
						continue;
					}
					setMboColumnElement( mboOjo, prefixesOjo, colInfo, mbo, mosDetailInfo, oslcResourceDetailInfo, ovrdColValueMap.get(colInfo.getName()), ovrdColValueMap.containsKey(colInfo.getName()), headerObject, resourceProperties, null);
					// Errors from set-value calls are added after the column, so they join the
					// "$<attr>_meta" object the column may already have created.
					if(oslcRequest.isEditMode() || oslcRequest.isSetValueMode() || oslcRequest.isResourceMeta()){
						setAttributeExceptionMeta(mboOjo, mbo, colInfo, mosDetailInfo, this.oslcRequest);
					}
				}	
			}
			// A script override named "json" injects its entries directly into the output,
			// replacing any column key of the same name.
			if(ovrdColValueMap!=null && ovrdColValueMap.containsKey("json")){
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String, Object>) ovrdColValueMap.get("json");
				Set<Map.Entry<String,Object>> set = map.entrySet();	
				for(Map.Entry<String,Object> entry : set){
					mboOjo.put(entry.getKey(), entry.getValue());
				}
			}
			if(resourceProperties!=null){
			
				// The property map is cast to OslcPropMap here. Each extended property is
				// dispatched by prefix with that prefix removed, and cache. and maxvar. names are
				// upper-cased. Example: "rel.assetmeter" goes to handleRelatedMbos as
				// "assetmeter", with the property looked up under "{spi ns}rel.assetmeter". A name
				// without a known prefix is written as an extended attribute under its alias.
				Map<String, String> extendedPropSet = ((OslcPropMap)resourceProperties).getExtendedPropSet();
				if ( extendedPropSet!=null && extendedPropSet.size()>0 ){
					Set<Map.Entry<String, String>> set = extendedPropSet.entrySet();	
					for (Map.Entry<String, String> xattrEntry : set){
						String xattr = xattrEntry.getKey();
						String alias = xattrEntry.getValue();
						
						if (xattr.startsWith("rel."))
						{
							QName qName = new QName(Constants.SPI_NS.getURI(), xattr);
							OslcResourceProperty oslcResProp = resourceProperties.get(qName.toString());
							extPropHandler.handleRelatedMbos(mboOjo, mbo, xattr.substring("rel.".length()), oslcResProp);
						}
						else if (xattr.startsWith("script."))
						{
							extPropHandler.handleScriptAttrs(mboOjo, mbo, xattr.substring("script.".length()));
						}
						else if (xattr.startsWith("exp."))
						{
							extPropHandler.handleFormulas(mboOjo, mbo, xattr.substring("exp.".length()));
						}
						else if (xattr.startsWith("extres."))
						{
							extPropHandler.handleExternalResources(mboOjo, mbo, xattr.substring("extres.".length()));
						}
						else if (xattr.startsWith("cache."))
						{
							extPropHandler.handleCachedResources(mboOjo, mbo, xattr.substring("cache.".length()).toUpperCase());
						}
						else if (xattr.startsWith("maxvar."))
						{
							extPropHandler.handleMaxvar(mboOjo, mbo, xattr.substring("maxvar.".length()).toUpperCase());
						}
						else if (xattr.startsWith("sigopt."))
						{
							extPropHandler.handleSigoption(mboOjo, mbo, xattr.substring("sigopt.".length()));
						}
						else if (xattr.startsWith("cond."))
						{
							extPropHandler.handleCondition(mboOjo, mbo, xattr.substring("cond.".length()));
						}
						else {
							extPropHandler.setExtendedMboColumnElement(mboOjo, xattr, alias, mbo);
						}
					}
					// Linked entries the handler staged for this mbo are promoted to linkedCache,
					// and the staging map is cleared for the next mbo.
					Set<Map.Entry<String,JSONObject>> setTemp = linkedCacheTemp.entrySet();
					if ( setTemp != null){
						for(Map.Entry<String,JSONObject> entry : setTemp){
							linkedCache.put(entry.getKey(), entry.getValue());
						}
						linkedCacheTemp.clear();
					}
				}
				// Allowed actions and options are added only on the header object, and only when
				// requested by their property keys.
				if(headerObject){
					if (resourceProperties.containsKey(Constants.ALLOWEDACTIONS.toString())) {
						OslcActionsMetaProvider actionsProvider = new OslcActionsMetaProvider(this.osName,this.oslcRequest,(Mbo) mbo);
						mboOjo.put(Constants.ALLOWEDACTIONS.getLocalPart(), actionsProvider.getAllowedActionsJSON());
					}
					if(resourceProperties.containsKey(Constants.ALLOWEDOPTIONS.toString())){
						OslcUtils.allowedOptions(mbo, mboOjo);
					}
				}
				// Allowed states are grouped by internal value. Example: two synonyms of internal
				// value APPR give {"APPR": [{...}, {...}]}, each entry with value, description,
				// defaults, site, org and value id. The cast requires a stateful mbo.
				if(resourceProperties.containsKey(Constants.ALLOWEDSTATES.toString())){
					MboSet domainMboSet = (MboSet) ((StatefulMbo) mbo).getValidStatusList();
					MboRemote domainMbo = domainMboSet.moveFirst();
					JSONObject statusJA = new JSONObject();
					for(;domainMbo !=null; domainMbo = domainMboSet.moveNext()){
						String maxValue = domainMbo.getString("maxvalue");
						JSONObject jo = new JSONObject();
						JSONArray ja = (JSONArray) statusJA.get(maxValue);
						if(ja==null){
							ja = new JSONArray();
							statusJA.put(maxValue,ja);
						}
						ja.add(jo);
						jo.put("maxvalue", maxValue);
						jo.put("value", domainMbo.getString("value"));
						jo.put("description", domainMbo.getString("description"));
						jo.put("defaults", domainMbo.getBoolean("defaults"));
						jo.put("siteid", domainMbo.getString("siteid"));
						jo.put("orgid", domainMbo.getString("orgid"));
						jo.put("valueid", domainMbo.getString("valueid"));
					}
					mboOjo.put(Constants.ALLOWEDSTATES.getLocalPart(),statusJA);
				}
			}
			msi.postSerializationRules(mbo, mosDetailInfo);
			mbo.setFlag(65536L, true);
			// Do we apply this here ?
			mbo.setFlag(65536L, true);  
			
			// Child relations come next. Types excluded by the branch filter are skipped. In
			// walk-up mode, before the leaf is reached, only the child whose object path is
			// recorded is visited, and all other relations are left out entirely.
			List<MosDetailInfo> children = (List)mosDetailInfo.getChildren();
			if(getLogger().isDebugEnabled()) getLogger().debug("OSOslcJsonSerializer::mbo2OslcJson::children="+children);
			if ( children != null )
			{
				for (int i=0; i < children.size(); i++)
				{
					MosDetailInfo childInfo = children.get(i);
					if(!isAllowedBranchObjectType(childInfo.getObjectName()))
						continue;
					String hPath = childInfo.getObjectPath();
			        MboRemote walkUpMbo = null;
			        if (!walkDown && this.walkUpPathMbos != null)
					{
						walkUpMbo = this.walkUpPathMbos.get(hPath);
						if (walkUpMbo == null)
							continue;
					}
			        OslcResourceDetailInfo childResourceInfo = resourceInfo.getOslcRelatedResources().get(hPath);
			        if(getLogger().isDebugEnabled()) getLogger().debug("OSOslcJsonSerializer::mbo2OslcJson::serializing related resource = "+childInfo.getObjectPath());	
					
					// generate the property for every one. even if its a leaf node that is not part of the relational description. may be this should happen only for leafs.
					// may be we need to check if children exist and if does and the value is not there we should not set the prop name.
			        
					QName oslcPropRelatedResourceQName = childResourceInfo.getOslcPropertyQName();
					// Example: subject ".../os/mxwo/_A", empty parent path and relation WOACTIVITY
					// give "<prop>_collectionref" = ".../os/mxwo/_A/woactivity". Attachments get
					// no such key.
					if (!childResourceInfo.isAttachment() && !this.ignoreCollectionRefs)
						mboOjo.put(oslcPropRelatedResourceQName.getLocalPart()+"_collectionref", subjectURI+parentPath+"/"+childInfo.getRelation().toLowerCase());
					
		        	// A child relation is serialized when nothing was selected, when its property
		        	// QName was requested, or when "*" was requested.
		        	if ((resourceProperties==null || (resourceProperties.size()<=0 && !(resourceProperties instanceof OslcPropMap 
		        					&& ((OslcPropMap)  resourceProperties).hasExtendedProp()))) || 
		        					(resourceProperties!=null && resourceProperties.containsKey(oslcPropRelatedResourceQName.toString()) 
		        												|| resourceProperties.containsKey("*"))) 
		        	{
						MboSetRemote childMboSet = null;
						List<Mbo> setValueChildMboList = null;
						Integer limitRes = null;
						boolean evalChildMbos = false; 
						// In set-value mode, children come from the list stored in the mbo context
						// under the relation name. A relation without such a list is skipped.
						// Relations listed for evaluation in the request's set-value map are read
						// from the database instead.
						if(this.setValueMode ){
							Map<String,Set<String>> map = this.oslcRequest.getSetValueEvalChild();
							if(map !=null){
								Set<String> rels = map.get(mbo.getName());
								if(rels!=null && rels.contains(childInfo.getRelation())){
									evalChildMbos = true;
								}
							}
						}
						if(this.setValueMode && !childResourceInfo.isAttachment() && !evalChildMbos){
							setValueChildMboList = (List<Mbo>) ((Mbo)mbo).getMboCtx(childInfo.getRelation());
							if(setValueChildMboList == null)
								continue;
						}else{
							childMboSet = mbo.getMboSet(childInfo.getRelation());
							// Sub-query filtering and sorting are applied to the child set. The
							// returned limit caps how many children are written.
							limitRes = OslcUtils.handleSubQbeAndSort(childMboSet, mbo, childInfo.getRelation(),this.oslcRequest);
							if(!childMboSet.getMboSetInfo().isPersistent()){
								// need to do a setup, so that lookup for size could be done.
								((NonPersistentMboSet)childMboSet).setup();
								// The following is for extending Non persistent.
								ScriptCache scrCache = null;
								try {
									scrCache = ScriptCache.getInstance();
								} catch(Exception e) {
									ScriptUtil.getLogger().error(e.getMessage(), e);
								}
								if (scrCache != null)
									scrCache.fireNPSetupEvent((NonPersistentMboSet) childMboSet);
							}
							
							if (!retainMbos &&  (oslcRequest == null || !oslcRequest.isInMemorySort()) )
							{
								childMboSet.setFlag(MboConstants.DISCARDABLE, true);
							}
						}
						
						String cOslcPropName = childResourceInfo.getOslcPropName();
						String cOslcPropNs = childResourceInfo.getOslcPropNamespace();
						String cNsPrefix = OslcNsPrefixCache.getInstance().getPrefixForNs(cOslcPropNs);
				
						if (getLogger().isDebugEnabled()) getLogger().debug("OSOslcJsonSerializer::mbo2OslcJson::children loop::cOslcPropName"+cOslcPropName+" cOslcPropNs::"+cOslcPropNs+" cNsPrefix::"+cNsPrefix);
						
						// A child namespace without a registered prefix fails the request, even in
						// lean JSON where no prefix is printed.
						if (cNsPrefix == null) {
							cNsPrefix = "";
							String [] params = {cOslcPropName,cOslcPropNs};
							throw new MXApplicationException( "oslc", "missingnsprefix", params );
						}
						
						if (!childResourceInfo.isAttachment() || this.inlineAttachment )
				        {
							int mboIndex = 0;
							MboRemote childMbo = null;
					        // In walk-up mode the recorded mbo is used directly. Its index comes
					        // from the "restmboindex" context stored during an earlier
					        // serialization, or from the set's new-mbo index for a new mbo, so ids
					        // match the client's earlier view.
					        if (walkUpMbo != null)
					        {
					        	childMbo = walkUpMbo;
					        	if (((Mbo)childMbo).getMboCtx("restmboindex") != null){
					        		mboIndex = (Integer) ((Mbo)childMbo).getMboCtx("restmboindex");
					        	}
								else if (childMbo.isNew())
									mboIndex = childMboSet.newMboIndex();
					        }
							else if(this.setValueMode && !evalChildMbos){
								childMbo = setValueChildMboList.get(mboIndex);
							}
							else
							{
									childMbo = childMboSet.getMbo( mboIndex );
							}	
							// Once the walk-up leaf is reached, or walking down is already on,
							// everything beneath is serialized in full.
							boolean cWalkDown = false;
							if (walkDown || (childMbo !=null && childMbo.equals(this.walkUpMboLeaf)) )
								cWalkDown = true;
							if (getLogger().isDebugEnabled()) getLogger().debug("OSOslcJsonSerializer::mbo2OslcJson::childMboSet.getName()::"+childInfo.getObjectName()+" the mbo for mboIndex="+mboIndex+" is="+childMbo);
							
							if ( childResourceInfo.isOneOrMany() || childResourceInfo.isZeroOrMany() )
						  	{
								JSONArray jsonArray = new JSONArray();
							    // The array key is written only when a first child exists, so an
							    // empty relation adds no key.
							    if (childMbo !=null )
							    {
							    	mboOjo.put(getQualifiedJSONProperty(cNsPrefix, cOslcPropName),jsonArray);
									int childMboCount = 0;
									while (childMbo != null )
									{
										if(!isAllowedBranchObject(childMbo))
										{
											mboIndex++;
											childMbo = childMboSet.getMbo( mboIndex );
											continue;
										}
										((Mbo)childMbo).setMboCtx("restmboindex", mboIndex);
										JSONObject cmboOjo = new JSONObject();
										// Child ids are the index, "newmbo" for a new mbo under
										// newMboAction, or "index-uniqueid" for persistent mbos.
										// Example: index 2 and id 981 give "2-981" and the parent
										// path "/woactivity/2-981".
										String mboId = ""+mboIndex;
										if (childMbo.isNew() && this.newMboAction){
											mboId = "newmbo";
										}else if(childMbo.getThisMboSet().getMboSetInfo().isPersistent() && childMbo.getUniqueIDName()!=null){
											mboId = mboId+"-"+childMbo.getUniqueIDValue();
											 
										}
										String cParentPath = parentPath+"/"+childInfo.getRelation().toLowerCase()+"/"+mboId;
										
										if(!this.ignoreKeyRef)
											cmboOjo.put("localref",subjectURI+cParentPath);
										childMboCount++;
										retCode = mbo2OslcJson(cmboOjo, prefixesOjo, childMbo, childInfo, childResourceInfo, false, 
												(resourceProperties!=null? resourceProperties.get(oslcPropRelatedResourceQName.toString()) != null ? resourceProperties.get(oslcPropRelatedResourceQName.toString()).getNestedProperties() : null : null),
												subjectURI, cParentPath,cWalkDown);
										
										// A child skipped by the rules is not added and does not
										// count toward the limit.
										if ( retCode == 3  ) // either the mbo has been skipped or the caller is expecting skip in either case.
										{
											if(setValueMode && !evalChildMbos){
												mboIndex++;
												if(mboIndex >= setValueChildMboList.size())
													childMbo = null;
												else
													childMbo = setValueChildMboList.get(mboIndex);
											}else{
												mboIndex++;
												childMbo = childMboSet.getMbo( mboIndex );
											}
											childMboCount--;
											continue;
										}
										
										if ( retCode == 3 )
											continue; // just skip this resource and go to the next one.
										
						        		// The count includes the current child. Example: limit 2
						        		// stops at the third child, so two are added.
						        		if ( limitRes !=null && limitRes > 0 && limitRes < childMboCount){
						        			break;
						        		}
						        		
										jsonArray.add( cmboOjo );

				        			if ( retCode == 4 )
				        			{
				        				return retCode;
				        			}					    
									
									// In walk-up mode only the one child on the path is written.
									if (walkUpMbo != null)
									{
										break;
									}
									if(this.setValueMode && !evalChildMbos){
										mboIndex++;
										if(mboIndex >= setValueChildMboList.size())
											childMbo = null;
										else
											childMbo = setValueChildMboList.get(mboIndex);
									}
									else{
											mboIndex++;
											childMbo = childMboSet.getMbo( mboIndex );
									}	
								}
								// The set-value child list is cleared and its context entry
								// removed once used, so it is not serialized again.
								if(this.setValueMode && setValueChildMboList!=null){
									setValueChildMboList.clear();
									((Mbo)mbo).removeCtx(childInfo.getRelation());
								}
							    }
						    } 
							else
							{
								if (childMbo != null)
							    {
							    	JSONObject cmboOjo = new JSONObject();
							    	// A single child is put into the parent before recursion, so
							    	// it stays even if the rules skip it. Only its localref
							    	// depends on the result.
							    	mboOjo.put(getQualifiedJSONProperty(cNsPrefix, cOslcPropName) , cmboOjo );
							    	
									String mboId = ""+mboIndex;
									if (childMbo.isNew() && this.newMboAction){
										mboId = "newmbo";
									}else if(childMbo.getThisMboSet().getMboSetInfo().isPersistent() && childMbo.getUniqueIDName()!=null){
										mboId = mboId+"-"+childMbo.getUniqueIDValue();
										 
									}
									String cParentPath = parentPath+"/"+childInfo.getRelation().toLowerCase()+"/"+mboId;
									
									retCode = mbo2OslcJson(cmboOjo, prefixesOjo, childMbo, childInfo, childResourceInfo, false,
											(resourceProperties != null ? resourceProperties.get(oslcPropRelatedResourceQName.toString()) != null ? resourceProperties.get(oslcPropRelatedResourceQName.toString()).getNestedProperties() : null : null),subjectURI, cParentPath, cWalkDown);
									if ( retCode != 3 )
									{
										if(!this.ignoreKeyRef)
											cmboOjo.put("localref",subjectURI+cParentPath); 
										if (retCode == 4)
							        	{
							   		   		return retCode;
							        	}
							    	 }
							    }
							}
						}
						else {
							childResourceInfo.getOslcProps();
							String attachmentCollectionURI = subjectURI + parentPath + "/" + childInfo.getRelation().toLowerCase();
							
							// the following check is to see that we are in collapsed mode or not ?
							if (resourceProperties != null && resourceProperties.get(oslcPropRelatedResourceQName.toString()) != null && resourceProperties.get(oslcPropRelatedResourceQName.toString()).getNestedProperties() !=null){
								createAttachmentCollectionDetails( childResourceInfo, mboOjo, getQualifiedJSONProperty(cNsPrefix, cOslcPropName), attachmentCollectionURI, childMboSet, prefixesOjo, (resourceProperties != null ? resourceProperties.get(oslcPropRelatedResourceQName.toString()) != null ? resourceProperties.get(oslcPropRelatedResourceQName.toString()).getNestedProperties() : null : null));
							}else{
								createAttachmentCollectionRef(mboOjo,getQualifiedJSONProperty(cNsPrefix, cOslcPropName), attachmentCollectionURI);
							}
						}
					}
				}
			}
			// A self-referencing structure nests its own children. This is skipped, returning 1,
			// when properties were selected but neither this relation, "*" nor the descendant key
			// was requested. With the descendant key the same property map goes down each level,
			// so the whole tree is written. Otherwise only the nested properties are used.
			if (this.mosInfo.isSelfReferencing() && mosDetailInfo.isPrimaryTable())
			{
				if (resourceProperties!=null && (resourceProperties.size()>0 || (resourceProperties instanceof OslcPropMap && ((OslcPropMap)  resourceProperties).hasExtendedProp()))
						&& !resourceProperties.containsKey(oslcResourceDetailInfo.getOslcPropertyQName().toString())
						&& !resourceProperties.containsKey("*")
						&& !resourceProperties.containsKey(Constants.DESCENDENT.toString())) {
					return 1;
				}
				
				String cOslcPropName = oslcResourceDetailInfo.getOslcPropName();
				String cOslcPropNs = oslcResourceDetailInfo.getOslcPropNamespace();
				
				MboSetRemote selfRefChildSet = mbo.getMboSet(mosDetailInfo.getRelation());
				int mboIndex = 0;
				MboRemote childMbo = selfRefChildSet.getMbo( mboIndex );
				
				if (getLogger().isDebugEnabled()) getLogger().debug(selfRefChildSet.getName()+" the mbo for mboIndex="+mboIndex+" is="+childMbo);
				
				String cNsPrefix = OslcNsPrefixCache.getInstance().getPrefixForNs(cOslcPropNs);
				if (getLogger().isDebugEnabled()) getLogger().debug("OSOslcJsonSerializer::mbo2OslcJson::children loop::cOslcPropName"+cOslcPropName+" cOslcPropNs::"+cOslcPropNs+" cNsPrefix::"+cNsPrefix);
				
				// is there a guarantee that the relation === the selfrefied object ?
				String relName = mosDetailInfo.getRelation().toLowerCase();
				// The collection ref is built from the href (lean) or rdf:about already on this
				// object.
				if(!ignoreCollectionRefs)
					mboOjo.put(relName+"_collectionref",
						leanJson ? (mboOjo.get("href") + "/" + relName + "." + this.osName.toLowerCase()) :
							(mboOjo.get("rdf:about") + "/" + relName + "." + this.osName.toLowerCase()));
				
				
				if ( childMbo !=null )
			    {
					// we are assuming this will work since there is a full selfRefRelation and possible 1 or many mappings.
					JSONArray jsonArray = new JSONArray();
					mboOjo.put(getQualifiedJSONProperty(cNsPrefix, cOslcPropName), jsonArray);
					
					Map<String, OslcResourceProperty> nestedResourceProperties = null;
					if (resourceProperties != null){
						if (resourceProperties.containsKey(Constants.DESCENDENT.toString())) 
							nestedResourceProperties = resourceProperties;
						else if (resourceProperties.get(oslcResourceDetailInfo.getOslcPropertyQName().toString()) != null)
							nestedResourceProperties = resourceProperties.get(oslcResourceDetailInfo.getOslcPropertyQName().toString()).getNestedProperties();
					}
					while ( childMbo != null )
					{
						JSONObject cmboOjo = new JSONObject();
						jsonArray.add( cmboOjo );
						
						retCode = mbo2OslcJson(cmboOjo, prefixesOjo, childMbo, mosDetailInfo, oslcResourceDetailInfo, false, 
								nestedResourceProperties,
								subjectURI, "",walkDown); 
						mboIndex++;
						childMbo = selfRefChildSet.getMbo( mboIndex );
						
					}	
			    }
			} 
		}
		return 1;
	}	
	
	/**
	 * Copies a stored set-value error for this attribute into "$<attr>_meta".error. Example:
	 * attribute STATUS goes to "$status_meta", reusing the object setAttributeMeta may have
	 * created. Nothing is written when the mbo has no "setvalueerrors" map or no entry for the
	 * attribute.
	 */
	private void setAttributeExceptionMeta(JSONObject mboOjo, MboRemote mbo, IfaceColumnInfo colInfo , MosDetailInfo mosDetailInfo, OslcRequest oslcRequest) {
		String attrName = colInfo.getMboValueInfo().getAttributeName().toLowerCase();
		Map map =  (Map) ((Mbo)mbo).getMboCtx("setvalueerrors");
		Exception e = null;
		if(map!=null && map.containsKey(attrName)){
			e = (Exception) map.get(attrName);
		}
		if ( e == null)
			return;
		JSONObject jo = (JSONObject) mboOjo.get("$"+attrName+"_meta");
		if(jo == null){
			jo = new JSONObject();
			mboOjo.put("$"+attrName+"_meta", jo);
		}
		jo.put("error", OslcErrorHandler.serializeError(attrName, e,(Mbo) mbo, false));
	}
	/**
	 * The reference is added only when the parent has its own href or rdf:about.
	 */
	private void createAttachmentCollectionRef(JSONObject mboOjo, String propName, String uri) {
		if (leanJson ? !mboOjo.containsKey("href") : !mboOjo.containsKey("rdf:about"))
	  		return;

		JSONObject jo = new JSONObject();
		jo.put( leanJson ? "href" : "rdf:resource", uri);
		mboOjo.put( propName, jo);
	}
	
	
	/**
	 * With a null parent, the collection becomes the root and gets oslc, rdf and spi prefixes, and
	 * the root is returned. Otherwise the collection is nested under propName, and the parent is
	 * returned. Ordered objects keep keys in insertion order. Each document link passes the same
	 * rule hooks as other children, and rule result 3 skips it.
	 */
	private JSONObject createAttachmentCollectionDetails( OslcResourceDetailInfo resDetInfo, JSONObject mboOjo, String propName, String uri, MboSetRemote doclinkSet, JSONObject prefixesOjo, Map<String, OslcResourceProperty> resourceProperties ) throws RemoteException, MXException
	{
		
		JSONObject jo = new OrderedJSONObject();
		if (mboOjo == null)
		{
			mboOjo = jo;
			if (!ignorePrefixMeta && !leanJson)
			{
				if (prefixesOjo == null)
					prefixesOjo = new JSONObject();
				
				mboOjo.put("prefixes",prefixesOjo);
	
				prefixesOjo.put(OslcConstants.OSLC_NS.getPrefix(), OslcConstants.OSLC_NS.getURI());
				prefixesOjo.put(OslcConstants.RDF_NS.getPrefix(), OslcConstants.RDF_NS.getURI());
				prefixesOjo.put(OslcConstants.SPI_NS.getPrefix(), OslcConstants.SPI_NS.getURI());
			}
		}
		else {
			mboOjo.put( propName, jo);
		}
		if(!ignoreKeyRef)
			jo.put( leanJson ? "href" : "rdf:about", uri);
		
		
		int mboIndex = 0;
		MboRemote docLinkMbo = doclinkSet.getMbo( mboIndex );
		JSONArray ja = new JSONArray();
		jo.put( leanJson ? "member" : "rdfs:member", ja);
		while (docLinkMbo != null)
		{
			
			int retCode = msi.applyAPICondition(docLinkMbo, resDetInfo.getMosDetailInfo());
			if ( retCode == 3)
			{
				mboIndex++;
				docLinkMbo = doclinkSet.getMbo( mboIndex );
				continue;
			}
			
			Map<String, Object> ovrdColValueMap = new HashMap<String, Object>();
			retCode = msi.checkBusinessRules(docLinkMbo, resDetInfo.getMosDetailInfo(), ovrdColValueMap );
		
            int scriptRetCode = msi.scriptSkipMboRules(docLinkMbo, resDetInfo.getMosDetailInfo());
            
            if (scriptRetCode >= 1)
        		retCode = scriptRetCode;
			msi.scriptOverrideRules(docLinkMbo, resDetInfo.getMosDetailInfo(), ovrdColValueMap);

            if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::mbo2OslcJson::retCode::"+retCode+" mbo::"+docLinkMbo.getName());

			if (retCode == 3)
			{
				mboIndex++;
				docLinkMbo = doclinkSet.getMbo( mboIndex );
				continue;
			}
			String internalUrlType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("URLTYPE", docLinkMbo.getString("urltype"));
			// Only FILE and WWW links are listed, plus new links whose type is not set yet.
			if (internalUrlType == null && docLinkMbo.isNew() || internalUrlType.equals("FILE") || internalUrlType.equals("WWW"))
			{
	            OrderedJSONObject aOjo = new OrderedJSONObject();
	            ja.add(aOjo);
	            
				long attachmentId = docLinkMbo.getUniqueIDValue();
				// When requested, the unique id is XOR-encoded with the user name as
				// "docdownloadid".
				if (oslcRequest.getBooleanQueryParam("docdownloadid",false)){
					String id = attachmentId+"";
					String idXOREnc = OslcUtils.xorEncode(id, oslcRequest.getUserInfo().getUserName());
					aOjo.put("docdownloadid",idXOREnc);
				}
				// Example: collection ".../doclinks", index 0 and id 42 give href
				// ".../doclinks/42", localref ".../doclinks/0-42" and meta ".../doclinks/meta/42".
				String attachmentURI = uri + "/" + attachmentId; 
				if(!ignoreKeyRef){
					aOjo.put( leanJson ? "href" : "rdf:about", attachmentURI);
					aOjo.put("localref",uri+"/"+mboIndex+"-"+attachmentId);
				}
				if(oslcRequest.isEditMode() && docLinkMbo.toBeDeleted()){
					aOjo.put("_markedfordelete",true);
				}
				String  metaURI = uri + "/meta/" + docLinkMbo.getUniqueIDValue();
				JSONObject metaOjo = createAttachmentMeta(resDetInfo, docLinkMbo, prefixesOjo, metaURI, resourceProperties);
				aOjo.put( leanJson ? "describedBy" : "wdrs:describedBy", metaOjo);
			}
			mboIndex++;
			docLinkMbo = doclinkSet.getMbo( mboIndex );
		}
		return mboOjo;
	}
	/**
	 * For each status the request names for this mbo type, the mbo's own transition check is
	 * tried. A status is listed when the check does not throw and is left out otherwise. Internal
	 * and external status lists are built separately.
	 */
	private void addCanChangeStatusMeta(MboRemote mbo,JSONObject mboOjo) throws RemoteException {
		if((mbo instanceof StatefulMbo) && oslcRequest != null){
			String[] canChangeToMaxStats = oslcRequest.getCanChangeMaxStatus(mbo.getName());
			if(canChangeToMaxStats != null){
				JSONArray ja = new JSONArray();
				mboOjo.put("canchangetomaxstatus",ja);
				for(String tostat : canChangeToMaxStats){
					try{
						((StatefulMbo) mbo).canChangeMaxStatus(tostat);
						ja.add(tostat);
					}catch(Exception e){
						getLogger().debug("change to internal status "+tostat + " not allowed for mbo "+mbo.getName());
					}
				}
			}
			String[] canChangeToExtStats = oslcRequest.getCanChangeExternalStatus(mbo.getName());
			if(canChangeToExtStats != null){
				JSONArray ja = new JSONArray();
				mboOjo.put("canchangetoextstatus",ja);
				for(String tostat : canChangeToExtStats){
					try{
						((StatefulMbo) mbo).canChangeStatus(tostat);
						ja.add(tostat);
					}catch(Exception e){
						getLogger().debug("change to external status "+tostat + " not allowed for mbo "+mbo.getName());
					}
				}
			}
		}
	}
	/**
	 * Builds the metadata object for one document link: size and format, the meta URI, and the
	 * link's columns mapped to dcterms and spi names. In lean JSON every prefix stays empty. When
	 * prefixes are not ignored, a fresh prefixes object is created and attached if none was
	 * passed; otherwise one entry is added to the shared object.
	 */
	protected JSONObject createAttachmentMeta( OslcResourceDetailInfo resDetInfo, MboRemote docLinkMbo, JSONObject prefixesOjo, String metaURI, Map<String, OslcResourceProperty> resourceProperties  ) throws RemoteException, MXException
	{
		JSONObject metaOjo = new JSONObject();
		
		String rdfPrefix = "";
		String dcPrefix = "";
		String oslcPrefix = "";
		String oslcCMPrefix = "";
		String wdrsPrefix = ""; 
		String spiNsPrefix = "";
		
		if (!leanJson) 
		{
			rdfPrefix = OslcNsPrefixCache.getInstance().getPrefixForNs(OslcConstants.RDF_NS.getURI());
			dcPrefix = OslcNsPrefixCache.getInstance().getPrefixForNs(OslcConstants.DCTERMS_NS.getURI());
			oslcPrefix = OslcNsPrefixCache.getInstance().getPrefixForNs(OslcConstants.OSLC_NS.getURI());
			oslcCMPrefix = Constants.WDRS_NS.getPrefix();
			wdrsPrefix = Constants.OSLC_CM_NS.getPrefix(); 
			spiNsPrefix = OslcNsPrefixCache.getInstance().getPrefixForNs(Constants.SPI_NS.getURI());
			if ( spiNsPrefix == null)
				spiNsPrefix = "spi";
			
			if (!ignorePrefixMeta)
			{
				if(prefixesOjo==null){
					prefixesOjo = new JSONObject();
					metaOjo.put("prefixes", prefixesOjo);
					prefixesOjo.put(wdrsPrefix, Constants.WDRS_NS.getURI());
					prefixesOjo.put(oslcPrefix, OslcConstants.OSLC_NS.getURI());
					prefixesOjo.put(rdfPrefix, OslcConstants.RDF_NS.getURI());
					prefixesOjo.put(spiNsPrefix, OslcConstants.SPI_NS.getURI());
					prefixesOjo.put(oslcCMPrefix, OslcConstants.OSLC_CM_NS.getURI());
				}else{
					prefixesOjo.put(wdrsPrefix, Constants.WDRS_NS.getURI());
				}
			}
		} 

		long attachmentSize = getAttachmentSize(docLinkMbo);
		// A negative size leaves out both the size and the format.
		if ( attachmentSize >= 0L)
		{
			if ( isSerializeMetaProperty(Constants.OSLC_CM_NS.getURI(), "attachmentSize", resourceProperties)) {
				metaOjo.put( leanJson ? "attachmentSize" : Constants.OSLC_CM_NS.getPrefix() + ":attachmentSize", attachmentSize);
			}
			
			// The format is a small resource whose URI comes from the content type cache and whose
			// label is the content type.
			String contentType = getContentTypeFrom(docLinkMbo);
			String docMimeTypeURI = ContentTypeCache.getURI(contentType);
			
			if ( isSerializeMetaProperty(Constants.DCTERMS_NS.getURI(), "format", resourceProperties)) {
				JSONObject mimeTypeRes = OslcSerializationUtil.createResource(docMimeTypeURI,leanJson);
				mimeTypeRes.put( leanJson ? "label" : Constants.RDFS_NS.getPrefix()+":label", contentType);
				
				metaOjo.put( leanJson ? "format" : Constants.DCTERMS_NS.getPrefix()+":format", mimeTypeRes);
			}
		}
		if(!ignoreKeyRef)
			metaOjo.put( leanJson ? "href" : OslcConstants.RDF_NS.getPrefix()+":about", metaURI);
		
		Map<QName, IfaceColumnInfo> map = resDetInfo.getOslcColumns();
		Set<Map.Entry<QName,IfaceColumnInfo>> colsSet = map.entrySet();
		
		// do not add WEBURL if URLTYPE is FILE
		String internalUrlType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("URLTYPE", docLinkMbo.getString("urltype"));
		boolean hideWebURL = false;
		if (internalUrlType.equals("FILE"))
			hideWebURL = true;
		
		for (Map.Entry<QName, IfaceColumnInfo> colEntry : colsSet)
		{
			String mboAttrName = colEntry.getValue().getName();
			if(getLogger().isDebugEnabled()){getLogger().debug("the doclink mbo attr ........................" + mboAttrName);} 
			MboValue mboValue = ((Mbo)docLinkMbo).getMboValue(mboAttrName);
			//if MboValue is hidden restrict them from being added to JSON Object
			if(!showHidden && mboValue.isHidden()) {
				if(getLogger().isDebugEnabled()){ debug("OSOslcJsonSerializer::setMboColumnElement::skipping mbo "+docLinkMbo.getName()+" attribute "+mboAttrName+" for attachments meta as its hidden ");}
				continue;
			}
			// WEBURL is hidden for FILE links, and document data is omitted unless attachments are
			// inlined.
			if ((hideWebURL && mboAttrName.equals("WEBURL")) || 
					colEntry.getValue().getName().equalsIgnoreCase("documentdata") && !this.inlineAttachment )
				continue;
			// Known doclink columns map to fixed names: createdate to created, doctype to docType,
			// doclinksid to identifier, changedate to modified, urltype to urlType, document to
			// title, description to description. Dates are written only when not null.
			if ( colEntry.getValue().getName().equalsIgnoreCase("createdate") && !docLinkMbo.isNull("createdate"))
			{	
				if ( isSerializeMetaProperty(Constants.DCTERMS_NS.getURI(), "created", resourceProperties)) {
					metaOjo.put(getQualifiedJSONProperty(dcPrefix, "created"), ConversionUtil.dateToString(docLinkMbo.getDate( "createdate" )));
				}
			}
			else if ( colEntry.getValue().getName().equalsIgnoreCase("doctype"))
			{
				if (isSerializeMetaProperty(Constants.SPI_NS.getURI(), "docType", resourceProperties)) {
					metaOjo.put( getQualifiedJSONProperty(spiNsPrefix, "docType"), docLinkMbo.getString("doctype"));
   				}
			}
			else if ( colEntry.getValue().getName().equalsIgnoreCase("doclinksid"))
			{
			   	if (isSerializeMetaProperty(Constants.DCTERMS_NS.getURI(), "identifier", resourceProperties)) {
			   		metaOjo.put( getQualifiedJSONProperty(dcPrefix, "identifier"), ""+docLinkMbo.getInt( "doclinksid"));
			   	}	
			}
			else if ( colEntry.getValue().getName().equalsIgnoreCase("changedate") && !docLinkMbo.isNull("changedate"))
			{
				if (isSerializeMetaProperty(Constants.DCTERMS_NS.getURI(), "modified", resourceProperties)) {
					metaOjo.put(getQualifiedJSONProperty(dcPrefix, "modified") , ConversionUtil.dateToString(docLinkMbo.getDate( "changedate" )));
				}
			}
			
			else if (colEntry.getValue().getName().equalsIgnoreCase("urltype")) {
				if (isSerializeMetaProperty(Constants.SPI_NS.getURI(), "urlType", resourceProperties)) {
				if(getLogger().isDebugEnabled()){ debug("setting urltype to json........................" + docLinkMbo.getString("urltype"));}
				metaOjo.put(getQualifiedJSONProperty(spiNsPrefix, "urlType"), docLinkMbo.getString("urltype"));
				}
			}
			else if (colEntry.getValue().getName().equalsIgnoreCase("document")) {
				if (isSerializeMetaProperty(Constants.DCTERMS_NS.getURI(), "title", resourceProperties)) {
					metaOjo.put(getQualifiedJSONProperty(dcPrefix, "title"), docLinkMbo.getString("document"));
				}
			}		
			else if (colEntry.getValue().getName().equalsIgnoreCase("description")) {
				if (isSerializeMetaProperty(Constants.DCTERMS_NS.getURI(), "description", resourceProperties)) {
					metaOjo.put(getQualifiedJSONProperty(dcPrefix,"description"), docLinkMbo.getString("description"));
				}
			}		
			else if (colEntry.getValue().getName().equalsIgnoreCase("urlname")) {
				String urlName = docLinkMbo.getString("urlname");
				if(getLogger().isDebugEnabled()){ debug("processing urlname :" +urlName);}
				if(getLogger().isDebugEnabled()){ debug("internalUrlType :" +internalUrlType);}
				if (internalUrlType != null)
				{
					if (internalUrlType.equals("WWW"))
					{
						if ( isSerializeMetaProperty(Constants.SPI_NS.getURI(), "contentLocation", resourceProperties)) {
	
							if(getLogger().isDebugEnabled()){ debug("setting urlname to json:"+urlName);}
							metaOjo.put(getQualifiedJSONProperty(Constants.SPI_NS.getPrefix(),"contentLocation"), urlName);
						}
					}
					else if (internalUrlType.equals("FILE"))
					{
						// Only the last path segment is kept, splitting on either slash. Example:
						// "C:\\docs\\a.pdf" gives "a.pdf".
						if(urlName != null && isSerializeMetaProperty(Constants.SPI_NS.getURI(), "fileName", resourceProperties)){
							String []  nameSplit =  urlName.split("/|\\\\");      
							if(nameSplit !=null && nameSplit.length > 0 ){
								String fileName = nameSplit[nameSplit.length-1];
								metaOjo.put(getQualifiedJSONProperty(Constants.SPI_NS.getPrefix(), "fileName"), fileName);
							}
						}
					}
				}
			}
			else {
				OslcPropertyMapInfo propMapInfo = resDetInfo.getOslcPropertyMapInfo(colEntry.getValue().getName());
				String propName = propMapInfo != null && propMapInfo.getPropName() != null ? propMapInfo.getPropName() : colEntry.getValue().getName().toLowerCase();
				String propNs = propMapInfo != null && propMapInfo.getPropNs() != null ? propMapInfo.getPropNs() : Constants.SPI_NS.getURI();
				if (isSerializeMetaProperty(propNs, propName, resourceProperties)) {
					
					if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::mbo2OslcJson::setting columns loop::propName"+propName+" propNs::"+propNs+" mbo attr::"+colEntry.getValue().getName());
					// Any other column goes through the normal column writer, with the spi
					// namespace as its default.
					setMboColumnElement( metaOjo, prefixesOjo, colEntry.getValue(), docLinkMbo, null, resDetInfo, null, false, false, resourceProperties, Constants.SPI_NS.getURI() );				
				}
			}
		}
		return metaOjo;
	}
	
	/**
	 * In lean JSON every meta property is matched in the spi namespace. An empty selection allows
	 * every property. Otherwise the QName text or "*" must be present.
	 */
	private boolean isSerializeMetaProperty(String propNs, String propName, Map<String, OslcResourceProperty> resourceProperties) {
		if(leanJson){
			propNs = Constants.SPI_NS.getURI();
		}	
		if ( resourceProperties != null && ((resourceProperties.size() > 0) || (resourceProperties instanceof OslcPropMap && ((OslcPropMap)  resourceProperties).hasExtendedProp()))) {
			if (!(resourceProperties.containsKey(new QName(propNs, propName).toString()) || resourceProperties.containsKey("*") )){
				if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::canSerializeMetaProperty::skipping column::propName"+propName+" propNs::"+propNs);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The content type is taken from the document name's extension, or, if that gives only the
	 * default, from the urlname's. Example: document "photo" with urlname ".../photo.png" uses the
	 * png type. If both give the default, the default is returned.
	 */
	private String getContentTypeFrom(MboRemote docLinkMbo) throws RemoteException, MXException {
		FileExtensionCache feCache = FileExtensionCache.getInstance();
		String contentTypeOnDocument = feCache.forFileName(docLinkMbo.getString("document"));
		if (!feCache.getDefaultContentType().equals(contentTypeOnDocument))
			return contentTypeOnDocument;
		String contentTypeOnUrlName = feCache.forFileName(docLinkMbo.getString("urlname"));
		if (!feCache.getDefaultContentType().equals(contentTypeOnUrlName))
			return contentTypeOnUrlName;
		return feCache.getDefaultContentType();
	}
	
	/**
	 * Example: "spi" and "docType" give "spi:docType", and lean JSON gives "docType".
	 */
	private String getQualifiedJSONProperty( String nsPrefix, String propName ) {
		return leanJson ? (propName) :  (nsPrefix + ":" + propName);
	}
	
	protected boolean isAddPrefixes() {
		return !leanJson;
	}
	
	/**
	 * Writes one column as a JSON property. The name comes from the property map or the lowercase
	 * column name, the namespace from the map, the override or the default, and an alias can
	 * replace the key. Resource-reference columns are written as links or embedded resources and
	 * return early. All other values are written by type, and nulls become "".
	 */
	protected void setMboColumnElement(JSONObject mboOjo, JSONObject prefixesOjo, IfaceColumnInfo colInfo, MboRemote mbo, MosDetailInfo mosDetailInfo, OslcResourceDetailInfo oslcResourceDetailInfo, Object ovrdColValue, boolean overridden, boolean headerObject, Map<String, OslcResourceProperty> resourceProperties, String dfltNsOverride) throws RemoteException, MXException
	{
		String mboAttrName = colInfo.getName();
		OslcPropertyMapInfo propMapInfo = oslcResourceDetailInfo.getOslcPropertyMapInfo(mboAttrName);
		dfltNsOverride =  dfltNsOverride == null ? this.resDfltNsURI : dfltNsOverride;  
		String propName = propMapInfo != null && propMapInfo.getPropName() != null ?  propMapInfo.getPropName() : colInfo.getName().toLowerCase();
		String propNs = propMapInfo != null && propMapInfo.getPropNs() != null ? propMapInfo.getPropNs() : dfltNsOverride;
		String nsPrefix = OslcNsPrefixCache.getInstance().getPrefixForNs(propNs);
		String qPropName = getQualifiedJSONProperty(nsPrefix,propName);
		QName oslcPropQName = new QName(propNs, propName);
		OslcResourceProperty mboAttrProp = resourceProperties != null ? resourceProperties.get(oslcPropQName.toString()):null;
		if(mboAttrProp != null && mboAttrProp.hasAlias())
			qPropName = mboAttrProp.getAlias();
		
		if(getLogger().isDebugEnabled()){ debug("OSOslcJsonSerializer::setMboColumnElement::processing mbo "+mbo.getName()+" attribute "+mboAttrName+" with oslc name "+oslcPropQName+" overridden::"+overridden);}
		MboValue mboValue = ((Mbo)mbo).getMboValue(mboAttrName);
		// In set-value mode only modified values are written; the rest are skipped before any
		// metadata.
		if(!mboValue.isModified() && this.oslcRequest.isSetValueMode()){
			return;
		}
		// Metadata is written before the hidden check, so hidden attributes still report
		// hidden:true in their meta object.
		if(this.oslcRequest.isEditMode() || this.oslcRequest.isSetValueMode() || this.oslcRequest.isResourceMeta()){
			setAttributeMeta(mboOjo, mboValue, this.oslcRequest);
		}
		//if MboValue is hidden restrict them from being added to JSON Object
		if(!showHidden && mboValue.isHidden()) {
			debug("OSOslcJsonSerializer::setMboColumnElement::skipping mbo "+mbo.getName()+" attribute "+mboAttrName+" with oslc name "+oslcPropQName+" as its hidden ");
			return;
		}
		
		// we should not be doing this here since it can mess up the processing. We can do this outside the loop.
		if (nsPrefix != null && !leanJson && !ignorePrefixMeta) {
			
			if(getLogger().isDebugEnabled()){ debug("OSOslcJsonSerializer::setMboColumnElement::processing mbo "+mbo.getName()+" attribute "+mboAttrName+" nsPrefix " + nsPrefix);}
			if (prefixesOjo == null) {
				prefixesOjo = new JSONObject();
				mboOjo.put("prefixes",prefixesOjo);
			}
			prefixesOjo.put(nsPrefix, propNs);
		}
		OslcUtils.setDomainImplicits(mboOjo,  mboAttrName, qPropName, mbo, this.oslcRequest);
		// A non-null reference column points at another object structure, or, without a linked
		// structure name, at the attribute value used directly as a URI.
		if (propMapInfo!=null && propMapInfo.isResourceRef() && !mbo.isNull( mboAttrName))
		{
			String linkOSName = propMapInfo.getLinkOSName();
			String  propUri = null;
			JSONObject linkedRes = null;
			Mbo relMbo =null;
			Map<String, Object> keyValueMap = new HashMap<String, Object>();
			if (linkOSName != null)
			{
				MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo( linkOSName );
				
				// The linked structure must exist both as an object structure and as an OSLC
				// resource, and each missing case raises its own error.
				if ( mosInfo == null)
				{
					String [] params = {propMapInfo.getAttributeName(), mbo.getName(), linkOSName};
					throw new MXApplicationException( "oslc", "invalidlinkosname", params );
				}
				
				OslcResourceInfo linkedResInfo = OslcResourceCache.getInstance().getOslcResourceInfo(linkOSName);
				
				if( linkedResInfo == null ) {
					String [] params = {mbo.getName(), mbo.getOwner().getName(), linkOSName};
					throw new MXApplicationException( "oslc", "invalidlinkresname", params );
				}
				Map<String, Object> cachedProps = null;
				
				if(propMapInfo.getKeyMap() != null && propMapInfo.getKeyMap().size() > 0){
					
					boolean keyMapAsURIID = propMapInfo.isKeyMapAsURIID();
					
					if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::setMboColumnElement::keyMapAsURIID="+keyMapAsURIID+" for prop "+propMapInfo.getAttributeName()); 
					
					// With keyMapAsURIID, the URI is built from key values without loading the
					// related mbo, and those values are prepared as cached properties. Otherwise
					// the first mbo of the link relation is loaded. A missing related mbo leaves
					// the URI null.
					if (keyMapAsURIID){	
						if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::setMboColumnElement::optimized case for prop "+propMapInfo.getAttributeName()); 
						propUri = luriGen.getURI(mbo, linkOSName, propMapInfo.getKeyMap(), keyValueMap);
						
						if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::setMboColumnElement::propUri "+propUri); 
						cachedProps = prepareCachedResource(prefixesOjo, linkOSName, propUri, keyValueMap);
						if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::setMboColumnElement::cachedProps::"+cachedProps); 
					}
					else {
						if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::setMboColumnElement::costly case for prop "+propMapInfo.getAttributeName()); 
						relMbo = (Mbo) mbo.getMboSet(propMapInfo.getLinkRelation()).getMbo(0);
						if (relMbo != null)
							propUri = luriGen.getURI(relMbo, linkedResInfo);
						
						if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::setMboColumnElement::costly option::propUri::"+propUri +" relMbo::"+relMbo); 
					}
				}
				else if (propMapInfo.getLinkRelation() != null) {
					relMbo = (Mbo) mbo.getMboSet(propMapInfo.getLinkRelation()).getMbo(0);
					
					if (relMbo != null)
						propUri = luriGen.getURI(relMbo, linkedResInfo);
					
					if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::setMboColumnElement::costly option::propUri::"+propUri +" relMbo::"+relMbo); 
				}
				
				// The linked resource is embedded only when nested properties were requested for
				// this property. Otherwise a bare reference object is written.
				if (resourceProperties!=null && (resourceProperties.size()>0 || (resourceProperties instanceof OslcPropMap && ((OslcPropMap)  resourceProperties).hasExtendedProp())) 
						&& resourceProperties.get(oslcPropQName.toString()) != null && resourceProperties.get(oslcPropQName.toString()).getNestedProperties() != null && resourceProperties.get(oslcPropQName.toString()).getNestedProperties().size() > 0){
						
					linkedRes = this.linkedResourceCache.get(propUri);
					
					if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::setMboColumnElement::fetched from linkedResourceCache::propUri::"+propUri+" linkedRes::"+linkedRes);
					
					if(linkedRes==null ){
						OslcResourceProperty resProp = resourceProperties.get(oslcPropQName.toString());
						Map<String, OslcResourceProperty> nestedProps = resProp.getNestedProperties();
						// If all nested properties are available from the cached key values, no
						// mbo is loaded. Otherwise a nested serializer sharing this cache builds
						// the resource from the related mbo, found through the link relation or by
						// its key values.
						if (cachedProps != null && isAvailableFromSourceResource(linkOSName, cachedProps.keySet(), nestedProps)){
							Set<String> reqProps = nestedProps.keySet();
				            linkedRes = new JSONObject();
				            for(String reqProp : reqProps){
				            	QName reqPropQName = QName.valueOf(reqProp);
				            	String reqPropNSUri = reqPropQName.getNamespaceURI();
				            	//TODO should we handle prefixojo here ?
								String reqPropNSPrefix = OslcNsPrefixCache.getInstance().getPrefixForNs(reqPropNSUri); 
								String reqPropName =  getQualifiedJSONProperty(reqPropNSPrefix, reqPropQName.getLocalPart());
								linkedRes.put(reqPropName, cachedProps.get(reqProp));
				            }
				            if(!ignoreKeyRef)
				            	linkedRes.put( leanJson ? "href" : "rdf:about", propUri);
				            
				            if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::setMboColumnElement::adding to linkedResourceCache22::propUri::"+propUri+" linkedRes::"+linkedRes);
				            
				            this.linkedResourceCache.put(propUri, linkedRes);
						}
						else {
							OSOslcJsonSerializer osSerializer = new OSOslcJsonSerializer(linkOSName, this.oslcRequest, this.linkedResourceCache);
							if (relMbo == null) {
								if(propMapInfo.getLinkRelation() != null){
									relMbo = (Mbo) mbo.getMboSet(propMapInfo.getLinkRelation()).getMbo(0);
								}
								else{
									relMbo = getMboFromKeyValueMap(propMapInfo.getLinkOSName(), keyValueMap, mbo.getUserInfo());
								}
							}
							if (relMbo != null){
								linkedRes = osSerializer.prepareResource(null, prefixesOjo, propUri, relMbo, nestedProps );
								if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::setMboColumnElement::adding to linkedResourceCache::propUri::"+propUri+" linkedRes::"+linkedRes);
								this.linkedResourceCache.put(propUri, linkedRes);
							}
						}
					}
				}
				else{
					linkedRes = OslcSerializationUtil.createResourceRef(propUri, leanJson);
				}
			} else {
				// linkOSName == null
				propUri = mbo.getString( mboAttrName );
				linkedRes = OslcSerializationUtil.createResourceRef(propUri,leanJson);
			}	
			
			if (linkedRes != null){
				
				if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::setMboColumnElement::qPropName::"+qPropName+" linkedRes::"+linkedRes);
				
				mboOjo.put( qPropName, linkedRes);
			}
			
			// Reference columns never reach the type-based writing below.
			return;
		}
		
		MboValueInfo mboValueInfo = colInfo.getMboValueInfo();
		// Base-language companion columns are not written, nor are columns without value info.
		if (mboAttrName.endsWith("_BASELANGUAGE")) {
			return;
		}
		if(mboValueInfo==null) {
			return;
		}
		
		if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::setMboColumnElement::serializing column "+mboAttrName+" for mbo "+mbo.getName());
		
		byte[] attachedDoc = null;
		boolean attachmentCol = false;
		// With inlined attachments, the DOCUMENTDATA column of a FILE link is filled by reading
		// the file named in urlname.
		if (mbo.getName().equals("DOCLINKS") && this.inlineAttachment)
		{
			String internalUrlType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("URLTYPE", mbo.getString("urltype"));
			if ( internalUrlType.equals("FILE")) 
			{
				if (mboAttrName.equalsIgnoreCase("DOCUMENTDATA"))
				{
					attachmentCol = true;
					attachedDoc = XMLUtils.readXMLFileToBytes(mbo.getString("urlname"));
				}
			}
		}
				
		// With dropNulls, a column overridden to null, an attachment without bytes, or a null
		// attribute is left out entirely instead of being written as "".
		if ( this.dropNulls )
		{
			if ( overridden )
			{
				if ( ovrdColValue == null )
				{
					if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::setMboColumnElement::dropping null column "+mboAttrName+" for mbo "+mbo.getName()+" due to override as null");
					return;
				}
			}
			else if (((attachmentCol && (attachedDoc == null)) || (mbo.isNull(mboAttrName) && !attachmentCol)))
			{
				if (getLogger().isDebugEnabled()) debug("OSOslcJsonSerializer::setMboColumnElement::dropping null column "+mboAttrName+" for mbo "+mbo.getName());
				return;
			}
		}
		
		int maxType = mboValueInfo.getTypeAsInt();
		if (attachmentCol)
		{
			// An overridden attachment value must be a byte array, and it is written as Base64.
			attachedDoc =  overridden ? (byte[]) ovrdColValue : attachedDoc;
			
			if ( attachedDoc != null ) 
			{
				String base64AttachData = DatatypeConverter.printBase64Binary(attachedDoc);
				mboOjo.put(qPropName,base64AttachData );
			}
			return;
		}
		
		// The CRYPTOX and CRYPTO branches come before the null check, so their nulls are written
		// as "".
		if ( maxType == MaxType.CRYPTOX ) {
			// the decrypted value not allowed for GET operations.
			mboOjo.put(qPropName, "");
			if(getLogger().isDebugEnabled()){ debug("OSOslcJsonSerializer::setMboColumnElement::OSOslcJsonSerializer::setMboColumnElement::processing mbo:: "+mbo.getName()+" attribute:: "+mboAttrName+" with oslc name:: "+oslcPropQName+" CRYPTOX value null"); }
		}
		else if ( maxType == MaxType.CRYPTO) 
		{
			// The clear text is encrypted with the server cipher and sent as Base64. A blank value
			// becomes "".
			String clearTextVal = overridden ? (String)ovrdColValue : mbo.getString(mboAttrName);
			if(clearTextVal !=null && clearTextVal.trim().length() > 0){
				byte [] encData = MXServer.getMXServer().getMXCipher().encData(clearTextVal);
				String base64Data = DatatypeConverter.printBase64Binary(encData);
				if(getLogger().isDebugEnabled()){ debug("OSOslcJsonSerializer::setMboColumnElement::processing mbo:: "+mbo.getName()+" attribute:: "+mboAttrName+" with oslc name:: "+oslcPropQName+" CRYPTO value::"+base64Data); }
				mboOjo.put(qPropName, base64Data);
			}else{
				if(getLogger().isDebugEnabled()){ debug("OSOslcJsonSerializer::setMboColumnElement::processing mbo:: "+mbo.getName()+" attribute:: "+mboAttrName+" with oslc name:: "+oslcPropQName+" CRYPTO value null"); }
				mboOjo.put(qPropName,"");
			}
		}
		else if (overridden && ovrdColValue == null || !overridden && mbo.isNull(mboAttrName)) 
		{
			if(getLogger().isDebugEnabled()){ debug("OSOslcJsonSerializer::setMboColumnElement::processing mbo:: "+mbo.getName()+" attribute:: "+mboAttrName+" with oslc name:: "+oslcPropQName+" set null value"); }
			mboOjo.put(qPropName, "");
		}
		else if ( maxType == MaxType.BLOB)
		{
			byte[] data = overridden ? (byte[]) ovrdColValue : mbo.getBytes(mboAttrName);
			String base64Data = DatatypeConverter.printBase64Binary(data);
			if(getLogger().isDebugEnabled()){ debug("OSOslcJsonSerializer::setMboColumnElement::processing mbo:: "+mbo.getName()+" attribute:: "+mboAttrName+" with oslc name:: "+oslcPropQName+" base64 value::"+base64Data); }
			mboOjo.put(qPropName, base64Data);
		}
		else if (maxType == MaxType.DECIMAL || maxType == MaxType.FLOAT || maxType == MaxType.DURATION || maxType == MaxType.AMOUNT)
		{
			// These types are written as doubles, and an overridden Float is widened.
			// With setLocalizedRep, only the locale string is written. With addLocalizedRep, the
			// raw number is written and the string goes into an extra "<name>_localized" key.
			double rawData = 0.0;
			if (overridden) {
				if ( ovrdColValue instanceof Float)
					rawData = ((Float) ovrdColValue).floatValue();
				else rawData = (Double) ovrdColValue;
			}
			else rawData = mbo.getDouble( mboAttrName );
			if(getLogger().isDebugEnabled()){ debug("OSOslcJsonSerializer::setMboColumnElement::processing mbo:: "+mbo.getName()+" attribute:: "+mboAttrName+" with oslc name:: "+oslcPropQName+" double value::"+rawData); }
			// The localized string is always read from the mbo, even when the raw value came from
			// an override.
			if (setLocalizedRep)
				mboOjo.put(qPropName, mbo.getString(mboAttrName));
			else {
				mboOjo.put(qPropName, rawData);
				if (addLocalizedRep)
					mboOjo.put(qPropName + "_localized", mbo.getString(mboAttrName));
			}	
		}
		else if (maxType == MaxType.INTEGER || maxType == MaxType.SMALLINT || maxType == MaxType.BIGINT)
		{
			// An override must be a Long here. Example: with override type 0, the value 42 is
			// written as the string "42".
			long rawData = overridden ? ((Long)ovrdColValue).longValue() : mbo.getLong( mboAttrName );
			if (propMapInfo != null && (propMapInfo.getOverrideType() == 0)) {
				mboOjo.put(qPropName,""+rawData);
			}
			else {
				if (setLocalizedRep)
					mboOjo.put(qPropName, mbo.getString(mboAttrName));
				else {
					mboOjo.put(qPropName, rawData);
					if (addLocalizedRep)
						mboOjo.put(qPropName + "_localized", mbo.getString(mboAttrName));
				}	
			}
			if(getLogger().isDebugEnabled()){ debug("OSOslcJsonSerializer::setMboColumnElement::processing mbo:: "+mbo.getName()+" attribute:: "+mboAttrName+" with oslc name:: "+oslcPropQName+" int value::"+rawData); }
			
		}
		else if ( maxType == MaxType.YORN)
		{
			boolean rawData = false;
			// Overrides may be Integer, where only 1 means true, or Boolean. Any other override
			// type leaves false.
			if (overridden) {
				if ( ovrdColValue instanceof Integer)
					rawData = ovrdColValue.equals(new Integer(1));
				else if (ovrdColValue instanceof Boolean)
					rawData = ((Boolean) ovrdColValue).booleanValue();
			}
			else rawData = mbo.getBoolean( mboAttrName );
			if(getLogger().isDebugEnabled()){ debug("OSOslcJsonSerializer::setMboColumnElement::processing mbo:: "+mbo.getName()+" attribute:: "+mboAttrName+" with oslc name:: "+oslcPropQName+" boolean value::"+rawData); }
			if (setLocalizedRep)
				mboOjo.put(qPropName, MXFormat.booleanToString(rawData, mbo.getUserInfo().getLocale()));
			else {
				mboOjo.put(qPropName, rawData);
				if (addLocalizedRep)
					mboOjo.put(qPropName + "_localized", MXFormat.booleanToString(rawData, mbo.getUserInfo().getLocale()));
			}	
		}
		else if ( maxType == MaxType.DATE || maxType == MaxType.DATETIME || maxType == MaxType.TIME)
		{
			Date rawData =  overridden ? (Date)ovrdColValue : mbo.getDate( mboAttrName );
			// Dates use the conversion utility's string form. A localized copy is added when the
			// request asks for localized dates or addLocalizedRep is set.
			String jsonDate = ConversionUtil.dateToString(rawData);
			if(getLogger().isDebugEnabled()){ debug("OSOslcJsonSerializer::setMboColumnElement::processing mbo:: "+mbo.getName()+" attribute:: "+mboAttrName+" with oslc name:: "+oslcPropQName+" date value::"+jsonDate); }
			if (setLocalizedRep)
				mboOjo.put(qPropName, mbo.getString(mboAttrName));
			else {
				mboOjo.put(qPropName, jsonDate);
				if (oslcRequest.isLocalizedDate() || addLocalizedRep)
					mboOjo.put(qPropName + "_localized", mbo.getString(mboAttrName));
			}
		}
		else
		{
			// Other types are written as strings, and overrides go through String.valueOf.
			String origString = overridden ? String.valueOf(ovrdColValue) : mbo.getString( mboAttrName );
			// We did not handle the range yet. It will appear as enumerated value by name instead of resource. let us go one at a time.
			if(getLogger().isDebugEnabled()){ debug("OSOslcJsonSerializer::setMboColumnElement::processing mbo:: "+mbo.getName()+" attribute:: "+mboAttrName+" with oslc name:: "+oslcPropQName+" string value::"+origString); }
			mboOjo.put(qPropName, origString);
		}
	}
	
	/**
	 * Adds "$<attr>_meta" with at most one of hidden, readOnly or required, checked in that order,
	 * and a value list URI when the attribute has a list. Example: localref ".../_A" and attribute
	 * status give ".../_A/getlist~status". The list is skipped in set-value mode, and the object
	 * is added only when non-empty.
	 */
	private void setAttributeMeta(JSONObject parentJo, MboValue mboValue, OslcRequest oslcRequest) throws MXException, RemoteException {
		JSONObject jo = new JSONObject();
		String attrName = mboValue.getAttributeName().toLowerCase();
		mboValue.getMbo().isNew();
		if(mboValue.isHidden()){
			jo.put("hidden", true);
		}
		else if(mboValue.isReadOnly()){
			jo.put("readOnly", true);
		}
		else if(mboValue.isRequired()){
			jo.put("required", true);
		}
		
		if(!oslcRequest.isSetValueMode()){
			boolean list = mboValue.hasList();
			if(list){
				String listURI = (String) parentJo.get("localref");
				if(listURI == null){
					listURI = (String) parentJo.get("href");
				}
				if(listURI != null){
					listURI = listURI + "/getlist~"+attrName;
					jo.put("constrainedValueList", listURI);
				}
			}
		}
		
		if(jo.size() > 0)
			parentJo.put("$"+attrName+"_meta",jo);
	}

	public boolean isBranchFilterOn() {
		return branchFilter != null;
	}

	/**
	 * Allows every mbo when no filter is set, the set is not persistent, or the mbo has no unique
	 * id. Otherwise the unique id must be in the filter's set for the mbo name. Any exception,
	 * including a missing set for that name, answers true.
	 */
	public boolean isAllowedBranchObject(MboRemote mbo) throws RemoteException {
		try{
			if(!isBranchFilterOn() ||  !mbo.getThisMboSet().getMboSetInfo().isPersistent())
				return true;
			if(mbo.getUniqueIDName()==null)
				return true;
			if(branchFilter == null)
				return true;
			Set<Long> set = (Set<Long>) branchFilter.get(mbo.getName());
			if(!set.contains(mbo.getUniqueIDValue()))
				return false;
			return true;
		}catch(Exception e){
			return true;
		}
	}
	/**
	 * Without a filter every type is allowed. With one, only mbo names present as keys are
	 * allowed.
	 */
	public boolean isAllowedBranchObjectType(String mboName) throws RemoteException {
		try{
			if(branchFilter == null)
				return true;
			return branchFilter.containsKey(mboName);
		}catch(Exception e){
			return true;
		}
	}

}
