/*
 * Remote view of a stateful labor record, also an LBS, adding one conversion from server date-time
 * to client date-time.
 */
package psdi.app.labor;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.GregorianCalendar;

import com.ibm.tivoli.maximo.map.interfaces.LBS;

import psdi.mbo.StatefulMboRemote;
import psdi.util.MXException;

public interface LaborRemote extends StatefulMboRemote, LBS
{
    public Date getClientDTFromServerDT(Date serverDateTime, GregorianCalendar scratchCal) throws MXException, RemoteException;
}
