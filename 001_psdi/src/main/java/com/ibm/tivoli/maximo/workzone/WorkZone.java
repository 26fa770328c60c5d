/*
 * Business object for a work zone record. On creation it takes its organization from the site the
 * record is inserted under, and once saved its workzone, type and orgid fields become read-only.
 * Deletion is refused while any labor crew, crew, location or asset relationship still has a row.
 * Validation rejects an empty workzone before the standard checks run. duplicate delegates to
 * copy, and skipCopyField names WORKZONE as the field to leave out.
 */
package com.ibm.tivoli.maximo.workzone;

import java.rmi.RemoteException;

import psdi.app.site.SiteServiceRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboValueInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class WorkZone extends psdi.mbo.Mbo implements WorkZoneRemote
{

    public WorkZone(MboSet ms)
        throws RemoteException
    {
        super(ms);
    }


    public void init() throws MXException
    {
        super.init();
        // Only records loaded from the database get read-only fields; a new record keeps them
        // editable so they can be entered.
        if(!toBeAdded())
        {
            String ro[] = {
                "workzone", "type", "orgid"
            };
            setFieldFlag(ro, READONLY, true);
        }
    }

    public void add() throws RemoteException, MXException
    {
        super.add();
        SiteServiceRemote siteService = (SiteServiceRemote)MXServer.getMXServer().lookup("SITE");
        // The organization is resolved from the insert site through the SITE service, so orgid
        // always matches the site in effect when the record was added.
        String org = siteService.getOrgForSite(getInsertSite(), getUserInfo());
        setValue("orgid", org, 11L);
    }

    public void canDelete() throws RemoteException, MXException
    {
        super.canDelete();
        Mbo referencedMbo = null;
        MboSet laborWorkZoneSet = (MboSet)getMboSet("LABORWORKZONE");
        // A non-null first row means at least one referencing record exists, which is enough to
        // block the delete.
        referencedMbo = (Mbo)laborWorkZoneSet.getMbo(0);
        if(referencedMbo != null)
            throw new MXApplicationException("workzone", "ReferenceByLaborCrew");
        // Crew references reuse the labor crew message key, and location and asset references
        // share one key, so only two distinct errors can come out.
        MboSet amCrewWorkZoneSet = (MboSet)getMboSet("AMCREWWORKZONE");
        referencedMbo = (Mbo)amCrewWorkZoneSet.getMbo(0);
        if(referencedMbo != null)
            throw new MXApplicationException("workzone", "ReferenceByLaborCrew");
        MboSet locationWorkZoneSet = (MboSet)getMboSet("LOCATIONWORKZONE");
        referencedMbo = (Mbo)locationWorkZoneSet.getMbo(0);
        if(referencedMbo != null)
            throw new MXApplicationException("workzone", "ReferenceByAssetLocation");
        MboSet assetWorkZoneSet = (MboSet)getMboSet("ASSETWORKZONE");
        referencedMbo = (Mbo)assetWorkZoneSet.getMbo(0);
        if(referencedMbo != null)
            throw new MXApplicationException("workzone", "ReferenceByAssetLocation");
    }

    public void appValidate() throws RemoteException, MXException
    {
        // Checked before super so the error names this attribute and object instead of surfacing
        // later from the generic required checks.
        if(getMboValue("workzone").isNull())
            throw new MXApplicationException("system", "null", new String[] {
                getMboValue("workzone").getName(), getName()
            });
        else
            super.appValidate();
    }

    protected boolean skipCopyField(MboValueInfo mvi)
        throws MXException, RemoteException
    {
        // The match is case-sensitive against the upper-case attribute name.
        if("WORKZONE".equals(mvi.getName()))
            return true;
        else
            return false;
    }

    public MboRemote duplicate()
        throws MXException, RemoteException
    {
        return copy();
    }
}
