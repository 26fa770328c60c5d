package psdi.app.sla;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.Translate;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Helpers of the SLA objects: commitment targets and durations, and where clauses.
 */
public class SLAUtil
{
    /**
     * Milliseconds in one hour: 3,600,000.
     */
    private static final long HOUR = 3600000L;

    public static boolean isNull(String value)
    {
        // A blank or whitespace-only value counts as null.
        return value == null || value.trim().length() == 0;
    }

    /**
     * The target date of the record that a commitment's type sets: for tickets TARGETSTART
     * (RESPONSE), TARGETFINISH (RESOLUTION) or TARGETCONTACTDATE; for work orders TARGSTARTDATE
     * (RESPONSE) or TARGCOMPDATE. Null for a commitment without a type.
     */
    public static String getSLARecordsTargetFieldName(MboRemote commitment, Translate translator) throws MXException, RemoteException
    {
        if (commitment.isNull("type"))
            return null;
        // When the type does not translate, the stored value is used.
        String type = translator.toInternalString("SLACOMMITTYPE", commitment.getString("type"), commitment);
        if (type == null)
            type = commitment.getString("type");
        MboRemote sla = commitment.getOwner();
        MboSetInfo info = sla == null || sla.isNull("objectname") ? null
            : MXServer.getMXServer().getMaximoDD().getMboSetInfo(sla.getString("objectname"));
        // Any object built on WORKORDER, directly or through its base objects, counts as a work
        // order.
        boolean workOrder = info != null && isBasedOn(info, "WORKORDER");
        if (workOrder)
            return type.equals("RESPONSE") ? "TARGSTARTDATE" : "TARGCOMPDATE";
        if (type.equals("RESPONSE"))
            return "TARGETSTART";
        if (type.equals("RESOLUTION"))
            return "TARGETFINISH";
        // Every other ticket type, unknown ones included, sets TARGETCONTACTDATE.
        return "TARGETCONTACTDATE";
    }

    private static boolean isBasedOn(MboSetInfo info, String objectName)
    {
        for (MboSetInfo i = info; i != null; i = i.getBaseMboInfo())
            if (i.getObjectName().equalsIgnoreCase(objectName))
                return true;
        return false;
    }

    /**
     * Compares two commitments of the same type by their time (VALUE in UNITOFMEASURE): above 0
     * when the first promises a longer time than the second, 0 when equal or of other types.
     */
    public static int compareCommitment(MboRemote commitment1, MboRemote commitment2, Translate translator) throws MXException, RemoteException
    {
        // Types are compared ignoring case on their stored values.
        if (!commitment1.getString("type").equalsIgnoreCase(commitment2.getString("type")))
            return 0;
        long d1 = duration(commitment1, translator);
        long d2 = duration(commitment2, translator);
        return d1 > d2 ? 1 : d1 < d2 ? -1 : 0;
    }

    private static long duration(MboRemote commitment, Translate translator) throws MXException, RemoteException
    {
        String uom = commitment.getString("unitofmeasure");
        String internal = translator.toInternalString("DURATIONUNIT", uom, commitment);
        String u = (internal == null ? uom : internal).toUpperCase();
        // The unit is chosen by prefix: MIN is 60,000 ms, DAY is 86,400,000, WEEK is 604,800,000,
        // and anything else is an hour. So 90 minutes (5,400,000) is longer than 1 hour
        // (3,600,000).
        long unit = u.startsWith("MIN") ? HOUR / 60 : u.startsWith("DAY") ? 24 * HOUR : u.startsWith("WEEK") ? 7 * 24 * HOUR : HOUR;
        // The cast drops fractions of a millisecond: 1.5 days gives 129,600,000.
        return (long) (commitment.getDouble("value") * unit);
    }

    /**
     * The statuses of the contracts an SLA may be associated with (the external values of the
     * contract status list), as an in-list.
     */
    public static String getContractStatusToInclude(MboRemote sla) throws MXException, RemoteException
    {
        return MXServer.getMXServer().getMaximoDD().getTranslator().toExternalList("CONTRACTSTATUS", new String[] { "DRAFT", "WAPPR", "APPR" });
    }

    /**
     * attribute in (list); the list may come with or without its parentheses; no list selects
     * nothing.
     */
    public static String getInPhrase(String attribute, String list)
    {
        // 1=2 keeps the where clause valid while matching no row.
        if (isNull(list))
            return "1=2";
        String l = list.trim();
        // For example, ("status", "'A','B'") gives status in ('A','B').
        return attribute + " in " + (l.startsWith("(") ? l : "(" + l + ")");
    }

    /**
     * The unique id column of an object.
     */
    public static String getUniqueKeyFieldName(MboSetInfo mboSetInfo)
    {
        return mboSetInfo.getUniqueIDName();
    }

    /**
     * attribute not in (the values of the set's sourceAttribute), or an empty string for an
     * empty set.
     */
    public static String buildExcludingWhere(String attribute, String sourceAttribute, MboSetRemote set) throws MXException, RemoteException
    {
        StringBuilder values = new StringBuilder();
        MboRemote mbo;
        // The loop ends at the first null record, the end of the set.
        for (int i = 0; (mbo = set.getMbo(i)) != null; i++)
        {
            // Records marked for deletion and null values are left out.
            if (mbo.toBeDeleted() || mbo.isNull(sourceAttribute))
                continue;
            if (values.length() > 0)
                values.append(", ");
            // Single quotes are doubled, so O'NEIL becomes 'O''NEIL'.
            values.append('\'').append(mbo.getString(sourceAttribute).replace("'", "''")).append('\'');
        }
        // Callers must handle the empty result before joining it with other clauses.
        return values.length() == 0 ? "" : attribute + " not in (" + values + ")";
    }
}
