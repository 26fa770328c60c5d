/*
 * Remote type extending the specification remote type, adding no methods of its own.
 */
package psdi.app.jobplan;

import psdi.app.assetcatalog.SpecificationMboRemote;

public interface JobTaskSpecRemote extends SpecificationMboRemote
{
}
