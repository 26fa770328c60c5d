package psdi.webclient.system.controller;

import java.io.PrintWriter;
import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * A part of a control (its text box, button, image, ...), as the control's descriptor lists it.
 * Its id is the control's id, "-" and the component's own id.
 */
public class ComponentInstance extends BaseInstance
{
	private ControlInstance control;

	public ControlInstance getControl()
	{
		return control;
	}

	public void setControl(ControlInstance control)
	{
		this.control = control;
	}

	public void addChild(ComponentInstance child)
	{
		addChild(child, -1);
	}

	public void setParent(ComponentInstance parent)
	{
		super.setParent(parent);
	}

	public String getIdWithoutRow()
	{
		return WebClientRuntime.removeRowMarker(getId());
	}

	/**
	 * The control's property where the component has none of its own.
	 */
	@Override
	public String getProperty(String key)
	{
		String value = super.getProperty(key);
		// "id" is not inherited, so each component keeps its own id. Any other property that is
		// unset or "" comes from the control.
		if (value.length() == 0 && control != null && !"id".equals(key))
		{
			return control.getProperty(key);
		}
		return value;
	}

	@Override
	public DataBean getDataBean()
	{
		return control == null ? null : control.getDataBean();
	}

	public String getLookupName()
	{
		return getProperty("lookup");
	}

	public String getApplink()
	{
		return getProperty("applink");
	}

	/**
	 * The component this one is linked to by its "linkedcomponent" property (the bound part of
	 * the same control).
	 */
	public ComponentInstance getLinkedComponentInstance()
	{
		// This is read without the control's fallback, so a control's own "linkedcomponent" does
		// not link every one of its components.
		String linked = super.getProperty("linkedcomponent");
		return WebClientRuntime.isNull(linked) || control == null ? null : control.getComponent(linked);
	}

	/**
	 * A click sends the control's event (its "mxevent") as the event of the request.
	 */
	public int click() throws RemoteException, MXException
	{
		String event = getProperty("mxevent");
		if (WebClientRuntime.isNull(event))
		{
			return 1;
		}
		String target = getProperty("targetid");
		// Without a "targetid" the event goes to the control.
		return webClientSession.handleEvent(new WebClientEvent(event, WebClientRuntime.isNull(target) ? control.getId() : target,
				getProperty("value"), webClientSession));
	}

	@Override
	public int handleEvent(WebClientEvent event)
	{
		int ret = super.handleEvent(event);
		// An unhandled event goes on to the control, except "click", which stays with the
		// component.
		if (ret == 0 && control != null && !"click".equals(event.getType()))
		{
			ret = control.handleEvent(event);
		}
		return ret;
	}

	/**
	 * Components draw inside their control; the control writes its own HTML.
	 */
	@Override
	public int render() throws NoSuchMethodException, IllegalAccessException, java.lang.reflect.InvocationTargetException
	{
		return 1;
	}

	@Override
	protected void renderContent(PrintWriter out)
	{
	}
}
