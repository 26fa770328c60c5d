/*
 * Imports application and library screen definitions into the MAXPRESENTATION and MAXLABELS sets,
 * and writes them back out as XML or SQL scripts. On import, importPresentationSet cuts a
 * presentation set into single definitions. importApp parses each one with PresentationParser,
 * checks it against MAXAPPS or the system-library rule, then calls saveXML, saveLabels and
 * refreshApp in that order before asking the server to reload its presentation cache. On export,
 * exportXML reads the stored XML and exportSQL wraps it and the label rows in SQL statements.
 * getXMLString rebuilds XML from a live control tree through getXML and getXMLSafePropertyString,
 * and writeFormattedXML reprints a DOM with values from a label cache. The instance keeps the last
 * imported app id and the ids of controls getXML has already written.
 */
package psdi.webclient.system.controller;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import psdi.app.designer.virtual.Datastore;
import psdi.app.designer.virtual.DatastoreSet;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.util.logging.annotations.TraceMaskValue;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

public class PresentationLoader
{
	/**
	 * Set from the parser on every importApp call and returned by getAppID; null until the first
	 * import on this instance.
	 */
	private String currentAppID = null;
	
	/**
	 * Upper bound for each string literal that exportSQL emits; the first chunk goes into the
	 * insert and the rest are appended by update statements.
	 */
	private static final int CHUNKSIZE = 2000;
	
	public static final String XML_VERSION_TAG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	/**
	 * Matches the xml declaration tag followed by any trailing white space
	 */
	public static final String XML_VERSION_TAG_REGEX = "<\\?\\s*xml[^>]*>\\s*";
		
	private static final String INDENT = "\t";
	/**
	 * Paired by index with SAFE_SYMS, and makesafevalue walks them in this order, so both arrays
	 * must keep the same length. The last three pairs undo the double escaping that the "&" step
	 * causes. Example: x<y & "z" becomes x<y & &quot;z&quot;, then x<y &amp;
	 * &amp;quot;z&amp;quot;, then x&lt;y &amp; &amp;quot;z&amp;quot;, and finally x&lt;y &amp;
	 * &quot;z&quot;. An &lt; already in the input comes out unchanged.
	 */
	private static final String[] UNSAFE_CHARS = {"\"", "&", "<", ">", "&amp;lt;", "&amp;gt;", "&amp;quot;"};
	private static final String[] SAFE_SYMS    = {"&quot;", "&amp;", "&lt;", "&gt;", "&lt;", "&gt;", "&quot;"};
	
	/**
	 * Only used for debug messages about which presentation cache importApp asks the server to
	 * reload.
	 */
	private MXLogger uiCacheLogger;
	
	public PresentationLoader()
	{
		 uiCacheLogger = MXLoggerFactory.getLogger("maximo.webclient.uicache");	
	}
	
	/**
	 * Input without the "<presentationset " marker is imported whole as a single definition.
	 * Otherwise each presentation, systemlib or library element is sliced out and imported on its
	 * own, in document order.
	 */
	public void importPresentationSet(WebClientSession wcs, String xml) throws Exception {
		if (xml.contains("<presentationset ") == false) {
			importApp(wcs, xml);
			return;
		}
		
		/* Split presentationset xml into presentation xml */
		String beginTag = "<(presentation|systemlib|library)\\b";
		// The \b in both patterns keeps the outer presentationset tag from matching, because
		// "presentation" there is followed by the word character "s"; [^>]* allows spaces before
		// the closing bracket.
		String endTag = "</(presentation|systemlib|library)\\b[^>]*>";
		
		Pattern presentationStart = Pattern.compile(beginTag);
		Matcher startMatcher = presentationStart.matcher(xml);
		Pattern presentationEnd = Pattern.compile(endTag);
		Matcher endMatcher = presentationEnd.matcher(xml);
		while (startMatcher.find()) {
			int start = startMatcher.start();
			// find(start) resets the end matcher and searches from the opening tag, so each slice
			// runs to the first closing tag of any of the three kinds after it. If none follows,
			// end() throws IllegalStateException. Example: <library
			// id="a">…</library><presentation id="b">…</presentation> yields two imports, a then
			// b.
			endMatcher.find(start);
			int end = endMatcher.end();
			
			importApp(wcs, xml.substring(start, end));
		}
	}
	
	/**
	 * Imports one definition and writes its labels to MAXLABELS.
	 */
	public void importApp(WebClientSession wcs, String xml) throws Exception	{
		importApp(wcs, xml, true);
	}

	/**
	 * Wraps the report dialog provided in a systemlib of id "replibrary" and saves its labels.
	 * The complete XML string is then imported in database, its labels left in place (none saved).
	 * 
	 * @param completeXml
	 * @param dialogXml
	 * @throws Exception
	 */
	public void importAdhocReportDialog(psdi.webclient.system.session.WebClientSession wcs, String completeXml, String dialogXml) throws Exception
	{
        // The dialog is wrapped in a systemlib with id replibrary, so its labels are parsed and
        // stored under that app id. The full xml is then imported with label saving turned off, so
        // the labels of the rest of the document stay in it and none are written to MAXLABELS.
        System.out.println ("AAAAAAAAAA Importing just the needed labels for Adhoc report");
        String xml = "";
        xml += "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
        xml += "<systemlib id=\"replibrary\">\n";
        xml += dialogXml + "\n";
        xml += "</systemlib>\n";
        // Parsing the wrapper yields the dialog's labels keyed by id and property; these are the
        // only labels written for this import.
        PresentationParser pp = new PresentationParser(xml);
        Map<IdProperty, String> labels = pp.getLabels();
        saveLabelsOfAdHocDialog(wcs, "replibrary", labels);
        LabelCacheMgr.removeRepLibraryLabels();

        // With saveLabels false, importApp stores the untrimmed XML and skips saveLabels, but it
        // still refreshes and reloads caches for the app id found in completeXml.
        importApp(wcs, completeXml, false);
	}


	
	/**
	 * The steps run in a fixed order: parse, validate, save XML, save labels, refresh runtime
	 * caches, reload the server cache. Each save commits on its own, so a failure in saveLabels
	 * leaves the new XML already stored. The refresh comes last so that the reloads read the rows
	 * just written.
	 */
	public void importApp(WebClientSession wcs, String xml, boolean saveLabels) throws Exception
	{
	
		PresentationParser pp = new PresentationParser(xml);
	
		currentAppID = pp.getApplication();

		// Anything without a systemlib tag is treated as an application, and it must match a
		// MAXAPPS app case-insensitively; the whole set is scanned with moveFirst and moveNext.
		if (pp.xml.indexOf("<systemlib") < 0)
        {
			// Verify the application exists.
			MXSession mxs = wcs.getMXSession();
			MboSetRemote maxAppsSet = mxs.getMboSet("MAXAPPS");
			MboRemote app = maxAppsSet.moveFirst();
			boolean exists = false;
			while (app != null)    			
			{
				String compAppId = app.getString("app");				
				if(compAppId.equalsIgnoreCase(currentAppID))
                {
		            exists = true;
                    break;
                }
                app = maxAppsSet.moveNext();
            }
            if (!exists)
            {        
                throw new MXApplicationException("designer", "noapp", new Object[] {currentAppID.toUpperCase()});  
            }
        }
        
		else	// Special handling for system library			
		{
			// Don't allow system presentations when BOTC is installed
			if ((MXServer.isBotcInstalled()) && (currentAppID != null) &&
			        					(currentAppID.equalsIgnoreCase("library") || 
			        					 currentAppID.equalsIgnoreCase("lookups") || 
			        					 currentAppID.equalsIgnoreCase("menus")))
			{
				throw new MXApplicationException("botc", "nosystempresentataions");
			}
		}

		Map<IdProperty, String> labels = pp.getLabels();
		
		// labels that are not saved stay in the XML
		saveXML(wcs, currentAppID, saveLabels ? pp.getTrimmedXML() : pp.xml);
		
		if(saveLabels)
			saveLabels(wcs, currentAppID, labels);
		
		refreshApp(wcs, currentAppID);
		
		
		// The report library gets a targeted reload: in multitenant mode the runtime entry keyed
		// REPLIBRARY_ plus the tenant context is reloaded first, and a failure there is only
		// printed. Every other id triggers a reload of the whole presentation cache.
		if(currentAppID.equalsIgnoreCase("REPLIBRARY"))
		{
			if(uiCacheLogger.isDebugEnabled()) {
				uiCacheLogger.debug("*** Telling the server to reload REPLIBRARY cache");
			}
			if (WebClientRuntime.isMTEnabled()) {
				try {
					WebClientRuntime.getWebClientRuntime().getPresentationCache().reload("REPLIBRARY_" +MXServer.getTenantContext());
				} catch (MXException e) {
					e.printStackTrace();
				}
			}
			MXServer.getMXServer().reloadMaximoCache("PRESENTATION", currentAppID, true);
		}
		else
		{
			if(uiCacheLogger.isDebugEnabled()) {
				uiCacheLogger.debug("*** Telling the server to reload SYSTEM cache");
			}
			MXServer.getMXServer().reloadMaximoCache("PRESENTATION", true);
		}
		
		System.out.println("Successfully imported " + currentAppID.toUpperCase() + " application");
	}
	
	public String getAppID() 
	{ return currentAppID; }
	
	
	/**
	 * Maps each of the 13 label attribute names to itself; MAXLABELS_PROPERTIES_SET below holds
	 * the same 13 names.
	 */
	public static final HashMap<String, String> MAXLABELS_PROPERTIES = new HashMap<String, String>();
	static
	{
		MAXLABELS_PROPERTIES.put("boundlabel", "boundlabel");
		MAXLABELS_PROPERTIES.put("collapsedemptylabel", "collapsedemptylabel");
		MAXLABELS_PROPERTIES.put("collapsedlabel", "collapsedlabel");
		MAXLABELS_PROPERTIES.put("description", "description");
		MAXLABELS_PROPERTIES.put("fieldlabel", "fieldlabel");
		MAXLABELS_PROPERTIES.put("innerhtml", "innerhtml");
		MAXLABELS_PROPERTIES.put("label", "label");
		MAXLABELS_PROPERTIES.put("mxevent_desc", "mxevent_desc");
		MAXLABELS_PROPERTIES.put("norowmsg",  "norowmsg");
		MAXLABELS_PROPERTIES.put("parentemptylabel", "parentemptylabel");
		MAXLABELS_PROPERTIES.put("title", "title");
		MAXLABELS_PROPERTIES.put("oklabel", "oklabel");
		MAXLABELS_PROPERTIES.put("cancellabel", "cancellabel");
	};
	public static final Set<String> MAXLABELS_PROPERTIES_SET;
	static
	{
		MAXLABELS_PROPERTIES_SET = new HashSet<String>();		
		MAXLABELS_PROPERTIES_SET.add("boundlabel");
		MAXLABELS_PROPERTIES_SET.add("collapsedemptylabel");
		MAXLABELS_PROPERTIES_SET.add("collapsedlabel");
		MAXLABELS_PROPERTIES_SET.add("description");
		MAXLABELS_PROPERTIES_SET.add("fieldlabel");
		MAXLABELS_PROPERTIES_SET.add("innerhtml");
		MAXLABELS_PROPERTIES_SET.add("label");
		MAXLABELS_PROPERTIES_SET.add("mxevent_desc");
		MAXLABELS_PROPERTIES_SET.add("norowmsg");
		MAXLABELS_PROPERTIES_SET.add("parentemptylabel");
		MAXLABELS_PROPERTIES_SET.add("title");
		MAXLABELS_PROPERTIES_SET.add("oklabel");
		MAXLABELS_PROPERTIES_SET.add("cancellabel");
	};
	
	/**
	 * Case-sensitive: "Label" is not a label property, "label" is.
	 */
	public static boolean isMaxLabelProperty(String property) {
		return MAXLABELS_PROPERTIES_SET.contains(property);
	}
	
	/**
	 * Looks up the row by exact app match and either adds a new row or overwrites the first
	 * existing one. The runtime XML copy is updated only after the database save succeeds. Any
	 * exception reaches the caller as the same generic importApp error.
	 */
	private void saveXML(WebClientSession wcs, String appID, String xml) throws MXApplicationException
	{
		try
        {
    		MboSetRemote mboset = wcs.getMXSession().getMboSet("maxpresentation");
    		mboset.resetQbe();
    		mboset.setQbeExactMatch(true);
    		mboset.setQbe("app", appID);
    		mboset.reset();	
    		MboRemote mbo = null;
    		if(mboset.isEmpty())
    		{
    			mbo = mboset.add();
    			mbo.setValue("app", appID, MboConstants.NOVALIDATION_AND_NOACTION);
    		}
    		else
    			mbo = mboset.getMbo(0);
    		mbo.setValue("presentation", xml);
    		mboset.save();
			WebClientRuntime wcr = WebClientRuntime.getWebClientRuntime();
			wcr.setAppXML(appID, xml);    		            
        }
        catch (Exception x)
        {
            String[] params = {"Unable to save xml definition:  IO Error"};            
            throw new MXApplicationException("importApp", "generic", params);
        }
        
	}
	
	/**
	 * Reconciles the stored rows of appID with the parsed labels. Stored rows missing from the map
	 * are deleted, and matching rows are rewritten with the new value. Each matched key is removed
	 * from the caller's map, so the second loop only sees new pairs. Example: rows (b1,label) and
	 * (b2,label) with a map of b1→"OK" and b3→"Go": b2 is deleted, b1 is updated, and b3 is added.
	 */
	private void saveLabels(WebClientSession wcs, String appID, Map<IdProperty, String> labels)
														throws MXApplicationException
	{
        try
        {
    		MboSetRemote mboset = wcs.getMXSession().getMboSet("maxlabels");
            mboset.resetQbe();
            mboset.setQbeExactMatch(true);
            mboset.setQbe("app", appID);
            mboset.reset();
    		mboset.setLogLargFetchResultDisabled(true);

    		int index = 0;
    		while(true)
    		{
    			MboRemote mbo = mboset.getMbo(index);
    			if(mbo == null)
    				break;

    			IdProperty existingLabel = new IdProperty(mbo.getString("id"), mbo.getString("property"));
    			String newValue = labels.get(existingLabel);
    			if(newValue == null)
    				mbo.delete();
    			else
    			{
    				// All four fields are set with the same 11L flags as the other updates in this
    				// file.
    				mbo.setValue("app", appID, 11L);
    				mbo.setValue("id", existingLabel.getId(), 11L);
    				mbo.setValue("property", existingLabel.getProperty(), 11L);
    				mbo.setValue("value", newValue, 11L);
    			}
    			labels.remove(existingLabel);
    			index++;
    		}
    		
    		for(Map.Entry<IdProperty, String> entry : labels.entrySet())
    		{
    			IdProperty l = entry.getKey();
    			String v = entry.getValue();    			
    			LabelCache syscache = LabelCacheMgr.getSystemLabelCache(wcs);
    			String sysValue = syscache.getString(l.getId(), l.getProperty());
    		    // A new pair is stored only when it differs from the system label for the same id
    		    // and property; a missing system label compares as null, so the pair is then
    		    // added.
    		    if (!v.equals(sysValue))
    		    {
    				MboRemote mbo = mboset.add();
    				mbo.setValue("app", appID, MboConstants.NOVALIDATION_AND_NOACTION);
    				mbo.setValue("id", l.getId());
    				mbo.setValue("property", l.getProperty());
    				mbo.setValue("value", v);
    			}
    		}
    		mboset.save();
        }
        catch (Exception x)
        {
        	System.out.println("Unable to save presentation labels: " + x);
            String[] params = {"Unable to save presentation labels: IO Error"};            
            throw new MXApplicationException("importApp", "generic", params);
        }
        
	}
	
	
	/**
	 * The report library is only asked for its descriptor again. For any other name, both label
	 * caches are cleared, then the app descriptor, the library descriptor and the app XML are
	 * tried in turn; the first removal that returns non-null ends the chain, and only a removed
	 * library is loaded again at once.
	 */
	private void refreshApp(WebClientSession wcs, String name)
	{
		WebClientRuntime wcr = WebClientRuntime.getWebClientRuntime();

		if(name.equalsIgnoreCase("replibrary"))
		{
			wcr.getLibraryDescriptor(name, wcs);
		}
		else
		{
			//force a reload from the database
			LabelCacheMgr.clearCache(name, wcs);
			LabelCacheMgr.clearSystemCache(wcs);
			//the string can either be an application or a library.  Try removing both.
			if (wcr.removeAppDescriptor(name) != null)
			{
				System.out.println("Refreshed application " + "\""+name+"\".");
			}
			else if (wcr.removeLibraryDescriptor(name) != null)
			{
               	wcr.getLibraryDescriptor(name, wcs);
				System.out.println("Refreshed library " + "\""+name+"\".");
			}
			else if (wcr.removeAppXML(name) != null)
			{
				System.out.println("Refreshed application " + "\""+name+"\".");
			}
			else
			{
				System.out.println("Refresh not necessary for \"" + name.toUpperCase() + "\" application.");
			}
		}
    }

	
	/**
	 * Writes one script per stored presentation to presentations\<app>.ora on drive C, creating
	 * that single folder if it is absent. One exception ends the whole loop, so later apps get no
	 * file.
	 */
	public void exportSQL(WebClientSession wcs)
	{

		try {
			MboSetRemote mboSet = wcs.getMXSession().getMboSet("MAXPRESENTATION");
			mboSet.reset();	
			MboRemote mbo = null; 
			while ((mbo = mboSet.moveNext()) != null)
			{
				String appID = mbo.getString("app");
				File folder = new File("c:"+File.separator+"presentations");
				if (!folder.exists())
				{
					folder.mkdir();
				}
				File f = new File("c:"+File.separator+"presentations"+File.separator+appID+".ora");
				
				System.out.println("app " + appID + " " + f.getAbsolutePath());				

				PrintWriter out = new PrintWriter(f);

				exportSQL(wcs, appID, out);

				out.flush();
				out.close();
			}

		}
		catch (Exception x)
		{
			System.out.println("Error writing SQL: " + x);
			x.printStackTrace();
		}
	}
	
	/**
	 * Emits a script that replaces the app's presentation row and its label rows. The app id is
	 * upper-cased first, and both the XML lookup and the label query use that form.
	 */
	public void exportSQL(WebClientSession wcs, String appID, PrintWriter out)
	{
	
		try{
			appID = appID.toUpperCase();
			String presentationString = exportXML(wcs, appID);
			
			// The +1 and the decrements make each chunk hold at most CHUNKSIZE-1 characters.
			// Example: 4500 characters gives the insert [0,1999), then updates for [1999,3998) and
			// [3998,4500), and the loop stops at 4500. With 100 characters, the insert carries all
			// of them and the loop never runs.
			int presentationLen = presentationString.length()+1;
			int startchunk = 0;
			int endchunk = presentationLen > CHUNKSIZE ? CHUNKSIZE : presentationLen;
			endchunk--;
			// Switches off substitution variables in SQL*Plus, so an & in the XML is written as
			// plain text.
			out.println("set define off");
			
			out.println("delete from maxpresentation where app='"+appID+"';");
			
			out.println("insert into maxpresentation");
			out.println("(app, maxpresentationid, presentation)");
			out.println("values");
			
			out.println("('"+appID+"', maxpresentationseq.nextval, ");
			out.println("'"+WebClientRuntime.doubleUpQuotes(presentationString.substring(startchunk, endchunk))+"');");
			
			startchunk = endchunk;
			
			
			while(startchunk < presentationLen-1)
			{
				endchunk = endchunk + CHUNKSIZE;
				
				if(endchunk > presentationLen)
					endchunk = presentationLen;
				
				endchunk--;
				
				// Each later chunk is concatenated onto the stored value with ||, so the updates
				// must run in the printed order.
				out.println("update maxpresentation set presentation=presentation || ");
				out.println("'"+WebClientRuntime.doubleUpQuotes(presentationString.substring(startchunk, endchunk))+"'");
				out.println("where app='"+appID+"';");
				
				startchunk = endchunk;
			}
				
			out.println("commit;");
			
			// For toolbox, no label rows are deleted or inserted; the script only lower-cases
			// property names across all of maxlabels.
			if(appID.equalsIgnoreCase("toolbox"))
			{
				out.println("update maxlabels set property = lower(property) where property != lower(property);");
			}
			else
			{
			
			
				out.println("delete from maxlabels where app='"+appID+"';");
				
				out.println("commit;");
				
				MboSetRemote mboSet = wcs.getMXSession().getMboSet("MAXLABELS");
				mboSet.setQbeExactMatch(true);
				mboSet.setQbe("app", appID);
				mboSet.reset();		  
				MboRemote mbo = null;
				while ((mbo = mboSet.moveNext()) != null)
				{
					// Only the value goes through doubleUpQuotes; the id and property are written
					// as stored.
					out.println("insert into maxlabels (app,id,property,value,maxlabelsid) values ('"+appID+
					"','"+mbo.getString("id") + "','"+mbo.getString("property") + "','" + WebClientRuntime.doubleUpQuotes(mbo.getString("value"))+ "', maxlabelsseq.nextval);");
				}
			}
			
			out.println("commit;");
			
		}
		  
		catch (Exception x)
		{
			// Only the message is printed; whatever was already written to out stays in the
			// script.
			System.out.println("Error writing SQL: " + x);
		}
	}
	
	/**
	 * In multitenant mode, any id starting with REPLIBRARY, in any case, reads the shared
	 * replibrary row. The query is an exact match on the upper-cased id, and only the first row is
	 * used. With no row, it throws nopresentation.
	 */
	@TraceMaskValue
	public String exportXML(WebClientSession wcs, String appID) throws MXException, RemoteException
	{
		
		if (WebClientRuntime.isMTEnabled())
		{
			if (appID.toUpperCase().startsWith("REPLIBRARY"))
			{
				// map a tenant specific report library id back to the base library
				appID = "replibrary";
			}
		}
		MboSetRemote mboSet = wcs.getMXSession().getMboSet("MAXPRESENTATION");
		mboSet.setQbeExactMatch(true);
		mboSet.setQbe("app", appID.toUpperCase());
		mboSet.reset();		  
		MboRemote mbo = mboSet.getMbo(0);
		if(mbo != null)
			return mbo.getString("PRESENTATION");
		else
			throw new MXApplicationException("designer", "nopresentation", new Object[] {appID.toUpperCase()});
	}
	
	
	
	
	/**
	 * Serializes the control tree from the given control down, with labels from the current
	 * application's label cache.
	 */
	public String getXMLString(WebClientSession wcs, ControlInstance control) throws IOException
	{
		LabelCache labels =  LabelCacheMgr.getAppLabelCache(wcs.getCurrentApp().getId(),wcs);
		StringWriter out = new StringWriter();
		getXML(out, "", labels, control);
		return out.toString();
	}

	/**
	 * Ids of controls that getXML has already written on this instance; a control whose id is in
	 * the list is skipped with its whole subtree.
	 */
	private List<String> keys = new ArrayList<String>();
	
	/**
	 * Recurses depth-first. A generated control writes no tag of its own, but its children are
	 * still written at the deeper indent. The ">" is written lazily, when the first child marked
	 * for the designer appears, so a control without such children closes with "/>". Children of
	 * include controls are never written.
	 */
	private void getXML(Writer out, String spacing, HashMap<String, Object>labels, ControlInstance control) throws IOException
	{
		
		if (keys.contains(control.getId()))
		{
			return;
		}
		keys.add(control.getId());
		
		HashMap<String, String> labelList = new HashMap<String, String>();
		
		String id = control.getId();
		
		// labelList is filled only when the control's id counts as null for
		// WebClientRuntime.isNull; in every other case it stays empty and adds no extra
		// attributes.
		if(WebClientRuntime.isNull(control.getId()) && (labels != null))
		{
			for(Object label : labels.values())
			{
				if (label instanceof LocaleString)
				{
   					LocaleString ls = (LocaleString) label;
					if (ls.getId().equals(id))
                    {
						labelList.put(ls.getProperty(), ls.getValue());
                    }
				}
			}
		}
		String controlType = control.getType();
		boolean hasChildren = false;
		boolean generated = control.isGenerated();
		if (!generated)          // first line! do not write if generated
		{
            out.write(spacing + "<" + controlType + getXMLSafePropertyString(control, labelList));
		}

		if(!controlType.equalsIgnoreCase("include")) {
			if(control.getChildren().size() > 0)
			{
                boolean writeOpenTag = !generated;  // only write the ">" if not generated
				ListIterator<BaseInstance> ic = control.getChildren().listIterator();
				while(ic.hasNext())
				{		
					ControlInstance childControl = (ControlInstance) ic.next();
					if(childControl.getConsiderInDesigner()) {
                        if (writeOpenTag)
                        {
                            hasChildren = true;
                            writeOpenTag = false;
                            out.write(">\n");
                        }
						getXML(out, spacing + INDENT, labels, childControl);						
					}
				}
			}
		}
				
		// Save Datastores of this application
				
		if(control.getType().equalsIgnoreCase("presentation")) {
			//check if there is any pageinstance and it also need to be part of the hierarchy under the main page
			List<String> keys = new ArrayList<String>();
			for(PageInstance pageInstance : control.webClientSession.getCurrentApp().getDesignerDialogList().values()) {
				if(!pageInstance.getType().equalsIgnoreCase("page")) {
					keys.add(pageInstance.getId());
					hasChildren = true;
					getXML(out,INDENT,labels,pageInstance);
				}
			}
			String configBlock = "";
			try {
				configBlock = this.writeConfigurationBlocks((AppInstance) control);
			} catch (Exception e) {
				e.printStackTrace();
			}
			out.write(configBlock);
		}
		if (!generated)
		{
			if(hasChildren)
			{
				out.write(spacing + "</" + controlType + ">\n");
			}
			else
			{
				out.write("/>\n");
			}
		}
	}
	
	/**
	 * Builds the attribute string from the descriptor's persistent properties in their declared
	 * order. A value left in cachedLabels replaces the designer value and is removed from the map,
	 * and whatever remains is appended at the end. Example: with {label:"Save", title:"T"} and
	 * only label persistent, the result is label="Save" title="T".
	 */
	public String getXMLSafePropertyString(ControlInstance control, HashMap<String, String> cachedLabels)
	{
		String rtnVal = "";
		String controltype = control.getType();

		ArrayList<String> tableBodyProps = new ArrayList<String>();
    	tableBodyProps.add("headerheight");
    	tableBodyProps.add("filterable");
    	tableBodyProps.add("filterlabel");
    	tableBodyProps.add("filterheight");
    	tableBodyProps.add("filterexpanded");
    	tableBodyProps.add("rowheight");
    	tableBodyProps.add("colwidth");
    	tableBodyProps.add("insertable");
    	tableBodyProps.add("customizable");		
    	tableBodyProps.add("displayrowsperpage");
    	tableBodyProps.add("lookupmode");
		
		// disallow duplicate attributes
		HashMap<String,String>  dupAttribute = new HashMap <String,String>();
		
        // Values that are empty per isNull are dropped, and for a repeated property name only the
        // first value is written.
        for(Property prop : control.getDescriptor().orderedProperties) 
		{
        	String propName = prop.name;
        	if(!control.isPersistentProperty(propName))
				continue;
        	
        	String value = control.getDesignerProperty(propName, control.getElement());
        	//internationalize label 

    		String labelValue = null;
    		if(cachedLabels!=null)
    			labelValue = cachedLabels.remove(propName);
    		if (labelValue == null)
    			labelValue = value;
    		// On a tablebody, the table-body properties keep the designer value and ignore label
    		// overrides.
    		if (!controltype.equalsIgnoreCase("tablebody") || !tableBodyProps.contains(propName)) {
	    		if(propName.equalsIgnoreCase("label") || labelValue != null)
	    			value = labelValue;
    		}
    		// On a table, these properties are not written on the table itself; they are pushed
    		// onto its first tablebody child instead. This works because getXML builds the
    		// parent's attributes before it recurses into the children.
    		if (controltype.equalsIgnoreCase("table") && tableBodyProps.contains(propName)) {
				Iterator<BaseInstance> childList = control.getChildren().listIterator();
				while (childList.hasNext()) {
					ControlInstance child = (ControlInstance) childList.next();
					String childControltype = child.getType();
					if (childControltype.equals("tablebody")) {
						child.setProperty(propName, value);
						break;
					}
				}
				continue;
    		}
    		
    		 
			if((!WebClientRuntime.isNull(value)) )
			{
				if (dupAttribute.get(prop.name) == null) {
					rtnVal += " "+prop.name+"=\""+makesafevalue(value)+"\""; 
				}
				//insure we don't render this again
				dupAttribute.put(prop.name,"yes");
			}
		}	
        
        if(cachedLabels != null)
        {
        	//this would include flat labels
        	for(Map.Entry<String, String> entry : cachedLabels.entrySet())
        	{
        		String val = entry.getValue();
        		
        		if(val==null)
        			continue;
        			
        		String prop = entry.getKey();
        		// Leftover labels are escaped by WebClientRuntime.makesafevalue, not by the
        		// makesafevalue in this class.
        		rtnVal += " "+prop+"=\""+WebClientRuntime.makesafevalue(val)+"\""; 
        	}
        }
		return rtnVal;
	}
	
	public static String makesafevalue(String value)
    {
		// The order of replacement matters. The "&" is escaped after the quote, so "&quot;"
		// becomes "&amp;quot;", and the later entries turn that back into "&quot;". A value of a"b
		// ends up as a&quot;b.
		for(int symindex=0; symindex<UNSAFE_CHARS.length; symindex++)
		{
			value = WebClientRuntime.replaceString(value, UNSAFE_CHARS[symindex], SAFE_SYMS[symindex]);
		}
		
		return value;
	}
	
	
	/**
	 * Parses the string and prints the tree from its root element. A parse or write error is
	 * printed, and the output can be partial.
	 */
	public void writeFormattedXML(PrintWriter out, String xml, LabelCache appLabelCache)
	{
		try{
			Element e = WebClientRuntime.loadDOM(xml).getDocumentElement();
			writeFormattedXML(e, out, "", appLabelCache);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Locks the owning document so that threads walking the same DOM print one at a time. Each
	 * element is expected to carry an id attribute, which is used to look up label overrides per
	 * attribute. Any child node counts toward hasChildren, so whitespace text alone produces an
	 * open and close pair. Text content itself is never printed.
	 */
	private void writeFormattedXML(Element e, PrintWriter out, String indent, LabelCache appLabelCache)
	{
		synchronized (e.getOwnerDocument())
		{
			String nodeName = e.getNodeName();    			
			NodeList nodeList = e.getChildNodes();
			
			boolean hasChildren = nodeList.getLength() > 0;
			
			NamedNodeMap attrList = e.getAttributes();
			
			
			// Dialog and presentation elements are preceded by a blank line.
			if(nodeName.equalsIgnoreCase("dialog") || nodeName.equalsIgnoreCase("presentation")) 
				out.println();    			
			out.print(indent + "<"+nodeName);    	    					
			
			String attrID = attrList.getNamedItem("id").getNodeValue();
			for(int x=0; x < attrList.getLength(); x++)
			{	
				Node n = attrList.item(x);
				
				String attr = n.getNodeName();
				String attrKey = LabelCache.makeUniqueKey(attrID, attr);
				
				String labelValue = n.getNodeValue();
				if(appLabelCache.containsKey(attrKey))
					labelValue = appLabelCache.getString(attrID, attr);
				
				out.print(" " + attr + "=\"" +makesafevalue(labelValue)+"\"");    					
			}
			out.println(hasChildren ? ">" : "/>");    	       
			for(int x=0; x<nodeList.getLength(); x++)
			{    	    	
				if (nodeList.item(x) instanceof Element)
					writeFormattedXML((Element) nodeList.item(x), out, indent + INDENT, appLabelCache);    	    		
			}
			
			if(hasChildren)
				out.println(indent + "</"+nodeName + ">"); 
		}
	}

	/**
	 * Returns datasource block
	 * 
	 * @param app AppInstance
	 * @return String
	 * @throws MXException
	 * @throws RemoteException
	 */
	private String writeConfigurationBlocks(AppInstance app) throws MXException, RemoteException
	{
		DatastoreSet dsSet = app.getDatastoreSet();
		StringBuilder xml = new StringBuilder(); 
		xml.append("\n<configurationblock id=\"datastore_configurationblock\">");
		if(dsSet != null){
			for(int i=0; i<dsSet.count(); i++)
			{
				Datastore datastore = (Datastore) dsSet.getMbo(i);
				xml.append(datastore.getXML()); 
			}
		}
		xml.append("\n</configurationblock>");
		return xml.toString();
	}

	/**
	* Save labels of ad hoc reports dialog into database.
	* 
	* 
	* @param psdi.webclient.system.session.WebClientSession wcs
	* @param java.lang.String appID
	* @param java.util.Map labels
	* @exception psdi.util.MXApplicationException
	*/
	private void saveLabelsOfAdHocDialog(WebClientSession wcs, String appID, Map<IdProperty, String> labels)
														throws MXApplicationException
	{
	     try
        {
		    String listOfIds = null;
		    for(Map.Entry<IdProperty, String> entry : labels.entrySet())
    		{
    			IdProperty l = entry.getKey();
    			String v = entry.getValue();    	
    			if (listOfIds == null)
    			{
    			    // Ids are quoted with doubled single quotes and joined. Example: ids a and b
    			    // give ('a','b'); an empty map gives ().
    			    listOfIds = "('" + WebClientRuntime.doubleUpQuotes(l.getId()) + "'";
    			}
    			else
    			{
    			    listOfIds += ",'" + WebClientRuntime.doubleUpQuotes(l.getId()) + "'";
    			}
		    }
		    if (listOfIds == null)
		    {
		        listOfIds = "()";
		    }
		    else
		    {
		        listOfIds = listOfIds + ")";
		    }
    		MboSetRemote mboset = wcs.getMXSession().getMboSet("maxlabels");
            // The app value is bound through :1 by SqlFormat, while the id list is placed in the
            // text of the where clause.
            SqlFormat sqf = new SqlFormat(mboset.getUserInfo(), "app=:1 and id in "+listOfIds);
            sqf.setObject(1, "maxlabels", "app", appID);
            mboset.setWhere(sqf.format());
            mboset.reset();
    		int index = 0;
    		while(true)
    		{
    			MboRemote mbo = mboset.getMbo(index);
    			if(mbo == null)
    				break;

    			IdProperty existingLabel = new IdProperty(mbo.getString("id"), mbo.getString("property"));
    			String newValue = labels.get(existingLabel);
    			if(newValue == null)
    				mbo.delete();
    			else
    			{
    				mbo.setValue("app", appID, 11L);
    				mbo.setValue("id", existingLabel.getId(), 11L);
    				mbo.setValue("property", existingLabel.getProperty(), 11L);
    				mbo.setValue("value", newValue, 11L);
    			}
    			labels.remove(existingLabel);
    			index++;
    		}
    		
    		for(Map.Entry<IdProperty, String> entry : labels.entrySet())
    		{
    			IdProperty l = entry.getKey();
    			String v = entry.getValue();    			
    			LabelCache syscache = LabelCacheMgr.getSystemLabelCache(wcs);
    			String sysValue = syscache.getString(l.getId(), l.getProperty());
    		    if (!v.equals(sysValue))
    		    {
    				MboRemote mbo = mboset.add();
    				mbo.setValue("app", appID, MboConstants.NOVALIDATION_AND_NOACTION);
    				mbo.setValue("id", l.getId());
    				mbo.setValue("property", l.getProperty());
    				mbo.setValue("value", v);
    			}
    		}
    		mboset.save();
        }
        catch (Exception x)
        {
        	System.out.println("Unable to save presentation labels: " + x);
            String[] params = {"Unable to save presentation labels: IO Error"};            
            throw new MXApplicationException("importApp", "generic", params);
        }
        
	}
	
}
