package psdi.app.scconfig;

import psdi.mbo.MboSetRemote;

/**
 * The portlet layouts of start centers (LAYOUT rows).
 */
public interface LayoutSetRemote extends MboSetRemote
{
}
