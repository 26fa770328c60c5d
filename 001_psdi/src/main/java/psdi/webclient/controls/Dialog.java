package psdi.webclient.controls;

import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PageInstance;

/**
 * A dialog: a page shown over the app's page. Its bean's parent is the bean of the control the
 * dialog was opened from (or the data source its "parentdatasrc" names), else the app bean; a
 * dialog of its own object (mboname) opened by an action of the app's page (its menu) has none.
 */
public class Dialog extends PageInstance
{
	@Override
	protected DataBean createDataBean()
	{
		DataBean bean = super.createDataBean();
		DataBean parent = null;
		String parentDatasrc = getProperty("parentdatasrc");
		// A named parentdatasrc wins over the control that sent the event.
		if (parentDatasrc.length() > 0)
		{
			parent = webClientSession.getDataBean(parentDatasrc);
		}
		else if (webClientSession.getCurrentEvent() != null)
		{
			ControlInstance source = webClientSession.getControlInstance(webClientSession.getCurrentEvent().getTargetId());
			// A control on this dialog itself gives no parent.
			if (source != null && source.getPage() != this)
			{
				parent = source.getDataBean();
			}
			// The event came from a page itself that is not a dialog. A dialog with its own
			// mboname then stands alone with no parent, even though a parent may have been found
			// just above.
			if (getProperty("mboname").length() > 0 && source != null && source == source.getPage() && !(source instanceof Dialog))
			{
				bean.setParent(null);
				return bean;
			}
		}
		// A bean is never made its own parent.
		if (parent != null && parent != bean)
		{
			bean.setParent(parent);
		}
		return bean;
	}
}
