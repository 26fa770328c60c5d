/*
 * Remote view of the set of budget flag rows, adding no calls.
 */
package psdi.app.po;

import psdi.mbo.MboSetRemote;

public interface BudgetFlagSetRemote extends MboSetRemote
{
}
