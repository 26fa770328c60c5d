/*
 * Maps script XML to runnable change statements and writes script XML back out. The element-based
 * createStatement picks one statement class by the element's name and hands that class the script
 * and the element. The string overload builds an empty element of the given name and goes through
 * the same mapping. writeStatements serializes a whole script element.
 */
package psdi.dbmanage;

import java.io.OutputStream;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import psdi.dbmanage.statement.AddAttributesStatement;
import psdi.dbmanage.statement.ChangeStatement;
import psdi.dbmanage.statement.DefineTableStatement;
import psdi.dbmanage.statement.DropIndexStatement;
import psdi.dbmanage.statement.DropMboStatement;
import psdi.dbmanage.statement.DropViewStatement;
import psdi.dbmanage.statement.FreeFormStatement;
import psdi.dbmanage.statement.InsertStatement;
import psdi.dbmanage.statement.LogicalRelationshipStatement;
import psdi.dbmanage.statement.ModifyAttributeStatement;
import psdi.dbmanage.statement.ModifyMboStatement;
import psdi.dbmanage.statement.Script;
import psdi.dbmanage.statement.SpecifyIndexStatement;
import psdi.util.MXSystemException;

/**
 * Makes the change statement for a script element, by the element's name.
 */
public class StatementFactory
{
	public static ChangeStatement createStatement(Script script, Element e) throws MXSystemException
	{
		String name = e.getName();
		// Names are compared with equals, so matching is exact and case-sensitive: "FreeForm"
		// matches nothing here and ends at the exception below.
		if (name.equals("freeform"))
			return new FreeFormStatement(script, e);
		if (name.equals("add_attributes"))
			return new AddAttributesStatement(script, e);
		if (name.equals("modify_attribute"))
			return new ModifyAttributeStatement(script, e);
		if (name.equals("define_table"))
			return new DefineTableStatement(script, e);
		if (name.equals("modify_table"))
			return new ModifyMboStatement(script, e);
		if (name.equals("drop_table"))
			return new DropMboStatement(script, e);
		if (name.equals("specify_index"))
			return new SpecifyIndexStatement(script, e);
		if (name.equals("drop_index"))
			return new DropIndexStatement(script, e);
		if (name.equals("drop_view"))
			return new DropViewStatement(script, e);
		if (name.equals("insert"))
			return new InsertStatement(script, e);
		if (name.equals("logical_relationship"))
			return new LogicalRelationshipStatement(script, e);
		// Any name not listed above, such as "create_view", fails here with that name as the
		// message parameter.
		throw new MXSystemException("dbchange", "UnknownStatement", new Object[] { name });
	}

	/**
	 * A new statement of the type.
	 */
	public static ChangeStatement createStatement(Script script, String nodeType) throws MXSystemException
	{
		// The new element has no attributes or children, so createStatement(script, "insert")
		// gives an InsertStatement over an empty insert element.
		return createStatement(script, new Element(nodeType));
	}

	/**
	 * Writes the script element as indented XML.
	 */
	public static void writeStatements(OutputStream out, Element script)
	{
		try
		{
			new XMLOutputter(Format.getPrettyFormat()).output(script, out);
			// The stream is flushed but not closed, so the caller still owns it.
			out.flush();
		}
		catch (java.io.IOException e)
		{
			// IOException is wrapped as unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
