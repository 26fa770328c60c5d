package psdi.app.inspection;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A question of an inspection form (an INSPQUESTION row) with its fields (INSPFIELD).
 */
public class InspQuestion extends Mbo
{
    public InspQuestion(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * The copy of a question takes the fields of the question it copies.
     */
    public void copyFields(MboRemote source, MboRemote copy) throws MXException, RemoteException
    {
        // Works only through the two given records. This question itself is neither read nor
        // changed.
        source.getMboSet("INSPFIELD").copy(copy.getMboSet("INSPFIELD"));
    }
}
