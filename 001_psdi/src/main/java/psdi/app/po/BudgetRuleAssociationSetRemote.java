/*
 * Remote view of the budget rule association set, adding no members.
 */
package psdi.app.po;

import psdi.mbo.MboSetRemote;

public interface BudgetRuleAssociationSetRemote extends MboSetRemote
{
}
