/*
 * Serves REST requests for object structures by reusing the MBO resource handling for the
 * structure's primary object. evaluateResourcePath looks up the structure through the MIC service
 * and stores it in the mosInfo field. setAppAuth and formDataToDocument read that field, so
 * evaluateResourcePath must run first on the same instance. ETags can optionally cover row stamps
 * across the whole structure graph. Form posts are turned into a Sync or Create XML message built
 * from dotted parameter names and sent to the object structure service, and the affected record is
 * then read again and returned as the resource.
 */
package com.ibm.tivoli.maximo.rest;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.mic.MicService;
import psdi.iface.mic.MicServiceRemote;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.query.MboQbeXMLProcessor;
import psdi.iface.util.XMLUtils;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MaxType;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class OSResourceRequestHandler extends MboResourceRequestHandler {

    private static MXLogger logger = MXLoggerFactory.getLogger("maximo.rest");
    /**
     * Structure metadata for the current request. It is filled by evaluateResourcePath and
     * dereferenced without a null check by setAppAuth and formDataToDocument.
     */
    protected MosInfo mosInfo = null;

    public OSResourceRequestHandler() throws java.rmi.RemoteException {
        super();
    }

    /**
     * Not caching configration for OS objects
     */
    @Override
    protected Object cacheConfig() {
        return null;
    }

    /**
     * resource path is MOS name
     */
    @Override
    protected Resource evaluateResourcePath(MboRemote parent, List<String> resourcePath, int index) throws java.rmi.RemoteException, psdi.util.MXException {

        logger.debug("Got mxNs " + mxNs);

        // Only the first path element names the structure. It is upper-cased, so "mxasset" and
        // "MXASSET" resolve to the same structure, while the remaining elements pass through
        // unchanged.
        String mosName = resourcePath.get(0).toUpperCase();
        mosInfo = ((MicServiceRemote) lookup("MIC")).getObjectStructureInfo(mosName);
        if (mosInfo == null) {
            String[] params = {mosName};
            // An unknown structure name fails here, before any MBO lookup is tried.
            throw new MXApplicationException("rest", "osresourcenotfound", params);
        }
        // The inherited authApp takes the structure's authorization application rather than one
        // derived from the MBO.
        authApp = mosInfo.getAuthApp();

        logger.debug("Got mos for " + mosName);
        // subsequent resource procesing work the same as for regular mbo resource
        // find the primary object name as underlying MBO
        MosDetailInfo mosDetailInfo = mosInfo.getPrimaryMosDetailInfo();
        String primaryMboName = mosDetailInfo.getObjectName();

        logger.debug("Got mbo for mos " + primaryMboName);
        // change 1st path of request to map path to mbo resource path
        List<String> modifiedPath = new ArrayList<String>(resourcePath.size() + 1);
        // Replacing element 0 on a copy leaves the caller's list untouched. For example, [MXASSET,
        // 123] becomes [ASSET, 123] when the primary object is ASSET.
        for (int i = 0; i < resourcePath.size(); i++) {
            modifiedPath.add(resourcePath.get(i));
        }
        modifiedPath.set(0, primaryMboName);

        // call mbo resource handler's evaluateResourcePath
        Resource mboResource = super.evaluateResourcePath(null, modifiedPath, 0);
        // This runs after the MBO resource exists, because setAppAuth needs its set to assign the
        // application.
        setAppAuth(mboResource);
        logger.debug("Got resource " + mboResource.getResource());
        //set resource name to MOS name
        mboResource.setType(handlerName);
        mboResource.setName(mosName);
        return mboResource;
    }

    @Override
    protected String calculateETag(Resource resource, int rsStart, int maxItems, List<psdi.mbo.MboRemote> mboList) throws java.rmi.RemoteException, psdi.util.MXException {

        if (isDeepETag(resource)) {
            // The structure is read from the cache by configured name, not from the mosInfo field.
            String osName = resource.getConfiguredName();
            MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName);
            boolean selfRefMos = mosInfo.isSelfReferencing();
            StringBuffer rsBuffer = new StringBuffer();

            // collect row stamp values from OS hierarchy to help
            // etag calculation based on deep object state vs
            // selected dataspy columns only.

            if (resource.getResource() instanceof MboSet) {
                MboSet mboSet = (MboSet) resource.getResource();
                boolean prefetch = !resource.isCachedInSession();
                // When the set is not held in the session, it is marked DISCARDABLE before it is
                // walked.
                if (prefetch) {
                    mboSet.setFlag(MboConstants.DISCARDABLE, true);
                }
                // traverse object graph
                Mbo mbo;
                int i = 0;
                // The set is walked by index until getMbo returns null. Only rows in the window
                // [rsStart, rsStart+maxItems) go into mboList and the graph walk, and maxItems <=
                // 0 means no upper bound. With rsStart=10 and maxItems=5, rows 10 to 14 are
                // collected; row 15 is fetched, and then the check below breaks the loop.
                for (mbo = (Mbo) mboSet.getMbo(i); mbo != null; mbo = (Mbo) mboSet.getMbo(i)) {
                    if (i >= rsStart && ((maxItems <= 0) || (i < (rsStart + maxItems)))) {
                        mboList.add(mbo);
                        traverseObjectGraph(mbo, mosInfo.getPrimaryMosDetailInfo(), true, rsBuffer, selfRefMos);
                    }
                    if (maxItems > 0 && i >= (rsStart + maxItems)){
                        break;
                    }
                    i++;
                }
            } else {
                // For a single MBO, the whole graph is walked and mboList is left unchanged.
                Mbo mbo = (Mbo) resource.getResource();
                traverseObjectGraph(mbo, mosInfo.getPrimaryMosDetailInfo(), true, rsBuffer, selfRefMos);
            }
            // The ETag is the decimal String.hashCode of all the concatenated row stamps. A
            // changed, added or removed row normally changes it, though two different strings can
            // share a hash.
            String eTag = String.valueOf(rsBuffer.toString().hashCode());
            return eTag;
        } else {
            return super.calculateETag(resource, rsStart, maxItems, mboList);
        }
    }

    /**
     * Checks if ETag is based on deep object graph or not
     */
    protected boolean isDeepETag(Resource resource) {
        boolean deepEtag = false;

        // check if properties are configured. Use deepetag property
        // to collect RS values in all the OS hierarchy elements of MOS.

        // mxe.rest.<resource type>.<mos name>.deepetag
        try {
            String propName = "mxe.rest." + resource.getType() + "." + resource.getName() + ".deepetag";
            // Any failure while building or reading the property, including a null type or name,
            // leaves the result at false.
            deepEtag = RESTUtil.getBooleanProperty(propName, false);
        } catch (Exception e) {
            // use false as default
        }
        return deepEtag;
    }

    /**
     * Traverses Object Structure graph given by MOS and record RS values of all visited objects
     */
    protected void traverseObjectGraph(MboRemote mbo, MosDetailInfo info, boolean headerObject, StringBuffer rsBuffer, boolean selfRefMos) throws MXException, RemoteException {
        // as we can have primary and comp objects
        // owned by this, we will
        // traverse all MOS details to gather all values
        String rs = ((Mbo) mbo).getRowStamp();
        // Stamps are appended in pre-order: this row first, then each child level in structure
        // order, with each child's rows in set order. The same data therefore always yields the
        // same string.
        rsBuffer.append(rs);

        List<MosDetailInfo> children = info.getChildren();
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                MosDetailInfo childInfo = children.get(i);
                // Each child level is reached through its relation from the current row and walked
                // by index until getMbo returns null.
                MboSetRemote childMboSet = mbo.getMboSet(childInfo.getRelation());
                MboRemote childMbo;
                int mboIndex = 0;
                for (childMbo = childMboSet.getMbo(mboIndex); childMbo != null; childMbo = childMboSet.getMbo(mboIndex)) {
                    traverseObjectGraph(childMbo, childInfo, false, rsBuffer, selfRefMos);
                    mboIndex++;
                }
            }
        }

        // In a self-referencing structure, the primary level also follows its own relation. Every
        // related row is revisited with the primary info, so descendants at any depth are stamped,
        // and the recursion stops only at rows whose relation set is empty.
        if (selfRefMos && info.isPrimaryTable()) {
            //This is self referencing object structure
            MboSetRemote selfRefChildSet = mbo.getMboSet(info.getRelation());
            MboRemote cmbo;
            if (headerObject) {
                cmbo = selfRefChildSet.moveFirst();
                while (cmbo != null) {
                    traverseObjectGraph(cmbo, info, false, rsBuffer, selfRefMos);
                    cmbo = selfRefChildSet.moveNext();
                }
            } else {
                // get all children
                cmbo = selfRefChildSet.moveFirst();
                while (cmbo != null) {
                    traverseObjectGraph(cmbo, info, false, rsBuffer, selfRefMos);
                    cmbo = selfRefChildSet.moveNext();
                }
            }

        }

    }

    @Override
    public boolean isCalculateETagBeforeSerialization(Resource res, ResourceRequest req)
            throws RemoteException, MXApplicationException {

        // check if caching is even enabled
        if (!isUseCache(res, req)) {
            // With caching disabled, ETags are never computed before serialization, whatever the
            // property says.
            return false;
        }

        // Both branches read the same mxe.rest.<type>.<name>.optimistic property. The result is
        // true only when the property exists and MXFormat parses it as true; when it is absent,
        // the result is false.
        if (res.getResource() instanceof MboRemote) {
            // Proceed only if mxe.rest.<resource type>.<object name>.optimistic is set to true
            // mxe.rest.<resource type>.<object name>.optimistic
            String prop = RESTUtil.getProperty("mxe.rest." + res.getType() + "." + res.getName() + ".optimistic");
            if (prop != null) {
                return MXFormat.stringToBoolean(prop);
            } else {
                return false;
            }
        } else {
            // Proceed only if mxe.rest.<resource type>.<object name>.optimistic is set to true
            // mxe.rest.<resource type>.<object name>.optimistic
            String prop = RESTUtil.getProperty("mxe.rest." + res.getType() + "." + res.getName() + ".optimistic");
            if (prop != null) {
                return MXFormat.stringToBoolean(prop);
            } else {
                return false;
            }
        }
    }

    protected void setAppAuth(Resource resource) throws java.rmi.RemoteException, psdi.util.MXApplicationException {

        MboSetRemote mboSet = null;
        // A collection is used directly; for a single MBO, the set that owns it receives the
        // application.
        if (resource.getResource() instanceof MboSetRemote) {
            mboSet = (MboSetRemote) resource.getResource();
        } else {
            mboSet = ((MboRemote) resource.getResource()).getThisMboSet();
        }

        // set app if the set has none yet
        String authApp = mosInfo.getAuthApp();
        // An application already on the set is kept, and only a null or blank one is replaced.
        if (mboSet.getApp() == null || mboSet.getApp().trim().length() == 0) {
            if (authApp != null && authApp.trim().length() > 0) {
                mboSet.setApp(authApp);
            } else {
                //if os authentication is on and authapp is not set in OS, throw exception
                String useOSSecurity = MicUtil.getProperty("mxe.int.enableosauth");
                // With no auth app on the structure and mxe.int.enableosauth equal to "1", the
                // request is rejected; otherwise the set is left without an application.
                if (useOSSecurity != null && useOSSecurity.equals("1")) {
                    String[] params = {mosInfo.getIntObjectName()};
                    throw new MXApplicationException("iface", "noossecurity", params);
                }
            }
        }
    }

    /**
     * converts form name/value paramters into XML
     */
    protected Document formDataToDocument(Object maxobj, Map<String, String[]> formParams, String mosName, String primaryMboName, String action) throws java.rmi.RemoteException, psdi.util.MXException {
        org.jdom.Element primaryObjElement;
        // Maps a dotted component path, such as "SPEC.1", to its element; the null key holds the
        // primary element.
        Map<String, org.jdom.Element> elementMap = new HashMap<String, org.jdom.Element>();
        Set<String> paramsSet = formParams.keySet();

        logger.debug("handleFormDataPost form params set=" + paramsSet);

        primaryObjElement = new org.jdom.Element(primaryMboName, Namespace.getNamespace(mxNs));

        // The action attribute is written only for an existing record; a create carries no action
        // attribute.
        if (action != null && maxobj instanceof MboRemote) {
            primaryObjElement.setAttribute("action", action);
        }
        //add primary table's keys to XML
        if (maxobj instanceof MboRemote) {
            // For an existing record, each primary-level key is written first so the service can
            // find the row. getXMLValue converts the values from the user's locale display form.
            String keys[] = mosInfo.getPrimaryMosDetailInfo().getKeys();
            MboRemote primaryMbo = (MboRemote) maxobj;
            org.jdom.Element keyElem;
            for (String attributeName : keys) {
                logger.debug("attributeName=" + attributeName);
                String attrLocaleValue = primaryMbo.getString(attributeName);
                logger.debug("attrLocaleValue=" + attrLocaleValue);
                MboValueInfo mboValueInfo = primaryMbo.getThisMboSet().getMboSetInfo().getMboValueInfo(attributeName);
                logger.debug("mboValueInfo=" + mboValueInfo);
                String value = getXMLValue(attrLocaleValue, mboValueInfo);
                logger.debug("xml value=" + value);
                keyElem = new org.jdom.Element(attributeName, mxNs);
                keyElem.setText(value);
                primaryObjElement.addContent(keyElem);
            }

        }
        elementMap.put(null, primaryObjElement);

        // Parameters are processed in keySet order, so sibling element order follows the map's
        // iteration order.
        for (String paramName : paramsSet) {
            // convert form param to XML and set value
            param2XML(elementMap, paramName, formParams.get(paramName), primaryMboName);
        }

        // create XML document to post to MIC service
        Document doc = new Document();
        // For a structure named MXASSET, this builds root SyncMXASSET, or CreateMXASSET when the
        // action is "Add", with an MXASSETSet child that holds the primary element.
        org.jdom.Element syncRoot = new org.jdom.Element("Sync" + mosName, mxNs);
        syncRoot.setAttribute("transLanguage", userInfo.getLangCode());
        //set Create if add action
        if (action != null && action.equals("Add")) {
            syncRoot.setName("Create" + mosName);
        }
        doc.setRootElement(syncRoot);
        org.jdom.Element osSetElem = new org.jdom.Element(mosName + "Set", mxNs);
        syncRoot.addContent(osSetElem);

        osSetElem.addContent(primaryObjElement);
        return doc;
    }

    @Override
    protected Resource handleFormDataPost(Resource resource, ResourceRequest req) throws java.rmi.RemoteException, psdi.util.MXException {
        Object maxobj = resource.getResource();
        Map<String, String[]> formParams = req.getQueryParams();
        String mosName = resource.getConfiguredName();
        String primaryMboName = null;
        String action = null;
        long uniqueIdValue = 0;
        String messageType = "Sync";
        // A collection means a create, with action "Add" and message type "Create". A single MBO
        // defaults to "Change", which the first value of the _action parameter can override, and
        // keeps message type "Sync".
        if (maxobj instanceof MboSetRemote) { // post request
            // Create
            action = "Add";
            primaryMboName = ((MboSetRemote) maxobj).getName();
            messageType = "Create";
        } else if (maxobj instanceof MboRemote) {
            // change or delete
            action = "Change";
            if (formParams.containsKey("_action")) {
                action = formParams.get("_action")[0];
            }
            primaryMboName = ((MboRemote) maxobj).getName();
            // The unique id is saved so the record can be read again after the service has
            // processed the message.
            uniqueIdValue = ((MboRemote) maxobj).getUniqueIDValue();
        } else {
            String[] param = {resource.getName()};
            throw new MXApplicationException("iface", "unsupportedresourcetype", param);
        }

        // The message type is left in the REST session under session_osmsgtype for use after this
        // call.
        req.getSession().setAttribute("session_osmsgtype", messageType);

        Document doc = formDataToDocument(maxobj, formParams, mosName, primaryMboName, action);

        // mos service call
        MicService mic = (MicService) lookup("MIC");

        // The request XML is serialized only at debug level. A serialization failure is logged and
        // does not stop the request.
        if (logger.isDebugEnabled()) {
            try {
                byte[] postBytes = XMLUtils.convertDocumentToBytes(doc);
                logger.debug(new String(postBytes, "UTF-8"));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        byte[] response = mic.processObjectStructureService(doc, mosName, messageType, getUserInfo(), null);

        // Only the exact string "Add" takes this path. The response's first root child holds the
        // key elements of the new record. Each key gets operator "=", so that the QBE lookup
        // matches exactly.
        if (action.equals("Add")) {
            // need to find resource
            Document responseDoc = XMLUtils.convertBytesToDocument(response);
            List<org.jdom.Element> qbelist = ((org.jdom.Element) ((org.jdom.Element) responseDoc.getRootElement().getChildren().get(0)).getChildren().get(0)).getChildren();
            for (org.jdom.Element qbeelem : qbelist) {
                qbeelem.setAttribute("operator", "=");
            }
            org.jdom.Element keyElem = (org.jdom.Element) responseDoc.getRootElement().getChildren().get(0);
            //get mbo object
            MboQbeXMLProcessor xmlQbeProc = new MboQbeXMLProcessor(primaryMboName, userInfo);
            MboRemote mbo = xmlQbeProc.getMbo(keyElem);
            // When _ulcr was true, a link resource named by the new unique id is returned instead
            // of the MBO itself.
            if (req.isUseLocationForCreate()) {
                Resource res = new Resource(String.valueOf(mbo.getUniqueIDValue()), handlerName, mosName);
                res.setLink(true);
                return res;
            }
            return new Resource(mbo, handlerName, mosName);
        } else {
            // Every action other than "Add" re-reads the record by the unique id captured before
            // the service call.
            MboRemote mbo = getMboSet(primaryMboName).getMboForUniqueId(uniqueIdValue);
            return new Resource(mbo, handlerName, mosName);
        }
    }

    /**
     * converts form parameter into MXD element
     */
    protected void param2XML(Map<String, org.jdom.Element> elementMap, String paramName, String paramValue[], String primaryMbo) throws java.rmi.RemoteException, psdi.util.MXException {
        // checks if this parameter is primry or components table column
        StringTokenizer strtk = new StringTokenizer(paramName, ".");
        MboValueInfo mboValueInfo = null;
        logger.debug("processing forma param " + paramName);
        org.jdom.Element paramElem = null, valueElement;
        if (strtk.countTokens() == 1) {
            // primary table column
            MboValueInfo primaryMboValueInfo = getMboValueInfo(primaryMbo, paramName.toUpperCase());
            //skip unknown attribute
            if (primaryMboValueInfo == null) {
                return;
            }
            paramElem = new org.jdom.Element(paramName.toUpperCase(), mxNs);
            elementMap.get(null).addContent(paramElem);
        } else {
            // comp table column
            int countTok = strtk.countTokens();
            // count should be odd
            if ((countTok % 2) == 0) {
                // tokens count should be odd, throw exception comp object name not specified
                String[] params = {paramName};
                throw new MXApplicationException("iface", "invalidparam", params);
            }
            paramElem = createElement(strtk, countTok, 0, null, elementMap);
        }
        // parent elem is comp table, elem name is column name

        //skip unknown attribute
        mboValueInfo = getMboValueInfo(paramElem.getParentElement().getName(), paramElem.getName());
        if (mboValueInfo == null) {
            return;
        }

        int maxType = mboValueInfo.getTypeAsInt();
        // GL-typed attributes carry their value in a nested VALUE element; all other types take it
        // as the element text.
        if (maxType == MaxType.GL) {
            // this type requires a VALUE node.
            valueElement = new org.jdom.Element("VALUE", mxNs);
            paramElem.addContent(valueElement);
            // Only the first value of a multi-valued parameter is used.
            valueElement.setText(getXMLValue(paramValue[0], mboValueInfo));
        } else {
            paramElem.setText(getXMLValue(paramValue[0], mboValueInfo));
        }
    }

    /**
     * create elements
     */
    private org.jdom.Element createElement(StringTokenizer strtk, int totalCount, int currentTokenCount, String parentElemKey, Map<String, org.jdom.Element> elementMap) throws java.rmi.RemoteException, psdi.util.MXException {
        logger.debug("totalCount=" + totalCount);
        logger.debug("parentElemKey=" + parentElemKey);
        logger.debug("currentTokenCount=" + currentTokenCount);
        org.jdom.Element parentElement = elementMap.get(parentElemKey);

        // Base case: the last remaining token is the column. It is upper-cased and added under the
        // current parent.
        if (totalCount == (currentTokenCount + 1)) {
            // this is the column
            String paramPart1 = strtk.nextToken().toUpperCase();
            org.jdom.Element elem = new org.jdom.Element(paramPart1, mxNs);
            parentElement.addContent(elem);
            return elem;
        } else {
            // like this comp name, comp table key column, table name, table column
            String paramPart1 = strtk.nextToken().toUpperCase();
            String paramPart2 = strtk.nextToken().toUpperCase();
            currentTokenCount += 2;
            String elemKey = parentElemKey == null ? paramPart1 + "." + paramPart2 : parentElemKey + "." + paramPart1 + "." + paramPart2;
            logger.debug("elemKey=" + elemKey);
            org.jdom.Element elem = elementMap.get(elemKey);

            if (elem == null) {
                elem = new org.jdom.Element(paramPart1, mxNs);
                parentElement.addContent(elem);
                // The element is cached under its full dotted path, which includes the parent's
                // key, so nested components with equal names under different parents stay
                // separate.
                elementMap.put(elemKey, elem);
            }
            // Recurses with the counter advanced by the two tokens just consumed, until one token
            // remains.
            return createElement(strtk, totalCount, currentTokenCount, elemKey, elementMap);
        }
    }
}
