package psdi.app.tool;

import psdi.mbo.MboSetRemote;

/**
 * Remote interface of a set of tool transactions (TOOLTRANS).
 */
public interface ToolTransSetRemote extends MboSetRemote
{
}
