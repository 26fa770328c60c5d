/*
 * Reads Maximo metadata tables over a database connection and writes a browsable
 * entity-relationship site made of JavaScript data files and HTML pages. main parses the flags,
 * init loads maximo.properties and opens the log, and execute connects, checks the -o object if
 * one was given, calls getObjectsInfo and generateFiles, optionally calls generateJSONFile and
 * launchERD, and ends by logging a count of unverified logical relationships. getObjectsInfo fills
 * the shared MaximoObjs map and the ordered objects list in a fixed order; only getMaxobjectInfo
 * creates entries, and each later query enriches entries that already exist. The writers then walk
 * objects and serialize each MaximoObjectInfo with Gson's JsonWriter, prefixing each file with a
 * JavaScript assignment so pages can load it through a script tag.
 */
package psdi.tools;

import com.google.gson.stream.JsonWriter;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ScriptDBConnect;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import psdi.dbmanage.connection.DatabaseConnection;
import psdi.dbmanage.connection.DatabaseConnectionFactory;
import psdi.dbmanage.log.DBChangeLogAppender;
import psdi.util.MXProperties;

/**
 * Holds the run options set by main and the metadata gathered by execute. main builds exactly one
 * instance, runs init, logArguments and execute on it, then exits the JVM.
 */
public class GenERD
{

	
	//Output Directory
	String outputDir = null;
	    
	/**
	 * Base name, without extension, for the combined JSON and JS files; it is also part of the log
	 * file name. main defaults it to maximoObjects.
	 */
	String outputFile = null;
	
	/**
	 * Loaded by init from maximo.properties and handed to ScriptDBConnect, so init must run before
	 * getConnection or execute.
	 */
	Properties properties = null;
	
	String errorTxt ="";
	
    String tableName = null;
    
    String whereClause = null;
    
    boolean hasWhereClause = false;
    
    /**
     * JDBC connection opened in execute. validateObjectName and the closing counts run on it
     * directly, while the metadata queries go through dc, which wraps it.
     */
    Connection con;
    
    //ArrayList that would hold a List  of Maximo Objects
    ArrayList<String> objects = null;
    
    // Used to filter the ERD using the -o for a specific Object. 
    String objectName = null;
    
    /**
     * Long description texts of MAXOBJECT rows keyed by ldkey. It is filled before
     * getMaxobjectInfo, which looks texts up by maxobjectid.
     */
    HashMap<Long, String> maxObjectLongDesc = null;
    
    /**
     * Long description texts of LOGICALRELATIONSHIP rows keyed by ldkey. Both logical relationship
     * loaders look texts up by logicalrelationshipid.
     */
    HashMap<Long, String> logRelLongDesc = null;
    
    /**
     * Cleared by -r. createObjInfoHtlmFile then keeps existing HTML pages, but the per-object .js
     * data files are rewritten regardless.
     */
    boolean overwriteObjectFile = true;
    
	/**
	 * True unless -o names an object. In single-object mode every loader keeps only the rows whose
	 * object name matches objectName, ignoring case.
	 */
	boolean addAllObjects = true;
	
	/**
	 * Adds the menu link to <object>_ER.dbc on every generated page. Nothing in this class changes
	 * it from true.
	 */
	boolean includeDBC = true;
	
	/**
	 * Every loaded object, keyed by objectname exactly as stored in MAXOBJECT. Later loaders look
	 * entries up with the names their own tables return, so a name stored with different case
	 * finds no entry.
	 */
	HashMap<String, MaximoObjectInfo> MaximoObjs;
    
    /**
     * Wrapper over con obtained from DatabaseConnectionFactory; it serves the selectAll, exists
     * and hasColumn calls.
     */
    private DatabaseConnection dc;
    
    private static DBChangeLogAppender dbChApp = null;
   
	/**
	 * Shared console logger created once when the class loads, so the static main and the instance
	 * both log through the same appender.
	 */
	private static ScriptAppConsoleAppender scriptLogger;
    
    static{		
    	scriptLogger = new ScriptAppConsoleAppender();
    }
    
    /**
     * Opens a connection from the loaded properties. On any exception it prints the stack trace
     * and returns null rather than throwing, so the caller receives null.
     */
    public Connection getConnection()
    {
        
        Connection conDB = null;
        try {
         
            conDB = ScriptDBConnect.getConnection(properties);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        

        return conDB;
    }

    /**
     * Derives the install root from the location of the classpath root. The URL path loses its
     * first character, is URL-decoded, and has a trailing classes/ cut off. On Unix,
     * /opt/tool/classes/ becomes opt/tool/classes/, then opt/tool/; it then regains its leading
     * slash and loses the trailing one, giving /opt/tool. When no resource URL exists, the working
     * directory is used instead.
     */
    public String getRootDirectory() throws Exception
    {
        String rootDirName = null;
        URL u = getClass().getResource("/");
        if(u != null)
        {
            String s = u.getFile();
            if(s != null && s.length() > 1)
            {
                // Dropping the first character removes the slash in front of a Windows drive
                // letter, so /C:/x/ becomes C:/x/. The Unix case gets its slash back further down.
                rootDirName = URLDecoder.decode(s.substring(1), "UTF-8");
                if(rootDirName.endsWith("classes/"))
                    rootDirName = rootDirName.substring(0, rootDirName.length() - "classes/".length());
                if(File.separatorChar != '/')
                    rootDirName = rootDirName.replace('/', File.separatorChar);
            }
        }
        if(rootDirName == null)
        {
            rootDirName = System.getProperty("user.dir");
        }
        // Applies only on slash-separator systems: a path that contains a slash but lost its
        // leading one to the substring above gets it back.
        if(File.separatorChar == '/' && rootDirName.indexOf('/') > -1 && !rootDirName.startsWith(File.separator))
            rootDirName = File.separator + rootDirName;
        if(rootDirName.endsWith(File.separator))
            rootDirName = rootDirName.substring(0, rootDirName.length() - 1);
        return rootDirName;
    }


    public void setoutputDir(String dirName)
    {
    	outputDir = dirName;
    }
    
    
    public void setFileName(String fileName)
    {
    	outputFile = fileName;
    }
    
    /**
     * objectName is logged only when tracing is enabled; whereClause is logged only when it is
     * non-null.
     */
    private void logArguments()
    {
    	trace("objectName: " + objectName);
    	if(whereClause != null)
    	    scriptLogger.info("scriptapp", "whereClause: " + whereClause);
    }
	
    
    /**
     * Stores the parsed options. A non-null object name clears addAllObjects, which switches every
     * loader into single-object mode.
     */
    private GenERD(String outputDir, String fileName, String object, boolean launchBrowser, boolean generateMOsFiles, boolean overwriteObjectFile)
    {
        this.outputDir = outputDir;
	    this.outputFile = fileName;
	    this.objectName = object;
	    this.launchBrowser = launchBrowser;
	    this.generateMOsFiles = generateMOsFiles;
	    this.overwriteObjectFile = overwriteObjectFile;
	    setoutputDir(outputDir);
	    setFileName(fileName);

		trace("objectName: " + objectName);
	    
		if(objectName != null)
		{
			addAllObjects = false;
		}

    }

	/**
	 * Set by -l. execute then opens the ERD index page in the desktop browser after the files are
	 * written.
	 */
	private boolean launchBrowser = false;
	/**
	 * Set by -d. execute then also writes the combined <outputFile>.json and <outputFile>.js files
	 * for all loaded objects.
	 */
	private boolean generateMOsFiles = false;
    /**
     * Each argument is a two-character flag followed directly by its value, with no space. So
     * -cC:\out sets the output directory to C:\out, and -fsite sets the base name to site. Flags
     * -l, -r and -d ignore any text after them. An argument shorter than two characters, or an
     * unknown flag, throws; the exception is caught, printed, and the JVM exits with code 1. A
     * successful run exits with 0.
     */
    public static void main(String[] argv)
    {
        String outputDir = null;
        String fileName = "maximoObjects";
        String objectName = null;
        boolean launchBrowser = false;
        boolean generateMOsFiles = false;
        boolean overwriteObjectFile = true;

        try
        {
            for(int i = 0; i < argv.length; i++)
            {
                // substring throws for a one-character argument such as a lone dash; the catch
                // below turns that into exit code 1.
                String paramName = argv[i].substring(0, 2);
                String paramValue = argv[i].substring(2);
                if(paramValue == null || paramValue.length() <= 0)
                    paramValue = "";
                // Only two characters are compared, so -help matches through its -h prefix.
                if(paramName.equalsIgnoreCase("-h") || paramName.equalsIgnoreCase("-help"))
                {
                    System.out.println("Usage :  -l -r -h<help>\n");
                    System.exit(0);
                }
                else
                if(paramName.equalsIgnoreCase("-c"))
                {
                    if(paramValue.equals("")){
                        throw new Exception("-c parameter was specified but no out subdirectory was specified.");
                    }
                    outputDir = paramValue;
                }
                else
                if(paramName.equalsIgnoreCase("-f"))
                {
                	if(paramValue.equals("")){
                		throw new Exception("-f parameter was specified but no json.");
                	}
                	fileName = paramValue;
                }
                else
                if(paramName.equalsIgnoreCase("-o"))
                {
                	if(paramValue.equals("")){
                		throw new Exception("-o parameter was specified but no object name was specified.");
                	}
                    objectName = paramValue;
                }
                else
                if(paramName.equalsIgnoreCase("-l"))
                {
                    launchBrowser = true;
                }
                else
                if(paramName.equalsIgnoreCase("-r"))
                {
                    overwriteObjectFile = false;
                }
                else
                if(paramName.equalsIgnoreCase("-d"))
                {
                    generateMOsFiles = true;
                }
                else
                {
                    throw new Exception("Invalid parameter: " + paramName);
                }
            }
            // The calls must keep this order: init loads the properties that execute's connection
            // needs, and it opens the log file.
            GenERD rsf = new GenERD(outputDir, fileName, objectName, launchBrowser, generateMOsFiles, overwriteObjectFile);
            rsf.init();
            rsf.logArguments();
            rsf.execute();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Walks up from the working directory to the nearest ancestor named exactly tools, then
     * resolves ../applications/maximo/properties from there. Run from /a/tools/sub, it returns
     * /a/applications/maximo/properties. If no such ancestor exists, it throws.
     */
    private static String findPathToProperties() throws Exception
    {
        File dir = (new File(".")).getAbsoluteFile();
        while(!dir.getName().equals("tools"))
        {
            dir = dir.getParentFile();
            if(dir == null)
                throw new Exception("Unable to find properties directory.");
        }

        dir = new File(dir, "..");
        dir = new File(dir, "applications");
        dir = new File(new File(dir, "maximo"), "properties");
        dir = dir.getCanonicalFile();
        return dir.getAbsolutePath();
    }    


    /**
     * Loads maximo.properties from the located directory and opens GenERD_<outputFile>.log under
     * <root>/log. With the default name, the log is GenERD_maximoObjects.log.
     */
    public void init() throws Exception {
		String logFileName = "GenERD_" + outputFile + ".log";
		String propFileName = "maximo.properties";
		String propDir = findPathToProperties();
		File propFile = new File(propDir, propFileName);
		// Only reports the missing file. The FileInputStream below then throws
		// FileNotFoundException, which ends the run.
		if (!propFile.exists()) {
			System.out.println("Does not exist: " + propFile.getAbsolutePath());
		}
        FileInputStream fis = new FileInputStream(propDir +File.separator+ propFileName);
        
        properties = MXProperties.loadProperties(fis, false);
        
        String rootDir = getRootDirectory()+File.separator+"log";
        
        File logFile = ScriptFileUtility.openLogFile(rootDir, logFileName);
        
        // Log output goes to a fresh file stream through DBChangeLogAppender, which is held in the
        // static dbChApp.
        PrintStream printStream = new PrintStream(new FileOutputStream(logFile));
        
        dbChApp =new DBChangeLogAppender(printStream);
        
        scriptLogger.info("scriptapp", "Log file: "+logFileName);
				
		String warningsFileName = "Warnings" + logFileName + ".log";
    }
    
    /**
     * Upper-cases the name and doubles single quotes before embedding it, so o'x is matched as
     * 'O''X'. Returns whether MAXOBJECT has that row. It needs con, so execute calls it only after
     * connecting.
     */
    public boolean validateObjectName() throws Exception
    {
    	String sql = "select 1 from maxobject where objectname = '"+ objectName.toUpperCase().replace("'", "''") + "' " ;
    	trace("validate objects sql: "+sql);
    	return SQLUtility.exists(con, sql);
    }
    
    /**
     * Writes primaryKeyColumns as an array of column names in sequence order. The array is written
     * empty when the object has no key rows, or when its sequence is not 1, 2, 3 and so on without
     * gaps or duplicates.
     */
    private void writeMaximoPrimaryKeyColumns(JsonWriter writer, MaximoObjectInfo obj) throws Exception
    {
    	writer.name("primaryKeyColumns");
        writer.beginArray();
    	PrimaryKeyColumns pkcol = obj.getPrimaryKeyColumns();
    	if(pkcol != null && !pkcol.isBadSequence() && !pkcol.hasNoSequence())
    	{
    		List<String> pks = pkcol.getPrimaryKeys();
        	for(String pk: pks)
        	{
        		writer.value(pk);
        	}
    	}
    	writer.endArray();
    }
    
    /**
     * Writes viewinfo only for views. A view with no matching MAXVIEW row gets viewinfo null and
     * an error log entry. The select and from texts are written only for views that are not
     * auto-select, matching what getMaximoViewInfo stored.
     */
    private void writeMaximoObjectView(JsonWriter writer, MaximoObjectInfo obj) throws Exception
    {      
        
        boolean isView =obj.isView();
        
        if(!isView)
        {
        	return;
        }
        
        writer.name("viewinfo");
        
        ViewInfo viewInfo = obj.getViewInfo();
        
        if(viewInfo != null)
        {
            writer.beginObject();
         
            boolean isAutoSelect = viewInfo.isAutoSelect();
            // The key is spelled autosect in the output, and any reader of these files depends on
            // that exact spelling.
            writer.name("autosect").value(isAutoSelect);
            writer.name("viewwhere").value(viewInfo.getViewWhere());
            
            if(!isAutoSelect)
            {
                writer.name("viewselect").value(viewInfo.getViewSelect());
                writer.name("viewfrom").value(viewInfo.getViewFrom());
            }
            
            writer.endObject();
        }
        else
        {
        	scriptLogger.error("scriptapp", "Could not retrieve view info for: " +obj.getObjectName());
        	writer.nullValue();
        }
    }
    
    /**
     * Writes outgoingRelationships, each carrying a target, and incomingRelationships, each
     * carrying a source. A list that getMaxRelationshipInfo never filled is null and is written as
     * an empty array.
     */
    private void writeMaximoObjectRelationships(JsonWriter writer, MaximoObjectInfo obj) throws Exception
    {
        
        writer.name("outgoingRelationships");
        writer.beginArray();
        
        ArrayList<ObjectRelationships> objRelOut = obj.getOutgoingRelationship();
        if(objRelOut != null)
        {
            for(ObjectRelationships objRel: objRelOut)
            {
                writer.beginObject();	


                writer.name("name").value(objRel.getName());
                writer.name("target").value(objRel.getTarget());
                writer.name("remarks").value(objRel.getRemarks());
                writer.name("whereClause").value(objRel.getWhereclause());
                writer.name("cardinality").value(objRel.getCardinality());
                writer.endObject();
            }
        }
        
        writer.endArray();
        
        writer.name("incomingRelationships");
        writer.beginArray();
        
        ArrayList<ObjectRelationships> objRelIn = obj.getIncomingRelationship();
        if(objRelIn != null)
        {
            for(ObjectRelationships objRel: objRelIn)
            {	
                writer.beginObject();	

                writer.name("name").value(objRel.getName());
                writer.name("source").value(objRel.getSource());
                writer.name("remarks").value(objRel.getRemarks());
                writer.name("whereClause").value(objRel.getWhereclause());
                writer.name("cardinality").value(objRel.getCardinality());
                writer.endObject();
            }
        }
        
        
        writer.endArray();
    }
    
    /**
     * Writes logicalRelationships, where this object is the parent, and
     * targetLogicalRelationships, where it is the target. Each entry carries the joined key
     * strings set by processLRKeysInfo. Null lists are written as empty arrays.
     */
    private void writeMaximoObjectLogicalRelationships(JsonWriter writer, MaximoObjectInfo obj) throws Exception
    {
        
        //Handle Logical Relationships
        writer.name("logicalRelationships");
        writer.beginArray();
        
        ArrayList<LogicalRelationships> objLogRel = obj.getLogicalRelationship();
        if(objLogRel != null)
        {
            for(LogicalRelationships objRel: objLogRel)
            {
                writer.beginObject();	


                writer.name("objectName").value(objRel.getObjectName());
                writer.name("targetObject").value(objRel.getTargetObj());
                writer.name("parentKeys").value(objRel.getParentKeys());
                writer.name("targetKeys").value(objRel.getTargetKeys());
                writer.name("relNum").value(objRel.getRelNum());
                writer.name("status").value(objRel.getStatus());
                writer.name("description").value(objRel.getDescription());
                writer.name("longDescription").value(objRel.getLongDescription());
                writer.endObject();
            }
        }
        
        writer.endArray();
        
        writer.name("targetLogicalRelationships");
        writer.beginArray();
        
        ArrayList<LogicalRelationships> objTargLogRel = obj.getTargetLogicalRelationship();
        if(objTargLogRel != null)
        {
            for(LogicalRelationships objTargRel: objTargLogRel)
            {	
                writer.beginObject();	

                writer.name("objectName").value(objTargRel.getObjectName());
                writer.name("targetObject").value(objTargRel.getTargetObj());
                writer.name("parentKeys").value(objTargRel.getParentKeys());
                writer.name("targetKeys").value(objTargRel.getTargetKeys());
                writer.name("relNum").value(objTargRel.getRelNum());
                writer.name("status").value(objTargRel.getStatus());
                writer.name("description").value(objTargRel.getDescription());
                writer.name("longDescription").value(objTargRel.getLongDescription());
                writer.endObject();
            }
        }
        
        
        writer.endArray();
    }
    
    /**
     * Writes each attribute in list order, which is attributeno order with view same-as columns
     * inserted after their reference column. For a view, persistent columns also carry the
     * underlying table and column found in MAXVIEWCOLUMN. When that link is missing, it is logged
     * at info level and those keys are left out.
     */
    private void writeMaximoObjectColumns(JsonWriter writer, MaximoObjectInfo obj) throws Exception
    {
    	
        writer.name("columns");
        writer.beginArray();
        ArrayList<ObjectColumns> objCols = obj.getColumns();
        
        boolean isView = obj.isView();
        
        if(objCols != null)
        {
            for(ObjectColumns objCol: objCols)
            {
                writer.beginObject();	

                writer.name("attributeName").value(objCol.getAttributeName());
                writer.name("required").value(objCol.isRequired());
                writer.name("persistent").value(objCol.isPersistent());
                writer.name("title").value(objCol.getTitle());
                writer.name("remarks").value(objCol.getRemarks());
                writer.name("sameAsAttribute").value(objCol.getSameAsAttribute());
                writer.name("sameAsObject").value(objCol.getSameAsObject());
                if(isView && objCol.isPersistent()){
                	if(objCol.getViewColumn()!=null)
                	{
		                writer.name("viewColumnName").value(objCol.getViewColumn().getViewColumnName());
		                writer.name("tableName").value(objCol.getViewColumn().getTableName());
		                writer.name("tableColumnName").value(objCol.getViewColumn().getTableColumnName());
                	}
                	else
                	{
                		scriptLogger.info("scriptapp", "Could not retrieve viewColumn for view: " + obj.getObjectName() +" attribute: " + objCol.getAttributeName());
                	}
                }
                writer.endObject();
            }
        }
        
        writer.endArray();
    }

    
    /**
     * Serializes one object. Key order is: scalar fields, primary keys, logical relationships,
     * columns, view info, then Maximo relationships. The logical relationship keys appear only
     * when the LOGICALRELATIONSHIP table exists, so the JSON shape depends on the schema.
     */
    private void writeMaximoObject(JsonWriter writer, MaximoObjectInfo obj) throws Exception
    {
    	writer.beginObject();
        writer.name("objectName").value(obj.getObjectName());
        writer.name("className").value(obj.getClassname());
        writer.name("description").value(obj.getDescription());
        writer.name("longDescription").value(obj.getLongDescription());
        writer.name("isView").value(obj.isView());
        writer.name("isInternal").value(obj.isInternal());
        writer.name("isPersistent").value(obj.isPersistent());
        writer.name("isMainObject").value(obj.isMainObject());
        writer.name("uniqueId").value(obj.getUniqueColumnName());
        
        writeMaximoPrimaryKeyColumns(writer, obj);
        
        if(logicalRelationshipExist){
        	writeMaximoObjectLogicalRelationships(writer, obj);
        }
        
        writeMaximoObjectColumns(writer, obj);
        
        writeMaximoObjectView(writer, obj);

        writeMaximoObjectRelationships(writer, obj);

        writer.endObject();
    }

    
    
    /**
     * Creates <scriptDir>/objects and writes a folder of pages and data for each object in objects
     * whose processObject is true, which skips audit and language tables.
     */
    private void generateMaximoObjectsInfoFile(String scriptDir) throws Exception
    {
    	String scriptFileObjectDir = scriptDir+File.separator+"objects";
    	
    	  File testdir = new File (scriptFileObjectDir);
        
    	  
    	  // mkdir creates only the last path level, so scriptDir must already exist. A failure
    	  // here is only logged, and the file writes below then throw.
    	  if(!testdir.exists() || !testdir.isDirectory())
    	  {
    		  testdir.mkdir();
    	  }
    	  
    	  if(!testdir.exists() || !testdir.isDirectory())
    	  {
    		  scriptLogger.error("scriptapp", "Could not create erd object directory " + scriptFileObjectDir);
    	  }
    	  
        for(String obj: objects)
    	{
    		// objects and MaximoObjs are filled together in getMaxobjectInfo, so every name in the
    		// list has an entry in the map.
    		MaximoObjectInfo mob = MaximoObjs.get(obj);
    		
    		if(mob.processObject()){
    	  		createMaxObjectFiles(scriptFileObjectDir, obj, mob);
    		}
    	}
    }
    
    /**
     * Writes <obj>.js, which holds mos = followed by the object's JSON; every generated page for
     * the object loads this file through a script tag. It is rewritten even when -r keeps the
     * existing HTML pages.
     */
    private void createJSForJSONFile(String scriptFileObjDir, String obj, MaximoObjectInfo mob) throws Exception{
  	  
        File f = new File(scriptFileObjDir+File.separator+obj+".js");
    	
  	  // The prefix is written in the platform default charset and the stream is closed. The file
  	  // is then reopened in append mode, so the JSON follows the prefix in UTF-8.
  	  FileOutputStream fos = new FileOutputStream(f);
      String startJ = "mos = ";
      byte[] contentInBytesStartJ = startJ.getBytes();
      fos.write(contentInBytesStartJ);
      fos.close();

      FileOutputStream out = new FileOutputStream(f, true);
      JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
      writer.setIndent("    ");
      
      
      
      writeMaximoObject(writer, mob);

      writer.close();
      out.close();

    }
    
    /**
     * Creates objects/<obj> and derives the flags that choose the page variants. A relationship
     * list becomes non-null only once a row is added to it, so null in both directions means the
     * object has none.
     */
    private void createMaxObjectFiles(String scriptDir, String obj, MaximoObjectInfo mob) throws Exception
    {
    	String scriptFileObjDir = scriptDir+File.separator+obj;
    	
  	  File testdir = new File (scriptFileObjDir);
    
  	  
  	  if(!testdir.exists() || !testdir.isDirectory())
  	  {
  		  testdir.mkdir();
  	  }
  	  
  	  if(!testdir.exists() || !testdir.isDirectory())
  	  {
  		  scriptLogger.error("scriptapp", "Could not create erd object directory " + scriptFileObjDir);
  	  }
  	  
  	  ArrayList<LogicalRelationships> logRel = mob.getLogicalRelationship();
  	  ArrayList<LogicalRelationships> targetLogRel = mob.getTargetLogicalRelationship();
  	  
  	  // True when either direction has at least one logical relationship; it selects the
  	  // stylesheet of the main page.
  	  boolean containsLogRel = true;
  	  if(logRel ==null && targetLogRel ==null){
  		containsLogRel = false;
  	  }else{
  		containsLogRel = true;
  	  }
  	  
  	  // Chooses between the Maximo Relationships link and the No Maximo Relationships entry on the
  	  // main page menu.
  	  boolean containsMaxRel = false;
  	  ArrayList<ObjectRelationships> outgoingMaxRel = mob.getOutgoingRelationship();
  	  ArrayList<ObjectRelationships> incomingMaxRel = mob.getIncomingRelationship();
  	  
  	  if(outgoingMaxRel ==null && incomingMaxRel ==null){
  		containsMaxRel = false;
    	  }else{
    		  containsMaxRel = true;
    	  }
  	  
  	  //creates the main object, view (if view), MaxRel and printer pages plus the object's js data file
  	  createObjInfoHtlmFiles(scriptFileObjDir, obj, containsLogRel, containsMaxRel, mob.isView());
  	  createJSForJSONFile(scriptFileObjDir, obj, mob);
  	  
    }
    /**
     * Page fragments assembled by createObjInfoHtlmFiles; <objectname> is a placeholder replaced
     * with the object name. Links start with ../../ because pages live in
     * <scriptDir>/objects/<obj>/, two levels below the shared css and js folders.
     */
    private final String htmlHeaderTop = "<!DOCTYPE html>\n<html>\n<head>\n";
    private final String htmlStyleCssMainObj = "<link rel=\"stylesheet\" href=\"../../css/style.css\">\n";
    private final String htmlStyleCssView = "<link rel=\"stylesheet\" href=\"../../css/style.view.css\">\n";
    private final String htmlStyleCssMainObjColumns = "<link rel=\"stylesheet\" href=\"../../css/style.columns.css\">\n";
    private final String htmlStyleCssObjMaxRel = "<link rel=\"stylesheet\" href=\"../../css/style.maxrel.css\">\n";
    private final String htmlStyleCssObjPrint = "<link rel=\"stylesheet\" href=\"../../css/style.print.css\">\n";
    private final String htmlTitleMainObj = "<title><objectname></title>\n";
    private final String htmlTitleMaxRel = "<title><objectname> Maximo Relationships</title>\n";
    private final String htmlTitleObjPrint = "<title><objectname> Printer View</title>\n";
    private final String htmlHeaderBottom = "</head>\n<body>\n";
   
    
    private final String htmlContainerHeader = "<div id=\"container\">\n";
    	    	
    /**
     * Menu fragments. Each entry opens an li element without closing it, and each page picks its
     * own set of entries.
     */
    private final String htmlMenuHeader = "    <div id=\"menu01\">\n        <ul class=\"navbar\">\n";
    private final String htmlMenuIndex = "            <li><a href=\"../../index.html\">Table List</a>\n";
    private final String htmlMenuMainObj = "            <li><a href=\"<objectname>.html\"><objectname></a>\n";
    private final String htmlMenuViewDetails = "            <li><a href=\"<objectname>_view.html\">View Details</a>\n";
    private final String htmlMenuMaxRel = "            <li><a href=\"<objectname>_MaxRel.html\">Maximo Relationships </a>\n";
    /**
     * Used when the object has no Maximo relationships; it links back to the main page instead of
     * to the relationships page.
     */
    private final String htmlMenuNoMaxRel = "            <li><a href=\"<objectname>.html\">No Maximo Relationships </a>\n";
    private final String htmlMenuPrint = "            <li><a href=\"<objectname>_print.html\">Printer View</a>\n";
    private final String htmlDBCScript = "            <li><a href=\"<objectname>_ER.dbc\">Script of Unverified</a>\n";
    private final String htmlMenuBottom = "        </ul>\n    </div>\n";
    
    /**
     * Empty div placeholders that the page script fills after the page loads.
     */
    private final String htmlMaximoObjectContainerItem = "    <div id=\"MaximoObjectsInfo\">\n    </div>\n";
    private final String htmlViewContainerItem = "    <div id=\"ViewInfo\">\n    </div>\n";
    private final String htmlLogicalRelationshipsContainerItem = "    <div id=\"MaximoLogicalRelationshipsInfo\"  style=\"overflow-y:scroll\" >\n    </div>\n";
    private final String htmlColumnsContainerItem = "    <div id=\"MaximoObjectsColumnsInfo\"  style=\"overflow-y:scroll\" >\n    </div>\n";
    private final String htmlMaximoRelationshipsContainerItem = "    <div id=\"MaximoRelationshipsInfo\" style=\"overflow-y:scroll\">\n    </div>\n";
		
    private final String htmlContainerBottom = "</div>\n";
    /**
     * The printer page body uses p placeholders for all five sections instead of scrolling divs.
     * The notes block sits inside an HTML comment.
     */
    private final String htmlNoScroll = "\n<p id=\"MaximoObjectsInfo\">This will be replaced by generated data.</p>\n\n"+
	    		"<p id=\"ViewInfo\">This will be replaced by generated data.</p>\n\n" +
	    		"<!-- Remove this line comments to expose the object notes.\n" +
	    		"<p>\n<h4>Notes:</h4>\nNotes about this object go here....\n</p>\n" +
	    		"-->\n" +
	    		"\n<p id=\"MaximoLogicalRelationshipsInfo\">This will be replaced by generated data.</p>\n\n\n"+
	    		"<p id=\"MaximoObjectsColumnsInfo\">This will be replaced by generated data.</p>\n\n"+
	    		"<p id=\"MaximoRelationshipsInfo\">This will be replaced by generated data.</p>\n";
    /**
     * Shared script head: loads the shared scripts and this object's data file, which defines mos,
     * copies mos into obj through a JSON round trip, and runs createInfo on load.
     */
    private final String htmlJSFunctionHeader = "\n<script src=\"../../js/mo.js\"></script>\n"+
    	    		"<script src=\"../../js/filtertable.js\"></script>\n"+
    	    		"<script src=\"<objectname>.js\"></script>\n"+
    	    		"<script>\n"+
    	    		"window.onload = createInfo\n"+
    	    		"var mobjs = JSON.stringify(mos);\n"+
    	    		"var obj = JSON.parse(mobjs);\n\n"+
    	    		"function createInfo() {\n\n";
    private final String htmlJSFunctionCreateMaximoObjectInfo = 
    		"    createMaximoObjectInfo();\n\n";
    private final String htmlJSFunctionCreateViewsInfo = 			
    		"    createViewInfo();\n\n";
    private final String htmlJSFunctionCreateLogicalRelationshipInfo = 
    		"    createLogicalRelationshipInfo();\n\n";
    private final String htmlJSFunctionCreateColumnsInfo = 
    		"    createColumnsInfo();\n\n";
    private final String htmlJSFunctionCreateRelationshipsInfo = 
    		"    createRelationshipsInfo()\n\n"; 
    /**
     * Closes createInfo: sets tablesLoaded and starts filtertable once the sections are built.
     */
    private final String htmlJSFunctionTail = 					
			"    tablesLoaded = true;\n" + 
			"    filtertable.init();\n"+ 
			"}\n\n\n</script>\n"+
			"</body>\n</html>";
							 
    /**
     * Builds up to four pages per object: the main page, a view page for views only, the Maximo
     * relationships page and the printer page. The main page's stylesheet depends on
     * containsLogRel, and its relationships menu entry depends on containsMaxRel. For obj ASSET
     * the files are ASSET.html, ASSET_MaxRel.html and ASSET_print.html, plus ASSET_view.html when
     * ASSET is a view.
     */
    private void createObjInfoHtlmFiles(String scriptFileObjDir, String obj, 
    									boolean containsLogRel,
    									boolean containsMaxRel,
    									boolean isView) throws Exception
    {
    	
    	String htmlStyleCssMainObjValue;
    	
    	if(containsLogRel){
    		htmlStyleCssMainObjValue = htmlStyleCssMainObj;
    	}else{
    		htmlStyleCssMainObjValue = htmlStyleCssMainObjColumns;
    	}
    	
    	String htmlMenuMaxRelValue;
    	
    	if(containsMaxRel){
    		htmlMenuMaxRelValue = htmlMenuMaxRel;
    	}else{
    		htmlMenuMaxRelValue = htmlMenuNoMaxRel;
    	}
    	
    	// Left empty for non-views, so the View Details link appears only when the view page is
    	// actually written.
    	String htmlMenuViewDetailsValue = "";

    	if(isView){
    		htmlMenuViewDetailsValue = htmlMenuViewDetails;	
    	}
    	

    	
    	StringBuilder mainObjectSB = new StringBuilder()
    		.append(htmlHeaderTop)
    		.append(htmlStyleCssMainObjValue)
    		.append(htmlTitleMainObj)
    		.append(htmlHeaderBottom)
    		.append(htmlContainerHeader)
    		.append(htmlMenuHeader)
    		.append(htmlMenuIndex)
    		.append(htmlMenuViewDetailsValue)
    		.append(htmlMenuMaxRelValue)
    		.append(htmlMenuPrint);
    	
    	if(includeDBC)
    	{
    		mainObjectSB.append(htmlDBCScript);
    	}
    	
    	mainObjectSB
    		.append(htmlMenuBottom)
    		.append(htmlMaximoObjectContainerItem)
    		.append(htmlLogicalRelationshipsContainerItem)
    		.append(htmlColumnsContainerItem)
    		.append(htmlContainerBottom)
    		.append(htmlJSFunctionHeader)
    		.append(htmlJSFunctionCreateMaximoObjectInfo)
    		.append(htmlJSFunctionCreateLogicalRelationshipInfo)
    		.append(htmlJSFunctionCreateColumnsInfo)
    		.append(htmlJSFunctionTail);
    	
    	String mainObject = mainObjectSB.toString();

        // replaceAll treats the placeholder as a regular expression and obj as replacement text.
        // Every occurrence is replaced, including those in the title, the menu links and the
        // script src.
        createObjInfoHtlmFile(obj+".html", scriptFileObjDir, mainObject.replaceAll("<objectname>", obj));

        
        // Only views get this page; it shows the object summary together with the view definition
        // from viewinfo.
        if(isView){
        	
        	//Create the View Object
        	
            StringBuilder viewObjectSB = new StringBuilder()
    		.append(htmlHeaderTop)
    		.append(htmlStyleCssView)
    		.append(htmlTitleMainObj)
    		.append(htmlHeaderBottom)
    		.append(htmlContainerHeader)
    		.append(htmlMenuHeader)
    		.append(htmlMenuIndex)
    		.append(htmlMenuMainObj) 
    		.append(htmlMenuPrint);
            
        	if(includeDBC)
        	{
        		viewObjectSB.append(htmlDBCScript);
        	}
    	
            viewObjectSB
        		.append(htmlMenuBottom)
        		.append(htmlMaximoObjectContainerItem)
        		.append(htmlViewContainerItem)
        		.append(htmlContainerBottom)
        		.append(htmlJSFunctionHeader)
        		.append(htmlJSFunctionCreateMaximoObjectInfo)
        		.append(htmlJSFunctionCreateViewsInfo)
        		.append(htmlJSFunctionTail);
            
            String viewObject = viewObjectSB.toString();
            
            createObjInfoHtlmFile(obj+"_view.html", scriptFileObjDir, viewObject.replaceAll("<objectname>", obj));
        }
        
      //Create the MAX REL Object
        StringBuilder maxRelObjectSB = new StringBuilder()
		.append(htmlHeaderTop)
		.append(htmlStyleCssObjMaxRel)
		.append(htmlTitleMaxRel)
		.append(htmlHeaderBottom)
		.append(htmlContainerHeader)
		.append(htmlMenuHeader)
		.append(htmlMenuIndex)
		.append(htmlMenuMainObj) 
		.append(htmlMenuPrint);
        
    	if(includeDBC)
    	{
    		maxRelObjectSB.append(htmlDBCScript);
    	}
		
        maxRelObjectSB
    		.append(htmlMenuBottom)
    		.append(htmlMaximoObjectContainerItem)
    		.append(htmlMaximoRelationshipsContainerItem)
    		.append(htmlContainerBottom)
    		.append(htmlJSFunctionHeader)
    		.append(htmlJSFunctionCreateMaximoObjectInfo)
    		.append(htmlJSFunctionCreateRelationshipsInfo)
    		.append(htmlJSFunctionTail);
        
        String maxRelObject = maxRelObjectSB.toString();
        
        // Written for every object, even one without Maximo relationships, although that object's
        // main page then does not link to it.
        createObjInfoHtlmFile(obj+"_MaxRel.html", scriptFileObjDir, maxRelObject.replaceAll("<objectname>", obj));

        
      //Create the view for Printer
        String objectPrint = 
        		"<!DOCTYPE html>\n"+
        		"<html>\n"+
        		"<head>\n"+
        		"<link rel=\"stylesheet\" href=\"../../css/style.print.css\">\n"+
        		"<title><objectname> Printer View</title>\n"+
        		"</head>\n"+
        		"<body>\n"+
        		htmlNoScroll+
        		"\n<script src=\"../../js/mo.js\"></script>\n"+
        		"<script src=\"../../js/filtertable.js\"></script>\n"+
        		"<script src=\"<objectname>.js\"></script>\n"+
        		"<script>\n"+
        		"window.onload = createInfo\n"+
        		"var mobjs = JSON.stringify(mos);\n"+
        		"var obj = JSON.parse(mobjs);\n\n"+
        		"function createInfo() {\n\n"+
        		"    createMaximoObjectInfo();\n\n"+
        		"    createViewInfo();\n\n"+
        		"    createLogicalRelationshipInfo();\n\n"+
        		"    createColumnsInfo();\n\n"+
        		"    createRelationshipsInfo()\n\n"+
        		"    tablesLoaded = true;\n"+
        		"    filtertable.init();\n}\n\n\n</script>\n"+
        		"</body>\n"+
        		"</html>";
        
        // The printer page calls all five section builders whatever the object kind, so it
        // combines on one page what the other pages show separately.
        createObjInfoHtlmFile(obj+"_print.html", scriptFileObjDir, objectPrint.replaceAll("<objectname>", obj));
    }
    
    /**
     * Writes one page, unless the file already exists and -r was given, in which case the existing
     * file is left untouched.
     */
    private void createObjInfoHtlmFile(String filename, String scriptFileObjDir, String fileContents) throws Exception
    {
    	File f = new File(scriptFileObjDir+File.separator+filename);
    	
	    if(f.exists() && f.isFile() && !overwriteObjectFile)
	    {
	    	return;
	    }
    	PrintStream ps = new PrintStream(f);
    	ps.print(fileContents);
    	ps.close();
    }
    
    /**
     * Sorts objects into four index lists and writes each as a .js file. The rules are checked in
     * order. Persistent, not internal, not a view and processed goes to tables. Not persistent,
     * not internal and not a view goes to nonPersistent, even for audit or language tables.
     * Persistent, non-internal views go to views. Internal, processed objects go to internals.
     * Anything else, such as a non-persistent view, is logged if processed and otherwise dropped.
     */
    private void generateMaximoObjectsFiles(String scriptDir) throws Exception
    {
    	
    	//Lists for the different kinds of objects
    	ArrayList<String> tables = new ArrayList<String>();
    	ArrayList<String> nonPersistent = new ArrayList<String>();
    	ArrayList<String> views = new ArrayList<String>();
    	ArrayList<String> internals = new ArrayList<String>();
    	
    	for(String obj: objects)
    	{
    		MaximoObjectInfo objInfo = MaximoObjs.get(obj);
    		
    		boolean persistent = objInfo.isPersistent();
    		boolean internal = objInfo.isInternal();
    		boolean view = objInfo.isView();
    		
    		if(persistent && !internal && !view && objInfo.processObject()){
    			tables.add(obj);
    		}else if(!persistent && !internal && !view){
    			nonPersistent.add(obj);
    		}else if(persistent && !internal && view){
    			views.add(obj);
    		}else if(objInfo.isInternal() && objInfo.processObject()){
    			internals.add(obj);
    		}else{
    			if(objInfo.processObject()){
    		  		scriptLogger.error("scriptapp", "Could not classify object " + obj+ " - persistent: " +persistent + " internal: " + internal + " : view " + view);
    		  	}
    		}
    	}
    	
        generateMaximoObjectsFile(scriptDir, "tables", tables);
        generateMaximoObjectsFile(scriptDir, "nonPersistent", nonPersistent);
        generateMaximoObjectsFile(scriptDir, "views", views);
        generateMaximoObjectsFile(scriptDir, "internals", internals);
    }
    
    /**
     * Writes <objType>.js as a JavaScript assignment, so views.js holds views = {"maxobjs": [...]}
     * with the names in objects order. An empty list still writes the file, with an empty array.
     */
    private void generateMaximoObjectsFile(String scriptDir, String objType, ArrayList<String> maxobj ) throws Exception
    {
    	
    	  String scriptFile = (scriptDir+File.separator+objType+".js");
    	  scriptLogger.info("scriptapp", "Full path for output file: " +scriptFile);
    	  
    	  File f = new File(scriptFile);
    	  
    	  
    	  FileOutputStream fos = new FileOutputStream(f);
          String startJ = objType +" = ";
          byte[] contentInBytesStartJ = startJ.getBytes();
          fos.write(contentInBytesStartJ);
          fos.close();

          FileOutputStream out = new FileOutputStream(f, true);
          JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
          writer.setIndent("    ");
          
          writer.beginObject();
          writer.name("maxobjs");
          writer.beginArray();
          
          for(String obj: maxobj)
          {
          	writer.value(obj);
          }
          
          writer.endArray();
          writer.endObject();
          writer.close();
          out.close();

    }
    
    /**
     * Resolves the output folder, which is <root>/erd unless -c was given, and creates it if
     * absent. It then writes the index lists before the per-object folders.
     */
    private void generateFiles() throws Exception
    {
    	String scriptDir= null;
    	
    	if(outputDir == null)
    	    scriptDir = getRootDirectory()+ File.separator + "erd";
    	else
    	    scriptDir = outputDir;
    	
    	scriptLogger.info("scriptapp", "Full path for outpur dir: " +scriptDir);
    	  
    	  
  	  File testdir = new File (scriptDir);
        
    	  
    	  if(!testdir.exists() || !testdir.isDirectory())
    	  {
    		  testdir.mkdir();
    	  }
    	  
    	  if(!testdir.exists() || !testdir.isDirectory())
    	  {
    		  scriptLogger.error("scriptapp", "Could not create erd directory " + scriptDir);
    	  }
    	  
    	  generateMaximoObjectsFiles(scriptDir);
    	  generateMaximoObjectsInfoFile(scriptDir);
    }
    
    
    /**
     * Used for -d. Writes every loaded object into one JSON array at
     * <scriptDir>/<outputFile>.json, then copies that file into <outputFile>.js after the prefix
     * mos = . With the defaults, these are maximoObjects.json and maximoObjects.js in <root>/erd.
     */
    private void generateJSONFile() throws Exception
    {
    	scriptLogger.info("scriptapp", "Outpur dir: " + outputDir);
    	
    	String scriptDir= null;
    	
    	if(outputDir == null)
    	    scriptDir = getRootDirectory()+ File.separator + "erd";
    	else
    	    scriptDir = outputDir;
    	
    	scriptLogger.info("scriptapp", "Full path for outpur dir: " +scriptDir);
    	  
    	  
  	  File testdir = new File (scriptDir);
        
    	  
    	  if(!testdir.exists() || !testdir.isDirectory())
    	  {
    		  testdir.mkdir();
    	  }
    	  
    	  if(!testdir.exists() || !testdir.isDirectory())
    	  {
    		  scriptLogger.error("scriptapp", "Could not create log directory " + scriptDir);
    	  }
    	  
    	  String scriptFile = (scriptDir+File.separator+outputFile+".json");
    	  scriptLogger.info("scriptapp", "Full path for outpur file: " +scriptFile);
    	  
    	  File f = new File(scriptFile);
    	  
    	  FileOutputStream out = new FileOutputStream(f);
          JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
          writer.setIndent("    ");
          
          writer.beginArray();
          
          // Unlike the per-object pages, this loop does not check processObject, so audit and
          // language tables are included.
          for(String obj: objects)
          {
        	  MaximoObjectInfo mob = MaximoObjs.get(obj);
        	  writeMaximoObject(writer, mob);
          }
          
          writer.endArray();
          writer.close();
          out.close();
          
          String scriptFilejs = (scriptDir+File.separator+outputFile+".js");
    	  scriptLogger.info("scriptapp", "Full path for output js file: " +scriptFilejs);
    	  
    	  File fjs = new File(scriptFilejs);
    	  createJavaScriptObject(fjs, f, "mos");
    }
    
    /**
     * Truncates fout, writes the prefix <Objectname> = , then copies fin into it one byte at a
     * time.
     */
    private void createJavaScriptObject(File fout, File fin, String Objectname) throws Exception
    {
    	String startJTemplate = "<objectName> = ";
    	String startJ = startJTemplate.replaceFirst("<objectName>", Objectname);
		byte[] contentInBytesStartJ = startJ.getBytes();
		
		FileInputStream fis = new FileInputStream(fin);
		FileOutputStream fos = new FileOutputStream(fout);
	
		fos.write(contentInBytesStartJ);
		
		int c;
	    while ((c = fis.read()) != -1) {
	        fos.write(c);
	    }
	    fis.close();

	    fos.close();
    }
    
    /**
     * Links each MAXVIEWCOLUMN row to the matching view column, so writeMaximoObjectColumns can
     * show the column's source table and column. It reads the view's column list and map, so
     * getMaxattributeInfo must run first.
     */
    private void getViewColumnsInfo() throws Exception
    {
    	AttributeStorageDefinition MAX_VIEW_COLUMNS_INFO = new AttributeStorageDefinition(new String[] {"viewname", "viewcolumnname","tablename", "tablecolumnname", "samestorageas"}, 
				  new AttributeClass[] {
		AttributeClass.String,
		AttributeClass.String,
		AttributeClass.String,
		AttributeClass.String,
		AttributeClass.String
			  });
		String query = "select "+ MAX_VIEW_COLUMNS_INFO.getSelectColumns() +" from maxviewcolumn"; 
		
		List<AttributeStorage>  asd = SQLUtility.selectAll(dc, query, MAX_VIEW_COLUMNS_INFO);
		
		for(AttributeStorage as: asd)
		{

			String viewName = as.getString("viewname");
			
			// In single-object mode, only rows of the named view are kept.
			if(addAllObjects || (!addAllObjects && viewName.equalsIgnoreCase(objectName))){
			
				MaximoObjectInfo moi = MaximoObjs.get(viewName);
			
				if(moi!=null){
					
					String sameObjectAs = as.getString("samestorageas");
					
					String viewColumnName = as.getString("viewcolumnname");
					String tableName = as.getString("tablename");
					String tableColumnName =as.getString("tablecolumnname");
					
					
					HashMap<String, ObjectColumns> hashColumns = moi.getHashColumns();
					
					// A non-empty samestorageas names an existing view column. A new column is
					// built from the source table's tablecolumnname attribute and inserted right
					// after that reference column in the list. It is also registered in the map,
					// so the linking step below finds it.
					if(sameObjectAs != null && !sameObjectAs.equalsIgnoreCase(""))
					{

						//Auto Select when the attributes are same as
					
						ArrayList<ObjectColumns> columns = moi.getColumns();
						
						ObjectColumns newObjCol = new ObjectColumns();
						
						newObjCol.setAttributeName(viewColumnName);
						
						MaximoObjectInfo maxObj = MaximoObjs.get(tableName);
						
						HashMap<String, ObjectColumns> sameAsHashObjCol = null;
						// Audit and language tables have no loaded columns, so their attributes
						// cannot be copied, and the error below is logged instead.
						if(maxObj != null && maxObj.processObject())
						{
							sameAsHashObjCol = maxObj.getHashColumns();
						}
						
						ObjectColumns sameAsObjCol = null;
						if(sameAsHashObjCol !=null){
							sameAsObjCol = sameAsHashObjCol.get(tableColumnName); 
						}
						
						if(sameAsObjCol !=null){
							newObjCol.setPersistent(sameAsObjCol.isPersistent());
							newObjCol.setRequired(sameAsObjCol.isRequired());
							newObjCol.setRemarks(sameAsObjCol.getRemarks());
							newObjCol.setSameAsAttribute(sameAsObjCol.getSameAsAttribute());
							newObjCol.setSameAsObject(sameAsObjCol.getSameAsObject());
							newObjCol.setTitle(sameAsObjCol.getTitle());			
						
							ObjectColumns sameAsObjColReference = hashColumns.get(sameObjectAs);
							// If the reference column is missing, indexOf gives -1 and the new
							// column goes to the front, since -1 + 1 = 0. With the reference at
							// index 4, the new column goes to index 5.
							int indexOfSameAs = columns.indexOf(sameAsObjColReference);
							
							columns.add(indexOfSameAs+1, newObjCol);					
							hashColumns.put(viewColumnName, newObjCol);
						
						}else{
							scriptLogger.error("scriptapp", "Could not retrieve ObjectColumns for view: " + viewName + " and sameobjectas: " + sameObjectAs);
						}
					}
					
					// Runs for every row, including a row that has just added a same-as column.
					if(hashColumns != null)
					{
						
						ViewColumn viewColumn = new ViewColumn();
						viewColumn.setViewColumnName(viewColumnName);
						viewColumn.setTableName(tableName);
						viewColumn.setTableColumnName(tableColumnName);
					
						ObjectColumns objColumns = hashColumns.get(viewColumnName);
					
						if(objColumns !=null)
						{
							objColumns.setViewColumn(viewColumn);
						}
						else
						{
							
							//Missing TENANTID and ROWSTAMP columns are not reported
							if(!viewColumnName.equalsIgnoreCase("TENANTID") && !viewColumnName.startsWith("ROWSTAMP"))
								scriptLogger.error("scriptapp", "Could not retrieve ObjectColumns for view: " + viewName + " and viewcolumnname: " + viewColumnName);
						}
					}
					else
					{
						scriptLogger.error("scriptapp", "Could not retrieve hashColumns for view: " + viewName);
					}
				}
				else
				{
					scriptLogger.error("scriptapp", "Could not find object for view: " + viewName);
				}
			}
		}
		
    }
    
    /**
     * Attaches a ViewInfo to each loaded view from MAXVIEW, then loads the column links. The where
     * text is stored for every view; the select and from texts are stored only for views that are
     * not auto-select.
     */
    private void getMaximoViewInfo() throws Exception
    {
    	AttributeStorageDefinition MAX_VIEW = new AttributeStorageDefinition(new String[] {"viewname", "viewselect", "viewwhere", "viewfrom", "autoselect" }, 
																			  new AttributeClass[] {
																					AttributeClass.String, 
																					AttributeClass.String, 
																					AttributeClass.String, 
																					AttributeClass.String,
																					AttributeClass.Boolean
																			  });
		
		String query = "select "+ MAX_VIEW.getSelectColumns() +" from maxview"; 
		
		List<AttributeStorage>  asd = SQLUtility.selectAll(dc, query, MAX_VIEW);
		
			
		
		for(AttributeStorage as: asd)
		{

			String viewName = as.getString("viewname");
			
			if(addAllObjects || (!addAllObjects && viewName.equalsIgnoreCase(objectName)))
			{
		
				MaximoObjectInfo moi = MaximoObjs.get(viewName);
			
				if(moi!=null){
					ViewInfo viewInfo = new ViewInfo();
					
					boolean isAutoSelect = as.getBoolean("autoselect");
					viewInfo.setAutoSelect(isAutoSelect);
					viewInfo.setViewWhere(as.getString("viewwhere"));
					
					if(!isAutoSelect)
					{						
						viewInfo.setViewSelect(as.getString("viewselect"));
						viewInfo.setViewFrom(as.getString("viewfrom"));	
					}
					
				moi.setViewInfo(viewInfo);
				}
				else {
					scriptLogger.error("scriptapp", "Could not find object for objectname for view " + viewName);
				}
		
			}
		}
		
		// Column links are loaded here, so getObjectsInfo gathers both the view definitions and
		// their columns with one call.
		getViewColumnsInfo();
    }
    
    /**
     * Each MAXRELATIONSHIP row becomes two entries: an outgoing one on the parent, with the child
     * as target, and an incoming one on the child, with the parent as source. Rows are read
     * ordered by parent then child, so each list keeps that order. A row is skipped when either
     * end is an audit or language table, and logged when either end was not loaded.
     */
    private void getMaxRelationshipInfo() throws Exception
	{
		AttributeStorageDefinition MAX_RELATIONSHIP = new AttributeStorageDefinition(new String[] {"name", "parent","child", "remarks", "whereclause", "cardinality"}, 
																  new AttributeClass[] {
																		AttributeClass.String, 
																		AttributeClass.String, 
																		AttributeClass.String, 
																		AttributeClass.String,
																		AttributeClass.String,
																		AttributeClass.String
																  });

		String query = "select "+ MAX_RELATIONSHIP.getSelectColumns() +" from maxrelationship order by parent, child"; 
		
		List<AttributeStorage>  asd = SQLUtility.selectAll(dc, query, MAX_RELATIONSHIP);

		for(AttributeStorage as: asd)
		{

			String parent = as.getString("parent");
			String child = as.getString("child");
			
			// Under -o, MaximoObjs holds only the named object, so a row whose other end is a
			// different object goes to the not-found branch below.
			if(addAllObjects || (!addAllObjects && (parent.equalsIgnoreCase(objectName) || child.equalsIgnoreCase(objectName))))
			{
		
				MaximoObjectInfo moiParent = MaximoObjs.get(parent);
				MaximoObjectInfo moiChild = MaximoObjs.get(child);
				
				if(moiParent!=null && moiChild !=null){
	
					if(moiParent.processObject() && moiChild.processObject())
					{
						ObjectRelationships objRelOut = new ObjectRelationships();
						
						objRelOut.setName(as.getString("name"));
						objRelOut.setTarget(as.getString("child"));
						objRelOut.setRemarks(as.getString("remarks"));
						objRelOut.setWhereclause(as.getString("whereclause"));
						objRelOut.setCardinality(as.getString("cardinality"));
						
						ArrayList<ObjectRelationships> outRel = moiParent.getOutgoingRelationship();
						
						// Lists are created lazily on the first row, which is why a null list
						// means "no relationships" further downstream.
						if(outRel==null)
						{
							outRel = new ArrayList<ObjectRelationships>();
							
							outRel.add(objRelOut);
						
							moiParent.setOutgoingRelationship(outRel);
						}else
						{
							outRel.add(objRelOut);
						}	
						
						ObjectRelationships objRelIn = new ObjectRelationships();
						
						objRelIn.setName(as.getString("name"));
						objRelIn.setSource(as.getString("parent"));
						objRelIn.setRemarks(as.getString("remarks"));
						objRelIn.setWhereclause(as.getString("whereclause"));
						objRelIn.setCardinality(as.getString("cardinality"));
						
						ArrayList<ObjectRelationships> inRel = moiChild.getIncomingRelationship();
						
						if(inRel==null)
						{
							inRel = new ArrayList<ObjectRelationships>();
							
							inRel.add(objRelIn);
						
							moiChild.setIncomingRelationship(inRel);
						}
						else
						{
							inRel.add(objRelIn);
						}
					}
					else
					{
						trace("MaxrelationshipInfo - parent or child is an language or audit table parent: " +parent + " child: " + child);
					}
				}
				else 
				{
					scriptLogger.info("scriptapp", "MaxrelationshipInfo . Could not find object for objectname for parent or child " + " parent: " +parent + " child: " + child);
				}
			}
		}

	}
    
    
    /**
     * Collects attributes that have a primarykeycolseq into each processed object's
     * PrimaryKeyColumns, keyed by sequence number. A duplicate or a gap marks the set bad, and it
     * is then written as an empty array.
     */
    private void getPrimaryKeyColumns() throws Exception
    {
        AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] {"objectname", "attributename"});
    	asd.addDefinition("primarykeycolseq", AttributeClass.Integer);		
    	String query = "select "+ asd.getSelectColumns() +" from maxattribute where primarykeycolseq is not null"; 
    	List <AttributeStorage> keyList =SQLUtility.selectAll(dc, query, asd);
        for(AttributeStorage as: keyList)
        {
        	String objectNameFromDB = as.getString("objectname");
        	
        	if(addAllObjects || (!addAllObjects && objectNameFromDB.equalsIgnoreCase(objectName))){
        	
	        	MaximoObjectInfo moi = MaximoObjs.get(objectNameFromDB);
	        	
	        	if(moi!=null){
	        		if(moi.processObject()){
	        			PrimaryKeyColumns pkcol = moi.getPrimaryKeyColumns();
	        			if(pkcol == null)
	        			{
	        				pkcol = new PrimaryKeyColumns();
	        				moi.setPrimaryKeyColumns(pkcol);
	        			}
	        			pkcol.addKey(as.getInt("primarykeycolseq"), as.getString("attributename"));
	        		}
	        	}
	        	else{
	        		scriptLogger.error("scriptapp", "Could not find object for objectname "+ objectNameFromDB);
	        	}
        	}
        }
        
    }
    
    /**
     * Set in getObjectsInfo when MAXTABLE lists LOGICALRELATIONSHIP. When false, no logical
     * relationship query runs and writeMaximoObject leaves those keys out.
     */
    boolean logicalRelationshipExist = false;
    /**
     * The order of these calls matters. Long descriptions come first because getMaxobjectInfo
     * reads them. getMaxobjectInfo creates the entries that every later step looks up.
     * getMaxtableInfo sets the audit and language flags that processObject checks in the later
     * steps. getMaxattributeInfo must run before getMaximoViewInfo, which edits the column lists.
     * Calling this method again starts from empty collections.
     */
    private void getObjectsInfo() throws Exception
    {
    	MaximoObjs = new HashMap<String, MaximoObjectInfo>();
    	objects = new ArrayList<String>();
    	getLongDescInfo();
    	getMaxobjectInfo();
    	getMaxtableInfo();
    	getPrimaryKeyColumns();  	
    	
    	logicalRelationshipExist = checkLogicalRelationshipTable();
    	
    	if(logicalRelationshipExist){
    		getLogicalRelationshipsInfo();
    	}
    	
    	getMaxattributeInfo(); 
    	getMaximoViewInfo();
    	getMaxRelationshipInfo();
    }
    
    /**
     * Checks the MAXTABLE metadata, not the database catalog, for the LOGICALRELATIONSHIP table.
     */
    private boolean checkLogicalRelationshipTable() throws Exception
    {
    	String query = "select 1 from maxtable where tablename = 'LOGICALRELATIONSHIP'";
    	return SQLUtility.exists(dc, query);
    }
    
    /**
     * Builds each processed object's columns from MAXATTRIBUTE in attributeno order. It keeps a
     * list for output order and a map by attribute name for lookup. Both are created together on
     * the first attribute, so they stay null only for objects with no attributes. A repeated
     * attribute name appends a second list entry and replaces the map entry.
     */
    private void getMaxattributeInfo() throws Exception
    {
    	AttributeStorageDefinition MAX_ATTRIBUTE = new AttributeStorageDefinition(
    			new String[] {
    					"objectname", 
    					"attributename", 
    					"required",
    					"persistent",
    					"title",
    					"remarks",
    					"sameasattribute",
    					"sameasobject",
    					"attributeno"
    					}, 
				  new AttributeClass[] {
						AttributeClass.String, 
						AttributeClass.String, 
						AttributeClass.Boolean, 
						AttributeClass.Boolean,
						AttributeClass.String, 
						AttributeClass.String, 
						AttributeClass.String, 
						AttributeClass.String,
						AttributeClass.Integer
				  });
    	
    	String queryAttributes = "select "+ MAX_ATTRIBUTE.getSelectColumns() +" from maxattribute order by objectname, attributeno"; 
		List<AttributeStorage>  asd = SQLUtility.selectAll(dc, queryAttributes, MAX_ATTRIBUTE);
		
		for(AttributeStorage as: asd)
		{
			String objectNameFromDB = as.getString("objectname");
			if(addAllObjects || (!addAllObjects && objectNameFromDB.equalsIgnoreCase(objectName)))
			{
		
				MaximoObjectInfo moi = MaximoObjs.get(objectNameFromDB);
			
				if(moi!=null)
				{
					if(moi.processObject()){
						ObjectColumns objCol = new ObjectColumns();
						String attributeName = as.getString("attributename");
						objCol.setAttributeName(attributeName);
						objCol.setRequired(as.getBoolean("required"));
						objCol.setPersistent(as.getBoolean("persistent"));
						objCol.setTitle(as.getString("title"));
						objCol.setRemarks(as.getString("remarks"));
						objCol.setSameAsAttribute(as.getString("sameasattribute"));
						objCol.setSameAsObject(as.getString("sameasobject"));
					
						ArrayList<ObjectColumns> columns = moi.getColumns();
						HashMap<String, ObjectColumns> hashColumns = moi.getHashColumns();
						
						if(columns == null)
						{
							columns = new ArrayList<ObjectColumns>();
							hashColumns = new HashMap<String, ObjectColumns>();
						
							columns.add(objCol);
							hashColumns.put(attributeName, objCol);
							
							moi.setColumns(columns);
							moi.setHashColumns(hashColumns);
						}
						else
						{
							columns.add(objCol);
							hashColumns.put(attributeName, objCol);
						}
					}
				}
				else
					{
						scriptLogger.error("scriptapp", "Could not find object for objectname:  "+ objectNameFromDB);
					}
        	}
        }
	
    }
    
    /**
     * Copies the unique column name and the audit and language flags onto objects that have a
     * MAXTABLE row. Objects without such a row keep both flags false and so always count as
     * processed.
     */
    private void getMaxtableInfo() throws Exception
    {
        AttributeStorageDefinition MAX_TABLE = new AttributeStorageDefinition(new String[] {"tablename", "uniquecolumnname", "isaudittable", "islangtable"}, 
																			  new AttributeClass[] {
																					AttributeClass.String, 
																					AttributeClass.String, 
																					AttributeClass.Boolean, 
																					AttributeClass.Boolean});
		String queryTable = "select "+ MAX_TABLE.getSelectColumns() +" from maxtable order by tablename"; 
		List<AttributeStorage>  asd = SQLUtility.selectAll(dc, queryTable, MAX_TABLE);
		
		for(AttributeStorage as: asd)
		{
			String tableName = as.getString("tablename");
			
			if(addAllObjects || (!addAllObjects && tableName.equalsIgnoreCase(objectName)))
			{
		
				MaximoObjectInfo moi = MaximoObjs.get(tableName);
	
				if(moi!=null){
					moi.setUniqueColumnName(as.getString("uniquecolumnname"));
					moi.setAuditTable(as.getBoolean("isaudittable"));
					moi.setLangTable(as.getBoolean("islangtable"));
				}
				else {
					scriptLogger.error("scriptapp", "Could not find object for table name " +tableName);
				}			
			}
		}
	
    }
    
    /**
     * Returns ldtext keyed by ldkey for one owner table, whose name is upper-cased for the query;
     * maxobject therefore selects rows with ldownertable='MAXOBJECT'. A repeated ldkey keeps the
     * last text read. No matching rows gives an empty map, not null.
     */
    private HashMap<Long, String> getLongDesc(String tableName) throws Exception
    {
    	String table = tableName.toUpperCase();
    	trace("table:"+table);
    	
    	HashMap<Long, String> longDescMap = new HashMap<Long, String>();
    	
    	AttributeStorageDefinition LONG_DESC = new AttributeStorageDefinition(new String[] {"ldkey", "ldtext"}, 
	    																  new AttributeClass[] {
																						AttributeClass.Long, 
																						AttributeClass.String});
		String queryLongDesc = "select "+ LONG_DESC.getSelectColumns() +" from longdescription"+
				" where ldownertable='<table>'".replaceFirst("<table>", table);
		trace("queryLongDesc:"+queryLongDesc);
		List<AttributeStorage>  asd = SQLUtility.selectAll(dc, queryLongDesc, LONG_DESC);
		for(AttributeStorage as: asd)
		{
			long ldkey = as.getLong("ldkey");
			trace("ldkey:"+ldkey);
			String longDesc = as.getString("ldtext");
			trace("ldtext:"+longDesc);
			longDescMap.put(ldkey, longDesc);
		}
		
    	return longDescMap;
    }
    
	/**
	 * Both maps are loaded even when the LOGICALRELATIONSHIP table does not exist.
	 */
	private void getLongDescInfo() throws Exception
    {			
    	maxObjectLongDesc = getLongDesc("maxobject");
    	logRelLongDesc = getLongDesc("logicalrelationship");
    }
    
    
    /**
     * Creates one MaximoObjectInfo per MAXOBJECT row, in objectname order, and records the names
     * in objects; that list fixes the output order everywhere. When MAXOBJECT has a HASLD column,
     * the wider definition also reads maxobjectid and hasld. Rows with hasld set get their long
     * description by maxobjectid, or null when none matches.
     */
    private void getMaxobjectInfo() throws Exception
    {
        AttributeStorageDefinition MAX_OBJS = new AttributeStorageDefinition(new String[] {
	    		"objectname", 
	    		"classname", 
	    		"description", 
	    		"isview", 
	    		"mainobject", 
	    		"internal", 
	    		"persistent"
	    		}, new AttributeClass[] {
	    				AttributeClass.String, 
	    				AttributeClass.String, 
	    				AttributeClass.String, 
	    				AttributeClass.Boolean, 
	    				AttributeClass.Boolean, 
	    				AttributeClass.Boolean,
	    				AttributeClass.Boolean});
       
       AttributeStorageDefinition MAX_OBJS_LONG_DESC = new AttributeStorageDefinition(new String[] {
       			"objectname", 
    		    "classname", 
    		    "description", 
    		    "isview", 
    		    "mainobject", 
    		    "internal", 
    		    "persistent",
    		   "maxobjectid",
    		   "hasld",
        		}, new AttributeClass[] {
        				AttributeClass.String, 
        				AttributeClass.String, 
        				AttributeClass.String, 
        				AttributeClass.Boolean, 
        				AttributeClass.Boolean, 
        				AttributeClass.Boolean,
        				AttributeClass.Boolean,
        				AttributeClass.Long,
        				AttributeClass.Boolean
        				});
       
       boolean hasldForMaxObject = false;
       
       // The definition is replaced before the query is built, so the select list and the values
       // read below agree.
       if(dc.hasColumn("MAXOBJECT", "HASLD")){
    	   MAX_OBJS = MAX_OBJS_LONG_DESC;
    	   hasldForMaxObject = true;
       }

       String queryObjects = "select "+ MAX_OBJS.getSelectColumns() +" from maxobject  order by objectname";

       List<AttributeStorage>  asd = SQLUtility.selectAll(dc, queryObjects, MAX_OBJS);
    
       for(AttributeStorage as: asd)
       {
           String objectNameFromDB = as.getString("objectname");
           if(addAllObjects || (!addAllObjects && objectNameFromDB.equalsIgnoreCase(objectName)))
	       {
        	        objects.add(objectNameFromDB);
        	        
        	        trace("Object from maxobjects added: "+objectNameFromDB);

	                MaximoObjectInfo moi = new MaximoObjectInfo();
	                moi.setObjectName(objectNameFromDB);
	                moi.setClassname(as.getString("classname"));
	                moi.setDescription(as.getString("description"));
	                moi.setView(as.getBoolean("isview"));	                
	                moi.setInternal(as.getBoolean("internal"));	                
	                moi.setPersistent(as.getBoolean("persistent"));	
	                moi.setMainObject(as.getBoolean("mainobject"));
	                
	                if(hasldForMaxObject){
	                	boolean hasld = as.getBoolean("hasld");
	                	if(hasld){
	                		String longDesc = maxObjectLongDesc.get(as.getLong("maxobjectid"));
	                		moi.setLongDescription(longDesc);
	                	}
	                }
	                
	                MaximoObjs.put(objectNameFromDB, moi);
	               
	        }
       }
    }
    
    /**
     * Logical relationships keyed by logicalrelationshipid: one map for the parent-side copies,
     * one for the target-side copies. processLRKeysInfo fills in the key strings of both.
     */
    HashMap<Long, LogicalRelationships> logicalRelationship = null;
    HashMap<Long, LogicalRelationships> targetLogicalRelationship = null;
    /**
     * Order matters: both maps must be filled before processLRKeysInfo attaches key strings to
     * them.
     */
    private void getLogicalRelationshipsInfo() throws Exception
    {
    	getLogicalRelationships();
    	getTargetLogicalRelationships();
    	processLRKeysInfo();    	
    }
    
    /**
     * Adds each logical relationship to its parent object's list and to the id map. When HASLD is
     * present, the definition is swapped for one that also reads hasld; both definitions read
     * logicalrelationshipid.
     */
    private void getLogicalRelationships() throws Exception
    {
    	logicalRelationship = new HashMap<Long, LogicalRelationships>();
    	
    	AttributeStorageDefinition MAX_LOG_RELATIONSHIP = new AttributeStorageDefinition(
	    		new String[] {
		    		"objectname",
		    		"targetobj",
		    		"description",
		    		"relnum",
		    		"status",
		    		},
		    		new AttributeClass[] { 	
		    				AttributeClass.String, 
	    					AttributeClass.String, 
	    					AttributeClass.String, 
	    					AttributeClass.String, 
	    					AttributeClass.String, 
    					}
	    		);
    	
    	AttributeStorageDefinition MAX_LOG_RELATIONSHIP_LONG_DESC = new AttributeStorageDefinition(
	    		new String[] {
		    		"objectname",
		    		"targetobj",
		    		"description",
		    		"relnum",
		    		"status",
		    		"logicalrelationshipid",
		    		"hasld"
		    		},
		    		new AttributeClass[] { 	
		    				AttributeClass.String, 
	    					AttributeClass.String, 
	    					AttributeClass.String, 
	    					AttributeClass.String, 
	    					AttributeClass.String,
	    					AttributeClass.Long,
	    					AttributeClass.Boolean
    					}
	    		);
    	
    	// Adds the id column to the base definition, so the id is read whether or not the HASLD
    	// variant replaces it.
    	MAX_LOG_RELATIONSHIP.addDefinition("logicalrelationshipid", AttributeClass.Long);
    	
    	boolean hasldForLogRel = false;
    	
    	if(dc.hasColumn("LOGICALRELATIONSHIP", "HASLD")){
     	   MAX_LOG_RELATIONSHIP = MAX_LOG_RELATIONSHIP_LONG_DESC;
     	   hasldForLogRel = true;
        }
    	
    	String query = "select "+ MAX_LOG_RELATIONSHIP.getSelectColumns() +" from logicalrelationship  order by objectname, targetobj"; 
    	List<AttributeStorage>  asd = SQLUtility.selectAll(dc, query, MAX_LOG_RELATIONSHIP);
 
    	for(AttributeStorage as: asd)
		{
			String object = as.getString("objectname");
			
			
			if(addAllObjects || (!addAllObjects && object.equalsIgnoreCase(objectName)))
			{
		
				MaximoObjectInfo moi = MaximoObjs.get(object);
			
				if(moi!=null)
				{
					if(moi.processObject()){
						LogicalRelationships objLogRel = new LogicalRelationships();
					
						objLogRel.setObjectName(object);
						objLogRel.setTargetObj(as.getString("targetobj"));
						objLogRel.setDescription(as.getString("description"));
						objLogRel.setRelNum(as.getString("relnum"));
						objLogRel.setStatus(as.getString("status"));
						
						long logicalRelationshipId = as.getLong("logicalrelationshipid");
						
						objLogRel.setLogicalRelationshipId(as.getLong("logicalrelationshipid"));
						
						logicalRelationship.put(new Long(logicalRelationshipId), objLogRel);
					
						if(hasldForLogRel){
		                	boolean hasld = as.getBoolean("hasld");
		                	if(hasld){
		                		// A text is found only when a LONGDESCRIPTION ldkey equals this
		                		// logicalrelationshipid; otherwise the long description stays
		                		// null.
		                		String longDesc = logRelLongDesc.get(logicalRelationshipId);
		                		objLogRel.setLongDescription(longDesc);
		                	}
		                }
						
						ArrayList<LogicalRelationships> logRel = moi.getLogicalRelationship();
					
						if(logRel == null)
						{
							logRel = new ArrayList<LogicalRelationships>();
						
							logRel.add(objLogRel);
						
							moi.setLogicalRelationship(logRel);
						}
						else
						{
							logRel.add(objLogRel);
						}
					}
				}
				else
				{
					scriptLogger.info("scriptapp", "LogicalRelationshipInfo. Could not find object for objectname " + object );	
				}
			}
		}
    }
    
    /**
     * Reads the same rows again, this time filed under the target object, in targetobj then
     * objectname order. These are separate LogicalRelationships instances from the parent-side
     * ones, so key strings must be set on both.
     */
    private void getTargetLogicalRelationships() throws Exception
    {
    	
    	targetLogicalRelationship = new HashMap<Long, LogicalRelationships>();
    	
    	AttributeStorageDefinition MAX_TARG_LOG_RELATIONSHIP = new AttributeStorageDefinition(
	    		new String[] {
		    		"objectname",
		    		"targetobj",
		    		"description",
		    		"relnum",
		    		"status",
		    		},
	    		new AttributeClass[] {
	    				AttributeClass.String, 
    					AttributeClass.String, 
    					AttributeClass.String, 
    					AttributeClass.String, 
    					AttributeClass.String, 
    					}
	    		);
    	
    	MAX_TARG_LOG_RELATIONSHIP.addDefinition("logicalrelationshipid", AttributeClass.Long);
    	
    	boolean hasldForTargLogRel = false;
    	
    	AttributeStorageDefinition MAX_TARG_LOG_RELATIONSHIP_LONG_DESC = new AttributeStorageDefinition(
	    		new String[] {
		    		"objectname",
		    		"targetobj",
		    		"description",
		    		"relnum",
		    		"status",
		    		"logicalrelationshipid",
		    		"hasld"
		    		},
		    		new AttributeClass[] { 	
		    				AttributeClass.String, 
	    					AttributeClass.String, 
	    					AttributeClass.String, 
	    					AttributeClass.String, 
	    					AttributeClass.String,
	    					AttributeClass.Long,
	    					AttributeClass.Boolean
    					}
	    		);
    	
    	if(dc.hasColumn("LOGICALRELATIONSHIP", "HASLD")){
    		MAX_TARG_LOG_RELATIONSHIP = MAX_TARG_LOG_RELATIONSHIP_LONG_DESC;
      	   hasldForTargLogRel = true;
         }
    	
    	String query = "select "+ MAX_TARG_LOG_RELATIONSHIP.getSelectColumns() +" from logicalrelationship order by targetobj, objectname"; 
    	List<AttributeStorage>  asd = SQLUtility.selectAll(dc, query, MAX_TARG_LOG_RELATIONSHIP);
    	
		for(AttributeStorage as: asd)
		{
			String targetObject = as.getString("targetobj");
			
			if(addAllObjects || (!addAllObjects && targetObject.equalsIgnoreCase(objectName)))
			{
		
				MaximoObjectInfo moi = MaximoObjs.get(targetObject);
			
				if(moi!=null)
				{
					if(moi.processObject()){
					LogicalRelationships objLogRel = new LogicalRelationships();
					
					objLogRel.setObjectName(as.getString("objectname"));
					objLogRel.setTargetObj(targetObject);
					objLogRel.setDescription(as.getString("description"));
					objLogRel.setRelNum(as.getString("relnum"));
					objLogRel.setStatus(as.getString("status"));
					
					long logicalRelationshipId = as.getLong("logicalrelationshipid");
					objLogRel.setLogicalRelationshipId(as.getLong("logicalrelationshipid"));
					
					targetLogicalRelationship.put(new Long(logicalRelationshipId), objLogRel);
					
					if(hasldForTargLogRel){
	                	boolean hasld = as.getBoolean("hasld");
	                	if(hasld){
	                		String longDesc = logRelLongDesc.get(logicalRelationshipId);
	                		objLogRel.setLongDescription(longDesc);
	                	}
	                }
					
					ArrayList<LogicalRelationships> logRel = moi.getTargetLogicalRelationship();
				
					if(logRel == null)
					{
					
						logRel = new ArrayList<LogicalRelationships>();
					
						logRel.add(objLogRel);
					
						moi.setTargetLogicalRelationship(logRel);
					}
					else
					{
						logRel.add(objLogRel);
					}
					}
					else
					{
						scriptLogger.info("scriptapp", "LogicalRelationshipInfo. Could not find object for objectname " + targetObject );
					}
				}
			}
		}
    }
    
    /**
     * Groups LRKEYS rows by logicalrelationshipid into LogRelKey objects, then joins each group's
     * keys into comma-separated strings and stores them on the matching entries in both maps. Rows
     * arrive ordered by id and keynum, so keys are appended in keynum order. An id that matches
     * neither map, such as one belonging to a skipped object, is logged at info level.
     */
    private void processLRKeysInfo() throws Exception
	{
		
		AttributeStorageDefinition MAX_LRKEYS = new AttributeStorageDefinition(new String[] {"logicalrelationshipid","keynum", "parentkey", "targetkey"}, 
				  new AttributeClass[] {AttributeClass.Long, AttributeClass.Integer, AttributeClass.String, AttributeClass.String}
		);
		String query = "select "+ MAX_LRKEYS.getSelectColumns() +" from lrkeys order by logicalrelationshipid, keynum"; 
		
		List<AttributeStorage>  asd = SQLUtility.selectAll(dc, query, MAX_LRKEYS);
		
		HashMap<Long, LogRelKey> LRKey = new HashMap <Long, LogRelKey>(); 
		

		for(AttributeStorage as: asd)
		{
			long logicalRelationshipId = as.getLong("logicalrelationshipid");
			int keyNum = as.getInt("keynum");
			String parentKey = as.getString("parentkey");
			String targetKey = as.getString("targetkey");
			
			LogRelKey lrKey = LRKey.get(new Long(logicalRelationshipId));
			
			boolean existingKeySeq = true;
			if(lrKey == null)
			{
				existingKeySeq = false;
				lrKey = new LogRelKey(logicalRelationshipId);
			}
			
			lrKey.setParentKey(keyNum, parentKey);
			lrKey.setTargetKey(keyNum, targetKey);
			
			// Only a new group is put into the map; an existing group was already updated in
			// place.
			if(!existingKeySeq)
			{
				LRKey.put(new Long(logicalRelationshipId), lrKey);
			}
		}
		
		
		Set<Long> keysLogRelIds = LRKey.keySet();
		
		for(Long lrid: keysLogRelIds)
		{			
			LogRelKey lrkey = LRKey.get(lrid);
			
			String parentKeySequence = lrkey.getParentKeysString();
			String targetKeySequence = lrkey.getTargetKeysString();

			boolean foundLogRel = false;
			LogicalRelationships logRel = logicalRelationship.get(lrid);
			if(logRel !=null)
			{
				foundLogRel = true;
				logRel.setParentKeys(parentKeySequence);
				logRel.setTargetKeys(targetKeySequence);
			}
			
			boolean foundTargRel = false;
			LogicalRelationships targLogRel = targetLogicalRelationship.get(lrid);
			if(targLogRel !=null)
			{
				foundTargRel = true;
				targLogRel.setParentKeys(parentKeySequence);
				targLogRel.setTargetKeys(targetKeySequence);		
			}
			
			if(!foundLogRel && !foundTargRel){
				
				Logger.getLogger("scriptapp").info("KeySequenceNotFound: " +lrkey);
			}
		}
	}
    
    
    /**
     * Ordered parent and target key columns of one logical relationship, indexed by keynum - 1.
     */
    private class LogRelKey{
    	long logicalRelationshipId;
    	ArrayList<String> parentKeys = new ArrayList<String>();
    	ArrayList<String> targetKeys = new ArrayList<String>();
    	
    	public LogRelKey(long logicalRelationshipId)
    	{
    		this.logicalRelationshipId = logicalRelationshipId;
    	}
    	
    	/**
    	 * keynum counts from 1, so keynum 1 goes to index 0. Rows arrive in keynum order and
    	 * append at the end. If the index is already taken, the duplicate is logged and the value
    	 * is still inserted there, shifting later keys right. A keynum beyond size + 1, such as 3
    	 * after only key 1, makes add throw IndexOutOfBoundsException.
    	 */
    	public void setParentKey(int keyNum,  String value)
    	{
    		if(parentKeys.size() > (keyNum-1))
    		{
    			String currentValue = parentKeys.get(keyNum-1) ;
    			if(currentValue != null)
    			{
    				Logger.getLogger("scriptapp").info("Duplicate entry in lrkeys for logrelid: "+ logicalRelationshipId +" keynum: "+keyNum+ " parentKey: " + value);
    			}
    		}
    		parentKeys.add(keyNum-1, value);    		
    	}
    	
    	/**
    	 * Follows the same rules as setParentKey, for the target side.
    	 */
    	public void setTargetKey(int keyNum,  String value)
    	{
    		if(targetKeys.size() > (keyNum-1))
    		{
    			String currentValue = targetKeys.get(keyNum-1) ;
    			if(currentValue != null)
    			{
    				Logger.getLogger("scriptapp").info("Duplicate entry in lrkeys for logrelid: "+ logicalRelationshipId +" keynum: "+keyNum+ " targetKey: " + value);
    			}
    		}
    		targetKeys.add(keyNum-1, value);  
    	}
    	
    	/**
    	 * Joins the keys with a comma and a space, so SITEID and WONUM give "SITEID, WONUM". With
    	 * no keys, it logs and returns null.
    	 */
    	public String getParentKeysString()
    	{
    		if(parentKeys.size() == 0)
			{
				Logger.getLogger("scriptapp").info("Parent keys should have at least one element when this method is invoked"+ " logrelid: " +logicalRelationshipId);
				return null;
			}
			String[] parentKeysArray = parentKeys.toArray(new String[parentKeys.size()]);
			
			StringBuffer parentKeysSb = new StringBuffer();;
			for(int i=0; i<parentKeysArray.length-1; i++)
			{
				parentKeysSb.append(parentKeysArray[i]).append(", ");
			}
			parentKeysSb.append(parentKeysArray[parentKeysArray.length-1]);
			return parentKeysSb.toString();
    	}
    	
    	/**
    	 * Joins the target keys the same way as getParentKeysString; with no keys, it logs and
    	 * returns null.
    	 */
    	public String getTargetKeysString()
    	{
    		if(targetKeys.size() == 0)
			{
				Logger.getLogger("scriptapp").info("Target keys should have at least one element when this method is invoked"+ " logrelid: " +logicalRelationshipId);
				return null;
			}
			String[] targetKeysArray = targetKeys.toArray(new String[targetKeys.size()]);
			
			StringBuffer targetKeysSb = new StringBuffer();;
			for(int i=0; i<targetKeysArray.length-1; i++)
			{
				targetKeysSb.append(targetKeysArray[i]).append(", ");
			}
			targetKeysSb.append(targetKeysArray[targetKeysArray.length-1]);
			return targetKeysSb.toString();
    	}
    	
    	/**
    	 * Used in the KeySequenceNotFound log entry. It calls both getters, so an empty side also
    	 * logs its own message.
    	 */
    	public String toString()
    	{
    		StringBuffer sb = new StringBuffer();
    		sb.append("LogRelId: ").append(logicalRelationshipId)
    			.append(" parentKeySequence: ").append(getParentKeysString())
    			.append(" targetKeySequence: ").append(getTargetKeysString());
    		
    		return sb.toString();
    	}
    }
    
    /**
     * Opens <root>/erd/index.html as a file URI in the default browser when the platform supports
     * Desktop. The path is built from the root directory, not from outputDir, so with -c it still
     * points at the default folder. Browse failures are logged, not thrown.
     */
    private void launchERD() throws Exception
    {	
    	String ErdURI = "file:///"+ getRootDirectory() + File.separator + "erd" + File.separator + "index.html";
    	trace("ErdURI: "+ErdURI);

    	if(Desktop.isDesktopSupported())
		{
		    try{
		    	Desktop.getDesktop().browse((new URI(ErdURI)));
		    }
		    catch(IOException ioEx){
		    	scriptLogger.error("scriptapp", "Browser launch not allowed due to security issues " + tableName);
		    }
		    catch(URISyntaxException synEx){
		    	scriptLogger.error("scriptapp", "Browser launch URI issue");
		    }
		}
		else
		{
			scriptLogger.error("scriptapp", "Browser launch is not supported on this platform "+ tableName);
		}
    }
    

    /**
     * Connects, checks the -o object, gathers metadata, writes the files, then reports unverified
     * logical relationships. A missing -o object logs an error and exits the JVM with status 0.
     */
    public void execute() throws Exception
    {
    	con = getConnection();
    	dc=DatabaseConnectionFactory.getDatabaseConnection(con);
    	
    	if(objectName != null)
    	{
    		boolean objectExists = validateObjectName();
    		
    		if(!objectExists)
    		{
    			scriptLogger.error("scriptapp", "object "+objectName+" does not exist");
    			System.exit(0);
    		}
    	}
    	
    	getObjectsInfo();
    	
    	generateFiles();
    	
    	if(generateMOsFiles)
        {
    		generateJSONFile();
        }
        
    	if(launchBrowser)
    		launchERD();

    	// <unverif> becomes the count of UNVERIFIED logical relationships, and <unvobj> the number
    	// of MAXOBJECT rows whose objectname has one, as in "There are 5 unverified relationships
    	// for 2 objects."
    	String message ="There are <unverif> unverified relationships for <unvobj> objects.";
    	// This count covers the whole table, not only the -o object.
    	Integer unverif =  SQLUtility.selectFirstInteger(con, "select count(*) from logicalrelationship where status = 'UNVERIFIED' ");
    	if(unverif.intValue() == 0)
    	{
    	    message = "There are no unverified relationships.";
    	}
    	else
    	{
    	    Integer unvobj =  SQLUtility.selectFirstInteger(con, "select sum(1) from maxobject where objectname in (select objectname from logicalrelationship where status = 'UNVERIFIED') ");
    	    message = message.replaceFirst("<unverif>",unverif.toString());
    	    message = message.replaceFirst("<unvobj>",unvobj.toString());
    	} 
    	
    	scriptLogger.info("scriptapp", message);	
    	
    }
    
    /**
     * False in this class, so trace writes nothing unless this value is changed.
     */
    private boolean enableTrace = false;
    
    private void trace(String traceData)
    {
		if(traceData !=null && enableTrace)
		{
			Logger.getLogger("scriptapp").info(traceData);	
		}
    }
    
    /**
     * Everything gathered for one Maximo object. The loaders fill it in stages and the writers
     * read it. The relationship lists and columns stay null until their first entry is added.
     */
    private class MaximoObjectInfo
    {
    	private String objectName;
    	private String classname;
    	private String description;

		
		public String getObjectName() {
			return objectName;
		}

		public void setObjectName(String objectName) {
			this.objectName = objectName;
		}

		public boolean isView() {
			return isView;
		}

		public void setView(boolean isView) {
			this.isView = isView;
		}

		public boolean isPersistent() {
			return isPersistent;
		}

		public void setPersistent(boolean isPersistent) {
			this.isPersistent = isPersistent;
		}

		public boolean isInternal() {
			return isInternal;
		}

		public void setInternal(boolean isInternal) {
			this.isInternal = isInternal;
		}

		public ArrayList<ObjectColumns> getColumns() {
			return columns;
		}

		public void setColumns(ArrayList<ObjectColumns> columns) {
			this.columns = columns;
		}

		public HashMap<String, ObjectColumns> getHashColumns() {
			return hashColumns;
		}

		public void setHashColumns(HashMap<String, ObjectColumns> hashColumns) {
			this.hashColumns = hashColumns;
		}

		public String getClassname() {
			return classname;
		}

		public void setClassname(String classname) {
			this.classname = classname;
		}

		public String getDescription() {
			return description;
		}
		
		public String getLongDescription() {
			return longDescription;
		}
		
		public void setLongDescription(String longDescription) {
			this.longDescription = longDescription;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getUniqueColumnName() {
			return uniqueColumnName;
		}

		public void setUniqueColumnName(String uniqueColumnName) {
			this.uniqueColumnName = uniqueColumnName;
		}
		
		public PrimaryKeyColumns getPrimaryKeyColumns() {
			return primaryKeyColumns;
		}

		public void setPrimaryKeyColumns(PrimaryKeyColumns primaryKeyColumns) {
			this.primaryKeyColumns = primaryKeyColumns;
		}

		public ArrayList<ObjectRelationships> getOutgoingRelationship() {
			return outgoingRelationship;
		}

		public void setOutgoingRelationship(
				ArrayList<ObjectRelationships> outgoingRelationship) {
			this.outgoingRelationship = outgoingRelationship;
		}

		public ArrayList<ObjectRelationships> getIncomingRelationship() {
			return incomingRelationship;
		}

		public void setIncomingRelationship(
				ArrayList<ObjectRelationships> incomingRelationship) {
			this.incomingRelationship = incomingRelationship;
		}

		public ViewInfo getViewInfo() {
			return viewInfo;
		}

		public void setViewInfo(ViewInfo viewInfo) {
			this.viewInfo = viewInfo;
		}

		public boolean isMainObject() {
			return isMainObject;
		}

		public void setMainObject(boolean isMainObject) {
			this.isMainObject = isMainObject;
		}

		public ArrayList<LogicalRelationships> getLogicalRelationship() {
			return logicalRelationship;
		}

		public void setLogicalRelationship(
				ArrayList<LogicalRelationships> logicalRelationship) {
			this.logicalRelationship = logicalRelationship;
		}

		public ArrayList<LogicalRelationships> getTargetLogicalRelationship() {
			return targetLogicalRelationship;
		}

		public void setTargetLogicalRelationship(
				ArrayList<LogicalRelationships> targetLogicalRelationship) {
			this.targetLogicalRelationship = targetLogicalRelationship;
		}

		
		public boolean isAuditTable() {
			return isAuditTable;
		}

		public void setAuditTable(boolean isAuditTable) {
			this.isAuditTable = isAuditTable;
		}

		public boolean isLangTable() {
			return isLangTable;
		}

		public void setLangTable(boolean isLangTable) {
			this.isLangTable = isLangTable;
		}
		
		/**
		 * False for audit or language tables; such objects get no columns, keys or relationships,
		 * and no page folder. Both flags default to false, so an object without a MAXTABLE row
		 * counts as processed.
		 */
		public boolean processObject()
    	{
			return !isAuditTable() && !isLangTable();
    	}


		private String longDescription = null;
		private boolean isView;
		private boolean isPersistent;
		private boolean isInternal;
		private boolean isMainObject;
		private String uniqueColumnName;
		
		private boolean isAuditTable;
		private boolean isLangTable;
		
		/**
		 * columns keeps output order, while hashColumns indexes the same ObjectColumns instances
		 * by attribute name, so a change made through either one is seen through both.
		 */
		private ArrayList<ObjectColumns> columns;
		private HashMap<String, ObjectColumns> hashColumns;
		private PrimaryKeyColumns primaryKeyColumns;
		private ViewInfo viewInfo;
		private ArrayList<LogicalRelationships> logicalRelationship;
		private ArrayList<LogicalRelationships> targetLogicalRelationship;
		private ArrayList<ObjectRelationships> outgoingRelationship;
		private ArrayList<ObjectRelationships> incomingRelationship;

    }
    
    /**
     * Primary key columns of one object, keyed by their primarykeycolseq values.
     */
    private class PrimaryKeyColumns
    {
    	/**
    	 * Sorted by sequence number, so getPrimaryKeys returns the columns in key order.
    	 */
    	TreeMap<Integer, String> primaryKeySeqColumn;
    	
    	/**
    	 * Set once a sequence number repeats and never cleared; later addKey calls are then
    	 * ignored.
    	 */
    	boolean badSequence =false;
    	
    	PrimaryKeyColumns()
    	{
    		primaryKeySeqColumn = new TreeMap<Integer, String>();
    	}
    	
    	/**
    	 * put returns the previous column for that sequence, so a second column with sequence 2
    	 * marks the set bad.
    	 */
    	public void addKey(int seq, String column)
    	{
    		if(!badSequence)
    		{
    			String existingKey = primaryKeySeqColumn.put(seq, column);
    			if(existingKey != null)
    			{
    				badSequence = true;
    			}
    		}
    	}
    	
    	/**
    	 * The set is bad when a duplicate was seen, when it is empty, or when the sorted sequences
    	 * are not exactly 1, 2, 3 and onward. For keys 1, 2, 4, the loop expects 3 at the third
    	 * key and returns true. Keys 2, 3 fail at once, because the first expected value is 1.
    	 */
    	public boolean isBadSequence()
    	{
    		if(badSequence)
    		{
    			return true;
    		}
    		
    		if(hasNoSequence())
    		{
    			return true;
    		}

    		int cur = 1;
    		for(Integer seq: primaryKeySeqColumn.keySet())
    		{
    			if(seq.intValue() != cur)
    			{
    				return true;
    			}
    			cur ++;
    		}
    		return false;
    	}
    	
    	public boolean hasNoSequence()
    	{
    		return primaryKeySeqColumn.isEmpty();
    	}
    	
    	/**
    	 * Returns a new list of column names in ascending sequence order.
    	 */
    	public List<String> getPrimaryKeys()
    	{
    		LinkedList<String> list = new LinkedList<String>();
    		for(String column: primaryKeySeqColumn.values())
    		{
    			list.add(column);
    		}
    		return list;
    	}
    }
    
    /**
     * One attribute of an object. viewColumn is set only for view columns linked from
     * MAXVIEWCOLUMN.
     */
    private class ObjectColumns
    {
    	private String attributeName;
    	private boolean isRequired;
    	private boolean isPersistent;
    	private String title;
    	private String remarks;
    	private String sameAsAttribute;
    	private String sameAsObject;
    	
    	private ViewColumn viewColumn;
    	
		public String getAttributeName() {
			return attributeName;
		}
		
		public void setAttributeName(String attributeName) {
			this.attributeName = attributeName;
		}
		
		public boolean isRequired() {
			return isRequired;
		}
		
		public void setRequired(boolean isRequired) {
			this.isRequired = isRequired;
		}
		
		public boolean isPersistent() {
			return isPersistent;
		}
		
		public void setPersistent(boolean isPersistent) {
			this.isPersistent = isPersistent;
		}
		
		public String getTitle() {
			return title;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}
		
		public String getRemarks() {
			return remarks;
		}
		
		public void setRemarks(String remarks) {
			this.remarks = remarks;
		}
		
		public String getSameAsAttribute() {
			return sameAsAttribute;
		}
		
		public void setSameAsAttribute(String sameAsAttribute) {
			this.sameAsAttribute = sameAsAttribute;
		}
		
		public String getSameAsObject() {
			return sameAsObject;
		}
		
		public void setSameAsObject(String sameAsObject) {
			this.sameAsObject = sameAsObject;
		}

		public ViewColumn getViewColumn() {
			return viewColumn;
		}

		public void setViewColumn(ViewColumn viewColumn) {
			this.viewColumn = viewColumn;
		}
		
    	
    }
    
    /**
     * One Maximo relationship as seen from one end. target is set on the parent's outgoing copy
     * and source on the child's incoming copy; the other field stays null.
     */
    private class ObjectRelationships
    {
    	private String name;
    	private String target;
    	private String source;
    	private String remarks;
    	private String whereclause;
		private String cardinality;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getTarget() {
			return target;
		}
		public void setTarget(String target) {
			this.target = target;
		}
		public String getSource() {
			return source;
		}
		public void setSource(String source) {
			this.source = source;
		}
		public String getRemarks() {
			return remarks;
		}
		public void setRemarks(String remarks) {
			this.remarks = remarks;
		}
		public String getWhereclause() {
			return whereclause;
		}
		public void setWhereclause(String whereclause) {
			this.whereclause = whereclause;
		}
		public String getCardinality() {
			return cardinality;
		}
		public void setCardinality(String cardinality) {
			this.cardinality = cardinality;
		} 
    }
    
    /**
     * View definition from MAXVIEW. viewSelect and viewFrom stay null for auto-select views.
     */
    private class ViewInfo
    {
    	boolean isAutoSelect = false;
    	private String viewSelect = null;
    	private String viewFrom = null;
    	private String viewWhere = null;
    	
    	
		public boolean isAutoSelect() {
			return isAutoSelect;
		}
		
		public void setAutoSelect(boolean isAutoSelect) {
			this.isAutoSelect = isAutoSelect;
		}
		
		public String getViewSelect() {
			return viewSelect;
		}
		
		public void setViewSelect(String viewSelect) {
			this.viewSelect = viewSelect;
		}
		
		public String getViewFrom() {
			return viewFrom;
		}
		
		public void setViewFrom(String viewFrom) {
			this.viewFrom = viewFrom;
		}
		
		public String getViewWhere() {
			return viewWhere;
		}
		
		public void setViewWhere(String viewWhere) {
			this.viewWhere = viewWhere;
		}
	
	
    }
    
    /**
     * The source table and column behind one view column.
     */
    private class ViewColumn
    {
    	private String tableName;
    	private String tableColumnName;
    	private String viewColumnName;
		public String getViewColumnName() {
			return viewColumnName;
		}
		public void setViewColumnName(String viewColumnName) {
			this.viewColumnName = viewColumnName;
		}
		public String getTableName() {
			return tableName;
		}
		public void setTableName(String tableName) {
			this.tableName = tableName;
		}
		public String getTableColumnName() {
			return tableColumnName;
		}
		public void setTableColumnName(String tableColumnName) {
			this.tableColumnName = tableColumnName;
		}
    	
    	
    }
    
    /**
     * One LOGICALRELATIONSHIP row. parentKeys and targetKeys are comma-joined strings set by
     * processLRKeysInfo; they stay null when LRKEYS has no rows for the id.
     */
    public class LogicalRelationships
    {
    	private String objectName;
    	private String targetObj;
    	private String parentKeys;
    	private String targetKeys;
    	private String relNum;
    	private String status;
    	private String description;
    	private long logicalRelationshipId;
		private String longDescription = null;
    	
		public String getObjectName() {
			return objectName;
		}
		
		public void setObjectName(String objectName) {
			this.objectName = objectName;
		}
		
		public String getTargetObj() {
			return targetObj;
		}
		
		public void setTargetObj(String targetObj) {
			this.targetObj = targetObj;
		}
		
		public String getParentKeys() {
			return parentKeys;
		}
		
		public void setParentKeys(String parentKeys) {
			this.parentKeys = parentKeys;
		}
		
		public String getTargetKeys() {
			return targetKeys;
		}
		
		public void setTargetKeys(String targetKeys) {
			this.targetKeys = targetKeys;
		}
		
		public String getDescription() {
			return description;
		}
		
		public void setDescription(String description) {
			this.description = description;
		}
		
		public String getRelNum() {
			return relNum;
		}
		
		public void setRelNum(String relNum) {
			this.relNum = relNum;
		}
		
		public String getStatus() {
			return status;
		}
		
		public void setStatus(String status) {
			this.status = status;
		}
		
		public long getLogicalRelationshipId() {
			return logicalRelationshipId;
		}
		
		public void setLogicalRelationshipId(long logicalRelationshipId) {
			this.logicalRelationshipId = logicalRelationshipId;
		}
		
		public String getLongDescription() {
			return longDescription;
		}
		
		public void setLongDescription(String longDescription) {
			this.longDescription = longDescription;
		}
    }
    
}
