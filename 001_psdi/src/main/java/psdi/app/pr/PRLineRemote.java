package psdi.app.pr;

import psdi.mbo.MboRemote;

/**
 * Remote view of a purchase requisition line.
 */
public interface PRLineRemote extends MboRemote
{
}
