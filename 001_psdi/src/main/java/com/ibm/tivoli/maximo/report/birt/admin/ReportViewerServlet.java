package com.ibm.tivoli.maximo.report.birt.admin;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;

import psdi.app.report.ReportUtil;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * The report viewer (web.xml: /report, ReportUtil.getViewerURL) as a plain stand-in, beside the
 * report service's: the viewer that would show a report design can't be had. The address the
 * Create Report dialog offers for a report run unsaved (Preview, Run) names the report, its app and
 * the request whose parameters the user's HTTP session keeps; the report runs through BIRTREPORT
 * over the records its where clause selects and its pdf document is sent. A request of no
 * signed-in user, or of a run the session does not hold, is refused (403).
 */
public class ReportViewerServlet extends HttpServlet
{
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String report = request.getParameter("__report");
		String app = request.getParameter("appname");
		// The key joins report, app and request id as the Create Report dialog stored them; a
		// missing parameter becomes "null" in the key, and a run the session does not hold gives
		// null here.
		Object run = request.getSession().getAttribute("reportRequestId" + report + "_" + app + "_" + request.getParameter("__requestid"));
		WebClientSession wcs = WebClientRuntime.getWebClientRuntime().getWebClientSession(request);
		// There is no user unless there is both a web client session and an MX session behind it.
		UserInfo user = wcs == null || wcs.getMXSession() == null ? null : wcs.getUserInfo();
		// Both a stored run (a Map) and a user are needed before anything runs; otherwise the
		// request is refused with 403.
		if (!(run instanceof Map) || user == null)
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		String where = ReportUtil.getReportWhere((String) ((Map<?, ?>) run).get("__where__ibm__key"), user.getUserName());
		ReportParameterData parameters = new ReportParameterData();
		// When getReportWhere gives null, "1=1" makes the report select every record.
		parameters.addParameter("where", where == null ? "1=1" : where);
		try
		{
			byte[] document = ((ReportAdminServiceRemote) MXServer.getMXServer().lookup("BIRTREPORT")).runReportInImmediateMode(user, report, app,
					parameters, report + ".pdf", "pdf");
			// Headers must be set before the body is written, since writing can commit the
			// response.
			response.setContentType("application/pdf");
			response.setHeader("Content-Disposition", "inline;filename=\"" + report + ".pdf\"");
			response.setContentLength(document.length);
			response.getOutputStream().write(document);
		}
		catch (MXException e)
		{
			// A failed run is answered 400 with the exception's message, and no pdf is sent.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}
	}
}
