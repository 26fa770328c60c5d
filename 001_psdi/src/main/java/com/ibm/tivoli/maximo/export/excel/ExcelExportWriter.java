/*
 * Builds a workbook in memory and writes it out at the end. beginDocument creates the workbook,
 * one sheet and the shared bold and date styles; beginRow adds the next row; each emitCell creates
 * a cell at its column in that row; endDocument writes and closes the workbook. The default
 * constructor and any format other than XSSF give .xls.
 */
package com.ibm.tivoli.maximo.export.excel;

import com.ibm.tivoli.maximo.export.ExportCellStyle;
import com.ibm.tivoli.maximo.export.ExportContext;
import com.ibm.tivoli.maximo.export.IExportWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes an Excel workbook of one sheet: .xls (HSSF), or .xlsx when made for "XSSF".
 */
public class ExcelExportWriter implements IExportWriter
{
	private boolean xssf;
	private Workbook workbook;
	private Sheet sheet;
	private Row row;
	private OutputStream out;
	/**
	 * Created once per document in beginDocument and shared by the cells that need them.
	 */
	private CellStyle boldStyle;
	private CellStyle dateStyle;

	public ExcelExportWriter()
	{
	}

	public ExcelExportWriter(String format)
	{
		xssf = "XSSF".equalsIgnoreCase(format);
	}

	public void beginDocument(String sheetName, OutputStream out)
	{
		this.out = out;
		workbook = xssf ? new XSSFWorkbook() : new HSSFWorkbook();
		sheet = sheetName == null || sheetName.length() == 0 ? workbook.createSheet() : workbook.createSheet(sheetName);
		boldStyle = workbook.createCellStyle();
		Font bold = workbook.createFont();
		bold.setBold(true);
		boldStyle.setFont(bold);
		dateStyle = workbook.createCellStyle();
		dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm"));
	}

	public void beginRow()
	{
		// The count of rows made so far is the next index, so rows go 0, 1, 2 in call order.
		row = sheet.createRow(sheet.getPhysicalNumberOfRows());
	}

	private Cell cell(int column, ExportCellStyle style)
	{
		Cell c = row.createCell(column);
		if (style != null && style.isBold())
		{
			c.setCellStyle(boldStyle);
		}
		return c;
	}

	public void emitCell(int column, String value, int maxType, ExportCellStyle style, ExportContext ctx)
	{
		cell(column, style).setCellValue(value);
	}

	public void emitCell(int column, double value, int maxType, ExportCellStyle style, ExportContext ctx)
	{
		cell(column, style).setCellValue(value);
	}

	public void emitCell(int column, int value, int maxType, ExportCellStyle style, ExportContext ctx)
	{
		cell(column, style).setCellValue(value);
	}

	public void emitCell(int column, Date value, int maxType, ExportCellStyle style, ExportContext ctx)
	{
		Cell c = cell(column, style);
		c.setCellValue(value);
		// Set after cell() applies its style, so the date format takes the place of bold on a date
		// cell; without it the date would show as a plain number.
		c.setCellStyle(dateStyle);
	}

	/**
	 * No-ops: cells are placed by column and row, so there is no separator to write.
	 */
	public void emitComma()
	{
	}

	public void endRow()
	{
	}

	public void endDocument()
	{
		try
		{
			// Writes the whole workbook at once; an IOException is rethrown unchecked.
			workbook.write(out);
			workbook.close();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
