/*
 * Remote interface extending MboRemote, with no methods of its own.
 */
package psdi.app.labor;

import psdi.mbo.MboRemote;

public interface AttendanceRemote extends MboRemote
{
}
