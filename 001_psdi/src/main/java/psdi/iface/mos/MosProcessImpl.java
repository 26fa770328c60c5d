/*
 * Turns inbound object structure data into business objects and returns an optional key response.
 * processObjectStructureService sets the access modifier and save flag, then processExternalData
 * handles each primary or hierarchy record: setMainMaximoTable fills the primary set, and
 * createChildrens with setAdditionalTableData fill child sets recursively before the record is
 * saved and its keys are written out. The field mbo holds the object being written and is cleared
 * between records, so each step must look it up or add it again. Script hooks run at fixed points
 * and can replace the set, mbo, rule code or access modifier, or skip the record. Attachment bytes
 * are held in memory and are written only after every record and the response are done.
 */
package psdi.iface.mos;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.provider.AttachmentStorage;
import com.ibm.tivoli.maximo.oslc.provider.MPPartInfo;
import com.ibm.tivoli.maximo.oslc.provider.OslcAttachmentHandler;
import com.ibm.tivoli.maximo.oslc.provider.OslcJSONStructureData;
import com.ibm.tivoli.maximo.script.ScriptCache;
import com.ibm.tivoli.maximo.script.ScriptDriverFactory;
import com.ibm.tivoli.maximo.script.ScriptUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import psdi.app.assetcatalog.AssetCatalogServiceRemote;
import psdi.dm.util.DMUtil;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicConstants;
import psdi.iface.mic.MicSetInfo;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.iface.mic.StructureObject;
import psdi.mbo.FauxMboSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.MboValueInfoStatic;
import psdi.mbo.NonPersistentMbo;
import psdi.mbo.NonPersistentMboSet;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.MaxType;

/**
 * <p>MosProcessImpl
 *
 * <p>base class for processing inbound object structure data into mbos
 */
public class MosProcessImpl extends MosProcess implements MicConstants {

	/**
	 * Attachment store created by reflection in the constructor from the class name OslcUtils
	 * supplies; stays null when that class cannot be loaded, and writeAttachments and
	 * setAttachments call through it.
	 */
	private AttachmentStorage docStore = null;

	/**
	 * Action indicator of the current record, read from struc on each iteration with null turned
	 * into an empty string; an empty value or Replace causes unselected children to be deleted
	 * after the record's children are processed.
	 */
	protected String actionInd;
	protected String messageType;
	protected String processTable;
	protected StructureData struc;
	/**
	 * Child sets that are scanned after a record for objects the request did not touch; filled by
	 * createChildrens and cleared at the start of every record.
	 */
	protected ArrayList<MboSetRemote> updatedSet;
	/**
	 * Set once org and site have been checked for the primary set, so setMainMaximoTable does not
	 * repeat MicUtil.validateOrgSite; reset to false for each record.
	 */
	protected boolean validOrgSite;
	/**
	 * set to true if the root response tag has been completed
	 */
	private boolean endWritten;
	/**
	 * an optional mbo set that is set when using a restful interface
	 */
	protected MboSetRemote targetMboSet;
	/**
	 * an optional mbo that is set when using a restful interface
	 */
	protected MboRemote targetMbo;
	/**
	 * A generic object that may contain additional data about the mbo to be processed
	 */
	protected Map<String, ?> metaData;
	/**
	 * Target objects keyed by the full key string that MboXMLUtil.getFullKeyValue builds from the
	 * structure data; findTargetMbo looks the current record up here when action is 2.
	 */
	protected Map<String, MboRemote> targetMbos;
	/**
	 * Every mbo passed to buildResponse in order, created on first use.
	 */
	protected List<MboRemote> responseMbos;
	/**
	 * Derived from the message type in processObjectStructureService; when false, buildResponse
	 * only records the unique id, and neither buildResponseEnd nor processResponse produces
	 * anything.
	 */
	protected boolean replyRequired;
	/**
	 * Modifier passed to MboXMLUtil.mosXmlToMbo for every mapped record; set per request mode and
	 * overridable by the beforeProcess, mboRules and beforeMboData scripts when they return a
	 * positive value.
	 */
	protected long accessModifier;
	/**
	 * Only read when a targetMboSet is supplied: 1 adds a new mbo to it, 2 finds an existing one
	 * through findTargetMbo, anything else raises an error in processMboSet.
	 */
	protected int action;
	/**
	 * Controls both whether save runs after each record and whether checkValidateErrors validates
	 * at all.
	 */
	protected boolean toBeSaved;
	/**
	 * true if the process is a self referencing mbo
	 */
	protected boolean selfRef;
	/**
	 * An XMLStreamWriter that is used to send the response data back to the callee
	 */
	protected XMLStreamWriter writer;
	/**
	 * A ByteArrayOutputStream underlying the xml stream writer
	 *
	 * @see #writer
	 */
	protected ByteArrayOutputStream byteOutputStream;
	/**
	 * An MBO Structure object that is responsible for writing the response data to the XMLStreamWriter
	 */
	private MBOStAXStructure responseStruc;
	/**
	 * Primary object key names, fetched once on the first record and reused for every later one,
	 * since all records share the same primary object.
	 */
	private String[] primaryKeyArray;

	/**
	 * True when the integration context source type is Invocation Channel; it skips autokey
	 * handling and leaves the user's language unchanged.
	 */
	private boolean invokeResponse;

	/**
	 * Switched on the first time buildResponse sees OslcJSONStructureData; from then on keys are
	 * gathered in responseArray instead of the XML writer.
	 */
	private boolean useJSON;
	private JSONArray responseArray;

	/**
	 * A root exception maintained when using batch error mode
	 */
	private MXException batchRootException;

	/**
	 * Holds document attachments that are written to the attachment store only upon successful completion of processing
	 */
	private Map<String, byte[]> attachmentData;
	/**
	 * Mime type for each queued attachment, keyed by the same full path as attachmentData so
	 * writeAttachments can pair them.
	 */
	private Map<String, String> attachmentMimeTypes;

	/**
	 * Key names that createMboSet leaves out of the primary query when the record has no value for
	 * them; filled through setSkipSetFields.
	 */
	private List<String> skipKeyFields;

	/**
	 * Basic constructor
	 */
	public MosProcessImpl() throws MXException, RemoteException {
		super();
		// A failure to create the store is only logged, so the instance is still usable for
		// records without file attachments.
		String attachmentStore = OslcUtils.getAttachmentStore();
		try {
			docStore = (AttachmentStorage) Class.forName(attachmentStore).newInstance();

		} catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
			OslcUtils.getLogger().error(e.getMessage(), e);
		} 
		actionInd = null;
		messageType = null;
		processTable = null;
		struc = null;
		updatedSet = new ArrayList<MboSetRemote>();
		validOrgSite = false;
		endWritten = false;
		targetMboSet = null;
		targetMbo = null;
		metaData = null;
		replyRequired = false;
		action = 0;
		toBeSaved = true;
		selfRef = false;
		writer = null;
		byteOutputStream = null;
		responseStruc = null;
		primaryKeyArray = null;
		invokeResponse = false;
		useJSON = false;
		responseArray = null;
		batchRootException = null;
		attachmentData = new HashMap<String, byte[]>();
		attachmentMimeTypes = new HashMap<String, String>();
		skipKeyFields = new ArrayList<String>();
	}
	/**
	 * called prior to calling {@linkplain #processExternalData(StructureData, String, UserInfo, MXTransaction)}
	 *
	 * @return XML responsedata
	 */
	public byte[] processObjectStructureService(StructureData data, String mosName, String msgType,
			UserInfo info, MXTransaction trans) throws MXException, RemoteException {
		toBeSaved = true;
		// Edit or set value mode writes with modifier 2 and normally leaves saving to the caller;
		// only save-edit mode without set value mode keeps toBeSaved on so this request saves.
		if (data.isEditMode() || data.isSetValueMode()) {
			setAccessModifier(2L);
			if (data.isSaveEditMode() && !data.isSetValueMode()) {
				// in save edit mode the caller saves as part of this request
				toBeSaved = true;
			} else {
				toBeSaved = false;
			}
		} else {
			//in the case of esig support we may need access modifiers
			if (getJsonRequest() != null && getJsonRequest().isCheckEsig()) {
				setAccessModifier(54L);
			} else {
				setAccessModifier(38L);
			}
		}
		messageType = msgType;
		// Must come before processExternalData, which reads replyRequired when building the
		// response for each record.
		replyRequired = MicUtil.isResponseRequired(messageType);
		// check for deployment manager rules
		if (IntegrationContext.getCurrentContext()!=null) {
			String sourceType = IntegrationContext.getCurrentContext().getStringProperty("sourcetype");
			if (sourceType!=null && sourceType.equals("Deployment Manager")) {
				applyDMRules(data, info);
			}
		}
		return processExternalData(data, mosName, info, trans);
	}
	/**
	 * does the bulk of method processing
	 *
	 * @see #processObjectStructureService(StructureData, String, String, UserInfo, MXTransaction)
	 */
	public byte[] processExternalData(StructureData data, String mosName, UserInfo info, MXTransaction trans)
	throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering processExternalData");
		setUserInfo(info);
		mxTrans = trans;
		struc = data;
		setMosName(mosName);
		if (messageType == null) {
			messageType = "";
		}
		// Self-referencing structures iterate the hierarchy list so nested records of the same
		// object are visited one by one; other structures iterate only the primary records.
		java.util.List objectList = null;
		if (mosInfo.isSelfReferencing()) {
			selfRef = true;
			objectList = struc.getHierarchyObjectList();
		} else {
			objectList = struc.getPrimaryObjectList();
		}
		int size = objectList.size();
		// check for max count from properties
		if (IntegrationContext.getCurrentContext()!=null) {
			Object maxCount = IntegrationContext.getCurrentContext().getProperty("maxcount");
			if (maxCount!=null) {
				Integer mc = (Integer) maxCount;
				if (mc.intValue() != 0) {
					if (mc.intValue()<size) {
						size = mc.intValue();
					}
				}
			}
		}
		// get target object from properties
		if (IntegrationContext.getCurrentContext()!=null) {
			// A target object in the context makes processMboSet use that mbo directly instead of
			// querying for the primary record.
			Object targetObject = IntegrationContext.getCurrentContext().getProperty("target_object");
			if (targetObject!=null) {
				if (targetObject instanceof MboRemote) {
					targetMbo = (MboRemote) targetObject;
				}
			}
		}
		for (int i = 0; i < size; i++) {
			if (IntegrationContext.getCurrentContext()!=null ) {
				IntegrationContext.getCurrentContext().setIntegerProperty("currentobjnum",i);
			}
			// Per-record state is reset here because the fields are shared across iterations and
			// child processing changes processTable and the current structure object.
			validOrgSite = false;
			
			struc.setCurrentPosition(i);
			if (i > 0) {
				// Records after the first break the structure object, called after the position
				// has moved to record i.
				struc.breakObjectStructure();
			}
			processTable = null;
			updatedSet.clear();
			actionInd = struc.getAction();
			if (actionInd == null) {
				actionInd = "";
			}
			// Update messages accept only an empty, Change or Replace action; any other value,
			// such as Add, fails before the record touches any data.
			if (messageType.equalsIgnoreCase("Update") && !actionInd.equals("") && !actionInd.equals("Change") && !actionInd.equals("Replace")) {
				String[] params = {actionInd};
				throw new MXApplicationException("iface", "invalidActionInd", params);
			}
			try {
				fillMaximoTables();
			} catch (MXException mxe) {
				// A skipped record moves straight to the next one, so buildResponse, save and
				// cleanup do not run for it; the key is compared without case, so it matches the
				// skip_transaction key the hooks raise.
				if (mxe.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION")) {
					continue;
				} else {
					throw mxe;
				}
			}
			// Child processing moves the structure's current object, so it is put back on the
			// primary object before the pre-save script and the response read from it.
			struc.setAsCurrent(struc.getPrimaryObjectAsObject());
			// The preSaveRules script can turn off checkAdditionalRules by returning false; with
			// no script the rules always run.
			boolean processBaseRules = scriptPreSaveRules();
			if (processBaseRules) {
				checkAdditionalRules();
			}
			callMboExit();
			// for self referencing structures only the top element gets a response
			if (selfRef) {
				// In a self-referencing structure only the record marked top="1" adds to the
				// response, so nested records of the same object do not each produce an entry.
				if (struc.getAttr("top")!=null) {
					if (struc.getAttr("top").equals("1")) {
						buildResponse(primaryMbo, i, size);
					}
				}
			} else {
				buildResponse(primaryMbo, i, size);
			}
			if (toBeSaved) {
				try {
					// A failed save rolls back the transaction and rethrows, which ends processing
					// of the remaining records.
					save();
				} catch (MXException e) {
					mxTrans.rollbackTransaction(mxTrans);
					throw e;
				}
			}
			mbo = null;
			cleanup();
		}
		// Runs after all records so a response left open, for example because the last record was
		// skipped, still gets its tail; the afterProcess script and hook follow, and attachments
		// are written only when all of these succeed.
		buildResponseEnd();
		// call script
		scriptAfterProcess();
		// call api hook
		afterProcess();

		byte[] returnData = processResponse();
		// save attachments if processing was successful
		writeAttachments();
		INTEGRATIONLOGGER.debug("Leaving processExternalData " + getMosName());
		return returnData;
	}

// #############################################################################
// Script Implementations
// #############################################################################

	private int scriptBeforeProcess(MosDetailInfo mosDetInfo) throws MXException, RemoteException {
		// Each script hook follows the same pattern: it passes an OSProcessScriptContext as the
		// single invoke argument, names the function to call, and returns a neutral value when
		// there is no script or the function was not invoked. Here -1 is returned so
		// fillMaximoTables keeps its own rule.
		if (!hasScript()) {
			return -1;
		}	
		// processTable is usually still null here, since it is reset for each record; a table name
		// the script sets through the context becomes the table processed for the record.
		OSProcessScriptContext osctx = new OSProcessScriptContext(scriptName, null,
				null, userInfo, mxTrans, struc, processTable);
		osctx.setMosDetailInfo(mosDetInfo);
		osctx.setPrimary(true);
		Map<String, Object> context = new HashMap<String, Object>();
		Object[] args = {osctx};
		context.put("invokeArgs", args);

		context.put("invokeFunction", "beforeProcess");

		ScriptDriverFactory.getInstance().
		getScriptDriver(scriptName).runScript(scriptName, context);
		if (!hasInvokedScript(context)) {
			return -1;
		}
		if (osctx.isSkipTxn()) {
			throw new MXApplicationException("iface", "skip_transaction");
		}
		// Only positive values override, so a script that leaves the modifier at zero keeps the
		// one chosen from the request mode.
		if (osctx.getAccessModifier() > 0) {
			setAccessModifier(osctx.getAccessModifier());
		}
		if (osctx.getMsgType() != null) {
			messageType = osctx.getMsgType();
		}
		if (osctx.getProcessTable() != null) {
			processTable = osctx.getProcessTable();
		}
		return osctx.getProcessRule();
	}

	/**
	 * Runs once after the loop with the last record's primary mbo; a skip request here throws out
	 * of processExternalData, so no response bytes are returned and attachments are not written.
	 */
	private void scriptAfterProcess()
	throws MXException, java.rmi.RemoteException {
		if (!hasScript()) {
			return;
		}
		OSProcessScriptContext osctx = new OSProcessScriptContext(scriptName, null,
				null, userInfo, mxTrans, struc, null);
		osctx.setPrimaryMbo((Mbo) primaryMbo);
		Map<String, Object> context = new HashMap<String, Object>();
		Object[] args = {osctx};
		context.put("invokeArgs", args);
		context.put("invokeFunction", "afterProcess");
		ScriptDriverFactory.getInstance().
		getScriptDriver(scriptName).runScript(scriptName, context);
		if (!hasInvokedScript(context)) {
			return;
		}
		if (osctx.isSkipTxn()) {
			throw new MXApplicationException("iface", "skip_transaction");
		}
	}

	/**
	 * A set returned by the script replaces the one createMboSet would build; the script can also
	 * preset mbo. The process table falls back to the child's object name when none is active.
	 */
	private MboSetRemote scriptBeforeCreateMboSet(MosDetailInfo mdi, boolean primary, MboRemote parentMbo)
	throws MXException, RemoteException {
		if (!hasScript()) {
			return null;
		}
		OSProcessScriptContext osctx = new OSProcessScriptContext(scriptName, null,
				null, userInfo, mxTrans, struc, processTable != null ? processTable : mdi.getObjectName());
		osctx.setPrimaryMbo((Mbo) primaryMbo);
		osctx.setPrimaryMboSet((MboSet) primaryMboSet);
		osctx.setParentMbo((Mbo) parentMbo);
		osctx.setMosDetailInfo(mdi);
		osctx.setPrimary(primary);
		Map<String, Object> context = new HashMap<String, Object>();
		Object[] args = {osctx};
		context.put("invokeArgs", args);
		context.put("invokeFunction", "beforeCreateMboSet");
		ScriptDriverFactory.getInstance()
		.getScriptDriver(scriptName).runScript(scriptName, context);
		if (!hasInvokedScript(context)) {
			return null;
		}
		if (osctx.isSkipTxn()) {
			throw new MXApplicationException("iface", "skip_transaction");
		}
		if (osctx.getMbo() != null) {
			mbo = osctx.getMbo();
		}
		return osctx.getMboSet();
	}

	/**
	 * Runs after the set exists, with the current mbo, so the script can replace either;
	 * processMboSet only uses a returned set to replace primaryMboSet for the primary object.
	 */
	private MboSetRemote scriptAfterCreateMboSet(MosDetailInfo mdi, boolean primary, MboRemote parentMbo, MboSetRemote mboSet) throws MXException, RemoteException {
		if (!hasScript()) {
			return null;
		}
		OSProcessScriptContext osctx = new OSProcessScriptContext(scriptName, null, (Mbo) mbo, userInfo, mxTrans, struc, processTable != null ? processTable : mdi.getObjectName());
		osctx.setPrimaryMbo((Mbo) primaryMbo);
		osctx.setPrimaryMboSet((MboSet) primaryMboSet);
		osctx.setParentMbo((Mbo) parentMbo);
		osctx.setMosDetailInfo(mdi);
		osctx.setPrimary(primary);
		osctx.setMboSet(mboSet);
		Map<String, Object> context = new HashMap<String, Object>();
		Object[] args = {osctx};
		context.put("invokeArgs", args);
		context.put("invokeFunction", "afterCreateMboSet");
		ScriptDriverFactory.getInstance()
		.getScriptDriver(scriptName).runScript(scriptName, context);
		if (!hasInvokedScript(context)) {
			return null;
		}
		if (osctx.isSkipTxn()) {
			throw new MXApplicationException("iface", "skip_transaction");
		}
		if (osctx.getMbo() != null) {
			mbo = osctx.getMbo();
		}
		return osctx.getMboSet();
	}

	/**
	 * Builds a context for a given mbo outside the hook flow; if reading its set fails remotely
	 * the trace is printed and the context is still returned without the set.
	 */
	protected OSProcessScriptContext createScriptContext(MboRemote mbo) {
		OSProcessScriptContext osctx = new OSProcessScriptContext(scriptName, null, (Mbo) mbo, userInfo, mxTrans, struc, null);
		osctx.setPrimaryMbo((Mbo) mbo);
		try {
			osctx.setPrimaryMboSet(mbo.getThisMboSet());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		osctx.setPrimary(true);
		try {
			osctx.setMboSet(mbo.getThisMboSet());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return osctx;
	}

	/**
	 * Returns true with no script so checkAdditionalRules runs by default; otherwise the script's
	 * choice decides.
	 */
	private boolean scriptPreSaveRules() throws MXException, java.rmi.RemoteException {
		if (!hasScript()) {
			return true;
		}
		OSProcessScriptContext osctx = new OSProcessScriptContext(scriptName, null,
				null, userInfo, mxTrans, struc, null);
		osctx.setPrimaryMbo((Mbo) primaryMbo);
		Map<String, Object> context = new HashMap<String, Object>();
		Object[] args = {osctx};
		context.put("invokeArgs", args);
		context.put("invokeFunction", "preSaveRules");
		ScriptDriverFactory.getInstance().
		getScriptDriver(scriptName).runScript(scriptName, context);
		if (!hasInvokedScript(context)) {
			return true;
		}
		if (osctx.isSkipTxn()) {
			throw new MXApplicationException("iface", "skip_transaction");
		}
		return osctx.isProcessBaseAddlRules();
	}

	/**
	 * Lets the script override the rule chosen by checkBusinessRules for the set about to be
	 * processed, and replace mbo or the access modifier; callers use the result only when it is
	 * above zero.
	 */
	private int scriptMboRules(MosDetailInfo mosDetInfo, MboSetRemote mboSet, boolean primary)
	throws MXException, RemoteException {
		if (!hasScript()) {
			return -1;
		}
		OSProcessScriptContext osctx = new OSProcessScriptContext(scriptName, null,
				(Mbo) mbo, userInfo, mxTrans, struc, processTable);
		osctx.setMosDetailInfo(mosDetInfo);
		osctx.setPrimaryMboSet(primaryMboSet);
		osctx.setMboSet(mboSet);
		osctx.setPrimary(primary);
		Map<String, Object> context = new HashMap<String, Object>();
		Object[] args = {osctx};
		context.put("invokeArgs", args);
		context.put("invokeFunction", "mboRules");
		ScriptDriverFactory.getInstance().
		getScriptDriver(scriptName).runScript(scriptName, context);
		if (!hasInvokedScript(context)) {
			return -1;
		}
		if (osctx.isSkipTxn()) {
			throw new MXApplicationException("iface", "skip_transaction");
		}
		if (osctx.getAccessModifier() > 0) {
			setAccessModifier(osctx.getAccessModifier());
		}
		if (osctx.getMbo() != null) {
			mbo = osctx.getMbo();
		}
		return osctx.getProcessRule();
	}

	/**
	 * The returned rule replaces presetMboRules' result only when positive; a result of 7 makes
	 * setMboData skip mapping the fields.
	 */
	private int scriptBeforeMboData(MosDetailInfo mosDetInfo, boolean primary)
	throws MXException, RemoteException {
		if (!hasScript()) {
			return -1;
		}
		OSProcessScriptContext osctx = new OSProcessScriptContext(scriptName, null,
				(Mbo) mbo, userInfo, mxTrans, struc, processTable);
		osctx.setMosDetailInfo(mosDetInfo);
		osctx.setPrimaryMboSet((MboSet) primaryMboSet);
		osctx.setPrimaryMbo((Mbo) primaryMbo);
		osctx.setPrimary(primary);
		Map<String, Object> context = new HashMap<String, Object>();
		Object[] args = {osctx};
		context.put("invokeArgs", args);
		context.put("invokeFunction", "beforeMboData");
		ScriptDriverFactory.getInstance().
		getScriptDriver(scriptName).runScript(scriptName, context);
		if (!hasInvokedScript(context)) {
			return -1;
		}
		if (osctx.isSkipTxn()) {
			throw new MXApplicationException("iface", "skip_transaction");
		}
		if (osctx.getAccessModifier() > 0) {
			setAccessModifier(osctx.getAccessModifier());
		}
		return osctx.getProcessRule();
	}

	/**
	 * Runs after fields and setAdditionalData are applied, before attachments and validation.
	 */
	private void scriptAfterMboData(MosDetailInfo mosDetInfo, boolean primary)
	throws MXException, RemoteException {
		if (!hasScript()) {
			return;
		}
		OSProcessScriptContext osctx = new OSProcessScriptContext(scriptName, null,
				(Mbo) mbo, userInfo, mxTrans, struc, processTable);
		osctx.setMosDetailInfo(mosDetInfo);
		osctx.setPrimaryMboSet((MboSet) primaryMboSet);
		osctx.setPrimaryMbo((Mbo) primaryMbo);
		osctx.setPrimary(primary);
		Map<String, Object> context = new HashMap<String, Object>();
		Object[] args = {osctx};
		context.put("invokeArgs", args);
		context.put("invokeFunction", "afterMboData");
		ScriptDriverFactory.getInstance().
		getScriptDriver(scriptName).runScript(scriptName, context);
		if (!hasInvokedScript(context)) {
			return;
		}
		if (osctx.isSkipTxn()) {
			throw new MXApplicationException("iface", "skip_transaction");
		}
	}

// #############################################################################
// End Script Implementations
// #############################################################################

	/**
	 *
	 * Called from processExternalData
	 */
	private void fillMaximoTables()
	throws MXException, RemoteException {
		if (INTEGRATIONLOGGER.isDebugEnabled()) {
			INTEGRATIONLOGGER.debug("Entering fillMaximoTables" + getMosName());
		}
		MosDetailInfo primaryInfo = null;
		// The inbound data rules run before the current object is fixed to the primary record and
		// before any business rule reads it.
		applyXMLRules();
		struc.setAsCurrent(struc.getPrimaryObjectAsObject());
		primaryInfo = getInterDD().getMosInfo(mosName).getPrimaryMosDetailInfo();

		// now allow for scripting
		int rule = checkBusinessRules();
		int scriptRetCode = scriptBeforeProcess(primaryInfo);
		if (scriptRetCode >= 1) {
			rule = scriptRetCode;
		}
		if (rule == 2) {
			throw new MXApplicationException("iface", "skip_transaction");
		}
		// The primary object's name is the default table, unless the beforeProcess script chose
		// another.
		if (processTable == null) {
			processTable = struc.getPrimaryObjectName();
		}
		if (INTEGRATIONLOGGER.isDebugEnabled()) {
			INTEGRATIONLOGGER.debug("rule = " + rule);
		}
		if (IntegrationContext.getCurrentContext() != null) {
			String sourceType = IntegrationContext.getCurrentContext().getStringProperty("sourcetype");
			if (sourceType!=null && sourceType.equals("Invocation Channel")) {
				invokeResponse = true;
			} else {
				invokeResponse = false;
			}
		}
		// Apart from invocation channel requests, the user's language becomes the transaction
		// language of the data, or BASELANGUAGE when none is given.
		if (!invokeResponse) {
			if (struc.getTransLanguage() == null) {
				getUserInfo().setLangCode(MicUtil.getMaxVar("BASELANGUAGE"),MXServer.getMXServer());
			} else {
				getUserInfo().setLangCode(struc.getTransLanguage(),MXServer.getMXServer());
			}
		}
		try {
			// A result of 4 means the primary record needs no child processing: a delete, a delete
			// of a missing record, or an update that checkForUpdate reported as unchanged.
			int ret = setMainMaximoTable(primaryInfo);

			if (ret == 4) {
				return;
			}
			// mbo is cleared so the first child record does not reuse the primary object;
			// primaryMbo is passed as the parent instead.
			mbo = null;
			createChildrens(primaryMbo, primaryInfo, struc.getCurrentObject());

			// With Replace or an empty action, each child set in updatedSet is scanned by index
			// until getMbo returns null, and afterReplace deletes any object that setMboData did
			// not select. Long description rows in BASELANGUAGE are left out, so a base language
			// description is never removed by this pass.
			if ((actionInd.equals("") || actionInd.equalsIgnoreCase("Replace"))&& !updatedSet.isEmpty()) {
				if (INTEGRATIONLOGGER.isDebugEnabled()) {
					INTEGRATIONLOGGER.debug("Removing unselected children for replace ");
				}

				java.util.Iterator itr = updatedSet.iterator();
				while (itr.hasNext()) {
					MboSetRemote set = (MboSetRemote) itr.next();
					set.setLogLargFetchResultDisabled(true);
					MboRemote line = null;
					int j = 0;
					while ((line = set.getMbo(j)) != null) {
						if (!line.getName().equals("LONGDESCRIPTION") || !line.getString("LANGCODE").equals(MicUtil.getMaxVar("BASELANGUAGE"))) {
							afterReplace(line);
						}
						j++;
					}
				}
			}
		} catch (MXException e) { // clean up transaction when the record is skipped
			// On a skip, the primary set's transaction is cleared and detached from mxTrans: the
			// set itself is removed when it shares mxTrans, otherwise its own transaction is
			// removed. The error is rethrown in every case.
			if (e.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION")) {
				if (mxTrans == primaryMboSet.getMXTransaction()) {
					primaryMboSet.getMXTransaction().clear();
					mxTrans.remove(primaryMboSet);
				} else {
					primaryMboSet.getMXTransaction().clear();
					mxTrans.remove(primaryMboSet.getMXTransaction());
				}
				mbo = null;
			}
			throw e;
		}

		// In batch error mode validation failures are kept instead of thrown, and the first one is
		// raised only after the whole record tree has been processed.
		if (batchRootException!=null) {
			// an error was kept back in batch error mode
			throw batchRootException;
		}
		INTEGRATIONLOGGER.debug("Leaving fillMaximoTables");
	}

	/**
	 *
	 * Called from fillMaximoTables, processes the child structures recursively
	 *
	 */
	private int createChildrens(MboRemote parentMbo, MosDetailInfo mdi, StructureObject data) throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering createChildrens");
		String action = "";
		java.util.List<String> replaceList = null;
		MboSetRemote childMboSet = null;

		java.util.List children = mdi.getChildren();
		// An object with no child definitions ends the recursion with success.
		if (children == null) {
			return 1;
		}
		if (!MicUtil.checkLicense(mdi.getLicenseKeys())) {
			String[] params = {mosName};
			throw new MXApplicationException("iface", "nolicence", params);
		}
		// With Change, a deleteForInsert attribute lists child object names whose existing rows
		// are deleted and whose incoming records are all added.
		if (actionInd.equals("Change")) {
			replaceList = getDeleteForInsertList(data);
		}
		int retCode = 1;
		for (int i = 0; i < children.size(); i++) {
			MosDetailInfo childInfo = (MosDetailInfo) children.get(i);

			if (INTEGRATIONLOGGER.isDebugEnabled()) {
				INTEGRATIONLOGGER.debug("Child Name = " +
						childInfo.getObjectName());
			}
			if (skipSelfreferencing(childInfo, mdi)) {
				continue;
			}

			// A child set is created when the request has data for it, or when existing children
			// may need deleting: action Replace, or an empty action on an existing parent outside
			// patch mode. Example: a patch with an empty action on an existing parent and no data
			// for this child creates no set, so its rows stay untouched.
			boolean hasDetail = data.hasDetailData(childInfo.getObjectPath());
			java.util.List childData = data.getChildrenData(childInfo.getObjectName());
            if (hasDetail || ((actionInd.equalsIgnoreCase("Replace")) || (actionInd.equals("") && !parentMbo.toBeAdded() && !struc.isPatch()))) {
                childMboSet = processMboSet(false, parentMbo, childInfo, childInfo.getObjectName());
                setAutokeyFlag(childMboSet, childInfo);
                // The set is queued for the unselected-children pass under the same conditions,
                // except that in patch mode it needs detail data and children marked
                // skipDeleteOnReplace are never queued.
                if (((actionInd.equalsIgnoreCase("Replace")) || (actionInd.equals("") && !parentMbo.toBeAdded() && (!struc.isPatch() || (struc.isPatch() && hasDetail)))) && !childInfo.skipDeleteOnReplace()) {
                    updatedSet.add(childMboSet);
                }
            }
			if (childData != null) {
				java.util.Iterator itr = childData.iterator();
				// Counts from 1, so it gives the record's position for the correlation id below.
				int mboIndex = 0; // position of the sub record within the current child data
				while (itr.hasNext()) {
					mboIndex++;
					StructureObject subLevel = (StructureObject) itr.next();

					// Records without children of their own are passed over, while mboIndex has
					// already counted them.
					if (!subLevel.hasChildren()) {
						continue;
					}

					// Marks this record as current so key lookups, business rules and field
					// mapping read its data.
					struc.setAsCurrent(subLevel);
					// clear the mbo from the previous record so data is not set on it
					mbo = null;
					if ((replaceList != null) && replaceList.contains(childInfo.getObjectName())) {
						// The whole child set is deleted before each listed record and the record
						// is then handled as an Add.
						deleteAll(parentMbo, childMboSet);
						action = "Add";
					} else {
						action = "";
					}

					MboSetRemote processMboSet = resetMboSet(childMboSet);

					String correlationId = null;
					// In API requests each child carries a correlation id, its own _correlationid
					// value or else its position: the third record without one gets "3".
					// setMboData stores it on the mbo.
					if (apiContext) {
						correlationId = data.getCurrentData("_correlationid");
						if (correlationId==null || correlationId.isEmpty()) {
							correlationId = ""+mboIndex;
						}
					}

					retCode = setAdditionalTableData(processMboSet, childInfo, action, correlationId);
					if (INTEGRATIONLOGGER.isDebugEnabled()) {
						INTEGRATIONLOGGER.debug("Returned code from setAdditionalTableData = " + retCode);
					}
					// Return codes from setAdditionalTableData: 2 aborts the whole tree, 4 stops
					// this child list, 3 skips only this record, and anything else recurses into
					// the record's own children using the mbo it left in the mbo field.
					if (retCode == 2) {
						return retCode;
					} else if (retCode == 4) {
						break;
					} else if (retCode == 3) {
						continue;
					} else {
						retCode = createChildrens(mbo, childInfo, struc.getCurrentObject()); // mbo comes from setAdditionalTableData
						// Cleared after recursion so the next sibling starts without an mbo.
						mbo = null;
						if (retCode == 2) {
							return retCode;
						} else if (retCode == 4) {
							break;
						}
					}
				}
				// Once all records of a child are done, a non-persistent set marked to invoke
				// execute is run a single time for the whole list.
				if (childMboSet != null) {
					if (childMboSet.getMboSetInfo() != null) {
						if (mdi != null) {
							if (!childMboSet.getMboSetInfo().isPersistent()) {
								if (childInfo.invokeExecute()) {
									execute((NonPersistentMboSet) childMboSet);
								}
							}
						}
					}
				}
			}
		}
		INTEGRATIONLOGGER.debug("Leaving createChildrens");
		return retCode;
	}

	private void execute(NonPersistentMboSet mboSet) throws RemoteException, MXException {
		// A script cache that cannot be obtained is logged and execution still goes ahead, just
		// without the script event.
		ScriptCache scrCache = null;
		try {
			scrCache = ScriptCache.getInstance();
		} catch (Exception e) {
			ScriptUtil.getLogger().error(e.getMessage(), e);
		}
		if (scrCache != null) {
			scrCache.fireNPExecuteEvent(mboSet);
		}
		mboSet.execute();
	}
	/**
	 *
	 * Called from fillMaximoTables, processes the primary object
	 *
	 */
	private int setMainMaximoTable(MosDetailInfo mdi)
	throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering setMainMaximoTable");

		// May return a target set or target mbo supplied by the caller instead of a queried set.
		MboSetRemote mboSet = processMboSet(true, null, mdi, processTable);

		// The first set assigned is kept; processMboSet or createMboSet may already have set
		// primaryMboSet.
		if (primaryMboSet == null) {
			primaryMboSet = mboSet;
		}
		if (!validOrgSite) {
			MicUtil.validateOrgSite(struc, mboSet, getOrg(),
					getSite(), getItemSet(), getCompanySet());
			setValidOrgSite(true);
		}
		// A set without an application takes the object structure's authorization app; if there is
		// none and mxe.int.enableosauth is "1", the request fails unless it comes from the
		// deployment manager source.
		if (primaryMboSet.getApp() == null || primaryMboSet.getApp().equals("")) {

			String osApp = getInterDD().getMosInfo(mosName).getAuthApp();
			if (osApp != null && !osApp.equals("")) {
				primaryMboSet.setApp(osApp);
			} else {
				String useOSSecurity = MicUtil.getProperty("mxe.int.enableosauth");
				boolean sourceDM = false;
				if (IntegrationContext.getCurrentContext() != null && "Deployment Manager".equals(IntegrationContext.getCurrentContext().getProperty("sourcetype"))) {
					sourceDM = true;
				}
				if (useOSSecurity != null && useOSSecurity.equals("1") && !sourceDM) {
					String[] params = {mosName};
					throw new MXApplicationException("iface",
							"noossecurity", params);
				}
			}
		}

		if (!MicUtil.checkLicense(mdi.getLicenseKeys())) {
			String[] params = {mosName};
			throw new MXApplicationException("iface", "nolicence", params);
		}

		setAutokeyFlag(mboSet, mdi);

		if (primaryKeyArray==null) {
			primaryKeyArray = getKeyArray(mdi.getObjectName());
		}
		// The full and display key of the record are published in the context for later steps and
		// for messages.
		String key = MboXMLUtil.getFullKeyValue(mboSet.getMboSetInfo(),
				primaryKeyArray, struc);
		String displayKey = MboXMLUtil.getDisplayKeyValue(mboSet.getMboSetInfo(),
				primaryKeyArray, struc);
		if (IntegrationContext.getCurrentContext()!=null) {
			IntegrationContext.getCurrentContext().setProperty("currentkey",key);
			IntegrationContext.getCurrentContext().setProperty("currentdisplaykey",displayKey);
			IntegrationContext.getCurrentContext().setProperty("primaryobject",mdi.getObjectName());
		}
		//Migration writer
		if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
			if(DMUtil.getDMLogger(userInfo).isDebugEnabled()) {
				DMUtil.getDMLogger(userInfo).debug("Object name " + mdi.getObjectName());
				DMUtil.getDMLogger(userInfo).debug("Operation " + messageType);
				DMUtil.getDMLogger(userInfo).debug("Processing record " + key);
			}
		}
		if (INTEGRATIONLOGGER.isDebugEnabled()) {
			INTEGRATIONLOGGER.debug("Object name " + mdi.getObjectName());
			INTEGRATIONLOGGER.debug("Operation " + messageType);
			INTEGRATIONLOGGER.debug("Processing record " + key);

		}

		// Putting the set in mxTrans makes the later save commit the primary and child objects
		// together.
		mboSet.setMXTransaction(mxTrans);

		int rule = checkBusinessRules(mboSet, processTable);
		int scriptRule = scriptMboRules(mdi, mboSet, true);
		if (scriptRule > 0) {
			rule = scriptRule;
		}
		// A hidden record forces rule 3, and both rule 2 and rule 3 skip the primary record
		// through skip_transaction.
		if (struc.isHidden()) {
			rule = 3;
		}
		if (INTEGRATIONLOGGER.isDebugEnabled()) {
			INTEGRATIONLOGGER.debug("rule is for main table " + rule);
		}
		if ((rule == 2) || (rule == 3)) {
			throw new MXSystemException("iface", "skip_transaction");
		}

		if (INTEGRATIONLOGGER.isDebugEnabled()) {
			INTEGRATIONLOGGER.debug("Operation is " + messageType);
		}
		// The messageType was set in processObjectStructureService
		if (messageType.equalsIgnoreCase("Delete") || (messageType.equalsIgnoreCase("Sync") && actionInd.equalsIgnoreCase("Delete"))) {
			if (mboSet.isEmpty()) {
				primaryMbo = null;
				return 4;
			} else {
				return deleteMaximoObject(mboSet, mdi);
			}
		} else {
			int procReturn = 1;
			// Order of choice: the message type Create or Update, then checkForUpdate, then rules
			// 5 (add), 8 (add at end) and 6 (update), then the action indicator. Example: Sync
			// with an empty action adds when the key query found nothing and updates when it found
			// a record.
			if (messageType.equalsIgnoreCase("Create")) {
				addMaximoObject(mboSet, mdi, false);
			} else if (messageType.equalsIgnoreCase("Update")) {
				procReturn = updateMaximoObject(mboSet, mdi);
			} else if (checkForUpdate()) {
				procReturn = updateMaximoObject(mboSet, mdi);
			} else if (rule == 5) {
				addMaximoObject(mboSet, mdi, false);
			} else if (rule == 8) {
				addMaximoObject(mboSet, mdi, true);
			} else if (rule == 6) {
				procReturn = updateMaximoObject(mboSet, mdi);
			}
            else {
                if (actionInd.equalsIgnoreCase("Add")) {
                        addMaximoObject(mboSet, mdi, false);
                    } else if (actionInd.equalsIgnoreCase("Change")) {
                        procReturn = updateMaximoObject(mboSet, mdi);
                    } else if (actionInd.equalsIgnoreCase("Replace")) {
                        procReturn = updateMaximoObject(mboSet, mdi);
                    } else if ((actionInd.equals("") || actionInd.equals("AddChange")) && mboSet.isEmpty()) {
                        addMaximoObject(mboSet, mdi, false);
                    } else if ((actionInd.equals("") || actionInd.equals("AddChange"))) {
                        procReturn = updateMaximoObject(mboSet, mdi);
                    } else {
                        String[] params = {actionInd};
                        throw new MXApplicationException("iface", "invalidActionInd", params);
                    }
            }

			// set up the api object path for later lookups such as autokey checks
			((Mbo) mbo).setMboCtx("apiobjpath",mdi.getObjectPath());

			// if on update no records were modified we are done
			if (procReturn == 4) {
				primaryMbo = mbo;
				return 4;
			}
		}
		if (isSetValueMode()) {
			// In set value mode the root mbo is put in the context; setMboData then collects child
			// mbos on their owners.
			IntegrationContext.getCurrentContext().setProperty("setvaluerootmbo", mbo);
		}

		setMboData(mboSet, mdi, null);
		setAdditionalData(mboSet, processTable);
		scriptAfterMboData(mdi, true);
		//check for attachments
		if(mbo.getName().equals("DOCLINKS")){
			setAttachments();
		}
		String objectName = mdi.getObjectName();
		boolean isPersistent = mboSet.getMboSetInfo().isPersistent();
		// A non-persistent set whose mbo is not of the structure's object is copied into a set of
		// that object; struc keeps the real mbo so buildResponse can report its unique id.
		if (!isPersistent && !objectName.equals(mbo.getName())){
			// the non persistent result is copied into a set of the structure's object
			struc.setRealMbo(mbo);
			MboSetRemote nps = getMboServer().getMboSet(objectName, mbo.getUserInfo());
			primaryMbo = mbo.copy(nps);
		} else {
			struc.setRealMbo(null);
			primaryMbo = mbo;
		}
		applyMboRules(primaryMbo, mdi.getObjectPath());

		checkValidateErrors();
		// Validation comes before execute, so a non-persistent primary with invoke execute runs
		// only with valid data.
		if (!mboSet.getMboSetInfo().isPersistent() && mdi.invokeExecute()) {
			execute((NonPersistentMboSet) mboSet);
		}

		// check row security before the save
		if (((Mbo) mbo).getRowRestrictionFlag().isFlagSet(MboConstants.READONLY)) {
			String[] params = {mbo.getName()};
			throw new MXApplicationException("access", "SaveForbidRowSecurity", params);
		}

		// A rule of 4 stops processing after the primary record, so no child sets are touched.
		if (rule == 4) {
			return 4;
		}
		INTEGRATIONLOGGER.debug("Leaving setMainMaximoTable");
		return 1;
	}
	/**
	 *
	 * Called from createChildrens when processing a child structure
	 *
	 */
	private int setAdditionalTableData(MboSetRemote mboSet,
			MosDetailInfo mdi, String action,String apiMboCorrelationId) throws MXException, RemoteException {
		if (INTEGRATIONLOGGER.isDebugEnabled()) {
			INTEGRATIONLOGGER.debug("Entering setAdditionalTableData " + mdi.getObjectName());
		}
		// Overwrites the shared processTable, so after a child is handled the field names that
		// child's object.
		processTable = mdi.getObjectName();

		// In edit mode the object may already be in memory, which skips the key lookup below.
		if ((mbo == null) && struc.isEditMode()) {
			mbo = struc.getMboFromMemory();
		}

		int rule = checkBusinessRules(mboSet, processTable);
		int scriptRule = scriptMboRules(mdi, mboSet, false);
		if (scriptRule > 0) {
			rule = scriptRule;
		}
		// set by base class if this record is hidden
		if (struc.isHidden()) {
			rule = 3;
		}

		if (INTEGRATIONLOGGER.isDebugEnabled()) {
			INTEGRATIONLOGGER.debug("rule is for additional table " + rule);
		}
		// Rule 2 skips the whole transaction, while rule 3 (also forced for hidden records) skips
		// only this child record.
		if (rule == 2) {
			throw new MXSystemException("iface", "skip_transaction");
		}
		if (rule == 3) {
			return rule;
		}

		// For Sync on a Change or on an owner that is neither new nor deleted, an empty action is
		// taken from the record itself, and Replace is not allowed on a child.
		if (messageType.equalsIgnoreCase("Sync") && (actionInd.equals("Change") || (!mboSet.getOwner().toBeAdded() && !mboSet.getOwner().toBeDeleted()))) {
			if (action.equals("")) {
				action = struc.getCurrentAction();
			}
			if (action.equals("Replace")) {
				throw new MXApplicationException("iface", "invalidreplaceaction");
			}
		}
		String missingKey = null;
		// a faux mbo set gets its mbo by unique id or a new one from the request
		if (mbo == null && mboSet instanceof FauxMboSet) {
			mbo = findOrCreateFauxMboFromRequest(mboSet);
		}

		// for non persistent sets match the mbo by its position in the request
		if (mbo == null && mboSet instanceof NonPersistentMboSet){
			// For non-persistent sets under Change, the record is matched by position, using the
			// number after the last slash of its local reference.
			if ("Change".equalsIgnoreCase(struc.getCurrentAction()) && mboSet.count() > 0) {
				String localRef = struc.getLocalRef();
				int index = getIndexFromLocalRef(localRef);

				if (index >= 0) {
					mbo = mboSet.getMbo(index);
				}
			}
		}
		if (mbo == null) {

			MboRemote owner = mboSet.getOwner();
			String keyName = null;
			String[] keys = getKeyArray(mdi.getObjectName());
			if ((keys != null) && (keys.length != 0)) {
				for (int i = 0; i < keys.length; i++) {
					if (INTEGRATIONLOGGER.isDebugEnabled()) {
						INTEGRATIONLOGGER.debug("Mbo key is " + keys[i]);
					}
					MboSetInfo info = mboSet.getMboSetInfo();
					// language, long description and doclinks tables are keyed by their owner
					if (info.isLanguageTable() || mdi.getObjectName().equals("LONGDESCRIPTION") || mdi.getObjectName().equals("DOCLINKS")) {

						keyName = mboSet.getOwner().getThisMboSet().getMboSetInfo().getUniqueIDName();
						if (!(info.isLanguageTable()) && !mdi.getObjectName().equals("DOCLINKS")) {
							struc.setCurrentData("LDKEY", owner.getLong(keyName));
						} else {
							struc.setCurrentData("OWNERID", owner.getLong(keyName));
						}
					} else {

						// A key missing from the record, other than the unique id, is copied from
						// the owner using its data type. If the owner has no value, an optional
						// key is set to null, and the first required one is remembered, then
						// reported as missingkey only when a lookup is needed.
						if (!struc.isInCurrentData(keys[i])) {
							keyName = keys[i];
							String uniqueKeyName = mboSet.getMboSetInfo().getUniqueIDName();
							if (!uniqueKeyName.equals(keyName)) {
								// take the missing key value from the owner
								MboValueInfoStatic mvi = owner.getMboValueInfoStatic(keyName);
								if (mvi!=null && owner.getMboValueData(keyName)!=null) {
									int maxType = mvi.getTypeAsInt();

									if (ConversionUtil.isMaxTypeDate(maxType)){
										struc.setCurrentData(keys[i], owner.getDate(keyName));
									} else if (ConversionUtil.isMaxTypeDouble(maxType)){
										struc.setCurrentData(keys[i], owner.getDouble(keyName));
									} else if (ConversionUtil.isMaxTypeLong(maxType)){
										struc.setCurrentData(keys[i], owner.getLong(keyName));
									} else if (maxType==MaxType.YORN){
										struc.setCurrentData(keys[i], owner.getInt(keyName));
									}else{
										struc.setCurrentData(keys[i], owner.getString(keyName));
									}
								} else {
									if (!mboSet.getMboSetInfo().getMboValueInfo(keyName).isRequired()) {
										struc.setCurrentDataNull(keys[i]);
									} else {
										if (missingKey==null) {
											missingKey = keyName;
										}
										continue;
									}
								}
							}
						}
					}
					
					if (INTEGRATIONLOGGER.isDebugEnabled()) {
						int keyType = mboSet.getMboSetInfo().getMboValueInfo(keys[i]).getTypeAsInt();

						if (ConversionUtil.isMaxTypeDate(keyType)){
							INTEGRATIONLOGGER.debug("Mbo key value is "+ConversionUtil.dateToString(struc.getCurrentDataAsDate(keys[i])));
						} else if (ConversionUtil.isMaxTypeDouble(keyType)){
							INTEGRATIONLOGGER.debug("Mbo key value is "+String.valueOf(struc.getCurrentDataAsDouble(keys[i])));
						} else if (ConversionUtil.isMaxTypeLong(keyType)){
							INTEGRATIONLOGGER.debug("Mbo key value is "+String.valueOf(struc.getCurrentDataAsLong(keys[i])));
						}else{
							INTEGRATIONLOGGER.debug("Mbo key value is "+struc.getCurrentData(keys[i]));
						}
					}
				}
			} else if (mboSet.getMboSetInfo().isPersistent()){
				String[] params = {mdi.getObjectName(), mdi.getIntObjectName()};
				throw new MXApplicationException("iface", "nokeyforobject",params);
			}
			String key = MboXMLUtil.getFullKeyValue(mboSet.getMboSetInfo(),
					getKeyArray(mdi.getObjectName()), struc);

			// A new mbo is added when the action is Add, when the owner is new and children are
			// replaced on parent create outside edit mode, when the rule is 5 or 8, or when the
			// set is empty; rule 6 forces a lookup. Rule 8 adds at the end.
			if (((action.equalsIgnoreCase("Add"))
					|| (owner != null && owner.toBeAdded() && mdi.isDeleteOnParentCreate() && !struc.isEditMode())
					|| ((rule == 5) ||(rule == 8))
					|| mboSet.isEmpty()) && rule != 6) {

				if (rule == 8) {
					mbo = mboSet.addAtEnd();
				} else {
					mbo = addMbo(mboSet);
				}

				if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
					if(DMUtil.getDMLogger(userInfo).isDebugEnabled()) {
						DMUtil.getDMLogger(userInfo).debug("Action is Add");
						DMUtil.getDMLogger(userInfo).debug("Object name " + processTable);
						DMUtil.getDMLogger(userInfo).debug("Operation " + messageType);
						DMUtil.getDMLogger(userInfo).debug("Processing record " + key);
					}
				}
				if (INTEGRATIONLOGGER.isDebugEnabled()) {
					INTEGRATIONLOGGER.debug("Action is Add");
					INTEGRATIONLOGGER.debug("Object name " + processTable);
					INTEGRATIONLOGGER.debug("Operation " + messageType);
					INTEGRATIONLOGGER.debug("Keys " + key);
				}
			} else {
				if (missingKey!=null) {
					String[] params = {missingKey};
					throw new MXApplicationException("iface", "missingkey",params);
				}
				// compareMboKeyValues both answers and, when found, leaves the matching object in
				// mbo.
				boolean mboExists = compareMboKeyValues(mboSet, new MicSetInfo(mdi), keys);

				if (INTEGRATIONLOGGER.isDebugEnabled()) {
					INTEGRATIONLOGGER.debug("Mbo Exists " + mboExists);
				}
				// Reached for Add only under rule 6: an existing match then fails unless the
				// record sets autodelete="0".
				if ((action.equalsIgnoreCase("Add")) && (!mboSet.isEmpty()) && (mboExists) && (rule != 6) &&
						(struc.getAttr("autodelete") == null || !struc.getAttr("autodelete").equals("0"))) {
					String[] params = {processTable};
					throw new MXApplicationException("iface", "alreadyexist", params);
				} else if (!mboExists) {
					// An empty or AddChange action on a missing record adds one. A non-persistent
					// set with one row and invoke execute reuses the row that createMboSet's setup
					// created, instead of adding another.
					if (action == null || action.equals("") || action.equals("AddChange")) {
						if (action == null || action.equals("")) {
							if (mboSet instanceof NonPersistentMboSet) {
								if (mboSet.count() == 1 && mdi.invokeExecute()) {
									mbo = mboSet.getMbo(0);
								} else {
									mbo = addMbo(mboSet);
									if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
										if(DMUtil.getDMLogger(userInfo).isDebugEnabled()) {
											DMUtil.getDMLogger(userInfo).debug("Action is Add");
											DMUtil.getDMLogger(userInfo).debug("Object name " + processTable);
											DMUtil.getDMLogger(userInfo).debug("Operation " + messageType);
											DMUtil.getDMLogger(userInfo).debug("Processing record " + key);
										}
									}
									if (INTEGRATIONLOGGER.isDebugEnabled()) {
										INTEGRATIONLOGGER.debug("Action is Add");
										INTEGRATIONLOGGER.debug("Object name " + processTable);
										INTEGRATIONLOGGER.debug("Operation " + messageType);
										INTEGRATIONLOGGER.debug("Processing record " + key);
									}
								}

							} else {

								mbo = addMbo(mboSet);
								if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
									if(DMUtil.getDMLogger(userInfo).isDebugEnabled()) {
										DMUtil.getDMLogger(userInfo).debug("Action is Add");
										DMUtil.getDMLogger(userInfo).debug("Object name " + processTable);
										DMUtil.getDMLogger(userInfo).debug("Operation " + messageType);
										DMUtil.getDMLogger(userInfo).debug("Processing record " + key);
									}
								}
								if (INTEGRATIONLOGGER.isDebugEnabled()) {
									INTEGRATIONLOGGER.debug("Action is Add");
									INTEGRATIONLOGGER.debug("Object name " + processTable);
									INTEGRATIONLOGGER.debug("Operation " + messageType);
									INTEGRATIONLOGGER.debug("Processing record " + key);
								}
							}
						} else {
							mbo = addMbo(mboSet);
							if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
								if(DMUtil.getDMLogger(userInfo).isDebugEnabled()) {
									DMUtil.getDMLogger(userInfo).debug("Action is Add");
									DMUtil.getDMLogger(userInfo).debug("Object name " + processTable);
									DMUtil.getDMLogger(userInfo).debug("Operation " + messageType);
									DMUtil.getDMLogger(userInfo).debug("Processing record " + key);
								}
							}
							if (INTEGRATIONLOGGER.isDebugEnabled()) {
								INTEGRATIONLOGGER.debug("Action is Add");
								INTEGRATIONLOGGER.debug("Object name " + processTable);
								INTEGRATIONLOGGER.debug("Operation " + messageType);
								INTEGRATIONLOGGER.debug("Processing record " + key);
							}
						}
					} else {
						// Deleting a record that does not exist is treated as already done and
						// returns 3; Change or another action fails with doesntexist.
						if (action.equalsIgnoreCase("Delete")) {
							return 3;
						}
						String[] params = {processTable};
						throw new MXApplicationException("iface",
								"doesntexist", params);
					}
				} else { // updating existing or deleting existing
					// When compareMboKeyValues found the object mbo is already set; otherwise the
					// first object of the set is used.
					if (mbo == null) {
						mbo = mboSet.moveFirst();
					}
					if (action.equalsIgnoreCase("Delete")) {
						delete(mbo, mdi);
						if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
							if(DMUtil.getDMLogger(userInfo).isDebugEnabled()) {
								DMUtil.getDMLogger(userInfo).debug("Action is Delete");
								DMUtil.getDMLogger(userInfo).debug("Object name " + processTable);
								DMUtil.getDMLogger(userInfo).debug("Operation " + messageType);
								DMUtil.getDMLogger(userInfo).debug("Processing record " + key);
							}
						}
						if (INTEGRATIONLOGGER.isDebugEnabled()) {
							INTEGRATIONLOGGER.debug("Action is Delete");
							INTEGRATIONLOGGER.debug("Object name " + processTable);
							INTEGRATIONLOGGER.debug("Operation " + messageType);
							INTEGRATIONLOGGER.debug("Processing record " + key);
						}
						return 3;
					} else {
						if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
							if(DMUtil.getDMLogger(userInfo).isDebugEnabled()) {
								if (action != null && !action.equals("")) {
									DMUtil.getDMLogger(userInfo).debug("Action is " + action);
								} else {
									DMUtil.getDMLogger(userInfo).debug("Action is Replace");
								}
								DMUtil.getDMLogger(userInfo).debug("Object name " + processTable);
								DMUtil.getDMLogger(userInfo).debug("Operation " + messageType);
								DMUtil.getDMLogger(userInfo).debug("Processing record " + key);
							}
						}
						if (INTEGRATIONLOGGER.isDebugEnabled()) {
							if (action != null && !action.equals("")) {
								INTEGRATIONLOGGER.debug("Action is " + action);
							} else {
								INTEGRATIONLOGGER.debug("Action is Replace");
							}
							INTEGRATIONLOGGER.debug("Object name " + processTable);
							INTEGRATIONLOGGER.debug("Operation " + messageType);
							INTEGRATIONLOGGER.debug("Processing record " + key);
						}
					}
				}
			}
		} else { // the mbo is already known: delete it or check the action against it
			String key = MboXMLUtil.getFullKeyValue(mboSet.getMboSetInfo(),
					getKeyArray(mdi.getObjectName()), struc);

			if (action.equalsIgnoreCase("Delete")) {
				delete(mbo, mdi);
				if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
					if(DMUtil.getDMLogger(userInfo).isDebugEnabled()) {
						DMUtil.getDMLogger(userInfo).debug("Action is Delete");
						DMUtil.getDMLogger(userInfo).debug("Object name " + processTable);
						DMUtil.getDMLogger(userInfo).debug("Operation " + messageType);
						DMUtil.getDMLogger(userInfo).debug("Processing record " + key);
					}
				}
				if (INTEGRATIONLOGGER.isDebugEnabled()) {
					INTEGRATIONLOGGER.debug("Action is Delete");
					INTEGRATIONLOGGER.debug("Object name " + processTable);
					INTEGRATIONLOGGER.debug("Operation " + messageType);
					INTEGRATIONLOGGER.debug("Processing record " + key);
				}
				return 3;
			} else if (action.equalsIgnoreCase("Add") && !mbo.toBeAdded()) {
				//Migration writer
				if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
					if(DMUtil.getDMLogger(userInfo).isDebugEnabled()) {
						DMUtil.getDMLogger(userInfo).debug("Action is Add");
						DMUtil.getDMLogger(userInfo).debug("Object name " + processTable);
						DMUtil.getDMLogger(userInfo).debug("Operation " + messageType);
						DMUtil.getDMLogger(userInfo).debug("Processing record " + key);
					}
				}
				if (INTEGRATIONLOGGER.isDebugEnabled()) {
					INTEGRATIONLOGGER.debug("Action is Add");
					INTEGRATIONLOGGER.debug("Object name " + processTable);
					INTEGRATIONLOGGER.debug("Operation " + messageType);
					INTEGRATIONLOGGER.debug("Processing record " + key);
				}
				String[] params = {processTable};
				throw new MXApplicationException("iface", "alreadyexist",
						params);
			} else if (action.equalsIgnoreCase("Change") && mbo.toBeAdded() && !(mbo instanceof NonPersistentMbo)) {
				//Migration writer
				if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
					if(DMUtil.getDMLogger(userInfo).isDebugEnabled()) {
						DMUtil.getDMLogger(userInfo).debug("Action is Change");
						DMUtil.getDMLogger(userInfo).debug("Object name " + processTable);
						DMUtil.getDMLogger(userInfo).debug("Operation " + messageType);
						DMUtil.getDMLogger(userInfo).debug("Processing record " + key);
					}
				}

				if (INTEGRATIONLOGGER.isDebugEnabled()) {
					INTEGRATIONLOGGER.debug("Action is Change");
					INTEGRATIONLOGGER.debug("Object name " + processTable);
					INTEGRATIONLOGGER.debug("Operation " + messageType);
					INTEGRATIONLOGGER.debug("Processing record " + key);
				}
				String[] params = {processTable};
				throw new MXApplicationException("iface", "doesntexist", params);
			}
		}
		setMboData(mboSet, mdi, apiMboCorrelationId);
		setAdditionalData(mboSet, processTable);
		scriptAfterMboData(mdi, false);
		// set attachments data
		if(mbo.getName().equals("DOCLINKS")){
			setAttachments();
		}
		applyMboRules(mbo, mdi.getObjectPath());
		// copy the parent key values that are still null on this mbo
		String[] parentKeys = getKeyArray(mdi.getParentInfo().getObjectName());// primary key of parent
		for (int l = 0; l < parentKeys.length; l++) {
			MboValueInfoStatic mvi = mbo.getMboValueInfoStatic(parentKeys[l]);
			if (mvi!=null && mbo.isNull(parentKeys[l])) {
				if (INTEGRATIONLOGGER.isDebugEnabled()) {
					INTEGRATIONLOGGER.debug("Parent Mbo key is " + parentKeys[l]);
				}
				copyParentKey(parentKeys[l], mboSet.getOwner().getString(parentKeys[l]));
			}
		}
		// CHECK FOR VALIDATE ERROR
		checkValidateErrors();
		if (((Mbo) mbo).getRowRestrictionFlag().isFlagSet(MboConstants.READONLY))
		{
			String[] params = {mbo.getName()};
			throw new MXApplicationException("access", "SaveForbidRowSecurity", params);
		}

		// A rule of 4 leaves the record saved in the set but stops processing of its sibling
		// records.
		if (rule == 4) {
			return 4;
		}
		INTEGRATIONLOGGER.debug("Leaving setAdditionalTableData ");
		return 1;
	}
	private int getIndexFromLocalRef(String localRef) {
		//get index from the localRef
		String[] tokens = localRef.split("/");
		String ind = tokens[tokens.length -1];

		try {
			return Integer.parseInt(ind);
		} catch (Exception e) {
			//Don't want to fail if inference of match via position fails simply keep with default mboset logic inference
			return -1;
		}

	}
	protected MboRemote findOrCreateFauxMboFromRequest(MboSetRemote mboSet) throws RemoteException, MXException {
		// Any other action returns null, so setAdditionalTableData goes on to position or key
		// matching.
		String action = struc.getCurrentAction();
		if (action.equals("Add")) {
			return mboSet.add();
		} else if (action.equals("Change") || action.equals("AddChange") || action.equals("Replace")) {
			String uidCol = mboSet.getMboSetInfo().getUniqueIDName();
			Long id = struc.getCurrentDataAsLong(uidCol);
			return mboSet.getMboForUniqueId(id);
		} else {
			return null;
		}
	}

	/**
	 * process and return the mbo set that will be processed
	 */
	public MboSetRemote processMboSet(boolean isPrimaryMbo, MboRemote parentMbo, MosDetailInfo mdi, String processTable) throws MXException, RemoteException {
		if (isPrimaryMbo) {
			// A caller-supplied target set bypasses querying; a target mbo is used as is, with org
			// and site treated as checked.
			if (targetMboSet!=null) {
				primaryMboSet = targetMboSet;
				if (action==1) {
					mbo = targetMboSet.add();
				} else if (action==2) {
					mbo = findTargetMbo(mdi);
				} else {
					throw new MXApplicationException("iface","invonvokeaction");
				}
				return targetMboSet;

			} else if (targetMbo!=null) {
				mbo = targetMbo;
				setValidOrgSite(true);
				primaryMboSet = targetMbo.getThisMboSet();
				return targetMbo.getThisMboSet();
			}
		}

		// A set from the beforeCreateMboSet script replaces createMboSet entirely; otherwise a set
		// from the afterCreateMboSet script replaces primaryMboSet for the primary object, while
		// the created set is still returned to the caller.
		MboSetRemote mboSet = scriptBeforeCreateMboSet(mdi, isPrimaryMbo, parentMbo);
		if (mboSet == null) {
			mboSet = createMboSet(isPrimaryMbo, parentMbo, new MicSetInfo(mdi), processTable);
			MboSetRemote afterScriptMboSet = scriptAfterCreateMboSet(mdi, isPrimaryMbo, parentMbo, mboSet);
			if (isPrimaryMbo && afterScriptMboSet != null) {
				primaryMboSet = afterScriptMboSet;
			}
		} else {
			scriptAfterCreateMboSet(mdi, isPrimaryMbo, parentMbo, mboSet);
		}
		return mboSet;
	}

	/**
	 * create an mbo set
	 */
	public MboSetRemote createMboSet(boolean isPrimaryMbo, MboRemote parentMbo, MicSetInfo micInfo, String processTable) throws MXException, RemoteException {
		return createMboSet(isPrimaryMbo, parentMbo, micInfo.getMosDetailInfo(), processTable);
	}

	/**
	 * sets a parent key value on the current mbo
	 */
	public void copyParentKey(String attributeName, String value) throws MXException, RemoteException {
		// Writes to the current mbo, not to any mbo passed by the caller.
		mbo.setValue(attributeName, value, 38L);
	}

	/**
	 * create an mbo set; the primary set is queried by the structure's key values
	 */
	public MboSetRemote createMboSet(boolean isPrimaryMbo, MboRemote parentMbo, MosDetailInfo mdi, String processTable) throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering createMboSet ");
		MboSetRemote mboSet = null;
		if (isPrimaryMbo) {
			mboSet = MXServer.getMXServer().getMboSet(processTable, getUserInfo());
			MicUtil.validateOrgSite(struc, mboSet, getOrg(), getSite(), getItemSet(), getCompanySet());
			setValidOrgSite(true);
			primaryMboSet = mboSet;

			String[] keys = getKeyArray(mdi.getObjectName());
			if (INTEGRATIONLOGGER.isDebugEnabled()) {
				INTEGRATIONLOGGER.debug("Key length " + keys.length);
			}
			// A single key with no value is queried with an is null where clause.
			if (keys.length == 1  && struc.isCurrentDataNull(keys[0])) {
				if (INTEGRATIONLOGGER.isDebugEnabled()) {
					INTEGRATIONLOGGER.debug("Setting key " + keys[0] + " " +
					"to null");
				}
				mboSet.setWhere(keys[0] + " is null");
				mboSet.reset();

			}
			else {
				// Otherwise every key becomes an exact, case-sensitive QBE condition. A null key
				// is matched by the ~NULL~ pattern, and dates and numbers are formatted in the
				// user's locale and time zone so the QBE parser reads them back correctly.
				mboSet.setQbeExactMatch(true);
				mboSet.setQbeCaseSensitive(true);
				for (int i = 0; i < keys.length; i++) {
					// A key is left out only when it has no value and it was listed through
					// setSkipSetFields; every other key is queried.
					if (!struc.isCurrentDataNull(keys[i]) || !skipKeyFields.contains(keys[i])) {
						MboValueInfo mvi = mboSet.getMboSetInfo().getMboValueInfo(keys[i]);
						int maxType = mvi.getTypeAsInt();
						if (maxType==MaxType.GL && struc.isGLDataNull(keys[i])
								|| maxType!=MaxType.GL && struc.isCurrentDataNull(keys[i])) {

							if (INTEGRATIONLOGGER.isDebugEnabled()) {
								INTEGRATIONLOGGER.debug("Set Qbe null ");
							}
							mboSet.setQbe(keys[i], "~NULL~");

						} else {
							if (INTEGRATIONLOGGER.isDebugEnabled()) {
								INTEGRATIONLOGGER.debug("Key is " + keys[i]);
								INTEGRATIONLOGGER.debug("Type is "+mvi.getTypeAsInt());
							}
							if (mvi.getTypeAsInt()==MaxType.YORN) {
								String yornValue = MicUtil.getYORNValue(struc
										.getCurrentDataAsInt(keys[i]), mboSet);
								if (INTEGRATIONLOGGER.isDebugEnabled()) {
									INTEGRATIONLOGGER.debug(
									"Set Qbe boolean " + yornValue);
								}
								mboSet.setQbe(keys[i], yornValue);
							} else if (ConversionUtil.isMaxTypeDate(maxType)) {
								String dateValue = MXFormat.dateTimeToString(struc.getCurrentDataAsDate(keys[i]),mboSet.getUserInfo().getLocale(),mboSet.getUserInfo().getTimeZone());
								if (INTEGRATIONLOGGER.isDebugEnabled()) {
									INTEGRATIONLOGGER.debug("Set Qbe date " + dateValue);
								}
								mboSet.setQbe(keys[i], dateValue);

							} else if (ConversionUtil.isMaxTypeDouble(maxType)) {
								String doubleValue = MXFormat.doubleToString(struc.getCurrentDataAsDouble(keys[i]),mboSet.getUserInfo().getLocale());
								if (INTEGRATIONLOGGER.isDebugEnabled()) {
									INTEGRATIONLOGGER.debug("Set Qbe double " + doubleValue);
								}
								mboSet.setQbe(keys[i], doubleValue);

							} else if (ConversionUtil.isMaxTypeLong(maxType)) {
								String longValue = MXFormat.longToString(struc.getCurrentDataAsLong(keys[i]),mboSet.getUserInfo().getLocale());
								if (INTEGRATIONLOGGER.isDebugEnabled()) {
									INTEGRATIONLOGGER.debug("Set Qbe long " + longValue);
								}
								mboSet.setQbe(keys[i], longValue);

							}
							if (mvi.getTypeAsInt()==MaxType.YORN) {
								String yornValue = MicUtil.getYORNValue(struc
										.getCurrentDataAsInt(keys[i]), mboSet);
								if (INTEGRATIONLOGGER.isDebugEnabled()) {
									INTEGRATIONLOGGER.debug(
									"Set Qbe boolean " + yornValue);
								}
								mboSet.setQbe(keys[i], yornValue);
							} else if (ConversionUtil.isMaxTypeDate(maxType)) {
								String dateValue = MXFormat.dateTimeToString(struc.getCurrentDataAsDate(keys[i]),mboSet.getUserInfo().getLocale(),mboSet.getUserInfo().getTimeZone());
								if (INTEGRATIONLOGGER.isDebugEnabled()) {
									INTEGRATIONLOGGER.debug("Set Qbe date " + dateValue);
								}
								mboSet.setQbe(keys[i], dateValue);

							} else if (ConversionUtil.isMaxTypeDouble(maxType)) {
								String doubleValue = MXFormat.doubleToString(struc.getCurrentDataAsDouble(keys[i]),mboSet.getUserInfo().getLocale());
								if (INTEGRATIONLOGGER.isDebugEnabled()) {
									INTEGRATIONLOGGER.debug("Set Qbe double " + doubleValue);
								}
								mboSet.setQbe(keys[i], doubleValue);

							} else if (ConversionUtil.isMaxTypeLong(maxType)) {
								String longValue = MXFormat.longToString(struc.getCurrentDataAsLong(keys[i]),mboSet.getUserInfo().getLocale());
								if (INTEGRATIONLOGGER.isDebugEnabled()) {
									INTEGRATIONLOGGER.debug("Set Qbe long " + longValue);
								}
								mboSet.setQbe(keys[i], longValue);

							} else if (mvi.getTypeAsInt() == MaxType.GL) {
								String glValue = struc.getGL(keys[i]);
								if (INTEGRATIONLOGGER.isDebugEnabled()) {
									INTEGRATIONLOGGER.debug(
									"Set Qbe string " + glValue);
								}
								// GL and string values are wrapped in double quotes for the exact
								// QBE match.
								mboSet.setQbe(keys[i], "\"" + glValue + "\"");
							} else {
								String stringValue = struc.getCurrentData(keys[i]);
								if (INTEGRATIONLOGGER.isDebugEnabled()) {
									INTEGRATIONLOGGER.debug("Set Qbe string " + stringValue);
								}
								mboSet.setQbe(keys[i], "\"" + stringValue + "\"");
							}
						}
					}
				}
				mboSet.reset();
			}
		} else {
			// Child sets come from the parent's relation. For a new parent that replaces children
			// on create, existing rows are deleted, except in edit and set value modes.
			mboSet = parentMbo.getMboSet(mdi.getRelation());
			if (parentMbo.toBeAdded() && mdi.isDeleteOnParentCreate()
					&& !struc.isEditMode() && !struc.isSetValueMode()) {
				deleteAll(parentMbo, mboSet);
			}
		}
		// an empty non persistent set is set up here
		if (mboSet instanceof NonPersistentMboSet) {
			// An empty non-persistent set with invoke execute is set up here, and its first mbo
			// becomes the current one.
			if ( mdi.invokeExecute() && mboSet.count() == 0) {
				mbo = ((NonPersistentMboSet) mboSet).setup();
			}
		}

		INTEGRATIONLOGGER.debug("Leaving createMboSet ");
		return mboSet;
	}

	/**
	 *
	 * Called from setMainMaximoTable
	 *
	 */
	private void addMaximoObject(MboSetRemote mboSet, MosDetailInfo mdi,boolean atEnd) throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering addMaximoObject ");
		//Migration writer
		if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
			if(DMUtil.getDMLogger(userInfo).isDebugEnabled()) {
				DMUtil.getDMLogger(userInfo).debug("Action is Add");
				DMUtil.getDMLogger(userInfo).debug("*******************");
			}
		}
		if (INTEGRATIONLOGGER.isDebugEnabled()) {
			INTEGRATIONLOGGER.debug("Action is Add");
			INTEGRATIONLOGGER.debug("*******************");
		}
		// An mbo set earlier by a target or a script is reused instead of adding a new one.
		if (mbo == null) {
			if (atEnd) {
				mbo = mboSet.addAtEnd();
			} else {
				mbo = mboSet.add();
			}
		}
		// A reused mbo that is not new means the record exists, so Create fails with alreadyexist.
		if (mbo.toBeAdded()) {
			IntegrationContext.getCurrentContext().setProperty("action","Add");
		} else {
			String[] params = {processTable};
			throw new MXApplicationException("iface", "alreadyexist", params);
		}

		INTEGRATIONLOGGER.debug("Leaving addMaximoObject ");
	}
	/**
	 *
	 * Called from setMainMaximoTable
	 *
	 */
	private int updateMaximoObject(MboSetRemote mboSet,
			MosDetailInfo mdi) throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering updateMaximoObject ");
		//Migration writer
		if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
			if(DMUtil.getDMLogger(userInfo).isDebugEnabled()) {
				if (actionInd != null && !actionInd.equals("")) {
					INTEGRATIONLOGGER.debug("Action is " + actionInd);
				} else {
					INTEGRATIONLOGGER.debug("Action is Replace");
				}
				DMUtil.getDMLogger(userInfo).debug("*******************");
			}
		}
		if (INTEGRATIONLOGGER.isDebugEnabled()) {
			if (actionInd != null && !actionInd.equals("")) {
				INTEGRATIONLOGGER.debug("Action is " + actionInd);
			} else {
				INTEGRATIONLOGGER.debug("Action is Replace");
			}
			INTEGRATIONLOGGER.debug("*******************");
		}

		// An empty key query fails even for AddChange, before the add fallback below is reached.
		if (mboSet.isEmpty()) {
			String[] params = {processTable};
			throw new MXApplicationException("iface", "doesntexist",
					params);
		} else {
			if (mbo == null) {
				MicSetInfo msi = new MicSetInfo(mdi);
				if (!compareMboKeyValues(mboSet, msi, getKeyArray(msi))) {
					// compareMboKeyValues sets the mbo when it finds it
					if (!actionInd.equals("") && !actionInd.equals("AddChange")) {
						String[] params = {processTable};
						throw new MXApplicationException("iface", "doesntexist", params);
					} else {
						mbo = mboSet.add();
					}
				}
			}
			IntegrationContext.getCurrentContext().setProperty("action","Change");
			// A checkForUpdate override returning true makes setMainMaximoTable stop after this
			// record without mapping fields.
			if (checkForUpdate()) {
				return 4;
			}
		}
		INTEGRATIONLOGGER.debug("Leaving updateMaximoObject ");
		return 1;
	}

	/**
	 *
	 * called from various places in mbo processing
	 *
	 */
	public void delete(MboRemote mbo, MosDetailInfo mdi) throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering deleteMaximoObject ");
		mbo.delete();
		INTEGRATIONLOGGER.debug("Leaving deleteMaximoObject ");
	}
	/**
	 *
	 * Called from setMainMaximoTable and setAdditionalTableData
	 *
	 */
	private void setMboData(MboSetRemote mboSet, MosDetailInfo mdi, String apiMboCorrelationId) throws MXException, RemoteException {
		// In set value mode each child mbo is added to a list kept on its owner under the relation
		// name, created on first use.
		if (!mdi.isPrimaryTable() && isSetValueMode()) {
			// in set value mode the owner keeps a list of its child mbos by relation name
			Mbo owner = (Mbo)mbo.getOwner();
			@SuppressWarnings("unchecked")
			List<Mbo> cmboList = (List<Mbo>) owner.getMboCtx(mboSet.getRelationName());
			if (cmboList == null) {
				cmboList = new ArrayList<Mbo>();
				owner.setMboCtx(mboSet.getRelationName(), cmboList);
			}
			cmboList.add((Mbo)mbo);
		}
		INTEGRATIONLOGGER.debug("Entering setMboData ");
		// Selecting marks the object as supplied by the request; afterReplace deletes the
		// unselected ones.
		mbo.select();
		
		//if branchfilter is set, set up the branch filter for this mbo
		if(isBranchFilterOn() && struc.isInCurrentData("branchfilter") && struc.getCurrentDataAsInt("branchfilter") == 1)
		{
			if(IntegrationContext.getCurrentContext()!= null && mbo.getThisMboSet().getMboSetInfo().isPersistent())
			{
				Long id = null;
				try
				{
					id = (Long) mbo.getUniqueIDValue();
					IntegrationContext.getCurrentContext().setupBranchFilter(mbo.getName(), id);
				}
				catch(Exception e){}
			}
		}
		((Mbo)mbo).setMboCtx("apiobjpath",mdi.getObjectPath());
		if (apiMboCorrelationId!=null) {
			((Mbo)mbo).setMboCtx("apimbocorrelationid", apiMboCorrelationId);
		}


		// A rule of 7 from presetMboRules or a positive script result leaves the fields unmapped.
		int ret = presetMboRules();
		int scriptRet = scriptBeforeMboData(mdi, mdi.isPrimaryTable());
		if (scriptRet > 0) {
			ret = scriptRet;
		}
		if (ret == 7) {
			return;
		}

		try {
			// doclinks in rest edit mode
			if (isRESTEditMode() && mbo != null && mbo.getName().equals("DOCLINKS")) {

				setAccessModifier(38L);
			}
		} catch (Exception e) {
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);		
		}

		MboXMLUtil.mosXmlToMbo(mbo, struc.getCurrentObject(), mdi.getColumns(), getAccessModifier(), mdi.skipKeys());
		INTEGRATIONLOGGER.debug("Leaving setMboData ");
	}
	/**
	 *
	 * Called from setMainMaximoTable
	 *
	 */
	private int deleteMaximoObject(MboSetRemote mboSet,
			MosDetailInfo mdi) throws MXException, RemoteException {

		// Returns 4 so no children are processed, and sets primaryMbo so the deleted record's keys
		// still go into the response.
		INTEGRATIONLOGGER.debug("Entering deleteMaximoObject ");
		//Migration writer
		if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
			if(DMUtil.getDMLogger(userInfo).isDebugEnabled()) {
				DMUtil.getDMLogger(userInfo).debug("Action is Delete");
				DMUtil.getDMLogger(userInfo).debug("*******************");
			}
		}
		if (INTEGRATIONLOGGER.isDebugEnabled()) {
			INTEGRATIONLOGGER.debug("Action is Delete");
			INTEGRATIONLOGGER.debug("*******************");
		}

		if (mboSet.isEmpty()) {
			String[] params = {processTable};
			throw new MXApplicationException("iface", "doesntexist", params);
		}
		if (mbo == null) {
			mbo = mboSet.moveFirst();
		}
		primaryMbo = mbo;
		delete(mbo, mdi);
		INTEGRATIONLOGGER.debug("Leaving deleteMaximoObject ");
		return 4;
	}

	/**
	 *
	 * validates the current mbo and checks the electronic signature when required
	 *
	 */
	public void checkValidateErrors() throws MXException, RemoteException {
		// Nothing is validated when the request is not saved, such as plain edit or set value
		// mode.
		if (toBeSaved) {
			try {
				mbo.validate();
				if (IntegrationContext.getCurrentContext()!=null && IntegrationContext.getCurrentContext()!=null && getJsonRequest()!=null && getJsonRequest().isCheckEsig()) {
					// A signature is checked only when a field that needs one changed, and at most
					// once per context, since setEsigVerified records success.
					if (((MboSet)mbo.getThisMboSet()).isESigFieldModified()) {
						if (!isEsigVerified()) {
							verifyEsig();
							setEsigVerified();
						}
					}
				}
				return;
			} catch (MXException batchMe) {
				// With the batch error header the first failure is kept for fillMaximoTables to
				// throw later, and further failures are only logged.
				if (getJsonRequest()!=null && getJsonRequest().isBatchError()) {
					INTEGRATIONLOGGER.debug("Got error "+batchMe.getMessage() + " but continuing as batcherror header is set");
					if (this.batchRootException==null) {
						batchRootException = batchMe;
					}
				} else {
					throw batchMe;
				}
			}

		}
	}
	public boolean isEsigVerified() {
		// With no integration context there is nothing to track, so the signature counts as
		// verified.
		if (IntegrationContext.getCurrentContext()==null) {
			return true;
		}
		String verified = IntegrationContext.getCurrentContext().getStringProperty("esigverified");
		if ("1".equals(verified)) {
			return true;
		} else {
			return false;
		}
	}
	public void setEsigVerified() {
		IntegrationContext.getCurrentContext().setProperty("esigverified","1");
	}
	public void verifyEsig() throws RemoteException, MXException {
		String userId = mbo.getUserInfo().getLoginID();
	    String esigPass = null;
	    try {
	    	// The password comes from the esigauth header as base64-decoded UTF-8; a missing
	    	// header fails with esigneeded.
	    	String esigAuth = getJsonRequest().getHeader("esigauth");
	    	if (esigAuth==null) {
	    		throw new MXApplicationException("oslc","esigneeded");
	    	}
			esigPass = new String(Base64.getDecoder().decode(esigAuth),"utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new MXApplicationException("iface","invalidesigpassformat");
		}
	    try {
			// The signature check is looked up by reflection and called as a static method; any
			// failure, including a false result, turns into alertInvalidESig.
			Class esigClazz = Class.forName("psdi.webclient.system.websession.ESignature");
			Method verifySig = esigClazz.getMethod("verifySignature",
					HttpServletRequest.class,
					psdi.mbo.MboSetRemote.class,
					java.lang.String.class,
					java.lang.String.class,
					java.lang.String.class);
			Object bool = verifySig.invoke(null,
					getJsonRequest().getHttpServletRequest(),
					mbo.getThisMboSet(),
					userId,
					esigPass,
					getJsonRequest().getHeader("esigreason"));
			if (!((Boolean)bool).booleanValue()) {
				throw new MXApplicationException("signature", "alertInvalidESig");
			}	    	
	    } catch (Exception e) {
	    	throw new MXApplicationException("signature", "alertInvalidESig");
	    }
	}
	/**
	 *
	 *  looks up the mbo for the current key values; sets it as the current mbo when found
	 *
	 */
	public boolean compareMboKeyValues(MboSetRemote mboSet, MicSetInfo micInfo, String[] keys) throws MXException, RemoteException {
		return compareMboKeyValues(mboSet,  micInfo.getMosDetailInfo(), keys);
	}

	/**
	 * allows comparison based on the mos detail info
	 *
	 * @param mboSet
	 * @param mdi
	 * @param keys
	 */
	public boolean compareMboKeyValues(MboSetRemote mboSet, MosDetailInfo mdi, String[] keys) throws MXException, RemoteException {
		// Returns true whenever mbo is already set, even by an earlier step; otherwise it tries
		// the edit memory and then findByIntegrationKey with the record's key values.
		INTEGRATIONLOGGER.debug("Entering compareMboKeyValues " + mboSet.getName());
		if (mbo == null && struc.isEditMode()) {
			mbo = struc.getMboFromMemory();
		}
		if (mbo == null) {
			String[] keyValues = MboXMLUtil.getKeyValues(mboSet.getMboSetInfo(), keys, struc.getCurrentObject());
			mbo = mboSet.findByIntegrationKey(keys, keyValues);
		}
		if (mbo == null) {
			INTEGRATIONLOGGER.debug("Mbo is not found");
			return false;
		}
		INTEGRATIONLOGGER.debug("Leaving compareMboKeyValues");
		return true;
	}

	/**
	 *
	 * deletes all mbos of the set
	 *
	 */
	public void deleteAll(MboRemote owner, MboSetRemote mboSet) throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering deleteAll");
		mboSet.deleteAll(MboConstants.NOACCESSCHECK);

		INTEGRATIONLOGGER.debug("Leaving deleteAll");
	}
	/**
	 *
	 * Called from setAdditionalTableData only
	 *
	 */
	public MboRemote addMbo(MboSetRemote mboSet) throws MXException, RemoteException {
		// Doclinks in REST edit mode are added at the end of the set, other objects with a plain
		// add.
		if (isRESTEditMode() && mboSet.getName().equals("DOCLINKS")) {
			return mboSet.addAtEnd();
		} else {
			return mboSet.add();
		}
	}

	public void save() throws MXException, RemoteException {
		// Set value mode never saves; edit mode saves only in save-edit mode.
		if (struc.isSetValueMode()) { // perform no save in set value mode
			return;
		}
		if (!struc.isEditMode() || struc.isSaveEditMode()) {
			mxTrans.save();
		}
	}

	/**
	 * Run after the preSaveRules script unless that script returns false.
	 */
	public void checkAdditionalRules() throws MXException, java.rmi.RemoteException {
	}
	/**
	 *
	 * part of the API, can be overridden
	 */
	public void cleanup() throws MXException, java.rmi.RemoteException {
	}
	/**
	 *
	 * part of the API, can be overridden
	 */
	public boolean checkForUpdate() throws MXException, RemoteException {
		// Returning true makes an update stop without mapping fields, and for other message types
		// makes the primary record be handled as an update.
		return false;
	}
	/**
	 * this method will always return the set passed in unless user overriden
	 *
	 * @param childMboSet original childMboSet
	 * @return updated childMboSet
	 */
	public MboSetRemote resetMboSet(MboSetRemote childMboSet) throws MXException, RemoteException {
		return childMboSet;
	}
	public String getLanguage() throws MXException {
		return struc.getLanguage();
	}

	/**
	 *
	 * part of the API, can be overridden to provide business rules
	 */
	public int checkBusinessRules() throws MXException, RemoteException {
		return 1;
	}

	public int presetMboRules() throws MXException, RemoteException {
		return 1;
	}

	/**
	 *
	 * part of the API, can be overridden to provide business rules
	 */
	public int checkBusinessRules(MboSetRemote mboSet, String tableName)
	throws MXException, RemoteException {
		// Long description rows in BASELANGUAGE get rule 3 and are skipped; other tables get the
		// default rule of 1.
		if (tableName.equals("LONGDESCRIPTION") && struc.getCurrentData("LANGCODE").equals(MicUtil.getMaxVar("BASELANGUAGE"))) {
			return 3;
		}
		return 1;
	}

	public void setAdditionalData(MboSetRemote MboSet, String tableName)
	throws MXException, RemoteException {
	}
	/**
	 *
	 * processing attachments information
	 *
	 */
	public void setAttachments()
	throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering setAttachments");

		try {
			String internalUrlType = "FILE";

			// a null url type is FILE unless there is no document data
			if (struc.isCurrentDataNull("URLTYPE")) {
				if (struc.isCurrentDataNull("DOCUMENTDATA") && struc.isCurrentDataNull("DOCUMENTPART")) {
					internalUrlType="WWW";
				}
				String externalUrlType = MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("URLTYPE", internalUrlType, mbo);

				mbo.setValue("urltype", externalUrlType, 38L);
			} else {
				internalUrlType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("URLTYPE", struc.getCurrentData("URLTYPE"));
			}

			// Non-file links only need the URL: NEWURLNAME defaults to the URL name and ADDINFO to
			// true.
			if (!("FILE".equals(internalUrlType))) {
				if (INTEGRATIONLOGGER.isDebugEnabled()) {
					INTEGRATIONLOGGER.debug("No attached document " + struc.getCurrentData("URLNAME"));
				}
				mbo.setValue("urlname", struc.getCurrentData("URLNAME"), 38L);
				mbo.setValue("newurlname", struc.isCurrentDataNull("NEWURLNAME") ? mbo.getString("urlname") : struc.getCurrentData("NEWURLNAME"),38L);
				mbo.setValue("addinfo", struc.isCurrentDataNull("ADDINFO") ? true : struc.getCurrentDataAsBoolean("ADDINFO"),38L);
			} else {

				byte[] docData = null;
				// get the appropriate document data either from request body or separate part
				if (!struc.isCurrentDataNull("DOCUMENTDATA")) {
					docData = struc.getCurrentDataAsBytes("DOCUMENTDATA");
				} else if (!struc.isCurrentDataNull("DOCUMENTPART")) {
					MPPartInfo partInfo = getJsonRequest().getPart(struc.getCurrentData("DOCUMENTPART"));
					if (partInfo!=null) {
						docData = partInfo.getData();
					}
				}

				if (docData!=null) {
					checkDocumnetMaxSize(docData);
				}

				if (INTEGRATIONLOGGER.isDebugEnabled()) {
					INTEGRATIONLOGGER.debug("processing attached document " + struc.getCurrentData("URLNAME"));
				}
				String fullPath = null;

				// Where the file name comes from: with bytes, the store builds a qualified name
				// from URLNAME with whitespace removed, so "my file.pdf" becomes "myfile.pdf".
				// Without bytes it comes from DOCINFOID, from a DOCINFO lookup by URL name when
				// ADDINFO is absent, or from the stripped URLNAME.
				if (docData!=null) {
					fullPath = docStore.getAttachmentQualifiedName(mbo,struc.isCurrentDataNull("URLNAME") ?  null : struc.getCurrentData("URLNAME").replaceAll("\\s", ""));
				} else if (!struc.isCurrentDataNull("DOCINFOID")) {
					mbo.setValue("DOCINFOID", struc.getCurrentDataAsLong("DOCINFOID"), 38L);
				} else if (!struc.isInCurrentData("ADDINFO")) {
					// look up an existing document by its url name
					MboSetRemote msr = MXServer.getMXServer().getMboSet("DOCINFO", mbo.getUserInfo());
					try {
						String urlName = struc.getCurrentData("URLNAME");
						// Single quotes in the name are doubled before it is put into the where
						// clause.
						msr.setWhere("urlname='" + (urlName == null ? null : urlName.replace("'", "''")) + "'");

						MboRemote docInfoMbo = msr.moveFirst();
						if (docInfoMbo==null) {
							String[] params = {struc.getCurrentData("URLNAME")};
							throw new MXApplicationException("iface","nodocinfo",params);
						}
						mbo.setValue("DOCINFOID", docInfoMbo.getUniqueIDValue(), 38L);
					} finally {
						if (msr != null) {
							msr.cleanup();
						}
					}
				} else {
					fullPath = struc.isCurrentDataNull("URLNAME") ?  null : struc.getCurrentData("URLNAME").replaceAll("\\s", "");
				}

				if (INTEGRATIONLOGGER.isDebugEnabled()) {
					INTEGRATIONLOGGER.debug("full path="+fullPath);
				}
				if (fullPath != null) {
					mbo.setValue("urlname", fullPath, 38L);
					mbo.setValue("newurlname", fullPath, 38L);
				}

				if (docData==null) {
					if (struc.isInCurrentData("ADDINFO")) {
						mbo.setValue("addinfo", struc.getCurrentDataAsBoolean("ADDINFO"), 38L);
					} else {
						mbo.setValue("addinfo", false, 38L);
					}
				} else {
					mbo.setValue("addinfo", true, 38L);
				}

				// The bytes are only queued here, keyed by full path; writeAttachments stores them
				// after the whole request succeeds.
				if (docData!=null) {
					String mimeType = OslcAttachmentHandler.getContentTypeFrom(mbo);
					attachmentMimeTypes.put(fullPath, mimeType);
					attachmentData.put(fullPath, docData);
				}
			}
		} catch (MXException e) {
			// In REST edit mode without save-edit, a failed attachment deletes the doclink so no
			// link is left without a document.
			if (isRESTEditMode() && !struc.isSaveEditMode()) {
				mbo.delete();
			}
			throw e;
		}
		INTEGRATIONLOGGER.debug("Leaving setAttachments");
	}

	/**
	*
	* If an attachment exists check to make sure it is within the maxsize in megabytes specified by the doclink maxfilesize property
	*
	* An exception will be thrown if the attachment exceeds the maxsize boundary
	*
	* @param document
	* @throws MXException
	* @throws RemoteException
	*/
	public void checkDocumnetMaxSize(byte[] document) throws MXException, RemoteException {
		// the max size defaults to 10 megabytes
		String propName = "mxe.int.doclink.maxfilesize";
		// API requests use mxe.doclink.maxfilesize, others mxe.int.doclink.maxfilesize; the value
		// is read as megabytes.
		if (IntegrationContext.getCurrentContext()!=null && IntegrationContext.getCurrentContext().getProperty("API")!=null && IntegrationContext.getCurrentContext().getIntegerProperty("API").intValue()==1) {
			propName = "mxe.doclink.maxfilesize";
		}

		String  maxSizeMB = MXServer.getMXServer().getProperty(propName);
		int maxMegsNumber;
		int maxSize ;
		// The limit is megabytes times 1048576, so 5 gives 5242880 bytes. An empty or missing
		// property means 10 MB, a value that is not a number throws, and zero or less turns the
		// check off.
		if (maxSizeMB != null && !maxSizeMB.equals("")) {
			maxMegsNumber = new Integer(maxSizeMB).intValue();
			maxSize = maxMegsNumber*1024*1024;
		} else {
			maxMegsNumber = 10;
			maxSize = 10485760;
		}
		int docSize = document.length;
		if (docSize > maxSize && maxSize > 0) {
			Object[] params = {(new Integer(maxMegsNumber)).toString()};
			throw new MXApplicationException("jspmessages", "contentLengthExceedsLimit", params);
		}
	}
	/**
	 * gets the next unique file name given a directory and a filename
	 * uses a timestamp to be unique
	 *
	 * @param directory Directory
	 * @param fileName File name
	 *
	 * @return The next file name
	 *
	 * @exception MXException MXException
	 * @exception RemoteException RemoteException
	 */
	public String getAttachmentFileName(String directory, String fileName)
	throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering getAttachmentFileName");
		if (INTEGRATIONLOGGER.isDebugEnabled()) {
			INTEGRATIONLOGGER.debug("Directory " + directory);
			INTEGRATIONLOGGER.debug("File name " + fileName);
		}
		String extension = "";
		if (fileName != null) {
			// Directory parts are removed, the name is checked, and the extension is split off at
			// the last dot. A name whose only dot comes first, such as ".profile", keeps its full
			// name and gets no extension.
			fileName = new File(fileName).getName();
			// Validate the filebeingattached for valid chars
			if (fileName != null) {
				validateFileName(fileName);
				int index = fileName.lastIndexOf(".");
				if (index > 0) {
					extension = fileName.substring(index);
					fileName = fileName.substring(0, index);
				}
			}
		}
		String uniqueFile = "";
		String uniqueFileName = "";
		File f;
		// Appends the current milliseconds, so "report.pdf" in directory d becomes
		// d/report<millis>.pdf, and loops until no file with that name exists; a null name becomes
		// just the milliseconds.
		do {
			long timeInMillis = new Date().getTime();

			if (fileName == null) {
				uniqueFileName = timeInMillis + "";
			} else {
				uniqueFileName = fileName + timeInMillis + extension;
			}
			uniqueFile = directory + File.separator + uniqueFileName;
			f = new File(uniqueFile);
		} while (f.exists());
		INTEGRATIONLOGGER.debug("Leaving getAttachmentFileName");
		return uniqueFile;
	}
	/**
	 * Validate whether the fileName contains any invalid character or back slash.
	 * Check for bad extentions
	 */
	private void validateFileName(String fileName)
	throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering validateFileName");
		String invalidCharacters = null;
		String[] invalidChars = null;
		String invalidLeadingCharacters = null;
		String[] invalidLeadingChars = null;
		try {
			// A missing or unreadable properties file is only logged; the character checks are
			// then skipped, but the extension check still runs.
			InputStream invalidfilename = getClass().getResourceAsStream("/invalidAttachmentFilename.properties");
			Properties invalidcharProp = new Properties();
			invalidcharProp.load(invalidfilename);
			invalidCharacters =
				invalidcharProp.getProperty("mxe.doclink.filename.invalidCharacters");
			invalidLeadingCharacters =
				invalidcharProp.getProperty("mxe.doclink.filename.invalidLeadingCharacters");

		}
		catch (Exception e) {
			INTEGRATIONLOGGER.error("File invalidAttachmentFilename.properties doesn't exist ", e);
		}
		// Both lists are comma separated and each entry is trimmed before matching, anywhere in
		// the name for the first list and at the start for the second.
		if (invalidCharacters != null) {
			invalidChars = invalidCharacters.split(",");
			for (int i = 0; i < invalidChars.length; i++) {
				if (fileName.indexOf(invalidChars[i].trim()) != -1) {
					Object[] params = {invalidChars[i]};
					throw new MXApplicationException("doclink", "errorattachdocinvalidchars", params);
				}
			}
		}
		if (invalidLeadingCharacters != null) {
			invalidLeadingChars = invalidLeadingCharacters.split(",");
			for (int i = 0; i < invalidLeadingChars.length; i++) {
				if (fileName.startsWith(invalidLeadingChars[i].trim())) {
					Object[] params = {invalidLeadingChars[i]};
					throw new MXApplicationException("doclink",
					"errordoclinkinvalidleadingchars",
					params);
				}
			}
		}
		// check for bad file extentions
		OslcUtils.validateAttachmentExt(fileName);
		INTEGRATIONLOGGER.debug("Leaving validateFileName");
	}

	/**
	 * hook for rules applied to the inbound data
	 */
	protected void applyXMLRules()
	throws MXException, RemoteException {
	}
	/**
	 * hook for deployment manager rules
	 *
	 * @param data
	 * @param info
	 * @throws MXException
	 */
	protected void applyDMRules(StructureData data, UserInfo info)
	throws MXException, RemoteException {
	}
	/**
	 * hook for rules applied to a processed mbo
	 *
	 * @param ruleMbo
	 * @param hpath
	 * @throws MXException
	 */
	protected int applyMboRules(MboRemote ruleMbo, String hpath)
	throws MXException, RemoteException {
		return 1;
	}
	/**
	 *
	 * on requests we allow defined exits to be called
	 */
	protected void callMboExit() throws MXException, RemoteException {
	}
	/**
	 * this method is invoked to allow for behaviour differences on external system for handling self referencing structures
	 *
	 * @param childInfo
	 * @param mdi
	 */
	protected boolean skipSelfreferencing(MosDetailInfo childInfo, MosDetailInfo mdi)
	throws MXException, RemoteException {
		// In a self-referencing structure a child of the same object as its parent is skipped,
		// because processExternalData already visits those records through the hierarchy list.
		if (getInterDD().getMosInfo(mosName).isSelfReferencing() && childInfo.getObjectName().equals(mdi.getObjectName())) {
			return true;
		}
		return false;
	}

	/**
	 * marks the autokey attributes that come with the data so they are not autokeyed
	 *
	 * @param set
	 * @param info
	 *
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void setAutokeyFlag(MboSetRemote set, MosDetailInfo info)
	throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering setAutokeyFlag");
		
		// Invocation channel processing leaves autokey settings untouched.
		if ( invokeResponse) {
			INTEGRATIONLOGGER.debug("Skipping autokey for Invoke Channel");
			return;
		}	
		java.util.List<String> keys = info.getAutokeyCols();
		if (keys != null && !keys.isEmpty()) {
			((MboSet)set).clearIgnoredAutokeyAttrs();
			for (int l = 0; l < keys.size(); l++) {
				String name = keys.get(l);
				if (struc.isInCurrentData(name) && (
						!info.getColumns().get(name).isRestricted())) {
					((MboSet)set).ignoreAutokeyAttr(name, true);
				}
			}
			INTEGRATIONLOGGER.debug("Leaving setAutokeyFlag");
		} else {
			return;
		}
	}

	/**
	 *
	 * As a general rule we always assume this nomenclature for the org site
	 */
	public String getOrg() {
		// Column names passed to MicUtil.validateOrgSite and returned by getOrgSiteColumn;
		// subclasses can override them for objects with other column names.
		return "ORGID";
	}
	public String getSite() {
		return "SITEID";
	}
	public String getItemSet() {
		return "ITEMSETID";
	}

	public String getCompanySet() {
		return "COMPANYSETID";
	}

	public long getAccessModifier() {
		return accessModifier;
	}

	public void setAccessModifier(long amd) {
		accessModifier = amd;
	}
	public void setSkipSetFields(String field) {
		// Each call adds a name; duplicates are kept, which does not affect the contains check in
		// createMboSet.
		skipKeyFields.add(field);
	}
	public void setValidOrgSite(boolean v) {
		validOrgSite = v;
	}

	/**
	 * will find the matching target mbo based on the structure's key values
	 *
	 * @param mdi
	 * @return
	 * @throws MXException
	 * @throws RemoteException
	 */
	public MboRemote findTargetMbo(MosDetailInfo mdi) throws MXException, RemoteException {
		// Returns null when no target map was supplied, and addMaximoObject or updateMaximoObject
		// then add or look up the object as usual.
		String key = MboXMLUtil.getFullKeyValue(targetMboSet.getMboSetInfo(), getKeyArray(mdi.getObjectName()), struc);
		if (targetMbos == null) {
			return null;
		}
		return targetMbos.get(key);
	}
	protected void buildResponse(MboRemote mbo, int itr, int size) throws MXException, RemoteException {
		if (mbo!=null) {
			// The context always receives the record's unique id, taken from the real object struc
			// kept for a non-persistent primary, even when no reply is needed.
			boolean isPersistent = getMboServer().getMaximoDD().getMboSetInfo(mbo.getName()).isPersistent();
			if (isPersistent) {
				IntegrationContext.getCurrentContext().setProperty("uniqueid", mbo.getUniqueIDValue());
			} else {
				MboRemote realMbo = struc.getRealMbo(mbo.getName());
				if (realMbo!=null) {
					IntegrationContext.getCurrentContext().setProperty("uniqueid",realMbo.getUniqueIDValue());
				}
			}
		}
		if(!replyRequired) { return; }
		
		int state = 0;
		if(struc instanceof OslcJSONStructureData) {
			useJSON = true;
		}

		if(!useJSON) {
			// 1 = first, 2 = middle, 3 = last, 4 = only record
			if(responseStruc == null) {
				if(itr == size - 1) {
					state = 4;
				} else {
					state = 1;
				}
			} else if(itr == size - 1) {
				state = 3;
			} else {
				state = 2;
			}
			if(state == 1 || state == 4) {
				responseStruc = new MBOStAXStructure();

				try {
					byteOutputStream = new ByteArrayOutputStream();
					writer = StAXUtil.initalizeStAX(byteOutputStream);

					String top = struc.getRootName() + "Response";
					StAXUtil.createHeaderElements(writer, top);
					//set headers
					StAXUtil.setCommonContentAttributes(writer, getUserInfo().getLangCode());
				} catch (XMLStreamException e) {
					throw new MXApplicationException("iface", "xmlstrm",e);
				}
			}
		}
		if (mbo != null) {
			String[] keys = null;
			boolean fullResponse = false;
			// A full response lists the structure's response keys and is used when
			// mxe.int.keyresponse or the context's syncresponse is "1"; otherwise only the
			// object's key attributes are written.
			String createResponse = MXServer.getMXServer().getProperty("mxe.int.keyresponse",Locale.getDefault().getLanguage());
			if (createResponse != null && createResponse.equals("1")) {
					fullResponse = true;
			}
			Object userReq = IntegrationContext.getCurrentContext().getProperty("syncresponse");
			if (userReq!=null && ((String)userReq).equals("1")) {
				fullResponse = true;
			}
			if (fullResponse) {
				keys = getInterDD().getMosInfo(mosName).getPrimaryMosDetailInfo().getResponseKeys();
				if (!useJSON) {
					responseStruc.serializeMboAsKeySet(writer, mbo, state, keys,mosName);
				}
			} else {
				keys = MicUtil.getKeyArray(mbo.getName());
				if (!useJSON) {
					responseStruc.serializeMboAsKeySet(writer, mbo, state, keys);
				}
			}
			// In JSON each record becomes an object of lower-case key names to typed values, added
			// to responseArray.
			if (useJSON) {
				JSONObject jo = new JSONObject();
				for (int i=0; i<keys.length; i++) {
					String key = keys[i];
					jo.put(key.toLowerCase(), ConversionUtil.getMboValueAsObject(key, mbo, mbo.getMboValueInfoStatic(key).getTypeAsInt()));
				}
				if (responseArray==null) {
					responseArray = new JSONArray();
				}
				responseArray.add(jo);
			}
			if (responseMbos==null) {
				this.responseMbos = new ArrayList<MboRemote>();
			}
			this.responseMbos.add(mbo);
		}
		if(useJSON) { return; }
		// The writer is closed once the last record's tail is written, and endWritten keeps
		// buildResponseEnd from writing it again.
		if(state == 3 || state == 4) {
			try {
				StAXUtil.createTailElements(writer, true);
				endWritten = true;
			} catch (XMLStreamException e) {
				throw new MXApplicationException("iface", "xmlstrm", e);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (XMLStreamException stre) {
						INTEGRATIONLOGGER.error(stre.getMessage(),stre);
					}
				}
			}
		}
	}
	/**
	 *
	 * Called from processExternalData, completes the response if it is still open
	 */
	protected void buildResponseEnd() throws MXException, RemoteException {
		// Closes a response that was opened but whose last record never wrote the tail, for
		// example because it was skipped. When any record was written, one more element is ended
		// before the tail.
		if(!replyRequired || endWritten || responseStruc==null) {
			return;
		}
		try {
			if (this.responseMbos!=null) {
				writer.writeEndElement();
			}
			StAXUtil.createTailElements(writer, true);
		} catch (XMLStreamException e) {
			throw new MXApplicationException("iface", "xmlstrm", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (XMLStreamException stre) {
					INTEGRATIONLOGGER.error(stre.getMessage(),stre);
				}
			}
		}
	}
	protected byte[] processResponse() throws MXException, RemoteException {
		if(!replyRequired) { return null; }
		byte[] resp = null;
		if (useJSON) {

			// An empty JSON array or an XML writer that was never opened gives a null response.
			if (responseArray==null || responseArray.isEmpty()) {
				return null;
			} else {
				resp = OslcUtils.jsonarrayToBytes(this.responseArray);
			}
		} else {
			if (byteOutputStream==null) {
				return null;
			} else {
				resp = byteOutputStream.toByteArray();

				if (IntegrationContext.getCurrentContext()!=null) {
					Object userReq = IntegrationContext.getCurrentContext().getProperty("syncresponse");
					// The XML bytes are also stored in the context as internalresponse unless
					// syncresponse is set to something other than "1".
					if (userReq==null || ((String)userReq).equals("1")) {
						IntegrationContext.getCurrentContext().setProperty("internalresponse",resp);
					}
				}
			}
		}
		return resp;
	}
	public void afterProcess() throws MXException, RemoteException {

	}

	public void writeAttachments() throws MXException, RemoteException {

		// Preview requests never store files, even though their bytes were queued.
		if (userInfo.isPreview()) {
			return;
		}
		Iterator itr = this.attachmentData.keySet().iterator();
		while (itr.hasNext()) {
			String fullPath = (String)itr.next();
			byte[] data = attachmentData.get(fullPath);
			this.docStore.createAttachment(fullPath, data, attachmentMimeTypes.get(fullPath));
		}
	}
	public void afterReplace(MboRemote child) throws MXException, RemoteException {
		// Objects the request did not select and that are not already marked for deletion are
		// deleted, which is how Replace drops children missing from the data.
		if (!child.isSelected() && !child.toBeDeleted()) {
			child.delete();
		}
	}
	/**
	 *
	 * returns the org/site column name matching the site org type of the primary object
	 *
	 * @return
	 * @throws MXException
	 * @throws RemoteException
	 */
	protected String getOrgSiteColumn() throws MXException, RemoteException {
		int type = 0;
		String primaryObjectName = getInterDD().getMosInfo(mosName).getPrimaryMosDetailInfo().getObjectName();
		type = MXServer.getMXServer().getMaximoDD().getMboSetInfo(primaryObjectName).getSiteOrgType();

		// Maps the primary object's site-org type to a column name: 3 to the item set column, 4 to
		// the company set, 2, 10 and 7 to the org, 1 and 8 to the site, and any other type to
		// null.
		if (type == 0 ||
				type == 11 ||
				type == 9 ||
				type == 6 ||
				type == 5)
		{
			return null;
		} else if (type == 3)
		{
			return getItemSet();
		} else if (type == 4)
		{
			return getCompanySet();
		} else if (type == 2 ||
				type == 10 ||
				type == 7)
		{
			return getOrg();
		} else if (type == 1 ||
				type == 8)
		{
			return getSite();
		}
		return null;
	}

	/**
	 *
	 * sets the classstructureid from the hierarchy path in the data
	 *
	 */
	protected void setClassStructureId() throws MXException, RemoteException {
		// Does nothing without HIERARCHYPATH; an unknown path fails, and the value is only set
		// when it differs from the current one, which avoids triggering field logic.
		if (!struc.isCurrentDataNull("HIERARCHYPATH")) {
			String hierarchyPath = struc.getCurrentData("HIERARCHYPATH");

			if (INTEGRATIONLOGGER.isDebugEnabled()) {
				INTEGRATIONLOGGER.debug("hierarchypath="+hierarchyPath);
			}

			String classStructureId = getClassStructureId(hierarchyPath);
			if (classStructureId==null) {
				throw new MXApplicationException("iface", "invalid_hierarchypath",new String[] {hierarchyPath});
			}
			if (INTEGRATIONLOGGER.isDebugEnabled()) {
				INTEGRATIONLOGGER.debug("Got classStructureId:"+classStructureId);
			}

			if (!classStructureId.equals(mbo.getString("classstructureid"))) {
				mbo.setValue("classstructureid", classStructureId, 38L);
			}
		}
	}
	private String getClassStructureId(String hierarchyPath) throws MXException, RemoteException {
		AssetCatalogServiceRemote assetCatalogSvc = (AssetCatalogServiceRemote) MXServer.getMXServer().lookup("ASSETCATALOG");
		MboRemote classStructure = assetCatalogSvc.getClassStructureFromPath(getUserInfo(), hierarchyPath);
		if (classStructure==null) {
			return null;
		}
		MboSetRemote classStructSet = classStructure.getThisMboSet();
		// more than one match: narrow down by org and site
		if (classStructSet.getMbo(1)!=null && !struc.isCurrentDataNull("ORGID")) {
			String siteid = null;
			String orgid = struc.getCurrentData("ORGID");
			if (orgid!=null && !orgid.equals("")) {
				if (!struc.isCurrentDataNull("SITEID")) {
					siteid = struc.getCurrentData("SITEID");
					if (siteid!=null && !siteid.equals("")) {
						classStructure = assetCatalogSvc.getClassStructureFromPath(getUserInfo(), hierarchyPath, orgid, siteid);
						if (classStructure!=null) {
							return classStructure.getString("classstructureid");
						}
					}
				}
				classStructure = assetCatalogSvc.getClassStructureFromPath(getUserInfo(), hierarchyPath, orgid, null);
				if (classStructure==null) {
					return null;
				}
			}
		}
		if (classStructure!=null) {
			return classStructure.getString("classstructureid");
		}
		return null;
	}

	private List<String> getDeleteForInsertList(StructureObject data) {
		String repl = data.getAttr("deleteForInsert");
		if (repl == null) {
			return null;
		}
		ArrayList<String> theReturn = new ArrayList<String>();
		// Empty entries are dropped and the rest are not trimmed, so "A,,B" gives A and B, while
		// "A, B" gives A and " B".
		StringTokenizer st = new StringTokenizer(repl, ",", false);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			theReturn.add(token);
		}
		return theReturn;
	}

	public boolean isBranchFilterOn() {
		// False for requests without a JSON request, so branch filtering only applies to JSON API
		// calls.
		return getJsonRequest() != null ? getJsonRequest().isBranchFilterOn() : false;
	}
}
