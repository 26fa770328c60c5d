/*
 * Remote type of a job plan set; it adds no methods.
 */
package psdi.app.jobplan;

import psdi.mbo.MboSetRemote;

public interface JobPlanSetRemote extends MboSetRemote
{
}
