/*
 * Remote type of a planned labor line; it adds no methods.
 */
package psdi.app.workorder;

import psdi.mbo.MboRemote;

public interface WPLaborRemote extends MboRemote
{
}
