/*
 * Selects a user's start centers and answers questions about the current one and the user's
 * rights. getUserStartCenters and getUserMobileStartCenters share one query on userid and ismobile
 * that refetches at once, so the set is usable right after either call. canUpdateSC works on the
 * current row, so a row must be selected first, while the portlet and admin checks read the user's
 * profile.
 */
package psdi.app.scconfig;

import java.rmi.RemoteException;
import java.util.HashSet;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * Start centers (SCCONFIG rows).
 */
public class SCConfigSet extends MboSet implements SCConfigSetRemote
{
    public SCConfigSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new SCConfig(ms);
    }

    public void getUserStartCenters() throws MXException, RemoteException
    {
        selectUserStartCenters(0);
    }

    public void getUserMobileStartCenters() throws MXException, RemoteException
    {
        selectUserStartCenters(1);
    }

    private void selectUserStartCenters(int mobile) throws MXException, RemoteException
    {
        SqlFormat sqf = new SqlFormat(getUserInfo(), "userid = :1 and ismobile = :2");
        sqf.setObject(1, "UPPER", getUserInfo().getUserName());
        // mobile is 0 for desktop start centers and 1 for mobile ones, bound as a number to match
        // the ismobile flag.
        sqf.setLong(2, mobile);
        setWhere(sqf.format());
        setOrderBy("scconfigid");
        reset();
    }

    /** The user may configure start centers and their templates (the SCCONFIG application). */
    public boolean isSCAdmin() throws MXException, RemoteException
    {
        return getProfile().getAppAuth("SCCONFIG");
    }

    /** The current start center comes from a template that changed after it was loaded. */
    public boolean canUpdateSC() throws MXException, RemoteException
    {
        MboRemote sc = getMbo();
        // Returns false when there is no current row, the start center was not loaded from a
        // template, or it is a template's working copy.
        if (sc == null || sc.isNull("sctemplateid") || sc.getBoolean("istemplate"))
            return false;
        MboSetRemote templates = sc.getMboSet("SCTEMPLATE");
        templates.reset();
        MboRemote template = templates.getMbo(0);
        // A template with a null changedate is never reported, while a start center with a null
        // loaddate always is once the template has a changedate; with loaddate T, any changedate
        // later than T gives true.
        return template != null && !template.isNull("changedate")
            && (sc.isNull("loaddate") || template.getDate("changedate").after(sc.getDate("loaddate")));
    }

    /** The portlets the user's profile does not deny (option NOPORTLET of the portlet). */
    public HashSet getAllowedPortlets() throws MXException, RemoteException
    {
        HashSet allowed = new HashSet();
        // PORTLET is fetched through the server with no where clause, so every portlet row is
        // checked against the profile.
        MboSetRemote portlets = getMboServer().getMboSet("PORTLET", getUserInfo());
        for (MboRemote p = portlets.moveFirst(); p != null; p = portlets.moveNext())
        {
            HashSet options = getProfile().getAppOptions(p.getString("portletid"));
            // A portlet whose option set is null counts as allowed.
            if (options == null || !options.contains("NOPORTLET"))
                allowed.add(p.getString("portletid"));
        }
        portlets.close();
        return allowed;
    }
}
