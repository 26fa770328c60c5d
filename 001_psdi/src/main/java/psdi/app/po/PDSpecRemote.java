package psdi.app.po;

import psdi.mbo.MboRemote;

/**
 * Remote view of a specification row of a purchasing or request line.
 */
public interface PDSpecRemote extends MboRemote
{
}
