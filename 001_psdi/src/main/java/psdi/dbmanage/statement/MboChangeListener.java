package psdi.dbmanage.statement;

/**
 * Told of the changes made to an object's attributes and table, to update what depends on them
 * (its views).
 */
public interface MboChangeListener
{
	/**
	 * persistent says whether the attribute has a column in the table.
	 */
	public void addAttribute(String attribute, boolean persistent) throws Exception;

	public void dropAttribute(String attribute, boolean persistent) throws Exception;

	/**
	 * The table was dropped and created again.
	 */
	public void onTableRebuild() throws Exception;

	/**
	 * The changes to the table are done; update what depends on it.
	 */
	public void executeUpdate() throws Exception;
}
