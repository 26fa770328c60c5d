package psdi.dbmanage.statement;

import com.ibm.tivoli.maximo.dbmanage.ServerType;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * A freeform statement: SQL text for all platforms or one (its sql parts' target), run statement
 * by statement, each committed; a statement ends with ; at the end of a line. The count of
 * statements run is kept as the script's last good line, so a failed run can start again after it.
 */
public class FreeFormStatement extends ChangeStatement
{
	private int startFrom = 0;

	public FreeFormStatement(Script script, Element fromElement)
	{
		super("freeform", script, fromElement);
	}

	/**
	 * Skips the first n statements on the next run.
	 */
	public void setStartFromLastGood(Integer n)
	{
		// Null counts as 0, so every statement runs.
		startFrom = n == null ? 0 : n.intValue();
	}

	public void run() throws Exception
	{
		List<String> statements = new ArrayList<String>();
		// A part whose target is another platform adds no statements and does not move the count.
		for (StatementElement sql : getChildren())
			if (appliesHere(sql.getString("target")))
				statements.addAll(split(sql.getText()));
		int done = 0;
		for (String sql : statements)
		{
			if (done >= startFrom)
			{
				// This records how many statements are done before this one runs. For example,
				// with five statements and a failure in the third, it stays 2, and the next run
				// skips the first two.
				script.setLastGoodFfLine(done);
				// A statement that is only "commit" is not sent; the commit below does it.
				if (!sql.equalsIgnoreCase("commit"))
					getConnection().doSql(sql);
				getConnection().commit();
			}
			done++;
		}
		// After a full run both counts go back to 0, so a later run starts from the first
		// statement.
		startFrom = 0;
		script.setLastGoodFfLine(0);
	}

	private boolean appliesHere(String target)
	{
		// No target or "all" applies everywhere; any other unknown target applies nowhere.
		if (target == null || target.equals("all"))
			return true;
		ServerType st = getServerType();
		return target.equals("oracle") && st == ServerType.Oracle || target.equals("sqlserver") && st == ServerType.SQLServer
				|| target.equals("db2") && st == ServerType.DB2;
	}

	/**
	 * The statements of the text: lines up to one ending with ; (the ; dropped).
	 */
	static List<String> split(String text)
	{
		List<String> ret = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		// Blank lines and lines starting with -- are left out, unless they end with ;.
		for (String line : text.split("\r?\n"))
		{
			String t = line.trim();
			if (t.endsWith(";"))
			{
				cur.append(t, 0, t.length() - 1);
				if (cur.toString().trim().length() > 0)
					ret.add(cur.toString().trim());
				cur.setLength(0);
			}
			else if (t.length() > 0 && !t.startsWith("--"))
				cur.append(t).append('\n');
		}
		// Text after the last ; still counts as a statement.
		if (cur.toString().trim().length() > 0)
			ret.add(cur.toString().trim());
		return ret;
	}
}
