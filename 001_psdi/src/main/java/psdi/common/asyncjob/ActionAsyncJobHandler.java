/*
 * Finds the ACTION record named by the job's ACTION parameter, applies it to each record the where
 * clause selects, then saves those records in one call.
 */
package psdi.common.asyncjob;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.common.action.Action;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MaxType;

/**
 * An asynchronous job that applies the action named by its parameter ACTION to each record of
 * its object that its where clause selects, and saves them.
 */
public class ActionAsyncJobHandler extends AsyncJobHandler
{
    public void asyncProcess(MXServer server, String jobName, String jobNum, String objectName, UserInfo userInfo,
        String whereClause, HashMap<String, MaxType> params) throws MXException, RemoteException
    {
        MaxType name = params.get("ACTION");
        MboSetRemote actions = server.getMboSet("ACTION", userInfo);
        // Exact match, so only the action with exactly this name qualifies.
        actions.setQbeExactMatch(true);
        actions.setQbe("action", name == null ? "" : name.asString());
        // A missing parameter or an unknown name fails the job before any record is read.
        if (name == null || actions.isEmpty())
            throw new MXApplicationException("system", "AsyncJobParamError");
        Action action = (Action) actions.getMbo(0);
        MboSetRemote records = server.getMboSet(objectName, userInfo);
        records.setWhere(whereClause);
        MboRemote record = null;
        // The job number is the action's param; a CUSTOM class receives it as params[1].
        for (int i = 0; (record = records.getMbo(i)) != null; i++)
            action.executeAction(record, jobNum);
        records.save();
        records.close();
    }
}
