/*
 * Remote type of a set of planned tools; it adds no methods.
 */
package psdi.app.workorder;

import psdi.mbo.MboSetRemote;

public interface WPToolSetRemote extends MboSetRemote
{
}
