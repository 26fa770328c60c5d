package com.ibm.tivoli.maximo.rest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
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

import javax.xml.bind.DatatypeConverter;

import psdi.iface.mic.MicUtil;
import psdi.iface.webservices.action.MethodInfo;
import psdi.iface.webservices.action.ParamInfo;
import psdi.iface.webservices.action.SimpleJavaTypeMapper;
import psdi.mbo.DomainInfo;
import psdi.mbo.MAXTABLEDomainInfo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.mbo.MboValueInfo;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.server.MaxPropCache;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSession;
import psdi.util.MaxType;
import psdi.util.logging.MXCorrelator;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class RESTUtil implements RestConstants {

	private static MXLogger logger = MXLoggerFactory.getLogger("maximo.rest");
	private static Random random = new Random();

	private MXSession mxSession = null;
	private UserInfo userInfo = null;
	private int rangeIndex = 0; // prefix counter for range qbe

	public RESTUtil(ResourceRequest req) {
		mxSession = req.getSession().getMXSession();
		// Without a session, the request's process user supplies locale, time zone and security
		// checks.
		userInfo = (mxSession != null ? mxSession.getUserInfo() : req.getProcessUserInfo());
	}

	/**
	 * Returns the table domain for the given site/org only if its object name
	 * matches the given object name, otherwise null.
	 */
	public DomainInfo getDomainInfo(String objectName, String domainName, String siteid, String orgid)
			throws RemoteException {
		DomainInfo domainInfo = MXServer.getMXServer().getMaximoDD().getDomainInfo(domainName);
		if (domainInfo instanceof MAXTABLEDomainInfo) {
			MAXTABLEDomainInfo tableDom = (MAXTABLEDomainInfo) domainInfo;
			String[] signature = new String[] { siteid, orgid };
			// A signature is dropped only when both ids are null. One null id is still passed
			// inside the array.
			if (siteid == null && orgid == null) {
				signature = null;
			}
			String domObjName = tableDom.getObjectName(signature);
			// Only a table domain built over the same object as the mbo set qualifies.
			if (domObjName.equalsIgnoreCase(objectName)) {
				return domainInfo;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Method to generate a unique id based on the current time and a random
	 * number
	 * 
	 * @return the generated id
	 */

	public static String generateUniqueID() {
		// current time in millis
		long t1 = System.currentTimeMillis();
		// plus a random number to reduce the chance of collisions
		int t2 = random.nextInt(1000000);
		// The random part is not padded, so ids vary in length. Time 1700000000000 with random 42
		// gives "170000000000042".
		String uniqueId = String.valueOf(t1) + String.valueOf(t2);
		return uniqueId;
	}

	/**
	 * Returns the value info of an attribute. A dotted name such as
	 * 'rel.attr' is resolved through the relationship before the first dot.
	 * 
	 * @param mboSet
	 * 
	 * @param attributeName
	 * 
	 * @return the value info, or null if the attribute is unknown
	 */
	MboValueInfo getMboMboValueInfoForAttribute(MboSetRemote mboSet, String attributeName)
			throws MXException, RemoteException {
		// The related set is opened only to read its metadata, so it is closed whichever way the
		// method exits.
		MboSetRemote ms = null;
		try {
			int index = 0;
			MboValueInfo mboValueInfo = null;
			index = attributeName.indexOf('.');
			if (index != -1) { // attributeName contains '.' in it...
				// The relationship name is the part before the first dot, upper-cased. The rest is
				// looked up as an attribute of the related object.
				ms = mboSet.getZombie().getMboSet(attributeName.substring(0, index).toUpperCase());
				attributeName = attributeName.substring(index + 1);
				mboValueInfo = ms.getMboSetInfo().getMboValueInfo(attributeName);
			} else {
				mboValueInfo = mboSet.getMboSetInfo().getMboValueInfo(attributeName);
			}
			return mboValueInfo;
		} finally {
			if (ms != null) {
				ms.close();
			}
		}
	}

	/**
	 * Set the list where clause of a domain mentioned in _fd
	 */
	protected void setDomainListWhere(MboSetRemote mboset, Map<String, String[]> map)
			throws RemoteException, MXException {
		if (map.containsKey("_fd")) {
			String siteid = null;
			String orgid = null;
			if (map.containsKey("_fdsite")) {
				siteid = map.get("_fdsite")[0];
			}
			if (map.containsKey("_fdorg")) {
				orgid = map.get("_fdorg")[0];
			}
			MAXTABLEDomainInfo domainInfo = (MAXTABLEDomainInfo) getDomainInfo(mboset.getName(),
					map.get("_fd")[0], siteid, orgid);
			// An unknown domain, a non-table domain or one over a different object leaves the
			// set's where clause untouched.
			if (domainInfo == null) {
				return;
			}
			String[] signature = new String[] { siteid, orgid };
			if (siteid == null && orgid == null) {
				signature = null;
			}
			String whereClause = domainInfo.getListWhere(signature);
			mboset.setUserWhere(whereClause);
		}
	}

	/**
	 * Fills up the query criteria
	 * 
	 * @param mboset
	 * @param map
	 *            Request parameters map
	 * @throws RemoteException
	 * @throws MXException
	 */
	public void setQbe(MboSetRemote mboset, Map<String, String[]> map)
			throws MXException, RemoteException {
		setDomainListWhere(mboset, map);
		boolean exactMatch = false;
		if (map != null && map.size() > 0) {
			logger.debug("inside query map=" + map.size());
			if (map.containsKey("_exactmatch")) {
				exactMatch = MXFormat.stringToBoolean(map.get("_exactmatch")[0]);
				mboset.setQbeExactMatch(exactMatch);
			}
			if (map.containsKey("_opmodeor")) {
				boolean opmodeor = MXFormat.stringToBoolean(map.get("_opmodeor")[0]);
				if (opmodeor) {
					mboset.setQbeOperatorOr();
				}
			}
			// Only one ordering applies, with asc taking precedence over desc, and desc over
			// plain.
			if (map.containsKey("_orderbyasc")) {
				String orderby = checkOrderBy(mboset, map.get("_orderbyasc")[0]);
				mboset.setOrderBy(orderby + " asc");
			} else if (map.containsKey("_orderbydesc")) {
				String orderby = checkOrderBy(mboset, map.get("_orderbydesc")[0]);
				mboset.setOrderBy(orderby + " desc");
			} else if (map.containsKey("_orderby")) {
				String orderby = checkOrderBy(mboset, map.get("_orderby")[0]);
				mboset.setOrderBy(orderby);
			}

			if (map.containsKey("_uw")) {
				// Only the policies "parse" and "noparse" accept a user where clause. Any other
				// setting rejects the request.
				String policy = getProperty("mxe.rest.whereclausepolicy");
				String whereClause = map.get("_uw")[0];
				if (policy.equalsIgnoreCase("parse")) {
					mboset.setUserWhereAfterParse(whereClause);
				} else if (policy.equalsIgnoreCase("noparse")) {
					mboset.setUserWhere(whereClause);
				} else {
					throw new MXApplicationException("rest", "whereblocked");
				}
			}
			Set<String> itr = map.keySet();
			for (String attributeName : itr) {
				// Column selectors and ormode markers are not attributes. The marker only flags
				// its base attribute through the check below.
				if (attributeName.startsWith("_rcol.") || attributeName.endsWith(".ormode")) { // skip result column selectors and ormode markers
					continue;
				}
				// Keys that resolve to no attribute are skipped, which lets control parameters
				// share this map with attribute filters.
				MboValueInfo mboValueInfo = getMboMboValueInfoForAttribute(mboset, attributeName);
				if (mboValueInfo == null) // no columns to set qbe
				{
					continue;
				}
				boolean ormode = false;
				if (map.containsKey(attributeName + ".ormode")) {
					ormode = true;
				}
				String[] values = map.get(attributeName);
				if (!ormode) {
					if (values.length >= 1) {
						// A blank first value or ~NULL~ queries for a null column.
						if (isNull(values[0]) || values[0].equalsIgnoreCase("~NULL~")) {
							mboset.setQbe(attributeName, "~NULL~");
						} else {
							setAttributeQbe(attributeName, mboValueInfo, mboset, values[0], false);
						}
					}
					// Exactly two values form a range: the first is set as given and the second
					// under a prefixed key. Values beyond the second are ignored, and an empty
					// array sets nothing.
					if (values.length == 2) {
						setAttributeQbe(attributeName, mboValueInfo, mboset, values[1], true);
					}
				} else { // ormode: one qbe value per request value
					// In or-mode every value becomes one entry of a qbe array. Prefixes become
					// plain operators here, without the date formatting setAttributeQbe applies.
					String[] qbeValues = new String[values.length];
					int i = 0;
					for (String value : values) {
						if (value.startsWith("~eq~")) {
							qbeValues[i] = "=" + value.substring("~eq~".length());
						} else if (value.startsWith("~neq~")) {
							qbeValues[i] = "!=" + value.substring("~neq~".length());
						} else if (value.startsWith("~lteq~")) {
							qbeValues[i] = "<=" + value.substring("~lteq~".length());
						} else if (value.startsWith("~lt~")) {
							qbeValues[i] = "<" + value.substring("~lt~".length());
						} else if (value.startsWith("~gteq~")) {
							qbeValues[i] = ">=" + value.substring("~gteq~".length());
						} else if (value.startsWith("~gt~")) {
							qbeValues[i] = ">" + value.substring("~gt~".length());
						} else {
							qbeValues[i] = value;
						}
						i++;
					}
					mboset.setQbe(attributeName, qbeValues);
				}
			}
		}

	}

	/**
	 * Rebuilds an order by list from attributes of the mbo set, each
	 * optionally followed by asc or desc.
	 */
	private String checkOrderBy(MboSetRemote mboset, String orderby) throws MXException, RemoteException {
		// Each item must be a known attribute, optionally followed by asc or desc. "wonum desc,
		// status" becomes "WONUM desc,STATUS". Anything else throws, and empty items are skipped.
		StringBuilder sb = new StringBuilder();
		StringTokenizer items = new StringTokenizer(orderby, ",");
		while (items.hasMoreTokens()) {
			String item = items.nextToken().trim();
			if (item.length() == 0) {
				continue;
			}
			String[] parts = item.split("\\s+");
			String attr = parts[0].toUpperCase();
			String direction = null;
			if (parts.length == 2
					&& (parts[1].equalsIgnoreCase("asc") || parts[1].equalsIgnoreCase("desc"))) {
				direction = parts[1];
			}
			if (parts.length > 2 || (parts.length == 2 && direction == null)
					|| mboset.getMboSetInfo().getMboValueInfo(attr) == null) {
				throw new MXApplicationException("iface", "invalidoperator", new String[] { item, attr });
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(attr);
			if (direction != null) {
				sb.append(' ').append(direction);
			}
		}
		return sb.toString();
	}

	/**
	 * Sets an exact-match qbe for each map entry and returns the first match.
	 * 
	 * @param mboSet
	 * @param qbeMap
	 * @return the first matching mbo, or null
	 * @throws RemoteException
	 * @throws MXException
	 */
	public MboRemote getMboForQbe(MboSetRemote mboSet, Map<String, String[]> qbeMap)
			throws RemoteException, MXException {
		// Every entry becomes an exact-match condition on its first value. A null or empty value
		// array queries for null.
		mboSet.setQbeExactMatch(true);
		Set<Map.Entry<String, String[]>> set = qbeMap.entrySet();
		for (Map.Entry<String, String[]> entry : set) {
			String mboAttrName = entry.getKey();
			String qbeValue = null;
			if (entry.getValue() == null || entry.getValue().length == 0) {
				qbeValue = "~NULL~";
			} else {
				qbeValue = entry.getValue()[0];
			}
			mboSet.setQbe(mboAttrName, qbeValue);
		}
		MboRemote mbo = mboSet.moveFirst();
		return mbo;

	}

	/**
	 * 
	 * @param value
	 * @return true if the value is null or blank
	 */
	public boolean isNull(String value) {
		return (value == null || value.trim().length() == 0);
	}

	/**
	 * Translates a ~op~ prefixed value into a qbe expression and sets it.
	 * 
	 * @param attributeName
	 * @param mboValueInfo
	 * @param mboset
	 * @param value
	 * @param isRange
	 * @throws MXException
	 * @throws RemoteException
	 */
	protected void setAttributeQbe(String attributeName, MboValueInfo mboValueInfo, MboSetRemote mboset,
			String value, boolean isRange) throws MXException, RemoteException {
		// A value without a known prefix is set exactly as given.
		if (value.startsWith("~gteq~")) {
			value = value.substring("~gteq~".length());
			if (isColumnTypeDate(mboValueInfo)) {
				value = getQbeValueForDate(value, mboValueInfo, userInfo);
			}
			value = ">=" + value;
		} else if (value.startsWith("~gt~")) {
			value = value.substring("~gt~".length());
			if (isColumnTypeDate(mboValueInfo)) {
				value = getQbeValueForDate(value, mboValueInfo, userInfo);
			}
			value = ">" + value;
		} else if (value.startsWith("~lteq~")) {
			value = value.substring("~lteq~".length());
			if (isColumnTypeDate(mboValueInfo)) {
				value = getQbeValueForDate(value, mboValueInfo, userInfo);
			}
			value = "<=" + value;
		} else if (value.startsWith("~lt~")) {
			value = value.substring("~lt~".length());
			if (isColumnTypeDate(mboValueInfo)) {
				value = getQbeValueForDate(value, mboValueInfo, userInfo);
			}
			value = "<" + value;
		}

		else if (value.startsWith("~ew~")) {
			// Like patterns are refused on date columns.
			if (isColumnTypeDate(mboValueInfo)) {
				String[] params = new String[] { "~ew~", attributeName };
				throw new MXApplicationException("iface", "invalidoperator", params);
			}
			value = "%" + value.substring("~ew~".length()); // ends with
		} else if (value.startsWith("~sw~")) {
			if (isColumnTypeDate(mboValueInfo)) {
				String[] params = new String[] { "~sw~", attributeName };
				throw new MXApplicationException("iface", "invalidoperator", params);
			}
			value = value.substring("~sw~".length()) + "%";
		} else if (value.startsWith("~eq~")) {
			value = value.substring("~eq~".length());
			// ~NULL~ passes through bare, so "~eq~~NULL~" queries for null rather than for the
			// text.
			if (isColumnTypeDate(mboValueInfo) && !value.equals("~NULL~")) {
				value = getQbeValueForDate(value, mboValueInfo, userInfo);
			}
			value = value.equals("~NULL~") ? value : "=" + value;
		} else if (value.startsWith("~neq~")) {
			value = value.substring("~neq~".length());
			if (isColumnTypeDate(mboValueInfo) && !value.equals("~NULL~")) {
				value = getQbeValueForDate(value, mboValueInfo, userInfo);
			}
			value = "!=" + value;
		}
		if (isRange) {
			rangeIndex++;
			// The second value of a range is set under a key like "1/ATTR" so it does not replace
			// the first bound stored under the plain name. The counter only grows, so every range
			// set through this instance gets its own prefix.
			attributeName = rangeIndex + "/" + attributeName;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Setting qbe for mbo attribute " + attributeName
					+ " with qbe value=" + value);
		}
		mboset.setQbe(attributeName, value);
	}

	/**
	 * Formats a date expression for the column type in the user's locale.
	 * 
	 * @param dateValue
	 * @param mboValueInfo
	 * @return the formatted value, or an empty string for a blank value
	 * @throws MXException
	 * @throws RemoteException
	 */
	private String getQbeValueForDate(String dateValue, MboValueInfo mboValueInfo, UserInfo userInfo)
			throws MXException, RemoteException {
		if (dateValue == null || dateValue.trim().length() == 0) {
			return "";
		}
		String value = null;
		Date dt = interpreteDateExpression(dateValue.trim());
		// Non-date column types yield null, so callers only use this for date, datetime and time
		// columns.
		if (mboValueInfo.getTypeAsInt() == MaxType.DATE) {
			value = MXFormat.dateToString(dt, userInfo.getLocale());

		} else if (mboValueInfo.getTypeAsInt() == MaxType.DATETIME) {

			value = MXFormat.dateTimeToString(dt, userInfo.getLocale(),
					userInfo.getTimeZone());
		} else if (mboValueInfo.getTypeAsInt() == MaxType.TIME) {
			value = MXFormat.timeToString(dt, userInfo.getLocale());
		}
		return value;
	}

	/**
	 * 
	 * @param mboValueInfo
	 * @return true for date, datetime and time columns
	 */
	private boolean isColumnTypeDate(MboValueInfo mboValueInfo) {

		if (mboValueInfo.getTypeAsInt() != MaxType.DATE
				&& mboValueInfo.getTypeAsInt() != MaxType.DATETIME
				&& mboValueInfo.getTypeAsInt() != MaxType.TIME) {
			return false;
		}
		return true;
	}

	/**
	 * Invokes the service method with parameters resolved from the request
	 * and returns the result.
	 * 
	 * @param maxService
	 * @param methodInfo
	 * @param queryParams
	 * @param paramsDescriptorMap
	 * @param resource
	 * @return the method result
	 * @throws RemoteException
	 * @throws MXException
	 */
	public Object invokeMethod(AppService maxService, MethodInfo methodInfo,
			Map<String, String[]> queryParams, Map<String, String> paramsDescriptorMap,
			Resource resource) throws RemoteException, MXException {
		MXTransaction mxTrans = null;
		ParamInfo[] paramsInfo = methodInfo.getParameters();
		Object[] paramVals = null;

		try {
			// A transaction exists only when the method takes parameters. A method with no
			// parameters runs without one, and nothing is committed or rolled back.
			if (paramsInfo != null && paramsInfo.length > 0) {
				mxTrans = MXServer.getMXServer().createMXTransaction();
				paramVals = new Object[paramsInfo.length];
				for (int i = 0; i < paramsInfo.length; i++) {
					String paramName = paramsInfo[i].getParamName();
					// Request keys carry a "~" prefix, as in "~arg1", and nested attributes read
					// like "~arg1.wonum".
					paramName = "~" + paramName;
					// A descriptor entry takes precedence over request values. A descriptor value
					// that is not "this", not "this.x" and not for a simple type leaves the
					// parameter null.
					if (paramsDescriptorMap != null && paramsDescriptorMap.containsKey(paramName)) {
						String paramDescVal = paramsDescriptorMap.get(paramName);
						// xyz={this}
						if (paramDescVal.equals("this")) {
							if (resource.getResource() instanceof MboSetRemote) {
								((MboSetRemote) resource.getResource()).setMXTransaction(mxTrans);
							} else if (resource.getResource() instanceof MboRemote) {
								((MboRemote) resource.getResource()).getThisMboSet().setMXTransaction(mxTrans);
							}
							paramVals[i] = resource.getResource();
						}
						// xyz={this.contract}
						else if (paramDescVal.startsWith("this.")) {
							paramVals[i] = resolveParamValueFromResource(resource,
									methodInfo.getOperationName(), paramName, paramDescVal, paramsInfo[i], mxTrans);
						}
						else if (SimpleJavaTypeMapper.isSimpleJavaType(paramsInfo[i].getParamType())) {
							paramVals[i] = SimpleJavaTypeMapper.createObject(paramsInfo[i].getParamType(),
									paramDescVal);
						}
					} else {
						String[] reqParamVals = queryParams.get(paramName);
						if (paramsInfo[i].isParamUserInfo()) {
							paramVals[i] = userInfo;
						}
						// inject the transaction
						else if (paramsInfo[i].isParamMXTransaction()) {
							paramVals[i] = mxTrans;
						} else if (paramsInfo[i].isParamByteArray())
						{
							// The bytes arrive base64 encoded unless the value is absent, blank,
							// ~NULL~ or a "this.attr" reference.
							if (isQueryParamNull(paramName, queryParams)) // absent, blank or ~NULL~
							{
								paramVals[i] = null;
							} else if (reqParamVals.length == 1 && reqParamVals[0].startsWith("this.")
									&& resource != null) {
								paramVals[i] = resolveParamValueFromResource(resource,
										methodInfo.getOperationName(), paramName, reqParamVals[0],
										paramsInfo[i], mxTrans);
							} else {
								String base64EncData = queryParams.get(paramName)[0];
								paramVals[i] = DatatypeConverter.parseBase64Binary(base64EncData);
							}
						} else if (paramsInfo[i].isParamArray()) {
							if (paramsInfo[i].isParamMbo()) {
								MboSetRemote mboSet = handleMboSetReqParam(methodInfo.getOperationName(),
										resource, paramsInfo[i], paramName, queryParams, mxTrans);
								if (mboSet == null) {
									paramVals[i] = null;
								} else {
									mboSet.setMXTransaction(mxTrans);
									paramVals[i] = getMboSetAsArray(mboSet);
								}
							} else {
								if (reqParamVals == null || reqParamVals.length == 0) {
									paramVals[i] = null;
								} else {
									paramVals[i] = paramsToArray(reqParamVals, paramsInfo[i]);
								}
							}

						} else if (paramsInfo[i].isParamList()) {
							if (paramsInfo[i].isParamMbo()) {
								MboSetRemote mboSet = handleMboSetReqParam(methodInfo.getOperationName(),
										resource, paramsInfo[i], paramName, queryParams, mxTrans);
								if (mboSet == null) {
									paramVals[i] = null;
								} else {
									mboSet.setMXTransaction(mxTrans);
									paramVals[i] = getMboSetAsList(mboSet);
								}
							} else {
								if (reqParamVals == null || reqParamVals.length == 0) {
									paramVals[i] = null;
								} else {
									paramVals[i] = paramsToList(reqParamVals, paramsInfo[i],
											paramsInfo[i].getParamCompType());
								}
							}
						}
						// Single mbo as a parameter (not MboSet)
						else if (paramsInfo[i].isParamMbo()) {
							// a single value may refer to the resource itself
							if (reqParamVals != null && reqParamVals.length == 1 && resource != null) {
								if (reqParamVals[0].equals("this")) {
									if (resource.getResource() instanceof MboRemote) {
										paramVals[i] = (MboRemote) resource.getResource();
										((MboRemote) resource.getResource()).getThisMboSet()
												.setMXTransaction(mxTrans);
									} else {
										String[] errparams = new String[] { paramName,
												methodInfo.getOperationName() };
										throw new MXApplicationException("rest", "noresourceforthis",
												errparams);
									}
								}
							}

							else {
								Set<Map.Entry<String, String[]>> set = queryParams.entrySet();
								MboSetRemote mboSet = MXServer.getMXServer().getMboSet(paramsInfo[i].getMboName(),
										userInfo);
								mboSet.setQbeExactMatch(true);
								boolean paramFound = false;
								for (Map.Entry<String, String[]> entry : set) {
									String key = entry.getKey();
									// eg ~arg1.attrname
									if (key.startsWith(paramName + ".")) {
										paramFound = true;
										String mboAttrName = key.substring((paramName + ".").length());
										String qbeValue = null;
										if (entry.getValue() == null || entry.getValue().length == 0) {
											qbeValue = "~NULL~";
										} else {
											qbeValue = entry.getValue()[0];
										}
										mboSet.setQbe(mboAttrName, qbeValue);

									}
								}
								// With no "~arg.attr" keys, the set is closed and the parameter
								// passed as null.
								if (!paramFound) {
									mboSet.close();
									paramVals[i] = null;
								} else {
									MboRemote mbo = mboSet.moveFirst();
									if (mbo != null) {
										mbo.getThisMboSet().setMXTransaction(mxTrans);
									}
									paramVals[i] = mbo;
								}
							}
						} else if (paramsInfo[i].isParamMboSet()) {
							paramVals[i] = handleMboSetReqParam(methodInfo.getOperationName(), resource,
									paramsInfo[i], paramName, queryParams, mxTrans);
						} else { // Not Array, not list, not byte array, not mbo,
											// not mboset --- Simple Java types
							// Note: primitives arrive here as well.
							Class parameterType = paramsInfo[i].getParamType();
							// A missing value is allowed for object types but rejected for
							// primitives, which cannot hold null.
							if (reqParamVals == null || reqParamVals.length == 0) {
								if (parameterType.isPrimitive()) {
									throw new MXApplicationException("iface", "nullprimitive");
								} else {
									paramVals[i] = null;
								}
							} else {
								if (reqParamVals.length == 1 && reqParamVals[0].startsWith("this.")
										&& resource != null) {
									paramVals[i] = resolveParamValueFromResource(resource,
											methodInfo.getOperationName(), paramName, reqParamVals[0],
											paramsInfo[i], mxTrans);
								} else {
									paramVals[i] = SimpleJavaTypeMapper.createObject(parameterType, reqParamVals[0]);
								}
							}
						}
					}
				}
			}
			Method serviceImplMethod = methodInfo.getMethod();
			// check security by calling checkSecurity on the service
			MXCorrelator correlator = MXCorrelator.getCorrelator();
			long ts0 = System.currentTimeMillis();
			boolean hasPriv = maxService.checkSecurity(serviceImplMethod.getName(), userInfo);
			if (!hasPriv) {
				String[] params = new String[] { serviceImplMethod.getName(),
						maxService.getName(), userInfo.getLoginID() };
				throw new MXApplicationException("iface", "ssmethodnopriv", params);
			}
			long ts1 = System.currentTimeMillis();
			if (correlator != null) {
				correlator.addCorrelationData("ServiceMethodSecCheck", Long.toString(ts1 - ts0));
			}
			// Parameters are resolved and the security check passed before the call. The shared
			// transaction commits only after the method returns normally.
			Object response = serviceImplMethod.invoke(maxService, paramVals);
			if (mxTrans != null) // commit the transaction used by the parameters
			{
				mxTrans.commit();
			}
			long ts2 = System.currentTimeMillis();
			if (correlator != null) {
				correlator.addCorrelationData("ServiceMethodInvokeTime", Long.toString(ts2 - ts1));
			}
			return response;
		} catch (Exception e) {
			try {
				if (mxTrans != null) {
					mxTrans.rollback();
				}
			} catch (Exception re) {
				MicUtil.INTEGRATIONLOGGER.error(re.getMessage(), re);
			}
			Exception actualExc = e;
			// For an invocation target exception use its cause as the
			// actual exception
			if (e instanceof InvocationTargetException) {
				Throwable t = e.getCause();
				if (t != null) {
					if (t instanceof Exception) {
						actualExc = (Exception) t;
					} else { // throwable is an error .... We will not pass in
										// errors, but log them in server logs
						MicUtil.INTEGRATIONLOGGER.error(t.getMessage(), t);
					}
				}
			} else if (e instanceof RuntimeException) {
				// Runtime and MX exceptions thrown before or around the call pass through
				// unchanged. Other checked exceptions are wrapped as servicemethoderr.
				throw (RuntimeException) e;
			} else if (e instanceof MXException) {
				throw (MXException) e;
			}
			if (actualExc instanceof MXException) {
				throw (MXException) actualExc;
			}
			throw new MXApplicationException("rest", "servicemethoderr", actualExc);
		}
	}

	/**
	 * "this.rel" yields a related set for set parameters, and "this.attr" yields an attribute
	 * value otherwise. Both need the resource to be a single mbo.
	 */
	private Object resolveParamValueFromResource(Resource resource, String action, String paramName,
			String paramValue, ParamInfo paramInfo, MXTransaction mxTrans)
			throws MXException, RemoteException {

		if (resource.getResource() instanceof MboRemote) {
			MboRemote resourceMbo = (MboRemote) resource.getResource();
			if (paramInfo.isParamMboSet()) {
				String rel = paramValue.substring("this.".length());
				MboSetRemote mboSet = resourceMbo.getMboSet(rel);
				mboSet.setMXTransaction(mxTrans);
				return mboSet;
			} else {
				String mboAttr = paramValue.substring("this.".length());
				MboValueData mboValueData = resourceMbo.getMboValueData(mboAttr);
				return mboValueData.getDataAsObject();
			}
		} else {
			String[] errparams = new String[] { paramName, action };
			throw new MXApplicationException("rest", "noresourceforthis", errparams);
		}

	}

	/**
	 * Resolves an mbo set parameter. "this" requires the resource to be a set, and "this.rel"
	 * requires it to be an mbo. Otherwise the set is queried from "~arg.attr" keys. Returns null
	 * when no such keys exist, and also for a single value that is neither form.
	 */
	private MboSetRemote handleMboSetReqParam(String action, Resource resource, ParamInfo paramInfo,
			String paramName, Map<String, String[]> queryParams, MXTransaction mxTrans)
			throws RemoteException, MXException {
		MboSetRemote mboSet = null;
		String[] reqParamVals = queryParams.get(paramName);
		if (reqParamVals != null && reqParamVals.length == 1 && resource != null) {
			if (reqParamVals[0].equals("this")) {
				if (resource.getResource() instanceof MboSetRemote) {
					mboSet = (MboSetRemote) resource.getResource();
					mboSet.setMXTransaction(mxTrans);
				} else {
					String[] errparams = new String[] { paramName, action };
					throw new MXApplicationException("rest", "noresourceforthis", errparams);
				}
			}
			// this.<relationship> of the resource mbo
			else if (reqParamVals[0].startsWith("this.")) {
				if (resource.getResource() instanceof MboRemote) {
					MboRemote mbo = (MboRemote) resource.getResource();
					String rel = reqParamVals[0].substring("this.".length());
					mboSet = mbo.getMboSet(rel);
					mboSet.setMXTransaction(mxTrans);
				} else {
					String[] errparams = new String[] { paramName, action };
					throw new MXApplicationException("rest", "noresourceforthis", errparams);
				}
			}
		} else {
			// create an MboSet using the query parameters
			Set<Map.Entry<String, String[]>> set = queryParams.entrySet();
			Map<String, String[]> qbeMap = new HashMap<String, String[]>();
			boolean paramFound = false;
			for (Map.Entry<String, String[]> entry : set) {
				String key = entry.getKey();
				if (key.startsWith(paramName + ".")) {
					String qbeKey = key.substring((paramName + ".").length());
					qbeMap.put(qbeKey, entry.getValue());
					paramFound = true;
				}
			}
			if (!paramFound) {
				return null;
			}
			if (paramInfo.getOwnerName() != null) {
				mboSet = MXServer.getMXServer().getMboSet(paramInfo.getOwnerName(), userInfo);
			} else {
				mboSet = MXServer.getMXServer().getMboSet(paramInfo.getMboName(), userInfo);
			}
			// Passing through setQbe lets nested keys use the same ~op~ prefixes and underscore
			// controls as top-level queries.
			setQbe(mboSet, qbeMap);
			// With an owner, the query selects the owner, and the parameter is the related set of
			// the first match. There is no set when no owner matches.
			if (paramInfo.getOwnerName() != null) {
				MboRemote ownerMbo = mboSet.moveFirst();
				if (ownerMbo == null) {
					return null;
				}
				return ownerMbo.getMboSet(paramInfo.getRelation());
			}
		}
		return mboSet;
	}

	/**
	 * Converts request values into an array of the parameter's component type.
	 * 
	 * @param params
	 * @param paramInfo
	 * @return the array
	 * @throws MXException
	 */
	private Object paramsToArray(String[] params, ParamInfo paramInfo) throws MXException {
		Object array = null;
		Class paramCompClazz = paramInfo.getParamCompType();
		// A primitive array cannot be cast to Object[], so primitive component types are filled
		// through typed Array setters instead of toArray.
		if (paramCompClazz.isPrimitive()) {
			array = createPrimitiveArray(paramCompClazz, params);
		} else {
			array = java.lang.reflect.Array.newInstance(paramCompClazz, params.length);
			List<Object> list = paramsToList(params, paramInfo, paramCompClazz);
			array = list.toArray((Object[]) array);
		}
		return array;
	}

	private List<Object> paramsToList(String[] params, ParamInfo paramInfo, Class parameterType)
			throws MXException {
		List<Object> list = new ArrayList<Object>(params.length);
		for (int i = 0; i < params.length; i++) {
			list.add(SimpleJavaTypeMapper.createObject(parameterType, params[i]));
		}
		return list;
	}

	/**
	 * Method to create a primitive array from string values
	 * 
	 * @param primitiveClass
	 * @param params
	 * @return the array
	 * @throws MXException
	 */
	private Object createPrimitiveArray(Class primitiveClass, String[] params) throws MXException {
		int size = params.length;
		Locale loc = userInfo.getLocale();
		Object returnArray = java.lang.reflect.Array.newInstance(primitiveClass, size);
		if (int.class.equals(primitiveClass)) {
			for (int i = 0; i < size; i++) {
				java.lang.reflect.Array.setInt(returnArray, i, MXFormat.stringToInt(params[i], loc));
			}
		} else if (float.class.equals(primitiveClass)) {
			for (int i = 0; i < size; i++) {
				// The value is parsed as a double in the user's locale, then narrowed to float.
				float flt = (float) MXFormat.stringToDouble(params[i], loc);
				java.lang.reflect.Array.setFloat(returnArray, i, flt);
			}
		} else if (short.class.equals(primitiveClass)) {
			for (int i = 0; i < size; i++) {
				java.lang.reflect.Array.setShort(returnArray, i,
						(short) MXFormat.stringToInt(params[i], loc));
			}
		} else if (long.class.equals(primitiveClass)) {
			for (int i = 0; i < size; i++) {
				java.lang.reflect.Array.setLong(returnArray, i, MXFormat.stringToLong(params[i], loc));
			}
		} else if (boolean.class.equals(primitiveClass)) {
			for (int i = 0; i < size; i++) {
				java.lang.reflect.Array.setBoolean(returnArray, i, MXFormat.stringToBoolean(params[i], loc));
			}
		} else if (byte.class.equals(primitiveClass)) {
			for (int i = 0; i < size; i++) {
				// These narrowing casts wrap without error. For example, 300 becomes byte 44, and
				// 40000 becomes short -25536.
				java.lang.reflect.Array.setByte(returnArray, i, (byte) MXFormat.stringToInt(params[i], loc));
			}
		} else if (double.class.equals(primitiveClass)) {
			for (int i = 0; i < size; i++) {
				java.lang.reflect.Array.setDouble(returnArray, i, MXFormat.stringToDouble(params[i], loc));
			}
		} else {
			throw new MXApplicationException("iface", "unsupported_primitive_array",
					new String[] { primitiveClass.getName() });
		}
		return returnArray;
	}

	private MboRemote[] getMboSetAsArray(MboSetRemote mboSet) throws MXException, RemoteException {
		List<MboRemote> mboList = getMboSetAsList(mboSet);
		return mboList == null ? null : mboList.toArray(new MboRemote[0]);
	}

	private List<MboRemote> getMboSetAsList(MboSetRemote mboSet)
			throws MXException, RemoteException {
		if (mboSet == null) {
			return null;
		}
		MboRemote mboRemote = mboSet.moveFirst();
		// count() only sizes the list. moveFirst/moveNext decide its contents.
		List<MboRemote> mboList = new ArrayList<MboRemote>(mboSet.count());
		while (mboRemote != null) {
			mboList.add(mboRemote);
			mboRemote = mboSet.moveNext();
		}
		return mboList;
	}

	/**
	 * 
	 * @param paramName
	 * @param queryParams
	 * @return true if the parameter is absent, blank or ~NULL~
	 */
	protected boolean isQueryParamNull(String paramName, Map<String, String[]> queryParams) {
		// False only when the first value is present, non-blank and not ~NULL~ in any case.
		if (queryParams.containsKey(paramName) &&
				queryParams.get(paramName) != null &&
				queryParams.get(paramName).length != 0 &&
				queryParams.get(paramName)[0] != null &&
				queryParams.get(paramName)[0].trim().length() != 0 &&
				!queryParams.get(paramName)[0].equalsIgnoreCase("~NULL~")) {
			return false;
		}
		return true;
	}

	public Date interpreteDateExpression(String value) throws MXException, RemoteException {

		// the value may read like SYSDATE+1D-2M3Y4s

		// sysdate..with no other characters..return the mx server date at now.
		if (value.equalsIgnoreCase("sysdate")

				|| value.equalsIgnoreCase("&sysdate&")

				|| value.equalsIgnoreCase("&SYSDATE&")

		) {
			try {
				return MXServer.getMXServer().getDate();
			} catch (RemoteException re) {
				re.printStackTrace();
			}
		} else if (value.contains("sysdate") || value.contains("SYSDATE")) {
			Date currdt = MXServer.getMXServer().getDate();

			// Upper-casing finds the keyword in either case, and the offsets start right after its
			// seven characters.
			int i = value.toUpperCase().indexOf("SYSDATE");
			// An offset needs a + or - somewhere in the value. A bare "SYSDATE" with extra text
			// and no sign is rejected.
			if (value.indexOf('+') < 0 && value.indexOf('-') < 0) {
				// no offset operator
				throw new MXApplicationException("system", "invaliddatetime");
			}
			// truncate to only date details
			String s1 = value.substring(i + 7);

			// + or -
			boolean add = true;
			int k;
			for (k = 0; k < s1.length(); k++) {
				char c = s1.charAt(k);
				// add or subtract from the base date
				if (c == '-') {
					add = false;
				} else if (c == '+') {
					add = true;
				}
				// stop at the first character that is not a sign or a space
				else if (c != ' ') {
					break; // we are done -- we now have just the date details
										// of the string.
				}
			}

			// create a calendar variable starting with the base date
			Calendar cal = Calendar.getInstance();
			cal.setLenient(true);
			cal.setTime(currdt);

			// apply the offsets relative to the base date
			String addsub = s1.substring(k);
			int sign = 1;
			String numString = "";
			sign = add ? +1 : -1;
			// Digits accumulate until a unit letter applies them. "SYSDATE-1D2h" gives now minus
			// one day and two hours, because the sign read before the first digit covers every
			// offset. Units are case sensitive: M is months and m is minutes. A letter that is no
			// unit drops its number, and trailing digits with no unit are ignored.
			for (int j = 0; j < addsub.length(); j++) {
				char c = addsub.charAt(j);
				try {
					Integer.parseInt("" + c);
					numString += c;
				} catch (Exception e) {
					// non-digit: apply the collected number with this unit
					int num = Integer.parseInt(numString);
					numString = "";
					if (c == 'Y') {
						// Calendar.add carries overflow into larger fields. For example, +40D from
						// 31 January lands on 12 March in a non-leap year.
						cal.add(Calendar.YEAR, sign * num);
					} else if (c == 'M') {
						cal.add(Calendar.MONTH, sign * num);
					} else if (c == 'D') {
						cal.add(Calendar.DAY_OF_YEAR, sign * num);
					} else if (c == 'h') {
						cal.add(Calendar.HOUR, sign * num);
					} else if (c == 'm') {
						cal.add(Calendar.MINUTE, sign * num);
					} else if (c == 's') {
						cal.add(Calendar.SECOND, sign * num);
					}

				}

			}

			return cal.getTime();
		}
		// Anything that is not a sysdate expression is parsed as a date-time string.
		return MXFormat.jmigStringToDateTime(value);
	}

	/**
	 * Method to get the set of values given the property name. Values are
	 * separated by the given delimiter.
	 * 
	 * @param propName
	 * @return the set of values, or null if the property is empty
	 */

	public static Set<String> getPropertyValues(String propName, String delimiter, boolean caseSensitive) {

		String propValue = getProperty(propName);
		Set<String> set = null;
		// A blank or missing property yields null rather than an empty set. Duplicates collapse,
		// and with caseSensitive false all values are lower-cased first.
		if (propValue != null && propValue.trim().length() > 0) {
			set = new HashSet<String>();
			StringTokenizer strtk = new StringTokenizer(propValue, delimiter);
			while (strtk.hasMoreTokens()) {
				String val = strtk.nextToken();
				if (!caseSensitive) {
					val = val.toLowerCase();
				}
				set.add(val);
			}
		}
		return set;
	}

	/**
	 * Method to get the property value for a given property.
	 * 
	 * @param propName
	 * @return String property value
	 */
	public static String getProperty(String propName) {
		String propValue = null;
		try {
			MaxPropCache propCache = (MaxPropCache) MXServer.getMXServer()
					.getFromMaximoCache("MAXPROP");
			// A property absent from the cache, or a remote failure, yields null.
			if (propCache.propertyExistsInCache(propName)) {
				propValue = propCache.getProperty(propName);
			}
		} catch (RemoteException re) {
			logger.error(re.getMessage(), re);
		}
		return propValue;
	}

	/**
	 * Method to get a boolean value from the property dynamically.
	 * 
	 * @param propName
	 * @param dflt
	 * @return the property value, or dflt if it is not set
	 * @throws MXApplicationException
	 */
	public static boolean getBooleanProperty(String propName, boolean dflt)
			throws MXApplicationException {
		String propValue = getProperty(propName);
		if (propValue == null) {
			return dflt;
		} else {
			return MXFormat.stringToBoolean(propValue);
		}
	}

	/**
	 * Method to get an integer value from the property dynamically.
	 * 
	 * @param propName
	 * @param dflt
	 * @return the property value, or dflt if it is not set
	 * @throws MXApplicationException
	 */
	public static int getIntegerProperty(String propName, int dflt)
			throws MXApplicationException {
		String propValue = getProperty(propName);
		if (propValue == null) {
			return dflt;
		} else {
			// A non-numeric value throws NumberFormatException.
			return Integer.parseInt(propValue);
		}
	}

	protected static int getPageSize(Resource resource) {
		try {
			String resourceType = resource.getType();
			String resourceName = resource.getName();
			// The key reads "mxe.rest.<type>.<name>.pagesize". An unset or unreadable value gives
			// -1.
			String propName = "mxe.rest." + resourceType + "." + resourceName +
					".pagesize";
			int pageSize = getIntegerProperty(propName, -1);
			return pageSize;
		} catch (Exception e) {
			return -1;
		}
	}
}
