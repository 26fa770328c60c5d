/*
 * Serves read requests for object structure resources. It checks that the structure named in the
 * path exists and that its use-with value is valid, then takes the records from a cached
 * stable-paging set or by resolving the path to one record or a set. After that, request flags and
 * the format choose the output in this order: query template, allowed actions, list template,
 * actions, CSV or XML export (optionally queued for async processing), and finally RDF/XML or OSLC
 * JSON serialization. Collections can instead return a count, distinct values or a group-by
 * result. The finally block releases the records unless they must stay open for edit mode or
 * stable paging.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.oslc.InvalidPageSizeException;
import com.ibm.tivoli.oslc.util.timedresource.TimedResourceCacheFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MboSetIterator;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.FauxMboSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXUnknownObjectException;

public class OSGETRouteHandler extends AbstractRouteHandler {
      /**
       * Path token descriptions kept in insertion order; getPathTokensMeta returns this one shared
       * static instance to every caller.
       */
      private static Map<String,String> map = null;
      /**
       * Upper-cased object structure names whose OSLC JSON responses get a one-week max-age header
       * with Vary.
       */
      private static Set<String> cacheableOS = new HashSet<>();
      
      /**
       * Runs once at class load, so both static collections are filled before any request is
       * handled.
       */
      static 
      {
          map = new LinkedHashMap<>();
          map.put("{osname}", "Object Structure name. Only of type INTEGRATION or OSLC are supported for this api.");
          cacheableOS.add("MXAPIDOMAIN");
      }
      
      
      @Override
      public Map<String, String> getPathTokensMeta() {
         return map;
      }
      
    /**
     * Asks the MIC service whether the value is allowed; any remote or MX failure is printed and
     * turned into false, so handleRequest reports it as an invalid use-with instead of passing the
     * error on.
     */
    private boolean isValidUseWith(String useWith) {
    	try {
    		return ((MicService) MXServer.getMXServer().lookup("MIC")).isValidUseWith(useWith);
    	}
    	catch (RemoteException | MXException e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    }
    

@Override
public OslcResourceResponse handleRequest(OslcRequest oslcRequest) throws MXException, IOException
{		
		// Index 0 of resPath is the route segment and index 1 the object structure name, so a path
		// with fewer than two segments has no name.
		if ( (resPath.size() <= 1) )
			throw new MXApplicationException("oslc","missingosnameinuri");
		String osName = resPath.get(1);
		MboRemote mbo = null;
		// check useWith
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName.toUpperCase());
		// The name is looked up upper-cased, so the path may use any case; an unknown name raises
		// unknownobject with that upper-cased name.
		if (mosInfo == null) {
			String[] params = {osName.toUpperCase()};
			throw new MXUnknownObjectException("system","unknownobject",params);
		}
		String useWith = mosInfo.getUseWithApp();
    	// The stored use-with value is turned into its internal value list before the check.
    	if (! isValidUseWith(MicUtil.getInternalValueList("INTUSEWITH",useWith)))
    	{
			String[] params = {useWith};
			throw new MXApplicationException("iface","mosusewith",params);
    	}

    	// A non-null stable id means a later page of a set that was cached by an earlier request.
    	String stableId = oslcRequest.getStableResourceId();
		OslcQueryHandler queryHandler = new OslcQueryHandler();
		boolean cache = false;
	    if (cacheableOS.contains(osName.toUpperCase()))
	    	cache = true;
		MboSetRemote mboSet = null;
		boolean attachment = false;
		boolean meta = false;
		boolean thumbNail = false;
		LocalURIResolver.ResolvedResource resolvedResource = null;
		try
		{		
			// A blank stable id counts as absent, and the path is resolved instead.
			if (stableId != null && stableId.trim().length() > 0)
			{
				Object obj = TimedResourceCacheFactory.getCache("oslc").getResource(stableId);
				// validate the stable id sent along with uri
				if (obj == null)
					throw new MXApplicationException("oslc","stableresourcenotfound",new String[] {osName, stableId});
				// The cached set is reused as it stands, so the query it already carries decides
				// which rows later pages hold.
				mboSet = ((MboSetResource) obj).getMboSet();
			}
			else
			{
				LocalURIResolver res = new LocalURIResolver();
				// The sublist starts at the name segment, so the resolver sees the name first and
				// then any deeper segments.
				resolvedResource = res.resolvePath(osName, resPath.subList(1, resPath.size()),oslcRequest);

				// External resources carry ready-made JSON and return at once; mbo and mboSet are
				// still null here, so the finally block frees nothing.
				if (resolvedResource.isExtRes())
				{
					JSONArtifact ja = resolvedResource.getJSON();
					byte[] jData = null;
					if (ja != null)
						if (ja instanceof JSONObject)
							jData = OslcUtils.jsonToBytes((JSONObject)ja);
						else
							jData = OslcUtils.jsonarrayToBytes((JSONArray)ja);
					return okJSONResponse(jData);
				}
				
				// Attachment collections fill mboSet; a single attachment fills mbo and sets meta
				// for a metadata request or thumbNail for a thumbnail request.
				if (resolvedResource.isAttachment())
				{
					attachment = true;
					if (resolvedResource.isCollection())
						mboSet = resolvedResource.getMboSet();
					else
						if (!resolvedResource.isMeta())
						{
							mbo = resolvedResource.getMbo();
							if (resolvedResource.thumbnail)
								thumbNail = true;
						}
						else
						{
							mbo = resolvedResource.getMbo();
							meta = true;
						}
				}
				else
				{   //all other cases
					// From here on every handler uses the name reported by the resolver rather
					// than the raw path segment.
					osName = resolvedResource.getOsName();
					if (resolvedResource.isCollection())
					{
						mboSet = resolvedResource.getMboSet();
						// for stable paging
						if (oslcRequest.isInitiateStablePaging())
						{
							StringBuilder strb = new StringBuilder(oslcRequest.getRequestURL());
							strb.append("?");
							if (oslcRequest.getQueryString() != null)
							{
								strb.append(oslcRequest.getQueryString());
								strb.append("&");
							}
							// The new set goes into the oslc timed cache under a fresh id, and the
							// cache lifespan is reset. The id is recorded in the session and on
							// the request. Because stableId is now non-null, the finally block
							// leaves this set open for later pages.
							stableId = OslcUtils.generateUniqueID();
							TimedResourceCacheFactory.getCache("oslc").putResource(stableId, new MboSetResource(mboSet));
							TimedResourceCacheFactory.getCache("oslc").setLifeSpan(OslcUtils.getLifeSpanForTimedCache());
							strb.append("stableId="+stableId);
							//add the stable id to the session
							OslcSession oslcSession = (OslcSession) oslcRequest.getRESTSession();
							oslcSession.addStableId(stableId);
							oslcRequest.setStableResourceId(stableId);
						}
					}
					else
						mbo = (Mbo) resolvedResource.getMbo();
				}
			}  //end else stableid

	        // The template is applied for the caller's person id; parse and page-size errors are
	        // only printed, and the request goes on with its own query.
	        if (oslcRequest.isQueryTemplate())
	        {
	        	try
				{
					oslcRequest.getOslcQuery().applyQueryTemplate(oslcRequest.getUserInfo().getPersonId(), osName);
				}
				catch (com.ibm.oslc.query.parser.select.ParseException | com.ibm.oslc.query.parser.orderBy.ParseException | InvalidPageSizeException e)
				{
					e.printStackTrace();
				}
	        }
	        
	        
	        
	        // Allowed actions are listed for the resolved record (mbo may be null for a
	        // collection) and returned before any other handling.
	        if (oslcRequest.isAllowedActions())
			{
				OslcActionsMetaProvider actionsProvider = new OslcActionsMetaProvider(osName, oslcRequest, mbo);
				OslcResourceResponse resourceResponse = actionsProvider.getAllowedActionsList();
				return resourceResponse;
			}
			if (oslcRequest.isListTemplate())
			{
				OSListTemplateHandler handler = new OSListTemplateHandler();
				OslcResourceResponse resourceResponse = handler.generateListTemplate(osName.toUpperCase(), oslcRequest, mboSet);
				return resourceResponse;
			}
	        // An action's result is returned only when it holds data or a stream; otherwise the
	        // request falls through to normal serialization of the same record or set.
	        if (oslcRequest.isAction()) 
			{
				if (mbo != null) // mbo action
				{
					OslcActionProcessor actProc = new OslcActionProcessor(osName, mbo, maxAuthHandler);
					 OslcResourceResponse resourceResponse =  actProc.invoke(oslcRequest, null);
					 if(resourceResponse!=null && (resourceResponse.getResourceData()!=null || resourceResponse.getResourceStream()!=null)){
						 return resourceResponse;
					 }
				}
				else // mboset action
				{
					// The child query clause is applied only if the resolver has not already
					// applied a where clause, so filters are not added twice.
					if (mboSet != null && !resolvedResource.isQueryWhereApplied())
					{
						OslcChildQueryHandler cqh = new OslcChildQueryHandler(mboSet, oslcRequest);
						cqh.handleQueryClause();
					}
					OslcActionProcessor actProc = new OslcActionProcessor(osName, mboSet, maxAuthHandler);
					OslcResourceResponse resourceResponse = actProc.invoke(oslcRequest, null);
					if(resourceResponse!=null && (resourceResponse.getResourceData()!=null || resourceResponse.getResourceStream()!=null)){
						 return resourceResponse;
					 }
				}
			}
			// CSV export; an async request is stored as a queued export, and a 202-style reply
			// points to fileasync plus its unique id.
			if (oslcRequest.getQueryParam("_format") != null && oslcRequest.getQueryParam("_format").equals("csv"))
			{
				if (oslcRequest.isAsyncRequest())
				{
					long asyncReqId = saveAsyncRequest(oslcRequest, osName, "CSV");
					return acceptedResponse(OslcUtils.getOslcWebAppURL() + "fileasync/" + asyncReqId);
				}
			//flat file
			OslcFlatFileHandler handler =  new OslcFlatFileHandler(mbo, mboSet);
			// Sets reached through a relationship take their filter from the child query handler;
			// top-level sets use the object structure query with its namespace prefix map.
			if (mboSet != null && !resolvedResource.isQueryWhereApplied())
				if (resolvedResource.isRelatedMboResource())
				{
					OslcChildQueryHandler cqh = new OslcChildQueryHandler(mboSet, oslcRequest);
					cqh.handleQueryClause();
				}
				else
					queryHandler.handleQueryClause(osName, mboSet, oslcRequest, OslcNsPrefixCache.getInstance().getOsPrefixNsMap(osName));
			
			OslcResourceResponse resourceResponse = handler.handleRequest(osName, oslcRequest);
			return resourceResponse;
		    }
			// xml format
			if (oslcRequest.getQueryParam("_format") != null && oslcRequest.getQueryParam("_format").equals("xml"))
			{
				// XML export follows the same steps as CSV: async queueing, the same query choice,
				// then the file handler.
				if (oslcRequest.isAsyncRequest())
				{
					long asyncReqId = saveAsyncRequest(oslcRequest, osName, "XML");
					return acceptedResponse(OslcUtils.getOslcWebAppURL() + "fileasync/" + asyncReqId);
				}
				OslcXMLFileHandler handler = null;
				handler =  new OslcXMLFileHandler(mbo, mboSet);
				if (mboSet != null && !resolvedResource.isQueryWhereApplied())
					if (resolvedResource.isRelatedMboResource())
					{
						OslcChildQueryHandler cqh = new OslcChildQueryHandler(mboSet, oslcRequest);
						cqh.handleQueryClause();
					}
					else
						queryHandler.handleQueryClause(osName, mboSet, oslcRequest, OslcNsPrefixCache.getInstance().getOsPrefixNsMap(osName));
				
				OslcResourceResponse resourceResponse = handler.handleRequest(osName, oslcRequest);
				return resourceResponse;
			    }
			
			//headerSelector switch
			if (oslcRequest.getResponseFormat().equals("oslccompactxml") || oslcRequest.getResponseFormat().equals("rdfxml")) 
			{
				// rdf model generator for os
				OSRDFModelGenerator osSerializer = new OSRDFModelGenerator(osName, oslcRequest, null);
				Model model = null;
				
				// For a single record, compact output is used when the format is oslccompactxml or
				// when the _compact parameter parses as true.
				if (mbo != null)
				{
					boolean compact = false;
					String compParam = oslcRequest.getQueryParam("_compact");
					if (oslcRequest.getResponseFormat().equals("oslccompactxml") || (compParam != null &&  MXFormat.stringToBoolean(compParam)))
						compact = true;
					model = osSerializer.generateRDFModel((Mbo)mbo, compact);
				}
				else		
				{
					if (resolvedResource != null && !resolvedResource.isQueryWhereApplied())
						queryHandler.handleQueryClause(osName, mboSet, oslcRequest,  OslcNsPrefixCache.getInstance().getOsPrefixNsMap(osName));
					model = osSerializer.generateRDFModel(new MboSetIterator(mboSet));
				}
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// A system property value of 1 selects the abbreviated RDF/XML writer; any other
				// value or none uses the model's default writer.
				String pretty =MXServer.getMXServer().getProperty("mxe.oslc.prettyrdf");
			    if( pretty!=null && pretty.equals("1") ) {
			    	 model.write(out,"RDF/XML-ABBREV");
			    }else{
			    	model.write(out);
			    }
				byte[] resourceRep = out.toByteArray();
				return okResponse(resourceRep, "application/rdf+xml");
			}
			else if (oslcRequest.getResponseFormat().equals("oslcjson"))
			{
				// json based serializer for os
				OSOslcJsonSerializer osSerializer = new OSOslcJsonSerializer(osName, oslcRequest, null);
				
				OslcResourceResponse oslcResourceRep = null;
				if (mbo != null)
				{
						if (attachment)
							oslcResourceRep = osSerializer.serializeAttachment(mbo, resolvedResource.getOslcResourceDetailInfo(),meta,thumbNail);
						else if(resolvedResource.isRelatedMboResource()){
							oslcResourceRep = osSerializer.serializeResolvedResource(resolvedResource);
						}
						else
						{
							oslcResourceRep = osSerializer.serializeResource((Mbo)mbo);
							if (cache)
								oslcResourceRep.setMaxAgeWithVary(60*60*24*7);   //cache for 1 week(60 seconds into 60 minutes into 24  hours into 7 days)
						}

				}
				else		
				{
					// The query is applied only to a fresh set or to page 1 of a stable set; for
					// example, with a stable id and page 2 the set keeps the query it was cached
					// with.
					if (stableId == null || (stableId != null && stableId.trim().length() > 0 && oslcRequest.getOslcQuery().getPageNumber() == 1))
					{
						// Related sets, and attachment sets that have an owner, are filtered with
						// the child query handler; a null set there has nothing to query and is
						// reported as not found.
						if (resolvedResource != null && (resolvedResource.isRelatedMboResource() || (resolvedResource.isAttachment() && mboSet.getOwner() != null)))
						{
							if (!resolvedResource.isQueryWhereApplied())
							{
								// nothing to query when the mboset is null
								if (mboSet == null)
									throw new MXApplicationException("oslc","osresourcenotfound");
							OslcChildQueryHandler cqh = new OslcChildQueryHandler(mboSet, oslcRequest);
							cqh.handleQueryClause();
							}
						}
							else
							queryHandler.handleQueryClause(osName, mboSet, oslcRequest, OslcNsPrefixCache.getInstance().getOsPrefixNsMap(osName));
					}
					// Count, distinct and group-by each first restrict the where clause with the
					// structure's info and then return JSON directly, skipping serialization.
					if (oslcRequest.isCount())
					{ 
						// need to restrict the where clause
						OslcUtils.setRestrictWhere(mboSet,mosInfo);
						//intercept count resource
						return sendCountInfo(mboSet);
					}
					//Distinct
					else if (oslcRequest.isDistinct()) { 
						// need to restrict the where clause
						OslcUtils.setRestrictWhere(mboSet,mosInfo);
						return sendDistinctInfo(mboSet,oslcRequest);
					}
					else if (oslcRequest.isGroupBy()) {
						// need to restrict the where clause
						OslcUtils.setRestrictWhere(mboSet,mosInfo);
						AggregationHandler ah = (mosInfo == null ? new AggregationHandler(mboSet,oslcRequest) : new AggregationHandler(mboSet,oslcRequest,mosInfo.getIntObjectName()));
						OslcResourceResponse orr = ah.getResponse();
						return orr;
					}
					else if (attachment)
						oslcResourceRep = osSerializer.serializeAttachment(mboSet, resolvedResource.getOslcResourceDetailInfo());
					else if ((resolvedResource != null && resolvedResource.isRelatedMboResource())) 
					{
						oslcResourceRep = osSerializer.serializeResolvedResource(resolvedResource);
					}
					else
					{
						oslcResourceRep = osSerializer.serializeResource(new MboSetIterator(mboSet));
						if (cache)
							oslcResourceRep.setMaxAgeWithVary(60*60*24*7);   //cache for 1 week(60 seconds into 60 minutes into 24  hours into 7 days)
					}
				}
				byte[] resourceRep = oslcResourceRep.getResourceData();
				// The response size in bytes is attached to the correlation data; a response
				// without data is recorded as 0.
				if (correlator != null) {
					Integer rLength = (resourceRep == null ? 0: resourceRep.length);
					logger.debug("==> doGet() '3': setting resource size: "+rLength);
					correlator.addCorrelationData("ResourceSize", rLength.toString());
				}
				return oslcResourceRep;
			}
			else
			{
				// Any other response format is rejected as not acceptable, listing the supported
				// MIME types.
				String [] params = {OslcMIMECache.getSupportedResponseMimeTypes()};
				throw new MXApplicationException("rest", "notacceptable", params);
			}}
			finally
			{
				// Cleanup is skipped in edit mode and for stable paging, because those records
				// must outlive this request. A single record frees its owning set, and a faux set
				// is closed rather than cleaned up.
				if (! oslcRequest.isEditMode() && stableId == null)
				{
					if (mbo != null)
					{
						mbo.getThisMboSet().cleanup();
					}
					else if (mboSet != null)
					{
						if (mboSet instanceof FauxMboSet)
							mboSet.close();
						else
							mboSet.cleanup();
					}
				}
			}

	}
    /**
     * Returns a JSON object with one totalCount field taken from the set's count, e.g.
     * {"totalCount": 42}.
     */
    protected OslcResourceResponse  sendCountInfo(MboSetRemote mboSet) throws MXException, IOException
    {
    	JSONObject jo = new JSONObject();
    	jo.put("totalCount", mboSet.count());
    	byte[] resourceBytes = OslcUtils.jsonToBytes(jo);
		return okJSONResponse(resourceBytes);
    }
    /**
     * Returns the distinct-value handler's JSON array as the body of an OK JSON response.
     */
    protected OslcResourceResponse sendDistinctInfo(MboSetRemote mboSet,OslcRequest req) throws MXException, IOException
    {
    	OslcDistinctClauseHandler dh = new OslcDistinctClauseHandler(mboSet,req);
    	JSONArray ja = dh.toJSON();
    	byte[] data = OslcUtils.jsonarrayToBytes(ja);
    	return okJSONResponse(data);
    }
    /**
     * Queues an export by adding a FILEEXPORTREQQUEUE row that holds the serialized request, name,
     * format, object structure and dataset. It saves the row and returns its unique id, which
     * forms the async URL. The set is cleaned up even when the save fails.
     */
    private long saveAsyncRequest(OslcRequest request, String osName, String format) throws RemoteException, MXException
    {
    	MboSetRemote msr = MXServer.getMXServer().getMboSet("FILEEXPORTREQQUEUE", request.getUserInfo());
    	try
    	{
			MboRemote mbo = msr.add();
			mbo.setValue("request",request.serializeToBytes());
			mbo.setValue("name", request.getQueryParam("name"));
			mbo.setValue("format", format);
			mbo.setValue("osname", osName);
			mbo.setValue("dataset",request.getQueryParam("dataset"));
			msr.save();
			return mbo.getUniqueIDValue();
    	}
    	finally
    	{
    		
    		msr.cleanup();
    		
    	}
    }
    /**
     * Returns the value of the first cookie whose name matches ignoring case, skipping null
     * entries; returns null when none match. The array itself must not be null.
     */
    private String getCookie(Cookie[] cookies, String cookieName) 
    {
			for (int i=0; i < cookies.length; i++) 
			{
				if (cookies[i] != null) 
				{
					if (cookies[i].getName().equalsIgnoreCase(cookieName)) 
					{
						return cookies[i].getValue();
					}
				}
			}
			return null;
	}

   
 }
