/*
 * Remote type of a planned item line, adding nothing to MboRemote.
 */
package psdi.app.workorder;

import psdi.mbo.MboRemote;

public interface WPItemRemote extends MboRemote
{
}
