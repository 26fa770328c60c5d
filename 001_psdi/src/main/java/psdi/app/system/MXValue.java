package psdi.app.system;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

/**
 * Maximo Domain Value, aka synonym
 */
@SuppressWarnings("deprecation")
public class MXValue extends DomainValueMbo implements MXValueRemote {

	static final long serialVersionUID = 5779736267617887766L;

	public MXValue(MboSet ms) throws RemoteException {
		super(ms);
	}

	public void init() throws MXException {
		super.init();
		// The value id is always system-generated, and the domain and defaults fields lock once
		// the row is saved.
		setFieldFlag("valueid", READONLY, true);

		if (!toBeAdded())
		{
			String readonlyFields[] =
			{ "domainid" };
			setFieldFlag(readonlyFields, READONLY, true);
			// A failure to read defaults is ignored so that init never fails over it.
			try
			{
				if (getBoolean("defaults"))
				{
					setFieldFlag(new String[]
					{ "defaults" }, READONLY, true);
				}
			}
			catch (Exception e)
			{}
		}
	}
	
	public void save() throws MXException, RemoteException{
		super.save();
		// The domain cache is reloaded only after a successful save, so lookups see the new value.
		MXServer.getMXServer().reloadMaximoCache("DOMAINCACHE", this.getString("domainId"), true);

	}
	public void add() throws MXException, RemoteException {
		super.add();

		// set domain ID
		if (getOwner() != null && getOwner() instanceof MaxDomainRemote) {
			// A value added under a domain takes that domain's id, and both sides lock it from
			// then on.
			setValue("domainid", getOwner().getString("domainid"),
					11L);
			setFieldFlag("domainid", READONLY, true);
			getOwner().setFieldFlag("domainid", READONLY, true);
		}
	}

	public String genValueId() throws MXException, RemoteException {
		String valueId = ALNValue.genValueId(this);
		setValue("valueid", valueId, 11L);
		return valueId;
	}

	/**
	 * Checks the value lengths against the owner domain, that the max value
	 * exists, generates the value id if needed and rejects duplicate synonyms.
	 */
	public void appValidate() throws MXException, RemoteException {

		MboRemote owner = getOwner();
		// Check that the Domain does not exceed the max length (exists only if
		// typed or numeric)
		if (owner != null && owner instanceof MaxDomainRemote
				&& owner.getInt("length") != 0) {
			if (getMboValue("value").getString().length() > owner
					.getInt("length"))
				throw new MXApplicationException("system", "valueTooLong");
			if (getMboValue("maxvalue").getString().length() > owner
					.getInt("length"))
				throw new MXApplicationException("system", "valueTooLong");
		}

		// check to make sure max value exists
		if (toBeAdded()) {
			// The relationship name includes the max value so each value gets its own cached set.
			MboSetRemote sameMaxValue = getMboSet("$$synonymdomainmaxvalue"
					+ getString("maxvalue"), "synonymdomain",
					"maxvalue=:maxvalue");
			if (sameMaxValue.isEmpty())
				throw new MXApplicationException("system", "saveMaxValueAdd",
						new String[]
						{ getString("maxvalue") });
		}

		// create the synonym
		String valueId = getString("valueid");
		if (getMboValue("valueid").isNull()) {
			valueId = genValueId();
		}

		if (toBeAdded()) {
			/* 
			 * Determine if a duplicate synonym exists in this set, and whether it is marked as deleted.
			 */
			MboSet mySet = getThisMboSet();
			boolean duplicateIsDeleted = false;
			for (int i = 0; i < mySet.getSize(); i++) {
				MboRemote thisMbo = mySet.getMbo(i);
				String otherValueId = thisMbo.getString("valueid");
				
				// An unsaved row with the same id blocks the add unless that row is marked for
				// deletion.
				if (thisMbo != this && otherValueId.equals(valueId)) {
					if (thisMbo.toBeDeleted()) {
						duplicateIsDeleted = true;
					} else {
						throw new MXApplicationException("domain", "dupSynonym",
								new String[]
								{ getString("value"), getString("domainid") });
					}
				}
			}

			if (!mySet.isClosed()) // unsaved mboset?
			{
				// now check db
				MboSetRemote found = getMboSet(valueId, "synonymdomain",
						"valueid=:valueid");
				// A row with this id already in the database is accepted only when the matching
				// row in this set is being deleted.
				if (!found.isEmpty() && !duplicateIsDeleted) {
					throw new MXApplicationException("domain", "dupSynonym",
							new String[]
							{ getString("value"), getString("domainid") });
				}
			}
		}

		super.appValidate();
	}

	public void canDelete() throws MXException, RemoteException {
		// A new row that is not a default can always be removed.
		if (toBeAdded() && !getBoolean("defaults")) {
			return;
		}

		// Is it a default row that is a Synonym Domain that has a siteid
		// or orgID
		if (getBoolean("defaults") && !isNull("orgid")) {
			// If UI then ask the user for confirmation
			if (getUserInfo().isInteractive()) {
				int userInput = MXApplicationYesNoCancelException
						.getUserInput("allowdeletedefultorgsitedomain",
								MXServer.getMXServer(),
								getUserInfo());
				switch (userInput) {
				// -1 means the user has not answered yet, so the confirmation prompt is raised;
				// OK (or yes) lets the delete go on, any other answer refuses it.
				case MXApplicationYesNoCancelException.NULL: // no answer yet: ask the user
					throw new MXApplicationYesNoCancelException(
							"allowdeletedefultorgsitedomain", "system",
							"deleteDomainOrgSiteSynonymWarning");

				case MXApplicationYesNoCancelException.OK:
				case MXApplicationYesNoCancelException.YES:
					break;

				default:
					throw new MXApplicationException("system", "noDeleteSynonymDefaults");
				}
			}
		}

		else if (getBoolean("defaults") && isNull("orgid")) {
			// Default rows without an organization can never be deleted.
			throw new MXApplicationException("system", "noDeleteSynonymDefaults");
		}

		// determine if this is the last mxvalue row for the maxvalue
		if (!isNull("orgid")) {
			// The last-row check covers only values without an organization.
			return;
		}

		MboRemote line = null;
		String maxValue = getString("maxvalue");

		MboSetRemote mxValueSet = getThisMboSet();
		boolean fromDB = false;
		// in case of unsaved, must go to database!
		if (!mxValueSet.toBeSaved()) {
			fromDB = true;
			mxValueSet = getMboServer().getMboSet("SYNONYMDOMAIN",
					getUserInfo());
			SqlFormat sqf = new SqlFormat("domainid=:1 and maxvalue=:2");
			sqf.setObject(1, "SYNONYMDOMAIN", "DOMAINID", getString("domainid"));
			sqf.setObject(2, "SYNONYMDOMAIN", "MAXVALUE", getString("maxvalue"));
			mxValueSet.setWhere(sqf.format());
			mxValueSet.reset();
		}

		for (int i = 0; (line = mxValueSet.getMbo(i)) != null; i++) {
			// Skip this row and rows already being deleted, since they will not remain.
			if (line == this || line.toBeDeleted())
				continue; // not this one!!!
			if (line.getString("maxvalue").equalsIgnoreCase(maxValue)
					&& line.getString("siteid")
							.equalsIgnoreCase(getString("siteid"))
					&& line.getString("orgid")
							.equalsIgnoreCase(getString("orgid"))) {
				if (fromDB)
					mxValueSet.close();
				// Another live row with the same max value, site and organization remains, so the
				// delete may go ahead.
				return; // at least one remains
			}
		}

		if (fromDB)
			mxValueSet.close();

		// kick out this one, as it is the last one!
		throw new MXApplicationException("system", "cannotDeleteMaxvalue");

	}

	public void delete(long accessModifier) throws MXException, RemoteException {
		super.delete(accessModifier);
		MboRemote owner = getOwner();
		if (owner != null && owner instanceof MaxDomain) {
			((MaxDomain) owner).checkMaxDomValCond(getString("valueid"), true);
		} else { // remove all maxdomvalcond (happens only at app level when
					// directly delete MaxValue)
			getMboSet("MAXDOMVALCOND").deleteAll(NOACCESSCHECK);
		}
	}

	public void undelete() throws MXException, RemoteException {
		super.undelete();
		MboRemote owner = getOwner();
		if (owner != null && owner instanceof MaxDomain) {
			((MaxDomain) owner).checkMaxDomValCond(getString("valueid"), false);
		} else { // restore all maxdomvalcond
			getMboSet("MAXDOMVALCOND").undeleteAll();
		}
	}

	// Values whose DEFAULTS flag was turned off when this one was set as
	// default, so the change can be undone
	ArrayList<MboRemote> undoDefaultList = null;

	protected void addToUndoList(MboRemote modified) {
		if (undoDefaultList == null) {
			undoDefaultList = new ArrayList<MboRemote>();
		}
		undoDefaultList.add(modified);
	}

	protected void undoDefault() throws MXException, RemoteException {
		setValue("defaults", false, 11L);
		setFieldFlag("defaults", READONLY, false);
		// Setting this row's default off always happens, even when no other rows need their
		// default restored.
		if (undoDefaultList == null || undoDefaultList.isEmpty()) {
			return;
		}

		MboRemote modified;
		for (Iterator it = undoDefaultList.iterator(); it.hasNext();) {
			modified = (MboRemote) it.next();
			modified.setValue("defaults", true, 11L);
			modified.setFieldFlag("defaults", READONLY, true);
		}
		undoDefaultList.clear();

	}

	protected void setDefaultAgain() throws MXException, RemoteException {
		undoDefault();
		setValue("defaults", true, NOACCESSCHECK);
	}

}
