package psdi.app.ticket;

import psdi.mbo.MboSetRemote;

/**
 * A set of ticket templates.
 */
public interface TKTemplateSetRemote extends MboSetRemote
{
}
