package psdi.configure;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ServerType;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * The database's full text search: whether it is on (Oracle Text indexes, DB2 text search) and
 * stopping its index jobs.
 */
public class TextSearch
{
	private PrintStream out;
	private Connection con;

	public TextSearch(PrintStream out, Connection con, Object caller)
	{
		this.out = out;
		this.con = con;
	}

	/**
	 * True when the database has text search indexes; a database without the catalog views has
	 * none.
	 */
	public boolean isTextSearchingEnabled()
	{
		try
		{
			ServerType st = ServerType.findServerType(con);
			if (st == ServerType.DB2)
				return SQLUtility.exists(con, "select 1 from syscat.views where viewschema = 'SYSIBMTS' and viewname = 'TSINDEXES'");
			if (st == ServerType.SQLServer)
				return SQLUtility.exists(con, "select 1 from sys.fulltext_indexes");
			// Any platform other than DB2 or SQL Server is checked as Oracle, through its CONTEXT
			// indexes.
			return SQLUtility.exists(con, "select 1 from user_indexes where ityp_name = 'CONTEXT'");
		}
		catch (SQLException e)
		{
			// A failing query, such as one on a missing catalog view, reads as no text search.
			return false;
		}
	}

	/**
	 * Marks the Oracle jobs that synchronize the text indexes broken (and, with remove, removes
	 * them); other platforms have no such jobs.
	 */
	public void stopTextSearchJobs(boolean broken, boolean remove) throws SQLException
	{
		if (ServerType.findServerType(con) != ServerType.Oracle)
			return;
		List<String> jobs = SQLUtility.listAllStrings(con, "select job from user_jobs where what like '%ctx_ddl.sync_index%'");
		for (String job : jobs)
		{
			if (broken)
				SQLUtility.doSql(con, "begin dbms_job.broken(" + Integer.parseInt(job) + ", true); end;");
			if (remove)
				SQLUtility.doSql(con, "begin dbms_job.remove(" + Integer.parseInt(job) + "); end;");
			if (out != null)
				out.println("Stopped text search job " + job);
		}
	}
}
