package psdi.dbmanage.statement;

import org.jdom.Element;

/**
 * define_table: creates an object, its metadata and (when persistent) its table, with the
 * attributes of its attrdef parts.
 */
public class DefineTableStatement extends ChangeStatement
{
	public DefineTableStatement(Script script, Element fromElement)
	{
		// Builds the model from this statement's settings first, then applies every change at once
		// in execute.
		super("define_table", script, fromElement);
	}

	public void run() throws Exception
	{
		MaximoMboModel model = new MaximoMboModel(this);
		model.defineTable(this);
		model.execute();
	}
}
