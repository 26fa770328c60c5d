/*
 * Mirrors service requests and work orders into WORKVIEW after their transactions commit. init
 * registers one shared listener on the add, update and delete topics of both objects, and destroy
 * unregisters it using the stored ids. On each committed event the record's key and class come
 * from ticketid and class for a ticket, else from wonum and woclass. Its WORKVIEW row is deleted
 * and, unless the event name ends in .delete, inserted again from current values.
 */
package psdi.app.ticket;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.Timestamp;

import psdi.mbo.MboRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Keeps WORKVIEW, the one list of tickets and work orders, after each commit: a service request
 * or work order added or changed is written there, a deleted one is removed.
 */
public class PostCommitUpdateWorkView implements EventListener
{
    private static final String[] TOPICS = { "maximo.sr.add", "maximo.sr.update", "maximo.sr.delete",
        "maximo.workorder.add", "maximo.workorder.update", "maximo.workorder.delete" };

    private static PostCommitUpdateWorkView listener = null;

    /**
     * Registration ids returned by register, kept so destroy can pass each back to unregister.
     */
    private static int[] ids = new int[TOPICS.length];

    public static synchronized void init()
    {
        // A second init does nothing while a listener is registered.
        if (listener != null)
            return;
        listener = new PostCommitUpdateWorkView();
        for (int i = 0; i < TOPICS.length; i++)
            ids[i] = MXServer.getEventTopicTree().register(TOPICS[i], listener);
    }

    public static synchronized void destroy()
    {
        if (listener == null)
            return;
        for (int i = 0; i < TOPICS.length; i++)
        {
            // A failed unregister is logged and the loop goes on with the remaining topics.
            try
            {
                MXServer.getEventTopicTree().unregister(TOPICS[i], ids[i]);
            }
            catch (MXException e)
            {
                psdi.util.logging.MXLoggerFactory.getLogger("maximo.service.TICKET").error("Listener not unregistered from " + TOPICS[i], e);
            }
        }
        // Cleared even after failures, so a later init registers again.
        listener = null;
    }

    public boolean eventValidate(EventMessage em) throws MXException
    {
        return true;
    }

    public void preSaveEventAction(EventMessage em) throws MXException
    {
    }

    public void eventAction(EventMessage em) throws MXException
    {
    }

    public void postCommitEventAction(EventMessage em) throws MXException
    {
        MboRemote mbo = (MboRemote) em.getEventObject();
        try
        {
            boolean ticket = mbo.isBasedOn("TICKET");
            String key = mbo.getString(ticket ? "ticketid" : "wonum");
            String cls = mbo.getString(ticket ? "class" : "woclass");
            String site = mbo.getString("siteid");
            // Rows with a null siteid and the same key and class are deleted as well.
            DBManager.server().update("delete from workview where recordkey = ? and class = ? and (siteid = ? or siteid is null)", key, cls, site);
            if (em.getEventName().endsWith(".delete"))
                return;
            // Report date stays null when unset; workviewid comes from workviewseq.
            DBManager.server().update("insert into workview (recordkey, class, description, status, siteid, orgid, reportdate, workviewid)"
                + " values (?, ?, ?, ?, ?, ?, ?, workviewseq.nextval)", key, cls, mbo.getString("description"),
                mbo.getString("status"), site, mbo.getString("orgid"), mbo.isNull("reportdate") ? null : new Timestamp(mbo.getDate("reportdate").getTime()));
        }
        catch (RemoteException e)
        {
            throw new MXSystemException("system", "remoteexception", e);
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
    }
}
