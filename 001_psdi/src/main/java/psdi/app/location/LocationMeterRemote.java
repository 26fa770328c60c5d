/*
 * Remote type of location meters; declares nothing of its own.
 */
package psdi.app.location;

import psdi.app.meter.DeployedMeterRemote;

public interface LocationMeterRemote extends DeployedMeterRemote
{
}
