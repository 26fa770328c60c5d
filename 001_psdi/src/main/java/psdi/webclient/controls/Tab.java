package psdi.webclient.controls;

import psdi.webclient.system.controller.DatasrcInstance;

/**
 * A tab of a tab group; its "type" (list, insert, ...) tells the app which tab it is on.
 */
public class Tab extends DatasrcInstance
{
	/**
	 * The event "changetab" of the tab's link: its group shows it.
	 */
	public int changetab()
	{
		// The tab must sit directly in a TabGroup, else the cast fails; the group does the change.
		return ((TabGroup) getParentInstance()).changetab();
	}
}
