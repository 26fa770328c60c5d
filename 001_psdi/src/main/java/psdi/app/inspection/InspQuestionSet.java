/*
 * A set of INSPQUESTION records; getMboInstance is called for each record the set builds, so every
 * member is an InspQuestion.
 */
package psdi.app.inspection;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * Questions of inspection forms (the INSPQUESTION object).
 */
public class InspQuestionSet extends MboSet
{
    public InspQuestionSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new InspQuestion(ms);
    }
}
