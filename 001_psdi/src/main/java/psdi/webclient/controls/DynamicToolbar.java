package psdi.webclient.controls;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import psdi.app.signature.MaxAppsInfo;
import psdi.app.signature.SignatureCache;
import psdi.mbo.MboData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetData;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfoStatic;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.MenuInstance;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.workflow.WorkflowDirector;
import psdi.workflow.virtual.WFToolBarSetRemote;

/**
 * Dynamic Toolbar
 *
 */
public class DynamicToolbar extends ControlInstance
{
	/**
	 * Toolbar built at runtime from records of the MBO named by "mboname", or from the
	 * non-persistent set named by "npmboname", showing up to visibleIcons buttons and putting the
	 * rest in a drop-down menu.
	 */
	private boolean hasButtons;
	private boolean hasMenu;
	/**
	 * Definition used for the last render; tempToolbarData is the latest fetched one, and the two
	 * are compared to find changes.
	 */
	private MboSetData toolbarData;
	private MboSetData tempToolbarData;
	private boolean isQuickPrint;			// is this the QuickPrint toolbar 
	private String keyAttribute;			
	/**
	 * Default number of buttons shown; the "visibleicons" property overrides it at render time.
	 */
	int visibleIcons = 2;
	private boolean changed;
	String renderedOnTab;
	String mboName;
	
	private int accessibleTBNumber = 0;		// toolbar number used in accessibility mode
	
	@Override
	public void initialize()
	{
        mboName = getProperty("mboname");						// MBO containing toolbar definition (eg. APPLICATION, QUICKPRINT)
		// mboname must be set, or this throws NullPointerException.
		isQuickPrint = mboName.equalsIgnoreCase("quickprint");
		keyAttribute = getProperty("keyattribute");
	
		buildButtonList();										// get toolbar records to see if we have any buttons	
	}
    
    /**
     * Loads the toolbar definition into tempToolbarData. A non-persistent set takes priority, and
     * the named MBO set is queried only when that gives nothing.
     */
    private void buildButtonList()
    {	
		try
		{
			AppInstance app = getPage().getAppInstance();
			
			// get a toolbar number to be used for Accessibility
			if(getWebClientSession().getAccessibilityMode())
			{
				// A number is taken only in accessibility mode; otherwise it stays 0.
				accessibleTBNumber = app.getNextToolbarNumber();
			}
					
			tempToolbarData = getToolbarDefinitionFromNonpersistentSet();
			
			if(tempToolbarData == null)
			{
				String[] attributes = null;
				if (isQuickPrint)
				{
					// if quickprint, add the quickprinttype field
					attributes = new String[]{keyAttribute, "toolbaricon", "description", "toolbarlocation", "toolbarsequence", "quickprinttype"};
				}
				else
				{
					attributes = new String[]{keyAttribute, "toolbaricon", "description", "toolbarlocation", "toolbarsequence"};				
				}
	
				MboSetRemote mboSetRemote = getWebClientSession().getMXSession().getMboSet(mboName);
	
				// only get records for the current app
				if (isQuickPrint)
				{
					// For quickprint only the app is set and the set reset; no QBE or sort order
					// is applied.
					if (mboSetRemote.getApp() == null)
					{
						mboSetRemote.setApp(app.getId());
						mboSetRemote.reset();		// reset so the app is applied to the set
					}
				}
				else if (mboSetRemote != null)
				{
					mboSetRemote.setQbe("appname", app.getId());
					mboSetRemote.setQbeExactMatch(true);				
					mboSetRemote.setOrderBy("toolbarsequence");
					mboSetRemote.reset();
				}
				
				if(mboSetRemote != null)
				{
					MboValueInfoStatic mboStatic = mboSetRemote.getMboValueInfoStatic(keyAttribute);

					// At most the first 50 rows are read.
					if(mboStatic != null)
						tempToolbarData = mboSetRemote.getMboSetData(0, 50, attributes);
					else
						System.out.println("Invalid keyattribute: '"+keyAttribute+"' specified in control:"+getId());
					// The set is released once the data is copied into MboSetData.
					mboSetRemote.cleanup();
				}
			}	
		}
		catch (MXException ex)
		{
			System.out.println(ex.getMessage());
		}
		catch (RemoteException ex)
		{
			ex.printStackTrace();
		}
	}
	
    /**
     * This gets the toolbar definition from an app data bean based on an
     * app nonpersistent mbo set defined in an attribute called npmboname.
     * It will return a MboSetData object from querying the nonpersistent
     * tool bar definition Mbo set property.
     * 
     * This returns null if the tool bar is not from a nonpersistent set
     * 
     * @return MboSetData object or null when retrieval fails with Exception
     */
    private MboSetData getToolbarDefinitionFromNonpersistentSet()
    {
    	try
        {
    		String npMboName = getProperty("npmboname");
    		
			if (WebClientRuntime.isNull(npMboName))
				return null;
        	
        	String[] attributes = {keyAttribute, "toolbaricon", "description", "toolbarlocation", "toolbarsequence"};
        	
    		MboSetRemote mboSetRemote = null;
    		
			MboRemote mboRemote = this.getPage().getAppInstance().getAppBean().getMbo();
        	if (mboRemote!=null)
            {
        		// The set is reached through a relationship on the current app record; with no
        		// current record null is returned.
        		mboSetRemote = mboRemote.getMboSet(npMboName);
            	
        		if ("WFTOOLBAR".equalsIgnoreCase(npMboName))
        		{
        			WorkflowDirector director = getWebClientSession().getWorkflowDirector();
        			if (director != null) 
        			{ 
        				MboRemote instance = director.getInstance();
        				if (instance != null)
        				{
        					// For a workflow toolbar the set is told which process is running so
        					// it shows the buttons for that process.
        					String pName = instance.getString("PROCESSNAME");
        					if (pName != null)
        						((WFToolBarSetRemote)mboSetRemote).updateProcessStatus(pName, true);
        				}
        			}
        		}
            }
        	
			if(mboSetRemote != null)
			{
				mboSetRemote.setQbeExactMatch(true);
				
				MboValueInfoStatic mboStatic = mboSetRemote.getMboValueInfoStatic(keyAttribute);

				if(mboStatic != null)
					return mboSetRemote.getMboSetData(0, 50, attributes);
				else
				{
					System.out.println("Invalid keyattribute: '"+keyAttribute+"' specified in control:"+getId());
					return null;
				}
			}
        	else 
        	{
        		return null;
        	}
        }
        catch (MXException e)
        {
        	if (getWebClientSession().getDebug())
        	{
        		// In debug mode a missing relationship prints only its message, while other errors
        		// print a stack trace; every error returns null.
        		if (e.getErrorGroup().equals("system") && e.getErrorKey().equals("norelationship"))
        		{
        			System.err.println(e.getMessage());
        			return null;
        		}
        		
        		e.printStackTrace();
        	}
        	return null;
		}

        catch (RemoteException e)
        {
			e.printStackTrace();
			return null;
		}
    }
    
    
    /**
     * Returns true when there is no rendered definition, when the row count differs, or when a
     * button's key, description, icon, sequence or tab visibility changed. Changes to key,
     * description, icon, sequence or tabs also start a reload.
     */
    public boolean wasChanged()
    {
    	if(toolbarData == null)
    	{
    		return true;
    	}
    	
		// No definition was fetched, or list sizes are different
		if(tempToolbarData == null || toolbarData.getMboDataCount() != tempToolbarData.getMboDataCount())
		{
			return true;
		}
		
		MboData buttonData;
		MboData tempButtonData;
		
		for(int i=0; i<toolbarData.getMboDataCount(); i++)
		{
			buttonData = toolbarData.getMboData(i);
			tempButtonData = tempToolbarData.getMboData(i);
			
			// The button definition has changed
			if(!buttonData.getMboValueData("description").getData().equals(tempButtonData.getMboValueData("description").getData()) 
					|| !buttonData.getMboValueData(keyAttribute).getData().equals(tempButtonData.getMboValueData(keyAttribute).getData())
					|| !buttonData.getMboValueData("toolbaricon").getData().equals(tempButtonData.getMboValueData("toolbaricon").getData())
					|| !buttonData.getMboValueData("toolbarsequence").getData().equals(tempButtonData.getMboValueData("toolbarsequence").getData()))
			{
				reloadToolbar();
				return true;
			}
			else
			{
				// The tabs the button is displayed on have changed
				if(isToBeDisplayedOnCurrentTab(buttonData.getMboValueData("toolbarlocation").getData()) != isToBeDisplayedOnTab(renderedOnTab, tempButtonData.getMboValueData("toolbarlocation").getData()))
				{
					reloadToolbar();
					return true;
				}
			}
		}
		
		return false;
	}

	@Override
	public int render() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// Skips work unless the framework asked for a render or preRender found a change.
		if(!needsRender() && !changed)
		{
			return 1;
		}
		
		this.renderedOnTab = (String) getPage().get("currentapptabtype");
				
		// Buttons are rebuilt each render, so old children are cleared first.
		clearChildren();
		toolbarData = tempToolbarData;
		
		int toolbarDataCount = 0;
		boolean isDropdownMenuEnabled = false;
		if(toolbarData != null)
		{
			toolbarDataCount = toolbarData.getMboDataCount();
			MboData buttonData;
			String itemText = "";
			String tabDisplay = "";
			String itemValue = "";
			String itemImage = "";
			String itemSequence  = ""; 
			String itemPrintType = "";
			
			String itemEvent = getProperty("mxevent"); 		// eg. ACTION/CREATEWORKORDER
			String maxButtons = getProperty("visibleicons");
			
			if (!WebClientRuntime.isNull(maxButtons))
			{
				// A non-numeric visibleicons value throws NumberFormatException.
				visibleIcons = Integer.parseInt(maxButtons);
			}
			
			int buttonCount = 0;
			for(int buttonRow=0; buttonRow<toolbarDataCount ; buttonRow++)
			{
				buttonData = toolbarData.getMboData(buttonRow);		
				
				if (isQuickPrint)
				{
					// if QuickPrint toolbar, get the print type
					itemPrintType = "_" + buttonData.getMboValueData("quickprinttype").getData();
				}
				
				itemText = buttonData.getMboValueData("description").getData();			
				itemValue = buttonData.getMboValueData(keyAttribute).getData();		// eg. action value (eg. CREATEWORKORDER,etc)
				
				if (isQuickPrint)
				{
					// if QuickPrint toolbar, strip the reportid to ensure id is numeral only 
					itemValue = stripNonNumeral(itemValue);
				}

				itemImage = buttonData.getMboValueData("toolbaricon").getData();		// eg. add.gif (or it may print, report, etc)
				tabDisplay = buttonData.getMboValueData("toolbarlocation").getData();	// get tab list to determine which tab(s) the button is displayed on
				// Rows with an empty sequence are never counted or shown.
				itemSequence = buttonData.getMboValueData("toolbarsequence").getData();	// only buttons with a sequence are displayed on the toolbar
				
				if(!itemSequence.equals(""))
				{
					buttonCount++;
					
					// For example with visibleIcons 2 and 5 sequenced rows, rows 1 and 2 become
					// buttons and the other 3 go to the menu.
					if(buttonCount <= visibleIcons)
					{
						// The id joins event, key and print type, so quickprint reports with the
						// same id but a different print type get different controls.
						ControlInstance button = getPage().createRuntimeControlInstance(":"+itemEvent + "_" + itemValue + "_" + itemPrintType + ":", "toolbarbutton", this);
						button.setProperty("text", itemText);
						button.setProperty("key", itemValue);
						button.setProperty("image", itemImage);
						button.setProperty("mxevent", itemEvent);	
						
						// This sets "display" on the toolbar itself, not on the button.
						handleWFButtonForRecordLock(itemEvent);
						
						button.setProperty("tabdisplay", tabDisplay);					// just returns tab list in raw string
						button.setProperty("buttontype", "dyntoolbar");
						button.setProperty("eventvalue", itemValue + itemPrintType);	// itemPrintType used to disambiguate quickprint buttons 
						button.setChangedFlag();
						if(needsRender())
							button.setNeedsRender(true);

						hasButtons = true;
					}
					else
					{
						// The menu button is active only if at least one overflow item shows on
						// the current tab.
						if(isToBeDisplayedOnCurrentTab(tabDisplay))
						{
							isDropdownMenuEnabled = true;
						}
					}				
				}
			}
						
			// If we need to display a drop down menu of icons
			if(buttonCount > visibleIcons)
			{	
				ControlInstance menuButton = getPage().createRuntimeControlInstance(getId()+"_menubutton", "toolbarbutton", this);
				String[] menuParams = {getProperty("label")};
				menuButton.setProperty("text", getWebClientSession().getMessage("jspmessages", "extendstomenu", menuParams));
				menuButton.setProperty("key", "");
				menuButton.setProperty("image", "dynamicmenudrop.gif");
				menuButton.setProperty("buttontype", "dyntoolbarmenu");
				menuButton.setProperty("mxevent", "showmenu");
				menuButton.setProperty("eventvalue", "dynamictoolbar");
				menuButton.setProperty("mxevent", "showmenu");
				menuButton.setProperty("cssclass", "tbbma");
				
				if(!isDropdownMenuEnabled)
				{
					// "NONE" hides the menu button when no overflow item belongs on this tab.
					menuButton.setProperty("tabdisplay", "NONE");
				}

				ControlInstance sep = getPage().createRuntimeControlInstance(getId()+"_menubuttonsep", "toolbarbutton", this);				
				sep.setProperty("buttontype", "toolbar");
				sep.setProperty("text", "");
				
				menuButton.setChangedFlag();
				
				if(needsRender())
					menuButton.setNeedsRender(true);

				hasMenu = true;
			}
		}
		
		// Cleared so the next render is skipped unless preRender finds another change.
		changed = false;
		
		setChangedFlag();
		
		return super.render();
	}

    /**
     * This will check to see if the button is either the ROUTEWF or the STOPWF button
     * and if so determine the wf buttons display status from the record lock.
     * 
     * If app lock is enabled, the buttons are displayed when the record is locked by
     * the current user, and ROUTEWF is also displayed for a new record; otherwise they
     * are hidden. If app lock is disabled, the buttons are displayed.
     * 
     * @param itemEvent
     */
    private void handleWFButtonForRecordLock(String itemEvent)
	{
		if (itemEvent.equalsIgnoreCase("ROUTEWF") || itemEvent.equalsIgnoreCase("STOPWF"))
		{	
			try
			{
				MboRemote mboRemote = getPage().getAppInstance().getAppBean().getMbo();
			
				// get whether app lock is enabled for current application
				if (mboRemote != null)
				{
					// App lock settings come from the server's SIGNATURE cache, keyed by the app
					// id in upper case.
					@SuppressWarnings("unchecked")
					MaxAppsInfo mai = ((SignatureCache)MXServer.getMXServer().getFromMaximoCache("SIGNATURE")).getMaxAppsCache(getPage().getAppInstance().getId().toUpperCase());
					boolean isAppLockEnabled =  mai != null ? mai.isLockEnabled() : false;
									
					if (isAppLockEnabled)
					{
						// I have lock on record, make button visible, else hide if necessary
						if (mboRemote.isLocked(true) && mboRemote.isMboLockedByMe())
						{
							setProperty("display", "true");
						}
						else	// not locked by me or locked by someone else
						{
							if (itemEvent.equalsIgnoreCase("ROUTEWF") && mboRemote.isNew())
							{
								// display ROUTEWF for a new record
								setProperty("display", "true");
							}
							else
							{
								setProperty("display", "false");
							}
						}
			    	}
					else
					{
						setProperty("display", "true");
					}
				}
			}
		    catch (RemoteException e)
		    {
		       e.printStackTrace();
		    } 
		    catch (MXException e)
		    {
			    e.printStackTrace();
		    }
		}
	}

	/**
	 * Replaces the definition from the non-persistent set and removes the generated children so
	 * the next render rebuilds them. Nothing happens when no new data is returned.
	 */
	public void reloadToolbar()
	{
		MboSetData newToolbarData = getToolbarDefinitionFromNonpersistentSet();
		if (newToolbarData != null)
		{	// Generated tool bar items will be different, so they are removed and the toolbar is rendered again
			ListIterator<BaseInstance> children = getChildren().listIterator();
			while (children.hasNext())
			{
				ControlInstance child = (ControlInstance) children.next();
				// Only generated children are removed, so children declared for the toolbar stay.
				if (child.isGenerated())
				{	// Remove current tool bar children and set needs render to true
					children.remove();
					child.cleanup();
				}
			}
			
			toolbarData = newToolbarData;
			setNeedsRender(true);
		}
	}
	
	public ArrayList<MenuInstance> getMenuOptions()
	{
		ArrayList<MenuInstance> menus = new ArrayList<MenuInstance>();
		String keyAttribute =  getProperty("keyattribute");
		
		MenuInstance menu = new MenuInstance(this.getId()+"+menu", false, "", this, "southwest", "", true, null);
						
		MboData buttonData;

		int toolbarDataCount =  toolbarData.getMboDataCount();
		
		String mxEvent = getProperty("mxevent");
		String tabDisplay = "";
		String itemPrintType = "";
		
		String itemSequence = "";
		
		// Starts at row visibleIcons, which matches the overflow from render only when no earlier
		// row had an empty sequence. Throws NullPointerException if the toolbar was never
		// rendered.
		for(int menuItems = visibleIcons; menuItems<toolbarDataCount; menuItems++)
		{
			buttonData = toolbarData.getMboData(menuItems);
			itemSequence = buttonData.getMboValueData("toolbarsequence").getData();
			
			if(!WebClientRuntime.isNull(itemSequence)){
			
				tabDisplay = buttonData.getMboValueData("toolbarlocation").getData();
				
				if(isToBeDisplayedOnCurrentTab(tabDisplay))
				{
					try
					{
						// Turns the displayed location value into its internal value; if that
						// fails the value is kept as read.
						tabDisplay = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("TOOLBARLOCATIONS", tabDisplay);				
					}
					catch(Exception e)
					{
						// keep the value as it is
					}
										
					itemPrintType = "";
					if (isQuickPrint)
					{
						// add the print type of QuickPrint reports
						itemPrintType = "_" + buttonData.getMboValueData("quickprinttype").getData();						
					}
					
					Map<String,String> menuItem = new HashMap<String,String>();
					// The row index is added so ids stay unique when key digits repeat or are
					// empty.
					menuItem.put("id", getId()+"_"+stripNonNumeral(buttonData.getMboValueData(keyAttribute).getData())+"_"+menuItems);
					menuItem.put("key", mxEvent);
					menuItem.put("eventvalue", buttonData.getMboValueData(keyAttribute).getData() + itemPrintType);		// action value eg. ADDROW
					menuItem.put("tabdisplay", tabDisplay);
					menuItem.put("image", buttonData.getMboValueData("toolbaricon").getData());
					menuItem.put("label", buttonData.getMboValueData("description").getData());
					menuItem.put("mxevent", mxEvent);
					menuItem.put("text", buttonData.getMboValueData("description").getData());
					menuItem.put("menuparent", menu.getId());
					menuItem.put("quickprinttype", itemPrintType);			// QuickPrint print type, empty otherwise
					
					menu.addMenuItem(menuItem);
				}
			}
		}
		
		menus.add(menu);
		
		return menus;
	}
	
	public boolean hasButtons()
	{
		return hasButtons || hasMenu;
	}

	@Override
	public boolean preRender()
	{
		// The quickprint definition is loaded only once in initialize and never fetched again
		// here.
		if (isQuickPrint) 
		{      
			// Return true if the toolbar definition changed
			changed = wasChanged();
			return changed;
        }
		
		// Refresh button definition
		
        buildButtonList();
		
		// Return true if the toolbar definition changed
		changed = wasChanged();
		return changed;
	}
    
    /**
     * Keeps only ASCII digits, for example "RPT-0042" becomes "0042"; text with no digits gives
     * "".
     */
    private String stripNonNumeral(String reportNum) 
    {
    	String validChars="0123456789";  
    	StringBuilder tempNum = new StringBuilder(reportNum.length()); 
    	for(int i=0;i<reportNum.length();i++)
    	 { 
    	  if(validChars.indexOf(reportNum.charAt(i))>-1)
    	   {
    		tempNum.append(reportNum.charAt(i));
    	   }
    	 }   
    	 reportNum = tempNum.toString();
    	 return reportNum;
    }

    /**
     * Returns 0 unless accessibility mode was on when the button list was built.
     */
    public int getToolbarNumber()
    {
    	return accessibleTBNumber;
    }
}
