package psdi.app.financial;

import psdi.mbo.MboRemote;

/**
 * Remote view of one value of one GL account segment.
 */
public interface GLComponentsRemote extends MboRemote
{
}
