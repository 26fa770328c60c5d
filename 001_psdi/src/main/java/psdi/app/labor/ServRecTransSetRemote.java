/*
 * Remote view of a service receipt set; adds nothing to ReceiptMboSetRemote.
 */
package psdi.app.labor;

import psdi.app.common.receipt.ReceiptMboSetRemote;

public interface ServRecTransSetRemote extends ReceiptMboSetRemote
{
}
