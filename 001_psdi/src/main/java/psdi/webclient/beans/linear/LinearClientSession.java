package psdi.webclient.beans.linear;

import java.util.LinkedHashSet;
import java.util.Set;
import psdi.security.UserInfo;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.session.WebClientSession;

/**
 * The linear visual control's view of a user's web client session: the user, the current application
 * and the debug level, and the paths of the data sets that were reset and must be sent again.
 */
public class LinearClientSession
{
	private final WebClientSession webClientSession;

	/**
	 * Insertion-ordered set: a path added twice is kept once, in the order it was first added.
	 */
	private final Set<String> refreshList = new LinkedHashSet<String>();

	public LinearClientSession(WebClientSession webClientSession)
	{
		this.webClientSession = webClientSession;
	}

	public WebClientSession getWebClientSession()
	{
		return webClientSession;
	}

	public UserInfo getUserInfo()
	{
		// Read from the web client session on each call, so a change of user or app shows at once.
		return webClientSession.getUserInfo();
	}

	public AppInstance getCurrentApp()
	{
		return webClientSession.getCurrentApp();
	}

	public int getDebugLevel()
	{
		return webClientSession.getDebugLevel();
	}

	/** Records the path of a data set whose data changed, so the client reloads it. */
	public synchronized void addToRefreshList(String path)
	{
		refreshList.add(path);
	}
}
