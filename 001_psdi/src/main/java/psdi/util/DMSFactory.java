package psdi.util;

import psdi.mbo.MboRemote;

/**
 * Documents kept in a document management system (attachments of URL type DMS): their web URL
 * comes from the system's connector. This server has no such connector.
 */
public class DMSFactory
{
    /**
     * The web URL of a DMS document for its DMSAPISETTING row and the object it is attached to,
     * or null when no connector makes one (the caller then uses the document's URLNAME).
     */
    public static String getDocumentURL(MboRemote dmsApiSetting, MboRemote doc, MboRemote ownerMbo)
    {
        // Always null, so callers must fall back to the document's URLNAME.
        return null;
    }
}
