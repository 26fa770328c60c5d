/*
 * Guards escalation changes against the SLAs that name them. Each public check loads the SLA rows
 * whose ESCALATION matches through slasOf, notes whether any exist, closes the set and only then
 * throws. checkDraftSla narrows the query to draft SLAs, while checkEscalations takes any SLA and
 * names the first one in its message.
 */
package psdi.app.sla;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The checks an escalation makes against the SLAs that use it (SLA.ESCALATION).
 */
public class SLAEventListener
{
    /**
     * Refuses to activate an escalation that a draft SLA uses: the SLA activates it.
     */
    public static void checkDraftSla(MboRemote escalation) throws MXException, RemoteException
    {
        MboSetRemote slas = slasOf(escalation, "status = :2");
        boolean draft = !slas.isEmpty();
        // The set is closed before the throw, so it is released whether or not the check fails.
        slas.close();
        if (draft)
            throw new MXApplicationException("sla", "escalationOfDraftSla", new Object[] { escalation.getString("escalation") });
    }

    /**
     * Refuses to delete an escalation that an SLA uses.
     */
    public static void checkEscalations(MboRemote escalation) throws MXException, RemoteException
    {
        MboSetRemote slas = slasOf(escalation, null);
        boolean used = !slas.isEmpty();
        // The SLA number is read before close, because the set can't be used afterwards.
        String sla = used ? slas.getMbo(0).getString("slanum") : null;
        slas.close();
        if (used)
            throw new MXApplicationException("sla", "escalationUsedBySla", new Object[] { escalation.getString("escalation"), sla });
    }

    private static MboSetRemote slasOf(MboRemote escalation, String more) throws MXException, RemoteException
    {
        MboSetRemote slas = MXServer.getMXServer().getMboSet("SLA", escalation.getUserInfo());
        // With more given, the clause becomes "escalation = :1 and status = :2", so the second
        // bind is needed only then.
        SqlFormat sqf = new SqlFormat(escalation.getUserInfo(), "escalation = :1" + (more == null ? "" : " and " + more));
        sqf.setObject(1, "SLA", "ESCALATION", escalation.getString("escalation"));
        // The draft status is bound as its default external value, the form SLA.STATUS stores.
        if (more != null)
            sqf.setObject(2, "SLA", "STATUS", MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("SLASTATUS", "DRAFT", escalation));
        slas.setWhere(sqf.format());
        return slas;
    }
}
