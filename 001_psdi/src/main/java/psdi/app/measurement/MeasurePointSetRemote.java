/*
 * Remote view of measure point sets: generates work for the selected points, saving the set
 * afterwards when save is true.
 */
package psdi.app.measurement;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface MeasurePointSetRemote extends MboSetRemote
{
    public void generateWorkOrdersForSet(Date effectiveDate, String memo, boolean actionsAsCriteria, boolean save)
        throws MXException, RemoteException;
}
