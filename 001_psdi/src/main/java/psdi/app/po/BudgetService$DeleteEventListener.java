package psdi.app.po;

import java.rmi.RemoteException;
import java.util.List;

import psdi.mbo.Mbo;
import psdi.server.event.EventMessage;
import psdi.util.MXException;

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
     * After commit, reverses every posting this record left on budgets and then deletes its flag.
     * An ADDITION rule is undone by subtracting the recorded amount, and a SUBSTRACTION rule by
     * adding it back.
     */
    @Override
    public void postCommitEventAction(EventMessage em) throws MXException {
        Mbo mbo = (Mbo) em.getEventObject();
        try {
            budgets.reset();
            budgets.resetQbe();
            // Only budgets holding a flag for this object name and record ID are visited.
            budgets.setQbe("flags.transactionobject", "="+objectName);
            budgets.setQbe("flags.transactionid", "="+mbo.getUniqueIDValue());
            for (BudgetRemote budget = (BudgetRemote)budgets.moveFirst(); budget != null; budget = (BudgetRemote)budgets.moveNext()) {
                BudgetFlagSetRemote flags = (BudgetFlagSetRemote) budget.getMboSet("FLAGS");
                flags.setQbe("transactionobject", "="+objectName);
                flags.setQbe("transactionid", "="+mbo.getUniqueIDValue());
                BudgetFlagRemote flag = (BudgetFlagRemote) flags.getMbo(0);
                BudgetLineSetRemote budgetLines = budget.getLines();
                BudgetLineRemote line = (BudgetLineRemote) budgetLines.getMboForUniqueId(flag.getBudgetLineId());
                // Only the rule whose ID matches the flag is applied. A flag whose rule is not in
                // this listener's list leaves the line unchanged but is still deleted.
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
        } catch (RemoteException re) {
            // Remote failures are printed and not rethrown.
            re.printStackTrace();
        }
    }

}
