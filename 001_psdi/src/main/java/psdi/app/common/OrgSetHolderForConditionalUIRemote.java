package psdi.app.common;

import psdi.mbo.MboRemote;

/**
 * Holds the organizations a conditional UI expression is evaluated for.
 */
public interface OrgSetHolderForConditionalUIRemote extends MboRemote
{
}
