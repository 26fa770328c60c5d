package psdi.app.solution.virtual;

import java.rmi.RemoteException;

import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.MXException;

/**
 * The search row of the service desk's solution search (SEARCHSOLUTION).
 */
public interface SearchSolutionSetRemote extends NonPersistentMboSetRemote
{
    /**
     * WILDCARD unless the dictionary gives LDTEXT a search type.
     */
    public String getLDSearchType() throws MXException, RemoteException;
}
