package psdi.app.inventory;

import psdi.mbo.MboRemote;

/**
 * Remote view of the costs of an item of one condition in a storeroom.
 */
public interface InvCostRemote extends MboRemote
{
}
