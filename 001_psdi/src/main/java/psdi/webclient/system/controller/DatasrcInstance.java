package psdi.webclient.system.controller;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * A control that may be a data source of its own: when its element names a bean class, an
 * object, or a relationship of its parent's records (tables always do), it makes a data bean,
 * registered in the app by the control's id, that it and the controls below it read.
 */
public class DatasrcInstance extends ControlInstance
{
	protected DataBean databean;

	/**
	 * Whether this control is a data source of its own.
	 */
	public boolean isDataSource()
	{
		// Any one of the three properties being set is enough to make the control a data source.
		return !WebClientRuntime.isNull(getProperty("beanclass")) || !WebClientRuntime.isNull(getProperty("mboname"))
				|| !WebClientRuntime.isNull(getProperty("relationship"));
	}

	@Override
	public DataBean getDataBean()
	{
		// When this control made no bean of its own, the inherited lookup decides.
		if (databean != null)
		{
			return databean;
		}
		return super.getDataBean();
	}

	/**
	 * Event "instantiatedatasrc": makes the control's bean.
	 */
	public int instantiatedatasrc()
	{
		// The bean is made at most once, so a repeated event keeps the bean already registered.
		if (databean == null && isDataSource())
		{
			databean = createDataBean();
		}
		return 1;
	}

	/**
	 * Makes the bean in design mode, where the data source may not be set up yet.
	 */
	public int instantiatedatasrcdesign()
	{
		return instantiatedatasrc();
	}

	/**
	 * The bean of the class the "beanclass" property names (else the default one), set up for
	 * this control and registered in the app.
	 */
	protected DataBean createDataBean()
	{
		String beanClass = getProperty("beanclass");
		DataBean bean;
		try
		{
			// No beanclass gives the default bean. A named class needs a public no-argument
			// constructor, else an IllegalStateException names the class and the control.
			bean = WebClientRuntime.isNull(beanClass) ? newDefaultBean() : (DataBean) Class.forName(beanClass).getConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Bean class " + beanClass + " of " + getId(), e);
		}
		// A control with no page is taken to be the app itself; the cast fails for any other
		// control.
		AppInstance app = getPage() == null ? (AppInstance) this : getPage().getAppInstance();
		BaseInstance parent = getParentInstance();
		DataBean parentBean = parent == null ? null : parent.getDataBean();
		// This keeps the bean from ever being passed as its own parent.
		bean.setupBean(webClientSession, app, this, parentBean == bean ? null : parentBean);
		// The bean is registered under the control's id, and cleanup unregisters it by that same
		// id.
		app.registerDataBean(getId(), bean);
		return bean;
	}

	protected DataBean newDefaultBean()
	{
		return new DataBean();
	}

	/**
	 * The bean is initialized with its control, once its set is made (the bean may narrow it).
	 */
	@Override
	public void initialize()
	{
		super.initialize();
		if (databean != null && !databean.isInitialized())
		{
			try
			{
				// Errors are shown to the user in a message box rather than thrown to the caller.
				databean.getMboSet();
				databean.initializeBean();
			}
			catch (MXException e)
			{
				webClientSession.showMessageBox(e);
			}
			catch (RemoteException e)
			{
				// A remote error is wrapped as a system message so it is shown like any other.
				webClientSession.showMessageBox(new psdi.util.MXSystemException("system", "remoteexception", e));
			}
		}
	}

	public BoundComponentInstance getBoundComponent()
	{
		// Returns the first bound component among this control's own components, or null.
		for (ComponentInstance c : getComponents())
		{
			if (c instanceof BoundComponentInstance)
			{
				return (BoundComponentInstance) c;
			}
		}
		return null;
	}

	@Override
	public void cleanup()
	{
		// The bean is unregistered only while the page and its app are still reachable.
		if (databean != null && getPage() != null && getPage().getAppInstance() != null)
		{
			getPage().getAppInstance().unregisterDataBean(getId(), databean);
		}
		super.cleanup();
	}
}
