package psdi.webclient.controls;

import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.ControlInstance;

/**
 * The buttons of a dialog or section, side by side.
 */
public class ButtonGroup extends ControlInstance
{
	/**
	 * Whether a button of the group cancels its dialog.
	 */
	public boolean hasDialogCancelEvent()
	{
		// One child whose mxevent is "dialogcancel" is enough; a group with no children answers
		// false.
		for (BaseInstance child : getChildren())
		{
			if ("dialogcancel".equals(child.getProperty("mxevent")))
			{
				return true;
			}
		}
		return false;
	}
}
