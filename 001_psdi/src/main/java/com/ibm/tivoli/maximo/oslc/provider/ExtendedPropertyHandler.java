package com.ibm.tivoli.maximo.oslc.provider;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.expression.Expression;
import com.ibm.tivoli.maximo.expression.ExpressionContext;
import com.ibm.tivoli.maximo.expression.ObjectFormulaCache;
import com.ibm.tivoli.maximo.expression.ObjectFormulaInfo;
import com.ibm.tivoli.maximo.fdmbo.ExternalResourceProcessor;
import com.ibm.tivoli.maximo.fdmbo.JSONResourceCache;
import com.ibm.tivoli.maximo.fdmbo.JSONResourceInfo;
import com.ibm.tivoli.maximo.script.ScriptDriverFactory;

import psdi.iface.mic.MicUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MaximoCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SYNONYMDomainInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Writes the extended properties a request selects beside a record's attributes: "rel.NAME" (the
 * records of a relationship, with the nested properties selected for it), "maxvar.NAME" (a
 * variable for the record's organization and site), "sigopt.NAME" (whether the user may use the
 * signature option on the record), "cond.NAME" (a condition evaluated on the record) and a path
 * of attributes across relationships ("location.description"), under its alias when it has one,
 * "extres.NAME" (the records of an external JSON resource for the record) and "exp.NAME" (an object
 * formula on the record), "script.NAME" (what an automation script gives for the record) and
 * "cache.NAME" (what a cache of the server writes for the record).
 */
public class ExtendedPropertyHandler
{
	private boolean showHidden;
	private boolean dropNulls;
	private boolean leanJson;
	private OslcRequest oslcRequest;
	private boolean addLocalizedRep = false;
	private boolean setLocalizedRep = false;
	private Map<String, JSONObject> linkedCache;
	private Map<String, JSONObject> linkedCacheTemp;

	public ExtendedPropertyHandler(boolean showHidden, boolean dropNulls, boolean leanJson, OslcRequest oslcRequest)
	{
		this.showHidden = showHidden;
		this.dropNulls = dropNulls;
		this.leanJson = leanJson;
		this.oslcRequest = oslcRequest;
	}

	public void setAddLocalizedRep(boolean addLocalizedRep)
	{
		this.addLocalizedRep = addLocalizedRep;
	}

	public void setSetLocalizedRep(boolean setLocalizedRep)
	{
		this.setLocalizedRep = setLocalizedRep;
	}

	public void setLinkedCache(Map<String, JSONObject> linkedCache)
	{
		this.linkedCache = linkedCache;
	}

	public void setLinkedCacheTemp(Map<String, JSONObject> linkedCacheTemp)
	{
		this.linkedCacheTemp = linkedCacheTemp;
	}

	/**
	 * The reference to the record's image; records carry no images here (no image library).
	 */
	public void setImageRef(JSONObject mboOjo, MboRemote mbo, String imageAttribute)
	{
	}

	/**
	 * The event subscriptions of the user on the record; no subscriptions are kept here.
	 */
	public void setEventSubscriptions(JSONObject mboOjo, MboRemote mbo, String osName)
	{
	}

	/**
	 * The records of the relationship, each with the nested properties selected for it (all its
	 * attributes when none or "*" is).
	 */
	public void handleRelatedMbos(JSONObject mboOjo, MboRemote mbo, String relation, OslcResourceProperty prop) throws MXException, RemoteException
	{
		// The relationship is looked up upper-cased and written under "rel." plus the lower-cased
		// name. An empty relationship still writes an empty array.
		MboSetRemote set = mbo.getMboSet(relation.toUpperCase());
		JSONArray records = new JSONArray();
		// With no property, every attribute of each related record is written.
		Map<String, OslcResourceProperty> nested = prop == null ? null : prop.getNestedProperties();
		for (MboRemote related = set.moveFirst(); related != null; related = set.moveNext())
		{
			JSONObject jo = new JSONObject();
			// A "*" among the nested properties selects all attributes, even when others are named
			// beside it.
			if (nested == null || nested.isEmpty() || nested.containsKey("*"))
			{
				// Values are written as getString text. Null values are omitted when dropNulls is
				// set.
				for (Iterator<MboValueInfo> it = related.getThisMboSet().getMboSetInfo().getAttributes(); it.hasNext();)
					putValue(jo, related, it.next().getAttributeName().toLowerCase(), null);
			}
			else
			{
				// Nested names may carry a namespace ("spi:description"); only the local part is
				// used as the attribute and the key.
				for (String name : nested.keySet())
					putValue(jo, related, localName(name), null);
			}
			records.add(jo);
		}
		mboOjo.put("rel." + relation.toLowerCase(), records);
	}

	public void handleMaxvar(JSONObject mboOjo, MboRemote mbo, String varName) throws MXException, RemoteException
	{
		// Each of these is null when the object has no such attribute or the record leaves it
		// empty.
		String org = attr(mbo, "ORGID");
		String site = attr(mbo, "SITEID");
		// The plain lookup is used only when both are null. With one of them set, the organization
		// and site lookup gets the other as null.
		String value = org == null && site == null ? MicUtil.getMaxVar(varName) : MicUtil.getMaxVar(varName, org, site);
		if (value != null || !dropNulls)
			mboOjo.put("maxvar." + varName.toLowerCase(), value);
	}

	public void handleSigoption(JSONObject mboOjo, MboRemote mbo, String option) throws MXException, RemoteException
	{
		boolean allowed;
		// The call throws when the option is not granted, and any MXException is read as not
		// allowed. The cast needs a local Mbo, not a remote reference.
		try
		{
			((Mbo) mbo).sigOptionAccessAuthorized(option.toUpperCase());
			allowed = true;
		}
		catch (MXException e)
		{
			allowed = false;
		}
		mboOjo.put("sigopt." + option.toLowerCase(), allowed);
	}

	public void handleCondition(JSONObject mboOjo, MboRemote mbo, String condition) throws MXException, RemoteException
	{
		// The condition is evaluated under its upper-cased number and written under its
		// lower-cased name.
		mboOjo.put("cond." + condition.toLowerCase(), mbo.evaluateCondition(condition.toUpperCase()));
	}

	/**
	 * The value of an object formula (OBJFORMULA) of the record's object on the record.
	 */
	public void handleFormulas(JSONObject mboOjo, MboRemote mbo, String formula) throws MXException, RemoteException
	{
		// Formulas are looked up by the record's object name together with the formula name.
		ObjectFormulaInfo info = ObjectFormulaCache.getInstance().getFormulas(mbo.getName(), formula);
		if (info == null)
			throw new MXApplicationException("oslc", "oslcresourcenotfound", new String[] { "exp." + formula });
		// The BigDecimal result is written as a double, so 12.50 becomes 12.5.
		BigDecimal value = new Expression(info.getExpression(), new ExpressionContext(mbo)).eval();
		if (value != null || !dropNulls)
			mboOjo.put("exp." + formula.toLowerCase(), value == null ? null : value.doubleValue());
	}

	/**
	 * What the automation script (AUTOSCRIPT) run with the record as mbo leaves in its variable
	 * "value".
	 */
	public void handleScriptAttrs(JSONObject mboOjo, MboRemote mbo, String script) throws MXException, RemoteException
	{
		// The script sees only "mbo"; its result is read back from "value".
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("mbo", mbo);
		// The upper-cased name selects the driver and names the script it runs.
		ScriptDriverFactory.getInstance().getScriptDriver(script.toUpperCase()).runScript(script.toUpperCase(), context);
		Object value = context.get("value");
		if (value != null || !dropNulls)
			mboOjo.put("script." + script.toLowerCase(), value);
	}

	/**
	 * The records of an external JSON resource (JSONRESOURCE) for the record.
	 */
	public void handleExternalResources(JSONObject mboOjo, MboRemote mbo, String resource) throws MXException, RemoteException
	{
		JSONResourceInfo info = JSONResourceCache.getInstance().getResourceInfo(resource);
		if (info == null)
			throw new MXApplicationException("oslc", "oslcresourcenotfound", new String[] { "extres." + resource });
		// The resource is looked up by the name as given, and an unknown name is refused under its
		// "extres." name.
		mboOjo.put("extres." + resource.toLowerCase(), new ExternalResourceProcessor(info, mbo).processResource());
	}

	/**
	 * What a cache of the server that answers API requests (an APIDataCache: SYNDATA) writes for
	 * the record: a key "DOMAIN:VALUE" for each attribute on a synonym domain ("~NULL~" when it has
	 * no value). Any other cache is refused.
	 */
	public void handleCachedResources(JSONObject mboOjo, MboRemote mbo, String cache) throws MXException, RemoteException
	{
		// Only a cache registered on the server that implements APIDataCache is accepted.
		MaximoCache maximoCache = MXServer.getMXServer().getFromMaximoCache(cache);
		if (!(maximoCache instanceof APIDataCache))
			throw new MXApplicationException("oslc", "unsupportedprop", new String[] { "cache." + cache.toLowerCase() });
		for (Iterator<MboValueInfo> it = mbo.getThisMboSet().getMboSetInfo().getAttributes(); it.hasNext();)
		{
			MboValueInfo mvi = it.next();
			// Each attribute on a synonym domain gets one call, and all calls write into the same
			// object. STATUS on domain WOSTATUS with value APPR gives the key "WOSTATUS:APPR". An
			// empty attribute gives "~NULL~", without the domain.
			if (mvi.getDomainInfo() instanceof SYNONYMDomainInfo)
				((APIDataCache) maximoCache).processAPIRequest(mbo.isNull(mvi.getAttributeName()) ? "~NULL~"
						: mvi.getDomainId() + ":" + mbo.getString(mvi.getAttributeName()), mbo.getUserInfo(), mboOjo);
		}
	}

	/**
	 * The value of an attribute of the record or, for a path "REL.ATTR", of a related record.
	 */
	public void setExtendedMboColumnElement(JSONObject mboOjo, String attrPath, String alias, MboRemote mbo) throws MXException, RemoteException
	{
		// The namespace is stripped from the path, and the alias, when given, becomes the key.
		putValue(mboOjo, mbo, localName(attrPath), alias);
	}

	private void putValue(JSONObject jo, MboRemote mbo, String attr, String alias) throws MXException, RemoteException
	{
		// Without an alias, the key is the attribute name in the case the caller passed it.
		String key = alias != null ? alias : attr;
		if (mbo.isNull(attr.toUpperCase()))
		{
			if (!dropNulls)
				jo.put(key, null);
			return;
		}
		// Every value is written as the string getString gives, numbers and dates included.
		jo.put(key, mbo.getString(attr.toUpperCase()));
	}

	private static String attr(MboRemote mbo, String name) throws MXException, RemoteException
	{
		// An attribute the object does not have gives null rather than an error.
		if (mbo.getThisMboSet().getMboSetInfo().getMboValueInfo(name) == null || mbo.isNull(name))
			return null;
		return mbo.getString(name);
	}

	/**
	 * A property name without its namespace ("{ns}name" or "prefix:name").
	 */
	private static String localName(String property)
	{
		// The "}" is cut first, so colons inside a namespace URI are not taken as a prefix. After
		// that only the first colon counts: "oslc:shortTitle" gives "shortTitle" and "a:b:c" gives
		// "b:c".
		String name = property;
		if (name.indexOf('}') >= 0)
			name = name.substring(name.indexOf('}') + 1);
		if (name.indexOf(':') >= 0)
			name = name.substring(name.indexOf(':') + 1);
		return name;
	}
}
