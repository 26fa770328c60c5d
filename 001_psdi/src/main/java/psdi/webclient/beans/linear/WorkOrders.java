/*
 * Rebuilds this data set's WorkOrder children for just the rows on the visible page of the table.
 * It clears earlier items and children, then sets the window. The start is the table's old current
 * row, or 0 when no table control is on the page. The size is the table's rows per page, or the
 * presentation's value when there is no table. Each MBO in that window becomes a WorkOrder child,
 * keyed by its id attribute, and its data is loaded.
 */
package psdi.webclient.beans.linear;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.controls.Table;

class WorkOrders extends DataSet
{

  public WorkOrders(LinearClientSession session, MboRemote mbo, DataSetInfo datasetinfo, DataSet parent)
			  throws MXException, RemoteException
  {
      super(session, mbo, datasetinfo, parent);
  }

  public void loadChildren() throws MXException, RemoteException
  {
    items.clear();
    children.clear();
    MboRemote mbo = null;
    String beanId = getControlInstanceName(setInfo.beanId);
    Table table = (Table) session.getWebClientSession().getCurrentApp().getCurrentPage().getControlInstance(beanId);
    int oldCurrentRow = 0;
    int rowsPerPage = 0;
    if(table != null) {
      // set the start row - the current row
      oldCurrentRow = table.getOldCurrentRow();
      String rowsPerPageValue = table.getBody().getProperty("displayrowsperpage");
      // The displayrowsperpage property is parsed as a decimal integer.
      rowsPerPage = Integer.parseInt(rowsPerPageValue);
     }
    else {
      // no table on the page, take the rows per page from the presentation
      rowsPerPage = getRowsPerPageFromPresentation(beanId);

    }
  int start = oldCurrentRow;
  // Example: an old current row of 20 and 10 rows per page give rows 20 through 29; the loop ends
  // sooner when getMbo returns null at the end of the set.
  int end = oldCurrentRow + rowsPerPage;
  for (int i = start; (mbo = mboSet.getMbo(i)) != null && i < end; i++)
  {
      lvcInfoMsgUtil.getLvcInfoTmptRelmbo(mbo);
      String workOrderId = mbo.getString(idAttr);
      WorkOrder dataSetChild = new WorkOrder(session, mbo, setInfo, lvcInfoMsgUtil, this);
      // The child is registered under its id before loadData runs.
      putChild(workOrderId, dataSetChild );
      dataSetChild.loadData();
  }


  }

}
