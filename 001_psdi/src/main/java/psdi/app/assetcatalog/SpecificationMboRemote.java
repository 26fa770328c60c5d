/*
 * Remote interface of a specification record; it adds nothing to MboRemote.
 */
package psdi.app.assetcatalog;

import psdi.mbo.MboRemote;

public interface SpecificationMboRemote extends MboRemote
{
}
