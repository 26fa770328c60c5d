/*
 * Remote interface of an asset meter reading; it adds nothing to ReadingRemote.
 */
package psdi.app.asset;

import psdi.app.meter.ReadingRemote;

public interface MeterReadingRemote extends ReadingRemote
{
}
