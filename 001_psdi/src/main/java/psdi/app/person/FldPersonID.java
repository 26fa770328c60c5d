package psdi.app.person;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * A field that holds a person: the value must be a PERSON row.
 */
public class FldPersonID extends MAXTableDomain
{
    public FldPersonID(MboValue mbv) throws MXException, RemoteException
    {
        super(mbv);
        // Matches PERSONID to this field's own value, so one class serves any attribute that holds
        // a person.
        setRelationship("PERSON", "personid = :" + mbv.getAttributeName());
        setErrorMessage("person", "InvalidPerson");
    }
}
