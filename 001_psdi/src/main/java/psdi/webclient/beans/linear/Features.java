/*
 * Builds one page of child data sets for a linear feature view. loadChildren clears the current
 * items and children, takes the page window from the table control on the current page (or from
 * the presentation when that control is absent), and passes each row in the window to a
 * DefaultDataSetGrouper keyed by the row's id attribute. Each new set is registered and loaded
 * once, unless its loading is deferred, and then receives the row as an element. newChild creates
 * Feature sets, and reset drops the children before the base reset.
 */
package psdi.webclient.beans.linear;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.controls.Table;

class Features extends DataSet
{
    public Features(LinearClientSession clientSession, MboRemote linear, DataSetInfo dataSetInfo, DataSet parent) throws RemoteException, MXException
    {
        super(clientSession, linear, dataSetInfo, parent);
    }
    @Override
	protected void loadChildren() throws psdi.util.MXException, RemoteException
    {
        items.clear();
        children.clear();
        DefaultDataSetGrouper dataSetGrouper = new DefaultDataSetGrouper(this);
        String tableId = getControlInstanceName(setInfo.beanId);
		Table table = (Table)session.getWebClientSession().getCurrentApp().getCurrentPage().getControlInstance(tableId);
		int currentRow = 0;
		int rowsPerPage;
		if (table != null)
        {
			currentRow = table.getOldCurrentRow();
			rowsPerPage = Integer.parseInt(table.getBody().getProperty("displayrowsperpage"));
        }
        else
        {
        	rowsPerPage = getRowsPerPageFromPresentation(tableId);
        }

        MboRemote child;
        // The window starts at the table's old current row and ends at the first missing row or
        // after rowsPerPage rows, so row 20 with 10 rows per page covers rows 20 to 29.
        for (int row = currentRow; (child = mboSet.getMbo(row)) != null && (row < currentRow + rowsPerPage); row++)
        {
        	 lvcInfoMsgUtil.getLvcInfoTmptRelmbo(child);
            String feature = child.getString(idAttr);
            DataSet dataSet = dataSetGrouper.getSet(feature, child);
            if (!items.contains(dataSet))
            {
                putChild(dataSet.getId(), dataSet);

                if (!dataSet.setInfo.deferLoading)
                {
                    dataSet.loadData();
                }
            }
            dataSet.addElement(this, child,lvcInfoMsgUtil);
        }
    }
    @Override
	protected synchronized void reset()
    {
        children.clear();
        super.reset();
    }

	protected DataSet newChild(MboRemote child, String elementType) throws RemoteException, MXException
    {
        return new Feature(session, child, setInfo, elementType, this);
    }
}
