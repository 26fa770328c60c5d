package psdi.app.compmaster;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import psdi.app.company.CompanySetRemote;
import psdi.app.currency.CurrencyServiceRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.security.ProfileRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * <p>Title: Company</p>
  * <p>Description: Additional information about a company to be used for contact information,
  * currency and currency exchange rate, purchasing options, etc.</p>
  */
public class CompMaster extends Mbo implements CompMasterRemote {
  MboRemote remitContactOfCompany = null;
  MboRemote primaryContactOfCompany = null;

  public CompMaster(MboSet ms) throws RemoteException {
    super(ms);
  }

  /**
  * Sets the read-only flags on the key fields depending on whether the record is new.
  * @throws MXException Any internal errors
  */
  public void init() throws MXException {
    super.init();

    // The key fields may be entered only on a new record and become read-only once it exists.
    String[] readOnlyAfterSave = {
        "company", "companysetid"};

    if (!toBeAdded()) {
      setFieldFlag(readOnlyAfterSave, Mbo.READONLY, true);
    }

    // The update related companies flag is read-only while the record is new, since there are no
    // companies to update yet.
    String[] readOnlyBeforeSave = {"updaterelatedcos"};

    if (toBeAdded()) {
      setFieldFlag(readOnlyBeforeSave, Mbo.READONLY, true);
    }
  }

  /**
  * Sets the defaults of a new company master: the current date and user name,
  * the insert company set, the base currency of the insert organization and
  * the yes/no flags.
  */
  public void add() throws MXException, RemoteException {
    ProfileRemote profile = getProfile();
    String insertOrgId = profile.getInsertOrg();
    String defaultCurrency = "";
    // Without an insert organization, or when the currency lookup fails, the default currency
    // stays empty and the currency code is not set below.
    if (insertOrgId != null) {
      try {
        CurrencyServiceRemote currencyService = (CurrencyServiceRemote) MXServer.getMXServer().lookup("CURRENCY");
        defaultCurrency = currencyService.getBaseCurrency1(insertOrgId, getUserInfo());
      }
      catch (MXException ex) { /* ignore rm error */ }
      catch (RemoteException rex) { /* ignore rm error */ }
    }

    // The company set is fixed to the insert company set and locked, so a new master cannot be put
    // in another set.
    if (profile.getInsertCompanySet() != null) {
      // now set the company set
      setValue("companysetid", profile.getInsertCompanySet(), 11L);
      setFieldFlag("companysetid", Mbo.READONLY, true);
    }

    setValue("autoapproveinv", false, 11L);
    setValue("autoreceiveonasn", false, 11L);
    setValue("autosendpocancel", false, 11L);
    setValue("changeby", getUserName(), 11L);
    setValue("changedate", MXServer.getMXServer().getDate(), 11L);
    if(!defaultCurrency.equals("")){
		setValue("currencycode", defaultCurrency, 11L);
    	
    }
    setValue("disabled", false, 11L);
    setValue("ecommerceenabled", false, 11L);
	setValue("punchoutenabled", false, 11L);
    setValue("updaterelatedcos", false, 11L);
    setValue("vendorsendsasn", false, 11L);
    setValue("vendorsendsinv", false, 11L);
    setValue("vendorsendsstatus", false, 11L);
	setValue("inspectionrequired", false, 11L);
  }

  /**
    * When the record is modified, record changeby and changedate.
    */
  public void modify() throws MXException, RemoteException {
    setValue("changedate", MXServer.getMXServer().getDate(), 11L);
    setValue("changeby", getUserName(), 11L);
  }


  /**
    * <p>
    * Update all related Organization Company and CompContact records with changes from the Master.
    */
  protected void save() throws MXException, RemoteException {
    // The flag is ignored on a new master, because no organization companies or company contacts
    // exist for it yet.
    boolean doUpdates = getBoolean("updaterelatedcos") && !toBeAdded();
    if (doUpdates) {
      updateRelatedCompanies();
    }
    // Contact masters are added or deleted before the related company contacts are updated, so
    // that update runs over the current contact master set.
    updateContactMasters();
    if (doUpdates) {
      updateRelatedCompanyContacts();
    }
    super.save();
  }

  /**
  * add or delete the contact master records based on the changes in the primary and remit contacts.
  *
  */
  private void updateContactMasters() throws MXException, RemoteException {
    // Compares the contact fields as loaded with their current values to find which contact
    // masters to add and which to delete.
    String origContactValue = getMboValue("contact").getInitialValue().asString();
    String origRemitContactValue = getMboValue("remitcontact").getInitialValue().asString();

    String newContactValue = getString("contact");
    String newRemitContactValue = getString("remitcontact");

    // The old primary contact is deleted only if it is no longer used as either the new primary or
    // the new remit contact. Example: primary changed from A to B while remit became A keeps A.
    if (!origContactValue.equals("") &&
        !origContactValue.equalsIgnoreCase(newContactValue) &&
        !origContactValue.equalsIgnoreCase(newRemitContactValue)) {
      deleteContact(origContactValue);
    }
    // The old remit contact is skipped when it matched the old primary, so one shared contact is
    // deleted at most once.
    if (!origRemitContactValue.equals("") &&
        !origRemitContactValue.equalsIgnoreCase(origContactValue) &&
        !origRemitContactValue.equalsIgnoreCase(newContactValue) &&
        !origRemitContactValue.equalsIgnoreCase(newRemitContactValue)) {
      deleteContact(origRemitContactValue);
    }
    // A new contact is added only when it was neither the old primary nor the old remit contact,
    // which avoids a duplicate contact master entry.
    if (!newContactValue.equals("") &&
        !newContactValue.equalsIgnoreCase(origContactValue) &&
        !newContactValue.equalsIgnoreCase(origRemitContactValue)) {
      MboRemote newContactMaster = addContact(newContactValue);
      // Fills the new entry from the contact given through setContactInfo; if that was not set,
      // the entry holds only the contact name.
      copyCompContactToContactMaster(primaryContactOfCompany, newContactMaster);
    }
    // A remit contact equal to the new primary is not added a second time.
    if (!newRemitContactValue.equals("") &&
        !newRemitContactValue.equalsIgnoreCase(newContactValue) &&
        !newRemitContactValue.equalsIgnoreCase(origContactValue) &&
        !newRemitContactValue.equalsIgnoreCase(origRemitContactValue)) {

      MboRemote newRemiteContactMaster = addContact(newRemitContactValue);
      copyCompContactToContactMaster(remitContactOfCompany, newRemiteContactMaster);
    }

  }

  /**
  * Find and delete a contact from the contact master
  * @param contactValue
  */
  private void deleteContact(String contactValue) throws MXException, RemoteException {
    // Scans the loaded set by index until getMbo returns null; the name match ignores case, and
    // only the first match is deleted.
    MboSetRemote compContactMstrSet = getMboSet("COMPCONTACTMSTR");
    int i = 0;
    MboRemote compContactMstr;
    while (true) {
      compContactMstr = compContactMstrSet.getMbo(i);
      if (compContactMstr == null) {
        break;
      }

      if (compContactMstr.getString("contact").equalsIgnoreCase(contactValue)) {
        break;
      }
      i++;
    }
    // delete only if there is a compcontactmaster entry
    if (compContactMstr != null) {
      compContactMstr.delete(11L);
    }
  }

  /**
  * add a new contact to the contact master
  * @param contactValue
  */
  private MboRemote addContact(String contactValue) throws MXException, RemoteException {
    MboSetRemote compContactMstrSet = getMboSet("COMPCONTACTMSTR");
    MboRemote newContact = compContactMstrSet.add();
    newContact.setValue("contact", contactValue, 11L);
    return newContact;
  }

  /**
  * Private: Update all related Organization Company records with changes from this Master.
  */
  private void updateRelatedCompanies() throws MXException, RemoteException {
    MboSetRemote companiesSet = getMboSet("COMPANIES");
    if (companiesSet.isEmpty()) {
      return;
    }
    boolean copyModifiedOnly = true;
    // Only attributes changed on this master are pushed to the organization companies.
    Vector attrVector = getAttributesToCopy(copyModifiedOnly);

    if (attrVector.size() == 0) {
      return;
    }

    boolean disable = false;
    // The disabled flag is removed from the bulk copy and copied separately without the access
    // check.
    if (attrVector.contains("DISABLED")) {
      disable = true;
      attrVector.remove("DISABLED"); // we'll set this through a special routine below
    }

    // copyValue takes a String array, so the Vector contents are moved into one.
    Object attrArray[] = attrVector.toArray();
    String attrStringArray[] = new String[attrArray.length];
    System.arraycopy(attrArray, 0, attrStringArray, 0, attrArray.length);

    int i = 0;
    while (true) {
      // Every loaded company in the COMPANIES set gets the same changed attributes.
      MboRemote companyMbo = companiesSet.getMbo(i);
      if (companyMbo == null) {
        break;
      }

      // now update the attributes

      companyMbo.copyValue(this, attrStringArray, attrStringArray, 11L);

      if (disable) {
        // note that the companies that are disabled according to this, might be disable by local setting.
        companyMbo.copyValue(this, "disabled", "disabled", NOACCESSCHECK);
      }
      i++;
    }
  }

  /**
  * UPDATE ONLY CHANGED ATTRIBUTES
  */
  public void updateRelatedCompanyContacts() throws MXException, RemoteException {
    boolean modifiedOnly = true;
    updateRelatedCompanyContacts(modifiedOnly);
  }

  /**
  * Private: Update all related Organization CompContact records with changes from the Master.
  */
  private void updateRelatedCompanyContacts(boolean modifiedOnly) throws MXException, RemoteException {
    MboSetRemote compContactMstrSet = getMboSet("COMPCONTACTMSTR");

    if (compContactMstrSet.isEmpty()) {
      return;
    }

    int i = 0;
    while (true) {
      MboRemote CompContactMasterMbo = compContactMstrSet.getMbo(i);
      if (CompContactMasterMbo == null) {
        break;
      }

      // With modifiedOnly set, unchanged contact masters are skipped; entries marked for deletion
      // are always skipped.
      if (!CompContactMasterMbo.isModified() && modifiedOnly) {
        i++;
        continue;
      }

      if (CompContactMasterMbo.toBeDeleted()) {
        i++;
        continue;
      }

      //get the compcontactset that corresponds to this compcontactmaster , for company
      String upperContactName = SqlFormat.getUpperFunction("contact");

      // Selects company contacts of this company in every organization of this master's company
      // set whose contact matches regardless of case.
      SqlFormat sqf = new SqlFormat(this, upperContactName
                                    + " = :1 and company = :company and orgid in(select orgid from organization where companysetid = :companysetid)");
      String thisContactNameUpper = CompContactMasterMbo.getString("contact").toUpperCase();
      sqf.setObject(1, "COMPCONTACT", "contact", thisContactNameUpper);

      // The set name includes the upper-cased contact, so each contact gets its own related set.
      MboSetRemote compContactSetRemote = getMboSet("$" + thisContactNameUpper, "compcontact", sqf.format());

      //if the compmaster does not have corresponding compcontact for this compcontactmaster, add all compcontacts
      if (compContactSetRemote.isEmpty()) {
        MboSetRemote organizationsSet = getMboSet("ORGANIZATIONS_USING");

        int x = 0;
        while (true) {
          MboRemote organizationMbo = organizationsSet.getMbo(x);
          if (organizationMbo == null) {
            break;
          }

          compContactSetRemote.add();
          compContactSetRemote.getMbo().setValue("ORGID", organizationMbo.getString("orgid"), 11L);
          // modifiedOnly is restored after each copy so later contact masters are still filtered
          // by change.
          modifiedOnly = false;
          // The copy goes to every record in the set, so earlier added records are written again
          // on each pass.
          copyContactMasterToCompContact(CompContactMasterMbo, compContactSetRemote, modifiedOnly);
          modifiedOnly = true;
          x++;
        }
      }
      else {
        copyContactMasterToCompContact(CompContactMasterMbo, compContactSetRemote, modifiedOnly);
      }
      i++;
    }

  }

  /**
  * Collect the names of the attributes of this Master that also exist on COMPANIES and return
  * them in upper case in a Vector of strings, leaving out key and system attributes. The order
  * of the elements will be the same as the order used in getMboSetInfo().getMboValuesInfo().
  * If copyModifiedOnly is true, then only those attributes that have been modified in the Master
  * are returned. If copyModifiedOnly is false, then all of them are returned, even if they have
  * not been modified.
  */
  public Vector getAttributesToCopy(boolean copyModifiedOnly) throws MXException, RemoteException {

    // Skipped attributes are keys, system fields, change tracking and the update flag itself,
    // which must not overwrite a company's own values.
    Vector<String> attrVector = new Vector<String>();
    Enumeration attributeIterator = this.getMboSetInfo().getMboValuesInfo();

    while (attributeIterator.hasMoreElements()) {

      MboValueInfo nextAttrInfo = (MboValueInfo)attributeIterator.nextElement();
      String thisAttrName = nextAttrInfo.getAttributeName();

      boolean isSkippedAttribute =
          (thisAttrName.equalsIgnoreCase("updaterelatedcos") ||
           thisAttrName.equalsIgnoreCase("companysetid") ||
           thisAttrName.equalsIgnoreCase("compmasterid") ||
           thisAttrName.equalsIgnoreCase("changeby") ||
           thisAttrName.equalsIgnoreCase("changedate") ||
           thisAttrName.equalsIgnoreCase("sendersysid") ||
           thisAttrName.equalsIgnoreCase("ownersysid") ||
           thisAttrName.equalsIgnoreCase("sourcesysid") ||
           thisAttrName.equalsIgnoreCase("externalrefid") ||
           thisAttrName.equalsIgnoreCase("ldkey"));

      if (!isSkippedAttribute) {
        // An attribute is copied only if COMPANIES has an attribute of the same name; when that
        // set information is unavailable the check is not made.
        MboSetInfo msi = MXServer.getMXServer().getMaximoDD().getMboSetInfo("COMPANIES");
        if (msi != null) {
          isSkippedAttribute = msi.getAttribute(thisAttrName) == null;
        }
      }

      if (!isSkippedAttribute) {
        // isSkippedAttribute is actually to be copied - confusing but that's the way it is
        if (false == copyModifiedOnly || getMboValue(thisAttrName).isModified()) {
          attrVector.add(thisAttrName.toUpperCase());
        }
      }
    }
    return attrVector;
  }

  /**
    * <p>
    * create a new company-contact in the primary/remit contact set only when the company
    * contact also exist in the compcontact mstr. 
    * (Called when creating new company, not during updates)
    **/
  private void createNewContacts(
      MboRemote newCompanyMbo)
      throws MXException, RemoteException {
    MboSetRemote compContactMstrSet = getMboSet("COMPCONTACTMSTR");
    int i = 0;

    if (compContactMstrSet.isEmpty()) {
      return;
    }

    while (true) {
      MboRemote CompContactMasterMbo = compContactMstrSet.getMbo(i);
      if (CompContactMasterMbo == null) {
        break;
      }
      if (!CompContactMasterMbo.toBeDeleted()) {
        // A contact equal to both primary and remit contact is created only as the primary
        // contact.
        String compMasterContact = getString("contact");
        String compMasterRemitContact = getString("remitcontact");
        String compContactContact = CompContactMasterMbo.getString("contact");
        if (compContactContact.equalsIgnoreCase(compMasterContact)) {
          MboSetRemote newContact = newCompanyMbo.getMboSet("PRIMARYCONTACT");
          MboRemote contactMbo = null;
          // Reuses the first existing primary contact of the new company, or adds one if there is
          // none.
          if (newContact.isEmpty()) {
            contactMbo = newContact.add();
          }
          else {
            contactMbo = newContact.getMbo(0);
          }
          contactMbo.setValue("ORGID", newCompanyMbo.getString("orgid"), 11L);
          boolean modifiedOnly = false;
          copyContactMasterToCompContact(
              CompContactMasterMbo, newContact, modifiedOnly);
        }
        else if (compContactContact.equalsIgnoreCase(compMasterRemitContact) &&
                 !compContactContact.equalsIgnoreCase(compMasterContact)) {
          MboSetRemote newRemitContact = newCompanyMbo.getMboSet("REMITCONTACT");
          MboRemote contactMbo = null;
          if (newRemitContact.isEmpty()) {
            contactMbo = newRemitContact.add();
          }
          else {
            contactMbo = newRemitContact.getMbo(0);
          }
          contactMbo.setValue("ORGID", newCompanyMbo.getString("orgid"), 11L);
          boolean modifiedOnly = false;
          copyContactMasterToCompContact(
              CompContactMasterMbo, newRemitContact, modifiedOnly);
        }
      }
      i++;
    }
  }

  /**
  * Collect all the values in this Master and copy to the comcontact set passed in
  * @param copyModifiedOnly true if only copy modified attributes
  * @throws MXException, java.rmi.RemoteException
  */
  private void copyContactMasterToCompContact(
      MboRemote CompContactMasterMbo,
      MboSetRemote compContactSetRemote, boolean copyModifiedOnly) throws MXException, RemoteException {
    // An empty target set or missing contact master leaves nothing to copy.
    if (CompContactMasterMbo == null || compContactSetRemote.isEmpty()) {
      return;
    }
    Vector<String> attrVector = new Vector<String>();
    Enumeration attributeEnumeration = CompContactMasterMbo.getThisMboSet().
        getMboSetInfo().getMboValuesInfo();

    while (attributeEnumeration.hasMoreElements()) {

      MboValueInfo nextAttrInfo = (MboValueInfo)attributeEnumeration.nextElement();
      String thisAttrName = nextAttrInfo.getAttributeName();
      // The key and company set of the contact master are never copied onto a company contact.
      boolean isSkippedAttribute = (
          thisAttrName.equalsIgnoreCase("companysetid") ||
          thisAttrName.equalsIgnoreCase("compcontactmstrid"));

      if (!isSkippedAttribute) {
        // isSkippedAttribute is actually to be copied - confusing but that's the way it is
        if (false == copyModifiedOnly ||
            ((CompContactMaster)CompContactMasterMbo).getMboValue(thisAttrName).isModified()) {
          attrVector.add(thisAttrName.toUpperCase());
        }
      }
    }

    // With nothing modified there is nothing to write, so the contact records are not touched.
    if (attrVector.size() == 0) {
      return;
    }

    Object attrArray[] = attrVector.toArray();
    String attrStringArray[] = new String[attrArray.length];
    System.arraycopy(attrArray, 0, attrStringArray, 0, attrArray.length);

    MboRemote contactMbo;
    int i = 0;

    while (true) {
      contactMbo = compContactSetRemote.getMbo(i);
      if (contactMbo == null) {
        break;
      }

      contactMbo.copyValue(CompContactMasterMbo, attrStringArray, attrStringArray, 11L);
      i++;
    }
  }

  /**
   * Throws an exception if any organization still uses this company master.
  */
  public void canDelete() throws MXException, RemoteException {
    // Deletion is refused while any organization still uses this master.
    MboSetRemote companiesSet = getMboSet("ORGANIZATIONS_USING");
    if (!companiesSet.isEmpty()) {
      throw new MXApplicationException("compmaster", "cannotDeleteCompMaster");
    }
  }

  public void delete(long accessModifier) throws MXException, RemoteException {
    // Deleting the master also deletes all its contact masters, bypassing the access check; their
    // own delete then finds the master marked for deletion and leaves its fields alone.
    super.delete(accessModifier);
    MboSetRemote compContactMstrSet = getMboSet("COMPCONTACTMSTR");
    compContactMstrSet.deleteAll(NOACCESSCHECK);
  }

  /**
  * Application level validation. Make sure the enable punchout setting matches the existence of a catalog name.
  */
  public void appValidate() throws MXException, RemoteException {
    super.appValidate();

	// Punchout requires a catalog name; an empty catalog name with punchout enabled fails
	// validation.
	if (getBoolean("punchoutenabled") && getString("catalogname").equals(""))
		throw new MXApplicationException("compmaster", "catalogNameRequiredForPunchout");
  }


  /**
  * <p>
  * Creates a company from this master for each selected organization that does not have one yet,
  * and returns the set of new companies.
  */
  public MboSetRemote createCompaniesForOrgs(MboSetRemote organizationSetRemote) throws MXException, RemoteException {
    // Returns null, not an empty set, when no organizations are given or selected.
    if (organizationSetRemote.isEmpty()) {
      return null;
    }
    Vector selectedOrganizations = organizationSetRemote.getSelection();
    if (selectedOrganizations.size() == 0) {
      return null;
    }

    // The where clause 1=2 matches no rows, so the set starts empty and holds only the companies
    // added here.
    MboSetRemote newCompanySetRemote = this.getMboSet("$companies", "companies", "1=2");
    newCompanySetRemote.reset();

	Vector<String> skippedOrgs = new Vector<String>();
	Vector<String> addedOrgs = new Vector<String>();

    for (int i = 0; i < selectedOrganizations.size(); i++) {
      MboRemote selectedOrgMbo = (MboRemote) selectedOrganizations.elementAt(i);
      String selectedOrg = selectedOrgMbo.getString("orgid");
      // Selected organizations without an orgid are ignored and are not reported as added or
      // skipped.
      if (selectedOrg.equals("")) {
        continue;
      }

      SqlFormat sqf = new SqlFormat(this, " company = :company and orgid = :1");
      sqf.setObject(1, "COMPANIES", "orgid", selectedOrg);
      MboSetRemote existingCompanySetRemote = getMboSet("$" + selectedOrg, "companies", sqf.format());
      // An organization that already has a company with this code is recorded as skipped and gets
      // no new company.
      if (!existingCompanySetRemote.isEmpty()) {
		skippedOrgs.addElement(selectedOrg);
        continue;
      }

      MboRemote newCompanyMbo = newCompanySetRemote.add();
	  addedOrgs.addElement(selectedOrg);

      // first copy the values from the master
      copyCompanyMasterAttributes(selectedOrg, newCompanyMbo);

      // prepare new contacts
      createNewContacts(newCompanyMbo);
    }

	// Added and skipped organizations are reported together in one warning after the loop.
	String company = this.getString("company");
	((CompanySetRemote) newCompanySetRemote).addCompanyCreationWarning(company, addedOrgs, skippedOrgs);

    return newCompanySetRemote;
  }

  private void copyCompanyMasterAttributes(String orgid, MboRemote companyMbo) throws MXException, RemoteException {
    // The organization is set before the attribute copy.
    companyMbo.setValue("ORGID", orgid, 11L);

    // A new company gets every copyable attribute of the master, not only changed ones.
    boolean copyModifiedOnly = false;
    Vector attrVector = getAttributesToCopy(copyModifiedOnly);

    if (attrVector.size() == 0) {
      return;
    }

    Object attrArray[] = attrVector.toArray();
    String attrStringArray[] = new String[attrArray.length];
    System.arraycopy(attrArray, 0, attrStringArray, 0, attrArray.length);
    companyMbo.copyValue(this, attrStringArray, attrStringArray, 3L);
  }

  /**
   * Stores the company contact used by save to fill the new remit contact master entry.
   */
  public void setRemitContactInfo(MboRemote remitCont) throws MXException, RemoteException {
      remitContactOfCompany = remitCont;
  }
  /**
   * Stores the company contact used by save to fill the new primary contact master entry.
   */
  public void setContactInfo(MboRemote cont) throws MXException, RemoteException {
      primaryContactOfCompany = cont;
  }

  /**
  * update the compcontactmaster with the values of the given company contact
  * @param CompContactMbo
  * @param compContactMstrRemote
  * @throws MXException, java.rmi.RemoteException
  */
  private void copyCompContactToContactMaster(
      MboRemote CompContactMbo,
      MboRemote compContactMstrRemote) throws MXException, RemoteException {
    if (CompContactMbo == null || compContactMstrRemote == null) {
      return;
    }
    Vector <String> attrVector = new Vector <String> ();
    Enumeration attributeEnumeration = compContactMstrRemote.getThisMboSet().
        getMboSetInfo().getMboValuesInfo();

    while (attributeEnumeration.hasMoreElements()) {

      MboValueInfo nextAttrInfo = (MboValueInfo)attributeEnumeration.nextElement();
      String thisAttrName = nextAttrInfo.getAttributeName();
      // The identity fields of the contact master, including company and contact, are kept, and
      // every other attribute is taken from the company contact.
      boolean isSkippedAttribute = (
          thisAttrName.equalsIgnoreCase("companysetid") ||
          thisAttrName.equalsIgnoreCase("compcontactmstrid") ||
          thisAttrName.equalsIgnoreCase("company") ||
          thisAttrName.equalsIgnoreCase("contact"));

      if (!isSkippedAttribute) {
        // isSkippedAttribute is actually to be copied - confusing but that's the way it is
        attrVector.add(thisAttrName.toUpperCase());
      }
    }

    //create the actual string array of attribute to copy
    Object attrArray[] = attrVector.toArray();
    String attrStringArray[] = new String[attrArray.length];
    System.arraycopy(attrArray, 0, attrStringArray, 0, attrArray.length);
    compContactMstrRemote.copyValue(CompContactMbo, attrStringArray, attrStringArray, 11L);
  }
}
