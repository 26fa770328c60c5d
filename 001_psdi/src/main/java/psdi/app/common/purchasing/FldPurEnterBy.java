/*
 * Validates the person recorded as having entered a purchasing record. It runs the usual person
 * check first, and if that fails only because the person is invalid, a value that has not changed
 * is still accepted when it matches an existing user ID. Any other failure, or a changed value, is
 * rethrown.
 */
package psdi.app.common.purchasing;

import java.rmi.RemoteException;
import java.sql.ResultSet;

import psdi.app.person.FldPersonID;
import psdi.mbo.DBShortcut;
import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.util.MXException;

public class FldPurEnterBy extends FldPersonID
{
    
    public FldPurEnterBy(MboValue mbv)
    throws MXException, RemoteException
    {    
        super(mbv);
        

    }
    public void validate()throws MXException, RemoteException
    {
        // The initial value is read before validation, so an unchanged value can later be told
        // apart from a newly entered one.
        String initialValue =  getMboValue().getInitialValue().asString();
        String currentValue = getMboValue().getString();
            try
            {
            super.validate();

        }
        catch(MXException e)
        {
            // An unchanged value that is not a person is still accepted if it is a user
            if(!e.getErrorGroup().equals("person") || !e.getErrorKey().equals("InvalidPerson")){
                 throw e;
            }

            else if(!currentValue.equals(initialValue)){
                throw e;    
            }
            else if(!userExists())   
            {
                 throw e;
            }
        }
    }
    
    /**
     * Runs a direct query on MAXUSER for the current value. Any error during the query rolls back
     * and returns false, and the connection is closed in every case.
     */
    private boolean userExists()
      throws MXException, RemoteException  
    {
        boolean flagExist = false;
        DBShortcut db = new DBShortcut();
        MboRemote mbo = getMboValue().getMbo();
        UserInfo info = mbo.getUserInfo();
        SqlFormat sqlf = new SqlFormat(info,"select 1 from maxuser where userid=:1");
        sqlf.setObject(1, "MAXUSER", "USERID",  getMboValue().getString());
        ResultSet resultset = null;
        try{
                db.connect(info.getConnectionKey());
                resultset = db.executeQuery(sqlf.format());
                if(resultset != null)
                    flagExist = resultset.next();
                resultset.close();
        }
        catch(Exception e)
        {
            try
            {
                db.rollBack();
            }
            catch(Exception e2) { }
        }
        finally
        {
            db.close();
        }
        return flagExist; 

    }
}
