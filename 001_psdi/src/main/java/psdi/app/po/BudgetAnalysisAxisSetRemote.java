package psdi.app.po;

import psdi.mbo.MboSetRemote;

/**
 * Remote view of a set of budget analysis axes.
 */
public interface BudgetAnalysisAxisSetRemote extends MboSetRemote
{
}
