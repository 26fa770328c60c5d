package psdi.app.signature;

import psdi.mbo.MboRemote;

/**
 * A saved query (a QUERY row): a named where clause of an application.
 */
public interface QueryRemote extends MboRemote
{
}
