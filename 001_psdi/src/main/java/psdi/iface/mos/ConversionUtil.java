/*
 * Converts attribute values between text and typed Java values for integration, choosing each
 * conversion by the integer type codes in MaxType. The stringTo* parsers turn incoming text into
 * Date, double, long, int or boolean. Date text may also be a system-date token with a relative
 * offset, which evaluateDelta applies. The isMaxType* predicates group the type codes, and the
 * get*Value methods use them to decide how to read a field from a StructureObject or an Mbo and
 * return it as a string or a boxed object. setValueAsObject parses text back into a
 * StructureObject, and every member is static with no shared state.
 */
package psdi.iface.mos;

import com.ibm.tivoli.maximo.oslc.provider.OslcJSONStructureData;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.jdom.Element;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureObject;
import psdi.mbo.GLFormat;
import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MaxType;

public class ConversionUtil {
    /**
     * Tokens are matched case-insensitively after trimming. An exact sysdate gives the server's
     * current time, and an exact sysday gives today at midnight.
     */
    public static Date stringToDate(final String data) throws MXException {
        final String origData = data;
        String t = data.toLowerCase();
        t = t.trim();
        try {
            // Exact matches are tested before the prefix forms, so a bare token never reaches the
            // delta parsing.
            if (t.equals("&sysdate&") || t.equals("sysdate")) {
                return MXServer.getMXServer().getDate();
            }
            if (t.equals("&sysday&") || t.equals("sysday")) {
                return getSysDay();
            }
            // The text after the token is cut from origData rather than the lowercased copy,
            // because evaluateDelta tells M (months) from m (minutes). The offsets 8 and 6 are the
            // lengths of "&sysday&" and "sysday".
            if (t.startsWith("&sysday&") || t.startsWith("sysday")) {
                String delta;
                if (t.charAt(0)=='&')
                {
                    delta = origData.substring(8);
                }
                else
                {
                    delta = origData.substring(6);
                }

                delta = delta.trim();
                // The Calendar uses the JVM default zone, so day and month steps follow local
                // calendar rules.
                final Calendar cal = Calendar.getInstance();
                final Date dt = getSysDay();
                cal.setTime(dt);
                // An empty remainder after trimming, as in "sysday  ", returns the midnight date
                // unchanged.
                if (delta.length() > 0) {
                    evaluateDelta(cal, delta);
                    return cal.getTime();
                }
                return dt;
            }
            // Same handling, but based on the current server time. The offsets 9 and 7 are the
            // lengths of "&sysdate&" and "sysdate", so "sysdate-2h" yields the server time two
            // hours earlier.
            if (t.startsWith("&sysdate&") || t.startsWith("sysdate")) {
                String delta;
                if (t.charAt(0)=='&')
                {
                    delta = origData.substring(9);
                }
                else
                {
                    delta = origData.substring(7);
                }

                delta = delta.trim();
                final Calendar cal = Calendar.getInstance();
                final Date dt = MXServer.getMXServer().getDate();
                cal.setTime(dt);
                if (delta.length() > 0) {
                    evaluateDelta(cal, delta);
                    return cal.getTime();
                }
                return dt;
            }
        } catch (final RemoteException e) {
            // A RemoteException from reaching the server becomes an MXApplicationException, so
            // callers only handle MXException.
            throw new MXApplicationException("system", "inknownobject");
        }
        // Text that is not a token is passed to MXFormat's date-time parser as origData, not as
        // the trimmed lowercase copy.
        return (origData == null) ? null : MXFormat.jmigStringToDateTime(origData);
    }

    /**
     * Truncates the server's current time to midnight in the JVM default zone by zeroing every
     * time field below the day.
     */
    public static Date getSysDay() throws RemoteException {
        final Date dt = MXServer.getMXServer().getDate();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(dt);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTime();
    }

    // Applies a signed delta such as "+1D2h" (units Y, M, D, h, m, s) to the calendar.
    public static void evaluateDelta(final Calendar cal, final String delta) {
        // The first loop reads leading signs and spaces, and the last sign seen wins, so "-+1D"
        // adds. It stops at the first other character. The one sign then applies to every unit
        // that follows, so "-1D2h" subtracts both a day and two hours.
        boolean add = true;
        int k;
        for (k = 0; k < delta.length(); ++k) {
            final char c = delta.charAt(k);
            if (c == '-') {
                add = false;
            } else if (c == '+') {
                add = true;
            } else if (c != ' ') {
                break;
            }
        }
        final String addsub = delta.substring(k);
        String numString = "";
        final int sign = add ? 1 : -1;
        // Digits are collected one at a time, and a non-digit ends the number and is read as its
        // unit. Digits at the end with no unit are never applied. A non-digit with no digits
        // before it makes Integer.parseInt("") throw NumberFormatException out of this method, as
        // with "+D" or "+1 D".
        for (int j = 0; j < addsub.length(); ++j) {
            final char c2 = addsub.charAt(j);
            try {
                Integer.parseInt("" + c2);
                numString += c2;
            } catch (final Exception e) {
                final int num = Integer.parseInt(numString);
                numString = "";
                // Any other letter consumes its number and changes nothing. For example, "+2D3h"
                // applied to Jan 5 10:00 gives Jan 7 13:00.
                if (c2 == 'Y') {
                    cal.add(Calendar.YEAR, sign * num);
                } else if (c2 == 'M') {
                    cal.add(Calendar.MONTH, sign * num);
                } else if (c2 == 'D') {
                    cal.add(Calendar.DAY_OF_YEAR, sign * num);
                } else if (c2 == 'h') {
                    cal.add(Calendar.HOUR, sign * num);
                } else if (c2 == 'm') {
                    cal.add(Calendar.MINUTE, sign * num);
                } else if (c2 == 's') {
                    cal.add(Calendar.SECOND, sign * num);
                }
            }
        }
    }

    /**
     * Null becomes 0.0 instead of an error. Any parse failure becomes an invalidnumberintdec
     * application error carrying the input text.
     */
    public static double stringToDouble(final String data) throws MXException {
        try {
            return (data == null) ? 0.0 : Double.parseDouble(data);
        } catch (final Exception e) {
            final String[] params = { data };
            throw new MXApplicationException("system", "invalidnumberintdec", params);
        }
    }

    /**
     * Null becomes 0. Text that is not a plain int, such as "1.5" or a value beyond int range,
     * raises invalidnumberint with the input.
     */
    public static int stringToInt(final String data) throws MXException {
        try {
            return (data == null) ? 0 : Integer.parseInt(data);
        } catch (final Exception e) {
            final String[] params = { data };
            throw new MXApplicationException("system", "invalidnumberint", params);
        }
    }

    /**
     * Same rules as stringToInt but over the long range, and it uses the same invalidnumberint
     * message.
     */
    public static long stringToLong(final String data) throws MXException {
        try {
            return (data == null) ? 0L : Long.parseLong(data);
        } catch (final Exception e) {
            final String[] params = { data };
            throw new MXApplicationException("system", "invalidnumberint", params);
        }
    }

    public static boolean stringToBoolean(final String data) throws MXException {
        return MXFormat.stringToBoolean(data);
    }

    public static String stringToGL(final List data) throws MXException {
        // Delegates with no organization, so GLFormat receives a null orgId.
        return stringToGL(data, null);
    }

    /**
     * Each list item must be a JDOM Element, and its text becomes one GL segment in list order.
     * GLFormat then builds the query form from the segments. An empty list returns null.
     */
    public static String stringToGL(final List data, final String orgId) throws MXException {
        if (data.isEmpty()) {
            return null;
        }
        final String[] segs = new String[data.size()];
        for (int i = 0; i < data.size(); ++i) {
            final Element el = (Element) data.get(i);
            segs[i] = el.getText();
        }
        final GLFormat glformat = new GLFormat(segs, orgId);
        return glformat.toQueryString();
    }

    public static String booleanToString(final boolean data) throws MXException {
        return MXFormat.booleanToString(data);
    }

    /**
     * Formats a date as XML schema date-time text in the JVM default zone. When the integration
     * property mxe.int.enabledatemillis is exactly "1", the JAXP XMLGregorianCalendar form is
     * used. Any other value, or no value, gives whole seconds plus an explicit offset.
     */
    public static String dateToString(final Date in) {
        final TimeZone timeZone = TimeZone.getDefault();
        final GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance(timeZone);
        gc.setTime(in);
        String xmlDate = null;
        final String dateMillis = MicUtil.getProperty("mxe.int.enabledatemillis");
        if (dateMillis != null && dateMillis.equals("1")) {
            try {
                xmlDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(gc).toXMLFormat();
            } catch (DatatypeConfigurationException e) {
                // If the factory cannot be created, the error is logged and the method returns
                // null.
                MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
            }
        } else {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(timeZone);
            xmlDate = sdf.format(in);
            final DecimalFormat formatter = (DecimalFormat) DecimalFormat.getInstance();
            // The "00" pattern pads each part of the offset to two digits.
            formatter.applyPattern("00");
            // ZONE_OFFSET and DST_OFFSET are in milliseconds. Their sum is converted to minutes.
            // For example, 19800000 ms gives 330 minutes, which prints as "05" and "30" and
            // becomes "+05:30".
            int offset = gc.get(Calendar.ZONE_OFFSET) + gc.get(Calendar.DST_OFFSET);
            offset /= 60000;
            // Integer division truncates toward zero, so a negative offset keeps its sign in the
            // hour part. For example, -330 minutes gives "-05", the absolute value gives "30", and
            // the result is "-05:30".
            String tzHr = formatter.format(offset / 60);
            final String tzMin = formatter.format(Math.abs(offset) % 60);
            // A positive or zero hour gets a "+", so a zero offset prints as "+00:00".
            if (!tzHr.startsWith("-") && !tzHr.startsWith("+")) {
                tzHr = "+" + tzHr;
            }
            xmlDate = xmlDate + tzHr + ":" + tzMin;
        }
        return xmlDate;
    }

    public static String doubleToString(final double in) {
        return String.valueOf(in);
    }

    public static String intToString(final int in) {
        return String.valueOf(in);
    }

    public static String longToString(final long in) {
        return String.valueOf(in);
    }

    /**
     * These groups partition the codes used in this class. YORN is in none of them, so callers
     * test it on its own.
     */
    public static boolean isMaxTypeDate(final int maxType) {
        return maxType == MaxType.DATE || maxType == MaxType.DATETIME || maxType == MaxType.TIME;
    }

    public static boolean isMaxTypeString(final int maxType) {
        // GL counts as string here, but the value getters below check it first and treat it
        // separately.
        return maxType == MaxType.ALN || maxType == MaxType.UPPER || maxType == MaxType.LOWER || maxType == MaxType.GL;
    }

    public static boolean isMaxTypeLong(final int maxType) {
        return maxType == MaxType.INTEGER || maxType == MaxType.SMALLINT || maxType == MaxType.BIGINT;
    }

    public static boolean isMaxTypeDouble(final int maxType) {
        return maxType == MaxType.AMOUNT || maxType == MaxType.DECIMAL || maxType == MaxType.DURATION || maxType == MaxType.FLOAT;
    }

    public static boolean isMaxTypeBlob(final int maxType) {
        return maxType == MaxType.BLOB;
    }

    /**
     * Both CRYPTO and CRYPTOX fall in this group, while the value getters below branch on CRYPTO
     * alone.
     */
    public static boolean isMaxTypeCrypto(final int maxType) {
        return maxType == MaxType.CRYPTO || maxType == MaxType.CRYPTOX;
    }

    /**
     * Reads a field from the structure's current data and returns it as text. Dates use the
     * default-locale DateFormat of the matching style, not the XML form from dateToString. The
     * numeric groups go through the double and long readers, YORN goes through the int reader, and
     * any other code returns the stored string.
     */
    public static String getXMLValue(final String name, final StructureObject strucObject, final int maxType) throws MXException, RemoteException {
        // GL is resolved through getGL with the record's ORGID before the null check, so a null
        // value still goes through getGL.
        if (maxType == MaxType.GL) {
            return strucObject.getGL(name, strucObject.getCurrentData("ORGID"));
        }
        if (strucObject.isCurrentDataNull(name)) {
            return null;
        }
        if (maxType == MaxType.DATE) {
            return DateFormat.getDateInstance().format(strucObject.getCurrentDataAsDate(name));
        }
        if (maxType == MaxType.TIME) {
            return DateFormat.getTimeInstance().format(strucObject.getCurrentDataAsDate(name));
        }
        if (maxType == MaxType.DATETIME) {
            return DateFormat.getDateTimeInstance().format(strucObject.getCurrentDataAsDate(name));
        }
        if (isMaxTypeDouble(maxType)) {
            return doubleToString(strucObject.getCurrentDataAsDouble(name));
        }
        if (isMaxTypeLong(maxType)) {
            return longToString(strucObject.getCurrentDataAsLong(name));
        }
        if (maxType == MaxType.YORN) {
            return intToString(strucObject.getCurrentDataAsInt(name));
        }
        return strucObject.getCurrentData(name);
    }

    /**
     * Same dispatch as getXMLValue, but read from an Mbo. GL also bypasses the null check here.
     */
    public static String getMboValue(final String name, final MboRemote mbo, final int maxType) throws MXException, RemoteException {
        if (maxType == MaxType.GL) {
            return mbo.getString(name);
        }
        if (mbo.isNull(name)) {
            return null;
        }
        if (maxType == MaxType.DATE) {
            return DateFormat.getDateInstance().format(mbo.getDate(name));
        }
        if (maxType == MaxType.TIME) {
            return DateFormat.getTimeInstance().format(mbo.getDate(name));
        }
        if (maxType == MaxType.DATETIME) {
            return DateFormat.getDateTimeInstance().format(mbo.getDate(name));
        }
        if (isMaxTypeDouble(maxType)) {
            return doubleToString(mbo.getDouble(name));
        }
        if (isMaxTypeLong(maxType)) {
            return longToString(mbo.getLong(name));
        }
        if (maxType == MaxType.YORN) {
            return intToString(mbo.getInt(name));
        }
        // Only CRYPTO is decrypted. CRYPTOX, although in the crypto group, falls through to
        // getString.
        if (maxType == MaxType.CRYPTO) {
            // The stored bytes are decrypted with the server's cipher and returned as text.
            return MXServer.getMXServer().getMXCipher().decData(mbo.getBytes(name));
        }
        return mbo.getString(name);
    }

    /**
     * Unlike getMboValue, this has no GL branch and checks for null first. Dates use
     * dateToString, which includes the zone offset.
     */
    public static String getMboValueAsXMLValue(final String mboAttrName, final MboRemote mbo, final int maxType) throws MXException, RemoteException {
        // A null attribute returns null before any type test. GL has no branch of its own, so it
        // reaches getString.
        if (mbo.isNull(mboAttrName)) {
            return null;
        }
        // These explicit lists hold the same codes as isMaxTypeDouble and isMaxTypeLong.
        if (maxType == MaxType.DECIMAL || maxType == MaxType.FLOAT || maxType == MaxType.DURATION || maxType == MaxType.AMOUNT) {
            return doubleToString(mbo.getDouble(mboAttrName));
        }
        if (maxType == MaxType.INTEGER || maxType == MaxType.SMALLINT || maxType == MaxType.BIGINT) {
            return longToString(mbo.getLong(mboAttrName));
        }
        // YORN is read as a boolean and sent as "1" or "0", not as an int.
        if (maxType == MaxType.YORN) {
            return mbo.getBoolean(mboAttrName) ? "1" : "0";
        }
        if (maxType == MaxType.DATE || maxType == MaxType.DATETIME || maxType == MaxType.TIME) {
            return dateToString(mbo.getDate(mboAttrName));
        }
        return mbo.getString(mboAttrName);
    }

    /**
     * Returns boxed typed values. CRYPTO comes back as raw bytes, not decrypted as in
     * getMboValue.
     */
    public static Object getMboValueAsObject(final String name, final MboRemote mbo, final int maxType) throws MXException, RemoteException {
        if (maxType == MaxType.GL) {
            return mbo.getString(name);
        }
        if (mbo.isNull(name)) {
            return null;
        }
        if (maxType == MaxType.DATE) {
            return mbo.getDate(name);
        }
        if (maxType == MaxType.TIME) {
            return mbo.getDate(name);
        }
        if (maxType == MaxType.DATETIME) {
            return mbo.getDate(name);
        }
        // Primitive results are autoboxed, so callers receive Double, Long, or Integer for YORN.
        if (isMaxTypeDouble(maxType)) {
            return mbo.getDouble(name);
        }
        if (isMaxTypeLong(maxType)) {
            return mbo.getLong(name);
        }
        if (maxType == MaxType.YORN) {
            return mbo.getInt(name);
        }
        if (maxType == MaxType.CRYPTO) {
            return mbo.getBytes(name);
        }
        if (maxType == MaxType.BLOB) {
            return mbo.getBytes(name);
        }
        return mbo.getString(name);
    }

    /**
     * Parses text into the typed object for a type code. Dates go through stringToDate, so tokens
     * are accepted: "sysday+1D" with DATE gives tomorrow at midnight. The double and long groups
     * become Double and Long, and YORN becomes Integer. GL and any code outside these groups
     * return the same string, and null returns null before any parsing.
     */
    public static Object getValueAsObject(final String value, final int maxType) throws MXException, RemoteException {
        if (value == null) {
            return null;
        }
        if (maxType == MaxType.GL) {
            return value;
        }
        if (maxType == MaxType.DATE || maxType == MaxType.TIME || maxType == MaxType.DATETIME) {
            return stringToDate(value);
        }
        if (isMaxTypeDouble(maxType)) {
            return stringToDouble(value);
        }
        if (isMaxTypeLong(maxType)) {
            return stringToLong(value);
        }
        if (maxType == MaxType.YORN) {
            return stringToInt(value);
        }
        return value;
    }

    /**
     * Date codes and GL are returned unchanged. Numbers are parsed and then reformatted for
     * the locale, so unparseable input raises the same errors as the stringTo* methods.
     */
    public static String getValueAsLocalazedString(final String value, final int maxType, final Locale locale) throws MXException, RemoteException {
        if (value == null) {
            return null;
        }
        if (maxType == MaxType.GL) {
            return value;
        }
        if (maxType == MaxType.DATE || maxType == MaxType.TIME || maxType == MaxType.DATETIME) {
            return value;
        }
        if (isMaxTypeDouble(maxType)) {
            // The input must be in the locale-neutral form that Double.parseDouble accepts, and
            // only the output follows the locale.
            return MXFormat.doubleToString(stringToDouble(value), locale);
        }
        if (isMaxTypeLong(maxType)) {
            return MXFormat.longToString(stringToLong(value), locale);
        }
        if (maxType == MaxType.YORN) {
            return MXFormat.intToString(stringToInt(value), locale);
        }
        return value;
    }

    /**
     * Writes text into the structure's current data after converting it by type code, testing the
     * codes in the same order as getValueAsObject. A null value marks the attribute null instead
     * of storing anything. When parsing fails, the exception is thrown before setCurrentData, so
     * the previous value stays.
     */
    public static void setValueAsObject(final String attributeName, final StructureObject strucObject, final String value, final int maxType) throws MXException {
        if (value == null) {
            strucObject.setCurrentDataNull(attributeName);
        } else if (maxType == MaxType.GL) {
            strucObject.setCurrentData(attributeName, value);
        } else if (maxType == MaxType.DATE || maxType == MaxType.TIME || maxType == MaxType.DATETIME) {
            strucObject.setCurrentData(attributeName, stringToDate(value));
        } else if (isMaxTypeDouble(maxType)) {
            strucObject.setCurrentData(attributeName, stringToDouble(value));
        } else if (isMaxTypeLong(maxType)) {
            strucObject.setCurrentData(attributeName, stringToLong(value));
        } else if (maxType == MaxType.YORN) {
            // For JSON structure data, YORN is stored as a boolean: only the exact string "0"
            // is false, and any other text is true. Other structure types parse it as an int.
            if (strucObject instanceof OslcJSONStructureData) {
                if (value.equals("0")) {
                    strucObject.setCurrentData(attributeName, false);
                } else {
                    strucObject.setCurrentData(attributeName, true);
                }
            } else {
                strucObject.setCurrentData(attributeName, stringToInt(value));
            }
        } else {
            strucObject.setCurrentData(attributeName, value);
        }
    }
}
