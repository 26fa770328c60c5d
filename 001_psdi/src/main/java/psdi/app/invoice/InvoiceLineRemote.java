package psdi.app.invoice;

import psdi.mbo.MboRemote;

/**
 * Remote view of an invoice line.
 */
public interface InvoiceLineRemote extends MboRemote
{
}
