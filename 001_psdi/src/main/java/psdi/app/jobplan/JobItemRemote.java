/*
 * Remote type of a job plan item line, adding no methods.
 */
package psdi.app.jobplan;

import psdi.mbo.MboRemote;

public interface JobItemRemote extends MboRemote
{
}
