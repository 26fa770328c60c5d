/*
 * Remote view of an asset meter; it adds nothing to DeployedMeterRemote.
 */
package psdi.app.asset;

import psdi.app.meter.DeployedMeterRemote;

public interface AssetMeterRemote extends DeployedMeterRemote
{
}
