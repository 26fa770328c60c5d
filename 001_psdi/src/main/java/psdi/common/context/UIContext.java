/*
 * Binds one UI request's context to the thread handling it: createCurrentContext makes and stores
 * it, getCurrentContext returns it (null if none was created on this thread), and
 * destroyCurrentContext unbinds it; the session and app are filled in afterwards by setters.
 */
package psdi.common.context;

import javax.servlet.http.HttpServletRequest;

import psdi.webclient.system.session.WebClientSession;

/**
 * The UI request the current thread is handling: its UI session and open app (null outside the
 * UI).
 */
public class UIContext
{
	private static ThreadLocal<UIContext> current = new ThreadLocal<UIContext>();

	private HttpServletRequest request;
	private WebClientSession webClientSession;
	private String currentApp;
	private boolean fromListTab;

	private UIContext(HttpServletRequest request)
	{
		this.request = request;
	}

	public static UIContext createCurrentContext(HttpServletRequest request)
	{
		UIContext c = new UIContext(request);
		// Replaces any context this thread already held.
		current.set(c);
		return c;
	}

	public static UIContext getCurrentContext()
	{
		return current.get();
	}

	public static void destroyCurrentContext()
	{
		// Without this, a later request served by the same thread would still see this context.
		current.remove();
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public WebClientSession getWebClientSession()
	{
		return webClientSession;
	}

	public void setWebClientSession(WebClientSession webClientSession)
	{
		this.webClientSession = webClientSession;
	}

	public String getCurrentApp()
	{
		return currentApp;
	}

	public void setCurrentApp(String currentApp)
	{
		this.currentApp = currentApp;
	}

	public boolean isFromListTab()
	{
		return fromListTab;
	}

	/**
	 * There is no way to clear the flag: once set, it stays true for this context.
	 */
	public void setFromListTab()
	{
		fromListTab = true;
	}
}
