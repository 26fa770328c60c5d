package psdi.webclient.beans.common;

import java.rmi.RemoteException;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The dialog createcomm (Create Communication, WOAppBean.CREATECOMM): a message about the app's
 * record, sent by mail to the addresses entered (commas between them) through the mail server
 * of mail.smtp.host; its subject is the record's description when none is entered.
 */
public class CreateCommBean extends DataBean
{
	public int execute() throws MXException, RemoteException
	{
		// Only an empty subject (length 0) takes the description of the app's record; a subject of
		// spaces is sent as it is.
		String subject = getString("subject").length() == 0 ? app.getAppBean().getMbo().getString("description") : getString("subject");
		MXServer.sendEMail(getString("sendto"), null, subject, getString("message"));
		return EVENT_HANDLED;
	}
}
