package psdi.app.common.receipt;

import psdi.mbo.MboSetRemote;

/**
 * Remote view of a set of receipts (material or service).
 */
public interface ReceiptMboSetRemote extends MboSetRemote
{
}
