package psdi.app.common.receipt;

import java.rmi.RemoteException;
import java.util.Hashtable;

import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Base set for receipts that also holds invoice state used while receipts are processed.
 */
public abstract class ReceiptMboSet extends MboSet implements ReceiptMboSetRemote
{
    
    /**
     * Maps a PO number to its invoice; a later store for the same PO number replaces the earlier
     * one.
     */
    Hashtable poInvoice = new Hashtable();

    String invoiceNum = new String();
    int currentReceiptCount = 0;
    /**
     * A negative value means not yet counted; the count is then computed once and cached.
     */
    int recordCount = -10;

    /**
     * Constructor
     *
     */
    public ReceiptMboSet(MboServerInterface ms)
    throws RemoteException
    {
        super(ms);
    }

    /**
     * Stores the invoice for a PO number
     * 
     */
    void storePOInvoice(String ponum, MboRemote inv)
    throws MXException, RemoteException
    {
        poInvoice.put(ponum, inv);
    }
    
    /**
     * Get the number of receipt records
     *
     */
    public int getRecordCount()
    throws MXException, RemoteException
    {
        if(recordCount < 0)
        {
            countRecords();
        }
        return recordCount;
    }
   
    /**
     * Count the number of receipt records
     * This counts only receipts and returns that are to be saved
     */
    public void countRecords()
    throws MXException, RemoteException
    {
        int count = 0;
        
        for(int i=0; ;i++)
        {
            MboRemote receiptRemote = getMbo(i);
            if(receiptRemote == null)
            {
                break;
            }
            String issueType = getTranslator().toInternalString("ISSUETYP", receiptRemote.getString("ISSUETYPE"));
            // Only records to be saved with issue type RECEIPT or RETURN count.
            if(receiptRemote.toBeSaved() && (issueType.equals("RECEIPT") || issueType.equals("RETURN")) )
            {
                count++;
            }
        }
        recordCount = count;
    }

    
    /**
     * Set the invoice string
     *
     */
    public void setInvoiceString(String invoiceString)
    throws MXException, RemoteException
    {
        invoiceNum = invoiceString;
    }

    /**
     * Get the Invoice string
     *
     */
    public String getInvoiceString()
    throws MXException, RemoteException
    {
        return invoiceNum;
    }
    
    /**
     * Get the invoices stored by PO number
     * 
     */
    Hashtable getPOInvoice()
    throws MXException, RemoteException
    {
        return poInvoice;
    }
    
    /**
     * Increment the current receipt count
     *
     */
    public void incCurrentReceiptCount()
    throws MXException, RemoteException
    {
        currentReceiptCount++;
    }
    
    /**
     * Get the current receipt count
     *
     */
    int getCurrentReceiptCount()
    throws MXException, RemoteException
    {
        return currentReceiptCount;
    }
    
    /**
     * Remove all the unselected Mbos
     *
     */
    public MboSetRemote removeUnselectedMbos()
    throws MXException, RemoteException
    {
        // Removing during the scan relies on getMbo returning null past the end of the set.
        for(int i=0; ;i++)
        {
            MboRemote receiptRemote = getMbo(i);
            if(receiptRemote == null) {
                break;
            }
            if(!receiptRemote.isSelected()) {
                remove(receiptRemote);
                i--;
            }
        }
        return this;
    }

    /**
     * False for a non credit invoice, true for a credit invoice.
     */
    boolean creditInvoice = false;

    /* sets creditInvoice type false: non credit , true: credit */
    public void setInvoiceCreditType(boolean creditInvoiceType) throws MXException, RemoteException {
        creditInvoice = creditInvoiceType;
    } 


    public boolean isInvoiceCreditType()
    throws MXException, RemoteException {
        return creditInvoice;
    }
    
}
