/*
 * Remote contract for a person record, adding a lookup of available records for a date,
 * organization and availability calculator, and a setter for the end date.
 */
package psdi.app.person;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

import psdi.app.common.AvailCalc;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A person (a PERSON row).
 */
public interface PersonRemote extends MboRemote
{
    public List<MboRemote> getAvailableMboList(Date date, String orgId, AvailCalc availCalc) throws MXException, RemoteException;

    public void setDateTo(Date dateTo) throws MXException, RemoteException;
}
