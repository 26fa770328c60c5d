package psdi.app.persongroup;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * The members of person groups (PERSONGROUPTEAM rows).
 */
public class PersonGroupTeamSet extends MboSet implements PersonGroupTeamSetRemote
{
    public PersonGroupTeamSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new PersonGroupTeam(ms);
    }

    /**
     * All the members of the member's group as the database holds them, whatever this set's
     * filter (null without a member).
     */
    public MboSetRemote setDBPersonGroupTeamSet(MboRemote member) throws MXException, RemoteException
    {
        if (member == null)
            return null;
        // A fresh set from the server, not a relation of this set, so it holds every row of the
        // member's group, including rows this set's filter leaves out.
        MboSetRemote all = getMboServer().getMboSet("PERSONGROUPTEAM", getUserInfo());
        SqlFormat sqf = new SqlFormat(getUserInfo(), "persongroup = :1");
        // The group is bound as PERSONGROUPTEAM.PERSONGROUP, so it is formatted by that
        // attribute's type.
        sqf.setObject(1, "PERSONGROUPTEAM", "PERSONGROUP", member.getString("persongroup"));
        all.setWhere(sqf.format());
        return all;
    }
}
