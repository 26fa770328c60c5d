package psdi.app.po;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.Translate;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXException;

/**
 * Base for the budget listeners. Each instance serves one transaction object name and its rules,
 * and keeps one BUDGET set, opened with the system user's info, that is reused across events.
 */
abstract class BudgetEventListener implements EventListener {
    protected List<BudgetRuleRemote> rules;
    protected BudgetSetRemote budgets;

    /**
     * Translates domain.
     */
    protected Translate translator;
    protected String objectName;

    public BudgetEventListener(String objectName, List<BudgetRuleRemote> rules)
            throws RemoteException, MXException {
        this.rules = rules;
        this.objectName = objectName;
        budgets = (BudgetSetRemote) getMXServer()
                .getMboSet(
                        "BUDGET",
                        getMXServer().getSystemUserInfo());
        translator = getMXServer().getMaximoDD().getTranslator();
    }

    /**
     * Validation always passes, so these listeners never block the event; all work happens after
     * commit.
     */
    @Override
    public boolean eventValidate(EventMessage em) throws MXException {
        return true; // accept silently
    }

    @Override
    public void preSaveEventAction(EventMessage em) throws MXException {}

    @Override
    public void eventAction(EventMessage em) throws MXException {}

    /**
     * Returns the value of the first rule date attribute that is set on the transaction, in
     * ascending sequence order. Returns null when none is set, and callers then skip the rule.
     */
    protected Date getTransactionDate(MboRemote transaction,
            BudgetRuleRemote rule) throws RemoteException, MXException {
        Date transDate = null;
        BudgetRuleTransactionDateSetRemote transactionDates = rule
                .getTransactionsDates();
        // Sequence decides which attribute wins when several are filled, so this ordering must
        // come before the walk.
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
     * Reads the rule's amount attribute from the transaction. If that read throws, the transaction
     * and its owner are fetched again by unique ID into new sets and linked. The attribute is then
     * read with that owner in place.
     */
    protected Double getAmountForTransaction(MboRemote transaction,
            BudgetRuleRemote rule) throws RemoteException, MXException {
        Double amount = null;
        try {
            amount = transaction.getDouble(rule.getAttributeName());
        } catch (Exception e) {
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
            tmpTransaction.getThisMboSet().setOwner(tmpOwnerTransaction);
            amount = tmpTransaction.getDouble(rule.getAttributeName());
        }
        return amount;
    }

}
