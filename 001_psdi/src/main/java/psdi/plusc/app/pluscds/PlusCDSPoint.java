/*
 * Business object for a data-sheet point whose owner is a plan (PLUSDSPLAN) or one of the plan's
 * instruments (PLUSCDSINSTR). add copies keys, plan type and range units from that owner. init
 * locks fields based on the matching instrument and its tolerance bands, and setReadOnlyFields
 * switches the analog and discrete field groups by the translated plan type. getOwner puts an
 * instrument in place of the owner when the set comes from the PLUSCDSLOOPPOINTS relation, so
 * init, add and save all see that instrument. save tells an instrument owner about the change
 * before saving.
 */
package psdi.plusc.app.pluscds;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.Translate;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class PlusCDSPoint extends Mbo implements PlusCDSPointRemote {
	/**
	 * Upper-case attribute names that are skipped when a point is copied. The set is filled on
	 * first use and shared by all instances.
	 */
	private static HashSet<String> skipFieldCopy = new HashSet<String>();
	private static boolean isHashSetLoaded = false;

	public PlusCDSPoint(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * When the CANDELETEPOINTAPPR posting is present, both NODELETE checks are skipped and the
	 * deletion goes ahead.
	 */
	public void delete(long accessModifier) throws MXException,
	RemoteException {
		// check to see if the bulletin board has the override posting
		if (!MXServer.getBulletinBoard().isPosted("CANDELETEPOINTAPPR")) {
			// Refuse deletion when the point or its set carries flag 4
			if (this.isFlagSet(NODELETE)
					|| this.getThisMboSet().isFlagSet(NODELETE)) {
				throw new MXApplicationException("plusdsplan",
				"nodeleteforpoint");
			}
		}
		super.delete(accessModifier);
	}

	/**
	 * Builds the attribute names that init locks for a point under an instrument. Eight fixed
	 * names plus three for each tolerance band 1 to 4 give 20 names, and 21 when the instrument's
	 * NONLINEAR is false, which adds outputvalue_np.
	 */
	private String[] getAlwaysRO(MboRemote mbo) throws RemoteException,
	MXException {
		String[] alwaysReadOnly = {
				"plantype",
				"dsplannum",
				"instrseq",
				"instrumentDesc",
				"instrcalrangeeuA",
				"instroutrangeeu",
				"instrcalrangeeuD",
				"toleranceeu"
		};
		List<String> attributesList = Arrays.asList(alwaysReadOnly);
		ArrayList<String> al = new ArrayList<String>(attributesList);
		for (int i = 1; i < 5; i++) {
			al.add("tol" + i + "lower_np");
			al.add("tol" + i + "upper_np");
			al.add("tol" + i + "type");
		}
		if (mbo.getBoolean("NONLINEAR") == false) {
			al.add("outputvalue_np");
		}

		return al.toArray(new String[al.size()]);
	}

	/**
	 * Runs each time a point is loaded. All flags here depend on an instrument, so nothing is set
	 * when none is found. A RemoteException is printed and swallowed, and any flags already set
	 * stay in place.
	 */
	public void init() throws MXException {
		super.init();
		Translate t = this.getTranslator();
		try {
			MboRemote mbo = this.getOwner();

			// Owner is a plan: use the instrument with the same instrseq
			if (mbo.getName().equalsIgnoreCase("PLUSDSPLAN")) {
				MboSetRemote mboSet = mbo.getMboSet("PLUSCDSINSTR");
				if (mboSet != null) {
					// DISCARDABLE on the set skips the search, leaving the owner as the plan.
					if (!mboSet.isFlagSet(DISCARDABLE)) {
						// The search compares instrseq without regard to case and stops at the
						// first match, or when getMbo returns null past the last record. With no
						// match, mbo stays the plan, so the instrument block below is skipped.
						MboRemote mboI = null;
						for (int oloop = 0; (mboI = mboSet.getMbo(oloop)) != null; oloop++) {
							if (mboI.getString("instrseq")
									.equalsIgnoreCase(
											this.getString("instrseq"))) {
								mbo = mboI;
								break;
							}
						}
					}
				}
			}
			if (mbo.getName().equalsIgnoreCase("PLUSCDSINSTR")) {
				this.setValue("instrumentFunction",
						mbo.getString("assetfunction"), 11L);

				// The plan type is translated to its internal value, so DISCRETE is recognized
				// whatever synonym is displayed.
				String plantype = t.toInternalString("PLUSCDSPLANTYPE", mbo
						.getString("plantype"));
				if (plantype.equalsIgnoreCase("DISCRETE"))
					this.setValue("instrcalrangeeuD", mbo
							.getString("instrcalrangeeu"), 11L);

				String ron1type = t.toInternalString("PLUSCTOLTYPE", mbo
						.getString("ron1type"));
				// ron1lower and ron1upper are locked for every discrete plan. For other plans they
				// are locked when the instrument's range type translates to something other than
				// MANUAL.
				if (plantype.equalsIgnoreCase("DISCRETE")) {
					this.setFieldFlag("ron1lower",
							READONLY, true);
					this.setFieldFlag("ron1upper",
							READONLY, true);
				} else if (ron1type != null && !ron1type.equalsIgnoreCase("MANUAL")) {
					this.setFieldFlag("ron1lower",
							READONLY, true);
					this.setFieldFlag("ron1upper",
							READONLY, true);
				}

				// Each band whose tolNlower has a value locks that band's _np pair. getAlwaysRO
				// below then locks all eight _np fields in any case.
				if (!this.isNull("tol1lower")) {
					this.setFieldFlag("tol1lower_np",
							READONLY, true);
					this.setFieldFlag("tol1upper_np",
							READONLY, true);
				}
				if (!this.isNull("tol2lower")) {
					this.setFieldFlag("tol2lower_np",
							READONLY, true);
					this.setFieldFlag("tol2upper_np",
							READONLY, true);
				}
				if (!this.isNull("tol3lower")) {
					this.setFieldFlag("tol3lower_np",
							READONLY, true);
					this.setFieldFlag("tol3upper_np",
							READONLY, true);
				}
				if (!this.isNull("tol4lower")) {
					this.setFieldFlag("tol4lower_np",
							READONLY, true);
					this.setFieldFlag("tol4upper_np",
							READONLY, true);
				}

				String[] alwaysReadOnly = getAlwaysRO(mbo);
				this.setFieldFlag(alwaysReadOnly,
						READONLY, true);

				// setting readonly properties for specific type of pt analog
				// and
				// discrete
				setReadOnlyFields();

			}
		} catch (RemoteException ne) {
			ne.printStackTrace();
		}
	}

	/**
	 * Fills a new point from its owner after super.add. An instrument supplies org, site, keys,
	 * descriptive values, revision and calibration flags, while a plan supplies only keys and
	 * descriptive values from its first instrument. setReadOnlyFields runs for every owner type,
	 * including one that is neither.
	 */
	public void add() throws MXException, RemoteException {
		super.add();

		MboRemote mboremote = this.getOwner();
		Translate t = this.getTranslator();
		if (mboremote.getName().equalsIgnoreCase("PLUSCDSINSTR")) {
			this.setValue("orgid", mboremote.getString("orgid"), 11L);
			this.setValue("siteid", mboremote.getString("siteid"), 11L);
			this.setValue("dsplannum", mboremote.getString("dsplannum"), 11L);
			this.setValue("instrseq", mboremote.getString("instrseq"), 11L);
			this.setValue("plantype", mboremote.getString("plantype"), 11L);

			String plantype = t.toInternalString("PLUSCDSPLANTYPE", mboremote
					.getString("plantype"));
			this.setValue("instrumentFunction", mboremote.getString("assetfunction"), 11L);
			this.setValue("instrumentDesc", mboremote.getString("description"), 11L);
			this.setValue("revisionnum", mboremote.getInt("revisionnum"), 11L);
			this.setValue("calpoint", mboremote.getBoolean("calpoint"), 11L);
			this.setValue("calfunction", mboremote.getBoolean("calfunction"), 11L);
			this.setValue("caldynamic", mboremote.getBoolean("caldynamic"), 11L);
			this.setValue("setpointadj", false, 11L);

			this.setValue("ron1type", mboremote.getString("ron1type"), 11L);
			// Analog points take tolerance units from the output range. Discrete points blank the
			// output range and take tolerance units from the calibration range.
			if (plantype.equalsIgnoreCase("ANALOG")) {
				this.setValue("instroutrangeeu", mboremote
						.getString("instroutrangeeu"), 11L);
				this.setValue("instrcalrangeeuA", mboremote
						.getString("instrcalrangeeu"), 11L);
				this.setValue("toleranceeu", mboremote
						.getString("instroutrangeeu"), 11L);
			}

			if (plantype.equalsIgnoreCase("DISCRETE")) {
				this.setValue("instroutrangeeu", "", 11L);
				this.setValue("instrcalrangeeuD", mboremote
						.getString("instrcalrangeeu"), 11L);
				this.setValue("toleranceeu", mboremote
						.getString("instrcalrangeeu"), 11L);
			}
		} else if (mboremote.getName().equalsIgnoreCase("PLUSDSPLAN")) {

			MboSetRemote mboSet = mboremote.getMboSet("PLUSCDSINSTR");
			if (mboSet != null && mboSet.getMbo(0) != null) {
				// Only the plan's first instrument supplies these values; an empty instrument set
				// leaves them unset.
				this.setValue("dsplannum", mboSet.getMbo(0).getString(
				"dsplannum"), 11L);
				this.setValue("instrseq", mboSet.getMbo(0).getString("instrseq"), 11L);
				this.setValue("plantype", mboSet.getMbo(0).getString("plantype"), 11L);

				String plantype = t.toInternalString("PLUSCDSPLANTYPE", mboSet
						.getMbo(0).getString("plantype"));
				this.setValue("instrumentFunction", mboSet.getMbo(0).getString("assetfunction"), 11L);
				this.setValue("instrumentDesc", mboSet.getMbo(0).getString("description"), 11L);

				if (plantype.equalsIgnoreCase("ANALOG")) {
					this.setValue("instroutrangeeu", mboSet.getMbo(0)
							.getString("instroutrangeeu"), 11L);
					this.setValue("instrcalrangeeuA", mboSet.getMbo(0)
							.getString("instrcalrangeeu"), 11L);
					this.setValue("toleranceeu", mboSet.getMbo(0)
							.getString("instroutrangeeu"), 11L);
				}
				if (plantype.equalsIgnoreCase("DISCRETE")) {
					this.setValue("instroutrangeeu", "", 11L);
					this.setValue("instrcalrangeeuD", mboSet.getMbo(0)
							.getString("instrcalrangeeu"), 11L);
					this.setValue("toleranceeu", mboSet.getMbo(0).getString(
					"instrcalrangeeu"), 11L);
				}
			}
		}
		setReadOnlyFields();
	}

	/**
	 * Only these four key names are copied from the parent, matched without regard to case; any
	 * other key is ignored.
	 */
	public void propagateKeyValue(String keyName, String keyValue)
	throws MXException, RemoteException {
		// method overridden to get the DSPlanNum, SiteID, RevisionNum and
		// OrgID propagated at runtime
		if (keyName.equalsIgnoreCase("dsplannum")) {
			this.setValue("dsplannum", keyValue, 3L);
		}
		if (keyName.equalsIgnoreCase("siteid")) {
			this.setValue("siteid", keyValue, 3L);
		}
		if (keyName.equalsIgnoreCase("revisionnum")) {
			this.setValue("revisionnum", keyValue, 3L);
		}
		if (keyName.equalsIgnoreCase("orgid")) {
			this.setValue("orgid", keyValue, 3L);
		}
	}

	private static void loadSkipFieldCopyHashSet() throws MXException,
	RemoteException {
		isHashSetLoaded = true;
		skipFieldCopy.add("DSPLANNUM");
		skipFieldCopy.add("SITEID");
		skipFieldCopy.add("INSTRSEQ");
	}

	/**
	 * Returns true for DSPLANNUM, SITEID and INSTRSEQ, so a copied point does not keep those
	 * values. The match against the upper-case set is case-sensitive.
	 */
	protected boolean skipCopyField(MboValueInfo mvi) throws RemoteException,
	MXException {
		if (!isHashSetLoaded) {
			loadSkipFieldCopyHashSet();
		}
		return skipFieldCopy.contains(mvi.getName());
	}

	/**
	 * A null or empty list name or value returns an empty string without calling the translator.
	 */
	public String toInternalString(String sValuelist, String sUserValue)
	throws MXException, RemoteException {
		if (sValuelist == null || sValuelist.equals(""))
			return "";
		if (sUserValue == null || sUserValue.equals(""))
			return "";
		return this.getTranslator().toInternalString(sValuelist, sUserValue);
	}

	/**
	 * Same empty-input rule as toInternalString. The translator also receives this point.
	 */
	public String toExternalDefaultValue(String sValuelist, String sUserValue)
	throws MXException, RemoteException {
		if (sValuelist == null || sValuelist.equals(""))
			return "";
		if (sUserValue == null || sUserValue.equals(""))
			return "";
		return this.getTranslator().toExternalDefaultValue(sValuelist,
				sUserValue, this);
	}

	/**
	 * With a known plan type the two groups get opposite flags. For ANALOG the setpoint fields are
	 * locked and the input/output fields are freed, and for any other type it is the reverse.
	 * Passing false releases a lock set earlier, for example by init. An empty translation locks
	 * the setpoint and input fields together.
	 */
	public void setReadOnlyFields() throws MXException, RemoteException {
		String rowType = this.getTranslator().toInternalString(
				"PLUSCDSPLANTYPE", this.getString("plantype"));

		// setting readonly properties for a specific type of point i.e. analog
		// and
		// discrete
		if (rowType != null && !rowType.equals("")) {

			String[] analogPointReadOnlyFields = { "setpointaction",
					"setpointvalue", "resetpointvalue" };
			this.setFieldFlag(analogPointReadOnlyFields, READONLY,
					(rowType.equalsIgnoreCase("ANALOG")) ? true : false);

			String[] discretePointReadOnlyFields = { "inputpercent",
					"inputvalue", "outputvalue", "inputvalue_np",
					"ron1lower_np", "ron1upper_np", "direction" };
			this.setFieldFlag(discretePointReadOnlyFields,
					READONLY, (!rowType
							.equalsIgnoreCase("ANALOG")) ? true : false);
		} else {
			String[] analogPointReadOnlyFields = { "setpointaction",
					"setpointvalue", "resetpointvalue", "inputpercent",
					"inputvalue", "outputvalue", "direction" };
			this.setFieldFlag(analogPointReadOnlyFields, READONLY,
					true);
		}
	}

	/**
	 * For a set reached through PLUSCDSLOOPPOINTS, the owner is replaced by one of its
	 * instruments: the record from the instrument set's getMbo(), or else the first record. On
	 * failure the trace is printed and the owner from super.getOwner is returned, as it is for
	 * every other relation.
	 */
	public MboRemote getOwner() {
		MboRemote owner = super.getOwner();
		String relationName;

		try {
			if ((owner != null)
					&& ((relationName = getThisMboSet().getRelationName()) != null)
					&& ((relationName.equalsIgnoreCase("PLUSCDSLOOPPOINTS")))) {
				if (owner.getMboSet("PLUSCDSINSTR").getMbo() != null) {
					owner = owner.getMboSet("PLUSCDSINSTR").getMbo();
				} else {
					owner = owner.getMboSet("PLUSCDSINSTR").getMbo(0);
				}
			}
		} catch (RemoteException _ex) {
			_ex.printStackTrace();
		} catch (MXException _ex) {
			_ex.printStackTrace();
		}

		return owner;
	}

	public void save() throws RemoteException, MXException {
		// Notify owner that a change has occurred in the Point table if
		// the owner happens to be a PlusCDSInstr.
		MboRemote owner = this.getOwner();
		// isBasedOn also accepts objects built on PLUSCDSINSTR. childHasChanged runs before this
		// point's own save.
		if (owner.isBasedOn("PLUSCDSINSTR")) {
			PlusCDSInstrRemote parent = (PlusCDSInstrRemote) owner;
			parent.childHasChanged();
		}
		super.save();

	}

}
