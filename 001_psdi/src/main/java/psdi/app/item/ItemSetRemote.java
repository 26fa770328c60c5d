/*
 * Remote type of an item set; it adds no methods.
 */
package psdi.app.item;

import psdi.mbo.MboSetRemote;

public interface ItemSetRemote extends MboSetRemote
{
}
