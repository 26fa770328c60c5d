package psdi.webclient.system.controller;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import psdi.common.erm.ERMAttributeError;
import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.controls.Menus;
import psdi.webclient.controls.TabGroup;
import psdi.webclient.controls.Table;
import psdi.webclient.controls.TableBody;
import psdi.webclient.controls.TableCol;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.erm.UIERMAttribute;
import psdi.webclient.system.erm.UIERMEntity;
import psdi.webclient.system.runtime.ComponentDescriptor;
import psdi.webclient.system.runtime.ControlDescriptor;
import psdi.webclient.system.runtime.DataStoreInfo;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * PageInstance stores runtime data for a particular page.
 */
public class PageInstance extends DatasrcInstance {
    private Map<String, BaseInstance> controlInstanceIndex = new LinkedHashMap<String, BaseInstance>();
    private Map<String, BaseInstance> componentInstanceIndex = new LinkedHashMap<String, BaseInstance>();
    private ArrayList<ComponentInstance> focusableList = new ArrayList<ComponentInstance>();
    private boolean stopFocus = false;
    // used to contain values that need to persist while the page is browsed
    // keep keyed 'properties' here that are nor true properties of the control
    private Hashtable<Object, Object> data = new Hashtable<Object, Object>();
    public boolean markForDesigner;
    public String menuHandlerId;
    String cssFile = "";
    String imagePath = "";
    public Map<String, Object> processTabIndex = new LinkedHashMap<String, Object>();

    private boolean showViewport = true;
    private boolean reloadAutoFillInfo = false;

    /**
     * Maps each shared ERM attribute to its index in the shared attributes JSON.
     */
    private Map<UIERMAttribute, Integer> ermAndArrayIndx = new HashMap<UIERMAttribute, Integer>();
    /**
     * domains is a key in JSON which will contain inFormation of domains.
     */
    public String DOMAINS = "domains";
    /**
     * will be set to true when we send sharedattribute.
     */
    private boolean sharedAttrsSent = false;
    /**
     * Key name for shared fields.
     */
    public String SHARED_ATTRIBUTES = "sharedattributes";
    /**
     * Render Id for lookup dialog.
     */
    public static String LOOKUP_RENDERID = "lookup";
    /**
     * Whether page is a lookup or not.
     */
    private boolean isLookup = false;
    /**
     * Number of tables created on a lookup page, used to keep their render ids unique.
     */
    private int tableCount;
    
    public Object get( Object key )
    {
        if (data == null)
        {
            return null;
        }
        return data.get( key );
    }

    /**
     * Render the control using the underlying HTML Page.<p>
     * The control instance contains the hard-coded HTML that builds
     * the control and also the properties that fill in the dynamic
     * portions of the control.
     *
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    @Override
    public int render() throws NoSuchMethodException,
                        IllegalAccessException,
                        InvocationTargetException {

        AppInstance appInstance = getAppInstance();

        try {
            cssFile = getProperty( "cssfile" );
            if (cssFile.indexOf( '{' ) != -1)
            {
                cssFile = resolveParams( cssFile );
            }
            setProperty( "cssfile", cssFile);

            imagePath = getProperty( "imagepath" );
            if (imagePath.indexOf( '{' ) != -1)
            {
                imagePath = resolveParams( imagePath );
            }
            setProperty( "imagepath", imagePath );
            // put it in the session so it doesn't have to be looked up all the time
            getWebClientSession().setImagePath( imagePath );

            if (appInstance != null) // could be a dialog
            {
                String id = getId() + "_menus";
                // The menus control is created once per page and marked as not needing render; it
                // is rendered on demand below.
                if (getControlInstance( id )  == null)
                {
                    menuHandlerId = id;
                    createRuntimeControlInstance( menuHandlerId, "menus", this );
                    Menus menus = (Menus) getControlInstance( menuHandlerId );
                    menus.setNeedsRender( false);
                }
            }

            String showAllControls = (String) getWebClientSession().getCurrentApp().get( "showallcontrols" );
            if (getWebClientSession().getDesignmode() &&
                    !getType().equalsIgnoreCase( "dialog" ))
            {
                setProperty( "label", getLocalizedType() );
                setProperty( "labelpresentation", getParentInstance().getLocalizedType() );
            }
            
            setReloadAutoFillInfo( false );

            // menuHandlerId is assigned only when the menus control is created above. If this is
            // reached without it, the cast yields null and a full render is done.
            Menus menus = (Menus) getControlInstance( menuHandlerId );
            // Re-renders only the menus when the page itself needs no render, the menus do, and
            // neither a killed popup nor a combined set-value is in progress. This path skips
            // clearing the autofill delta and resetting nofocus.
            if (!getWebClientSession().wasPopupKilled() && !needsRender() && menus != null && menus.needsRender() && !getWebClientSession().isCombinedSetValue())
            {
                return menus.render();
            }
            else
            {
                int ret = super.render();
                // we must reset this property in order to not set focus every time this page renders
                setProperty( "nofocus", "false" );
                // The delta is cleared after a full render, because the full autofill info
                // replaces it.
                autoFillInfoUpdates.clear();
                return ret;
            }
        }
        catch (Exception e)
        {
            // appInstance may be null here for a dialog, in which case the app id is logged as null.
            System.out.println( "Warning: Page Render process with exception and the current App and page id is "
                            + (appInstance != null ? appInstance.getId() : null) + " - " + getId() );
            e.printStackTrace();
            return super.render();
        }
    }

    public void clearMenus()
    {
        Menus menus = (Menus) getWebClientSession().getControlInstance( getWebClientSession().getCurrentPage().getId()
                        + "_menus" );
        if (menus != null)
        {
            menus.clearMenuData();
        }
    }

    public int togglewebreplay()
    {
        WebClientSession wcs = getWebClientSession();
        wcs.setShowWebReplay( !wcs.getShowWebReplay() );
        return 1;
    }

    public int showWebReplay()
    {
        getWebClientSession().setShowWebReplay( true );
        return 1;
    }

    public int hideWebReplay()
    {
        getWebClientSession().setShowWebReplay( false );
        return 1;
    }

    public Object put( Object key, Object value )
    {
        if (key != null && value != null)
        {
            // Putting "starttab" also switches the tab groups to that tab. Null keys and values
            // are ignored, because Hashtable rejects them.
            if (key.equals("starttab"))
            {
                gotoTab((String) value);
            }
            return data.put( key, value );
        }
        return null;
    }

    public Object remove( Object key )
    {
        return data.remove( key );
    }
    
    /**
     * @param bool true if auto fill info needs to be refreshed. 
     */
    public void setReloadAutoFillInfo(boolean bool){
        reloadAutoFillInfo = bool;
    }

    /**
     * @return true if auto fill info needs to be refreshed.
     */
    public boolean shouldReloadAutoFillInfo(){
        return reloadAutoFillInfo;
    }
    
    /**
     * Returns true if this hashtable contains a value for the specified key.
     *
     * @param key
     *            a key in the hashtable.
     * @return true if the key is found else false.
     */
    public boolean containsKey( Object key )
    {
        return data.containsKey( key );
    }

    /**
     * Initialize should be called as soon as the app is created.<p>
     * It will create all the control and component instances for the
     * app.
     *
     * @param wcs
     *            The session the app was created in.
     * @param ai
     *            The app instance for this page.
     * @param page
     *            The page element.
     */
    public void initialize( WebClientSession wcs, AppInstance ai, Element page )
    {
        webClientSession = wcs;
        markForDesigner = true;
        autoFillSent = false;
        // The lookup table counter restarts with each initialize, so render ids are unique only
        // within one page.
        tableCount =0;
        setParent( ai );
        setControlInstance( getId() , this );
        setProperty("islookup",page.getAttribute("islookup"));
        
        // setup the component instances for the APP
        List< ComponentDescriptor > components = getDescriptor().getComponents();
        for (ComponentDescriptor componentDescriptor : components)
        {
            createComponentInstances( componentDescriptor, null, this );
        }

        // lock access to the document while rendering in a thread
        synchronized (page.getOwnerDocument())
        {
            // go through the app control instances
            NodeList controls = page.getChildNodes();
            if (controls != null)
            {
                for (int i = 0; i < controls.getLength(); i++)
                {
                    if (controls.item( i ) instanceof Element) {
                        Element controlEl = (Element) controls.item( i );

                        // do appropriate logic based on the control
                        // to determine if a child should be rendered
                        // contents may be deferred to later
                        createControlInstances( controlEl, this );
                    }
                }
                // These flags are reset only when the page has a child node list. A null list
                // leaves markForDesigner true.
                setConsiderInDesigner( true );
                markForDesigner = false;
            }
        }
        try
        {
            String defaultTab = getAppInstance().getAppDescriptor().getDefaultTab();
            if (defaultTab != null)
            {
                // The default tab counts as already processed, so isThisTabProcessed does not
                // build it again.
                processTabIndex.put( defaultTab, "yes" );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /* Maintains reference of attributes needs to be block shared and there ERM id reference.
     * Maintains of attributes needs to be block shared and there ERM id reference for JSON update
     * */
    private JSONObject autoFillInfo;
    /**
     * Holds only what changed since the full autofill info was last sent. It is final so it is
     * cleared rather than replaced, both after a full render and in cleanup().
     */
    private final JSONObject autoFillInfoUpdates = new JSONObject();
    /**
     * Whether the full autofill info has already been sent to the client.
     */
    private boolean autoFillSent;
    
    /**
     * Add a shared attribute and its controls render ids to website data. If it is a shared attribute we are adding
     * it to separate shared attribute response. If not then we are adding it to its owner website.
     *
     * @param ermAttr
     *            UIERMAttribute for which we are adding important website data.
     * @param renderId
     *            Render id for the owner website attribute.
     */
    public String addSharedAttributes( UIERMAttribute ermAttr, String renderId )
    {
        if (autoFillInfo == null)
        {
            autoFillInfo = getAppInstance().getAutoFillForPage( this );
        }
        
        // The page's autofill info is loaded lazily from the app on first use, so this method
        // works before getAutoFillInfo() has ever been called.
        final JSONObject allAttrUpdateObject;
		JSONObject allAttrObject = (JSONObject) autoFillInfo.get( SHARED_ATTRIBUTES );
       
        if (allAttrObject == null)
        {
            allAttrObject = new JSONObject();
        }
        // If getIndexForErmId vallue is -1 it will create new ermid index for shared attributes and creates sharedattr json, else adds ui renderid to existing sharedattr
        String indexString;
        int index = getIndexForErmName(ermAttr);
        if (index == -1)
        {
        	indexString = Integer.toString(index = allAttrObject.size());
        	
        	JSONArray attrArray = new JSONArray();
        	attrArray.add( renderId );
        	allAttrObject.put( indexString, attrArray );
        	autoFillInfo.put( SHARED_ATTRIBUTES, allAttrObject );
        	// Put the ermid as index in map for shared attributes
        	ermAndArrayIndx.put( ermAttr, index );
        }
        else {
        	indexString = Integer.toString(index);
        	
            // An existing index always has an array here, because the index was registered in
            // ermAndArrayIndx in the same step that stored the array.
            final JSONArray attrArray = (JSONArray) allAttrObject.get( indexString );
            if(!attrArray.contains( renderId )){
            	attrArray.add( renderId );
            }
        }

        allAttrUpdateObject = (JSONObject) autoFillInfoUpdates.get( SHARED_ATTRIBUTES );
        if (allAttrUpdateObject == null)
        {
        	JSONArray attrArray = new JSONArray();
        	attrArray.add( renderId );
        	final JSONObject objUpdate = new JSONObject();
        	objUpdate.put( indexString, attrArray);
            autoFillInfoUpdates.put( SHARED_ATTRIBUTES, objUpdate );
        }
        else {
            JSONArray attrArray = (JSONArray) allAttrUpdateObject.get( indexString );
            if (attrArray == null)
            {
                attrArray = new JSONArray();
                allAttrUpdateObject.put( indexString, attrArray);
            }
            if(!attrArray.contains( renderId )){
                attrArray.add( renderId );
            }
        }
        return indexString;
    }
    
    /**
     * Gets the index of ERMIDs for autofill. We send websites in a table with indexes. This method will give that index.
     * If return index is -1, means we are adding ErmId to the jason array.
     */
    public Integer getIndexForErmName(UIERMAttribute ermAttr) {
    	if (ermAndArrayIndx.containsKey( ermAttr )) {
    		return ermAndArrayIndx.get( ermAttr );
    	}
		return -1;
	}

    /**
     * Retrieve data for autofill information..
     */
    public JSONObject getAutoFillInfo()
    {
        if (autoFillInfo == null)
        {
            autoFillInfo = getAppInstance().getAutoFillForPage( this );
        }
        // Pending data stores are merged first, so both the full info and the delta sent below
        // already include them.
        moveDataStoresIntoAutoFill();
        final JSONObject returnObject = new JSONObject();
        final JSONObject siteOrgValues = buildSigOrgValues();
        
        /*
         * When autofill already sent, send only the updated (delta) info
         */
        if (autoFillSent && !needsRender())
        {
            // The first delta after a full send that had no shared attributes carries the complete
            // shared attributes object once, so the client gets every index it has not yet seen.
            if ( !sharedAttrsSent) 
            {
                autoFillInfoUpdates.put( SHARED_ATTRIBUTES, autoFillInfo.get( SHARED_ATTRIBUTES ) );
                sharedAttrsSent = true;
            }
            if (!autoFillInfoUpdates.isEmpty())
            {
                if( siteOrgValues != null)
                {
                    autoFillInfoUpdates.put( "siteorgvalues", siteOrgValues);
                }
                // The returned object is keyed by the page's autofill id. If that id was never
                // set, the key is null.
                returnObject.put( autoFillId, autoFillInfoUpdates );
            }
        }
        else if (!autoFillInfo.isEmpty())
        {
            returnObject.put( autoFillId, autoFillInfo );
            autoFillSent = true;
            if (autoFillInfo.get( SHARED_ATTRIBUTES ) != null)
            {
                sharedAttrsSent = true;
            }
        }
        
        //Add siteOrgValues so that it can be used in getFilters()
        if( siteOrgValues != null) {
            autoFillInfo.put( "siteorgvalues", siteOrgValues);
        }
        // Returns null, not an empty object, when there is nothing to send.
        if (returnObject.isEmpty())
        {
            return null;
        }
        return returnObject;
    }

    private String autoFillId;
  
    /**
     * Since tab controls may be spread out throughout the table hierarchy, we may discover a tab
     * by virtue of it being part of a row within the table.. This means that the Tab controls,
     * when seen at the page level, must be handled via this method. As with the init() method,
     * we create ControlInstances and map the parent of the added controls must be the tab
     * controls themselves.
     *
     * @param wcs the applicable WebClientSession
     * @param controlEl the top-level tab control for the given tabName
     * @param tabName the name associated to the tab within the application descriptor
     * @param tabs the instance of the tab control to which the control instances should be mapped
     * @param dataInit whether to instantiate and initialize the data source of the tab
     */
    public void processTabs(WebClientSession wcs, Element controlEl, String tabName, DatasrcInstance tabs, boolean dataInit)
    {
        // setup the component instances for the APP
        List<ComponentDescriptor> components = tabs.getDescriptor().getComponents();
        for (ComponentDescriptor componentDescriptor : components)
        {
            createChildComponentInstances( componentDescriptor, tabs.getBoundComponent(), tabs );
        }

        // lock access to the document while parsing the XML
        synchronized (controlEl.getOwnerDocument())
        {
            // go through the app control instances
            NodeList controls = controlEl.getChildNodes();
            if (controls != null)
            {
                for (int i = 0; i < controls.getLength(); i++)
                {
                    if (controls.item( i ) instanceof Element) {
                        Element controlEl2 = (Element) controls.item( i );

                        // do appropriate logic based on the control
                        createControlInstances( controlEl2, tabs );
                    }
                }
                // this tab is complete, so mark it as consider to designer and remember it as processed
                tabs.setConsiderInDesigner( true );
                processTabIndex.put( tabName, "yes" );
            }
        }
        if (dataInit) {
        	// Order matters: the data source is instantiated first, then getMboSet() is called on
        	// the bean so it picks its default mbo, and only after that is "initialize" broadcast.
        	tabs.broadcastEvent( new WebClientEvent( "instantiatedatasrc", tabs.getId(), null, wcs ) );
        	// Initialize bean to set default mbo
        	DataBean dialogBean = tabs.getDataBean();
        	try {
        		if (dialogBean != null) {
        			dialogBean.getMboSet();
        		}
        	} catch (MXException e) {
        		e.printStackTrace();
        	} catch (RemoteException e) {
        		e.printStackTrace();
        	}
        	tabs.broadcastEvent( new WebClientEvent( "initialize", tabs.getId(), null, wcs ) );        
        }   
    }

    public boolean isThisTabProcessed(String tabName)
    {
        // make sure application supports tabs.
        if (!getAppInstance().getTabManaged())
        {
            // Apps that do not manage tabs report every tab as processed.
            return true;
        }
        if (processTabIndex.get( tabName ) != null) {
            return true;
        }
        return false;
    }

    /**
     * Goes through and calls the setCurrentTab() function in the TabGroup class
     * for each TabGroup, stopping at the first one that returns 1.
     *
     * @param tabType
     *  The type of tab you want set as the current tab.
     * @return int
     *  1 if a tab group set the tab, otherwise the result of the last tab group
     *  (2 if there is no tab group)
     */
    public int gotoTab(String tabType)
    {
        // Walks controls in the order they were registered, since the index is a LinkedHashMap.
        // The first tab group that reports 1 wins.
        Iterator itc = controlInstanceIndex.values().iterator();
        int ret = 2;
        while (itc.hasNext())
        {
            ControlInstance comp = (ControlInstance)itc.next();
            if (comp instanceof TabGroup)
            {
                ret = ((TabGroup)comp).setCurrentTab(tabType);
                if (ret == 1)
                {
                    return ret;
                }
            }
        }
        return ret;
    }

    /**
     * Returns an array list of all objects of type DataBean.
     */
    public ArrayList<DataBean> getBeans()
    {
        // Returns null, not an empty list, when the data holds no beans. count is never read.
        ArrayList<DataBean> list = null;
        Enumeration<Object> pageElements = data.elements();
        int count = 0;
        while (pageElements.hasMoreElements()) {
            Object element = pageElements.nextElement();
            if ( element instanceof DataBean ) {
                if (list == null)
                {
                    list = new ArrayList<DataBean>();
                }
                list.add( (DataBean) element );
            }
            count++;
        }
        return list;
    }

    /**
     * Returns the page id.<p>
     */
    public String getPageId()
    {
      return getId();
    }

    /**
     * Returns the app instance associated with this page.
     */
    public AppInstance getAppInstance()
    {
        return (AppInstance) getParentInstance();
    }

    /**
     * Creates the control instance for the element and its children, logging any failure.
     */
    public void createControlInstances( Element element, ControlInstance parent )
    {
        try {
            createControlInstances( element, parent, -1 );
        } catch(Exception e) {
            System.err.println("Element " + element);
            e.printStackTrace();
        }
    }

    /**
     * Create an instance of a control and all of its subs, warning, this function
     * should be called within a synchronized block on the document instance (See function body).
     * 
     * @param element The DOM element for the control to create
     * @param parent The parent of the control
     * @param index The index where to add the control in the parent
     */
    public void createControlInstances( Element element, ControlInstance parent, int index )
    {
        if (element == null)
        {
            return;
        }
        /*
         * Make sure the XML tree we are traversing isnt' modified while being traversed, this would cause strange
         * results.  This warning applies because multiple threads can be generating tabs and multiple tabbed datasrc's
         * in theory.
         */
        synchronized (element.getOwnerDocument())
        {
            ControlInstance controlInst = createControlInstance( element, parent, index );
            if (controlInst != null)
            {
                // Mark the origin for "lazy loading"
                if (parent.getType().equals( "include" ) || parent.isIncluded())
                {
                    controlInst.setIncluded();
                }
                controlInst.setPage(this);
                NodeList controls = element.getChildNodes();
                if (controls != null)
                {
                    for (int i = 0; i < controls.getLength(); i++)
                    {
                        if (controls.item( i ) instanceof Element)
                        {
                            Element controlEl = (Element) controls.item( i );

                            createControlInstances( controlEl, controlInst );
                        }
                    }
                }
            }
        }
    }

    /**
     * Since controls can generate other controls at runtime, they must be made after the page load,
     * in order to accomodate this, we must create XML for the Control and then generate child
     * helper elements for the control instance (which contains more meta-data), as does tablecell. The parent must
     * be a control, or may be other abstracts, such as tabledatarow for helper elements as well
     *
     * @param name The name of the control, tablecell, warnicon, errorcon
     */
    public ControlInstance createRuntimeControlInstance( String id, String name, ControlInstance parent )
    {
        final Document doc = getElement().getOwnerDocument();
        ControlInstance controlInst;
        synchronized (doc)
        {
            final Element element = doc.createElement( name );
            element.setAttribute( "id", id );
            controlInst = createControlInstance( element, parent );

            if (controlInst != null)
            {
                // Table cells, mock data rows, and children of table rows or cells are flagged as
                // being on a table row.
                if (name.equals( "tablecell" ) || parent.getType().equals( "tabledatarow" ) || name.equals("tabledatarowmock")
                                || parent.getType().equals("tablerow") || parent.getType().equals("tablecell"))
                {
                    controlInst.setOnTableRow();
                }
                controlInst.setPage(this);
                /*
                 * These live in the page itself, not part of the page component structure. We don't need to culture these
                 * to designer as they have no properties.
                 */
                controlInst.setGenerated( true );
            }
        }
        return controlInst;
    }

    /**
     * Create the control instances for the designer, which are not necessarily just creates
     *
     * @param element The element defining the control (can be an existing case)
     * @param parent The parent of the control
     */
    public void createDesignerControlInstances( Element element, ControlInstance parent )
    {
        createDesignerControlInstances( element, parent, -1 );
    }

    /**
   	 * Create the control instances for the designer, which are not necessarily just creates
     * of controls, but may be copies, which require copies of meta data
     *
     * @param element The element defining the control (can be an existing case for copies)
     * @param parent The parent of the control
     * @param idx the Index where to insert the control into the DOM
     */
    public String createDesignerControlInstances( Element element, ControlInstance parent, int idx )
    {
        synchronized (element.getOwnerDocument())
        {
            String newId = webClientSession.getUniqueId();
            Element newElement = (Element) element.cloneNode( false );
            newElement.setAttribute( "id", newId );
            ControlInstance controlInst = createControlInstance( newElement, parent, idx );
            if( controlInst == null )
            	return null;
            
            controlInst.setPage(this);
            NodeList controls = element.getChildNodes();
            for (int i = 0; i < controls.getLength(); i++)
            {
                if (controls.item( i ) instanceof Element)
                {
                    // When copying a table, each element child makes the copy its own data source
                    // and asks it to instantiate a design-time source before that child is copied.
                    if ("table".equalsIgnoreCase( controlInst.getType() ))
                    {
                        controlInst.setProperty( "datasrc", controlInst.getId() );
                        controlInst.broadcastEvent( new WebClientEvent( "instantiatedatasrcdesign", controlInst.getId(),
                                        null, webClientSession ) );
                    }
                    createDesignerControlInstances( (Element) controls.item( i ), controlInst );
                }
            }
            return newId;
        }
    }

    /**
     * Create the control instances for the designer, which are not necessarily just creates,
     * but may be copies, which also requires cultured (property based) descriptor meta data
     *
     * @param original The control to copy
     * @param parent The parent of the control
     * @param idx the Index where to insert the control into the DOM
     * @return returns the Id of the newly created control
     */
    public String copyDesignerControlInstances( ControlInstance original, ControlInstance parent, int idx )
    {
        String newId = webClientSession.getUniqueId();
        Element element = original.getElement();
        synchronized ( element.getOwnerDocument() )
        {
            String elementId = element.getAttribute( "id" );
            // The original element's id is swapped to the new id only while the instance is
            // created, then restored, so the original element is not lasting changed.
            element.setAttribute( "id", newId );
            ControlInstance controlInst = createControlInstance( element, parent, idx );
            element.setAttribute( "id", elementId );
            if( controlInst == null )
            	return null;
            
            controlInst.setPage(this);
            Iterator<BaseInstance> controls = original.getChildren().iterator();
            int childCount = 0;
            while( controls.hasNext() )
            {
                ControlInstance childControl = (ControlInstance) controls.next();
                boolean copy = true;
                // For a table body, only column children are copied. Any other children are
                // skipped and do not use up a child index.
                if( original instanceof TableBody )
                {
                	copy = false;
                	if( childControl instanceof TableCol )
                		copy = true;
                	
                }
                if( copy )
                {
                	copyDesignerControlInstances( childControl, controlInst,childCount );
                	childCount++;
                }
                
            }
            return newId;
        }
    }

    /**
     * Given the element defining the control's properties for a control of type,
     * create a control instance for it.  Makes sure it is within a synchronized block
     * so the DOM isn't modified while being walked.
     *
     * @param element defines the control (includes its type)
     * @param parent ControlInstance, null if this is the forceful page.
     */
    public ControlInstance createControlInstance( Element element, ControlInstance parent )
    {
        return createControlInstance(element, parent, -1);
    }

    /**
     * Create the control instance given its element and its parent, index is -1
     * to append it at the end of the children.
     */
    public ControlInstance createControlInstance( Element element, ControlInstance parent, int index )
    {
        /*
         * Make sure the XML tree we are traversing isnt' modified while being traversed, this would cause strange
         * results.  This warning applies because multiple threads can be generating tabs and multiple tabbed datasrc's
         * in theory.
         */
        synchronized (element.getOwnerDocument())
        {
            /*
             * This gets the instance by type of the control, the descriptor itself is passed in, as it provides a useful
             * utility that gets instances for the definition.
             */
            WebClientRuntime wcr = WebClientRuntime.getWebClientRuntime();

            String id = element.getAttribute( "id" );
            String type = element.getTagName();

            ControlDescriptor controlDesc = wcr.getControlDescriptor( type );
            if (controlDesc == null)
            {
                System.out.println( "Control Descriptor is null: " + type );
                return null;
            }
            if( !controlDesc.canCreateControl( this, parent, element))
                return null;

            /*
             *  If a sigoption security token is present, lets check to see if the user is authorized for it,
             *  if not, then we won't create, we are in live mode
             */
            AppInstance app = getAppInstance();
            boolean designmode = getWebClientSession().getDesignmode();
            // In design mode, signature option and license checks are skipped. Any failure while
            // checking hides the control.
            if (!designmode)
            {
                String sigOption = wcr.getElementProperty( element, controlDesc, "sigoption" );
                String licensevalue = wcr.getElementProperty( element, controlDesc, "licensekey" );
                try
                {
                    if (!WebClientRuntime.isNull( sigOption ) && !app.hasSigOptionAccess( sigOption ) )
                    {
                        return null;
                    }

                    if (!WebClientRuntime.isNull( licensevalue ) )
                    {
                        if( !wcr.hasLicenseAccess( licensevalue ) )
                        {
                            return null;
                        }
                    }
                }
                catch( Exception e )
                {
                    return null;
                }
            }

            ControlInstance controlInst = controlDesc.getInstance( webClientSession, element );
            if (controlInst == null)
            {
                System.out.println("Control Instance is null: " + id);
                return null;
            }
            controlInst.setOnTable( parent != null && parent.isOnTable() );

            controlInst.setPage(this);

            // this is necessary for the render process to work
            controlInst.setProperty( "id", id );

            /*
             *  If we are being created as part of table row additions, we may not need to be put into the designer
             *  until all rows are added, see if we got the page TAB Managed process event..
             */
            if (markForDesigner)
            {
                controlInst.setConsiderInDesigner( true );
            }
            // this is necessary to complete the hierarchy of controls
            if (parent != null)
            {
                controlInst.setParent( parent );
                parent.addChild( controlInst, index );
            }
            boolean useAbbrRenderId = Boolean.valueOf( WebClientRuntime.getWebClientProperty( "webclient.useabbrrenderid" ) );
            if (useAbbrRenderId && !designmode)
            {
            	String renderId = null;
                int start = id.indexOf( ":" );
                int end = id.lastIndexOf(":");
                // An id in the form "prefix:name:" has the text between the first colon and the
                // trailing colon as its render id. For example, "a:b:" gives "b".
                if (start >= 0 && end == id.length()-1)
                {
                	renderId = id.substring( start + 1, end );
                }
                else if (controlInst.getBoolean("maintaincontrolid") || controlInst.getParentInstance().maintainControlId())
                { //This mean the sub Element or SubEElement of this control are maitaining tehir interal id
                	renderId = controlInst.getParentInstance().getRenderId()+"_"+controlInst.getIdExtension();
                }
                else {
                	String controlRenderId = controlInst.createRenderId( id, this );
                	if(!id.equals( controlRenderId )) {
                		renderId = controlRenderId;
                	}else {
                    renderId = getPage().getAppInstance().generateStaticId( id );
                	}
                	if(isLookup() && controlInst.getType().equalsIgnoreCase( "table" ))
                    {
                        // On a lookup page, the second and later tables get "_1", "_2" and so on
                        // added, keeping their render ids unique.
                        if(tableCount > 0) {
                            renderId+="_" + tableCount;
                        }
                        tableCount++;
                    }
                }
                controlInst.setRenderId( renderId );
                app.addRenderId( renderId, id );
            }
            else
            {
                controlInst.setRenderId( id );
            }

            /*
             * component descriptors define the root component or components of the control, it will recursively create
             * all children of that component
             */
            List<ComponentDescriptor> components = controlDesc.getComponents();
            for (ComponentDescriptor componentDescriptor : components)
            {
                createComponentInstances( componentDescriptor, null, controlInst );
            }

            // The control is registered only after its components are created, because components
            // map their own ids to the control in this same index.
            setControlInstance( id, controlInst );

            return controlInst;
        }
    }

    /**
     * Properly creates the instance of the component, and related components
     *
     * @param componentDesc
     * @param parent
     * @param control
     */
    private void createComponentInstances(ComponentDescriptor componentDesc, ComponentInstance parent, ControlInstance control)
    {
        if (componentDesc == null)
        {
            return;
        }

        // The cast result is used before the null check below, so a null instance fails here.
        ComponentInstance componentInst = (ComponentInstance) componentDesc.getInstance( webClientSession, control );
        componentInst.setOnTable( (parent != null && parent.isOnTable()) || control.isOnTable() );

        String id = null;
        if (componentInst != null)
        {
            id = componentInst.getProperty( "id" );

            if (parent == null)
            {
                control.addComponent( componentInst );
            }
            else
            {
                parent.addChild( componentInst );
                componentInst.setParent( parent );
            }

            // this is necessary to complete the hierarchy of controls
            componentInst.setPage(this);

            setComponentInstance( id, componentInst );
            setControlInstance( id, control );

            // if the focusable property is set then add to the focusable component list
            if (componentInst.getBoolean( "takesfocus" )) {
                focusableList.add( componentInst );
            }
        }

        List<ComponentDescriptor> childDescs = componentDesc.getChildren();
        for (ComponentDescriptor componentDescriptor : childDescs)
        {
            createComponentInstances( componentDescriptor, componentInst, control );
        }

        if (componentInst != null)
        {
            boolean useAbbrRenderId = Boolean.valueOf( WebClientRuntime.getWebClientProperty( "webclient.useabbrrenderid" ) );
            boolean designmode = getWebClientSession().getDesignmode();
            if (useAbbrRenderId && !designmode)
            {
                final AppInstance app = getAppInstance();
                app.addRenderId( componentInst.getRenderId(), id );
            }
            else
            {
                componentInst.setRenderId( id );
            }
        }
    }

    /**
     * Finds the componentInstance that corresponds to the componentDescription passed in
     * It will set the parent/child for the instance and create the tree of instances
     */
    private void createChildComponentInstances(ComponentDescriptor componentDesc,
                    ComponentInstance parent, ControlInstance control)
    {
        if (componentDesc == null)
        {
            return;
        }

        // Tab components are reused by the control id when they exist, and are created only when
        // missing.
        ComponentInstance componentInst = control.getComponent( control.getId() );
        if (componentInst == null)
        {
            componentInst = (ComponentInstance) componentDesc.getInstance( webClientSession, control );
        }

        if (componentInst != null)
        {
            // this is necessary to complete the hierarchy of controls
            componentInst.setPage(this);

            setComponentInstance( componentInst.getProperty( "id" ), componentInst );
            setControlInstance( componentInst.getProperty( "id" ), control );

            // if the focusable property is set then add to the focusable control list
            if (componentInst.getBoolean( "takesfocus" )) {
                focusableList.add( componentInst );
            }
        }

        List<ComponentDescriptor> childDescs = componentDesc.getChildren();
        for (ComponentDescriptor componentDescriptor : childDescs)
        {
            createComponentInstances( componentDescriptor, componentInst, control );
        }
    }

    public ControlInstance getControlInstance( String id )
    {
        return (ControlInstance) controlInstanceIndex.get( id );
    }

    public void setControlInstance( String id, BaseInstance ci )
    {
        controlInstanceIndex.put( id, ci );
    }


    public ComponentInstance getComponentInstance( String id )
    {
        if (WebClientRuntime.isNull( id ))
        {
            return null;
        }
        final String tmpId = WebClientRuntime.removeRowMarker( id );
        return (ComponentInstance) componentInstanceIndex.get( tmpId );
    }

    public void setComponentInstance( String id, BaseInstance coi )
    {
        componentInstanceIndex.put( id, coi );
    }

    public void stopFocus() {
        stopFocus = true;
    }

    public boolean focus() {
        return stopFocus;
    }

    public void focusOnLast() {
        String changedComponentId = (String) get("changedcomponentid");
        if( changedComponentId != null )
        {
            put( "currentfocusid", changedComponentId );
            remove("changedcomponentid");
        }
    }

    /**
     * Removes control from page
     * @param id id of control
     * @return returns true on success
     */
    public boolean removeControl( String id ) {
        ControlInstance controlInstance = (ControlInstance) controlInstanceIndex.get( id );
        if ( controlInstance != null ) {
            controlInstanceIndex.remove( id );
            return true;
        }
        return false;
    }

    public void setMarkForDesigner(boolean flag)
    {
        markForDesigner = flag;
    }

    /**
     * Clean the page reference and remove the control from render index
     */
    @Override
    public void cleanup()
    {
        Menus menus = ((Menus) getControlInstance( menuHandlerId ));
        if (menus != null)
        {
            getAppInstance().removeRenderId( menus.getRenderId() );
            menus.cleanup();
        }
        if(isLookup()) {
            DataBean dataBean = getDataBean();
            if(dataBean != null) {
                DataBean parentDataBean = dataBean.getParent();
                if(parentDataBean != null) {
                    parentDataBean.setReturnComponentId(null);
                }
            }
        }
        super.cleanup();
        // Once cleaned up, the indexes and data are null, so get() returns null but other lookups
        // and put() throw.
        controlInstanceIndex = null;
        componentInstanceIndex = null;
        focusableList = null;
        changedErrorContainers = null;
        data = null;
        autoFillInfo = null;
        autoFillInfoUpdates.clear();
    }

    public void addControlInstanceToIndex( String id, ControlInstance controlInst )
    {
        controlInstanceIndex.put( id, controlInst );
    }

    public String getMenuHandlerId()
    {
        return menuHandlerId;
    }

    /**
     * @return ArrayList of focusable components
     */
    public ArrayList<ComponentInstance> getFocusableList()
    {
        return focusableList;
    }

    /**
     * get the render id of the target for the focus.
     *
     * @return the render id to put the focus on.
     */
    public String getFocusRenderId()
    {
        return getFocusRenderId( false );
    }

    /**
     * Looks the focus id up first as given, then with row marker 0, and then through the app's
     * original-id mapping of the id with its row marker removed.
     */
    public String getFocusRenderId(boolean last)
    {
        if( last ) {
            return (String) get( "lastfocusid" );
        }
        final String focusRenderId = (String) get( "currentfocusid" );
        String focusRenderRow = (String) getWebClientSession().getCurrentPage().get( "currentfocusrow" );
        String renderId = focusRenderId;
        ComponentInstance comp = getComponentInstance( focusRenderId );
        if (comp == null)
        {
            comp = getComponentInstance( WebClientRuntime.addRowMarker( focusRenderId, 0 ) );
        }
        if (comp == null)
        {
            comp = getComponentInstance( getAppInstance().getOrigId( WebClientRuntime.removeRowMarker( focusRenderId ) ) );
        }
        boolean onTableRow = false;
        boolean filterOpen = false;
        boolean tableHasRows = false;
        if (comp != null) {
            if( !getWebClientSession().getDesignmode() )
                renderId = comp.getRenderId();
            else
                renderId = comp.getId();

            onTableRow = comp.isOnTableRow();
            if( onTableRow ) {
                Table table = comp.getControl().getTableControl();

                if (table != null) {
                    if (focusRenderRow == null) {
                        focusRenderRow = Integer.toString( table.getCurrentRow() );
                    }
                    filterOpen = Boolean.valueOf( (String) table.isFilterOpen() );
                    tableHasRows = table.getDataBean().hasPageRows();
                }
            }
        }

        // Row-qualified focus applies only to components on a table row that is not the filter
        // row. comp is non-null here because onTableRow can be true only when a component was
        // found.
        if (!WebClientRuntime.isNull( focusRenderRow ) && onTableRow && !comp.isOnTableFilterRow())
        {
            renderId = WebClientRuntime.removeRowMarker( renderId );

            String originalEventId = "";
            try {
                originalEventId = getWebClientSession().getCurrentPage().getComponent( getWebClientSession().getOriginalEvent().getTargetId() ).getRenderId();
            } catch (Exception e){
                // it is totally okay to leave the originalEventId at its original value
            }
            // Throws NumberFormatException if the stored focus row is not an integer.
            String tempRenderId = WebClientRuntime.addRowMarker( renderId, Integer.parseInt( focusRenderRow ) );


            // The row-marked id is used when the table has rows, or when focus returns to the
            // control that raised the original event. Otherwise, unless the filter is open, focus
            // falls back to the last focus id.
            if (tableHasRows || (tempRenderId != null && renderId.equals( originalEventId )))
            {
                renderId = tempRenderId;
            } else if (!filterOpen)
            {
                renderId = getFocusRenderId( true );
            }
        }

        remove( "currentfocusrow" );
        // Each call records its result as the last focus id, which the fallback above reads on the
        // next call. The pending row is always consumed.
        put( "lastfocusid", renderId );

        return renderId;
    }

    public int resetwizard()
    {
        TabGroup wizard = (TabGroup) get("wizard");
        if (wizard != null) {
            return wizard.gotofirsttab();
        }
        return 1;
    }
    
    public void toggleViewport()
    {
        showViewport = !showViewport;
    }

    public boolean showViewport()
    {
        return showViewport;
    }
    
    public void removeAttributeError(ERMAttributeError attributeError)
    {
        if (attributeErrorList != null)
        {
            attributeErrorList.remove(attributeError);
        }
    }
    
    public void setAttributeError(ERMAttributeError attributeError)
    {
        if (attributeErrorList == null)
        {
            attributeErrorList = new ArrayList<ERMAttributeError>();
        }
        attributeErrorList.add(attributeError);
    }
    
    @Override
    public int getErrorLevel()
    {
        int errorLevel = super.getErrorLevel();
        if (attributeErrorList != null && !attributeErrorList.isEmpty())
        {
            // Attribute errors raise the level to 1 only when the inherited level is 0 or -1. Any
            // error that has lost its attribute, or that the app no longer reports, is invalidated
            // and dropped while iterating.
            if (errorLevel == 0 || errorLevel == -1)
            {
                Iterator<ERMAttributeError> iter = attributeErrorList.iterator();
                AppInstance app = getWebClientSession().getCurrentApp();
                while(iter.hasNext())
                {
                    ERMAttributeError attributeError = iter.next();
                    if(attributeError.getAttribute() != null && app.stillHasAttributeError(attributeError))
                    {
                        return 1;
                    }
                    else
                    {
                        attributeError.invalidate();
                        iter.remove();
                    }
                }
                return errorLevel;
            }
            else
            {
                return errorLevel;
            }
        }
        else
        {
            return errorLevel;
        }
    }

    /**
     * Created eagerly, but cleanup() and clearChangedErrorContainers() set it to null, so readers
     * of getChangedErrorContainers() must allow a null map; addChangedErrorContainer() recreates
     * it on demand.
     */
    private Map<String, String> changedErrorContainers = new HashMap<String, String>();
    public void addChangedErrorContainer( String id, String errorType )
    {
        if (changedErrorContainers == null) {
            changedErrorContainers = new HashMap<String, String>();
        }
        changedErrorContainers.put( id, errorType );
    }

    public Map<String, String> getChangedErrorContainers()
    {
        return changedErrorContainers;
    }

    public void clearChangedErrorContainers()
    {
        changedErrorContainers = null;
    }
    
    List<ERMAttributeError> attributeErrorList;
    private List<DataStoreInfo> dataStoresToBeAdded;
    /**
     * Add a created dataStoreInfo in transfer object which will be exists in autofillInfo table.
     */
    public void addDataStoreForAutoFill(DataStoreInfo dataStoreInfo){
        if(dataStoresToBeAdded == null){
            dataStoresToBeAdded = new ArrayList<DataStoreInfo>();
        }else{
            if(dataStoresToBeAdded.contains( dataStoreInfo )){
                return;
            }
        }
        dataStoresToBeAdded.add( dataStoreInfo );

    }

    /**
     * add any dataStore waiting to be put into autofill info (to transfer object) into the autofill
     */
    private void moveDataStoresIntoAutoFill(){
        // Runs only when stores are pending. A store whose id is already known is compared with
        // the sent copy, and only its new set-value and filter entries go into the delta.
        if(dataStoresToBeAdded != null && !dataStoresToBeAdded.isEmpty()){
            boolean dataStoresExists = false;
            JSONObject autoFillDataStores = (JSONObject) autoFillInfo.get( "datastores" );
            if(autoFillDataStores == null){
                autoFillDataStores = new JSONObject();
                autoFillInfo.put( "datastores", autoFillDataStores );
                // A newly created datastores object is shared by reference between the full info
                // and the delta, so stores added to it below also reach the client. For that
                // reason the new-store branch does not add them to the delta again.
                if(autoFillSent){
                    autoFillInfoUpdates.put( "datastores", autoFillDataStores );
                }
            }else{
                dataStoresExists = true;
            }
            JSONObject autoFillUpdateDataStores = new JSONObject();
            for(DataStoreInfo dataStoreInfo : dataStoresToBeAdded){
                final String dataStoreId = dataStoreInfo.getId();
                if(dataStoresExists){
                    final JSONObject autoFillDataStore = (JSONObject) autoFillDataStores.get( dataStoreId );
                    if(autoFillDataStore != null) {
                        final JSONObject updateDataStore = new JSONObject();

                        checkDataStoreObject( dataStoreInfo, autoFillDataStore, updateDataStore, "setvalues");
                        checkDataStoreObject( dataStoreInfo, autoFillDataStore, updateDataStore, "filters");
                        if (!updateDataStore.isEmpty())
                        {
                            autoFillUpdateDataStores.put( dataStoreId, updateDataStore );
                        }
                    }else{
                        final JSONObject dataStoreAsJSON = dataStoreInfo.getAsJSON( this );
                        autoFillDataStores.put( dataStoreId, dataStoreAsJSON );
                        autoFillUpdateDataStores.put( dataStoreId, dataStoreAsJSON );
                    }
                }else{
                    final JSONObject dataStoreAsJSON = dataStoreInfo.getAsJSON(this);
                    autoFillDataStores.put(dataStoreInfo.getId(), dataStoreAsJSON);
                }
            }
            if(!autoFillUpdateDataStores.isEmpty()) {
                autoFillInfoUpdates.put( "datastores", autoFillUpdateDataStores );
            }
            // The pending list is emptied, so each store is merged once. Adding the same store
            // later queues it again, and then it is compared against what was already sent.
            dataStoresToBeAdded.clear();
        }
    }

    private void checkDataStoreObject( DataStoreInfo dataStoreInfo, JSONObject autoFillDS,
                    JSONObject updateDataStore, String dataStoreObjectName) {

        // The name selects set values or filters. Any name other than "setvalues" is treated as
        // filters.
        final boolean setvalue = "setvalues".equals( dataStoreObjectName );

        final JSONObject autoFillObject = (JSONObject) autoFillDS.get( dataStoreObjectName );
        if(autoFillObject == null){
            final JSONObject dsObjectAsJSON = setvalue ? dataStoreInfo.getSetValuesAsJSON( this ) : dataStoreInfo.getFiltersAsJSON( this );
            if(dsObjectAsJSON != null){
                autoFillDS.put( dataStoreObjectName, dsObjectAsJSON );
                updateDataStore.put( dataStoreObjectName, dsObjectAsJSON );
            }
        }else{
            JSONObject updateObject= new JSONObject();
            final Map<UIERMAttribute, String> dataStoreObjectMap = setvalue ? dataStoreInfo.getSetValueMap() : dataStoreInfo.getFilterMap();
            if(dataStoreObjectMap != null){
                for(Map.Entry<UIERMAttribute, String> dsMapEntry : dataStoreObjectMap.entrySet()){
                    final UIERMAttribute ermAttribute = dsMapEntry.getKey();

                    final JSONArray dataStoreComponents = ermAttribute.createTakesValueList( this );
                    if(dataStoreComponents != null){
                        final String domainAttribute = dsMapEntry.getValue();
                        final JSONArray autoFillComponents = (JSONArray) autoFillObject.get( domainAttribute );
                        // If a domain attribute is unknown, its whole component list becomes the
                        // delta. Otherwise only the components the client does not yet have are
                        // sent.
                        if(autoFillComponents == null){
                            updateObject.put( domainAttribute, dataStoreComponents );
                        }else{
                            JSONArray updateComponents = null;
                            for(Object dataStoreComponent : dataStoreComponents){
                                if(!autoFillComponents.contains( dataStoreComponent )){
                                    if(updateComponents == null){
                                        updateComponents = new JSONArray();
                                    }
                                    updateComponents.add( dataStoreComponent );
                                }
                            }
                            if(updateComponents != null){
                                updateObject.put( domainAttribute, updateComponents );
                            }
                        }
                    }
                }
            }
            if(!updateObject.isEmpty()) {
                updateDataStore.put( dataStoreObjectName, updateObject );

                //if autofill object did not represent new data store
                //then we have to update the entire thing (we should only update the new things)
                autoFillDS.put( dataStoreObjectName, setvalue ? dataStoreInfo.getSetValuesAsJSON( this ) : dataStoreInfo.getFiltersAsJSON( this ) );
            }
        }
    }

    public String getPageAutoFillId(){
      return autoFillId;
    }

    public void setPageAutoFillId(String autoFillId){
      this.autoFillId = autoFillId;
    }

  private List<DataBean> siteOrgFilterDataBeans ;
  /**
   * Add databean to list which has site org filters.
   */
  public void addDataBeanToSiteOrgList( DataBean dataBean ) {
      if(siteOrgFilterDataBeans== null){
        siteOrgFilterDataBeans = new ArrayList<DataBean>();
      }else if(siteOrgFilterDataBeans.contains( dataBean )){
          return;
      }
      siteOrgFilterDataBeans.add( dataBean );

  }
  
  /**
   * Iterating siteOrgFilterDataBeans its UIERMEntity siteDomain and orgDomain 
   * will provide site Org values and will be added to siteOrgValues as per each UIErmEntity
   */
 private JSONObject buildSigOrgValues(  ) {
 // Beans without an ERM entity or a current mbo contribute nothing. Mbo errors are printed and
 // skipped. The result is null only when no bean was ever registered.
 if (siteOrgFilterDataBeans!= null){
     final JSONObject siteOrgValues = new JSONObject();
     for(DataBean dataBean : siteOrgFilterDataBeans ){
         final UIERMEntity ermEntity = dataBean.getUIERMEntity();
         MboRemote mbo;
         if(ermEntity != null) {
             try {
                 final JSONObject dataSrcValues = new JSONObject();
                   mbo = dataBean.getMbo();
                 if(mbo!= null){
                     String[] sitOrg = mbo.getSiteOrg();
                     dataSrcValues.put("siteid",sitOrg[0]);
                     dataSrcValues.put("orgid",sitOrg[1]);
                     siteOrgValues.put(String.valueOf(ermEntity.getSiteOrgValuesKey()),dataSrcValues);
                 }
          } catch (MXException e) {
             e.printStackTrace();
          } catch (RemoteException e) {
             e.printStackTrace();
          }
      }
  }
  return siteOrgValues;
     }
     return null;
 }

    /** Main TapGroup Control Id, This will track the the list control tabgroup. 
     * By default the list page tab group will be top tab and the dialog will come under it.
     */  
    private String mainTab = null; 
    public void setMainTab(String tabGroupId)
    {
        // The first tab group that has a "list" child becomes the main tab and is never replaced
        // afterwards.
        if(null == this.mainTab){
        	// Verify whether this is list tab or not. if it is list tab then set it as main tab.
            Iterator<BaseInstance> childTabsItr = this.getControlInstance( tabGroupId ).getChildren().iterator();
            while(childTabsItr.hasNext()){
                String childTabType = ((ControlInstance) childTabsItr.next()).getProperty( "type" ).toString();
                if(childTabType.equalsIgnoreCase( "list" )){
                    this.mainTab = tabGroupId;
                }
            }
        }
    }
 
    public String getMainTabId()
    {
        return this.mainTab;
    }


    private List<DataStoreInfo> dialogDataStores;

    public void setDialogDataStores(List<DataStoreInfo> createdDataStores)
    {
        if(createdDataStores != null){
            if(dialogDataStores != null){
                dialogDataStores.addAll( createdDataStores );
            }else{
                // The caller's list is kept by reference, and later calls add to that same list.
                dialogDataStores = createdDataStores;
            }
        }
    }

    public List<DataStoreInfo> getDialogDataStores()
    {
        // Reading hands over the list and resets it, so each set of dialog data stores is returned
        // once.
        final List<DataStoreInfo> returnList = dialogDataStores;
        dialogDataStores = null;
        return returnList;
    }

    /**
     * Used to verify whether this page is a lookup or not.
     * */
    public boolean isLookup(){
        return getBoolean("islookup");
    }

    public void clearFocusContainer(){
        remove("infocuscontainer");
    }

}
