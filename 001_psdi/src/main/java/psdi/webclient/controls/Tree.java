package psdi.webclient.controls;

import java.io.PrintWriter;
import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.beans.common.DojoTreeBean;
import psdi.webclient.system.controller.DatasrcInstance;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * A tree over the hierarchy of its DojoTreeBean (its own, when it names one, else its dialog's):
 * the root (without one, the bean's records; for a drilldown's own row, the tops of its systems),
 * and the children of each open node, as nested lists; a node is a link that sends "selectnode"
 * with the node's name.
 */
public class Tree extends DatasrcInstance
{
	@Override
	protected void renderContent(PrintWriter out)
	{
		// A bean that is not a DojoTreeBean renders as a plain data source.
		if (!(getDataBean() instanceof DojoTreeBean))
		{
			super.renderContent(out);
			return;
		}
		DojoTreeBean bean = (DojoTreeBean) getDataBean();
		try
		{
			MboRemote root = bean.getRootMbo();
			out.print("<ul class=\"tree\">");
			if (root != null)
			{
				renderNode(out, bean, root);
			}
			// The bean's records are listed only when there is no root, reading until getMbo gives
			// null.
			for (int i = 0; root == null && bean.getMbo(i) != null; i++)
			{
				MboRemote record = bean.getMbo(i);
				if (!record.isBasedOn("EXTDRILLDOWN"))
				{
					renderNode(out, bean, record);
					continue;
				}
				// a drilldown pointing at nothing (Show All Systems) is no node: the tops of its site's systems are shown
				MboSetRemote tops = bean.getChildren(record)[0];
				for (int j = 0; tops.getMbo(j) != null; j++)
				{
					renderNode(out, bean, tops.getMbo(j));
				}
			}
			out.println("</ul>");
		}
		catch (MXException | RemoteException e)
		{
			out.println("</ul><p class=\"error\">" + WebClientRuntime.makesafevalue(e.getMessage()) + "</p>");
		}
	}

	private void renderNode(PrintWriter out, DojoTreeBean bean, MboRemote node) throws MXException, RemoteException
	{
		// Assets show their number and description, PMs "PM" with number and description, and
		// anything else its location.
		String label = node.isBasedOn("ASSET") ? node.getString("assetnum") + " " + node.getString("description")
				: node.isBasedOn("PM") ? "PM " + node.getString("pmnum") + " " + node.getString("description") : node.getString("location");
		// The event goes to the bean's id with the value name:uniqueid, such as ASSET:42.
		out.print("<li><a href=\"" + WebClientRuntime.makesafevalue(eventLink("selectnode", bean.getId(), node.getName() + ":" + node.getUniqueIDValue()))
				+ "\">" + WebClientRuntime.makesafevalue(label) + "</a>");
		// Children are written only for an open node; each child recurses, so the depth follows
		// the open branches.
		if (bean.isOpen(node))
		{
			out.print("<ul>");
			for (MboSetRemote children : bean.getChildren(node))
			{
				for (int i = 0; children.getMbo(i) != null; i++)
				{
					renderNode(out, bean, children.getMbo(i));
				}
			}
			out.print("</ul>");
		}
		out.println("</li>");
	}
}
