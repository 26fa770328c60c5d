package psdi.app.po;

import psdi.mbo.MboRemote;

/**
 * Remote view of a line of a shipment.
 */
public interface ShipmentLineRemote extends MboRemote
{
}
