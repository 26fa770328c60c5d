package psdi.app.signature;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The security service ("SIGNATURE"): a user's password expires on MAXUSER.PWEXPIRATION (never
 * when empty); the user is warned mxe.sec.pwdwarningdays days before (0: not warned).
 */
public class SignatureService extends AppService implements SignatureServiceRemote
{
	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	public SignatureService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	/**
	 * When the login's password expires (null: never).
	 */
	private Timestamp expiration(String loginId) throws MXException
	{
		try
		{
			List<Object[]> rows = DBManager.query("select pwexpiration from maxuser where upper(loginid) = upper(?)", loginId);
			return rows.isEmpty() ? null : (Timestamp) rows.get(0)[0];
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	public boolean hasPasswordExpired(String loginId, UserInfo userInfo) throws MXException, RemoteException
	{
		Timestamp t = expiration(loginId);
		// An expiration equal to the server's current date already counts as expired.
		return t != null && t.getTime() <= MXServer.getMXServer().getDate().getTime();
	}

	public boolean showPasswordWarning(String loginId, UserInfo userInfo) throws MXException, RemoteException
	{
		// A missing property means 0, which disables the warning. A value that is not a number
		// throws NumberFormatException.
		int warn = Integer.parseInt(MXServer.getMXServer().getProperty("mxe.sec.pwdwarningdays", "0"));
		Timestamp t = expiration(loginId);
		// With 7 warning days, a password with 2.1 days left gives 3, which is at most 7, so the
		// warning shows.
		return warn > 0 && t != null && !hasPasswordExpired(loginId, userInfo) && passwordWillExpire(loginId, userInfo) <= warn;
	}

	/**
	 * The days left before the password expires (rounded up; -1 when it never does).
	 */
	public int passwordWillExpire(String loginId, UserInfo userInfo) throws MXException, RemoteException
	{
		Timestamp t = expiration(loginId);
		if (t == null)
		{
			return -1;
		}
		long left = t.getTime() - MXServer.getMXServer().getDate().getTime();
		// For a future expiry the days round up: 1 ms left gives 1, and exactly two days give 2.
		return (int) ((left + DAY - 1) / DAY);
	}

	/**
	 * The user's value of a preference (MAXUSERPREF); an empty string when it has none.
	 */
	public String getUserPref(String prefName, UserInfo userInfo) throws MXException, RemoteException
	{
		try
		{
			List<Object[]> rows = DBManager.query("select prefvalue from maxuserpref where userid = ? and prefname = ?",
				userInfo.getUserName(), prefName);
			// No row and a null value both give "".
			return rows.isEmpty() || rows.get(0)[0] == null ? "" : (String) rows.get(0)[0];
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	public void setUserPref(String prefName, String value, UserInfo userInfo) throws MXException, RemoteException
	{
		try
		{
			// When the update changes no row, a new row is inserted with its id from
			// maxuserprefseq.
			if (DBManager.server().update("update maxuserpref set prefvalue = ? where userid = ? and prefname = ?",
				value, userInfo.getUserName(), prefName) == 0)
				DBManager.server().update("insert into maxuserpref (userid, prefname, prefvalue, maxuserprefid)"
					+ " values (?, ?, ?, maxuserprefseq.nextval)", userInfo.getUserName(), prefName, value);
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * The labor record of the user's person in the organization, or null.
	 */
	public MboRemote getLaborForUserAndOrg(String userName, String orgId, UserInfo userInfo) throws MXException, RemoteException
	{
		MboSetRemote laborSet = getMboSet("LABOR", userInfo);
		// Values are bound through setObject so that SqlFormat formats them by the types of the
		// named attributes.
		SqlFormat sqf = new SqlFormat(userInfo, "orgid = :1 and personid in (select personid from maxuser where userid = :2)");
		sqf.setObject(1, "LABOR", "ORGID", orgId);
		sqf.setObject(2, "MAXUSER", "USERID", userName);
		laborSet.setWhere(sqf.format());
		laborSet.reset();
		// The first record is returned, or null when the set is empty.
		return laborSet.getMbo(0);
	}

	/**
	 * Narrows the set to the records of its object on the work list of the owner (a user id;
	 * the set's user when none): those with a workflow assignment of the user's person that is
	 * completed, or, when completed is false, still active.
	 */
	public void applyUserQueryList(MboSetRemote msr, String queryName, String app, String owner, boolean completed)
		throws MXException, RemoteException
	{
		UserInfo ui = msr.getUserInfo();
		// An empty owner falls back to the set's user just like null.
		String user = owner == null || owner.length() == 0 ? ui.getUserName() : owner;
		// The set's unique id column is matched against the assignment's ownerid.
		SqlFormat sqf = new SqlFormat(ui, msr.getMboSetInfo().getUniqueIDName() + " in (select ownerid from wfassignment"
			+ " where ownertable = :1 and assignstatus = :2 and assigncode in (select personid from maxuser where userid = :3))");
		sqf.setObject(1, "WFASSIGNMENT", "OWNERTABLE", msr.getName());
		sqf.setObject(2, "WFASSIGNMENT", "ASSIGNSTATUS", completed ? "COMPLETE" : "ACTIVE");
		sqf.setObject(3, "MAXUSER", "USERID", user);
		msr.setWhere(sqf.format());
		msr.reset();
	}

	public SigOptionCache getSigCache() throws MXException, RemoteException
	{
		return SigOptionCache.getInstance();
	}
}
