/*
 * Provides the variable bindings for a script run over a structure object, so the script can read
 * the current record's attributes as variables. A name starting with "attr$" is never stored; it
 * is looked up in the structure object and converted to a Java type chosen from the attribute's
 * Maximo data type in the set metadata. For structure objects other than OSLC JSON ones, an XPath
 * evaluator over the current data is bound as "xp" when the binding is created.
 */
package com.ibm.tivoli.maximo.fdmbo;

import com.ibm.tivoli.maximo.oslc.provider.OslcJSONStructureObject;

import javax.script.SimpleBindings;

import psdi.common.xpath.XPathEvaluator;
import psdi.iface.mic.StructureObject;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboValueInfo;
import psdi.util.MaxType;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class SDataScriptBinding extends SimpleBindings {
	MXLogger logger = MXLoggerFactory.getLogger("maximo.integration");

	private MboSetInfo mboSetInfo;
	private StructureObject so;

	public SDataScriptBinding(StructureObject so, MboSetInfo mboSetInfo) {
		this.so = so;
		this.mboSetInfo = mboSetInfo;

		if (!(so instanceof OslcJSONStructureObject)) {
			try {
				// If building the evaluator fails, the error is printed and "xp" stays unbound.
				this.put("xp", new XPathEvaluator(null, so.getCurrentData()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Object get(Object key) {
		if (logger.isDebugEnabled()) {
			logger.debug("getting " + key);
		}

		if (((String) key).startsWith("attr$")) {
			return getCurrentValue(((String) key).substring(5));
		}

		return super.get(key);
	}

	private Object getCurrentValue(String key) {
		// An attribute missing from the set metadata reads as null.
		MboValueInfo mboValInfo = mboSetInfo.getMboValueInfo(key);
		if (mboValInfo == null) {
			return null;
		}

		// numeric Maximo data type code of the attribute
		int maxType = mboValInfo.getTypeAsInt();

		java.lang.Object testValue = null;
		try {
			// A null value yields null, except for type GL, which is still read through getGL.
			if (so.isCurrentDataNull(key) && maxType != MaxType.GL) {
				return null;
			}

			switch (maxType) {
			case MaxType.DATE:
			case MaxType.DATETIME:
			case MaxType.TIME:
				testValue = so.getCurrentDataAsDate(key);
				break;
			case MaxType.INTEGER:
			case MaxType.BIGINT:
				testValue = so.getCurrentDataAsLong(key);
				break;
			case MaxType.SMALLINT:
				testValue = so.getCurrentDataAsInt(key);
				break;
			case MaxType.FLOAT:
				testValue = so.getCurrentDataAsDouble(key);
				break;
			case MaxType.DECIMAL:
			case MaxType.DURATION:
			case MaxType.AMOUNT:
				testValue = so.getCurrentDataAsDouble(key);
				break;
			case MaxType.YORN:
				testValue = so.getCurrentDataAsBoolean(key);
				break;
			case MaxType.GL:
				testValue = so.getGL(key);
				break;
			case MaxType.BLOB:
				testValue = so.getCurrentDataAsBytes(key);
				break;
			default:
				testValue = so.getCurrentData(key);
				break;
			}
		} catch (java.lang.Exception e) {
			logger.error(e.getMessage(), e);
			testValue = null;
		}
		return testValue;
	}

	@Override
	public Object put(String name, Object value) {
		if (logger.isDebugEnabled()) {
			logger.debug("putting " + name + " value " + value);
		}

		return super.put(name, value);
	}

	@Override
	public boolean containsKey(Object key) {
		if (((String) key).startsWith("attr$")) {
			return true;
		}

		return super.containsKey(key);
	}

	protected MXLogger getLogger() {
		return MXLoggerFactory.getLogger("maximo.integration");
	}

}
