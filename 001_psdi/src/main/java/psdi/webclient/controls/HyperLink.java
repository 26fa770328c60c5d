/*
 * A link control that, unless the "link" property is set, links to its "url" property, and hides
 * itself in a title bar when home-button headers take its place. The render method returns 1
 * without drawing when it is a "gotolink" or "startcenter" link in a "titlebar" whose home button
 * is not "false", the session and app are not mobile, and either the system setting is "1" or the
 * title bar's property is "true". Otherwise it converts the "accesskey" property into an
 * "accesskeytitle" for the browser before the superclass draws it. The getDataBean method lets a
 * link on a table row use the session's bean for its data source.
 */
package psdi.webclient.controls;

import java.lang.reflect.InvocationTargetException;

import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.DatasrcInstance;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

public class HyperLink extends DatasrcInstance
{
  private static String ACCESSKEY_OPERA = "SHIFT+ESC+";
  
  private boolean fixedAccessKey = false;
  
  /**
   * Delegate the default link to the url
   */
  public void initialize()
  {
    if (WebClientRuntime.isNull(getProperty("link")))
      setProperty("link", getProperty("url"));
  }

  public int render() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException 
  {
    if (getParentInstance().getType().equals("titlebar") && (getType().equals("gotolink") || getProperty("mxevent").equals("startcenter"))) {
      String homeButtonProperty = getParentInstance().getProperty("homebutton");
      if (!homeButtonProperty.equals("false")) {
        String homeButtonSysSetting = WebClientRuntime.getWebClientSystemProperty("mxe.webclient.homeButtonHeaders", "0");
        if (!getWebClientSession().getMobile() && !getPage().getAppInstance().isMobile() && (homeButtonSysSetting.equals("1") || homeButtonProperty.equals("true")))
          return 1;
      } 
    } 
    String accessKey = getProperty("accesskey");
    WebClientSession wcs = getWebClientSession();
    if(!fixedAccessKey && !WebClientRuntime.isNull(accessKey))
    {
        boolean isFirefox = (wcs.getRequest().getHeader("User-Agent").indexOf("Firefox") > -1);
        if(isFirefox && wcs.getAccessibilityMode())
        {
          // The key letter follows the last "+", so only that letter is lowercased: "ALT+S" gives
          // letterLoc 4 and becomes "ALT+s".
          int letterLoc = accessKey.lastIndexOf("+") + 1;
          accessKey = accessKey.substring(0, letterLoc) + accessKey.substring(letterLoc).toLowerCase();
        }
        else
        {
        	accessKey = accessKey.toUpperCase();
        }
        int loc = accessKey.indexOf("ALT+");
        // user agent 4 is Opera
        if(wcs.getUserAgent() == 4 && loc >= 0)
        {
            // Tell Opera to open the menu selection if we're in accessibility mode.
            accessKey = WebClientRuntime.replaceString(accessKey, "ALT+", ACCESSKEY_OPERA);
        }
        else
        {
	        // For other browsers, localize the key
        	accessKey = this.getPage().getAppInstance().getHotkeys().localize(getWebClientSession(), accessKey);
        }
        
        setProperty("accesskeytitle", accessKey);
        // The conversion runs only on the first render that finds an access key, because this flag
        // stays true for later renders.
        fixedAccessKey = true;
    }

    return super.render();
  }
  
  /**
   * Overrides the default behavior to use the bean from the table view if needed.
   */
  public DataBean getDataBean() 
  {  
    // If no bean is bound and the link sits on a table row, the session's bean named by the data
    // source is returned. Otherwise the field is returned, and it may be null.
    if (databean == null && isOnTableRow())
    {
      String dataSrc = getDataSource();
      if (dataSrc != null)
        return getWebClientSession().getDataBean(dataSrc);
    }  
    return databean;
  }
}
