/*
 * Handles start center template rows: selecting one loads a start center from that template as a
 * long operation, and deleting one asks for confirmation first. selectrecord is entered again by
 * the long-op mechanism, so its fields carry values between passes. The first pass records the row
 * and rejects a template being modified. The long-op pass loads the start center, and the
 * completed pass closes the dialog and switches to the start center app. deleterow refuses
 * templates that still have group entries.
 */
package psdi.webclient.beans.startcntr;

import java.rmi.RemoteException;

import psdi.app.scconfig.SCConfigServiceRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

/*
 * Implements the ModifyTemplates bean.
 */

public class ModifyTemplates extends DataBean
{
	long templateId = 0;
	int selectedRow = 0;
	/**
	 * Set by the long-op pass and sent with the changeapp event; stays 0 if loading fails before
	 * any load has succeeded.
	 */
	long uniqueId = 0;

	public ModifyTemplates()
	{
	}

	public int selectrecord() throws MXException, RemoteException
	{
		SCConfigServiceRemote scconfigServ = (SCConfigServiceRemote) getMXSession()
				.lookup("SCCONFIG");
		WebClientEvent event = clientSession.getCurrentEvent();
		// Runs as a long op: loads the start center from the selected
		// template, then forces a reload and changes to the start center app
		if (!app.getWebClientSession().hasLongOpStarted())
		{
			super.selectrecord();

			// Kept in a field because the later long-op pass reads selectedRow rather than the
			// current event.
			selectedRow = event.getRow();

			templateId = getMbo(selectedRow).getLong("sctemplateid");
			
			if(scconfigServ.templateBeingModified(getMXSession().getUserInfo(), templateId))
			{
				// post error message if template is being modified.
				throw new MXApplicationException("startcntr",
				"templatebeingmodified");
			}
		}
		if (app.getWebClientSession().runLongOp(this, "selectrecord"))
		{
			try
			{
				// Failures here are only printed or shown, so the completed pass still switches
				// apps using the previous uniqueId.
				uniqueId = scconfigServ.loadStartCenterFromTemplate(
						getMbo(selectedRow).getString("sctemplateid"), "",
						getMXSession().getUserInfo(), true);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			catch (MXException e)
			{
				e.printStackTrace();
				clientSession.showMessageBox(event, e);
			}
		}
		if (app.getWebClientSession().hasLongOpCompleted())
		{
			clientSession.queueEvent(new WebClientEvent("dialogclose", app
					.getCurrentPageId(), null, clientSession));
			clientSession.resetStartCenterCache();
			clientSession.getCurrentApp().put("forcereload", "true");
			clientSession.queueEvent(new WebClientEvent("changeapp",
					clientSession.getCurrentAppId(), "startcntr", null, null,
					uniqueId, clientSession));
		}
		return EVENT_HANDLED;
	}

	public int deleterow() throws RemoteException, MXException,
			MXApplicationException
	{
		WebClientEvent event = clientSession.getCurrentEvent();
		// A negative return means no answer yet, so the exception shows the delete confirmation. A
		// return of YES deletes, and NO cancels.
		int msgRet = event.getMessageReturn();
		if (msgRet < 0)
		{
			throw new MXApplicationException("startcntr",
					"deletetemplate");
		}
		if (msgRet == MXApplicationYesNoCancelException.YES)
		{
			int row = getRowIndexFromEvent(event);
			MboRemote sctemplate = getMbo(row);

			// A template still referenced through TEMPLATE_GROUP is not deleted; the user gets an
			// error instead.
			MboSetRemote sctemplateset = sctemplate.getMboSet("TEMPLATE_GROUP");
		
			if (sctemplateset.isEmpty())
			{
				delete(row);
				if (sctemplate != null)
				{
					sctemplate.delete();
				}
				save();
			} 
			else 
			{
				throw new MXApplicationException("startcntr",
				"grouptemplatedelete");			
			}
			return EVENT_HANDLED;
		} 
		else if (msgRet == MXApplicationYesNoCancelException.NO)
		{
			return EVENT_HANDLED;
		}
		return EVENT_HANDLED;
	}
}
