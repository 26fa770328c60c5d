/*
 * Remote type of a job plan task; it adds no methods.
 */
package psdi.app.jobplan;

import psdi.mbo.MboRemote;

public interface JobTaskRemote extends MboRemote
{
}
