package psdi.common.asyncjob;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MaxType;
import psdi.util.Resolver;

/**
 * The work of an asynchronous job (MAXASYNCJOB.CLASSNAME): the job cron task runs it as the
 * submitting user. The messages of a job go to MAXASYNCJOBMSG, and by mail to the job's address
 * when asked.
 */
public abstract class AsyncJobHandler
{
    /**
     * Does the job's work on the records of the object that the where clause selects.
     */
    public abstract void asyncProcess(MXServer server, String jobName, String jobNum, String objectName, UserInfo userInfo,
        String whereClause, HashMap<String, MaxType> params) throws MXException, RemoteException;

    public static void writeAsyncJobMsg(MXServer server, boolean email, String emailAddress, UserInfo userInfo, String jobName,
        String jobNum, String msgType, MXException e) throws MXException, RemoteException
    {
        // The text is the exception's own message; its group and key are stored alongside it.
        writeMsg(server, email, emailAddress, userInfo, jobName, jobNum, msgType, e.getErrorGroup(), e.getErrorKey(), e.getMessage());
    }

    public static void writeAsyncJobMsg(MXServer server, boolean email, String emailAddress, UserInfo userInfo, String jobName,
        String jobNum, String msgType, String group, String key, Object[] params) throws MXException, RemoteException
    {
        // The text comes from the message catalog entry for group and key, with params filled in.
        writeMsg(server, email, emailAddress, userInfo, jobName, jobNum, msgType, group, key,
            Resolver.getResolver().getMessage(group, key).getMessage(params));
    }

    private static void writeMsg(MXServer server, boolean email, String emailAddress, UserInfo userInfo, String jobName,
        String jobNum, String msgType, String group, String key, String text) throws MXException, RemoteException
    {
        MboSetRemote msgs = server.getMboSet("MAXASYNCJOBMSG", userInfo);
        MboRemote msg = msgs.add();
        msg.setValue("jobnum", jobNum, 11L);
        msg.setValue("jobname", jobName, 11L);
        msg.setValue("msgtype", msgType, 11L);
        msg.setValue("msggroup", group, 11L);
        msg.setValue("msgkey", key, 11L);
        msg.setValue("message", text, 11L);
        msg.setValue("msgdate", server.getDate(), 11L);
        // The message is saved before any mail is sent, so it is kept even when sending fails.
        msgs.save();
        msgs.close();
        // Mail goes out only when asked for and the address is not blank. It is sent from
        // mxe.adminEmail, with the job name and number as subject, e.g. "MYJOB 1001".
        if (email && emailAddress != null && emailAddress.trim().length() > 0)
            MXServer.sendEMail(emailAddress, server.getProperty("mxe.adminEmail"), jobName + " " + jobNum, text);
    }
}
