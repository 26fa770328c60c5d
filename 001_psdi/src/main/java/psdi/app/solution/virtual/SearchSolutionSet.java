package psdi.app.solution.virtual;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboValueInfo;
import psdi.mbo.NonPersistentMbo;
import psdi.mbo.NonPersistentMboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The search row of the service desk's solution search: a classification and a description
 * that the search bean turns into a where clause over SOLUTION.
 */
public class SearchSolutionSet extends NonPersistentMboSet implements SearchSolutionSetRemote
{
    public SearchSolutionSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Rows are plain NonPersistentMbo objects: they hold the search input and are never saved.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new NonPersistentMbo(ms);
    }

    /**
     * The search type of the long description text (TEXT for a text index, else WILDCARD, the
     * data dictionary's default), which decides how the description is matched.
     */
    public String getLDSearchType() throws MXException, RemoteException
    {
        // Falls back to WILDCARD when the dictionary has no LONGDESCRIPTION, LONGDESCRIPTION has
        // no LDTEXT attribute, or LDTEXT's search type is null or empty.
        MboSetInfo ld = MXServer.getMXServer().getMaximoDD().getMboSetInfo("LONGDESCRIPTION");
        MboValueInfo text = ld == null ? null : ld.getAttribute("LDTEXT");
        String type = text == null ? null : text.getSearchType();
        return type == null || type.length() == 0 ? "WILDCARD" : type;
    }
}
