package psdi.app.solution.virtual;

import java.rmi.RemoteException;

import psdi.app.common.virtual.ChangeStatusSet;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The change status dialog of solutions (SOLCHANGESTATUS): its row holds the new status and the
 * memo (a solution is found by the service desk's solution search once ACTIVE).
 */
public class SolChangeStatusSet extends ChangeStatusSet
{
    public SolChangeStatusSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
        setupOnFirstUse = true;
    }

    /**
     * SqlFormat binds :solutionid from the given row, so the set holds only that one solution.
     */
    protected MboSetRemote getMboIntoSet(MboRemote mbo) throws MXException, RemoteException
    {
        MboSetRemote solutions = getMboServer().getMboSet("SOLUTION", getUserInfo());
        solutions.setWhere(new SqlFormat(mbo, "solutionid = :solutionid").format());
        return solutions;
    }

    /**
     * The cast requires a StatefulMbo. The status date comes from the server clock, and the new
     * status and memo come from the dialog row.
     */
    protected void changeMboStatus(MboRemote mbo, MboRemote param) throws MXException, RemoteException
    {
        ((StatefulMbo) mbo).changeStatus(param.getString("status"), MXServer.getMXServer().getDate(), param.getString("memo"));
    }
}
