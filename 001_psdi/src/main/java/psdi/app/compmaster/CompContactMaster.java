package psdi.app.compmaster;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class CompContactMaster extends Mbo implements CompContactMasterRemote {

  /**
  * Copies company and company set from the owning company master.
  */
  @Override
  public void add() throws MXException, RemoteException {
    // Only an owner that is a company master supplies the key values; under any other owner, or
    // none, the new contact gets no company or company set here.
    MboRemote owner_Mbo = this.getOwner();

    if (owner_Mbo != null && owner_Mbo instanceof CompMasterRemote) {
      setValue("company", owner_Mbo.getString("company"));
      setValue("companysetid", owner_Mbo.getString("companysetid"));

    }
  }

  /**
  * Constructor
  */
  public CompContactMaster(MboSet ms) throws MXException, RemoteException {
    super(ms);
  }

  /**
  * Deletes the mbo and clears the contact or remit contact on the owning master
  * if it refers to this contact, unless the master itself is being deleted.
  */
  @Override
  public void delete(long accessModifier) throws MXException, RemoteException {
    MboRemote owningCompanyMaster = getOwner();

    super.delete(accessModifier);

    // A missing owner or one already marked for deletion is left alone, so only a surviving master
    // has its contact fields cleared.
    if (owningCompanyMaster == null || owningCompanyMaster.toBeDeleted()) {
      // let cascade delete or parent delete deal with these fields
      return;
    }
    // The primary and remit fields are checked separately, because the same contact may fill both
    // and then both are cleared.
    if (owningCompanyMaster.getString("CONTACT").equals(getString("CONTACT"))) {
      owningCompanyMaster.setValueNull("CONTACT");
    }				

    if (owningCompanyMaster.getString("REMITCONTACT").equals(getString("CONTACT"))) {
      owningCompanyMaster.setValueNull("REMITCONTACT");
    }				
  }

  /**
  * Updates the company contact records on a contact record value change
  */
  protected void save() throws MXException, RemoteException {
    MboRemote owner_Mbo = this.getOwner();

    // Runs only for a contact that is neither new nor marked for deletion, and only when the
    // master itself is unchanged and has update related companies set; a modified master makes
    // this call from its own save.
    if (!(toBeAdded()) && !(toBeDeleted())) {
      if (owner_Mbo != null && owner_Mbo instanceof CompMasterRemote) {
        if (!owner_Mbo.isModified() && owner_Mbo.getBoolean("updaterelatedcos")) {
          ((CompMaster) owner_Mbo).updateRelatedCompanyContacts();
        }
      }
    }                                           		
  }
}
