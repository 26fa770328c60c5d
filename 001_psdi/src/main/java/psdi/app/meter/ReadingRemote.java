/*
 * Remote view of a meter reading; it adds nothing to MboRemote.
 */
package psdi.app.meter;

import psdi.mbo.MboRemote;

public interface ReadingRemote extends MboRemote
{
}
