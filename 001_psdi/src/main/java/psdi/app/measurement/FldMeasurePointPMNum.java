/*
 * Adapts the PM number field to records holding two PM, job plan and priority sets, aiming the
 * companion field, priority target and PM query at the set of the bound attribute.
 */
package psdi.app.measurement;

import java.rmi.RemoteException;

import psdi.mbo.MboValue;
import psdi.util.MXException;

public class FldMeasurePointPMNum extends FldPMNum
{
    /**
     * Constructor
     * @param mbv
     * @throws MXException 
     * @throws RemoteException 
     */
    public FldMeasurePointPMNum(MboValue mbv) throws MXException, RemoteException
    {
        super(mbv);
    }
    
    /**
     * initialise the variables
     * @throws MXException
     * @throws RemoteException 
     */
    public void initValue() throws MXException, RemoteException
    {
    	// Parent defaults are overwritten, including prioritySQL, whose bind name must match this
    	// set's PM attribute.
    	super.initValue(); 
    	String attrName = getMboValue().getAttributeName();
        // Any attribute other than ULPMNUM falls to the LL set.
        if (attrName.equalsIgnoreCase("ULPMNUM"))
            {
                attrOther = "ULJPNUM";
                priorityAttr = "ULPRIORITY";
                prioritySQL = "pmnum = :ulpmnum and siteid = :siteid";
            } else
            {
                attrOther = "LLJPNUM";
                priorityAttr = "LLPRIORITY";
                prioritySQL = "pmnum = :llpmnum and siteid = :siteid";
            }
    }
    
}
