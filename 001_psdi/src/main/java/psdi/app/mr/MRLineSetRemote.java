/*
 * Remote view of a set of material request lines; it adds nothing.
 */
package psdi.app.mr;

import psdi.mbo.MboSetRemote;

public interface MRLineSetRemote extends MboSetRemote
{
}
