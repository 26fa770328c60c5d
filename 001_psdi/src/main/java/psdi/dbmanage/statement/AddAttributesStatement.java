package psdi.dbmanage.statement;

import org.jdom.Element;

/**
 * add_attributes: adds the attributes (attrdef parts) to an object, its metadata and its table.
 */
public class AddAttributesStatement extends ChangeStatement
{
	public AddAttributesStatement(Script script, Element fromElement)
	{
		super("add_attributes", script, fromElement);
	}

	public void run() throws Exception
	{
		MaximoMboModel model = new MaximoMboModel(this);
		// Every child is taken as an attrdef. Nothing changes until execute applies them together.
		for (StatementElement attrdef : getChildren())
			model.addAttribute(attrdef);
		model.execute();
	}
}
