/*
 * Keeps a count of posted keys, each scoped either to the calling thread or to a user's connection
 * key, so code can mark a condition as active and test for it elsewhere. post raises the count for
 * the scoped id, and remove lowers it, dropping the entry instead of storing zero. isPosted
 * reports whether any count exists for the id. The table is created only by init, and isPosted
 * returns false before then.
 */
package psdi.server;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;

import psdi.security.UserInfo;

public class BulletinBoardService extends AppService implements BulletinBoardServiceRemote, Service
{

    static final long serialVersionUID = 2386829711377814379L;
    
    /**
     * Maps scoped ids to Integer post counts; created by init.
     */
    private Hashtable<String, Object> board = null;
    boolean initialized = false;

    public BulletinBoardService() throws RemoteException
    {
    }
    
    public BulletinBoardService(MXServer mxServer) throws RemoteException {
        this.mxServer = mxServer;
    }

    // the url argument is not used
        public BulletinBoardService(String url, MXServer mxServer) throws RemoteException {
            this.mxServer = mxServer;
        }
        
    public void post(String key)
        {
            // Posting the same key twice from one thread gives a count of 2, so two remove calls
            // are needed before isPosted returns false.
            String id = generateID(key);
            Object o = board.get(id);
            if(o != null)
                board.put(id, (((Integer)o).intValue() + 1));
            else
                board.put(id, 1);
        }

    public void post(String key, UserInfo userInfo)
        {
            String id = generateID(key, userInfo);
            Object o = board.get(id);
            if(o != null)
                board.put(id, (((Integer)o).intValue() + 1));
            else
                board.put(id, 1);

        }

    public boolean isPosted(String key)
        {
            if(board == null)
                return false;
            Object o = board.get(generateID(key));
            if(o != null)
                return true;
            else
                return false;
        }

    public boolean isPosted(String key, UserInfo userInfo)
        {
            if(board == null)
                return false;
            Object o = board.get(generateID(key, userInfo));
            if(o != null)
                return true;
            else
                return false;
        }

    public void remove(String key)
        {
            String id = generateID(key);
            Object o = board.get(id);
            // A count of 1 removes the entry outright; higher counts drop by one, so 3 becomes 2.
            if(((Integer)o).intValue() == 1)
                board.remove(id);
            else
                board.put(id, (((Integer)o).intValue() - 1));            
        }

    public void remove(String key, UserInfo userInfo)
        {
            String id = generateID(key, userInfo);
            Object o = board.get(id);
            if(((Integer)o).intValue() == 1)
                board.remove(id);
            else
                board.put(id, (((Integer)o).intValue() - 1));
        }

    private String generateID(String key)
    {
        // Thread scope: the same key posted from two different threads produces two separate ids
        // and counts.
        return Thread.currentThread().toString() + "|" + key;
    }
    
    private String generateID(String key, UserInfo userInfo)
        {
            // User scope: every caller whose UserInfo has the same connection key shares one count
            // for a key.
            return userInfo.getConnectionKey() + "|" + key;
        }

    public String getURL()
    {
        return url;
    }

    public boolean isAppService()
    {
        return false;
    }

    public void restart()
    {
    }

    public void configure(Properties configData)
    {
    }

    public void init() 
    {
        super.init();
        // post and remove use this table, so init must run before either is called.
        board = new Hashtable<String, Object> ();
        initialized = true;
    }

    public void destroy()
    {
    }

    public void setURL(String url) {
        this.url = url;
    }
    
    public boolean isInitialized()
    {
        return initialized;
    }
}
