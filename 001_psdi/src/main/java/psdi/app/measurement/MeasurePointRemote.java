/*
 * Remote type of measure points; declares no methods of its own.
 */
package psdi.app.measurement;

import psdi.mbo.MboRemote;

public interface MeasurePointRemote extends MboRemote
{
}
