package psdi.webclient.system.controller;

import psdi.mbo.MboValueData;
import psdi.webclient.system.beans.DataBean;

/**
 * A component that shows the value of its control's data attribute.
 */
public class BoundComponentInstance extends ComponentInstance
{
	/**
	 * The attribute's value in the bean's current row ("" when there is none).
	 */
	public String getString()
	{
		DataBean bean = getDataBean();
		String attribute = getProperty("dataattribute");
		// getProperty never gives null, so the length test covers an unset attribute. The
		// control's attribute counts when the component has none.
		if (bean == null || attribute.length() == 0)
		{
			return "";
		}
		return bean.getString(attribute);
	}

	public boolean isRequired()
	{
		MboValueData data = getMboValueData();
		return data != null && data.isRequired();
	}

	/**
	 * Marks the component read-only when the attribute is read-only in the current row.
	 */
	public void readOnlyCheck()
	{
		MboValueData data = getMboValueData();
		// No bean, no attribute or no value data counts as read-only.
		setProperty("inputmode", data == null || data.isReadOnly() ? "readonly" : "");
	}

	private MboValueData getMboValueData()
	{
		DataBean bean = getDataBean();
		String attribute = getProperty("dataattribute");
		return bean == null || attribute.length() == 0 ? null : bean.getMboValueData(attribute);
	}
}
