package psdi.iface.webservices.action;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import psdi.iface.mos.ConversionUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The Java types a service parameter may take as plain text: their XML schema type names and the
 * conversion of a request's text into a value of the type.
 */
public class SimpleJavaTypeMapper
{
	/**
	 * Written only in the static block, then only read.
	 */
	private static final Map<Class, String> schemaTypes = new HashMap<Class, String>();

	static
	{
		schemaTypes.put(String.class, "xsd:string");
		schemaTypes.put(int.class, "xsd:int");
		schemaTypes.put(Integer.class, "xsd:int");
		schemaTypes.put(long.class, "xsd:long");
		schemaTypes.put(Long.class, "xsd:long");
		schemaTypes.put(short.class, "xsd:short");
		schemaTypes.put(Short.class, "xsd:short");
		schemaTypes.put(double.class, "xsd:double");
		schemaTypes.put(Double.class, "xsd:double");
		schemaTypes.put(float.class, "xsd:float");
		schemaTypes.put(Float.class, "xsd:float");
		schemaTypes.put(BigDecimal.class, "xsd:decimal");
		schemaTypes.put(boolean.class, "xsd:boolean");
		schemaTypes.put(Boolean.class, "xsd:boolean");
		schemaTypes.put(Date.class, "xsd:dateTime");
	}

	public static boolean isSimpleJavaType(Class type)
	{
		return schemaTypes.containsKey(type);
	}

	/**
	 * The XML schema type ("xsd:int", ...) of a simple type, or null.
	 */
	public static String getSchemaType(Class type)
	{
		return schemaTypes.get(type);
	}

	/**
	 * The value of a simple type that the text stands for; dates in the integration format.
	 */
	public static Object createObject(Class type, String value) throws MXException
	{
		// A missing value stays null even for a primitive type, so the caller gets null, not zero.
		if (value == null)
			return null;
		try
		{
			// Strings are passed as given; numbers are trimmed, so " 42 " gives 42.
			if (type == String.class)
				return value;
			if (type == int.class || type == Integer.class)
				return Integer.valueOf(value.trim());
			if (type == long.class || type == Long.class)
				return Long.valueOf(value.trim());
			if (type == short.class || type == Short.class)
				return Short.valueOf(value.trim());
			if (type == double.class || type == Double.class)
				return Double.valueOf(value.trim());
			if (type == float.class || type == Float.class)
				return Float.valueOf(value.trim());
			if (type == BigDecimal.class)
				return new BigDecimal(value.trim());
			// Boolean and date text is passed to ConversionUtil untrimmed.
			if (type == boolean.class || type == Boolean.class)
				return ConversionUtil.stringToBoolean(value);
			if (type == Date.class)
				return ConversionUtil.stringToDate(value);
		}
		catch (NumberFormatException e)
		{
			throw new MXApplicationException("rest", "invalidparamvalue", new Object[] { value, type.getSimpleName() }, e);
		}
		// Reached only by a type with no branch above, such as char.
		throw new MXApplicationException("rest", "unsupportedparamtype", new Object[] { type.getName() });
	}
}
