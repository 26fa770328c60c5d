/*
 * Remote interface of a budget set, adding no methods to MboSetRemote.
 */
package psdi.app.po;

import psdi.mbo.MboSetRemote;

public interface BudgetSetRemote extends MboSetRemote
{
}
