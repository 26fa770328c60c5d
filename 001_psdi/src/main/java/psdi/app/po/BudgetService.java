/*
 * Keeps budget line amounts in step with the records that budget rules watch. init groups the
 * BUDGETRULE rows by upper-cased object name and gives each object an insert, update and delete
 * listener, all three holding the same rule list. It keeps each topic and listener id so that
 * destroy can drop them. After commit, a listener picks approved budgets of the record's year or
 * financial period, builds the budget code through the rule with the budget as the rule set's
 * owner, and moves the line's rule-type attribute. Each posting leaves a flag, which updates
 * adjust by the difference and deletes reverse. Handlers lock the service, so events run one at a
 * time.
 */
package psdi.app.po;

import com.ibm.icu.util.Calendar;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.server.AppService;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXException;

/**
 * Budget monitoring service. At start it reads the budget rules and, for each transaction object
 * that a rule names, registers listeners on that object's add, update and delete events; after
 * each commit they post the transaction's amount to the matching budget lines.
 */
public class BudgetService extends AppService
{
    public BudgetService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }

    /**
     * The topics and ids of the listeners registered, so that a new init replaces them.
     */
    private List<Object[]> registered = new ArrayList<Object[]>();

    /**
     * Registers one insert, update and delete listener per transaction object named by the rules
     * of all organizations.
     */
    public void init()
    {
        // The base service init runs before any rule is read.
        super.init();
        try
        {
            // Drops the listeners of any earlier init, so calling init again does not leave two
            // registrations on the same topic.
            destroy();
            // Keys are upper-cased object names, so rules that name one object in different cases
            // share one set of three listeners.
            Map<String, List<BudgetRuleRemote>> rulesByObject = new HashMap<String, List<BudgetRuleRemote>>();
            // Rules are read as the system user, and the user where clause is emptied before
            // reset, so the query is not narrowed by a user filter.
            MboSetRemote ruleSet = getMXServer().getMboSet("BUDGETRULE", getMXServer().getSystemUserInfo());
            ruleSet.setUserWhere("");
            ruleSet.reset();
            for (BudgetRuleRemote rule = (BudgetRuleRemote) ruleSet.moveFirst(); rule != null; rule = (BudgetRuleRemote) ruleSet.moveNext())
            {
                String objectName = rule.getObjectName().toUpperCase();
                // The first rule for an object creates its list, and later rules are appended in
                // the order the set returns them.
                if (!rulesByObject.containsKey(objectName))
                    rulesByObject.put(objectName, new ArrayList<BudgetRuleRemote>());
                rulesByObject.get(objectName).add(rule);
            }
            for (Map.Entry<String, List<BudgetRuleRemote>> e : rulesByObject.entrySet())
            {
                // The topic uses the lower-cased name: object PO gives maximo.po.add,
                // maximo.po.update and maximo.po.delete.
                String topic = "maximo." + e.getKey().toLowerCase();
                // The three listeners get the same list object, so they see the same rule Mbos and
                // the same rule set owner.
                register(topic + ".add", new InsertEventListener(e.getKey(), e.getValue()));
                register(topic + ".update", new UpdateEventListener(e.getKey(), e.getValue()));
                register(topic + ".delete", new DeleteEventListener(e.getKey(), e.getValue()));
            }
        }
        catch (Exception e)
        {
            // A failure ends the loop, but the listeners registered before it stay active and
            // recorded, so a later destroy still removes them.
            getServiceLogger().error("Budget listeners not registered", e);
        }
    }

    /**
     * Stores the topic with the id the topic tree returns, the pair that unregister needs.
     */
    private void register(String topic, EventListener listener)
    {
        registered.add(new Object[] { topic, MXServer.getEventTopicTree().register(topic, listener) });
    }

    /**
     * Removes the listeners.
     */
    public void destroy()
    {
        // Each unregister has its own try, so one failure is logged and the rest still run.
        for (Object[] r : registered)
        {
            try
            {
                MXServer.getEventTopicTree().unregister((String) r[0], (Integer) r[1]);
            }
            catch (Exception e)
            {
                getServiceLogger().error("Budget listener not unregistered from " + r[0], e);
            }
        }
        // Entries whose unregister failed are cleared too, so a later destroy does not try them
        // again.
        registered.clear();
    }

    /**
     * Packs a row stamp of the form "[i1 i2 i3 ...]" into an int, one byte per token, as the
     * budget flags store it on that database platform.
     */
    static int sqlServerTimeStampToInt(String rowStamp)
    {
        // Brackets are optional. For example "[0 0 1 2]" becomes "0 0 1 2", and the tokenizer
        // splits it on whitespace.
        if (rowStamp.startsWith("["))
            rowStamp = rowStamp.substring(1);
        if (rowStamp.endsWith("]"))
            rowStamp = rowStamp.substring(0, rowStamp.length() - 1);
        StringTokenizer st = new StringTokenizer(rowStamp);
        int res = 0;
        while (st.hasMoreTokens())
            res = (res << 8) + (Integer.parseInt(st.nextToken()) & 0xff);
        return res;
    }

    /**
     * Base of the three listeners. It holds the object's rules, a BUDGET set read as the system
     * user, and the domain translator, and it provides the date and amount lookups. Only the
     * subclasses' postCommitEventAction changes budgets.
     */
    abstract class BudgetEventListener implements EventListener {
        /**
         * The same list the other two listeners for this object hold.
         */
        protected List<BudgetRuleRemote> rules;
        /**
         * One set is reused for every event this listener handles, so each handler resets it and
         * replaces its where clause and QBE before moving through it.
         */
        protected BudgetSetRemote budgets;

        /**
         * Translates domain.
         */
        protected Translate translator;
        /**
         * Upper-cased object name. The update and delete listeners use it to filter flags and
         * budgets on TRANSACTIONOBJECT.
         */
        protected String objectName;

        public BudgetEventListener(String objectName, List<BudgetRuleRemote> rules)
                throws RemoteException, MXException {
            this.rules = rules;
            this.objectName = objectName;
            budgets = (BudgetSetRemote) getMXServer()
                    .getMboSet(
                            "BUDGET",
                            getMXServer().getSystemUserInfo());
            // The translator is fetched once and supplies the external values of the BUDGET_STATUS
            // domain for the status filter.
            translator = getMXServer().getMaximoDD().getTranslator();
        }

        @Override
        public boolean eventValidate(EventMessage em) throws MXException {
            return true; // accept silently
        }

        /**
         * These two steps do nothing, so only the post-commit step touches budgets.
         */
        @Override
        public void preSaveEventAction(EventMessage em) throws MXException {}

        @Override
        public void eventAction(EventMessage em) throws MXException {}

        /**
         * Tries the rule's date attributes in ascending SEQUENCE and returns the first that is not
         * null on the record. If sequence 1 is null and sequence 2 is set, the date comes from
         * sequence 2. The result is null when the rule has no dates or all of them are null, and
         * the callers then skip the rule.
         */
        protected Date getTransactionDate(MboRemote transaction,
                BudgetRuleRemote rule) throws RemoteException, MXException {
            Date transDate = null;
            BudgetRuleTransactionDateSetRemote transactionDates = rule
                    .getTransactionsDates();
            // The order is set before moveFirst, so the fetch follows the sequence.
            transactionDates.setOrderBy("sequence asc");
            for (BudgetRuleTransactionDateRemote trDate = (BudgetRuleTransactionDateRemote) transactionDates
                    .moveFirst(); trDate != null && transDate == null; trDate = (BudgetRuleTransactionDateRemote) transactionDates
                    .moveNext())
                if (!transaction.isNull(trDate.getString("ATTRIBUTENAME")))
                    transDate = transaction.getDate(trDate
                            .getString("ATTRIBUTENAME"));
            transactionDates.close();
            return transDate;
        }

        /**
         * Reads the rule's amount attribute from the committed record. If that read throws, it
         * loads fresh copies of the record and of its first RELATION2OWNER owner by unique id with
         * the rule's user info. It sets the owner on the fresh record's set and reads the amount
         * again there. An exception from the second read is not caught.
         */
        protected Double getAmountForTransaction(MboRemote transaction,
                BudgetRuleRemote rule) throws RemoteException, MXException {
            Double amount = null;
            try {
                amount = transaction.getDouble(rule.getAttributeName());
            } catch (Exception e) {
                // The owner is the first row of the relation named by the rule.
                MboRemote transactionOwner = transaction.getMboSet(
                        rule.getRelation2Owner()).getMbo(0);
                long transactionOwnerUniqueIDValue = transactionOwner
                        .getUniqueIDValue();
                String transactionOwnerObjectName = transactionOwner.getThisMboSet()
                        .getMboSetInfo().getObjectName();
                MboSetRemote tmpOwnerTransactions = getMXServer().getMboSet(
                        transactionOwnerObjectName,
                        rule.getUserInfo());
                MboRemote tmpOwnerTransaction = tmpOwnerTransactions
                        .getMboForUniqueId(transactionOwnerUniqueIDValue);
                MboSetRemote tmpTransactions = getMXServer().getMboSet(
                        rule.getObjectName(),
                        rule.getUserInfo());
                MboRemote tmpTransaction = tmpTransactions
                        .getMboForUniqueId(transaction.getUniqueIDValue());
                // Attaching the owner to the fresh record's set is the step that separates the
                // second read from the first.
                tmpTransaction.getThisMboSet().setOwner(tmpOwnerTransaction);
                amount = tmpTransaction.getDouble(rule.getAttributeName());
            }
            return amount;
        }

    }

    /**
     *
     * Insert event listener.
     */
    class InsertEventListener extends BudgetService.BudgetEventListener {

        public InsertEventListener(String objectName,
                List<BudgetRuleRemote> rules) throws RemoteException, MXException {
            super(objectName, rules);
        }

        @Override
        public void postCommitEventAction(EventMessage em) throws MXException {
            Mbo mbo = (Mbo) em.getEventObject();

            // The budget set and the rules' owner are shared, so events are handled one at a time.
            synchronized (BudgetService.this) {
            try {
                for (BudgetRuleRemote rule : rules) {
                    // The condition is checked against the committed record. If it is false, the
                    // rule is skipped and no budget or flag changes.
                    if (mbo.evaluateCondition(rule.getString("CONDITION"))) {
                        Date transDate = getTransactionDate(mbo, rule);
                        if (transDate == null) {
                            continue;
                        }
                        // Clears the previous event's rows and QBE before the new where clause is
                        // set.
                        budgets.reset();
                        budgets.resetQbe();
                        // Keeps budgets whose status is any external value of internal APPR and
                        // whose YEAR equals the date's year, or whose financial period's start and
                        // end enclose the date.
                        SqlFormat transDateFormat = new SqlFormat(
                                "status IN ("
                                        + translator.toExternalList("BUDGET_STATUS",
                                                "APPR")
                                        + ") AND (year = :1 "
                                        + "or (financialperiod is not null AND exists (SELECT * FROM financialperiods WHERE financialperiod = budget.financialperiod AND :2 between periodstart and periodend)))");
                        // The ICU calendar takes the year for :1 in the default zone, while :2
                        // gets the whole date.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(transDate);
                        transDateFormat.setInt(1, cal.get(Calendar.YEAR));
                        transDateFormat.setDate(2, transDate);
                        budgets.setWhere(transDateFormat.format());
                        for (BudgetRemote budget = (BudgetRemote) budgets
                                .moveFirst(); budget != null; budget = (BudgetRemote) budgets
                                .moveNext()) {
                            BudgetLineSetRemote budgetLines = budget.getLines();
                            // The rule set's owner is switched to each budget just before the code
                            // is built, so the code follows that budget's axes.
                            rule.getThisMboSet().setOwner(budget);
                            String budgetCode = rule
                                    .getBudgetCodeForTransaction(mbo);
                            // With a null code no line can match, so this budget is left
                            // unchanged.
                            if (budgetCode != null) {
                                // QBE keeps the line whose BUDGETCODE equals the code, and only
                                // the first match gets the amount.
                                budgetLines.setQbe("BUDGETCODE", "=" + budgetCode);
                                BudgetLineRemote budgetLine = (BudgetLineRemote) budgetLines
                                        .getMbo(0);
                                // With no matching line, the line set is closed and nothing is
                                // posted or flagged for this budget.
                                if (budgetLine == null) {
                                    budgetLines.close();
                                } else {
                                    // The amount is read again for each budget whose line matches.
                                    Double amount = getAmountForTransaction(mbo,
                                            rule);

                                    // An ADDITION rule passes the amount to addAmount and a
                                    // SUBSTRACTION rule passes it to substractAmount, both for the
                                    // rule's type attribute. Any other operator posts nothing but
                                    // still gets a flag.
                                    if (rule.getOperator() == BudgetRuleRemote.Operator.ADDITION) {
                                        budgetLine.addAmount(rule.getType(), amount);
                                    } else if (rule.getOperator() == BudgetRuleRemote.Operator.SUBSTRACTION) {
                                        budgetLine.substractAmount(rule.getType(),
                                                amount);
                                    }
                                    // One flag per budget, line and rule records what was posted,
                                    // so the update and delete listeners can find this posting and
                                    // undo it.
                                    addFlag(budget, mbo, budgetLine, rule, amount);
                                }
                            }
                        }
                        // One save per rule commits the lines and new flags of all budgets matched
                        // for it.
                        budgets.save();
                    }
                }
            } catch (RemoteException re) {
                // A RemoteException is printed and ends the remaining rules for this event. An
                // MXException is not caught and leaves the method.
                re.printStackTrace();
            }
            }

        }

        /**
         * Adds a FLAGS row under the budget that ties the record, the line and the rule together
         * by unique id. The row also holds the rule's object name, the record's row stamp and the
         * posted amount, and the caller's budgets.save stores it.
         */
        private void addFlag(BudgetRemote budget, Mbo transaction,
                MboRemote budgetLine, BudgetRuleRemote rule, double amount)
                throws RemoteException, MXException {
            MboSetRemote flagsSet = budget.getMboSet("FLAGS");
            BudgetFlag flag = (BudgetFlag) flagsSet.add();
            flag.setValue("TRANSACTIONID", transaction.getUniqueIDValue());
            flag.setValue("BUDGETLINEID", budgetLine.getUniqueIDValue());
            flag.setValue("BUDGETRULEID", rule.getUniqueIDValue());
            flag.setValue("TRANSACTIONOBJECT", rule.getObjectName());
            // On the DBSQLSERVER platform the row stamp string is packed into an int by
            // sqlServerTimeStampToInt. On other platforms it is stored as returned.
            if (getMXServer().getDBPlatform() == DBManager.DBSQLSERVER) {
                flag.setValue("TRANSACTIONROWSTAMP",
                        BudgetService.sqlServerTimeStampToInt(transaction.getRowStamp()));
            } else {
                flag.setValue("TRANSACTIONROWSTAMP", transaction.getRowStamp());
            }
            // The amount arrives unboxed, since the caller's Double is passed to a double
            // parameter.
            flag.setValue("TRANSACTIONAMOUNT", amount);
        }

    }

    /**
     *
     * Update event listener.
     */
    class UpdateEventListener extends BudgetService.BudgetEventListener {

        public UpdateEventListener(String objectName,
                List<BudgetRuleRemote> rules) throws RemoteException, MXException {
            super(objectName, rules);
        }

        /**
         * For each rule with a date, finds a budget that already holds this rule's flag for the
         * record and builds the code with that budget as owner. If the condition still holds, each
         * flagged posting is moved by the difference from its recorded amount. If the condition no
         * longer holds, the rule's postings for the record are reversed and their flags deleted. A
         * record never flagged for a rule gets no posting here, even when its condition now holds.
         */
        @Override
        public void postCommitEventAction(EventMessage em)
                throws MXException {
            Mbo mbo = (Mbo) em.getEventObject();
            // The budget set and the rules' owner are shared, so events are handled one at a time.
            synchronized (BudgetService.this) {
            try {
                for (BudgetRuleRemote rule : rules) {
                    Date transDate = getTransactionDate(mbo, rule);
                    if (transDate == null) {
                        continue;
                    }
                    // The code is built from the axes of a budget that holds this rule's flag for the
                    // record, so a record no budget flagged is skipped.
                    budgets.setWhere("");
                    budgets.reset();
                    budgets.resetQbe();
                    // QBE on the flags relation keeps budgets with a flag for this object, record
                    // and rule.
                    budgets.setQbe("flags.transactionobject", "=" + objectName);
                    budgets.setQbe("flags.transactionid", "=" + mbo.getUniqueIDValue());
                    budgets.setQbe("flags.budgetruleid", "=" + rule.getUniqueIDValue());
                    // Only the first flagged budget serves as owner for building the code.
                    MboRemote flagged = budgets.moveFirst();
                    if (flagged == null) {
                        continue;
                    }
                    rule.getThisMboSet().setOwner(flagged);
                    String budgetCode = rule.getBudgetCodeForTransaction(mbo);
                    if (budgetCode == null) {
                        continue;
                    }
                    // The condition is tested only after a code exists, so a null code skips the
                    // rule in both branches.
                    if (mbo.evaluateCondition(rule.getString("CONDITION"))) {
                        budgets.reset();
                        budgets.resetQbe();
                        // Budgets are picked again by line code and by any flag for the record.
                        // The rule id is checked later on each budget's flag set.
                        budgets.setQbe("lines.budgetcode", "=" + budgetCode);
                        budgets.setQbe("flags.transactionobject", "=" + objectName);
                        budgets.setQbe("flags.transactionid",
                                "=" + mbo.getUniqueIDValue());
                        // Uses the same approved-status and year-or-period filter as the insert
                        // listener on the current date, so a budget outside that date's period is
                        // not adjusted.
                        SqlFormat transDateFormat = new SqlFormat(
                                "status IN ("
                                        + translator.toExternalList("BUDGET_STATUS",
                                                "APPR")
                                        + ") AND (year = :1 "
                                        + "or (financialperiod is not null AND exists (SELECT * FROM financialperiods WHERE financialperiod = budget.financialperiod AND :2 between periodstart and periodend)))");
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(transDate);
                        transDateFormat.setInt(1, cal.get(Calendar.YEAR));
                        transDateFormat.setDate(2, transDate);
                        budgets.setWhere(transDateFormat.format());
                        for (BudgetRemote budget = (BudgetRemote) budgets
                                .moveFirst(); budget != null; budget = (BudgetRemote) budgets
                                .moveNext()) {
                            BudgetLineSetRemote budgetLines = budget.getLines();

                            budgetLines.setQbe("BUDGETCODE", "=" + budgetCode);
                            BudgetLineRemote budgetLine = (BudgetLineRemote) budgetLines
                                    .getMbo(0);
                            if (budgetLine == null) {
                                budgetLines.close();
                            } else {
                                // The budget is adjusted only when this rule's flag for the record
                                // exists on it, and that flag's amount is the one compared.
                                BudgetFlagSetRemote flags = (BudgetFlagSetRemote) budget
                                        .getMboSet("FLAGS");
                                flags.setQbe("transactionobject", "=" + objectName);
                                flags.setQbe("transactionid",
                                        "=" + mbo.getUniqueIDValue());
                                flags.setQbe("budgetruleid",
                                        "=" + rule.getUniqueIDValue());
                                BudgetFlagRemote flag = (BudgetFlagRemote) flags
                                        .getMbo(0);
                                if (flag == null) {
                                    flags.close();
                                } else {
                                    Double amount = getAmountForTransaction(mbo,
                                            rule);
                                    // For example, flagged 100 and now 130 gives a delta of 30, and
                                    // now 80 gives -20. A subtracting rule takes the delta off
                                    // instead.
                                    double previousAmount = flag
                                            .getTransactionAmount();
                                    double delta = amount - previousAmount;
                                    budgetLine.addAmount(rule.getType(), rule.getOperator() == BudgetRuleRemote.Operator.SUBSTRACTION ? -delta : delta);
                                    flag.updateFlag(delta, mbo.getRowStamp());
                                }
                            }
                        }
                    } else {
                        // The condition is now false, so each budget flagged for this rule and
                        // record has its posting reversed.
                        budgets.reset();
                        budgets.resetQbe();
                        budgets.setQbe("flags.transactionobject", "=" + objectName);
                        budgets.setQbe("flags.transactionid",
                                "=" + mbo.getUniqueIDValue());
                        budgets.setQbe("flags.budgetruleid",
                                "=" + rule.getUniqueIDValue());
                        for (BudgetRemote budget = (BudgetRemote) budgets
                                .moveFirst(); budget != null; budget = (BudgetRemote) budgets
                                .moveNext()) {
                            BudgetFlagSetRemote flags = (BudgetFlagSetRemote) budget
                                    .getMboSet("FLAGS");
                            flags.setQbe("transactionobject", "=" + objectName);
                            flags.setQbe("transactionid",
                                    "=" + mbo.getUniqueIDValue());
                            flags.setQbe("budgetruleid",
                                    "=" + rule.getUniqueIDValue());
                            BudgetFlagRemote flag = (BudgetFlagRemote) flags
                                    .getMbo(0);
                            // The line is found by the id stored in the flag, not by the current
                            // code, so the line that was posted is the one reversed.
                            BudgetLineSetRemote budgetLines = budget.getLines();
                            BudgetLineRemote line = (BudgetLineRemote) budgetLines
                                    .getMboForUniqueId(flag.getBudgetLineId());
                            // The reversal mirrors the posting: an ADDITION rule subtracts the
                            // flagged amount, and a SUBSTRACTION rule adds it back.
                            if (rule.getOperator() == BudgetRuleRemote.Operator.ADDITION) {
                                line.substractAmount(rule.getType(),
                                        flag.getTransactionAmount());
                            } else if (rule.getOperator() == BudgetRuleRemote.Operator.SUBSTRACTION) {
                                line.addAmount(rule.getType(),
                                        flag.getTransactionAmount());
                            }
                            // With the flag gone, a later update of the record finds no flagged
                            // budget and skips this rule.
                            flag.delete();
                        }
                    }
                    // One save per rule commits the line changes and the flag updates or deletions
                    // of every budget handled for it.
                    budgets.save();
                }
            } catch (RemoteException re) {
                // A RemoteException is printed and ends the remaining rules for this event.
                re.printStackTrace();
            }
            }
        }

    }

    /**
     *
     * Delete event listener.
     */
    class DeleteEventListener extends BudgetService.BudgetEventListener {

        public DeleteEventListener(String objectName, List<BudgetRuleRemote> rules)
                throws RemoteException, MXException {
            super(objectName, rules);
        }

        /**
         * After commit, reverses every posting this record left on budgets and then deletes its flags.
         * An ADDITION rule is undone by subtracting the recorded amount, and a SUBSTRACTION rule by
         * adding it back.
         */
        @Override
        public void postCommitEventAction(EventMessage em) throws MXException {
            Mbo mbo = (Mbo) em.getEventObject();
            // The budget set and the rules' owner are shared, so events are handled one at a time.
            synchronized (BudgetService.this) {
            try {
                // Budgets are picked by any flag for this object and record, whatever rule wrote
                // it.
                budgets.reset();
                budgets.resetQbe();
                budgets.setQbe("flags.transactionobject", "="+objectName);
                budgets.setQbe("flags.transactionid", "="+mbo.getUniqueIDValue());
                for (BudgetRemote budget = (BudgetRemote)budgets.moveFirst(); budget != null; budget = (BudgetRemote)budgets.moveNext()) {
                    BudgetFlagSetRemote flags = (BudgetFlagSetRemote) budget.getMboSet("FLAGS");
                    // The flag set is filtered the same way, so every rule's flag for the record
                    // on this budget is visited.
                    flags.setQbe("transactionobject", "="+objectName);
                    flags.setQbe("transactionid", "="+mbo.getUniqueIDValue());
                    BudgetLineSetRemote budgetLines = budget.getLines();
                    // Each rule that posted the record left its own flag, and each is undone.
                    for (BudgetFlagRemote flag = (BudgetFlagRemote) flags.moveFirst(); flag != null; flag = (BudgetFlagRemote) flags.moveNext()) {
                        // The line comes from the id stored in the flag, the line that was posted.
                        BudgetLineRemote line = (BudgetLineRemote) budgetLines.getMboForUniqueId(flag.getBudgetLineId());
                        // The flag's rule id is matched against this object's rules. A flag whose
                        // rule is not in the list is deleted without any line change.
                        for (BudgetRuleRemote rule : rules) {
                            if (rule.getUniqueIDValue() == flag.getRuleId()) {
                                if (rule.getOperator() == BudgetRuleRemote.Operator.ADDITION) {
                                    line.substractAmount(rule.getType(), flag.getTransactionAmount());
                                } else if (rule.getOperator() == BudgetRuleRemote.Operator.SUBSTRACTION) {
                                    line.addAmount(rule.getType(), flag.getTransactionAmount());
                                }
                                break;
                            }
                        }
                        flag.delete();
                    }
                }
                // One save commits the reversals and flag deletions of every budget visited.
                budgets.save();
            } catch (RemoteException re) {
                // A RemoteException is printed, and the budgets reached before it stay unsaved.
                re.printStackTrace();
            }
            }
        }

    }
}
