package psdi.server;

/**
 * A background thread of the server, asked to end when the server shuts down.
 */
public class MaximoThread extends Thread
{
    private volatile boolean markedForShutDown = false;

    public MaximoThread(String name)
    {
        super(name);
        // As a daemon, this thread does not keep the JVM alive.
        setDaemon(true);
        MXServer.getMXServer().addThread(this);
    }

    public boolean isMarkedForShutDown()
    {
        return markedForShutDown;
    }

    public void markForShutDown()
    {
        markedForShutDown = true;
        // Interrupting wakes a thread blocked in sleep or wait, so it checks the flag promptly.
        interrupt();
    }
}
