package psdi.webclient.system.controller;

import psdi.webclient.system.session.WebClientSession;

/**
 * Helpers of the request in progress.
 */
public class RequestHandler
{
	/**
	 * Opens the dialog of the id over the current page. Once a long operation of the request has
	 * completed, the call hides its wait box (as RelateBean's after its dialog closed): long
	 * operations run at once here and show none, so nothing is opened.
	 */
	public static int showDialog(WebClientSession wcs, String dialogId)
	{
		// Returns 1 without loading anything when a long operation has completed; otherwise
		// returns whatever loadDialog returns.
		return wcs.hasLongOpCompleted() ? 1 : wcs.loadDialog(dialogId);
	}
}
