/*
 * Remote view of a labor transaction; adds no methods to MboRemote.
 */
package psdi.app.labor;

import psdi.mbo.MboRemote;

public interface LabTransRemote extends MboRemote
{
}
