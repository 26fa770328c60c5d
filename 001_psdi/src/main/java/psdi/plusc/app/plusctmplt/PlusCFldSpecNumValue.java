/*
 * Validates and formats the numeric value of an asset template specification record against the
 * domain linked to that record. The constructor points the lookup at NUMERICDOMAIN rows whose
 * "value" column fills this attribute. getList and validate build their filter through getListSql,
 * which asks MAXDOMAIN for the domain's internal type to choose NUMRANGEDOMAIN or NUMERICDOMAIN
 * and then narrows by org and site. validate rejects a non-NUMERIC spec, accepts null, and checks
 * the value against a list or range domain; with no domain it only adjusts the scale.
 * overrideScale, called from initValue and validate, uses numberOfDecialPlaces to count decimals
 * from the raw text kept on the record or from the stored value.
 */
package psdi.plusc.app.plusctmplt;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

import psdi.app.system.MaxDomainRemote;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MaxType;

public class PlusCFldSpecNumValue extends MAXTableDomain {

	public PlusCFldSpecNumValue(MboValue mbv) {
		super(mbv);
		String attr = getMboValue().getAttributeName();
		// The relationship gets an empty where clause here; getList supplies the real criteria
		// through setListCriteria on every lookup.
		setRelationship("NUMERICDOMAIN", "");
		this.setLookupKeyMapInOrder(new String[] { attr }, new String[] { "value" });
	}

	@Override
	public void validate() throws MXException, RemoteException {

		PlusCATSpecRemote theMbo = (PlusCATSpecRemote) getMboValue().getMbo();

		// check the type first.
		if (!theMbo.getDataType().equals("NUMERIC")) {
			// The data type is checked before the null test, so even clearing the value fails on a
			// spec whose type is not NUMERIC.
			Object[] params = { theMbo.getString("assetattrid") };
			throw new MXApplicationException("assetTemplates", "incorrectlySetNumValue", params);
		}

		if (getMboValue().isNull()) {
			return;
		}

		// get the domain related to the catspec
		PlusCATSpec thisCatSpec = (PlusCATSpec) theMbo;
		String domainid = thisCatSpec.getDomainId();
		if (domainid == null) {
			overrideScale();
			return;
		}
		String internalDomainType = getMaxDomainInnternalType(domainid);
		// getMaxDomainInnternalType falls back to NUMERIC when no MAXDOMAIN row exists, so an
		// unknown domain id is handled as a list domain.
		if (internalDomainType.equalsIgnoreCase("NUMERIC")) {
			SqlFormat sqf = new SqlFormat(theMbo, "domainid = :1 and value =:2");
			sqf.setObject(1, "NUMERICDOMAIN", "domainid", domainid);
			sqf.setObject(2, "NUMERICDOMAIN", "value", theMbo.getString("numvalue"));

			String where = getListSql();

			// The set name includes the domain id and the current value, so each value checked
			// gets its own related set; the org and site filter from getListSql is appended.
			MboSetRemote numSet = theMbo.getMboSet("$getDomain**" + domainid + theMbo.getString("numvalue"), "NUMERICDOMAIN", sqf.format() + " and " + where);

			if (numSet.isEmpty()) {
				Object[] params = { getMboValue().getString(), domainid };
				throw new MXApplicationException("assetcatalog", "invalidValueForDomain", params);
			}
			numSet.reset();
		} else if (internalDomainType.equalsIgnoreCase("NUMRANGE")) {
			String where = getListSql();

			// A range domain has no value predicate; every range row of the domain is fetched and
			// tested in Java by checkNumRange.
			MboSetRemote numSet = theMbo.getMboSet("$getDomain**" + domainid + theMbo.getString("numvalue"), "NUMRANGEDOMAIN", where);
			checkNumRange(numSet, domainid);
			numSet.reset();
		}
	}

	@Override
	public MboSetRemote getList() throws MXException, RemoteException {
		String where = getListSql();
		setListCriteria(where);
		return super.getList();
	}

	private String getListSql() throws MXException, RemoteException {

		PlusCATSpec theMbo = (PlusCATSpec) getMboValue().getMbo();
		String domainid = theMbo.getDomainId();
		String where = "";
		SqlFormat sqf = null;
		if (domainid == null) {
			// A zombie record with no domain gets an empty filter, so the lookup is not limited to
			// rows without a domain.
			if (!theMbo.isZombie()) {
				where = " domainid is null";
			}
		} else {
			String internalType = getMaxDomainInnternalType(domainid);
			sqf = new SqlFormat(theMbo, "domainid = :1");
			if (internalType.equalsIgnoreCase("NUMRANGE")) {
				sqf.setObject(1, "NUMRANGEDOMAIN", "domainid", domainid);
			} else {
				sqf.setObject(1, "NUMERICDOMAIN", "domainid", domainid);
			}
			where = sqf.format();

			// restrict to the owner's organization and site, when the mbo has them
			MboValueInfo orgMV = theMbo.getThisMboSet().getMboSetInfo().getMboValueInfo("orgid");
			MboValueInfo siteMV = theMbo.getThisMboSet().getMboSetInfo().getMboValueInfo("siteid");
			// Org and site filters are added only when the record's set defines the attribute and
			// the value is filled; rows with a null org or site stay visible to everyone.
			if (orgMV != null && !theMbo.isNull("orgid")) {
				SqlFormat sqf1 = new SqlFormat(theMbo, " and (orgid = :1 or orgid is null)");
				sqf1.setObject(1, "ORGANIZATION", "ORGID", theMbo.getString("orgid"));
				where += sqf1.format();
			}
			if (siteMV != null && !theMbo.isNull("siteid")) {
				SqlFormat sqf2 = new SqlFormat(theMbo, " and (siteid = :1 or siteid is null)");
				sqf2.setObject(1, "SITE", "SITEID", theMbo.getString("siteid"));
				where += sqf2.format();
			}
		}
		return where;
	}

	private String getMaxDomainInnternalType(String domainid) throws MXException, RemoteException {

		String sql = "domainid=:1";
		MboRemote thisMbo = getMboValue().getMbo();
		SqlFormat sqf = new SqlFormat(thisMbo, sql);
		sqf.setObject(1, "MAXDOMAIN", "DOMAINID", domainid);
		// The set is named per domain id, and only its first row is read.
		MboSetRemote domainSet = thisMbo.getMboSet("$_domain_" + domainid, "MAXDOMAIN", sqf.format());

		MboRemote domainMbo = domainSet.getMbo(0);
		String internalDomainType = "NUMERIC";
		if (domainMbo != null) {
			internalDomainType = ((MaxDomainRemote) domainMbo).getInternalDomainType();
		}
		return internalDomainType;
	}

	/**
	 * The value passes on the first row that accepts it; if no row does, invalidValueForDomain is
	 * thrown with the value and domain id.
	 */
	private void checkNumRange(MboSetRemote numRangeSet, String domainid) throws MXException, RemoteException {
		int count = numRangeSet.count();
		for (int i = 0; i < count; i++) {
			MboRemote numRangeDomain = numRangeSet.getMbo(i);
			if (numRangeDomain == null)
				break;
			double min = 0;
			double max = 0;
			double interval = numRangeDomain.getDouble("RANGEINTERVAL");
			double thisValue = getMboValue().getDouble();
			if (numRangeDomain.isNull("RANGEMINIMUM") == false)
				min = numRangeDomain.getDouble("RANGEMINIMUM");
			if (numRangeDomain.isNull("RANGEMINIMUM") == true && numRangeDomain.getDouble("RANGEMINIMUM") == 0)
				min = 0;
			if (numRangeDomain.isNull("RANGEMAXIMUM") == false)
				max = numRangeDomain.getDouble("RANGEMAXIMUM");
			// A null minimum leaves min at 0, and a null maximum read as 0 becomes
			// Double.MAX_VALUE, leaving the range open above.
			if (numRangeDomain.isNull("RANGEMAXIMUM") == true && numRangeDomain.getDouble("RANGEMAXIMUM") == 0)
				max = Double.MAX_VALUE;
			if (thisValue < min || thisValue > max)
				continue;
			// Boundary values and a zero interval are accepted once the value is in range;
			// otherwise the code steps from min by the interval. With min 0 and interval 0.25, the
			// value 0.75 is reached after 0.25 and 0.5, while 0.6 passes 0.5 and stops at 0.75, so
			// the next row is tried.
			if (interval != 0.0 && thisValue != min && thisValue != max) {
				boolean found = false;
				BigDecimal accumulatedValue = BigDecimal.valueOf(min);
				BigDecimal targetValue = BigDecimal.valueOf(thisValue);
				while (!found) {
					// The sum is kept in decimal arithmetic, so a value such as 0.3 reached by
					// adding 0.1 matches exactly.
					if (accumulatedValue.compareTo(targetValue) == 0) {
						found = true;
						break;
					}
					if (accumulatedValue.compareTo(targetValue) > 0)
						break;
					accumulatedValue = accumulatedValue.add(BigDecimal.valueOf(interval));
				}
				if (found)
					return;
			} else {
				return;
			}

		}

		Object[] params = { getMboValue().getString(), domainid };
		throw new MXApplicationException("assetcatalog", "invalidValueForDomain", params);
	}

	@Override
	public void initValue() throws MXException, RemoteException {
		MboValue mbv = getMboValue();
		MboRemote thisMbo = mbv.getMbo();

		// only for interactive transactions
		if (thisMbo.getUserInfo().isInteractive()) {

			if (!mbv.isNull()) {
				overrideScale();
			}
		}
	}

	public void overrideScale() throws MXException, RemoteException {

		MboValue mbv = getMboValue();
		int scale = mbv.getScale();
		// A scale of 4 or less is kept as is.
		if (scale <= 4) {
			return; // leave in the 4 digits scale.
		}
		int typeInt = mbv.getType();
		int decimalReturned = this.numberOfDecialPlaces();

		UserInfo ui = mbv.getMbo().getUserInfo();

		MaxType mt = MaxType.createMaxType(ui.getLocale(), ui.getTimeZone(), typeInt, 0, decimalReturned);

		String numValueBeforeFormat = ((PlusCATSpec) mbv.getMbo()).getNumValueBeforeFormat();
		if (numValueBeforeFormat != null) {
			// The raw text the user entered is preferred over the current string when the record
			// kept it.
			mt.setAftercheckLengthAndScale(numValueBeforeFormat);
		} else {
			mt.setAftercheckLengthAndScale(mbv.getString());
		}

		mbv.getCurrentValue().setValue(mt);
		// The stored scale is set to the same digit count used to build the formatted value.
		mbv.getCurrentValue().setScale(decimalReturned);
	}
	
	public int numberOfDecialPlaces() throws MXException, RemoteException {
		 
		MboValue mbv = getMboValue();
		PlusCATSpec thisMbo = (PlusCATSpec) mbv.getMbo();
		String numValueBeforeFormat = thisMbo.getNumValueBeforeFormat();
		 
		// analyze the raw value before it was formatted and converted to a double
		if (numValueBeforeFormat != null) {
			Number num = parseStringAsNumber(numValueBeforeFormat);
			if (num != null) {
				double val = num.doubleValue();
				long intVal = num.longValue();
				// Whole numbers report one decimal place. For raw "2.345", intVal 2 gives "2", and
				// the text after "2." is "345", so the result is 3.
				if (val == intVal) {
					return 1;
				} else {
					String valInt = intVal + "";
					String valDouble = val + "";
					int intLength = valInt.length();
					if (intLength+1 < valDouble.length()) {
						String decimalStr = valDouble.substring(intLength + 1);
						return decimalStr.length();
					} else {
						return 4;
					}
				}
			}
			// Also reached for empty raw text, where parseStringAsNumber returns null.
			return 4;
		}
		
			double val = mbv.getDouble();
			long intVal = mbv.getLong();
			if (val == intVal) {
				return 1;
			}
			// Below 1, digits are counted from the locale-formatted string with the sign and
			// trailing zeros removed: "0.0500" leaves "0500", then "05", giving 2.
			if (val < 1) {
				String strStr = mbv.getString();
				DecimalFormatSymbols df = new DecimalFormatSymbols(mbv.getMbo().getClientLocale());

				Character minusSign = new Character(df.getMinusSign());
				if (minusSign != null) {
					if (strStr.startsWith(minusSign.toString())) {
						strStr = strStr.substring(1);		
					}
				}

				Character separator = df.getDecimalSeparator();
				if (separator != null) {
					int separatorPosition = strStr.indexOf(separator.toString());
					if (separatorPosition != -1) {
						strStr = strStr.substring(separatorPosition + 1);
						while (strStr.endsWith("0")) {
							strStr = strStr.substring(0, strStr.length() - 1);
						}
					}
					// If nothing remains after trimming, the count falls through to the string
					// form of the double.
					if (strStr.length() >= 1) {
						return strStr.length();
					}
				}
			}
			// For 12.5, "12.5" minus "12" and the separator leaves "5", giving 1.
			String valStr = String.valueOf(val);
			String intStr = String.valueOf(intVal);
			int intLength = intStr.length();
			if (intLength+1 < valStr.length()) {
				String decimalStr = valStr.substring(intLength + 1);
				return decimalStr.length();
			} else {
				return 4;
			}
	}

	public Number parseStringAsNumber(String val)
			throws MXException {
		Number num = null;
		if (val != null && !val.equals("")) {
			MboValue mbv = getMboValue();

			DecimalFormatSymbols df = new DecimalFormatSymbols(mbv.getMbo().getClientLocale());

			Character minusSign = new Character(df.getMinusSign());
			if (minusSign != null) {
				if (val.startsWith(minusSign.toString())) {
					val = val.substring(1);		
				}
			}
			
			Character separator = df.getDecimalSeparator();
			if (separator != null) {
				// Text starting with the separator followed by 0 is rewritten with a leading 1,
				// because Double.toString prints 0.001 as "1.0E-3". "0.001" becomes "1.001", whose
				// string form gives 3 decimal digits. The returned number is meant only for
				// counting digits, since it drops the sign and may differ from the input.
				if (val.startsWith("0" + separator.toString() + "0")
						|| val.startsWith(separator.toString() + "0")) {
					if (val.startsWith("0")) {
						val = val.substring(1);
					}
					val = "1" + val;
				}
			}
			NumberFormat fmt = NumberFormat.getInstance(mbv.getMbo()
					.getClientLocale());
			try {
				num = fmt.parse(val);
			} catch (ParseException e) {
				// A parse failure reports the text after the sign and the leading-1 rewrite, not
				// the original input.
				throw new MXApplicationException("system", "invalidnumbernum",
						new String[] { val });
			}
		}
		return num;
	}
}
