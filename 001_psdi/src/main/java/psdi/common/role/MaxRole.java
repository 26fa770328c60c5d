/*
 * Models a role record that resolves to people or email addresses according to its type (PERSON,
 * PERSONGROUP, DATASET, USERDATA, CUSTOM or EMAILADDRESS) and its "value" attribute. resolveRole
 * and resolveToEmail both branch on getType(), which translates the stored type to its internal
 * value, and share the dataset helpers that read attribute paths from a target mbo. For USERDATA,
 * the target mbo is replaced with the logged-in user's person record before any dataset lookup.
 * init applies type-dependent field flags, and duplicate relies on a lazily filled static set of
 * fields that copy() must skip.
 */
package psdi.common.role;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import psdi.app.person.PersonRemote;
import psdi.app.person.PersonSetRemote;
import psdi.app.persongroup.PersonGroupRemote;
import psdi.common.commtmplt.CommTemplate;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.CommonUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.workflow.WorkflowRoleDeletionMonitor;

/**
 * 
 * MaxRole Mbo
 * 
 */

public class MaxRole extends Mbo
		implements MaxRoleRemote {
	/**
	 * Standard Mbo constructor passes on the MboSet
	 * to the superclass constructor
	 */
	public MaxRole(MboSet ms) throws MXException, java.rmi.RemoteException {
		super(ms);
	}

	/**
	 * The following method dynamically set the field flags on the fields in the
	 * MaxRole business service. Based on the current state's roletype the field
	 * flags will be set.
	 */
	public void setFieldFlags() throws MXException, java.rmi.RemoteException {
		// With no type there is nothing to decide, so the flags keep whatever state they already
		// have.
		if (isNull("type")) {
			return;
		}

		String type = getType();
		String value = getString("value");
		// 7L marks a field read-only, 128L marks it required
		setFieldFlag("Parameter", READONLY, !type.equalsIgnoreCase("CUSTOM"));

		setFieldFlag("IsBroadcast", READONLY,
				!((type.equalsIgnoreCase("PERSONGROUP")) || (type.equalsIgnoreCase("CUSTOM")) || (type.equalsIgnoreCase("USERDATA"))));

		setFieldFlag("IsEmailDataSet", READONLY, !((type.equalsIgnoreCase("DATASET")) || (type.equalsIgnoreCase("USERDATA"))));

		// objectname is required for DATASET, or for a PERSONGROUP whose value is an attribute
		// reference such as ":supervisor", since the attribute must be looked up on some object.
		setFieldFlag("objectname", REQUIRED,
				(type.equalsIgnoreCase("DATASET") || ((value != null) && (type.equals("PERSONGROUP")) && value.trim().startsWith(":"))));

		setFieldFlag("objectname", READONLY, !((type.equalsIgnoreCase("dataset")) || (type.equalsIgnoreCase("persongroup"))));
	}

	public PersonSetRemote resolveRole(MboRemote mbo)
			throws MXException, java.rmi.RemoteException {
		return resolveRole(mbo, false);
	}

	public PersonSetRemote resolveRole(MboRemote mbo, boolean skipemail)
			throws MXException, java.rmi.RemoteException {
		return resolveRole(mbo, skipemail, true);
	}

	public PersonSetRemote resolveRole(MboRemote mbo, boolean skipemail, boolean treatNoCalAsAvailable)
			throws MXException, java.rmi.RemoteException {
		// USERDATA roles evaluate their dataset against the current user's person record instead
		// of the passed mbo.
		String type = getType();

		if (type.equalsIgnoreCase("USERDATA")) {
			MboSetRemote personSet = this.getPerson(getUserInfo().getPersonId());
			if (personSet != null) {
				mbo = personSet.getMbo(0);
			}
		}
		if (type.equalsIgnoreCase("PERSON")) {
			return (PersonSetRemote) getMboSet("PERSON");
		} else if (type.equalsIgnoreCase("PERSONGROUP")) {
			getString("value");
			// A group named directly by the role wins; when none is found, the value is treated as
			// a dataset path that yields group ids.
			PersonGroupRemote group = (PersonGroupRemote) (getMboSet("PERSONGROUP")
					.getMbo(0));
			if (group != null)
				return getGroupPeople(group, mbo, treatNoCalAsAvailable);
			else
			{
				return getDataSetGroup(mbo);
			}
		} else if (type.equalsIgnoreCase("DATASET") || type.equalsIgnoreCase("USERDATA")) {
			// An email-only dataset holds addresses, not person ids, so it cannot become a person
			// set unless the caller asked to skip email roles.
			if (getBoolean("ISEMAILDATASET")) {
				if (!skipemail) {
					Object[] param = {getString("MAXROLE")};
					throw new MXApplicationException("role", "EmailOnly",
							param);
				}
			}

			return this.getDataSetPeople(mbo);
		} else if (type.equalsIgnoreCase("CUSTOM")) {
			String className = getString("value");
			CustomRoleInterface cr = null;
			try {
				Class c = Class.forName(className);
				cr = (CustomRoleInterface) c.newInstance();
			} catch (Exception e) {
				MXLogger log = getMboLogger();
				if (log.isFatalEnabled()) {
					log.fatal("Unable to load custom role class " + className, e);
				}

				Object[] params = {className};
				throw new MXApplicationException("role", "LoadRoleCustomClass",
						params, e);
			}

			// A result that is not a person is cast to a person group and expanded like a
			// PERSONGROUP role.
			MboRemote evalRole = cr.evaluateCustomRole(this, mbo);
			if (evalRole instanceof PersonRemote) {
				return this.getPerson(evalRole.getString("PERSONID"));
			} else {
				return getGroupPeople((PersonGroupRemote) evalRole, mbo);
			}
		} else if (type.equalsIgnoreCase("EMAILADDRESS")) {
			// An EMAILADDRESS role has no persons; with skipemail set it falls through and returns
			// null.
			if (!skipemail) {
				Object[] param = {getString("MAXROLE")};
				throw new MXApplicationException("role", "EmailOnly",
						param);
			}
		} else {
			Object[] param = {getString("MAXROLE")};
			throw new MXApplicationException("role",
					"InvalidRoleResolution", param);
		}

		return null;
	}

	private PersonSetRemote getDataSetPeople(MboRemote mbo)
			throws RemoteException, MXException {
		// Builds an IN clause from the dataset values, each formatted by SqlFormat for
		// PERSON.PERSONID; values A and B give "personid in (<A>,<B>)" with a comma only between
		// entries. An empty dataset returns null rather than an empty set.
		Vector persons = getDataSetValues(mbo);
		if (persons.size() == 0) {
			return null;
		}

		StringBuffer personWhere = new StringBuffer("personid in (");
		Iterator i = persons.iterator();
		while (i.hasNext()) {
			SqlFormat sqf = new SqlFormat(this, ":1");
			sqf.setObject(1, "PERSON", "PERSONID",
					(String) i.next());
			personWhere.append(sqf.format());
			if (i.hasNext()) {
				personWhere.append(",");
			}
		}
		personWhere.append(")");
		return (PersonSetRemote) getMboSet("$GETPERSONS",
				"PERSON", personWhere.toString());
	}

	private PersonSetRemote getDataSetGroup(MboRemote mbo)
			throws RemoteException, MXException {
		Vector personGroupIds = getDataSetValues(mbo);
		if (personGroupIds.size() == 0) {
			return null;
		}

		// Collects formatted person ids from every group named by the dataset, each followed by a
		// comma; a person in two groups is listed twice, which the IN clause tolerates.
		StringBuffer personIds = new StringBuffer();
		Iterator i = personGroupIds.iterator();
		while (i.hasNext()) {
			String personGroupId = (String) i.next();
			MboSetRemote groupSet = MXServer.getMXServer().getMboSet("PERSONGROUP",
				getUserInfo());
			SqlFormat sqf = new SqlFormat(this, "persongroup = :1");
			sqf.setObject(1, "persongroup", "persongroup", personGroupId);
			groupSet.setWhere(sqf.format());
			PersonGroupRemote pg = (PersonGroupRemote) groupSet.getMbo(0);
			PersonSetRemote personSet = getGroupPeople(pg, mbo);
			int index = 0;
			// Walks the group's person set by index until getMbo returns null.
			for (MboRemote aPerson = personSet.getMbo(0); aPerson != null; aPerson = personSet.getMbo(index)) {
				SqlFormat sqf1 = new SqlFormat(this, ":1");
				sqf1.setObject(1, "PERSON", "PERSONID",
					aPerson.getString("personid"));
				personIds.append(sqf1.format() + ",");
				index++;
			}
		}
		// get rid of last comma
		if (personIds.length() > 0) {
			personIds.deleteCharAt(personIds.length() - 1);
		}
		PersonSetRemote personSet = (PersonSetRemote) MXServer.getMXServer().getMboSet(
			"PERSON", getUserInfo());
		if (personIds.length() == 0) {
			// "1=2" matches no rows, so an empty result is an empty set rather than every person.
			personSet.setWhere("1=2");
		} else {
			personSet.setWhere("personid in (" + personIds.toString() + ")");
		}
		// reset makes the set requery with the new where clause.
		personSet.reset();
		return personSet;
	}

	/**
	 * Reads a dataset path from "value". "owner.description" fetches the related mbos through
	 * relationship "owner" and takes each one's "description"; "a.b.c" uses relationship "a.b" and
	 * attribute "c". Without a dot, a leading colon is dropped and a single value is read from the
	 * mbo itself.
	 */
	private Vector getDataSetValues(MboRemote mbo)
			throws RemoteException, MXException {
		String dataset = getString("value");
		int lastDot = dataset.lastIndexOf('.');
		Vector attrValues = new Vector();
		// if there is a dot in dataset, contrstruct values as:
		// dataset = <relationship>.<data_attribute>
		// else
		// dataset contain data attribute;
		if (lastDot != -1) {
			String relationship = (lastDot == -1) ? null : dataset.substring(
				0, lastDot);
			String dataAttr = dataset.substring(lastDot + 1);
			Vector mboFetched = mbo.getMboDataSet(relationship);
			Iterator i = mboFetched.iterator();
			while (i.hasNext()) {
				attrValues.add(((MboRemote) i.next()).getString(dataAttr));
			}
		} else {
			String dataAttr = dataset.startsWith(":") ? dataset.substring(1)
					: dataset;
			attrValues.add(mbo.getString(dataAttr));
		}
		return attrValues;
	}

	public PersonSetRemote getGroupPeople(PersonGroupRemote group, MboRemote mbo)
			throws java.rmi.RemoteException, MXException {
		return getGroupPeople(group, mbo, true);
	}

	public PersonSetRemote getGroupPeople(PersonGroupRemote group, MboRemote mbo, boolean treatNoCalAsAvailable)
			throws java.rmi.RemoteException, MXException {
		// The role's isbroadcast flag is passed on, alongside whether people without a calendar
		// count as available.
		return CommonUtil.getGroupPeople(group, mbo, this
			.getBoolean("isbroadcast"), treatNoCalAsAvailable);
	}

	public PersonSetRemote getPerson(String pid)
			throws RemoteException, MXException {
		// The id is bound through SqlFormat for PERSON.PERSONID, so the where clause holds a
		// formatted value.
		SqlFormat sqf = new SqlFormat(this, "personid = :1");
		sqf.setObject(1, "PERSON", "PERSONID", pid);

		return (PersonSetRemote) getMboSet("$GETPERSON1",
			"PERSON", sqf.format());
	}

	public String personEmail(MboRemote person)
			throws java.rmi.RemoteException, MXException {
		try {
			// Reads the address through the PRIMARYEMAIL relationship; any MXException gives an
			// empty string.
			return person.getString("PRIMARYEMAIL.EMAILADDRESS");
		} catch (MXException e) {
			return "";
		}
	}

	public String[] resolveToEmail(MboRemote mbo)
			throws MXException, RemoteException {
		String type = getType();

		if (type.equalsIgnoreCase("USERDATA")) {
			MboSetRemote personSet = this.getPerson(getUserInfo().getPersonId());
			if (personSet != null) {
				mbo = personSet.getMbo(0);
			}
		}
		if (type.equalsIgnoreCase("DATASET") || type.equalsIgnoreCase("USERDATA")) {
			boolean isEmail = getBoolean("ISEMAILDATASET");
			return getDataSetEmails(mbo, isEmail);
		} else if (type.equalsIgnoreCase("CUSTOM")) {
			String className = getString("value");
			CustomRoleInterface cr = null;
			try {
				Class c = Class.forName(className);
				cr = (CustomRoleInterface) c.newInstance();
			} catch (Exception e) {
				MXLogger log = getMboLogger();
				if (log.isFatalEnabled()) {
					log.fatal("Unable to load custom role class " + className, e);
				}

				Object[] params = {className};
				throw new MXApplicationException("workflow",
						"LoadRoleCustomClass", params, e);
			}
			// A workflow error saying the origin workflow was not found is rethrown as a role
			// error naming this role; other application errors pass through unchanged.
			try {
				return cr.evaluateToEmail(this, mbo);
			} catch (MXApplicationException e) {
				if (e.getErrorGroup().equalsIgnoreCase("workflow")
						&& e.getErrorKey().equalsIgnoreCase("OriginWorkflowNotFound")) {
					Object[] params = {getString("maxrole")};
					throw new MXApplicationException("role",
							"NotWorkflowProcess", params, e);
				} else {
					throw e;
				}
			}
		} else if (type.equalsIgnoreCase("EMAILADDRESS")) {
			// The role value is itself the single address returned.
			String[] address = new String[1];
			address[0] = getString("value");
			return address;
		} else if (type.equalsIgnoreCase("PERSON")) {
			return new String[] { CommonUtil
				.getEmailOfPerson(getMboSet("PERSON").getMbo(0)) };
		} else if (type.equalsIgnoreCase("PERSONGROUP")) {
			MboSetRemote personGroupSet = getMboSet("persongroup");
			// Mirrors resolveRole: a directly named group is used when present, otherwise the
			// value is read as a dataset of group ids.
			if (!personGroupSet.isEmpty()) {
				return CommonUtil.getEmailsOfPersonGroup(
					(PersonGroupRemote) personGroupSet.getMbo(0), mbo, getBoolean("isBroadcast")
					);
			} else {
				PersonSetRemote personSet = getDataSetGroup(mbo);
				return CommonUtil.getEmailsOfPersonSet(personSet);
			}
		} else {
			// Types with no email mapping give null.
			return null;
		}
	}

	private String[] getDataSetEmails(MboRemote mbo, boolean isEmail)
			throws RemoteException, MXException {
		// When the dataset is flagged as email, its values are returned as addresses unchanged,
		// one entry per value.
		if (isEmail) {
			Vector v = getDataSetValues(mbo);
			String[] addrs = new String[v.size()];
			int num = addrs.length;
			for (int x = 0; x < num; x++) {
				addrs[x] = (String) v.get(x);
			}
			return addrs;
		} else {
			MboSetRemote personSet = getDataSetPeople(mbo);
			if (personSet != null) {
				// The array is sized by count() and filled by walking the set until getMbo returns
				// null, one address per person.
				String[] addrs = new String[personSet.count()];
				int x = 0;
				MboRemote person = null;
				while ((person = personSet.getMbo(x)) != null) {
					addrs[x++] = CommonUtil.getEmailOfPerson(person);
				}
				return addrs;
			}
		}
		// Reached only when the dataset resolved to no persons.
		return null;
	}

	public void canDelete() throws MXException, java.rmi.RemoteException {
		// The base check runs first, then workflow and communication template checks; any of them
		// throwing blocks the delete.
		super.canDelete();
		WorkflowRoleDeletionMonitor.doCheck(this);
		CommTemplate.checkDeleteRole(this);
	}

	public String getType() throws MXException, java.rmi.RemoteException {
		// The stored type is a user-facing value; the translator maps it to the internal roletype
		// value that every comparison above uses. Null or blank types are returned as they are.
		String type = getString("type");
		if (type != null && type.trim().length() != 0) {
			return getTranslator().toInternalString("roletype", type);
		} else {
			return type;
		}
	}

	@Override
	public void init() throws MXException {
		// Field flags are set on load so editability matches the type from the start.
		super.init();

		try {
			setFieldFlags();
		} catch (RemoteException e) {
			// init declares only MXException, so the remote failure is wrapped in an application
			// error.
			throw new MXApplicationException("role", "InitFailed", e);
		}
	}

	/**
	 * Fields that copy() must not carry over; the role name and its id stay with the original.
	 */
	private static HashSet<String> skipFieldCopy = new HashSet<String>();

	private static boolean isHashSetLoaded = false;

	private static void loadSkipFieldCopyHashSet()
			throws MXException, RemoteException {
		// The flag is set before the adds, so the set is filled at most once per class load.
		isHashSetLoaded = true;
		skipFieldCopy.add("MAXROLE");
		skipFieldCopy.add("MAXROLEID");
	}

	@Override
	protected boolean skipCopyField(MboValueInfo mvi)
			throws RemoteException, MXException {
		// Called for each field during copy(); only the names in the static set are skipped.
		if (skipFieldCopy.contains(mvi.getName())) {
			return true;
		}

		return false;
	}

	@Override
	public MboRemote duplicate()
			throws MXException, RemoteException {

		// The skip set is filled on first duplicate, before copy() consults skipCopyField.
		if (!isHashSetLoaded) {
			loadSkipFieldCopyHashSet();
		}

		return this.copy();

	}

	public boolean isAttribute(String value)
			throws RemoteException {
		// Accepts the ":attr" form used in role values by dropping the colon.
		if (value.startsWith(":")) {
			value = value.substring(1);
		}
		try {
			// Opens a set for the role's objectname and reads the attribute from its zombie mbo;
			// any exception, including a missing object name or unknown attribute, means the name
			// is not an attribute.
			MboSetRemote ms = MXServer.getMXServer().getMboSet(
				getString("objectname"), getUserInfo());
			MboRemote zombie = ms.getZombie();
			zombie.getString(value);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
