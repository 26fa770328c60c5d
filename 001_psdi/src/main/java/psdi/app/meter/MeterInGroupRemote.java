/*
 * Remote view of a meter-in-group row; it adds nothing to MboRemote.
 */
package psdi.app.meter;

import psdi.mbo.MboRemote;

public interface MeterInGroupRemote extends MboRemote
{
}
