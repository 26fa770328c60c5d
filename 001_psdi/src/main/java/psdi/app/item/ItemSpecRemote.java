package psdi.app.item;

import psdi.mbo.MboRemote;

/**
 * Remote view of a specification value of an item.
 */
public interface ItemSpecRemote extends MboRemote
{
}
