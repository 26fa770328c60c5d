package psdi.tools;

import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ScriptDBConnect;
import com.ibm.tivoli.maximo.dbmanage.connection.MaximoIndex;
import com.ibm.tivoli.maximo.dbmanage.log.DBScriptTimingAppender;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jdom.Comment;
import org.jdom.Element;

import psdi.dbmanage.ScriptRun;
import psdi.dbmanage.log.DBChangeLogAppender;
import psdi.dbmanage.statement.Script;
import psdi.util.DoubleUcaseKey;
import psdi.util.MXProperties;
import psdi.util.StringUtility;

/**
 * This program fills the logical relationship table and can generate
 * worksheet scripts for the unverified relationships.
 */
public class ERDWithLogicalRelationships extends CommandLineApp {

	/** The connection to the database. */
	private Connection dc;

	/** The Maximo properties for this install. */
	private Properties properties;

	/**
	 * A file filter which accepts directories and dbc's
	 */
	public class DirAndDBCFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			// The match is case sensitive, so ".DBC" files are not accepted.
			if (name.endsWith(".dbc")) {
				return true;
			}

			// Allow the name if it's a directory
			return new File(dir, name).isDirectory();
		}
	}

	/**
	 * Caches isRequired results per object and attribute pair.
	 */
	private HashMap<DoubleUcaseKey, Boolean> requiredCache = new HashMap<DoubleUcaseKey, Boolean>();

	/**
	 * Relationship data gathered by both passes, iterated in EntityData order when the script is
	 * built.
	 */
	private TreeSet<EntityData> objRelData = new TreeSet<EntityData>();

	private boolean generateScripts = false;

	private String scriptsDir;

	/** The logger. */
	private static DBChangeLogAppender dbChApp = null;

	/**
	 * Column to sameas root map; null until getSameAsRoot first loads it.
	 */
	private TreeMap<DoubleUcaseKey, DoubleUcaseKey> sameAsMap = null;

	private TreeSet<DoubleUcaseKey> packageObjectList = new TreeSet<DoubleUcaseKey>();

	/**
	 * Constructor
	 * 
	 * @throws Exception
	 */
	public ERDWithLogicalRelationships() throws Exception {
		setTargetDirectory(findPathToProperties());
		setOutdir(findPathToOutput());
	}

	/**
	 * The main routine for this app.
	 * 
	 * @param argv
	 *            the command line arguments.
	 */
	public static void main(String[] argv) {
		int exitValue = 0;
		try {
			ERDWithLogicalRelationships it = new ERDWithLogicalRelationships();
			it.setTargetDirectory(findPathToProperties());
			it.setOutdir(findPathToOutput());
			// The arguments are read before connecting, so -k and -f name the properties used,
			// and the log goes to the output directory given with -o.
			it.processArguements(argv);
			it.init();
			it.setUpLogging();
			it.fillTable();
		} catch (Exception e) {
			e.printStackTrace();
			exitValue = 1;
		}

		// A properties file that can't be read fails before the log is opened.
		if (dbChApp != null)
			dbChApp.info("scriptapp.close", "close");
		System.exit(exitValue);
	}

	/**
	 * Load the properties, set up logging if needed and open the database
	 * connection.
	 * 
	 * @throws Exception
	 */
	private void init() throws Exception {
		File propertiesFile = getPropertiesFile();
		FileInputStream fis = new FileInputStream(propertiesFile);
		properties = MXProperties.loadProperties(fis, false);

		// The appender is static, so only the first init opens a log; later instances reuse it.
		if (dbChApp == null) {
			setUpLogging();
		}

		dc = getConnection();
	}

	/**
	 * Find the path to the log directory.
	 * 
	 * @return the path to the log directory.
	 * @throws Exception
	 */

	private static String findPathToOutput() throws Exception {
		File dir = new File(".").getAbsoluteFile();
		// Walk up from the working directory until a directory named "tools" is found; with none,
		// the walk reaches the root and throws.
		while (!dir.getName().equals("tools")) {
			dir = dir.getParentFile();
			if (dir == null) {
				throw new Exception("Unable to find properties directory.");
			}
		}
		// The result is tools/maximo/log.
		dir = new File(dir, "maximo");
		dir = new File(dir, "log");
		dir = dir.getCanonicalFile();
		return dir.getAbsolutePath();
	}

	/**
	 * Find the path to the properties file for deployments.
	 * 
	 * @return the path to the properties file.
	 * @throws Exception
	 */
	private static String findPathToProperties() throws Exception {
		File dir = new File(".").getAbsoluteFile();
		while (!dir.getName().equals("tools")) {
			dir = dir.getParentFile();
			if (dir == null) {
				throw new Exception("Unable to find properties directory.");
			}
		}
		// The result is the applications/maximo/properties directory beside tools;
		// getCanonicalFile resolves the "..".
		dir = new File(dir, "..");
		dir = new File(dir, "applications");
		dir = new File(new File(dir, "maximo"), "properties");
		dir = dir.getCanonicalFile();
		return dir.getAbsolutePath();
	}

	/**
	 * Parse the list of arguments and set configuration as appropriate.
	 * 
	 * @param argv
	 *            the args
	 * @throws Exception
	 *             when something happens
	 */
	protected void processArguements(String[] argv) throws Exception {
		// Loop over the input parameters
		for (int i = 0; i < argv.length; i++) {
			// Grab the command option
			String paramName = argv[i].substring(0, 2).toLowerCase();
			// Each option is two characters with its value attached, e.g. "-fmaximo.properties"
			// gives "-f" and "maximo.properties"; an argument shorter than two characters makes
			// substring throw.
			String paramValue = argv[i].substring(2);

			if (paramValue == null || paramValue.length() <= 0) {
				paramValue = "";
			}

			// -h Help
			if (paramName.equals("-h")) {
				// -h prints the usage and exits at once, even when other options come before it.
				System.out
						.println("Usage : -f<properties filename> -k<properties directory> -o<log directory> -s<scripts directory> -h<help> -d");
				System.out
						.println("\toutput directory defaults to the tools/maximo/log directory.");
				System.out
						.println("\tscripts directory defaults to the output directory.");
				System.out.println();
				System.exit(0);
			}

			// -f Target file
			else if (paramName.equals("-f")) {
				paramMustHaveValue("-f", paramValue, "properties filename");
				setTargetFile(paramValue);
			}

			else if (paramName.equals("-k")) {
				paramMustHaveValue("-k", paramValue, "properties directory");
				setTargetDirectory(paramValue);
			}

			// -o output name
			else if (paramName.equals("-o")) {
				paramMustHaveValue("-o", paramValue, "output directory");
				setOutdir(paramValue);
			} else if (paramName.equals("-s")) {
				paramMustHaveValue("-s", paramValue, "scripts directory");
				setScriptsDirectory(paramValue);
			} else if (paramName.equals("-d")) {
				// Options that match none of these are ignored.
				setGenerateScripts(true);
			}
		}
	}

	private void setScriptsDirectory(String sDir) {
		scriptsDir = sDir;
	}

	private void setGenerateScripts(boolean b) {
		generateScripts = b;
	}

	private void execute() throws Exception {
		// The table must be filled first, because the script generation queries
		// logicalrelationship for the UNVERIFIED rows.
		fillLogicalRelationshipTable();
		if (generateScripts) {
			// Old scripts are deleted before the new ones are written, so the new ones are not
			// removed with them.
			deleteExistingScripts();
			generateScripts();
		}

		dbChApp.info("scriptapp", "Execution Complete");
	}

	private void deleteExistingScripts() {
		// Walk the scripts directory tree and delete every dbc script
		Stack<File> visitList = new Stack<File>();
		// A stack stands in for recursion; every .dbc file anywhere under the scripts directory is
		// deleted, not just ones written by this program.
		visitList.push(new File(getScriptsDirectory()));

		while (!visitList.isEmpty()) {
			// Get the next element in the visitation list...
			File v = visitList.pop();
			File[] toCheck = v.listFiles(new DirAndDBCFilter());
			// listFiles returns null when the path is not a readable directory, so that entry is
			// skipped.
			if (toCheck == null) {
				continue;
			}
			for (File f : toCheck) {
				if (f.isDirectory()) {
					visitList.push(f);
					continue;
				}

				f.delete();
			}
		}
	}

	private void generateResponsibilityList() {
		System.out
				.println("<table border=\"1\" dir=\"ltr\" style=\"width: 500px;\">");
		System.out.println("<tbody>");

		for (DoubleUcaseKey pair : packageObjectList) {
			System.out.println("<tr>");
			System.out.println("<td>" + pair.getFirstKey() + "</td>");
			System.out.println("<td>" + pair.getSecondKey() + "</td>");
			System.out.println("<td>unassigned</td>");
			System.out.println("</tr>");
		}

		System.out.println("</tbody>");
		System.out.println("</table>");
	}

	/**
	 * Set up the log configuration.
	 * 
	 * @throws Exception
	 */
	private void setUpLogging() throws Exception {
		String f = generateScriptName("ERD_", ".log");
		dbChApp = new DBChangeLogAppender(new File(getOutdir(), f));
		DBScriptTimingAppender.setup();
	}

	/**
	 * Find the logical relationships between the persistent objects and load
	 * them into the logical relationship table.
	 * 
	 */
	private void fillLogicalRelationshipTable() throws Exception {
		dbChApp.info("scriptapp", "Filling the Logical Relationship table");

		// Validate that this MAXOBJECT exists in the database.
		String existsQuery = "select 1 from maxobject where objectname = 'LOGICALRELATIONSHIP'";
		// Stop before any work if the LOGICALRELATIONSHIP object is not registered, since the
		// script below writes to it.
		if (!SQLUtility.exists(getConnection(), existsQuery)) {
			throw new MXExceptionWithDefault("lr", "lrTableMissing",
					"LogicalRelationship table not found");
		}

		// Do this for only MAXOBJECT persistent objects
		List<String> mainObjects = SQLUtility.listAllStrings(dc,
				"select objectname from maxobject where persistent = 1 order by objectname");

		// For every object with a primary key, find the objects that refer
		// to that key.
		for (String obj : mainObjects) {
			List<String> keys = SQLUtility.listAllStrings(dc,
					"select attributename from maxattribute where objectname = '"
							+ obj
							+ "' and primarykeycolseq is not null order by primarykeycolseq");

			// Skip objects without a primary key
			if (keys.isEmpty()) {
				continue;
			}

			newWaySameAs(obj, keys);
		}

		// Add the relationships to objects with a uniqueID column
		for (String obj : mainObjects) {
			newWayUniqueID(obj);
		}

		// Build the script that will put the relationships in the table
		Element scriptRootElement = new Element("script");
		scriptRootElement.setAttribute("author", "NAME?");
		scriptRootElement.setAttribute("scriptname", "test");
		Element description = new Element("description");
		scriptRootElement.addContent(description);
		description.addContent("This is a test");
		Element statements = new Element("statements");
		scriptRootElement.addContent(statements);
		for (EntityData e : objRelData) {
			for (RelationshipData r : e.getRelationships()) {
				Element lrstat = new Element("logical_relationship");
				statements.addContent(lrstat);
				lrstat.setAttribute("object", e.getObjectName());
				lrstat.setAttribute("keys", e.getKeys());
				lrstat.setAttribute("targetobj", r.getObjectName());
				lrstat.setAttribute("targetkeys", r.getKeys());
				// Every relationship found here is inserted as UNVERIFIED; the worksheets are
				// built from that status later.
				lrstat.setAttribute("status", "UNVERIFIED");
				lrstat.setAttribute("description", r.getDescription());
				lrstat.setAttribute("relnum", r.getNumber());
			}
		}
		// Create the script from the data we've selected
		Script script = new Script(scriptRootElement);

		// Run the script against the database
		ScriptRun run = new ScriptRun();
		run.setScript(script);
		run.setConnection(dc);
		run.run();
	}

	/**
	 * Find the objects whose columns are the same as the primary key columns
	 * of the given object and record the relationships.
	 * 
	 * @param obj
	 * @param keys
	 * @throws Exception
	 */
	private void newWaySameAs(String obj, List<String> keys) throws Exception {
		boolean acceptable = false;
		List<DoubleUcaseKey> keyRoots = new LinkedList<DoubleUcaseKey>();
		for (String attr : keys) {
			DoubleUcaseKey k = new DoubleUcaseKey(obj, attr);
			DoubleUcaseKey sa = getSameAsRoot(k);
			// A key column with no sameas root belongs to this object itself; at least one such
			// column is needed for the key to be used.
			if (sa == null) {
				sa = k;
				acceptable = true;
			}
			keyRoots.add(sa);
		}

		// Only keys with at least one root column of their own and fewer
		// than ten columns are used.
		acceptable = acceptable && keyRoots.size() < 10;

		if (!acceptable) {
			return;
		}

		if (keyRoots.size() == 0) {
			return;
		}

		// Get the table and key sets that identify with each primary key
		LinkedList<SameAsColumns> primaryKeySets = new LinkedList<SameAsColumns>();
		for (DoubleUcaseKey key : keyRoots) {
			SameAsColumns sameasSet = new SameAsColumns(dc, key);
			primaryKeySets.add(sameasSet);
		}

		// Determine if the set of tables associated with each key has any
		// tables in common. If none, then no relationship is created
		int cur = 0;
		// Intersect the table sets of all key columns; only a table that holds a column for every
		// key column can carry a full foreign key.
		Set<String> tables = primaryKeySets.get(cur).getTableSet();
		++cur;
		for (; cur < primaryKeySets.size(); ++cur) {
			Set<String> jtables = primaryKeySets.get(cur).getTableSet();
			// For example, {WORKORDER, WOACTIVITY, ASSET} kept against {WORKORDER, WOACTIVITY}
			// leaves {WORKORDER, WOACTIVITY}.
			tables.retainAll(jtables);
		}

		// If there are no tables in common, then there is no relation
		if (tables.isEmpty()) {
			return;
		}

		// Prune the sets that have no table of interest in them
		List<Set<DoubleUcaseKey>> linkedToPrimaryKeys = new LinkedList<Set<DoubleUcaseKey>>();
		for (SameAsColumns sac : primaryKeySets) {
			// Each column set is cut down to the shared tables; if any set ends up empty, nothing
			// is recorded for this object.
			sac.pruneTables(tables);

			// We shouldn't need to check, but that will make the logical flow
			// clear in the future.
			if (!sac.isEmpty()) {
				linkedToPrimaryKeys.add(sac.getColumnSet());
			} else {
				return;
			}
		}

		// Create the data element that will persist this set.
		EntityData lrd = new EntityData(obj, StringUtility
				.delimit(keys, ", "));
		// One column set per key column, in key order, is walked by the visitor, which records the
		// relationships into lrd.
		CombinationVistor<DoubleUcaseKey> cv = new EnumerateChildRelationships(
				lrd);
		Combination<DoubleUcaseKey> c = new Combination<DoubleUcaseKey>();
		c.enumerateCombinations(linkedToPrimaryKeys, cv);
		objRelData.add(lrd);
	}

	/**
	 * Find the objects whose columns are the same as the unique ID column of
	 * the given object and record the relationships.
	 * 
	 * @param obj
	 * @throws SQLException
	 */
	private void newWayUniqueID(String obj) throws SQLException {
		String uniqueIDcol = SQLUtility
				.selectFirstString(dc,
						"select uniquecolumnname from maxtable where tablename = '"
								+ obj + "' ");

		// Do nothing if there is no unique ID on the column
		if (StringUtility.isEmpty(uniqueIDcol)) {
			return;
		}

		// Create a two sets, one for the subject table and one to find tables
		// referencing this table...
		DoubleUcaseKey uid = new DoubleUcaseKey(obj, uniqueIDcol);
		EntityData lrd = new EntityData(obj, uniqueIDcol);

		// We add the table to a list so that we can apply the same algorithm
		// for
		// primary keys in the primary key case
		LinkedList<SameAsColumns> uniqueIDSet = new LinkedList<SameAsColumns>();
		SameAsColumns sameAsUid = new SameAsColumns(dc, uid);
		// No column refers to the unique ID, so nothing is recorded for this object.
		if (sameAsUid.isEmpty()) {
			return;
		}
		uniqueIDSet.add(sameAsUid);

		// Normally, they would need to pass a union to the processing routine,
		// but the elements are the same.
		Set<DoubleUcaseKey> uidSameAsList = uniqueIDSet.get(0).getColumnSet();

		// The unique ID is a single column, so there is only one set
		List<Set<DoubleUcaseKey>> linkedToUnique = new LinkedList<Set<DoubleUcaseKey>>();
		linkedToUnique.add(uidSameAsList);
		CombinationVistor<DoubleUcaseKey> cv = new EnumerateChildRelationships(
				lrd);
		Combination<DoubleUcaseKey> c = new Combination<DoubleUcaseKey>();
		c.enumerateCombinations(linkedToUnique, cv);
		objRelData.add(lrd);
	}

	/**
	 * Given the Database column pair, determine the root of the SameAs
	 * relationship set.
	 * 
	 * @param k
	 *            the column reference pair <obj,col>
	 * @return the root node of the chain
	 * @throws Exception
	 */
	private DoubleUcaseKey getSameAsRoot(DoubleUcaseKey k) throws Exception {

		// If we have not yet filled the map with SameAs references, fetch them
		if (sameAsMap == null) {
			// The map is loaded once, on the first call, and reused for every object after that.
			sameAsMap = new TreeMap<DoubleUcaseKey, DoubleUcaseKey>();
			// The asd is for our reference only, it force-orders the values
			// returned from the database into an array.
			AttributeStorageDefinition asd = new AttributeStorageDefinition(
					new String[] { "objectname", "attributename",
							"sameasobject", "sameasattribute" });
			String query = "select "
					+ asd.getSelectColumns()
					+ " from maxattribute where persistent = 1 and sameasobject is not null ";
			List<AttributeStorage> links = SQLUtility.selectAll(
					this.getConnection(), query, asd);
			for (AttributeStorage as : links) {
				DoubleUcaseKey key = new DoubleUcaseKey(
						as.getString("objectname"), as
								.getString("attributename"));
				DoubleUcaseKey value = new DoubleUcaseKey(as
						.getString("sameasobject"), as
						.getString("sameasattribute"));
				sameAsMap.put(key, value);
			}

			// Spin through the map, finding chains, until you are sure there
			// are no more fixes
			boolean madeFix;
			// Repeat until a full pass changes nothing, so every column maps straight to the end
			// of its chain; for example A.X -> B.Y and B.Y -> C.Z become A.X -> C.Z.
			do {
				madeFix = false;
				// Iterate over a copy of the entries because the loop puts into and removes from
				// sameAsMap, which would break iteration over the live entry set.
				Set<Map.Entry<DoubleUcaseKey, DoubleUcaseKey>> iternary = new HashSet<Map.Entry<DoubleUcaseKey, DoubleUcaseKey>>(
						sameAsMap.entrySet());
				for (Map.Entry<DoubleUcaseKey, DoubleUcaseKey> stop : iternary) {
					DoubleUcaseKey column = stop.getKey();
					DoubleUcaseKey sameAs = stop.getValue();

					// find whether the sameas element is in the map
					if (sameAsMap.containsKey(sameAs)) {
						// Fetch the column that the sameas column refers to
						DoubleUcaseKey newSameAs = sameAsMap.get(sameAs);

						// Check that the comparison isn't back to self
						if (sameAs.equals(newSameAs)) {
							// An entry whose sameas column maps to itself is dropped so it is not
							// chased again on every pass.
							sameAsMap.remove(sameAs);
							continue;
						}

						// Change that column value to the new SameAs.
						dbChApp.warn("scriptapp", "Column: " + column
								+ " replacing same as: " + sameAs + " with: "
								+ newSameAs);
						// Setting madeFix forces another pass, since the new target may itself
						// still point further along a chain.
						sameAsMap.put(column, newSameAs);

						// Make sure that we will have at least one more pass
						madeFix = true;
					}
				}

			} while (madeFix);

		}

		// A null result means the column has no sameas entry and is its own root.
		return sameAsMap.get(k);
	}

	/**
	 * Write the script for undocumented objects and a worksheet script for
	 * every object with unverified relationships.
	 */
	private void generateScripts() throws Exception {
		dbChApp.info("scriptapp", "Generating scripts.");

		File sDir = new File(getScriptsDirectory());
		if (!sDir.exists()) {
			sDir.mkdirs();
		}

		String noRelObjQuery = "select objectname from maxobject "
				+ "where persistent = 1 "
				// Skip the language and audit tables
				+ "and objectname not in (select tablename from maxtable where islangtable = 1 or isaudittable = 1) "
				// Objects that aren't involved in relations are in the last two checks...
				+ "and objectname not in (select objectname from logicalrelationship) "
				+ "and objectname not in (select targetobj from logicalrelationship) "
				// and has no description in its longdescription
				+ "and not exists (select 1 from longdescription where ldownertable = 'MAXOBJECT' and ldownercol = 'DESCRIPTION' and ldkey = maxobjectid) "
				+ "order by objectname ";

		List<String> noRelObjList = SQLUtility.listAllStrings(getConnection(),
				noRelObjQuery);

		if (!noRelObjList.isEmpty()) {
			createNotDocumentedObjectsScript(noRelObjList);
		}

		// An object is listed if it appears on either side of an unverified relationship.
		String unverifQuery = "select objectname, classname from maxobject where objectname in (select objectname from logicalrelationship where status = 'UNVERIFIED') "
				+ "or objectname in (select targetobj from logicalrelationship where status = 'UNVERIFIED') order by objectname";
		AttributeStorageDefinition asd = new AttributeStorageDefinition(
				new String[] { "objectname", "classname" });
		List<AttributeStorage> unverifList = SQLUtility.selectAll(dc,
				unverifQuery, asd);

		for (AttributeStorage obj : unverifList) {
			createLRworksheet(obj.getString("objectname"), obj
					.getString("classname"));
		}

	}

	/**
	 * The column names and classes are in the same order as the select list in FETCH_LR_TEMPLATE.
	 */
	private static final AttributeStorageDefinition LR_STORAGE = new AttributeStorageDefinition(
			new String[] { "status", "objectname", "targetobj", "relnum",
					"description", "ldtext", "logicalrelationshipid" },
			new AttributeClass[] { AttributeClass.String,
					AttributeClass.String, AttributeClass.String,
					AttributeClass.String, AttributeClass.String,
					AttributeClass.String, AttributeClass.Long });

	private static final String FETCH_LR_TEMPLATE = "select status, objectname, targetobj, relnum, "
			+ "description, d.ldtext, logicalrelationshipid "
			+ "from logicalrelationship r "
			+ "left join longdescription d on (d.ldkey = r.logicalrelationshipid and d.ldownertable = 'LOGICALRELATIONSHIP' and d.ldownercol = 'DESCRIPTION') "
			+ "where r.<key> = '<object>' and r.status = '<status>' order by targetobj ";

	/**
	 * Write the worksheet script with the unverified relationships of an
	 * object.
	 * 
	 * @param obj
	 * @param classname
	 */
	private void createLRworksheet(String obj, String classname)
			throws Exception {
		// Build the worksheet script for the object
		Element scriptRootElement = new Element("script");
		scriptRootElement.setAttribute("author", "NAME?");
		scriptRootElement.setAttribute("scriptname", obj + "_ER");

		Element description = new Element("description");
		scriptRootElement.addContent(description);
		StringBuffer sb = new StringBuffer().append(
				"This object has unverified entity relationships.").append("\n")
				.append("Either change the status to invalidated or fill in the description.");
		description.addContent(sb.toString());
		Element statements = new Element("statements");
		scriptRootElement.addContent(statements);

		statements
				.addContent(new Comment(
						"\n\nBelow are the relationships the object has to foreign objects\n"));
		// replaceFirst treats its replacement as a regex replacement, so a "$" or "\" in the
		// object name would be read specially.
		String query = FETCH_LR_TEMPLATE.replaceFirst("<status>", "UNVERIFIED")
				.replaceFirst("<object>", obj).replaceFirst("<key>",
						"objectname");
		List<AttributeStorage> asList = SQLUtility.selectAll(this
				.getConnection(), query, LR_STORAGE);
		addLRStatements(statements, asList);

		statements
				.addContent(new Comment(
						"\n\nBelow are the relationships where this object has a foreign key\n"));
		query = FETCH_LR_TEMPLATE.replaceFirst("<status>", "UNVERIFIED")
				.replaceFirst("<object>", obj).replaceFirst("<key>",
						"targetobj");
		asList = SQLUtility.selectAll(this.getConnection(), query, LR_STORAGE);
		addLRStatements(statements, asList);

		statements
				.addContent(new Comment(
						"\n\nBe sure to think about other relationships for this objects...\n"));

		// Create the script from the data we've selected
		Script script = new Script(scriptRootElement);
		String scriptText = script.saveToText();

		String subDir = getObjectSubDir(classname);
		// Worksheets go in a directory named after the object; the class based subdirectory is
		// only recorded in packageObjectList.
		File targetDir = new File(getScriptsDirectory(), obj);

		if (!targetDir.exists()) {
			// mkdir creates one level only; it relies on generateScripts having made the scripts
			// directory.
			targetDir.mkdir();
		}

		String scriptName = new StringBuilder().append(obj).append("_ER")
				.append(".dbc").toString();
		File f = new File(targetDir, scriptName);
		if (f.exists()) {
			f.delete(); // For a clean slate
		}

		BufferedWriter bw = new BufferedWriter(new FileWriter(f));
		bw.append(scriptText);
		bw.close();

		// Pairs of (subdirectory, object), ordered by the TreeSet.
		packageObjectList.add(new DoubleUcaseKey(subDir, obj));
	}

	private String getScriptsDirectory() {
		// The first call fixes the scripts directory to the output directory when -s was not
		// given.
		if (scriptsDir == null) {
			scriptsDir = getOutdir();
		}

		return scriptsDir;
	}

	/**
	 * Add a logical_relationship statement for every fetched relationship.
	 * 
	 * @param statements
	 * @param asList
	 */
	private void addLRStatements(Element statements,
			List<AttributeStorage> asList) throws SQLException, Exception {
		for (AttributeStorage as : asList) {
			LinkedList<String> objKeys = new LinkedList<String>();
			LinkedList<String> targKeys = new LinkedList<String>();
			// The key lists are filled in parallel: objKeys[i] pairs with targKeys[i].
			fillKeyLists(objKeys, targKeys, as.getLong("logicalrelationshipid"));

			Element lre = new Element("logical_relationship");
			lre
					.setAttribute("status", as.getString("status")
							.toLowerCase());
			lre.setAttribute("object", as.getString("objectname"));
			lre.setAttribute("keys", StringUtility.delimit(objKeys, ", "));
			lre.setAttribute("targetobj", as.getString("targetobj"));
			lre.setAttribute("targetkeys", StringUtility.delimit(targKeys,
					", "));

			String relnum = as.getString("relnum");
			// A relationship with no relnum is written as "1 to many".
			relnum = (relnum == null) ? "1 to many" : relnum;
			lre.setAttribute("number", relnum);

			lre.setAttribute("description", as.getString("description"));
			// ldtext comes from a left join and is absent when the relationship has no long
			// description.
			if (as.isSet("ldtext")) {
				Element ld = new Element("longdescription");
				ld.setText(as.getString("ldtext"));
				lre.addContent(ld);
			}
			statements.addContent(lre);
		}
	}

	private static final AttributeStorageDefinition LRKEY_STORAGE = new AttributeStorageDefinition(
			new String[] { "parentkey", "targetkey" });

	private static final String FETCH_LRKEYS_TEMPLATE = "select "
			+ LRKEY_STORAGE.getSelectColumns()
			+ " from lrkeys where logicalrelationshipid = <lrid>";

	/**
	 * Fill the key lists with the parent and target keys of a logical
	 * relationship.
	 * 
	 * @param objKeys
	 * @param targKeys
	 * @param lrid
	 * @throws SQLException
	 */
	private void fillKeyLists(LinkedList<String> objKeys,
			LinkedList<String> targKeys, Long lrid) throws SQLException,
			Exception {
		String keyQuery = FETCH_LRKEYS_TEMPLATE.replaceAll("<lrid>", lrid
				.toString());
		List<AttributeStorage> keyPairs = SQLUtility.selectAll(this
				.getConnection(), keyQuery, LRKEY_STORAGE);
		// Each row adds one entry to both lists, keeping them the same length.
		for (AttributeStorage kp : keyPairs) {
			objKeys.add(kp.getString("parentkey"));
			targKeys.add(kp.getString("targetkey"));
		}

	}

	private String getObjectSubDir(String classname) {
		String subDir = "misc";
		// If app, retrieve the next section of the class package. The rest is
		// ignored; an object with no class (MAXOBJECT.CLASSNAME null) goes in misc
		if (classname == null) {
			return subDir;
		} else if (classname.startsWith("psdi.app.")) {
			subDir = nextSection("psdi.app.", classname);
		} else if (classname.startsWith("com.ibm.ism.content.")) {
			subDir = "content";
		} else if (classname.startsWith("com.ibm.ism.script.autoscript")) {
			subDir = "autoscript";
		} else if (classname.startsWith("com.ibm.tivoli.maximo.")) {
			subDir = nextSection("com.ibm.tivoli.maximo.", classname);
		} else if (classname.startsWith("psdi.common")) {
			subDir = "common";
		} else if (classname.startsWith("psdi.dm.")) {
			subDir = "dm";
		} else if (classname.startsWith("psdi.iface.")) {
			subDir = "iface";
		} else if (classname.startsWith("psdi.security.")) {
			subDir = "security";
		}

		return subDir;
	}

	/**
	 * @param prefix
	 * @param classname
	 * @return the package section following the prefix
	 */
	private String nextSection(String prefix, String classname) {
		int pfl = prefix.length();
		int dot = classname.indexOf(".", pfl);
		// For example, nextSection("psdi.app.", "psdi.app.asset") has no further dot and returns
		// "asset".
		if (dot < 0) {
			// If only one section, then return it now
			return classname.substring(pfl);
		}

		return classname.substring(pfl, dot);
	}

	/**
	 * Write a script asking for documentation of the given objects.
	 * 
	 * @param noRelObjList
	 * @throws Exception
	 */
	private void createNotDocumentedObjectsScript(List<String> noRelObjList)
			throws Exception {
		Element scriptRootElement = new Element("script");
		scriptRootElement.setAttribute("author", "NAME?");
		scriptRootElement.setAttribute("scriptname", "NoObjDocs");
		Element description = new Element("description");
		scriptRootElement.addContent(description);
		description
				.addContent("These objects aren't involved with any entity relationships and do not have documentation.");
		Element statements = new Element("statements");
		scriptRootElement.addContent(statements);

		for (String obj : noRelObjList) {
			Element modify = new Element("modify_table");
			modify.setAttribute("name", obj);
			Element longDesc = new Element("longdescription");
			longDesc.addContent("(enter explanation here)");
			modify.addContent(longDesc);
			statements.addContent(modify);
		}

		// Create the script from the data we've selected
		Script script = new Script(scriptRootElement);
		String scriptText = script.saveToText();

		// Write the script to the correct directory.
		String scriptName = generateScriptName("ObjNoDocs", ".dbc");

		File f = new File(getScriptsDirectory(), scriptName);
		BufferedWriter bw = new BufferedWriter(new FileWriter(f));
		bw.append(scriptText);
		bw.close();
	}

	/**
	 * Check whether the related object has a unique index on the given keys.
	 * 
	 * @param relatedObj
	 *            the object that needs to be checked for a unique index
	 * @param targKeys
	 *            the keys being used in the LR
	 * @return true if a matching unique index exists
	 * @throws SQLException
	 */
	private boolean hasUniqueIndex(String relatedObj, LinkedList<String> targKeys) throws SQLException {
		String query = MaximoIndex.findIndexQuery(relatedObj,
				"uniquerule = 'U'", targKeys
						.toArray(new String[targKeys.size()]));
		return SQLUtility.exists(dc, query);
	}

	/**
	 * Cached check whether the column is required.
	 * 
	 * @param object
	 * @param attr
	 * @return true if the column is required
	 */
	private boolean isRequired(String object, String attr) throws SQLException {
		DoubleUcaseKey key = new DoubleUcaseKey(object, attr);
		Boolean ret = requiredCache.get(key);
		// Both true and false results are cached, so each object and attribute pair is queried at
		// most once.
		if (ret == null) {
			ret = SQLUtility.exists(dc,
					"select 1 from maxattribute where objectname = '" + object
							+ "' and attributename = '" + attr
							+ "' and required = 1");
			requiredCache.put(key, ret);
		}

		return ret;
	}

	/**
	 * Retrieve a database connection. This routine invokes
	 * ScriptDBConnect.getConnection(java.util.Properties), so some
	 * environmental factors may totally determine the resulting connection.
	 * 
	 * @return a database connection
	 * @throws Exception
	 *             when something happens; it doesn't matter what.
	 */
	public Connection getConnection() throws Exception {
		// The connection is opened lazily and then reused for the life of the program.
		if (dc == null) {
			dc = ScriptDBConnect.getConnection(properties);
		}
		return dc;
	}

	public void fillTable() throws Exception {
		execute();
	}
}
