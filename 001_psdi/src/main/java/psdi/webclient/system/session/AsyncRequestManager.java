package psdi.webclient.system.session;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.util.MXException;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.MPFormData;
import psdi.webclient.system.controller.UploadFile;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * Handles a request of a UI session: the event it carries ("event", "targetid", "value" and
 * "row" parameters) is handled, then the page is written as HTML: the messages, the open app's
 * page on top (a dialog over the main page) or, with no app open, the apps the user may open.
 */
public class AsyncRequestManager
{
	private WebClientSession wcs;

	AsyncRequestManager(WebClientSession wcs)
	{
		this.wcs = wcs;
	}

	public void manageRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		// Only one request of a session runs at a time. Both managers of a session lock the same
		// session, whose request, app and event queue all requests share.
		synchronized (wcs)
		{
			wcs.setRequest(request, response);
			// answers hold only while their question's message box is open: a new request asks anew
			AppInstance current = wcs.getCurrentApp();
			if (wcs.getUserInfo() != null && !(current != null && current.getCurrentPage() instanceof psdi.webclient.controls.Messagebox))
			{
				psdi.server.MXServer.getMXServer().clearUserInput(wcs.getUserInfo());
			}
			String type = request.getParameter("event");
			// With no event and no app open, the user's start app opens, so the first page shows
			// it rather than the app list.
			if (type == null && wcs.getCurrentApp() == null)
			{
				String start = startApp();
				if (start != null)
				{
					type = "loadapp";
					wcs.handleEvent(new WebClientEvent(type, null, start, wcs));
					// Cleared so that the start app's event is not handled a second time below.
					type = null;
				}
			}
			if (type != null)
			{
				String value = request.getParameter("value");
				// The value is decoded only while the filter's CSS support is switched on.
				if (value != null && psdi.webclient.system.filter.FilterActivationSwitch.cssSupportActivated)
				{
					value = WebClientRuntime.decodeSafevalue(value);
				}
				// an app opened on a record names it by its unique id
				String id = request.getParameter("uniqueid");
				WebClientEvent event = id == null ? new WebClientEvent(type, request.getParameter("targetid"), value, request.getParameter("row"), wcs)
						: new WebClientEvent(type, request.getParameter("targetid"), value, null, null, Long.parseLong(id), wcs);
				// Only the first value of a repeated parameter is kept. The event carries them so
				// that it can run again after a message box is answered.
				for (java.util.Map.Entry<String, String[]> p : request.getParameterMap().entrySet())
				{
					event.addParameter(p.getKey(), p.getValue()[0]);
				}
				// a file posted with the event is the app's "doclinkfile" while the event runs, and
				// its "importfile" until another is posted (an import runs after its preview)
				AppInstance app = wcs.getCurrentApp();
				// A file is read only with an app open, since the app is where it is kept.
				UploadFile file = app == null ? null : uploadedFile(request);
				if (file != null)
				{
					app.put("doclinkfile", file);
					app.put("importfile", file);
				}
				wcs.handleEvent(event);
				if (file != null)
				{
					app.remove("doclinkfile");
				}
			}
			// A logout or an expired session ends the request here. The browser goes to the logout
			// page (default "login") and nothing is written.
			if (!wcs.isValid())
			{
				response.sendRedirect(WebClientRuntime.getWebClientProperty("webclient.logoutpage", "login"));
				return;
			}
			// Runs after the event, so that a refresh it queued, and its records' warnings, show
			// in this response.
			refresh(wcs.getCurrentApp());
			// A NORENDER call, or a request a mini app has already answered, gets no page.
			if (WebClientSession.getRequestType(request) != WebClientSession.RequestType.NORENDER
					&& request.getAttribute(com.ibm.tivoli.maximo.miniapps.control.MiniAppControl.REPLIED) == null)
			{
				render(response.getWriter());
			}
		}
	}

	/**
	 * A page refresh asked for by an event (queueRefreshEvent, as after a status change that saved
	 * the record through another object): with the app's page on top and nothing unsaved, its
	 * record is read again, as stored. The warnings that the app's records gave meanwhile (as a
	 * record made from the current one tells) show with this page, once.
	 */
	private void refresh(AppInstance app)
	{
		try
		{
			// isRefreshQueued comes first and clears the flag on every request. Under a dialog, or
			// with unsaved changes, the queued reread is dropped rather than kept.
			if (wcs.isRefreshQueued() && app != null && app.getCurrentPage() == app.getApplicationPage() && app.getAppBean() instanceof psdi.webclient.system.beans.AppBean
					&& !app.getAppBean().toBeSaved())
			{
				((psdi.webclient.system.beans.AppBean) app.getAppBean()).REFRESH();
			}
			psdi.mbo.MboSetRemote records = app == null || app.getAppBean() == null ? null : app.getAppBean().getMboSet();
			if (records != null && records.hasWarnings())
			{
				wcs.addMXWarnings(records.getWarnings());
			}
		}
		catch (MXException | java.rmi.RemoteException e)
		{
			// A RemoteException is wrapped so that the message box can show it.
			wcs.showMessageBox(e instanceof MXException ? (MXException) e : new psdi.util.MXSystemException("system", "remoteexception", e));
		}
	}

	/**
	 * The file of a multipart request, as the attachment dialogs read it, or null.
	 */
	private UploadFile uploadedFile(HttpServletRequest request)
	{
		if (!MPFormData.isRequestMultipart(request))
		{
			return null;
		}
		try
		{
			MPFormData data = new MPFormData(request, 0);
			// A multipart post with no file name yields no file.
			return WebClientRuntime.isNull(data.getFileName()) ? null
					: new UploadFile(data.getFileName(), data.getFullFileName(), data.getFileContentType(), data.getFileOutputStream());
		}
		catch (MXException e)
		{
			// An upload that fails shows as a message, and the event still runs without the file.
			wcs.showMessageBox(e);
			return null;
		}
	}

	/**
	 * The app the user starts in: the start app of one of the user's groups, when it has a
	 * presentation.
	 */
	private String startApp()
	{
		try
		{
			// The first group start app with a presentation wins, in the profile's order.
			for (Object app : wcs.getMXSession().getProfile().getGroupStartApps())
			{
				if (WebClientRuntime.getWebClientRuntime().getAppDescriptor((String) app, wcs) != null)
				{
					return (String) app;
				}
			}
		}
		catch (Exception e)
		{
			// no start app
		}
		return null;
	}

	/**
	 * The descriptions of the apps (MAXAPPS), read in one query rather than one per app listed.
	 */
	private java.util.Map<String, String> appDescriptions()
	{
		java.util.Map<String, String> descriptions = new java.util.HashMap<String, String>();
		try
		{
			psdi.mbo.MboSetRemote set = wcs.getMXSession().getMboSet("MAXAPPS");
			for (psdi.mbo.MboRemote m = set.moveFirst(); m != null; m = set.moveNext())
			{
				descriptions.put(m.getString("app"), m.getString("description"));
			}
			set.close();
		}
		catch (Exception e)
		{
			// the apps are listed by name
		}
		return descriptions;
	}

	private void render(PrintWriter out) throws ServletException
	{
		AppInstance app = wcs.getCurrentApp();
		// An app marked for reload is opened again from its presentation before it is written.
		if (app != null && app.needsReload())
		{
			try
			{
				app = wcs.loadApp(app.getApp());
			}
			catch (MXException e)
			{
				throw new ServletException(e);
			}
		}
		String title = app == null ? "Start" : app.getAppTitle();
		out.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + WebClientRuntime.makesafevalue(title) + "</title></head><body>");
		// Both links carry the UI session id, so that they come back to this session.
		out.println("<div class=\"navbar\"><a href=\"?event=loadapp&value=&" + wcs.getUISessionUrlParameter() + "\">Start</a> <a href=\"?event=logout&"
				+ wcs.getUISessionUrlParameter() + "\">Sign out</a></div>");
		if (wcs.hasWarnings())
		{
			out.println("<ul class=\"warnings\">");
			for (MXException w : wcs.getWarnings())
			{
				out.println("<li>" + WebClientRuntime.makesafevalue(wcs.getMessage(w)) + "</li>");
			}
			out.println("</ul>");
			// Warnings show once: they are cleared once written.
			wcs.removeWarnings();
		}
		if (app == null)
		{
			out.println("<ul class=\"apps\">");
			java.util.Set<String> apps = wcs.getUserApps();
			if (apps != null)
			{
				java.util.Map<String, String> descriptions = appDescriptions();
				// The user's apps come as a HashSet with no order; the TreeSet lists them by name.
				for (String a : new java.util.TreeSet<String>(apps))
				{
					// An app with no MAXAPPS description is listed by its own name.
					String description = descriptions.getOrDefault(a.toUpperCase(), a);
					out.println("<li><a href=\"?event=loadapp&value=" + a.toLowerCase() + "&" + wcs.getUISessionUrlParameter() + "\">"
							+ WebClientRuntime.makesafevalue(description) + "</a></li>");
				}
			}
			out.println("</ul>");
		}
		else
		{
			try
			{
				app.render();
			}
			catch (ReflectiveOperationException e)
			{
				throw new ServletException(e);
			}
			// Removed once read, so the link shows with this page only.
			String url = (String) app.remove("openurl");
			if (url != null)
			{
				out.println("<a class=\"openurl\" href=\"" + WebClientRuntime.makesafevalue(url) + "\">" + WebClientRuntime.makesafevalue(url) + "</a>");
			}
			// a report run unsaved (Create Report's Preview and Run): its address in the report viewer
			Object spawn = app.remove("spawnreport");
			// Anything other than a map, or a map with no "redir", shows no link.
			url = spawn instanceof java.util.Map ? (String) ((java.util.Map<?, ?>) spawn).get("redir") : null;
			if (url != null)
			{
				out.println("<a class=\"openurl\" href=\"" + WebClientRuntime.makesafevalue(url) + "\">" + WebClientRuntime.makesafevalue(url) + "</a>");
			}
		}
		out.println("</body></html>");
	}
}
