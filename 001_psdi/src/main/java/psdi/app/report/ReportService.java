/*
 * Decides whether a user may run an app's report by querying REPORTAUTH for rows naming both the
 * report and the app whose group contains the user. Any matching row grants the run.
 */
package psdi.app.report;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The REPORT service: who may run which report.
 */
public class ReportService extends AppService implements ReportServiceRemote
{
    public ReportService() throws RemoteException
    {
        super();
    }

    public ReportService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }

    public boolean canRunThisReport(UserInfo userInfo, String reportName, String appName) throws MXException, RemoteException
    {
        MboSetRemote auth = getMboSet("REPORTAUTH", userInfo);
        // The subselect through GROUPUSER keeps only rows whose group includes the user bound at
        // :3.
        SqlFormat sqf = new SqlFormat(userInfo, "reportname = :1 and appname = :2 and groupname in (select groupname from groupuser where userid = :3)");
        sqf.setObject(1, "REPORTAUTH", "REPORTNAME", reportName);
        sqf.setObject(2, "REPORTAUTH", "APPNAME", appName);
        sqf.setObject(3, "GROUPUSER", "USERID", userInfo.getUserName());
        auth.setWhere(sqf.format());
        boolean can = !auth.isEmpty();
        // The emptiness result is taken before closing, since the set is not used again
        // afterwards.
        auth.close();
        return can;
    }
}
