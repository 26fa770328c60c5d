package psdi.app.person;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import psdi.app.common.AvailCalc;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * A person (a PERSON row).
 */
public class Person extends Mbo implements PersonRemote
{
    public Person(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * The changes to the person's availability (MODAVAIL) on the day of the date.
     */
    public List<MboRemote> getAvailableMboList(Date date, String orgId, AvailCalc availCalc) throws MXException, RemoteException
    {
        SqlFormat sqf = new SqlFormat(this, "personid = :personid and workdate = :1");
        // Date only, so the time of day in the given date doesn't exclude rows of that day.
        sqf.setDate(1, MXFormat.getDateOnly(date));
        MboSetRemote modAvail = getMboSet("$MODAVAIL", "MODAVAIL", sqf.format());
        List<MboRemote> list = new ArrayList<MboRemote>();
        // Reads until getMbo returns null. An empty set gives an empty list.
        for (int i = 0; modAvail.getMbo(i) != null; i++)
            list.add(modAvail.getMbo(i));
        return list;
    }

    /**
     * The last day up to which the person's availability is shown (non-persistent DATETO).
     */
    public void setDateTo(Date dateTo) throws MXException, RemoteException
    {
        setValue("dateto", dateTo, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }

    /**
     * The address given in PRIMARYEMAIL is kept as the person's primary EMAIL row (relationship
     * PRIMARYEMAIL), which mail lists read; a cleared address removes that row.
     */
    protected void save() throws MXException, RemoteException
    {
        // The person is saved first. The email row is touched only when PRIMARYEMAIL changed and
        // the person isn't being deleted.
        super.save();
        if (toBeDeleted() || !isModified("primaryemail"))
            return;
        MboSetRemote emails = getMboSet("PRIMARYEMAIL");
        MboRemote email = emails.getMbo(0);
        if (isNull("primaryemail"))
        {
            if (email != null)
                email.delete();
            return;
        }
        if (email == null)
        {
            // A new row is marked primary. An existing row keeps its flags and only gets the new
            // address.
            email = emails.add();
            email.setValue("isprimary", true);
        }
        email.setValue("emailaddress", getString("primaryemail"));
    }
}
