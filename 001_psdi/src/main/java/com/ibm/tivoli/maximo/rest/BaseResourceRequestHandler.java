/*
 * Base class for REST resource handlers. handleRequest runs the steps in order: it releases a
 * resource if one is named, resolves the resource, checks it against the block list, may hand off
 * to a configured delegate handler, answers early for stale or precondition cases, applies
 * POST/PUT/DELETE through subclass hooks, and serializes the result. Subclasses supply path
 * parsing, query evaluation and the write operations. getResource stores delegateHandlerClassName
 * and handleRequest then reads it, so getResource must run before the delegation check. Settings
 * such as cache, default format, serializer class and delegate class come from "mxe.rest." system
 * properties, looked up per resource first and then per resource type.
 */
package com.ibm.tivoli.maximo.rest;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import psdi.iface.mos.ConversionUtil;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.ServiceRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.util.logging.MXCorrelator;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public abstract class BaseResourceRequestHandler implements ResourceRequestHandler, RestConstants {

    protected MXSession mxSession;
    protected UserInfo userInfo;
    protected String handlerName;

    private boolean rootHandler = false; // is this the root handler?

    private Set<String> blockAccessList = null;

    protected Map<String, String> configParams = null;
    protected RESTUtil restUtil = null;

    private String delegateHandlerClassName = null;

    private static MXLogger logger = MXLoggerFactory.getLogger("maximo.rest");

    /**
     * The session is used when one is set; otherwise the set is opened on the server with the
     * stored userInfo.
     */
    public MboSetRemote getMboSet(String mboName) throws MXException, RemoteException {
        if (mxSession != null) {
            return mxSession.getMboSet(mboName);
        }
        return MXServer.getMXServer().getMboSet(mboName, userInfo);
    }

    public ServiceRemote lookup(String name) throws RemoteException, MXException {
        return MXServer.getMXServer().lookup(name);
    }

    /**
     * Follows the same order as getMboSet, so the session's user wins over the stored field when
     * both exist.
     */
    public UserInfo getUserInfo() {
        return (mxSession != null) ? mxSession.getUserInfo() : userInfo;
    }

    @Override
    public void setBlockAccessList(Set<String> blockAccessList) {
        this.blockAccessList = blockAccessList;
    }

    /**
     * The name is lowercased before lookup, so the block list must hold lowercase names. A null
     * list blocks nothing.
     */
    protected boolean isResourceBlocked(String resourceName) {
        if (blockAccessList != null) {
            return blockAccessList.contains(resourceName.toLowerCase());
        }
        return false;
    }

    public boolean isRequestNoCache(ResourceRequest req) {
        if (req.getHeaderParams().isNoCache()) {
            return true;
        }
        return false;
    }

    /**
     * The property key is built from type and name: type "t" and name "n" give
     * "mxe.rest.t.n.cache". Caching is off when the property is absent.
     */
    public boolean isUseCache(Resource res, ResourceRequest req) throws RemoteException, MXApplicationException {
        boolean useCache = RESTUtil.getBooleanProperty("mxe.rest." + res.getType() + "." + res.getName() + ".cache",
                false);
        return useCache;
    }

    /**
     * An ETag match against if-none-match is checked first, then if-modified-since at or after the
     * resource's last-modified time. Either match also clears the resource's modified flag as a
     * side effect, so callers later see it as unmodified.
     */
    public boolean isResourceModified(Resource resource, ResourceRequest request) {
        if (request.getHeaderParams().containsHeader("if-none-match")
                && request.getHeaderParams().matchesEtagToNoneMatchHeader(resource.getETag())) {
            resource.setModified(false);
            return false;
        }
        if (request.getHeaderParams().getIfModifiedSince() != null
                && request.getHeaderParams().getIfModifiedSince().compareTo(resource.getLastModified()) >= 0) {
            resource.setModified(false);
            return false;
        }
        return true;
    }

    @Override
    public void setMXSession(MXSession mxSession, UserInfo userInfo) {
        this.mxSession = mxSession;
        this.userInfo = userInfo;
        // A null userInfo falls back to the session's user, which requires a non-null session in
        // that case.
        if (this.userInfo == null) {
            this.userInfo = mxSession.getUserInfo();
        }
    }

    @Override
    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
        if (logger.isDebugEnabled()) {
            logger.debug("handlerName=" + handlerName);
        }
    }

    /**
     * The resource-level property is read before the type-level one. A blank value counts as
     * absent, and the result is lowercased so it matches serializer property keys.
     */
    protected String getDefaultFormat(String resourceType, String resourceName) {
        String defaultFormat = RESTUtil.getProperty("mxe.rest."+ resourceType + "." + resourceName + ".defaultformat");
        if (isNull(defaultFormat)) {
            defaultFormat = RESTUtil.getProperty("mxe.rest."+ resourceType + ".defaultformat");
        }
        return isNull(defaultFormat) ? null : defaultFormat.toLowerCase();
    }

    protected ResourceSerializer getResourceSerializer(ResourceRequest request, String resourceName)
            throws RemoteException, MXException {

        String resourceType = request.getResourceType();
        String format = request.getFormat();

        // A missing, blank or "default" format is replaced by the configured default. If no
        // default exists, the request fails as an unsupported format.
        if (format == null || format.trim().length() == 0 || format.equalsIgnoreCase("default")){
            format = getDefaultFormat(resourceType,resourceName);
            if (format == null) {
                String[] params = { resourceType, resourceName, null };
                throw new MXApplicationException("rest", "unsupportedformat", params);
            }
        }

        // check for resource specific serializer class

        String serializerClassName = RESTUtil.getProperty(
        "mxe.rest.serializer." + resourceType+"."+resourceName+"."+ format);
        if (logger.isDebugEnabled()) {
            logger.debug("serializerClassName " + serializerClassName + " for resource "+resourceType+"."+resourceName + "."+ format);
        }

        // The lookup falls back from resource level to type level. For type "t", name "n" and
        // format "json", it tries "mxe.rest.serializer.t.n.json" and then
        // "mxe.rest.serializer.t.json".
        if (isNull(serializerClassName)) {
            serializerClassName = RESTUtil.getProperty(
            "mxe.rest.serializer." + resourceType + "." + format);
            if (logger.isDebugEnabled()) {
                logger.debug("serializerClassName " + serializerClassName + " for resource "+resourceType+"." + format);
            }
        }

        if (isNull(serializerClassName)) {
            String[] params = { resourceType, resourceName, format };
            throw new MXApplicationException("rest", "unsupportedformat", params);
        }

        ResourceSerializer serializer = null;
        try {
            // A new serializer is built through its no-argument constructor on every call.
            // Reflection failures become MXSystemException.
            serializer = (ResourceSerializer) Class.forName(serializerClassName).newInstance();
            return serializer;
        } catch (ClassNotFoundException e) {
            throw new MXSystemException("system", "noclass", e);
        } catch (IllegalAccessException e) {
            throw new MXSystemException("system", "noaccess", e);
        } catch (InstantiationException e) {
            throw new MXSystemException("system", "noinstance", e);
        }
    }

    /**
     * Returns the raw property value, which may be null or blank. Callers test it with isNull.
     */
    public String getDelagateHandler(String resourceType, String resourceName) {

        String delegateClassName = RESTUtil.getProperty(
        "mxe.rest.handler." + resourceType+"."+resourceName);
        return delegateClassName;
    }

    @Override
    public ResourceResponse handleRequest(ResourceRequest req) throws RemoteException, MXException {
        if (logger.isDebugEnabled()) {
            logger.debug("handleRequest called on " + handlerName + " for resource type " + req.getResourceType());
        }

        // Releasing a resource does not end the request; processing continues with the same
        // request.
        if (req.isReleaseResourceRequest()) {
            releaseResource(req, req.getResourceLocatorId());
        }
        // A fresh RESTUtil is bound to each request, replacing the previous one.
        restUtil = new RESTUtil(req);

        // This call also sets delegateHandlerClassName for root handlers, which the delegation
        // check below depends on.
        Resource resource = getResource(req); // get the resource - this could be the resource requested or a metadata about the resource
                           // for GET method all the query parameters are evaluated to fetch the resource

        String resourceName = resource.getName();

        // The block check runs before delegation, so a delegate cannot serve a blocked resource.
        if (isResourceBlocked(resourceName)) {
            String[] params = { resource.getType(), resource.getName() };
            throw new MXApplicationException("rest", "forbidden", params);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("got resource "+ resourceName);
        }

        // check if request needs to be delegated to a delegate handler instance
        // this is not applicable if this is already a delegate instance

        if (isRoot() && !isNull(delegateHandlerClassName)) {
            if (logger.isDebugEnabled()) {
                logger.debug("delegating request to "+delegateHandlerClassName+" for resource " + resourceName+" of type "+req.getResourceType());
            }

            // The chained request carries the already resolved resource, so the delegate's
            // getResource skips path evaluation. The delegate is never marked root, so it cannot
            // delegate again.
            ChainedResourceRequest chainreq = new ChainedResourceRequest(req,resource);
            ResourceRequestHandler delegateHandler = null;
            try {
                delegateHandler = (ResourceRequestHandler) Class.forName(delegateHandlerClassName).newInstance();
            } catch (ClassNotFoundException e) {
                throw new MXSystemException("system", "noclass", e);
            } catch (IllegalAccessException e) {
                throw new MXSystemException("system", "noaccess", e);
            } catch (InstantiationException e) {
                throw new MXSystemException("system", "noinstance", e);
            }
            // The delegate's name extends this handler's name: handler "h" with resource "n"
            // becomes "h.n".
            delegateHandler.setHandlerName(handlerName+"."+resourceName);
            delegateHandler.setMXSession(mxSession, userInfo);
            delegateHandler.setBlockAccessList(blockAccessList);
            return delegateHandler.handleRequest(chainreq);
        }
        //*************delegation hook layer end*********************

        //send HTTP-Not modified if requested resource is up to date

        if ((req.isGET() && resource.getResource() == null)
                || (
                        (req.isPOST() || req.isPUT() || req.isDELETE())
                        && resource.isModified()
                        && req.getHeaderParams().containsHeader("if-match")
                        )
        ){
            // Two cases return a response with no data, only type, name and metadata. One is a GET
            // whose resolved resource object is null. The other is a write carrying if-match whose
            // resource is still flagged modified.
            return new ResourceResponse(null, req.getFormat(), null, resource.getType(),
                    resource.getName(), null, true, 0, null, null, resource.getResourceMetadata());
        }

        // POST and PUT share one hook, and its returned resource replaces the current one before
        // serialization.
        if (req.isPOST() || req.isPUT()) {
            if (logger.isDebugEnabled()) {
                logger.debug("handleRequest calling handleFormDataPost for resource "+resource.getResource());
            }
            resource = handleFormDataPost(resource, req);
        }

        if (req.isDELETE()) {
            resource = handleDelete(resource, req);
        }

        // Whatever resource the write hooks returned is what gets serialized.
        return generateResponse(resource, req);
    }

    protected abstract Resource handleFormDataPost(Resource resource, ResourceRequest request) throws RemoteException,
            MXException;

    protected abstract Resource handleDelete(Resource resource, ResourceRequest request) throws RemoteException,
            MXException;

    /**
     * A chained request reuses the resource it carries. Otherwise the path is evaluated, and a
     * root handler with a delegate configured returns before any query runs, leaving the query to
     * the delegate.
     */
    protected Resource getResource(ResourceRequest req) throws RemoteException, MXException {
        Resource resource = null;

        if (req instanceof ChainedResourceRequest) {
            resource = ((ChainedResourceRequest) req).getResource();
        } else {
            resource = evaluateResourcePath(req); // this would be the resource name

            String resourceName = resource.getName();
            // Non-root handlers always clear the delegate name, so stale values from an earlier
            // request cannot trigger delegation.
            delegateHandlerClassName = isRoot() ? getDelagateHandler(resource.getType(), resourceName) : null;

            if (isRoot() && !isNull(delegateHandlerClassName)) {
                return resource;
            }
        }

        // a modified resource in a POST, PUT or DELETE request is returned without evaluating the query
        if ((req.isPOST() || req.isPUT() || req.isDELETE()) && resource.isModified()) {
            return resource;
        }

        // The query is evaluated only when a resource object was resolved.
        if (resource != null && resource.getResource() != null) {
            resource = evaluateResourceQuery(resource, req);
        }

        return resource;
    }

    /**
     * Failures are logged and reported as false rather than thrown. handleRequest ignores the
     * result.
     */
    protected boolean releaseResource(ResourceRequest req, String resourceId) {
        try {
            req.getSession().releseResource(resourceId);
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Parses the REST Uri and extracts the resource details from it. It extracts the resourceName, resource search
     * criteria if it is a query request and if it is an update request then extract the resource instance to update in
     * case of POST and PUT requests,
     *
     * @param req The rest request
     *
     * @return The Resource object containing the details about a resource
     *
     * @throws RemoteException remote exceptions
     * @throws MXException maxexceptions
     */
    protected abstract Resource evaluateResourcePath(ResourceRequest req) throws RemoteException, MXException;

    /**
     * Evaluate query on a mboset instance. It returns a resource including all the propertes of the resource which can
     * be serialized into the desired output format as requested by the requester
     *
     * @param resource to query
     * @param req the rest request
     *
     * @return the resource which may be a dummy object containing the search criteria or the filtered data set
     *
     * @throws RemoteException remote exceptions
     * @throws MXException maximo exceptions
     */
    protected abstract Resource evaluateResourceQuery(Resource resource, ResourceRequest req) throws RemoteException,
            MXException;

    /**
     * Generate a response for the resource requested using the appropriate response serializer
     *
     * @return The response
     */
    protected ResourceResponse generateResponse(Resource resource, ResourceRequest req) throws RemoteException, MXException {

        if (logger.isDebugEnabled()) {
            logger.debug("generateResponse "+resource+" for resource with name "+resource.getName()+" and resource object "+resource.getResource() );
        }

        // The serializer is chosen from the request format and the resource name, using the
        // property fallback in getResourceSerializer.
        ResourceSerializer serializer = getResourceSerializer(req, resource.getName());

        if (logger.isDebugEnabled()) {
            logger.debug("Found serializer "+serializer+" for resource with name "+resource.getName() );
        }

        // Serialization time in milliseconds is recorded as "SerTime" only when a correlator is
        // active for this thread.
        MXCorrelator correlator = MXCorrelator.getCorrelator();
        long ts1 = System.currentTimeMillis();
        ResourceResponse resResponse =  serializer.serialize(resource, req);
        long ts2 = System.currentTimeMillis();
        if (correlator != null){
            correlator.addCorrelationData("SerTime", Long.toString(ts2 - ts1));
        }
        return resResponse;
    }

    @Override
    public boolean isRoot() {
        return rootHandler;
    }

    @Override
    public void setRoot(boolean rootHandler) {
        this.rootHandler = rootHandler;
    }

    /**
     * Converts a locale-formatted input value into the canonical string form for its attribute
     * type code. Null or empty input gives "", and unlisted codes give null. Codes returned
     * unchanged need no parsing. Codes 3, 4 and 5 are parsed as date, date-time and time, the
     * date-time case also using the user's time zone. The others are parsed as long, double or
     * boolean in the user's locale and reformatted through ConversionUtil. Parsing errors from
     * MXFormat propagate as MXException.
     */
    protected String getXMLValue(String tagValue, MboValueInfo mboValueInfo) throws RemoteException, MXException {
        int maxType = mboValueInfo.getTypeAsInt();
        if (null == tagValue || tagValue.isEmpty()) {
            return "";
        }
        // This reads the userInfo field directly rather than getUserInfo, so setMXSession must
        // have run first.
        Locale loc = userInfo.getLocale();
        // maxType codes of the attribute
        switch (maxType) {
        case 0:
        case 1:
        case 2:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18: {
            return tagValue;
        }
        case 3: {
            Date dt = MXFormat.stringToDate(tagValue, loc);
            return ConversionUtil.dateToString(dt);
        }
        case 4: {
            Date dtt = MXFormat.stringToDateTime(tagValue, loc, userInfo.getTimeZone());
            return ConversionUtil.dateToString(dtt);

        }
        case 5: {
            Date t = MXFormat.stringToTime(tagValue, loc);
            return ConversionUtil.dateToString(t);

        }
        case 6:
        case 7:
        case 19: {
            long l = MXFormat.stringToLong(tagValue, loc);
            return ConversionUtil.longToString(l);

        }
        case 8:
        case 9:
        case 10:
        case 11: {
            double d = MXFormat.stringToDouble(tagValue, loc);
            return ConversionUtil.doubleToString(d);
        }
        case 12: {
            boolean b = MXFormat.stringToBoolean(tagValue, loc);
            return ConversionUtil.booleanToString(b);
        }
        default:
            break;
        }
        return null;
    }
    protected MboValueInfo getMboValueInfo(String mboName, String attributeName) throws RemoteException, MXException {
        if(logger.isDebugEnabled()){
            logger.debug("getMboValueInfo:: mboName="+mboName+" attributeName="+attributeName);
        }

        // The attribute metadata comes from the server's data dictionary for the named object.
        return MXServer.getMXServer().getMaximoDD().getMboSetInfo(mboName).getMboValueInfo(attributeName);
    }

    /**
     * Whitespace-only strings count as null, matching how property lookups are treated throughout
     * this class.
     */
    protected boolean isNull(String value) {
        return (value == null || value.trim().length()==0);
    }

    /**
     * Returns null in the base class, so no cache configuration is provided unless a subclass
     * overrides it.
     */
    protected Object cacheConfig() {
        return null;
    }
}
