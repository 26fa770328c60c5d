package psdi.webclient.system.controller;

import psdi.webclient.system.session.WebClientSession;

/**
 * Helpers of the request in progress.
 */
public class RequestHandler
{
	/**
	 * Opens the dialog of the id over the current page.
	 */
	public static int showDialog(WebClientSession wcs, String dialogId)
	{
		return wcs.loadDialog(dialogId);
	}
}
