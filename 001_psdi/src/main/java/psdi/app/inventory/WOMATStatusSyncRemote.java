package psdi.app.inventory;

import psdi.mbo.MboRemote;

/**
 * Remote view of a request to recompute the material status of the work orders that use an item
 * of a storeroom.
 */
public interface WOMATStatusSyncRemote extends MboRemote
{
}
