package psdi.app.item;

import psdi.mbo.MboRemote;

/**
 * Remote view of a vendor, manufacturer and model record of an item.
 */
public interface InvVendorRemote extends MboRemote
{
}
