package psdi.webclient.controls;

import java.io.PrintWriter;

import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * A button of a radio button group: choosing it sets its value into the group's attribute.
 */
public class RadioButton extends ControlInstance
{
	private RadioButtonGroup getGroup()
	{
		return getParentInstance() instanceof RadioButtonGroup ? (RadioButtonGroup) getParentInstance() : null;
	}

	@Override
	public boolean preRender()
	{
		RadioButtonGroup group = getGroup();
		if (group != null)
		{
			// Each rendered button of the group adds one to the group's render number.
			group.setRenderNumber(group.getRenderNumber() + 1);
		}
		return false;
	}

	/**
	 * The event "click": the group's attribute takes the button's value.
	 */
	public int click() throws psdi.util.MXException
	{
		RadioButtonGroup group = getGroup();
		// A button outside a RadioButtonGroup has no attribute to set and answers 1.
		return group == null ? 1 : group.setValue(getProperty("value"));
	}

	@Override
	protected void renderContent(PrintWriter out)
	{
		String label = getProperty("label");
		// The checked property picks the "(x) " or "( ) " mark; the label is escaped.
		out.print("<a href=\"" + WebClientRuntime.makesafevalue(eventLink("click", getId(), null)) + "\">" + (getBoolean("checked") ? "(x) " : "( ) ")
				+ WebClientRuntime.makesafevalue(label) + "</a>");
	}
}
