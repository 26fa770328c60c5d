/*
 * Backs the start center page: the bean sits over a set of start-center configuration records,
 * picks which start center is current, derives layout and portlet data from it, and handles the
 * template, update and cancel actions. Lookups first read a per-session start center cache under
 * string keys, and on a miss they fetch from the set, the record or the remote SCCONFIG service
 * and store the result. getUserStartCenter stores the current id under "CURRENTSTARTCENTERUID".
 * getAllPortletsByColumns reuses its cached layout only while that layout's stored id matches the
 * current record. Each action handler resets the cache and queues a "changeapp" event, so the page
 * rebuilds from fresh data, and most getters print exceptions and return a default value.
 */
package psdi.webclient.beans.startcntr;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

import javax.servlet.http.HttpSession;

import psdi.app.scconfig.SCConfigRemote;
import psdi.app.scconfig.SCConfigServiceRemote;
import psdi.app.scconfig.SCConfigSetRemote;
import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.LoggingUtils;
import psdi.webclient.system.runtime.WebClientRuntime;

public class StartCenterAppBean extends AppBean
{

	Hashtable portletInfo = new Hashtable();
    /**
     * Set by getAllowedPortlets, on a cache hit or a miss. isPortletAppAllowed reads it without a
     * null check, so getAllowedPortlets must have run on this bean first.
     */
    HashSet allowePortlets = null;
    /**
     * Lock object handed out by getPortletLoadingSync; it is created once per bean, so every
     * caller synchronizing on it shares the same monitor.
     */
    private Object portletLoadingSync = new Object();

    public StartCenterAppBean()
    {
	}

    
	/**
	 * Shows a one-shot message left in the HTTP session by savetemplate, deletetemplate or
	 * updatestartcenter before they reload the app. It also records whether the client is mobile
	 * as the app property "ismobile".
	 */
	public void initializeApp() throws MXException, RemoteException {
        super.initializeApp();
        HttpSession httpSession = clientSession.getHttpSession();
        if (httpSession.getAttribute("messagetoshow") != null)
        {
        	clientSession.addMXWarnings(new MXException[] {new MXApplicationException("startcntr", httpSession.getAttribute("messagetoshow").toString())});
        	// Removing the attribute right after queuing the warning means it appears once, not on
        	// every later initialization in the same session.
        	httpSession.removeAttribute("messagetoshow");
        }
        
        if(clientSession.getMobile())
        	app.setProperty("ismobile","true");
        else
        	app.setProperty("ismobile","false");
     }
	
	/**
	 * Loads the set with the user's start centers, using the mobile list when the client session
	 * is mobile; the cast requires the bean's set to be an SCConfigSetRemote.
	 */
	protected void initialize() throws MXException, RemoteException
	{
		SCConfigSetRemote scconfig = (SCConfigSetRemote) mboSetRemote;
		if ( clientSession.getMobile() )
			scconfig.getUserMobileStartCenters();
		else
			scconfig.getUserStartCenters();
	}
	
	/**
	 * Delegates to the set; any remote or application failure is printed and reported as false.
	 */
	public boolean isSCAdmin()
	{
		try
		{
			SCConfigSetRemote scconfig = (SCConfigSetRemote) getMboSet();
			return scconfig.isSCAdmin();
		}
		catch (RemoteException re)
		{
			re.printStackTrace();
		}
		catch (MXException e)
		{
			e.printStackTrace();
		}
		return false;
	}

    /**
     * Returns the current record's scconfigid as a decimal string, such as "12", or "" when there
     * is no current record or the read fails. getAllPortletsByColumns compares this string with
     * its cached layout id.
     */
    public String getCurrentStartCenterUId()
    {
        String id = "";
        try
        {
            if (getMbo() != null)
                id = Long.toString(getMbo().getLong("scconfigid"));
        }
        catch (RemoteException re)
        {
            re.printStackTrace();
        }
        catch (MXException e)
        {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Maps the page layout code to a left column width: "EQ" gives 45%, "NW" 25%, "WN" 65%. Any
     * other code, including the "" that getPageLayout returns with no record, falls back to 45%.
     * Paired with getPageRightLayoutPercent, each case sums to 90%; for "NW" that is 25% + 65%.
     */
    public String getPageLeftLayoutPercent()
    {
        try
        {
            String sLayout = getPageLayout();
            if(sLayout.equals("EQ"))
                return "45%";
            else if(sLayout.equals("NW"))
                return "25%"; 
            else if(sLayout.equals("WN"))
                return "65%";
        }
        catch (RemoteException re)
        {
            re.printStackTrace();
        }
        catch (MXException e)
        {
            e.printStackTrace();
        }
        return "45%";
    }
    /**
     * Mirror of getPageLeftLayoutPercent: "NW" and "WN" swap their widths here, so "WN" gives 65%
     * left and 25% right.
     */
    public String getPageRightLayoutPercent()
    {
        try
        {
            String sLayout = getPageLayout();
            if(sLayout.equals("EQ"))
                return "45%";
            else if(sLayout.equals("NW"))
                return "65%"; 
            else if(sLayout.equals("WN"))
                return "25%";
        }
        catch (RemoteException re)
        {
            re.printStackTrace();
        }
        catch (MXException e)
        {
            e.printStackTrace();
        }
        return "45%";
    }
    public HashSet getAllowedPortlets() throws RemoteException,MXException
    {
        HashSet allowedPortlets = (HashSet)clientSession.getStartCenterCache("PORTLETSALLOWED");
        if(allowedPortlets != null)
        {
            // The field is refreshed on a hit as well, so isPortletAppAllowed sees the cached set
            // without a server call.
            allowePortlets = allowedPortlets;
            if (clientSession.getDebug())
                LoggingUtils.logConsoleMessages(3,"***StartCenter Debug : Using portlets allowed cache : " + allowedPortlets);
            return allowedPortlets;
        }
        
        SCConfigSetRemote scconfig = (SCConfigSetRemote)getMboSet();
        // On a cache miss the field is filled from the server and the cache is stored.
        allowePortlets = scconfig.getAllowedPortlets();
        clientSession.setStartCenterCache("PORTLETSALLOWED", allowePortlets); 
        if (clientSession.getDebug())
            LoggingUtils.logConsoleMessages(0,"***StartCenter Debug : Putting portlets allowed cache : " + allowePortlets);
     
        return allowePortlets;
    }
    /**
     * Returns the current start center's portlets grouped by column. The cached map is reused only
     * when its stored id equals getCurrentStartCenterUId(). For example, a map cached for id "12"
     * is refetched once the current record is 15. No record, or an exception, yields an empty
     * TreeMap that is not cached.
     */
    public TreeMap getAllPortletsByColumns()
    {
    	SCConfigRemote startCenter = null;
    	TreeMap portletLayout=null;
    	
    	portletLayout = (TreeMap)clientSession.getStartCenterCache("PortletlLayoutCache");
    	if(portletLayout != null)
        {
    		String portletUID = (String)clientSession.getStartCenterCache("PortletlLayoutCacheUID");
    		if ( portletUID != null && portletUID.equals(getCurrentStartCenterUId()) )
    		{
    			if (clientSession.getDebug())
            		LoggingUtils.logConsoleMessages(3,"***StartCenter Debug : Using PortletlLayoutCache : " + portletLayout);
            	return portletLayout;
    		}
        }
        
	    try {
            if ( notExist() )
                return new TreeMap();

            // With no current row, getMbo would have nothing to return, so the set is moved to its
            // first record.
            if (getCurrentRow() == -1)
            	next();

            startCenter = (SCConfigRemote) getMbo();
            if(startCenter == null)
                return new TreeMap();
                
            portletLayout = startCenter.getAllPortletsByColumns();
		    if (clientSession.getDebug())
        		LoggingUtils.logConsoleMessages(0,"***StartCenter Debug : Putting PortletlLayoutCache : " + portletLayout);
    		clientSession.setStartCenterCache("PortletlLayoutCache", portletLayout);
    		// The id is stored next to the map so that the check above can later tell which start
    		// center the cached layout belongs to.
    		clientSession.setStartCenterCache("PortletlLayoutCacheUID", getCurrentStartCenterUId());
            return portletLayout;
        }
        catch (RemoteException re)
        {
            re.printStackTrace();
        }
        catch (MXException e)
        {
            e.printStackTrace();
        }
        return new TreeMap();
    }

    /**
     * Looks up the app's data bean whose id is the portlet id; a bean of another class throws
     * ClassCastException at the cast.
     */
    public PortletBean getBean(String portletId)
    {
    	return (PortletBean)app.getDataBean(portletId);
    }

     /**
      * Returns "" when the set has no records, so the percent methods can call equals on the
      * result without reaching the record.
      */
     public String getPageLayout() throws RemoteException, MXException
    {
        if(!notExist())
        {
            SCConfigRemote startCenter = (SCConfigRemote) getMbo();
            return startCenter.getPageLayout();
        }
        return "";
    }

    /**
     * True only when the user's profile includes the "SCCONFIG" app; a failed profile lookup
     * counts as no access.
     */
    public boolean canConfigureSC()
    {
		HashSet allApps;
		try {
			allApps = getMXSession().getProfile().getApps();
			if (!allApps.contains("SCCONFIG"))
	    		return false;
		}
        catch (RemoteException re)
        {
            re.printStackTrace();
            return false;
        }
        catch (MXException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Fetches the user's start center list from the SCCONFIG service once per cache lifetime.
     * getUserStartCenter reads element 0 of the cached array as a list of Hashtables, each with a
     * "scconfigid" entry. If the lookup throws, scInfo stays null, and that null is stored and
     * returned.
     */
    public Object[] getStartCenters()
    {
        Object[] scInfo = (Object[])clientSession.getStartCenterCache("StartCenterListCache");
        if(scInfo != null)
        {
            if (clientSession.getDebug())
                LoggingUtils.logConsoleMessages(0,"***StartCenter Debug : Using StartCenterListCache : " + scInfo);
            return scInfo;
        }
        
        SCConfigServiceRemote scconfigServ;
        try
        {
        scconfigServ = (SCConfigServiceRemote) getMXSession().lookup("SCCONFIG");
        scInfo = scconfigServ.getStartCenters(getMXSession().getUserInfo());
        }
        catch (RemoteException re)
        {
        	re.printStackTrace();
        }
        catch (MXException e)
        {
        	e.printStackTrace();
        }
        clientSession.setStartCenterCache("StartCenterListCache", scInfo);
        if (clientSession.getDebug())
            LoggingUtils.logConsoleMessages(0,"***StartCenter Debug : Putting StartCenterListCache : " + scInfo);
        
        return scInfo;
    }
    
	/**
	 * Builds the warning for groups and start centers removed from an association, read from the
	 * "groupsremoved" and "scremoved" lists. Each list is joined by csvStringFromArray and wrapped
	 * in single quotes. One group and one start center select "1group1sc". Several groups select
	 * "ngroupsnsc" when there are several start centers, or "ngroups1sc" when there is one. Other
	 * counts, such as one group with three start centers, leave the result null.
	 */
	public String getGroupAssociationMessage(Hashtable messageInfo)
	{
	    if ( messageInfo.isEmpty() )
	        return "";
	    
	    String message = null;
	    ArrayList groups = (ArrayList)messageInfo.get("groupsremoved");
	    ArrayList startCenters = (ArrayList)messageInfo.get("scremoved");
	    if (groups == null || startCenters == null)
	        return "";
	    
	    String groupsRemoved = "'" + WebClientRuntime.csvStringFromArray(groups.toArray()) + "'";
	    String scRemoved = "'" + WebClientRuntime.csvStringFromArray(startCenters.toArray()) + "'";
	    // The message variable stays null unless one of these branches matches; a missing list or
	    // an empty table returns "" before this point.
	    if (groups.size() == 1 && startCenters.size() == 1)
	    {
	        message = clientSession.getMessage("scconfig", "1group1sc", new String[] {groupsRemoved, scRemoved});
	    }
	    else if (groups.size() > 1)
	    {
	        if (startCenters.size() > 1)
	        {
	            message = clientSession.getMessage("scconfig", "ngroupsnsc", new String[] {groupsRemoved, scRemoved});
	        }
	        else if (startCenters.size() == 1)
	        {
	            message = clientSession.getMessage("scconfig", "ngroups1sc", new String[] {groupsRemoved, scRemoved});
	        }
	    }
	    return message;
	}

	/**
	 * Same selection as getGroupAssociationMessage, but it reads the "groupsremovedduetotemplates"
	 * and "scremovedduetotemplates" lists and uses the message keys ending in "temp".
	 */
	public String getGroupAssociationMessageTemplateLink(Hashtable messageInfo)
	{
	    if ( messageInfo.isEmpty() )
	        return "";
	    
	    String message = null;
	    ArrayList groupsForTemplateLink = (ArrayList)messageInfo.get("groupsremovedduetotemplates");
	    ArrayList startCentersForTemplateLink = (ArrayList)messageInfo.get("scremovedduetotemplates");
	    if (groupsForTemplateLink == null || startCentersForTemplateLink == null)
	        return "";
	    
	    String groupsRemovedTemplateLink = "'" + WebClientRuntime.csvStringFromArray(groupsForTemplateLink.toArray()) + "'";
	    String scRemovedTemplateLink = "'" + WebClientRuntime.csvStringFromArray(startCentersForTemplateLink.toArray()) + "'";
	    if (groupsForTemplateLink.size() == 1 && startCentersForTemplateLink.size() == 1)
	    {
	        message = clientSession.getMessage("scconfig", "1group1sctemp", new String[] {groupsRemovedTemplateLink, scRemovedTemplateLink});
	    }
	    else if (groupsForTemplateLink.size() > 1)
	    {
	        if (startCentersForTemplateLink.size() > 1)
	        {
	            message = clientSession.getMessage("scconfig", "ngroupsnsctemp", new String[] {groupsRemovedTemplateLink, scRemovedTemplateLink});
	        }
	        else if (startCentersForTemplateLink.size() == 1)
	        {
	            message = clientSession.getMessage("scconfig", "ngroups1sctemp", new String[] {groupsRemovedTemplateLink, scRemovedTemplateLink});
	        }
	    }
	    return message;
	}
	
	/**
	 * False when there is no record or when reading it fails; otherwise it asks the current
	 * record.
	 */
	public boolean isTemplate()
    {
		try {
            if (notExist())
                return false;

    		SCConfigRemote scconfig = (SCConfigRemote)getMbo();
        	return scconfig.isTemplate();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
		catch (MXException e)
        {
            e.printStackTrace();
        }
        
        
        
		return false;
    }
	
    /**
     * Turns the current start center into a template. The id is read before the record is deleted.
     * The service then copies it as a template, and the original is deleted and saved. Clearing
     * "CURRENTSTARTCENTERUID" makes the reload pick a start center again, and the "templatesaved"
     * attribute is shown by initializeApp after the changeapp event reloads this same app.
     * EVENT_HANDLED is returned even when a step throws.
     */
    public int savetemplate()
    {
        try{
            MboRemote mbo = getMbo();
            long uniqueId = mbo.getLong("scconfigid");
            SCConfigServiceRemote scconfigServ = (SCConfigServiceRemote) getMXSession().lookup("SCCONFIG");
            scconfigServ.saveAsTemplate(Long.toString(uniqueId), getMXSession().getUserInfo());
            mbo.delete();
            save();
            clientSession.resetStartCenterCache();
            clientSession.clearStartCenterCache("CURRENTSTARTCENTERUID");
            clientSession.getRequest().getSession().setAttribute("messagetoshow", "templatesaved");
            clientSession.queueEvent(new WebClientEvent("changeapp",app.getId(), app.getId(),app.getWebClientSession()));
        }
        catch ( RemoteException re)
        {
            re.printStackTrace();
        }
        catch(MXException e)
        {
            e.printStackTrace();
        }
        return EVENT_HANDLED;
    }
    
    /**
     * Handles the yes/no confirmation. A negative message return means no answer has been
     * recorded, so the "deletetemplate" confirmation message is thrown. YES removes the template
     * and reloads; NO and any other answer just return EVENT_HANDLED.
     */
    public int deletetemplate() throws MXException, RemoteException
    {
        WebClientEvent event = clientSession.getCurrentEvent();
        int msgRet = event.getMessageReturn(); 

        if (msgRet < 0)
            throw new MXApplicationException("startcntr", "deletetemplate");

        if (msgRet == MXApplicationYesNoCancelException.YES)
        {
			SCConfigRemote scconfig = (SCConfigRemote)getMbo();
			// The associated template is removed through the record while it is still current,
			// before delete() and save() remove the record itself.
			scconfig.deleteAssociatedTemplate();
	        delete();
	        save();
	        clientSession.resetStartCenterCache();
	        clientSession.clearStartCenterCache("CURRENTSTARTCENTERUID");
	        clientSession.getRequest().getSession().setAttribute("messagetoshow", "templatedeleted");
	        // The "forcereload" flag on the current app goes with the changeapp event to
	        // "startcntr", alongside the reset cache.
	        clientSession.getCurrentApp().put("forcereload","true");
	        clientSession.queueEvent(new WebClientEvent("changeapp", app.getId(), "startcntr", clientSession));
            return EVENT_HANDLED;
        } 
        else if (msgRet == MXApplicationYesNoCancelException.NO) 
        {
        	return EVENT_HANDLED;
        } 
        return EVENT_HANDLED;
    }
    
    /**
     * Same confirmation flow as deletetemplate, with the "updatescconfirm" message. On YES the
     * service returns the id of the updated start center.
     */
    public int updatestartcenter() throws MXException, RemoteException
    {
        WebClientEvent event = clientSession.getCurrentEvent();
        int msgRet = event.getMessageReturn(); 

        if (msgRet < 0)
            throw new MXApplicationException("startcntr", "updatescconfirm");

        if (msgRet == MXApplicationYesNoCancelException.YES)
        {
            SCConfigServiceRemote scconfigServ = (SCConfigServiceRemote) getMXSession().lookup("SCCONFIG");
            long newscid = scconfigServ.updateStartCenter(getMbo());
            
	        clientSession.resetStartCenterCache();
	        clientSession.getRequest().getSession().setAttribute("messagetoshow", "scupdated");
	        clientSession.getCurrentApp().put("forcereload","true");
	        // newscid travels as the event's unique id. getUserStartCenter then sees an id greater
	        // than 0, checks it against the cached start center list and makes it current when it
	        // is found.
	        clientSession.queueEvent(new WebClientEvent("changeapp", app.getId(), "startcntr", null, null, newscid, clientSession));
            return EVENT_HANDLED;
        } 
        else if (msgRet == MXApplicationYesNoCancelException.NO) 
        {
        	return EVENT_HANDLED;
        } 
        return EVENT_HANDLED;
    }
    
    /**
     * Same dialog flow. Answering YES deletes the current record and clears the current id, so
     * the reload selects a start center again.
     */
    public int cancelchanges() throws MXException, RemoteException
    {
        // Unlike savetemplate and deletetemplate, this path sets no "messagetoshow" attribute, so
        // the reload shows no warning.
        WebClientEvent event = clientSession.getCurrentEvent();
        int msgRet = event.getMessageReturn(); 

        if (msgRet < 0)
            throw new MXApplicationException("startcntr", "cancelchanges");

        if (msgRet == MXApplicationYesNoCancelException.YES)
        {
	        delete();
	        save();
	        clientSession.resetStartCenterCache();
	        clientSession.clearStartCenterCache("CURRENTSTARTCENTERUID");
	        clientSession.getCurrentApp().put("forcereload","true");
	        clientSession.queueEvent(new WebClientEvent("changeapp", app.getId(), "startcntr", clientSession));
            return EVENT_HANDLED;
        } 
        else if (msgRet == MXApplicationYesNoCancelException.NO) 
        {
        	return EVENT_HANDLED;
        } 
        return EVENT_HANDLED;
    }
    
    /**
     * Inserts a new record, names it with the "newtemplate" message and saves it. It then opens
     * that record in the "scconfig" app by passing its id as the changeapp event's unique id. The
     * id is read after insert and before save, so it is the value the new record already holds.
     */
    public int createtemplate()
    {
        try
        {
            insert();
            MboRemote mbo = getMbo();
            mbo.setValue("description",getMXSession().getMessage("startcntr","newtemplate"));
            long uniqueId = mbo.getLong("scconfigid");

            save();
            clientSession.resetStartCenterCache();
            clientSession.queueEvent(new WebClientEvent("changeapp", app.getId(), "scconfig", null, null, uniqueId, clientSession));
            
        }
        catch (RemoteException re)
        {
            re.printStackTrace();
        }
        catch (MXException e)
        {
            e.printStackTrace();
        }
        return EVENT_HANDLED;
    }
    
    /**
     * isEditingTemplates - Returns true if there is any start center in the selected list that is a template.
     */
    public boolean isEditingTemplates( ArrayList startCenters )
    {
    	for ( int i = 0; i < startCenters.size(); i++ )
    	{
    		Hashtable htSC = (Hashtable)startCenters.get(i);
    		// Every entry must carry an "istemplate" value, because toString is called on it; any
    		// value whose string form is "true" counts as a template.
    		if ( htSC.get("istemplate").toString().equals("true") )
    			return true;
    	}
    	return false;
    }
    
    /**
     * Decides which start center is current and positions the set on it. When the creating event
     * carries an id greater than 0, that id is accepted only if the cached start center list
     * contains it. Otherwise the cached current id is kept, or with none cached, the list's first
     * id is used. Example: list ids 7 and 12, event id 12, cached id 7 makes 12 current and resets
     * the caches. Event id 99 with nothing cached makes 7 current. Without an event id, the cached
     * id is used, or else the first record's id.
     */
    public void getUserStartCenter()
    {
        try
        {
        	boolean isUniqueIDValid = false;
        	boolean invalidateCaches = false;
        	Long cacheID = (Long) clientSession.getStartCenterCache("CURRENTSTARTCENTERUID");
        	if(creatingEvent.getUniqueId() > 0)
        	{
        	    Object[] scInfo = (Object[])clientSession.getStartCenterCache("StartCenterListCache");
        	    // -1 marks "no list seen". If the list is not cached and no current id exists,
        	    // this -1 is what gets stored as the current id.
        	    long firstStartCenterId = -1;
        	    if(scInfo != null)
        	    {
        	        ArrayList startCenters = (ArrayList)scInfo[0];
        	        Iterator iter = startCenters.iterator();
        	        while(iter.hasNext())
        	        {
        	            Hashtable htSC = (Hashtable)iter.next();
        	            String scconfigId = htSC.get("scconfigid").toString();
                        // Remembers the first list entry as the fallback when the requested id is
                        // not in the list.
                        if( firstStartCenterId == -1)
                            firstStartCenterId = Long.parseLong(scconfigId);
        	            
        	            if ( Long.toString(creatingEvent.getUniqueId()).equals(scconfigId) )
                        {
                            isUniqueIDValid = true;
                            break;
                        }
        	        }
        	    }
        	    if (cacheID != null)
        	    {
        	    	long currentStartCenterKey = cacheID.longValue();
        	    	// An id that is valid but already current changes nothing, so the caches built
        	    	// for it survive.
        	    	if (isUniqueIDValid && creatingEvent.getUniqueId() != currentStartCenterKey)
        	    	{
            	    	clientSession.setStartCenterCache("CURRENTSTARTCENTERUID", new Long(creatingEvent.getUniqueId()));
            	    	invalidateCaches = true;
            	    	if (clientSession.getDebug())
                    		LoggingUtils.logConsoleMessages(3,"*** StartCenter Debug - Setting StartCenter Id when uniqueid passed "+ 
                    			creatingEvent.getUniqueId() + " - getUserStartCenter()");
        	    	}
        	    }
    	    	if(cacheID == null)
    	    	{
    	    		clientSession.setStartCenterCache("CURRENTSTARTCENTERUID", new Long(isUniqueIDValid ? creatingEvent.getUniqueId() : firstStartCenterId));
    	    		invalidateCaches = true;
    	    	}
    	    	// Resetting only when the current id changed forces the layout, list and portlet
    	    	// caches to be rebuilt for the new start center.
    	    	if (invalidateCaches)
    	    		clientSession.resetStartCenterCache();
                
    	    	if (clientSession.getStartCenterCache("CURRENTSTARTCENTERUID") != null )
    	    	{
    	    		long scid = ((Long)clientSession.getStartCenterCache("CURRENTSTARTCENTERUID")).longValue();
    	    		getMboForUniqueId(scid);
    	    		if (clientSession.getDebug())
    	    			LoggingUtils.logConsoleMessages(0,"*** StartCenter Debug - Using the current startCenter Id : "+ scid);
    	    	}
        	}
        	else
        	{
	        	SCConfigSetRemote scconfig = (SCConfigSetRemote)getMboSet();
	        	
	        	if (clientSession.getStartCenterCache("CURRENTSTARTCENTERUID") != null )
	        	{
	        		long scid = ((Long)clientSession.getStartCenterCache("CURRENTSTARTCENTERUID")).longValue();
	        		getMboForUniqueId(scid);
	        		if (clientSession.getDebug())
	        			LoggingUtils.logConsoleMessages(0,"*** StartCenter Debug - Using the current startCenter Id : "+ scid);
	        	}
	            else if(!notExist())
	        	{
	        		if (clientSession.getDebug())
	        			LoggingUtils.logConsoleMessages(0,"*** StartCenter Debug - Setting startCenter Id - No uniqueid found in request :" + getMbo(0).getUniqueIDValue() +" - getUserStartCenter()");
	            	clientSession.setStartCenterCache("CURRENTSTARTCENTERUID", new Long(getMbo(0).getUniqueIDValue()));
	        	}
        	}
        }
        catch (RemoteException re)
        {
            re.printStackTrace();
        }
        catch (MXException e)
        {
            e.printStackTrace();
        }
    }
    
    public boolean isPortletAppAllowed(String portletId)
    {
        // The id is upper-cased before the lookup, so it matches a set holding upper-case portlet
        // ids whatever case the caller passes.
        if(allowePortlets.contains(portletId.toUpperCase())) return true;
        return false;
    }
    
	/**
	 * A null option always gives false. Otherwise the record at the given row decides, with the
	 * option upper-cased. With no record at that row, an empty set grants access, and a non-empty
	 * set denies it.
	 */
	public boolean hasSigOptionAccess(int sigOpenRow, String signOption) throws RemoteException, MXException 
	{
		if ( signOption != null )
		{
			MboRemote mbo = getMbo(sigOpenRow);
			if ( mbo != null )
				return mbo.sigopGranted(signOption.toUpperCase());
			else if ( notExist() )
				return true;
		}
		return false;
	}
	
	/**
	 * Delegates to the set; a remote or application failure is printed and reported as false.
	 */
	public boolean canUpdateSC()
	{
		try
		{
			SCConfigSetRemote scconfig = (SCConfigSetRemote)getMboSet();
			return scconfig.canUpdateSC();
		}
		catch (RemoteException re)
		{
			re.printStackTrace();
		}
		catch (MXException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
    /**
     * Hides the portlet only when the profile's app options for that portlet name contain
     * "NOPORTLET". A null option set or a failed lookup leaves the portlet shown.
     */
    public boolean showPortlet(String portletName)
    {
        try
        {
            HashSet options = getMXSession().getProfile().getAppOptions(portletName);
            if ( options != null && options.contains("NOPORTLET")  )
                return false;
            else 
                return true;
        }
        catch (RemoteException re)
        {
            re.printStackTrace();
        }
        catch (MXException e)
        {
            e.printStackTrace();
        }
        return true;
    }

    public Hashtable getPortletControlNameMap()
    {
    	Hashtable portletControlNameMap = null;
        try
        {
	        String portletCacheId = "PORTLETCHACHE__portletnamemap";
	        // hasStartCenterCache is used here instead of a null check, so a null map that was
	        // cached counts as a hit and is not fetched again.
	        if(clientSession.hasStartCenterCache(portletCacheId))
	        {
	        	portletControlNameMap = (Hashtable)clientSession.getStartCenterCache(portletCacheId);
		        if(clientSession.getDebug())
		        {
		            LoggingUtils.logConsoleMessages(3,"***StartCenter Debug : Using portlet name map cache " + portletCacheId + " : " +portletControlNameMap);
		        }
	        }
	        else
	        {
	            SCConfigServiceRemote scconfigServ = (SCConfigServiceRemote) getMXSession().lookup("SCCONFIG");
	            portletControlNameMap = scconfigServ.getPortletControlNameMap(getMXSession().getUserInfo());
	            clientSession.setStartCenterCache(portletCacheId,portletControlNameMap);
		        if(clientSession.getDebug())
		        {
		            LoggingUtils.logConsoleMessages(0,"***StartCenter Debug : Putting portlet name map  cache " + portletCacheId + " : " +portletControlNameMap);
		        }
	        }

	        // A null map is only logged at debug level and then returned, so callers must handle
	        // null.
	        if(portletControlNameMap == null)
	        {
	            MXLogger logger = MXLoggerFactory.getLogger("log4j.logger.maximo");
	            logger.debug("Could not build the portlet control name map. Check the PORTLET table.");
	        }
        }
        catch (RemoteException re)
        {
            re.printStackTrace();
        }
        catch (MXException e)
        {
            e.printStackTrace();
        }
        return portletControlNameMap;
    }
    
	/**
	 * Always returns "".
	 */
	public String checkGroupAssociation()
	{
	    return "";
	}

	public Object getPortletLoadingSync()
    {
        return portletLoadingSync;
    }
}
