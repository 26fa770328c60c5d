/*
 * Remote view of a craft's premium pay rate, declaring nothing beyond MboRemote.
 */
package psdi.app.craft;

import psdi.mbo.MboRemote;

public interface PPCraftRateRemote extends MboRemote
{
}
