/*
 * Remote marker interface for a non-persistent set; it adds no methods.
 */
package psdi.app.workorder.virtual;

import psdi.mbo.NonPersistentMboSetRemote;

public interface ShowActualMboSetRemote extends NonPersistentMboSetRemote
{
}
