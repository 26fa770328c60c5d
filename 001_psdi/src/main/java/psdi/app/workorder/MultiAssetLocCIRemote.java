/*
 * Remote interface of one asset, location or configuration item row.
 */
package psdi.app.workorder;

import psdi.mbo.MboRemote;

public interface MultiAssetLocCIRemote extends MboRemote
{
}
