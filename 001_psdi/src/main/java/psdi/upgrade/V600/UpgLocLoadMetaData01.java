/*
 * Runs a one-time database upgrade step that rewrites domain values to localized text and carries
 * each change into the places that store those values. process calls the steps in a fixed order:
 * it commits, restores SEARCHTYPE codes, runs single-line statements from BeforeTranslation.sql,
 * applies old-to-new value pairs from a per-language text file, then copies domain ids from
 * maxattributecfg into maxattribute. Each value pair goes through updateVL, which changes the
 * domain table and then calls updateRelatedTablesForDomainID, which rewrites matching system
 * variables and every persistent column bound to that domain. Related columns are looked up once
 * per domain id and kept in a map for the life of the object.
 */
package psdi.upgrade.V600;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import psdi.configure.CommonShell;
import psdi.configure.UpgConstants;
import psdi.configure.UpgTemplate;

public class UpgLocLoadMetaData01 extends UpgTemplate implements UpgConstants {

	/**
	 * Maps a domain id to an ArrayList of "OBJECTNAME ATTRIBUTENAME" strings, filled on the first
	 * lookup by getRelatedTablesForDomainID and reused afterward, including lists left empty or
	 * partial when the query failed.
	 */
	private HashMap relatedTablesForDomainID = new HashMap();  
    /**
     * When true, getRelatedTablesForDomainID prints each related column it finds to standard
     * output.
     */
    private boolean debug = false; // for testing and debug purpose
	
	public UpgLocLoadMetaData01(CommonShell shell) throws Exception  {
		super(shell);
	}

	/**
	 * getRelatedTablesForDomainID reads maxattribute.domainid, so lookups made while the text file
	 * is applied see those ids before handleDomainID replaces them with the maxattributecfg
	 * values; returns true whenever no step throws.
	 */
	public boolean process() throws Exception  {
		addMissingVLName();
		handleSpeicalCases();
		ReadSQLThenHandle();
		ReadTxtThenHandle();
		handleDomainID();
		return true;
	}
	
	public void handleSpeicalCases() throws Exception {
		//Reset searchtype values that were translated from the SEARCHTYPE synonymdomain back to their MAXVALUE.
		doSql("update maxattribute set searchtype ='EXACT' where searchtype =(select value from synonymdomain where domainid = 'SEARCHTYPE' and maxvalue = 'EXACT' and defaults = 1)");
		doSql("update maxattribute set searchtype ='NONE' where searchtype =(select value from synonymdomain where domainid = 'SEARCHTYPE' and maxvalue = 'NONE' and defaults = 1)");
		doSql("update maxattribute set searchtype ='WILDCARD' where searchtype =(select value from synonymdomain where domainid = 'SEARCHTYPE' and maxvalue = 'WILDCARD' and defaults = 1)");		
		doSql("update maxattribute set searchtype ='TEXT' where searchtype =(select value from synonymdomain where domainid = 'SEARCHTYPE' and maxvalue = 'TEXT' and defaults = 1)");

		doSql("update maxattributecfg set searchtype ='EXACT' where searchtype =(select value from synonymdomain where domainid = 'SEARCHTYPE' and maxvalue = 'EXACT' and defaults = 1)");
		doSql("update maxattributecfg set searchtype ='NONE' where searchtype =(select value from synonymdomain where domainid = 'SEARCHTYPE' and maxvalue = 'NONE' and defaults = 1)");
		doSql("update maxattributecfg set searchtype ='WILDCARD' where searchtype =(select value from synonymdomain where domainid = 'SEARCHTYPE' and maxvalue = 'WILDCARD' and defaults = 1)");		
		doSql("update maxattributecfg set searchtype ='TEXT' where searchtype =(select value from synonymdomain where domainid = 'SEARCHTYPE' and maxvalue = 'TEXT' and defaults = 1)");
				
		// Must run after the eight updates above, because their subqueries read
		// synonymdomain.value; afterwards a default row with maxvalue WILDCARD also has value
		// WILDCARD, so stored codes and synonym values agree.
		doSql("update synonymdomain set value=maxvalue where domainid='SEARCHTYPE' and defaults=1");
		
		doSql("commit");
	}
	/**
	 * Only issues a commit through doSql, so anything pending before the other steps is committed
	 * first.
	 */
	public void addMissingVLName() throws Exception {
		doSql("commit");
	}
	/** 
	 * Update the database based on the statements in BeforeTranslation.sql
	*/
	private void ReadSQLThenHandle() throws FileNotFoundException, IOException, Exception{
		String nextline = null;        
		String rootDirName = getRootDirName();
		try {
			// Resolved under the directory returned by getRootDirName, e.g. root C:/app gives
			// C:/app/classes/psdi/upgrade/V600/BeforeTranslation.sql; a missing file only logs a
			// message.
			String ScriptName = rootDirName+"/classes/psdi/upgrade/V600/BeforeTranslation.sql";
			File scriptFile = new File(ScriptName);
			if (!scriptFile.exists()) {
				showMsg("There is no BeforeTranslation.sql. No extra update is needed.");
				return;
			}
			
			if (scriptFile.exists()) {
				showTime("Update database based on scripts: "+ScriptName);
				BufferedReader in = new BufferedReader(new InputStreamReader (new FileInputStream(scriptFile),"UTF-8"));
				// A statement must fit on one line: any line without "//" whose lowercase text
				// contains update, delete or insert anywhere is sent whole to doSql, other lines
				// including blank ones are ignored, and one commit follows the whole file.
				while ( (nextline=in.readLine())!= null ) {
					//lines containing "//" are skipped
					if ((nextline.indexOf("//")==-1) && ((nextline.toLowerCase().indexOf("update")!= -1) || (nextline.toLowerCase().indexOf("delete")!= -1) || (nextline.toLowerCase().indexOf("insert")!= -1)))
					    doSql(nextline);
				}
				doSql("commit");
				in.close();
			}

		} catch (IOException e) {
			// Read errors are rethrown unchecked with the root directory appended, which puts the
			// searched location into the message.
			throw new RuntimeException(e + "\n"+rootDirName);  
		}    
	}    
	
	/**
	 * Applies value translations from l10n_vl_<base language>.txt, one comma-separated record per
	 * line: alndomain,DOMAINID,new,old or synonymdomain,DOMAINID,MAXVALUE,new,old. Lines
	 * containing "//" or no comma are skipped, fields are trimmed, values cannot contain commas,
	 * and a line with too few fields makes the array index throw. Rows whose first field is
	 * neither table name are ignored.
	 */
	private void ReadTxtThenHandle() throws FileNotFoundException, IOException, Exception{
		String nextline = null;        
		String rootDirName = getRootDirName();
		try {
			// If getLangCode finds no BASELANGUAGE row it returns null, and the name becomes
			// l10n_vl_null.txt.
			String ScriptName = rootDirName+"/classes/psdi/upgrade/V600/l10n_vl_"+getLangCode()+".txt";
			File scriptFile = new File(ScriptName);
			if (!scriptFile.exists()) {
				showMsg("There is no l10n_vl_"+getLangCode()+".txt file . No need to update anything.");
				return;
			}
			
			if (scriptFile.exists()) {
				BufferedReader in = new BufferedReader(new InputStreamReader (new FileInputStream(scriptFile),"UTF-8"));
				while ( (nextline=in.readLine())!= null ) {
					if ((nextline.indexOf("//")==-1) && (nextline.indexOf(",")!= -1)){
				    	String[] line = nextline.split(",");
				    	if ((line[0]).trim().compareTo("alndomain")==0) {
				    		// Field 2 is the new value and field 3 the old one, both with quotes
				    		// doubled for SQL; the domain id is escaped later inside updateVL.
				    		updateVL((line[0]).trim(),(line[1]).trim(),fixSpecialChars((line[2]).trim()),fixSpecialChars((line[3]).trim()));
				    	}
				    	if ((line[0]).trim().compareTo("synonymdomain")==0) {
				    		// For synonym rows field 2 is the maxvalue that narrows the match,
				    		// field 3 the new value and field 4 the old.
				    		updateVL((line[0]).trim(),(line[1]).trim(),(line[2]).trim(),fixSpecialChars((line[3]).trim()),fixSpecialChars((line[4]).trim()));
				    	}
					}
				}
				in.close();
			}

		} catch (IOException e) {
			throw new RuntimeException(e + "\n"+rootDirName);  
		}    
	}    
	
	/**
	 * Renames one value in an alndomain-style table, commits at once, then pushes the same rename
	 * into related variables and columns; e.g. updateVL("alndomain","X","B","A") changes value A
	 * to B for domain X. newData and oldData arrive already quote-doubled and tbname is inserted
	 * as given.
	 */
	private void updateVL(String tbname,String domainid,String newData,String oldData) throws Exception {
		doSql("update "+tbname+" set value = '"+newData+"' where value = '"+oldData+"' and domainid= '"+escapeQuotes(domainid)+"'");
		doSql("commit");
		updateRelatedTablesForDomainID(domainid, oldData, newData);
	}
	
	/**
	 * Same as the four-argument form but also requires maxvalue to match, so only the synonym for
	 * that internal value is renamed even when several synonyms share the old text.
	 */
	private void updateVL(String tbname,String domainid,String maxvalue,String newData,String oldData) throws Exception {
		doSql("update "+tbname+" set value = '"+newData+"' where value = '"+oldData+"' and domainid= '"+escapeQuotes(domainid)+"' and maxvalue = '"+escapeQuotes(maxvalue)+"'");		
		doSql("commit");
		updateRelatedTablesForDomainID(domainid, oldData, newData);
	}
	
	/**
	 * Rewrites saved query clauses of applications whose lowercased main table equals tbName, so
	 * tbName must be lowercase to match; a clause changes only if its lowercase text contains
	 * colName and it contains the quoted old value. Example: status='A' with oldVL A and newVL B
	 * becomes status='B', then its quotes are doubled for the update literal. An SQLException is
	 * printed and ends the scan.
	 */
	public void handleQUERY(String tbName,String colName,String oldVL,String newVL) throws Exception {
		//Update Query.clause for all applications which are associated with the tbName    
		String clause = "";
		String app = "";
		String clausename = "";
		try {
			Statement stmt_Query = getDbConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			String sql = "Select t1.app,t1.clausename, t1.clause from query t1, maxapps t2 where t1.app=t2.app and lower(t2.maintbname)='"+escapeQuotes(tbName)+"' and t1.clause is not null";
			ResultSet rsQ = stmt_Query.executeQuery(sql);
			while (rsQ.next()) {
				app = rsQ.getString("app");
				clausename = rsQ.getString("clausename");
				clause = rsQ.getString("clause");
				if (!nullString(clause)) {
					if (clause.toLowerCase().indexOf(colName) != -1 ) {
						if (clause.indexOf("'"+oldVL+"'") != -1) {
							// replaceAll treats the quoted old value as a regular expression and
							// the new one as a replacement string.
							clause = clause.replaceAll("'"+oldVL+"'","'"+newVL+"'");
							clause = fixSpecialChars(clause);
							doSql("update query set clause='"+clause+"' where app='"+escapeQuotes(app)+"' and clausename='"+escapeQuotes(clausename)+"'");
						}
					}
				}
			}
			rsQ.close();
			stmt_Query.close();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}   
	}
	
	/**
	 * Same matching and rewrite as handleQUERY, applied to workflow node conditions of processes
	 * whose object is tbName; each row is updated by its nodeid and processname.
	 */
	public void handleWFCONDITION(String tbName,String colName,String oldVL,String newVL) throws Exception {
		//Update WFCONDITION.condition for all processnames which are associated with the tbName    
		String processName = "";
		String condition = "";
		try {
			Statement stmt_wfcond = getDbConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			String sql = "select t1.nodeid,t1.processname,t1.condition from wfcondition t1, wfprocess t2 where t1.processname=t2.processname and lower(t2.objectname)='"+escapeQuotes(tbName)+"' and t1.condition is not null";
			ResultSet rsWF = stmt_wfcond.executeQuery(sql);
			while (rsWF.next()) {
				int nodeId = rsWF.getInt("nodeid");
				processName = rsWF.getString("processname");
				condition = rsWF.getString("condition");
				if (!nullString(condition)) {
					if (condition.toLowerCase().indexOf(colName) != -1){
						if (condition.indexOf("'"+oldVL+"'") != -1) {
							condition = condition.replaceAll("'"+oldVL+"'","'"+newVL+"'");
							condition = fixSpecialChars(condition);
							doSql("update wfcondition set condition='"+condition+"' where nodeid="+nodeId+" and processname='"+escapeQuotes(processName)+"'");
						}
					}
				}
			}
			rsWF.close();
			stmt_wfcond.close();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}   
	}  

	/**
	 * Unlike the two methods above, this changes an action's condition only when the whole
	 * condition equals oldVL, issuing one update per action of a process on tbName whose condition
	 * is not null; the update's where clause, not the fetched value, decides whether anything
	 * changes.
	 */
	public void handleWFActionList(String tbName,String oldVL,String newVL) throws Exception {
		//Update WFAction.condition for all processnames which are associated with the tbName    
		String action = "";
		String condition = "";
		String processName = "";
		try {
			Statement stmt_wfcond = getDbConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			String sql = "select t1.action,t1.condition, t1.processname from wfaction t1, wfprocess t2 where t1.processname=t2.processname and lower(t2.objectname)='"+escapeQuotes(tbName)+"' and t1.condition is not null";
			ResultSet rsWF = stmt_wfcond.executeQuery(sql);
			while (rsWF.next()) {
				action = rsWF.getString("action");
				condition = rsWF.getString("condition");
				processName = rsWF.getString("processname");
				if (!nullString(condition)) {
					doSql("update wfaction set condition='"+newVL+"' where condition='"+oldVL+"' and processname='"+escapeQuotes(processName)+"' and action='"+escapeQuotes(action)+"'");
				}
			}
			rsWF.close();
			stmt_wfcond.close();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}   
	}  
	
	/**
	 * Copies domainid for every maxattributecfg row onto the maxattribute row with the same object
	 * and attribute, writing SQL null when the configured id is null; no commit is issued here,
	 * and an SQLException is printed and stops the remaining rows.
	 */
	public void handleDomainID() throws Exception {
		//Update maxattribute.domainid with the domainid from maxattributecfg
		String objectname = "";
		String attributename = "";
		String domainid = "";
		try {
			Statement stmt_maxatt = getDbConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			String sql = "select objectname, attributename, domainid from maxattributecfg";
			ResultSet rsWF = stmt_maxatt.executeQuery(sql);
			while (rsWF.next()) {
				objectname = rsWF.getString("objectname");
				attributename = rsWF.getString("attributename");
				domainid = rsWF.getString("domainid");
				if (nullString(domainid)) {
					doSql("update maxattribute set domainid=null where objectname='"+escapeQuotes(objectname)+"' and attributename = '"+escapeQuotes(attributename)+"'");
				} else{
					doSql("update maxattribute set domainid='"+escapeQuotes(domainid)+"' where objectname='"+escapeQuotes(objectname)+"' and attributename = '"+escapeQuotes(attributename)+"'");
				}
			}
			rsWF.close();
			stmt_maxatt.close();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}    
	}
	
	/**
	 * Prefixes the message with the current date and time as Date.toString formats it.
	 */
	public void showTime(String str){
		Date now = new Date();
		showMsg(now.toString()+" "+str);
	}    
	
	/**
	 * Only null counts; an empty string returns false.
	 */
	public boolean nullString(String str)
	{
		if (str == null)
			return true;
		return false;
	}   
	
	/**
	 * Doubles every single quote, then collapses each run of four quotes to two, so input that was
	 * already doubled ends doubled once: O'Neil gives O''Neil, and O''Neil becomes O''''Neil after
	 * the first step and O''Neil after the second.
	 */
	public String fixSpecialChars(String str) {
		//"'" is a special char in the sql, translate them to "''"
		String temp = str.replaceAll("'","''");
		return temp.replaceAll("''''","''");
	}
	
	/**
	 * Doubles single quotes for use inside an SQL literal; null stays null.
	 */
	private String escapeQuotes(String str) {
		if (str == null)
			return null;
		return str.replaceAll("'","''");
	}
	
	/**
	 * Returns the BASELANGUAGE value from maxvars, the last row read if there are several; any
	 * error is printed and null is returned.
	 */
	private String getLangCode()
	{
		String langCode = null;
		Statement langStatement = null;
		ResultSet checkLangCode = null;
		try
		{
			langStatement = getDbConnection().createStatement();
			checkLangCode = langStatement.executeQuery("select varvalue from maxvars where varname='BASELANGUAGE'");
			while(checkLangCode.next())
				langCode = checkLangCode.getString(1);
			checkLangCode.close();
			langStatement.close();
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
		return langCode;
	}    
	
	/**
	 * Flag literals 1 and 0, inserted unquoted into the queries of getRelatedTablesForDomainID.
	 */
	public String getYes() {
		return "1";
	}
	public String getNo() {
		return "0";
	}
	
    /**
     * Propagates a value rename from domain domainid: first into maxvars values and maxvartype
     * defaults of the variables tied to that domain, then into every related column, then into
     * TKWOCLASS columns when the domain is TKCLASS or WOCLASS. Each failing update is printed and
     * skipped, and no commit is issued here.
     */
    public void updateRelatedTablesForDomainID(String domainid, String oldData, String newData) throws Exception { 
    	String update="";
    	String tab="";
    	String col="";
        String updatevar="";
        String updatevartype="";
        // Domains starting with PLUS, and WORKTYPE, POTYPE and INVTYPE, map to variables whose
        // names begin with PLUS; WOSTATUS and MAXUSERSTATUS each map to one named variable, and
        // other domains skip this part.
        if ((domainid.startsWith("PLUS")) || (domainid.compareTo("WORKTYPE")==0) || (domainid.compareTo("POTYPE")==0) || (domainid.compareTo("INVTYPE")==0)) {
			//if the domain is a plus related domain, update the maxvars and maxvartype
			updatevar = "update maxvars set varvalue='"+newData+"' where varvalue='"+oldData+"' and varname like 'PLUS%'";
			updatevartype = "update maxvartype set defaultvalue='"+newData+"' where defaultvalue='"+oldData+"' and varname like 'PLUS%'";
			try{
				doSql(updatevar);
				doSql(updatevartype);
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
		} else if (domainid.compareTo("WOSTATUS")==0){
			updatevar = "update maxvars set varvalue='"+newData+"' where varvalue='"+oldData+"' and varname ='WOSTATUSONASNTCOMP'";
			updatevartype = "update maxvartype set defaultvalue='"+newData+"' where defaultvalue='"+oldData+"' and varname ='WOSTATUSONASNTCOMP'";
			try{
				doSql(updatevar);
				doSql(updatevartype);
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
		} else if (domainid.compareTo("MAXUSERSTATUS")==0){
			updatevar = "update maxvars set varvalue='"+newData+"' where varvalue='"+oldData+"' and varname ='REGSTATUS'";
			updatevartype = "update maxvartype set defaultvalue='"+newData+"' where defaultvalue='"+oldData+"' and varname ='REGSTATUS'";
			try{
				doSql(updatevar);
				doSql(updatevartype);
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
		}
        
        ArrayList relatedData = getRelatedTablesForDomainID(domainid);
        for (Iterator updateIt = relatedData.iterator(); updateIt.hasNext();){
        	tab = (String)updateIt.next();
        	// Entries are "TABLE COLUMN"; cutting at the first space leaves the column with a
        	// leading space, e.g. WORKORDER STATUS gives tab WORKORDER and col " STATUS", which
        	// reads as ordinary whitespace in the statement.
        	col = tab.substring(tab.indexOf(" "),tab.length());
        	tab = tab.substring(0,tab.indexOf(" "));
        	update = "update "+tab.toLowerCase()+" set "+col.toLowerCase()+" = '"+newData+"' where "+col.toLowerCase()+" = '"+oldData+"'";
        	try{
        		doSql(update);
        	} catch (SQLException sqle) {
    			sqle.printStackTrace();
    		}        	
        }        
        
        handleTKWOCLASS(domainid, newData, oldData);
    }
    
    /**
     * Runs only for TKCLASS or WOCLASS; the rename is then applied to columns bound to TKWOCLASS,
     * looked up and cached under that key like any other domain.
     */
    public void handleTKWOCLASS(String domainid, String newData, String oldData) throws Exception {
    	if ((domainid.compareTo("TKCLASS")!=0) && (domainid.compareTo("WOCLASS")!=0)) 
    		return;
    	domainid = "TKWOCLASS";
    	String update="";
    	String tab="";
    	String col="";
        
        ArrayList relatedData = getRelatedTablesForDomainID(domainid);
        for (Iterator updateIt = relatedData.iterator(); updateIt.hasNext();){
        	tab = (String)updateIt.next();
        	col = tab.substring(tab.indexOf(" "),tab.length());
        	tab = tab.substring(0,tab.indexOf(" "));
        	update = "update "+tab.toLowerCase()+" set "+col.toLowerCase()+" = '"+newData+"' where "+col.toLowerCase()+" = '"+oldData+"'";
        	try{
        		doSql(update);
        	} catch (SQLException sqle) {
    			sqle.printStackTrace();
    		}        	
        }        
    }
    
    /**
     * Returns the persistent, non-view columns bound to domainid in attribute order, each followed
     * directly by the persistent columns declared same-as it, one level deep. Example: if
     * WORKORDER.STATUS has the domain and WOSTATUS.STATUS is same-as it, the list is [WORKORDER
     * STATUS, WOSTATUS STATUS]. The list is cached even when a query failed part way, so a later
     * call with the same id does not retry.
     */
    public ArrayList getRelatedTablesForDomainID(String domainid) {
    	String sql = "";
    	String col = "";
    	String tab = "";
    	String yes = getYes();
    	String no = getNo();
    	ArrayList relatedData = null;
    	if (relatedTablesForDomainID.containsKey(domainid)){                        
    		relatedData = (ArrayList)relatedTablesForDomainID.get(domainid);
    	} else {
    		relatedData = new ArrayList();
    		try {
    			Statement stmt1 = getDbConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
    					ResultSet.CONCUR_READ_ONLY);
    			// A second statement is needed because executing again on stmt1 would close rs1
    			// while it is still being read.
    			Statement stmt2 = getDbConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
    					ResultSet.CONCUR_READ_ONLY);
    			sql = "Select t.objectname, t.attributename from maxattribute t, maxobject o where t.domainid = '"+escapeQuotes(domainid)+"' and t.persistent = "+yes 
    			+" and o.persistent = "+yes+" and o.isview = "+no+" and o.objectname = t.objectname order by t.attributeno";
    			ResultSet rs1 = stmt1.executeQuery(sql);
    			while (rs1.next()) {
    				tab = rs1.getString("objectname");
    				col = rs1.getString("attributename");
    				relatedData.add(tab+" "+col);
    				if (debug) System.out.println("Related: " + tab +" "+col);
    				sql = "Select t.objectname, t.attributename from maxattribute t, maxobject o where t.sameasobject = '"+escapeQuotes(tab)+"' and t.sameasattribute = '"+escapeQuotes(col)
    				+"' and t.persistent = "+yes+" and o.persistent = "+yes+" and o.isview = "+no+" and o.objectname = t.objectname order by t.attributeno";
    				ResultSet rs2 = stmt2.executeQuery(sql);
    				while(rs2.next()) {
    					tab = rs2.getString("objectname");
    					col = rs2.getString("attributename");
    					relatedData.add(tab+" "+col);
    					if (debug) System.out.println("Related: " + tab +" "+col);
    				}
    			}
    			stmt1.close();
    			stmt2.close();
    		} catch (SQLException sqle) {
    			sqle.printStackTrace(System.out);
    		}
    		relatedTablesForDomainID.put(domainid, relatedData);
    	}
    	return relatedData;
    }
    
    /**
     * Finds the directory above the classpath root: the resource URL for / is decoded, with +
     * first turned into %2B so a literal plus is not read as a space, and user.dir is used when
     * that yields nothing. Example: /C:/app/classes/ becomes C:/app/classes/, then C:/app/classes,
     * then C:/app.
     */
    public String getRootDirName() throws Exception {
		String rootDirName = null; 
		URL u = this.getClass().getResource("/");
		if(u != null) {
			String s = URLDecoder.decode(u.getFile().replace("+", "%2B"), "UTF-8");
			if(s != null && s.length() > 1) {
				// substring(1) drops the leading slash of a URL path such as /C:/app/classes/,
				// which is a Windows drive form; a Unix-style path keeps it.
				rootDirName = s.matches("/[A-Za-z]:.*") ? s.substring(1) : s;
			}
		}
		if(rootDirName == null || rootDirName.length() <= 0) {
			rootDirName = System.getProperty("user.dir");
		}	
			
		// Uses the platform separator only if the path contains it; URL paths use /, so on Windows
		// C:/app/classes/ keeps / as the separator.
		String separator = "/";
		if(rootDirName.indexOf(File.separator) >= 0) {
			separator = File.separator;				
		}

		//strip a trailing "classes" directory to get the root directory
		if(rootDirName.endsWith("classes") || rootDirName.endsWith("classes"+separator)) {
			if(rootDirName.endsWith(separator)) {
				rootDirName = rootDirName.substring(0,rootDirName.length()-1);
			}
			int pos = rootDirName.lastIndexOf(separator);
			rootDirName = rootDirName.substring(0,pos);	    		    
		}   
		return rootDirName;
    }
    
    
}
