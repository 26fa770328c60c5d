/*
 * Resolves the names used in formulas to numbers, acting as a HashMap whose containsKey and get
 * fall back to on-demand lookups for any name not put into the map directly. The text before the
 * first '$' picks how a name is resolved: against the business object (mbo) and its related sets,
 * system variables, cached conditions, properties, the integration context, or another object
 * formula that is evaluated with its own child context. Any '$' left after that marks a
 * relationship path and is turned into '.'. Every value comes back as a BigDecimal: booleans
 * become 1 or 0, dates become epoch milliseconds and strings usually become their hashCode, with
 * the raw value kept in calculatedValue. Counts and aggregates are kept in cachedValue, nested
 * formula results in expValue, and validate checks at definition time that a name can be resolved.
 */
package com.ibm.tivoli.maximo.expression;

import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import psdi.common.condition.MaxCondition;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.mbo.DomainInfo;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboUtils;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SYNONYMDomainInfo;
import psdi.mbo.Translate;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MaxType;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Contains context information regarding a formula/expression
 *
 * Implementation is based on HashMap<K,V>.
 */
public class ExpressionContext<K, V> extends HashMap {

	/**
	 * Shared logger; most resolution failures are logged here before being rethrown as
	 * ExpressionException.
	 */
	public final static MXLogger EXPRESSIONLOGGER = MXLoggerFactory.getLogger("maximo.expression");
	
	/**
	 * Filled once in the static block. As a set, the repeated "previous" entry counts once.
	 * Prefixes that get still handles, such as readonly, hidden, required, internal, owner and
	 * ctx, are not in it, so isKeyPrefix answers false for them.
	 */
	private static Set<String> keyPrefixes = new HashSet<String>();
	
	//caching evaluated values for future references
	private Map<String,Double> cachedValue = new HashMap<String,Double>();
	
	//vars are the variables used in expressions, key is the variable name and value is numeric value of the variable.
	private Map<String,Double> vars = new HashMap<String,Double>();
	
	//tracking actual values for attributes and variables, this most likely will have a string type
	private Map<String, Object> calculatedValue = new HashMap<String,Object>();
	
	//tracking all values for expressions
	private Map<String, Double> expValue = new HashMap<String,Double>();
	
	//store string meta-data
	private Map<String, Object> metaMap = new HashMap<String, Object>();
	/**
	 * Filled only through setErrorData, and handed out as the live map by getErrorDataMap.
	 */
	private Map<String, Exception> errorMap = new HashMap<String, Exception>();
	
	private ObjectFormulaInfo objectFormulaInfo = null;

	/**
	 * Name of the attribute whose own formula is being computed. Both resolveAttr overloads skip
	 * running the formula of an attribute with this name (case-insensitive), so reading that
	 * attribute does not execute its formula again; exp$ lookups pass it on to child expressions.
	 */
	private String attrFormulaAttrName = null;
	/**
	 * Used wherever a BigDecimal is built with mc: aggregates, flag results, owner and prev
	 * values, and getValueFromMaxType. The resolveAttr overloads build their results without it.
	 */
	private MathContext mc = MathContext.DECIMAL64;

	/**
	 * The object that every attribute, relationship and condition name is resolved against; most
	 * branches of get and validate call it without a null check.
	 */
	private MboRemote mbo = null;
	/**
	 * Read only by the owner$ branch of get, when mbo is null.
	 */
	private MboSetRemote msr = null;
	/**
	 * Set to true by the no-argument constructor; otherwise only the two-argument constructor sets
	 * it.
	 */
	private boolean client = false;
	
	//default to false, do not mbr the strings
	private boolean mbrMode = false;
	static {
	    // Entries are bare prefix words without the '$' separator that the names themselves carry.
	    keyPrefixes.add("prop");
	    keyPrefixes.add("isnull");
	    keyPrefixes.add("isnotnull");
	    keyPrefixes.add("exists");
	    keyPrefixes.add("sysdate");
	    keyPrefixes.add("var");
	    keyPrefixes.add("cond");
	    keyPrefixes.add("exp");
	    keyPrefixes.add("avg");
	    keyPrefixes.add("sum");
	    keyPrefixes.add("max");
	    keyPrefixes.add("min");
	    keyPrefixes.add("latest");
	    keyPrefixes.add("oldest");
	    keyPrefixes.add("previous");
	    keyPrefixes.add("modified");
	    keyPrefixes.add("prev");
	    keyPrefixes.add("previous");
	    keyPrefixes.add("count");
	}
	
	public static boolean isKeyPrefix(String rel)
	{
		// Exact, case-sensitive match, so "Sum" or "sum$" return false.
		return keyPrefixes.contains(rel);
	}
	
	/**
	 * Sets whether we treat strings as their MBR values when resolving variable values.
	 * 
	 * @param val true or false
	 */
	public void setMbrMode(boolean val)
	{
		// Only string (ALN) values are affected: in getValueFromMaxType and resolveAttr(mbo, name)
		// true gives the string's hashCode, false reads the string as a number first.
		mbrMode = val;
	}
	
	public void setMathContext(MathContext m)
	{
		// Affects only the results that are built with mc; see that field.
		mc = m;
	}
	
	/**
	 * Default constructor, use when there are no variables to be supported, also ensures client is set
	 * to true.
	 */
	public ExpressionContext()
	{
		// No mbo is set, so validate returns false for plain attribute names, and most prefixed
		// lookups in get would fail on the null mbo.
		client = true;
	}
	
	public ExpressionContext(MboRemote mbo)
	{
		this.mbo = mbo;
	}
	
	public void setMboSet(MboSetRemote msr)
	{
		this.msr = msr;
	}
	
	public MboSetRemote getMboSet()
	{
	  return msr;
	}

	public ExpressionContext(MboRemote mbo, Map<String,Double> vars)
	{
		this.mbo = mbo;
		// The given map is stored as it is, so setVar later writes into the caller's map, and get
		// resolves these names before any prefix rule.
		this.vars = vars;
	}
	
	public ExpressionContext(MboRemote mbo, boolean client)
	{
		this.mbo = mbo;
		this.client = client;
	}
	
	public MboRemote getMbo()
	{
		return mbo;
	}
	
	public boolean isClient()
	{
		return client;
	}
	
	/**
	 * Tries the rules in a fixed order, with vars first, so a variable whose name looks like a
	 * prefix wins. With validate false, every recognised prefix returns true without any lookup,
	 * and only plain attribute names are actually checked. With validate true, a name that cannot
	 * be resolved throws ExpressionException whose message is a key such as "formula#invalidvar#"
	 * followed by the name, and RemoteException is wrapped the same way.
	 */
	public boolean validate(Object key, Boolean validate)
	{
		// Keys must be Strings; any other key fails at this cast.
		String attributeName = (String)key;
		try {
			if (vars != null && !vars.isEmpty() && vars.containsKey(attributeName))
			{
				//variables, always return true
				return true;
			}
			else if (attributeName.startsWith("\"") && attributeName.endsWith("\"")) // if the string begins with quotes, then treat the string as a constant.
			{
				//constant, always return true
				return true;
			}
			else if (attributeName.equals("$sysdate$"))
			{
				//sysdate, always return true
				return true;
			}
			else if (attributeName.startsWith("owner$"))
			{
				//owner attributes are only resolved at runtime, always return true
				return true;
			}
			else if (attributeName.startsWith("var$"))
			{
				if (validate)
				{
					//maximo variables
				    try
					{
						// Checks existence without org or site, while get reads the value with the
						// mbo's org and site.
						String testValue = MicUtil.getMaxVar(attributeName.substring("var$".length()));
						if (testValue != null)
						{
							return true;
						}
						throw new ExpressionException("formula#invalidvar#" + attributeName);
					}
					catch (MXException e)
					{
						EXPRESSIONLOGGER.error(e.getMessage(), e);
						throw new ExpressionException(e.getMessage());
					}
				}
				return true;
			}
			else if (attributeName.startsWith("cond$"))
			{
				if (validate)
				{
					//condition defined in Cached Condition.
					String condName = attributeName.substring("cond$".length());
					// The condition name is everything after "cond$"; it is looked up in the
					// server's condition cache, not evaluated.
					MaxCondition maxCond = MXServer.getMXServer().getConditionCache().get(condName);
					if (maxCond != null)
					{
						return true;
					}
					throw new ExpressionException("formula#invalidcond#" + attributeName);
				}
				return true;
			}
			else if (attributeName.startsWith("isnull$") || attributeName.startsWith("isnotnull$"))
			{
				if (validate)
				{
				    try {
				    	// A limit of 2 keeps everything after the first '$' together:
				    	// "isnull$rel$cost" gives ["isnull", "rel$cost"], which becomes
				    	// "rel.cost".
				    	String[] splitAttrName = attributeName.split("\\$", 2);
						//attribute names can have '$' in their names, need to unmangle, the name to check if the attribute exists in the mbo
						String attrName = splitAttrName[1].replace("$", ".");
						// Checks the attribute in the mbo's own set, or one relationship deep when
						// the name has a '.'.
						MboValueInfo mvi = getMboMboValueInfoForAttribute(mbo.getThisMboSet(), attrName);
						if (mvi != null)
						{
							return true;
						}
						throw new RuntimeException("formula#invalidattr#" + attributeName);
					}
					catch (MXException e)
					{
						EXPRESSIONLOGGER.error(e.getMessage(), e);
						throw new ExpressionException(e.getMessage());
					}
				}
				return true;
			}
			else if (attributeName.startsWith("exp$"))
			{
				if (validate)
				{
					// The formula name is the text after "exp$". If it still holds a '$' (not at
					// position 0), the last segment is the formula and the part before it is a
					// relationship path: "exp$rel$f" gives relPath "rel" and formulaName "f".
					String exp = attributeName.substring("exp$".length());
					String formulaName = exp;
					MboRemote expMbo = mbo;
					//allows an exp to reference a formula on an object on a related object where the relationship is many to one
					if (exp.indexOf('$') > 0)
					{
						exp = exp.replace("$", ".");
						int lastIndex = exp.lastIndexOf('.');
						String relPath = exp.substring(0, lastIndex);
						formulaName = exp.substring(lastIndex + 1);
						try
						{
							// Follows the path to the first related object; the formula is then
							// looked up under that object's name.
							expMbo =  getMboForPath(mbo, relPath);
						}
						catch (MXException e)
						{
							EXPRESSIONLOGGER.error(e.getMessage(), e);
							throw new ExpressionException(e.getMessage());
						}
					}
					//object formula defined for the mbo
					ObjectFormulaInfo formulaInfo = ObjectFormulaCache.getInstance().getFormulas(
							expMbo.getName(), formulaName.toUpperCase());
					// The formula name is upper-cased before the cache lookup, so names in
					// expressions are case-insensitive.
					if (formulaInfo != null) {
						return true;
					}
					throw new ExpressionException("formula#invalidexp#" + attributeName);
				}
				return true;
			}
			else if (attributeName.startsWith("exists$"))
			{
				//exists will always return results, true or false, so there will be actually no error in this case.
				return true;
			}
			else if (attributeName.startsWith("avg$")
					|| attributeName.startsWith("sum$")
					|| attributeName.startsWith("max$")
					|| attributeName.startsWith("min$")
					|| attributeName.startsWith("latest$")
					|| attributeName.startsWith("oldest$")
					|| attributeName.startsWith("previous$"))
			{
				if (validate)
				{
					//related attributes
					int count = attributeName.length() - attributeName.replace("$", "").length();
					// Counts '$' by comparing lengths: "sum$rel$cost" has 2 and passes, while
					// "sum$cost" has 1 and is rejected because no relationship is named.
					if (count < 2)
					{
						throw new ExpressionException("formula#invalidrelattr#" + attributeName);
					}
					else
					{
						// "sum$rel$cost" becomes "rel.cost" and is checked on the related set's
						// metadata.
						String[] splitAttrName = attributeName.split("\\$", 2);
						String attrName = splitAttrName[1].replace("$", ".");
						MboValueInfo mvi = null;
						try
						{
							mvi = getMboMboValueInfoForAttribute(mbo.getThisMboSet(), attrName);
						}
						catch (MXException e)
						{
							EXPRESSIONLOGGER.error(e.getMessage(), e);
							throw new ExpressionException(e.getMessage());
						}
						if (mvi != null)
						{
							return true;
						}
						throw new RuntimeException("formula#invalidattr#" + attributeName);
					}
				}
				return true;
			}
			else if (attributeName.startsWith("modified$"))
			{
				// No check is made, even when validating.
				return true;
			}
			else if (attributeName.startsWith("prev$"))
			{
				return true;
			}
			else if (attributeName.startsWith("count$"))
			{
				if (validate)
				{
					try
					{
						// Only checks that the relationship yields a set; the rows are not counted
						// here.
						MboSetRemote msr = mbo.getMboSet(attributeName.substring("count$".length()));
						if (msr != null) {
							return true;
						}
						throw new ExpressionException("formula#invalidrel#" + attributeName);
					}
					catch (MXException e)
					{
						EXPRESSIONLOGGER.error(e.getMessage(), e);
						throw new ExpressionException(e.getMessage());
					}
				}
				return true;
			}
			else if (attributeName.startsWith("prop$"))
			{
				if (validate)
				{
					//property defined in MAXPROPS
					String property = MicUtil.getProperty(attributeName.substring("prop$".length()));
					if (property != null)
					{
						return true;
					}
					throw new ExpressionException("formula#invalidprop#" + attributeName);
				}
				return true;
			}
			else
			{				
				// Without an mbo a plain name can't be checked; false lets containsKey report the
				// key as absent instead of throwing.
				if (mbo == null) //when mbo is null, return false, not unresolvable attribute
				{
					//definitely does not contain, bad format
					return false;
				}
				//attribute names can have '$' in their names, need to unmangle, the name to check if the attribute exists in the mbo
				if (attributeName.indexOf('$') > 0)
				{
					// "rel$cost" becomes "rel.cost" so that the relationship part can be split
					// off.
					attributeName = attributeName.replace("$", ".");
				}
				try
				{
					if (validate)
					{
						MboValueInfo mvi = getMboMboValueInfoForAttribute(mbo.getThisMboSet(), attributeName);
						if (mvi != null)
						{
							return true;
						}
						throw new ExpressionException("formula#invalidattr#" + attributeName);
					}
					// Non-validating path: presence of metadata decides the answer.
					return (getMboMboValueInfoForAttribute(mbo.getThisMboSet(), attributeName) != null);
				}
				catch (MXException e)
				{
					// When not validating, a lookup error means the key is simply absent.
					if (validate)
					{
						EXPRESSIONLOGGER.error(e.getMessage(), e);
						throw new ExpressionException(e.getMessage());
					}
					return false;
				}
			}
		}
		catch (RemoteException e)
		{
			EXPRESSIONLOGGER.error(e.getMessage(), e);
			throw new ExpressionException(e.getMessage());
		}
	}
	
	@Override
	public boolean containsKey(Object key)
	{
		// Entries put into the map directly take priority over every resolution rule.
		if (super.containsKey(key))
		{
			return true;
		}
		// Non-throwing check, so containsKey is true for any recognised prefix and for a plain
		// name only when its attribute exists.
		return validate(key, false);
	}
	
	/**
	 * Splits only at the first '.': "rel.cost" opens the REL relationship on the set's zombie and
	 * reads the metadata of "cost". Returns null when the object has no such attribute. The
	 * related set is closed in the finally block whether or not the lookup succeeds.
	 */
	MboValueInfo getMboMboValueInfoForAttribute(MboSetRemote mboSet, String attributeName) throws MXException, RemoteException
	{
		MboSetRemote ms = null;
		try
		{
			MboValueInfo mboValueInfo = null;
			int index = attributeName.indexOf('.');
			if (index != -1)
			{
				ms = mboSet.getZombie().getMboSet(attributeName.substring(0, index).toUpperCase());
				attributeName = attributeName.substring(index + 1);
				mboValueInfo = ms.getMboSetInfo().getMboValueInfo(attributeName);
			}
			else
			{
				mboValueInfo = mboSet.getMboSetInfo().getMboValueInfo(attributeName);
			}
			return mboValueInfo;
		}
		finally
		{
			if (ms != null)
			{
				ms.close();
			}
		}
	}
	
	//cache the evaluated value for the expression
	void cacheValue(String prop, Double value)
	{
		// Callers in get treat a null from getCachedValue as a miss, so an entry stored as null is
		// resolved again on the next lookup.
		cachedValue.put(prop, value);
	}
	
	//get the cached evaluated value
	Double getCachedValue(String prop)
	{
		return cachedValue.get(prop);
	}
	
	//indicates if there is a cached value
	boolean hasCachedValue(String prop)
	{
		// Unlike getCachedValue, this tells a stored null from a missing key.
		return cachedValue.containsKey(prop);
	}
	
	//Keeps track of the evaluated MAXVAR, attributes and literals a map
	private void calculatedValue(String prop, Object value)
	{
		// Keys are either the name as written or the decimal text of a string's hashCode, so the
		// string behind a hashCode result can be found again.
		calculatedValue.put(prop, value);
	}
	
	//used when evaluating a child EXP, for example
	//exp$anotherexp, keeps track of values on a per-expression basis
	private void expValue(String prop, Double value)
	{
		// Same effect as setExpValue; kept private for use inside get.
		expValue.put(prop, value);
	}
	
	//used when evaluating a child EXP, for example
	//exp$anotherexp, keeps track of values on a per-expression basis
	public void setExpValue(String prop, Double value)
	{
		expValue.put(prop, value);
	}
	
	/**
	 * Get the evaluated value, useful when evaluating nested expressions.
	 */
	public Object getCalculatedValue(String prop)
	{
		return calculatedValue.get(prop);
	}
	
	public Map<String, Object> getCalculatedValueMap()
	{
	    // Returns the live map, so changes by the caller show up here.
	    return calculatedValue;
	}
	/**
	 * Get the evaluated value for an expression
	 */
	public Double getExpValue(String prop)
	{
		// Null both for an unknown name and for a formula that produced no value.
		return expValue.get(prop);
	}
	
	/**
	 * Get the evaluated values for all expressions
	 */
	public Map<String, Double> getExpValueMap()
	{
		// Returns the live map; null values mean a nested formula gave no result.
		return expValue;
	}
	
	/**
	 * Name resolution in a fixed order: direct map entries, then vars, quoted constants,
	 * "$sysdate$", then each prefix in turn, and finally a plain or dotted attribute of mbo. A
	 * prefix branch that returns never reaches the plain-attribute fallback.
	 */
	@Override
	public Object get(Object key)
	{
		if (super.containsKey(key))
		{
			return super.get(key);
		}
		String attributeName = (String) key;
		//variable, return value
		if (vars != null && !vars.isEmpty() && vars.containsKey(attributeName))
		{
            // Variables are stored as Double and converted here.
            return new BigDecimal(vars.get(attributeName));
		}
		else if (attributeName.startsWith("\"") && attributeName.endsWith("\"")) // if the string begins with quotes, then treat the string as a constant.
		{
			// A quoted constant drops its quotes and is returned as its hashCode, so equal strings
			// always give equal numbers; the text is recorded under that hashCode for reverse
			// lookup.
			String constValue = attributeName.substring(1, attributeName.length() - 1);
			calculatedValue(String.valueOf(constValue.hashCode()), constValue);
			return new BigDecimal(constValue.hashCode());
		}
		else if (attributeName.equals("$sysdate$"))
		{
			Date d = new Date();
			try
			{
				// Prefers the server date; if the call fails, the JVM's current date from the line
				// above is used.
				d = MXServer.getMXServer().getDate();
			}
			catch (RemoteException e)
			{
				EXPRESSIONLOGGER.error(e.getMessage(), e);
			}
			calculatedValue(attributeName, d);
			// Dates are compared as epoch milliseconds, while calculatedValue keeps the Date
			// itself.
			return new BigDecimal(d.getTime());
		} else if (attributeName.startsWith("var$"))
		{	
			try
			{
				String orgid = null;
				String siteid = null;
				
				// Org and site are passed only if the object has those attributes, so variables
				// are read at the most specific level the object supports.
				if (mbo.getThisMboSet().getMboSetInfo().getMboValueInfo("ORGID") != null)
				{
					orgid = mbo.getString("orgid");
				}
				
				if (mbo.getThisMboSet().getMboSetInfo().getMboValueInfo("SITEID") != null)
				{
					siteid = mbo.getString("siteid");
				}
				
				String maxvar = MicUtil.getMaxVar(attributeName.substring("var$".length()), orgid, siteid);
				calculatedValue(attributeName, maxvar);
				// The variable must hold a numeric string; a missing or non-numeric value fails
				// here and ends as an ExpressionException.
				return new BigDecimal(maxvar);
			}
			catch (Exception e)
			{
				EXPRESSIONLOGGER.error(e.getMessage(), e);
				throw new ExpressionException(e.getMessage());
			}
		}
		else if (attributeName.startsWith("cond$"))
		{
			try
			{
				// The condition is evaluated against mbo, and true or false becomes 1 or 0.
				boolean condEval = MicUtil.parseCondition(attributeName.substring("cond$".length()), mbo);
				calculatedValue(attributeName, condEval);
				return new BigDecimal(condEval ? 1 : 0);
			}
			catch (Exception e)
			{
				EXPRESSIONLOGGER.error(e.getMessage(), e);
				throw new ExpressionException(e.getMessage());
			}
		}
		else if (attributeName.startsWith("isnull$"))
		{
			try
			{
				// "isnull$rel$cost" checks "rel.cost".
				String attr = attributeName.substring("isnull$".length()).replace('$', '.');
				boolean condEval = mbo.isNull(attr);
				calculatedValue(attributeName, condEval);
				return new BigDecimal(condEval ? 1 : 0);
			}
			catch (Exception e)
			{
				EXPRESSIONLOGGER.error(e.getMessage(), e);
				throw new ExpressionException(e.getMessage());
			}
		}
		else if (attributeName.startsWith("isnotnull$"))
		{
			try
			{
				String attr = attributeName.substring("isnotnull$".length()).replace('$', '.');
				boolean condEval = !mbo.isNull(attr);
				calculatedValue(attributeName, condEval);
				return new BigDecimal(condEval ? 1: 0);
			}
			catch (Exception e)
			{
				EXPRESSIONLOGGER.error(e.getMessage(), e);
				throw new ExpressionException(e.getMessage());
			}
		}
		else if (attributeName.startsWith("exp$"))
		{
			// Reuses a value stored under the full name by cacheValue, which skips building and
			// evaluating the child formula.
			Double dub = getCachedValue(attributeName);
            if (dub != null)
            {
                return new BigDecimal(dub);
            }
			String exp = attributeName.substring("exp$".length());
			String formulaName = exp;
			MboRemote expMbo = mbo;
			//allows an exp to reference a formula on an object on a related object where the relationship is many to one
			if (exp.indexOf('$') > 0)
			{
				exp = exp.replace("$", ".");
				int lastIndex = exp.lastIndexOf('.');
				String relPath = exp.substring(0, lastIndex);
				formulaName = exp.substring(lastIndex + 1);
				try
				{
					// On error the failure is printed and expMbo stays the current mbo.
					expMbo =  getMboForPath(mbo, relPath);
				}
				catch (RemoteException | MXException e)
				{
					e.printStackTrace();
				}
			}
			String formulaExp = null;
			ObjectFormulaInfo formulaInfo = null;
			try {
				// The formula text is then taken from the target object; any failure leaves
				// formulaExp null.
				formulaInfo = ObjectFormulaCache.getInstance().getFormulas(
						expMbo.getName(), formulaName.toUpperCase());
				formulaExp = FormulaUtils.getObjectFormulaForMbo(expMbo, formulaInfo);
			}
			catch (RemoteException | MXException e1) {
				e1.printStackTrace();
			}
           	// No formula text means the name resolves to null, recorded as null in both tracking
           	// maps.
           	if (formulaExp == null) {
           		calculatedValue(attributeName, null);
           		expValue(attributeName, null);
            	return null;
            }
           	try
              	 {
					// A null class name selects the plain Expression; otherwise the named class is
					// created by reflection.
					String formulaExpEvaluator = formulaInfo.getClassName();
                       Expression childExp = null;
                       
                       // The child expression gets a fresh context on the formula's mbo. Its calculated
                       // values, cache and metadata do not leak into this context.
                       ExpressionContext expCtx = new ExpressionContext(expMbo);
                       Boolean useFactorExpressionEval = false;
                       if (formulaExpEvaluator == null) // no evaluator class configured, use the default expression
                       {
                           childExp = new Expression(formulaExp, expCtx);
                       }
                       else
                       {
                           try {
                           // Only this evaluator class makes the FactorExpression metadata step
                           // below run.
                           if (formulaExpEvaluator.equals("com.ibm.tivoli.maximo.expression.FactorExpression")) {
                        	   useFactorExpressionEval = true;
                           }
                           // The class needs a public (String, ExpressionContext) constructor, and
                           // the new instance must be an Expression for the cast to succeed.
                           Class expEvalClazz = Class.forName(formulaExpEvaluator);
                           Class constParams[] = {String.class, ExpressionContext.class};
                           Constructor construc = expEvalClazz.getConstructor(constParams);
                           Object params[] = {formulaExp, expCtx};
                           childExp = (Expression)construc.newInstance(params);
                           // Only set on the reflective path; a plain Expression gets no formula
                           // info here.
                           childExp.setObjectFormulaInfo(formulaInfo);
                           } 
                           catch (NoSuchMethodException | SecurityException | ClassNotFoundException
                                   | InstantiationException | IllegalAccessException
                                   | IllegalArgumentException | InvocationTargetException e) {
                       EXPRESSIONLOGGER.error(e.getMessage(), e);
                       throw new ExpressionException(e.getMessage());
                           }

                      }
                       
                       // Carries the current attribute-formula name into the child.
                       childExp.setAttrFormulaAttrName(attrFormulaAttrName);
                              
                       // Evaluated against the child context, so the child's lookups resolve on
                       // expMbo.
                       BigDecimal childExpValue = childExp.eval();
                       
                       calculatedValue(attributeName, childExpValue);
                       
                       // expValue keeps the result as a double, or null when the child produced
                       // nothing.
                       if (childExpValue == null)
                            expValue(attributeName, null);
                        else
                            expValue(attributeName, childExpValue.doubleValue());
                       if (useFactorExpressionEval) {
                    	   // Stored under "DRIVER" plus the formula's name, holding the child
                    	   // expression's own value.
                    	   setMetaData("DRIVER"+formulaInfo.getFname(), childExp.getExpValue());
                       }
                       	
                       return childExpValue;
              		}
				catch (MXException e)
					{
						EXPRESSIONLOGGER.error(e.getMessage(), e);
						throw new ExpressionException(e.getMessage());
					}
		}
		else if (attributeName.startsWith("count$"))
		{
            // Counts are cached, so repeated references to the same relationship query the set
            // only once per context.
            Double dub = getCachedValue(attributeName);
            if (dub != null)
            {
                return new BigDecimal(dub);
            }
                
			try
			{
				// The relationship name is everything after "count$"; for example, three related
				// rows give 3.
				double count = mbo.getMboSet(attributeName.substring("count$".length())).count();
				cacheValue(attributeName, count);
				calculatedValue(attributeName,count);
				return new BigDecimal(count);
			}
			catch (RemoteException e)
			{
				EXPRESSIONLOGGER.error(e.getMessage(), e);
				throw new ExpressionException(e.getMessage());
			}
			catch (MXException e)
			{
				EXPRESSIONLOGGER.error(e.getMessage(), e);
				throw new ExpressionException(e.getMessage());
			}
		}
		else if (attributeName.startsWith("oldest$"))
		{
            // Names take the form "oldest$rel$date" or "oldest$rel$attr$date". With three parts,
            // the attribute is read from the row with the earliest date; with two, the date itself
            // is returned.
            Double dub = getCachedValue(attributeName);
            if (dub != null)
            {
                return new BigDecimal(dub);
            }
            
			try
			{
				String varname = attributeName.substring("oldest$".length());
				
				String tokens[] = varname.split("\\$");
				String relName = null;
				String dateAttr = null;
				String attrToGet = null;
				
				if (tokens.length > 2)
				{
					attrToGet = tokens[1];
					relName = tokens[0];
					dateAttr = tokens[2];
				}
				else
				{
					relName = tokens[0];
					dateAttr = tokens[1];
					attrToGet = dateAttr;
				}
			
				MboSetRemote msr = mbo.getMboSet(relName);
				// Ascending date order puts the earliest row first; reset makes the set fetch
				// again so the new order applies before moveFirst.
				msr.setOrderBy(dateAttr.toLowerCase()+" asc");
				msr.reset();
				MboRemote mr = msr.moveFirst();
				
				// No related rows, or a null value on the chosen row, gives null.
				if (mr == null || mr.isNull(attrToGet))
				{
					cacheValue(attributeName, null);
					return null;
				}
				else
				{
					// Reads the value from the related row, not from mbo, running its formula
					// first when it has one.
					BigDecimal bd = resolveAttr(mr, attrToGet);
					cacheValue(attributeName, bd != null ? bd.doubleValue() : null);
					return bd;
				}
			}
			catch (RemoteException e)
			{
				EXPRESSIONLOGGER.error(e.getMessage(), e);
				throw new ExpressionException(e.getMessage());
			}
			catch (MXException e)
			{
				EXPRESSIONLOGGER.error(e.getMessage(), e);
				throw new ExpressionException(e.getMessage());
			}
		}
		else if (attributeName.startsWith("latest$"))
		{
            // Same name forms as oldest$, but the row with the most recent date is used.
            Double dub = getCachedValue(attributeName);
            if (dub != null)
            {
                return new BigDecimal(dub);
            }
        
			try
			{
				String varname = attributeName.substring("latest$".length());
				
				String tokens[] = varname.split("\\$");
				String relName = null;
				String dateAttr = null;
				String attrToGet = null;
				
				if (tokens.length > 2)
				{
					attrToGet = tokens[1];
					relName = tokens[0];
					dateAttr = tokens[2];
				}
				else
				{
					relName = tokens[0];
					dateAttr = tokens[1];
					attrToGet = dateAttr;
				}
				
				MboSetRemote msr = mbo.getMboSet(relName);
				// Descending order makes moveFirst the latest row.
				msr.setOrderBy(dateAttr.toLowerCase()+" desc");
				msr.reset();
				MboRemote mr = msr.moveFirst();
				
				if (mr == null || mr.isNull(attrToGet))
				{
					cacheValue(attributeName, null);
					return null;
				}
				else
				{
					BigDecimal bd = resolveAttr(mr, attrToGet);
					cacheValue(attributeName, bd != null ? bd.doubleValue() : null);
					return bd;
				}
			}
			catch (RemoteException e)
			{
				EXPRESSIONLOGGER.error(e.getMessage(), e);
				throw new ExpressionException(e.getMessage());
			}
			catch (MXException e)
			{
				EXPRESSIONLOGGER.error(e.getMessage(), e);
				throw new ExpressionException(e.getMessage());
			}
		}
		else if (attributeName.startsWith("previous$"))
		{
            // Same name forms as latest$, but the second row in descending date order is used.
            Double dub = getCachedValue(attributeName);
            if (dub != null)
            {
                return new BigDecimal(dub);
            }
            
			try
			{
				String varname = attributeName.substring("previous$".length());
				
				String tokens[] = varname.split("\\$");
				String relName = null;
				String dateAttr = null;
				String attrToGet = null;
				
				if (tokens.length > 2)
				{
					attrToGet = tokens[1];
					relName = tokens[0];
					dateAttr = tokens[2];
				}
				else
				{
					relName = tokens[0];
					dateAttr = tokens[1];
					attrToGet = dateAttr;
				}
			
				MboSetRemote msr = mbo.getMboSet(relName);
				msr.setOrderBy(dateAttr.toLowerCase()+" desc");
				msr.reset();
				MboRemote mr = msr.moveFirst();
				// Skips the latest row; with only one related row this yields null, and the result
				// is null.
				mr = msr.moveNext();
				
				if (mr == null || mr.isNull(attrToGet))
				{
					cacheValue(attributeName, null);
					return null;
				}
				else
				{
					BigDecimal bd = resolveAttr(mr, attrToGet);
					cacheValue(attributeName, bd != null ? bd.doubleValue() : null);
					return bd;
				}
			}
			catch (RemoteException e)
			{
				EXPRESSIONLOGGER.error(e.getMessage(), e);
				throw new ExpressionException(e.getMessage());
			}
			catch (MXException e)
			{
				EXPRESSIONLOGGER.error(e.getMessage(), e);
				throw new ExpressionException(e.getMessage());
			}
		}
		else if (attributeName.startsWith("max$")
                || attributeName.startsWith("min$")
                || attributeName.startsWith("sum$")
                || attributeName.startsWith("avg$"))
		{
            // Aggregates are cached with their prefix, so "max$rel$cost" and "sum$rel$cost" are
            // separate entries filled together below.
            Double dub = getCachedValue(attributeName);
            if (dub != null)
            {
                return new BigDecimal(dub, mc);
            }
            
            try
            {
                // All four prefixes are four characters long: "sum$rel$cost" leaves "rel$cost",
                // giving relName "rel" and attribute "cost".
                String actattributeName = attributeName.substring(4);
                
				
                int dolInd = actattributeName.indexOf('$');
                String relName = actattributeName.substring(0, dolInd);
                actattributeName = actattributeName.substring(dolInd + 1);
				
                // Every related row is visited.
                List<MboRemote> list = mbo.getMboList(relName);
				
                String name = relName + "$" + actattributeName;
                
                //max, min, sum and avg are computed together and all cached
                double max = 0;
                double min = 0;
                double sum = 0;
                	
                int i = 0;
                for (Iterator<MboRemote> itr = list.iterator(); itr.hasNext(); )
                {
                    MboRemote mbor = itr.next();

                    MboValueInfo mvi = mbor.getThisMboSet().getMboSetInfo().getMboValueInfo(actattributeName);
                    // A persistent attribute with a non-async formula is computed on each row
                    // first, so the aggregate sees current formula results.
                    if (mvi.isPersistent())
                    {
                        AttrFormulaInfo attrFormulaInfo = AttrFormulaCache.getInstance().getFormula(mbor.getName(), mvi.getAttributeName());                
                        if (attrFormulaInfo != null && !attrFormulaInfo.isAsync())
                        {
                            FormulaUtils.executeFormula(mbor, actattributeName);
                        }
                    }
                    // Read as a double.
                    double d = mbor.getDouble(actattributeName);
                    
                    // The first row seeds both max and min, so negative values are handled
                    // correctly.
                    if (i == 0)
                    {
                        max = d;
                        min = d;
                    }
                    
                    if (d > max)
                    {
                        max = d;
                    }
                    
                    if (d < min)
                    {
                        min = d;
                    }
                    
                    sum += d;
                    
                    i++;
                }
                
                // All four results are cached at once; for rows 2, 5 and 8 this gives max 8, min
                // 2, sum 15 and avg 5. With no rows every value is 0, since avg is guarded against
                // dividing by zero.
                cacheValue("max$" + name, max);
                cacheValue("min$" + name, min);
                cacheValue("avg$" + name, i == 0 ? 0 : sum / i);
                cacheValue("sum$" + name, sum);
				
                // Returns whichever of the four was asked for, from the cache just filled.
                return new BigDecimal(getCachedValue(attributeName), mc);
            }
            catch (RemoteException e)
            {
                EXPRESSIONLOGGER.error(e.getMessage(), e);
                throw new ExpressionException(e.getMessage());
            }
            catch (MXException e)
            {
                EXPRESSIONLOGGER.error(e.getMessage(), e);
                throw new ExpressionException(e.getMessage());
            }
            	
            
		}
		else if (attributeName.startsWith("exists$"))
		{
			String relName = attributeName.substring("exists$".length());

			boolean notExists = true;
			try
			{
				// If the lookup fails, notExists stays true.
				notExists = mbo.getMboSet(relName).notExist();
			}
			catch (RemoteException | MXException e)
			{
				e.printStackTrace();
			}
			calculatedValue(attributeName, notExists);
			// Returns 1 when related rows exist and 0 when there are none or the lookup failed.
			return new BigDecimal(notExists ? 0 : 1, mc);
		}
		else if (attributeName.startsWith("modified$"))
		{
			String attrName = attributeName.substring("modified$".length());

			boolean modified = false;
			try
			{
				// The attribute name is used as written, without any '$' to '.' conversion; it
				// gives 0 on error.
				modified = mbo.isModified(attrName);
			}
			catch (RemoteException | MXException e)
			{
				e.printStackTrace();
			}
			calculatedValue(attributeName, modified);
			return new BigDecimal(modified ? 1 : 0, mc);
		}
		else if (attributeName.startsWith("readonly$"))
		{
			String attrName = attributeName.substring("readonly$".length());

			boolean readonly = false;
			try
			{
				// Needs a local Mbo instance because of the cast; the read-only flag of the
				// attribute's MboValue gives 1 or 0, and 0 on MXException.
				readonly = ((Mbo) mbo).getMboValue(attrName).isReadOnly();
			}
			catch (MXException e)
			{
				e.printStackTrace();
			}
			calculatedValue(attributeName, readonly);
			return new BigDecimal(readonly ? 1 : 0, mc);
		}
		else if (attributeName.startsWith("hidden$"))
		{
			String attrName = attributeName.substring("hidden$".length());

			boolean hidden = false;
			try
			{
				// Same pattern as readonly$, using the hidden flag.
				hidden = ((Mbo) mbo).getMboValue(attrName).isHidden();
			}
			catch (MXException e)
			{
				e.printStackTrace();
			}
			calculatedValue(attributeName, hidden);
			return new BigDecimal(hidden ? 1 : 0, mc);
		}
		else if (attributeName.startsWith("required$"))
		{
			String attrName = attributeName.substring("required$".length());

			boolean req = false;
			try
			{
				// Same pattern as readonly$, using the required flag.
				req = ((Mbo) mbo).getMboValue(attrName).isRequired();
			}
			catch (MXException e)
			{
				e.printStackTrace();
			}
			calculatedValue(attributeName, req);
			return new BigDecimal(req ? 1 : 0, mc);
		}
		else if (attributeName.startsWith("internal$"))
		{
			String attrName = attributeName.substring("internal$".length());

			String internalValue = null;
			try
			{
				if (attrName.indexOf('$') > 0) {
				}
				// Translates a synonym-domain value to its internal value; see getInternalValue.
				internalValue = getInternalValue(attrName, mbo);
			}
			catch (RemoteException | MXException e)
			{
				e.printStackTrace();
			}
			calculatedValue(attributeName, internalValue);
			if (internalValue != null)
			{
				// The internal string is recorded under its hashCode so the numeric result can be
				// turned back into text.
				calculatedValue("" + internalValue.hashCode(), internalValue);
			}
			return internalValue == null ? null : new BigDecimal(internalValue.hashCode(), mc);
		}
		else if (attributeName.startsWith("owner$"))
		{
			String attrName = attributeName.substring("owner$".length());
			try
			{
				// Uses the owner of mbo, or of the mbo set when mbo is null. Further "owner$"
				// segments climb one owner per segment: "owner$owner$status" reads status on the
				// owner's owner.
				return getOwnerValueFromMaxType(attrName, mbo != null ? mbo.getOwner() : msr.getOwner());
			}
			catch (RemoteException | MXException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		else if (attributeName.startsWith("prev$"))
		{
			String attrName = attributeName.substring("prev$".length());
			try
			{
				// Converts the attribute's initial value to a number; failures give null.
				return getValueFromMaxType(mbo.getInitialValue(attrName));
			}
			catch (RemoteException | MXException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		else if (attributeName.startsWith("ctx$"))
		{
			String ctxPropName = attributeName.substring("ctx$".length());
			// Without a current integration context the name resolves to null.
			if (IntegrationContext.getCurrentContext() != null)
			{
				Integer integer = IntegrationContext.getCurrentContext().getIntegerProperty(ctxPropName);
				calculatedValue(attributeName, integer);
				return new BigDecimal(integer, mc);
			}
			return null;
		}
		else if (attributeName.startsWith("prop$"))
		{
			try
			{
				// A missing property reads as the default 0.
				Integer integer = MicUtil.getIntegerProperty(attributeName.substring("prop$".length()), 0);
				calculatedValue(attributeName, integer);
				return new BigDecimal(integer, mc);
			}
			catch (MXApplicationException e)
			{
				e.printStackTrace();
				return null;
			}
		}		
		
		
		// Plain names, and any prefix not handled above, are treated as attribute paths:
		// "rel$cost" becomes "rel.cost".
		if (attributeName.indexOf('$') > 0)
		{
			attributeName = attributeName.replace("$", ".");
		}
		try
		{
			return resolveAttr(attributeName);

		}
		catch (RemoteException | MXException e)
		{
			EXPRESSIONLOGGER.error(e.getMessage(), e);
			throw new ExpressionException(e.getMessage());
		}
	}
	
	/**
	 * Returns null once an owner along the chain is missing. Each leading "owner$" steps one owner
	 * further, and the last segment is read as an attribute of the object reached.
	 */
	public BigDecimal getOwnerValueFromMaxType(String mboAttrName, MboRemote mbo) throws RemoteException, MXException
	{
		if (mbo == null)
		{
			return null;
		}
		if (mboAttrName.startsWith("owner$"))
		{
			mboAttrName = mboAttrName.substring("owner$".length());
			return getOwnerValueFromMaxType(mboAttrName, mbo.getOwner());
		}

		// Needs a local Mbo to reach the MboValue, whose MaxType is converted by
		// getValueFromMaxType.
		return getValueFromMaxType(((Mbo) mbo).getMboValue(mboAttrName).getMaxType());
	}
	

	/**
	 * Returns the internal value only for attributes in a synonym domain that are not null; any
	 * other case, including an unknown attribute, returns null.
	 */
	public String getInternalValue(String mboAttrName, MboRemote mbo) throws RemoteException, MXException
	{
		MboValueInfo mvi = OslcUtils.getMboMboValueInfoForAttribute(mbo.getThisMboSet(), mboAttrName);
		if (mvi == null) {
			return null;
		}
		String domainId = mvi.getDomainId();
		DomainInfo domainInfo = mvi.getDomainInfo();
		// When the metadata names no domain, the domain is taken from the attribute's MboValue and
		// its DomainInfo is loaded from the data dictionary.
		if (domainId == null) {
			MboValue mv = OslcUtils.getMboMboValueForAttribute(mbo, mboAttrName);
			if (mv != null) {
				domainId = MboUtils.getDomainIdFromMbo(mv);
				if (domainId != null) {
					domainInfo = MXServer.getMXServer().getMaximoDD().getDomainInfo(domainId);
				}
			}
		}

		String maxValue = null;
		if (domainId != null && domainInfo instanceof SYNONYMDomainInfo && !mbo.isNull(mboAttrName)) {
			Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
			// The translator maps the stored external value to the domain's internal value for
			// this object.
			maxValue = translate.toInternalString(domainId, mbo.getString(mboAttrName), mbo);
		}
		return maxValue;
	}

	/**
	 * Converts a typed value to a BigDecimal using mc: numbers by type, YORN to 1 or 0, and dates
	 * to epoch milliseconds. A null value, and any type not listed, gives null.
	 */
	public BigDecimal getValueFromMaxType(MaxType maxType) throws MXException {
		int type = maxType.getType();
		if (maxType.isNull())
		{
			return null;
		}
        BigDecimal testValue = null;
        
        switch (type)
        {
            case MaxType.DECIMAL:
            case MaxType.DURATION:
            case MaxType.AMOUNT:
            {
                testValue = new BigDecimal(maxType.asDouble(), mc);
                break;
            }
            case MaxType.FLOAT:
            {
                testValue = new BigDecimal(maxType.asFloat(), mc);
                break;
            }
            case MaxType.SMALLINT:
            {
                testValue = new BigDecimal(maxType.asInt(), mc);
                break;
            }
            case MaxType.YORN:
            {
                testValue = new BigDecimal(maxType.asBoolean() ? 1 : 0, mc);
                break;
            }
            case MaxType.INTEGER:
            case MaxType.BIGINT:
            {
                testValue = new BigDecimal(maxType.asLong(), mc);
                break;
            }
            case MaxType.DATE:
            case MaxType.DATETIME:
            case MaxType.TIME:
            {
                testValue = new BigDecimal(maxType.asDate().getTime(), mc);
                break;
            }
            case MaxType.ALN:
            {
                    // In both branches the string is recorded under its hashCode. mbrMode picks
                    // whether the hashCode or the string's numeric reading is returned.
                    if (mbrMode)
                    {
                            testValue = new BigDecimal(maxType.asString().hashCode(), mc);
                            calculatedValue("" + maxType.asString().hashCode(), maxType.asString());
                    }
                    else
                    {
                            calculatedValue("" + maxType.asString().hashCode(), maxType.asString());
                            testValue = new BigDecimal(maxType.asDouble(), mc);
                    }
                    
                    break;
            }
            default:
            {
                testValue = null;
                break;
            }
        }
        return testValue;
    }
	
	/**
	 * Walks a dotted relationship path: "_owner_" (case-insensitive) moves to the owner, and any
	 * other segment moves to the first row of that relationship. A null path returns the starting
	 * object.
	 */
	private MboRemote getMboForPath(MboRemote mbo, String relPath) throws RemoteException, MXException
	{
		if (relPath == null) {
			return mbo;
		}
		String[] rels = relPath.split("\\.");
		MboRemote refMbo = mbo;
		for(String rel: rels) {
			if (rel.equalsIgnoreCase("_owner_")) {
				refMbo = refMbo.getOwner();
			}
			else {
				refMbo = refMbo.getMboSet(rel).getMbo(0);
			}
		}
		return refMbo;
	}
	
	/**
	 * Drops the last dotted segment: "rel.cost" yields the object reached by "rel", while a name
	 * with no '.' yields mbo itself.
	 */
	private MboRemote getMboForAttribute(MboRemote mbo, String attrName) throws RemoteException, MXException
	{
		if (attrName.indexOf('.') < 0) {
			return mbo;
		}
		int lastIndex = attrName.lastIndexOf('.');
		String relPath = attrName.substring(0, lastIndex);
		return getMboForPath(mbo, relPath);
	}
	
	/**
	 * Resolves an attribute of mbo: unknown attributes throw the invalidattr key. A persistent
	 * attribute with a formula is computed first, unless it is the attribute whose formula is
	 * running. A null value then gives null, and each type family is converted as in
	 * getValueFromMaxType, with the raw value recorded under the name as passed in.
	 */
	private BigDecimal resolveAttr(String attrName) throws RemoteException, MXException
	{
		String attributeName = attrName;
		if (attrName.indexOf('$') > 0)
		{
			attrName = attrName.replace("$", ".");
		}
		// Dotted names are checked one relationship deep; see getMboMboValueInfoForAttribute.
		MboValueInfo mvi = getMboMboValueInfoForAttribute(mbo.getThisMboSet(), attrName);
		if (mvi == null)
			throw new ExpressionException("formula#invalidattr#" + attributeName);
		String ownerObjectName = mvi.getEntityName();
		if (mvi.isPersistent())
        {
			AttrFormulaInfo attrFormulaInfo = AttrFormulaCache.getInstance().getFormula(ownerObjectName, mvi.getAttributeName());                
			// The formula runs on the object that holds the attribute, which for "rel.cost" is the
			// related object.
			if (attrFormulaInfo != null && (attrFormulaAttrName == null || (!attrFormulaAttrName.equalsIgnoreCase(attrName))))
			{
				MboRemote attrMbo = getMboForAttribute(mbo, attrName);
				FormulaUtils.executeFormula(attrMbo, attrName);
			}
        }
        	
        // Checked after the formula runs, so a freshly computed value counts.
        if (mbo.isNull(attrName))
        {
            return null;
        }
        	
        int maxType = mvi.getTypeAsInt();
        if ((maxType == MaxType.INTEGER) || (maxType == MaxType.SMALLINT) || (maxType == MaxType.BIGINT))
        {
            long rawData = mbo.getLong(attrName);
            calculatedValue(attributeName, rawData);
            return new BigDecimal(rawData);
        }
        else if ((maxType == MaxType.DATE) || (maxType == MaxType.DATETIME) || (maxType == MaxType.TIME))
        {
            Date rawData = mbo.getDate(attrName);
            calculatedValue(attributeName, rawData);
            return rawData == null ? null : new BigDecimal(rawData.getTime());
        }
        else if (maxType == MaxType.YORN)
        {
            boolean rawData = mbo.getBoolean(attrName);
            calculatedValue(attributeName, rawData);
            return rawData ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        else if ((maxType == MaxType.DECIMAL) || (maxType == MaxType.FLOAT) || (maxType == MaxType.DURATION) || (maxType == MaxType.AMOUNT))
        {
            double rawData = mbo.getDouble(attrName);
            calculatedValue(attributeName, rawData);
            return new BigDecimal(rawData);
        }
        else if ((maxType == MaxType.ALN) || (maxType == MaxType.UPPER) || (maxType == MaxType.LOWER))
        {
        	// In this overload, numeric reading of strings applies only to LASTREADING on
        	// ASSETMETER or LOCATIONMETER when mbrMode is off; it is tried as a number first, and
        	// other text falls back to its hashCode.
        	if ((!mbrMode) &&
        			(mbo.getName().equalsIgnoreCase("ASSETMETER") || mbo.getName().equalsIgnoreCase("LOCATIONMETER")) &&
        				(attributeName.equalsIgnoreCase("LASTREADING")))
        	{
        		Double rawData = null;
        		//the reading is stored as a string, try to read it as a number first
        		try {
	        		rawData = mbo.getDouble(attrName);
	        		calculatedValue(attributeName,rawData);
        		} catch (RemoteException | MXException e) {
        			//not numeric, fall back
        			if (mbo.isNull(attrName)) {
        				// protect against returning null
        				rawData = (double) 0;
        				calculatedValue(attributeName, rawData);
        			} else {
	        			String attrValue = mbo.getString(attrName);
	                    calculatedValue(attributeName, attrValue);
	                    calculatedValue("" + attrValue.hashCode(), attrValue);
	                    rawData = (double) attrValue.hashCode();
        			}
        		}
        		return new BigDecimal(rawData);
        	} else {
	        	if (mbo.isNull(attrName)) {
	        		//a null string is tracked as ""
	        		calculatedValue(attrName, "");
	        		calculatedValue("" + "".hashCode(), "");
	        		return new BigDecimal("".hashCode());
	        	} else {
	        		// Other strings resolve to their hashCode and are recorded both under the
	        		// attribute name and under that hashCode.
	        		String val = mbo.getString(attrName);
	                calculatedValue(attrName, val);
	                calculatedValue("" + val.hashCode(), val);
	                return new BigDecimal(val.hashCode());
	        	}
        	}
        }
        else
        {
        	// Types with no numeric form resolve to null.
        	calculatedValue(attributeName, null);
        	return null;
        }
    }
	
	/**
	 * Same steps as the single-argument resolveAttr, but on the given object, as used for rows
	 * chosen by the latest, oldest and previous rules. It has no invalidattr check, and when
	 * mbrMode is off strings are read as numbers first for every attribute.
	 */
	private BigDecimal resolveAttr(MboRemote mbo, String attrName) throws RemoteException, MXException
	{
		String attributeName = attrName;
		if (attrName.indexOf('$') > 0)
		{
			attrName = attrName.replace("$", ".");
		}
		MboValueInfo mvi = getMboMboValueInfoForAttribute(mbo.getThisMboSet(), attrName);
		String ownerObjectName = mvi.getEntityName();
		if (mvi.isPersistent())
        {
			AttrFormulaInfo attrFormulaInfo = AttrFormulaCache.getInstance().getFormula(ownerObjectName, mvi.getAttributeName());                
			// Formula results on the related row are refreshed before being read.
			if (attrFormulaInfo != null && (attrFormulaAttrName == null || (!attrFormulaAttrName.equalsIgnoreCase(attrName))))
			{
				MboRemote attrMbo = getMboForAttribute(mbo, attrName);
				FormulaUtils.executeFormula(attrMbo, attrName);
			}
        }
        	
        if (mbo.isNull(attrName))
        {
            return null;
        }
        	
        int maxType = mvi.getTypeAsInt();
        if ((maxType == MaxType.INTEGER) || (maxType == MaxType.SMALLINT) || (maxType == MaxType.BIGINT))
        {
            long rawData = mbo.getLong(attrName);
            calculatedValue(attributeName, rawData);
            return new BigDecimal(rawData);
        }
        else if ((maxType == MaxType.DATE) || (maxType == MaxType.DATETIME) || (maxType == MaxType.TIME))
        {
            Date rawData = mbo.getDate(attrName);
            calculatedValue(attributeName, rawData);
            return rawData == null ? null : new BigDecimal(rawData.getTime());
        }
        else if (maxType == MaxType.YORN)
        {
            boolean rawData = mbo.getBoolean(attrName);
            calculatedValue(attributeName, rawData);
            return rawData ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        else if ((maxType == MaxType.DECIMAL) || (maxType == MaxType.FLOAT) || (maxType == MaxType.DURATION) || (maxType == MaxType.AMOUNT))
        {
            double rawData = mbo.getDouble(attrName);
            
            calculatedValue(attributeName, rawData);
            return new BigDecimal(rawData);
        }
        else if ((maxType == MaxType.ALN) || (maxType == MaxType.UPPER) || (maxType == MaxType.LOWER))
        {
        	// Strings resolve to their hashCode, with the text recorded for reverse lookup.
        	if (mbrMode)
        	{
        		String val = mbo.getString(attrName);
                calculatedValue(attrName, val);
                calculatedValue("" + val.hashCode(), val);
                return new BigDecimal(val.hashCode());
        	}
        	else
        	{
        		Double rawData = null;
        		//a string attribute may hold a numeric value, try to read it as a number first
        		try {
	        		// A string that holds a number, such as "12.5", resolves to that number.
	        		rawData = mbo.getDouble(attrName);
	        		calculatedValue(attributeName,rawData);
        		} catch (RemoteException | MXException e) {
        			//not numeric, fall back
        			if (mbo.isNull(attrName)) {
        				// protect against returning null
        				rawData = (double) 0;
        				calculatedValue(attributeName, rawData);
        			} else {
	        			// Non-numeric text falls back to its hashCode, recorded against both the
	        			// attribute name and the hashCode key.
	        			String attrValue = mbo.getString(attrName);
	                    calculatedValue(attributeName, attrValue);
	                    calculatedValue("" + attrValue.hashCode(), attrValue);
	                    rawData = (double) attrValue.hashCode();
	                    calculatedValue(String.valueOf(attrValue.hashCode()), attrValue);
        			}
        		}
        		return new BigDecimal(rawData);
        	}
        }
        else
        {
        	calculatedValue(attributeName, null);
        	return null;
        }
    }
	
	public void setAttrFormulaAttrName(String attrName)
	{
		// Set before evaluation so the resolveAttr overloads can skip this attribute's own
		// formula.
		this.attrFormulaAttrName = attrName;
	}
	
	public String getAttrFormulaAttrName()
	{
		return this.attrFormulaAttrName;
	}

	public ObjectFormulaInfo getObjectFormulaInfo() {
		return objectFormulaInfo;
	}

	public void setObjectFormulaInfo(ObjectFormulaInfo objectFormulaInfo) {
		this.objectFormulaInfo = objectFormulaInfo;
	}
	
	public Object getMetaData(String key) {
		// Keys written by get for FactorExpression formulas are "DRIVER" plus the formula name.
		return metaMap.get(key);
	}
	public Map<String, Object> getMetaDataMap() {
		// Returns the live map.
		return metaMap;
	}

	public void setMetaData(String key, Object value) {
		metaMap.put(key, value);
	}

	public Map<String, Exception> getErrorDataMap() {
		return errorMap;
	}
	public void setErrorData(String key, Exception value) {
		errorMap.put(key, value);
	}
	public Map<String, Double> getVars() {
		// Returns the live map, which may be the one passed to the two-argument constructor.
		return vars;
	}

	public void setVar(String key,Double value)
	{
		// Writes into whichever map vars currently holds; get then resolves this name ahead of any
		// prefix.
		vars.put(key, value);
	}
	
	public void setVars(Map<String, Double> vars) {
		// Replaces the map outright; get and validate check it for null before use.
		this.vars = vars;
	}

}
