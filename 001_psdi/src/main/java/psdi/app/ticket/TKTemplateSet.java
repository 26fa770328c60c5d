package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Ticket templates (the TKTEMPLATE object).
 */
public class TKTemplateSet extends MboSet implements TKTemplateSetRemote
{
    public TKTemplateSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new TKTemplate(ms);
    }

    /**
     * Numbers the templates of each classification, class and organization 1, 2, 3... in their
     * present order (the unnumbered last), so that no two share a number and none is missing.
     */
    public void reprocessSortOrder() throws MXException, RemoteException
    {
        // Templates with a null classification or class are left out and keep their sortorder.
        setWhere("classstructureid is not null and class is not null");
        setOrderBy("classstructureid, class, orgid, sortorder, tktemplateid");
        reset();
        String group = null;
        int next = 0;
        MboRemote template;
        for (int i = 0; (template = getMbo(i)) != null; i++)
        {
            String g = template.getString("classstructureid") + "|" + template.getString("class") + "|" + template.getString("orgid");
            // Restarts at 1 on each new group. For example, sortorders 1, 3, 3 in one group become
            // 1, 2, 3, with tktemplateid ordering the two 3s.
            next = g.equals(group) ? next + 1 : 1;
            group = g;
            // Only rows whose number changes are touched. The bypass lets the new number through
            // TKTemplate's sortorder validation.
            if (template.isNull("sortorder") || template.getInt("sortorder") != next)
            {
                ((TKTemplate) template).setByPassSortOrderValidation(true);
                template.setValue("sortorder", next, MboConstants.NOACCESSCHECK);
            }
        }
        save(MboConstants.NOACCESSCHECK);
    }
}
