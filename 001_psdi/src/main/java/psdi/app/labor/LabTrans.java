package psdi.app.labor;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A labor transaction (LABTRANS): hours a labor worked (regular and premium pay), on a work order
 * or not (LTTYPE), and what they cost.
 */
public class LabTrans extends Mbo implements LabTransRemote
{
    public LabTrans(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * The line cost: regular hours at the pay rate plus premium pay hours at the premium rate.
     */
    public void setLineCost() throws MXException, RemoteException
    {
        double cost = getDouble("regularhrs") * getDouble("payrate") + getDouble("premiumpayhours") * getDouble("premiumpayrate");
        setValue("linecost", cost, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }
}
