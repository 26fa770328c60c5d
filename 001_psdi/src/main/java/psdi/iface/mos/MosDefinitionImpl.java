/*
 * Supplies per-record hooks that are consulted while an object structure is processed, with
 * neutral defaults that a subclass can override. Three hooks run the definition's automation
 * script. Each passes an OSDefnScriptContext built around the Mbo and its MosDetailInfo under
 * invokeFunction and invokeArgs, then reads the decision back from that context.
 * checkBusinessRules and applyAPICondition instead evaluate condition expressions against the Mbo,
 * taken from the SKIPMBO metadata or from the JSON request's npfilter parameters. Both return 1 to
 * process a record and 3 to skip it, codes that scriptSkipMboRules also uses.
 */
package psdi.iface.mos;

import com.ibm.tivoli.maximo.oslc.provider.OslcRequest;
import com.ibm.tivoli.maximo.oslc.provider.PreparedQuery;
import com.ibm.tivoli.maximo.script.ScriptDriverFactory;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import psdi.app.signature.SignatureService;
import psdi.iface.mic.MicUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

public class MosDefinitionImpl extends MosProcess {
    /**
     * Set through setDefinitionMetaData and possibly null. Only the SKIPMBO entry, a map from Mbo
     * name to condition, is read here, and without it no Mbo is skipped by rule.
     */
    protected Map<String, ?> defnMetaData;

    public MosDefinitionImpl() throws MXException, RemoteException {
    }

    public void setDefinitionMetaData(final Map<String, ?> defnMetaData) {
        this.defnMetaData = defnMetaData;
    }

    Map<String, ?> getDefinitionMetaData() {
        return this.defnMetaData;
    }

    /**
     * Default hooks: never force a discard, create no Mbo, and, in the later defaults, add nothing
     * and pass serialized data through unchanged.
     */
    public boolean forceDiscardChildMboSet(final boolean event, final MboSetRemote mboSet, final MosDetailInfo msd) {
        return false;
    }

    public MboRemote createNewMbo(final MboSetRemote mboSet) throws RemoteException, MXException {
        return null;
    }

    /**
     * Maps the script's skipMbo decision to a result code: 4 complete, 1 process, 3 skip this Mbo,
     * 2 skip the transaction. It returns -1 when there is no script, the function was not invoked,
     * or no flag is set. The flags are tested in that order, so complete wins if a script sets
     * several.
     */
    public final int scriptSkipMboRules(final MboRemote mbo, final MosDetailInfo mosDetInfo) throws MXException, RemoteException {
        if (!this.hasScript()) {
            return -1;
        }
        final OSDefnScriptContext osctx = new OSDefnScriptContext(this.scriptName, null, (Mbo) mbo);
        osctx.setMosDetailInfo(mosDetInfo);
        final Map<String, Object> context = new HashMap<String, Object>();
        final Object[] args = { osctx };
        context.put("invokeArgs", args);
        context.put("invokeFunction", "skipMbo");
        ScriptDriverFactory.getInstance().getScriptDriver(this.scriptName).runScript(this.scriptName, context);
        if (!this.hasInvokedScript(context)) {
            return -1;
        }
        if (osctx.isComplete()) {
            return 4;
        }
        if (osctx.isProcess()) {
            return 1;
        }
        if (osctx.isSkipMbo()) {
            return 3;
        }
        if (osctx.isSkipTxn()) {
            return 2;
        }
        return -1;
    }

    /**
     * Copies the script's overridden column values into the caller's map only when the context
     * reports invokeStatus true. putAll replaces any values the map already holds for the same
     * columns.
     */
    public final void scriptOverrideRules(final MboRemote mbo, final MosDetailInfo mosDetInfo, final Map<String, Object> ovrdColValueMap) throws MXException, RemoteException {
        if (!this.hasScript()) {
            return;
        }
        final OSDefnScriptContext osctx = new OSDefnScriptContext(this.scriptName, null, (Mbo) mbo);
        osctx.setMosDetailInfo(mosDetInfo);
        final Map<String, Object> context = new HashMap<String, Object>();
        final Object[] args = { osctx };
        context.put("invokeArgs", args);
        context.put("invokeFunction", "overrideValues");
        ScriptDriverFactory.getInstance().getScriptDriver(this.scriptName).runScript(this.scriptName, context);
        final boolean invoked = (boolean) context.get("invokeStatus");
        if (invoked) {
            ovrdColValueMap.putAll(osctx.getOvrrdColValMap());
        }
    }

    /**
     * Returns the caller's set untouched when there is no script or it was not invoked. Otherwise
     * the script's columns are added to the caller's set in place, or the script's own set is
     * returned when the caller passed null.
     */
    public final Set<String> scriptSkipColRules(final MboRemote mbo, final MosDetailInfo mosDetInfo, final Set<String> skipCols) throws MXException, RemoteException {
        if (!this.hasScript()) {
            return skipCols;
        }
        final OSDefnScriptContext osctx = new OSDefnScriptContext(this.scriptName, null, (Mbo) mbo);
        osctx.setMosDetailInfo(mosDetInfo);
        final Map<String, Object> context = new HashMap<String, Object>();
        final Object[] args = { osctx };
        context.put("invokeArgs", args);
        context.put("invokeFunction", "skipCols");
        ScriptDriverFactory.getInstance().getScriptDriver(this.scriptName).runScript(this.scriptName, context);
        final boolean invoked = (boolean) context.get("invokeStatus");
        if (!invoked) {
            return skipCols;
        }
        if (skipCols == null) {
            return osctx.getSkipCols();
        }
        skipCols.addAll(osctx.getSkipCols());
        return skipCols;
    }

    /**
     * The SKIPMBO expression states which Mbos to keep, so a record is skipped with 3 when the
     * expression is false for it. With no expression for this Mbo's name, the record is processed
     * with 1.
     */
    public int checkBusinessRules(final MboRemote mbo, final MosDetailInfo mosDetInfo, final Map<String, Object> ovrdColValueMap) throws MXException, RemoteException {
        final String skipMboExpr = this.getSkipMboExpr(mbo);
        if (skipMboExpr != null) {
            final boolean skipMbo = !MicUtil.parseCondition(skipMboExpr, mbo);
            if (skipMbo) {
                return 3;
            }
        }
        return 1;
    }

    public int applyAPICondition(final MboRemote mbo, final MosDetailInfo mosDetInfo) throws MXException, RemoteException {
        final OslcRequest request = getJsonRequest();
        String condition = null;
        // On the primary table the request's npfilter applies. On a child, the query parameter
        // name is built from the owner's name and the relation, both lowercased, so owner
        // WORKORDER with relation CHILDREN reads "workorder.children.npfilter". A record failing
        // the condition returns 3, otherwise 1.
        if (mosDetInfo.isPrimaryTable()) {
            condition = request.getNpFilter();
        } else {
            final String relName = mosDetInfo.getRelation();
            condition = request.getQueryParam(mbo.getOwner().getName().toLowerCase() + "." + relName.toLowerCase() + ".npfilter");
        }
        if (condition != null) {
            final boolean npFilterMatches = MicUtil.parseCondition(condition, mbo);
            if (!npFilterMatches) {
                return 3;
            }
        }
        return 1;
    }

    public void postSerializationRules(final MboRemote mbo, final MosDetailInfo mosDetInfo) throws MXException, RemoteException {
    }

    public Set<String> getColumnsToSkip(final MboRemote mbo) throws MXException, RemoteException {
        return null;
    }

    public byte[] serializationEnd(final byte[] serializedData) throws MXException {
        return serializedData;
    }

    /**
     * Looks up the expression by this Mbo's name, returning null when there is no metadata, no
     * SKIPMBO map or no entry.
     */
    private String getSkipMboExpr(final MboRemote mbo) throws RemoteException {
        if (this.defnMetaData != null) {
            final Map<String, String> skipMboMap = (Map<String, String>) this.defnMetaData.get("SKIPMBO");
            return (skipMboMap != null) ? skipMboMap.get(mbo.getName()) : null;
        }
        return null;
    }

    /**
     * Both prepared queries load the SIGNATURE service and apply the user's query list to the
     * given set. They differ only in the final flag, true here and false in myNotCompletedList.
     */
    @PreparedQuery("http://maximo.worklist#mycompletedlist")
    public void myCompletedList(final MboSetRemote msr, final String queryName, final String app, final String owner) throws MXException, RemoteException {
        final SignatureService sigService = (SignatureService) MXServer.getMXServer().lookup("SIGNATURE");
        sigService.applyUserQueryList(msr, queryName, app, owner, true);
    }

    @PreparedQuery("http://maximo.worklist#mynotcompletedlist")
    public void myNotCompletedList(final MboSetRemote msr, final String queryName, final String app, final String owner) throws MXException, RemoteException {
        final SignatureService sigService = (SignatureService) MXServer.getMXServer().lookup("SIGNATURE");
        sigService.applyUserQueryList(msr, queryName, app, owner, false);
    }
}
