/*
 * Defines the organization record: it decides which fields may be edited, checks business rules
 * before saving, seeds a new organization with default child records, and deletes or restores
 * related records along with it. The framework calls init and initFieldFlagsOnMbo to set read-only
 * flags, add to fill a new record, and appValidate to validate. For a new organization,
 * appValidate also drives the add*Rows helpers on related sets fetched by relationship name, most
 * of them only when the target set is empty. Before each save, save() creates one ITEMORGINFO row
 * per item when the organization has none. The static fieldsNeedFlags set is shared by every
 * instance.
 */
package psdi.app.site;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;

import psdi.app.common.TaxUtility;
import psdi.app.financial.AccountDefaultsSetRemote;
import psdi.app.financial.GLConfigureSetRemote;
import psdi.app.financial.TaxTypeSetRemote;
import psdi.app.system.AutoKeySetRemote;
import psdi.app.system.MaxVarsSetRemote;
import psdi.app.system.virtual.MaxVarInputSetRemote;
import psdi.mbo.DBShortcut;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class Organization extends Mbo implements OrganizationRemote
{

    /**
     * Organization
     * 
     * @param ms
     * @throws MXException, RemoteException
     */
    public Organization(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * init
     * 
     * @throws MXException
     */
    public void init() throws MXException
    {
        // The base initialization runs first, and the read-only flags below are then applied on
        // top of it.
        super.init();
        // A new record locks only clearingacct. An existing record instead locks the four fields
        // that are fixed once the organization has been created.
        if (toBeAdded())
        {
            String noupdate[] = { "clearingacct" };

            setFieldFlag(noupdate, READONLY, true);
        }
        else
        {
            // flag fields that can not be modified except when toBeAdded
            String noupdate[] =
            { "enterby", "enterdate", "itemsetid", "companysetid" };

            setFieldFlag(noupdate, READONLY, true);
        }
    }// init()
    
    /**
     * Built lazily on the first call and shared by every Organization instance. It holds the
     * lower-case names of the only attributes that initFieldFlagsOnMbo goes on to examine. Every
     * other attribute returns right after the base call.
     */
    static HashSet fieldsNeedFlags = null;

    public void initFieldFlagsOnMbo(String attrName) throws MXException
    {
    	super.initFieldFlagsOnMbo(attrName);
    	
    	
    	// The names are stored in lower case because the lookup lowercases attrName before
    	// checking membership.
    	if (fieldsNeedFlags == null) {
    		fieldsNeedFlags = new HashSet();
    		fieldsNeedFlags.add("basecurrency1");
    		fieldsNeedFlags.add("basecurrency2");
    	}
    	//initFieldFlagsOnMbo is a very common routine called with every attribute of the mbo/mboset. 
    	// to avoid reduce the overhead we are keeping the list of required attribute to proceed further in static hashset 
    	// once initiated for a attr; following check will be positive every time.
    	if (!fieldsNeedFlags.contains(attrName.toLowerCase()))return;
    
    	
    	try {
    		// A record that is still being added keeps both currency fields editable, so the site
    		// lookup is skipped.
    		if (toBeAdded()) return; //new mbo so only defaults fields should not be made readonly.

    		// sites in the org or not is scenario specific, this requires a check on siteset which
    		// could incur overhead if this check is required for many attr. 
    		// this is why we are limiting execution of this check to required attr for which it is mandatory.
 
    		
    		if (attrName.equalsIgnoreCase("basecurrency1"))
    		{
    			// The site check asks the server, which is why it runs only for these two
    			// attributes. basecurrency1 locks as soon as the org has any site. For example, an
    			// org with one site gets a read-only basecurrency1 even if that field is empty.
    			SiteService siteService = (SiteService)getMboServer();
    			boolean hasASite = siteService.orgHasASite(getString("orgid"));
    			if (hasASite) 
    				setFieldFlag("basecurrency1", READONLY, true);
    		}
    		// basecurrency2 modifiable as long as you havn't saved a value for it
    		// once you do, though, you can't change it again!!
    		else if (attrName.equalsIgnoreCase("basecurrency2"))
    		{
    			SiteService siteService = (SiteService)getMboServer();
    			boolean hasASite = siteService.orgHasASite(getString("orgid"));
    			// Both conditions must hold. An org with one site and an empty basecurrency2
    			// leaves it editable, and once a value is stored and sites exist it locks.
    			if (hasASite && !isNull("basecurrency2"))
    				setFieldFlag("basecurrency2", READONLY, true);

    		}
    	} catch (RemoteException ignore) {ignore.printStackTrace();}
    	// if there is an exception, the field is not made readonly
    }
    /**
     * add
     * 
     * @throws MXException
     * @throws RemoteException
     */
    public void add() throws MXException, RemoteException
    {

        // A new organization starts inactive and its active flag is locked, so it cannot be
        // switched on while it is being created. The entry date comes from the server clock and
        // the entry user from this session.
        setValue("active", false, 11L);
        setFieldFlag("active", READONLY, true);
        setValue("enterdate", MXServer.getMXServer().getDate(), 11L);
        setValue("enterby", getUserName(), 11L);
        // The default category is the external value that the translator maps to the internal
        // value STK in the CATEGORY domain. REQUIRED is set only after the value is in place.
        setValue("category", getTranslator().toExternalDefaultValue("CATEGORY", "STK", this), NOACCESSCHECK);
        // category gets its default value, and then the REQUIRED flag is set on it.
        setFieldFlag("category", REQUIRED, true);

    }

    /**
     * appValidate
     * 
     * @throws MXException
     * @throws RemoteException
     */
    public void appValidate() throws MXException, RemoteException
    {
        super.appValidate();

        String orgId = getString("orgid");
        // The orgid character rule applies only to new records. isValidChar rejects any single
        // quote, so "AB'C" raises the InvalidChar error while "AB1" passes.
        if ((toBeAdded()) && (!(isValidChar(orgId))))
        {
            throw new MXApplicationException("organization", "InvalidChar");
        }

        String basecurr1 = getString("basecurrency1");
        // process only if basecurrency1 is set
        if (!basecurr1.equals(""))
        {
            if (basecurr1.equals(getString("basecurrency2")))
                throw new MXApplicationException("site", "baseCurrenciesEqual");
        }
        
        // deactivate sites belonging to this organisation
        // if the org has been deactivated.
        if (getBoolean("active") == false && getMboValue("active").isModified())
        {
            // This runs only when active was changed in this transaction and is now false. Each
            // site reached through the SITE relationship is then set inactive by disableSites.
            MboSetRemote siteSet = getMboSet("SITE");
            if (siteSet != null)
                disableSites(siteSet);
        }

        // An active organization must have a clearing account. An inactive one may leave it empty.
        if (isNull("clearingacct") && getBoolean("active"))
            throw new MXApplicationException("site", "clearingacct");

        // Seeding runs only for new organizations. Most steps first check isEmpty, so rows that
        // already exist in the related set are not duplicated. The MAXVARS, AUTOKEY and
        // GLCONFIGURE steps are called without that check.
        if (toBeAdded())
        {
            // to initialize default maxvars site and
            // organization entries
            MaxVarsSetRemote varSet = (MaxVarsSetRemote) getMboSet("MAXVARS");
            varSet.addSiteOrgMaxvars();

            // to add default organization level autokey entries
            AutoKeySetRemote autokeySet = (AutoKeySetRemote) getMboSet("AUTOKEYALL");
            autokeySet.addOrgAutokeys();

            MboSetRemote wpEditSettingSet = getMboSet("WPEDITSETTING");
            if (wpEditSettingSet.isEmpty())
            {
                // addWpEditSettingRows checks isEmpty again itself, so calling it on a filled set
                // adds no status rows.
                addWpEditSettingRows(wpEditSettingSet);
            }

            TaxTypeSetRemote taxTypeSet = (TaxTypeSetRemote) getMboSet("TAXTYPE");
            if (taxTypeSet.isEmpty())
            {
                addTaxTypeRows(taxTypeSet);
            }

            MboSetRemote taxOrderSet = getMboSet("TAXORDER");
            if (taxOrderSet.isEmpty())
            {
                addTaxOrderRows(taxOrderSet);
            }

            AccountDefaultsSetRemote accountDefaultsSet = (AccountDefaultsSetRemote) getMboSet("ACCOUNTDEFAULTS");
            if (accountDefaultsSet.isEmpty())
            {
                addAccountDefaultsRows(accountDefaultsSet);
            }

            MboSetRemote contractTypeSet = getMboSet("CONTRACTTYPE");
            if (contractTypeSet.isEmpty())
            {
            	addContractTypeRows(contractTypeSet);
            }

            GLConfigureSetRemote glOrgConfigureSet = (GLConfigureSetRemote) getMboSet("GLCONFIGURE");
            // The GL configuration set is handed this organization record and builds its entries
            // from it.
            glOrgConfigureSet.createOrgGLConfigure(this);
            
            MboSetRemote lvcMsgInfoSet = getMboSet("LVCMSGINFO");
            if (lvcMsgInfoSet.isEmpty())
            {
            	// The helper fetches LVCMSGINFO by relationship itself rather than using the set
            	// obtained here.
            	addDefaultLVCMsgInfo();
            }
            
            MboSetRemote workTypeSet = getMboSet("WORKTYPE");
            
            if (workTypeSet.isEmpty())
            {
            	addWorkTypeRows(workTypeSet);
            }
			
            MboSetRemote craftSet = getMboSet("CRAFT");
            
            if (craftSet.isEmpty())
            {
            	addCraftRows(craftSet);
            }
            MboSetRemote lvcSymbologyDefaultTemplate = getMboSet("LVCSYMBOLOGY");
            if (lvcSymbologyDefaultTemplate.isEmpty())
            {
            	addDefaultLVCSymbologyTemplate();
            }
            
        }
    }
    
	public void canDelete() throws MXException, RemoteException {
		// Deletion is refused while the SITE relationship returns at least one row. Sites must
		// therefore be removed before their organization.
		MboSetRemote rs = getMboSet("SITE");
		if (!rs.isEmpty()) {
			throw new MXApplicationException("site", "cannotDelete");
		}
	}
    
    public void delete(long l) throws MXException, RemoteException
    {
        // The base delete marks this record first, and then each related set is deleted. undelete
        // restores the same seventeen relationships, so a relationship added here needs a matching
        // line there.
        super.delete(l);

        getMboSet("FINANCIALPERIODS").deleteAll(NOACCESSCHECK);
        getMboSet("FINCNTRL").deleteAll(NOACCESSCHECK);
        getMboSet("GLCOMPONENTS").deleteAll(NOACCESSCHECK);

        getMboSet("ACCOUNTDEFAULTS").deleteAll(NOACCESSCHECK);

        getMboSet("ADDRESS").deleteAll(NOACCESSCHECK);

        getMboSet("AUTOKEY").deleteAll(NOACCESSCHECK);

        getMboSet("CHARTOFACCOUNTS").deleteAll(NOACCESSCHECK);
        getMboSet("HAZARD").deleteAll(NOACCESSCHECK);

        getMboSet("ITEMORGINFO").deleteAll(NOACCESSCHECK);

        getMboSet("TAX").deleteAll(NOACCESSCHECK);

        getMboSet("TAXTYPE").deleteAll(NOACCESSCHECK);

        getMboSet("WPEDITSETTING").deleteAll(NOACCESSCHECK);

        // These three sets call deleteAll without the NOACCESSCHECK argument the others pass, so
        // they use the default access handling.
        getMboSet("WORKTYPE").deleteAll();
        getMboSet("MAXVARS").deleteAll();
        getMboSet("LIMITTOLERANCE").deleteAll();

		getMboSet("GLCONFIGURE").deleteAll(NOACCESSCHECK);
		getMboSet("GLAUTH").deleteAll(NOACCESSCHECK);
    }

    /**
     * undelete
     * 
     * @throws MXException
     * @throws RemoteException
     */
    public void undelete() throws MXException, RemoteException
    {

        // The base undelete runs first, and then every set deleted in delete is restored in the
        // same order.
        super.undelete();

        getMboSet("FINANCIALPERIODS").undeleteAll();
        getMboSet("FINCNTRL").undeleteAll();
        getMboSet("GLCOMPONENTS").undeleteAll();

        getMboSet("ACCOUNTDEFAULTS").undeleteAll();

        getMboSet("ADDRESS").undeleteAll();

        getMboSet("AUTOKEY").undeleteAll();

        getMboSet("CHARTOFACCOUNTS").undeleteAll();
        getMboSet("HAZARD").undeleteAll();

        getMboSet("ITEMORGINFO").undeleteAll();

        getMboSet("TAX").undeleteAll();

        getMboSet("TAXTYPE").undeleteAll();

        getMboSet("WPEDITSETTING").undeleteAll();

        getMboSet("WORKTYPE").undeleteAll();
        getMboSet("MAXVARS").undeleteAll();
        getMboSet("LIMITTOLERANCE").undeleteAll();
        getMboSet("GLCONFIGURE").undeleteAll();
        getMboSet("GLAUTH").undeleteAll();
        
    }

    /**
     * Walks the set by index until getMbo returns null, setting active to false on each site. An
     * empty set leaves the loop without touching anything.
     */
    private void disableSites(MboSetRemote siteSet) throws MXException, RemoteException
    {
        int i = 0;
        SiteRemote siter = (SiteRemote) siteSet.getMbo(i);
        while (siter != null)
        {
            siter.setValue("active", false, 11L);
            i++;
            siter = (SiteRemote) siteSet.getMbo(i);
        }

        return;
    }

    /**
     * Add default rows to WPEDITSETTING object
     * 
     * @throws MXException
     * @throws RemoteException
     */
    public void addWpEditSettingRows(MboSetRemote wpEditSettingSet) throws MXException, RemoteException
    {
        // One row is created per status. Only WAPPR gets all eight edit flags set to true, and the
        // other five statuses get them false. For example, an empty set ends with six rows, one of
        // them fully editable.
        String statusArray[] =
        { "APPR", "COMP", "INPRG", "WAPPR", "WMATL", "WSCH" };
        MboRemote varMbo = null;

        // Status rows are added only to an empty set. The calibration block below runs either way
        // but changes only rows still marked toBeAdded.
        if (wpEditSettingSet.isEmpty())
        {
            for (int j = 0; j < statusArray.length; j++)
            {
                varMbo = wpEditSettingSet.add();
                varMbo.setValue("status", statusArray[j], 11L);
                varMbo.setValue("orgid", getString("orgid"), 11L);

                if (statusArray[j].equals("WAPPR"))
                {
                    varMbo.setValue("editglaccount", true, 11L);
                    varMbo.setValue("editasset", true, 11L);
                    varMbo.setValue("editloc", true, 11L);
                    varMbo.setValue("editwplab", true, 11L);
                    varMbo.setValue("editwpmat", true, 11L);
                    varMbo.setValue("editwpser", true, 11L);
                    varMbo.setValue("editwptool", true, 11L);
                    varMbo.setValue("editsafety", true, 11L);
                }
                else
                {
                    varMbo.setValue("editglaccount", false, 11L);
                    varMbo.setValue("editasset", false, 11L);
                    varMbo.setValue("editloc", false, 11L);
                    varMbo.setValue("editwplab", false, 11L);
                    varMbo.setValue("editwpmat", false, 11L);
                    varMbo.setValue("editwpser", false, 11L);
                    varMbo.setValue("editwptool", false, 11L);
                    varMbo.setValue("editsafety", false, 11L);
                }
            }
        }

        // Update wpeditsetting for calibration if installed
        if (this.isCalibrationInstalled())
        {
            // The count is taken once before the loop, so getMbo(i) covers exactly the rows
            // present at that point.
            int wpEditSettingSetSize = wpEditSettingSet.count();
            for (int i = 0; i < wpEditSettingSetSize; i++)
            {
                varMbo = wpEditSettingSet.getMbo(i);
                if (varMbo.toBeAdded())
                {
                    if (varMbo.getString("status").equals("WAPPR"))
                    {
                        varMbo.setValue("PLUSCEDITDS", true, 3L);
                    }
                    else if (varMbo.getString("status").equals("APPR"))
                    {
                        varMbo.setValue("PLUSCEDITAFAL", true, 3L);
                        varMbo.setValue("PLUSCEDITPOINT", true, 3L);
                    }
                    else if (varMbo.getString("status").equals("COMP"))
                    {
                        varMbo.setValue("PLUSCEDITAFAL", true, 3L);
                        varMbo.setValue("PLUSCEDITPOINT", true, 3L);
                    }
                    else if (varMbo.getString("status").equals("INPRG"))
                    {
                        varMbo.setValue("PLUSCEDITAFAL", true, 3L);
                        varMbo.setValue("PLUSCEDITPOINT", true, 3L);
                    }
                    else if (varMbo.getString("status").equals("WSCH"))
                    {
                        varMbo.setValue("PLUSCEDITAFAL", true, 3L);
                        varMbo.setValue("PLUSCEDITPOINT", true, 3L);
                    }
                }
            }
        }
    }

    /**
     * Add default rows to Tax Type object
     * 
     * @throws MXException
     * @throws RemoteException
     */
    public void addTaxTypeRows(MboSetRemote taxTypeSet) throws MXException, RemoteException
    {
        TaxUtility taxUtility = TaxUtility.getTaxUtility();
        MboRemote varMbo = null;

        if (taxTypeSet.isEmpty())
        {
            // Adds one TAXTYPE row per tax configured in TaxUtility. The typecode is the number as
            // a string, so three taxes give "1", "2" and "3". A count of zero adds nothing.
            for (int j = 1; j <= taxUtility.getNumberofTaxes(); j++)
            {
                varMbo = taxTypeSet.add();
                varMbo.setValue("orgid", getString("orgid"), 11L);

                String typeCode = (new Integer(j)).toString();

                varMbo.setValue("typecode", typeCode, 11L);
            }
        }
    }

    /**
     * Add default rows to the Tax Order object
     * 
     * @throws MXException
     * @throws RemoteException
     */
    public void addTaxOrderRows(MboSetRemote taxOrderSet) throws MXException, RemoteException
    {
        // The two arrays are parallel, and the table at index j gets order j+1, so COMPANIES gets
        // "3". This method has no emptiness check of its own; the caller makes it.
        String taxOrderTableArray[] =
        { "ADDRESS", "INVVENDOR", "COMPANIES", "ITEMORGINFO" };
        String taxOrderOrderArray[] =
        { "1", "2", "3", "4" };
        MboRemote newMbo = null;

        for (int j = 0; j < taxOrderTableArray.length; j++)
        {
            newMbo = taxOrderSet.add();
            newMbo.setValue("ORGID", getString("orgid"), 11L);
            newMbo.setValue("TABLENAME", taxOrderTableArray[j], 11L);
            newMbo.setValue("TAXORDER", taxOrderOrderArray[j], 11L);

        }
    }

    /**
     * init relationship
     * 
     * Sets the object class path for the inventory defaults maxvar input set.
     * 
     * @param relationName
     * @param rels
     * @throws MXException
     * @throws RemoteException
     */
    public void initRelationship(String relationName, MboSetRemote rels) throws MXException, RemoteException
    {
        super.initRelationship(relationName, rels);

        // The relationship name is compared without regard to case. The set it returns is cast to
        // MaxVarInputSetRemote, so its object class path can be pointed at MaxVarInputForInvDefs
        // before use.
        if (relationName.equalsIgnoreCase("MAXVARINPUTINVENTORYDEFAULTS"))
        {
            MaxVarInputSetRemote maxVarInputSetRemote = (MaxVarInputSetRemote) rels;
            maxVarInputSetRemote.setObjClassPath("psdi.app.system.virtual.MaxVarInputForInvDefs");
        }
    }

    /**
     * Add default rows to Account Defaults object
     * 
     * @throws MXException
     * @throws RemoteException
     */
    public void addAccountDefaultsRows(MboSetRemote accountDefaultsSet) throws MXException, RemoteException
    {
        // The two arrays are parallel and give seven rows. LABRESCODE and TOOLRESCODE each appear
        // twice, with group values "1" and "0", so dfltgroup alone does not identify a row.
        String accDefDfltGroupArray[] =
        { "INVRELACC", "TICKETRELACCT", "TOOLREC", "LABRESCODE", "LABRESCODE", "TOOLRESCODE", "TOOLRESCODE" };
        String accDefGroupValueArray[] =
        { "ROTSUSPACCT", "GLOBALTICKETACCT", "TOOLRECACCT", "1", "0", "1", "0" };

        MboRemote newMbo = null;

        if (accountDefaultsSet.isEmpty())
        {
            for (int j = 0; j < accDefDfltGroupArray.length; j++)
            {
                newMbo = accountDefaultsSet.add();
                newMbo.setValue("orgid", getString("orgid"), 11L);
                newMbo.setValue("dfltgroup", accDefDfltGroupArray[j], 11L);
                newMbo.setValue("groupvalue", accDefGroupValueArray[j], 11L);
            }
        }
    }

    /**
     * Add default rows to Work Type object
     * 
     * @throws MXException
     * @throws RemoteException
     */

    public void addWorkTypeRows(MboSetRemote workTypeSet) throws MXException, RemoteException
    {

        // Reads the DEFAULTWORKTYPE synonym-domain rows that have no orgid through an ad hoc
        // relationship built with this where clause. Each domain row becomes one work type
        // carrying its value and description.
        SqlFormat sqlf = new SqlFormat("domainid = 'DEFAULTWORKTYPE' and orgid is null");
        MboSetRemote domainSet = getMboSet("$worktypedomain", "SYNONYMDOMAIN", sqlf.format());

        MboRemote domainMbo = null;
        MboRemote newMbo = null;
        // The loop stops at the first null from getMbo, so an empty domain adds no work types.
        for (int i = 0; (domainMbo = domainSet.getMbo(i)) != null; i++)
        {
            newMbo = workTypeSet.add();
            newMbo.setValue("orgid", getString("orgid"), 11L);
            newMbo.setValue("worktype", domainMbo.getString("value"), 11L);
            newMbo.setValue("wtypedesc", domainMbo.getString("description"), 11L);
            newMbo.setValue("keeptaskstatushist", true, 11L);

            // Every work type gets the external value that the translator maps to WORKORDER in the
            // WOCLASS domain, and keeptaskstatushist is set to true.
            newMbo.setValue("woclass", getTranslator().toExternalDefaultValue("WOCLASS", "WORKORDER", this), NOACCESSCHECK);
        }
    }
	
    /**
     * Add default rows to Craft object
     * 
     * @throws MXException
     * @throws RemoteException
     */

    public void addCraftRows(MboSetRemote craftSet) throws MXException, RemoteException
    {

        // Selects the DEFAULTCRAFT synonym-domain rows that have no orgid. Each one becomes a
        // craft with its value and description, marked as not a crew.
        SqlFormat sqlf = new SqlFormat("domainid = 'DEFAULTCRAFT' and orgid is null");
        MboSetRemote domainSet = getMboSet("$worktypedomain", "SYNONYMDOMAIN", sqlf.format());

        MboRemote domainMbo = null;
        MboRemote newMbo = null;
        for (int i = 0; (domainMbo = domainSet.getMbo(i)) != null; i++)
        {
            newMbo = craftSet.add();
            newMbo.setValue("orgid", getString("orgid"), 11L);
            newMbo.setValue("craft", domainMbo.getString("value"), 11L);
            newMbo.setValue("description", domainMbo.getString("description"), 11L);
            newMbo.setValue("iscrew", false, 11L);
        }
    }
    
    /**
     * Add default rows to Contract Type object
     * 
     * @throws MXException
     * @throws RemoteException
     */
    
    public void addContractTypeRows(MboSetRemote contractTypeSet) throws MXException, RemoteException
    {
    	// Works in two phases. First, each default CONTRACTTYPE domain row without an orgid
    	// becomes a contract type. Then, only if the org has no PROPERTYDEFAULT rows yet, every
    	// CONTRACTDEFAULT row is copied in.
    	SqlFormat sqlf = new SqlFormat("domainid = 'CONTRACTTYPE' and defaults = 1 and orgid is null");
    	MboSetRemote domainSet = getMboSet("$contractdomain", "SYNONYMDOMAIN", sqlf.format());
    	
    	MboRemote newMbo = null;
    	for (int i = 0; true; i++)
    	{
    		MboRemote domainMbo = domainSet.getMbo(i);
    		if (domainMbo == null) {
    			break;
    		}
    		newMbo = contractTypeSet.add();
    		newMbo.setValue("orgid", getString("orgid"), 11L);
    		newMbo.setValue("contracttypeid", domainMbo.getString("value"), 11L);
    		newMbo.setValue("maxcontracttype", domainMbo.getString("maxvalue"), 11L);
    		newMbo.setValue("description", domainMbo.getString("description"), 11L);
    	}
    	// The :orgid bind takes this record's orgid. Any existing row ends the method after the
    	// contract types have been added.
    	MboSetRemote propertyDefaultSet = getMboSet("$getproperty", "PROPERTYDEFAULT", "orgid=:orgid");
    	if (!propertyDefaultSet.isEmpty())
    	{
    		return;
    	}
    	// CONTRACTDEFAULT is opened through the server for this user with no filter, so every row
    	// in it is copied.
    	MboSetRemote contractDefaultSet = MXServer.getMXServer().getMboSet("CONTRACTDEFAULT", getUserInfo());
    	String currentMaxType = null;
    	String previousMaxType = null;
    	MboRemote domainMbo1 = null;
    	for (int j = 0; true; j++)
    	{
    		MboRemote defaultMbo = contractDefaultSet.getMbo(j);
    		if (defaultMbo == null) {
    			break;
    		}
    		currentMaxType = defaultMbo.getString("maxcontracttype");
    		// The domain lookup is redone only when maxcontracttype differs from the previous
    		// row's. Rows typed A, A, B therefore run two lookups, and the second A row reuses the
    		// first result.
    		if (!currentMaxType.equals(previousMaxType))
    		{
    			sqlf = new SqlFormat("domainid = 'CONTRACTTYPE' and defaults = 1 and maxvalue = :1 and orgid is null");
    			sqlf.setObject(1, "CONTRACTTYPE", "MAXCONTRACTTYPE", currentMaxType);
    			domainSet = getMboSet("$contractdomain", "SYNONYMDOMAIN", sqlf.format());
    			// The contract type id comes from the first default domain row whose maxvalue
    			// matches the current type.
    			domainMbo1 = domainSet.getMbo(0);
    			previousMaxType = currentMaxType;
    		}
    		newMbo = propertyDefaultSet.add();
    		newMbo.setValue("orgid", getString("orgid"), 11L);
    		newMbo.setValue("propertyid", defaultMbo.getString("propertyid"), 11L);
    		newMbo.setValue("defaultvalue", defaultMbo.getString("defaultvalue"), 11L);
    		newMbo.setValue("editable", defaultMbo.getString("editable"), 11L);
    		newMbo.setValue("contracttypeid", domainMbo1.getString("value"), 11L);
    	}
    }

    public void save() throws MXException, RemoteException {
    	// notExist is checked before the base save, so the item rows are added in this same save
    	// only while the org has no ITEMORGINFO rows.
    	MboSetRemote itemOrgInfoSet = getMboSet("ITEMORGINFO");
    	if (itemOrgInfoSet.notExist())
    	{
    		// SITE.NEWORG_ADDED stays posted on the bulletin board for the duration of the copy.
    		// It is removed afterwards only if it is still posted.
    		MXServer.getBulletinBoard().post("SITE.NEWORG_ADDED");
    		addItemGroupInfoRows();
    		if (MXServer.getBulletinBoard().isPosted("SITE.NEWORG_ADDED"))
    		{
    			MXServer.getBulletinBoard().remove("SITE.NEWORG_ADDED");
    		}
    	}
    	super.save();
    }
    
    public void addItemGroupInfoRows() throws MXException, RemoteException
    {
        DBShortcut dbShortcut = new DBShortcut();
        // Commit-on-free is switched on for the user's connection before the direct-SQL reader
        // connects to it.
        getThisMboSet().getUserInfo().getConnectionKey().setCommitOnConnectionFree(true);
    	dbShortcut.connect(getThisMboSet().getUserInfo().getConnectionKey());

    	String itemSetId = getString("itemsetid");
    	// One timestamp is taken before the loop, so every row created in this call shares the
    	// same statusdate.
    	Date statusDate = MXServer.getMXServer().getDate();
    	try
    	{
    		String select = "select itemnum from item where itemsetid=:1";
    		ResultSet rs = null;
    		SqlFormat sqf = new SqlFormat(getUserInfo(), select);
    		sqf.setObject(1, "ITEM", "ITEMSETID", itemSetId);
    		rs = dbShortcut.executeQuery(sqf.format());
    		MboSetRemote itemOrgSet = getMboServer().getMboSet("ITEMORGINFO", getUserInfo());
    		// set where clause such that it does not fetch any row.
    		itemOrgSet.setWhere("1=2");
    		itemOrgSet.reset();
    		int i = 0;
    		try
    		{
    			int countOfItemOrgAdded = 0;
    			String itemNum = "";
    			while (rs.next())
    			{
    				i++;
    				countOfItemOrgAdded++;
    				itemNum = rs.getString(1);
    				MboRemote itemOrgInfoMbo = itemOrgSet.addAtEnd(NOACCESSCHECK);
    				itemOrgInfoMbo.setValue("orgid", getString("orgid"), 11L);
    				itemOrgInfoMbo.setValue("itemnum", itemNum, 11L);
    				itemOrgInfoMbo.setValue("itemsetid", getString("itemsetid"), 11L);
    				// Each new row takes its status, itemsetid and category from this organization
    				// record.
    				itemOrgInfoMbo.setValue("status", getString("dfltitemstatus"), 11L);
    				itemOrgInfoMbo.setValue("statusdate", statusDate, 11L);
    				itemOrgInfoMbo.setValue("category", getString("category"), 11L);
    				
    				// Every 1000 rows the set is saved and a fresh one is opened, which keeps the
    				// batch size bounded. For example, 2500 items are saved as 1000, 1000 and a
    				// final 500.
    				if (countOfItemOrgAdded == 1000)
    				{
    		    		itemOrgSet.save();
    		    		itemOrgSet.reset();
    		    		itemOrgSet.cleanup();
    		    		countOfItemOrgAdded = 0;
    		    		// At this point i is at least 1000, so a clause such as "1=1000" is never
    		    		// true. The new set therefore also starts empty, just like the initial
    		    		// "1=2".
    		    		String newSql = "1=" + i;
    		    		itemOrgSet = getMboServer().getMboSet("ITEMORGINFO", getUserInfo());
    		    		itemOrgSet.setWhere(newSql);
    		    		itemOrgSet.reset();
    				}
    			}
    			// Saves the remainder after the last full batch. With zero items this saves an
    			// empty set.
    			itemOrgSet.save();
        		itemOrgSet.reset();
        		itemOrgSet.cleanup();
    		}
    		catch (SQLException sqle)
    		{
    			// SQL failures while reading are printed and not rethrown, so save() continues to
    			// the base save.
    			sqle.printStackTrace();
    		}
    		finally
    		{
    			dbShortcut.close();
    		}
    	}
    	catch (Exception e)
    	{
    		// Any other failure is also printed and swallowed, and the connection is closed in
    		// every case.
    		e.printStackTrace();
    	}
    	finally
    	{
    		dbShortcut.close();
    	}
    }

    /**
     * Copy the contents from LVCMSGINFODFLT table into LVCMSGINFO table.
     * 
     * @throws MXException
     * @throws RemoteException
     */
    private void addDefaultLVCMsgInfo() throws RemoteException, MXException
    {
        // Every LVCMSGINFODFLT row becomes one LVCMSGINFO row. The seven listed attributes are
        // copied under the same names, and ORGID is then set to this organization.
        MboSetRemote lvcMsgInfoDefaultSet = MXServer.getMXServer().getMboSet("LVCMSGINFODFLT", getUserInfo());
        MboRemote lvcMsgInfoAttrDefaults;
        String[] defaultAttrs =
        { "LAYERNAME", "DESCRIPTION", "OBJECTNAME", "RELATIONSHIP", "APP", "LABEL", "INFOATTRIBUTESTEMPLATE"};
        String[] lvcMsgInfoAttrs =
        { "LAYERNAME", "DESCRIPTION", "OBJECTNAME", "RELATIONSHIP", "APP", "LABEL", "INFOATTRIBUTESTEMPLATE"};
        MboSetRemote lvcMsgInfotSet = this.getMboSet("LVCMSGINFO");

        for (int j = 0; (lvcMsgInfoAttrDefaults = lvcMsgInfoDefaultSet.getMbo(j)) != null; j++)
        {
            MboRemote template = lvcMsgInfotSet.add();
            template.copyValue(lvcMsgInfoAttrDefaults, defaultAttrs, lvcMsgInfoAttrs, 3L);
            template.setValue("ORGID", this.getString("ORGID"));
        }

        // Both sets are closed once the copy loop ends.
        lvcMsgInfotSet.close();
        lvcMsgInfoDefaultSet.close();
    }
    
    /**
     * Copy the contents from LVCSYMBOLOGYDFLT table into LVCSYMBOLOGY table.
     * 
     * @throws MXException
     * @throws RemoteException
     */
    private void addDefaultLVCSymbologyTemplate() throws RemoteException, MXException
    {
        MboSetRemote lvcSymbologyDefaultTemplateSet = MXServer.getMXServer().getMboSet("LVCSYMBOLOGYDFLT", getUserInfo());
        
        // Only the first default template row is used. If there is none, no symbology row is
        // added.
        MboRemote lvcSymbologyDefaultTemplate = lvcSymbologyDefaultTemplateSet.getMbo(0);
        
        if (lvcSymbologyDefaultTemplate != null)
        {
        	MboSetRemote lvcSymbologySet = this.getMboSet("LVCSYMBOLOGY");
	        MboRemote lvcSymbology = lvcSymbologySet.add();
	        
	        // The three template fields are copied into differently named symbology fields, and
	        // APP and ORGID are set alongside them.
	        String configTemplate = lvcSymbologyDefaultTemplate.getString("CONFIGTEMPLATE");
	        String configInfo = lvcSymbologyDefaultTemplate.getString("CONFIGTEMPLATEINFO");
	        String configSchema = lvcSymbologyDefaultTemplate.getString("CONFIGTEMPLATESCHEMA");
	        String app = lvcSymbologyDefaultTemplate.getString("APP");
	        
	    	lvcSymbology.setValue("APP",app);
	    	lvcSymbology.setValue("LVCSYMBOLOGYCONFIG",configTemplate);
	    	lvcSymbology.setValue("LVCSYMBOLOGYCONFIGINFO",configInfo);
	    	lvcSymbology.setValue("LVCSYMBOLOGYCONFIGSCHEMA",configSchema);
	    	lvcSymbology.setValue("ORGID", this.getString("ORGID"));
        }
    }
    
    public boolean isCalibrationInstalled() throws MXException, RemoteException
	{
		// Reads the server's license key set; the result depends only on whether it contains the
		// key CALIBRATION.
		HashSet hash = MXServer.getMXServer().getLicenseKeys();

		if (hash.contains("CALIBRATION"))
			return true;
		else
			return false;
	}
    
    /**
     * Returns false only when the string contains a single quote, so "ORG1" passes and "O'RG"
     * fails. A null argument throws NullPointerException from contains.
     */
    public static boolean isValidChar(String checkString) 
    {
    	boolean validated = true;
    	if(checkString.contains("\'"))
    	{
    		validated = false;
    	}
    	return validated;
    }//-- check string end
}
