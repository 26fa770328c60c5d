/*
 * Splits a JDBC URL into host, port, SID and type for the getters and is* checks. The constructor
 * rejects null and calls parse, which picks a vendor method by prefix. Each method slices the
 * string at fixed separators and passes the whole URL to genericXmlParsing when the shape does not
 * fit. That fallback reads regex templates from jdbcdriverparser.xml under the home directory and
 * uses the first whose host group matches. Results live in the instance fields, so one instance
 * describes one URL; every rejection surfaces as InvalidURLException.
 */
package com.seldelor.platform.util;

import com.seldelor.platform.logger.LogFactory;
import com.seldelor.platform.logger.Logger;
import com.seldelor.platform.util.messages.PlatformUtilLocalizedMessages;
import com.seldelor.platform.xml.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.Document;

/**
 * This is a URL parser. It extracts the host, port and SID parts like: <br>
 * 
 * <pre>
 *  jdbc:oracle:oci8:@:host:port:sid
 *</pre>
 */
public class JDBCDriverURLParser
{
    public static final Logger log_ = LogFactory.getLogger(JDBCDriverURLParser.class);

    private String host_;
    private String port_;
    private String sid_;
    private String type_;
    /**
     * Set only by genericXmlParsing from the template's type group; it lets isDB2 recognise URLs
     * that were parsed through the XML fallback.
     */
    private String type2_;

    /**
     * Searched anywhere in the URL, not only as a prefix.
     */
    public static final String ORACLE_PREFIX = ":oracle";
    public static final String ORACLE_OCI9 = ":oracle:oci9:";
    public static final String ORACLE_OCI8 = ":oracle:oci8:";
    public static final String ORACLE_OCI7 = ":oracle:oci7:";
    public static final String ORACLE_THIN = ":oracle:thin:";
    public static final String SYBASE_PREFIX = "jdbc:sybase";
    public static final String DB2_PREFIX = "jdbc:db2:";
    public static final String DB2_PREFIX1 = "jdbc:db2://";
    /**
     * Used when the short DB2_PREFIX form gives no port.
     */
    public static final String DB2_DEFAULT_PORT = "50000";
    public static final String SQLSERVER_PREFIX = "jdbc:microsoft:sqlserver://";

    public JDBCDriverURLParser(String url) throws InvalidURLException
    {
        log_.debug("parsing for url=" + url);
        if (url == null)
        {
            throw new InvalidURLException(PlatformUtilLocalizedMessages.getString("PLATFORM.UTIL.E.42"));
        }
        parse(url);
    }

    /**
     * Returns the host string.
     */
    public String getHost()
    {
        return host_;
    }

    /**
     * Returns the port string.
     */
    public String getPort()
    {
        return port_;
    }

    /**
     * Returns the SID string.
     */
    public String getSID()
    {
        return sid_;
    }

    /**
     * Returns type of URL like :oracle:oci8:.
     */
    public String getType()
    {
        return type_;
    }

    /**
     * Returns if this URL is an Oracle URL.
     */
    public boolean isOracle()
    {
        // type_ can stay null when the generic parser finds a template without a type, making
        // these checks return false.
        return (type_ != null && type_.indexOf(ORACLE_PREFIX) >= 0);
    }

    /**
     * Returns if this URL is an Sybase URL.
     */
    public boolean isSybase()
    {
        return (type_ != null && type_.startsWith(SYBASE_PREFIX));
    }
    
    public boolean isDB2()
    {
    	// True either for the fixed prefix or when the XML template's type group captured db2 in
    	// any letter case.
    	return ((type_ != null && type_.startsWith(DB2_PREFIX)) || "db2".equalsIgnoreCase(type2_));
    }
    
    /**
     * Returns if this URL is an SQL Server URL.
     */
    public boolean isSqlServer()
    {
        return (type_ != null && type_.startsWith(SQLSERVER_PREFIX));
    }

    /*package*/void parse(String url) throws InvalidURLException
    {
        // Order matters: ORACLE_PREFIX is searched anywhere, so any URL containing it goes to
        // oracleParse even if it also starts with another prefix. Other URLs starting with jdbc:
        // go straight to the XML templates, and the rest are rejected.
        if (url.indexOf(ORACLE_PREFIX) >= 0)
        {
            log_.debug("parsing oracle");
            oracleParse(url);
        }
        else if (url.startsWith(SYBASE_PREFIX))
        {
            log_.debug("parsing sybase");
            sybaseParse(url);
        }
        else if (url.startsWith(DB2_PREFIX))
        {
            log_.debug("parsing db2");
            db2Parse(url);
        }
        else if (url.startsWith(SQLSERVER_PREFIX))
        {
            log_.debug("parsing sql");
            sqlServerParse(url);
        }
        else if (url.startsWith("jdbc:"))
        {
            log_.debug("genericXMLURL parser");
            genericXmlParsing(url);
        }
        else
        {
            Object[] params = { url };
            throw new InvalidURLException(PlatformUtilLocalizedMessages.getFormattedString("PLATFORM.UTIL.E.1", params));
        }
    }

    /*package*/void sqlServerParse(String url) throws InvalidURLException
    {
        type_ = SQLSERVER_PREFIX;
        // A URL that is exactly the prefix has no host at all, so it is rejected rather than sent
        // to the templates.
        if (type_.length() == url.length())
        {
            throw new InvalidURLException(url);
        }
        String part = url.substring(type_.length());
        int i = part.indexOf(":");
        // No colon, or nothing after it, leaves no port to read, so the templates decide. type_ is
        // already set, but a matching template overwrites it.
        if (i == -1)
        {
            log_.debug("not matched code supported sql url types, trying to parse thru xml");
            genericXmlParsing(url);
            return;
        }
        if (part.length() == i + 1)
        {
            log_.debug("not matched code supported db2 sql url types, trying to parse thru xml");
            genericXmlParsing(url);
            return;
        }

        host_ = part.substring(0, i);
        
        part = part.substring(i + 1);

        i = part.indexOf(";");
        if (i == -1)
        {
            port_ = part;
        }
        else
        {
            port_ = part.substring(0, i);
        }
        sid_ = null;
    }
    
	/*package*/void db2Parse(String url) throws InvalidURLException {
    	// Two shapes are handled: the network form with // and the short form split on colons.
    	if (url.indexOf(DB2_PREFIX1) >= 0) {
	        type_ = DB2_PREFIX1;
	        if (type_.length() == url.length()) {
	            throw new InvalidURLException(url);
	        }
    	        
	        String part = url.substring(type_.length());
	        int i = part.indexOf(":");
	        if (i == -1){
	            log_.debug("not matched code supported db2 url types, trying to parse thru xml");
	            genericXmlParsing(url);
	            return;
	        }
	        if (part.length() == i + 1){
	        	log_.debug("not matched code supported db2 url types, trying to parse thru xml");
	            genericXmlParsing(url);
	            return;
	       }        
	        
	        host_ = part.substring(0, i);
	        part = part.substring(i + 1);
	
	        i = part.indexOf("/");
	        if (i == -1){
	        	log_.debug("not matched code supported db2 url types, trying to parse thru xml");
	            genericXmlParsing(url);
	            return;
	        }
        
	        port_ = part.substring(0, i);
    		sid_ = null;
	    }
	    else {
	   		// Example: jdbc:db2:SAMPLE splits into exactly three tokens, so the third becomes
	   		// host_ and the port defaults to 50000; any other count, such as from an extra colon,
	   		// goes to the templates.
	   		String[] parts = url.split(":");
	    	if(parts!=null && parts.length==3) {
	    		type_ = DB2_PREFIX;
	    		host_ = parts[2];
	    		port_ = DB2_DEFAULT_PORT;
	    	} else {
	    		log_.debug("not matched code supported db2 url types, trying to parse thru xml");
				genericXmlParsing(url);
	    	}
	    }
    }

    /*package*/void sybaseParse(String url) throws InvalidURLException
    {
        type_ = SYBASE_PREFIX;
        if (type_.length() == url.length())
        {
            throw new InvalidURLException(url);
        }
        // The +1 skips the colon after the prefix. Example: jdbc:sybase:Tds:dbhost:5000/db?opt=1
        // yields the tokens Tds, dbhost and 5000/db?opt=1; the host is the second token and the
        // port is the third cut at '?' and then '/', giving 5000.
        String[] tokens = url.substring(type_.length() + 1).split(":");
        if (tokens.length != 3)
        {
            log_.debug("not matched code supported sybase url types, trying to parse thru xml");
            genericXmlParsing(url);
            return;
        }
        host_ = tokens[1];
        int i = tokens[2].indexOf("?");
        if (i != -1)
        {
            tokens[2] = tokens[2].substring(0, i);
        }
        i = tokens[2].indexOf("/");
        if (i != -1)
        {
            tokens[2] = tokens[2].substring(0, i);
        }
        port_ = tokens[2];
        sid_ = null;
    }

    /*package*/void oracleParse(String url) throws InvalidURLException
    {
        // URLs are like jdbc:oracle:oci8:@:host:port:sid
        if (url.indexOf(ORACLE_OCI9) >= 0)
        {
            // Markers are checked in the order OCI9, OCI8, OCI7, thin, and the first one found
            // sets type_.
            type_ = ORACLE_OCI9;
        }
        else if (url.indexOf(ORACLE_OCI8) >= 0)
        {
            type_ = ORACLE_OCI8;
        }
        else if (url.indexOf(ORACLE_OCI7) >= 0)
        {
            type_ = ORACLE_OCI7;
        }
        else if (url.indexOf(ORACLE_THIN) >= 0)
        {
            type_ = ORACLE_THIN;
        }
        else
        {
        	log_.debug("not matched code supported oracle url types, trying to parse thru xml");
            genericXmlParsing(url);
            return;
        }
        if (type_.length() == url.length())
        {
            throw new InvalidURLException(url);
        }
        String[] tokens = url.split(":");
        if (tokens.length < 3)
        {
        	log_.debug("not matched code supported oracle url types, trying to parse thru xml");
            genericXmlParsing(url);
            return;
        }
        // Only the last three colon-separated tokens are read. Example:
        // jdbc:oracle:thin:@dbhost:1521:ORCL splits into jdbc, oracle, thin, @dbhost, 1521, ORCL,
        // giving host dbhost once the leading @ is dropped, port 1521 and SID ORCL.
        int len = tokens.length;
        host_ = tokens[len - 3];
        if (host_.indexOf("@") == 0)
        {
            host_ = host_.substring(1);
        }
        port_ = tokens[len - 2];
        sid_ = tokens[len - 1];
    }

    String match(String url, String template, Integer groupCount)
    {
        // The pattern is compiled on each call, and find lets the template match anywhere in the
        // URL rather than the whole string.
        Pattern p = Pattern.compile(template);
        Matcher m = p.matcher(url);
        if (m.find())
        {
            String match = null;
            // Null comes back when nothing matches, when groupCount is null, or when it exceeds
            // the pattern's group count; group 0 would be the whole match.
            if (groupCount != null && (groupCount.intValue() <= m.groupCount()))
            {
                match = m.group(groupCount.intValue());
                log_.debug("value for group-" + groupCount.intValue() + " is " + match);
            }
            else
            {
                log_.debug("groupCount is null or < than total groupcount");
            }
            return match;
        }
        return null;
    }

    // reads the file and tries to match the url with the given template
    private static final String JDBC_DRIVER_PARSER_XML = Props.getHome() + "/etc/" + "jdbcdriverparser.xml";

    void genericXmlParsing(String url) throws InvalidURLException
    {

        File file = new File(JDBC_DRIVER_PARSER_XML);
        try
        {
            String content = readTextFile(file, "UTF-8");
            XMLUtils xmlUtil = new XMLUtils(content);
            Document doc = xmlUtil.toDom();
            String query = "/drivers/db";
            JXPathContext context = JXPathContext.newContext(doc);
            context.setLenient(true);
            Iterator itr = context.iteratePointers(query);
            // Templates are tried in document order and the loop stops at the first whose host
            // group matches, so an earlier, looser template shadows later ones.
            while (itr.hasNext())
            {
                Object objIterator = itr.next();
                String dbName = (String) context.getValue(objIterator + "/@name");
                log_.debug("testing against db name = " + dbName);
                // Children are looked up again by name rather than from the current pointer, so
                // two db entries with the same name both read the first one's children. A db with
                // no regularexp makes next() throw, which the outer catch turns into
                // InvalidURLException.
                Iterator itr3 = context.iteratePointers(query + "[@name='" + dbName + "']/regularexp");
                Object tobj = itr3.next(); // taking the first regexp tag.
                String regexp = (String) context.getValue(tobj + "/@value");
                log_.debug("regexp=" + regexp);

                String hostgroup = (String) context.getValue(tobj + "/@hostgroup");
                log_.debug("hostgroup=" + hostgroup);
                String typegroup = (String) context.getValue(tobj + "/@typegroup");
                log_.debug("typegroup=" + typegroup);
                String portgroup = (String) context.getValue(tobj + "/@portgroup");
                log_.debug("portgroup=" + portgroup);
                String sidgroup = (String) context.getValue(tobj + "/@sidgroup");
                log_.debug("hostgroup=" + sidgroup);

                // new Integer throws NumberFormatException when hostgroup is missing or not a
                // number, which also ends in InvalidURLException.
                host_ = match(url, regexp, new Integer(hostgroup));
                if (host_ == null)
                {
                    log_.debug("not matched, going to next template");
                    continue;
                }
                else
                {
                    log_.debug("got host=" + host_);
                }
                // port's matched part may be null. so no need to get exception
                // if matched part is not there.
                if ((portgroup != null) && !(portgroup.equals("")))
                {
                    port_ = match(url, regexp, new Integer(portgroup));
                }
                // With no port group, or when it captured nothing, the default attribute of the
                // first port element is used; with no port element the port stays null.
                if (port_ == null)
                {
                    log_.debug("port is null");
                    try
                    {
                        itr3 = context.iteratePointers(query + "[@name='" + dbName + "']/port");
                        tobj = itr3.next(); // take the first default port. if
                        // any
                        String defaultport = (String) context.getValue(tobj + "/@default");
                        log_.debug("default port=" + defaultport);
                        port_ = defaultport;
                    }
                    catch (NoSuchElementException nse)
                    {
                        log_.debug("port not there");
                        port_ = null;
                    }
                }

                // SID's matched part may be null. so no need to get exception
                // if matched part is not there.
                if ((sidgroup != null) && !(sidgroup.equals("")))
                {
                    sid_ = match(url, regexp, new Integer(sidgroup));
                }
                // Same fallback as the port, using the first sid element's default attribute.
                if (sid_ == null)
                {
                    log_.debug("sid is null");
                    try
                    {
                        itr3 = context.iteratePointers(query + "[@name='" + dbName + "']/sid");
                        tobj = itr3.next(); // take the first default sid. if any
                        String defaultsid = (String) context.getValue(tobj + "/@default");
                        log_.debug("default sid=" + defaultsid);
                        sid_ = defaultsid;
                    }
                    catch (NoSuchElementException nse)
                    {
                        log_.debug("sid not there");
                        sid_ = null;
                    }
                }
                String type = null;
                try
                {
                    itr3 = context.iteratePointers(query + "[@name='" + dbName + "']/type");
                    tobj = itr3.next(); // take the first type. if any
                    type = (String) context.getValue(tobj + "/@name");
                    log_.debug("type=" + type);
                }
                catch (NoSuchElementException nse)
                {
                    log_.debug("type not there");
                    type = null;
                }
                // The type is the type element's name followed by the captured group, which is
                // also kept in type2_ for isDB2. With a type group but no type element, string
                // concatenation makes type_ begin with the text null.
                if ((typegroup != null) && !(typegroup.equals("")))
                {
                    type2_ = match(url, regexp, new Integer(typegroup));
                    type_ = type + type2_;
                }
                else
                {
                    type_ = type;
                }
                log_.debug("type=" + type_ + ",host=" + host_ + ",port=" + port_ + ",sid=" + sid_);
                break;
            }

            // The loop leaves host_ null only when no template matched; this exception is caught
            // below and rethrown as a new InvalidURLException after logging.
            if (host_ == null)
            {
                log_.debug("templates not matched properly, throwing exception");
                throw new InvalidURLException(url);
            }
        }
        catch (Exception e)
        {
            // Every failure, whether from reading the file, parsing the XML, looking up templates
            // or the no-match case above, ends as InvalidURLException carrying the URL.
            Object[] params = { e.getMessage() };
            log_.error(PlatformUtilLocalizedMessages.getFormattedString("PLATFORM.UTIL.E.2", params));
            e.printStackTrace();
            throw new InvalidURLException(url);
        }
    }

    public static String readTextFile(File file) throws IOException
    {
        return readTextFile(file, null);
    }

    public static String readTextFile(File file, String encoding) throws IOException
    {

        BufferedReader in;
        // A null or empty encoding falls back to FileReader and the platform default charset.
        if ((encoding == null) || (encoding.length() == 0))
        {
            in = new BufferedReader(new FileReader(file));
        }
        else
        {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
        }
        StringBuffer buf = new StringBuffer();
        String line;
        // readLine strips line endings and each line gets '\n' back, so CRLF files come back with
        // LF and the result ends with a newline unless the file is empty.
        while ((line = in.readLine()) != null)
        {
            buf.append(line);
            buf.append('\n');
        }
        in.close();
        return buf.toString();
    }

    void genericURLParse(String url) throws InvalidURLException
    {
        // The first form needs exactly four colon-separated parts with SID@host in the third:
        // parts jdbc, t, ORCL@dbhost and 1521 give type t, SID ORCL, host dbhost and port 1521.
        // Without '@', host and SID are left as they were, and a wrong part count sets nothing and
        // throws nothing.
        if (url.indexOf("ariba_") >= 0)
        {
            String[] parts = url.split(":");
            if ((parts != null) && (parts.length == 4))
            {
                type_ = parts[1];
                String hoststr = parts[2];
                int atindex = hoststr.indexOf("@");
                if (atindex >= 0)
                {
                    host_ = hoststr.substring(atindex + 1);
                    sid_ = hoststr.substring(0, atindex);
                }
                port_ = parts[3];
            }
        }
        else if (url.indexOf(":bea") >= 0 && (url.indexOf("TNSNamesFile")<0))
        {
            // The second form cuts everything from the first ';' before splitting and needs at
            // least five parts: parts jdbc, x, y, //dbhost, 1521 give type x:y, host dbhost after
            // the last '/', and port 1521.
            int paramindex = url.indexOf(';');
            String params = null;
            if (paramindex >= 0)
            {
                params = url.substring(paramindex);
                url = url.substring(0, paramindex);
            }

            String[] parts = url.split(":");
            if ((parts != null) && (parts.length >= 5))
            {
                type_ = parts[1] + ":" + parts[2];
                String hoststr = parts[3];
                int slashindex = hoststr.lastIndexOf("/");
                if (slashindex >= 0)
                {
                    host_ = hoststr.substring(slashindex + 1);
                }
                port_ = parts[4];
            }
        }
        else
        {
            throw new InvalidURLException(url);
        }
    }
}
