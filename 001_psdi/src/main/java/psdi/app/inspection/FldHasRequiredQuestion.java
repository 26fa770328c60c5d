/*
 * Computes a boolean attribute when its value is first initialized. It queries the INSPFIELD rows
 * that match the owning form's organization, form number and revision and are marked required,
 * then stores whether any were found.
 */
package psdi.app.inspection;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * Returns the value indicating whether the INSPFORM has at least one required question.
 */
public class FldHasRequiredQuestion extends MboValueAdapter
{
    public FldHasRequiredQuestion(MboValue mbv) throws MXException
    {
        super(mbv);
    }
    
    public void initValue() throws MXException, RemoteException
    {
        super.initValue();
        MboValue obj = getMboValue();
        
        boolean hasRequiredQuestion = false;
        MboRemote form = obj.getMbo();
        // All three keys are needed because field rows belong to a single revision of a single
        // form, so required rows on another revision do not count.
        SqlFormat sqf = new SqlFormat("orgid=:1 and inspformnum=:2 and revision=:3 and required=1");
        sqf.setObject(1, "INSPFIELD", "orgid", form.getString("orgid"));
        sqf.setObject(2, "INSPFIELD", "inspformnum", form.getString("inspformnum"));
        sqf.setObject(3, "INSPFIELD", "revision", form.getString("revision"));
        
        MboSetRemote inspFieldSet = form.getMboSet("$INSPFIELD", "INSPFIELD", sqf.format());
        // If no row matches, the flag stays false; for example, a form with three fields that are
        // all optional yields false.
        if (inspFieldSet.count() > 0) {
            hasRequiredQuestion = true;
        }
        
        obj.setValue(hasRequiredQuestion, 11L);
    }

}
