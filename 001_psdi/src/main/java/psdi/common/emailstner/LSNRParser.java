package psdi.common.emailstner;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.HTML;

/**
 * Parses email listener message bodies into attribute/value pairs. One instance caches its parse
 * in msgHash, so it should serve only one inbound message.
 */
public class LSNRParser
{
	/**
	 * Filled lazily by the first getter that finds it null, using that caller's formatMode. Later
	 * calls reuse it whatever formatMode they pass.
	 */
	public Hashtable<String, String> msgHash = null;

	public LSNRParser()
	{
	}

	/**
	 * This method is used to determine which format mode is set in the mail Data
	 * object, judged from the message body only.
	 * 
	 * @param inboundComm
	 * @return
	 * @throws LSNRParseException
	 */
	public int emailFormatMode(MboRemote inboundComm) throws LSNRParseException
	{

		// Stays 0 if the failure happens before the id is read, so the exception then reports 0.
		long uniqueId = 0;
		int formatMode = 0;

		try
		{
			String messageBody = inboundComm
					.getString("msgbody");

			boolean isHtml = HTML.isHtml(messageBody);
			boolean containsXml = false;

			if (isHtml)
				messageBody = HTML.decode(messageBody);

			// Matches the bare tag name, so HTML bodies that hold XML tags in any form keep their
			// markup and are not stripped.
			int potentialXmlBegin = messageBody.indexOf("MAXIMOEMAILCONTENT");
			if (potentialXmlBegin != -1)
				containsXml = true;

			if (isHtml && !containsXml)
			{
				LSNRHTMLTagRemover hr = new LSNRHTMLTagRemover();
				messageBody = hr.removeTag(messageBody);
			}

			// Read after the body is prepared, so a failure reading or decoding the body is
			// reported with id 0.
			uniqueId = inboundComm.getUniqueIDValue();

			if (messageBody == null || messageBody.trim().length() == 0)
			{
				formatMode = 0; // unformatted
				return formatMode;
			}

			/**
			 * Assume the content is separated by BEGIN and END markers.
			 */
			int beginIndex = messageBody.indexOf("#MAXIMO_EMAIL_BEGIN");
			int endIndex = messageBody.indexOf("#MAXIMO_EMAIL_END");

			// Both markers must be present. Their order is not checked here, although case 1 of
			// readFormattedMessageToHashtable takes the text from BEGIN up to END.
			if (beginIndex > -1 && endIndex > -1)
			{
				// formatted text content
				formatMode = 1;
				return formatMode;
			}

			// The exact opening and closing tags are needed here, while the earlier containsXml
			// test only looks for the name.
			int xmlBegin = messageBody.indexOf("<MAXIMOEMAILCONTENT>");

			int xmlEnd = messageBody.indexOf("</MAXIMOEMAILCONTENT>");

			if (xmlBegin > -1 && xmlEnd > -1)
			{
				// xml content
				formatMode = 2;
				return formatMode;
			}

			// Check if we met the guidlines for a formatted message or xml
			// message. If not return unformatted mode.

			if (xmlBegin > -1 && xmlEnd == -1)
			{
				// downgrade mode
				formatMode = 3;
				return formatMode;
			}

			if (xmlEnd > -1 && xmlBegin == -1)
			{
				// downgrade mode
				formatMode = 3;
				return formatMode;
			}

			return 0; // unformatted
		}
		catch (Exception e)
		{
			Object[] params = { new Long(uniqueId) };
			throw new LSNRParseException("emaillstner", "parsefmtmode", params,
					e);
		}
	}

	/**
	 * Finds the object name from the message body. The message body will
	 * contain this attribute only if it has a format mode for email listener.
	 * 
	 * @param inboundComm
	 * @param formatMode
	 *            - this has to be formatted or xml mode
	 * @return
	 * @throws LSNRParseException
	 */
	public String getObjectName(MboRemote inboundComm, int formatMode)
			throws LSNRParseException
	{
		String objectName = null;

		long uniqueId = 0;

		try
		{
			uniqueId = inboundComm.getUniqueIDValue();

			// Parses only on the first call. The cached table is used afterwards even if
			// formatMode differs.
			if (msgHash == null)
			{
				// do the parsing for the attribute value pairs
				readFormattedMessageToHashtable(inboundComm, formatMode);
			}

			if (msgHash != null)
			{
				objectName = msgHash
						.get("LSNRAPPLIESTO");
			}

			return objectName;
		}
		catch (Exception e)
		{
			Object[] params = { new Long(uniqueId) };
			throw new LSNRParseException("emaillstner", "parseobjname", params,
					e);
		}
	}

	/**
	 * Find the action from the message body if the action is present, which it
	 * well might not be, if the message does not contain a key pair.
	 * 
	 * @param inboundComm
	 * @param formatMode
	 *            - this has to be formatted or xml mode
	 * @return
	 * @throws LSNRParseException
	 */
	public String getActionName(MboRemote inboundComm, int formatMode)
			throws LSNRParseException
	{
		String actionName = null;

		long uniqueId = 0;

		try
		{
			uniqueId = inboundComm.getUniqueIDValue();

			if (msgHash == null)
			{
				// do the parsing for the attribute value pairs
				readFormattedMessageToHashtable(inboundComm, formatMode);
			}

			if (msgHash != null)
			{
				actionName = msgHash
						.get("LSNRACTION");
			}

			return actionName;
		}
		catch (Exception e)
		{
			Object[] params = { new Long(uniqueId) };
			throw new LSNRParseException("emaillstner", "parseaction", params,
					e);
		}
	}

	/**
	 * Is it the case the primary key is in the parsed hashtable in the format
	 * mode
	 * 
	 * @param objectName
	 * @param has
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public boolean isPrimaryKeyProvided(MboRemote inboundComm, String objectName,
			Hashtable has) throws LSNRParseException
	{
		boolean keyPresent = true;

		long uniqueId = 0;

		try
		{
			uniqueId = inboundComm.getUniqueIDValue();

			String[] keyColumns = MXServer.getMXServer().getMaximoDD()
					.getMboSetInfo(objectName).getKeyAttributes();

			if (keyColumns == null || has == null)
				return keyPresent;

			for (int i = 0; i < keyColumns.length; i++)
			{
				// Keys are matched by exact case. getAttributeValues upper-cases its keys, so the
				// table passed in must use the same case as the key attribute names.
				if (!has.containsKey(keyColumns[i]))
				{
					keyPresent = false;
					return keyPresent;
				}
			}

			return keyPresent;
		}
		catch (Exception e)
		{
			Object[] params = { new Long(uniqueId) };
			throw new LSNRParseException("emaillstner", "parsekeycheck",
					params, e);
		}
	}
  
  /**
   * Gets the key attributes of the object named in the objectname field.
   * 
   * @param inboundComm
   * @return
   * @throws LSNRParseException
   */
  public String[] getPrimaryKeyCols(MboRemote inboundComm) throws LSNRParseException
  {
    String[] keyCols = null;

    long uniqueId = 0;

    try
    {
      uniqueId = inboundComm.getUniqueIDValue();

      // An empty objectname is still looked up. Only null is skipped.
      String objectName = inboundComm.getString("objectname");

      if (objectName != null)
      {
        keyCols = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName).getKeyAttributes();
      }

      return keyCols;
    }
    catch (Exception e)
    {
      Object[] params = { new Long(uniqueId) };
      throw new LSNRParseException("emaillstner", "parsekeycol", params, e);
    }

  }

  /**
	 * Gets all the Key/Value pair in the email body except the email listener
	 * keys.
	 * 
	 * @param inboundComm
	 * @param formatMode
	 * @return
	 * @throws LSNRParseException
	 */
	public Hashtable getAttributeValues(MboRemote inboundComm, int formatMode)
			throws LSNRParseException
	{
		Hashtable<String, String> map = new Hashtable<String, String>();

		long uniqueId = 0;

		try
		{
			uniqueId = inboundComm.getUniqueIDValue();

			if (msgHash == null)
			{
				// do the parsing for the attribute value pairs
				readFormattedMessageToHashtable(inboundComm, formatMode);
			}

			if (msgHash != null)
			{
				Enumeration e = msgHash.keys();
				while (e.hasMoreElements())
				{
					String key = (String) e.nextElement();
					// The trimmed key is also used to read msgHash, so a key stored with padding
					// is looked up under a different string.
					key = key.trim();
					if (key != null)
					{
						// The listener control keys are left out, so only data attributes are
						// returned.
						if (!key.equalsIgnoreCase("LSNRAPPLIESTO") &&
								!key.equalsIgnoreCase("LSNRACTION") &&
								!key.equalsIgnoreCase("LSNRRESULTCOLUMNS") &&
								!key.equalsIgnoreCase("LSNRWHERECONDITION"))
							//make the Attribute names case insensitive
							map.put(key.toUpperCase(), msgHash.get(key));
					}
				}
			}

			return map;
		}
		catch (Exception e)
		{
			Object[] params = { new Long(uniqueId) };
			throw new LSNRParseException("emaillstner", "parseattrvalue",
					params, e);
		}

	}

	/**
	 * This is a method that reads the data from the msgbody field. The content
	 * may or may not of of type content or xml. But still we are attemting to
	 * parse all the possible xml tags associated with the email listener mode.
	 * 
	 * @param inboundComm
	 * @param formatMode
	 * @return
	 * @throws LSNRParseException
	 */
	public Hashtable readFormattedMessageToHashtable(MboRemote inboundComm,
			int formatMode) throws LSNRParseException
	{
		// Resets the cache first, so even an empty or failed parse leaves a non-null table and the
		// getters do not parse again.
		msgHash = new Hashtable<String, String>();

		long uniqueId = 0;

		try
		{
			String messageBody = inboundComm
					.getString("msgbody");

			if (messageBody == null || messageBody.trim().length() == 0)
				return msgHash;

			boolean isHtml = HTML.isHtml(messageBody);
			boolean containsXml = false;

			if (isHtml)
				messageBody = HTML.decode(messageBody);

			int potentialXmlBegin = messageBody.indexOf("MAXIMOEMAILCONTENT");
			if (potentialXmlBegin != -1)
				containsXml = true;

			if (isHtml && !containsXml)
			{
				LSNRHTMLTagRemover hr = new LSNRHTMLTagRemover();
				messageBody = hr.removeTag(messageBody);
				// Checked again after tag removal, because the later punctuation stripping applies
				// only while the body still looks like HTML.
				isHtml = HTML.isHtml(messageBody);
			}

			uniqueId = inboundComm.getUniqueIDValue();

			// Any mode other than 1 or 2, including 0 and 3, returns an empty table.
			switch (formatMode)
			{
				case 1:
					// Assume the content is separated by BEGIN and END markers.
					// For now do the indexOf for these strings
				{
					int beginIndex = messageBody
							.indexOf("#MAXIMO_EMAIL_BEGIN");
					int endIndex = messageBody.indexOf("#MAXIMO_EMAIL_END");

					// Throws if either marker is missing (index -1) or END comes before BEGIN. The
					// catch turns that into a parsereadmsg error.
					String realMsgBody = messageBody.substring(beginIndex,
							endIndex);
					if (realMsgBody != null)
					{
						StringReader sr = new StringReader(realMsgBody);
						BufferedReader in = new BufferedReader(sr);
						StringBuffer lineStr = new StringBuffer();

						String str = in.readLine();

						boolean checkLD = false;
						while (str != null)
						{
							str = str.trim();
							// In HTML bodies, entity residue around a terminator can make a ';'
							// line look longer. Stripping non-word characters brings it back to
							// ';'. This also drops every other non-word character on that line.
							if ((str.indexOf(";") != -1) && isHtml)
							{
								str = str.replaceAll("\\W+", "");
								if (str.equals("")) // then it's just ;
									str = ";";
							}
							// check long description values
							int isattridx = str.indexOf("=");
							if (isattridx > -1)
							{
								String attr = str.substring(0, isattridx);
								attr = attr.trim();
								if (isHtml)
									attr = attr.replaceAll("\\W+", "");

								// While true, lines are joined with line separators until the next
								// ';', so long descriptions keep their line breaks.
								if (attr.contains("_LONGDESCRIPTION"))
									checkLD = true;
							}
							// check each line if it is with the actual
							// attribute/value pairs from the broadcast
							if (!str.equalsIgnoreCase("#MAXIMO_EMAIL_BEGIN")
									&& !str.equalsIgnoreCase("#MAXIMO_EMAIL_END"))
							{

								// Only a line holding just ';' ends an entry. A value written as
								// "A=1;" on one line keeps building into the next entry.
								if (str.equalsIgnoreCase(";"))
								{
									checkLD = false;

									String token = lineStr.toString();
									if (token != null)
									{
										token = token.trim();
										int equalIndex = token.indexOf("=");
										if (equalIndex > -1)
										{
											String attr = token.substring(0, equalIndex);
											if (attr != null)
											{
												attr = attr.trim();
												// strip out semicolon from
												// below
												if (isHtml)
													attr = attr.replaceAll("\\W+", "");
												// Keeps the text after '#', so "#MAXIMO_EMAIL_BEGIN"
												// joined onto the first attribute with no ';' in
												// between is removed, along with any other prefix
												// before a '#'.
												int index = attr.indexOf("#");
												if (index > -1)
												{
													attr = attr.substring(index + 1);
													if (attr != null)
													{
														attr = attr.trim();
														if (isHtml)
															attr = attr.replaceAll("\\W+", "");
													}
												}
											}

											String val = token.substring(equalIndex + 1);

											if (val != null)
											{
												val = val.trim();
											}

											// A later duplicate attribute overwrites an earlier
											// one.
											msgHash.put(attr, val);
									}
									}
									lineStr.delete(0, lineStr.length());

									str = in.readLine();
								}
								else
								{// build the token string until we hit a ";"
									// check for long description
									// keep new line for long description
									if (checkLD)
									{
										String newLine = System
												.getProperty("line.separator");
										lineStr.append(str).append(newLine);
									}
									else
										lineStr.append(str);

									str = in.readLine();
								}
							}
							else
								str = in.readLine();
						}//end while here
					}
					break;
				}

				case 2:
				{
					int beginIndex = messageBody
							.indexOf("<MAXIMOEMAILCONTENT>");
					int endIndex = messageBody
							.indexOf("</MAXIMOEMAILCONTENT>");

					// Keeps the closing tag so the substring is a complete XML document for the
					// parser.
					String realMsgBody = messageBody.substring(beginIndex,
							endIndex
									+ "</MAXIMOEMAILCONTENT>"
											.length());

					if (realMsgBody.indexOf("br") != -1
							|| realMsgBody.indexOf("BR") != -1)
					{
						// Removes each line break tag up to its own closing '>', leaving later
						// tags and values on the same line in place.
						realMsgBody = realMsgBody.replaceAll("<br[^>]*>", "");
						realMsgBody = realMsgBody.replaceAll("<BR[^>]*>", "");
					}

					DocumentBuilderFactory df = DocumentBuilderFactory
							.newInstance();
					// Merges CDATA into text so the value loop below sees it as TEXT_NODE.
					df.setCoalescing(true); // Convert CDATA to Text nodes
					// Do not resolve external entities or DTDs from the mail content
					df.setFeature("http://xml.org/sax/features/external-general-entities", false);
					df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					df.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder db = df.newDocumentBuilder();

					// Encoded as UTF-8 with no XML declaration, so the parser's UTF-8 default
					// matches.
					byte[] theBytes = realMsgBody.getBytes("UTF-8");
					InputStream in = new ByteArrayInputStream(theBytes);
					Document d = db.parse(in);
					if (d != null)
					{
						// Reads only direct children of the MAXIMOEMAILCONTENT root. Deeper
						// elements are ignored.
						NodeList list = d.getChildNodes();
						// assume for now max this nested by two. Need to
						// implement generic recursive search also to pick up
						// all possible matches.
						for (int i = 0; i < list.getLength(); i++)
						{
							Node n = list.item(i);
							if (n != null)
							{
								if (n.getNodeType() == Node.ELEMENT_NODE)
								{
									String element = n.getNodeName();
									if (element
											.equalsIgnoreCase("MAXIMOEMAILCONTENT"))
									{
										NodeList childList = n
												.getChildNodes();
										for (int j = 0; j < childList
												.getLength(); j++)
										{
											Node childN = childList.item(j);
											if (childN != null)
											{
												if (childN.getNodeType() == Node.ELEMENT_NODE)
												{
													String childElement = childN
															.getNodeName();
													if (childElement != null)
														childElement = childElement
																.trim();
													// An element with no text child is stored as " ".
													// With several text children, the last one wins.
													String value = " ";
													NodeList children = childN
															.getChildNodes();
													for (int k = 0; k < children
															.getLength(); k++)
													{
														Node child = children
																.item(k);
														if (child.getNodeType() == Node.TEXT_NODE)
														{
															Text text = (Text) child;
															value = text.getData();
															if (value != null)
																value = value
																		.trim();
														}
													}
													msgHash.put(childElement,
															value);
												}
											}
										}
									}
								}
							}
						}
					}
					break;
				}
			}

			return msgHash;
		}
		catch (Exception e)
		{
			Object[] params = { new Long(uniqueId) };
			throw new LSNRParseException("emaillstner", "parsereadmsg", params,
					e);
		}
	}

	/**
	 * Gets the where condition that a query type message would contain.
	 * 
	 * @param inboundComm
	 * @return
	 * @throws LSNRParseException
	 */
	public String getWhereClauseForQuery(MboRemote inboundComm, int formatMode)
			throws LSNRParseException
	{
		String whereStr = null;

		long uniqueId = 0;

		try
		{
			uniqueId = inboundComm.getUniqueIDValue();
			
			if (msgHash == null)
			{
				// do the parsing for the attribute value pairs
				readFormattedMessageToHashtable(inboundComm, formatMode);
			}

			if (msgHash != null)
			{
				whereStr = msgHash
						.get("LSNRWHERECONDITION");
			}

			return whereStr;
		}
		catch (Exception e)
		{
			Object[] params = { new Long(uniqueId) };
			// This exception is thrown without the cause, unlike the other methods.
			throw new LSNRParseException("emaillstner", "parsewhereclause",
					params);
		}
	}

	/**
	 * Gets the result set columns that a query type mail message would contain.
	 * 
	 * @param inboundComm
	 * @return
	 * @throws LSNRParseException
	 */
	public String getResultColumnsForQuery(MboRemote inboundComm, int formatMode)
			throws LSNRParseException
	{
		String resultStr = null;

		long uniqueId = 0;

		try
		{
			uniqueId = inboundComm.getUniqueIDValue();
			
			if (msgHash == null)
			{
				// do the parsing for the attribute value pairs
				readFormattedMessageToHashtable(inboundComm, formatMode);
			}

			if (msgHash != null)
			{
				resultStr = msgHash.get("LSNRRESULTCOLUMNS");
			}

			return resultStr;
		}
		catch (Exception e)
		{
			Object[] params = { new Long(uniqueId) };
			throw new LSNRParseException("emaillstner", "parseresultcols",
					params, e);
		}
	}

}
