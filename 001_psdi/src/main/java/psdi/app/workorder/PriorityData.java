package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The priority settings of one site, read once from its PRIORITYMATRIX rows: each row gives the
 * calculated priority of a work order priority and asset/location priority pair, and the minutes
 * a work order of that calculated priority must be responded to within.
 */
class PriorityData
{
    /**
     * Each entry is {wopriority, assetlocpriority, calcpriority, responsetime}, with -1 for no
     * response time.
     */
    private List<int[]> matrix = new ArrayList<int[]>();

    PriorityData(UserInfo ui, String siteid) throws MXException, RemoteException
    {
        MboSetRemote rows = MXServer.getMXServer().getMboSet("PRIORITYMATRIX", ui);
        SqlFormat sqf = new SqlFormat(ui, "siteid = :1");
        sqf.setObject(1, "PRIORITYMATRIX", "SITEID", siteid);
        rows.setWhere(sqf.format());
        for (int i = 0; rows.getMbo(i) != null; i++)
        {
            MboRemote row = rows.getMbo(i);
            // An empty response time is stored as -1, so a real 0 stays distinct from none.
            matrix.add(new int[] { row.getInt("wopriority"), row.getInt("assetlocpriority"), row.getInt("calcpriority"),
                    row.isNull("responsetime") ? -1 : row.getInt("responsetime") });
        }
        // The rows are read once here. The set is then released, and later calls read only the
        // list.
        rows.cleanup();
    }

    /**
     * True when the site has a priority matrix.
     */
    boolean doPriorityCalc()
    {
        return !matrix.isEmpty();
    }

    /**
     * True when the site's matrix gives response times.
     */
    boolean doRespondByCalc()
    {
        for (int[] row : matrix)
            if (row[3] >= 0)
                return true;
        return false;
    }

    /**
     * The calculated priority of the pair; the higher of the two where the matrix has no row for it.
     */
    int calculatePriority(int woPriority, int assetLocPriority)
    {
        for (int[] row : matrix)
            if (row[0] == woPriority && row[1] == assetLocPriority)
                return row[2];
        // For example, a pair (2, 4) with no row gives 4.
        return Math.max(woPriority, assetLocPriority);
    }

    /**
     * The response time in minutes of a calculated priority, 0 where the matrix gives none.
     */
    int calculateResponseTime(int calcPriority)
    {
        // The first row of that calculated priority that has a response time wins.
        for (int[] row : matrix)
            if (row[2] == calcPriority && row[3] >= 0)
                return row[3];
        return 0;
    }
}
