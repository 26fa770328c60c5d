package psdi.webclient.beans.jobplan;

import psdi.webclient.system.beans.DataBean;

/**
 * The Simulate dialog of a job plan: its record is the simulation, with the assets, locations
 * and configuration items the plan is tried on.
 */
public class SimulationBean extends DataBean
{
}
