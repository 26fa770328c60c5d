/*
 * Remote interface of a class specification, adding no methods to MboRemote.
 */
package psdi.app.assetcatalog;

import psdi.mbo.MboRemote;

public interface ClassSpecRemote extends MboRemote
{
}
