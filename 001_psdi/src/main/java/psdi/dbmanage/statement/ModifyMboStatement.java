package psdi.dbmanage.statement;

import org.jdom.Element;

/**
 * modify_table: changes the object settings given (description, class, type, unique column,
 * storage type ...) of the object named.
 */
public class ModifyMboStatement extends ChangeStatement
{
	public ModifyMboStatement(Script script, Element fromElement)
	{
		super("modify_table", script, fromElement);
	}

	public void run() throws Exception
	{
		// When object is not set, name is used as the object.
		if (!isSet("object"))
			set("object", getString("name"));
		MaximoMboModel model = new MaximoMboModel(this);
		model.modifyTable(this);
		model.execute();
	}
}
