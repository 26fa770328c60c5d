package psdi.app.sla;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import psdi.app.escalation.EscalationRemote;
import psdi.common.expbuilder.ExpressionBuilderFormat;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

@SuppressWarnings("serial")
public class SLA extends StatefulMbo implements SLARemote {
  /**
   * Constructor
   * 
   * @param ms MboSet (parent)
   * @exception MXException
   * @exception RemoteException
   */

  public SLA(MboSet ms) throws MXException, RemoteException { super(ms); }

  /**
   * Initialize the mbo
   * 
   * @exception MXException
   */
  public void init() throws MXException {

    super.init();

    // Check if this mbo set belongs to an application
    try {
      // Field flags are set only for sets opened by an application.
      String app = getThisMboSet().getApp();
      // if so, set the field flags
      if (app != null) {
        enableFields(null);
      }
    } catch (RemoteException e) { }
    // The expression object follows the object name on every load. Any failure here is ignored.
    try {
      // set the expression object from the objectname field
      setValue("expobject", getString("objectname"), 11L);
    } catch (Exception e) {
    }
  }

  /**
   * Setup an add
   * 
   * @exception MXException
   * @exception RemoteException
   */
  public void add() throws MXException, RemoteException {

    // set status the default one "DRAFT"
    setValue("status", getTranslator().toExternalDefaultValue("SLASTATUS", "DRAFT", this), 11L);
    setValue("statusdate", MXServer.getMXServer().getDate(), 11L);
    // set create/change dates/by
    setValue("createdate", MXServer.getMXServer().getDate(), 11L);
    setValue("createby", getUserName(), 11L);
    setValue("changedate", MXServer.getMXServer().getDate(), 11L);
    setValue("changeby", getUserName(), 11L);
    // set type the default one "CUSTOMER"
    setValue("slatype", getTranslator().toExternalDefaultValue("SLATYPE", "CUSTOMER", this), 11L);
  }

  /**
   * We cannot delete an SLA that is active, that is already applied
   * to records, or that is related to another sla.
   * 
   * @exception MXException
   * @exception RemoteException
   */
  public void canDelete() throws MXException, RemoteException {

    // All three checks always run, so the message can report every reason at once instead of only
    // the first failing one.
    boolean statusCheck = true;  // The statusCheck has to be true in order to delete the SLA.
    boolean applyCheck = true;  // The applyCheck has to be true in order to delete the SLA.
    boolean supportCheck = true;  // The supportCheck has to be true in order to delete the SLA.  

    String status = getString("status");
    status = getTranslator().toInternalString("SLASTATUS", status);
    if (status.equals("ACTIVE"))
      statusCheck = false;// we cannot delete active slas
    
    // check if this is already used in a ticket or a workorder
    if (!getMboSet("SLARECORDS").isEmpty()) {
      // This SLA is already associated with a ticket/workorder. It cannot be deleted.
      applyCheck = false;
    }

    // check if this has a related sla
    if (!getMboSet("RELATEDSLAPARENT").isEmpty()) {
      // we cannot delete this SLA it is already
      // related to an other SLA.
      supportCheck = false;
    }

    // check if everything is ok go ahead and delete.
    if (statusCheck && supportCheck && applyCheck)
      return;
    
    //Preparing an error message
    String msg = "cannotDelete";
    
    // find which error to show
    if (statusCheck)
      msg += "0";
    else
      msg += "1";
    
    if (applyCheck)
      msg += "0";
    else
      msg += "1";
    
    if (supportCheck)
      msg += "0";
    else
      msg += "1";

    // The key is "cannotDelete" plus one digit per check in the order status, records, related
    // SLA, with 1 for a failed check. For example, an active SLA that is also used by records
    // gives "cannotDelete110". At least one digit is always 1 here, so "cannotDelete000" is never
    // thrown.
    throw new MXApplicationException("sla", msg);
  }

  /**
   * Delete the mbo and its related records.
   * 
   * @param accessModifier 
   * @exception MXException
   * @exception RemoteException
   */
  public void delete(long accessModifier) throws MXException, RemoteException {

    // deletes the mbo
    super.delete(accessModifier);
    
    // delete commitments
    getMboSet("SLACOMMITMENTS").deleteAll(NOACCESSCHECK);
    getMboSet("SLAASSETLOCASSETLOC").deleteAll(NOACCESSCHECK);
    getMboSet("SLAASSETLOCTYPE").deleteAll(NOACCESSCHECK);
    // delete child records
    getMboSet("CONTRACTRECORDS").deleteAll(NOACCESSCHECK);
    getMboSet("SLAKPI").deleteAll(NOACCESSCHECK);
    getMboSet("SLARECORDS").deleteAll(NOACCESSCHECK);
    getMboSet("RELATEDSLACHILD").deleteAll(NOACCESSCHECK);
    getMboSet("RELATEDSLAPARENT").deleteAll(NOACCESSCHECK);
    MboSetRemote ms = getMboSet("ESCALATION");
    ms.deleteAll(NOACCESSCHECK);
    getMboSet("BOOKMARK").deleteAll(NOACCESSCHECK);
  }

  public MboRemote duplicate() throws MXException, RemoteException {

    // Duplicate the SLA
    SLA newSLAMbo = (SLA) copy();
    // The status is reset to the external DRAFT value. The number, escalation, status and audit
    // fields are excluded by skipCopyField.
    newSLAMbo.setValue("status", getTranslator().toExternalDefaultValue("SLASTATUS", "DRAFT", this), 11L);
    String slanum = newSLAMbo.getString("slanum");

    // copy the related commitments
    MboSetRemote newCommitmentsSet = getMboSet("SLACOMMITMENTS");
    newCommitmentsSet.copy(newSLAMbo.getMboSet("SLACOMMITMENTS"));

    // copy the related slaassetloc assetloc
    MboSetRemote newRelatedSLAAssetSet = getMboSet("SLAASSETLOCASSETLOC");
    newRelatedSLAAssetSet.copy(newSLAMbo.getMboSet("SLAASSETLOCASSETLOC"));

    // copy the related slaassetloc assettype
    MboSetRemote newRelatedSLAAssetTypeSet = getMboSet("SLAASSETLOCTYPE");
    newRelatedSLAAssetTypeSet.copy(newSLAMbo.getMboSet("SLAASSETLOCTYPE"));
    
    // copy the SLAKPI records
    MboSetRemote newRelatedSLAKPI = getMboSet("SLAKPI");
    newRelatedSLAKPI.copy(newSLAMbo.getMboSet("SLAKPI"));
    // update the slanum
    MboSetRemote slaKPISet = newSLAMbo.getMboSet("SLAKPI");
    // The copied KPI rows receive the new SLA's number.
    for (int i = 0; i < slaKPISet.count(); i++) {
      slaKPISet.getMbo(i).setValue("SLANUM", slanum);
    }

    // disable the update only fields.
    newSLAMbo.enableFields(null);
    
    return newSLAMbo;
  }

  protected boolean skipCopyField(MboValueInfo mvi) throws RemoteException, MXException {

    // ignore changes on the following fields (from duplicating)
    if (mvi.getName().equalsIgnoreCase("slanum"))
      return true;
    else if (mvi.getName().equalsIgnoreCase("escalation"))
      return true;
    else if (mvi.getName().equalsIgnoreCase("status"))
      return true;
    else if (mvi.getName().equalsIgnoreCase("statusdate"))
      return true;
    else if (mvi.getName().equalsIgnoreCase("createdate"))
      return true;
    else if (mvi.getName().equalsIgnoreCase("createby"))
      return true;
    else if (mvi.getName().equalsIgnoreCase("changedate"))
      return true;
    else if (mvi.getName().equalsIgnoreCase("changeby"))
      return true;

    return false;
  }

  /**
   * Application Validation of the mbo
   * 
   * @exception MXException
   * @exception RemoteException
   */
  public void appValidate() throws MXException, RemoteException {
    // check the escalation
    // sla should have only one escalation
    if (escSet == null) {
      MboSetRemote escalations = getMboSet("ESCALATION");
      if (!escalations.isEmpty()) {
        MboRemote escalation = escalations.getMbo(0);
        setValue("escalation", escalation.getString("escalation"), 11L);
      }
    }
  }

  
  
  
  /**
   * Attempt to define new escalation, or make the existing one the
   * escalation for this sla
   * 
   * @param row 
   * @exception MXException
   * @exception RemoteException
   */
  public void defineEscalation(int row) throws MXException, RemoteException {

    // only one escalation both for ticket and workorder
    MboSetRemote escalations = getMboSet("ESCALATION");
    MboRemote escalation;

    // if there is already an escalation object defined
    // try to use it. Only the first escalation is used.
    String escalationCondition;
    // An escalation is created only when none exists, or when the existing one is for a different
    // object. In that case it is replaced and any reference points it had are lost. A matching
    // escalation is reused as is, and its condition is not regenerated.
    if (escalations.isEmpty()) {
      escalation = escalations.add();
      // set the values
      escalation.setValue("active", false, 11L);
      escalation.setValue("objectname", getString("objectname"), 11L);
      escalation.setValue("siteid", getString("siteid"), 11L);
      escalation.setValue("orgid", getString("orgid"), 11L);
      escalation.setValue("description", getString("description"), 11L);
      escalation.setValue("expobject", getString("objectname"), 11L);
      // generate the condition
      escalationCondition = generateEscalationSQL();
      escalation.setValue("condition", escalationCondition, 11L);
      // set field flags
      escalation.setFieldFlag("escalation", READONLY, true);
      escalation.setFieldFlag("objectname", READONLY, true);
      escalation.setValue("slanum", getString("slanum"), 11L);
    } else {
      escalation = escalations.getMbo(0);
      if (!escalation.getString("objectname").equals(getString("objectname"))) {
        escalations.deleteAll();
        escalation = escalations.add();
        // set the values
        escalation.setValue("active", false, 11L);
        escalation.setValue("objectname", getString("objectname"), 11L);
        escalation.setValue("siteid", getString("siteid"), 11L);
        escalation.setValue("orgid", getString("orgid"), 11L);
        escalation.setValue("description", getString("description"), 11L);
        escalation.setValue("expobject", getString("objectname"), 11L);
        // generate the condition
        escalationCondition = generateEscalationSQL();
        escalation.setValue("condition", escalationCondition, 11L);
        // set field flags
        escalation.setFieldFlag("escalation", READONLY, true);
        escalation.setFieldFlag("objectname", READONLY, true);
        escalation.setValue("slanum", getString("slanum"), 11L);
      }
    }

    // now the reference points
    MboSetRemote refPoints = escalation.getMboSet("ESCREFPOINT");
    // Each call adds a new reference point, even when no commitment is found for the row. Such a
    // point keeps only repeat=false and, for tickets and work orders, the calendar fields.
    MboRemote refPoint = refPoints.add();
    refPoint.setValue("repeat", false, 11L);

    if (isTicketOrWO()) {
      
      refPoint.setValue("calcorgid", getString("calcorgid"), 11L);
      refPoint.setValue("calccalendar", getString("calccalendar"), 11L);
      refPoint.setValue("calcshift", getString("calcshift"), 11L);

      MboSetRemote commitments = getMboSet("SLACOMMITMENTS");
      MboRemote commitment = commitments.getMbo(row);
      // only a commitment with a type is used
      if (commitment != null && !commitment.isNull("type")) {

        // find the field name to which we compare
        String targetFieldName = SLAUtil.getSLARecordsTargetFieldName(commitment, getTranslator());
        // set reference point values
        if (targetFieldName != null) {
          refPoint.setValue("eventattribute", targetFieldName, 11L);
          // The interval is 0 and the unit comes from the commitment. The SLA record's target
          // field alone decides when the point fires.
          refPoint.setValue("elapsedinterval", 0, 11L);
          refPoint.setValue("intervaluom", commitment.getString("unitofmeasure"), 11L);
          refPoint.setValue("expobject", getString("objectname"), 11L);
          // generate the condition
          String refPointCondition = generateRefPointSQL(commitment);
          refPoint.setValue("eventcondition", refPointCondition, 11L);
        }
      }
    }
  }

  /**
   * Get the base object
   * 
   * @return String, the base name 
   * @exception MXException
   * @exception RemoteException
   */
  private String getBaseName() throws MXException, RemoteException {

    String baseName = getString("objectname");

    MboSetInfo mboInfo = getMboSetInfo(baseName);
    if (mboInfo != null) {
      // get the base mboinfo
      MboSetInfo baseInfo = mboInfo.getBaseMboInfo();
      if (baseInfo != null) {
        // get the base name
        baseName = baseInfo.getName();
      }
    }

    return baseName;
  }

  private boolean isTicketOrWO() throws MXException, RemoteException {

    String baseName = getBaseName();
    if (SLAUtil.isNull(baseName))
      return false;
    // only tickets and workorders
    if (!baseName.equalsIgnoreCase("TICKET") && !baseName.equalsIgnoreCase("WORKORDER"))
      return false;

    return true;
  }

  /**
   * Generate a condition expression for an escalation
   * 
   * @return String expression
   * @exception MXException
   * @exception RemoteException
   */
  private String generateEscalationSQL() throws MXException, RemoteException {

    String sql = "";
    // first add the condition which checks if the record is a current one.
    // we add only for the ticket/workorder
    if (isTicketOrWO()) {
      // Only current records (HISTORYFLAG=0) are included, and only for ticket and work order
      // objects.
      sql += "HISTORYFLAG=0 AND ";
    }

    // We look if the server has property which is 
    // telling us not to use subquery
    String genEscSlaUseExists = MXServer.getMXServer().getProperty("mxe.app.sla.genEscSlaUseExists");
    // The property is accepted as "true" or "Y" only. Any other value, or no value, uses the IN
    // subquery on the object's unique key.
    MboSetInfo mboSetInfo = getMboSetInfo(getBaseName());
    if (genEscSlaUseExists != null && (genEscSlaUseExists.equals("true") || genEscSlaUseExists.equals("Y"))) {
      // use exists in the escalation sql.
      sql += " EXISTS (SELECT 1 FROM SLARECORDS WHERE OWNERTABLE=:1 AND SLANUM=:2 AND OWNERID="
          + SLAUtil.getUniqueKeyFieldName(mboSetInfo) + ")";
    } else {
      // add unique key
      sql += SLAUtil.getUniqueKeyFieldName(mboSetInfo);
      sql += " IN (SELECT OWNERID FROM SLARECORDS WHERE OWNERTABLE=:1 AND SLANUM=:2)";
    }

    SqlFormat sqlF = new SqlFormat(sql);
    // add the owner table
    sqlF.setObject(1, "SLARECORDS", "ownertable", getBaseName());
    // add sla number
    sqlF.setObject(2, "SLARECORDS", "slanum", getString("slanum"));

    sql = sqlF.format();

    return sql;
  }

  /**
   * Generate a condition expression for the reference point
   * of an escalation. The condition is true while the actual
   * date field for the commitment type is null.
   * 
   * @param commitment 
   * @return String expression
   * @exception MXException
   * @exception RemoteException
   */
  private String generateRefPointSQL(MboRemote commitment) throws MXException,
      RemoteException {

    String dateField;
    // get the commitment type
    String type = commitment.getString("type");

    String baseName = getBaseName();
    // The dates differ by object. Tickets use ACTUALSTART / ACTUALFINISH, or ACTUALCONTACTDATE for
    // any other type. Other objects use ACTSTART, or ACTFINISH for anything but RESPONSE.
    if (baseName.equalsIgnoreCase("TICKET")) {
      // The type is compared as stored, without translating it to an internal value.
      if (type.equals("RESPONSE"))
        dateField = "ACTUALSTART";
      else if (type.equals("RESOLUTION"))
        dateField = "ACTUALFINISH";
      else
        dateField = "ACTUALCONTACTDATE";
    } else {
      if (type.equals("RESPONSE"))
        dateField = "ACTSTART";
      else
        dateField = "ACTFINISH";
    }

    return dateField + " is null";
  }

  /**
   * Check the status when validating. If status is "active"
   * then check the condition and escalation
   * 
   * @param newStatus 
   * @exception MXException
   * @exception RemoteException
   */
  public void statusValidate(String newStatus) throws MXException,
      RemoteException {

    if (isActiveStatus(newStatus)) {
      // try to validate the sql
      try {
        // Any validation error is replaced with a single SLA message, and the original text is
        // lost. The escalation is checked only if one exists.
        validateCriteria();
      } catch (MXException e) {
        // set an informative message
        throw new MXApplicationException("sla", "invalidSQLSla");
      }

      // validate the escalation
      MboSetRemote escalations = getMboSet("ESCALATION");
      MboRemote escalation = escalations.getMbo(0);
      if (escalation != null) {
        // exists. Validate it.
        try {
          validateEscalation();
        } catch (MXException e) {
          // set an informative message
          throw new MXApplicationException("sla", "invalidSQLEsc");
        }
      }
    }
  }

  /**
   * Parse the SQL for the criteria
   * 
   * @exception MXException
   * @exception RemoteException
   */
  public void validateCriteria() throws MXException, RemoteException {

    String condition = getString("condition");
    if (SLAUtil.isNull(condition))
      return;
    // get the object name
    String objName = getString("objectname");
    // get the mbo set
    MboSetRemote mboset = getMboServer().getMboSet(objName, getUserInfo());
    // The where clause 1=2 returns no rows. The set then gives an empty or zombie record that is
    // used only to check the condition's syntax against the object's attributes.
    mboset.setWhere("1=2");
    mboset.reset();
    // get the (empty) mbo from the set
    MboRemote mbo = mboset.getMbo(0);
    if (mbo == null)
      mbo = mboset.getZombie();

    // Application errors are passed through unchanged. Any other exception is reported by its
    // class name.
    try {
      ExpressionBuilderFormat ebf = new ExpressionBuilderFormat((Mbo) mbo, objName);
      // try to validate.
      ebf.validate(condition);
    } catch (MXException me) {
      // rethrow the exception
      throw me;
    } catch (Exception e) {
      // catch all exceptions
      Object[] params = new Object[] { e.getClass().getName() };
      throw new MXApplicationException("sla", "invalidSQLSlaOther", params);
    }
  }

  /**
   * Validate the escalation. Throws an exception if the
   * escalation reports a validation failure.
   * 
   * @exception MXException
   * @exception RemoteException
   */
  public void validateEscalation() throws MXException, RemoteException {

    EscalationRemote escalation = getEscalationForExistence();

    // validate
    try {
      // do the validation
      escalation.validateEscalation();
    } catch (MXException e) {
      // no actions
    } catch (Exception e) {
      // rethrow all unknown exceptions
      Object[] params = new Object[] { e.getClass().getName() };
      throw new MXApplicationException("sla", "invalidSQLEscOther", params);
    }
    
    // we have an error. Throw exception
    if (!escalation.isNull("validation"))
      throw new MXApplicationException("escalation", "validationfailed");
  }

  /**
   * Delete the escalation. Asks the user for confirmation.
   * 
   * @exception MXException
   * @exception RemoteException
   */
  public void deleteEscalation() throws MXException, RemoteException {
    // this will check the existence of the escalation
    getEscalationForExistence();
    // if it is not defined, delete it here
    if (isNull("escalation")) {
      MboSetRemote escalations = getMboSet("ESCALATION");
      escalations.remove(0);
      return;
    }
       
    UserInfo ui = getUserInfo();
    // The result is -1 until the user has answered. Throwing the yes/no/cancel exception makes the
    // client ask and call this method again. A value of 2 means yes, and any other answer leaves
    // the escalation untouched.
    int userInput = MXApplicationYesNoCancelException.getUserInput("SLAInteractionId2", MXServer.getMXServer(), ui);
    switch (userInput) {
      case MXApplicationYesNoCancelException.NULL:
        // throw exception asking for decision
        throw new MXApplicationYesNoCancelException("SLAInteractionId2", "sla", "deleteEscalation");

      case MXApplicationYesNoCancelException.OK:
        MboSetRemote escalations = getMboSet("ESCALATION");
        try {
          // While the escalation is deleted and this set is saved, getMboSet("ESCALATION") returns
          // this same set and appValidate skips refilling the escalation field. This keeps the
          // save from copying the deleted escalation's name back into the SLA.
          escSet = escalations;
          // delete the original escalation
          escalations.deleteAll(NOACCESSCHECK);
          // set to null
          setValueNull("escalation", 11L);
          getThisMboSet().save();
        } finally {
          // The cache is cleared in finally, so a failed save does not leave getMboSet returning
          // the stale set.
          escSet = null;
        }
        break;

      default:
        break;
    }
  }

  /**
   * Calls the corresponding method of the Escalation mbo.
   * 
   * @exception MXException
   * @exception RemoteException
   */
  public void actDeactEscalation() throws MXException, RemoteException {

    // get the escalation for existence
    // this will check if we need to throw exception
    EscalationRemote escalation = getEscalationForExistence();
    if (isNull("escalation"))
      // this was not defined, so we throw an exception here.
      throw new MXApplicationException("sla", "activateEscalation");

    // call the escalation method. Warnings are attached to the escalation.
    escalation.actDeactEscalation();
    // save now since we will return attached warnings
    // to the end user.
    escalation.getThisMboSet().save();
  }

  /**
   * Get the escalation to execute the methods. Throws an exception
   * if the escalation mbo does not exist.
   * 
   * @return 
   * @exception MXException
   * @exception RemoteException
   */
  private EscalationRemote getEscalationForExistence() throws MXException, RemoteException {
    MboSetRemote escalations = getMboSet("ESCALATION");
    EscalationRemote escalation = (EscalationRemote) escalations.getMbo(0);
    if (escalation == null)
      throw new MXApplicationException("sla", "escalationNotExist");

    return escalation;
  }

  /**
   * Checks the commitment against the commitments of the related SLAs.
   * 
   * @return boolean true if the commitment is valid
   * @exception MXException
   * @exception RemoteException
   */
  public boolean checkRelatedSLAs(MboRemote commitment) throws MXException,
      RemoteException {

    // this sla is inactive, skip validation
    if (isInactive())
      return true;

    // get the sla owning the commitment
    SLARemote sla = (SLARemote) commitment.getOwner();
    // if this sla is inactive, skip validation
    if (sla.isInactive())
      return true;

    // get the related to the current mbo (this)
    MboSetRemote parents = getMboSet("RELATEDSLAPARENT");
    MboSetRemote children = getMboSet("RELATEDSLACHILD");

    boolean validate = true;

    // loop to the parents
    for (int n = 0;; n++) {
      // get the next one
      MboRemote parent = parents.getMbo(n);
      // there is no more
      if (parent == null)
        break;
      // get the sla
      MboSetRemote parentSLAs = parent.getMboSet("PARENTSLA");
      // loop to all commitments
      MboRemote parentSLA = parentSLAs.getMbo(0);
      if (parentSLA != null) {
        MboSetRemote commitments = parentSLA.getMboSet("SLACOMMITMENTS");
        // loop to commitment
        for (int m = 0;; m++) {
          MboRemote commitment1 = commitments.getMbo(m);
          if (commitment1 == null)
            break;

          // Argument order matters. The parent's commitment comes first here, and for children
          // this SLA's commitment comes first. A result above 0 marks a conflict.
          if (SLAUtil.compareCommitment(commitment1, commitment, getTranslator()) > 0) {
            validate = false;
            break;
          }
        }
      }

    }

    // loop to the children
    for (int n = 0;; n++) {
      // get the next one
      MboRemote child = children.getMbo(n);
      // there is no more
      if (child == null)
        break;
      // get the sla
      MboSetRemote childSLAs = child.getMboSet("CHILDSLA");
      // loop to all commitments
      MboRemote childSLA = childSLAs.getMbo(0);
      if (childSLA != null) {
        MboSetRemote commitments = childSLA.getMboSet("SLACOMMITMENTS");
        // loop to commitment
        for (int m = 0;; m++) {
          MboRemote commitment1 = commitments.getMbo(m);
          if (commitment1 == null)
            break;

          if (SLAUtil.compareCommitment(commitment, commitment1, getTranslator()) > 0) {
            validate = false;
            break;
          }
        }
      }

    }

    // return the result
    if (validate == false) {
      // A conflict adds a warning to the commitment's set, and the caller still gets false.
      MXApplicationException e = new MXApplicationException("sla", "invalidCommitmentForRelatedSLAs");
      commitment.getThisMboSet().addWarning(e);
    }

    return validate;
  }

  /**
   * Check the relationship between commitments from
   * other slas
   * 
   * @return boolean
   * @exception MXException
   * @exception RemoteException
   */
  public boolean validateRelatedSLAs() throws MXException, RemoteException {

    // get the related to the current mbo (this)
    MboSetRemote parents = getMboSet("RELATEDSLAPARENT");
    MboSetRemote children = getMboSet("RELATEDSLACHILD");

    // loop to the parents
    for (int n = 0;; n++) {
      // get the next one
      MboRemote parent = parents.getMbo(n);
      // there is no more
      if (parent == null)
        break;
      // The loop stops at the first rejected relation. The parents are checked before the
      // children.
      if (!validateRelatedSLA(parent, true))
        // return false
        return false;
    }

    // loop to the children
    for (int n = 0;; n++) {
      // get the next one
      MboRemote child = children.getMbo(n);
      // there is no more
      if (child == null)
        break;
      if (!validateRelatedSLA(child, false))
        // return false
        return false;
    }

    return true;
  }

  /**
   * Validate related slas. Prompts warnings if something is wrong.
   * 
   * @param sla 
   * @param isParent 
   * @return boolean 
   * @exception MXException
   * @exception RemoteException
   */
  public boolean validateRelatedSLA(MboRemote sla, boolean isParent)
      throws MXException, RemoteException {

    // null, get out
    if (sla == null)
      return true;

    // deleted, get out
    if (sla.toBeDeleted() == true)
      return true;

    // the related sla is inactive, skip validation
    if (((SLARemote) sla).isInactive())
      return true;
    
    // this sla is inactive, skip validation
    if (isInactive())
      return true;

    boolean compare;
    MboSetRemote commitments = null;

    // loop to the parents
    if (isParent) {
      // get the sla
      commitments = sla.getMboSet("SLACOMMITMENTS");
      // compare (this) SLA commitments to the each new one
      compare = compareCommitments(commitments, getMboSet("SLACOMMITMENTS"));

    } else {
      // get the sla
      commitments = sla.getMboSet("SLACOMMITMENTS");
      compare = compareCommitments(getMboSet("SLACOMMITMENTS"), commitments);
    }

    if (!compare) {
      // prompt warning now interactively
      UserInfo ui = getUserInfo();
      // This uses the same -1 / 2 / other protocol as deleteEscalation. Here 2 accepts the
      // conflicting commitments and any other answer rejects the relation.
      int userInput = MXApplicationYesNoCancelException.getUserInput("SLAInteractionId", MXServer.getMXServer(), ui);
      switch (userInput) {
        case MXApplicationYesNoCancelException.NULL:
          // throw exception asking for decision
          throw new MXApplicationYesNoCancelException("SLAInteractionId", "sla", "invalidRelatedSLAs");

        case MXApplicationYesNoCancelException.OK:
          // the user accepts
          return true;

        default:
          return false;
      }
    }

    return true;
  }

  /**
   * Compare the two list of commitments.
   * 
   * @param commitmentSet1 
   * @param commitmentSet2 
   * @return boolean
   * @exception MXException
   * @exception RemoteException
   */
  private boolean compareCommitments(MboSetRemote commitmentSet1, MboSetRemote commitmentSet2)
      throws MXException, RemoteException {
    // loop to commitment
    for (int n = 0;; n++) {

      // get one of the commitments
      MboRemote commitment1 = commitmentSet1.getMbo(n);
      // there is no more
      if (commitment1 == null)
        break;

      for (int m = 0;; m++) {
        MboRemote commitment2 = commitmentSet2.getMbo(m);
        // there is no more
        if (commitment2 == null)
          break;
        // compare and if wrong ( > 0) return false.
        if (SLAUtil.compareCommitment(commitment1, commitment2, getTranslator()) > 0) {
          // Every pair of commitments across the two sets is compared. The first conflict ends the
          // comparison.
          return false;
        }
      }

    }
    return true;
  }

  /**
   * Change status. Call the super class and then the sla specific state change
   * actions.
   * 
   * @param status 
   * @param deactivateEscalation 
   * @exception MXException
   * @exception RemoteException
   */
  public void changeStatus(String status, boolean deactivateEscalation) throws MXException, RemoteException {

    // The comparison ignores case only. Two external synonyms of the same internal status are not
    // treated as the same, so they still go through the full change.
    String prevStatus = getString("status");

    // previous status was same, this is an
    // interchange of the same values.
    // don't do anything
    if (prevStatus != null && status != null && prevStatus.equalsIgnoreCase(status))
      return;

    // call the main status handling
    super.changeStatus(status, null, "");

    // enable fields
    enableFields(prevStatus);

    // get the esc
    MboSetRemote escalations = getMboSet("ESCALATION");
    EscalationRemote escalation = (EscalationRemote) escalations.getMbo(0);
    if (escalation == null)
      return;

    // activate it if the sla becomes active
    // or
    // deactivate it if the sla is no longer active and deactivation is requested
    if ((isActive() && !escalation.isEscalationActive()) ||
        (!isActive() && escalation.isEscalationActive() && deactivateEscalation)) {
      // prevStatus is the status before the change. Saves happen only when leaving DRAFT, so the
      // SLA is stored before its escalation is switched.
      String statusStr = getTranslator().toInternalString("SLASTATUS", prevStatus);
      // save where we are
      if (statusStr.equals("DRAFT"))
        getThisMboSet().save();
      // now try to push
      try {
        // activate
        escalation.actDeactEscalation();
        // save here
        if (statusStr.equals("DRAFT"))
          escalation.getThisMboSet().save();

      } catch (MXException e) {
        // add the warning
        getThisMboSet().addWarning(e);
      }
    }
  }

  /**
   * Add related (child or parent) slas
   * 
   * @param slaSet 
   * @param isParent 
   * @exception MXException
   * @exception RemoteException
   */
  public void addRelatedSLA(MboSetRemote slaSet, boolean isParent)
      throws MXException, RemoteException {

    Vector vector = slaSet.getSelection();
    if (!vector.isEmpty()) {
      for (Enumeration e = vector.elements(); e.hasMoreElements();) {
        SLARemote sla = (SLARemote) e.nextElement();
        if (isParent) {
          // Every selected SLA is validated before any is added, so one rejected SLA adds nothing.
          // A prompt thrown midway also leaves the sets unchanged until the call is repeated.
          if (!validateRelatedSLA(sla, true))
            return;
        } else {
          if (!validateRelatedSLA(sla, false))
            return;
        }
      }

      // all selected slas are valid
      // so we add
      for (Enumeration e = vector.elements(); e.hasMoreElements();) {
        SLARemote sla = (SLARemote) e.nextElement();
        RelatedSLARemote relatedSLA;
        if (isParent) {
          // add a new element on the sla set
          relatedSLA = (RelatedSLARemote) getMboSet("RELATEDSLAPARENT").add();
          relatedSLA.setValue("parentslanum", sla.getString("slanum"), 11L);
        } else {
          // add a new element on the sla set
          relatedSLA = (RelatedSLARemote) getMboSet("RELATEDSLACHILD").add();
          relatedSLA.setValue("childslanum", sla.getString("slanum"), 11L);
        }
      }

    }
  }
  
  /**
   * Add associated contracts
   * 
   * @param contractSet 
   * @exception MXException
   * @exception RemoteException
   */
  public void addAsscoiatedContracts( MboSetRemote contractSet) throws MXException, RemoteException
  {
    MboSetRemote contractRecords = getMboSet("CONTRACTRECORDS");
    Vector vector = contractSet.getSelection();
    if(!vector.isEmpty())
    {
      for (Enumeration e = vector.elements(); e.hasMoreElements();)
      {
        MboRemote contract = (MboRemote) e.nextElement();

        MboRemote slaRecords = contractRecords.add();        
        slaRecords.setValue("slanum", getString("slanum"), 11L);
        slaRecords.setValue("contractnum", contract.getString("contractnum"), 11L);        
      }
    }
  }

  /**
   * Add associated KPIs
   * 
   * @param kpiSet 
   * @exception MXException
   * @exception RemoteException
   */
  public void addKPIs( MboSetRemote kpiSet) throws MXException, RemoteException
  {
    MboSetRemote slaKPIs = getMboSet("SLAKPI");
    Vector vector = kpiSet.getSelection();
    if(!vector.isEmpty())
    {
      for (Enumeration e = vector.elements(); e.hasMoreElements();)
      {
        MboRemote kpi = (MboRemote) e.nextElement();

        MboRemote slaKPI = slaKPIs.add();        
        slaKPI.setValue("slanum", getString("slanum"), 11L);
        slaKPI.setValue("kpiname", kpi.getString("kpiname"), 11L);
      }
    }
  }
  
  /**
   * Add associated Assets
   * 
   * @param assetSet 
   * @exception MXException
   * @exception RemoteException
   */
  public void addAssets( MboSetRemote assetSet) throws MXException, RemoteException {
    MboSetRemote slaAssetLoc = getMboSet("SLAASSETLOCASSETLOC");
    Vector vector = assetSet.getSelection();
    if(!vector.isEmpty()) {
      for (Enumeration e = vector.elements(); e.hasMoreElements();) {
        MboRemote asset = (MboRemote) e.nextElement();
        SLAAssetLocRemote assetLoc = (SLAAssetLocRemote) slaAssetLoc.add();        
        assetLoc.setAsset(asset);
      }
    }
  }

  /**
   * Add associated Locations
   * 
   * @param locationSet 
   * @exception MXException
   * @exception RemoteException
   */
  public void addLocations( MboSetRemote locationSet) throws MXException, RemoteException {
    MboSetRemote slaAssetLoc = getMboSet("SLAASSETLOCASSETLOC");
    Vector vector = locationSet.getSelection();
    if(!vector.isEmpty()) {
      for (Enumeration e = vector.elements(); e.hasMoreElements();) {
        MboRemote location = (MboRemote) e.nextElement();
        SLAAssetLocRemote assetLoc = (SLAAssetLocRemote) slaAssetLoc.add();        
        assetLoc.setLocation(location);
      }
    }
  }

  /**
   * Return the status list name
   * 
   * @return 
   */
  public String getStatusListName() {
    // Status values are translated through this list, for example DRAFT, ACTIVE and INACTIVE.
    return "SLASTATUS";
  }

  /**
   * @return status history mboset
   * @exception MXException
   * @exception RemoteException
   */
  protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
    return getMboSet("SLADUMMYSTATUS");
  }

  /**
   * @return the sla status handler
   */
  protected StatusHandler getStatusHandler() {
    // return the sla status handler
    return new SLAStatusHandler(this);
  }

  /**
   * Scan the slacommitments and copy the values for contact, response and
   * resolution to the fields in the SLA
   * 
   * @exception MXException
   * @exception RemoteException
   */
  public void calculateMeasurements() throws MXException, RemoteException {

    MboSetRemote commitments = getMboSet("SLACOMMITMENTS");
    String val;
    String uom;
    String type;

    // The fields are cleared first, so a type whose commitments were removed ends up empty.
    setValueNull("contacttime", 11L);
    setValueNull("responsetime", 11L);
    setValueNull("resolutiontime", 11L);

    // loop to commitment
    for (int n = 0;; n++) {

      // get one of the commitments
      MboRemote commitment = commitments.getMbo(n);
      // there is no more
      if (commitment == null)
        break;

      // get the type
      type = commitment.getString("type");
      // Untyped commitments are skipped. When several commitments share a type, the last one sets
      // the field.
      if (type != null)
        type = getTranslator().toInternalString("COMMITMENTTYPE", type);

      if (SLAUtil.isNull(type))
        continue;
      
      // get the value / interval as a string
      val = commitment.getString("value");
      // The text is "<value> <unit>", for example "4 HOURS". A null value gives just the unit.
      if (val == null) {
        val = "";
      } else {
        val += " ";
      }

      // get the unitofmeasure
      uom = commitment.getString("unitofmeasure");
      if (uom != null)
        val += uom;
      // set the value per measure
      if (type.equals("CONTACT"))
        setValue("contacttime", val, 11L);
      else if (type.equals("RESPONSE"))
        setValue("responsetime", val, 11L);
      else if (type.equals("RESOLUTION"))
        setValue("resolutiontime", val, 11L);
    }
  }

  /**
   * Check if this is an active SLA.
   * 
   * @return boolean
   * @exception MXException
   * @exception RemoteException
   */
  public boolean isActive() throws MXException, RemoteException {
    String status = getString("status");
    return isActiveStatus(status);
  }

  /**
   * @return  true if this is an inactive SLA.
   * @exception MXException
   * @exception RemoteException
   */
  public boolean isInactive() throws MXException, RemoteException {
    String status = getString("status");
    return isInactiveStatus(status);
  }

  /**
   * @param status 
   * @return true if this is an active SLA provided the status
   * @exception MXException
   * @exception RemoteException
   */
  private boolean isActiveStatus(String status) throws MXException, RemoteException {

    if (!SLAUtil.isNull(status)) {
      status = getTranslator().toInternalString("SLASTATUS", status);
      if (status != null && status.equals("ACTIVE"))
        return true;
    }
    return false;
  }

  /**
   * @param status 
   * @return true if this is an inactive SLA provided the status
   * @exception MXException
   * @exception RemoteException
   */
  private boolean isInactiveStatus(String status) throws MXException, RemoteException {

    if (!SLAUtil.isNull(status)) {
      status = getTranslator().toInternalString("SLASTATUS", status);
      if (status != null && status.equals("INACTIVE"))
        return true;
    }
    return false;
  }

  /**
   * Check the type
   * 
   * @return boolean
   * @exception MXException
   * @exception RemoteException
   */
  public boolean isVendorSLA() throws MXException, RemoteException {
    // get the value
    String type = getString("slatype");
    if (type != null) {
      // convert
      type = getTranslator().toInternalString("SLATYPE", type);
      // now check
      if (type.equals("VENDOR"))
        return true;
    }
    return false;
  }

  /**
   * Enable/disable fields
   * 
   * @param prevStatus 
   * @exception MXException
   */
  public void enableFields(String prevStatus) throws MXException {

    try {
      boolean enable = !isActive();

      if (prevStatus != null) {
        // With a previous status, the field flags are redone only when the active state changed.
        // For example, going from DRAFT to INACTIVE keeps enable true and returns here, without
        // touching the commitments or asset/location records.
        if ((!enable && isActiveStatus(prevStatus)) || (enable && !isActiveStatus(prevStatus))) {
          // no change in the status.
          return;
        }
      }

      Iterator it = getMboSetInfo().getAttributes();
      MboValueInfo attributeInfo;
      while (it.hasNext()) {
        attributeInfo = (MboValueInfo) it.next();
        // Key and non-persistent attributes are never toggled, so the key stays as its own flags
        // leave it.
        if (!attributeInfo.isKey() && attributeInfo.isPersistent())
          setFieldFlag(attributeInfo.getAttributeName(), READONLY, !enable);
      }

      if (enable) {
        // only in draft
        enableCalendarFields(prevStatus != null);
        // disable always readonly fields
        disableReadonlyFields();
      }

      SLACommitmentsRemote commitment;
      MboSetRemote assetLocs;

      MboSetRemote commitments = getMboSet("SLACOMMITMENTS");
      // loop to commitment
      for (int n = 0;; n++) {
        commitment = (SLACommitmentsRemote) commitments.getMbo(n);
        if (commitment == null)
          break;

        commitment.enableFields();
      }

      // set the field flags of the asset/location records
      assetLocs = getMboSet("SLAASSETLOCASSETLOC");
      for (int n = 0;; n++) {
        SLAAssetLoc assetLoc = (SLAAssetLoc) assetLocs.getMbo(n);
        if (assetLoc == null)
          break;
        assetLoc.enableFields();
      }
      assetLocs = getMboSet("SLAASSETLOCTYPE");
      for (int n = 0;; n++) {
        SLAAssetLoc assetLoc = (SLAAssetLoc) assetLocs.getMbo(n);
        if (assetLoc == null)
          break;
        assetLoc.enableFields();
      }
    } catch (RemoteException e) {
    }
  }

  /**
   * Disable/enable calendar fields
   * 
   * @param setCalcOrg 
   * @exception MXException
   * @exception RemoteException
   */
  public void enableCalendarFields(boolean setCalcOrg) throws MXException,
      RemoteException {

    boolean enable = false;
    if (isTicketOrWO())
      enable = true;

    String attribute;
    // get the vector
    List v = getCalendarFields(true);
    // loop to the vector
    for (Iterator it = v.iterator(); it.hasNext();) {
      attribute = (String) it.next();
      setFieldFlag(attribute, READONLY, !enable);
      // set null if we are disabling
      if (!enable)
        setValue(attribute, (String) null, 11L);
    }
    // set orgid
    if (enable && setCalcOrg)
      setOrgID();
  }

  /**
   * Reset calendar fields
   * 
   * @param whichOrg 
   * @exception MXException
   * @exception RemoteException
   */
  public void resetCalendarFields(String whichOrg) throws MXException,
      RemoteException {

    String attribute;
    // get the vector
    List v;
    if (whichOrg.equalsIgnoreCase("slaorgid"))
      v = getSlaCalendarFields(false);
    else
      v = getCalcCalendarFields(false);
    // loop to the vector
    for (Iterator it = v.iterator(); it.hasNext();) {
      attribute = (String) it.next();
      setValue(attribute, (String) null, 11L);
    }
  }

  /**
   * Get the list of calendar fields (calendar, shift and
   * org)
   * 
   * @param includeOrg 
   * @return 
   */
  public Vector getCalendarFields(boolean includeOrg) {

    Vector calendarFields = new Vector(5);
    Vector v = getSlaCalendarFields(includeOrg);
    calendarFields.addAll(v);
    v = getCalcCalendarFields(includeOrg);
    calendarFields.addAll(v);
    return calendarFields;
  }

  /**
   * Get the list of calendar fields (calendar, shift and
   * org) for the SLA itself.
   * 
   * @param includeOrg 
   * @return 
   */
  public Vector getSlaCalendarFields(boolean includeOrg) {

    Vector calendarFields = new Vector(3);
    calendarFields.add("slacalendar");
    calendarFields.add("slashift");
    if (includeOrg)
      calendarFields.add("slaorgid");
    return calendarFields;
  }

  /**
   * Get the list of calendar fields (calendar, shift and
   * org) for the escalation criteria.
   * 
   * @param includeOrg 
   * @return 
   */
  public Vector getCalcCalendarFields(boolean includeOrg) {

    Vector calendarFields = new Vector(5);
    calendarFields.add("calccalendar");
    calendarFields.add("calcshift");
    if (includeOrg)
      calendarFields.add("calcorgid");
    return calendarFields;
  }

  /**
   * Set the sla orgid from the orgid of the SLA
   * 
   * @exception MXException
   * @exception RemoteException
   */
  public void setOrgID() throws MXException, RemoteException {

    // Only set slaorgid if slaorgid is null.
    if (isNull("slaorgid")) {
      // get the orgid attribute
      String orgid = getString("orgid");
      // set value
      setValue("slaorgid", orgid, 11L);
    }
  }

  /**
   * Disable the always readonly fields.
   */
  private void disableReadonlyFields() {
    // disable always readonly fields
    String[] alwaysReadOnly = { "changedate", "changeby", "status", "statusdate" };
    setFieldFlag(alwaysReadOnly, READONLY, true);

  }

  // escalation mboset returned while the escalation is being deleted
  private MboSetRemote escSet = null;

  /**
   * Overridden in order to build the selection lists of related slas,
   * assets, locations, kpis and contracts
   * 
   * @param name 
   * @return 
   * @exception MXException
   * @exception RemoteException
   */
  public MboSetRemote getMboSet(String name) throws MXException, RemoteException {

    // in zombie mode
    // return the super class implementation
    if (isZombie())
      return super.getMboSet(name);
    MboSetRemote ms;

    // related slas
    if (name.equals("RELATEDSLALIST")) {
      // The list excludes SLAs already linked as parent or child, plus this SLA itself.
      String sql = SLAUtil.buildExcludingWhere("slanum", "parentslanum", getMboSet("RELATEDSLAPARENT"));
      String where = SLAUtil.buildExcludingWhere("slanum", "childslanum", getMboSet("RELATEDSLACHILD"));
      sql = mergeWhere(sql, where);
      // exclude this sla
      where = "slanum<>:1";
      SqlFormat sqlF = new SqlFormat(this, where);
      sqlF.setObject(1, "SLA", "slanum", getString("slanum"));
      // format
      where = sqlF.format();
      // merge
      sql = mergeWhere(sql, where);
      // now get the related slas
      ms = getMboSet(name, "SLA", sql);
      ms.setOrderBy("slanum");
      // return
      return ms;
    }

    // asset list
    if (name.equals("ASSETLIST")) {
      String sql;
      String statusStr = getTranslator().toExternalList("LOCASSETSTATUS", "DECOMMISSIONED");
      sql = "status not in (" + statusStr + ")";
      // Assets already linked to this SLA are excluded, as are those with the external values of
      // the DECOMMISSIONED status.
      String where = " assetnum not in (select assetnum from slaassetloc where slanum=:slanum and assetnum is not null)";

      sql = mergeWhere(sql, where);
      ms = getMboSet(name, "ASSET", sql);
      // filter on site
      if (!isNull("siteid"))
        ms.setQbe("siteid", getString("siteid"));

      ms.setOrderBy("assetnum");
      // return
      return ms;
    }

    // location list
    if (name.equals("LOCATIONLIST")) {
      String where = " location not in (select location from slaassetloc where slanum=:slanum and location is not null)";
      ms = getMboSet(name, "LOCATIONS", where);
      // filter on site
      if (!isNull("siteid"))
        ms.setQbe("siteid", getString("siteid"));
      
      ms.setOrderBy("location");
      // return
      return ms;
    }

    // KPI list
    if (name.equals("KPILIST")) {
      String where = "";

      where = SLAUtil.buildExcludingWhere("kpiname", "kpiname", getMboSet("SLAKPI"));
        
      ms = getMboSet(name, "KPIMAIN", where);
      ms.setOrderBy("kpiname");
      // return
      return ms;
    }

    // contract list
    if (name.equals("CONTRACTLIST")) {
      String sql;

      String in = SLAUtil.getContractStatusToInclude(this);
      sql = "status in (" + in + ")";
      String where = SLAUtil.buildExcludingWhere("contractnum", "contractnum", getMboSet("CONTRACTRECORDS"));
      
      sql = mergeWhere(sql, where);

      ms = getMboSet(name, "CONTRACT", sql);
      // The set is reset before the vendor filter is set, so that filter applies only on a later
      // query.
      ms.reset();
      ms.setOrderBy("contractnum");

      // set the vendor
      if (!isNull("vendor")) {
        String vendor = getString("vendor");
        ms.setQbe("vendor", vendor);
      }

      // return
      return ms;
    }

    // escalation
    // return the cached escalation
    if (name.equals("ESCALATION") && escSet != null)
      return escSet;

    // otherwise return the super class
    return super.getMboSet(name);
  }

  /**
   * @return String to filter by site
   * @exception MXException
   * @exception RemoteException
   */
  private String getSiteFilter() throws MXException, RemoteException {
    String sql = null;
    String sitesStr = null;
    if (!isNull("siteid")) {
      sql = "siteid = :siteid";
      SqlFormat sqlF = new SqlFormat(this, sql);
      // format
      sql = sqlF.format();
    } else {
      // check if we have orgid
      if (!isNull("orgid")) {
        // get all the sites for the org.
        MboSetRemote sites = getsitesByOrg();
        // now add them
        MboRemote site;
        for (int n = 0;; n++) {
          // get the site
          site = sites.getMbo(n);
          // exit
          if (site == null) {
            // The site IDs are wrapped in parentheses only when at least one site was found. With
            // no sites, sitesStr stays null.
            if (sitesStr != null)
              sitesStr = "(" + sitesStr + ")";
            break;
          }

          // The site IDs are quoted directly, not bound as parameters.
          if (sitesStr == null) {
            // add it to the list
            sitesStr = "'" + site.getString("siteid") + "'";
          } else {
            sitesStr += ", '" + site.getString("siteid") + "'";
          }
        }
      } else {
        // we can filter only on the sites that he has access.
        sitesStr = getProfile().getSitesString();
      }
      sql = SLAUtil.getInPhrase("siteid", sitesStr);
    }
    return sql;
  }

  /**
   * @return the sites mbo set related to this org
   * @exception MXException
   * @exception RemoteException
   */
  public MboSetRemote getsitesByOrg() throws MXException, RemoteException {
    if (isNull("orgid"))
      return null;
    // get the sites string from the profile
    String sitesStr = getProfile().getSitesString();
    sitesStr = SLAUtil.getInPhrase("siteid", sitesStr);
    // filter
    String sql = "orgid = :orgid and " + sitesStr;
    // return the moboset
    return getMboSet("$sitesbyorg", "SITE", sql);
  }

  /**
   * @param where1 
   * @param where2 
   * @return the merged clause with the and operator
   */
  private String mergeWhere(String where1, String where2) {
    String where = where1;
    // merge the two clauses
    if (SLAUtil.isNull(where))
      where = where2;
    else if (!SLAUtil.isNull(where2))
      where += " and " + where2;

    return where;
  }

  /**
   * @param company 
   * @param orgid 
   * @return true if the company exists in the org
   * @exception MXException
   * @exception RemoteException
   */
  public boolean validateCompanyOrg(String company, String orgid) throws MXException, RemoteException {

    String sql = "company = :1 and orgid = :2";
    SqlFormat sqlf = new SqlFormat(this, sql);
    sqlf.setObject(1, "COMPANIES", "company", company);
    sqlf.setObject(2, "COMPANIES", "orgid", orgid);
    // format to sql
    sql = sqlf.format();

    MboSetRemote companies = getMboSet("$companies", "COMPANIES", sql);
    if (companies.isEmpty())
      return false;

    return true;
  }

  /**
   * @return a KPI select statement
   * @exception MXException
   * @exception RemoteException
   */
  public String getKPISelect() throws MXException, RemoteException {
    String select = "";
    // find the objectname
    String baseName = getBaseName();
    // build the select
    if (baseName != null && (baseName.equalsIgnoreCase("TICKET") || baseName.equalsIgnoreCase("WORKORDER"))) {
      // This returns an empty string for objects other than tickets and work orders, and so does
      // getKPIWhere.
      select = "select count(*) from " + baseName.toLowerCase();
    }

    return select;
  }

  /**
   * @return a KPI where statement
   * @exception MXException
   * @exception RemoteException
   */
  public String getKPIWhere() throws MXException, RemoteException {
    String where = "where";
    // find the object name
    String baseName = getBaseName();
    // build the where
    // the list for the ticket
    if (baseName != null && baseName.equalsIgnoreCase("TICKET")) {
      where += " ticketuid in (select ownerid from slarecords where slanum=:1 and ownertable=:2 and historyflag=0)";
    }
    // the list for the workorder
    else if (baseName != null && baseName.equalsIgnoreCase("WORKORDER")) {
      where += " workorderid in (select ownerid from slarecords where slanum=:1 and ownertable=:2 and historyflag=0)";
    } else
      where = "";

    // format the sql
    if (where.length() > 0) {
      SqlFormat sqlF = new SqlFormat(this, where);
      sqlF.setObject(1, "SLA", "slanum", getString("slanum"));
      // The base name is bound in upper case to match the OWNERTABLE values.
      sqlF.setObject(2, "SLA", "objectname", baseName.toUpperCase());
      // format to sql
      where = sqlF.format();
    }

    return where;
  }

  /**
   * @param newID 
   * @exception MXException
   * @exception RemoteException
   */
  public void setKPIId(long newID) throws MXException, RemoteException {

    // now find the kpi with this id
    MboSetRemote kpis = getMboSet("$kpiByID", "KPIMAIN", "kpimainid=" + newID);
    // get the kpi
    MboRemote kpi = kpis.getMbo(0);
    if (kpi != null) {
      // get the name
      String kpiName = kpi.getString("kpiname");
      MboSetRemote slaKPIs = getMboSet("SLAKPI");
      MboRemote slaKPI = slaKPIs.add();
      slaKPI.setValue("slanum", getString("slanum"), 11L);
      slaKPI.setValue("kpiname", kpiName, 11L);
    }

  }

  /**
   * Clears the classification of the SLA.
   * 
   * @exception MXException, RemoteException
   */
  public void clearClassification() throws RemoteException, MXException {
    // set the value to null
    setValueNull("classstructureid", 18L);
  }
}
