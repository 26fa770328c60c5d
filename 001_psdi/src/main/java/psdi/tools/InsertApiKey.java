/*
 * Command-line tool that stores one API key, with its user mapper, as a new row of the apikeytoken
 * table. main parses the -v and -m arguments, then encryptKey opens a connection from the
 * properties file and checks maxpropvalue to decide whether keys are kept encrypted. If they are,
 * getPropCipher builds a cipher from security settings, taking each one from the properties file
 * first, then from a plain database value, then from an encrypted database value. The Base64 of
 * the encrypted key is what gets stored. No row is inserted when the stored form of the key
 * already exists.
 */
package psdi.tools;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;

import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import psdi.dbmanage.connection.DatabaseConnection;
import psdi.dbmanage.connection.DatabaseConnectionFactory;
import psdi.mbo.MaxSequence;
import psdi.util.MXCipher;
import psdi.util.MXProperties;
import psdi.util.StringUtility;

public class InsertApiKey extends CommandLineApp
{
	/**
	 * Server name that both maxpropvalue fallback queries in getPropCipher filter on.
	 */
	private static String COMMON = "COMMON";
	private String apiKey;
	private String userMapper;

	public InsertApiKey() throws Exception
	{
	}

	/**
	 * A failure in encryptKey prints only its message and exits with 1; exceptions from argument
	 * parsing leave main uncaught.
	 */
	public static void main(String[] argv) throws Exception
	{
		InsertApiKey keyEncrypter = new InsertApiKey();
		keyEncrypter.processArguments(argv);
		try
		{
			keyEncrypter.encryptKey();
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			System.exit(1);
		}
		System.exit(0);
	}


	/**
	 * The superclass parses the shared arguments first. A value is the text after its
	 * two-character prefix, so "-vabc" gives "abc". When a flag repeats, the last one wins; when
	 * it is absent, the field stays null.
	 */
	protected void processArguments(String[] argv) throws Exception
	{
		super.processArguements(argv);
		for (String arg : argv)
		{
			if(arg.startsWith("-v"))
			{
				apiKey = arg.substring(2);
			}
			if(arg.startsWith("-m"))
			{
				userMapper = arg.substring(2);
			}
		}
	}

	public void encryptKey() throws Exception
	{
		DatabaseConnection dc = null;
		try
		{
			File propertiesFile = getPropertiesFile();
			dc = DatabaseConnectionFactory.getDatabaseConnection(propertiesFile);
			String insertKey = apiKey;
			String encryptQuery =
				"Select 1 from maxpropvalue where propname = 'mxe.secureapikey' and propvalue = 1";
			// Encryption applies only when the mxe.secureapikey row has the value 1.
			boolean encrypt = SQLUtility.exists(
				dc, encryptQuery);
			if(encrypt)
			{
				System.out.println("System uses encrypted API keys.");
				insertKey = getEncryptedKey(dc, propertiesFile, apiKey);
			}
			// The duplicate check looks for insertKey, the same form that is inserted, so an
			// encrypted store is compared encrypted. Single quotes are doubled to keep the key
			// inside the SQL literal.
			String existsQuery =
				"select 1 from apikeytoken where apikey = '" + StringUtility.singleToDoubleQuotes(insertKey) + "'";
			boolean exists = SQLUtility.exists(dc, existsQuery);
			if(exists)
			{
				System.out.println("API key already present in apikeytoken.");
				return;
			}
			System.out.println("Inserting API key" +
				" with usermapper " + userMapper);
			PreparedStatement insertStmt = null;
			try
			{
				String insertSql= 
					"insert into apikeytoken " +
						"(apikey, usermapper, clientcert, expiration, creationdate, apikeytokenid) " +
						"values (?,?,?,?,?,?)";
				insertStmt = dc.prepareStatement(insertSql);
				insertStmt.setString(1, insertKey);
				insertStmt.setString(2, userMapper);
				insertStmt.setInt(3, 1);
				insertStmt.setInt(4, -1);
				insertStmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
				// The primary key comes from the sequence generator for APIKEYTOKEN.APIKEYTOKENID.
				insertStmt.setLong(6, MaxSequence.generateKey(dc, "APIKEYTOKEN", "APIKEYTOKENID"));
				insertStmt.executeUpdate();
			}
			finally
			{
				if(insertStmt != null)
				{
					insertStmt.close();
				}
			}
			dc.commit();
			System.out.println("Insert complete.");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// This commit and close run whenever a connection was obtained, including after the
			// early return for an existing key.
			if (dc != null)
			{
				dc.commit();
				dc.close();
			}
		}
	}

	/**
	 * The cipher output is bytes, so it is Base64-encoded to be stored as text.
	 */
	private String getEncryptedKey(DatabaseConnection dc, File propertiesFile, String key)
			throws Exception
	{
		// Need to get the property values that alter MXCipher and then create cipher object
		MXCipher propCipher = getPropCipher(dc, propertiesFile);
		byte[] keyData = propCipher.encData(key);
		return DatatypeConverter.printBase64Binary(keyData);
	}

	/**
	 * Each of the seven settings is resolved in turn: the properties file, then a non-null
	 * propvalue for COMMON, then a decrypted non-null encryptedvalue for COMMON. A setting found
	 * nowhere becomes "", so the cipher constructor gets no null from the map for these names.
	 */
	private MXCipher getPropCipher(DatabaseConnection dc,	File propertiesFile) throws Exception
	{
		String[] securPropNames = new String[] { "mxe.security.provider",
				"mxe.security.crypto.algorithm", "mxe.security.crypto.mode",
				"mxe.security.crypto.padding", "mxe.security.crypto.key",
				"mxe.security.crypto.spec", "mxe.security.crypto.modulus" };
		HashMap<String, String> securProps = new HashMap<>();
		MXCipher propCipher = null;
		MXCipher securityCipher = null;

		FileInputStream in = new FileInputStream(propertiesFile);
		Properties origProps = MXProperties.loadProperties(in, false);

		for (int i = 0; i < securPropNames.length; i++)
		{
			String propName = securPropNames[i];
			String propVal = origProps.getProperty(propName);
			if (propVal != null)
			{
				securProps.put(propName, propVal);
			}
			else
			{
				String query =
						new StringBuilder()
								.append("select propvalue from maxpropvalue where servername = '")
								.append(COMMON).append("' ")
								.append(" and propname = '").append(propName)
								.append("' and propvalue is not null").toString();
				String dbPropVal = SQLUtility.selectFirstString(dc, query);
				if (dbPropVal != null)
				{
					securProps.put(propName, dbPropVal);
				}
				else
				{
					String encQuery =
							new StringBuilder()
									.append("select encryptedvalue from maxpropvalue where servername = '")
									.append(COMMON)
									.append("' ")
									.append(" and propname = '").append(propName)
									.append("' and encryptedvalue is not null")
									.toString();
					byte[] byteVal = selectBytes(dc, encQuery);
					if (byteVal != null)
					{
						// The decrypting cipher is created only when the first encrypted value
						// turns up, then reused for the remaining names.
						if (securityCipher == null)
						{
							securityCipher = new MXCipher(
									"JDksd&4(#43jEk,fe#@$&5mn%;k6dFjwMdl",
									"D*IL#n$#U@!+jsE(P2j8:ifDr9uejlS^KF>");
						}
						String decodedPropVal = securityCipher.decData(byteVal);
							securProps.put(propName, decodedPropVal);

					}
					else
					{
						securProps.put(propName, "");
					}
				}
			}
		}
		// Create the Cipher for encrypting props
		propCipher = new MXCipher(
				securProps.get("mxe.security.crypto.algorithm"),
				securProps.get("mxe.security.crypto.mode"),
				securProps.get("mxe.security.crypto.padding"),
				securProps.get("mxe.security.crypto.key"),
				securProps.get("mxe.security.crypto.spec"),
				securProps.get("mxe.security.crypto.modulus"),
				securProps.get("mxe.security.provider"));
		return propCipher;
	}

	/**
	 * Returns the first column of the first row as bytes, or null when the query returns no rows.
	 * Closing the statement in finally runs even if the query throws.
	 */
	private byte[] selectBytes(DatabaseConnection dc, String sql) throws Exception
	{
		byte[] retVal = null;
		Statement s = null;
		try
		{
			s = dc.createStatement();
			ResultSet rs = s.executeQuery(sql);
			if (rs.next())
			{
				retVal = rs.getBytes(1);
			}
		}
		finally
		{
			if (s != null)
			{
				s.close();
			}
		}
		return retVal;
	}
}
