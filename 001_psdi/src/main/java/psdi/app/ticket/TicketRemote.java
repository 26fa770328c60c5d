package psdi.app.ticket;

import psdi.mbo.StatefulMboRemote;

/**
 * A ticket (a TICKET row: service request, incident or problem).
 */
public interface TicketRemote extends StatefulMboRemote
{
}
