package psdi.common.emailstner;

import javax.naming.InitialContext;

import psdi.util.logging.MXLogger;

/**
 * The JMS queue session of an asynchronous listener: its queue connection factory is looked up
 * by name in the naming service and a non-transacted, auto-acknowledged session opened on it.
 */
public class JMSConfig
{
    private static final int AUTO_ACKNOWLEDGE = 1;

    public static Object getQSession(String connFactory, MXLogger logger) throws Exception
    {
        Object factory = new InitialContext().lookup(connFactory);
        Object connection = factory.getClass().getMethod("createQueueConnection").invoke(factory);
        Object session;
        try
        {
            connection.getClass().getMethod("start").invoke(connection);
            session = connection.getClass().getMethod("createQueueSession", boolean.class, int.class)
                .invoke(connection, Boolean.FALSE, Integer.valueOf(AUTO_ACKNOWLEDGE));
        }
        catch (Exception e)
        {
            connection.getClass().getMethod("close").invoke(connection);
            throw e;
        }
        if (logger != null && logger.isDebugEnabled())
            logger.debug("JMS queue session opened on " + connFactory);
        return session;
    }
}
