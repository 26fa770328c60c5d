package psdi.webclient.beans.designer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import javax.servlet.http.HttpServletResponse;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.controller.MPFormData;
import psdi.webclient.system.controller.PresentationLoader;

/**
 * The Application Designer app: its records are the apps' presentations (MAXPRESENTATION). An
 * app definition (a presentation, or a presentation set) is imported from a file, and the
 * current record's presentation exported as XML.
 */
public class DesignerAppBean extends AppBean
{
	/**
	 * Import Application Definition: the dialog to send the file from.
	 */
	public int IMPORTAPP() throws MXException, RemoteException
	{
		clientSession.loadDialog("importapp");
		return EVENT_HANDLED;
	}

	/**
	 * The file the import dialog sent: the presentations it holds are saved with their labels. A
	 * dialog sent with no file chosen (an empty file) is refused.
	 */
	public int importapp() throws MXException, RemoteException
	{
		// Only a multipart request carries the file; any other request is refused, as an empty
		// file is.
		MPFormData file = MPFormData.isRequestMultipart(clientSession.getRequest()) ? new MPFormData(clientSession.getRequest(), 0) : null;
		if (file == null || file.getFileOutputStream().size() == 0)
		{
			throw new MXApplicationException("designer", "nofile");
		}
		// The file is read as UTF-8, whatever encoding it declares.
		String xml = new String(file.getFileOutputStream().toByteArray(), StandardCharsets.UTF_8);
		PresentationLoader loader = new PresentationLoader();
		try
		{
			loader.importPresentationSet(clientSession, xml);
		}
		catch (MXException | RemoteException e)
		{
			// These are rethrown unchanged, so only other failures become badxml.
			throw e;
		}
		catch (Exception e)
		{
			throw new MXApplicationException("designer", "badxml", new Object[] { e.getMessage() }, e);
		}
		// The dialog's page is popped only after a successful import; a failure throws first and
		// leaves the page open.
		app.popPage(clientSession.getCurrentPage());
		// The reset makes the list fetch its records again, showing the imported presentations.
		reset();
		// The imported app id is shown in upper case, for example wotrack as WOTRACK.
		clientSession.addWarning(new MXApplicationException("designer", "imported", new Object[] { loader.getAppID().toUpperCase() }));
		return EVENT_HANDLED;
	}

	/**
	 * Export Application Definition: the link that downloads the current record's presentation.
	 */
	public int EXPORTAPP() throws MXException, RemoteException
	{
		// NORENDER with text/xml: the exportxml event writes the response itself, with no page
		// rendered.
		app.openURL("?event=exportxml&targetid=" + app.getId() + "&requesttype=NORENDER&responsetype=text/xml&"
				+ clientSession.getUISessionUrlParameter(), true);
		return EVENT_HANDLED;
	}

	/**
	 * Writes the current record's presentation as the response (an XML file), its labels (kept
	 * in MAXLABELS) back in their places.
	 */
	public int exportxml() throws MXException, RemoteException
	{
		String appId = getString("app");
		PresentationLoader loader = new PresentationLoader();
		String xml = loader.exportXML(clientSession, appId);
		HttpServletResponse response = clientSession.getResponse();
		// The file name is the app id in lower case, for example WOTRACK gives wotrack.xml.
		response.setHeader("Content-Disposition", "attachment; filename=" + appId.toLowerCase() + ".xml");
		try
		{
			// The XML version line is written first, ahead of the formatted body.
			response.getWriter().println(PresentationLoader.XML_VERSION_TAG);
			loader.writeFormattedXML(response.getWriter(), xml, psdi.webclient.system.controller.LabelCacheMgr.getAppLabelCache(appId, clientSession));
		}
		catch (IOException e)
		{
			throw new MXApplicationException("designer", "badxml", new Object[] { e.getMessage() }, e);
		}
		return EVENT_HANDLED;
	}
}
