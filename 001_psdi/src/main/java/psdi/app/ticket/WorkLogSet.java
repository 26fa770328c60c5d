/*
 * Narrows the set to work log rows by binding the owner's key and class into a where clause. It
 * installs that clause as the set's relationship, then resets so the next fetch uses it.
 */
package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * The work log entries of a ticket or work order.
 */
public class WorkLogSet extends MboSet implements WorkLogSetRemote
{
    public WorkLogSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * The entries of the owning record and, when viewRelated, those of its related records and
     * of the record it originates from.
     */
    public void getWorkLogForRelatedRecords(Boolean viewRelated) throws MXException, RemoteException
    {
        MboRemote owner = getOwner();
        // With no owner there is no key to bind, so the set keeps its current relationship.
        if (owner == null)
            return;
        // Ticket owners are keyed by ticketid and class, and any other owner by wonum and woclass.
        boolean ticket = owner.isBasedOn("TICKET");
        String where = "(recordkey = :1 and class = :2)";
        // RELATEDRECORD is matched from both ends, so a link stored from either record counts. :3
        // and :4 add the originating record's own entries.
        if (viewRelated != null && viewRelated.booleanValue())
            where += " or exists (select 1 from relatedrecord r where r.recordkey = :1 and r.class = :2"
                + " and r.relatedreckey = worklog.recordkey and r.relatedrecclass = worklog.class)"
                + " or exists (select 1 from relatedrecord r where r.relatedreckey = :1 and r.relatedrecclass = :2"
                + " and r.recordkey = worklog.recordkey and r.class = worklog.class)"
                + " or (recordkey = :3 and class = :4)";
        SqlFormat sqf = new SqlFormat(owner, where);
        sqf.setObject(1, "WORKLOG", "RECORDKEY", owner.getString(ticket ? "ticketid" : "wonum"));
        sqf.setObject(2, "WORKLOG", "CLASS", owner.getString(ticket ? "class" : "woclass"));
        // :3 and :4 appear in the clause only under this same condition, so they are bound only
        // then.
        if (viewRelated != null && viewRelated.booleanValue())
        {
            sqf.setObject(3, "WORKLOG", "RECORDKEY", owner.getString("origrecordid"));
            sqf.setObject(4, "WORKLOG", "CLASS", owner.getString("origrecordclass"));
        }
        setRelationship(sqf.format());
        reset();
    }
}
