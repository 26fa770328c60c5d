package psdi.app.rfq;

import psdi.mbo.MboRemote;

/**
 * Remote view of a vendor's quotation line on a request for quotation.
 */
public interface QuotationLineRemote extends MboRemote
{
}
