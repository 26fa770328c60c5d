package psdi.app.workorder;

import psdi.mbo.MboRemote;

/**
 * The remote type of a WOTASKRELATION record.
 */
public interface WOTaskRelationRemote extends MboRemote
{
}
