package psdi.app.pm;

import java.rmi.RemoteException;

import psdi.app.common.AncestorManager;
import psdi.mbo.MboValue;
import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Listens for PM add, update and delete events and keeps ancestor records in step with the PM
 * hierarchy.
 */
public class PMListener implements EventListener
{

    /** singleton instance */
    private static PMListener singleton = null;
    
    /** logger */
    private static MXLogger logger = null;
    
    /** events the pm event listener is registered against */
    private static final String[] EVENTS = {"maximo.pm.add","maximo.pm.update","maximo.pm.delete"};
    
    /** event registration identifiers */
    private static int[] registrations = new int[EVENTS.length];
    
    
    /**
     * Constructor which can be only instantiated by the singleton.
     * Registers the pm event listener to events.
     */
    private PMListener() throws RemoteException, MXException
    {
        // The singleton is set before registering, so the instance is already published while
        // registration runs.
        singleton = this;
        for (int i = 0, numEvents = EVENTS.length; i < numEvents; i++)
        {
            // Registration ids are kept in the same order as EVENTS so destroy can pair each id
            // with its event.
            registrations[i] = MXServer.getEventTopicTree().register(EVENTS[i],this);
        }
    }
    
    /**
     * @return The pm event listener singleton instance.
     */
    public static PMListener init() throws RemoteException, MXException
    {
        // Without synchronization, concurrent first calls could each build an instance and
        // register the listener twice.
        if (singleton == null)
        {
            singleton = new PMListener();
        }
        return singleton;
    }
    
    
    /**
     * Returns the pm event listeners logger.
     */
    private static MXLogger getLogger()
    {
        if (logger == null)
        {
            // The logger is created lazily on first use and then reused.
            logger = MXLoggerFactory.getLogger("maximo.application.PM");
        }
        return logger;
    }
    
    
    //-----------------------------------------------------------------------------------------
    //--------------------------------- EventListener interface -------------------------------
    //-----------------------------------------------------------------------------------------
    
    /**
     * Validate the operation.
     */
    public boolean eventValidate(EventMessage em) throws MXException 
    {
        // Always accepts the event; this listener never blocks the operation.
        return true;
    }

    /**
     * Presave Actions for the event.
     */
    public void preSaveEventAction(EventMessage em) throws MXException
    {
    }
    
    /**
     * Perform the Action.
     */
    public void eventAction(EventMessage em) throws MXException 
    {
    	PM pm = (PM) em.getEventObject();
    	
        try {
        	// Comparing the initial and current parent filters out a parent that was modified and
        	// then set back to its original value.
        	MboValue parentMbv = pm.getMboValue("parent");
        	boolean parentValueChanged = false;
        	if(parentMbv != null)
        	{
        		String initialParent = parentMbv.getInitialValue().asString();
        		String currentParent = parentMbv.getString();
        		if(!currentParent.equals(initialParent))
        		{
        			parentValueChanged = true;
        		}
        	}
        	// update top level only when parent changes or record added/deleted. 
    		if((pm.getMboValue("PARENT").isModified() && parentValueChanged) || pm.toBeAdded() || pm.toBeDeleted()) {
    			// Ancestors are rebuilt only on a real parent change, an add or a delete, not on
    			// every PM update.
    			AncestorManager.updateAncestorRecords(pm);
    		}
		} catch (RemoteException re) {
			// A remote failure here is logged, not rethrown, so the save still goes ahead.
			logRemoteException(re);
		}
    }
  
    /**
     * Perform actions after the object has been successfully saved in database.
     */
    public void postCommitEventAction(EventMessage em) throws MXException
    {
    }
    
    /**
	 * Log remote exception in the logger.
	 *
	 * @param re The remote exception caught on try/catch.
	 */
    private void logRemoteException(RemoteException re)
    {
    	if (getLogger().isErrorEnabled())
        {
			MXException mxe = new MXApplicationException("workorder","REinREL",re);
			getLogger().error(mxe);
		}
    }
    
    /**
     * de-registers the registrations for the pm listener events
     */
    public static void destroy()
    {
        if (singleton != null)
        {
            for (int i = 0, numEvents = registrations.length; i < numEvents; i++)
            {
                try 
                {
                    // A failed unregister is logged and the loop moves on, so the remaining events
                    // are still released.
                    MXServer.getEventTopicTree().unregister(EVENTS[i], registrations[i]);
                }
                catch (MXException e)
                {
                    MXException mxe = new MXApplicationException("system","EventListenerDestroy");
                    getLogger().error(mxe,e);
                }
            }
            // Clearing the singleton lets a later init register again.
            singleton = null;
        }
    }

}
