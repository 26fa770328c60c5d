package psdi.app.timezone.util;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Time zones that rules give to records.
 */
public class TimeZoneUtil
{
    /**
     * The time zone id that a rule (such as PMWOGEN) gives to a record of the given organization and
     * site: the property mxe.timezonerule.RULE.SITE, else mxe.timezonerule.RULE.ORG, else
     * mxe.timezonerule.RULE; null when none is set.
     */
    public static String getTimeZoneUsingRule(MboRemote mbo, String rule, String orgID, String siteID) throws MXException, RemoteException
    {
        String key = "mxe.timezonerule." + rule;
        // Most specific first. For example, rule R at site S1 tries mxe.timezonerule.R.S1 first.
        String[] keys = { key + "." + siteID, key + "." + orgID, key };
        for (String k : keys)
        {
            String zone = MXServer.getMXServer().getProperty(k);
            // Blank values are skipped, and the value found is trimmed.
            if (zone != null && zone.trim().length() > 0)
                return zone.trim();
        }
        return null;
    }
}
