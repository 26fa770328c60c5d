/*
 * Handles POST requests against an object structure named in the URI. The request body becomes a
 * create, patch, merge, sync, delete, attachment upload, flat or XML file load, bulk batch or
 * action call. handleRequest first checks the CSRF token, the object structure, its use-with
 * application, the OSLC resource metadata and the license, then resolves the URI into a
 * collection, a record or a child resource. It then sends the work to the MIC service's
 * processOSLCAsJSON, the attachment handler, the file loaders or OslcActionProcessor, and commits
 * or rolls back an MXTransaction around each unit of work. preparePropertiesResponse builds the
 * status code, Location header and optional serialized body, and the database connection taken at
 * the start is freed in a finally block.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.oslc.error.OslcErrorResponse;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXRowUpdateException;
import psdi.workflow.WFInstance;
import psdi.workflow.WFNode;

/**
 * Route handler for POST on an object structure path, where the structure name is the second path
 * segment.
 */
public class OSPOSTRouteHandler extends AbstractRouteHandler {
	/**
	 * Path token metadata shared by every instance and returned as is by getPathTokensMeta. The
	 * LinkedHashMap keeps tokens in the order they were put.
	 */
	private static Map<String, String> map = null;
	static {
		map = new LinkedHashMap<String, String>();
		map.put("{osname}", "Object Structure name. Only of type INTEGRATION or OSLC are supported for this api.");
	}

	@Override
	public Map<String, String> getPathTokensMeta() {
		return map;
	}

	/**
	 * Maps the x-method-override header, ignoring case: "patch" gives "Patch" and "SYNC" gives
	 * "Sync". Anything else, including a missing header or "BULK", gives "Create", and bulk
	 * handling is detected separately from the same header.
	 */
	private String getMessageType(OslcRequest oslcRequest) {
		String httpMethod = oslcRequest.getHeader("x-method-override"); // to
																		// allow
																		// clients
		if (httpMethod != null && httpMethod.equalsIgnoreCase("PATCH")) {
			return "Patch";
		}
		if (httpMethod != null && httpMethod.equalsIgnoreCase("SYNC")) {
			return "Sync";
		}
		return "Create";
	}

	/**
	 * Optimistic concurrency check for an existing record. A null or new record is skipped. When
	 * the request has no if-match header nothing is compared; when it has one that does not match
	 * this record's ETag, an MXRowUpdateException carrying the record identifier is thrown.
	 */
	protected void dirtyUpdateCheck(OslcRequest oslcRequest, MboRemote mbo)
			throws MXException, RemoteException {
		if (mbo == null || mbo.isNew()) {
			return;
		}
		// The ETag is the decimal string of the row stamp's hashCode, the same formula used for
		// the ETag headers returned after attachment updates and creates, so a client can send
		// that value back in if-match.
		String etag = "" + ((Mbo) mbo).getRowStamp().hashCode();
		if (mbo != null
				&& oslcRequest.getHeaderParams().containsHeader("if-match")
				&& !oslcRequest.getHeaderParams().matchesEtagToMatchHeader(
						etag)) {
			Object[] params = { mbo.getRecordIdentifer() };
			MXRowUpdateException mxr = new MXRowUpdateException("system",
					"rowupdateexinfo", params);
			logger.debug("rowupdateexception for mbo name=" + mbo.getName()
					+ " " + mbo.getRecordIdentifer());
			throw mxr;
		}
	}

	/**
	 * Asks the MIC service whether the internal use-with value is allowed. A failed lookup prints
	 * the stack trace and yields false, so handleRequest then rejects the structure with
	 * mosusewith.
	 */
	private boolean isValidUseWith(String useWith) {
		boolean isValidUseWith = false;
		try {
			isValidUseWith = ((MicService) MXServer.getMXServer().lookup(
					"MIC")).isValidUseWith(useWith);
		} catch (RemoteException | MXException e) {
			e.printStackTrace();
		}
		return isValidUseWith;
	}

	@Override
	public OslcResourceResponse handleRequest(OslcRequest oslcRequest)
			throws MXException, IOException {
		// Index 1 of resPath is the object structure name, so a path of one segment has no name to
		// work on.
		if (resPath.size() <= 1) {
			throw new MXApplicationException("oslc", "missingosnameinuri");
		}

		// CSRF enforcement starts from mxe.oslc.enforcecsrf, which defaults to false. It is
		// switched off for API calls that don't use a session, and when the integration context
		// has ignorecsrf set to "1".
		boolean enforceCsrf = MicUtil.getBooleanProperty(
				"mxe.oslc.enforcecsrf", false);
		if (oslcRequest.isApiCall() && !oslcRequest.isEnableSession()) {
			enforceCsrf = false;
		}

		if (IntegrationContext.getCurrentContext() != null && "1".equals(IntegrationContext.getCurrentContext().getProperty("ignorecsrf"))) {
			enforceCsrf = false;
		}
		
		// When the session has no CSRF token yet, a request token is accepted only if enforcement
		// is on and validateCSRFToken passes; it is then stored on both the integration context
		// and the session. A missing token, or a session that is CSRF-bound while enforcement is
		// off, ends with requirescsrfsession.
		if (oslcRequest.isCsrfSession() || enforceCsrf) {
			String requestCSRFToken = oslcRequest.getHeader("csrftoken");
			if (((OslcSession) oslcRequest.getRESTSession()).getCsrfToken() == null
					|| ((OslcSession) oslcRequest.getRESTSession()).getCsrfToken().isEmpty()) {
				if (requestCSRFToken != null && enforceCsrf) {
					boolean csrfValid = OslcUtils.validateCSRFToken(
							oslcRequest.getUserInfo(), requestCSRFToken);
					if (!csrfValid) {
						OslcUtils
								.getLogger()
								.error("invalidcsrftoken -- validateCSRFToken failed");
						throw new MXApplicationException("oslc",
								"invalidcsrftoken");
					}
					IntegrationContext.getCurrentContext().setAPICsrfToken(
							requestCSRFToken);
					((OslcSession) oslcRequest.getRESTSession())
							.setCsrfToken(requestCSRFToken);
				} else {
					OslcUtils.getLogger().error(
							"requirescsrfsession -- token "
									+ (requestCSRFToken == null ? "missing" : "present"));
					throw new MXApplicationException("oslc", "requirescsrfsession");
				}
			}
			// This check runs even right after a token was stored above, so the request token is
			// always compared against the session's token before any data is touched.
			if (!oslcRequest.verifyCsrfToken()) {
				OslcUtils
						.getLogger()
						.error("invalidcsrftoken -- verifyCsrfToken failed");
				throw new MXApplicationException("oslc", "invalidcsrftoken");
			}
		}

		String messageType = getMessageType(oslcRequest);
		// The name from the URI is upper-cased before the structure and resource cache lookups;
		// the optional third segment is the resource id.
		String osName = resPath.get(1).toUpperCase();
		int responseCode = 0;
		String id = null;
		MboRemote mbo = null;
		if (resPath.size() > 2) {
			id = resPath.get(2);
		}
		// The body is read once here. For attachments it may later be replaced by its
		// base64-decoded form.
		byte[] resourceBytes = getRequestDataAsBytes();

		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName);
		if (mosInfo == null) {
			throw new MXApplicationException("iface", "nomos",
					new String[] { osName });
		}

		// The structure's use-with application is turned into its internal INTUSEWITH value. A
		// MIGRATIONMGR structure marks the integration context with sourcetype "Deployment
		// Manager" so later processing can tell where the change came from.
		String useWith = mosInfo.getUseWithApp();
		if (!isValidUseWith(MicUtil.getInternalValueList("INTUSEWITH", useWith))) {
			throw new MXApplicationException("iface", "mosusewith", new String[] { useWith });
		} else if (MicUtil.getInternalValueList("INTUSEWITH", useWith)
				.equals("MIGRATIONMGR")) {
			IntegrationContext.getCurrentContext().setProperty("sourcetype",
					"Deployment Manager");
		}

		OslcResourceInfo resourceInfo = OslcResourceCache.getInstance()
				.getOslcResourceInfo(osName);
		if (resourceInfo == null) {
			throw new MXApplicationException("oslc", "oslcresourcenotfound",
					new String[] { osName });
		}

		// Only the license keys of the primary detail of the structure are checked.
		boolean licenseCheck = MicUtil.checkLicense(mosInfo
				.getPrimaryMosDetailInfo().getLicenseKeys());
		if (licenseCheck == false) {
			throw new MXApplicationException("oslc", "notlicense");
		}

		// The resolver is told whether the request is in edit mode or is an action, and it
		// resolves the path from the structure name onward into a collection, record, child,
		// attachment or meta resource.
		LocalURIResolver res = new LocalURIResolver(
				oslcRequest.isEditMode() || oslcRequest.isAction());
		LocalURIResolver.ResolvedResource resolvedResource = res.resolvePath(
				osName, resPath.subList(1, resPath.size()), oslcRequest);
		String primaryMboName = mosInfo.getPrimaryMosDetailInfo()
				.getObjectName();

		// Single-record work uses this transaction. Bulk requests replace it, once for the whole
		// batch or once per item.
		MXTransaction mxTrans = MXServer.getMXServer().createMXTransaction();

		Connection conn = null;
		try {
			// The connection keyed by the user's connection key is held for the whole request and
			// is freed in the finally block at the end.
			conn = MXServer.getMXServer().getDBManager()
					.getConnection(oslcRequest.getUserInfo().getConnectionKey());
			// A transactionid header that is blank or only whitespace is ignored; any other value
			// is validated against this structure on the held connection.
			String txid = oslcRequest.getHeader("transactionid");
			if (txid != null && txid.trim().length() > 0) {
				validateTransactionId(conn, txid, osName);
			}

			// see if this is for a flat file or xml file import
			if (oslcRequest.isFileLoad() && resolvedResource.isCollection()) {

				// File loads only apply to collection URIs. CSV and XML bodies return at once with
				// the array the loader produces, and any other format falls through to normal
				// processing.
				if (oslcRequest.getRequestFormat().equalsIgnoreCase("csv")) {
					FlatFileLoadHandler impl = new FlatFileLoadHandler(osName);
					JSONArray ja = impl.loadFlatData(resourceBytes, oslcRequest);
					return new OslcResourceResponse(ja);
				} else if (oslcRequest.getRequestFormat().equalsIgnoreCase("xml")) {
					XMLFileLoadHandler impl = new XMLFileLoadHandler(osName);
					JSONArray ja = impl.loadData(resourceBytes, oslcRequest);
					return new OslcResourceResponse(ja);
				}

			}

			// a child uri points below the primary object or to a self
			// referencing primary
			boolean childURI = false;
			// A child URI addresses a non-primary detail of the structure, or a primary that
			// refers to itself. A null detail info leaves childURI false.
			OslcResourceDetailInfo oslcResourceDetailInfo = resolvedResource
					.getOslcResourceDetailInfo();
			if (oslcResourceDetailInfo != null) {
				if (!oslcResourceDetailInfo.getMosDetailInfo()
						.isPrimaryTable()
						|| resolvedResource
								.isSelfRefPrimary()) {
					childURI = true;
				}
			}
			
			// Update-like requests need an existing record, except Sync, which may run on a
			// collection. A plain collection URI gives update_on_createuri; otherwise the resolved
			// record becomes the target.
			if (messageType.equals("Sync") || messageType.equals("Patch") || messageType.equals("Update")) {
				if (!childURI && resolvedResource.isCollection() && mbo == null && !messageType.equals("Sync")) {
					throw new MXApplicationException("oslc", "update_on_createuri");
				} else if (!childURI && mbo == null && !messageType.equals("Sync")) {
					mbo = (Mbo) resolvedResource.getMbo();
				}

				// With a null target, as for Sync or child URIs, this check returns without
				// comparing.
				dirtyUpdateCheck(oslcRequest, mbo);

				// Attachment update: the binaryreq property tells later processing that the body
				// is raw content rather than JSON.
				if (resolvedResource.isAttachment()) {
					if (IntegrationContext.getCurrentContext() != null) {
						// handle a binary request
						IntegrationContext.getCurrentContext().setProperty(
								"binaryreq", 1);
					}

					if (!resolvedResource.isMeta()) {
						mbo = (Mbo) resolvedResource.getMbo();
					} else {
						mbo = (Mbo) resolvedResource.getMbo();
					}
					//Need to take in consideration tha the DOCINFO may have a different structure
					// the dolinks might be children of DOOCINFO but the row stamp we need is off the parent
					//so lets back out and get the parent
					String hPath = resolvedResource.getOslcResourceDetailInfo()
							.gethPath();
					// Walks up from the doclink record to the record whose id is reported. For an
					// hPath of three segments such as x/y/z, the loop runs once, so getOwner is
					// called twice in all and reaches two levels up.
					String[] hPathList = hPath.split("/");
					MboRemote dolinkOwner = mbo.getOwner();
					for (int x = 0; x < hPathList.length - 2; x++)
					{
						dolinkOwner = dolinkOwner.getOwner();
					}
					
					// The owner's id, not the doclink's, is handed to preparePropertiesResponse,
					// so the response describes the owning record.
					long ownerId = dolinkOwner.getUniqueIDValue();

					OslcAttachmentHandler handler = new OslcAttachmentHandler(
							osName, resolvedResource
									.getOslcResourceDetailInfo());
					// With custom-encoding set to base64, the body is read as UTF-8 text and
					// base64-decoded into the raw bytes that are stored.
					if (oslcRequest.getHeaderParams() != null
							&& oslcRequest.getHeaderParams().getSingleHeader(
									"custom-encoding") != null
							&& oslcRequest.getHeaderParams()
									.getSingleHeader("custom-encoding")
									.equalsIgnoreCase("base64")) {
						resourceBytes = DatatypeConverter
								.parseBase64Binary(new String(resourceBytes,
										"utf-8"));
					}
					handler.updateAttachments(logger, mbo, resourceBytes);

					String eTag = "" + ((Mbo) mbo).getRowStamp().hashCode();

					// 200 when the properties header asks for a body, else 204.
					// preparePropertiesResponse with "Patch" computes the same value, and it is
					// set again on the returned response.
					responseCode = oslcRequest.getHeaderParams()
							.containsHeader("properties") ? 200 : 204;
					OslcResourceResponse resourceResponse = preparePropertiesResponse(
							oslcRequest, primaryMboName,
							oslcRequest.getUserInfo(), ownerId,
							"Patch", osName, resourceInfo);
					resourceResponse.setResponseCode(responseCode);
					resourceResponse.addHeader("ETag", eTag);
					return resourceResponse;
				}

				// A PATCHTYPE header whose value contains MERGE anywhere turns Patch or Sync into
				// Merge for processOSLCAsJSON.
				if ((messageType.equalsIgnoreCase("Patch") || messageType
								.equalsIgnoreCase("Sync"))
						&& oslcRequest.getHeaderParams()
								.containsHeader("PATCHTYPE")
						&& oslcRequest.getHeaderParams()
								.getHeader("PATCHTYPE").contains("MERGE")) {
					messageType = "Merge";
				}
			} else {
				// A create must target a collection or a child URI, unless the request is an
				// action.
				if (!childURI && !resolvedResource.isCollection()
						&& !oslcRequest.isAction()) {
					throw new MXApplicationException("oslc",
							"create_on_updateuri");
				} else {
					if (resolvedResource.isAttachment() && !oslcRequest.isAction()) {
						if (IntegrationContext.getCurrentContext() != null) {
							// handle a binary request
							IntegrationContext.getCurrentContext().setProperty(
									"binaryreq", 1);
						}
						// The doclink set comes from the resolved resource. It is closed in the
						// finally below whether the create succeeds or throws.
						MboSetRemote docLinkSet = resolvedResource.getMboSet();
						//Need to take in consideration tha the DOCINFO may have a different structure
						// the dolinks might be children of DOOCINFO but for the create we need to 
						// use the root MBO id to create the dolinks
						//so lets back out and get the parent
						String hPath = resolvedResource.getOslcResourceDetailInfo()
								.gethPath();
						String[] hPathList = hPath.split("/");
						MboRemote dolinkOwner = docLinkSet.getOwner();
						for (int x = 0; x < hPathList.length - 2; x++)
						{
							dolinkOwner = dolinkOwner.getOwner();
						}
						// A zombie owner gives a null ownerId. preparePropertiesResponse then
						// returns an empty response, which still gets the Location header and
						// status 201 below.
						Long ownerId =  dolinkOwner.isZombie() ? null : dolinkOwner.getUniqueIDValue();
						OslcAttachmentHandler handler = new OslcAttachmentHandler(osName,
								resolvedResource.getOslcResourceDetailInfo());
						// A base64 UTF-8 ENCSLUG header takes precedence over the plain SLUG
						// header for the document name.
						String documentName = oslcRequest.getHeader("ENCSLUG");
						if (documentName != null) {
							documentName = new String(DatatypeConverter.parseBase64Binary(documentName), "utf-8");
						} else {
							documentName = oslcRequest.getHeader("SLUG");
						}
						String wwwURL=null, description = documentName ;
						try {
							String[] attachDocType = oslcRequest.getAttachmentDocType();
							// The description comes from the plain description header, else from
							// the encoded description decoded as base64 UTF-8. An empty encoded
							// value is kept as it is.
							description = oslcRequest.getAttachmentDescription();
							if (description == null) {
								description = oslcRequest.getAttachmentEncDescription();
								if (description != null && !description.isEmpty()) {
									description = new String(DatatypeConverter.parseBase64Binary(description), "utf-8");
								}
							}
							wwwURL = oslcRequest.getContentLocationHeader();
							String urlType=null, docType=null;
										
							// One doc type value is taken as the doc type alone. With two or more,
							// the first is the URL type and the second is the doc type.
							if (attachDocType != null) {
								if (attachDocType.length == 1) {
									docType = attachDocType[0];
								} else {
									urlType = attachDocType[0];
									docType = attachDocType.length > 1 ? attachDocType[1] : null;
								}
							}
							if (oslcRequest.getHeaderParams() != null
									&& oslcRequest.getHeaderParams().getSingleHeader(
											"custom-encoding") != null
									&& oslcRequest.getHeaderParams()
											.getSingleHeader("custom-encoding")
											.equalsIgnoreCase("base64") && resourceBytes != null) {
								resourceBytes = DatatypeConverter
										.parseBase64Binary(new String(resourceBytes,
												"utf-8"));
							}
							// The flag is set on the doclink set only when the owner is a zombie
							// record.
							if (ownerId == null) { //the owner is a zombie mbo
								docLinkSet.setFlag(8L, true);
							}
							long idValue = handler.createAttachments(logger, wwwURL, documentName,
									description, docType, docLinkSet, urlType,
									resourceBytes, oslcRequest.getAttachmentExternalID(),oslcRequest.getHeader("transactionid"));
							// Location is the web app URL plus the request resource path plus the
							// new doclink id. The ETag comes from the new doclinks row, loaded by
							// that id.
							String locationURI = OslcUtils.getOslcWebAppURL()
									+ resourceReq + "/" + idValue;
							Mbo mboResp = (Mbo) MXServer.getMXServer().getMboSet("doclinks", oslcRequest.getUserInfo()).getMboForUniqueId(idValue);
							List<String> absResPath = oslcRequest.getAbsolutePath();
							// The last segment of the absolute path is dropped before the
							// properties response is built.
							oslcRequest.setResourcePath(absResPath.subList(0, absResPath.size() -1));
							OslcResourceResponse resourceResponse = preparePropertiesResponse(
									oslcRequest, primaryMboName,
									oslcRequest.getUserInfo(), ownerId,
									"Patch", osName, resourceInfo);
							if (mboResp != null)
							{
								String eTag = "" + mboResp.getRowStamp().hashCode();
								resourceResponse.addHeader("ETag", eTag);
							}
							resourceResponse.addHeader("Location", locationURI);

							resourceResponse.setResponseCode(201);
							return resourceResponse;
						} finally  {
							docLinkSet.close();
						}
					}
				}
			}

			// An x-method-override of BULK switches to batch processing of the body's items. An
			// allornothing header of exactly "1" makes all items share one transaction.
			String bulkOP = oslcRequest.getHeader("x-method-override"); // to
																		// allow
																		// clients
			String bulkMode = oslcRequest.getHeader("allornothing"); // to
																	// allow
																	// clients
			String includeBodyInError, bulkId;
			boolean inclBodyInErr = false, syncDelete;
			boolean allOrNothingMode = false;

			if (bulkMode != null && bulkMode.equals("1")) {
				allOrNothingMode = true;
			}

			if (bulkOP != null && bulkOP.equalsIgnoreCase("bulk")) { 

				includeBodyInError = oslcRequest.getHeader("inclreqinerr");
				if ("1".equals(includeBodyInError)) {
					inclBodyInErr = true;
				}

				// The body may be a bare array of items or an object whose member array holds
				// them.
				JSONArtifact jao = OslcUtils.bytesToJSON(resourceBytes);
				JSONArray ja = null;

				if (jao instanceof JSONObject) {
					ja = (JSONArray) ((JSONObject) jao).get("member");
				} else {
					ja = (JSONArray) jao;
				}

				JSONObject rjo;
				JSONObject jo, joMeta, joData;
				JSONObject rjoMeta;
				JSONArray rja = new JSONArray();
				OslcErrorResponse errResp;
				JSONObject joErr;
				String patchType, httpMethod;

				// The context properties are copied once. Before each item the context is
				// soft-cleared and refilled from this copy, so properties set while one item runs
				// do not carry into the next.
				Map<String, Object> ctxMap = null;
				if (IntegrationContext.getCurrentContext() != null) {
					ctxMap = new HashMap<String, Object>(IntegrationContext
							.getCurrentContext().getProperties());
				}

				OslcErrorResponse allOrNothingErrResp = null;
				String allOrNothingBulkId = null;
				// In all-or-nothing mode one new transaction covers the batch and is committed
				// after the loop. Otherwise each item gets its own transaction and is committed on
				// its own.
				if (allOrNothingMode) {
					mxTrans = MXServer.getMXServer().createMXTransaction();
				}
				for (int i = 0; i < ja.size(); i++) {
					bulkId = null;
					syncDelete = false;
					if (IntegrationContext.getCurrentContext() != null) {
						IntegrationContext.getCurrentContext()
								.softClearContext();
						IntegrationContext.getCurrentContext().setProperties(
								ctxMap);
					}
					if (!allOrNothingMode) {
						mxTrans = MXServer.getMXServer()
								.createMXTransaction();
					}
					boolean deleteOP = false;

					// Each item's result entry is appended before the item is processed, so
					// results keep the input order even when an item fails.
					rjo = new JSONObject();
					rja.add(rjo);

					rjoMeta = new JSONObject();
					rjo.put("_responsemeta", rjoMeta);

					jo = (JSONObject) ja.get(i);
					httpMethod = "POST";
					messageType = "Create";

					mbo = null;
					String uri = null;
					joMeta = (JSONObject) jo.get("_meta");
					joData = (JSONObject) jo.get("_data");

					// Without _meta and _data the item is its own data, and href and _action
					// choose the method. With no href, Change, AddChange or Delete give SYNC and
					// the rest give POST. With an href, Delete gives DELETE and the rest give
					// PATCH.
					if (joMeta == null && joData == null) {
						// No _meta or _data that separates the meta from the
						// data so look
						// for the action which could have been specified as an
						// href or a body
						// to establish the patch type
						// we have a main object that acts as the meta data so
						// make it the _data member
						joData = jo;
						uri = (String)jo.get("href");
						String action = (String)jo.get("_action");

						if (uri == null) {
							//bulk patch using a body _action
							if ("Change".equals(action) || "AddChange".equals(action) || "Delete".equals(action)) {
								//We can't do a true patch without the href, 
								//so we process this request as a sync from the root
								httpMethod = "SYNC";
								if ("Delete".equals(action))
								{
									syncDelete = true;
								}
							}
							else {
								//bulk patch using a body _action
								//We can't do a true patch without the href, 
								//so we have process this request just like a POST
								httpMethod = "POST"; 
							}
						}
						else if (uri != null) {
							//We have a uri so this is a patch for existing data.
							if ("Delete".equals(action)) {
								//bulk delete of the whole object, 
								httpMethod = "DELETE";
							}
							else {
								//bulk patch using a body _action
								httpMethod = "PATCH"; 
							}
						} 
						
					} else if (joMeta != null) {
						// method, uri and keys are removed from _meta so they do not turn into
						// item headers below. keys build a URI when none is given, and the method
						// defaults to POST. _bulkid is read but left in place.
						httpMethod = (String) joMeta.remove("method");
						uri = (String) joMeta.remove("uri");
						JSONObject keys = (JSONObject) joMeta.remove("keys");
						if (uri == null && keys != null) {
							LocalURIGenerator lug = new LocalURIGenerator();
							uri = lug.genURI(osName, keys);
						}
						httpMethod = (httpMethod == null) ? "POST"
								: httpMethod;
						bulkId = (String) joMeta.get("_bulkid");
					}
					if (bulkId == null && joData != null) {
						bulkId = (String) joData.get("_bulkid");
					}
					// PATCH becomes Merge when the _meta patchtype is exactly MERGE, or when there
					// is no _meta at all. The target record is resolved from the URI.
					if (httpMethod.equalsIgnoreCase("PATCH")) {
						messageType = "Patch";

						patchType = null;
						if (joMeta != null) {
							patchType = (String) joMeta.remove("patchtype");
							if (patchType != null
									&& patchType.equals("MERGE")) {
								messageType = "Merge";
							}
						} else {
							// if _meta is missing, patch is a merge only
							messageType = "Merge";
						}

						if (uri != null) {
							// Everything from the first '?' on is cut, so "a/b?lean=1" resolves as
							// "a/b".
							if (uri.indexOf('?') > 0) {
								uri = uri.substring(0, uri.indexOf('?'));
							}
							LocalURIResolver lur = new LocalURIResolver(uri);
							mbo = lur.getMboForURI(oslcRequest.getUserInfo());
						}
					} else if (httpMethod.equalsIgnoreCase("DELETE")) {
						// A DELETE whose URI resolves no record keeps mbo null and is later sent
						// to the MIC service with message type Delete.
						deleteOP = true;
						if (uri != null) {
							if (uri.indexOf('?') > 0) {
								uri = uri.substring(0, uri.indexOf('?'));
							}
							LocalURIResolver lur = new LocalURIResolver(uri);
							mbo = lur.getMboForURI(oslcRequest.getUserInfo());
						}
					} else if (httpMethod.equalsIgnoreCase("SYNC")) {
						// SYNC follows the same patchtype rule as PATCH but resolves no record, so
						// processing starts from the root data.
						messageType = "Sync";

						patchType = null;
						if (joMeta != null) {
							patchType = (String) joMeta.remove("patchtype");
							if (patchType != null
									&& patchType.equals("MERGE")) {
								messageType = "Merge";
							}
						} else {
							// if _meta is missing, patch is a merge only
							messageType = "Merge";
						}
					}

					// The remaining _meta entries become single-valued headers for this item. With
					// no _meta, a non-delete, non-action item inherits the outer properties
					// header, so its response can include the requested properties.
					Map<String, List<String>> bulkHeaders = metaToRequestHeaders(joMeta);
					// check for narrow for property detail in root body so
					// response can be generated properly
					if (joMeta == null && bulkHeaders == null
							&& !httpMethod.equalsIgnoreCase("DELETE")
						 && !oslcRequest.isAction()) {
						String props = oslcRequest.getHeader("properties");
						if (props != null && !props.isEmpty()) {
							bulkHeaders = new HashMap<String, List<String>>();
							List<String> list = new ArrayList<String>();
							list.add(props);
							bulkHeaders.put("properties", list);
						}
					}

					try {
						Long mboId = null;
						OslcResourceResponse resourceResponse = null;
						// A resolved delete saves its set at once only outside all-or-nothing
						// mode.
						if (deleteOP && (mbo != null)) {
							mbo.delete();
							if (!allOrNothingMode) {
								mbo.getThisMboSet().save();
							}
						} else if (oslcRequest.isAction()) {
							// An action runs on the resolved item record when there is one, else
							// on the resolved set, and uses the current transaction.
							OslcActionProcessor actProc = mbo != null ? new OslcActionProcessor(
									osName, mbo, maxAuthHandler)
									: new OslcActionProcessor(osName,
											resolvedResource.getMboSet(),
											maxAuthHandler);
							actProc.setMXTransaction(mxTrans);
							resourceResponse = actProc.invoke(oslcRequest,
									OslcUtils.jsonToBytes(joData));
							if (!allOrNothingMode) {
								mxTrans.commit();
								mxTrans.clear();
							}
							if (mbo != null) {
								mboId = mbo.getUniqueIDValue();
							}
						} else {
							if (deleteOP && mbo == null) {
								messageType = "Delete";
							}
							// processOSLCAsJSON applies the item data and returns the unique id of
							// the root record it processed.
							mboId = ((MicService) MXServer.getMXServer().lookup(
									"MIC")).processOSLCAsJSON(joData, osName,
									messageType, oslcRequest.getUserInfo(),
									mxTrans, mbo,
									oslcRequest.isLeanJSON() ? "leanjson" : "json", oslcRequest);
							if (!allOrNothingMode) {
								mxTrans.commit();
								mxTrans.clear();
							}
						}
						// The default status is 201, or 204 for an update, delete or sync delete.
						// The context action then overrides it: Add gives 201, and Change gives
						// 200 only if this item's headers ask for properties. For example, a PATCH
						// with no properties and action Change gives 204.
						int status = 201;
						if (mbo != null || deleteOP || syncDelete) {
							status = 204;
						}
						// the action on the integration context overrides the
						// status: Add returns 201, Change returns 200 when
						// properties are requested and 204 otherwise
						if (IntegrationContext.getCurrentContext() != null) {
							String action = IntegrationContext
									.getCurrentContext().getStringProperty(
											"action");
							if (action != null) {
								if (action.equals("Add")) {
									status = 201;
								} else if (action.equals("Change")) {
									status = (bulkHeaders != null && bulkHeaders.containsKey("properties")) ? 200 : 204;
								}
							}
						}
						rjoMeta.put("status", "" + status);
						if (bulkId != null) {
							rjoMeta.put("_bulkid", bulkId);
						}
						// The per-item request is built from the outer request with this item's
						// headers and is used to shape this item's response.
						OslcRequest oslcReqCopy = oslcRequest.copy(bulkHeaders,
								null);
						// For created or updated items, the record is reloaded by id. Its encoded
						// id is appended to the path when the path ends at the structure name, so
						// the Location of a 201 points at the new record.
						if (resourceResponse == null && mboId != null && !deleteOP && !syncDelete) {
							MboRemote mboBulk = mboForBulk(primaryMboName, 
									oslcRequest.getUserInfo(), mboId, osName,
									resourceInfo);
							if (mboBulk != null) {
								LocalURIGenerator lrg = new LocalURIGenerator();
								String mboEncodedId = lrg.getEncodedMboID(mboBulk, resourceInfo);
							//update the absolute path here
							List<String> path = oslcReqCopy.getAbsolutePath();
							if (path.get(path.size()-1).equalsIgnoreCase(osName)) {
								path.add(mboEncodedId);
							}
							if (status == 201) {
								rjoMeta.put("Location", oslcReqCopy.getAbsoluteURI());
							}
							}
							// Passes the reloaded record, or the raw id when mboForBulk returned
							// null, and preparePropertiesResponse then loads it itself.
							resourceResponse = preparePropertiesResponse(
									oslcReqCopy, primaryMboName,
									oslcRequest.getUserInfo(), mboBulk == null ? mboId : mboBulk, messageType,
									osName, resourceInfo);
						}

						// The item response's headers are copied into _responsemeta, and its body,
						// if any, is parsed into _responsedata.
						if (resourceResponse != null) {
							Map<String, String> headers = resourceResponse
									.getHeaders();
							if (headers != null) {
								Set<Map.Entry<String, String>> set = headers
										.entrySet();
								for (Map.Entry<String, String> entry : set) {
									rjoMeta.put(entry.getKey(),
											entry.getValue());
								}
							}
							byte[] data = resourceResponse.getResourceData();
							if (data != null) {
								JSONObject joResp = OslcUtils
										.bytesToJSONObject(data);
								rjo.put("_responsedata", joResp);
							}
						}

					} catch (Exception e) {
						// A failed item rolls back the current transaction and is turned into an
						// error without error tracking. In all-or-nothing mode that rollback
						// covers the shared transaction, and the whole request ends with this
						// item's error, status and _bulkid.
						mxTrans.rollback();
						OslcErrorHandler errHandler = new OslcErrorHandler(oslcRequest != null ? oslcRequest.getUserInfo() : null);
						errHandler.setNoErrorTracking(true); // no error
																// tracking for
																// bulk items
						errResp = errHandler.handleError(e, null, null);
						joErr = errResp.toJsonError();
						if (allOrNothingMode) {
							mxTrans.clear();
							allOrNothingErrResp = errResp;
							allOrNothingBulkId = bulkId;
							if (bulkId != null) {
								joErr.put("_bulkid", bulkId);
							}
							return this.errorJSONResponse(joErr,
									Integer.parseInt(errResp.getStatusCode()));
						}
						// Outside all-or-nothing mode the error becomes this item's result and the
						// loop goes on with the next item.
						rjoMeta.put("status", errResp.getStatusCode());
						if (bulkId != null) {
							rjoMeta.put("_bulkid", bulkId);
						}

						rjo.put("_responsedata", joErr);
					}
				}
				// Reached in all-or-nothing mode only when every item succeeded, so the whole
				// batch commits at once.
				if (allOrNothingMode) {
					mxTrans.commit();
					mxTrans.clear();
				}
				logTransaction(oslcRequest, null, null);

				return okJSONResponse(OslcUtils.jsonarrayToBytes(rja));
			} else {
				// Single non-action request. In edit mode, only a submit session commits;
				// otherwise changes stay uncommitted in the session.
				if (!oslcRequest.isAction()) {
					boolean editMode = false;
					boolean editModeSubmit = false;
					if (oslcRequest != null && oslcRequest.isEditMode()) {
						editMode = true;
						if (oslcRequest.isSubmitSession()) {
							editModeSubmit = true;
						}
					}
					// Stays -1 unless a child URI sets how many path segments to cut after
					// success.
					int truncateNum = -1; 
						
					try {
						Long mboId;
						JSONObject payload = null;
						// For a child URI the body is wrapped in nested JSON up to the root, and
						// the root record is passed to processOSLCAsJSON, so the change is applied
						// as a message on the root.
						if (childURI) {
							boolean branchFilter = oslcRequest.isBranchFilterOn();
							 mbo = resolvedResource.getOSRootMbo();
							boolean selfRefPrimary = resolvedResource
									.isSelfRefPrimary();
							MosDetailInfo mosDet = resolvedResource
									.getOslcResourceDetailInfo()
									.getMosDetailInfo();
							String objectPath = mosDet.getObjectPath();
							String[] tokens = objectPath.split("/");
							MboRemote childMbo = resolvedResource.getMbo();
							MboSetRemote childMboSet = resolvedResource
									.getMboSet();
							List<String> path = oslcRequest.getAbsolutePath();
								List<String> parentPath = null;
								JSONArray childData = null;
								MboRemote parentMbo = null;
							JSONObject rootJO = null;
								MosDetailInfo parentInfo = mosDet.getParentInfo();
								// A single child record drops the last two path segments to reach
								// its parent and wraps the body object in an array. A child set
								// drops one segment and takes the body as an array.
								if (childMbo != null) {
									parentMbo = childMbo.getOwner();
									parentPath = path.subList(0, path.size()-2);
									JSONObject cjo = OslcUtils.bytesToJSONObject(resourceBytes);
									// When branch filtering is on, each child object and its
									// nested objects get branchfilter 1.
									if (branchFilter) {
										cjo.put("branchfilter", 1);
										propagateBranchFilter(cjo);
									}
									
									childData = new JSONArray();
									childData.add(cjo);
								} else if (childMboSet != null) {
									parentMbo = childMboSet.getOwner();
									parentPath = path.subList(0, path.size()-1);
									childData = OslcUtils.bytesToJSONArray(resourceBytes);
									for (int i = 0; branchFilter && i < childData.size(); i++) {
										((JSONObject)childData.get(i)).put("branchfilter", 1);
										propagateBranchFilter(((JSONObject)childData.get(i)));
									}
								}
							//if self ref we need to truncate the path 
							//if we have a self ref, this must be for a type of relationship that returns an array
							//we wrap this in a jo using the objectName as the key
							//but we don't care about the path
							if (selfRefPrimary) {
								rootJO = new JSONObject();
								rootJO.put(mosDet.getObjectName().toLowerCase(), childData);
								truncateNum = 1;
							} else {
								 // Wraps the data once per object path level. For a path A/B/C,
								 // i=2 puts the data under "c" with the href of the B record; i=1
								 // wraps that object in an array under "b" and steps the owner up
								 // to the A record. The path is cut back by two segments.
								 truncateNum = tokens.length-1;
							for (int i = tokens.length-1; i > 0; i--) {
									if (rootJO != null) {
										childData = new JSONArray();
										if (branchFilter ) {
											rootJO.put("branchfilter", 1);
										}
										childData.add(rootJO);
										parentMbo = parentMbo.getOwner();
										parentInfo = parentInfo.getParentInfo();
									}
									rootJO = new JSONObject();
									rootJO.put("localref", OslcUtils.createURIFromBase(parentPath));
									rootJO.put("href", OslcUtils.getLocalResourceId(parentMbo, parentInfo));
									rootJO.put(tokens[i].toLowerCase(), childData);
									if (branchFilter) {
										rootJO.put("branchfilter", 1);
									}
								}
								// The root's localref and href are removed because the root record
								// is passed separately as mbo.
								rootJO.remove("localref");
								rootJO.remove("href");
							}
								payload = rootJO;
						} else {
							// For a non-child URI the body is parsed keeping key order, and an
							// empty body becomes an empty object.
							payload = getRequestBodyAsJSONObject(resourceBytes, true);
						} 
						
						mboId = ((MicService) MXServer.getMXServer().lookup("MIC")).processOSLCAsJSON(
										payload, osName,
										messageType,
										oslcRequest.getUserInfo(), mxTrans,
										mbo,
										oslcRequest.isLeanJSON() ? "leanjson" : "json", oslcRequest);
						logTransaction(oslcRequest, mboId, mxTrans);

						// Commits unless in edit mode without submit, or in set-value mode. After
						// a commit in edit mode the record is unbound from the session, and user
						// input is cleared.
						if (!editMode || (editMode && editModeSubmit)) {
							if (!oslcRequest.isSetValueMode()) {
								mxTrans.commit();
								if ((mbo != null) && (editMode)) {
									((OslcSession) oslcRequest.getRESTSession())
											.unbindMbo(mbo);
								}
								clearUserInput(oslcRequest.getUserInfo());
							}
						}
						//truncate back to parent
						if (childURI) {
							// Cuts the request path back to the parent, so the response is built
							// for the record that was processed.
							oslcRequest.truncateAbsolutePath(truncateNum);
						}
					} catch (Exception e) {
						// The rollback uses the same rule as the commit, and user input is cleared
						// before the exception is rethrown.
						if (!editMode || (editMode && editModeSubmit)) {
							mxTrans.rollback();
						}
						clearUserInput(oslcRequest.getUserInfo());
						throw e;
					}
				} else {
					// For actions, a child URI that names a single record runs the action on that
					// record.
					if (childURI && mbo == null && !resolvedResource.isCollection()) {
						mbo = resolvedResource.getMbo();
					}
					// an action on a collection runs on the records its query selects
					if (mbo == null && resolvedResource.isCollection() && !resolvedResource.isQueryWhereApplied()) {
						// An action on a collection runs on the records its query selects, applied
						// here when the resolver has not applied it yet.
						new OslcChildQueryHandler(resolvedResource.getMboSet(), oslcRequest).handleQueryClause();
					}
					OslcActionProcessor actProc = mbo != null ? new OslcActionProcessor(
							osName, mbo, maxAuthHandler)
							: new OslcActionProcessor(osName,
									resolvedResource.getMboSet(),
									maxAuthHandler);
					OslcResourceResponse resourceResponse = actProc.invoke(
							oslcRequest, resourceBytes);
					// If the action started a workflow, the response may be replaced by the
					// workflow's current node. It is returned when it carries data, a stream or a
					// Location; otherwise a properties response is built below.
					resourceResponse = bindWFInstanceToSession(oslcRequest,
							resourceResponse, osName);
					if (resourceResponse != null
							&& (resourceResponse.getResourceData() != null
									|| resourceResponse
											.getResourceStream() != null || resourceResponse
									.hasLocationHeader())) {
						return resourceResponse;
					}
				}
			}
		} finally {
			// The connection was taken by user connection key, so it is freed by the same key.
			if (conn != null) {
				MXServer
						.getMXServer()
						.getDBManager()
						.freeConnection(
								oslcRequest.getUserInfo().getConnectionKey());
			}
		}

		boolean editMode = false;
		boolean editModeSubmit = false;
		if (oslcRequest != null && oslcRequest.isEditMode()) {
			editMode = true;
			if (oslcRequest.isSubmitSession()) {
				editModeSubmit = true;
			}
		}

		// After a commit, the record id comes from the context's uniqueid property, or from
		// setvaluerootmbo in set-value mode. In edit mode without submit, the resolved record is
		// used directly.
		Object idValue = null;
		if (!editMode || (editMode && editModeSubmit)) {
			if (oslcRequest.isSetValueMode()) {
				idValue = IntegrationContext.getCurrentContext().getProperty(
						"setvaluerootmbo");
			} else {
				idValue = IntegrationContext.getCurrentContext()
						.getLongProperty("uniqueid");
			}
		} else {
			idValue = resolvedResource.getMbo();
		}

		OslcResourceResponse resourceResponse = preparePropertiesResponse(
				oslcRequest, primaryMboName, oslcRequest.getUserInfo(),
				idValue, messageType, osName, resourceInfo);
		long end = System.currentTimeMillis();
		return resourceResponse;
	}

	/**
	 * Marks nested objects with branchfilter 1. Object values get the flag without being walked
	 * further. Objects inside arrays get the flag and are walked recursively.
	 */
	private void propagateBranchFilter(JSONObject jo) {
		Set<Map.Entry<String, Object>> set = jo.entrySet();
		for (Map.Entry<String, Object> entry : set) {
			if (entry.getValue() instanceof JSONObject) {
				((JSONObject)(entry.getValue())).put("branchfilter", 1);
			} else if (entry.getValue() instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray)(entry.getValue())).size(); i++) {
					Object o = ((JSONArray)(entry.getValue())).get(i);
					if (o instanceof JSONObject) {
						((JSONObject) o).put("branchfilter", 1);
						propagateBranchFilter((JSONObject) o);
					}
				}
			}
		}
	}

	/**
	 * Loads the primary record by unique id in a set tied to the structure's auth app when it has
	 * one. A non-persistent set yields null.
	 */
	public MboRemote mboForBulk(String primaryMboName, UserInfo userInfo, Long idValue, String osName, 
			OslcResourceInfo resourceInfo) throws RemoteException, MXException {
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName);
		String authApp = mosInfo.getAuthApp();

		MboSetRemote msr = null;
		msr = MXServer.getMXServer().getMboSet(primaryMboName, userInfo);
		if (msr instanceof NonPersistentMboSetRemote) {
			return null;
		}

		if (authApp != null) {
			msr.setApp(authApp);
		}

		return ((Mbo) (msr.getMboForUniqueId(idValue)));
	}

	/**
	 * Builds the response for a processed record. A null id gives an empty response. A record is
	 * used as is, and a Long id is loaded into a set opened here under the structure's auth app.
	 */
	protected OslcResourceResponse preparePropertiesResponse(
			OslcRequest oslcRequest, String primaryMboName,
			UserInfo userInfo, Object idValue, String messageType, String osName, OslcResourceInfo resourceInfo)
			throws RemoteException, MXException {

		Mbo mboResp = null;
		MboSetRemote msr = null;
		if (idValue == null) {
			return new OslcResourceResponse();
		} else if (idValue instanceof MboRemote) {
			mboResp = (Mbo) idValue;
		} else {
			// the auth app of the object structure is used for the mbo set
			MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName);
			String authApp = mosInfo.getAuthApp();
	
			msr = MXServer.getMXServer().getMboSet(primaryMboName, userInfo);
			if (msr instanceof NonPersistentMboSetRemote) {
				return new OslcResourceResponse();
			}
	
			if (authApp != null) {
				msr.setApp(authApp);
			}
	
			mboResp = ((Mbo) (msr.getMboForUniqueId((Long) idValue)));
		}

		boolean editMode = false;
		boolean editModeSubmit = false;
		if (oslcRequest != null && oslcRequest.isEditMode()) {
			editMode = true;
			if (oslcRequest.isSubmitSession()) {
				editModeSubmit = true;
			}
		}

		byte[] responseData = null;
		int responseCode = 200;
		Map<String, String> headers = new HashMap<String, String>();
		// Patch, Update and Merge give 200 with properties and 204 without. A submit in edit mode
		// also sets Location and replaces the id in the request URI. Other types are creates, with
		// status 201 and Location.
		if (messageType.equals("Patch")
				|| messageType.equals("Update")
				|| messageType.equals("Merge")) {
			responseCode = oslcRequest.getHeaderParams().containsHeader(
					"properties") ? 200 : 204;
			if (editModeSubmit) {
				LocalURIGenerator luriGen = new LocalURIGenerator();
				String locationURI = luriGen.getURI(mboResp, resourceInfo);
				String resid = locationURI.substring(locationURI.lastIndexOf('/') + 1);
				headers.put("Location", locationURI);
				oslcRequest.replaceIDToURI(resid);
			}
		} else {
			LocalURIGenerator luriGen = new LocalURIGenerator();
			String locationURI = luriGen.getURI(mboResp ,resourceInfo);
			// The resource id is the text after the last '/', so a Location ending in /abc adds
			// "abc" to the request URI.
			String resid = locationURI.substring(locationURI.lastIndexOf('/') + 1);
			headers.put("Location", locationURI);
			responseCode = 201;
			oslcRequest.addIDToURI(resid);
		}

		// A properties header needs the oslcjson response format, else notacceptable lists the
		// supported MIME types. The record, if found, is serialized as the body.
		if (oslcRequest.getHeaderParams().containsHeader("properties")) {
			if (!oslcRequest.getResponseFormat().equals("oslcjson")) {
				throw new MXApplicationException("rest", "notacceptable",
						new String[] { OslcMIMECache
								.getSupportedResponseMimeTypes() });
			}
			OSOslcJsonSerializer osSerializer = new OSOslcJsonSerializer(osName, oslcRequest, null);
			if (mboResp != null) {
				responseData = osSerializer.serializeResource(mboResp).getResourceData();
			}
		}

		// Only a set opened in this method is closed here; a record passed in by the caller is
		// left alone.
		if (msr != null) {
			msr.close();
		}
		// We need to override the response code again before we return in case
		// of this being an Add operation
		if (IntegrationContext.getCurrentContext() != null) {
			String action = IntegrationContext.getCurrentContext()
					.getStringProperty("action");
			if (action != null) {
				if (action.equals("Add")) {
					responseCode = 201;
				} else if (action.equals("Change")) {
					responseCode = oslcRequest.getHeaderParams()
							.containsHeader("properties") ? 200 : 204;
				}
			}
		}

		// Content-Type goes into the header map only when there is a body.
		if (responseData != null) {
			headers.put("Content-Type", "application/json");
		}
		OslcResourceResponse oslcResponse = new OslcResourceResponse(
				responseData, "application/json", null);
		oslcResponse.setHeaders(headers);
		oslcResponse.setResponseCode(responseCode);
		return oslcResponse;
	}

	/**
	 * Turns each _meta entry into a header with one value. A null _meta gives null, which lets the
	 * caller fall back to the outer properties header.
	 */
	private Map<String, List<String>> metaToRequestHeaders(JSONObject jo) {
		if (jo == null) {
			return null;
		}

		Set<Map.Entry<String, String>> entrySet = jo.entrySet();
		Map<String, List<String>> bulkHeaders = new HashMap<String, List<String>>();
		for (Map.Entry<String, String> entry : entrySet) {
			List<String> list = new ArrayList<String>();
			list.add(entry.getValue());
			bulkHeaders.put(entry.getKey(), list);
		}

		return bulkHeaders;
	}

	/**
	 * A null or empty body becomes an empty object. The ordered form keeps the body's key order.
	 */
	private JSONObject getRequestBodyAsJSONObject(byte[] requestBytes,
			boolean isOrdered) throws MXException {
		if (requestBytes == null || requestBytes.length == 0) {
			return new JSONObject();
		}

		if (isOrdered) {
			return OslcUtils.bytesToOrderedJSONObject(requestBytes);
		} else {
			return OslcUtils.bytesToJSONObject(requestBytes);
		}
	}

	/**
	 * Clears input the server holds for this user, after a commit or a failure.
	 */
	public void clearUserInput(UserInfo userInfo) throws RemoteException {
		MXServer.getMXServer().clearUserInput(userInfo);
	}

	/**
	 * If the action left a workflow instance in the context, stores it in the session under a
	 * random id. An interaction node returns the serialized interaction with its directions and
	 * node types, and an input node returns the serialized actions, each with a
	 * wf/<structure>_<id> Location. Other node types return null, an inactive instance returns
	 * okResponse, and with no instance the current response is kept.
	 */
	private OslcResourceResponse bindWFInstanceToSession(OslcRequest request,
			OslcResourceResponse currentResponse, String osName)
			throws MXException, RemoteException {

		WFInstance wfi = (WFInstance) IntegrationContext.getCurrentContext()
				.getProperty("wfinstance");
		if (wfi != null) {
			String wfMemId = OslcUtils.generateRandomID();
			((OslcSession) request.getRESTSession()).setAttribute(wfMemId, wfi);

			OslcMboJsonSerializer mboSer = new OslcMboJsonSerializer("*",
					request);
			// Serialized records are kept, so the workflow stored in the session can go on using
			// them.
			mboSer.setRetainMbos(true);

			WFNode currentNode = null;
			if (wfi.getBoolean("active")) {

				currentNode = wfi.getCurrentNode();
				String nodetype = MXServer
						.getMXServer()
						.getMaximoDD()
						.getTranslator()
						.toInternalString("WFNODETYPE",
								currentNode.getString("NODETYPE"));

				JSONObject jo = null;
				if (nodetype.equals("WFINTERACTION")) {
					MboRemote interactionMbo = currentNode.getMboSet(
							"INTERACTION").getMbo(0);
					jo = mboSer.serializeMbo(interactionMbo);
					jo.put("directions_longdescription",
							interactionMbo.getString("DIRECTIONS_LONGDESCRIPTION"));
					jo.put("nodetype", currentNode.getString("NODETYPE"));
					jo.put("internalnodetype", "WFINTERACTION");
				} else if (nodetype.equals("WFINPUT")) {
					jo = mboSer.serializeMboSet(wfi.getActions());
					jo.put("nodetype", currentNode.getString("NODETYPE"));
					jo.put("internalnodetype", "WFINPUT");
				}

				OslcResourceResponse resResponse = null;
				if (jo != null) {
					resResponse = new OslcResourceResponse(jo);
					resResponse.addHeader("Location", OslcUtils
							.getOslcWebAppURL()
							+ "wf/"
							+ osName.toLowerCase() + "_" + wfMemId);
				}

				return resResponse;
			}
			return okResponse();
		} else {
			return currentResponse;
		}
	}

}
