package psdi.app.labor;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.common.receipt.ReceiptMbo;
import psdi.app.po.POLineRemote;
import psdi.app.po.PORemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * A service receipt (SERVRECTRANS): quantity or cost of a service line of a purchase order
 * received, returned or voided. A receipt of a line whose cost is split over several cost lines
 * (POCOST) has one child receipt per cost line (BELONGSTO the parent receipt, COSTLINENUM).
 */
public class ServRecTrans extends ReceiptMbo implements ServRecTransRemote
{
    /**
     * Every value this class sets itself skips the access check, validation and field actions.
     */
    private static final long QUIET = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;

    public ServRecTrans(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * A new receipt is entered now by the user, complete unless its line asks for inspection.
     */
    public void add() throws MXException, RemoteException
    {
        super.add();
        // The transaction date is the server's date, not the client's.
        setValue("transdate", MXServer.getMXServer().getDate(), QUIET);
        setValue("enterby", getUserInfo().getUserName(), QUIET);
    }

    public POLineRemote getPOLine() throws MXException, RemoteException
    {
        return (POLineRemote) super.getPOLine();
    }

    /**
     * The PO line read again, after the line number changed.
     */
    public MboRemote refetchPOLine() throws MXException, RemoteException
    {
        // The "1=1" clause is replaced at once by the where clause on the next line.
        MboSetRemote lines = getMboSet("$receiptpoline", "POLINE", "1=1");
        lines.setWhere(new SqlFormat(this, "ponum = :ponum and polinenum = :polinenum and revisionnum = :porevisionnum and siteid = :positeid").format());
        // Without reset the set could still hold the line read under the earlier line number.
        lines.reset();
        return lines.getMbo(0);
    }

    /**
     * The child receipts of this receipt in its set.
     */
    private MboSetRemote getChildReceipts() throws MXException, RemoteException
    {
        return getMboSet("$childreceipts", "SERVRECTRANS", "belongsto = :servrectransid");
    }

    /**
     * Deletes the child receipts (one per cost line) of this receipt.
     */
    public void deleteChildReceipts() throws MXException, RemoteException
    {
        MboSetRemote children = getChildReceipts();
        // Children already marked for deletion are skipped, so a repeated call does not delete
        // them twice.
        for (int i = 0; children.getMbo(i) != null; i++)
            if (!children.getMbo(i).toBeDeleted())
                children.getMbo(i).delete(NOACCESSCHECK);
    }

    /**
     * Adds one child receipt per cost line (POCOST) when the PO line's cost is split over
     * several, after deleting the ones of a line chosen before.
     */
    public void createChildMatServLines() throws MXException, RemoteException
    {
        // Old children go first, so a line without a split keeps no children from a line chosen
        // before.
        deleteChildReceipts();
        MboSetRemote costs = getMboSet("$receiptpocosts", "POCOST", "ponum = :ponum and polinenum = :polinenum and revisionnum = :porevisionnum and siteid = :positeid");
        // getMbo(1) is the second cost line: with none or one cost line there are no children.
        if (costs.getMbo(1) == null)
            return;
        MboSetRemote children = getChildReceipts();
        String[] copied = { "ponum", "polinenum", "porevisionnum", "positeid", "siteid", "orgid", "issuetype", "receiptref" };
        for (int i = 0; costs.getMbo(i) != null; i++)
        {
            MboRemote child = children.add(NOACCESSCHECK);
            child.copyValue(this, copied, copied, QUIET);
            // The child points to its parent through BELONGSTO, which receivedSoFar uses to leave
            // children out.
            child.setValue("belongsto", getLong("servrectransid"), QUIET);
            child.setValue("costlinenum", costs.getMbo(i).getInt("costlinenum"), QUIET);
            child.setValue("percentage", costs.getMbo(i).getDouble("percentage"), QUIET);
            child.setValue("gldebitacct", costs.getMbo(i).getString("gldebitacct"), QUIET);
        }
    }

    /**
     * Takes the line's where-to (work order, task, location, asset, GL account) and its
     * currency and exchange rates.
     */
    public void receiptDetails() throws MXException, RemoteException
    {
        POLineRemote line = getPOLine();
        String[] fromLine = { "wonum", "taskid", "location", "assetnum", "gldebitacct" };
        for (String attr : fromLine)
            setValue(attr, line.getString(attr), QUIET);
        PORemote po = getPO();
        setValue("currencycode", po.getString("currencycode"), QUIET);
        // A PO without an exchange rate gives 1; a PO without a second rate leaves this receipt's
        // own value unchanged.
        setValue("exchangerate", po.isNull("exchangerate") ? 1 : po.getDouble("exchangerate"), QUIET);
        if (!po.isNull("exchangerate2"))
            setValue("exchangerate2", po.getDouble("exchangerate2"), QUIET);
    }

    /**
     * The sum of the attribute over the saved receipts of the line and the other new ones of this
     * set (returns and voids count negative as they are stored), child receipts left out.
     */
    private double receivedSoFar(String attribute) throws MXException, RemoteException
    {
        // The "belongsto is null" condition keeps a split receipt from being counted once for the
        // parent and again for each child.
        double sum = getMboSet("$linereceipts", "SERVRECTRANS",
                "ponum = :ponum and polinenum = :polinenum and porevisionnum = :porevisionnum and positeid = :positeid and belongsto is null").sum(attribute);
        MboSetRemote mine = getThisMboSet();
        for (int i = 0; mine.getMbo(i) != null; i++)
        {
            MboRemote r = mine.getMbo(i);
            // This receipt is left out. Other new receipts in memory count only when they are
            // parents on the same PO number and line number.
            if (r != this && r.toBeAdded() && r.isNull("belongsto") && r.getString("ponum").equals(getString("ponum"))
                    && r.getString("polinenum").equals(getString("polinenum")))
                sum += r.getDouble(attribute);
        }
        return sum;
    }

    /**
     * The quantity of the line not received yet (may be negative after an over-receipt).
     */
    public double getRemainingQty() throws MXException, RemoteException
    {
        // For example, an order of 10 with 6 saved and 3 new in this set leaves 1.
        return getPOLine().getDouble("orderqty") - receivedSoFar("quantity");
    }

    /**
     * The line cost (in the PO's currency) not received yet.
     */
    public double getRemainingCurrencyLineCost() throws MXException, RemoteException
    {
        return getPOLine().getDouble("linecost") - receivedSoFar("currencylinecost");
    }

    /**
     * Approves a receipt waiting for inspection (WINSP): it becomes complete (COMP) at the date.
     * With checkSigOption the user needs the APPROVE option of the receipt's application.
     */
    public void approve(Date statusDate, boolean checkSigOption) throws MXException, RemoteException
    {
        // The signature option check comes before the status test, so a user without APPROVE is
        // refused even for a receipt that is not waiting.
        if (checkSigOption)
            sigOptionAccessAuthorized("APPROVE");
        // Any status other than WINSP is left unchanged, without an error.
        if (!getTranslator().toInternalString("RECEIPTSTATUS", getString("status"), this).equals("WINSP"))
            return;
        // The internal COMP is written as its default external value.
        setValue("status", getTranslator().toExternalDefaultValue("RECEIPTSTATUS", "COMP", this), QUIET);
        setValue("statusdate", statusDate, QUIET);
    }
}
