package psdi.webclient.controls;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;

/**
 * A field whose value is chosen from the values of its attribute's list.
 */
public class Combobox extends ControlInstance
{
	/**
	 * The values of the list, as menu items whose event sets the value.
	 */
	public Map<String, Map<String, String>> getMenuOptions()
	{
		Map<String, Map<String, String>> options = new LinkedHashMap<String, Map<String, String>>();
		DataBean bean = getDataBean();
		try
		{
			// Each entry of the list is a pair: index 0 is the stored value, used as the key and
			// the event value, and index 1 is the shown text.
			String[][] list = bean.getDataList(bean.getCurrentRow(), getProperty("dataattribute"));
			if (list != null)
			{
				for (String[] value : list)
				{
					Map<String, String> item = new HashMap<String, String>();
					item.put("KEY", "setvalue");
					item.put("TEXT", value[1]);
					item.put("EVENTVALUE", value[0]);
					item.put("ELEMENTTYPE", "OPTION");
					// The LinkedHashMap keeps the list's order; a repeated value keeps its first
					// place but takes the last text.
					options.put(value[0], item);
				}
			}
		}
		catch (Exception e)
		{
			// no values
		}
		// When the list can't be read, the menu is empty rather than an error.
		return options;
	}
}
