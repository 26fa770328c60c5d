/*
 * Writes a schedule to an HSSF (.xls) workbook on the given stream. The first row holds the
 * captions. Then each activity gets one row, page by page, each followed depth-first by its
 * descendants, which are fetched through the paging manager. The column list is chosen once by
 * columns() and used for the captions and every row, so cell index c means the same column
 * throughout.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.max.export;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.skd.max.model.Activity;
import com.ibm.tivoli.maximo.skd.max.model.Schedule;
import com.ibm.tivoli.maximo.skd.model.Column;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;

import psdi.util.MaxType;

/**
 * The export of a large schedule to a workbook: a row per activity, page by page and each
 * activity's children under it, with the columns the grid asks for ({"Cols": [ids]}, else the
 * schedule's visible columns), captions first.
 */
public class MaxExcelExport {

	private final Schedule schedule;
	private final JSONObject configuration;

	public MaxExcelExport(Schedule schedule, JSONObject configuration) {
		this.schedule = schedule;
		// A null configuration is treated as empty, so columns() falls back to the schedule's
		// visible data columns.
		this.configuration = configuration == null ? new JSONObject() : configuration;
	}

	public void export(OutputStream os) throws IOException {
		List<Column> columns = columns();
		try (HSSFWorkbook wb = new HSSFWorkbook()) {
			// createSafeSheetName replaces characters a sheet name cannot hold and cuts the name
			// to Excel's 31-character limit. Without a project name, the sheet is called
			// "Schedule".
			Sheet sheet = wb.createSheet(schedule.getProjectName() == null ? "Schedule" : WorkbookUtil.createSafeSheetName(schedule.getProjectName()));
			CellStyle dateStyle = wb.createCellStyle();
			// One style is shared by every date cell rather than created per cell, which keeps the
			// workbook's style count small.
			dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm"));
			Row header = sheet.createRow(0);
			for (int c = 0; c < columns.size(); c++) {
				Column col = columns.get(c);
				header.createCell(c).setCellValue(col.getLabel() == null ? col.getId() : col.getLabel());
			}
			int rowNum = 1;
			// Pages run from 1 to getPageCount, and each call continues from the row number the
			// previous one returned. For example, with the caption in row 0, a first page of 3
			// childless activities fills rows 1 to 3, and page 2 starts at row 4.
			for (int p = 1; p <= schedule.getPagingManager().getPageCount(); p++) {
				rowNum = writeRows(sheet, schedule.getPagingManager().getPage(p).getItems(), columns, dateStyle, rowNum);
			}
			// The workbook is written before try-with-resources closes it. The stream itself is
			// left open for the caller.
			wb.write(os);
		}
	}

	/**
	 * Returns the next free row number. A null list writes nothing and returns rowNum unchanged.
	 */
	private int writeRows(Sheet sheet, JSONArray activities, List<Column> columns, CellStyle dateStyle, int rowNum) {
		if (activities == null) {
			return rowNum;
		}
		for (Object o : activities) {
			Activity a = (Activity) o;
			Row row = sheet.createRow(rowNum++);
			for (int c = 0; c < columns.size(); c++) {
				// an activity keeps its dates in milliseconds
				Object v = MaxType.isDate(columns.get(c).getDataType()) ? a.getDate(columns.get(c).getId()) : a.getProperty(columns.get(c).getId());
				// A null value creates no cell, so the spreadsheet shows it as empty.
				if (v == null) {
					continue;
				}
				Cell cell = row.createCell(c);
				// The value's Java type picks the cell type. Anything that is not a Date, Number
				// or Boolean is written as its toString text.
				if (v instanceof Date) {
					cell.setCellValue((Date) v);
					cell.setCellStyle(dateStyle);
				} else if (v instanceof Number) {
					cell.setCellValue(((Number) v).doubleValue());
				} else if (v instanceof Boolean) {
					cell.setCellValue(((Boolean) v).booleanValue());
				} else {
					cell.setCellValue(v.toString());
				}
			}
			// Children are written right after their parent, recursively, so any depth of the tree
			// appears in outline order.
			if (schedule.getChildNodeCount(a) > 0) {
				rowNum = writeRows(sheet, schedule.getPagingManager().getChildren(a, false), columns, dateStyle, rowNum);
			}
		}
		return rowNum;
	}

	private List<Column> columns() {
		List<Column> columns = new ArrayList<Column>();
		JSONArray asked = (JSONArray) configuration.get("Cols");
		for (Column c : schedule.getTableConfig().getColumns()) {
			// When "Cols" is given, a column is taken if its id is in that list, even if it is
			// hidden or internal. Otherwise, only visible, non-hidden Data columns are taken.
			// Either way the order is the table config's, not the order of the list.
			if (asked != null ? asked.contains(c.getId()) : c.isVisible() && !c.isHidden() && c.getType() == Column.Type.Data) {
				columns.add(c);
			}
		}
		return columns;
	}
}
