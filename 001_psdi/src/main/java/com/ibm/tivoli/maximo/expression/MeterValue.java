/*
 * Evaluates a meter function inside a formula expression: the first parameter is a meter code,
 * which is resolved to a meter name, and the result is the last reading of that meter on the
 * record the expression is bound to. The record is reloaded by unique id in a fresh server set,
 * and its ASSETMETER or LOCATIONMETER set is filtered by meter name. The reading is cached per
 * function key and also stored in the expression's calculated-value map, and any failure is
 * reported through setFuncError with a null result.
 */
package com.ibm.tivoli.maximo.expression;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import psdi.app.meter.MeterCache;
import psdi.app.meter.MeterInfo;
import psdi.iface.mic.MicUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;

public class MeterValue extends Function {

	private MboRemote mbo = null;

	public MeterValue(Expression exp, String name, int parameters) {
		super(exp, name, parameters);
		// The record is captured once here, so every later eval call reads meters of this same
		// record.
		mbo = exp.getVariables().getMbo();
	}

	@Override
	public BigDecimal eval(List<BigDecimal> parameters) {
		// The superclass answers from its cache when this function key was already evaluated,
		// which skips the database work below.
		BigDecimal cv = super.eval(parameters);
		if (hasCachedValue)
			return cv;

		BigDecimal meterCode = parameters.get(0);

		MboSetRemote parentMsr = null;
		MboSetRemote msr = null;

		try {
			String meterName = getMeterName(meterCode);

			// then get our MBO
			parentMsr = MXServer.getMXServer().getMboSet(mbo.getName(), mbo.getUserInfo());
			// Reloading by unique id gives a record in a set this method owns, which the finally
			// block can close.
			MboRemote parentMbo = parentMsr.getMboForUniqueId(mbo.getUniqueIDValue());

			// The related meter set depends on the entity behind the record; only asset and
			// location records get one here.
			if ("ASSET".equalsIgnoreCase(MicUtil.getEntityName(parentMbo.getName()))) {
				msr = parentMbo.getMboSet("ASSETMETER");
			}
			else if ("LOCATIONS".equalsIgnoreCase(MicUtil.getEntityName(parentMbo.getName()))) {
				msr = parentMbo.getMboSet("LOCATIONMETER");
			}

			// Resetting after setting the QBE runs the filtered query, so moveFirst returns the
			// first meter with exactly this name, or null when the record has none.
			msr.setQbe("metername", "=" + meterName);
			msr.reset();
			MboRemote mr = msr.moveFirst();
			if (mr == null) {
				Object[] params = {meterName};
				throw new MXApplicationException("formula", "nometerfoundforobject", params);
			}

			String lastReading = mr.getString("lastreading");
			if (mr.isNull("lastreading")) {
				Object[] params = {meterName};
				throw new MXApplicationException("formula", "noreadingformeter", params);
			}

			Double val = null;
			try {
				// The reading is parsed with the user's locale, so a value such as "1.234,5" in a
				// German locale reads as 1234.5.
				val = MXFormat.stringToDouble(lastReading, mbo.getUserInfo().getLocale());
			}
			catch (Exception e) {
				// A reading that is not a number becomes the hash code of its text, so the formula
				// still gets a number.
				val = (double) lastReading.hashCode();
			}
			cacheFuncValue(funcKey, val);

			// save the calculated var to the calculatedvalues map
			Map<String, Object> map = getExpression().getCalculatedValue();
			// Keying the map by the same hash code lets that number be mapped back to the original
			// reading text.
			map.put(String.valueOf(lastReading.hashCode()), lastReading);

			return new BigDecimal(val, getExpression().getMathContext());

		}
		catch (Exception e) {
			setFuncError(e);
			return null;
		}
		finally {
			// The related set is cleared and the server set is closed on every path, including
			// after an exception, so no set stays held between evaluations.
			if (msr != null) {
				try {
					msr.clear();
				}
				catch (RemoteException | MXException e) {
					e.printStackTrace();
				}
			}

			if (parentMsr != null) {
				try {
					parentMsr.close();
				}
				catch (RemoteException | MXException e) {
					e.printStackTrace();
				}
			}

		}
	}

	private String getMeterName(BigDecimal meterCode) throws MXException {
		MeterInfo mi = MeterCache.getInstance().getMeterInfo(meterCode.intValue());
		return (mi == null) ? null : mi.getName();
	}
}
