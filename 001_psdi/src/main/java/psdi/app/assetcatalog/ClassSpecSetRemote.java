/*
 * Remote interface of a set of class specifications, with no methods of its own.
 */
package psdi.app.assetcatalog;

import psdi.mbo.MboSetRemote;

public interface ClassSpecSetRemote extends MboSetRemote
{
}
