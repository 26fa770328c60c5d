/*
 * Changes a bulletin board's status and adds a BBSTATUSHISTORY row holding the status, user,
 * server date and board id. On the list tab it saves through the results bean, starting from its
 * first record; elsewhere it calls plain save. cancelDialog resets the record set and refreshes
 * the view.
 */
package psdi.webclient.beans.bboard;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

public class PmChangeStatusBean extends BBoardAppBean
{

  public int execute() throws MXException, RemoteException
  {
    setValue("status", getString("status"));
    MboSetRemote bbStHist = getMbo().getMboSet("BBSTATUSHISTORY");
    MboRemote nr = bbStHist.add();
    // The change date comes from the server, not from the browser.
    Date dt = MXServer.getMXServer().getDate();
    nr.setValue("status", getString("status"), 11L);
    nr.setValue("changedby", app.getWebClientSession().getUserInfo().getUserName(), 11L);
    nr.setValue("changedate", dt, 11L);
    nr.setValue("bulletinboardid", getString("bulletinboardid"), 11L);

    MboRemote remy = null;
    if (app.onListTab())
    {
      if (app.getResultsBean().getTableStateFlags().isFlagSet(32768L))
      {
        if (app.getResultsBean().hasRecordsForAction())
        {
          remy = app.getResultsBean().getMbo(0);
          save(remy);
        }
      }
      else
      {
        // select every record in the result list before saving
        int i = 0;
        // getMbo returns null past the last row, which ends the loop; an empty list selects
        // nothing and saves nothing.
        for (remy = app.getResultsBean().getMbo(i); remy != null; remy = app.getResultsBean().getMbo(i))
        {
          remy.select();
          i++;
        }
        if (app.getResultsBean().getMbo(0) != null)
        {
          save(app.getResultsBean().getMbo(0));
        }
      }
    }
    else
    {
      save();
    }
    return EVENT_HANDLED;
  }

  public int cancelDialog() throws MXException, RemoteException
  {
    getMbo().getThisMboSet().reset();
    fireDataChangedEvent();
    fireStructureChangedEvent();
    return EVENT_HANDLED;
  }
}
