/*
 * Remote view of a location meter reading, adding nothing to ReadingRemote.
 */
package psdi.app.location;

import psdi.app.meter.ReadingRemote;

public interface LocMeterReadingRemote extends ReadingRemote
{
}
