/*
 * Runs a scheduled directory synchronization by handing the work to an LdapSyncTask, which this
 * cron task builds on first use and then drives on every run. On the first cronAction, or the
 * first after stop, initSyncSettings builds the task from the cron task name and instance name. It
 * loads the task's LoadSyncSettings over a borrowed database connection and applies the
 * mxe.LDAPMaxErrors property. Only full success sets syncSettingsInitialized, so a failed load is
 * tried again on the next run. Each cronAction then borrows a fresh connection for the run-as
 * user, gives it to the task with the loggers and user, calls performTask and copies back the
 * task's history message.
 */
package psdi.security.ldap;

import java.rmi.RemoteException;
import java.sql.Connection;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.MboRemote;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;

public class LdapSyncCronTask extends SimpleCronTask
{	
	/**
	 * Set only at the end of a successful initSyncSettings and cleared by stop; cronAction reads
	 * it to decide whether the task must be rebuilt before running.
	 */
	private boolean syncSettingsInitialized = false;
	/**
	 * Built by initSyncSettings and reused across runs; stays null if construction fails, which
	 * the error handlers check before asking it for its logger.
	 */
	private LdapSyncTask task = null;
    /**
     * These starting values are fetched again at the start of initSyncSettings and cronAction, so
     * the task always receives the loggers current at that run.
     */
    MXLogger logger = (MXLogger)getCronTaskLogger();
	MXLogger sqlLogger = (MXLogger)getCronTaskSqlLogger();
	
	public LdapSyncCronTask()
	{
	}
	
	/**
	 * Nothing is set up here; loading waits for the first cronAction, where a failure is logged
	 * and retried on later runs.
	 */
	public void init()
	{
	}

	public void stop()
	{
		super.stop();
		// Clearing the flag makes the next cronAction rebuild the task and reload its settings.
		syncSettingsInitialized = false;
	}
	
	/**
	 * Errors are logged, not thrown, so a caller learns of failure only because
	 * syncSettingsInitialized stays false.
	 */
	protected void initSyncSettings() throws RemoteException 
	{
		DBManager dbManager = null;
		ConnectionKey ck = null;
		Connection con = null;
		UserInfo userInfo = null;

		try {
			logger = getCronTaskLogger();
			sqlLogger = (MXLogger)getCronTaskSqlLogger();
			try
			{
				// A RemoteException from reading the instance name is wrapped so it reaches the
				// LdapSyncException handler below.
				task = new LdapSyncTask(getName(),getCrontaskInstance().getString("INSTANCENAME"));
			}
			catch (RemoteException re)
			{
				throw new LdapSyncException(re);
			}
		    task.setLogger(logger);
			task.setSqlLogger(sqlLogger);
			dbManager = MXServer.getMXServer().getDBManager();
	
			userInfo = getRunasUserInfo();
			ck = new ConnectionKey(userInfo);
			// This connection serves only the settings load and is freed in the finally block;
			// cronAction borrows its own for each run.
			con = dbManager.getConnection(ck);		
			
			LoadSyncSettingsLoader ls = new LoadSyncSettingsLoader(con, userInfo);
			// Settings are looked up by the task name and instance name given to the LdapSyncTask
			// constructor above.
			LoadSyncSettings lsettings = (LoadSyncSettings) ls.load(task.getTaskName(),task.getTaskInstanceName());
			
			task.init(lsettings);
			// An absent or empty property leaves maxErrors unchanged, and a value that is not an
			// integer, such as "ten", is dropped by the empty catch. maxErrors is static, so one
			// value applies to every synchronizer in the JVM.
			String propVal = MXServer.getMXServer().getProperty("mxe.LDAPMaxErrors", userInfo);
			if(propVal != null && !propVal.equals(""))
			{
				try
				{
					AbstractLdapSynchronizer.maxErrors = new Integer(propVal);
				}
				catch(Exception e)
				{
					//if there was a problem setting the property, then will just use default
				}
			}
			// Reached only when every step above completed without throwing.
			syncSettingsInitialized = true;
		}
		catch(LdapSyncException le)
		{
			if(logger != null) 
			{
				if(logger.isErrorEnabled())
				{
					logger.error(new MXSystemException("system", "ldapsynccrontask01").getMessage(),le);
				}
			}
			else
			{
				System.err.println(new MXSystemException("system", "ldapsynccrontask01").getMessage());
				le.printStackTrace();
			}
		}
		catch ( Throwable t) {
			// When the task exists, its logger replaces the field so the error goes where the task
			// itself logs.
			if (task != null) {
				logger = task.getLogger();
			}
			if(logger != null) 
			{
				if(logger.isErrorEnabled())
				{
					logger.error(new MXSystemException("system", "ldapsynccrontask01").getMessage(),t);
				}
			}
			else
			{
				System.err.println(new MXSystemException("system", "ldapsynccrontask01").getMessage());
				t.printStackTrace();
			}
		}
		
		finally
		{
			if (con != null)
			{
				// The connection is returned by its key, and only if one was obtained; dbManager
				// is always set before con is.
				dbManager.freeConnection(ck);
			}
		}
	}

	/*
	 * Parameters for this crontask:
	 * GroupMapping
	 * UserMapping
	 * SynchParameter
	 * SynchAdapter
	 * SynchClass
	 * Credential
	 * Principal
	 * SSLEnabled
	 * Port
	 * Host
	 */   
	public CrontaskParamInfo[] getParameters() throws MXException, RemoteException
	{
		// Parameter metadata comes from three parallel arrays read at the same index, so a new
		// name needs a default and a description at the same position.
		try {
			String[] names = {
				"GroupMapping",
				"UserMapping",
				"SynchParameter",
				"SynchAdapter",
				"SynchClass",
				"Credential",
				"Principal",
				"SSLEnabled",
				"Port",
				"Host"};
			// The first two defaults are XML documents that map directory group and user entries
			// to MAXGROUP and GROUPUSER, and to MAXUSER, PERSON, PHONE and EMAIL columns. The rest
			// are plain strings, with Credential left empty.
			String[] defs = {
	"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
	+"<!DOCTYPE ldapsync SYSTEM \"ldapgroup.dtd\">"
	+"<ldapsync>"
	+"    <group>"
	+"        <basedn>ou=allmaximogroups,dc=mydomain,dc=com</basedn>"
	+"        <filter>(&amp;(objectCategory=Group)(objectClass=group))</filter>"
	+"        <scope>subtree</scope>"
	+"        <attributes>"
	+"            <attribute>sAMAccountName</attribute>"
	+"            <attribute>description</attribute>"
	+"            <attribute>memberOf</attribute>"
	+"        </attributes>"
	+"        <datamap>"
	+"            <table name=\"MAXGROUP\">"
	+"                <keycolumn name=\"GROUPNAME\" type=\"UPPER\">sAMAccountName</keycolumn>"   
	+"                <column name=\"DESCRIPTION\" type=\"ALN\">description</column>"
	+"            </table>"
	+"        </datamap>"
	+"        <memberdatamap>"
	+"            <membertable name=\"GROUPUSER\">"
	+"                <keycolumn name=\"GROUPNAME\" type=\"UPPER\">sAMAccountName</keycolumn>"
	+"                <membercolumn name=\"USERID\" type=\"UPPER\">"
	+"                    <member>member</member>"
	+"                    <memberuser>sAMAccountName</memberuser>"
	+"                    <membergroup>sAMAccountName</membergroup>"
	+"                </membercolumn>"
	+"                <column name=\"GROUPUSERID\" type=\"INTEGER\">{:uniqueid}</column>"
	+"            </membertable>"
	+"        </memberdatamap>"
	+"    </group>"
	+"</ldapsync>"
	,
	"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
	+"<!DOCTYPE ldapsync SYSTEM \"ldapuser.dtd\">"
	+"<ldapsync>"
	+"<user>"
	+" <basedn>ou=allmaximousers,dc=mydomain,dc=com</basedn>"
	+" <filter>(&amp;(objectCategory=person)(objectClass=user))</filter>"
	+" <scope>subtree</scope>"
	+" <attributes>"
	+"  <attribute>sAMAccountName</attribute>"
	+"  <attribute>givenName</attribute>"
	+"  <attribute>sn</attribute>"
	+"  <attribute>displayName</attribute>"
	+"  <attribute>streetAddress</attribute>"
	+"  <attribute>homePhone</attribute>"
	+"  <attribute>memberOf</attribute>"
	+"  <attribute>telephoneNumber</attribute>"
	+"  <attribute>mail</attribute>"
	+"  <attribute>st</attribute>"
	+"  <attribute>postalCode</attribute>"
	+"  <attribute>c</attribute>"
	+"  <attribute>l</attribute>"
	+" </attributes>"
	+" <datamap>"
	+"  <table name=\"MAXUSER\">"
	+"   <keycolumn name=\"USERID\" type=\"UPPER\">sAMAccountName</keycolumn>"
	+"   <column name=\"LOGINID\" type=\"ALN\">sAMAccountName</column>"
	+"   <column name=\"PERSONID\" type=\"UPPER\">sAMAccountName</column>"
	+"  </table>"
	+"  <table name=\"PERSON\">"
	+"   <keycolumn name=\"PERSONID\" type=\"UPPER\">sAMAccountName</keycolumn>"
	+"   <column name=\"FIRSTNAME\" type=\"ALN\">givenName</column>"
	+"   <column name=\"LASTNAME\" type=\"ALN\">sn</column>"
	+"   <column name=\"DISPLAYNAME\" type=\"ALN\">displayName</column>"
	+"   <column name=\"ADDRESSLINE1\" type=\"ALN\">streetAddress</column>"
	+"   <column name=\"STATEPROVINCE\" type=\"ALN\">st</column>"
	+"   <column name=\"CITY\" type=\"ALN\">l</column>"
	+"   <column name=\"POSTALCODE\" type=\"ALN\">postalCode</column>"
	+"   <column name=\"COUNTRY\" type=\"ALN\">c</column>"
	+"   <column name=\"STATUSDATE\" type=\"ALN\">{:sysdate}</column>"
	+"  </table>"
	+"  <table allowdelete=\"true\" name=\"PHONE\">"
	+"   <keycolumn name=\"PERSONID\" type=\"UPPER\">sAMAccountName</keycolumn>"
	+"   <keycolumn name=\"TYPE\" type=\"ALN\">{Work}</keycolumn>"
	+"   <keycolumn name=\"ISPRIMARY\" type=\"YORN\">{1}</keycolumn>"
	+"   <column name=\"PHONENUM\" required=\"true\" type=\"ALN\">telephoneNumber</column>"
	+"  </table>"
	+"  <table allowdelete=\"true\" name=\"PHONE\">"
	+"   <keycolumn name=\"PERSONID\" type=\"UPPER\">sAMAccountName</keycolumn>"
	+"   <keycolumn name=\"TYPE\" type=\"ALN\">{Home}</keycolumn>"
	+"   <keycolumn name=\"ISPRIMARY\" type=\"YORN\">{0}</keycolumn>"
	+"   <column name=\"PHONENUM\" required=\"true\" type=\"ALN\">homePhone</column>"
	+"  </table>"
	+"  <table allowdelete=\"true\" name=\"EMAIL\">"
	+"   <keycolumn name=\"PERSONID\" type=\"UPPER\">sAMAccountName</keycolumn>"
	+"   <keycolumn name=\"TYPE\" type=\"ALN\">{Work}</keycolumn>"
	+"   <keycolumn name=\"ISPRIMARY\" type=\"YORN\">{1}</keycolumn>"
	+"   <column name=\"EMAILADDRESS\" required=\"true\" type=\"ALN\">mail</column>"
	+"  </table>"
	+" </datamap>"
	+"</user>"
	+"</ldapsync>"
	,
				"globalcatalogport=3268",
				"psdi.security.ldap.DefaultLdapSyncAdapter",
				"psdi.security.ldap.ads.ActiveDirectorySynchronizer",
				"",
				"cn=principaluser,dc=mydomain,dc=com",
				"0",
				"389",
				"myldapserverhost"};
			// Each pair is a message group and key, passed as-is to setDescription.
			String descriptions[][] = {
                {"system", "CronParamGroup"}, {"system", "CronParamUser"}, {"system", "CronParamSyncParam"}, {"system", "CronParamSyncAdapter"},
				{"system", "CronParamSyncClass"}, {"system", "CronParamCredential"}, {"system", "CronParamPrincipal"}, {"system", "CronParamSSL"},
                {"system", "CronParamPort"}, {"system", "CronParamHost"}};
			
			CrontaskParamInfo ret[] = new CrontaskParamInfo[names.length];		
			
			// The loop runs over names.length; a shorter defs or descriptions array would throw
			// and land in the catch, which returns null.
			for (int i = 0; i < names.length; i ++ ) {
				ret[i] = new CrontaskParamInfo();
				ret[i].setName(names[i]);
				ret[i].setDefault(defs[i]);
				ret[i].setDescription(descriptions[i][0], descriptions[i][1]);
				
			}
			return ret;
		} catch ( Exception e ) {
			if ( getCronTaskLogger().isErrorEnabled() ) {
				getCronTaskLogger().error(e);
			}
			return null;
		}
	}
	
	public void cronAction()
	{
		Connection con = null;
		DBManager dbManager = null;
		ConnectionKey ck = null;

		// Cleared first, so a run that fails before the task reports anything leaves no history
		// message behind.
		setCronTaskHistoryMsg(null);

		try {
			logger = getCronTaskLogger();
			sqlLogger = (MXLogger)getCronTaskSqlLogger();
			if ( !syncSettingsInitialized ) {
				initSyncSettings();
				// A failed initialization has already logged its error; this run is skipped and
				// the next scheduled run tries again.
				if ( !syncSettingsInitialized ) {
					return;
				}
			}
			dbManager = MXServer.getMXServer().getDBManager();

			UserInfo userInfo = getRunasUserInfo();
			ck = new ConnectionKey(userInfo);
			// A new connection is borrowed for each run and freed in the finally block, so the
			// task's connection is valid only until performTask returns.
			con = dbManager.getConnection(ck);
		    task.setLogger(logger);
			task.setSqlLogger(sqlLogger);
			task.setConnection(con);
			task.setUserInfo(userInfo);
			task.performTask();
			// Copied here on success; the catch below also copies it when the task set one before
			// failing.
			setCronTaskHistoryMsg(task.getCronTaskHistoryMsg());
		}
		catch ( Throwable t) {
			// Only the task's logger is tried here; without a task the message and stack trace go
			// to standard error.
			MXLogger mxlogger = null;
			if (task != null) {
				mxlogger = task.getLogger();
			}
			if(mxlogger != null) 
			{
				if(mxlogger.isErrorEnabled() )
				{
					mxlogger.error(new MXSystemException("system", "ldapsynccrontask01").getMessage(),t);
				}
			}
			else
			{
				System.err.println(new MXSystemException("system", "ldapsynccrontask01").getMessage());
				t.printStackTrace();
			}		
			
			if ( task != null && task.getCronTaskHistoryMsg() != null) {
				setCronTaskHistoryMsg(task.getCronTaskHistoryMsg());
			}
		}
		
		finally
		{
			if (con != null)
			{
				dbManager.freeConnection(ck);
			}
		}
	}
	
	public String getName()
	{
		// Fixed name, also passed as the task name when initSyncSettings builds the LdapSyncTask.
		return "LDAPSYNC";
	}
	
	/**
	 * Created on the first request and reused from then on.
	 */
	MboRemote parameterValidationMbo = null;

	public MboRemote getParameterValidationMbo(CrontaskInstanceRemote instance) throws MXException, RemoteException
	{
		if ( parameterValidationMbo == null ) {
			// A new ldapsynccronparm Mbo is added using the requesting instance's user; later
			// calls return this same Mbo whatever instance is passed.
			parameterValidationMbo = MXServer.getMXServer().getMboSet("ldapsynccronparm",instance.getUserInfo()).add();
		}
		return parameterValidationMbo;
	}
}
