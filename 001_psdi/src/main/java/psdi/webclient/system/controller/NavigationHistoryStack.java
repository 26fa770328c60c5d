package psdi.webclient.system.controller;

import java.util.ArrayList;

/**
 * The records viewed in an app, the latest first, each once, at most mxe.webclient.maxNavigationHistory
 * (10).
 */
public class NavigationHistoryStack extends ArrayList<NavigationHistory>
{
	public void visit(long navigationId, String label)
	{
		// An earlier visit of the same record is dropped first, so a revisit moves it to the top.
		removeIf(h -> h.getNavigationId() == navigationId);
		add(0, new NavigationHistory(navigationId, label));
		// The limit is read on every visit. A value that is not a number throws
		// NumberFormatException.
		int max = Integer.parseInt(psdi.webclient.system.runtime.WebClientRuntime.getWebClientSystemProperty("mxe.webclient.maxNavigationHistory", "10"));
		while (size() > max)
		{
			remove(size() - 1);
		}
	}
}
