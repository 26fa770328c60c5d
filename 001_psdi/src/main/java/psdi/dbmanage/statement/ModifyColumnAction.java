package psdi.dbmanage.statement;

/**
 * What a modified attribute needs done to its table's column.
 */
public enum ModifyColumnAction
{
	/**
	 * These range from doing nothing, through changing one column, to making the whole table
	 * again.
	 */
	NOTHING, ALTERCOLUMN, REBUILDTABLE, DROPCOLUMN, DROPANDADD
}
