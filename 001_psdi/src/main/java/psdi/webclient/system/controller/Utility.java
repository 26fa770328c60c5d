package psdi.webclient.system.controller;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * Helpers of the beans: sending events, showing messages, finding data sources.
 */
public class Utility
{
	public static int sendEvent(WebClientEvent event)
	{
		return WebClientRuntime.sendEvent(event);
	}

	public static void showMessageBox(WebClientEvent event, MXException e)
	{
		event.getWebClientSession().showMessageBox(event, e);
	}

	public static void showMessageBox(WebClientEvent event, RemoteException e)
	{
		// A RemoteException is wrapped as the "system"/"remoteexception" message, so the session
		// shows it like any other MXException.
		event.getWebClientSession().showMessageBox(event, new MXSystemException("system", "remoteexception", e));
	}

	public static void showMessageBox(WebClientEvent event, String group, String key, Object[] params)
	{
		event.getWebClientSession().showMessageBox(event, group, key, params);
	}

	public static void addMXWarnings(WebClientSession wcs, MXException[] warnings)
	{
		wcs.addMXWarnings(warnings);
	}

	/**
	 * The bean of a data source id (or the app bean when the id names the app).
	 */
	public static DataBean getDataSource(WebClientSession wcs, String id)
	{
		DataBean bean = wcs.getDataBean(id);
		// An id that no bean answers to falls back to the current app's bean.
		return bean == null ? wcs.getCurrentApp().getAppBean() : bean;
	}

	/**
	 * The bean the control reads.
	 */
	public static DataBean getDataSource(WebClientSession wcs, ControlHandler control)
	{
		if (control instanceof ControlInstance)
		{
			DataBean bean = ((ControlInstance) control).getDataBean();
			if (bean != null)
			{
				return bean;
			}
		}
		// A control that is not a ControlInstance, or has no bean, is looked up by its "datasrc"
		// property. A null control looks up a null id.
		return getDataSource(wcs, control == null ? null : control.getProperty("datasrc"));
	}
}
