/*
 * Validates and applies a contract reference number typed on a purchasing record, whether a header
 * or a line. validate checks, in order, that the number resolves to an approved contract, that the
 * contract requires a PO, that it is authorized for this record, that release-creating contracts
 * are not picked on a PO header, and that the contract dates are valid. action copies contract
 * data onto the record, and clearing the value undoes that through clearFields. validate and
 * action both find the contract through getContract, while getList and smartFind build the lookup
 * and search sets.
 */
package psdi.app.common.purchasing;

import java.rmi.RemoteException;

import psdi.app.contract.ContractRemote;
import psdi.app.currency.CurrencyServiceRemote;
import psdi.app.po.POLineRemote;
import psdi.app.po.PORemote;
import psdi.app.pr.PRLineRemote;
import psdi.app.pr.PRRemote;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldPurContractRefNum extends MAXTableDomain
{
    public FldPurContractRefNum(MboValue mbv)
        throws MXException, RemoteException
    {
        super(mbv);

        // The lookup comes from CONTRACTAUTH rows; choosing one copies its vendor, contract id and
        // contract number into vendor, contractrefid and contractrefnum.
        setRelationship("contractauth", "");
        setKeyMap("contractauth", new String[] {"vendor", "contractrefid", "contractrefnum"}, new String[] {"vendor", "contractid", "contractnum"});

        // POLine and PRLine map only contract id, number and revision from the contract views, so
        // a line's vendor is not overwritten; any other owner also takes vendor from the view.
        if(getMboValue().getMbo().getName().equalsIgnoreCase("POLine") || getMboValue().getMbo().getName().equalsIgnoreCase("PRLine"))
        {
                setKeyMap("purchview", new String[] {"contractrefid", "contractrefnum", "contractrefrev"}, new String[] {"contractid", "contractnum", "revisionnum"});

                setKeyMap("leaseview", new String[] {"contractrefid", "contractrefnum", "contractrefrev"}, new String[] {"contractid", "contractnum", "revisionnum"});

                setKeyMap("sfwview", new String[] {"contractrefid", "contractrefnum", "contractrefrev"}, new String[] {"contractid", "contractnum", "revisionnum"});
        }else{
                setKeyMap("purchview", new String[] {"contractrefid", "contractrefnum", "contractrefrev", "vendor"}, new String[] {"contractid", "contractnum", "revisionnum", "vendor"});

                setKeyMap("leaseview", new String[] {"contractrefid", "contractrefnum", "contractrefrev", "vendor"}, new String[] {"contractid", "contractnum", "revisionnum", "vendor"});

                setKeyMap("sfwview", new String[] {"contractrefid", "contractrefnum", "contractrefrev", "vendor"}, new String[] {"contractid", "contractnum", "revisionnum", "vendor"});
        }
    }

    public void validate()
    throws MXException, RemoteException
    {
        // An empty value needs no check; clearing the related fields is left to action.
        if(getMboValue().isNull())
            return;
        super.validate();
        MboRemote contract = getContract();
        MboRemote thisMbo = getMboValue().getMbo();
        if(contract == null)
        {
            // The id and revision are nulled only when the field had no earlier value, so a
            // rejected first entry leaves no contract reference behind; a record that already had
            // one keeps it.
            if(getMboValue().getPreviousValue().asString().equals(""))
            {
                thisMbo.setValueNull("contractrefid", NOACCESSCHECK);
                thisMbo.setValueNull("contractrefrev", NOACCESSCHECK);
            }
            throw new MXApplicationException("po", "contractnotapproved");
        }
        // A contract whose porequired flag is off cannot be referenced here.
        if(!contract.getBoolean("porequired"))
        {
            // poisrequired
            if(getMboValue().getPreviousValue().asString().equals(""))
            {
                thisMbo.setValueNull("contractrefid", NOACCESSCHECK);
                thisMbo.setValueNull("contractrefrev", NOACCESSCHECK);
            }
            throw new MXApplicationException("po", "poisrequired");
        }
        // getContractAuth returns null when the contract has no authorization that covers this
        // record.
        MboRemote contractAuth = ((PurchasingMbo) thisMbo).getContractAuth(contract);
        if(contractAuth == null)
        {
            // contractisnotauthorized
            if(getMboValue().getPreviousValue().asString().equals(""))
            {
                thisMbo.setValueNull("contractrefid", NOACCESSCHECK);
                thisMbo.setValueNull("contractrefrev", NOACCESSCHECK);
            }
            Object params[] = {
                thisMbo.getString("contractrefnum")
            };
            throw new MXApplicationException("po", "contractisnotauthorized", params);
        }
        // Only PO headers are stopped from referencing a contract set to create releases; lines
        // and requisitions skip this check.
        if(thisMbo instanceof PORemote)
        {
            String contractType = getTranslator().toInternalString("CONTRACTTYPE", contract.getString("contracttype"));
            if(contractType.equalsIgnoreCase("PURCHASE") || contractType.equalsIgnoreCase("BLANKET") || contractType.equalsIgnoreCase("PRICE"))
            {
                MboSetRemote purchViewSet = contract.getMboSet("PURCHVIEW");
                MboRemote purchView = purchViewSet.getMbo(0);
                if(purchView.getBoolean("createrel"))
                {
                    // For a purchase-type contract the vendor goes back to its previous value only
                    // when the contract's vendor differs from it.
                    getMboValue("contractrefid").setValueNull(11L);
                    String prevVendor = getMboValue("vendor").getPreviousValue().asString();
                    if(!contract.getString("vendor").equalsIgnoreCase(prevVendor))
                        getMboValue("vendor").setValue(prevVendor, 2L);
                    throw new MXApplicationException("po", "createrelfalse");
                }
            } else
            if(contractType.equalsIgnoreCase("SFWCONTRACT") || contractType.equalsIgnoreCase("ENTERPRISE") || contractType.equalsIgnoreCase("OEM") || contractType.equalsIgnoreCase("RETAIL") || contractType.equalsIgnoreCase("SELECT") || contractType.equalsIgnoreCase("SUBSCRIPTION"))
            {
                MboSetRemote sfwViewSet = contract.getMboSet("SFWVIEW");
                MboRemote sfwView = sfwViewSet.getMbo(0);
                if(sfwView.getBoolean("createrel"))
                {
                    // For a software-type contract the vendor is nulled rather than restored.
                    getMboValue("contractrefid").setValueNull(11L);
                    getMboValue("vendor").setValueNull(2L);
                    throw new MXApplicationException("po", "createrelfalse");
                }
            }
        }
        // Any MXException from the date check is replaced by the contract InvalidDate error, so
        // the caller never sees the original message.
        try
        {
            ((ContractRemote)contract).validateDates();
        }
        catch(MXException ex)
        {
            // InvalidDate
            if(getMboValue().getPreviousValue().asString().equals(""))
            {
                thisMbo.setValueNull("contractrefid", NOACCESSCHECK);
                thisMbo.setValueNull("contractrefrev", NOACCESSCHECK);
            }
            throw new MXApplicationException("contract", "InvalidDate");
        }
    }

    public void action()
        throws MXException, RemoteException
    {
        // Emptying the field clears every value that a contract reference filled in.
        if (getMboValue().isNull())
        {
            clearFields();
            return;
        }
        try
        {
            MboRemote contract = getContract(); 
            // When no approved contract matches, the record is left unchanged without an error.
            if(contract == null){
                 return;
            }
            MboRemote thisMbo = getMboValue().getMbo();
            ((PurchasingMbo) thisMbo).copyFromContract(contract, null);
            // Storing the contract id means that later getContract calls look the contract up by
            // id instead of by number and revision.
            thisMbo.setValue("contractrefid", contract.getLong("contractid"), NOACCESSCHECK);
            thisMbo.setValue("contractrefrev", contract.getString("revisionnum"), NOACCESSCHECK);
            // An existing vendor is kept; the contract's vendor fills the field only when it is
            // empty.
            if (thisMbo.getString("vendor").equals(""))
                thisMbo.setValue("vendor", contract.getString("vendor"), 11L);
            // READONLY is set on vendor while a contract is referenced and cleared again in
            // clearFields.
            thisMbo.setFieldFlag("vendor", READONLY, true);
            return;
        }
        catch (Throwable t)
        {
            // Any failure during the copy nulls the id, revision and vendor before rethrowing, so
            // the record never holds a half-copied contract reference.
            getMboValue("contractrefid").setValueNull(2L);
            getMboValue("contractrefrev").setValueNull(2L);
            getMboValue("vendor").setValueNull(2L);
            throw t;
        }
    }

    public MboSetRemote getList()
        throws MXException, RemoteException
    {
        MboRemote thisMbo = getMboValue().getMbo();
        // A release PO only lists authorizations for the contract number and revision it already
        // references, at its own site and organization.
        if (!thisMbo.isZombie() && (thisMbo instanceof PORemote))
        {
            String poType = getTranslator().toInternalString("POTYPE", thisMbo.getString("potype"));
            if (poType.equalsIgnoreCase("REL"))
            {
                String relWhere = "contractnum = :1 and revisionnum = :2 and authsiteid = :3 and authorgid = :4";
                SqlFormat relSql = new SqlFormat(thisMbo.getUserInfo(), relWhere);
                relSql.setObject(1, "PO", "CONTRACTREFNUM", thisMbo.getString("contractrefnum"));
                relSql.setObject(2,  "PO", "CONTRACTREFREV", thisMbo.getString("contractrefrev"));
                relSql.setObject(3,  "PO", "SITEID", thisMbo.getString("siteid"));
                relSql.setObject(4,  "PO", "ORGID", thisMbo.getString("orgid"));
                return thisMbo.getMboSet("$contractrel", "CONTRACTAUTH", relSql.format());
            }
        }
        // The status list holds the external values that map to the internal APPR status, so a
        // synonym status is also accepted.
        String status = getTranslator().toExternalList("CONTRACTSTATUS", "APPR", thisMbo);
        String currentDate = SqlFormat.getDateFunction(MXServer.getMXServer().getDate());
        // A contract qualifies when it is approved, requires a PO, matches the authorization's
        // revision and organization, and today's date falls between its start and end date, or on
        // or after its start date when it has no end date.
        String where = "contractnum in (select contractnum from contract where status in (" + status + ") and porequired = :yes and revisionnum=contractauth.revisionnum and orgid = contractauth.orgid " +
                    " and (" + currentDate + " between startdate and enddate or (" + currentDate + ">=startdate and enddate is null))) ";

        // POLine and PRLine are filtered by authorizing site and organization; PO and PR headers
        // are filtered by vendor as well, but only when a vendor is already entered.
        if (!(thisMbo instanceof PORemote) && !(thisMbo instanceof PRRemote))
        {
            if ((thisMbo instanceof POLineRemote) || (thisMbo instanceof PRLineRemote))
                where = where + " and authsiteid = :2 and authorgid = :3";
        } else
        if (thisMbo.getString("vendor").equals(""))
            where = where + " and authsiteid = :2 and authorgid = :3";
        else
            where = where + " and vendor = :1 and authsiteid = :2 and authorgid = :3 ";
        // PO headers also leave out contracts whose purchase or software view is set to create
        // releases, matching the check in validate.
        if (thisMbo instanceof PORemote)
            where = where + " and contractnum not in (select contractnum from purchview where createrel = :yes and orgid = :3) and contractnum not in (select contractnum from contractsfw where createrel = :yes and orgid = :3) ";
        String siteId = thisMbo.getString("siteid");
        String orgId = thisMbo.getString("orgid");
        // A zombie record has no site or organization of its own, so the user's default site and
        // organization are used instead.
        if (thisMbo.isZombie())
        {
            siteId = ((Mbo) thisMbo).getProfile().getDefaultSite();
            orgId = ((Mbo) thisMbo).getProfile().getDefaultOrg();
        }
        SqlFormat listSql = new SqlFormat(thisMbo.getUserInfo(), where);
        // Only the header branches put the :1 vendor placeholder into the clause, so the vendor is
        // bound only for them.
        if (thisMbo instanceof PORemote || thisMbo instanceof PRRemote)
            listSql.setObject(1, "CONTRACT", "VENDOR", thisMbo.getString("vendor"));
        listSql.setObject(2, "PO", "SITEID", siteId);
        listSql.setObject(3,  "CONTRACT", "ORGID", orgId);
        return thisMbo.getMboSet("$contract", "CONTRACTAUTH", listSql.format());
    }

    /**
     * Nulls the contract id, revision, vendor, bill-to fields and freight terms text, makes vendor
     * editable again, and resets the currency to the organization's base currency.
     */
    private void clearFields()
        throws MXException, RemoteException
    {
        MboRemote thisMbo = getMboValue().getMbo();
        thisMbo.setValueNull("contractrefid", NOACCESSCHECK);
        thisMbo.setValueNull("contractrefrev", NOACCESSCHECK);
        thisMbo.setValueNull("vendor", NOACCESSCHECK);
        thisMbo.setValueNull("billto", NOACCESSCHECK);
        thisMbo.setValueNull("billtoattn", NOACCESSCHECK);
        thisMbo.setValueNull("freightterms_longdescription", NOACCESSCHECK);
        thisMbo.setFieldFlag("vendor", READONLY, false);

        CurrencyServiceRemote currService = (CurrencyServiceRemote)MXServer.getMXServer().lookup("CURRENCY");
        thisMbo.setValue("currencycode", currService.getBaseCurrency1(thisMbo.getString("orgid"),thisMbo.getUserInfo()), 11L);

        // Requisition headers have no terms to remove, so they stop after the currency reset.
        if (thisMbo instanceof PRRemote)
            return;
        MboSetRemote termSet = thisMbo.getMboSet("POTERM");
        if (!termSet.isEmpty()){
            // Walks the POTERM set by index until getMbo returns null and deletes each term whose
            // canedit flag is off.
            int i = 0;
            // Remove the terms that cannot be edited
            do {
                MboRemote term = termSet.getMbo(i);
                if (term == null)
                    break;
                if (!term.getBoolean("canedit"))
                    term.delete(NOACCESSCHECK);
                i++;
            } while(true);
        }
    }

    /**
     * Looks the contract up by contractrefid when that is set or when the user is interactive;
     * otherwise it uses number, revision and organization. Both queries accept only approved
     * statuses and return the first match, or null when none matches.
     */
    public MboRemote getContract()
        throws MXException, RemoteException
    {
        SqlFormat sqlformat = null;
        MboSetRemote contractSet = null;
        MboRemote thisMbo = getMboValue().getMbo();
        String status = getTranslator().toExternalList("CONTRACTSTATUS", "APPR", thisMbo);

        UserInfo userInfo = thisMbo.getUserInfo();

        if (!thisMbo.isNull("contractrefid")|| userInfo.isInteractive())
        {
            sqlformat = new SqlFormat(thisMbo, "contractid = :1 and status in (" + status + ")");
            sqlformat.setLong(1, thisMbo.getLong("contractrefid"));
        } else {
            sqlformat = new SqlFormat(thisMbo, "contractnum=:1 and revisionnum=:2 and orgid=:3 and status in (" + status + ")");
            sqlformat.setObject(1, "CONTRACT", "contractnum", thisMbo.getString("contractrefnum"));
            sqlformat.setObject(2, "CONTRACT", "revisionnum", thisMbo.getString("contractrefrev"));
            sqlformat.setObject(3, "CONTRACT", "orgid", thisMbo.getString("orgid"));
        }

        contractSet = thisMbo.getMboSet("$findcontract", "CONTRACT", sqlformat.format());
        // reset re-runs the query under the shared $findcontract name, so a row fetched earlier
        // with other values is not returned.
        contractSet.reset();
        return contractSet.getMbo(0);
    }

    /**
     * Picks the contract application or applications to link to from the referenced contract's
     * type. With no contract, an empty type or any other type, all three are offered.
     */
    public String[] getAppLink()
        throws MXException, RemoteException
    {
        MboRemote thisMbo = getMboValue().getMbo();
        MboSetRemote contractSet = thisMbo.getMboSet("CONTRACTREF");
        MboRemote contract = contractSet.getMbo(0);
        if (contract == null)
            return (new String[] {"contpurch", "contlease", "contsfw"});
        String contractType = contract.getString("contracttype");
        if (!contractType.equals(""))
        {
            String maxContractType = getTranslator().toInternalString("CONTRACTTYPE", contractType);
            if (maxContractType.equalsIgnoreCase("PURCHASE") || maxContractType.equalsIgnoreCase("BLANKET") || maxContractType.equalsIgnoreCase("PRICE"))
                return (new String[] {
                    "contpurch"
                });
            if (maxContractType.equalsIgnoreCase("SFWCONTRACT") || maxContractType.equalsIgnoreCase("ENTERPRISE") || maxContractType.equalsIgnoreCase("OEM") || maxContractType.equalsIgnoreCase("RETAIL") || maxContractType.equalsIgnoreCase("SELECT") || maxContractType.equalsIgnoreCase("SUBSCRIPTION"))
                return (new String[] {
                    "contsfw"
                });
            if (maxContractType.equalsIgnoreCase("LEASE") || maxContractType.equalsIgnoreCase("RENTAL"))
                return (new String[] {
                    "contlease"
                });
        }
        return (new String[] {"contpurch", "contlease", "contsfw"});
    }

    /**
     * Uses the same two lookups as getContract, but the lookup by id ignores contract status, and
     * the whole set is returned instead of its first record.
     */
    public MboSetRemote smartFind(String sourceObj, String value, boolean exact)
        throws MXException, RemoteException
    {
        SqlFormat sqlformat = null;
        MboSetRemote contractSet = null;
        MboRemote thisMbo = getMboValue().getMbo();

        String status = getTranslator().toExternalList("CONTRACTSTATUS", "APPR", thisMbo);

        UserInfo userInfo = thisMbo.getUserInfo();

        if (!thisMbo.isNull("contractrefid")|| userInfo.isInteractive())
        {
            sqlformat = new SqlFormat(thisMbo, "contractid = :1");
            sqlformat.setLong(1, thisMbo.getLong("contractrefid"));
        } else {
            sqlformat = new SqlFormat(thisMbo, "contractnum=:1 and revisionnum=:2 and orgid=:3 and status in (" + status + ")");
            sqlformat.setObject(1, "CONTRACT", "contractnum", thisMbo.getString("contractrefnum"));
            sqlformat.setObject(2, "CONTRACT", "revisionnum", thisMbo.getString("contractrefrev"));
            sqlformat.setObject(3, "CONTRACT", "orgid", thisMbo.getString("orgid"));
        }

        contractSet = thisMbo.getMboSet("$findcontract", "CONTRACT", sqlformat.format());

        contractSet.reset();
        return contractSet;
    }


}
