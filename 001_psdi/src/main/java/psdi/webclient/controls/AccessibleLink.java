/*
 * Hyperlink to the localized accessibility statement help page, rendered only while the session is
 * in accessibility mode.
 */
package psdi.webclient.controls;

import java.lang.reflect.InvocationTargetException;

import psdi.webclient.system.runtime.WebClientRuntime;

public class AccessibleLink extends HyperLink
{

	@Override
	public void initialize()
	{
		String helpLink = WebClientRuntime.getWebClientRuntime().getHelpUrl("com.ibm.mam.doc","overview/c_accessibility_statement.html",this.getWebClientSession().getUserLanguageCode());
		
		setProperty("link", helpLink);
	}
	
	@Override
	public int render() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(this.getWebClientSession().getAccessibilityMode())
		{
			return super.render();
		}
		else
		{
			// Outside accessibility mode, returns 1 without calling the parent render.
			return 1;
		}
	}
}
