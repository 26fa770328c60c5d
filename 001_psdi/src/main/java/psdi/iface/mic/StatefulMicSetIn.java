/*
 * Applies a status carried in inbound integration data to the primary record through its
 * changeStatus method. For ordinary structures, checkAdditionalRules saves the transaction and
 * reloads the record by unique ID into a new set bound to that transaction. It then changes the
 * status at once, unless an automation script's changeStatus function handles it. For
 * self-referencing structures it only records the top-level record's key with the wanted status
 * and memo in keys; afterProcess later reloads all those keys in one query and applies them, so
 * checkAdditionalRules must run first. A true STATUSIFACE value turns unapprove into a no-op and
 * makes checkForUpdate return true.
 */
package psdi.iface.mic;

import com.ibm.tivoli.maximo.script.ScriptDriverFactory;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import psdi.iface.mos.OSProcessScriptContext;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class StatefulMicSetIn extends MicSetIn {
	
	
	/**
     * <p>
     * Constructor
     * </p>
     * 
     * @throws MXException
     * @throws RemoteException
     */
    public StatefulMicSetIn() throws MXException, RemoteException
    {
    }

    /**
     * Does nothing when STATUSIFACE is true; otherwise a record whose internal status is APPR is
     * moved to the external value of WAPPR for the incoming site and org, dated with server time
     * and given an empty memo.
     */
    public void unapprove(String domainid) throws MXException, RemoteException
    {
        if (struc.isInCurrentData("STATUSIFACE") &&  struc.getCurrentDataAsBoolean("STATUSIFACE"))
            return;

        String stat = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString(domainid, ((StatefulMbo) primaryMbo).getString("status"));
        if (stat.equals("APPR"))
        {
            ((StatefulMbo) primaryMbo).changeStatus(MicUtil.getExternalValueList(domainid, "WAPPR", struc.getCurrentData("SITEID"), struc.getCurrentData("ORGID")), new Date(((AppService) getMboServer()).getMXServer().getDate().getTime()), "");
        }
    }

    public void checkAdditionalRules() throws MXException, RemoteException
    {
        INTEGRATIONLOGGER.debug("Entering checkAdditionalRules ");
        // Status handling is skipped for Delete actions and when the data carries no STATUS; a
        // status equal to the current one is also left alone.
        if (struc.isActionNull() || !struc.getAction().equals("Delete"))
        {
            if (struc.isInCurrentData("STATUS"))
            {
                String stat = struc.getCurrentData("STATUS");
                String memo = struc.getCurrentData("NP_STATUSMEMO");

                // Only change the status when it differs from the current one
                if (!primaryMbo.getString("STATUS").equals(stat))
                {
                    if (keyName == null)
                    {
                        // Resolved once and cached in the field, because afterProcess queries by
                        // the same unique-ID attribute.
                        keyName = MXServer.getMXServer().getMaximoDD().getMboSetInfo(primaryMbo.getName()).getUniqueIDName();
                    }
                    long keyValue = primaryMbo.getUniqueIDValue();

                    if (selfRef == true)
                    {
                        // Self-referencing structures change status later in afterProcess
                        if (struc.getAttr("top") != null && struc.getAttr("top").equals("1"))
                        {
                            // Only elements whose top attribute is 1 are queued; a repeated key
                            // overwrites the earlier status and memo.
                            if (keys == null)
                                keys = new HashMap<Long, StatefulInfo>();
                            keys.put(new Long(keyValue),new StatefulInfo(stat,memo));
                        }
                    }
                    else
                    {
                        // Pending work is saved first so the fresh set below, queried for key 42
                        // as =42, can load the record from the database.
                        mxTrans.save();
                        MboSetRemote set = MXServer.getMXServer().getMboSet(primaryMbo.getName(), primaryMbo.getUserInfo());
                        set.setQbe(keyName, "=" + keyValue);
                        MboRemote setMbo = set.moveFirst();
                        if (setMbo != null)
                        {
                            // Binding the set to the same transaction keeps the status change in
                            // the same unit of work as the rest of the message.
                            set.setMXTransaction(mxTrans);

                            String osApp = getInterDD().getMosInfo(mosName).getAuthApp();
                            // With no authorization app configured, the message is rejected only
                            // when mxe.int.enableosauth is 1; otherwise the set runs without an
                            // app.
                            if (osApp == null || osApp.equals(""))
                            {
                                // Check to see we are enforcing the object structure security
                                String useOSSecurity = MicUtil.getProperty("mxe.int.enableosauth");
                                if (useOSSecurity != null && useOSSecurity.equals("1"))
                                {
                                    String[] params =
                                    { mosName };
                                    throw new MXApplicationException("iface", "noossecurity", params);
                                }
                            }
                            else
                                set.setApp(osApp);

                            if (!scriptChangeStatus(setMbo))
                            {
                                setMbo.sigOptionAccessAuthorized("STATUS");
                                changeStatus(setMbo, stat, memo);
                            }
                        }
                    }

                }

            }
        }
        INTEGRATIONLOGGER.debug("Leaving checkAdditionalRules ");
    }

    /**
     * Returns true only when a script exists and reports having invoked its changeStatus function,
     * which receives a one-element argument array holding the script context.
     */
    private boolean scriptChangeStatus(MboRemote stMbo) throws MXException, RemoteException
    {
        if (!hasScript())
            return false;

        stMbo.sigOptionAccessAuthorized("STATUS");
        OSProcessScriptContext osctx = createScriptContext(stMbo);
        Map<String, Object> context = new HashMap<String, Object>();
        Object[] args =
        { osctx };
        context.put("invokeArgs", args);
        context.put("invokeFunction", "changeStatus");
        ScriptDriverFactory.getInstance().getScriptDriver(scriptName).runScript(scriptName, context);

        // Check to see if the script ran the code.
        if (!hasInvokedScript(context))
            return false;

        return true;
    }

    public boolean checkForUpdate() throws MXException, RemoteException
    {
        if (struc.isInCurrentData("STATUSIFACE") && struc.getCurrentDataAsBoolean("STATUSIFACE"))
            return true;

        return false;
    }

    public void afterProcess() throws MXException, RemoteException
    {
        String qbeKey = null;
        if (keys != null && !keys.isEmpty())
        {
            Iterator itr = keys.keySet().iterator();
            long val;
            while (itr.hasNext())
            {
                val = ((Long) itr.next()).longValue();

                // Keys are joined into one QBE list in the map's iteration order, so keys 5 and 9
                // give =5,=9.
                if (qbeKey == null)
                    qbeKey = "=" + val;
                else
                    qbeKey += "," + "=" + val;
            }

            set = MXServer.getMXServer().getMboSet(primaryMbo.getName(), primaryMbo.getUserInfo());

            set.setQbe(keyName, qbeKey);
            // An empty result means none of the queued records was found, so no status changes.
            if (set.isEmpty())
                return;

            processStatefulSet(set);
            MboRemote setMbo = null;

            for (int j = 0; ((setMbo = set.getMbo(j)) != null); j++)
            {
                setMbo.sigOptionAccessAuthorized("STATUS");
                // Each fetched record looks up its queued status and memo by unique ID, the same
                // key stored by checkAdditionalRules.
                StatefulInfo info = keys.get(new Long(setMbo.getUniqueIDValue()));
                ((StatefulMbo) setMbo).changeStatus(info.getStatus(), new Date(((AppService) getMboServer()).getMXServer().getDate().getTime()), info.getMemo());

                // Warnings on the set are logged as group/key pairs rather than thrown.
                MXException[] warnings = set.getWarnings();

                for (int i = 0; i < warnings.length; i++)
                {
                    MXException mxe = warnings[i];
                    if (mxe != null)
                    {
                        String message = mxe.getErrorGroup() + "/" + mxe.getErrorKey();
                        INTEGRATIONLOGGER.error("Message is " + message);
                    }
                }
            }
        }
    }

    /**
     * Hook that runs before the queued status changes; by default it only joins the set to the
     * current transaction.
     */
    public void processStatefulSet(MboSetRemote set) throws MXException, RemoteException
    {
        // Set the transaction on the set
        set.setMXTransaction(mxTrans);
    }

    /**
     * Copies CHANGEBY from the message when present, with access flags 38L, before changing the
     * status with a server-time date.
     */
    public void changeStatus(MboRemote setMbo, String stat, String memo) throws MXException, RemoteException
    {
        // Check for the CHANGEBY rule
        if (struc.isInCurrentData("CHANGEBY"))
            setMbo.setValue("CHANGEBY", struc.getCurrentData("CHANGEBY"), 38L);

        ((StatefulMbo) setMbo).changeStatus(stat, new Date(((AppService) getMboServer()).getMXServer().getDate().getTime()), memo);
    }

    
	protected String keyName = null;

    /**
     * Maps unique ID to the wanted status and memo for self-referencing structures and is read by
     * afterProcess; it stays null until the first entry.
     */
    protected Map<Long , StatefulInfo > keys;

    public MboSetRemote set;

	
}
