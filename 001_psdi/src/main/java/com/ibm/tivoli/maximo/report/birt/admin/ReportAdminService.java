package com.ibm.tivoli.maximo.report.birt.admin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.HTML;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The report service (BIRTREPORT) as a plain stand-in: the report engine that would lay out and
 * run report designs can't be had. A run makes the plainest document of the report's own input:
 * the report's title, the parameters given, then a header and one row for each record of the
 * report's object that the "where" parameter selects, in the report's columns (the saved columns
 * of an ad hoc report, else the key attributes of the app's object), as text in the format's
 * plainest form: pdf (a paragraph a line), csv (the header and rows alone) or html (a table). No
 * layout is made and no attachments are added; other formats are refused. A document run to a
 * file goes to the folder of the mxe.report.birt.outputfolder property ("reports" when unset). The
 * viewer's address is the mxe.report.birt.viewerurl property, when set.
 */
public class ReportAdminService extends AppService implements ReportAdminServiceRemote
{
	public ReportAdminService() throws RemoteException
	{
		super();
	}

	public ReportAdminService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	public String runReportWithAttachments(UserInfo userInfo, String reportName, String appName, ReportParameterData parameters,
			String fileName, String format) throws MXException, RemoteException
	{
		byte[] document = runReportInImmediateMode(userInfo, reportName, appName, parameters, fileName, format);
		// A relative folder, the default "reports" included, is resolved against the server's
		// working directory.
		String folder = MXServer.getMXServer().getProperty("mxe.report.birt.outputfolder", "reports");
		File file = new File(folder, fileName);
		// mkdirs also creates any folders named in fileName. If it can't, opening the stream fails
		// and is reported as reportwriteerror.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(document);
		}
		catch (IOException e)
		{
			throw new MXApplicationException("reports", "reportwriteerror", new Object[] { reportName, file.getPath() }, e);
		}
		return file.getPath();
	}

	public byte[] runReportInImmediateMode(UserInfo userInfo, String reportName, String appName, ReportParameterData parameters,
			String fileName, String format) throws MXException, RemoteException
	{
		MboSetRemote reports = MXServer.getMXServer().getMboSet("REPORT", userInfo);
		// The app and report names are bound as parameters through SqlFormat rather than pasted
		// into the clause.
		SqlFormat sqf = new SqlFormat(userInfo, "appname = :1 and reportname = :2");
		sqf.setObject(1, "REPORT", "APPNAME", appName);
		sqf.setObject(2, "REPORT", "REPORTNAME", reportName);
		reports.setWhere(sqf.format());
		// Null when no saved report matches, which sends the lookup on to an unsaved ad hoc
		// preview.
		MboRemote report = reports.getMbo(0);
		// an ad hoc report run unsaved (Preview, Run) has the columns its dialog holds
		MboRemote preview = report == null ? psdi.app.report.ReportAdHoc.getPreview(appName, reportName) : null;
		if (report == null && preview == null)
			throw new MXApplicationException("reports", "adHocReportNotFound", new Object[] { reportName, appName });

		// the report's object and columns: an ad hoc report's own, else the app's object by its keys
		String objectName;
		List<String> attributes = new ArrayList<String>();
		List<String> labels = new ArrayList<String>();
		// A saved report with no REPORTADHOC row falls back to the app's object and its keys.
		MboRemote adHoc = preview != null ? preview : report.getMboSet("REPORTADHOC").getMbo(0);
		if (adHoc != null)
		{
			objectName = adHoc.getString("objectname");
			MboSetRemote fields = adHoc.getMboSet(preview != null ? "REPORTADHOCFIELD_TEMP" : "REPORTADHOCFIELD");
			// A preview's temporary fields are read in the order they are held. Saved fields are
			// sorted by columnorder, and reset re-queries the set so the new order takes effect.
			if (preview == null)
			{
				fields.setOrderBy("columnorder");
				fields.reset();
			}
			for (MboRemote field = fields.moveFirst(); field != null; field = fields.moveNext())
			{
				attributes.add(field.getString("attributename"));
				// A field without a report label is headed by its attribute name.
				labels.add(field.isNull("reportlabel") ? field.getString("attributename") : field.getString("reportlabel"));
			}
		}
		else
		{
			MboSetRemote apps = MXServer.getMXServer().getMboSet("MAXAPPS", userInfo);
			SqlFormat app = new SqlFormat(userInfo, "app = :1");
			app.setObject(1, "MAXAPPS", "APP", appName);
			apps.setWhere(app.format());
			// An app missing from MAXAPPS uses its own name as the object name.
			objectName = apps.isEmpty() ? appName : apps.getMbo(0).getString("maintbname");
			for (String key : MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName).getKeyAttributes())
				attributes.add(key);
			// Key attributes serve as their own labels.
			labels.addAll(attributes);
		}

		List<String> head = new ArrayList<String>();
		// The first head line is the title: a preview's title, else the saved report's
		// description. html and the pdf error message rely on it.
		head.add(preview != null ? preview.getString("title") : report.getString("description"));
		for (Map.Entry<String, String> p : parameters.getParameters().entrySet())
			head.add(p.getKey() + ": " + p.getValue());
		List<String[]> rows = new ArrayList<String[]>();
		// rows[0] is always the header. html marks it with th cells, and csv and pdf write it like
		// any other row.
		rows.add(labels.toArray(new String[labels.size()]));
		MboSetRemote records = MXServer.getMXServer().getMboSet(objectName, userInfo);
		String where = parameters.getParameterValue("where");
		// Without a where parameter the clause is empty, and every record of the object is
		// written.
		records.setWhere(where == null ? "" : where);
		for (MboRemote record = records.moveFirst(); record != null; record = records.moveNext())
		{
			String[] row = new String[attributes.size()];
			for (int i = 0; i < row.length; i++)
				row[i] = record.getString(attributes.get(i));
			rows.add(row);
		}

		// A null format gives pdf. Case is ignored, so "CSV" gives csv.
		String kind = format == null ? "pdf" : format.toLowerCase();
		if (kind.equals("pdf"))
			return pdf(head, rows);
		if (kind.equals("csv"))
			return csv(head, rows);
		if (kind.equals("html"))
			return html(head, rows);
		throw new MXApplicationException("reports", "noreportformat", new Object[] { reportName, format });
	}

	private static byte[] pdf(List<String> head, List<String[]> rows) throws MXException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		try
		{
			PdfWriter.getInstance(document, out);
			document.open();
			for (String line : head)
				document.add(new Paragraph(line));
			for (String[] row : rows)
				document.add(new Paragraph(String.join(" | ", row)));
			document.close();
		}
		catch (DocumentException e)
		{
			// The message names the report's title and "pdf", since no file path exists at this
			// point.
			throw new MXApplicationException("reports", "reportwriteerror", new Object[] { head.get(0), "pdf" }, e);
		}
		return out.toByteArray();
	}

	private static byte[] csv(List<String> head, List<String[]> rows)
	{
		StringBuilder out = new StringBuilder();
		for (String[] row : rows)
		{
			for (int i = 0; i < row.length; i++)
			{
				String v = row[i];
				// A value holding a comma, a quote or a newline is quoted, with inner quotes
				// doubled: a"b becomes "a""b". Lines end in CRLF. The head lines are not written.
				if (v.contains(",") || v.contains("\"") || v.contains("\n"))
					v = "\"" + v.replace("\"", "\"\"") + "\"";
				out.append(i == 0 ? "" : ",").append(v);
			}
			out.append("\r\n");
		}
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] html(List<String> head, List<String[]> rows)
	{
		// Every text is HTML-encoded, titles and parameters included.
		StringBuilder out = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + HTML.encode(head.get(0))
				+ "</title></head><body>\n<h1>" + HTML.encode(head.get(0)) + "</h1>\n");
		for (String line : head.subList(1, head.size()))
			out.append("<p>").append(HTML.encode(line)).append("</p>\n");
		out.append("<table>\n");
		// Row 0 is written as th header cells and every other row as td cells.
		for (int r = 0; r < rows.size(); r++)
		{
			out.append("<tr>");
			for (String v : rows.get(r))
				out.append(r == 0 ? "<th>" : "<td>").append(HTML.encode(v)).append(r == 0 ? "</th>" : "</td>");
			out.append("</tr>\n");
		}
		return out.append("</table>\n</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * 0: the engine takes reports (1: no concurrent run allowed, 2: overloaded, 3: disabled).
	 */
	public int getReportEngineState() throws MXException, RemoteException
	{
		// Always 0, so every run is taken.
		return 0;
	}

	public String getReportViewerURL() throws MXException, RemoteException
	{
		// The property's value, with no default given.
		return MXServer.getMXServer().getProperty("mxe.report.birt.viewerurl");
	}
}
