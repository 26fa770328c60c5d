/*
 * Remote type of a set of work types; it adds no methods.
 */
package psdi.app.workorder;

import psdi.mbo.MboSetRemote;

public interface WorkTypeSetRemote extends MboSetRemote
{
}
