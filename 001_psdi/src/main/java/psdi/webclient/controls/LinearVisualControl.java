package psdi.webclient.controls;

import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.beans.linear.DataSet;
import psdi.webclient.beans.linear.DataSetInfo;
import psdi.webclient.beans.linear.LinearClientSession;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * The linear visual control of the Assets app (licensed: its element carries licensekey="LINEAR", so
 * the page makes it only where that key is held). It loads the data sets of the app's current asset:
 * the work orders of the page's work order table (data source workorders_datasrc) and the asset's
 * children, and writes them as their JSON; drawing them along the asset is the viewer's, which is not
 * rebuilt.
 */
public class LinearVisualControl extends ControlInstance
{
	@Override
	protected void renderContent(PrintWriter out)
	{
		try
		{
			MboRemote asset = getPage().getAppInstance().getDataBean().getMbo();
			// With no current asset, nothing is written.
			if (asset == null)
				return;
			// The root set is the asset itself, identified by assetnum.
			DataSetInfo root = set("asset", null, null, null, Map.of("id", "assetnum"));
			// Work orders come from the page's bean workorders_datasrc; the asset's children come
			// through the relationship CHILDREN.
			root.children = new DataSetInfo[] {
					set("workorders", "WorkOrders", "workorders_datasrc", null, Map.of("id", "wonum", "description", "description")),
					set("children", "GroupedChildrenDataSet", null, "CHILDREN", Map.of("id", "assetnum", "labelAttr", "description")) };
			DataSet data = new DataSet(new LinearClientSession(webClientSession), asset, root, null);
			data.loadData();
			// The JSON is escaped for HTML, so its quotes and brackets reach the page as text
			// inside the pre.
			out.println("<pre class=\"linear\">" + WebClientRuntime.makesafevalue(data.toJSON().toString()) + "</pre>");
		}
		catch (MXException | RemoteException e)
		{
			out.println("<p class=\"error\">" + WebClientRuntime.makesafevalue(e.getMessage()) + "</p>");
		}
	}

	private static DataSetInfo set(String id, String className, String beanId, String relationship, Map<String, String> attributes)
	{
		DataSetInfo info = new DataSetInfo();
		info.id = id;
		// A short class name is placed in psdi.webclient.beans.linear, so WorkOrders becomes
		// psdi.webclient.beans.linear.WorkOrders; null leaves the class unset.
		info.className = className == null ? null : "psdi.webclient.beans.linear." + className;
		info.beanId = beanId;
		info.relationship = relationship;
		info.attributes = attributes;
		return info;
	}
}
