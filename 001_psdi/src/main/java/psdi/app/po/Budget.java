/*
 * Keeps a budget record that rolls transaction amounts into budget lines. It sets field
 * editability from status, builds budget lines from the cross product of its analysis axes' codes,
 * and runs the budget update. The update applies each rule to the transactions in the budget
 * period and records a flag per counted transaction. On later runs it adds only the change since
 * each flag was written, and it backs out flags whose transaction row no longer exists. During an
 * update, per-run maps and lookup caches are shared between the methods and are cleared again at
 * the end.
 */
package psdi.app.po;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class Budget extends StatefulMbo implements BudgetRemote
{
	/**
	 * Audit fields written only by add and save with NOACCESSCHECK, so users never edit them
	 * directly.
	 */
	private static final String[] ALWAYS_READONLY = { "CREATEDBY", "CREATEDATE", "CHANGEDBY", "CHANGEDATE" };
	/**
	 * Marked required on every call to setFieldEditibilityFlags, whatever the status.
	 */
	private static final String[] ALWAYS_REQUIRED = { "calcstart", "calcend", "SUPERVISOR" };
	private static final String BUDGET_LOGGER = "maximo.application.BUDGET";

	MXLogger logger = MXLoggerFactory.getLogger(BUDGET_LOGGER);

	/**
	 * Per-run map from budget flag id to the amount change found for it in the flagged-transaction
	 * pass; created at the start of updateBudget and set to null at its end.
	 */
	private Map<Long, Double> modifyFlagAmounts;
	/**
	 * Per-run map from budget flag id to the current rowstamp of its transaction, handed to
	 * updateFlag together with the amount change.
	 */
	private Map<Long, String> modifyFlagRowstamp;
	/**
	 * Per-run set of flag ids whose transaction row is gone; their amounts are reversed from the
	 * lines and the flags are deleted.
	 */
	private Set<Long> flagsToRemove;
	/**
	 * Rules of the current update keyed by unique id, so an orphaned flag's BUDGETRULEID can find
	 * its operator and type.
	 */
	private Map<Long, BudgetRuleRemote> rules;

	/**
	 * Lazy cache of budget lines, keyed both by budget code and by "ID=" plus the line's unique
	 * id; filled on first lookup and reset at the start and end of updateBudget.
	 */
	Map<String, BudgetLineRemote> fastBudgetLinesAccess;
	/**
	 * Lazy flag caches, one keyed by flag unique id and one keyed by a composite string; both are
	 * built by whichever findBudgetFlagFor overload runs first.
	 */
	Map<Long, BudgetFlagRemote> fastBudgetFlagsAcessUID;
	Map<String, BudgetFlagRemote> fastBudgetFlagsAcessIDS;

	public Budget(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	@Override
	public void init() throws MXException
	{
		// Only records read from the database get their flags here; new records get them at the
		// end of add, after the defaults are in place.
		super.init();
		if (!toBeAdded())
		{
			setFieldEditibilityFlags();
		}
	}

	@Override
	public void add() throws MXException, RemoteException
	{
		// The creator and changer stamps are set together so a new budget starts with matching
		// audit values.
		super.add();
		this.setValue("CREATEDBY", getUserInfo().getPersonId(), MboConstants.NOACCESSCHECK);
		this.setValue("CREATEDATE", MXServer.getMXServer().getDate(), MboConstants.NOACCESSCHECK);
		// DRAFT is the internal value; the translator turns it into the external synonym for this
		// site before storing it.
		this.setValue("STATUS", getTranslator().toExternalDefaultValue(getStatusListName(), "DRAFT", this));
		this.setValue("CHANGEDBY", getUserInfo().getPersonId(), MboConstants.NOACCESSCHECK);
		this.setValue("CHANGEDATE", MXServer.getMXServer().getDate(), MboConstants.NOACCESSCHECK);
		setFieldEditibilityFlags();
	}

	protected void setFieldEditibilityFlags() throws MXException
	{
		// Both flag arrays are set again on every call, so each status pass starts from the same
		// baseline.
		setFieldFlag(ALWAYS_READONLY, MboConstants.READONLY, true);
		setFieldFlag(ALWAYS_REQUIRED, MboConstants.REQUIRED, true);

		try
		{
			// The period is given either by FINANCIALPERIOD or by YEAR, and each becomes required
			// only while the other and both calculation dates are empty; setting any one of them
			// clears the requirement on the other.
			setFieldFlag("FINANCIALPERIOD", MboConstants.REQUIRED, isNull("YEAR") && isNull("calcstart") && isNull("calcend"));
			setFieldFlag("YEAR", MboConstants.REQUIRED, isNull("FINANCIALPERIOD") && isNull("calcstart") && isNull("calcend"));
		}
		catch (RemoteException e)
		{
		}

		// Once saved, the budget number and site identify the record and lines, so they are
		// locked.
		if (!toBeAdded())
		{
			setFieldFlag("BUDGETNUM", MboConstants.READONLY, true);
			setFieldFlag("SITEID", MboConstants.READONLY, true);
		}

		try
		{
			// Approved and cancelled budgets freeze the supervisor and every period field, because
			// the lines and flags depend on them.
			if (isApproved())
			{
				setFieldFlag("SUPERVISOR", MboConstants.READONLY, true);
				setFieldFlag("FINANCIALPERIOD", MboConstants.READONLY, true);
				setFieldFlag("YEAR", MboConstants.READONLY, true);
				setFieldFlag("calcstart", MboConstants.READONLY, true);
				setFieldFlag("calcend", MboConstants.READONLY, true);
			}
			else if (isCancelled())
			{
				setFieldFlag("SUPERVISOR", MboConstants.READONLY, true);
				setFieldFlag("FINANCIALPERIOD", MboConstants.READONLY, true);
				setFieldFlag("YEAR", MboConstants.READONLY, true);
				setFieldFlag("calcstart", MboConstants.READONLY, true);
				setFieldFlag("calcend", MboConstants.READONLY, true);
				// A cancelled budget keeps its period locked but can still be deleted.
				this.setFlag(NODELETE, false);
			}
			else if (isClosed())
			{
				// A closed budget is read-only as a whole, not field by field.
				this.setFlag(MboConstants.READONLY, true);
			}
		}
		catch (RemoteException e)
		{
		}
	}

	@Override
	protected void save() throws MXException, RemoteException
	{
		// Once a budget has been created, it is necessary to save the axis
		// choices
		// if no axis is defined, the budget analysis can't by run
		if (getBudgetAnalysisAxes().count() == 0)
		{
			throw new MXApplicationException("budget", "axisRequired");
		}

		// Stamped on every save so the changer fields track the last writer.
		this.setValue("CHANGEDBY", getUserInfo().getPersonId(), MboConstants.NOACCESSCHECK);
		this.setValue("CHANGEDATE", MXServer.getMXServer().getDate(), MboConstants.NOACCESSCHECK);
		super.save();
	}

	@Override
	public void delete(long accessModifier) throws MXException, RemoteException
	{
		// Lines, flags and axes are removed before the budget row, so no child row is left
		// pointing at a deleted budget.
		getMboSet("BUDGETLINES").deleteAll(accessModifier);
		getMboSet("FLAGS").deleteAll(accessModifier);
		getMboSet("BUDGETANALYSISAXIS").deleteAll(accessModifier);
		// Delete the status history for this budget.
		getStatusHistory().deleteAll(accessModifier);
		super.delete(accessModifier);
	}

	@Override
	public MboRemote duplicate() throws MXException, RemoteException
	{
		// The copy comes from this record's own set, so it goes through that set's add path before
		// the header values below are copied.
		BudgetRemote res = (BudgetRemote) getThisMboSet().add();

		res.setValue("DESCRIPTION", this.getString("DESCRIPTION"));
		res.setValue("ORGID", this.getOrgID());
		res.setValue("YEAR", this.getString("YEAR"));
		res.setValue("FINANCIALPERIOD", this.getString("FINANCIALPERIOD"));
		res.setValue("SUPERVISOR", this.getSupervisor());
		// A null SITEID is left unset on the copy rather than copied as an empty value.
		if (!isNull("SITEID"))
		{
			res.setValue("SITEID", this.getSiteID());
		}

		BudgetAnalysisAxisNumberSetRemote axisNumbers = this.getBudgetAnalysisAxes();
		BudgetAnalysisAxisNumberSetRemote resAxes = res.getBudgetAnalysisAxes();
		// Resetting the filters and the position makes the loop walk every axis, not just the ones
		// left by an earlier query.
		axisNumbers.reset();
		axisNumbers.resetQbe();
		for (BudgetAnalysisAxisNumberRemote axisNumber = (BudgetAnalysisAxisNumberRemote) axisNumbers.moveFirst(); axisNumber != null; axisNumber = (BudgetAnalysisAxisNumberRemote) axisNumbers
				.moveNext())
		{
			BudgetAnalysisAxisNumberRemote newAxis = (BudgetAnalysisAxisNumberRemote) resAxes.add();
			// Source and target field lists are the same, so each listed field is copied onto the
			// field of the same name.
			newAxis.copyValue(axisNumber, BudgetAnalysisAxisNumberSetRemote.FIELDS_TO_COPY, BudgetAnalysisAxisNumberSetRemote.FIELDS_TO_COPY, 0L);
		}

		BudgetLineSetRemote lines = this.getLines();
		BudgetLineSetRemote resLines = res.getLines();
		lines.reset();
		lines.resetQbe();
		for (BudgetLineRemote line = (BudgetLineRemote) lines.moveFirst(); line != null; line = (BudgetLineRemote) lines.moveNext())
		{
			BudgetLineRemote newLine = (BudgetLineRemote) resLines.add();
			// Only the budgeted amount fields and the code and description are copied, so amounts
			// accumulated by updates are not carried over.
			newLine.copyValue(line, BudgetLineRemote.BUDGETED_FIELDS, BudgetLineRemote.BUDGETED_FIELDS, 0L);
			newLine.copyValue(line, new String[] { "BUDGETCODE", "DESCRIPTION" }, new String[] { "BUDGETCODE", "DESCRIPTION" }, 0L);
		}

		return res;
	}

	public String getBudgetNum() throws RemoteException, MXException
	{
		return this.getString("BUDGETNUM");
	}

	protected boolean canUpdateBudget() throws RemoteException, MXApplicationException, MXException
	{
		// Throws instead of returning false; callers rely on the exception to stop the update.
		if (!isApproved())
		{
			throw new MXApplicationException("budget", "notApproved");
		}

		// One rule associated with every analysis axis is enough; the rest are checked again, one
		// by one, in treatRule.
		BudgetRuleSetRemote rules = getRules();
		BudgetAnalysisAxisNumberSetRemote axes = getBudgetAnalysisAxes();
		for (BudgetRuleRemote rule = (BudgetRuleRemote) rules.moveFirst(); rule != null; rule = (BudgetRuleRemote) rules.moveNext())
		{
			if (rule.hasAllAssociationForAxes(axes))
			{
				return true;
			}
		}

		// Reached only when no rule covers all axes, including when there are no rules.
		throw new MXApplicationException("budget", "assocMissing");
	}

	/**
	 * First, there is a list of differences to make :
	 * 
	 * - The system begins to parse the rules associated with the budget, - For
	 * each Rule : - Selects all the rule transactions that are found in the
	 * period. - For each transaction, finds the budget code and associate the
	 * value to the budgetline. - Prepares a list of difference flags to modify.
	 * 
	 * Then, there is a list of updates to transactions to make
	 * 
	 * - Selects all the rule transactions that have a flag for this budget. -
	 * Remove all the differences found above.
	 * 
	 * @throws RemoteException
	 * @throws MXException
	 */
	public void updateBudget() throws RemoteException, MXException
	{
		// Start time for the elapsed-time info message at the end.
		long execTime = System.currentTimeMillis();

		// The boolean result is not needed; a failed check throws and aborts before any line
		// changes.
		canUpdateBudget();

		BudgetLineSetRemote lineSet = getLines();
		// Large-update mode lets the many addAmount calls on lines be written together by
		// executeLargeUpdate at the end.
		lineSet.setFlag(DISCARDABLE, true);
		lineSet.reset();
		lineSet.setRunningLargeUpdate(true);

		// Caches from an earlier run may hold stale lines or flags, so they are rebuilt on first
		// use.
		fastBudgetLinesAccess = null;
		fastBudgetFlagsAcessIDS = null;
		fastBudgetFlagsAcessUID = null;

		modifyFlagAmounts = new HashMap<Long, Double>();
		modifyFlagRowstamp = new HashMap<Long, String>();
		flagsToRemove = new HashSet<Long>();

		this.rules = new HashMap<Long, BudgetRuleRemote>();

		BudgetRuleSetRemote rules = getRules();
		rules.reset();
		rules.resetQbe();
		for (BudgetRuleRemote rule = (BudgetRuleRemote) rules.moveFirst(); rule != null; rule = (BudgetRuleRemote) rules.moveNext())
		{
			// Registered before treatRule so the orphan pass below can map each flag's rule id
			// back to the rule.
			this.rules.put(rule.getUniqueIDValue(), rule);
			treatRule(rule);
		}

		rules.close();

		// Now update the flags.
		for (Long l : modifyFlagAmounts.keySet())
		{
			// Each entry holds the delta computed in treatRule's flagged pass, applied to the flag
			// together with the transaction's current rowstamp.
			Double amount = modifyFlagAmounts.get(l);
			String rowstamp = modifyFlagRowstamp.get(l);
			BudgetFlagRemote flag = findBudgetFlagFor(l);
			flag.updateFlag(amount, rowstamp);
		}

		// Now find the flags whose transactions no longer exist
		// Get the distinct objects that have budget flags on them.
		try
		{
			// Raw JDBC is used because the orphan check needs a NOT EXISTS join against each
			// transaction table named in the flags.
			Connection connection = MXServer.getMXServer().getDBManager().getConnection(getUserInfo().getConnectionKey());
			PreparedStatement ps = connection.prepareStatement("select distinct transactionobject from budgetflag where budgetid = ?");

			ps.setLong(1, getUniqueIDValue());
			ResultSet rs = ps.executeQuery();

			while (rs.next())
			{
				String tableName = rs.getString(1);
				// The data dictionary supplies the unique-id column of each transaction table, for
				// example LABTRANS with its LABTRANSID column, so the subquery can match
				// budgetflag.transactionid against it.
				String uniqueIdName = MXServer.getMXServer().getMaximoDD().getMboSetInfo(tableName).getUniqueIDName();
				// Get all the budget flags for this object that do not exist in
				// the transaction table.
				String sql = "select budgetflagid FROM budgetflag WHERE budgetid = ? AND transactionobject = ? AND NOT EXISTS (SELECT * FROM " + tableName + " WHERE budgetflag.transactionid = "
						+ tableName + "." + uniqueIdName + " )";

				// The table name comes from the stored transactionobject values, while the budget
				// id and object name are bound as parameters.
				PreparedStatement flgs = connection.prepareStatement(sql);
				flgs.setLong(1, getUniqueIDValue());
				flgs.setString(2, tableName.toUpperCase());

				ResultSet rsFlags = flgs.executeQuery();

				// The budget line is decremented and the flag removed in the
				// loop below.
				while (rsFlags.next())
				{
					// Only the ids are collected here; the reversal needs the flag and line
					// objects, which are looked up through the caches.
					flagsToRemove.add(rsFlags.getLong(1));
				}

				rsFlags.close();
				flgs.close();
			}
			rs.close();
			ps.close();
			MXServer.getMXServer().getDBManager().freeConnection(getUserInfo().getConnectionKey());
		}
		catch (SQLException e)
		{
			// TODO handle exception correctly
			e.printStackTrace();
		}

		// Now delete the flags that no longer correspond to transactions.
		for (Long l : flagsToRemove)
		{
			// A flag lookup by unique id; the line is then found through the "ID=" key of the line
			// cache.
			BudgetFlagRemote flag = findBudgetFlagFor(l);
			BudgetLineRemote line = findBudgetLineFor("ID=" + flag.getLong("BUDGETLINEID"));
			BudgetRuleRemote rule = this.rules.get(flag.getLong("BUDGETRULEID"));

			// A removed transaction is undone with the opposite operation: an adding rule
			// subtracts the flagged amount, a subtracting rule adds it back.
			if (rule.getOperator() == BudgetRuleRemote.Operator.ADDITION)
			{
				line.substractAmount(rule.getType(), flag.getTransactionAmount());
			}
			else if (rule.getOperator() == BudgetRuleRemote.Operator.SUBSTRACTION)
			{
				line.addAmount(rule.getType(), flag.getTransactionAmount());
			}
			flag.delete();
		}

		// Leaving large-update mode first, then executing, writes all line amount changes made
		// during the run.
		lineSet.setRunningLargeUpdate(false);
		lineSet.executeLargeUpdate();

		lineSet.setFlag(DISCARDABLE, false);
		lineSet.reset();

		// The per-run maps and caches are dropped so the next run cannot see this run's state.
		flagsToRemove = null;
		modifyFlagAmounts = null;
		modifyFlagRowstamp = null;

		if (fastBudgetLinesAccess != null)
		{
			fastBudgetLinesAccess.clear();
			fastBudgetLinesAccess = null;
		}
		if (fastBudgetFlagsAcessIDS != null)
		{
			fastBudgetFlagsAcessIDS.clear();
			fastBudgetFlagsAcessIDS = null;
		}
		if (fastBudgetFlagsAcessUID != null)
		{
			fastBudgetFlagsAcessUID.clear();
			fastBudgetFlagsAcessUID = null;
		}

		if (logger.isInfoEnabled())
		{
			logger.info("End of budget update : Time to complete = " + (System.currentTimeMillis() - execTime) + "ms");
		}
	}

	protected Period getPeriod() throws RemoteException, MXException
	{
		// The period is built from both the year or financial period and the explicit calculation
		// dates; Period decides which ones define the start and end.
		String year = this.getString("YEAR");
		String financialPeriod = this.getString("FINANCIALPERIOD");
		String orgId = this.getString("ORGID");
		Date calcStart = this.getDate("calcstart");
		Date calcEnd = this.getDate("calcend");

		return new Period(year, financialPeriod, orgId, calcStart, calcEnd);
	}

	private void treatRule(BudgetRuleRemote rule) throws RemoteException, MXException
	{
		long execTime = System.currentTimeMillis();

		// Computed per rule because Period is rebuilt from the current field values each time.
		Period period = getPeriod();

		if (logger.isInfoEnabled())
		{
			logger.info("Executing rule on " + rule.getObjectName() + " of type " + rule.getOperator() + rule.getType() + "(Rule ID : " + rule.getUniqueIDValue() + ")");
		}

		// A rule without an association for every axis cannot map its transactions to a budget
		// code, so it is skipped without raising an error.
		if (!rule.hasAllAssociationForAxes(getBudgetAnalysisAxes()))
		{
			logger.info("Skipping rule because an association is missing");
			return;
		}

		// The same transaction set is first filtered to unflagged rows for the period and then
		// reused for flagged rows.
		MboSetRemote transactions = rule.getTransactions();

		// Check for procedure To call
		SqlFormat sql = new SqlFormat(rule, "budgetrulenum=:budgetrulenum and orgid=:orgid and budgetnum = :1");
		// The rule supplies budgetrulenum and orgid through the bind variables, and the budget
		// number is set as parameter 1.
		sql.setObject(1, "BUDGET", "budgetnum", this.getString("budgetnum"));
		MboSetRemote procedureSet = rule.getMboSet("$PROC", "BUDGETRULEPROC", sql.format());
		// Index 0 returns null when no procedure row matches, which selects the plain Java path
		// below.
		MboRemote procedure = procedureSet.getMbo(0);

		String whereClause = "";

		if (logger.isDebugEnabled())
		{
			logger.debug("Acquiring transactions from " + transactions.getMboSetInfo().getObjectName());
		}

		// With useforall the procedure does all the work for this rule, so neither transaction
		// pass runs here.
		if (procedure != null && procedure.getBoolean("useforall"))
		{
			callProcedure(procedure, period);
			return;
		}
		else if (procedure != null && procedure.getBoolean("usefortrans"))
		{
			// With usefortrans the procedure chooses the transaction ids into BUDGETRULEPROCTRANS;
			// each is processed and the work rows are then deleted.
			callProcedure(procedure, period);
			MboSetRemote procTransSet = procedure.getMboSet("BUDGETRULEPROCTRANS");
			for (MboRemote procTrans = procTransSet.moveFirst(); procTrans != null; procTrans = procTransSet.moveNext())
			{
				processTransaction(rule, transactions.getMboForUniqueId(procTrans.getLong("transactionid")));
			}
			procTransSet.deleteAll();
		}
		else
		{
			// The where clause limits the set to transactions in the period that have no flag yet,
			// so a transaction is never counted twice.
			whereClause = rule.getWhereClause4UnFlaggedTransactions(period);
			transactions.setWhere(whereClause);
			if (logger.isDebugEnabled())
			{
				logger.debug("Restricting transactions with SQL : " + whereClause);
			}
			// Discardable keeps the possibly large set from holding every fetched row in memory.
			transactions.setFlag(DISCARDABLE, true);
			transactions.reset();
			transactions.resetQbe();
			MboRemote transaction;
			// Index-based access ends at the first null, which is the end of the filtered set.
			for (int i = 0; (transaction = transactions.getMbo(i)) != null; i++)
			{
				processTransaction(rule, transaction);
			}
		}

		// The second pass needs an unfiltered starting point before the flagged-transaction clause
		// is set.
		transactions.reset();
		transactions.resetQbe();

		if (logger.isDebugEnabled())
		{
			logger.debug("Acquiring transactions from " + transactions.getMboSetInfo().getObjectName());
		}
		whereClause = rule.getWhereClause4FlaggedTransactions();
		transactions.setWhere(whereClause);
		if (logger.isDebugEnabled())
		{
			logger.debug("Restricting flagged transactions with SQL : " + whereClause);
		}

		getTransactionIDs();

		for (MboRemote transaction = transactions.moveFirst(); transaction != null; transaction = transactions.moveNext())
		{
			// Find the budget Line
			String budgetCode = rule.getBudgetCodeForTransaction(transaction);
			// Looks up the line by the code built from the transaction's axis values; a missing
			// entry means the transaction falls outside this budget.
			BudgetLineRemote line = findBudgetLineFor(budgetCode);

			// Skip if this transaction does not apply to this budget.
			if (line == null)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Skipping transaction " + rule.getObjectName() + "." + transaction.getUniqueIDValue() + " because it is not in the budget lines");
				}
				continue;
			}

			double amount = getAmountForTransaction(transaction, rule);
			// The key is object name, transaction id and rule id, so one transaction counted by
			// two rules has two separate flags.
			BudgetFlagRemote flag = findBudgetFlagFor(rule.getObjectName(), transaction.getUniqueIDValue(), rule.getUniqueIDValue());

			// The flag stores the amount counted last time; the delta below compares it with
			// today's value.
			double previousAmount = flag.getTransactionAmount();
			// Flagged transactions are re-read so that only the change since the last run reaches
			// the line. If a transaction was flagged at 100 and is now 130, the line gets +30 (-30
			// for a subtracting rule) and the flag is updated by the same delta.
			double delta = amount - previousAmount;

			// Add the delta amount
			line.addAmount(rule.getType(), rule.getOperator() == BudgetRuleRemote.Operator.SUBSTRACTION ? -delta : delta);
			// Add the delta to the list of changes to flags.
			modifyFlagAmounts.put(flag.getUniqueIDValue(), delta);
			// Both maps are keyed by flag id, so if the same flag appears twice in a run, the
			// later delta replaces the earlier one.
			modifyFlagRowstamp.put(flag.getUniqueIDValue(), ((Mbo) transaction).getRowStamp());

			if (logger.isDebugEnabled())
			{
				logger.debug("Amount of the transaction " + rule.getObjectName() + "." + transaction.getUniqueIDValue() + " : " + amount);
			}
		}

		if (logger.isInfoEnabled())
		{
			logger.info("End of the rule execution : Time to complete = " + (System.currentTimeMillis() - execTime) + "ms");
		}
	}

	private void processTransaction(BudgetRuleRemote rule, MboRemote transaction) throws RemoteException, MXException
	{
		// getMboForUniqueId can return null for an id listed by the procedure, and such ids are
		// ignored.
		if (transaction == null)
		{
			return;
		}

		String budgetCode = rule.getBudgetCodeForTransaction(transaction);
		// Transactions whose budget code has no line are not counted and get no flag.
		BudgetLineRemote line = findBudgetLineFor(budgetCode);
		if (line == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Skipping transaction " + rule.getObjectName() + "." + transaction.getUniqueIDValue() + " because it is not in the budget lines");
			}
			return;
		}
		Double amount = getAmountForTransaction(transaction, rule);
		if (logger.isDebugEnabled())
		{
			logger.debug("Amount of the transaction " + rule.getObjectName() + "." + transaction.getUniqueIDValue() + " : " + amount);
		}

		// The full amount is applied here, unlike the delta used in the flagged pass, because the
		// transaction has not been counted before.
		if (rule.getOperator() == BudgetRuleRemote.Operator.ADDITION)
		{
			line.addAmount(rule.getType(), amount);
		}
		else if (rule.getOperator() == BudgetRuleRemote.Operator.SUBSTRACTION)
		{
			line.substractAmount(rule.getType(), amount);
		}

		// The flag is written after the line change so the next run sees it as already counted at
		// this amount.
		addFlag(transaction, line, rule, amount);
	}

	private void callProcedure(MboRemote procedure, Period period) throws RemoteException, MXException
	{
		Connection con = null;
		CallableStatement cstmt = null;
		try
		{
			con = getMboServer().getDBConnection(getUserInfo().getConnectionKey());
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strQuery = null;
			// The call syntax depends on the platform: SQL Server takes exec with a bare parameter
			// list, and the others take the JDBC call escape.
			int dbType = MXServer.getMXServer().getDBPlatform();
			String procName = procedure.getString("procname");
			// The name is concatenated into the call text, so it is checked first; a rejected name
			// goes through the same SQLException path as a failed call.
			if (!isProcedureName(procName))
			{
				throw new SQLException("Invalid procedure name: " + procName);
			}

			if (dbType == DBManager.DBSQLSERVER)
				strQuery = "{exec " + procName + " ?,?,?,?,? }";
			else
				strQuery = "{call " + procName + "(?,?,?,?,?)}";
			cstmt = con.prepareCall(strQuery);
			cstmt.setString(1, procedure.getString("budgetnum"));
			cstmt.setString(2, procedure.getString("budgetrulenum"));
			cstmt.setString(3, procedure.getString("orgid"));
			// The dates are passed as strings in the yyyy-MM-dd HH:mm:ss form, so the procedure
			// gets the period bounds without needing a date type.
			cstmt.setString(4, simpleDateFormat.format(period.getStartDate()));
			cstmt.setString(5, simpleDateFormat.format(period.getEndDate()));

			cstmt.execute();
			cstmt.close();

		}
		catch (SQLException e)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			System.out.println(sw.toString());
			// Any SQL failure, including a rejected name, leaves as an MXSystemException and stops
			// the update.
			throw new MXSystemException("system", "sql", e);
		}
		finally
		{
			try
			{
				if (cstmt != null)
					cstmt.close();
			}
			catch (Exception e)
			{
				// Nothing to do.
			}
			// The connection is freed whether or not the call succeeded, matching the
			// getDBConnection above.
			getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
		}
	}

	/**
	 * Accepts one or more dot-separated parts, each made only of letters, digits, _, $, # or @;
	 * for example "sch.proc_1" passes, while "proc;x", "a..b" and "" fail.
	 */
	private static boolean isProcedureName(String name)
	{
		if (name == null || name.length() == 0)
		{
			return false;
		}
		// The -1 limit keeps trailing empty parts, so a name ending in a dot is rejected rather
		// than trimmed.
		for (String part : name.split("\\.", -1))
		{
			if (part.length() == 0)
			{
				return false;
			}
			for (int i = 0; i < part.length(); i++)
			{
				char c = part.charAt(i);
				if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#' && c != '@')
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Runs a fixed query and returns the long values of its first column; on SQLException it
	 * prints the trace and returns the ids read so far.
	 */
	private ArrayList<Long> getTransactionIDs() throws RemoteException, MXException
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		// The connection is released in finally so a failed query does not hold it.
		Connection connection = MXServer.getMXServer().getDBManager().getConnection(getUserInfo().getConnectionKey());
		try
		{
			PreparedStatement ps = connection.prepareStatement(
					"SELECT labtrans.labtransid  FROM labtrans, workorder WHERE labtrans.orgid = 'EAGLENA'  AND labtrans.siteid = 'BEDFORD'  AND labtrans.enterdate BETWEEN { d '2019-04-01' } AND { d '2019-05-01' }  AND labtrans.outside = 0  AND labtrans.labtransid NOT IN (select transactionid from budgetflag where budgetid = 4 and transactionobject =  'LABTRANS'  and budgetruleid = 1  and transactionid = labtrans.labtransid)  AND labtrans.refwo = workorder.wonum  AND labtrans.orgid = workorder.orgid  AND labtrans.siteid = workorder.siteid  AND workorder.status NOT IN (SELECT value FROM synonymdomain WHERE domainid = 'WOSTATUS' AND maxvalue = 'CAN')");
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				ids.add(rs.getLong(1));
			}
			rs.close();
			ps.close();
		}
		catch (SQLException e)
		{
			// TODO handle exception.
			e.printStackTrace();
		}
		finally
		{
			MXServer.getMXServer().getDBManager().freeConnection(getUserInfo().getConnectionKey());
		}
		return ids;
	}

	protected BudgetFlagSetRemote getFlagSet() throws RemoteException, MXException
	{
		return (BudgetFlagSetRemote) getMboSet("FLAGS");
	}

	/**
	 * Reads the rule's attribute directly from the transaction; if that throws, the transaction is
	 * fetched again in a set whose owner is the related owner record, for attributes that can only
	 * be computed with an owner, and the value is read from there.
	 */
	private Double getAmountForTransaction(MboRemote transaction, BudgetRuleRemote rule) throws RemoteException, MXException
	{
		Double amount = null;

		try
		{
			// Try to get the attribute directly.
			// Probably owned by the transaction itself.
			amount = transaction.getDouble(rule.getAttributeName());
		}
		catch (Exception e)
		{
			// The attribute is not on the transaction.
			// Let's build an MboSet for the desired attribute.
			// First, get the owner of the relationship
			MboRemote transactionOwner = transaction.getMboSet(rule.getRelation2Owner()).getMbo(0);

			// Then, get the correct uniqueidvalue
			long transactionOwnerUniqueIDValue = transactionOwner.getUniqueIDValue();

			// Get the objectname of the transactionOwner
			String transactionOwnerObjectName = transactionOwner.getThisMboSet().getMboSetInfo().getObjectName();

			// Build an ownerset of transactions owner
			MboSetRemote tmpOwnerTransactions = getMboServer().getMboSet(transactionOwnerObjectName, getUserInfo());

			// With the uniqueidvalue, get the parent.
			MboRemote tmpOwnerTransaction = tmpOwnerTransactions.getMboForUniqueId(transactionOwnerUniqueIDValue);

			// Build an mboset for the tranasactions.
			MboSetRemote tmpTransactions = getMboServer().getMboSet(rule.getObjectName(), getUserInfo());

			// Get the transaction using the original transaction's unique id
			// value.
			MboRemote tmpTransaction = tmpTransactions.getMboForUniqueId(transaction.getUniqueIDValue());

			// Set the owner
			tmpTransaction.getThisMboSet().setOwner(tmpOwnerTransaction);

			// Now that we have the owner, read the amount.
			amount = tmpTransaction.getDouble(rule.getAttributeName());
		}
		// A missing value is returned as the Double from getDouble; callers unbox it, so the value
		// from either path is used the same way.
		return amount;
	}

	public BudgetRuleSetRemote getRules() throws RemoteException, MXException
	{
		return (BudgetRuleSetRemote) getMboSet("BUDGETRULE");
	}

	/**
	 * Turns a bracketed, space-separated list of byte values into one int, big-endian: "[0 0 1 2]"
	 * gives ((0*256+0)*256+1)*256+2 = 258.
	 */
	private static int sqlServerTimeStampToInt(String sqlServertimeStamp)
	{
		// The brackets are removed first so StringTokenizer sees only numbers separated by
		// whitespace.
		if (sqlServertimeStamp.startsWith("["))
		{
			sqlServertimeStamp = sqlServertimeStamp.substring(1);
		}
		if (sqlServertimeStamp.endsWith("]"))
		{
			sqlServertimeStamp = sqlServertimeStamp.substring(0, sqlServertimeStamp.length() - 1);
		}
		// A token that is not an integer throws NumberFormatException out of addFlag.
		StringTokenizer st = new StringTokenizer(sqlServertimeStamp);

		int res = 0;

		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			int val = Integer.parseInt(token);
			// Each token moves earlier bytes up by 8 bits; with more than four tokens the leading
			// bytes drop out of the 32-bit result.
			res <<= 8;
			res += val & 0xff;
		}
		return res;
	}

	/**
	 * Creates the flag that marks a transaction as counted for this budget, rule and line, storing
	 * the amount and rowstamp used for later delta and orphan checks.
	 */
	private void addFlag(MboRemote transaction, MboRemote budgetLine, BudgetRuleRemote rule, double amount) throws RemoteException, MXException
	{

		if (logger.isDebugEnabled())
		{
			logger.debug("Creating new flag for " + rule.getObjectName() + " of type " + rule.getOperator() + rule.getType() + "(Rule ID : " + rule.getUniqueIDValue() + ") for transaction"
					+ transaction.getUniqueIDValue());
		}
		MboSetRemote flagsSet = getFlagSet();
		BudgetFlag flag = (BudgetFlag) flagsSet.add();
		flag.setValue("TRANSACTIONID", transaction.getUniqueIDValue());
		flag.setValue("BUDGETLINEID", budgetLine.getUniqueIDValue());
		flag.setValue("BUDGETRULEID", rule.getUniqueIDValue());
		flag.setValue("TRANSACTIONOBJECT", rule.getObjectName());

		// On SQL Server the rowstamp text is packed into an int before it is stored; on other
		// platforms it is stored as returned.
		if (MXServer.getMXServer().getDBPlatform() == DBManager.DBSQLSERVER)
		{
			flag.setValue("TRANSACTIONROWSTAMP", sqlServerTimeStampToInt(((Mbo) transaction).getRowStamp()));
		}
		else
		{
			flag.setValue("TRANSACTIONROWSTAMP", ((Mbo) transaction).getRowStamp());
		}
		// The full counted amount is stored so a later run can compute the delta or reverse it.
		flag.setValue("TRANSACTIONAMOUNT", amount);
	}

	/**
	 * One cache serves two lookups: budget codes from treatRule and processTransaction, and "ID="
	 * keys from the orphan loop in updateBudget.
	 */
	private BudgetLineRemote findBudgetLineFor(String budgetCode) throws RemoteException, MXException
	{
		if (fastBudgetLinesAccess == null)
		{
			fastBudgetLinesAccess = new HashMap<String, BudgetLineRemote>();
			BudgetLineSetRemote lines = getLines();

			BudgetLineRemote line = null;
			for (int i = 0; (line = (BudgetLineRemote) lines.getMbo(i)) != null; i++)
			{
				fastBudgetLinesAccess.put(line.getBudgetCode(), line);
				// The "ID=" prefix keeps unique-id keys apart from ordinary budget codes in the
				// same map.
				fastBudgetLinesAccess.put("ID=" + line.getUniqueIDValue(), line);
			}
		}

		// Returns null for a code with no line, which callers treat as outside the budget.
		return fastBudgetLinesAccess.get(budgetCode);
	}

	/**
	 * Looks up a flag by its unique id, building both flag caches from the FLAGS set on first use.
	 */
	private BudgetFlagRemote findBudgetFlagFor(long uniqueIdValue) throws RemoteException, MXException
	{
		if (fastBudgetFlagsAcessUID == null)
		{
			fastBudgetFlagsAcessUID = new HashMap<Long, BudgetFlagRemote>();
			fastBudgetFlagsAcessIDS = new HashMap<String, BudgetFlagRemote>();

			BudgetFlagSetRemote flags = getFlagSet();
			BudgetFlagRemote flag = null;

			for (int i = 0; (flag = (BudgetFlagRemote) flags.getMbo(i)) != null; i++)
			{
				fastBudgetFlagsAcessUID.put(flag.getUniqueIDValue(), flag);
				fastBudgetFlagsAcessIDS.put(flag.getTransactionObject() + "-" + flag.getTransactionId() + "-" + flag.getBudgetLineId(), flag);
			}
		}
		// Flags added during this run by addFlag are not in a cache built earlier, since the cache
		// is filled only once.
		return fastBudgetFlagsAcessUID.get(uniqueIdValue);
	}

	/**
	 * Looks up a flag by transaction object, transaction id and rule id, building both caches from
	 * FLAGS on first use.
	 */
	private BudgetFlagRemote findBudgetFlagFor(String transactionObject, long transactionID, long budgetRuleID) throws RemoteException, MXException
	{
		if (fastBudgetFlagsAcessIDS == null)
		{
			fastBudgetFlagsAcessUID = new HashMap<Long, BudgetFlagRemote>();
			fastBudgetFlagsAcessIDS = new HashMap<String, BudgetFlagRemote>();

			BudgetFlagSetRemote flags = getFlagSet();
			BudgetFlagRemote flag = null;

			for (int i = 0; (flag = (BudgetFlagRemote) flags.getMbo(i)) != null; i++)
			{
				fastBudgetFlagsAcessUID.put(flag.getUniqueIDValue(), flag);
				fastBudgetFlagsAcessIDS.put(flag.getTransactionObject() + "-" + flag.getTransactionId() + "-" + flag.getRuleId(), flag);
			}
		}

		String key = transactionObject + "-" + transactionID + "-" + budgetRuleID;

		return fastBudgetFlagsAcessIDS.get(key);
	}

	/**
	 * Throws with a specific message when generation is not allowed and returns true otherwise; it
	 * never returns false.
	 */
	public boolean canGenerateBudget(boolean deleteExistingRows) throws RemoteException, MXApplicationException, MXException
	{
		// Once a budget has been created, it is necessary to save the axis
		// choices
		// if no axis is defined, the budget analysis can't by run

		if (getBudgetAnalysisAxes().count() == 0)
		{
			throw new MXApplicationException("budget", "axisRequired");
		}

		// Draft always passes. Approved passes only when existing lines are kept. Waiting for
		// approval passes only for the supervisor. A request to delete lines on an approved budget
		// gets cannotDeleteLines, and any other status gets notDraft.
		if (!isDraft() && (deleteExistingRows || !isApproved()))
		{
			// Only the supervisor can modify when waiting for approval.
			if (isWaitingForApproval() && !getUserInfo().getPersonId().equals(getString("SUPERVISOR")))
			{
				// Compares the current person id with the SUPERVISOR field; a different person is
				// refused while the budget waits for approval.
				throw new MXApplicationException("budget", "onlySupervisor");
			}
			else if (isWaitingForApproval())
			{
				return true;
			}
			else if (isApproved() && deleteExistingRows)
			{
				throw new MXApplicationException("budget", "cannotDeleteLines");
			}
			throw new MXApplicationException("budget", "notDraft");
		}

		return true;
	}

	/**
	 * Generates the budget lines for the new budget.
	 * 
	 * @throws MXApplicationException
	 */
	public void generateBudget(boolean deleteExistingRows) throws RemoteException, MXException
	{
		// Called for its exceptions; generation stops at the first refusal.
		canGenerateBudget(deleteExistingRows);
		String orgId = getOrgID();
		// A null site passes null to getBudgetCodes, so codes are taken at organization level.
		String siteId = isNull("SITEID") ? null : getSiteID();

		BudgetLineSetRemote budgetLines = getLines();

		if (deleteExistingRows)
		{
			if (logger.isInfoEnabled())
			{
				logger.info("Cleaning Budgets for the given year/financialperiod and Organization");
			}
			// Existing lines are deleted and saved before the new ones are added, so old and new
			// codes never exist together.
			budgetLines.deleteAll(MboConstants.NOACCESSCHECK);
			budgetLines.save();
		}
		// Keyed by axis sequence; two axes with the same sequence keep only the codes of the one
		// read last.
		Map<Long, Map<String, String>> listOfSeparatedBudgetCode = new HashMap<Long, Map<String, String>>();

		BudgetAnalysisAxisNumberSetRemote analysisAxisNumbers = getBudgetAnalysisAxes();

		analysisAxisNumbers.reset();
		analysisAxisNumbers.resetQbe();

		// start by building the list of budget codes.
		for (BudgetAnalysisAxisNumberRemote axis = (BudgetAnalysisAxisNumberRemote) analysisAxisNumbers.moveFirst(); axis != null; axis = (BudgetAnalysisAxisNumberRemote) analysisAxisNumbers
				.moveNext())
		{
			// Each axis gives a map from budget code to description for this org and site.
			listOfSeparatedBudgetCode.put(Long.valueOf(axis.getSequence()), axis.getBudgetCodes(orgId, siteId));
		}

		// Make a product of each Map of budget code.
		Map<String, String> budgetCodeAndDescription = listOfSeparatedBudgetCode.remove(getMin(listOfSeparatedBudgetCode.keySet()));
		// The axis key value of each line is the code from the lowest-sequence axis, so it starts
		// as the identity map.
		Map<String, String> budgetCodeAndValue = new HashMap<String, String>();
		for (String budgetKey : budgetCodeAndDescription.keySet())
		{
			budgetCodeAndValue.put(budgetKey, budgetKey);
		}

		while (!listOfSeparatedBudgetCode.isEmpty())
		{
			// Take the axis with the lowest sequence next.
			Long key = getMin(listOfSeparatedBudgetCode.keySet());

			// Axes are combined in ascending sequence, so codes are always built in sequence
			// order.
			Map<String, String> nextList = listOfSeparatedBudgetCode.remove(key);
			Map<String, String> codeDesc = new HashMap<String, String>();
			Map<String, String> codeVal = new HashMap<String, String>();

			for (String budgetCode : budgetCodeAndDescription.keySet())
			{
				String description = budgetCodeAndDescription.get(budgetCode);
				for (String budgetCode2 : nextList.keySet())
				{
					String description2 = nextList.get(budgetCode2);
					// Cross product step: codes {A, B} combined with {X} give "A-X" and "B-X",
					// with descriptions joined by " - "; an axis with no codes makes the result
					// empty.
					codeDesc.put(budgetCode + "-" + budgetCode2, description + " - " + description2);
					// The first-axis code is carried forward unchanged, so "A-X" keeps axis key
					// value "A".
					codeVal.put(budgetCode + "-" + budgetCode2, budgetCodeAndValue.get(budgetCode));
				}
			}
			// The combined maps become the input for the next axis.
			budgetCodeAndDescription = codeDesc;
			budgetCodeAndValue = codeVal;
		}

		// Budget code list done.

		// Loop through the final list and add the BudgetLine objects.
		for (String budgetCode : budgetCodeAndDescription.keySet())
		{
			// One line per combined code, for example 2 departments by 3 accounts give 6 lines.
			BudgetLineRemote line = (BudgetLineRemote) budgetLines.add();
			line.setBudgetCode(budgetCode);
			line.setDescription(budgetCodeAndDescription.get(budgetCode));
			// NOACCESSCHECK lets this derived value be set whatever the field's access rules.
			line.setValue("axiskeyvalue", budgetCodeAndValue.get(budgetCode), MboConstants.NOACCESSCHECK);
		}
	}

	private Long getMin(Set<Long> keyset)
	{
		// Starts at Long.MAX_VALUE, which is also the result for an empty set.
		Long min = Long.MAX_VALUE;
		Iterator<Long> it = keyset.iterator();
		while (it.hasNext())
		{
			min = Math.min(min, it.next());
		}
		return min;
	}

	/******************************************************************************
	 * Status and Status Handler Methods *
	 * 
	 ******************************************************************************/

	public boolean isCancelled() throws RemoteException, MXException
	{
		// The stored status is external; the translator maps it to the internal value before it is
		// compared.
		return getTranslator().toInternalString(this.getStatusListName(), getStatus()).equals("CANCELLED");
	}

	public boolean isClosed() throws RemoteException, MXException
	{
		return getTranslator().toInternalString(this.getStatusListName(), getStatus()).equals("CLOSED");
	}

	public boolean isDraft() throws RemoteException, MXException
	{
		return getTranslator().toInternalString(this.getStatusListName(), getStatus()).equals("DRAFT");
	}

	public boolean isApproved() throws RemoteException, MXException
	{
		// APPR is the internal approved value that canUpdateBudget and the field flags depend on.
		return getTranslator().toInternalString(this.getStatusListName(), getStatus()).equals("APPR");
	}

	public boolean isWaitingForApproval() throws RemoteException, MXException
	{
		return getTranslator().toInternalString(this.getStatusListName(), getStatus()).equals("WAPPR");
	}

	public String getStatus() throws RemoteException, MXException
	{
		return getString("STATUS");
	}

	protected StatusHandler getStatusHandler()
	{
		// A new handler is built on each call, tied to this budget.
		return new BudgetStatusHandler(this);
	}

	protected MboSetRemote getStatusHistory() throws MXException, RemoteException
	{
		return this.getMboSet("BUDGETSTATUS");
	}

	public String getStatusListName()
	{
		// Value list name that the status checks and add use to translate between internal and
		// external values.
		return "BUDGET_STATUS";
	}

	public String getOrgID() throws RemoteException, MXException
	{
		return this.getString("ORGID");
	}

	public String getSiteID() throws RemoteException, MXException
	{
		return this.getString("SITEID");
	}

	public BudgetAnalysisAxisNumberSetRemote getBudgetAnalysisAxes() throws RemoteException, MXException
	{
		return (BudgetAnalysisAxisNumberSetRemote) getMboSet("BUDGETANALYSISAXIS");
	}

	public BudgetLineSetRemote getLines() throws RemoteException, MXException
	{
		return (BudgetLineSetRemote) getMboSet("BUDGETLINES");
	}

	public String getSupervisor() throws RemoteException, MXException
	{
		return getString("SUPERVISOR");
	}

	public void removeAllLines() throws RemoteException, MXException
	{
		// Deletes lines in batches bounded by the set's fetch-stop limit, saving and re-reading
		// after each batch until the set is empty.
		BudgetLineSetRemote lines = getLines();
		// Each pass stops before reaching the fetch-stop limit, so each save covers fewer rows
		// than that limit.
		int fetchStop = lines.getMboSetInfo().getFetchStopLimit();

		while (!lines.isEmpty())
		{
			// A line is deleted only while its position is below fetchStop - 1; with a limit of
			// 1000, positions 0 to 998, which is 999 lines, go in one pass.
			for (MboRemote line = lines.moveFirst(); line != null && lines.getCurrentPosition() < fetchStop - 1; line = lines.moveNext())
			{
				line.delete(0L);
			}
			// Saving and then resetting re-queries the set, so the next pass starts on lines still
			// in the database.
			lines.save(0L);
			lines.reset();
		}
	}
}
