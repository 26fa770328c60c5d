package psdi.util;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.server.MXServerRemote;

/**
 * A question to the user. The action throws it when no answer is recorded under its id; the
 * client shows the message with its buttons, posts the answer to the server
 * (MXServer.postUserInput) and runs the action again, which then reads the answer through
 * getUserInput. The answers are the button bits: 1 close, 2 ok, 4 cancel, 8 yes, 16 no.
 */
public class MXApplicationYesNoCancelException extends MXApplicationException
{
    /**
     * NULL (-1) means no answer. The others are single bits, so several can be combined: YES|NO is
     * 24.
     */
    public static final int NULL = -1;
    public static final int CLOSE = 1;
    public static final int OK = 2;
    public static final int CANCEL = 4;
    public static final int YES = 8;
    public static final int NO = 16;

    private String id = null;
    private int continueEvents = 0;
    /**
     * Stays NULL until an answer is set.
     */
    private int userClickedValue = NULL;

    public MXApplicationYesNoCancelException(String id, String errorGroup, String errorKey)
    {
        super(errorGroup, errorKey);
        // The id ties the question to its posted answer, so it must be the same each time the
        // action runs.
        this.id = id;
    }

    public MXApplicationYesNoCancelException(String id, String errorGroup, String errorKey, Object[] params)
    {
        super(errorGroup, errorKey, params);
        this.id = id;
    }

    public MXApplicationYesNoCancelException(String id, String errorGroup, String errorKey, Object[] params, Throwable cause)
    {
        super(errorGroup, errorKey, params, cause);
        this.id = id;
    }

    /**
     * The answer posted for the question id by this user, or -1 when none is recorded.
     */
    public static int getUserInput(String id, MXServerRemote server, UserInfo userInfo) throws RemoteException
    {
        return server.getUserInput(id, userInfo);
    }

    public String getId()
    {
        return id;
    }

    /**
     * The answer bits for which the client runs the original event again.
     */
    public int getContinueEvents()
    {
        return continueEvents;
    }

    /**
     * Answer bits OR-ed together, for example OK|CANCEL is 6; 0 holds no bit.
     */
    public void setContinueEvents(int continueEvents)
    {
        this.continueEvents = continueEvents;
    }

    public int getUserClickedValue()
    {
        return userClickedValue;
    }

    public void setUserClickedValue(int value)
    {
        userClickedValue = value;
    }
}
