/*
 * Collects static helpers that the OSLC provider layer calls to turn HTTP requests into Mbo set
 * queries and to turn Mbos back into JSON, CSV or RDF. Query parameters are translated into QBE
 * entries or user where clauses on an MboSetRemote: where, orderBy, time-line ranges, domain
 * filters and not-in lists. Property selections are parsed into maps keyed by qualified names, and
 * resource ids are built from key values and Base64-encoded for use in URIs. Other helpers resolve
 * the public base URL, convert values between ISO and locale formats, store and check CSRF tokens,
 * set CORS headers and send uploaded files to an ICAP virus scanner. The only shared state is two
 * random sources, a fixed option table and constant names; every method is static and most read
 * configuration from MXServer or the current IntegrationContext on each call.
 */
package com.ibm.tivoli.maximo.oslc;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.impl.PropertyImpl;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.oslc.query.parser.select.ParseException;
import com.ibm.oslc.query.parser.symbols.IOslcProperty;
import com.ibm.oslc.query.parser.symbols.IOslcTerm;
import com.ibm.tivoli.maximo.antivirus.exceptions.AVScannerException;
import com.ibm.tivoli.maximo.antivirus.exceptions.ConfigException;
import com.ibm.tivoli.maximo.antivirus.exceptions.ParsingException;
import com.ibm.tivoli.maximo.antivirus.impl.icap.AVScannerICAP;
import com.ibm.tivoli.maximo.antivirus.impl.icap.net.GenericClientResponse;
import com.ibm.tivoli.maximo.antivirus.interfaces.AVScanner;
import com.ibm.tivoli.maximo.antivirus.interfaces.AVScannerResult;
import com.ibm.tivoli.maximo.antivirus.interfaces.Infection;
import com.ibm.tivoli.maximo.antivirus.interfaces.Violation;
import com.ibm.tivoli.maximo.notification.MessageTemplateCache;
import com.ibm.tivoli.maximo.notification.MessageTemplateInfo;
import com.ibm.tivoli.maximo.notification.OSEventCache;
import com.ibm.tivoli.maximo.notification.OSEventInfo;
import com.ibm.tivoli.maximo.oslc.consumer.OslcConstants;
import com.ibm.tivoli.maximo.oslc.provider.AttachmentStorage;
import com.ibm.tivoli.maximo.oslc.provider.DomainMetaCache;
import com.ibm.tivoli.maximo.oslc.provider.LocalURIGenerator;
import com.ibm.tivoli.maximo.oslc.provider.LocalURIResolver;
import com.ibm.tivoli.maximo.oslc.provider.OSOslcJsonSerializer;
import com.ibm.tivoli.maximo.oslc.provider.OslcChildQueryHandler;
import com.ibm.tivoli.maximo.oslc.provider.OslcFlatFileHandler;
import com.ibm.tivoli.maximo.oslc.provider.OslcJsonSchemaGenerator;
import com.ibm.tivoli.maximo.oslc.provider.OslcNsPrefixCache;
import com.ibm.tivoli.maximo.oslc.provider.OslcOrderedPropMap;
import com.ibm.tivoli.maximo.oslc.provider.OslcPropMap;
import com.ibm.tivoli.maximo.oslc.provider.OslcQueryHandler;
import com.ibm.tivoli.maximo.oslc.provider.OslcRequest;
import com.ibm.tivoli.maximo.oslc.provider.OslcResourceCache;
import com.ibm.tivoli.maximo.oslc.provider.OslcResourceInfo;
import com.ibm.tivoli.maximo.oslc.provider.OslcResourceProperty;
import com.ibm.tivoli.maximo.oslc.provider.OslcResourceResponse;
import com.ibm.tivoli.oslc.Constants;
import com.ibm.tivoli.oslc.InvalidPageReferenceException;
import com.ibm.tivoli.oslc.InvalidPageSizeException;
import com.ibm.tivoli.oslc.InvalidRulePropertyException;
import com.ibm.tivoli.oslc.OslcQuery;
import com.ibm.tivoli.oslc.PropertyInfo;
import com.ibm.tivoli.oslc.RDFUtil;
import com.ibm.tivoli.oslc.RulePropertyInfo;
import com.ibm.tivoli.oslc.ShapeRDFParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.QName;

import psdi.app.signature.SigOptionCache;
import psdi.common.condition.MaxCondition;
import psdi.common.context.UIContext;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.ConversionUtil;
import psdi.iface.mos.MboSetIterator;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.util.SecurityUtil;
import psdi.mbo.ALNDomainCache;
import psdi.mbo.ALNDomainInfo;
import psdi.mbo.DomainInfo;
import psdi.mbo.MAXTABLEDomainInfo;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboUtils;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.mbo.NUMERICDomainInfo;
import psdi.mbo.NumericDomainCache;
import psdi.mbo.RelationInfo;
import psdi.mbo.SYNONYMDomainInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.SynonymDomainCache;
import psdi.mbo.Translate;
import psdi.security.Profile;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.MaxType;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Provides utility methods for the OSLC implementation.
 */
public class OslcUtils {

	/**
	 * Non-cryptographic source shared by generateUniqueID, generateESID and generateRandomID; the
	 * ids drawn from it are short decimal numbers.
	 */
	private static Random random = new Random();

	/**
	 * Path segment that resolveURIToWhere looks for in a URI; everything up to and including it is
	 * cut off before the resource path is tokenized.
	 */
	public static String OSLC_CONTEXT = "oslc";

	/**
	 * Levels returned by getOrgSiteLevel. When looking up domain descriptions, setDomainImplicits
	 * reads orgid only at ORG_LEVEL and reads both orgid and siteid at SITE_LEVEL.
	 */
	public static final int SYSTEM_LEVEL = 0;
	public static final int ORG_LEVEL = 1;
	public static final int SITE_LEVEL = 2;

	public static final String MBO_INDEX = "restmboindex";

	public static final String HREF = "href";

	public static final String LOCALREF = "localref";
	public static final String ID = "_id";

	/**
	 * Qualified name of the _id property in the SPI namespace. Its toString form is
	 * {namespace}_id, the same shape as the keys that the property-map builders put into their
	 * maps.
	 */
	public static final QName OBJID = new QName(
			OslcConstants.SPI_NS.getURI(),
			ID);

	
	public static final String APIMBOCORRELATIONID = "apimbocorrelationid";
	public static final String APIOBJPATH = "apiobjpath"; 
	public static final String BULKID = "_bulkid";

	/**
	 * getLocalResourceId rewrites each '/' inside a key value as this token, and
	 * tokenizeResourceId rewrites it back, so that splitting a clear-text id on '/' separates only
	 * path and keys.
	 */
	public static final String KEY_SEP_ENCODETOKEN = "\"sp\"";
	/**
	 * Separator between the object path and the key values in a clear-text resource id, the same
	 * character tokenizeResourceId splits on.
	 */
	public static final char KEY_SEP_CHAR = '/';

	/**
	 * CSRFTOKEN is also the attribute name that persistCSRFToken writes and validateCSRFToken
	 * queries in the APICSRFTOKEN set.
	 */
	public static final String CSRFTOKEN = "csrftoken";
	public static final String MXTOKEN = "__mxtoken";
	public static final String MXUSER = "__mxuser";
	
	public static final String MT_TENANTCODE_HEADER = "tenantcode";
	public static final String MT_TENANTCODE_QP = "_tenantcode";

	public static final String API_INIT_REQUEST = "apiinitrequest";
	public static final String API_FLAG = "API";

	public static final String APP_SERVER_SECURITY = "appserversecurity";

	public static final String LOOKUP_SRC_ATTR = "lookupsrcattr";

	public static final String API_KEY = "apikey";

	public static final String ADD_LOCALIZED_REP = "addlocalizedrep";

	public static final String ADD_SCHEMA = "addschema";
	
	public static final String QUERY_LOCALIZED = "querylocalized";
	public static final String AS_USER = "asuser";
	public static final String ADD_DOMAIN_DESC = "adddomdesc";
	
	public static final String SELF_REF_DUP = "selfrefrel";
	public static final String SELF_REF_REL = "selfrefrel";
	public static final String SELF_REF = "selfref";
	public static final String LOCALIZED_DATE = "localizeddate";
	
	public static final String SET_VALUE_MODE = "setvaluemode";
	
	/**
	 * Stored as the string form of a QName, {namespace}_allheaderprops_, so it can be compared
	 * directly with the QName-string keys of property maps.
	 */
	public static final String ALL_HEADER_PROPS = new QName(OslcConstants.SPI_NS.getURI(), "_allheaderprops_").toString();
	
	
	/**
	 * Lookup table for getYNCOptionValue, filled once by the static block below. Each option name
	 * maps to its own single-bit value.
	 */
	private static final Map<String,Integer> yncOptions=new HashMap<String,Integer>();

	public static final String ENABLE_SESSION = "enablesession";
	public static final String SET_VALUE_MBO = "setvaluerootmbo";
	public static final String GUESTUSER = "MGUEST";
	public static final String GUESTID = "guestid";
	public static final String IGNORECOLLECTIONREF = "ignorecollectionref";
	public static final String IGNOREKEYREF = "ignorekeyref";
	public static final String IGNOREROWSTAMP = "ignorers";
	/**
	 * Both durations are counted in seconds: 604800 is 7 × 86400 and 172800 is 2 × 86400.
	 */
	public static final int SEVENDAYCACHE = 604800;
	public static final int TWODAYCACHE = 172800;
	public static final String WHOAMIAPI = "whoamiapi";
	public static final String ADD_REL_TO_SCHEMA = "addreltoschema";
	public static final String SELFREF = "selfref";
	public static final String APPS = "apps";
	public static final String OSLCCTX = "oslcctx";
	public static final String MBOSETLIMITCOUNT = "mbosetlimitcount";
	public static final String BRANCH_FILTER = "branchfilter";
	public static final String API_ERRORS = "apierrors";
	public static final String ADD_ACTION = "act";
	public static final String CLIENT_CERT = "client_cert";

	static{
		// The values are the powers of two from 1 to 128, so no two options share a bit and
		// several options can be combined in one int.
		yncOptions.put("close", 1);
		yncOptions.put("ok", 2);
		yncOptions.put("cancel", 4);
		yncOptions.put("yes", 8);
		yncOptions.put("no", 16);
		yncOptions.put("warning", 32);
		yncOptions.put("stop", 64);
		yncOptions.put("exclamation", 128);
	}

	/**
	 * Cryptographically strong source used only by generateCSRFToken and generateApiKeyToken.
	 */
	private static SecureRandom secureRandom = new SecureRandom();

	/**
	 * Returns 130 random bits written in base 32. Each base-32 digit carries 5 bits, so the token
	 * has at most 26 characters, and fewer when the leading bits are zero.
	 */
	public static String generateCSRFToken() {
		return new BigInteger(130, secureRandom).toString(32);
	}

	/**
	 * Same scheme as generateCSRFToken with 200 bits, which gives at most 40 base-32 characters.
	 */
	public static String generateApiKeyToken() {
		return new BigInteger(200, secureRandom).toString(32);
	}
	
	/**
	 * Converts the passed date to a String using the current
	 * AppService level system formats and the locale
	 * specified by the client. This method will handle data
	 * and dateTime formatting and it will also handle situations
	 * where the value in the mbo is time only.
	 * 
	 */
	public static String getLocalizedDateTime(int maxType, Date rawData, Locale l) {
		// Only DATE and DATETIME are tested. Every other type code, not just TIME, falls through
		// to time-only formatting.
		if (maxType == MaxType.DATE) {
			return MXFormat.dateToString(rawData, l);
		} else if (maxType == MaxType.DATETIME) {
			return MXFormat.dateTimeToString(rawData, l);
		} else {
			// or time
			return MXFormat.timeToString(rawData, l);
		}

	}

	/**
	 * gets the where clause for a given KPI 
	 */
	public static String getKPIWhere(String kpiName, UserInfo userInfo) throws RemoteException, MXException {
		MboSetRemote msr = null;
		try {
			// Looks up the KPI definition by name with an '=' QBE and takes its first row. The
			// clause of that row is returned, or null when no row exists. The set is closed in the
			// finally block in every case.
			msr = MXServer.getMXServer().getMboSet("KPIMAIN", userInfo);
			msr.setQbe("kpiname", "="+kpiName);
			MboRemote mr = msr.getMbo(0);
			return mr != null ? mr.getString("clause") : null;
		} finally {
			if (msr != null) {
				msr.close();
			}
		}
	}

	/**
	 * sets a where clause on the given set using a KPI definition
	 * 
	 */
	public static void setKPIWhere(String kpiName, MboSetRemote msr) throws RemoteException, MXException {
		// A KPI with no row or with an empty clause raises kpiisinvalid, so the set is never left
		// without the expected filter.
		String whereClause = getKPIWhere(kpiName, msr.getUserInfo());
		if (whereClause != null && !whereClause.isEmpty()) {
			msr.setUserWhere(whereClause);
		} else {
			Object[] param = {kpiName};
			throw new MXApplicationException("oslc", "kpiisinvalid", param);
		}
	}
	
	
	/**
	 * Retrieves a mbo of collection hop (one or more) from the original/root Mbo
	 * @param mbo 
	 * @param relPath
	 * @return
	 * @throws RemoteException
	 * @throws MXException
	 */
	public static MboRemote getMboForPath(MboRemote mbo, String relPath) throws RemoteException, MXException {
		// A null path returns the root itself. Otherwise each dot-separated segment is one hop:
		// _owner_ (in any case) moves to the current Mbo's owner, and any other segment is a
		// relationship whose first member becomes the next Mbo. For example, 'asset.location'
		// reaches the first member of asset and then the first member of that Mbo's location
		// relationship.
		if (relPath == null) {
			return mbo;
		}

		String[] rels = relPath.split("\\.");

		MboRemote refMbo = mbo;

		for (String rel: rels) {
			if (rel.equalsIgnoreCase("_owner_")) {
				refMbo = refMbo.getOwner();
			} else {
				refMbo = refMbo.getMboSet(rel).getMbo(0); 
			}
		}
		return refMbo;
	}

	/**
	 * Retrieves the Mbo that holds the given attribute, following the relationship
	 * path of a dotted attribute name from the root mbo.
	 * 
	 */
	public static MboRemote getMboForAttribute(MboRemote mbo, String attrName) throws RemoteException, MXException {
		// An attribute without a dot belongs to the root. For 'asset.location.description' the
		// path 'asset.location' is walked and the Mbo two hops away is returned.
		if (attrName.indexOf('.') < 0) {
			return mbo;
		}
		int lastIndex = attrName.lastIndexOf('.');
		String relPath =  attrName.substring(0, lastIndex);

		return getMboForPath(mbo, relPath);
	}


	/**
	 * Convenience form that applies the QBEs without collecting the formatted values.
	 */
	public static void setNotIn(MboSetRemote mboSet, String inClause, String attributeName) throws RemoteException, MXException {
		setNotIn(mboSet, inClause, attributeName, null);
	}
	/**
	 * Implements the bulk-client not in query where clause syntax. This form is:
	 * "["10", "20", "50", "60"]".
	 * 
	 * This implementation sets one "!=" mboset qbe per value, for example
	 * mboSet.setQbe("0/status", "!=10") and mboSet.setQbe("1/status", "!=20").
	 */
	public static void setNotIn(MboSetRemote mboSet, String inClause, String attributeName, JSONArray ja) throws RemoteException, MXException {
		// The attribute may be a dotted path. Its metadata decides whether the values are parsed
		// as integers, parsed as decimals or passed through as text.
		MboValueInfo mvi = getMboMboValueInfoForAttribute(mboSet, attributeName);

		// Strips the list brackets. A quoted list "[10,20]" (quotes included) loses two characters
		// at each end, and a bare [10,20] loses one; both leave 10,20. Tokens are not trimmed, so
		// a value written after ', ' keeps its leading space.
		if (inClause.startsWith("\"[")) {
			inClause = inClause.substring(2,inClause.length()-2);
		} else {
			inClause = inClause.substring(1,inClause.length()-1);
		}
		String[] tokens = inClause.split(",");
		// Integer-like numeric types are parsed with Integer.parseInt. DECIMAL, FLOAT, AMOUNT and
		// DURATION are parsed with Double.parseDouble. Both are then rendered in the user's locale
		// before being placed in the QBE.
		if (mvi.isNumeric()) {
			int maxType = mvi.getTypeAsInt();
			if (maxType != MaxType.DECIMAL
					&& maxType != MaxType.FLOAT
					&& maxType != MaxType.AMOUNT
					&& maxType != MaxType.DURATION) {
				// Each value gets its own QBE entry keyed i/attribute, as the method comment
				// describes, so 10,20 on status gives 0/status '!=10' and 1/status '!=20', and
				// ~NULL~ becomes '!=~NULL~'. When ja is given it receives the formatted value
				// without the '!=' operator, except for ~NULL~, which is added with it.
				int i = 0;
				for (String s: tokens) {
					if (s.equals("~NULL~")) {
						mboSet.setQbe(i+"/"+ attributeName, "!=~NULL~");
						if (ja != null) {
							ja.add("!=~NULL~");
						};
					} else {
						Integer d = Integer.parseInt(s);
						mboSet.setQbe(i+"/"+ attributeName, "!=" + MXFormat.longToString(d.intValue(), mboSet.getUserInfo().getLocale()));
						if (ja != null) {
							ja.add(MXFormat.longToString(d.intValue(), mboSet.getUserInfo().getLocale()));
						};
					}
					i++;
				}
			} else {
				// Decimal branch: '1.5' parses to 1.5 and is rendered with MXFormat.doubleToString
				// in the user's locale, both in the QBE and in ja.
				int i = 0;
				for (String s: tokens) {
					if (s.equals("~NULL~")) {
						mboSet.setQbe(i+"/"+ attributeName, "!=~NULL~");
						if (ja != null) {
							ja.add("!=~NULL~");
						};
					} else {
						Double d = Double.parseDouble(s);
						mboSet.setQbe(i+"/"+ attributeName, "!=" + MXFormat.doubleToString(d, mboSet.getUserInfo().getLocale()));
						if (ja != null) {
							ja.add(MXFormat.doubleToString(d, mboSet.getUserInfo().getLocale()));
						};
					}
					i++;
				}
			}
		} else {
			// Non-numeric values go into the QBE exactly as received, with no locale conversion.
			int i = 0;
			for (String s: tokens) {
				if (s.equals("~NULL~")) {
					mboSet.setQbe(i+"/"+ attributeName, "!=~NULL~");
					if (ja != null) {
						ja.add("!=~NULL~");
					};
				} else {
					mboSet.setQbe(i+"/"+ attributeName, "!=" + s);
					if (ja != null) {
						ja.add(s);
					};
				}
				i++;
			}
		}
	}

	/**
	 * Builds the JSON message for a notification history row. Its intobjectname and eventname
	 * select the event's message template, and the Mbo reached through the _objectid_ relationship
	 * fills that template in.
	 */
	public static JSONObject getNotificationHistMessage(MboRemote notfMbo) throws RemoteException, MXException {
		String osName = notfMbo.getString("intobjectname");
		String eventName = notfMbo.getString("eventname");
		OSEventInfo eventInfo = OSEventCache.getInstance().getEventInfo(osName, eventName);
		String msgTemplate = null;
		MessageTemplateInfo mti = null;
		if (eventInfo != null) {
			msgTemplate = eventInfo.getMessageTemplate();
			mti = MessageTemplateCache.getInstance().getMessageTemplate(msgTemplate);
		} 

		MboRemote mbo = notfMbo.getMboSet("_objectid_").getMbo(0); 
		/*
		 * resolve the text template with the Mbo
		 */
		ObjectStructureCache.getInstance().getMosInfo(osName).getPrimaryMosDetailInfo().getObjectName();

		JSONObject respJson = null;
		// A text template yields {"messagetext": resolved text}. A property template resolves
		// directly to a JSON object. When no template is found for the event, the default template
		// is used.
		if (mti != null) {
			if (mti.isTextMessage()) {
				String messageText = MessageTemplateCache.getInstance().resolveMessageTextTemplate(msgTemplate, mbo, osName);
				respJson = new JSONObject();
				respJson.put("messagetext", messageText);
			} else {
				respJson = MessageTemplateCache.getInstance().resolveMessagePropTemplate(msgTemplate, mbo, osName);
			}
		} else {
			respJson = MessageTemplateCache.getInstance().resolveMessagePerDefaultTemplate(mbo, osName);
		}

		return respJson;
	}



	/**
	 * Adds the implicit domain properties (internal value, description and domain meta)
	 * of an attribute to the JSON node
	 * 
	 */
	public static void setDomainImplicits(JSONObject mboOjo, String mboAttrName, String alias, MboRemote mbo, OslcRequest request) throws RemoteException, MXException {
		// Adds up to three keys for one attribute: <name>_maxvalue, <name>_description and
		// <name>_domainmeta. <name> is the alias if given, otherwise the lower-cased attribute
		// name; for status with no alias the keys are status_maxvalue, status_description and
		// status_domainmeta.
		if (mbo == null) {
			return;
		}
		
		// With no request, internal values and domain meta both stay off, so only the description
		// key can be added.
		boolean internalValues = false, domMeta = false;
		if (request != null ) {
			internalValues = request.internalValues();
			domMeta = request.isAddDomainMeta();
		}

		MboValueInfo mvi = null;
		String rel = null;
		// A dotted attribute name keeps its relationship prefix in rel, so that orgid and siteid
		// are later read through the same relationship; for 'asset.status' that means reading
		// 'asset.orgid'.
		try {
			if (mboAttrName.indexOf('.') > 0) {
				rel = mboAttrName.substring(0, mboAttrName.lastIndexOf('.'));
			}
			mvi = getMboMboValueInfoForAttribute(mbo.getThisMboSet(), mboAttrName);
		} catch (MXException e) {
			if (e.getErrorKey().equals("invaliddynrel") && e.getErrorGroup().equals("system")) {
				MboRemote attrOwner = OslcUtils.getMboForAttribute(mbo, mboAttrName);
				mvi = attrOwner.getThisMboSet().getMboSetInfo().getMboValueInfo(mboAttrName.substring(mboAttrName.lastIndexOf('.')+1));
			}
		}

		if (mvi == null) {
			return;
		}
		mvi.getEntityName();
		String domainId = mvi.getDomainId();
		DomainInfo domainInfo = mvi.getDomainInfo();

		// When the metadata declares no domain, the domain id is taken from the live MboValue and
		// its DomainInfo is loaded from the data dictionary.
		if (domainId == null) {
			MboValue mv = getMboMboValueForAttribute(mbo, mboAttrName);
			if (mv != null) {
				domainId = MboUtils.getDomainIdFromMbo(mv);
				if (domainId != null) {
					domainInfo = MXServer.getMXServer().getMaximoDD().getDomainInfo(domainId);
				}
			}
		}

		String maxValue = null;
		// The internal value is computed only for synonym domains, and only when the request asks
		// for internal values and the attribute is not null. The translator maps the stored
		// external value to its internal form.
		if (internalValues && domainId != null && (domainInfo instanceof SYNONYMDomainInfo) && !mbo.isNull(mboAttrName)) { 
			Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
			maxValue = translate.toInternalString(domainId, mbo.getString(mboAttrName), mbo);
			if (maxValue != null) {
				mboOjo.put(alias != null ? alias+"_maxvalue" : mvi.getAttributeName().toLowerCase()+"_maxvalue", maxValue);
			}
		}

		if (domainInfo != null) {
			// The level of the attribute's own object decides which of orgid and siteid are passed
			// to the domain caches. At system level, or for an unknown level (-1), both stay null.
			int level = getOrgSiteLevel(mvi.getObjectName());

			String orgid = null;
			String siteid = null;

			if (level == ORG_LEVEL) {
				orgid = mbo.getString(rel != null ? rel+"."+"orgid" :  "orgid");
			}

			if (level == SITE_LEVEL) {
				orgid = mbo.getString(rel != null ? rel+"."+"orgid" :  "orgid");
				siteid = mbo.getString(rel != null ? rel+"."+"siteid" :  "siteid");
			}

			// The description comes from the cache that matches the domain class. Numeric domains
			// pass the value as a double; synonym and ALN domains pass it as a string. Any other
			// domain class adds no description.
			if (!mbo.isNull(mboAttrName)) {
				if (domainInfo instanceof SYNONYMDomainInfo) {
					String desc = SynonymDomainCache.getInstance().getDescForValue(
							domainId, orgid, siteid, mbo.getString(mboAttrName), mbo.getUserInfo());
					mboOjo.put(alias != null ? alias+"_description" : mvi.getAttributeName().toLowerCase()+"_description", desc);
				
				} else if (domainInfo instanceof NUMERICDomainInfo) {
					String desc = NumericDomainCache.getInstance().getDescForValue(
							domainId, orgid, siteid, mbo.getDouble(mboAttrName), mbo.getUserInfo());
					mboOjo.put(alias != null ? alias+"_description" : mvi.getAttributeName().toLowerCase()+"_description", desc);
				} else if (domainInfo instanceof ALNDomainInfo) {
					String desc = ALNDomainCache.getInstance().getDescForValue(domainId,
							orgid, siteid, mbo.getString(mboAttrName), mbo.getUserInfo());
					mboOjo.put(alias != null ? alias+"_description" : mvi.getAttributeName().toLowerCase()+"_description", desc);
				} 
			}

			// Domain meta is looked up by domainid|value first. If that finds nothing and an
			// internal value was computed, it is looked up again by domainid|internal value.
			if (domMeta) {
				JSONObject jo = DomainMetaCache.getInstance().getDomainMeta(
						getValueId(mbo,mboAttrName,domainId,mvi));
				if (jo == null && maxValue != null) {
					jo = DomainMetaCache.getInstance().getDomainMeta(
							domainId+"|"+maxValue);
				} 
				if (jo != null) {
					mboOjo.put(alias != null ? alias+"_domainmeta" : mvi.getAttributeName().toLowerCase()+"_domainmeta", jo);
				}
			}
		} 
	}

	/**
	 * Builds the domain meta cache key as domainid|value, with the value typed by the attribute.
	 * Integer types use the long form and decimal types the double form, so 5 gives 'D|5' for an
	 * INTEGER and 'D|5.0' for a DECIMAL. A null attribute gives null.
	 */
	private static String getValueId(MboRemote mbo, String attributeName, String domainid, MboValueInfo mvi) throws RemoteException, MXException {
		if (mbo.isNull(attributeName)) {
			return null;
		}
		
		int maxType =  mvi.getTypeAsInt();

		if (maxType == MaxType.INTEGER
				|| maxType == MaxType.SMALLINT
				|| maxType == MaxType.BIGINT) {
			Long l  = mbo.getLong(attributeName);
			return domainid+"|"+l.longValue();
		} else if (maxType == MaxType.DECIMAL
				|| maxType == MaxType.FLOAT
				|| maxType == MaxType.DURATION
				|| maxType == MaxType.AMOUNT) {
			Double d  = mbo.getDouble(attributeName);
			return domainid+"|"+d.doubleValue();
		} else {
			return domainid+"|"+mbo.getString(attributeName);
		}
	}

	/**
	 * Returns the declared DomainInfo of mvi, or null when mvi is null.
	 */
	public static DomainInfo getDomainImplicitSchema(MboValueInfo mvi,
			String mboAttrName, String alias) throws RemoteException, MXException {
		if (mvi == null) {
			return null;
		}
		
		mvi.getDomainId();
		DomainInfo domainInfo = mvi.getDomainInfo();
		
		return domainInfo;
	}
	


	/**
	 * Retrieves the table content from <code>msr</code> according to the column information in
	 * <code>cols</code> argument.
	 * 
	 * @return the CSV document
	 */
	public static byte[] generateCSV(String osName, MboSetRemote msr, String[] cols, boolean useAttrTitle, boolean addAttrNameToTitle) throws RemoteException, MXException {

		// Joins the column names into one oslc.select value, so {a,b,c} becomes 'a,b,c'. Trimming
		// the final comma requires at least one column.
		StringBuilder strb = new StringBuilder();
		for (String s: cols) {
			strb.append(s+",");
		}
		String selectClause = strb.toString();
		selectClause = selectClause.substring(0, selectClause.length()-1);

		// The CSV is produced by running a synthetic GET for os/<osName> through the flat file
		// handler against the given set, so selection and formatting follow the normal request
		// path.
		OslcFlatFileHandler handler = new OslcFlatFileHandler(null, msr);

		Map<String, String[]> queryParams =  new HashMap<String, String[]>();
		queryParams.put("oslc.select", new String[]{selectClause});

		// Both flags become handler query parameters: titleasheader=1 when useAttrTitle is set,
		// and appendattrname=0 when addAttrNameToTitle is false. Otherwise neither parameter is
		// sent and the handler keeps its own behaviour.
		if (useAttrTitle) {
			queryParams.put("titleasheader", new String[]{"1"});
		}

		if (!addAttrNameToTitle) {
			queryParams.put("appendattrname", new String[]{"0"});
		}

		List<String> resPath = new ArrayList<String>();
		resPath.add("os");
		resPath.add(osName);
		OslcRequest request = new OslcRequest(null,
				queryParams,
				"GET", 
				null, 
				null, 
				resPath, 
				null,
				msr.getUserInfo()
				);

		OslcResourceResponse resp = handler.handleRequest(osName, request);
		return resp.getResourceData();
	}

	/**
	 * Adds a JSON object of granted signature options to jo, keyed by option name with the
	 * option's description as value. Nothing is added when the set has no app, and an empty object
	 * is added when the user's profile lists no options for that app.
	 */
	public static void allowedOptions(MboRemote mbo, JSONObject jo) throws RemoteException, MXException {
		String app = mbo.getThisMboSet().getApp();
		UserInfo userInfo = mbo.getUserInfo();
		if (app == null) {
			return;
		}

		Profile p = (Profile) MXServer.getMXServer().<AppService>lookup("MIC").getProfile(userInfo);
		Set<String> set = (Set<String>) p.getAppOptions(app);

		JSONObject sjo = new JSONObject();

		// A failure in sigopGranted is logged at info level and counted as not granted, so one
		// failing option does not stop the others from being checked.
		if (set != null && set.size()>0) {
			for (String s: set) {
				boolean grant = false;
				try {
					grant = mbo.sigopGranted(s);
				} catch (Exception e) {
					OslcUtils.getLogger().info(e.getMessage(), e);
				}
				if (grant){
					sjo.put(s, SigOptionCache.getInstance().getOptionDescription(app, s, userInfo));
				}
			}
		}
		jo.put(Constants.ALLOWEDOPTIONS.getLocalPart(), sjo);
	}

	public static void logTransaction(OslcRequest request, Long mboId, MXTransaction mxTran) throws MXException, RemoteException {

		// A row is written to oslctransaction only when the request carries a non-blank
		// transaction id.
		String txid = request.getTransactionId();
		String httpMethod = request.getHttpMethod();
		if (txid == null || txid.trim().length() == 0) {
			getLogger().debug("no transactionid from OSLC request ..");
			return;
		}

		if (getLogger().isDebugEnabled()) {
			getLogger().debug("received OSLC "+httpMethod + " request with transactionid "+txid);
		}

		MboSet mboSet = (MboSet) MXServer.getMXServer().getMboSet("oslctransaction", request.getUserInfo());
		// When the caller passes a transaction, the new row joins it and is left unsaved, so it
		// commits or rolls back with the caller's work. Without a transaction the row is saved at
		// once.
		if (mxTran != null) {
			mboSet.setMXTransaction(mxTran);
		}
		Mbo mbo = (Mbo) mboSet.add();
		mbo.setValue("txid",txid);
		mbo.setValue("httpmethod",httpMethod);
		mbo.setValue("txsender",request.getUserInfo().getLoginID());
		mbo.setValue("txdate",MXServer.getMXServer().getDate());

		if (mboId != null) {
			mbo.setValue("resid",mboId.longValue());
		}
		
		if (mxTran == null) {
			mboSet.save();
		}
	}

	/**
	 * Reads the domaininternalwhere query parameter and applies it. A missing request or parameter
	 * leaves the set untouched.
	 */
	public static void setDomainInternalWhere(MboSetRemote mboset, OslcRequest request) throws RemoteException, MXException {
		if ( request == null || request.getQueryParam("domaininternalwhere") == null ) {
			return;
		}

		String domIntWhere = request.getQueryParam("domaininternalwhere");
		setDomainInternalWhere(mboset, domIntWhere);
	}
	
	/**
	 * Parses clauses such as 'status=APPR|type!=X', one clause per '|' token, where 'attr!='
	 * negates the clause. Each attribute must have a synonym domain, either declared or found on
	 * the set's zombie. Each value is expanded to its synonym list, and the result, for example
	 * 'status in (...) and type not in (...)', is set as the user where.
	 */
	public static void setDomainInternalWhere(MboSetRemote mboset, String domIntWhere) throws RemoteException, MXException {

		String[] domIntWhereTokens = null;
		if (domIntWhere == null) {
			return;
		}
		// A '|' at position 0 does not count as a separator, so such a string is handled as a
		// single clause.
		if ( domIntWhere.indexOf('|') > 0 ) {
			domIntWhereTokens = domIntWhere.split("\\|");
		} else {
			domIntWhereTokens = new String[] {domIntWhere};
		}

		StringBuffer strb = new StringBuffer();
		for ( String domIntWhereToken: domIntWhereTokens ) {
			// Splitting 'attr!=value' on '=' leaves a trailing '!' on the name, and that '!' marks
			// the clause as negated.
			String where[] = domIntWhereToken.split("=");
			String attrName = where[0].trim();
			boolean not = false;
			if ( attrName.endsWith("!") ) {
				attrName = attrName.substring(0, attrName.length()-1).trim();
				not = true;
			}
			String value = where[1];
			MboValueInfo mvi = mboset.getMboSetInfo().getMboValueInfo(attrName);
			String domainId = mvi.getDomainId();
			// An attribute with no declared domain takes its synonym domain from the zombie Mbo.
			// If none is found, the method returns before any where clause is set, so clauses
			// built for earlier tokens are not applied either.
			if (domainId == null) {
				Mbo zombieMbo = (Mbo) mboset.getZombie();
				domainId = MboUtils.getSynonymDomainIdFromMbo(zombieMbo, attrName);
				if (domainId == null) {
					return;
				}
			} else {
				DomainInfo di = MXServer.getMXServer().getMaximoDD().getDomainInfo(domainId);
				// A declared domain of any type other than synonym raises invaliddomainwhere.
				if (di != null && !(di instanceof SYNONYMDomainInfo)) {
					String[] params = {attrName};
					throw new MXApplicationException("oslc", "invaliddomainwhere", params);
				}
			}
			
			// The placeholder :&synonymlist&_<domain>[<value>] expands to the matching values. An
			// empty result means the value is not in the domain and raises invalidValueForDomain.
			String list= Mbo.getSynonymValueWhere(":&synonymlist&_"+domainId+"["+value+"]");
			String whereClause = attrName.toLowerCase()+(not?" not":"")+" in ("+list+")";
			if (list != null && !list.isEmpty()) {
				strb.append(whereClause);
				strb.append(" and ");
			} else {
				String[] params = {value,domainId};
				throw new MXApplicationException("assetcatalog", "invalidValueForDomain", params);
			}
		}
		
		String domWhere = strb.toString();
		// Drops the trailing ' and ' (five characters) left behind by the loop.
		domWhere = domWhere.substring(0, domWhere.length()-5);
		mboset.setUserWhere(domWhere);

	}

	/**
	 * The _fd query parameter names a table domain, and the _fdsite and _fdorg headers supply its
	 * site and org. When _fd is present, the domain's list where is applied to the set.
	 */
	public static void setDomainListWhere(MboSetRemote mboset, OslcRequest request) throws RemoteException, MXException {
		if ( request == null ) {
			return;
		}

		String fd = request.getQueryParam("_fd");
		
		if ( fd != null ) {
			String siteid = request.getHeader("_fdsite");
			String orgid = request.getHeader("_fdorg");
			setDomainListWhere(mboset, fd, orgid, siteid);
		}
	}



	public static void setDomainListWhere(MboSetRemote mboset, String fd, String orgid, String siteid) throws RemoteException, MXException {
		if ( fd == null ) {
			return;
		}
		
		// getDomainInfo returns only table domains whose object matches this set, so the cast
		// holds. Any other domain gives null and the set is left unchanged.
		MAXTABLEDomainInfo domainInfo = (MAXTABLEDomainInfo) getDomainInfo(mboset.getName(), fd, siteid, orgid);

		if ( domainInfo == null ) {
			return;
		}

		/*
		 * we collect the listwhere and set on mboset
		 */
		String[] signature = {siteid,orgid};
		// The signature is {siteid, orgid} in that order. When neither is given, null is passed
		// instead of an array of two nulls.
		if (siteid == null && orgid == null) {
			signature = null;
		}
		String whereClause = domainInfo.getListWhere(signature);
		mboset.setUserWhere(whereClause);
	}


	/**
	 * Returns the domain only when it is a table domain whose object name, resolved with the same
	 * site/org signature, equals objectName ignoring case. Every other case returns null.
	 */
	public static DomainInfo getDomainInfo(String objectName, String domainName, String siteid, String orgid) throws RemoteException {

		DomainInfo domainInfo  = MXServer.getMXServer().getMaximoDD().getDomainInfo(domainName);

		if (domainInfo instanceof MAXTABLEDomainInfo) {	
			MAXTABLEDomainInfo tableDom = (MAXTABLEDomainInfo) domainInfo;
			String[] signature = {siteid,orgid};
			if (siteid == null && orgid == null) {
				signature = null;
			}
			String domObjName =  tableDom.getObjectName(signature);

			if (domObjName.equalsIgnoreCase(objectName)) {
				return domainInfo;
			}
		} 
		return null;
	}


	/**
	 * Performs low level query fiter for time line query
	 * 
	 */
	public static void handleTimeLineQuery(MboSetRemote msr, OslcRequest oslcRequest, String osTlAttr) throws RemoteException, MXException {

		// The attribute is chosen in order of precedence: the request's own time-line attribute,
		// then the parsed OSLC query's, then the object structure default osTlAttr.
		String tlAttr = oslcRequest.getTimeLineAttribute();

		if (tlAttr == null) {
			/*
			 * Fall back to the time line attribute of the OSLC query and then
			 * to the one passed for the object structure.
			 */
			OslcQuery oslcQuery = oslcRequest.getOslcQuery();
			if (oslcQuery != null) {
				tlAttr = oslcRequest.getOslcQuery().getTimeLineAttribute();
			}
		}

		if (tlAttr == null) {
			tlAttr = osTlAttr;
		}

		String tlRange = oslcRequest.getTimeLineRange();
		handleTimeLineQuery(msr, tlAttr, tlRange, oslcRequest.isTlModeDate());
	}

	public static void handleTimeLineQuery(MboSetRemote msr, String tlAttr, String tlRange) throws RemoteException, MXException {
		handleTimeLineQuery(msr, tlAttr, tlRange, false);
	}

	/**
	 * Filters the set to a window around a base date. tlRange, such as '+-2D', '+1W' or '-3M', is
	 * passed to startAndEnd. tlAttr is an attribute name, optionally followed by '=<date>' to give
	 * the base date instead of the server's current date.
	 */
	public static void handleTimeLineQuery(MboSetRemote msr, String tlAttr, String tlRange, boolean tlmodeDate) throws RemoteException, MXException {

		if (tlRange == null) {
			return;
		}

		String attr = tlAttr;
		Date dateVal = MXServer.getMXServer().getDate();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateVal);

		String[] tempAttr = null;
		// A value after '=' that starts with &SYSDAY&, in any case, forces date mode.
		if (tlAttr.indexOf('=') > 0) {
			tempAttr = tlAttr.split("=");
			attr = tempAttr[0];
			if ( tempAttr[1].toLowerCase().startsWith("&sysday&") ) {
				tlmodeDate = true;
			}
		}

		// Date mode truncates the base to midnight and formats both bounds as dates rather than
		// date-times.
		if (tlmodeDate) {
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY,0);
		}

		dateVal = calendar.getTime();
		
		// With an explicit base, the value after '=' replaces the computed base, so the midnight
		// truncation above only affects the current-date case.
		if (tlAttr.indexOf('=') > 0) {
			dateVal = ConversionUtil.stringToDate(tempAttr[1]);
		}
		Date[] dates = startAndEnd(dateVal, tlRange); 
		Date startDate = dates[0];
		Date endDate = dates[1];

		String sDate = tlmodeDate ? MXFormat.dateToString(startDate, msr.getUserInfo().getLocale()) : MXFormat.dateTimeToString(startDate, msr.getUserInfo().getLocale(),msr.getUserInfo().getTimeZone());

		if (getLogger().isDebugEnabled()) {
			getLogger().debug("Setting qbe for mbo attribute "+attr+" with qbe value="+sDate);
		}

		// The lower bound is inclusive ('>=') and goes under the attribute name. The upper bound
		// is exclusive ('<') and goes under the key 1/<attr>, so both conditions on the same
		// attribute are kept. A '+' range ends after the base, and a '-' range ends at the base
		// itself.
		msr.setQbe(attr, ">="+sDate);
		if (endDate != null) {
			String eDate = tlmodeDate ? MXFormat.dateToString(endDate, msr.getUserInfo().getLocale()) : MXFormat.dateTimeToString(endDate, msr.getUserInfo().getLocale(), msr.getUserInfo().getTimeZone());

			if (getLogger().isDebugEnabled()) {
				getLogger().debug("Setting qbe for mbo attribute "+attr+" with qbe value="+eDate);
			}

			msr.setQbe("1/"+attr, "<"+eDate);
		}
	}

	/**
	 * Parses 'a=1|b=X' into one exact '=' QBE per pair and returns the first match, or null when
	 * there is none. Values that themselves contain '|' or '=' cannot be expressed in this form.
	 */
	public static MboRemote keyStringToMbo(String keyString, MboSetRemote mboSet) throws RemoteException, MXException {
		String[] keyTokens = keyString.split("\\|");

		for (String keyToken: keyTokens) {
			String[] keyAndToken = keyToken.split("=");
			mboSet.setQbe(keyAndToken[0], "="+keyAndToken[1]);
		}
		return mboSet.moveFirst();
	}


	/**
	 * Splits tlRange into a sign prefix, a count and a one-letter unit, which is its last
	 * character. '+-2D' or '-+2D' gives base-2 days to base+2 days. '+1W' gives base to base+7
	 * days. '-3M', or just '3M', gives base-3 months to base.
	 */
	public static Date[] startAndEnd(Date base, String tlRange) throws MXException {
		Date[] dates  = new Date[2];

		String unit = tlRange.substring(tlRange.length()-1);
		if (tlRange.startsWith("+-") || tlRange.startsWith("-+")) {
			tlRange = tlRange.substring(2);
			int val = Integer.parseInt(tlRange.substring(0, tlRange.length()-1));
			dates[0] = getDate(base, -1*val, unit);
			dates[1] = getDate(base, val, unit);
		} else if (tlRange.startsWith("+")) {
			tlRange = tlRange.substring(1);
			int val = Integer.parseInt(tlRange.substring(0, tlRange.length()-1));
			dates[0] = base;
			dates[1] = getDate(base, val, unit);
		} else {
			if (tlRange.startsWith("-")) {
				tlRange = tlRange.substring(1);
			}
			int val = Integer.parseInt(tlRange.substring(0, tlRange.length()-1));
			dates[0] = getDate(base, -1*val, unit);
			dates[1] = base;
		}
		return dates;
	}

	/**
	 * Unit letters are case-sensitive: D days, W weeks counted as 7 days, M months, Y years, h
	 * hours, m minutes, s seconds. Any other letter raises invaliddatetimeunit. A negative val
	 * moves the date backwards.
	 */
	public static Date getDate(Date base, int val, String unit) throws MXException {
		Calendar cal = Calendar.getInstance();
		cal.setTime(base);

		if (unit.equals("D")) {
			cal.add(Calendar.DATE, val);
		} else if (unit.equals("W")) {
			cal.add(Calendar.DATE, val*7);
		} else if (unit.equals("M")) {
			cal.add(Calendar.MONTH, val);
		} else if (unit.equals("Y")) {
			cal.add(Calendar.YEAR, val);
		} else if (unit.equals("h")) {
			cal.add(Calendar.HOUR, val);
		} else if (unit.equals("m")) {
			cal.add(Calendar.MINUTE, val);
		} else if (unit.equals("s")) {
			cal.add(Calendar.SECOND, val);
		} else {
			String[] params = {unit};
			throw new MXApplicationException("oslc", "invaliddatetimeunit", params);
		}
		return cal.getTime();
	}

	/**
	 * Processes the where and sort for the child mbo set
	 * 
	 * @param childMboSet - which is always a set
	 * @param pmbo - parent Mbo
	 * @param relation - the child Mbo reltionship
	 * @param oslcRequest - the full original request
	 * @throws RemoteException
	 * @throws MXException
	 */
	public static Integer handleSubQbeAndSort(MboSetRemote childMboSet, MboRemote pmbo, String relation, OslcRequest oslcRequest) throws RemoteException, MXException {
		// Child filters come from query parameters named <parent mbo name>.<relation>.<option>,
		// with both names lower-cased. For parent PARENT and relation KIDS, the where clause is
		// read from parent.kids.where and the limit from parent.kids.limit.
		Integer limitqpVal = null;
		
		String mboName = pmbo.getName().toLowerCase();
		relation = relation.toLowerCase();

		if (oslcRequest != null) {

			String childWhere    =  mboName+"."+relation+".where";
			String childWhereClause =  oslcRequest.getQueryParam(childWhere);

			String childSort    =  mboName+"."+relation+".orderBy";
			String childSortClause =  oslcRequest.getQueryParam(childSort);

			String childOpMode    =  mboName+"."+relation+".opmodeor";
			boolean childOpModeVal =  oslcRequest.getBooleanQueryParam(childOpMode,false);

			String childSt    =  mboName+"."+relation+".searchTerms";
			String childStClause =  oslcRequest.getQueryParam(childSt);

			String childSA    =  mboName+"."+relation+".searchAttributes";
			String childSAClause =  oslcRequest.getQueryParam(childSA);

			String limitqp =  mboName+"."+relation+".limit";
			limitqpVal =  oslcRequest.getIntegerQueryParam(limitqp);
			
			String childTLAttr =  mboName+"."+relation+".tlattribute";
			String childTlAttrVal = oslcRequest.getQueryParam(childTLAttr);
			
			String childTLRangeAttr =  mboName+"."+relation+".tlrange";
			String childTlRangeVal = oslcRequest.getQueryParam(childTLRangeAttr);
			
			String childDomainInternalWhereAttr =  mboName+"."+relation+".domaininternalwhere";
			String childDomainInternalWhere = oslcRequest.getQueryParam(childDomainInternalWhereAttr);

			// The child query handler is built only when at least one of where, orderBy,
			// searchTerms, searchAttributes, tlattribute or tlrange is present;
			// domaininternalwhere or opmodeor alone does not trigger it. The limit is returned
			// either way, and is null when there is no request.
			if (childWhereClause != null || childSortClause != null || childStClause != null || childSAClause != null
					|| childTlAttrVal != null || childTlRangeVal != null) {
				OslcChildQueryHandler cqh = new OslcChildQueryHandler(childMboSet, childWhereClause, childSortClause,
						childStClause, childSAClause, childOpModeVal);
				cqh.setDomainInternalWhere(childDomainInternalWhere);
				cqh.setTimeLineQuery(childTlRangeVal, childTlAttrVal);
				cqh.handleQueryClause();

			}

		}
		return limitqpVal;
	}

	public static Map<String, OslcResourceProperty> getPropertiesFromRequest(OslcRequest oslcRequest, String osName) throws MXException, RemoteException {
		return getPropertiesFromRequest(oslcRequest,osName,true,false);
	}

	/**
	 * queryResource decides which select wins: true reads oslc.select first and falls back to
	 * oslc.properties, false does the reverse. ordered picks the map type, and the choice must
	 * match the generate method, because each one casts the map to its own type. Returns null when
	 * there is no query or no properties.
	 */
	public static Map<String, OslcResourceProperty> getPropertiesFromRequest(OslcRequest oslcRequest, String osName, boolean queryResource, boolean ordered) throws MXException, RemoteException {
		if (OslcUtils.getLogger().isDebugEnabled()) {
			OslcUtils.getLogger().debug("OSOslcSerializer::getPropertiesFromRequest::queryResource="+queryResource);
		}
		OslcQuery oslcQuery = oslcRequest.getOslcQuery();
		Map<String, OslcResourceProperty> propertySet = null;
		if (oslcQuery != null) {

			List<IOslcProperty> properties = null;
			if (!queryResource) {
				properties = oslcQuery.getOslcProperties();
				if (properties == null) {
					properties = oslcQuery.getOslcSelect();
				}
			} else {
				properties = oslcQuery.getOslcSelect();
				if (properties == null) {
					properties = oslcQuery.getOslcProperties();
				}
			}
			if (properties != null && properties.size() > 0) {
				propertySet = ordered ? new OslcOrderedPropMap() : new OslcPropMap();
				for (IOslcProperty oslcProperty: properties) {
					if (ordered) {
					generateOrderedPropertyMap(oslcRequest.isLeanJSON(), propertySet, oslcProperty, oslcQuery.getOslcPrefixMap(),
							OslcNsPrefixCache.getInstance().getOsPrefixNsMap(osName));
					} else {
					generateIndexedPropertyMap(oslcRequest.isLeanJSON(), propertySet, oslcProperty, oslcQuery.getOslcPrefixMap(),
							OslcNsPrefixCache.getInstance().getOsPrefixNsMap(osName));						
					}
				}
			}
		}
		if (OslcUtils.getLogger().isDebugEnabled()) {
			OslcUtils.getLogger().debug("OSOslcSerializer::getPropertiesFromRequest::propertySet="+propertySet);
		}
		return propertySet;
	}

	
	/**
	 * 
	 * Generates a date/time based unique id
	 * 
	 * @return String (the unique id)
	 */
	public static String generateUniqueID() {
		// Concatenates a random number from 0 to 99998, the current time in milliseconds and a
		// random number from 0 to 9999, without padding, so the length varies. For example, 42,
		// 1700000000000 and 7 give '4217000000000007'.
		long t1 = System.currentTimeMillis();

		int t2 = random.nextInt(10000);
		int t3 = random.nextInt(99999);

		String uniqueId = String.valueOf(t3) + String.valueOf(t1) + String.valueOf(t2);


		return uniqueId;

	}

	/**
	 * Maps the object's site/org type code to a level. Codes 0, 5, 6, 9 and 11 are system, 2, 7
	 * and 10 are organization, and 1 and 8 are site. Any other code returns -1.
	 */
	public static int getOrgSiteLevel(String objectName) throws MXException, RemoteException {
		int type = SYSTEM_LEVEL;

		type = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName).getSiteOrgType();
		if (type == 0 ||
				type == 11 ||
				type == 9 ||
				type == 6 ||
				type == 5) {
			return SYSTEM_LEVEL;
		} else if (type == 2 ||
				type == 10 ||
				type == 7) {
			return ORG_LEVEL;
		} else if (type == 1 ||
				type == 8) {
			return SITE_LEVEL;
		} else {
			return -1;
		}
	}

	/**
	 * Reads mxe.oslc.idleexpiry; a missing or non-numeric value gives 300.
	 */
	public static int getLifeSpanForTimedCache() throws RemoteException {
		String s = MXServer.getMXServer().getProperty("mxe.oslc.idleexpiry");
		int time = 300;
		if (s != null) {
			try {
				time = Integer.parseInt(s);
			} catch (Exception e) {
				time = 300;
			}
		}
		return time;
	}

	/**
	 * With no option name there is nothing to check. Without an Mbo, the app's option is checked
	 * in the user's profile against the user's insert site, and a denial raises
	 * access/NotAuthorizedForMbo; if the app is also null, the check is skipped. With an Mbo, the
	 * check is left to the Mbo's sigOptionAccessAuthorized.
	 */
	public static void checkAuth(String app, String optionName, OslcRequest request, MboRemote mbo) throws RemoteException, MXException {
		
		if ( optionName == null ) {
			return;
		}
		
		if (mbo == null) {
			if (app == null) {
				return;
			}
			Profile p = (Profile) MXServer.getMXServer().<AppService>lookup("MIC").getProfile(request.getUserInfo());
			boolean hasPriv = p.getAppOptionAuth(app, optionName,request.getUserInfo().getInsertSite());
			if (!hasPriv) {
				throw new MXAccessException("access", "NotAuthorizedForMbo");		
			}
		} else {
			((Mbo) mbo).sigOptionAccessAuthorized(optionName);
		}
	}

	/**
	 * Evaluates URI fragments to determine the OSLC query strings that will perform
	 * the query that the URI points to. That is, this method is able to reduce the
	 * local short-cut URI query strings into a OslcQBE that can be used to perform the
	 * same query.
	 * 
	 * @param uri - the query URI
	 * @param oslcRequest - the original oslc request
	 * @return OslcQBE where clause reducement.
	 */
	@SuppressWarnings("deprecation")
	public static String resolveURIToWhere(String uri, UserInfo userInfo, OslcRequest oslcRequest) throws MXException {

		try {
			/*
			 * WARNING: the uri scheme must follow the OSLC conventions of
			 * {context}/{osName}/{resourceId}
			 */

			URI uriParser = new URI(uri);
			String uriPath = uriParser.getPath();

			// Keeps only the part of the path after 'oslc/' when that appears past the start, then
			// trims one leading and one trailing '/'. A path ending in oslc/os/myos/ becomes
			// 'os/myos'. The second segment is taken as the object structure name, so at least two
			// segments are needed.
			int oslcInd = uriPath.indexOf(OslcUtils.OSLC_CONTEXT+"/");
			if (oslcInd > 0) {
				uriPath = uriPath.substring(oslcInd + (OslcUtils.OSLC_CONTEXT+"/").length());
			}
			if (uriPath.endsWith("/")) {
				uriPath = uriPath.substring(0, uriPath.length()-1);
			}
			
			if (uriPath.startsWith("/")) {
				uriPath = uriPath.substring(1);
			}

			StringTokenizer strtk = new StringTokenizer(uriPath, "/");
			int tokenCount = strtk.countTokens();
			List<String> resPath = new ArrayList<String>(tokenCount);
			while (strtk.hasMoreTokens()) {
				resPath.add(strtk.nextToken());
			}

			String osName = resPath.get(1);

			// Query parameters from the URI are merged with the request's sub-select references.
			// The references are put last, so they win on duplicate names. With no URI query, the
			// references map is used on its own.
			String queryParams = uriParser.getQuery();

			Map<String, String[]> mapQueryParams = null;

			if ( queryParams != null && queryParams.trim().length() > 0) {
				mapQueryParams = parseQueryParams(queryParams);
			}
			
			if ( mapQueryParams == null ) {
				mapQueryParams = oslcRequest.getSubSelectRefs();
			} else {
				mapQueryParams.putAll(oslcRequest.getSubSelectRefs());
			}

			OslcRequest subOslcRequest = new OslcRequest(null,
					mapQueryParams,
					"GET",
					null,
					null,
					resPath,
					uri,
					userInfo);

			// The resolver is given the path after its first segment. Only collection resources
			// produce a where clause; any other resource returns null.
			LocalURIResolver res = new LocalURIResolver();
			LocalURIResolver.ResolvedResource resolvedResource = 
					res.resolvePath(osName, resPath.subList(1, resPath.size()), oslcRequest);

			/*
			 * Related collections are queried with the child query handler,
			 * all others with the object structure query handler.
			 */
				
			if (!resolvedResource.isCollection()) {
				return null;
			}
			
			MboSetRemote mboSet = resolvedResource.getMboSet();

			// Related collections are queried through the child query handler and top-level
			// collections through the object structure query handler. In both cases the set's
			// resulting complete where is returned.
			if (resolvedResource.isRelatedMboResource()) {
				OslcChildQueryHandler cqh = new OslcChildQueryHandler(mboSet, subOslcRequest);
				cqh.handleQueryClause();
			} else {
				OslcQueryHandler qh = new OslcQueryHandler();
				qh.handleQueryClause(osName, mboSet, subOslcRequest, OslcNsPrefixCache.getInstance().getOsPrefixNsMap(osName));
			}
			
			return mboSet.getCompleteWhere();

		} catch (URISyntaxException ue) {
			throw new MXApplicationException("iface", "baduri", new String[]{uri});
		} catch (RemoteException re) {
			throw new MXApplicationException("system", "remote", re);
		} 
	}

	/**
	 * Splits on '&' and then on the first '=' of each pair, with no URL decoding. Pairs with no
	 * name before '=' are dropped, and a repeated name keeps its last value.
	 */
	private static Map<String, String[]> parseQueryParams(String queryParams) {
		StringTokenizer strtk = new StringTokenizer(queryParams, "&");
		Map<String, String[]>  map = new HashMap<String, String[]>();

		String tok;
		while (strtk.hasMoreTokens()) {
			tok = strtk.nextToken();
			int sepInd = tok.indexOf('=');
			if ( sepInd > 0 ) {
				String attrName = tok.substring(0, sepInd);
				String value = tok.substring(sepInd+1);
				map.put(attrName, new String[]{value});
			}
		}
		return map;
	}

	/**
	 * parses the select expression
	 */
	public static Map<String, OslcResourceProperty> parseSelect(String selectExp) throws MXException {
		
		// Runs the select expression through the OSLC parser on its own and builds an unordered
		// map in lean mode, so identifiers are lower-cased. The configured prefix map is empty, so
		// a prefix resolves to a namespace only if the parsed query itself defines it.
		Map<String, String[]> queryParams =  new HashMap<String, String[]>();
		queryParams.put("oslc.select", new String[]{selectExp});

		try {
			OslcQuery oslcQuery = new OslcQuery(queryParams);
			List<IOslcProperty> properties = oslcQuery.getOslcSelect();
			Map<String, OslcResourceProperty> propertySet = new OslcPropMap();

			for (IOslcProperty oslcProperty: properties) {
				generateIndexedPropertyMap(true, propertySet, oslcProperty, 
						oslcQuery.getOslcPrefixMap(),
						new HashMap<String, String>());
			}
			return propertySet;
		} catch (ParseException
				| com.ibm.oslc.query.parser.where.ParseException
				| com.ibm.oslc.query.parser.searchTerms.ParseException
				| com.ibm.oslc.query.parser.orderBy.ParseException
				| InvalidPageSizeException
				| InvalidPageReferenceException e) {
			e.printStackTrace();
			throw new MXApplicationException("oslc", "queryparseerror",new String[]{selectExp});	
		}
	}


	/**
	 * An identifier with neither ':' nor '*' is placed under the spi prefix, so 'assetnum' becomes
	 * spi:assetnum. The prefix is resolved against the request's prefix map first and the
	 * configured map second. If neither map has it, the QName gets the empty namespace.
	 */
	public static QName getIdentifierAsQName(String identifier, Map<String, String> reqPrefixNsMap, Map<String, String> prefixNsMap) {

		if (identifier.indexOf(':') < 0 && identifier.indexOf('*') < 0) {
			identifier = "spi:"+identifier;
		}
		
		StringTokenizer strtk = new StringTokenizer(identifier, ":");
		String prefix = strtk.nextToken();
		String localPart = strtk.nextToken();

		String ns = reqPrefixNsMap != null ? reqPrefixNsMap.get(prefix) : null;
		if (ns == null && prefixNsMap != null) {
			// try and look up the ns from the configured map
			ns = prefixNsMap.get(prefix);
		}

		QName oslcSortPropQName = new QName(ns, localPart);
		return oslcSortPropQName;
	}

	/**
	 * Splits an identifier of the form id--alias into its id and alias,
	 * returns null when no alias is given.
	 */
	private static String[] idAliasPair(String identifier) {
		// 'desc--d' gives {desc, d}. A '--' at the very start is not treated as an alias
		// separator. The array can hold more than two parts, and callers read only the first two.
		if (identifier.indexOf("--") > 0 ) {
			return identifier.split("--");
		}
		
		return null;
	}
	/**
	 * Adds one selected property, and recursively its nested properties, to an OslcOrderedPropMap;
	 * the map must be of that type because of the casts below. '*' becomes a single '*' entry.
	 */
	public static void generateOrderedPropertyMap(boolean leanJson, Map<String, OslcResourceProperty> propertySet, IOslcProperty oslcProperty, 
			Map<String, String> reqPrefixNsMap, Map<String,String> configPrefixNsMap) {
		
		String identifier = leanJson ? oslcProperty.getIdentifierWildcard().toLowerCase() : oslcProperty.getIdentifierWildcard();

		if (OslcUtils.getLogger().isDebugEnabled()) {
			OslcUtils.getLogger().debug("OSOslcSerializer::generateIndexedPropertyMap::identifier="+identifier);
		}
		
		if ( identifier.equals("*") ) {
			propertySet.put("*", new OslcResourceProperty("*"));
		} else {
			// A dotted identifier that does not start with rel. is a path into related objects. It
			// is recorded only as an extended property, with its alias after '--' if present, and
			// gets no normal map entry.
			if (identifier.indexOf('.') > 0 && !identifier.startsWith("rel.")) {
				String[] idAlias = idAliasPair(identifier);
				if (idAlias != null) {
					((OslcOrderedPropMap) propertySet).addExtendedProp(idAlias[0], idAlias[1]);
				} else {
					((OslcOrderedPropMap) propertySet).addExtendedProp(identifier);
				}
			} else {
				// A rel. identifier is recorded as an extended property and also falls through to
				// get a normal entry keyed by its QName string, so nested selections can be
				// attached to it.
				if (identifier.startsWith("rel.")) {
					((OslcOrderedPropMap) propertySet).addExtendedProp(identifier);
				}

				String[] idAlias = idAliasPair(identifier);
				if (idAlias != null) {
					identifier = idAlias[0];
				} 
				
				// The key is the QName's {namespace}local form. An alias is stored on the property
				// itself, not in the key.
				QName idQName = getIdentifierAsQName(identifier, reqPrefixNsMap, configPrefixNsMap);
				OslcResourceProperty prop = idAlias != null ? new OslcResourceProperty(idQName.toString(),idAlias[1]) : new OslcResourceProperty(idQName.toString());

				propertySet.put(prop.getIdentifier(), prop);

				// Nested selections get their own map of the same type, filled by the same
				// recursion.
				List<IOslcProperty> nestedProps = oslcProperty.getNestedProperties();
				if (nestedProps != null && nestedProps.size() > 0) {
					Map<String, OslcResourceProperty> cSet = new OslcOrderedPropMap();
					prop.setNestedProperties(cSet);
					for (IOslcProperty nestedProp: nestedProps) {
						generateOrderedPropertyMap(leanJson, cSet, nestedProp, reqPrefixNsMap, configPrefixNsMap);
					}
				}
			}
		}
	}

	/**
	 * Generates the property map that contains full configured id attribute to Qname mapping
	 *  
	 * @param propertySet - the map which provides a Qname mapping for all the properties
	 * @param oslcProperty - the value in this map
	 * @param reqPrefixNsMap - the mapping provided from the original request
	 * @param configPrefixNsMap - the map provided by the configuration
	 */
	public static void generateIndexedPropertyMap(boolean leanJson, Map<String, OslcResourceProperty> propertySet, IOslcProperty oslcProperty, 
			Map<String, String> reqPrefixNsMap, Map<String,String> configPrefixNsMap) {
		
		// Follows the same rules as generateOrderedPropertyMap but builds OslcPropMap instances.
		// In lean JSON the identifier is lower-cased, so map keys do not depend on the client's
		// casing.
		String identifier = leanJson ? oslcProperty.getIdentifierWildcard().toLowerCase() : oslcProperty.getIdentifierWildcard();

		if (OslcUtils.getLogger().isDebugEnabled()) {
			OslcUtils.getLogger().debug("OSOslcSerializer::generateIndexedPropertyMap::identifier="+identifier);
		}
		
		if ( identifier.equals("*") ) {
			propertySet.put("*", new OslcResourceProperty("*"));
		} else {
			if (identifier.indexOf('.') > 0 && !identifier.startsWith("rel.")) {
				String[] idAlias = idAliasPair(identifier);
				if (idAlias != null) {
					((OslcPropMap) propertySet).addExtendedProp(idAlias[0], idAlias[1]);
				} else {
					((OslcPropMap) propertySet).addExtendedProp(identifier);
				}
			} else {
				if (identifier.startsWith("rel.")) {
					((OslcPropMap) propertySet).addExtendedProp(identifier);
				}

				String[] idAlias = idAliasPair(identifier);
				if (idAlias != null) {
					identifier = idAlias[0];
				} 
				
				QName idQName = getIdentifierAsQName(identifier, reqPrefixNsMap, configPrefixNsMap);
				OslcResourceProperty prop = idAlias != null ? new OslcResourceProperty(idQName.toString(),idAlias[1]) : new OslcResourceProperty(idQName.toString());

				propertySet.put(prop.getIdentifier(), prop);

				List<IOslcProperty> nestedProps = oslcProperty.getNestedProperties();
				if (nestedProps != null && nestedProps.size() > 0) {
					Map<String, OslcResourceProperty> cSet = new OslcPropMap();
					prop.setNestedProperties(cSet);
					for (IOslcProperty nestedProp: nestedProps) {
						generateIndexedPropertyMap(leanJson, cSet, nestedProp, reqPrefixNsMap, configPrefixNsMap);
					}
				}
			}
		}
	}


	/**
	 * converts the given json into a byte array
	 */
	public static byte[] jsonToBytes(JSONObject ojo) throws MXException {
		return jsonToBytes(ojo, false);
	}


	/**
	 * converts the given json into a byte array
	 */
	public static byte[] jsonarrayToBytes(JSONArray ja) throws MXException {
		return jsonarrayToBytes(ja, false);
	}


	/**
	 * Serializes into memory. Any failure, including one raised by the JSON library, surfaces as
	 * MXSystemException iface/mbojsonerror.
	 */
	public static byte[] jsonToBytes(JSONObject ojo, boolean pretty) throws MXException {
		ByteArrayOutputStream bo = null;
		try {
			bo = new ByteArrayOutputStream();
			
			if (pretty) {
				ojo.serialize(bo, pretty);
			} else {
				ojo.serialize(bo);
			}
			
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

	public static byte[] jsonarrayToBytes(JSONArray ja, boolean pretty) throws MXException {
		ByteArrayOutputStream bo = null;
		try {
			bo = new ByteArrayOutputStream();
			if (pretty) {
				ja.serialize(bo, pretty);
			} else {
				ja.serialize(bo);
			}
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
	 * Parses any JSON value and rejects a top-level array with expectedobjgotarray.
	 */
	public static JSONObject bytesToJSONObject(byte[] data) throws MXException {
		JSONArtifact ja = bytesToJSON(data);
		if (!(ja instanceof JSONObject)) {
			throw new MXApplicationException("oslc", "expectedobjgotarray");
		}
		return (JSONObject) ja;
	}

	/**
	 * Parses with key order preserved and requires the top level to be an OrderedJSONObject.
	 */
	public static OrderedJSONObject bytesToOrderedJSONObject(byte[] data) throws MXException {
		JSONArtifact ja = bytesToOrderedJSON(data);
		if (!(ja instanceof OrderedJSONObject)) {
			throw new MXApplicationException("oslc", "expectedobjgotarray");
		}
		return (OrderedJSONObject) ja;
	}

	public static JSONArray bytesToJSONArray(byte[] data) throws MXException {
		JSONArtifact ja = bytesToJSON(data);
		if (! (ja instanceof JSONArray)) {
			throw new MXApplicationException("oslc", "expectedarraygotobj");
		}
		return (JSONArray) ja;
	}


	/**
	 * Any parse failure becomes MXSystemException iface/mbojsonerror, with the original exception
	 * attached.
	 */
	public static JSONArtifact bytesToJSON(byte[] data) throws MXException {
		ByteArrayInputStream bi = null;
		try {
			bi = new ByteArrayInputStream(data);
			JSONArtifact jsonData = JSON.parse(bi);
			return jsonData;
		} catch (Exception e1) {
			throw new MXSystemException("iface", "mbojsonerror", e1);
		} finally {
			if (bi != null) {
				try {
					bi.close();
				} catch (IOException e) {
					getLogger().warn(e.getMessage(), e);
				}
			}
		}
	}

	public static JSONArtifact bytesToOrderedJSON(byte[] data) throws MXException {
		ByteArrayInputStream bi = null;
		try {
			bi = new ByteArrayInputStream(data);
			JSONArtifact jsonData = JSON.parse(bi, true);
			return jsonData;
		} catch (Exception e1) {
			throw new MXSystemException("iface", "mbojsonerror", e1);
		} finally {
			if (bi != null) {
				try {
					bi.close();
				} catch (IOException e) {
					getLogger().warn(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Returns the OSLC public URL for this system, this is assumed to be configured in the properties
	 * file using the key {@code mxe.oslc.webappurl}
	 *  
	 */
	public static String getOslcWebAppURL() throws MXException {
		String oslcwebappURL = null;
		String propName = "mxe.oslc.webappurl";
		boolean relativeUri = false;
		String oslcctx = null;
		String apiKey = null;
		try {
			// With an integration context, the context path defaults to 'oslc' and three settings
			// are checked in order. relativeuri=1 returns just '<ctx>/'. publicuri gives the URL
			// directly. publicuriprop names another system property to read in place of
			// mxe.oslc.webappurl.
			if (IntegrationContext.getCurrentContext() != null ) {
				oslcctx = IntegrationContext.getCurrentContext().getStringProperty(OslcUtils.OSLCCTX);
				if (oslcctx == null) {
					oslcctx = "oslc";
				}
				apiKey = IntegrationContext.getCurrentContext().getStringProperty(OslcUtils.API_KEY);
			if ("1".equals(IntegrationContext.getCurrentContext().getProperty("relativeuri"))) {
				return oslcctx+"/";
			} else if (IntegrationContext.getCurrentContext().getProperty("publicuri")!=null ) {
				oslcwebappURL = IntegrationContext.getCurrentContext().getStringProperty("publicuri");
			} else if (IntegrationContext.getCurrentContext().getProperty("publicuriprop")!=null ) {
				propName = IntegrationContext.getCurrentContext().getStringProperty("publicuriprop");
			}
			}
			
			if (oslcwebappURL == null) {
				oslcwebappURL = MXServer.getMXServer().getProperty(propName);
			}
		} catch (RemoteException re) {
			throw new MXApplicationException("system", "unknowerror");
		}

		// An unresolved or empty URL raises puburinotspecified. After this check the URL always
		// ends with '/'.
		if (oslcwebappURL == null || oslcwebappURL.equals("")) {
			throw new MXApplicationException("oslc", "puburinotspecified", new String[]{"mxe.oslc.webappurl"});
		}

		if (oslcwebappURL != null) {
			oslcwebappURL = oslcwebappURL.endsWith("/") ? oslcwebappURL : 
				oslcwebappURL + "/";
		}

		
		// When an API key is in the context and the URL does not already end in the context path,
		// the URL's last segment is replaced by the context path. With ctx 'api', a URL ending in
		// /x/oslc/ becomes one ending in /x/api/.
		if (apiKey != null && !oslcwebappURL.endsWith(oslcctx+"/")) {
			oslcwebappURL = oslcwebappURL.substring(0, oslcwebappURL.length()-1);
			int ind = oslcwebappURL.lastIndexOf('/');
			oslcwebappURL = oslcwebappURL.substring(0, ind);
			oslcwebappURL = oslcwebappURL + "/"+oslcctx+"/";
		}

		return oslcwebappURL;
	}

	/**
	 * Rebuilds a URI on the public base by replacing everything through the first '/oslc/', so
	 * .../oslc/os/myos/ab becomes <public URL>os/myos/ab. A URI with no '/oslc/' after position 0
	 * is returned unchanged.
	 */
	public static String transformURIWithPublicURI(String uri) throws MXException {

		int i = uri.indexOf("/oslc/");
		if (i <= 0) {
			return uri;
		}

		String uriPart = uri.substring(i+"/oslc/".length());
		return OslcUtils.getOslcWebAppURL()+uriPart;
	}

	/**
	 * Splits at whichever of the last '#' and the last '/' comes later, keeping the separator in
	 * the namespace. 'a/b#C' gives namespace 'a/b#' and local part 'C'. With neither character
	 * present, the namespace is empty and the whole string is the local part.
	 */
	public static QName getResourceTypeAsQName(String resourceTypeURI) {

		int hashInd = resourceTypeURI.lastIndexOf('#');
		int slashInd = resourceTypeURI.lastIndexOf('/');
		int splitInd = slashInd;
		if (hashInd > slashInd) {
			splitInd = hashInd;
		}

		return new QName(resourceTypeURI.substring(0, splitInd+1), resourceTypeURI.substring(splitInd+1));
	}

	/**
	 * Maps each target key to the typed value of its source attribute. The TreeMap sorts the keys,
	 * so generateURITokenFromKeyValueMap writes them in a stable order.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getKeyValueMap(Map<String, String> keyMap,
			MboRemote mbo) throws MXException, RemoteException {

		Set<Map.Entry<String,String>> set = keyMap.entrySet();

		Map<String, Object> keyValueMap = new TreeMap();

		for (Map.Entry<String,String> entry: set)  {
			String targetKey = entry.getKey();
			String srcAttr = entry.getValue();

			MboValueInfo mboValueInfo = mbo.getThisMboSet().getMboSetInfo().getMboValueInfo(srcAttr);

			Object value = getAttributeValue(mboValueInfo,mbo);

			keyValueMap.put(targetKey, value);
		}
		return keyValueMap;
	}

	/**
	 * Renders a value independently of the user's locale. Decimals go through Double, so 12
	 * becomes '12.0'; integers go through Long; dates use ConversionUtil.dateToString; everything
	 * else is the stored string. A null attribute gives null.
	 */
	public static String getLocaleInsensitiveValue(MboValueInfo mboValueInfo, MboRemote mbo) throws RemoteException, MXException {
		int maxType = mboValueInfo.getTypeAsInt();

		if (mbo.isNull(mboValueInfo.getAttributeName())) {
			return null;
		}

		String value = null;

		if (maxType == MaxType.DECIMAL
				|| maxType == MaxType.FLOAT
				|| maxType == MaxType.DURATION
				|| maxType == MaxType.AMOUNT) {
			value = String.valueOf(mbo.getDouble(mboValueInfo.getAttributeName()));
		} else if (maxType == MaxType.INTEGER
				|| maxType == MaxType.SMALLINT
				|| maxType == MaxType.BIGINT) {
			value = String.valueOf(mbo.getLong(mboValueInfo.getAttributeName()));
		} else if (maxType == MaxType.DATE
				|| maxType == MaxType.DATETIME
				|| maxType == MaxType.TIME) {
			Date rawData = mbo.getDate(mboValueInfo.getAttributeName());
			value = ConversionUtil.dateToString(rawData);
		} else {
			value = mbo.getString(mboValueInfo.getAttributeName());
		}
		return value;
	}

	/**
	 * Typed counterpart of getLocaleInsensitiveValue that returns a Double, Long, Date or String,
	 * or null for a null attribute.
	 */
	public static Object getAttributeValue(MboValueInfo mboValueInfo, MboRemote mbo) throws RemoteException, MXException {

		int maxType = mboValueInfo.getTypeAsInt();

		if (mbo.isNull(mboValueInfo.getAttributeName())) {
			return null;
		}

		if (maxType == MaxType.DECIMAL
				|| maxType == MaxType.FLOAT
				|| maxType == MaxType.DURATION
				|| maxType == MaxType.AMOUNT) {
			return mbo.getDouble(mboValueInfo.getAttributeName());
		} else if (maxType == MaxType.INTEGER
				|| maxType == MaxType.SMALLINT
				|| maxType == MaxType.BIGINT) {
			return mbo.getLong(mboValueInfo.getAttributeName());
		} else if (maxType == MaxType.DATE
				|| maxType == MaxType.DATETIME
				|| maxType == MaxType.TIME) {
			return mbo.getDate(mboValueInfo.getAttributeName());
		} else {
			return mbo.getString(mboValueInfo.getAttributeName());
		}

	}

	public static String getOslcBaseURI() throws RemoteException {
		return MXServer.getMXServer().getProperty("mxe.oslc.baseuri");
	}

	/**
	 * Joins the entries as k=v&k=v, rendering dates with ConversionUtil, and then URL-encodes the
	 * whole string, so {assetnum=A1, siteid=S1} becomes 'assetnum%3DA1%26siteid%3DS1'. An empty
	 * map leaves an empty string, and trimming the trailing '&' then throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String generateURITokenFromKeyValueMap(Map<String, Object> map) throws MXException {
		Set<Map.Entry<String,Object>> set = map.entrySet();
		StringBuffer buf = new StringBuffer ();
		for (Map.Entry<String,Object> entry: set) {
			Object value = entry.getValue();
			if (value instanceof Date) {
				value = ConversionUtil.dateToString((Date) value);
			}
			buf.append(entry.getKey()+"="+value+"&");
		}
		String s = buf.toString();
		s = s.substring(0, s.length()-1);

		String data = null;
		try {
			data = URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException use) {
			throw new MXApplicationException("oslc", "unsupportedencoding", use);
		}
		return data;
	}

	/**
	 * Writes the model in the abbreviated RDF/XML syntax.
	 */
	public static byte[] modelToBytes(Model rdfModel) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		rdfModel.write(out, "RDF/XML-ABBREV");
		byte[] resourceRep = out.toByteArray();
		return resourceRep;
	}
	
	/**
	 * Parses the bytes as RDF/XML, the default language of Model.read, with a null base URI.
	 */
	public static Model bytesToModel(byte[] resourceBytes) {
		Model oslcModel = ModelFactory.createDefaultModel();
		oslcModel = oslcModel.read(new ByteArrayInputStream(resourceBytes),null);
		return oslcModel;
	}

	/**
	 * The Mbo's unique id as a decimal string, the form recoverResource(String, MboSet) parses
	 * back.
	 */
	public static String generateIdFromMboId(MboRemote mbo) throws RemoteException, MXException {
		return String.valueOf(mbo.getUniqueIDValue());
	}

	/**
	 * Inverse of encodeResourceId: '-', '_' and '~' are mapped back to '=', '+' and '/' before
	 * Base64 decoding, and the bytes are read as UTF-8.
	 */
	public static String recoverResourceId(String encodedId) throws MXException {
		try {
			encodedId = encodedId.replace('-', '=');
			encodedId = encodedId.replace('_', '+');
			encodedId = encodedId.replace('~', '/');

			byte[] data = DatatypeConverter.parseBase64Binary(encodedId);

			return new String(data, "utf-8");
		} catch (UnsupportedEncodingException use) {
			throw new MXApplicationException("oslc", "unsupportedencoding", use);
		}
	}

	/**
	 * Tokenizes the UI id for a given resource. This method will resolve the encoded '/' back
	 * into a '/'.
	 * 
	 * For example:  1/rsobject/_groc/holding; ==> [1,rsobject,_groc,holding] 
	 * 
	 * For example: ADDR_584"sp"ADDR_584; ==> [ADDR_584/ADDR_584] 
	 * 
	 * @param recoveredId
	 * @return token list
	 * @throws MXException
	 */
	public static List<String> tokenizeResourceId(String recoveredId) throws MXException {
		String[] tokens = recoveredId.split("/");
		List<String> tokenList = new ArrayList<String>();
		
		for (String token: tokens) {
			if ( token.contains(KEY_SEP_ENCODETOKEN) ) {
				token = token.replaceAll(KEY_SEP_ENCODETOKEN, "/");
			}
			tokenList.add(token);
		}
		
		return tokenList;
	}
	
	/**
	 * Base64-encodes the UTF-8 bytes and swaps '=', '+' and '/' for '-', '_' and '~' so the id can
	 * sit in a URI path. 'ab' encodes to 'YWI=' and is returned as 'YWI-'.
	 */
	public static String encodeResourceId(String clearTextId) throws RemoteException, MXException {

		try {
			String data = DatatypeConverter.printBase64Binary(clearTextId.getBytes("utf-8"));
			data = data.replace('=', '-');
			data = data.replace('+', '_');
			data = data.replace('/', '~');
			return data;
		} catch (UnsupportedEncodingException use) {
			throw new MXApplicationException("oslc", "unsupportedencoding", use);
		}
	}

	/**
	 * The id must be a decimal unique id; anything else makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public static Mbo recoverResource(String encodedId, MboSet mboSet) throws MXException, RemoteException {
		return (Mbo) mboSet.getMboForUniqueId(Long.parseLong(encodedId));
	}

	/**
	 * Exact-match mode is set before the QBEs so each key value must match exactly. Returns the
	 * first match, or null when there is none.
	 */
	public static Mbo recoverResource(Map<String, String> map, MboSet mboSet) throws MXException, RemoteException {
		Set<Map.Entry<String,String>> set = map.entrySet();
		mboSet.setQbeExactMatch(true);
		for (Map.Entry<String,String> entry: set) {
			mboSet.setQbe(entry.getKey(), entry.getValue());
		}
		return (Mbo) mboSet.moveFirst();
	}
	
	/**
	 * oslcBaseURI is expected to end with '/'. The object structure name is lower-cased.
	 */
	public static String getLinkURIFor(String oslcBaseURI, String osName, String id)  {
		return oslcBaseURI+osName.toLowerCase()+"/"+id;
	}
	

	/**
	 * Resolves the URI expression using a Mbo as a template. The URI placeholders are:
	 * <ul>
	 * <li>attr: - signifies an Mbo attribute reference</li>
	 * <li>prop: - signififes a maximo property</li>
	 * </ul>
	 * 
	 */
	public static String resolveURIExpression(String uriExp, MboRemote mbo) throws RemoteException, MXException {

		if (uriExp == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		String copyUriExp = uriExp;
		// Scans for {...} placeholders: '{' starts a fresh buffer and '}' closes it. {prop:name}
		// is replaced by that system property, and {attr:name} by the Mbo's value, with numeric
		// attributes read through getLong. Unknown prefixes and null values leave the placeholder
		// as it is. replace() substitutes every occurrence, so 'os/{attr:assetnum}' with assetnum
		// A1 gives 'os/A1'.
		for (int i = 0; i < uriExp.length(); i++) {
			char c = uriExp.charAt(i);
			if (c == '{') {
				sb = new StringBuffer();
			}

			if (sb != null) {
				sb.append(c);
			}

			if (c == '}') {
				String qvarName = sb.toString();
				// The buffer includes the braces. The leading '{' is dropped only if present,
				// because text before the first '{' is also collected here.
				qvarName = qvarName.substring(qvarName.startsWith("{") ? 1 : 0, qvarName.length()-1);
				String varValue = null;
				sb = null; 
				if (qvarName.startsWith("prop:")) {
					String varName = qvarName.substring("prop:".length());
					varValue = MXServer.getMXServer().getProperty(varName);
				} else if (qvarName.startsWith("attr:")) {
					String attributeName = qvarName.substring("attr:".length());
					MboValueInfo mboValueInfo = getMboMboValueInfoForAttribute(mbo.getThisMboSet(), attributeName);
					if (mboValueInfo.isNumeric()) {
						long val = mbo.getLong(attributeName);
						varValue = String.valueOf(val);
					} else {
						varValue = mbo.getString(attributeName);
					}
				}
				if (varValue != null) {
					copyUriExp = copyUriExp.replace("{"+qvarName+"}", varValue);
				}
			}
		}

		return copyUriExp;
	}

	/**
	 * Resolves a possibly dotted attribute to its metadata. A leading ':' is dropped. Each dot
	 * prefix is opened as an upper-cased relationship on the zombie, the app is copied onto the
	 * related set, and the method recurses on the rest of the name. Each related set is closed in
	 * finally once the inner call returns.
	 */
	public static MboValueInfo getMboMboValueInfoForAttribute(MboSetRemote mboSet, String attributeName, boolean showHidden) throws MXException, RemoteException {
		MboSetRemote ms = null;
		try {
			MboValueInfo mboValueInfo = null;

			if (attributeName.startsWith(":")) {
				attributeName = attributeName.substring(1);
			}

			int index = attributeName.indexOf('.');
			if (index != -1) {
				ms = mboSet.getZombie().getMboSet(attributeName.substring(0, index).toUpperCase());
				ms.setApp(mboSet.getApp());
				attributeName = attributeName.substring(index+1);
				return getMboMboValueInfoForAttribute(ms, attributeName, showHidden);
			} 

			// A hidden attribute gives null. If reading the zombie's MboValue fails, the error is
			// ignored and the metadata lookup goes ahead.
			if (!showHidden) {
				boolean hidden = false;
				try {
					hidden = ((Mbo) mboSet.getZombie()).getMboValue(attributeName).isHidden();
					if (hidden && !showHidden) {
						return null;
					}
				} catch (Exception e) {}
			}

			mboValueInfo = mboSet.getMboSetInfo().getMboValueInfo(attributeName);

			return mboValueInfo;

		} finally {
			if (ms != null) {
				ms.close();
			}
		}
	}

	/**
	 * Same resolution as the showHidden variant, but without the hidden check and without copying
	 * the app onto the related set.
	 */
	public static MboValueInfo getMboMboValueInfoForAttribute(MboSetRemote mboSet, String attributeName) throws MXException, RemoteException {
		MboSetRemote ms = null;
		try {
			MboValueInfo mboValueInfo = null;

			if (attributeName.startsWith(":")) {
				attributeName = attributeName.substring(1);
			}

			int index = attributeName.indexOf('.');
			if (index != -1) {
				ms = mboSet.getZombie().getMboSet(attributeName.substring(0, index).toUpperCase());
				attributeName = attributeName.substring(index+1);
				return getMboMboValueInfoForAttribute(ms, attributeName);	
			} 

			mboValueInfo = mboSet.getMboSetInfo().getMboValueInfo(attributeName);

			return mboValueInfo;

		} finally {
			if (ms != null) {
				ms.close();
			}
		}
	}
	
	/**
	 * Walks a dotted name through live related sets. A zombie parent uses the child set's zombie,
	 * any other parent uses the child set's first member, and a missing child returns null. The
	 * related set is closed in finally after the inner call.
	 */
	public static MboValue getMboMboValueForAttribute(MboRemote mbo, String attributeName) throws MXException, RemoteException {
		MboSetRemote ms = null;
		try {
			MboValue mboValue = null;

			if (attributeName.startsWith(":")) {
				attributeName = attributeName.substring(1);
			}

			int index = attributeName.indexOf('.');
			if (index != -1) {
				ms = mbo.getMboSet(attributeName.substring(0, index).toUpperCase());
				MboRemote childMbo = null;
				if (mbo.isZombie()) {
					childMbo = ms.getZombie();
				} else {
					childMbo = ms.getMbo(0);
				}
				if (childMbo == null) {
					return null;
				}
				attributeName = attributeName.substring(index+1);
				return getMboMboValueForAttribute(childMbo, attributeName);	
			} 

			mboValue = ((Mbo) mbo).getMboValue(attributeName);

			return mboValue;

		} finally {
			if (ms != null) {
				ms.close();
			}
		}
	}
	/**
	 * Loads the stored shape for the resource type and returns its properties, or null when no
	 * shape is stored. A bad rule property raises invalidruleprop naming that property.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, PropertyInfo>  getQueryPropertyList(String resourceType, UserInfo userInfo) throws MXException, RemoteException {

		Resource res = getStoredShape(resourceType, userInfo);

		if (res == null) {
			return null;
		}

		ShapeRDFParser shapeRDFParser = null;
		try {
			shapeRDFParser = new ShapeRDFParser(res);
		} catch (InvalidRulePropertyException e) {
			String[] params = {e.getRuleProperty()};
			throw new MXApplicationException("oslc", "invalidruleprop",params);
		}

		return shapeRDFParser.getProperties();
	}

	/**
	 * Uses the same shape loading as getQueryPropertyList and returns the identification rules as
	 * lists of rule properties.
	 */
	@SuppressWarnings("unchecked")
	public static List<List<RulePropertyInfo>> getIdentificationRules(String resourceType, UserInfo userInfo) throws MXException, RemoteException {

		Resource res = getStoredShape(resourceType, userInfo);

		if (res == null) {
			return null;
		}

		ShapeRDFParser shapeRDFParser = null;
		try {
			shapeRDFParser = new ShapeRDFParser(res);
		} catch (InvalidRulePropertyException e) {
			String[] params = {e.getRuleProperty()};
			throw new MXApplicationException("oslc", "invalidruleprop",params);
		}

		return shapeRDFParser.getIdentificationRules();
	}

	public static Resource getStoredShape(String resourceType, UserInfo userInfo) throws MXException, RemoteException {

		try {
			// Finds the resource type row with an exact QBE. reset runs the query so that
			// moveFirst sees the filtered rows.
			MboSetRemote mboSet    = MXServer.getMXServer().getMboSet("OSLCRESOURCETYPES", userInfo);

			// retreiving the resource type
			mboSet.setQbeExactMatch(true);
			mboSet.setQbe("resourcetype", resourceType);

			mboSet.reset();
			
			MboRemote mbo  = mboSet.moveFirst();
			
			if (mbo == null || mbo.isNull("shapedoc")) {
				return null;
			}

			String s = mbo.getString("shapedoc");
			byte[] rdfDoc = s.getBytes("utf-8");

			// Returns the first resource in the stored shape that has an oslc:property statement.
			// Returns null when the row, its shapedoc or such a resource is missing.
			Model model = RDFUtil.bytesToModel(rdfDoc);
			ResIterator resItr = model.listResourcesWithProperty(
					new PropertyImpl(Constants.OSLC_NS.getURI(), "property"));

			if (!resItr.hasNext()) {
				return null;
			}

			return resItr.next();
		} catch (UnsupportedEncodingException re) {
			throw new MXApplicationException("system", "major");
		}
	}

	public static String getRegistryEndpoint() throws RemoteException {
		return MXServer.getMXServer().getProperty("mxe.oslc.prqueryep");
	}

	/**
	 * Follows the registry resource's first oslc:service to that service's first
	 * oslc:queryCapability and returns the capability's oslc:queryBase URI. Returns null when the
	 * service or the query capability is absent.
	 */
	public static String getRegistryQueryBaseURI(String registryURI, byte[] resourceBytes) {

		Model model = bytesToModel(resourceBytes);

		Resource res = model.getResource(registryURI);

		StmtIterator svcStmtItr = res.listProperties(new PropertyImpl(OslcConstants.OSLC_NS.getURI(), "service"));
		Property queryCapabilityProp = new PropertyImpl(OslcConstants.OSLC_NS.getURI(), "queryCapability");
		if (svcStmtItr != null && svcStmtItr.hasNext()) {
			Resource serviceRes = svcStmtItr.next().getResource();
			Statement domainStmt = serviceRes.getProperty(new PropertyImpl(OslcConstants.OSLC_NS.getURI(), "domain"));
			domainStmt.getResource().getURI();
			StmtIterator qcStmtItr = serviceRes.listProperties(queryCapabilityProp);
			if (qcStmtItr != null && qcStmtItr.hasNext()) {
				Resource qcRes = qcStmtItr.next().getResource();
				String qcURI  = qcRes.getProperty(new PropertyImpl(OslcConstants.OSLC_NS.getURI(), "queryBase")).getResource().getURI();
				return qcURI;

			}
		}
		return null;
	}

	/**
	 * Builds the pattern from the display settings for the locale's language. When a setting is
	 * empty, it falls back to the JDK's SHORT date or MEDIUM time pattern for that locale. Date
	 * and time are joined with one space, and the date is formatted in tz.
	 */
	public static String dateTimeToString(Date d, Locale l, TimeZone tz)
	{
		String dateFormat = getSettingProp("setting.DISPLAYDATE", l.getLanguage());
		String timeFormat = getSettingProp("setting.DISPLAYTIME", l.getLanguage());

		if (dateFormat == null || dateFormat.equals(""))
			dateFormat = ((SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, l)).toPattern();
		if (timeFormat == null || timeFormat.equals(""))
			timeFormat = ((SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.MEDIUM, l)).toPattern();

		SimpleDateFormat df = new SimpleDateFormat(dateFormat + " " + timeFormat, l);
		df.setTimeZone(tz);

		return df.format(d);
	}

	/*
	 *  Looks up for Language specific properties as well as system properties
	 */	
	private static String getSettingProp(String propName, String lang){

		// Looks for '<name>_<LANGUAGE>' first, for example setting.DISPLAYDATE_DE for language de,
		// and uses it only when it is not blank. Otherwise the plain property is returned, which
		// may be null.
		if(lang != null && !lang.equals("")){
			// check for lang specifc prop first
			String langKey = propName + "_" + lang.toUpperCase();
			String propValue = MicUtil.getProperty(langKey);

			if(propValue != null && propValue.trim().length() > 0){
				return propValue;
			}
		}

		// check for system property
		return MicUtil.getProperty(propName);
	}
	
	/**
	 * Time-only counterpart of dateTimeToString, with a SHORT time fallback and the JVM default
	 * time zone instead of a time zone passed in.
	 */
	public static String timeToString(Date d, Locale l)
	{
		String timeFormat = getSettingProp("setting.DISPLAYTIME", l.getLanguage());
		if (timeFormat == null || timeFormat.equals(""))
			timeFormat = ((SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.SHORT, l)).toPattern();
		SimpleDateFormat df = new SimpleDateFormat(timeFormat, l);

		df.setTimeZone(TimeZone.getDefault());
		return df.format(d);

	}

	public static MXLogger getLogger() {
		return MXLoggerFactory.getLogger("maximo.oslc");
	}



	/**
	 * Does nothing unless mxe.doclink.isVirusScanEnabled is 'true' in any case. When enabled, the
	 * server and port properties must be set, with a port that parses to a non-zero int, and the
	 * stream is sent to the scanner over ICAP. Configuration, connection and status problems raise
	 * virusscannernotconfigured. Only a completed scan whose status is neither OK nor NO_LICENSE
	 * raises fileaffectedwithvirus.
	 */
	public static void fileVirusScanner(String fileName, InputStream in) throws RemoteException, MXException {
		String isVirusScanEnabled = MXServer.getMXServer().getProperty("mxe.doclink.isVirusScanEnabled");
		if (isVirusScanEnabled != null && isVirusScanEnabled.equalsIgnoreCase("true")) {
			Object[] parms = new Object[1];
	        parms[0] = fileName;
		    String virusScannerServer = MXServer.getMXServer().getProperty("mxe.doclink.VirusScannerIPAddress");
		    String portNumber = MXServer.getMXServer().getProperty("mxe.doclink.VirusScannerPort");
		    int portNum = 0;
		    // A missing or empty port leaves portNum at 0, which is rejected below along with a
		    // missing server.
		    if (portNumber != null && !portNumber.equals("")){
		    	try {
		    		portNum = Integer.parseInt(portNumber);
		    	} catch(NumberFormatException e){
		    		getLogger().debug("Port Number is incorrect");
		    		throw new MXApplicationException("doclink", "virusscannernotconfigured", parms);
		    	}
		    }
		    if(virusScannerServer == null || portNum == 0) {
		    	getLogger().debug("No Virus Scanning Performed - incorrect port number (or) virus scanner server name is incorrect");
				
				throw new MXApplicationException("doclink", "virusscannernotconfigured", parms);
		    }

			AVScannerResult result = null;
			try {
				getLogger().debug("Calling Antivirus scanner...");
				AVScanner scanner = new AVScannerICAP(virusScannerServer, portNum);
				result = scanner.scan(in);
			} catch(ConfigException e) {
				getLogger().debug("Error in connecting to  Virus Scanner");
				throw new MXApplicationException("doclink", "virusscannernotconfigured", parms);
			} catch(AVScannerException e1) {
				getLogger().debug("Error in configuring Virus Scanner");
				throw new MXApplicationException("doclink", "virusscannernotconfigured", parms);
			}
			// The server status is checked before the scan status, so a failed exchange raises
			// virusscannernotconfigured whatever the scan status says.
			if(!result.getServerStatus().equals(GenericClientResponse.STATUS_CODES.SUCCEED)) {
				getLogger().debug("Scanning error-" + result.getServerStatus());
				getLogger().debug("Virus Scanner is not properly Configured. Please check the Virus scanner settings");
				throw new MXApplicationException("doclink", "virusscannernotconfigured", parms);
			} else if(!result.getStatus().equals(AVScannerResult.STATUS.OK)) {
				if(result.getStatus().equals(AVScannerResult.STATUS.NO_LICENSE)) {
					getLogger().debug("Licene is not installed or expired for Virus Scanner");
					throw new MXApplicationException("doclink", "virusscannernotconfigured", parms);
				} else {
					getLogger().debug("File- " + fileName + " is scanned using virus scanner. MALICIOUS CODE FOUND. FILE REJECTED ");
					throw new MXApplicationException("doclink", "fileaffectedwithvirus", parms);
				}
			} else {
				if(getLogger().isDebugEnabled()) {
					getLogger().debug("File- " + fileName + " is scanned for virus. NO MALICIOUS CODE FOUND");
				}
				// On a clean result, any violations and infection details are only logged. A
				// ParsingException while reading them is logged and ignored.
				try {
					List<Violation> violations = result.getViolationsFound();
					if(violations != null) {
						for(int i=0; i<violations.size(); i++) {
							Violation violation = violations.get(i);
							getLogger().debug(violation.getViolationType());
						}
					}
					Infection infection = result.getInfectionFound();
					if(infection != null) {
						getLogger().debug(infection.getThreat());
					}
				} catch(ParsingException e) {
					getLogger().debug("Error in parsing Virus Scanner output ");
				}
			}
		}
	}

	/**
	 * URLEncoder form-encodes spaces as '+'; for path tokens those become %20. A literal '+' has
	 * already been encoded as %2B, so only spaces change: 'a b+c' gives 'a+b%2Bc', or 'a%20b%2Bc'
	 * as a path token.
	 */
	public static String encode(String token, boolean pathToken) throws MXException {
		try {
			if ( token == null ) {
				return null;
			}
			token = URLEncoder.encode(token, "UTF-8");
			if ( pathToken ) {
				token = token.replace("+", "%20");
			}
			return token;
		} catch (UnsupportedEncodingException ex) {
			throw new MXApplicationException("iface", "url_encoding_error", ex);
		}
	}

	/**
	 * The lower-cased structure name plus '_' and a random number from 0 to 99998.
	 */
	public static String generateESID(String osName) { 
		return osName.toLowerCase()+"_"+random.nextInt(99999);
	}

	/**
	 * A random number from 0 to 99998 as a string.
	 */
	public static String generateRandomID() { 
		return ""+random.nextInt(99999);
	}

	/**
	 * Checks the extension after the last '.' against the comma-separated list in
	 * mxe.doclink.doctypes.allowedFileExtensions; the extension is lower-cased, so 'report.tar.GZ'
	 * gives 'gz'. A file with no extension, a missing property and the file name 'unknown' all
	 * pass. A rejected file raises errordoclinkinvalidextension with the extension and the
	 * configured list.
	 */
	public static void validateAttachmentExt(String fileName) throws MXException,
	RemoteException {

		Set<String> allowedExtsSet = null;
		String[] allowedExts = null;
		String allowedExtentions = MXServer.getMXServer().getProperty("mxe.doclink.doctypes.allowedFileExtensions");

		//Construct hashset of allowed extensions
		if(allowedExtentions != null){
			// List entries are lower-cased but not trimmed, so 'pdf, doc' stores ' doc'. An empty
			// property becomes a set holding only the empty string, so any file with an extension
			// is then rejected.
			if(allowedExtentions.trim().length() > 0 && allowedExtentions.indexOf(',') > 0 ){
				allowedExts= allowedExtentions.split(",");
			}else{
				allowedExts= new String[]{allowedExtentions};
			}
			//need to convert all the elements of allowed file extensions to lowercase
			//before adding into the set as the comparison of file extension is done in lower case
			allowedExtsSet = new HashSet<String> ();
			for (String s:allowedExts) {
				allowedExtsSet.add(s.toLowerCase());
			}
		}

		String fileExtension = ""; 
		boolean isAllowedtype = false;


		//get the fileextension
		if (fileName.lastIndexOf(".") != -1){
			fileExtension = fileName.substring(
					fileName.lastIndexOf(".") + 1).toLowerCase();
		}

		if(fileExtension.equals("")) {
			isAllowedtype = true;
		}
		//Validate with allowed file extension list
		else {
			isAllowedtype = allowedExtsSet==null?true:allowedExtsSet.contains(fileExtension.toLowerCase());
		}

		if(!isAllowedtype && !fileName.equals("unknown")) {
			Object[] param = {fileExtension,MXServer.getMXServer().getProperty("mxe.doclink.doctypes.allowedFileExtensions") };
			throw new MXApplicationException("doclink", "errordoclinkinvalidextension", param);
		}
	}



	/**
	 * Turns the qbewhere object into an OSLC where string joined with ' and '. Each key is a
	 * lower-cased attribute. Its value is {operator, value}, or {operator, valueset} with 'in' or
	 * 'not in', or an array of two {operator, value} objects, such as a range.
	 */
	@SuppressWarnings("unchecked")
	public static String generateObjQueryFromQbeJSON(String objectName, JSONObject jo, UserInfo userInfo) throws MXException, RemoteException {

		MboSetRemote msr = MXServer.getMXServer().getMboSet(objectName, userInfo);

		StringBuilder strb = new StringBuilder();

		JSONObject qbewhere = (JSONObject) jo.get("qbewhere");
		Set<Map.Entry<String,Object>> set = qbewhere.entrySet();

		for (Map.Entry<String,Object> entry: set) {
			String keyAttr = entry.getKey().toLowerCase();
			Object objValue = entry.getValue();

			getMboMboValueInfoForAttribute(msr, keyAttr);

			if (objValue instanceof JSONObject) {
				String op = (String) ((JSONObject) objValue).get("operator");
				// A single value is quoted after the operator, so {"operator":"=","value":"APPR"}
				// on status gives status="APPR".
				if (((JSONObject) objValue).containsKey("value")) {
					String value = (String) ((JSONObject) objValue).get("value");
					strb.append(strb.length()>0?" and "+keyAttr+op +"\"" + value+"\"" : keyAttr+op + "\"" +value+"\""); 	
				} else if (((JSONObject) objValue).containsKey("valueset")) {
					JSONArray ja = (JSONArray) ((JSONObject) objValue).get("valueset");
					// 'in' writes a list of quoted values, such as type in ["A","B"]. 'not in'
					// writes type!="[A,B]", the bracketed form that setNotIn parses. deleteCharAt
					// removes the last comma in both cases.
					if (op.equals("in")) {
						strb.append(strb.length()>0?" and "+keyAttr+" "+op+" [": keyAttr+" "+op+" [");
						for (int i=0;i<ja.size();i++) {
							strb.append("\""+ja.get(i)+"\"" + ",");
						}
						strb = strb.deleteCharAt(strb.length() -1);
						strb.append("]");
					} else if (op.equals("not in")) {
						strb.append(strb.length()>0?" and "+keyAttr+"!=\"[": keyAttr+"!=\"[");
						for (int i=0;i<ja.size();i++) {
							strb.append(ja.get(i) + ",");
						}
						strb = strb.deleteCharAt(strb.length() -1);
						strb.append("]\"");			
					}
				} 
			} else if (objValue instanceof JSONArray) {
				// Only the first two array entries are read, and each is added as its own
				// condition on the attribute, for example priority>="1" and priority<="3".
				JSONObject rjo  = (JSONObject) ((JSONArray) objValue).get(0);
				String value = (String) rjo.get("value");
				String op = (String) rjo.get("operator");
				strb.append(strb.length()>0?" and "+keyAttr+op +"\"" + value+"\"" : keyAttr+op + "\"" +value+"\"");
				rjo  = (JSONObject) ((JSONArray) objValue).get(1);
				value = (String) rjo.get("value");
				op = (String) rjo.get("operator");
				strb.append(strb.length()>0?" and "+keyAttr+op +"\"" + value+"\"" : keyAttr+op + "\"" +value+"\"");
			}
		}

		return strb.toString();
	}

	/**
	 * Resolves the structure's primary object and delegates to generateObjQueryFromQbeJSON.
	 */
	public static String generateOslcQueryFromQbeJSON(String osName, JSONObject jo, UserInfo userInfo) throws MXException, RemoteException {
		MosInfo mosInfo =  ObjectStructureCache.getInstance().getMosInfo(osName);
		String objectName = mosInfo.getPrimaryMosDetailInfo().getObjectName();
		return generateObjQueryFromQbeJSON(objectName, jo, userInfo);
	}

	/**
	 * Converts an ISO value into the user's locale format according to the attribute type; decimal
	 * types keep the attribute's scale. ~NULL~ stays ~NULL~ inside an IN list and becomes '*'
	 * otherwise. Text and any other types pass through unchanged.
	 */
	public static String toLocalizedFormat(String isoValue, MboValueInfo mboValueInfo, UserInfo userInfo, boolean inClause) throws MXException, RemoteException {
		if (isoValue.equals("~NULL~")) {
			return inClause ? "~NULL~" : "*";
		}

		int maxType = mboValueInfo.getTypeAsInt();

		if (maxType == MaxType.DECIMAL
				|| maxType == MaxType.FLOAT
				|| maxType == MaxType.DURATION
				|| maxType == MaxType.AMOUNT) {

			return MXFormat.doubleToString(ConversionUtil.stringToDouble(isoValue), mboValueInfo.getScale(), userInfo.getLocale());

		} else if (maxType == MaxType.INTEGER
				|| maxType == MaxType.BIGINT
				|| maxType == MaxType.SMALLINT) {


			return MXFormat.longToString(ConversionUtil.stringToLong(isoValue), userInfo.getLocale());

		} else if (maxType == MaxType.YORN) {
			return MXFormat.booleanToString(ConversionUtil.stringToBoolean(isoValue), userInfo.getLocale()); 
		} else if (mboValueInfo.getTypeAsInt() == MaxType.DATE) {
			return MXFormat.dateToString(ConversionUtil.stringToDate(isoValue),
					userInfo.getLocale(),userInfo.getTimeZone());
		} else if (mboValueInfo.getTypeAsInt() == MaxType.DATETIME) {
			return MXFormat.dateTimeToString(ConversionUtil.stringToDate(isoValue),
					userInfo.getLocale(),userInfo.getTimeZone());
		} else if (mboValueInfo.getTypeAsInt() == MaxType.TIME) {
			return MXFormat.timeToString(ConversionUtil.stringToDate(isoValue),
					userInfo.getLocale(),userInfo.getTimeZone());	
		} else {
			return isoValue;
		}

	}

	/**
	 * Inverse of toLocalizedFormat: parses a locale value with MXFormat and renders it in neutral
	 * form. A decimal becomes Double text such as '1.5', a YORN value becomes 'true' or 'false',
	 * and dates become ConversionUtil's date text. AMOUNT and SMALLINT use their own parsers.
	 */
	public static String toISOFormat(String localeValue, MboValueInfo mboValueInfo, UserInfo userInfo, boolean inClause) throws MXException, RemoteException {

		if (localeValue.equals("~NULL~")) {
			return inClause ? "~NULL~" : "*";
		}

		int maxType = mboValueInfo.getTypeAsInt();

		if (maxType == MaxType.DECIMAL
				|| maxType == MaxType.FLOAT
				|| maxType == MaxType.DURATION) {

			return ""+MXFormat.stringToDouble(localeValue, userInfo.getLocale());

		} else if (maxType == MaxType.AMOUNT) {
			return ""+MXFormat.stringToAmount(localeValue, userInfo.getLocale());
		} else if (maxType == MaxType.INTEGER
				|| maxType == MaxType.BIGINT) {


			return ""+MXFormat.stringToLong(localeValue, userInfo.getLocale());

		} else if (maxType == MaxType.SMALLINT) {
			return ""+MXFormat.stringToInt(localeValue, userInfo.getLocale());
		} else if (maxType == MaxType.YORN) { 
			return ""+MXFormat.stringToBoolean(localeValue, userInfo.getLocale());
		} else if (mboValueInfo.getTypeAsInt() == MaxType.DATE) {
			return ConversionUtil.dateToString(MXFormat.stringToDate(localeValue, userInfo.getLocale(), userInfo.getTimeZone()));
		} else if (mboValueInfo.getTypeAsInt() == MaxType.DATETIME) {
			return ConversionUtil.dateToString(MXFormat.stringToDateTime(localeValue, userInfo.getLocale(), userInfo.getTimeZone()));
		} else if (mboValueInfo.getTypeAsInt() == MaxType.TIME) {
			return ConversionUtil.dateToString(MXFormat.stringToTime(localeValue, userInfo.getLocale(), userInfo.getTimeZone()));	
		} else {
			return localeValue;
		}

	}
	/**
	 * Iterates most significant where clause criteria and parses the ISO values
	 * to Maximo Mbo attribute localized values
	 * @throws RemoteException 
	 * @throws MXException 
	 */
	@SuppressWarnings("unchecked")
	public static void generateLocalizedQueryJSON(String osName, JSONObject jo, UserInfo userInfo) throws MXException, RemoteException {

		// Rewrites the qbewhere values of jo in place into the user's locale and marks jo with
		// localized=true. generateISOQueryJSON checks that flag before converting back.
		MosInfo mosInfo =  ObjectStructureCache.getInstance().getMosInfo(osName);
		String objectName = mosInfo.getPrimaryMosDetailInfo().getObjectName();

		MboSetRemote msr = MXServer.getMXServer().getMboSet(objectName, userInfo);

		JSONObject qbewhere = (JSONObject) jo.get("qbewhere");

		jo.put("localized", true);

		Set<Map.Entry<String,Object>> set = qbewhere.entrySet();

		for (Map.Entry<String,Object> entry: set) {
			String keyAttr = entry.getKey().toLowerCase();

			MboValueInfo mboValueInfo = getMboMboValueInfoForAttribute(msr, keyAttr);

			Object objValue = entry.getValue();

			if (objValue instanceof JSONObject) {
				if (((JSONObject) objValue).containsKey("value")) {
					String value = (String) ((JSONObject) objValue).get("value");
					String localizedValue = OslcUtils.toLocalizedFormat(value, mboValueInfo, userInfo, false);
					((JSONObject) objValue).put("value", localizedValue); 	
				} else if (((JSONObject) objValue).containsKey("valueset")) {
					JSONArray ja = (JSONArray) ((JSONObject) objValue).get("valueset");
					for (int i=0;i<ja.size();i++) {
						String localizedValue = OslcUtils.toLocalizedFormat((String)ja.get(i), mboValueInfo, userInfo, true);
						ja.set(i, localizedValue);
					}
				} 
			} else if (objValue instanceof JSONArray) {
				JSONObject rjo  = (JSONObject) ((JSONArray) objValue).get(0);
				String value = (String) rjo.get("value");
				String localizedValue = OslcUtils.toLocalizedFormat(value, mboValueInfo, userInfo, false);
				rjo.put("value", localizedValue); 
				rjo  = (JSONObject) ((JSONArray) objValue).get(1);
				value = (String) rjo.get("value");
				localizedValue = OslcUtils.toLocalizedFormat(value, mboValueInfo, userInfo, false);
				rjo.put("value", localizedValue); 
			}
		}

	}

	/**
	 * Iterates most significant where clause criteria and parses the Maximo Mbo attribute locale values
	 * to ISO values
	 * @throws RemoteException 
	 * @throws MXException 
	 */
	@SuppressWarnings("unchecked")
	public static void generateISOQueryJSON(String osName, JSONObject jo, UserInfo userInfo) throws MXException, RemoteException {
		// The flag is removed first, so the conversion back runs once. JSON without localized=true
		// is returned untouched.
		Boolean localized = (Boolean) jo.remove("localized");
		if (localized != null && localized.booleanValue() == true) {

			MosInfo mosInfo =  ObjectStructureCache.getInstance().getMosInfo(osName);
			String objectName = mosInfo.getPrimaryMosDetailInfo().getObjectName();

			MboSetRemote msr = MXServer.getMXServer().getMboSet(objectName, userInfo);

			JSONObject qbewhere = (JSONObject) jo.get("qbewhere");

			Set<Map.Entry<String,Object>> set = qbewhere.entrySet();

			for (Map.Entry<String,Object> entry: set) {

				String keyAttr = entry.getKey().toLowerCase();

				MboValueInfo mboValueInfo = getMboMboValueInfoForAttribute(msr, keyAttr);

				Object objValue = entry.getValue();

				if (objValue instanceof JSONObject) {
					if (((JSONObject) objValue).containsKey("value")) {
						String value = (String) ((JSONObject) objValue).get("value");
						String localizedValue = OslcUtils.toISOFormat(value, mboValueInfo, userInfo, false);
						((JSONObject) objValue).put("value", localizedValue); 	
					} else if (((JSONObject) objValue).containsKey("valueset")) {
						JSONArray ja = (JSONArray) ((JSONObject) objValue).get("valueset");
						for (int i=0;i<ja.size();i++) {
							String localizedValue = OslcUtils.toISOFormat((String)ja.get(i), mboValueInfo, userInfo, true);
							ja.set(i, localizedValue);
						}
					} 
				} else if (objValue instanceof JSONArray) {
					JSONObject rjo  = (JSONObject) ((JSONArray) objValue).get(0);
					String value = (String) rjo.get("value");
					String localizedValue = OslcUtils.toISOFormat(value, mboValueInfo, userInfo, false);
					rjo.put("value", localizedValue); 
					rjo  = (JSONObject) ((JSONArray) objValue).get(1);
					value = (String) rjo.get("value");
					localizedValue = OslcUtils.toISOFormat(value, mboValueInfo, userInfo, false);
					rjo.put("value", localizedValue); 
				}
			}
		}

	}

	/**
	 * Only the value is URL-encoded. A '?' after the first character means parameters already
	 * exist, so '&' is used instead.
	 */
	public static String addQueryParamToURI(String uri, String paramName, String paramValue) throws MXException {
		String encParamValue = null;
		try {
			encParamValue = URLEncoder.encode(paramValue, "utf-8");
		} catch (UnsupportedEncodingException ene) {
			throw new MXApplicationException("system", "utf8", ene);
		}
		StringBuilder strb = new StringBuilder(uri);
		if ( uri.indexOf('?') > 0 ) {
			strb.append("&"+paramName+"="+encParamValue);
		} else {
			strb.append("?"+paramName+"="+encParamValue);
		}
		return strb.toString();
	}

	/**
	 * Applies only when the set is the structure's primary object. The restrict condition comes
	 * from the condition cache, either as a raw expression or, failing that, as a where clause
	 * built against the set. It is ANDed with any existing user where, so 'a=1' plus restriction
	 * 'b=2' gives '(a=1) and (b=2)'.
	 */
	public static void setRestrictWhere(MboSetRemote mboset, MosInfo mosInfo) throws RemoteException, MXException {

		if (mboset == null || mosInfo == null || !(mosInfo.getPrimaryMosDetailInfo().getObjectName().equals(mboset.getName())) ) {
			return;
		}

		String whereClauseCond = mosInfo.getRestrictWhere();
		
		if (whereClauseCond != null && !whereClauseCond.isEmpty()) {
			MaxCondition condition = MXServer.getMXServer().getConditionCache().get(whereClauseCond);

			if (condition != null) {
				String restrictWhereSql = null;
				if (condition.getExpression() != null) {
					restrictWhereSql = condition.getExpression();
				} else {
					String where = condition.toWhereClause(mboset);
					if (where != null) {
						restrictWhereSql = where;
					}
				}  

				if ( restrictWhereSql != null ) {
					String userWhere = mboset.getUserWhere();
					String newWhere = userWhere != null && !userWhere.equals("") ? "("+userWhere+") and ("+restrictWhereSql+")" : restrictWhereSql;
					mboset.setUserWhere(newWhere);
				}
			}
		}

	}


	/**
	 * Appends each path segment and a '/' to the public base, then drops the final '/', so
	 * ['os','myos'] gives <base>os/myos. An empty path only removes the base's own trailing '/'.
	 */
	public static String createURIFromBase(List<String> path) throws MXException {
		String oslcWebAppURL = getOslcWebAppURL();
		StringBuilder strb = new StringBuilder(oslcWebAppURL);

		for (String pt:path) {
			strb.append(pt + "/");
		}

		String url = strb.toString();
		return url.substring(0, url.length()-1);
	}
	
	/**
	 * Builds '<objectPath>/<key1>/<key2>...' from the key attributes in their sorted order. Null
	 * keys are written as ~NULL~, and '/' inside a key is replaced by KEY_SEP_ENCODETOKEN. The
	 * string is then encoded with encodeResourceId and prefixed with a fixed child key scheme.
	 */
	public static String getLocalResourceId(MboRemote mbo, MosDetailInfo mosDetailInfo) throws RemoteException, MXException {
		/*
		 * go and retrieve the primary key for the object in its natural order (sequence) and formulate the key string
		 * as <path>/<pk1>/<pk2> and so on
		 */
		List<MboValueInfo> keyList = mosDetailInfo.getSortedKeyList();

		String path = mosDetailInfo.getObjectPath();
		if (OslcUtils.getLogger().isDebugEnabled()) {
			OslcUtils.getLogger().debug("OSOslcSerializer::mbo2OslcJson::addLocalResourceId::path::"+path);
		}
		StringBuffer strb = new StringBuffer(path+"/");
		for (MboValueInfo mboValueInfo: keyList) {

			String val = ConversionUtil.getMboValueAsXMLValue(mboValueInfo.getAttributeName(),mbo, mboValueInfo.getTypeAsInt());

			if (val == null) {
				val = "~NULL~";
			}

			if (val.indexOf('/') >= 0) {
				val = val.replaceAll("/", KEY_SEP_ENCODETOKEN);
			}

			strb.append(val+"/");
		}

		/*
		 * The key string is encoded so it can be
		 * decoded on the server again to
		 * access the resource.
		 */
		String clearTextId = strb.substring(0, strb.length()-1);

		String encodedId = OslcUtils.encodeResourceId(clearTextId);
		if (OslcUtils.getLogger().isDebugEnabled()) {
			OslcUtils.getLogger().debug("OSOslcSerializer::mbo2OslcJson::addLocalResourceId::uri::#"+encodedId);
		}
		/*
		 * Return the minted URI for the local collection
		 */
		return "http://childkey#"+encodedId;

	}

	/**
	 * Each comma-separated token has the form func$attr<op>value, where op is one of >=, <=, >, <
	 * or =, and value may be a '|' list. The two-character operators are tested first so that '>='
	 * is not read as '>'. 'm$reportdate=1|2' gives <function> in (1,2). Values must be whole
	 * numbers for Long.parseLong, and all tokens are ANDed into the user where.
	 */
	public static void setTimeLineFunctionFilter(MboSetRemote mboset, OslcRequest oslcRequest) throws RemoteException, MXException {

		String tlFilter = oslcRequest.getTimeLineFilter();

		if ( tlFilter != null ) {
			String[] tlFilterTokens = tlFilter.split(",");

			StringBuilder strbWhere = new StringBuilder();

			for (String tlFilterToken: tlFilterTokens) {
				String[] values = null;
				String op = "=";
				if (tlFilterToken.indexOf(">=") > 0 ) {
					op=">=";
				} else if (tlFilterToken.indexOf("<=") > 0 ) {
					op="<=";
				} else if (tlFilterToken.indexOf(">") > 0 ) {
					op=">";
				} else if (tlFilterToken.indexOf("<") > 0 ) {
					op="<";
				}
				String value = tlFilterToken.substring(tlFilterToken.indexOf(op)+op.length()).trim();
				tlFilterToken = tlFilterToken.substring(0, tlFilterToken.indexOf(op)).trim();

				values = value.split("\\|");
				String[] tokens = tlFilterToken.split("\\$");
				String func = tokens[0];
				String fattr = tokens[1];
				String funcAttr = SqlFormat.getDateHistogramFunction(func, fattr);
				if (strbWhere.length() > 0) {
					strbWhere.append(" and ");
				}
				if (values.length > 1) {
					// in case where the values is an IN list
					StringBuilder strb = new StringBuilder();
					strb.append(funcAttr+" in (");
					for (String val: values) { 
						strb.append(Long.parseLong(val.trim())+",");
					}
					String tokenWhere = strb.substring(0, strb.length()-1);
					tokenWhere = tokenWhere + ")";
					strbWhere.append(tokenWhere + " ");
				} else {
					// basic scalar value
					strbWhere.append(funcAttr+op+Long.parseLong(values[0].trim()));
				}
			}
			String tlfWhere = strbWhere.toString();
			if (tlfWhere != null) {
				mboset.setUserWhere(tlfWhere);
			}
		}
	}

	/**
	 * Resolves the structure's primary object and converts the query for it.
	 */
	public static List<IOslcTerm> convertQueryWhereToOslcWhere(String queryWhere, UserInfo userInfo, String osName, MboSetRemote mboSet) throws MXException, RemoteException {

		MosInfo mosInfo =  ObjectStructureCache.getInstance().getMosInfo(osName);
		String objectName = mosInfo.getPrimaryMosDetailInfo().getObjectName();

		return OslcUtils.convertQueryWhereToObjWhere(queryWhere, userInfo, objectName, mboSet);
	}
	

	/**
	 * Parses the saved query JSON. A true qbemodeor switches the set to OR mode before the where
	 * is built. The qbewhere part is turned into an OSLC where string and parsed into terms, and a
	 * parse failure raises queryparseerror. A null query returns null.
	 */
	public static List<IOslcTerm> convertQueryWhereToObjWhere(String queryWhere, UserInfo userInfo, String objectName, MboSetRemote mboSet) throws MXException, RemoteException {

		if (queryWhere != null) {
			JSONObject jo = null;
			try {
				jo = OslcUtils.bytesToJSONObject(queryWhere.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				throw new MXApplicationException("system", "utf8", e);
			}
			if (jo != null) {
				String qbemodeorP = null;
				if (jo.containsKey("qbemodeor") && jo.get("qbemodeor") != null) {
					qbemodeorP = jo.get("qbemodeor").toString();
				}

				if (qbemodeorP != null) {
					Boolean qbemodeor = MXFormat.stringToBoolean(qbemodeorP);
					if (qbemodeor) {
						mboSet.setQbeOperatorOr();
					}
				}
				String oslcQhere = OslcUtils.generateObjQueryFromQbeJSON(objectName, jo, userInfo);
				OslcQuery where;
				try {
					where = new OslcQuery(oslcQhere);
					return where.getOslcWhere();
				} catch (ParseException
						| com.ibm.oslc.query.parser.where.ParseException
						| com.ibm.oslc.query.parser.searchTerms.ParseException
						| com.ibm.oslc.query.parser.orderBy.ParseException
						| InvalidPageSizeException
						| InvalidPageReferenceException e) {
					throw new MXApplicationException("oslc", "queryparseerror", e);
				}
			}
		}

		return null;
	}
	
	/**
	 * Reports the qbemodeor flag of the saved query JSON; it is false when the flag is absent or
	 * there is no query.
	 */
	public static Boolean getModeOrFromQueryWhere(String queryWhere) throws MXException, RemoteException {
		Boolean qbemodeor = false;
		if (queryWhere != null) {
			JSONObject jo = null;
			try {
				jo = OslcUtils.bytesToJSONObject(queryWhere.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				throw new MXApplicationException("system", "utf8", e);
			}
			if (jo != null) {
				String qbemodeorP = null;
				if (jo.containsKey("qbemodeor") && jo.get("qbemodeor") != null) {
					qbemodeorP = jo.get("qbemodeor").toString();
				}

				if (qbemodeorP != null) {
					qbemodeor = MXFormat.stringToBoolean(qbemodeorP);
				}
			}
		}

		return qbemodeor;
	}

	/*
	 * Checks and splits the search query to a list of strings 
	 */
	public static String[] searchTokens(String searchString) {

		// Quoted phrases become whole tokens, and the remaining text is split on single spaces
		// with empty pieces dropped; phrases come first in the result. 'pump "main valve" 12'
		// gives [main valve, pump, 12]. An unmatched quote is folded back into the free text with
		// its quote, so 'pump "main' gives [pump, "main].
		if (searchString == null || searchString.trim().length() == 0) {
			return null;
		}

		StringBuilder strb = null;
		List<String> tokenList = new ArrayList<String>();
		StringBuilder strb2 = new StringBuilder();

		char [] chars = searchString.toCharArray();

		for (char c: chars) {
			if (c == '"') {
				if (strb != null) {
					String s = strb.toString();
					if (s!= null && !s.isEmpty()) {
						tokenList.add(s);
					}
					strb = null;
				} else {
					strb = new StringBuilder();
				}
			} else if ( strb != null ) {
				strb.append(c);
			} else {
				strb2.append(c);
			}
		}

		String text = strb2.toString();
		if ( strb != null ) {
			// handle an unmatched '"'
			String remnantText = strb.toString();
			if (remnantText != null && !remnantText.isEmpty()) {
				text = text+"\""+remnantText.trim();
			}
		}
		if ( text != null && !text.isEmpty() ) {
			String[] tokens2 = text.split(" ");
			for (String t: tokens2) {
				if (!t.isEmpty()) {
					tokenList.add(t);
				}
			}
		}

		if (tokenList.size() > 0) {
			return tokenList.toArray(new String[tokenList.size()]);
		}

		return null;
	}

	/**
	 * Stores the token with the login id and the current server date. Failures are printed and
	 * swallowed, and the set is cleaned up either way.
	 */
	public static void persistCSRFToken(UserInfo userInfo, String csrfToken) {
		MboSetRemote mboSet = null;
		try {
			mboSet = MXServer.getMXServer().getMboSet("APICSRFTOKEN", userInfo);
			MboRemote mbo = mboSet.add();
			mbo.setValue(CSRFTOKEN, csrfToken);
			mbo.setValue("loginid", userInfo.getLoginID());
			mbo.setValue("lastaccess", MXServer.getMXServer().getDate());
			mboSet.save();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mboSet != null) {
				try {
					mboSet.cleanup();
				} catch (RemoteException | MXException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Returns true only when a row matches both the token and the login id exactly. Any error is
	 * logged and counts as invalid.
	 */
	public static boolean validateCSRFToken(UserInfo userInfo, String csrfToken) {
		MboSetRemote mboSet = null;
		try {
			mboSet = MXServer.getMXServer().getMboSet("APICSRFTOKEN", userInfo);
			mboSet.setQbeExactMatch(true);
			mboSet.setQbe(CSRFTOKEN, csrfToken);
			mboSet.setQbe("loginid", userInfo.getLoginID());
			MboRemote mbo = mboSet.moveFirst();
			
			if (mbo == null ) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			getLogger().error(e.getMessage(), e);
		} finally {
			if (mboSet != null) {
				try {
					mboSet.cleanup();
				} catch (RemoteException | MXException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Each non-null warning adds a newline followed by its message, so the text starts with a
	 * newline whenever there is at least one warning. An empty array gives ''.
	 */
	public static String createStatusText(MXException[] warnings, OslcRequest request) {
		StringBuilder allMessages = new StringBuilder();

		for(int i = 0; i < warnings.length; i++) {
			MXException mxe = warnings[i];
			if(mxe != null) {
				String message = getMessage(mxe, request);
				allMessages.append('\n').append(message);
			}
		}

		return allMessages.toString();
	}

	/**
	 * <p>Formats the message using the MBO associated with the 
	 * MXException.  If for some reason the message cannot 
	 * be formatted from the MBO, the raw key and group are used.</p>
	 * @param mxe An exception that wraps a message with a
	 * functioning MBO.  The message must exist in the MAXMESSAGES table.
	 * @param request
	 * @return 
	 */
	public static String getMessage(MXException mxe, OslcRequest request)
	{
		// The MAXMESSAGES set lets the exception format its own message. If that fails, the
		// message is just group/key. The {control} marker is removed in both cases.
		String message = "";

		try
		{
			MboSetRemote anySet = MXServer.getMXServer().getMboSet("MAXMESSAGES", request.getUserInfo());

			message = mxe.getMessage(anySet);
		}
		catch(Exception e)
		{
			//If an error occurs using the Mbo, just use the key and group name
			message = mxe.getErrorGroup() + "/" + mxe.getErrorKey();
		}

		message = removeControlMarker(message);
		return message;
	}

	private static String removeControlMarker(String message)
	{
		return replaceString(message, "{control}", "");
	}


	private static String replaceString(String str, String pattern, String replacement) 
	{
		if((str != null) && (replacement != null)&&(pattern!=null))
		{
			str = str.replace(pattern, replacement);
		}

		return str;
	}

	/**
	 * Non-strict form of generateJSONSchema.
	 */
	public static JSONObject generateJSONSchema(String osName, String selectClause, boolean addEnums, String queryTemplate, UserInfo userInfo) throws RemoteException, MXException {
		return generateJSONSchema(osName, selectClause, addEnums, queryTemplate, userInfo, false);
	}

	/**
	 * This method exposes access to the JSON Schema mechanism. 
	 * 
	 * @param osName
	 * @param selectClause
	 * @param addEnums
	 * @param queryTemplate
	 * @param userInfo
	 * @param strict
	 * @return
	 * @throws RemoteException
	 * @throws MXException
	 */
	public static JSONObject generateJSONSchema(String osName, String selectClause, boolean addEnums, String queryTemplate, UserInfo userInfo, boolean strict) throws RemoteException, MXException {
		/*
		 * we compose the query parameters to pass into the OslcRequest creation:
		 */
		Map<String, String[]> queryParams =  new HashMap<String, String[]>();

		// Builds a synthetic GET for os/<osName> that carries oslc.select, addenum=1 and
		// querytemplate as given, and passes it to the schema generator.
		if (selectClause != null) {
			queryParams.put("oslc.select", new String[]{selectClause});
		}

		if (addEnums) {
			queryParams.put("addenum", new String[]{"1"});
		}

		if (queryTemplate!= null) {
			queryParams.put("querytemplate", new String[]{queryTemplate});
		}

		List<String> resPath = new ArrayList<String>();
		resPath.add("os");
		resPath.add(osName);
		OslcRequest request = new OslcRequest(null, queryParams, "GET", null, null, resPath, null, userInfo);

		OslcJsonSchemaGenerator schemaGen = new OslcJsonSchemaGenerator(request, osName, null, strict);
		return schemaGen.getRepresentationAsJSON();
	}


	/**
	 * This method exposes the access to the serialization mechanism used byt the OSLC provider.
	 * If a mbo set is passed the it is serialized as a collection, if a Mbo is passed then it
	 * will be serialize as an object resource.
	 * 
	 * @param obj - either a mboset remote or a Mbo remote
	 * @param osName - the object structure name
	 * @param templateName - the query temlate to be used, can be null
	 * @param retainMbos - whether the serializer retains the mbos
	 * @return JSON encoded serialization of the object passed which is either a collection when the passed object is a mbo set or an object representation when the object is a Mbo
	 * @throws MXException 
	 * @throws RemoteException 
	 */
	public static byte[] serializeResourceAsObject(Object obj, String osName, String templateName, boolean retainMbos) throws RemoteException, MXException {
		// Serializes through the provider's JSON serializer with lean, addid and inlinedoc all set
		// to 1. It also sends the optional query template, _retainmbos, and avoidprivateattrs when
		// the property mxe.<os>.avoidprivateattrs is set.
		Map<String, List<String>> headers =  new HashMap<String, List<String>>();
		Map<String, String[]> queryParams = new HashMap<String, String[]>();

		if (templateName != null) {
			String[] tempName = {templateName};
			queryParams.put("querytemplate", tempName);
		}
		
		String[] leanParam = {"1"};
		queryParams.put("lean",  leanParam);
		queryParams.put("addid",  leanParam);
		queryParams.put("inlinedoc",  leanParam);
		 
		if (retainMbos) {
			queryParams.put("_retainmbos",  new String[] {"1"});			
		}

		if (MicUtil.getBooleanProperty("mxe."+osName.toLowerCase()+".avoidprivateattrs", false)) {
			queryParams.put("avoidprivateattrs",  new String[] {"1"});			
		}
		
		String httpMethod = "GET";
		List<String> resPath = new ArrayList<String>();
		LocalURIGenerator lug = new LocalURIGenerator();
		resPath.add("os");
		resPath.add(osName.toLowerCase());
		UserInfo processUserInfo = null;
		// An Mbo becomes a member request os/<os>/<encoded id>. A set becomes a collection request
		// that selects all attributes unless a template supplies the selection. In both cases the
		// object's own user info is taken.
		if (obj instanceof MboRemote) {
			resPath.add(lug.getEncodedMboID((MboRemote) obj, OslcResourceCache.getInstance().getOslcResourceInfo(osName)));
			processUserInfo = ((MboRemote) obj).getUserInfo();
		} else {
			processUserInfo = ((MboSetRemote) obj).getUserInfo();
			if ( !queryParams.containsKey("querytemplate") ) {
				queryParams.put("oslc.select", new String[] {"*"});
			}
		}
		
		OslcRequest req = new OslcRequest(headers, queryParams, httpMethod, null, null, resPath, null);

		/*
		 * To enable the serialization context of the passed user 
		 * we set the process user info on the request
		 */
		req.setProcessUserInfo(processUserInfo);

		// Template parse errors are printed, and the request goes on without the template applied.
		if (req.isQueryTemplate()) {
			try {
				req.getOslcQuery().applyQueryTemplate(req.getUserInfo().getPersonId(), osName);
			} catch (ParseException
					| com.ibm.oslc.query.parser.orderBy.ParseException
					| InvalidPageSizeException e) {
				e.printStackTrace();
			}
		}

		// The output leaves out rowstamps, collection references and prefix metadata, and includes
		// actions.
		OSOslcJsonSerializer osJson = new OSOslcJsonSerializer(osName, req, null);
		osJson.setAddRowStamp(false);
		osJson.setIgnoreCollectionRefs(true);
		osJson.setIgnorePrefixMeta(true);
		osJson.setAddAction(true);
		
		if (obj instanceof MboSetRemote) {
			MboSetRemote mboSet = (MboSetRemote) obj;
			return OslcUtils.jsonToBytes(osJson.serializeResourceAsObject(new MboSetIterator(mboSet)));
		} else {
			return OslcUtils.jsonToBytes(osJson.serializeResourceAsObject((Mbo)obj));
		}		
	}
	
	/**
	 * Retains Mbos when UIContext reports a current context, and does not retain them otherwise.
	 */
	public static byte[] serializeResourceAsObject(Object obj, String osName, String templateName) throws RemoteException, MXException {
		
		if (UIContext.getCurrentContext() != null) {
			return serializeResourceAsObject(obj, osName, templateName,true);
		} else {
			return serializeResourceAsObject(obj, osName, templateName,false);
		}
	}
	
	
	/**
	 * Adds the clause only for a verified CSRF session whose structure's auth app equals the
	 * structure name, and only after checkAuth grants the option to the user. Any failure,
	 * including a denial, is logged at debug and the clause is left out. An empty clause is never
	 * added.
	 */
	public static void addSqlClauseToJSON(OslcRequest request, OslcResourceInfo resourceInfo, String clause, String clauseName, JSONObject jo) throws MXException {
		if (request.isCsrfSession() && request.verifyCsrfToken()) {
			String osName = resourceInfo.getOsName();
			MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName);
			String appName = mosInfo.getAuthApp();
			try {
				if (appName.equals(osName)) {
					//check if BMXVIEWMANAGEWHER sigoption is aallowed for mos.name=authapp
					OslcUtils.checkAuth(resourceInfo.getOsName(), "BMXVIEWMANAGEWHER", request, null);
					if (clause != null && !clause.equals("")) {
						jo.put("sqlclause", clause);
					}
				}
			} catch (Exception e) {
				MicUtil.INTEGRATIONLOGGER.debug("No access to the sql clause of " +clauseName + " skip");
			}
		
		}
	}
	/**
	 * Case-sensitive lookup in yncOptions; an unknown name returns null.
	 */
	public static Integer getYNCOptionValue(String optionChosen)
	{
	  return yncOptions.get(optionChosen);
	}
	
	/**
	 * The result is the cache's content type for the file name, which is the cache default when no
	 * specific type applies.
	 */
	public static String getContentTypeFrom(String fileName) throws RemoteException,MXException
  	{
	  FileExtensionCache feCache=FileExtensionCache.getInstance();
  		String contentTypeOnUrlName=feCache.forFileName(fileName);
  		if(!feCache.getDefaultContentType().equals(contentTypeOnUrlName))
  			return contentTypeOnUrlName;
		
		return feCache.getDefaultContentType();
  	}
	
	/**
	 * Sets CORS headers when an allowed origin is configured, or when follow-origin is on and a
	 * request is given. Follow-origin echoes the request's Origin header if it is present;
	 * otherwise the configured origin is sent. Credentials are always allowed. The methods list is
	 * sent when configured, and the headers and expose lists only when configured and non-empty.
	 */
	public static void setCORSHeaders(HttpServletRequest request, HttpServletResponse response) {
		String aclalloworigin = MicUtil.getProperty("mxe.oslc.aclalloworigin");
		boolean aclFollowOrigin = false;
		try {
			aclFollowOrigin = MicUtil.getBooleanProperty("mxe.oslc.aclfolloworigin", false);
		} catch (MXApplicationException e) {
			getLogger().error(e.getMessage());
		}
		if (aclalloworigin != null && !aclalloworigin.isEmpty() || aclFollowOrigin && request != null) {
			String aclallowmethods = MicUtil.getProperty("mxe.oslc.aclallowmethods");
			String aclallowheader = MicUtil.getProperty("mxe.oslc.aclallowheaders");
			String aclexposeheader = MicUtil.getProperty("mxe.oslc.aclexposeheaders");

			if (!aclFollowOrigin) {
				response.setHeader("Access-Control-Allow-Origin", aclalloworigin);
			} else {
				String origin = request.getHeader("Origin");
				if (origin != null && !origin.isEmpty()) {
					response.setHeader("Access-Control-Allow-Origin", origin);
				}
			} 

			response.setHeader("Access-Control-Allow-Credentials", "true");
			if ( aclallowmethods != null) {
				response.setHeader("Access-Control-Allow-Methods", aclallowmethods);
			}
			if ( aclallowheader != null && !aclallowheader.isEmpty()) {
				response.setHeader("Access-Control-Allow-Headers", aclallowheader);
			}
			if ( aclexposeheader != null && !aclexposeheader.isEmpty()) {
				response.setHeader("Access-Control-Expose-Headers", aclexposeheader);
			}
		}
	}

	/**
	 * Adds one {name, href} entry per relationship, with the name lower-cased and the href
	 * pointing to the target object's schema under jsonmboschemas/. For a persistent view whose
	 * entity name differs from the object name, the entity's relationships are appended as well.
	 */
	public static void addRelationJSONSchema(JSONArray ja, String objectName) throws RemoteException, MXException {
		MboSetInfo mboSetInfo = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName);

		Map<String, RelationInfo> map = MXServer.getMXServer().getMaximoDD().getRelationships(objectName);
		Set<Map.Entry<String,RelationInfo>> set = map.entrySet();
		for (Map.Entry<String,RelationInfo> entry:set) {
			JSONObject relJo = new JSONObject();
			ja.add(relJo);
			relJo.put("name", entry.getKey().toLowerCase());
			relJo.put("href", OslcUtils.getOslcWebAppURL()+"jsonmboschemas/"+entry.getValue().getDest());
		}

		if (mboSetInfo.isView() && mboSetInfo.isPersistent()) {
			String entityName = MicUtil.getEntityName(objectName);
			if (entityName != null && !entityName.equalsIgnoreCase(objectName)) {
				addRelationJSONSchema(ja, entityName);
			}
		}
	}

	
	/**
	 * Defaults to maxdoc. In multi-tenant mode it appends '-' and the tenant context, giving each
	 * tenant its own bucket name.
	 */
	public static String getCOSAttachmentBucketName() {
		String bucketName = MicUtil.getProperty("mxe.cosbucketname");
		if (bucketName == null) {
			bucketName = "maxdoc";
		}
		
		if (MXServer.isMTEnabled()) {
			bucketName = bucketName+"-"+MXServer.getTenantContext();
		}
		
		return bucketName;
	}

	/**
	 * Uses the declared domain first and falls back to the live MboValue's domain.
	 */
	public static String getDomainId(MboRemote mbo, String attrName) throws RemoteException, MXException {

		MboValueInfo mvi = mbo.getThisMboSet().getMboSetInfo().getMboValueInfo(attrName);

		String domainId = mvi.getDomainId();

		if (domainId == null) {
			MboValue mv = OslcUtils.getMboMboValueForAttribute(mbo, attrName);
			if (mv != null) {
				domainId = MboUtils.getDomainIdFromMbo(mv);
			}
		}

		return domainId;
	}

	/**
	 * mxe.attachmentstorage takes precedence over mxe.oslc.attachmentstorage. If both are blank,
	 * the file-based storage class name is returned.
	 */
	public static String getAttachmentStore() {
		String attachmentStore = null;
		try {
			attachmentStore = MicUtil.getProperty("mxe.attachmentstorage");
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}

		if (attachmentStore == null || attachmentStore.trim().isEmpty()) {
			try {
				attachmentStore = MicUtil.getProperty("mxe.oslc.attachmentstorage");
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		}
		if (attachmentStore == null || attachmentStore.trim().isEmpty()) {
			attachmentStore = "com.ibm.tivoli.maximo.oslc.provider.FileAttachmentStorage";
		}
		return attachmentStore;
	}
	
	/**
	 * Instantiates the class named in mxe.attachmentstorage through its no-argument constructor. A
	 * missing property, or a failure to load or create the class, gives null.
	 */
	public static AttachmentStorage getCustomStorage() {
		String attachmentStore = MicUtil.getProperty("mxe.attachmentstorage");
		if(attachmentStore==null || attachmentStore.isEmpty())
			return null;
		
		try {
			AttachmentStorage docStore=(AttachmentStorage)Class.forName(attachmentStore).newInstance();
			return docStore;
		} catch (IllegalAccessException | InstantiationException
				| ClassNotFoundException e) {
			getLogger().error(e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Collects the distinct modules of all object structures, sorted by name, and fills in their
	 * descriptions from maxmodules. Modules without a row keep a null description. Any error is
	 * printed and null is returned.
	 */
	public static Map<String, String> getApiModules() {
		Map<String,MosInfo> allMos = null;
		Map<String,String> modules =  new TreeMap<String,String>();
		 
		try {
			allMos = ObjectStructureCache.getInstance().getAllMos();
			
			Set<Map.Entry<String, MosInfo>> set = allMos.entrySet();

			for (Map.Entry<String, MosInfo> entry: set) {
				MosInfo info = entry.getValue();
				if (info.getModule() == null) {
					continue;
				}
				modules.put(info.getModule(), null);
			}

			// The module set is read with a fresh UserInfo from SecurityUtil rather than a
			// caller's user.
			MboSetRemote modulesSet = MXServer.getMXServer().getMboSet("maxmodules", SecurityUtil.getNewUserInfo()); 

			for (MboRemote moduleMbo= modulesSet.moveFirst(); moduleMbo != null; moduleMbo = modulesSet.moveNext()) {
				if (modules.containsKey(moduleMbo.getString("module")) ) {
					modules.put(moduleMbo.getString("module"), moduleMbo.getString("description"));
				}
			}
			return modules;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}
	
	/**
	 * XORs the string's bytes with the key, repeating the key cyclically, and Base64-encodes the
	 * result. xorDecode reverses this with the same key.
	 */
	public static String xorEncode(String s, String key) {
		return DatatypeConverter.printBase64Binary(xorWithKey(s.getBytes(), key.getBytes()));
	}

	public static String xorDecode(String s, String key) {
		try {
			return new String(xorWithKey(DatatypeConverter.parseBase64Binary(s), key.getBytes()), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Byte i is combined with key byte i mod the key length, so with a 3-byte key, byte 4 uses key
	 * byte 1. Applying the function twice with the same key restores the input.
	 */
	private static byte[] xorWithKey(byte[] a, byte[] key) {
		byte[] out = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			out[i] = (byte) (a[i] ^ key[i%key.length]);
		}
		return out;
	}

}
