package psdi.app.scconfig;

import psdi.mbo.MboSetRemote;

/**
 * The colour conditions of a result-set portlet.
 */
public interface PortletDisplaySetRemote extends MboSetRemote
{
}
