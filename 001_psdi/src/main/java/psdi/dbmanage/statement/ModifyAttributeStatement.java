package psdi.dbmanage.statement;

import org.jdom.Element;

/**
 * modify_attribute: changes the settings given of one attribute, and its column.
 */
public class ModifyAttributeStatement extends ChangeStatement
{
	public ModifyAttributeStatement(Script script, Element fromElement)
	{
		super("modify_attribute", script, fromElement);
	}

	public void run() throws Exception
	{
		MaximoMboModel model = new MaximoMboModel(this);
		model.modifyAttribute(this);
		model.execute();
	}
}
