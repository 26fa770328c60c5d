package com.ibm.tivoli.maximo.amcrew.app.workorder;

import java.rmi.RemoteException;

import psdi.app.workorder.WPLabor;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * MAXTableDomain
 * <p>
 * Allows the user to assign Crew types to Planned Labor
 * <p>
 * Relationship to amcrewt on amcrewtype and orgid, restricted to active crew types
 */

public class FldWPLaborAMCrewType extends MAXTableDomain
{

    public FldWPLaborAMCrewType(MboValue mbv)
    {
        super(mbv);
        // Lists only crew types of this value in the row's own org whose status maps to ACTIVE in
        // CREWTSTATUS.
        setRelationship(
            "AMCREWT",
            "amcrewtype=:" + getMboValue().getAttributeName() +
            " and orgid=:orgid" +
            " and status in (select value from synonymdomain where maxvalue='ACTIVE'" +
            " and domainid='CREWTSTATUS') ");

        String attr[] = { "AMCREWTYPE" };
        setLookupKeyMapInOrder(attr,attr);
    }

    public void init()
        throws MXException, RemoteException
    {
        super.init();
        MboRemote curMbo = getMboValue().getMbo();
        if (curMbo.getName().equalsIgnoreCase("WPLABOR"))
        {
            // On WPLABOR rows the crew type stays editable only while crew, craft and labor code
            // are all empty. Any one of them filled locks it, and other objects keep the flag as
            // it is.
            if (curMbo.isNull("AMCREW") && curMbo.isNull("CRAFT") && curMbo.isNull("LABORCODE"))
                getMboValue().setFlag(READONLY, false);
            else
                getMboValue().setFlag(READONLY, true);
        }
    }

    /**
     * If crew group filled, list amcrewtype's from amcrew's that belong to
     * that crewworkgroup.  The listed crew types must also be tied to an amcrewt.
     */
    public MboSetRemote getList()
        throws MXException, RemoteException
    {
        MboRemote mbo = getMboValue().getMbo();
	// Zombie rows skip the status and workgroup criteria and use a separately named set.
	if(mbo.isZombie()) {
            return mbo.getMboSet("$ZOMBIE_CREWTYPE", "AMCREWT");
        }

        boolean orgIsNull = getMboValue("ORGID").isNull();
        MboValue mv = getMboValue("CREWWORKGROUP");

        //Add crew type status restriction:
        StringBuffer sbuff = new StringBuffer("amcrewt.status in (select value from synonymdomain where maxvalue='ACTIVE'" +
                " and domainid='CREWTSTATUS') ");
        
        if (!mv.isNull())
        {
            // Crew workgroup is set.  Restrict to crews and crewtypes based on workgroup.
            sbuff.append("and amcrewt.amcrewtype in (select c.amcrewtype from amcrew c where (c.crewworkgroup=:crewworkgroup) " +
                "and c.amcrewtype=amcrewt.amcrewtype and c.orgid=amcrewt.orgid " +
                "and c.status in (select value from synonymdomain where maxvalue='ACTIVE' " +
                "and domainid='CREWSTATUS') ");
            // This closes the "in (select" subquery. With no org, crew types from any org may
            // match.
            if (orgIsNull)
                sbuff.append(")");
            else
                sbuff.append("and amcrewt.orgid=:orgid)");
        }
            
        // The criteria are rebuilt on every call, so the list follows the current workgroup.
        setListCriteria(sbuff.toString());
        return super.getList();
    }

    /**
     * Validation the crew type assignment against the selected crew workgroup
     *
     * There must be a crew with the selected type and crew group
     */
    public void validate()
        throws MXException, RemoteException
    {
        super.validate();
        if (!getMboValue().isNull())
        {
            MboRemote mbo = getMboValue().getMbo();
            if (!mbo.isNull("CREWWORKGROUP"))
            {
                String WhereClause = "amcrewtype=:amcrewtype and crewworkgroup=:crewworkgroup and status in (select value from synonymdomain where maxvalue='ACTIVE' " +
                                     "and domainid='CREWSTATUS')";
                MboSetRemote crewtSet = getMboValue().getMbo().getMboSet("$WPLABOR_AMCREWT", "AMCREW", WhereClause);

                try {
                    // An empty set means no active crew in the workgroup has this type. The
                    // message takes workgroup, then type.
                    if (crewtSet.isEmpty())
                    {
                        String params[] = { mbo.getString("CREWWORKGROUP"), mbo.getString("AMCREWTYPE") };
                        if (BidiUtils.isBidiEnabled()) {
                                params[0] = BidiUtils.buildAndPush(mbo.getName(), "CREWWORKGROUP", params[0], mbo.getUserInfo().getLangCode());
                                params[1] = BidiUtils.buildAndPush(mbo.getName(), "AMCREWTYPE", params[1], mbo.getUserInfo().getLangCode());
                   	}
                        throw new MXApplicationException("jobplan", "invalidcrewtypeforworkgroup", params);
                    }
                } finally {
                    // The set is released in finally, so it is freed even when the error is
                    // thrown.
                    crewtSet.close();
                    crewtSet.cleanup();
                }
            }
        }
    }

    /**
     * Changing the crew type updates the rate and makes the crew, craft, labor
     * and related fields read-only while a crew type is set.
     *
     * Also, changing the amcrew type requires labor assignments to be updated.
     */
    public void action()
        throws MXException, RemoteException
    {
        super.action();
        MboRemote curMbo = getMboValue().getMbo();
        if (curMbo.getName().equalsIgnoreCase("WPLABOR"))
        {
            // value has changed.  deassociate tools (if assigned)
            WPLabor wplabor = (WPLabor) getMboValue().getMbo();
            // This always runs first, so the previous type's tools go even when the value was
            // cleared.
            wplabor.deleteAssociatedTool(getMboValue());

            if (!getMboValue().isNull())
            {
                // If the tools of the new type cannot be re-added, the tools are removed and the
                // crew type cleared before rethrowing, so the row never keeps a type without its
                // tools.
                try {
                    wplabor.undeleteAddAssociatedTool();
                } catch (MXException e) {
                    wplabor.deleteAssociatedTool();
                    getMboValue().setValueNull();
                    throw e;
                }
            }

            boolean readonly;
            if (getMboValue().isNull())
            {
                // amcrewtype is null
                readonly = false;
                curMbo.setValue("DISPLAYRATE", 0, NOACCESSCHECK);
                curMbo.setValue("RATEHASCHANGED", false, 11L);
            }
            else
            {
                readonly = true;
                // A crew type always counts as one unit. The quantity is locked below.
                curMbo.setValue("QUANTITY", 1, 3L);

                MboSetRemote mboSet = getMboValue().getMbo().getMboSet("AMCREWT");
                MboRemote mbo = mboSet.moveFirst();

                // The org standard rate, when set, takes precedence over the standard rate.
                if (!mbo.isNull("OSTANDARDRATE"))
                    curMbo.setValue("DISPLAYRATE", mbo.getString("OSTANDARDRATE"), NOACCESSCHECK);
                else
                    curMbo.setValue("DISPLAYRATE", mbo.getString("STANDARDRATE"), NOACCESSCHECK);

                curMbo.setValue("RATEHASCHANGED", false, 11L);
                curMbo.setValueNull("SKILLLEVEL", 11L);
                curMbo.setValueNull("VENDOR", 11L);
                curMbo.setValueNull("CONTRACTNUM", 11L);

                mboSet.close();
                mboSet.cleanup();
            }
            // make readonly based on if amcrewtype is filled or not
            curMbo.setFieldFlag("AMCREW", READONLY, readonly);
            curMbo.setFieldFlag("CRAFT", READONLY, readonly);
            curMbo.setFieldFlag("LABORCODE", READONLY, readonly);
            curMbo.setFieldFlag("SKILLLEVEL", READONLY, readonly);
            curMbo.setFieldFlag("VENDOR", READONLY, readonly);
            curMbo.setFieldFlag("CONTRACTNUM", READONLY, readonly);
            curMbo.setFieldFlag("QUANTITY", READONLY, readonly);
            // Assignments are updated last, once the rate and flags match the new value.
            wplabor.updateAssignments("AMCREWTYPE", getMboValue().getString());
        }
    }
}
