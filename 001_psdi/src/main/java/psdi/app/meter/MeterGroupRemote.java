/*
 * Remote view of a meter group row; it adds nothing to MboRemote.
 */
package psdi.app.meter;

import psdi.mbo.MboRemote;

public interface MeterGroupRemote extends MboRemote
{
}
