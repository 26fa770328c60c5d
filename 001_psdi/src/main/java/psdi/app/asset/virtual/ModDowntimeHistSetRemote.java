/*
 * Remote interface of the non-persistent set of downtime periods being edited.
 */
package psdi.app.asset.virtual;

import psdi.mbo.NonPersistentMboSetRemote;

public interface ModDowntimeHistSetRemote extends NonPersistentMboSetRemote
{
}
