/*
 * Runs start-center work on the server for the user given to each call. getStartCenters lists the
 * user's desktop start centers, and for a user with none it first calls
 * loadStartCenterFromTemplate once per group template. That method and saveAsTemplate move portlet
 * rows between start center and template through copyLayout, and updateStartCenter reloads from
 * the template before deleting the old copy. The service keeps no fields, so calls need no set
 * order.
 */
package psdi.app.scconfig;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The SCCONFIG service. A start center (SCCONFIG) is a user's copy of a template (SCTEMPLATE)
 * with its portlets (LAYOUT rows); a user without start centers gets one from the template of
 * each of his groups (MAXGROUP.SCTEMPLATEID).
 */
public class SCConfigService extends AppService implements SCConfigServiceRemote
{
    public SCConfigService() throws RemoteException
    {
        super();
    }

    public SCConfigService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }

    /** Portlet id to the name of the control that shows it. */
    public Hashtable getPortletControlNameMap(UserInfo userInfo) throws MXException, RemoteException
    {
        Hashtable map = new Hashtable();
        MboSetRemote portlets = getMboSet("PORTLET", userInfo);
        // Scans the PORTLET set with no where clause; rows with a null controlname are skipped, so
        // lookups of their ids give null.
        for (MboRemote p = portlets.moveFirst(); p != null; p = portlets.moveNext())
            if (!p.isNull("controlname"))
                map.put(p.getString("portletid"), p.getString("controlname"));
        portlets.close();
        return map;
    }

    /**
     * The user's desktop start centers, element 0 a list of (scconfigid, description, istemplate);
     * a user without any first gets those of his groups' templates.
     */
    public Object[] getStartCenters(UserInfo userInfo) throws MXException, RemoteException
    {
        SCConfigSet set = (SCConfigSet) getMboSet("SCCONFIG", userInfo);
        // Limits the set to the user's desktop start centers (ismobile 0), ordered by scconfigid,
        // and runs the query.
        set.getUserStartCenters();
        // Group templates are copied only for a user with no desktop start center; a user with any
        // keeps his own and gets nothing new.
        if (set.isEmpty())
        {
            // Selects groups that have a template and that the user belongs to through GROUPUSER.
            SqlFormat sqf = new SqlFormat(userInfo, "sctemplateid is not null and groupname in "
                + "(select groupname from groupuser where userid = :1)");
            sqf.setObject(1, "UPPER", userInfo.getUserName());
            MboSetRemote groups = getMboSet("MAXGROUP", userInfo);
            groups.setWhere(sqf.format());
            groups.setOrderBy("groupname");
            for (MboRemote g = groups.moveFirst(); g != null; g = groups.moveNext())
                loadStartCenterFromTemplate(g.getString("sctemplateid"), g.getString("groupname"), userInfo, false);
            groups.close();
            // Requeries with the same where clause so the copies just saved are listed.
            set.reset();
        }
        ArrayList list = new ArrayList();
        for (MboRemote sc = set.moveFirst(); sc != null; sc = set.moveNext())
        {
            Hashtable entry = new Hashtable();
            entry.put("scconfigid", Long.valueOf(sc.getLong("scconfigid")));
            entry.put("description", sc.getString("description"));
            entry.put("istemplate", Boolean.valueOf(sc.getBoolean("istemplate")));
            list.add(entry);
        }
        set.close();
        return new Object[] { list };
    }

    /**
     * A new start center of the user copied from the template with its portlets; forEdit makes it
     * the working copy of the template, which saveAsTemplate writes back.
     */
    public long loadStartCenterFromTemplate(String templateId, String groupName, UserInfo userInfo, boolean forEdit)
        throws MXException, RemoteException
    {
        MboSetRemote templates = getMboSet("SCTEMPLATE", userInfo);
        SqlFormat sqf = new SqlFormat(userInfo, "sctemplateid = :1");
        sqf.setLong(1, Long.parseLong(templateId));
        templates.setWhere(sqf.format());
        MboRemote template = templates.moveFirst();
        if (template == null)
            throw new psdi.util.MXApplicationException("startcntr", "notemplate", new Object[] { templateId });
        MboSetRemote scs = getMboSet("SCCONFIG", userInfo);
        MboRemote sc = scs.add();
        sc.setValue("userid", userInfo.getUserName(), MboConstants.NOACCESSCHECK);
        sc.setValue("description", template.getString("description"), MboConstants.NOACCESSCHECK);
        sc.setValue("pagelayout", template.getString("pagelayout"), MboConstants.NOACCESSCHECK);
        sc.setValue("sctemplateid", template.getLong("sctemplateid"), MboConstants.NOACCESSCHECK);
        sc.setValue("groupname", groupName, MboConstants.NOACCESSCHECK);
        // With forEdit true the copy is the template's working copy, the kind that saveAsTemplate
        // writes back and that templateBeingModified looks for.
        sc.setValue("istemplate", forEdit, MboConstants.NOACCESSCHECK);
        sc.setValue("ismobile", false, MboConstants.NOACCESSCHECK);
        // canUpdateSC compares this load time with the template's changedate to tell whether the
        // template changed since.
        sc.setValue("loaddate", MXServer.getMXServer().getDate(), MboConstants.NOACCESSCHECK);
        // Layout rows are added under the new row's scconfigid, read before the save, and the set
        // is saved afterwards.
        copyLayout(template.getMboSet("LAYOUT"), sc.getMboSet("LAYOUT"), "scconfigid", sc.getLong("scconfigid"));
        scs.save();
        long id = sc.getLong("scconfigid");
        scs.close();
        templates.close();
        return id;
    }

    /**
     * Writes the start center back as a template: the one it is the working copy of, else a new
     * template.
     */
    public void saveAsTemplate(String scconfigId, UserInfo userInfo) throws MXException, RemoteException
    {
        MboSetRemote scs = getMboSet("SCCONFIG", userInfo);
        SqlFormat sqf = new SqlFormat(userInfo, "scconfigid = :1");
        sqf.setLong(1, Long.parseLong(scconfigId));
        scs.setWhere(sqf.format());
        MboRemote sc = scs.moveFirst();
        // An unknown id returns quietly, whereas loadStartCenterFromTemplate throws.
        if (sc == null)
            return;
        MboSetRemote templates = sc.getMboSet("SCTEMPLATE");
        // Only a working copy overwrites its source template, whose old LAYOUT rows are deleted
        // first so the copies are not appended to them; any other start center, even one loaded
        // from a template, yields a new template.
        MboRemote template = sc.getBoolean("istemplate") ? templates.moveFirst() : null;
        if (template == null)
            template = templates.add();
        else
            template.getMboSet("LAYOUT").deleteAll();
        template.setValue("description", sc.getString("description"), MboConstants.NOACCESSCHECK);
        template.setValue("pagelayout", sc.getString("pagelayout"), MboConstants.NOACCESSCHECK);
        template.setValue("changedate", MXServer.getMXServer().getDate(), MboConstants.NOACCESSCHECK);
        copyLayout(sc.getMboSet("LAYOUT"), template.getMboSet("LAYOUT"), "sctemplateid", template.getLong("sctemplateid"));
        // Saves the template and its layout; the start center row is not changed, so a working
        // copy stays one.
        templates.save();
        scs.close();
    }

    /** True when another user holds a working copy of the template. */
    public boolean templateBeingModified(UserInfo userInfo, long templateId) throws MXException, RemoteException
    {
        MboSetRemote scs = getMboSet("SCCONFIG", userInfo);
        // Only working copies held by other users count, so the caller's own working copy never
        // blocks him.
        SqlFormat sqf = new SqlFormat(userInfo, "sctemplateid = :1 and istemplate = 1 and userid <> :2");
        sqf.setLong(1, templateId);
        sqf.setObject(2, "UPPER", userInfo.getUserName());
        scs.setWhere(sqf.format());
        boolean modified = !scs.isEmpty();
        scs.close();
        return modified;
    }

    /** Replaces the start center by a fresh copy of its template; returns the new start center's id. */
    public long updateStartCenter(MboRemote startCenter) throws MXException, RemoteException
    {
        UserInfo userInfo = startCenter.getUserInfo();
        // The fresh copy is saved before the old one is touched, so a failed load leaves the old
        // start center in place; the copy keeps the old group name.
        long id = loadStartCenterFromTemplate(startCenter.getString("sctemplateid"), startCenter.getString("groupname"),
            userInfo, false);
        MboSetRemote scs = getMboSet("SCCONFIG", userInfo);
        SqlFormat sqf = new SqlFormat(userInfo, "scconfigid = :1");
        sqf.setLong(1, startCenter.getLong("scconfigid"));
        scs.setWhere(sqf.format());
        MboRemote old = scs.moveFirst();
        // If the old row is already gone, only the new id is returned; otherwise it is deleted
        // with its LAYOUT rows.
        if (old != null)
        {
            old.getMboSet("LAYOUT").deleteAll();
            old.delete();
            scs.save();
        }
        scs.close();
        return id;
    }

    /**
     * Adds one row to the target set for each source row, sets ownerKey to ownerId and copies the
     * five listed attributes as strings; null attributes are skipped so the new row keeps its
     * defaults, and layoutid is not copied.
     */
    private void copyLayout(MboSetRemote from, MboSetRemote to, String ownerKey, long ownerId) throws MXException, RemoteException
    {
        String[] attrs = { "portletid", "layoutcolumn", "rowno", "queryclausename", "queryapp" };
        for (MboRemote l = from.moveFirst(); l != null; l = from.moveNext())
        {
            MboRemote copy = to.add();
            copy.setValue(ownerKey, ownerId, MboConstants.NOACCESSCHECK);
            for (String a : attrs)
                if (!l.isNull(a))
                    copy.setValue(a, l.getString(a), MboConstants.NOACCESSCHECK);
        }
    }
}
