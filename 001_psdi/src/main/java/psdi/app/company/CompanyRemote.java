package psdi.app.company;

import psdi.mbo.MboRemote;

/**
 * Remote view of a company (vendor, manufacturer, carrier) of an organization.
 */
public interface CompanyRemote extends MboRemote
{
}
