/*
 * Remote type of a work type record; it adds no methods.
 */
package psdi.app.workorder;

import psdi.mbo.MboRemote;

public interface WorkTypeRemote extends MboRemote
{
}
