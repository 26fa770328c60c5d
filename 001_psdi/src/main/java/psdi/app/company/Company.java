/*
 * Maintains a company record within an organization. On add it checks that the organization exists
 * and that adding is allowed, then fills in defaults. On modify it stamps the change date and
 * user. On save it recalculates inventory vendor costs when the currency changes and, for a new
 * company with no owner, creates a company master row with its contacts. canDelete refuses
 * deletion while other records still reference the company, and delete also removes the company's
 * contacts and commodities. The fields isChild and parentCompany are set in add() and read in
 * save(), so add must run on the same instance before save.
 */
package psdi.app.company;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Vector;

import psdi.app.common.TaxUtility;
import psdi.app.compmaster.CompMasterRemote;
import psdi.app.currency.CurrencyServiceRemote;
import psdi.mbo.LinkedMboRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.TenantLevelObj;

/**
 * Company business object; it also implements the linked-object interface, and when the row has an
 * owner (a parent company or a company master), add, save, canDelete, delete and appValidate each
 * take a different path.
 */
public class Company extends Mbo implements CompanyRemote, LinkedMboRemote {
  /**
   * Public Constructor
   * 
   * @param ms MboSet
   * @exception MXException
   * @exception RemoteException
   */
  public Company(MboSet ms) throws MXException, RemoteException {
    super(ms);
  }

  /**
   * Initializes the Mbo
   * 
   * @exception MXException
   */
  public void init() throws MXException {
    // After the framework init, orgid is always read-only, while company and parentcompany are
    // locked only for rows already stored, so a new row can still receive its key and its parent.
    super.init();
    String[] str = new String[1];
    str[0] = "orgid";
    setFieldFlag(str, READONLY, true);
    str = new String[1];
    str[0] = "company";
    if (!toBeAdded())
      setFieldFlag(str, READONLY, true);

    String[] str1 = new String[1];
    str1[0] = "parentcompany";
    if (!toBeAdded())
      setFieldFlag(str1, READONLY, true);
  }

  /**
   * Called per attribute when field flags are built: useparentremitto is made read-only when no
   * parent company is set, and payonreceipt is editable only when the INVOICEMGT setting is true;
   * any exception while deciding is caught and ignored, leaving the flag unchanged.
   */
  public void initFieldFlagsOnMbo(String attrName) throws MXException {
    try {
      if (attrName.equalsIgnoreCase("useparentremitto") && isNull("parentcompany"))
        setFieldFlag("useparentremitto", READONLY, true);
      else if (attrName.equalsIgnoreCase("payonreceipt"))
        setFieldFlag("payonreceipt", READONLY, !getInvoiceMgtMaxVar());
    } catch (Exception e) {
    }
  }

  /**
   * Tenant-scoped holders, so each tenant keeps its own INVOICEMGT value and loaded flag instead
   * of sharing one static value.
   */
  private static TenantLevelObj<Boolean> useInvoiceManagement = new TenantLevelObj<Boolean>();
  private static TenantLevelObj<Boolean> isInvoiceMgtLoaded = new TenantLevelObj<Boolean>();

  /**
   * Returns the INVOICEMGT system setting for this record's org/site scope, falling back to false
   * when the setting resolves to null.
   */
  private boolean getInvoiceMgtMaxVar() throws MXException, RemoteException {

    // A missing flag counts as not loaded, which makes the setting get read from the server below.
    if (isInvoiceMgtLoaded.get() == null)
      isInvoiceMgtLoaded.set(new Boolean(false));

    if (!isInvoiceMgtLoaded.get()) {
      useInvoiceManagement.set(getMboServer().getMaxVar().getBoolean("INVOICEMGT",
          getOrgSiteForMaxvar("INVOICEMGT")));
    }
    // Null guard so that the auto-unboxing in the return statement cannot throw a
    // NullPointerException.
    if (useInvoiceManagement.get() == null)
      useInvoiceManagement.set(new Boolean(false));
    return useInvoiceManagement.get();
  }

  /**
   * isChild and parentCompany are set in add() when the owner is a company; save() then writes
   * parentCompany into the parentcompany field just before the base save.
   */
  boolean isChild = false;
  String parentCompany = null;

  /**
   * Sets the default attributes for the new company.
   * 
   * @exception RemoteException
   * @exception MXException
   */
  public void add() throws MXException, RemoteException {

    String org = getInsertOrganization();

    // The organization is looked up by the row's orgid; if none is found, add fails with
    // SiteInactive, naming the orgid column title and the insert organization.
    SqlFormat sqf = new SqlFormat(this, " orgid = :orgid");

    MboSetRemote organizationSetRemote = getMboSet("$organization", "organization", sqf.format());
    MboRemote orgMbo = organizationSetRemote.getMbo(0);
    if (orgMbo == null)
    {
      String[] params = new String[2];
      params[0] = getMboValue("orgid").getColumnTitle();
      params[1] = org;
      throw new MXApplicationException("signature", "SiteInactive", params);
    }

    // Adding is allowed when the first SETS_COMPANY row has autoupdate set, when the row is added
    // under a parent company, or when the owner is a company master; in every other case the set
    // is removed and an access error is thrown.
    boolean canAddCompanies = false;

    // check to see if we would be processing the parent-children relationships
    isChild = inChildSubSet();
    // Only the first row of this set is read; any further rows are ignored.
    MboSetRemote companySetSetRemote = getMboSet("SETS_COMPANY");
    // it should only have one set associated
    if (!companySetSetRemote.isEmpty()) {
      MboRemote companySetMbo = companySetSetRemote.getMbo(0);
      canAddCompanies = companySetMbo.getBoolean("autoupdate");
    }

    if (canAddCompanies == false && isChild == false) {
      if (ownerIsMaster() == false) {
        // The set is removed before the exception, so the refused insert leaves no pending row
        // behind.
        if (canAddCompanies == false) {
          // not root create no no, remove and we are done
          getThisMboSet().remove();
          throw new MXAccessException("company", "cannotAddNewCompanies");
        }
      }
    } else
    // We are adding a child
    {
      if (isChild == true) {
        // Keeps the owning company's key; save() copies it into parentcompany so the new row is
        // linked to that parent.
        parentCompany = getOwner().getString("company");
      }
    }

    String defaultCurrency = "";

    // Lookup or service failures are ignored, which leaves defaultCurrency empty; in that case
    // currencycode stays unset rather than blocking the add.
    try {
      CurrencyServiceRemote currencyService = (CurrencyServiceRemote) MXServer.getMXServer()
          .lookup("CURRENCY");
      defaultCurrency = currencyService.getBaseCurrency1(getString("orgid"), getUserInfo());
    } catch (MXException e) {
    } catch (RemoteException e) {
    }
    if (!defaultCurrency.equals(""))
      setValue("currencycode", defaultCurrency, 11L);

    // All the listed flags start as false, the INCLUSIVE tax attribute is set through TaxUtility,
    // and the change date and user are stamped for the new row.
    setValue("disabled", false, 11L);
    setValue("ecommerceenabled", false, 11L);
    TaxUtility taxUtility = TaxUtility.getTaxUtility();
    taxUtility.setTaxattrValue(this, "INCLUSIVE", true,true, 11L);
    setValue("payonreceipt", false, 11L);
    setValue("punchoutenabled", false, 11L);
    setValue("changedate", MXServer.getMXServer().getDate(), 11L);
    setValue("changeby", getUserName(), 11L);
    setValue("autoreceiveonasn", false, 11L);
    setValue("autoapproveinv", false, 11L);
    setValue("autosendpocancel", false, 11L);
    setValue("useparentremitto", false, 11L);
    setValue("vendorsendsasn", false, 11L);
    setValue("vendorsendsinv", false, 11L);
    setValue("vendorsendsstatus", false, 11L);
    setValue("inspectionrequired", false, 11L);
  }

  /**
   * Sets the change date and the changing user for the company.
   * 
   * @exception RemoteException
   * @exception MXException
   */
  public void modify() throws MXException, RemoteException {
    // Each modification restamps the date from the server clock and the current user name,
    // matching the values set in add().
    setValue("changedate", MXServer.getMXServer().getDate(), 11L);
    setValue("changeby", getUserName(), 11L);
  }

  /**
   * Indicates whether a company is disabled or not.
   * 
   * @return Boolean
   * @exception MXException
   * @exception RemoteException
   */
  public boolean isDisabled() throws MXException, RemoteException {
    return getBoolean("DISABLED");
  }

  /**
   * Sets whether a company is disabled or not.
   * 
   * @param flag
   * @exception MXException
   * @exception RemoteException
   */
  public void setDisabled(boolean flag) throws MXException, RemoteException {
    setValue("DISABLED", flag);
  }

  /**
   * The steps run in this order: check for a currency change on stored rows, create the master for
   * new top-level rows, set parentcompany on child rows, and only then call the base save.
   */
  protected void save() throws MXException, RemoteException {
    // determine whether the Base currency code has changed. If it has,
    // then the bidprice and lastcost on invvendor have to be recalculated.
    if (!toBeAdded()) {
      // This query reads the row as stored, so its currencycode is the value before this edit; for
      // example, stored USD edited to EUR calls updateInvVendorCost("USD").
      MboSetRemote companySet = getMboSet("$checkingCurrency", "Companies",
          "company = :company and orgid = :orgid");
      if (!companySet.isEmpty()) {
        MboRemote oldObj = companySet.getMbo(0);
        String fromCurrency = oldObj.getString("currencycode");

        if (!getString("currencycode").equalsIgnoreCase(fromCurrency))
          updateInvVendorCost(fromCurrency);
      }
    }
    if (toBeAdded()) {
      // Only a new company without an owner creates a master record; rows added under a parent
      // company or a company master skip this step.
      if (getOwner() == null) {
        MboRemote newContactMbo = null;
        MboRemote newRemitContactMbo = null;
        MboRemote contactForCompMaster = null;
        MboRemote remitContactForCompMaster = null;

        boolean primaryIsNull = true;
        boolean remitIsNull = true;

        // An empty string means the field was not filled, so that contact is not searched for.
        if (!getString("contact").equals(""))
          primaryIsNull = false;
        if (!getString("remitcontact").equals(""))
          remitIsNull = false;

        if (primaryIsNull == false || remitIsNull == false) {

          MboSetRemote contactSetRemote = getMboSet("CONTACT");

          boolean contactsAreSame = false;

          // When both fields name the same contact, only contactForCompMaster is matched and
          // remitContactForCompMaster stays null.
          if (getString("contact").equalsIgnoreCase(getString("remitcontact")))
            contactsAreSame = true;

          String primaryContact = getString("contact");
          String remitContact = getString("remitcontact");

          int i = 0;
          MboRemote contactRemote;
          // Walks every CONTACT row by index until getMbo returns null; matching ignores case, and
          // a later match replaces an earlier one.
          while ((contactRemote = contactSetRemote.getMbo(i)) != null) {
            if (primaryIsNull == false
                && contactRemote.getString("contact").equalsIgnoreCase(primaryContact))
              contactForCompMaster = contactRemote;

            if (remitIsNull == false && contactsAreSame == false
                && contactRemote.getString("contact").equalsIgnoreCase(remitContact))
              remitContactForCompMaster = contactRemote;

            i++;
          }
        }

        // createMasterForCompany returns null when a master already exists for this company in the
        // organization's company set; in that case no contact info is pushed to it.
        CompMasterRemote compMast = createMasterForCompany();
        // set the contact and remit contact on the company master
        if (compMast != null) {
          compMast.setContactInfo(contactForCompMaster);
          compMast.setRemitContactInfo(remitContactForCompMaster);
        }

      }
    }
    // we are adding a child company record, so update the
    // parentcompany using the value entered into the
    // insert field
    if (isChild == true)
      setValue("parentcompany", parentCompany, 11L);
    // parentcompany was written above, before this call, so the parent link is part of the row
    // that the base save stores.
    super.save();
  }

  /**
   * Owned rows return at once. Otherwise deletion is refused with deletecompany, or
   * CannotDeleteParentCompany when child companies exist, whenever any check below finds a
   * blocking reference.
   */
  public void canDelete() throws MXException, RemoteException {
    if ((getOwner() != null) && (this instanceof LinkedMboRemote))
      return;

    // Cannot delete this record if it has children companies.
    MboSetRemote childCompanySetRemote = getMboSet("COMPANYPARENT");
    if (!childCompanySetRemote.isEmpty())
      throw new MXAccessException("company", "CannotDeleteParentCompany");
    
    // All nine reference queries must be empty and the location field blank; a single vendor or
    // manufacturer reference in inventory, asset, job plan or labor rate data refuses the delete.
    if (getMboSet("$invvendorvendor", "INVVENDOR", "vendor=:company and orgid=:orgid").isEmpty() &&
            getMboSet("$invvendormanufacturer", "INVVENDOR", "manufacturer=:company and orgid=:orgid").isEmpty() &&
            getMboSet("$inventoryvendor", "INVENTORY", "vendor=:company and orgid=:orgid").isEmpty() &&
            getMboSet("$inventorymanufacturer", "INVENTORY", "manufacturer=:company and orgid=:orgid").isEmpty() &&
            getMboSet("$assetvendor", "ASSET", "vendor=:company and orgid=:orgid").isEmpty() &&
            getMboSet("$assetmanufacturer", "ASSET", "manufacturer=:company and orgid=:orgid").isEmpty() &&
            getMboSet("$joblaborvendor", "JOBLABOR", "vendor=:company and orgid=:orgid").isEmpty() &&
            getMboSet("$jobmaterialvendor", "JOBITEM", "vendor=:company and orgid=:orgid").isEmpty() &&
            getMboSet("$laborcraftvendor", "LABORCRAFTRATE", "vendor=:company and orgid=:orgid").isEmpty() &&
            getString("location").equals("")){
              
        // Internal statuses are translated to their external value lists, so the NOT IN clauses
        // below exclude every synonym of closed, completed and cancelled.
        String poClose = getTranslator().toExternalList("POSTATUS", "CLOSE", this);
        String poCancel = getTranslator().toExternalList("POSTATUS", "CAN", this);
        String prClose = getTranslator().toExternalList("PRSTATUS", "COMP", this);
        String prCancel = getTranslator().toExternalList("PRSTATUS", "CAN", this);
        String invCancel = getTranslator().toExternalList("IVSTATUS", "CANCEL", this);
        
        // Any PR or PO naming this company as vendor, ship-to or bill-to, or any invoice naming it
        // as vendor, in a status outside those lists refuses the delete.
        if(getMboSet("$prvender", "PR", "vendor=:company and orgid=:orgid and status not in ("+prClose+","+prCancel+")").isEmpty() &&
                getMboSet("$prshipto", "PR", "shipto=:company and orgid=:orgid and  status not in ("+prClose+","+prCancel+")").isEmpty() &&
                getMboSet("$prbillto", "PR", "billto=:company and orgid=:orgid and  status not in ("+prClose+","+prCancel+")").isEmpty() &&
                getMboSet("$povendor", "PO", "vendor=:company and orgid=:orgid and  status not in ("+poClose+","+poCancel+")").isEmpty() &&
                getMboSet("$poshipto", "PO", "shipto=:company and orgid=:orgid and  status not in ("+poClose+","+poCancel+")").isEmpty() &&
                getMboSet("$pobillto", "PO", "billto=:company and orgid=:orgid and  status not in ("+poClose+","+poCancel+")").isEmpty() &&
                getMboSet("$invoice", "INVOICE", "vendor=:company and orgid=:orgid and  status not in ("+invCancel+")").isEmpty()){
        
        // Only the first MRLINE row for each role is checked. The manufacturer line is consulted
        // only when the vendor line gave no status or a CLOSE one; for example, a closed vendor MR
        // plus an open manufacturer MR leaves mrStatus open and refuses the delete.
        MboSetRemote mrLineSetVen = getMboSet("$mrlinevendor", "MRLINE", "vendor=:company and orgid=:orgid");
        MboSetRemote mrLineSetMan = getMboSet("$mrlinemanufacturer", "MRLINE", "manufacturer=:company and orgid=:orgid");

        MboRemote mrLineVen = null;
        MboRemote mrLineMan = null;

        MboSetRemote mrSet = null;
        String mrStatus = "";
        if (!mrLineSetVen.isEmpty()) {
          mrLineVen = mrLineSetVen.getMbo(0);
          mrSet = mrLineVen.getMboSet("$mrvenstatus", "MR", "mrnum=:mrnum");
          if (!mrSet.isEmpty())
            mrStatus = mrSet.getMbo(0).getString("status");
        }
        if (!mrLineSetMan.isEmpty() && (mrStatus.equals("")
            || getTranslator().toInternalString("MRSTATUS", mrStatus).equalsIgnoreCase("CLOSE"))) {
          mrLineMan = mrLineSetMan.getMbo(0);
          mrSet = mrLineMan.getMboSet("$mrmanstatus", "MR", "mrnum=:mrnum");
          if (!mrSet.isEmpty())
            mrStatus = mrSet.getMbo(0).getString("status");
        }
        // An empty status means no related MR was found, so this check passes.
        if (!mrStatus.equals("")) {
          String status = getTranslator().toInternalString("MRSTATUS", mrStatus);
          if (!status.equalsIgnoreCase("CLOSE"))
            throw new MXAccessException("company", "deletecompany");
        }

        // using vendor in workorder, wpitem,wplabor, assetedit,joblabor,jobitem,mrline success
        // now obtain the status (not closed) of the related wo and see if the related vendors are closed.
        // if not closed then throw message - "company can not be deleted"

        MboSetRemote wpItemSet = getMboSet("$wpitemset", "WPITEM", "vendor=:company  and orgid=:orgid");
        MboRemote wpItem = null;
        int i = 0;
        // Unlike the MR check, every WPITEM row is visited; each one's work order, found by wonum
        // and siteid, must be internally CLOSE or CAN.
        if (!wpItemSet.isEmpty()) {
          wpItem = wpItemSet.getMbo(i);
          while (wpItem != null) {
            MboSetRemote woSet = null;
            String woStatus = "";
            woSet = wpItem.getMboSet("$wostatus", "WORKORDER", "wonum=:wonum and siteid = :siteid");
            if (!woSet.isEmpty())
              woStatus = woSet.getMbo(0).getString("status");
            if (!woStatus.equals("")) {
              String status = getTranslator().toInternalString("WOSTATUS", woStatus);
              if ((!status.equalsIgnoreCase("CLOSE")) && (!status.equalsIgnoreCase("CAN")))
                throw new MXAccessException("company", "deletecompany");
            }
            i++;
            wpItem = wpItemSet.getMbo(i);
          }

        }

        // Same check as for WPITEM, applied to every WPLABOR row that names this company as
        // vendor.
        MboSetRemote wpLaborSet = getMboSet("$wplaborset", "WPLABOR", "vendor=:company and orgid=:orgid");
        MboRemote wpLabor = null;
        i = 0;
        if (!wpLaborSet.isEmpty()) {
          wpLabor = wpLaborSet.getMbo(i);
          while (wpLabor != null) {
            MboSetRemote workorderSet = null;
            String woLaborStatus = "";
            workorderSet = wpLabor.getMboSet("$wostatuswp", "WORKORDER", "wonum=:wonum and siteid = :siteid");
            if (!workorderSet.isEmpty())
              woLaborStatus = workorderSet.getMbo(0).getString("status");
            if (!woLaborStatus.equals("")) {
              String status = getTranslator().toInternalString("WOSTATUS", woLaborStatus);
              if ((!status.equalsIgnoreCase("CLOSE")) && (!status.equalsIgnoreCase("CAN")))
                throw new MXAccessException("company", "deletecompany");
            }
            i++;
            wpLabor = wpLaborSet.getMbo(i);
          }
        }

        // check if company being deleted is related to active Rfqs.
        String rfqClose = getTranslator().toExternalList("RFQSTAT", "CLOSE", this);

        // An RFQ that names this company as buyer, bill-to, reply-to or ship-to and is not in a
        // closed status refuses the delete.
        if (getMboSet("$rfqbuyercompany", "RFQ", "buyercompany=:company and orgid = :orgid and status not in ("+rfqClose+")").isEmpty() &&
                getMboSet("$rfqbillto", "RFQ", "billto=:company and orgid = :orgid and status not in ("+rfqClose+")").isEmpty() &&
                getMboSet("$rfqreplyto", "RFQ", "replyto=:company and orgid = :orgid and status not in ("+rfqClose+")").isEmpty() &&
                getMboSet("$rfqshipto", "RFQ", "shipto=:company and orgid = :orgid and status not in ("+rfqClose+")").isEmpty()){

                    // As with MR lines, only the first RFQLINE and RFQVENDOR rows are used, and
                    // the vendor row is consulted only when the line gave an empty or CLOSE
                    // status.
                    MboSetRemote rfqLineSetVen = getMboSet("$rfqlinevendor", "RFQLINE",
                      "vendor=:company and orgid = :orgid");
                    MboSetRemote rfqVendorSetVen = getMboSet("$rfqvendorvendor", "RFQVENDOR",
                        "vendor=:company and orgid = :orgid");

                    MboRemote rfqLineVen = null;
                    MboRemote rfqVendorVen = null;

                    MboSetRemote rfqLineSet = null;
                    MboSetRemote rfqVendorSet = null;
                    String rfqStatus = "";
                    if (!rfqLineSetVen.isEmpty()) {
                      rfqLineVen = rfqLineSetVen.getMbo(0);
                      rfqLineSet = rfqLineVen.getMboSet("$rfqlinestatus", "RFQ", "rfqnum=:rfqnum and siteid=:siteid");
                      if (!rfqLineSet.isEmpty())
                        rfqStatus = rfqLineSet.getMbo(0).getString("status");
                    }
                    if (!rfqVendorSetVen.isEmpty() && (rfqStatus.equals("")
                        || getTranslator().toInternalString("RFQSTAT", rfqStatus).equalsIgnoreCase("CLOSE"))) {
                      rfqVendorVen = rfqVendorSetVen.getMbo(0);
                      rfqVendorSet = rfqVendorVen.getMboSet("$rfqvendorstatus", "RFQ",
                          "rfqnum=:rfqnum and siteid=:siteid");
                      if (!rfqVendorSet.isEmpty())
                        rfqStatus = rfqVendorSet.getMbo(0).getString("status");
                    }
                    // For RFQs only an internal CLOSE status passes; any other status refuses the
                    // delete.
                    if (!rfqStatus.equals("")) {
                      String status = getTranslator().toInternalString("RFQSTAT", rfqStatus);
                      if (!status.equalsIgnoreCase("CLOSE"))
                        throw new MXAccessException("company", "deletecompany");
                    }
                    
                }
              else
                throw new MXAccessException("company", "deletecompany");
        }
        else
          throw new MXAccessException("company", "deletecompany");
    }
    else
      throw new MXAccessException("company", "deletecompany");
  }

    /**
     * Owned rows delete only themselves. Top-level rows also delete all of their CONTACT rows and
     * every COMPCOMMODITY row with the same company and orgid, without access checks.
     */
    public void delete(long accessModifier) throws MXException, RemoteException {
      if ((getOwner() != null) && (this instanceof LinkedMboRemote)) {
        super.delete(accessModifier);
        return;
      }
      super.delete(accessModifier);
      MboSetRemote myCompContactSetRemote = getMboSet("CONTACT");
      myCompContactSetRemote.deleteAll(NOACCESSCHECK);

      MboSetRemote myCompCommoditySetRemote = getMboSet("$compcommodity", "COMPCOMMODITY",
          "company=:company and orgid=:orgid");
      myCompCommoditySetRemote.deleteAll(NOACCESSCHECK);
    }

    /**
     * A static set shared by all instances, filled once by loadSkipFieldCopyHashSet and consulted
     * by skipCopyField during copy().
     */
    private static HashSet skipFieldCopy = new HashSet();
    private static boolean isHashSetLoaded = false;

    /**
     * Unlike add(), duplicating requires autoupdate on the company set, with no exception for
     * parent companies or masters. The copy then also receives this company's DOCLINKS and CONTACT
     * rows.
     */
    public MboRemote duplicate() throws MXException, RemoteException {

      boolean canAddCompanies = false;

      MboSetRemote companySetSetRemote = getMboSet("SETS_COMPANY");
      // it should only have one set associated
      if (!companySetSetRemote.isEmpty()) {
        MboRemote companySetMbo = companySetSetRemote.getMbo(0);
        canAddCompanies = companySetMbo.getBoolean("autoupdate");
      }

      if (canAddCompanies == false)
        throw new MXAccessException("company", "cannotAddNewCompanies");

      if (!isHashSetLoaded)
        loadSkipFieldCopyHashSet();

      // skipCopyField, overridden below, keeps the key, change stamps, external system ids and
      // orgid from being carried over into the new row.
      MboRemote newCompanyRemote = copy();

      MboSetRemote myDoclinksSetRemote = getMboSet("DOCLINKS");
      if (!myDoclinksSetRemote.isEmpty())
        myDoclinksSetRemote.copy(newCompanyRemote.getMboSet("DOCLINKS"));

      MboSetRemote myCompContactSetRemote = getMboSet("CONTACT");
      if (!myCompContactSetRemote.isEmpty())
        myCompContactSetRemote.copy(newCompanyRemote.getMboSet("CONTACT"));

      return newCompanyRemote;
    }

    private static void loadSkipFieldCopyHashSet() throws MXException, RemoteException {
      // The flag is set before the names are added, so later duplicate() calls do not reload the
      // set.
      isHashSetLoaded = true;
      skipFieldCopy.add("COMPANY");
      skipFieldCopy.add("CHANGEBY");
      skipFieldCopy.add("CHANGEDATE");
      skipFieldCopy.add("SOURCESYSID");
      skipFieldCopy.add("OWNERSYSID");
      skipFieldCopy.add("EXTERNALREFID");
      skipFieldCopy.add("SENDERSYSID");

      skipFieldCopy.add("ORGID");
    }

    /**
     * A HashSet lookup is case-sensitive, so the attribute name must match one of the stored
     * upper-case entries exactly to be skipped.
     */
    protected boolean skipCopyField(psdi.mbo.MboValueInfo mvi) throws MXException, RemoteException {
      if (skipFieldCopy.contains(mvi.getName()))
        return true;
      return false;
    }

    /**
     * Returns true only when the owner is a company, which means this row sits in a parent
     * company's set of children.
     */
    private boolean inChildSubSet() throws MXException, RemoteException {
      MboRemote owningMbo = getOwner();
      return ((owningMbo != null) && (owningMbo instanceof CompanyRemote));
    }

    private boolean ownerIsMaster() throws MXException, RemoteException {
      MboRemote owningMbo = getOwner();
      return (owningMbo != null) && (owningMbo instanceof CompMasterRemote);
    }

    /**
     * Punch-out requires a catalog name, so punchoutenabled with an empty catalogname fails
     * validation.
     */
    public void appValidate() throws MXException, RemoteException {
      super.appValidate();

      // punch out requires a catalog name
      if (getBoolean("punchoutenabled") && getString("catalogname").equals(""))
        throw new MXApplicationException("company", "CatalogNameRequiredForVendor");

      // A child row marked for deletion in a parent's child set is not deleted as a company. Its
      // delete mark is cleared, then a newly added row is deleted outright, a row with a hierarchy
      // link gets its initial parentcompany back, and any other row loses its parent link.
      if (inChildSubSet() && this.toBeDeleted()) {
        undelete();
        if (this.toBeAdded())
          delete(NOACCESSCHECK);
        else if (hasHierarchyLink())
          setValue("parentcompany", this.getMboValue("parentcompany").getInitialValue()
              .asString(), NOACCESSCHECK);
        else
          setValueNull("parentcompany", NOACCESSCHECK);
      }
    }

    /**
     * This method update the vendor cost once the base currency is selected.
     * @param fromCurrency 
     * @throws MXException 
     * @throws RemoteException 
     */
    private void updateInvVendorCost(String fromCurrency) throws MXException, RemoteException {
      // Gets the rate from the old currency to the current currencycode for the server date and
      // the orgid, then multiplies every non-null INVVENDOR bidprice and lastcost by it; for
      // example, rate 0.9 and bidprice 100 give 90, while null values stay null.
      double exchangeRate = 1;

      CurrencyServiceRemote currencyService = (CurrencyServiceRemote) MXServer.getMXServer().lookup(
          "CURRENCY");
      exchangeRate = currencyService.getCurrencyExchangeRate(getUserInfo(),
          fromCurrency, getString("currencycode"), MXServer.getMXServer().getDate(),
          getString("orgid"));

      MboSetRemote invVendorSet = getMboSet("INVVENDOR");
      MboRemote invVendor = null;
      int i = 0;
      while ((invVendor = invVendorSet.getMbo(i)) != null) {
        if (!invVendor.isNull("bidprice"))
          invVendor.setValue("bidprice", (invVendor.getDouble("bidprice") * exchangeRate), 2);
        if (!invVendor.isNull("lastcost"))
          invVendor.setValue("lastcost", (invVendor.getDouble("lastcost") * exchangeRate), 2);
        i++;
      }
    }

    /**
     * Create the Companymaster record as needed. If a record exists, return null.
     * 
     * @return CompMasterRemote
     * @exception MXException
     * @exception RemoteException
     */
    public CompMasterRemote createMasterForCompany() throws MXException, RemoteException {

      // The master is matched by company and by the companysetid of this row's organization, which
      // the subselect supplies.
      SqlFormat sqf = new SqlFormat(this,
          " company = :company and companysetid = (select companysetid from organization where orgid = :orgid)");

      MboSetRemote compMasterSetRemote = getMboSet("$compMaster", "compmaster", sqf.format());
      if (!compMasterSetRemote.isEmpty()) // company already exists on company master
      {
        return (null);
      }

      // The record does not exist, need to create and insert.
      MboRemote newCompanyMasterMbo = compMasterSetRemote.add();
      copyCompanyMasterAttributes(newCompanyMasterMbo);

      return ((CompMasterRemote) newCompanyMasterMbo);
    }

    /**
     * Set the companysetid on the company master and copy to it the attributes it enables from this company.
     * 
     * @param CompanyMasterMbo
     * @exception MXException
     * @exception RemoteException
     */
    private void copyCompanyMasterAttributes(MboRemote CompanyMasterMbo) throws MXException,
        RemoteException {

      // Find the Organization.
      SqlFormat sqf = new SqlFormat(this, " orgid = :orgid");
      MboSetRemote organizationSetRemote = getMboSet("$organization", "organization", sqf.format());

      MboRemote orgMbo = organizationSetRemote.getMbo(0);
      // The organization's companysetid is the key that links the new master to this company's
      // set.
      String companySetId = orgMbo.getString("companysetid");
      // set the missing key to complete the link
      CompanyMasterMbo.setValue("COMPANYSETID", companySetId, 11L);

      // copy the attributes enabled in the object.

      boolean copyModifiedOnly = false;
      // getAttributesToCopy is called with copyModifiedOnly set to false; an empty result leaves
      // only COMPANYSETID set on the master.
      Vector attrVector = ((CompMasterRemote) CompanyMasterMbo)
          .getAttributesToCopy(copyModifiedOnly);

      if (attrVector.size() == 0)
        return;

      // The Vector is converted to a String array for copyValue, so each element must be a String
      // or System.arraycopy throws ArrayStoreException; the same names serve as both source and
      // target attributes.
      Object[] attrArray = attrVector.toArray();
      String[] attrStringArray = new String[attrArray.length];

      System.arraycopy(attrArray, 0, attrStringArray, 0, attrArray.length);

      CompanyMasterMbo.copyValue(this, attrStringArray, attrStringArray, 11L);

    }

  }
