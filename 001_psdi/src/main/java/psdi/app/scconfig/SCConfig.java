package psdi.app.scconfig;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeMap;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A user's start center: its page layout (EQ, NW or WN) and its portlets in columns.
 */
public class SCConfig extends Mbo implements SCConfigRemote
{
    public SCConfig(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /** A new start center is its user's desktop one (as Create Template's is, until saved as a template). */
    public void add() throws MXException, RemoteException
    {
        // NOACCESSCHECK lets these fields be set even where the user may not edit them.
        setValue("userid", getUserInfo().getUserName(), NOACCESSCHECK);
        // ismobile false keeps the new row among getUserStartCenters, which selects ismobile = 0.
        setValue("ismobile", false, NOACCESSCHECK);
    }

    /** This start center is the working copy of a template being modified. */
    public boolean isTemplate() throws MXException, RemoteException
    {
        return getBoolean("istemplate");
    }

    /** Deletes the template (and its portlets) that this start center was loaded from. */
    public void deleteAssociatedTemplate() throws MXException, RemoteException
    {
        MboSetRemote templates = getMboSet("SCTEMPLATE");
        // Only the first related template is removed; with none, nothing is deleted.
        MboRemote template = templates.moveFirst();
        if (template == null)
            return;
        // The template's portlets go before the template, so no LAYOUT row is left without its
        // owner.
        template.getMboSet("LAYOUT").deleteAll();
        template.delete();
    }

    /** Column (A, B, ...) to its portlets in row order, each with portletid, layoutid and rowno. */
    public TreeMap getAllPortletsByColumns() throws MXException, RemoteException
    {
        TreeMap columns = new TreeMap();
        MboSetRemote layout = getMboSet("LAYOUT");
        // Ordering by column then row, with reset to apply it, gives each column its portlets in
        // row order, e.g. A: 1, 2 then B: 1.
        layout.setOrderBy("layoutcolumn, rowno");
        layout.reset();
        for (MboRemote l = layout.moveFirst(); l != null; l = layout.moveNext())
        {
            ArrayList portlets = (ArrayList) columns.get(l.getString("layoutcolumn"));
            if (portlets == null)
                columns.put(l.getString("layoutcolumn"), portlets = new ArrayList());
            Hashtable portlet = new Hashtable();
            portlet.put("portletid", l.getString("portletid"));
            portlet.put("layoutid", Long.valueOf(l.getLong("layoutid")));
            portlet.put("rowno", Integer.valueOf(l.getInt("rowno")));
            portlets.add(portlet);
        }
        return columns;
    }

    public String getPageLayout() throws MXException, RemoteException
    {
        return getString("pagelayout");
    }
}
