/*
 * Loads a data set's rows once and groups them into data items by their id attribute. loadData
 * runs the base load, then reads the LinearVisualControlLoadAll server property to choose between
 * walking every row and walking one page. That page comes from the table control on the current
 * page or, when the control is absent, from the presentation. Each row that passes shouldAdd is
 * handed to a DefaultItemGrouper. A new item is added to items the first time it appears, and
 * every accepted row becomes one of its elements.
 */
package psdi.webclient.beans.linear;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.webclient.controls.Table;

class GroupedChildrenDataSet extends DataSet
{
    public GroupedChildrenDataSet(LinearClientSession clientSession, MboRemote linear, DataSetInfo dataSetInfo, DataSet parent) throws RemoteException, MXException
    {
        super(clientSession, linear, dataSetInfo, parent);
    }

    @Override
	public void loadData() throws psdi.util.MXException, RemoteException
    {
        if (!loaded)
        {
            super.loadData();
            if (mboSet == null)
            {
                return;
            }
            DataItemGrouper dataItemGrouper = getItemGrouper();
            String tableId = getControlInstanceName(setInfo.beanId);
            String loadAllCfg = MXServer.getMXServer().getProperty("mxe.app.asset.LinearVisualControlLoadAll");
            boolean loadAll = true;
            // A missing or empty property leaves loadAll true, so only an explicit false value
            // switches to paging.
            if(loadAllCfg != null && !loadAllCfg.equals(""))
            	loadAll = MXFormat.stringToBoolean(loadAllCfg);
    		Table table = null;
    		int rowsPerPage = 0;
    		int currentRow = 0;
            if(!loadAll ){
                table = (Table)session.getWebClientSession().getCurrentApp().getCurrentPage().getControlInstance(tableId);
            	if (table != null)
                {
            		currentRow = table.getCurrentRow();
                    rowsPerPage = Integer.parseInt(table.getBody().getProperty("displayrowsperpage"));
                }
                else
                {
                	rowsPerPage = getRowsPerPageFromPresentation(tableId);
                }
            }
            else
            	currentRow = 0;
            MboRemote child;
            // With loadAll the loop runs until getMbo returns null; otherwise it also stops when
            // row reaches currentRow + rowsPerPage, so row 40 with 20 rows per page reads rows 40
            // to 59.
            for (int row = currentRow; (child = mboSet.getMbo(row)) != null && (loadAll || (row != currentRow + rowsPerPage)); row++)
            {
            	 lvcInfoMsgUtil.getLvcInfoTmptRelmbo(child);
                if (shouldAdd(child))
                {
                    String assetnum = child.getString(idAttr);
                	DataItem dataItem = dataItemGrouper.getItem(assetnum, child);
                    if (!items.contains(dataItem))
                    {
                        items.add(dataItem);

                    }
                    dataItem.addElement(this, child,lvcInfoMsgUtil);
                }
            }
        }
    }

    /**
     * Accepts every row here; a subclass can override it to leave rows out of the grouping.
     */
    protected boolean shouldAdd(MboRemote child) throws RemoteException, MXException
    {
        return true;
    }

    private DataItemGrouper getItemGrouper()
    {
    	return new DefaultItemGrouper(this);
    }
}
