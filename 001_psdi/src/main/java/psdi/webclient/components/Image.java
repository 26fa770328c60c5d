/*
 * Builds a bound image component that resolves a message-key tooltip, labels the validation icon
 * of a multi-part textbox for screen readers, and builds a JSON list of menu icons. initialize
 * does the tooltip and label work and then calls initializeMenuIcons; render calls it again in
 * design mode. initializeMenuIcons walks the menuitem elements of the named menu and filters them
 * by license and signature option. It hands applink items to addApplinks, and both methods append
 * to the shared icons array up to iconsToDisplay entries, which getIcons exposes.
 */
package psdi.webclient.components;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import psdi.util.MXException;
import psdi.webclient.controls.MultiPartTextbox;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.LabelCache;
import psdi.webclient.system.controller.LabelCacheMgr;
import psdi.webclient.system.runtime.WebClientRuntime;

public class Image extends BoundComponentInstance
{
	/**
	 * Replaced by a fresh array on each initializeMenuIcons run that gets past the iconmenu check,
	 * so entries never pile up across calls.
	 */
	private JSONArray icons = new JSONArray();
	
	/**
	 * Default cap, overwritten from the system property once a non-empty icon menu is being built.
	 */
	int iconsToDisplay = 3;
	
	public Image()
	{
		super();
	}

	@Override
	public void initialize() 
	{
		super.initialize();
		
		String tooltip = getProperty("tooltip");
		// The '#' must come after the first character; a tooltip with no '#' or a leading '#'
		// stays literal text.
		if (!WebClientRuntime.isNull(tooltip) && tooltip.indexOf("#") > 0)
		{
			// Splits the lookup into its message group and key, then replaces the tooltip with the
			// resolved message text.
			String []checkedMsgPair =WebClientRuntime.breakupMsgLookup(tooltip);
			tooltip = getWebClientSession().getMaxMessage(checkedMsgPair[0], checkedMsgPair[1]).getMessage();
			setProperty("tooltip", tooltip);
		}
		
		// modify the aria-labels if there is a validation icon
		if (this.getControl() instanceof MultiPartTextbox)
		{
			ControlInstance control = this.getControl();
		
			// Is this the validation img2 icon
			if ("img2".equals(this.getDescriptor().getProperty("id")))
			{
				// The label is the ui/description message, formatted with the title of the sibling
				// textbox whose id is the control id plus "-tb".
				this.setProperty("arialabel", this.getWebClientSession().getMessage("ui", "description", new String[]{control.getComponent(control.getId() + "-tb").getProperty("title")})); // return label - validationresult
				this.setProperty("title", ""); // stop mouseover "Image" title label displaying for the validation icon
			}

		}
		
		initializeMenuIcons();
	}

	@Override
	public int render() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException 
	{
		// Rebuilds the icon list on every design-mode render; otherwise the list built in
		// initialize is reused.
		if (getWebClientSession().getDesignmode())
			initializeMenuIcons();
		
		return super.render();
	}
	
	public void initializeMenuIcons()
	{
		// Without an iconmenu property the existing icons are left untouched; an empty iconmenu
		// value instead ends with an empty array.
		if(!getDescriptor().hasProperty("iconmenu"))
			return;
		
		String iconMenu = getProperty("iconmenu");
		
		icons = new JSONArray();
		
		if(WebClientRuntime.isNull(iconMenu))
			return;
		
		String maxIcons = WebClientRuntime.getWebClientSystemProperty("mxe.webclient.iconsToDisplay", "3");
		
		// A non-numeric property value throws NumberFormatException out of this method.
		iconsToDisplay = new Integer(maxIcons);
				
		Element menuElement = WebClientRuntime.getWebClientRuntime().getLibraryDescriptor("menus", this.getWebClientSession()).getElement(iconMenu.toUpperCase());
		if(menuElement != null)
		{
			// Locks the shared menu document while its nodes are walked, because DOM
			// implementations are not required to be thread-safe.
			synchronized(menuElement.getOwnerDocument())
			{
				NodeList menuitems = menuElement.getElementsByTagName("menuitem");

				int len = menuitems.getLength();

				for(int index=0; index<len; index++)
				{
					if(menuitems.item(index) instanceof Element)
					{
						Element itemElement = (Element) menuitems.item(index);

						if(itemElement.getNodeName().equalsIgnoreCase("menuitem"))
						{
							String licenseKey = itemElement.getAttribute("licensekey");

							// Items with a license key are kept only when the runtime grants that
							// license.
							if(WebClientRuntime.isNull(licenseKey) || WebClientRuntime.getWebClientRuntime().hasLicenseAccess(licenseKey))
							{
								String sigOption = itemElement.getAttribute("sigoption");
								
								if(!WebClientRuntime.isNull(sigOption))
								{
									String sigOptionDataSrc = itemElement.getAttribute("sigoptiondatasrc");
									
									DataBean dataBean = null;
									
									// The access check uses the named data source's bean if given,
									// else this component's own bean.
									if (!WebClientRuntime.isNull(sigOptionDataSrc))
										dataBean = getWebClientSession().getDataBean(sigOptionDataSrc);
									else if(this != null && this.getDataBean() != null)
										dataBean = this.getDataBean();
									try 
									{
										// Denied access or a failed check skips the item.
										if(!dataBean.hasSigOptionAccess(sigOption))
											continue;
									} 
									catch (RemoteException e) 
									{
										e.printStackTrace();
										continue;
									} 
									catch (MXException e) 
									{
										e.printStackTrace();
										continue;
									}
								}

								JSONObject item = new JSONObject();

								String event = itemElement.getAttribute("event");
								String icon = itemElement.getAttribute("image");
								
								LabelCache syscache = LabelCacheMgr.getSystemLabelCache(getWebClientSession());
								// Label comes from the system label cache by item id; apphelp
								// labels get the app title prefixed, and an empty result falls
								// back to the element's label attribute.
								String label = syscache.getString(itemElement.getAttribute("id"), "label");

								boolean isApphelp = "apphelp".equals(itemElement.getAttribute("event"));
								if(isApphelp)
								{
									label = this.getPage().getAppInstance().getAppTitle() + " " + label;
								}
								
								if(WebClientRuntime.isNull(label))
								{
									label  = itemElement.getAttribute("label");
								}

								if(event.equals("applink"))
								{
									// Applink items skip the event, image and selectvalue checks
									// below; addApplinks applies its own.
									addApplinks(itemElement); 
								}
								else if(event.length() > 0 && icon.length()>0 && label.length()>0)
								{
									String lookupName = getLookupName();



									// A selectvalue item is only offered when this component has a
									// lookup name.
									if(event.equalsIgnoreCase("selectvalue") && WebClientRuntime.isNull(lookupName))
									{
										continue;
									}

									boolean disabled = false;

									boolean disableNull = itemElement.getAttribute("disablenull").trim().equalsIgnoreCase("true");
									boolean disableQuery = itemElement.getAttribute("disablequery").trim().equalsIgnoreCase("true");
									boolean disableReadonly = itemElement.getAttribute("disablereadonly").trim().equalsIgnoreCase("true");

									// Any one disable flag drops the item entirely.
									if(disableNull || disableQuery || disableReadonly)
										disabled = true;

									// Support only a defined maximum number of menu icons
									if(disabled || getIcons().size() >= iconsToDisplay)
									{
										//...do nothing
									}
									else
									{
										item.put("event", event);
										item.put("image", icon);
										item.put("label", label);									
										getIcons().add(item);
									}
								}
							}							
						}
					}			
				}
			}
		}
		else
		{
			// A missing menu is only logged, leaving icons empty.
			System.out.println("ERROR: Icon menu with id '"+iconMenu.toUpperCase()+"' not found in menus.xml. App: " + getWebClientSession().getCurrentAppId() + ", page: " + getWebClientSession().getCurrentPageId());
		}
	}
	
	/**
	 * Adds an applink icon only when the user's app set holds the upper-cased applinkid, with
	 * target and app entries so the client knows which app to open.
	 */
	private void addApplinks(Element itemElement)
	{
		String appLink = itemElement.getAttribute("applinkid");
		
		Set<String> userApps = getWebClientSession().getUserApps();
		
		if(userApps != null)
		{
			if(userApps.contains(appLink.toUpperCase()))
			{
				JSONObject item = new JSONObject();

				String icon = itemElement.getAttribute("image");
				
				LabelCache syscache = LabelCacheMgr.getSystemLabelCache(getWebClientSession());
				String label = syscache.getString(itemElement.getAttribute("id"), "label");
				
				boolean isApphelp = "apphelp".equals(itemElement.getAttribute("event"));
				if(isApphelp)
				{
					label = this.getPage().getAppInstance().getAppTitle() + " " + label;
				}
				
				if(WebClientRuntime.isNull(label))
				{
					label  = itemElement.getAttribute("label");
				}
				
				// The app description is appended, so a label "Open" with description "Assets"
				// becomes "Open Assets".
				label = label+" "+getWebClientSession().getAppDesc(appLink);

				if(icon.length()>0 && label.length()>0)
				{
					item.put("event", "applink");
					item.put("image", icon);
					item.put("label", label);
					item.put("target", this.getId());
					item.put("app", appLink);
									
					// Shares the same cap as the other menu icons.
					if(getIcons().size() < iconsToDisplay)
					{
						getIcons().add(item);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the live array, so changes by callers affect what is rendered.
	 */
	public JSONArray getIcons()
	{
		return icons;
	}
}
