package psdi.webclient.controls;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.List;

import psdi.webclient.beans.startcntr.StartCenterAppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.DataBeanListener;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * The start center page's list of the user's start centers (control type "startcenter"): when the
 * page is made, the start center app's bean lists them (a user without any first gets those of his
 * groups' templates) and chooses the one shown (the one the app was opened with, else the one shown
 * last, else the first); each is a link that shows it. The list is read as stored when the page
 * is made (a start center may have been saved in another app) and after the page's records are
 * saved.
 */
public class StartCenter extends ControlInstance implements DataBeanListener
{
	@Override
	public void initialize()
	{
		StartCenterAppBean bean = (StartCenterAppBean) getPage().getAppInstance().getAppBean();
		// The cached list is dropped first, so getStartCenters reads the list as stored rather
		// than as cached earlier in the session.
		getWebClientSession().clearStartCenterCache("StartCenterListCache");
		// The start centers are listed before getUserStartCenter chooses the one shown.
		bean.getStartCenters();
		bean.getUserStartCenter();
		// As a listener, the control hears structure changes of the app bean and drops the cache
		// then.
		bean.addListener(this);
	}

	public void dataChangedEvent(DataBean speaker)
	{
	}

	public void structureChangedEvent(DataBean speaker)
	{
		// The next reading of the list goes to the stored start centers.
		getWebClientSession().clearStartCenterCache("StartCenterListCache");
	}

	@Override
	protected void renderContent(PrintWriter out)
	{
		Object[] scInfo = ((StartCenterAppBean) getPage().getAppInstance().getAppBean()).getStartCenters();
		out.print("<ul class=\"startcenters\">");
		// getStartCenters gives an array whose first element is the list of entries, each a
		// Hashtable with scconfigid and description; null renders an empty list.
		for (Object sc : scInfo == null ? List.of() : (List<?>) scInfo[0])
		{
			Hashtable<?, ?> entry = (Hashtable<?, ?>) sc;
			out.print("<li><a href=\"" + WebClientRuntime.makesafevalue(eventLink("changeapp", null, "startcntr") + "&uniqueid=" + entry.get("scconfigid"))
					+ "\">" + WebClientRuntime.makesafevalue(entry.get("description").toString()) + "</a></li>");
		}
		out.println("</ul>");
	}
}
