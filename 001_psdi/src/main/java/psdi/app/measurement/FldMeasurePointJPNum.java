/*
 * Adapts the job plan field to records holding two job plan, PM and priority sets, choosing the
 * set from the attribute this field is bound to.
 */
package psdi.app.measurement;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.util.MXException;

public class FldMeasurePointJPNum extends FldJPNum
{
    /**
     * Constructor
     * @param mbv
     * @throws MXException
     */
    public FldMeasurePointJPNum(MboValue mbv) throws MXException
    {
        super(mbv);
    }

    /**
     * Initialise variables
     * @throws MXException
     * @throws RemoteException 
     */
    public void initValue() throws MXException, RemoteException 
    {
    	// Runs first so the parent's SQL and lookup map stay, and only the PM and priority names
    	// are replaced.
    	super.initValue();               
        String attrName = getMboValue().getAttributeName();
        // Any attribute other than ULJPNUM takes the LL names.
        if (attrName.equalsIgnoreCase("ULJPNUM"))
        {
            attrOther = "ULPMNUM";
            priorityAttr = "ULPRIORITY";
        } else
        {
            attrOther = "LLPMNUM";
            priorityAttr = "LLPRIORITY";
        }
    }
}
