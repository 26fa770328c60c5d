package psdi.webclient.beans.wfdesign;

import psdi.webclient.system.beans.DataBean;

/**
 * The nodes of the process on the workflow designer's canvas (the process's WFNODE records),
 * each at its grid position.
 */
public class NodesBean extends DataBean
{
	/**
	 * The grid column of the current node.
	 */
	public int getXCoord()
	{
		return coordinate("xcoordinate");
	}

	/**
	 * The grid row of the current node.
	 */
	public int getYCoord()
	{
		return coordinate("ycoordinate");
	}

	private int coordinate(String attribute)
	{
		String value = getString(attribute);
		// Null or empty counts as 0. Any other non-integer text throws NumberFormatException.
		return value == null || value.length() == 0 ? 0 : Integer.parseInt(value);
	}
}
