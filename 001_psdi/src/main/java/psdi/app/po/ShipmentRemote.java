package psdi.app.po;

import psdi.mbo.MboRemote;

/**
 * Remote view of a shipment between sites (an internal PO or a transfer).
 */
public interface ShipmentRemote extends MboRemote
{
}
