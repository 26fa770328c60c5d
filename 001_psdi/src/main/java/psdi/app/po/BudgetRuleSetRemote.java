/*
 * Remote view of the budget rule set, adding no members of its own.
 */
package psdi.app.po;

import psdi.mbo.MboSetRemote;

public interface BudgetRuleSetRemote extends MboSetRemote
{
}
