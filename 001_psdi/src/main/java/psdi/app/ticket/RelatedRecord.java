package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A record related to a ticket or work order (a RELATEDRECORD row): RECORDKEY and CLASS name the
 * record, RELATEDRECKEY and RELATEDRECCLASS the one it is related to.
 */
public class RelatedRecord extends Mbo implements RelatedRecordRemote
{
    /**
     * No access check, no validation and no field actions.
     */
    private static final long QUIET = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;

    public RelatedRecord(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * The ticket owning this row becomes part of the global issue: the row relates it to the
     * global ticket and the ticket remembers its global ticket.
     */
    public void relateGlobal(MboRemote globalTicket) throws MXException, RemoteException
    {
        MboRemote ticket = getOwner();
        // The keys are set only when the owner is a ticket. Under any other owner, only relatetype
        // is set.
        if (ticket != null && ticket.isBasedOn("TICKET"))
        {
            setValue("recordkey", ticket.getString("ticketid"), QUIET);
            setValue("class", ticket.getString("class"), QUIET);
            setValue("siteid", ticket.getString("siteid"), QUIET);
            ticket.setValue("globalticketid", globalTicket.getString("ticketid"), QUIET);
            ticket.setValue("globalticketclass", globalTicket.getString("class"), QUIET);
        }
        // Always set: the external value of the internal RELATED.
        setValue("relatetype", getTranslator().toExternalDefaultValue("RELATETYPE", "RELATED", this), QUIET);
    }
}
