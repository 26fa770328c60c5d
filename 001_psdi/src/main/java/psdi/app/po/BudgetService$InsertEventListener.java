package psdi.app.po;

import com.ibm.icu.util.Calendar;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.event.EventMessage;
import psdi.util.MXException;

/**
 *
 * Insert event listener.
 */
class InsertEventListener extends BudgetService.BudgetEventListener {

    public InsertEventListener(String objectName,
            List<BudgetRuleRemote> rules) throws RemoteException, MXException {
        super(objectName, rules);
    }

    /**
     * After commit, each rule whose condition holds and that yields a transaction date posts the
     * record's amount to the matching line of every approved budget for that date. It also records
     * a flag with that amount, which later updates and deletes use to adjust or reverse the
     * posting.
     */
    @Override
    public void postCommitEventAction(EventMessage em) throws MXException {
        Mbo mbo = (Mbo) em.getEventObject();

        try {
            for (BudgetRuleRemote rule : rules) {
                if (mbo.evaluateCondition(rule.getString("CONDITION"))) {
                    Date transDate = getTransactionDate(mbo, rule);
                    if (transDate == null) {
                        continue;
                    }
                    budgets.reset();
                    budgets.resetQbe();
                    // Status is limited to the external values of internal APPR. A budget matches
                    // either by the calendar year of the transaction date or by a financial period
                    // whose start and end enclose that date.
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
                        // The owner is switched to each budget before the code is resolved, so the
                        // budget code is looked up per budget.
                        rule.getThisMboSet().setOwner(budget);
                        String budgetCode = rule
                                .getBudgetCodeForTransaction(mbo);
                        // A null code, or no line with that code, leaves this budget untouched and
                        // writes no flag.
                        if (budgetCode != null) {
                            budgetLines.setQbe("BUDGETCODE", "=" + budgetCode);
                            BudgetLineRemote budgetLine = (BudgetLineRemote) budgetLines
                                    .getMbo(0);
                            if (budgetLine == null) {
                                budgetLines.close();
                            } else {
                                Double amount = getAmountForTransaction(mbo,
                                        rule);

                                if (rule.getOperator() == BudgetRuleRemote.Operator.ADDITION) {
                                    budgetLine.addAmount(rule.getType(), amount);
                                } else if (rule.getOperator() == BudgetRuleRemote.Operator.SUBSTRACTION) {
                                    budgetLine.substractAmount(rule.getType(),
                                            amount);
                                }
                                addFlag(budget, mbo, budgetLine, rule, amount);
                            }
                        }
                    }
                    // Saved once per rule, after all matching budgets and their new flags are
                    // changed.
                    budgets.save();
                }
            }
        } catch (RemoteException re) {
            re.printStackTrace();
        }

    }

    /**
     * The flag keeps the record ID, line, rule, object, row stamp and posted amount. The stored
     * amount is what later deltas and reversals start from.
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
        // On this one database platform the row stamp passes through a BudgetService helper before
        // it is stored; on the others it is stored as read.
        if (getMXServer().getDBPlatform() == 2) {
            String rs = transaction.getRowStamp();
            flag.setValue("TRANSACTIONROWSTAMP",
                    BudgetService._access$000(rs));
        } else {
            flag.setValue("TRANSACTIONROWSTAMP", transaction.getRowStamp());
        }
        flag.setValue("TRANSACTIONAMOUNT", amount);
    }

}
