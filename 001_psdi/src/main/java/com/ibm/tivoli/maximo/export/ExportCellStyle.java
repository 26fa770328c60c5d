package com.ibm.tivoli.maximo.export;

/**
 * How a cell is shown (bold, for headers).
 */
public class ExportCellStyle
{
	private boolean bold;

	/**
	 * Returns this, so a style can be built in one expression: new
	 * ExportCellStyle().setBold(true).
	 */
	public ExportCellStyle setBold(boolean bold)
	{
		this.bold = bold;
		return this;
	}

	public boolean isBold()
	{
		return bold;
	}
}
