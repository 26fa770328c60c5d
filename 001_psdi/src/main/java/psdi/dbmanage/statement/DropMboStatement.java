package psdi.dbmanage.statement;

import org.jdom.Element;

/**
 * drop_table: drops an object, its metadata and its table.
 */
public class DropMboStatement extends ChangeStatement
{
	public DropMboStatement(Script script, Element fromElement)
	{
		super("drop_table", script, fromElement);
	}

	/**
	 * Checking first means that dropping an object already gone does nothing, so the script can
	 * run again.
	 */
	public void run() throws Exception
	{
		MaximoMboModel model = new MaximoMboModel(this);
		if (model.tableExists())
			model.drop();
	}
}
