package psdi.txn;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.RelationInfo;
import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A database transaction over sets: save validates the changes of the sets added (and of the
 * sets opened from their objects), writes them on one connection and commits, or rolls
 * everything back when something fails or the user is in preview mode. The connection is that
 * of the first set's user (its ConnectionKey), so what the sets' code wrote on it is committed
 * with them.
 */
public class MXTransaction
{
    private ArrayList<MboSet> sets = new ArrayList<MboSet>();
    private ConnectionKey key = new ConnectionKey(null);
    private Connection connection = null;

    public void add(MboSetRemote set)
    {
        // Only the first set added, before any connection is taken, picks the ConnectionKey; later
        // sets share that key and connection. A set with no UserInfo leaves the key made with
        // null.
        if (sets.isEmpty() && connection == null && ((MboSet) set).getUserInfo() != null)
            key = ((MboSet) set).getUserInfo().getConnectionKey();
        // A set already held (by equals) is not added twice, so it is saved once.
        if (!sets.contains(set))
            sets.add((MboSet) set);
    }

    /**
     * Takes over the sets of another transaction.
     */
    public void add(MXTransaction other)
    {
        // A transaction added to itself is ignored.
        if (other != this)
        {
            for (MboSet s : other.sets)
                add(s);
            // Each joined transaction is listed once, so its afterCommit runs once per commit of
            // this one.
            if (!joined.contains(other))
                joined.add(other);
        }
    }

    /** The transactions added to this one: each is told when this one has committed. */
    private ArrayList<MXTransaction> joined = new ArrayList<MXTransaction>();

    /**
     * Called once the transaction this one was added to has committed (such as to send what
     * may only leave after the commit); nothing by default.
     */
    protected void afterCommit() throws MXException, RemoteException
    {
    }

    /**
     * Keeps a value for the time of the transaction (such as where it came from).
     */
    public void put(String key, Object value)
    {
        context.put(key, value);
    }

    public Object get(String key)
    {
        return context.get(key);
    }

    private java.util.HashMap<String, Object> context = new java.util.HashMap<String, Object>();

    /**
     * The set that a record of the transaction's sets opened under the relationship of the name
     * and that was closed to be added to (a child set reached under its record, as
     * WORKORDER/ID/WPLABOR over the REST API, which closes it before it posts to it; the other
     * records may have opened theirs; a set under a relationship of another name is found by its
     * object's name), or null.
     */
    public MboSetRemote getRelatedSet(String relationshipName) throws MXException, RemoteException
    {
        // First pass: the relationship by the name given, over every record of every set; the
        // first closed set found wins.
        for (MboSet s : sets)
        {
            MboSetRemote related = closedRelatedSet(s, relationshipName);
            if (related != null)
                return related;
        }
        // a relationship named otherwise than its object (KPITEMPLATE/ID/KPITEMPLATEMAINS), asked by its object's name
        for (MboSet s : sets)
            for (Iterator<RelationInfo> r = s.getMboSetInfo().getRelationsInfo(); r.hasNext();)
            {
                RelationInfo ri = r.next();
                // Second pass: only relationships whose destination object is the name asked and
                // whose own name differs, so the first pass is not repeated.
                if (ri.getDest().equalsIgnoreCase(relationshipName) && !ri.getName().equalsIgnoreCase(relationshipName))
                {
                    MboSetRemote related = closedRelatedSet(s, ri.getName());
                    if (related != null)
                        return related;
                }
            }
        return null;
    }

    /**
     * The set a record of the set opened under the relationship and that was closed, or null.
     */
    private static MboSetRemote closedRelatedSet(MboSet s, String relationshipName) throws MXException, RemoteException
    {
        // Only sets a record already instantiated are looked at; none is opened here.
        for (int i = 0; i < s.getSize(); i++)
        {
            MboSetRemote related = ((Mbo) s.getMbo(i)).getInstanciatedMboSet(relationshipName);
            if (related != null && ((MboSet) related).isClosed())
                return related;
        }
        return null;
    }

    public void remove(MboSetRemote set)
    {
        sets.remove(set);
    }

    /**
     * Gives back the sets of another transaction: they are no longer saved with this one.
     */
    public void remove(MXTransaction other)
    {
        if (other != this)
        {
            sets.removeAll(other.sets);
            joined.remove(other);
        }
    }

    public void clear()
    {
        sets.clear();
    }

    private DBManager db()
    {
        return DBManager.server();
    }

    /**
     * The transaction's connection.
     */
    public Connection getConnection() throws RemoteException
    {
        // Taken from the pool under the transaction's key on first use and kept until release.
        if (connection == null)
            connection = db().getConnection(key);
        return connection;
    }

    private ArrayList<MboSet> all() throws RemoteException
    {
        ArrayList<MboSet> l = new ArrayList<MboSet>();
        // Walks a copy, so sets added to the list while collecting do not disturb the loop.
        for (MboSet s : new ArrayList<MboSet>(sets))
            s.collectSetsToSave(l);
        return l;
    }

    /**
     * Validates and writes the sets with changes, then those that the writing itself opened and
     * changed, and commits them together.
     */
    public void save() throws MXException, RemoteException
    {
        ArrayList<MboSet> l = new ArrayList<MboSet>();
        try
        {
            // Writing can open and change further sets, so the sets are collected again after each
            // round until a round brings no new one. Example: round one writes A and B, and B's
            // save changes C; round two collects A, B and C and writes only C; round three
            // collects nothing new and ends.
            for (ArrayList<MboSet> next = all(); !next.isEmpty(); next = all())
            {
                // Sets written in an earlier round are left out, so each set is validated and
                // written once per save.
                next.removeAll(l);
                if (next.isEmpty())
                    break;
                // The whole round is validated before any of it is written, so a failed validation
                // writes nothing of that round.
                for (MboSet s : next)
                    s.validateTransaction(this);
                for (MboSet s : next)
                    s.saveTransaction(this);
                l.addAll(next);
            }
            // A preview keeps nothing. The sets are dropped, and none of the post-commit steps
            // below runs. rollback also clears the joined transactions, so their afterCommit is
            // never called.
            if (key.isPreview())
            {
                // a preview keeps nothing: its commit rolls back (as DBShortcut.commit does)
                rollback();
                sets.clear();
                return;
            }
            // Commits whatever the sets' own code wrote on this connection too, since it is the
            // same one.
            getConnection().commit();
        }
        catch (MXException | RemoteException | RuntimeException e)
        {
            // Any failure rolls back, frees the connection and forgets the joined transactions.
            // The sets stay in the list, and the exception goes on as it was.
            rollback();
            throw e;
        }
        catch (SQLException e)
        {
            rollback();
            // An SQL failure reaches the caller as an MXSystemException that carries its message
            // and cause.
            throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
        }
        // Freed only once the commit succeeded. The steps below hold no connection of this
        // transaction; a getConnection call would take a new one.
        release();
        // Each step runs for every set before the next step starts: all commitTransaction, then
        // all commit, then all events.
        for (MboSet s : l)
            s.commitTransaction(this);
        for (MboSet s : l)
            s.commit();
        for (MboSet s : l)
            s.fireEventsAfterDBCommit(this);
        sets.clear();
        // The list is swapped for an empty one before afterCommit is called. A transaction joined
        // again during afterCommit lands in the new list, not the one being walked.
        ArrayList<MXTransaction> done = joined;
        joined = new ArrayList<MXTransaction>();
        for (MXTransaction t : done)
            t.afterCommit();
    }

    /**
     * Saves and commits.
     */
    public void commit() throws MXException, RemoteException
    {
        save();
    }

    /**
     * Rolls the given transaction back, as its rollback does.
     */
    public void rollbackTransaction(MXTransaction txn) throws MXException, RemoteException
    {
        txn.rollback();
    }

    /**
     * Drops what was written and not committed.
     */
    public void rollback() throws MXException, RemoteException
    {
        // A rolled-back transaction tells no joined one anything.
        joined.clear();
        // No connection was taken, so nothing was written here and nothing is freed.
        if (connection != null)
        {
            try
            {
                connection.rollback();
            }
            catch (SQLException e)
            {
                // the connection goes back to the pool, which rolls back again
            }
            release();
        }
    }

    private void release() throws RemoteException
    {
        if (connection != null)
        {
            // Cleared before the pool is told, so a failing freeConnection still leaves no
            // connection held.
            connection = null;
            db().freeConnection(key);
        }
    }
}
