package com.ibm.tivoli.maximo.rest;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.ObjectList;
import psdi.iface.mic.StructureObject;
import psdi.iface.mos.MboXMLUtil;
import psdi.iface.mos.ObjectAppAuthCache;
import psdi.iface.util.XMLUtils;
import psdi.iface.webservices.action.MAXServiceDD;
import psdi.iface.webservices.action.MethodInfo;
import psdi.iface.webservices.action.ServiceInfo;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXUnknownObjectException;
import psdi.util.MaxType;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.workflow.WorkFlowService;

public class MboResourceRequestHandler extends BaseResourceRequestHandler { 
	private static MXLogger logger = MXLoggerFactory.getLogger("maximo.rest");
	
	protected String mxNs;
	protected String authApp =null;

	public MboResourceRequestHandler() throws RemoteException {
		 mxNs = MXServer.getMXServer().getProperty("mxe.int.xmlnamespace");
	}

	/**
	 * Depending on the type of request returns the Resource referenced by the request. 
	 */
	@Override
	protected Resource evaluateResourcePath(ResourceRequest request)
			throws RemoteException, MXException {
		Resource res = null;
		String rlId = request.getResourceLocatorId();
		// The cache entry for the root object name is cleared before the lookup, so the cached
		// resource below is never read after a context switch.
		if(isReleaseResourceOnContextSwitch(request))
			request.getSession().clearResourceCache(request.getResourcePath().get(0));
		
		if (rlId == null) {
			res = evaluateResourcePath(null, request.getResourcePath(),0);
			if (isUseSessionForCollection(res,request)) {
				// A new locator id is created only when the collection is put into the session;
				// otherwise the resource keeps a null locator id.
				rlId = "" + RESTUtil.generateUniqueID();
				request.getSession().cacheResource(request.getResourcePath().get(0), rlId, res);
			}
		} else {
			res = request.getSession().getCachedResource(request.getResourcePath().get(0), rlId);
			// A stale or unknown locator id is not an error: the path is evaluated again and
			// cached under the same id the client sent.
			if (res == null) {
				// Not found in the session cache; re-evaluate the URL
				res = evaluateResourcePath(null, request.getResourcePath(),0);
				if (isUseSessionForCollection(res,request)) {
					request.getSession().cacheResource(request.getResourcePath().get(0), rlId, res);
				}
			}
		}
		
		res.setResourceLocatorId(rlId);
		
		// The if-match comparison only happens for write methods on a single object, using its
		// rowstamp as the etag.
		if (res.getResource() instanceof Mbo && (request.isPOST() || request.isPUT() || request.isDELETE())) {
			String etag =((Mbo)res.getResource()).getRowStamp();
			// When the header is present and matches the current rowstamp, the resource is marked
			// unmodified.
			if (request.getHeaderParams().containsHeader("if-match") && request.getHeaderParams().matchesEtagToMatchHeader(etag)) {
				res.setModified(false);
			}
		}
		
		return res;
	}

	
	protected boolean isReleaseResourceOnContextSwitch(ResourceRequest request) throws MXApplicationException {
		return RESTUtil.getBooleanProperty("mxe.rest."+request.getResourceType()+".releaseresourceonctxswitch", false);
	}

	/**
	 *  Depending on the type of query applies the query to information stored in the 
	 *  given resource
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Resource evaluateResourceQuery (Resource resource, ResourceRequest request) throws RemoteException, MXException{
		// Write requests skip query evaluation; the resource is returned as the path resolved it.
		if (request.isPOST() || request.isPUT() || request.isDELETE())
			return resource;
		else {
			if (resource.getResource() instanceof MboRemote) {
				Mbo mbo = (Mbo) resource.getResource();
				if (isCalculateETagBeforeSerialization(resource,request)) {
					String rs = calculateETag(resource, 0, 0, null);
					resource.setETag(rs);
					MboValueInfo mboValueInfo = mbo.getThisMboSet().getMboSetInfo().getMboValueInfo("changedate");
					if (mboValueInfo != null) {
						java.util.Date lastModified = mbo.getDate("changedate");
						resource.setLastModified(lastModified);
					}
					// A single object whose etag matches the request is returned right away,
					// before any _qop action or query handling runs.
					if (isUseCache(resource,request) && !isRequestNoCache(request)) {
						if (!isResourceModified(resource, request)) {
							return resource;
						} 
					}
				}
			}

			Map<String, String[]> map = request.getQueryParams();
			if (logger.isDebugEnabled()) 
				logger.debug("evaluating resource query="+map);

			// A _qop parameter turns the GET into an action call; no QBE or paging is applied
			// afterwards.
			if (map.containsKey("_qop")) {
				String queryOp = map.get("_qop")[0];
				
				resource = handleActionCommands(queryOp, resource, request, true);
				return resource;
			} 
			
			Object mboOrSet = resource.getResource();
			if (mboOrSet instanceof MboSetRemote) {
				MboSet mboset = (MboSet)mboOrSet;
				// QBE from the query string is applied only to fresh sets, so a session-cached set
				// keeps the filter it was created with.
				if (!resource.isCachedInSession()) {
					restUtil.setQbe(mboset, map);
				}
				if (isCalculateETagBeforeSerialization(resource,request)) {
					int rsStart = 0; int maxItems = -1; int page = 1;
					String[] rsStartValues = map.get("_rsStart");
					String[] maxItemsValues = map.get("_maxItems");
					if (rsStartValues != null)
						rsStart = Integer.parseInt(rsStartValues[0]);
					
					if (maxItemsValues != null) 
						maxItems = Integer.parseInt(maxItemsValues[0]);
					
					int pageSize = -1;
					if (rsStart <= 0 && maxItems < 0) {
						String[] pageValues = map.get("_page");
						pageSize = getPageSize(resource);
						
						if (pageValues != null)
							page = Integer.parseInt(pageValues[0]);
						if (pageSize > 0) {
							// Converts a 1-based page number into a zero-based start row, e.g.
							// page 3 with a page size of 20 gives rsStart 40 and maxItems 20.
							// Paging only applies when neither _rsStart nor _maxItems was given.
							rsStart = (page*pageSize)-pageSize;
							maxItems = pageSize;
						} 
					}
						
					boolean useTotalCount = false;
					// An explicit _tc always wins; otherwise the total count is computed whenever
					// paging was requested through _maxItems, _page or a configured page size.
					if (map.containsKey("_tc"))
						useTotalCount = MXFormat.stringToBoolean(map.get("_tc")[0]);
					else if (maxItemsValues != null || pageSize > 0 || map.get("_page")!=null)
						useTotalCount = true;
					
					List<MboRemote> mboList = new ArrayList<MboRemote>();
					String collectionETag = calculateETag(resource,rsStart, maxItems, mboList);
					resource.setETag(collectionETag);
					resource.setResolvedResourcesCollection(mboList);
					resource.setResolvedCollectionStartCount(rsStart);
					if (useTotalCount)
						resource.setResolvedCollectionTotalCount(mboset.count());
					
					if(!isResourceModified(resource, request)) { //Etag check here to avoid further processing
						// A session-cached set stays open so later requests with the same locator
						// id can still use it.
						if (!resource.isCachedInSession())
							mboset.close();
						return resource;
					}
				}	
			}

			return resource;
		}
	}
	
	protected boolean isUseSessionForCollection(Resource res, ResourceRequest request) throws MXApplicationException {
		boolean cacheResInsession = RESTUtil.getBooleanProperty("mxe.rest."+res.getType()+".cacheresourceinsession", false);
		return   cacheResInsession && request.isUseSessionForCollection();
	}

	/**
	 * Method that generates the etag on the set or the single object that uniquely 
	 * identifies the set and defined by all the members of that set considering the
	 * page and range fetching marks. 
	 */
	@SuppressWarnings("deprecation")
	protected String calculateETag(Resource resource, int rsStart,
			int maxItems, List<MboRemote> mboList) throws RemoteException,
			MXException {
		String eTag = null;
		if (resource.getResource() instanceof MboSet) {
			MboSet mboSet = (MboSet)resource.getResource();
			// DISCARDABLE is set on the set only when it is not cached in the session, so a
			// session-cached set keeps its flags across requests.
			if (!resource.isCachedInSession())
				mboSet.setFlag(MboConstants.DISCARDABLE, true);
			int i = 0;
			Mbo mbo = (Mbo)mboSet.getMbo(i);
			StringBuilder rsBuffer = new StringBuilder();
			while (mbo != null) {
				// Only rows in [rsStart, rsStart+maxItems) feed the etag and the resolved list;
				// maxItems of zero or less means every row from rsStart to the end.
				if (i >= rsStart && (maxItems <= 0 || i < rsStart+maxItems)) {
					rsBuffer.append(mbo.getRowStamp());
					// mboList must be non-null whenever the resource is a set; the single-object
					// branch never touches it.
					mboList.add(mbo);
				}
				// Stops one row past the window, so the set is never walked further than the
				// requested range.
				if (maxItems > 0 && i >= rsStart+maxItems)
					break;
				i++;
				mbo = (Mbo)mboSet.getMbo(i);
			}
			// The collection etag is the hash of the concatenated rowstamps in the window, so any
			// change, addition or removal inside that window changes it. Rows outside the window
			// do not affect it.
			eTag = String.valueOf(rsBuffer.toString().hashCode());
		} else {
			Mbo mbo = (Mbo)resource.getResource();
			String rs = mbo.getRowStamp();
			eTag = rs;
		}
		if (logger.isDebugEnabled())
			logger.debug("etag="+eTag);
		return eTag;
	}

	public boolean isCalculateETagBeforeSerialization(Resource res, ResourceRequest req) throws RemoteException, MXApplicationException {
		if (!isUseCache(res,req))
			return false;
		
		// A single object always has its rowstamp available, so it always qualifies once caching
		// is on; sets need the per-resource optimistic property.
		if (res.getResource() instanceof MboRemote) { //mbo uses rowstamp
				return true;
		}
		String prop = RESTUtil.getProperty("mxe.rest."+res.getType()+"."+res.getName()+".optimistic");

		if (prop != null)
			return MXFormat.stringToBoolean(prop);
		return false;
	}

	protected int getPageSize(Resource resource) {
		return RESTUtil.getPageSize(resource);
	}


	String getAttributeName(String attributeName) {
		// Only the text after the first dot is kept, e.g. "PO.STATUS" gives "STATUS"; a name with
		// no dot is returned as it is.
		int index = attributeName.indexOf('.');
		if (index != -1 ) {
			return attributeName.substring(index+1);
		}
		return attributeName;
	}
	
	/**
	 * Creates a Resource object representing the mbo or mboset referenced by the path,
	 * starting at the given index.
	 * @param parent the owning mbo, or null for the root of the path
	 * @param path the path elements of the URL
	 * @param i The index within the List of remaining URL.
	 * @return the resource for the mbo or mboset
	 * @throws RemoteException
	 * @throws MXException
	 */
	protected Resource evaluateResourcePath(MboRemote parent, List<String> path, int i) throws RemoteException, MXException {
		String mboPathElem = path.get(i);
		if (logger.isDebugEnabled()) 
			logger.debug(i+"...."+mboPathElem);
		
		MboSetRemote mboset = null;
		if (parent == null) {
			mboset = getMboSet(mboPathElem);
			if (mboset == null)
				throw new MXUnknownObjectException("system","unknownobject");
			
			// authApp is kept on the handler instance once found, so later root lookups by the
			// same instance reuse it rather than asking the cache again.
			if (authApp == null)
				authApp = ObjectAppAuthCache.getInstance().getAuthApp(handlerName,mboset.getName());
			
				
			if (authApp != null) {
				mboset.setApp(authApp);
			} else {
			    // With no authorizing app and mxe.int.enableosauth set to "1", access to the
			    // object is refused.
			    String useOSSecurity =MicUtil.getProperty("mxe.int.enableosauth");
			    if (useOSSecurity != null && useOSSecurity.equals("1")) {
					String[] params = { mboset.getName() } ;
					throw new MXApplicationException("iface", "noossecurity", params);
			    }
			}
		} else {
			mboset = parent.getMboSet(mboPathElem);
		}
		
		// Path elements come in pairs of object name and unique id, e.g. [WORKORDER, 12, WPLABOR]
		// resolves the WPLABOR set under work order 12. A trailing name yields a set, and a
		// trailing id yields one object.
		if (path.size() > i+1) {
			if (logger.isDebugEnabled())
				logger.debug("mboset name="+mboset.getName()+" id="+path.get(i+1));
			MboRemote mbo = getMboForResourceId(mboset, path.get(i+1));
			if (logger.isDebugEnabled())
				logger.debug("mbo for id="+path.get(i+1)+" is "+mbo);
			if (mbo == null) {
				String[] params = { mboset.getName(), path.get(i+1) } ;
				throw new MXApplicationException("rest", "mboresourcenotfound", params); 
			}
			if (path.size() > i+2) {
				return evaluateResourcePath(mbo, path, i+2);
			} else {
				return new Resource(mbo,handlerName,mbo.getName());
				
			}
		}
		
		return new Resource(mboset,handlerName,mboset.getName());
	}

	protected MboRemote getMboForResourceId(MboSetRemote mboSet, String resourceId)
			throws NumberFormatException, RemoteException, MXException {
		// The id must be a decimal long; any other text throws NumberFormatException.
		MboRemote mbo =  mboSet.getMboForUniqueId(Long.parseLong(resourceId));
		return mbo;
	}

	@Override
	protected Resource handleDelete(Resource resource, ResourceRequest req)
			throws RemoteException, MXException {
		if (resource.getResource() instanceof MboRemote) {
			MboRemote mbo = (MboRemote)resource.getResource();
			mbo.delete();
			// The delete is saved and committed through the object's own transaction before the
			// response is built.
			mbo.getMXTransaction().save();
			mbo.getMXTransaction().commit();
			return resource;
		} else {
			String[] params = { resource.getType(), resource.getName(), "DELETE", "POST/GET" } ;
			throw new MXApplicationException("rest", "opnotallowed", params);
		}
	
	}
	
	protected Resource handleActionCommands(String httpOverrideCommand, Resource resource, ResourceRequest req, boolean isGet) throws MXException {
			try {
				MboActionDescriptor actionDescriptor = getActionDescriptor(resource.getName(), httpOverrideCommand, handlerName);
				String opName = actionDescriptor.getOperation(); //get the operation name
				
				// Through GET, an action is allowed only when its operation name or the override
				// command begins with "get", ignoring case.
				if (isGet && !opName.toLowerCase().startsWith("get") && !httpOverrideCommand.toLowerCase().startsWith("get")) {
					//check if the action operation in non-get and not called through POST
					String[] params = { resource.getType(), resource.getName(), "GET", "POST", httpOverrideCommand} ;
					throw new MXApplicationException("rest", "actionopnotallowed", params);
				}
				
				Class<?>[] parameterTypes = {Resource.class, ResourceRequest.class};
				Method method = null;
				try {
					// A public method on this handler with the operation's name and a (Resource,
					// ResourceRequest) signature takes priority over the generic service call.
					method = this.getClass().getMethod(opName, parameterTypes);
				} catch (SecurityException | NoSuchMethodException e) {
					//There is no custom handler defined in the handler currently being executed.
				}
				Object[] params = { resource, req };
				
				if (method == null || !Modifier.isPublic(method.getModifiers())) { //go to the generic operation invoker
					String serviceName =  actionDescriptor.getServiceName(); //get the service name
					
					ServiceInfo serviceInfo = MAXServiceDD.getServiceInfo(serviceName); // get the service info based on the service name
					
					MethodInfo methodInfo = serviceInfo.getOperationInfoMap().get(opName); // get the method info for the requesting action operation.
				   
					AppService maxService = (AppService)MXServer.getMXServer().lookup(serviceName); //get the maximo service based on the maximo service name

					Map<String, String> paramsDescriptorMap = actionDescriptor.getParamMap();
					
				
					Object obj = restUtil.invokeMethod(maxService,methodInfo,req.getQueryParams(),paramsDescriptorMap,resource);
					
					// A set-based call returns the service's result only when it is an object or
					// set of the same type as the resource; otherwise the returned resource wraps
					// null.
					if (resource.getResource() instanceof MboSetRemote) {
						if (obj != null && obj instanceof MboRemote && ((MboRemote)obj).getName().equalsIgnoreCase(resource.getName())) 
							return new Resource(obj,handlerName,resource.getName());
						else if (obj != null && obj instanceof MboSetRemote && ((MboSetRemote)obj).getName().equalsIgnoreCase(resource.getName())) 
							return new Resource(obj,handlerName,resource.getName());
						else 
							return new Resource(null,handlerName,resource.getName());
					} else  { //get the latest copy of mbo when processing on a mbo, as an action service can return the mbo set
						MboRemote mbo = (MboRemote)resource.getResource();
						long id = mbo.getUniqueIDValue();
						// The object is fetched again through a new set so the response shows the
						// state after the action, not the copy held before it.
						MboSetRemote mboSet = MXServer.getMXServer().getMboSet(mbo.getName(), userInfo);
						mbo = mboSet.getMboForUniqueId(id);
						
						return new Resource(mbo,handlerName,mbo.getName());
					}
					
				} else {
					try {
						Resource respResource = (Resource)method.invoke(this, params);
						return respResource;  //invoke the custom method for the custom action
					} catch (Exception ie) {
						logger.error(ie.getMessage(), ie);
						String[] errParams = { resource.getType(), resource.getName(), httpOverrideCommand } ;
						throw new MXApplicationException("rest", "failedactioninvocation", errParams, ie.getCause());
						
					} 
				}
			} catch (RemoteException re) {
				logger.error(re.getMessage(), re);
			} 
			return null;
	}
	
	public Resource initiateWorkflow(Resource resource,ResourceRequest req) throws MXException, RemoteException {
			/*
			 * The workflow name is taken from the parameters, must have an active revision,
			 * and its object name needs to match the resource's object name.
			 */
				
				Map<String, String[]> formParams = req.getQueryParams();
				
				String primaryMboName = resource.getName();
				//the mbo name
				String wfName = formParams.get("wfname")[0]; //get the workflow name
				wfName = wfName.toUpperCase();
				MboRemote wfMbo = null;
				
				wfMbo = getActiveRevision(wfName);// get the active revision of the workflow		
					
				String objectName = wfMbo.getString("objectname"); //get the objectname from the wfprocess mbo
				
				// The workflow must be defined for the same object type as the resource, comparing
				// names without regard to case.
				if(!primaryMboName.equalsIgnoreCase(objectName)) {
					String[] errParams = { wfName, objectName, primaryMboName } ;
					throw new MXApplicationException("rest", "invalidwfobjectmatch", errParams);
					
				}
				
				MboRemote mbo = (MboRemote) resource.getResource();
				long uniqueId = mbo.getUniqueIDValue();
				
				
				WorkFlowService wfs = (WorkFlowService) MXServer.getMXServer().lookup("WORKFLOW");
				wfs.initiateWorkflow(wfName, mbo);
				
						
				MboSetRemote set = MXServer.getMXServer().getMboSet(primaryMboName, userInfo);
				mbo = set.getMboForUniqueId(uniqueId);
				return new Resource(mbo,handlerName,mbo.getName());
	}


	private MboRemote getActiveRevision(String wfName) throws MXException,
			RemoteException {
		MboRemote wfMbo;
		MboSetRemote mboSet = MXServer.getMXServer().getMboSet("WFPROCESS", userInfo); //create an mboset
		// Exact match keeps processname from matching other processes that merely contain the same
		// text.
		mboSet.setQbeExactMatch(true); //set the exact match on
		mboSet.setQbe("processname", wfName); //set the where clause on the process name
		mboSet.setQbe("active", MXFormat.booleanToString(true,userInfo.getLocale())); //set the wherein clause on the active revision.
		
		wfMbo = mboSet.moveFirst(); //do the query on the database
		
		if (wfMbo == null) {
			String[] params = { wfName };
			throw new MXApplicationException("iface", "wfnotactive", params);
		} else {
			if (logger.isDebugEnabled())
				logger.debug("Found active workflow "+wfName+" with revision "+wfMbo.getInt("processrev")+" in maximo auth mode");
		}
		return wfMbo;
	}

	@Override
	protected Resource handleFormDataPost(Resource resource, ResourceRequest req) throws RemoteException, MXException {
		Map<String, String[]> formParams = req.getQueryParams();
		Set<String> paramsSet = formParams.keySet();
		
		String primaryMboName = resource.getName();
		long uniqueId = -1;
		Object resourceObject = resource.getResource();
		
		// The method-override header sends the POST to an action instead of create or update.
		if (req.getHeaderParams().containsHeader("x-http-method-override")) {
			Resource resourceResp = handleActionCommands(req.getHeaderParams().getHeader("x-http-method-override").get(0), resource, req,false);
			return resourceResp;
		}
		else {		
			
			Element primaryObjElement = new Element(primaryMboName.toUpperCase(), Namespace.getNamespace(mxNs));
			
			for (String paramName : paramsSet) {
				param2XML(primaryObjElement, paramName, formParams.get(paramName), primaryMboName);
			}
			
			if (resourceObject instanceof MboSetRemote) {
				// On a set the POST creates a new record; on a single object it updates that
				// record.
				primaryObjElement.setAttribute("action", "Add");
				
				List<Element> list = new ArrayList<Element>();
				list.add(primaryObjElement);
				
				Map<String, String> mapSiteOrgColNames = new HashMap<String, String>();
				
				if (getSiteIDAttributeName() != null)
					mapSiteOrgColNames.put("SITEID", getSiteIDAttributeName());
				
				if (getOrgIDAttributeName() != null)
					mapSiteOrgColNames.put("ORGID", getOrgIDAttributeName());
				
				if (getItemSetIdIDAttributeName() != null)
					mapSiteOrgColNames.put("ITEMSETID", getItemSetIdIDAttributeName());
				
				if (getCompanySetIDAttributeName() != null)
					mapSiteOrgColNames.put("COMPANYSETID", getCompanySetIDAttributeName());
			
				((MboSetRemote)resourceObject).close();
				String mboName =  ((MboSetRemote)resourceObject).getName();
				
				String appName =  ObjectAppAuthCache.getInstance().getAuthApp(handlerName, mboName);
				if (appName == null || appName.equals("")) {
				    String useOSSecurity =MicUtil.getProperty("mxe.int.enableosauth");
				    if (useOSSecurity != null && useOSSecurity.equals("1")) {
						String[] params = { mboName } ;
						throw new MXApplicationException("iface", "noossecurity", params);
				    }
				}
				
				ObjectList oList= new ObjectList(list);
				
				MboSetRemote mboSetResp = MboXMLUtil.xmlToMboSet(userInfo, oList, mapSiteOrgColNames, ((MboSetRemote)resourceObject).getMXTransaction(), appName);
				// The unique id is read before save so the new record can be fetched again from a
				// new set afterwards.
				uniqueId = mboSetResp.getMbo().getUniqueIDValue();
				mboSetResp.save();
				
				mboSetResp = getMboSet(primaryMboName);// get a new copy of mbo set for the primary mbo set of the resource so that the result mbo created now can be retrieved
				// With location-for-create, only the new id is returned as a link instead of the
				// full record.
				if (req.isUseLocationForCreate()) {
					resource = new Resource(String.valueOf(uniqueId),handlerName, mboSetResp.getName());
					resource.setLink(true);
				} 
				else
					resource = new Resource(mboSetResp.getMboForUniqueId(uniqueId),handlerName, mboSetResp.getName());
				
			} else { //Mbo update
				uniqueId = ((MboRemote)resourceObject).getUniqueIDValue();
			
				if (logger.isDebugEnabled()) {
					try {
						logger.debug(new String(XMLUtils.convertDocumentToBytes(new Document(primaryObjElement)),"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				StructureObject structureObject = new StructureObject(primaryObjElement);
				MboXMLUtil.xmlToMbo(((MboRemote)resourceObject), structureObject);
				((MboRemote)resourceObject).getThisMboSet().save();
			
				MboSetRemote mboSetResp = getMboSet(primaryMboName);// get a new copy of mbo set for the primary mbo set of the resource so that the updated mbo can be retrieved
				MboRemote mboResp = mboSetResp.getMboForUniqueId(uniqueId);
				resource = new Resource(mboResp,handlerName, mboResp.getName());
			}
		}
		return resource;
		
	}

	/**
	 * Creates an XML Element out of a given Form parameter and adds it to the parent.
	 * Values of type GL are wrapped in a nested VALUE element.
	 */
	protected void param2XML(Element parent, String paramName, String[] paramValue, String mboName) throws RemoteException, MXException {
		// _rowstamp becomes an attribute of the parent element instead of a child field.
		if (paramName.equalsIgnoreCase("_rowstamp")) {
			if (paramValue !=null && paramValue[0] != null)
				parent.setAttribute("rowstamp",paramValue[0]);
		} else {
			Element paramElem = new Element(paramName.toUpperCase(), mxNs);
			
			MboValueInfo mboValueInfo = getMboValueInfo(mboName, paramElem.getName());
			
			// Parameters that are not attributes of the object are ignored.
			if (mboValueInfo == null)
				return;
			
			int maxType = mboValueInfo.getTypeAsInt();
			
			// GL values get a nested VALUE element; every other type carries the text directly.
			if (maxType == MaxType.GL) { 
				Element valueElement = new Element("VALUE", mxNs);
				paramElem.addContent(valueElement);
				// Only the first value of a repeated parameter is used.
				valueElement.setText(getXMLValue(paramValue[0],mboValueInfo));
			} else {
				paramElem.setText(getXMLValue(paramValue[0],mboValueInfo));
			}
			parent.addContent(paramElem);
		}
	}

	protected String getSiteIDAttributeName() {
		return "SITEID";
	}
	
	protected String getOrgIDAttributeName() {
		return "ORGID";
	}
	
	protected String getItemSetIdIDAttributeName() {
		return "ITEMSETID";
	}
	
	protected String getCompanySetIDAttributeName() {
		return "COMPANYSETID";
	}	
	
	/**
	 * Synchronized so that two threads cannot both create and register a config cache for the same
	 * handler.
	 */
	private  static synchronized  MboActionDescriptor getActionDescriptor(String mboName,String actionName, String handlerName) {
		MboConfigInfo mboCache = (MboConfigInfo)HandlerPropertyCache.getInstance().getHandlerCache(handlerName);
		if (mboCache == null) {
			mboCache = new MboConfigInfo();
			HandlerPropertyCache.getInstance().addHandlerCache(handlerName,mboCache);
		}

		String propValue = RESTUtil.getProperty("mxe.rest."+handlerName+"."+mboName+".action."+actionName);
		return mboCache.getActionDescriptor(mboName,actionName,propValue);
	}
	
}
