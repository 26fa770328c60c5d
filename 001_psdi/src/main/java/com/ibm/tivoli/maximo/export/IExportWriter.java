package com.ibm.tivoli.maximo.export;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * Writes a table as a document: rows of cells, each of its own type.
 */
public interface IExportWriter
{
	/**
	 * Called once, before any row; the writer keeps the stream until endDocument.
	 */
	public void beginDocument(String sheetName, OutputStream out);

	/**
	 * beginRow and endRow surround each row; each cell between them gives its own column index.
	 */
	public void beginRow();

	public void emitCell(int column, String value, int maxType, ExportCellStyle style, ExportContext ctx);

	public void emitCell(int column, double value, int maxType, ExportCellStyle style, ExportContext ctx);

	public void emitCell(int column, int value, int maxType, ExportCellStyle style, ExportContext ctx);

	public void emitCell(int column, Date value, int maxType, ExportCellStyle style, ExportContext ctx);

	/**
	 * The separator between two cells of a row, where the format has one.
	 */
	public void emitComma();

	public void endRow();

	public void endDocument();
}
