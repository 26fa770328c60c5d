package com.ibm.tivoli.maximo.skd.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * The dialog shown while a scheduler project's background job (SKDASYNCOBJ) runs: Check looks at
 * the project's last job, as the page of the job would be told when it ends: still running, it
 * says so; done, the app reloads the project (skdProjectDataChange); failed, the app shows why
 * (commitfailed for a commit, validationopfailed for a validation).
 */
public class SKDAsyncJobBean extends DataBean
{
	public int checkjob() throws MXException, RemoteException
	{
		MboSetRemote jobs = app.getAppBean().getMbo().getMboSet("SKDASYNCOBJ");
		// Reset so that a job started or ended since the set was read is seen.
		jobs.reset();
		MboRemote last = null;
		// The highest unique id is taken as the newest job; the set's order is not relied on.
		for (int i = 0; jobs.getMbo(i) != null; i++)
		{
			if (last == null || jobs.getMbo(i).getUniqueIDValue() > last.getUniqueIDValue())
			{
				last = jobs.getMbo(i);
			}
		}
		// No job at all is treated like a running one, so the dialog stays open.
		if (last == null || last.getString("status").equals("RUNNING"))
		{
			throw new MXApplicationException("scheduler", "jobrunning");
		}
		// Any status other than FAILED reloads the project.
		String event = !last.getString("status").equals("FAILED") ? "skdProjectDataChange"
				: last.getString("jobname").equals("SKDVALIDATIONJOB") ? "validationopfailed" : "commitfailed";
		// the job's dialogs close, all of them: a "still running" one may stand over the first
		while (app.getPageStack().size() > 1)
		{
			app.popPage(app.getCurrentPage());
		}
		WebClientRuntime.sendEvent(clientSession, app.getId(), event, null);
		return EVENT_HANDLED;
	}
}
