/*
 * Backs a multi-select dialog that picks the predecessors of a work order or task. getMboSetRemote
 * builds the candidate list: it copies sibling or child work orders into the WOTASKLOOKUP set,
 * drops the current record, resets relation type and lead/lag to their defaults, and preselects
 * candidates already linked in WOTASKRELATION. selectPredWos then brings WOTASKRELATION in line
 * with the selection. It deletes relations no longer selected, updates or adds the rest, and
 * writes a comma-separated list of the chosen numbers into the source attribute. Both methods read
 * the datasrc property of the control that opened the dialog.
 */
package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.workorder.WORemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.MultiselectDataBean;
import psdi.webclient.system.controller.ControlHandler;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;

public class WOPredWOBean extends MultiselectDataBean
{

  public WOPredWOBean()
  {
  }

  public MboSetRemote getMboSetRemote()
    throws MXException, RemoteException
  {
     // MAINRECORD means the app's main work order. Any other datasrc means the child currently
     // selected in SHOWCHILDREN.
     ControlHandler handler = creatingEvent.getSourceControl();
           handler.getProperties().getString("dataattribute");
           String datasrc =  handler.getProperties().getString("datasrc");
       DataBean woBean = app.getAppBean();
       MboSetRemote woChildrenSet = null;
       MboSetRemote newWOTaskSet = null;

       if (datasrc.equals("MAINRECORD"))
         woChildrenSet = woBean.getMbo().getMboSet("WOSIBLINGS");  //this is apiname
       else
          woChildrenSet = woBean.getMbo().getMboSet("SHOWCHILDREN");
    // The lookup set is emptied from the end, so indexes stay valid, and then refilled from the
    // sibling or child set.
    newWOTaskSet = woBean.getMbo().getMboSet("WOTASKLOOKUP");
    ((WORemote)woBean.getMbo()).clearSkipCopyFields();
    int count = 0;
    count = newWOTaskSet.count();
    for (int i = count - 1; i > -1; i--) {
      newWOTaskSet.remove(i);
    }
    newWOTaskSet.setApp("");
      woChildrenSet.copy(newWOTaskSet);

      // remove the current work order from the candidate list
      count = newWOTaskSet.count();
      // Iterating backwards means removing row j does not shift rows still to be checked.
      // Candidates are matched on displaywonum against the record the dialog is for.
      for (int j = count- 1; j > -1; j--)
      {
          if (datasrc.equals("MAINRECORD")) {
            if (newWOTaskSet.getMbo(j).getString("displaywonum").equals(woBean.getMbo().getString("wonum")))
              newWOTaskSet.remove(j);
          }
          else
            if (newWOTaskSet.getMbo(j).getString("displaywonum").equals(woChildrenSet.getMbo().getString("wonum")))
              newWOTaskSet.remove(j);

      }
      // An empty candidate list is returned at once, after adding and removing one row, and skips
      // the defaults and preselection.
      if (newWOTaskSet.isEmpty())
      {
        newWOTaskSet.add();
        newWOTaskSet.remove(0);
        return newWOTaskSet;
      }
      Mbo newWOTask = null;


      int i = 0;
      // Each candidate starts from the default relation type and lead/lag hours. NOACCESSCHECK
      // lets these be set without the field access check.
      while((newWOTask = (Mbo)newWOTaskSet.getMbo(i))!= null) {
        newWOTask.setValue("RELTYPE", newWOTask.getMboValue("RELTYPE").getDefault(),MboConstants.NOACCESSCHECK);
        newWOTask.setValue("LEADLAGHOURS", newWOTask.getMboValue("LEADLAGHOURS").getDefault(),MboConstants.NOACCESSCHECK);
        i++;
      }

      MboSetRemote predecessorSet = null;

      // Existing relations come from the same record chosen above: the main work order, or the
      // selected child.
      if (datasrc.equals("MAINRECORD"))
        predecessorSet = woBean.getMbo().getMboSet("WOTASKRELATION");  //this is apiname
      else
        predecessorSet = woChildrenSet.getMbo().getMboSet("WOTASKRELATION");

       count = predecessorSet.count();
      // Candidates matching an existing relation are preselected and take its type and lead/lag,
      // so the dialog opens showing the current links. As in selectPredWos, a task's relations
      // match taskid against predtaskid, a work order's display number against predwonum.
      for (i = 0; i < count; i++)
      {
        MboRemote pred = predecessorSet.getMbo(i);
        for (int k = 0; newWOTaskSet.getMbo(k) != null; k++)
            if (predecessorSet.getOwner().getBoolean("istask")
                ? newWOTaskSet.getMbo(k).getString("taskid").equals(pred.getString("predtaskid"))
                : newWOTaskSet.getMbo(k).getString("displaywonum").equals(pred.getString("predwonum"))) {
                 // A candidate that matches several relations keeps the type and lead/lag of the
                 // last one.
                 newWOTaskSet.getMbo(k).select();
                 newWOTaskSet.getMbo(k).setValue("RELTYPE", pred.getString("RELTYPE"),MboConstants.NOACCESSCHECK);
        newWOTaskSet.getMbo(k).setValue("LEADLAGHOURS", pred.getFloat("LEADLAGHOURS"),MboConstants.NOACCESSCHECK);
            }
      }

    if (newWOTaskSet.isEmpty())
    {
      newWOTaskSet.add();
      newWOTaskSet.remove(0);
    }
    return newWOTaskSet;
  }

  /**
   * Applies the dialog's selection to the WOTASKRELATION set of the current record in the datasrc
   * bean, then closes the dialog and queues a refresh.
   */
  public int selectPredWos()
    throws MXException, RemoteException
  {
    ControlHandler ch = creatingEvent.getSourceControl();

     String dataattr =  ch.getProperties().getString("dataattribute");
           String datasrc =  ch.getProperties().getString("datasrc");
       DataBean mboDataBean = app.getDataBean(datasrc);

      MboRemote mbo = mboDataBean.getMbo();
    DataBean woBean = app.getAppBean();
     // Holds the children of the app's main work order, used to look up predrefwonum for new
     // relations.
     final MboSetRemote wochildrenset = woBean.getMbo().getMboSet("SHOWCHILDREN");  //this is apiname

      final Vector selected = this.getMboSet().getSelection();
      final MboSetRemote predessorSet = mbo.getMboSet("WOTASKRELATION");
      // In the first pass, each relation that no selected row matches is deleted. A task matches
      // on taskid against predtaskid, and a work order matches on displaywonum against predwonum.
      int i = predessorSet.count();
      boolean exists = false;
      boolean stillSelected = false;

      // See if the predecessors have been removed
      for (int j = 0; j < i; j++)
      {
        stillSelected = false;
        for (int k = 0; k < selected.size(); k++) {
          MboRemote selmbo = (MboRemote) selected.elementAt(k);
          if (mbo.getBoolean("istask"))
          {
            if (selmbo.getString("taskid").equals(predessorSet.getMbo(j).getString("predtaskid")))
            {
              stillSelected = true;
              break;
            }
          }
          else
          {
            if (selmbo.getString("displaywonum").equals(predessorSet.getMbo(j).getString("predwonum")))
            {
              stillSelected = true;
              break;
            }
          }
        }
        if ( !stillSelected)
        {
                  predessorSet.getMbo(j).delete();
        }
      }


      // Update existing predecessors or create new ones
      for (int k = 0; k < selected.size(); k++)
      {
        MboRemote selmbo = (MboRemote) selected.elementAt(k);
        exists = false;
        // The count is taken again for each selected row because add below grows the set.
        i = predessorSet.count();
        for (int j = 0; j < i; j++)
        {
        // In this pass a relation matches when its predrefwonum equals the row's displaywonum. A
        // match takes the row's type and lead/lag hours, and no new relation is added.
        if (predessorSet.getMbo(j).getString("predrefwonum").equals(selmbo.getString("displaywonum")))
          {
            exists = true;
                          predessorSet.getMbo(j).setValue("RELTYPE", selmbo.getString("RELTYPE"),MboConstants.NOACCESSCHECK);
                          predessorSet.getMbo(j).setValue("LEADLAGHOURS", selmbo.getFloat("LEADLAGHOURS"),MboConstants.NOACCESSCHECK);
            break;
          }
        }
        if (!exists)
        {
          String predrfnum = selmbo.getString("displaywonum");
          // predrfnum keeps the selected row's number when no child matches. Only the task branch reads it.
          for (int j = 0; j < wochildrenset.count(); j++)
          {
            if (selmbo.getString("displaywonum").equals(wochildrenset.getMbo(j).getString("wonum")))
            {
              predrfnum = wochildrenset.getMbo(j).getString("wonum");
           break;
            }
          }
           // add makes the new relation the set's current row, so the setValue calls on the set
           // below write to it.
           predessorSet.add();

                 if (mbo.getBoolean("istask"))
             {
           predessorSet.setValue("predrefwonum",predrfnum);
                   // For tasks, parent and taskid come from the selected task.
                   predessorSet.setValue("predwonum", selmbo.getString("parent"));
                     predessorSet.setValue("predtaskid", selmbo.getString("taskid"));
                 }
                 else
             {
           predessorSet.setValue("predrefwonum",selmbo.getString("displaywonum"));
                         predessorSet.setValue("predwonum", selmbo.getString("displaywonum"));
                 }
            predessorSet.setValue("RELTYPE", selmbo.getString("RELTYPE"),MboConstants.NOACCESSCHECK);
            predessorSet.setValue("LEADLAGHOURS", selmbo.getFloat("LEADLAGHOURS"),MboConstants.NOACCESSCHECK);

        }
      }


    // Builds the display value from the selection order. For example, selected tasks 10 and 20
    // give "10,20", while work orders contribute their display numbers.
    String predwos = "";
    for (int k = 0; k < selected.size(); k++)
    {
        MboRemote selmbo = (MboRemote) selected.elementAt(k);
        if (! predwos.equals(""))
          predwos=predwos+",";
        if (mbo.getBoolean("istask"))
          predwos=predwos+selmbo.getString("taskid");
        else
          predwos=predwos+selmbo.getString("displaywonum");

    }

    // The list goes into the attribute named by the control's dataattribute, bypassing the access
    // check.
    mbo.setValue(dataattr,predwos,MboConstants.NOACCESSCHECK);

    // The source table is refreshed before the dialog closes, so the new value shows.
    mboDataBean.refreshTable();
         Utility.sendEvent(new WebClientEvent("dialogclose", sessionContext.getCurrentPageId(), null, sessionContext));
         sessionContext.queueRefreshEvent();

    return EVENT_HANDLED;
  }
}
