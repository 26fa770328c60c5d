package psdi.app.site;

import psdi.mbo.MboRemote;

/**
 * An organization (an ORGANIZATION row).
 */
public interface OrganizationRemote extends MboRemote
{
}
