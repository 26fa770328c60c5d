package psdi.workflow;

import psdi.mbo.MboRemote;

/**
 * Leads a user through the workflow of a record: the workflow instance being routed.
 * <p>
 * Written by part G for the dynamic toolbar; it belongs to part E3, which completes it.
 */
public class WorkflowDirector
{
	private MboRemote instance;

	public WorkflowDirector(MboRemote instance)
	{
		this.instance = instance;
	}

	/**
	 * The workflow instance (WFINSTANCE) the user is routing.
	 */
	public MboRemote getInstance()
	{
		return instance;
	}
}
