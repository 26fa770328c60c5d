/*
 * Remote interface for a set of asset records; it adds no methods.
 */
package psdi.app.asset;

import psdi.mbo.MboSetRemote;

public interface AssetSetRemote extends MboSetRemote
{
}
