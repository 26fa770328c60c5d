package psdi.app.pm;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The PMs of a where clause. generateWork makes the work orders of the active PMs that are due;
 * what each PM gave (its work order, or why none) is kept as a warning of the set.
 */
public class PMSet extends MboSet implements PMSetRemote
{
    private boolean esigSigned = false;

    public PMSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new PM(ms);
    }

    /**
     * Generates the work order of each active PM of the set that is due within the lead time
     * (days); with the frequency criteria a meter past its frequency makes a PM due too. With
     * reportAll each work order generated is reported as a warning beside the failures.
     */
    public void generateWork(boolean useFrequencyCriteria, int leadTime, boolean reportAll) throws MXException, RemoteException
    {
        for (int i = 0; getMbo(i) != null; i++)
        {
            PM pm = (PM) getMbo(i);
            try
            {
                // Status is tested first, so PMs that are not active never read meters in isDue.
                if (!pm.getInternalStatus().equals("ACTIVE") || !pm.isDue(useFrequencyCriteria, leadTime))
                    continue;
                // -1 gives each work order its PM's own priority. Each work order is saved as it
                // is made, so earlier ones stay when a later PM fails.
                String wonum = pm.generateWorkOrder(-1).getString("wonum");
                if (reportAll)
                    addWarning(new MXApplicationException("pm", "WOGenerated", new Object[] { pm.getString("pmnum"), wonum }));
            }
            catch (MXException e)
            {
                // A failing PM is reported and the loop moves on. Only MXException is caught, so
                // any other failure ends the run.
                addWarning(new MXApplicationException("pm", "WOGenerationFailed", new Object[] { pm.getString("pmnum"),
                        e.getMessage() }, e));
            }
        }
    }

    /**
     * Marks the set's PMs as signed for, so a status change asks no signature again.
     */
    public void setEsigSinged(boolean signed)
    {
        esigSigned = signed;
    }

    public void resetEsigCounter()
    {
        esigSigned = false;
    }
}
