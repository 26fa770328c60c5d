package psdi.app.person;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * The first day of a person's availability shown (non-persistent PERSON.DISPLAYFROM): today, until
 * a view moves it (the person availability dialog of the scheduler's apps, ASNPersavilBean).
 */
public class FldPersonDisplayFrom extends MboValueAdapter
{
    public FldPersonDisplayFrom(MboValue mbv) throws MXException
    {
        super(mbv);
    }

    @Override
    public void initValue() throws MXException, RemoteException
    {
        // Only an empty value is set, so a date moved by the view stays. The date is today without
        // time, set with no access check or validation.
        if (getMboValue().isNull())
        {
            getMboValue().setValue(MXFormat.getDateOnly(MXServer.getMXServer().getDate()), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
        }
    }
}
