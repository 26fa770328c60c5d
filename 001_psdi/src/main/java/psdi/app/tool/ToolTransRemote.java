/*
 * Remote interface of a tool transaction; no methods of its own.
 */
package psdi.app.tool;

import psdi.mbo.MboRemote;

public interface ToolTransRemote extends MboRemote
{
}
