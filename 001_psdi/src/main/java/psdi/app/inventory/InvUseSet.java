/*
 * Holds inventory usage records and creates each element as an InvUse. addInvUse builds an
 * auto-created usage record from an owning record, filling site, organization, source storeroom,
 * use type and a work order description when the owner is a reservation. getExternalValues joins
 * the external synonyms of a value list into one comma-separated string. setUserPreference and
 * initUserPreference save and restore two yes/no user preferences through the signature service,
 * using "1" and "0" as the stored values.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.app.signature.SignatureServiceRemote;
import psdi.app.site.SiteServiceRemote;
import psdi.app.workorder.WO;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.Resolver;

public class InvUseSet extends MboSet implements InvUseSetRemote
{
    public InvUseSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new InvUse(ms);
    }

    /**
     * Returns null for a null owner. Key propagation is turned off while the new record's fields
     * are filled and turned back on before it is returned. Only an InvReserve owner gets site,
     * organization, storeroom, use type and description filled; any other owner gets a record with
     * only autocreated set.
     */
    public MboRemote addInvUse(MboRemote owner, String useType) throws MXException, RemoteException
    {
        if(owner == null)
            return null;
        MboRemote invReserveOwner = getOwner();
        // Adopts a reservation as the set's owner only when the set has none yet, so an existing
        // owner is never replaced.
        if(invReserveOwner == null && owner.isBasedOn("INVRESERVE"))
            setOwner(owner);
        MboRemote invUseMbo = (InvUseRemote)add();
        invUseMbo.setValue("autocreated", true, NOACCESSCHECK);
        invUseMbo.setPropagateKeyFlag(false);
        if(owner.isBasedOn("InvReserve"))
        {
            invUseMbo.setValue("siteid", owner.getString("storelocsiteid"), NOACCESSCHECK);
            SiteServiceRemote siteService = (SiteServiceRemote)MXServer.getMXServer().lookup("SITE");
            // The organization is not read from the owner; it is looked up from the reservation's
            // storeroom site.
            String org = siteService.getOrgForSite(owner.getString("storelocsiteid"), owner.getUserInfo());
            invUseMbo.setValue("orgid", org, NOACCESSCHECK);
            invUseMbo.setValue("fromstoreloc", owner.getString("location"), 3L);
            // An empty use type falls back to the default external value of ISSUE in the
            // INVUSETYPE list.
            if(!useType.equals(""))
            {
            	invUseMbo.setValue("usetype", this.getTranslator().toExternalDefaultValue("INVUSETYPE", useType, invUseMbo), NOACCESSCHECK);
            }
            else
            {
                invUseMbo.setValue("usetype", this.getTranslator().toExternalDefaultValue("INVUSETYPE","ISSUE",invUseMbo), NOACCESSCHECK);
            }
            // A description is written only when the reservation names a work order.
            if(!owner.getString("wonum").equals(""))
            {
                MboRemote wo = null;
                MboSetRemote woSet = owner.getMboSet("WORKORDER");
                String parent = "";
                if(!woSet.isEmpty())
                {
                    wo = woSet.getMbo(0);
                    parent = wo.getString("parent");
                }
                woSet.close();
                // When the work order is a task with a parent, the parent's number goes into the
                // description instead of the reservation's own wonum.
                if(!parent.equals("") && ((WO)wo).getBoolean("istask"))
                	{
                	Object parms[] = { parent };
                invUseMbo.setValue("description", Resolver.getResolver().getMessage("inventory", "InvUseDescription").getMessage(parms), NOACCESSCHECK);
                	}
                else
                	{
                	Object parms[] = { owner.getString("wonum") };
                invUseMbo.setValue("description", Resolver.getResolver().getMessage("inventory", "InvUseDescription").getMessage(parms), NOACCESSCHECK);
                	}
            }
        }
        invUseMbo.setPropagateKeyFlag(true);
        return invUseMbo;
    }

    public String getExternalValues(String listName, String internalValue, String siteID, String orgID)
        throws MXException, RemoteException
    {
        // Null synonyms are skipped, and a separator is written before every entry after the
        // first, so the array {"A", "B"} gives "A, B".
        String syns[] = getTranslator().getExternalValues(listName, internalValue, siteID, orgID);
        StringBuffer synsList = new StringBuffer();
        if(syns.length != 0)
            for(int i = 0; i < syns.length; i++)
                if(syns[i] != null)
                {
                    if(i > 0)
                        synsList.append(", ");
                    synsList.append(syns[i]);
                }

        return synsList.toString();
    }

    /**
     * Reads both flags through the set's current record and stores true as "1" and false as "0".
     */
    public void setUserPreference() throws MXException, RemoteException
    {
        SignatureServiceRemote sr = (SignatureServiceRemote)MXServer.getMXServer().lookup("SIGNATURE");
        if(getBoolean("resvpref"))
            sr.setUserPref("INVUSE_RESERVATION", "1", getUserInfo());
        else
            sr.setUserPref("INVUSE_RESERVATION", "0", getUserInfo());
        if(getBoolean("returnpref"))
            sr.setUserPref("INVUSE_RETURN", "1", getUserInfo());
        else
            sr.setUserPref("INVUSE_RETURN", "0", getUserInfo());
    }

    /**
     * Writes the stored preferences onto the first record of the set and stops if the set has
     * none. Any stored value other than "1" turns the flag off.
     */
    public void initUserPreference()
        throws MXException, RemoteException
    {
        String userReservePref = "INVUSE_RESERVATION";
        SignatureServiceRemote sr = (SignatureServiceRemote)MXServer.getMXServer().lookup("SIGNATURE");
        String usrReserve = sr.getUserPref(userReservePref, getUserInfo());
        InvUse invUse = (InvUse)getMbo(0);
        if(invUse == null)
            return;
        if(usrReserve.equals("1"))
            invUse.setValue("resvpref", true, 11L);
        else
            invUse.setValue("resvpref", false, 11L);
        String userReturnPref = "INVUSE_RETURN";
        String usrReturn = sr.getUserPref(userReturnPref, getUserInfo());
        if(usrReturn.equals("1"))
            invUse.setValue("returnpref", true, 11L);
        else
            invUse.setValue("returnpref", false, 11L);
    }
}
