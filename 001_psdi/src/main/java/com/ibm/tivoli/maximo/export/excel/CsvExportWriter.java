/*
 * Implements the export writer as CSV. beginDocument wraps the output stream in a writer and must
 * come first; each emitCell prints one field, emitComma and endRow put in the separators the
 * caller asks for, and endDocument flushes. Cells are written in call order, so the column index
 * is not used.
 */
package com.ibm.tivoli.maximo.export.excel;

import com.ibm.tivoli.maximo.export.ExportCellStyle;
import com.ibm.tivoli.maximo.export.ExportContext;
import com.ibm.tivoli.maximo.export.IExportWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes comma-separated values, in the response's character encoding: each value quoted (quotes
 * doubled), rows ended by CRLF.
 */
public class CsvExportWriter implements IExportWriter
{
	private HttpServletResponse response;
	private PrintWriter out;

	public CsvExportWriter(HttpServletResponse response)
	{
		this.response = response;
	}

	public void beginDocument(String sheetName, OutputStream os)
	{
		// Falls back to UTF-8 when there is no response or it names no encoding.
		String encoding = response == null || response.getCharacterEncoding() == null ? "UTF-8" : response.getCharacterEncoding();
		out = new PrintWriter(new OutputStreamWriter(os, java.nio.charset.Charset.forName(encoding)));
	}

	public void beginRow()
	{
	}

	public void emitCell(int column, String value, int maxType, ExportCellStyle style, ExportContext ctx)
	{
		out.print("\"" + (value == null ? "" : value.replace("\"", "\"\"")) + "\"");
	}

	public void emitCell(int column, double value, int maxType, ExportCellStyle style, ExportContext ctx)
	{
		// Whole numbers print without a fraction: 3.0 gives 3, while 2.5 gives 2.5.
		out.print(value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value));
	}

	public void emitCell(int column, int value, int maxType, ExportCellStyle style, ExportContext ctx)
	{
		out.print(value);
	}

	public void emitCell(int column, Date value, int maxType, ExportCellStyle style, ExportContext ctx)
	{
		// Dates are formatted in the user's locale and time zone, short style, then quoted like
		// text; a null date becomes an empty quoted field.
		DateFormat f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ctx.getLocale());
		f.setTimeZone(ctx.getTimeZone());
		emitCell(column, value == null ? "" : f.format(value), maxType, style, ctx);
	}

	public void emitComma()
	{
		out.print(",");
	}

	public void endRow()
	{
		out.print("\r\n");
	}

	public void endDocument()
	{
		// Flushes only; the stream is left open for its owner.
		out.flush();
	}
}
