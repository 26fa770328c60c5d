package com.ibm.tivoli.maximo.skd.beans;

import java.rmi.RemoteException;

import com.ibm.tivoli.maximo.skd.app.SKDProject;
import com.ibm.tivoli.maximo.skd.app.SKDProjectRemote;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * The dialog that a scheduler project's Publish and Create Snapshot actions open, after they have
 * marked the project (its publish and scenario flags): OK publishes the project, which becomes the
 * default scenario of its name, or makes a snapshot of it (a baseline of the name, reason and
 * description entered), and saves. In Switch Scenario's list of the project's scenarios and
 * snapshots (manresults), Switch makes the picked one the app's record.
 */
public class SKDScenarioBean extends DataBean
{
	public int execute() throws MXException, RemoteException
	{
		SKDProjectRemote project = (SKDProjectRemote) app.getAppBean().getMbo();
		MboRemote input = getMbo(0);
		// The publish flag that Publish sets picks this branch; otherwise the dialog makes a
		// snapshot.
		if (project.getPublishFlag())
		{
			project.publish();
			// The published project becomes its own default scenario, and DFLTSCENARIO is set on
			// it.
			project.setDefaultScenario(project);
			project.setValue("DFLTSCENARIO", true);
		}
		else
		{
			// The entered values are validated before the baseline is made from them.
			input.validate();
			project.createBaseLine(input.getString("scenarioname"), getMXSession().getUserInfo().getPersonId(), input.getString("reason"),
					input.getString("description"), project.getScenarioTypeStr());
		}
		// A single save of the app stores the publish or the snapshot.
		app.getAppBean().save();
		return EVENT_HANDLED;
	}

	public int switchscenario() throws MXException, RemoteException
	{
		// The picked row is found in the app's own set by its unique id.
		MboRemote scenario = app.getAppBean().getMboForUniqueId(getMbo().getUniqueIDValue());
		((SKDProject) scenario).setScenarioProjectString(scenario);
		WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession));
		return EVENT_HANDLED;
	}
}
