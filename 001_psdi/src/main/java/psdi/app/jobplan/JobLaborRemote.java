/*
 * Remote type of a job plan labor line, adding no methods.
 */
package psdi.app.jobplan;

import psdi.mbo.MboRemote;

public interface JobLaborRemote extends MboRemote
{
}
