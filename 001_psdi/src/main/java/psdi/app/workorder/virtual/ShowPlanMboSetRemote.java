/*
 * Remote marker interface of a non-persistent set, declaring no methods.
 */
package psdi.app.workorder.virtual;

import psdi.mbo.NonPersistentMboSetRemote;

public interface ShowPlanMboSetRemote extends NonPersistentMboSetRemote
{
}
