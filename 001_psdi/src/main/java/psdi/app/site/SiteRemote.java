package psdi.app.site;

import psdi.mbo.MboRemote;

/**
 * A site (a SITE row).
 */
public interface SiteRemote extends MboRemote
{
}
