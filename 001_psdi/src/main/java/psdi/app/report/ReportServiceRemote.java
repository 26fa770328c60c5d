package psdi.app.report;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The REPORT service.
 */
public interface ReportServiceRemote extends AppServiceRemote
{
    /**
     * True when one of the user's groups may run the report of the application (REPORTAUTH).
     */
    public boolean canRunThisReport(UserInfo userInfo, String reportName, String appName) throws MXException, RemoteException;
}
