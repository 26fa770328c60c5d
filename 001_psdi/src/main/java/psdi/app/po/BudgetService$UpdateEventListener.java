package psdi.app.po;

import com.ibm.icu.util.Calendar;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

import psdi.mbo.Mbo;
import psdi.mbo.SqlFormat;
import psdi.server.event.EventMessage;
import psdi.util.MXException;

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
     * After commit, handles each rule that has a transaction date and a budget code. If the
     * condition still holds, the matching line moves by the difference between the new amount and
     * the flagged amount. Otherwise the earlier posting is reversed and its flag removed.
     */
    @Override
    public void postCommitEventAction(EventMessage em)
            throws MXException {
        Mbo mbo = (Mbo) em.getEventObject();
        try {
            for (BudgetRuleRemote rule : rules) {
                Date transDate = getTransactionDate(mbo, rule);
                if (transDate == null) {
                    continue;
                }
                // Rules without a date or code are skipped before the condition is checked, so
                // neither branch runs for them.
                String budgetCode = rule.getBudgetCodeForTransaction(mbo);
                if (budgetCode == null) {
                    continue;
                }
                if (mbo.evaluateCondition(rule.getString("CONDITION"))) {
                    budgets.reset();
                    budgets.resetQbe();
                    // Only approved budgets for the date that have a line with this code and
                    // already hold a flag for this record are touched. A record never flagged gets
                    // nothing here, so a rule that starts matching on update posts no amount.
                    budgets.setQbe("lines.budgetcode", "=" + budgetCode);
                    budgets.setQbe("flags.transactionobject", "=" + objectName);
                    budgets.setQbe("flags.transactionid",
                            "=" + mbo.getUniqueIDValue());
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
                            BudgetFlagSetRemote flags = (BudgetFlagSetRemote) budget
                                    .getMboSet("FLAGS");
                            flags.setQbe("transactionobject", "=" + objectName);
                            flags.setQbe("transactionid",
                                    "=" + mbo.getUniqueIDValue());
                            BudgetFlagRemote flag = (BudgetFlagRemote) flags
                                    .getMbo(0);
                            if (flag == null) {
                                flags.close();
                            } else {
                                Double amount = getAmountForTransaction(mbo,
                                        rule);
                                // For example, flagged 100 and now 130 gives a delta of 30, and
                                // now 80 gives -20. The delta is added whatever the rule's
                                // operator.
                                double previousAmount = flag
                                        .getTransactionAmount();
                                double delta = amount - previousAmount;
                                budgetLine.addAmount(rule.getType(), delta);
                                // The flag takes the same delta and the record's current row
                                // stamp.
                                flag.updateFlag(delta, mbo.getRowStamp());
                            }
                        }
                    }
                } else {
                    // The condition no longer holds: only budgets holding a flag from this rule
                    // for this record are visited, and each posting is undone as on delete.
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
                        BudgetLineSetRemote budgetLines = budget.getLines();
                        BudgetLineRemote line = (BudgetLineRemote) budgetLines
                                .getMboForUniqueId(flag.getBudgetLineId());
                        if (rule.getOperator() == BudgetRuleRemote.Operator.ADDITION) {
                            line.substractAmount(rule.getType(),
                                    flag.getTransactionAmount());
                        } else if (rule.getOperator() == BudgetRuleRemote.Operator.SUBSTRACTION) {
                            line.addAmount(rule.getType(),
                                    flag.getTransactionAmount());
                        }
                        flag.delete();
                    }
                }
                // Saved once per rule, after either branch.
                budgets.save();
            }
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }

}
