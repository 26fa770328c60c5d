package com.ibm.tivoli.maximo.dbmanage;

import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;

import java.sql.SQLException;
import java.util.Set;

/*************************
 * Conversion between the Maximo representation of a database type and the
 * native database format.
 * 
 */
public class DatabaseType {
	public static final Set<String> STRINGTYPES = new StringHashSet(new String[] {
			"ALN", "GL", "LOWER", "UPPER" });

	public static final Set<String> DATETIMETYPES = new StringHashSet(new String[] {
			"DATE", "TIME", "DATETIME" });

	public static final Set<String> INTEGERTYPES = new StringHashSet(new String[] {
			"INTEGER", "SMALLINT" });

	public static final Set<String> DECIMALTYPES = new StringHashSet(new String[] {
			"AMOUNT", "DECIMAL" });

	public static final Set<String> FLOATTYPES = new StringHashSet(new String[] {
			"DURATION", "FLOAT" });

	public static final Set<String> CRYPTOTYPES = new StringHashSet(new String[] {
			"CRYPTO", "CRYPTOX" });

	public static final Set<String> TAKESLENGTH = new StringHashSet(new String[] {
			"ALN", "GL", "LOWER", "UPPER", "AMOUNT", "DECIMAL", "CRYPTO",
			"CRYPTOX" });

	/****************
	 * Convert the types into a database type. The length is optional, so an
	 * unparsable length is treated as 0.
	 * 
	 * @throws Exception
	 */
	public static String getDatabaseTypeOnly(String maxType,
			String lengthStr, MaximoDatabaseInfo mdi) throws Exception {
		int length = 0;
		if (lengthStr != null) {
			try {
				// A non-numeric length string gives length 0, not an error.
				length = Integer.parseInt(lengthStr);
			} catch (NumberFormatException e) {
				length = 0;
			}
		}
		return getDatabaseTypeOnly(maxType, length, mdi);
	}

	/*************
	 * Database type without the precision specification. In some cases, the
	 * size of the data is excessive and should not be used. This primarily
	 * applies to varchar like types which can have up to 32K of data for some
	 * Maximo types such as ALN. For those types the type without the precision
	 * will be returned.
	 * 
	 * @throws Exception
	 */
	public static String getDatabaseTypeOnly(String maxType, Integer length,
			MaximoDatabaseInfo mdi) throws Exception {
		// Scale 0 is passed because typeOnly leaves it out of the result.
		return getDatabaseType(maxType, length, 0, mdi, true);
	}

	/**************
	 * Return the database type. The return is database specific and best used
	 * when creating a new database.
	 * 
	 * @param maxtype
	 *            The Maximo type.
	 * @param length
	 *            The length of the data type.
	 * @param scale
	 *            The scale of the datatype (used in decimal types).
	 * @param mdi
	 * @return
	 * @throws SQLException
	 */
	public static String getDatabaseType(String maxtype,
			Integer length, Integer scale, MaximoDatabaseInfo mdi)
			throws SQLException {
		return getDatabaseType(maxtype, length, scale, mdi, false);
	}

	/**************
	 * Return the database type. The return is database specific and best used
	 * when creating a new database.
	 * 
	 * @param maxtype
	 *            The Maximo type.
	 * @param length
	 *            The length of the data type.
	 * @param scale
	 *            The scale of the datatype (used in decimal types).
	 * @param mdi
	 * @param typeOnly
	 *            When true return without the length/size specifier.
	 * @return
	 * @throws SQLException
	 */
	public static String getDatabaseType(String maxtype, Integer length,
			Integer scale, MaximoDatabaseInfo mdi, boolean typeOnly)
			throws SQLException {
		if (length == null) {
			length = 0;
		}
		// The upper-cased type is used for checks inside this method; needScale, needLength and
		// varCharMultipleAffected compare the string exactly as given.
		String maxType = maxtype.toUpperCase();
		// The server checks are ordered Oracle, SQL Server, DB2, and each matching branch returns;
		// a type no branch knows falls through to the empty string.
		if (mdi.isOracle()) {
			// Differentiate between ALN and LONGALN, a 32K ALN field is
			// represented as a long varchar.
			if (maxType.equals("ALN") && length == 32000) {
				return "long varchar";
			}
			if (maxType.equals("LONGALN")) {
				return "long varchar";
			}
			if (STRINGTYPES.contains(maxType)) {
				// Exit early as length is ignored for this type.
				if (typeOnly) {
					return "varchar2";
				}
				// Adjust the length for how many bytes a character can contain.
				int useLength = getVarCharColumnLength(length, mdi);
				return "varchar2(" + useLength + ")";
			}
			if (DATETIMETYPES.contains(maxType)) {
				return "date";
			}
			// YORN is stored as a character column only when isV510 is true; otherwise it is
			// numeric.
			if (maxType.equals("YORN")) {
				if (mdi.isV510()) {
					// Exit early as length is ignored for this type.
					if (typeOnly) {
						return "varchar2";
					}
					int useLength = getVarCharColumnLength(length, mdi);
					return "varchar2(" + useLength + ")";
				}
				return "number";
			}
			// Oracle maps INTEGER, SMALLINT and BIGINT all to number with no precision.
			if (INTEGERTYPES.contains(maxType) || maxType.equals("BIGINT")) {
				return "number";
			}
			if (DECIMALTYPES.contains(maxType)) {
				// Exit early as length is ignored for this type.
				if (typeOnly) {
					return "number";
				}
				// For DECIMAL with length 10 and scale 2 this gives "number (10, 2)"; a null scale
				// appears as "null".
				return "number (" + length + ", " + scale + ")";
			}
			if (FLOATTYPES.contains(maxType)) {
				// length/scale are ignored for this type.
				return "float";
			}
			if (CRYPTOTYPES.contains(maxType)) {
				if (typeOnly) {
					return "raw";
				}
				return "raw (" + length + ")";
			}
			if (maxType.equals("CLOB")) {
				return "clob";
			}
			if (maxType.equals("BLOB")) {
				return "blob";
			}
		}

		if (mdi.isSQLServer()) {
			// Differentiate between ALN and LONGALN, a 32K ALN field is
			// represented as text.
			if (maxType.equals("ALN") && length == 32000) {
				return "text";
			}
			if (maxType.equals("LONGALN")) {
				return "text";
			}
			if (STRINGTYPES.contains(maxType)) {
				// Exit early as length is ignored for this type.
				if (typeOnly) {
					return "varchar";
				}
				// Adjust the length for how many bytes a character can contain.
				int useLength = getVarCharColumnLength(length, mdi);
				return "varchar (" + useLength + ")";
			}
			if (DATETIMETYPES.contains(maxType)) {
				return "datetime";
			}
			if (maxType.equals("INTEGER")) {
				return "integer";
			}
			if (maxType.equals("SMALLINT")) {
				return "smallint";
			}
			if (maxType.equals("BIGINT")) {
				return "bigint";
			}
			if (maxType.equals("YORN")) {
				if (mdi.isV510()) {
					// Exit early as length is ignored for this type.
					if (typeOnly) {
						return "varchar";
					}
					int useLength = getVarCharColumnLength(length, mdi);
					return "varchar (" + useLength + ")";
				}
				return "smallint";
			}
			if (DECIMALTYPES.contains(maxType)) {
				if (typeOnly) {
					return "decimal";
				}
				return "decimal (" + length + ", " + scale + ")";
			}
			if (FLOATTYPES.contains(maxType)) {
				// length/scale are ignored for this type.
				return "double precision";
			}
			if (CRYPTOTYPES.contains(maxType)) {
				if (typeOnly) {
					return "varbinary";
				}
				return "varbinary (" + length + ")";
			}
			if (maxType.equals("CLOB")) {
				return "text";
			}
			if (maxType.equals("BLOB")) {
				return "image";
			}
		}

		if (mdi.isDB2()) {
			// Differentiate between ALN and LONGALN, a 32K ALN field is
			// represented as a clob.
			if (maxType.equals("ALN") && length == 32000) {
				// On DB2 an ALN of 32000 becomes a clob while LONGALN becomes long varchar, unlike
				// the other servers where both get the same type.
				return "clob (1G) logged";
			}
			if (maxType.equals("LONGALN")) {
				return "long varchar";
			}
			if (STRINGTYPES.contains(maxType)) {
				// Exit early as length is ignored for this type.
				if (typeOnly) {
					// The vargraphic or varchar choice applies both with and without a length.
					return mdi.isUsingVarGraphic() ? "vargraphic" : "varchar";
				}
				// Adjust the length for how many bytes a character can contain.
				int useLength = getVarCharColumnLength(length, mdi);
				return mdi.isUsingVarGraphic() ? "vargraphic(" + useLength
						+ ")" : "varchar(" + useLength + ")";
			}
			// DB2 keeps DATE, DATETIME and TIME distinct, while Oracle and SQL Server fold all
			// three into one type.
			if (maxType.equals("DATE")) {
				return "date";
			}
			if (maxType.equals("DATETIME")) {
				return "timestamp";
			}
			if (maxType.equals("TIME")) {
				return "time";
			}
			if (INTEGERTYPES.contains(maxType)) {
				// length is ignored for this type.
				return "integer";
			}
			if (maxType.equals("BIGINT")) {
				// length is ignored for this type.
				return "bigint";
			}
			if (maxType.equals("YORN")) {
				if (mdi.isV510()) {
					if (typeOnly) {
						return mdi.isUsingVarGraphic() ? "vargraphic"
								: "varchar";
					}
					// Adjust the length for how many bytes a character can
					// contain.
					int useLength = getVarCharColumnLength(length, mdi);
					return mdi.isUsingVarGraphic() ? "vargraphic(" + useLength
							+ ")" : "varchar(" + useLength + ")";
				}
				// length is ignored for this type.
				return "integer";
			}
			if (DECIMALTYPES.contains(maxType)) {
				if (typeOnly) {
					return "decimal";
				}
				return "decimal(" + length + "," + scale + ")";
			}
			if (FLOATTYPES.contains(maxType)) {
				// length/scale are ignored for this type.
				return "double precision";
			}
			if (CRYPTOTYPES.contains(maxType)) {
				if (typeOnly) {
					return "varchar for bit data";
				}
				// CRYPTO length is used as given, with no character multiple, because the column
				// holds bytes.
				return "varchar (" + length + ") for bit data";
			}
			if (maxType.equals("CLOB")) {
				return "clob (1G) logged";
			}
			if (maxType.equals("BLOB")) {
				return "blob (1G) logged";
			}

		}
		return "";

	}

	/****
	 * Get the multiples affected by the Maximo/Database VarChar relationship.
	 * 
	 * @param length
	 * @param mdi
	 * @return
	 * @throws SQLException
	 */
	public static int getVarCharColumnLength(int length, MaximoDatabaseInfo mdi)
			throws SQLException {
		// Adjust the length for the international character set.
		return Math.min(length * mdi.getVarCharMultiple(), mdi
				.getMaxVarCharLength());
	}

	/*******
	 * Does the Maximo type need precision for its size definition.
	 * 
	 * @param maxtype
	 * @return
	 */
	public static boolean needScale(String maxtype) {
		// The comparison is case-sensitive; a lower-case type name gives false.
		return DECIMALTYPES.contains(maxtype);
	}

	/****
	 * Does the Maximo type take length as a size definition.
	 * 
	 * @param maxtype
	 * @return
	 */
	public static boolean needLength(String maxtype) {
		return TAKESLENGTH.contains(maxtype);
	}

	/******
	 * Does this Maximo type put a constrain on the maximum allowable VARCHAR
	 * size based on the Maximo-database relationship.
	 * 
	 * @param maxType
	 * @return
	 */
	public static boolean varCharMultipleAffected(String maxType) {
		return STRINGTYPES.contains(maxType);
	}

	private static AttributeStorageDefinition MAXIMODEF = new AttributeStorageDefinition(
			new String[] { "maxtype", "length", "scale" },
			new AttributeClass[] { AttributeClass.String, AttributeClass.Integer,
					AttributeClass.Integer });

	/***********************
	 * Return an attribute storage containing the Maximo equivalent type as
	 * field values for the database type passed in, or null when the database
	 * type is not known.
	 * 
	 * @param di
	 * @param dbType
	 * @param dbLength
	 * @param dbScale
	 * @return
	 */
	public static AttributeStorage getMaxDef(DatabaseInformation di,
			String dbType, Integer dbLength, Integer dbScale)
			throws SQLException {
		AttributeStorage ret = new AttributeStorage(MAXIMODEF);

		// Scale defaults to 0, and only DECIMAL and FLOAT replace it.
		ret.set("scale", 0);
		// A server type outside these three returns a storage holding only scale 0, not null.
		if (di.getServerType().equals(ServerType.DB2)) {
			dbType = dbType.toLowerCase();
			if (dbType.startsWith("clob")) {
				ret.set("maxtype", "CLOB");
				ret.set("length", 999999);
			} else if (dbType.startsWith("blob")) {
				ret.set("maxtype", "BLOB");
				ret.set("length", 999999);
			} else if (dbType.equals("varchar") || dbType.equals("vargraphic")) {
				ret.set("maxtype", "ALN");
				// The DB2 length is divided back by the varchar multiple, so 300 with a multiple
				// of 3 gives ALN 100; a null dbLength throws here.
				ret.set("length", dbLength / di.getVarCharMultiple());
			} else if (dbType.equals("date")) {
				ret.set("maxtype", "DATE");
				ret.set("length", 4);
			} else if (dbType.equals("timestamp")) {
				ret.set("maxtype", "DATETIME");
				ret.set("length", 10);
			} else if (dbType.equals("time")) {
				ret.set("maxtype", "TIME");
				ret.set("length", 3);
			} else if (dbType.equals("integer")) {
				ret.set("maxtype", "INTEGER");
				ret.set("length", di.getIntegerLength());
			} else if (dbType.equals("bigint")) {
				ret.set("maxtype", "BIGINT");
				ret.set("length", 19);
			} else if (dbType.equals("decimal")) {
				ret.set("maxtype", "DECIMAL");
				ret.set("length", dbLength);
				ret.set("scale", dbScale);
			} else if (dbType.equals("double precision")) {
				ret.set("maxtype", "FLOAT");
				ret.set("length", dbLength);
				ret.set("scale", dbScale);
			} else if (dbType.endsWith("for bit data")) {
				ret.set("maxtype", "CRYPTO");
				ret.set("length", dbLength);
			} else {
				return null;
			}
		} else if (di.getServerType().equals(ServerType.Oracle)) {
			dbType = dbType.toLowerCase();
			if (dbType.equals("blob")) {
				ret.set("maxtype", "BLOB");
				ret.set("length", 999999);
			} else if (dbType.equals("clob")) {
				ret.set("maxtype", "CLOB");
				ret.set("length", 999999);
			} else if (dbType.equals("date")) {
				// An Oracle date can hold a time of day, so it maps back to DATETIME and not to
				// DATE.
				ret.set("maxtype", "DATETIME");
				ret.set("length", 10);
			} else if (dbType.equals("float")) {
				ret.set("maxtype", "FLOAT");
				ret.set("length", dbLength);
				ret.set("scale", dbScale);
			} else if (dbType.equals("number")) {
				// Oracle number without a positive scale maps to INTEGER; a null scale counts as
				// zero.
				if (dbScale != null && dbScale > 0) {
					ret.set("maxtype", "DECIMAL");
					ret.set("length", dbLength);
					ret.set("scale", dbScale);
				} else {
					ret.set("maxtype", "INTEGER");
					ret.set("length", di.getIntegerLength());
				}
			} else if (dbType.equals("raw")) {
				ret.set("maxtype", "CRYPTO");
				ret.set("length", dbLength);
			} else if (dbType.equals("varchar2")) {
				ret.set("maxtype", "ALN");
				// Unlike DB2, the Oracle and SQL Server varchar lengths are not divided by the
				// multiple.
				ret.set("length", dbLength);
			} else {
				return null;
			}

		} else if (di.getServerType().equals(ServerType.SQLServer)) {
			dbType = dbType.toLowerCase();
			if (dbType.equals("bigint")) {
				ret.set("maxtype", "BIGINT");
				ret.set("length", 19);
			} else if (dbType.equals("timestamp")) {
				ret.set("maxtype", "DATETIME");
				ret.set("length", 10);
			} else if (dbType.equals("decimal")) {
				ret.set("maxtype", "DECIMAL");
				ret.set("length", dbLength);
				ret.set("scale", dbScale);
			} else if (dbType.equals("float")) {
				ret.set("maxtype", "FLOAT");
				ret.set("length", dbLength);
				ret.set("scale", dbScale);
			} else if (dbType.startsWith("image")) {
				ret.set("maxtype", "BLOB");
				ret.set("length", 999999);
			} else if (dbType.equals("int")) {
				ret.set("maxtype", "INTEGER");
				ret.set("length", di.getIntegerLength());
			} else if (dbType.equals("smallint")) {
				ret.set("maxtype", "SMALLINT");
				ret.set("length", di.getIntegerLength());
			} else if (dbType.startsWith("text")) {
				ret.set("maxtype", "CLOB");
				ret.set("length", 999999);
			} else if (dbType.equals("varbinary")) {
				ret.set("maxtype", "CRYPTO");
				ret.set("length", dbLength);
			} else if (dbType.equals("varchar")) {
				ret.set("maxtype", "ALN");
				ret.set("length", dbLength);
			} else {
				return null;
			}
		}
		return ret;
	}

}
