/*
 * Backs a job plan number field: initValue fixes the companion PM attribute, the priority
 * attribute and a where clause, and action later uses them to copy the matched job plan's priority
 * and empty the PM field. Action reads the three public fields, so subclasses reassign them after
 * calling super.initValue. getList narrows the lookup to active job plans when the owning record
 * is a zombie.
 */
package psdi.app.measurement;

import java.rmi.RemoteException;

import psdi.app.jobplan.FldJpnum;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

public class FldJPNum extends FldJpnum
{
    public String attrOther = null;
    public String priorityAttr = null;
    public String prioritySQL = null;

    /**
     * Constructor
     * @param mbv
     * @throws MXException
     */
    public FldJPNum(MboValue mbv) throws MXException
    {
        super(mbv);
    }

    /**
     * Initialise the variables
     * @throws MXException
     * @throws RemoteException
     */
    public void initValue() throws MXException, RemoteException
    {
        String attrName = getMboValue().getAttributeName();
        attrOther = "PMNUM";
        priorityAttr = "PRIORITY";
        // The field's own value binds :attrName, so a job plan matches at the record's site, at
        // its org with no site, or with neither set.
        prioritySQL = ("jpnum = :" + attrName + " and ((siteid = :siteid and orgid = :orgid) or (siteid is null and orgid = :orgid) or (siteid is null and orgid is null))");
        String[] target = new String[1];
        target[0] = getMboValue().getAttributeName();
        String[] source = new String[1];
        source[0] = "jpnum";
        setLookupKeyMapInOrder(target, source);
    }

    /**
     * Copies the job plan priority and clears the PM field
     */
    public void action() throws MXException, RemoteException
    {
        if (getMboValue().isNull())
        {
            // Priority is cleared only when no PM is set either, so a priority copied from the PM
            // field is kept.
            if (getMboValue(attrOther).isNull() && priorityAttr != null)
                getMboValue(priorityAttr).setValueNull(11);
            return;
        }
        SqlFormat jp = new SqlFormat(getMboValue().getMbo(), prioritySQL);
        MboSetRemote jpSet = getMboValue().getMbo().getMboSet("$JPForPriorityInfo", "jobplan", jp.format());
        jpSet.reset();
        // Null when no job plan matches; priority is then left alone, but the PM field is still
        // emptied below.
        MboRemote jpr = jpSet.getMbo(0);
        if (null != jpr && priorityAttr != null)
        {
            if (!jpr.isNull("priority"))
                getMboValue(priorityAttr).setValue(jpr.getDouble("priority"), 2);
            else
                getMboValue(priorityAttr).setValueNull(2);
        }
        getMboValue(attrOther).setValueNull(2);
    }

    /**
     * Get the job plan Set 
     * @return MboSetRemote
     * @throws MXException
     * @throws RemoteException
     */
    public MboSetRemote getList() throws MXException, RemoteException
    {
        Mbo mbo = getMboValue().getMbo();
        if (mbo.isZombie())
        {
            String active = this.getTranslator().toExternalList("JOBPLANSTATUS", "ACTIVE");
            String theWhere = "status in (" + active + " )";
            return mbo.getMboSet("$ActiveJobPlans", "JOBPLAN", theWhere);
        } else
        {
            return super.getList();
        }
    }
}
