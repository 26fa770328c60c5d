/*
 * Remote interface of the MULTIASSETLOCCI set; it declares no methods itself.
 */
package psdi.app.workorder;

import psdi.mbo.MboSetRemote;

public interface MultiAssetLocCISetRemote extends MboSetRemote
{
}
