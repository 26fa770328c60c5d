package com.ibm.tivoli.maximo.skd.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.workflow.DirectorInput;
import psdi.workflow.WorkflowDirector;

/**
 * The dialog to which a scheduler project's Start Workflow hands several selected work orders
 * (list_wfinit): OK starts the workflow on each of them, as the action does on one.
 */
public class SKDListWorkflowBean extends SKDSelectedWorkBean
{
	public int execute() throws MXException, RemoteException
	{
		WorkflowDirector director = clientSession.getWorkflowDirector();
		MboRemote record;
		// One workflow is started on each selected work order, under the app's id, until getMbo
		// returns null.
		for (int row = 0; (record = getMbo(row)) != null; row++)
		{
			director.startInput(app.getId(), record, DirectorInput.initiate);
		}
		return EVENT_HANDLED;
	}
}
