/*
 * Remote view of a craft record, declaring nothing beyond MboRemote.
 */
package psdi.app.craft;

import psdi.mbo.MboRemote;

public interface CraftRemote extends MboRemote
{
}
