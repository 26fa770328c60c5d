/*
 * Remote view of a labor craft rate, with no methods beyond MboRemote.
 */
package psdi.app.labor;

import psdi.mbo.MboRemote;

public interface LaborCraftRateRemote extends MboRemote
{
}
