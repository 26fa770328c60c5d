/*
 * Registers one listener on the work order update topic between init and destroy, and does its
 * work only in postCommitEventAction, after the update is committed. init registers at most once;
 * destroy unregisters by the stored id and clears the instance, so a later init registers again.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Listens for work order updates and, once they are committed, logs each status change (work
 * order, site, former and new status) to the work order service's logger.
 */
public class WOStatusChangeListener implements EventListener
{
    private static WOStatusChangeListener singleton = null;
    private static int registration;
    private static final String EVENT = "maximo.workorder.update";
    private static MXLogger logger = MXLoggerFactory.getLogger("maximo.service.WORKORDER");

    private WOStatusChangeListener() throws MXException
    {
        // The id returned here is what destroy must pass to unregister.
        registration = MXServer.getEventTopicTree().register(EVENT, this);
    }

    public static void init() throws MXException
    {
        if (singleton == null)
            singleton = new WOStatusChangeListener();
    }

    public static void destroy()
    {
        if (singleton == null)
            return;
        try
        {
            MXServer.getEventTopicTree().unregister(EVENT, registration);
        }
        catch (Exception e)
        {
            // An unregister failure is only logged; the instance is still cleared below.
            logger.error(new MXApplicationException("system", "EventListenerDestroy"), e);
        }
        singleton = null;
    }

    public boolean eventValidate(EventMessage em) throws MXException
    {
        // Accepts every event, so this listener never blocks an update.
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
        MboRemote wo = (MboRemote) em.getEventObject();
        try
        {
            // The initial value is the status as loaded before the update; for example APPR then
            // INPRG logs "status APPR -> INPRG", while an unchanged status logs nothing.
            String former = wo.getInitialValue("status").asString();
            String status = wo.getString("status");
            if (!former.equals(status) && logger.isInfoEnabled())
                logger.info("Work order " + wo.getString("wonum") + " (" + wo.getString("siteid") + ") status " + former
                        + " -> " + status);
        }
        catch (RemoteException e)
        {
            logger.error(e);
        }
    }
}
