/*
 * Budget line record that keeps its total and percentage fields in step with their parts and locks
 * fields by the state of its owning budget. On init it sets field flags from the budget's status
 * and snapshots every numeric attribute into a map. Normally getDouble and the three-argument
 * setValue act on the record; while the owning set runs a large update, they read and write the
 * snapshot, and each write hands the map to the set for a later batch UPDATE.
 */
package psdi.app.po;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboValueInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MaxType;

public class BudgetLine extends Mbo implements BudgetLineRemote {
	
	/**
	 * Numeric attribute values keyed by attribute name, filled by initAmounts. During a large
	 * update it is where new values go, and the set keeps a reference to this same map.
	 */
	private HashMap<String, Double> amounts = new HashMap<String, Double>();

	public BudgetLine(MboSet ms) throws RemoteException {
		super(ms);
	}

	/**
	 * The line's budget: the owner of its set, else (a line read on its own) its BUDGET.
	 */
	public MboRemote getOwner() {
		return getOwnerOrRelated("BUDGET");
	}

	/**
	 * Beyond the base checks, lines of an approved budget cannot be deleted unless the budget
	 * itself is marked for deletion.
	 */
	public void canDelete() throws MXException, RemoteException {
		super.canDelete();
		BudgetRemote budget = (BudgetRemote) getOwner();
		if (budget.isApproved() && !budget.toBeDeleted()) {
			throw new MXApplicationException("budget", "cannotDeleteLines");
		}
	}

	/**
	 * Org and budget number always come from the owning budget; the site is copied only when the
	 * budget has a non-empty one.
	 */
	public void add() throws MXException, RemoteException {
		super.add();
		BudgetRemote budget = (BudgetRemote) getOwner();
		setValue(ORGID, budget.getOrgID());
		setValue(BUDGETNUM, budget.getBudgetNum());
		if ((budget.getSiteID() != null) && (budget.getSiteID().length() > 0)) {
			setValue(SITEID, budget.getSiteID());
		}
	}

	/**
	 * Flags are set in two passes: status first makes the BUD entry fields editable and required
	 * (or read-only when cancelled), with totals always read-only; a second check can then lock
	 * them again.
	 */
	public void init() throws MXException {
		super.init();
		try {
			BudgetRemote budget = (BudgetRemote) getOwner();
			if (budget.isCancelled()) {
				setFieldFlag(BUDGETED_FIELDS, READONLY, true);
				setFieldFlag(BUDGETED_TOTAL_FIELDS, READONLY, true);
			} else {
				setFieldFlag(BUDGETED_FIELDS, REQUIRED, true);
				setFieldFlag(BUDGETED_FIELDS, READONLY, false);
				setFieldFlag(BUDGETED_TOTAL_FIELDS, READONLY, true);
			}

			// BUD fields lock when the budget awaits approval and the current person is not its
			// SUPERVISOR, or once it is approved; only when neither holds does a closed budget
			// make the whole line read-only.
			if (((budget.isWaitingForApproval()) && (!getUserInfo().getPersonId().equals(budget.getString("SUPERVISOR"))))
					|| (budget.isApproved())) {
				setFieldFlag(BUDGETED_FIELDS, READONLY, true);
			} else if (budget.isClosed()) {
				setFlag(READONLY, true);
			}
			
			// The snapshot is taken after the flags; if a RemoteException is thrown above, the map
			// stays empty and large-update reads fall back to the record.
			initAmounts();
			
		} catch (RemoteException re) {
		}
	}

	/**
	 * Order matters here: each TOT field is written before any later sum or percentage reads it,
	 * and reads go through the overridden getDouble.
	 */
	public void calculateTotalFields() throws RemoteException, MXException {
		setValue(ACTTOTLABHRS, getDouble(ACTINTLABHRS) + getDouble(ACTOUTLABHRS));
		setValue(ESTTOTLABHRS, getDouble(ESTINTLABHRS) + getDouble(ESTOUTLABHRS));
		setValue(APPTOTLABHRS, getDouble(APPINTLABHRS) + getDouble(APPOUTLABHRS));
		setValue(ESTTOTLABCOST, getDouble(ESTINTLABCOST) + getDouble(ESTOUTLABCOST));
		setValue(ESTTOTMATCOST, getDouble(ESTSTOMATCOST) + getDouble(ESTDIRMATCOST));
		setValue(ACTTOTLABCOST, getDouble(ACTINTLABCOST) + getDouble(ACTOUTLABCOST));
		setValue(ACTTOTMATCOST, getDouble(ACTSTOMATCOST) + getDouble(ACTDIRMATCOST));
		setValue(APPTOTLABCOST, getDouble(APPINTLABCOST) + getDouble(APPOUTLABCOST));
		setValue(APPTOTMATCOST, getDouble(APPSTOMATCOST) + getDouble(APPDIRMATCOST));
		// Unlike BUDTOTCOST, these grand totals add all six parts directly rather than the TOT
		// fields.
		setValue(ESTTOTCOST, getDouble(ESTINTLABCOST) + getDouble(ESTOUTLABCOST) + getDouble(ESTSTOMATCOST)
				+ getDouble(ESTDIRMATCOST) + getDouble(ESTSERVCOST) + getDouble(ESTTOOLCOST));
		setValue(ACTTOTCOST, getDouble(ACTINTLABCOST) + getDouble(ACTOUTLABCOST) + getDouble(ACTSTOMATCOST)
				+ getDouble(ACTDIRMATCOST) + getDouble(ACTSERVCOST) + getDouble(ACTTOOLCOST));
		setValue(APPTOTCOST, getDouble(APPINTLABCOST) + getDouble(APPOUTLABCOST) + getDouble(APPSTOMATCOST)
				+ getDouble(APPDIRMATCOST) + getDouble(APPSERVCOST) + getDouble(APPTOOLCOST));
		// The budget totals are written with NOACCESSCHECK, unlike the other totals.
		setValue(BUDTOTLABHRS, getDouble(BUDINTLABHRS) + getDouble(BUDOUTLABHRS), NOACCESSCHECK);
		setValue(BUDTOTLABCOST, getDouble(BUDINTLABCOST) + getDouble(BUDOUTLABCOST), NOACCESSCHECK);
		setValue(BUDTOTMATCOST, getDouble(BUDSTOMATCOST) + getDouble(BUDDIRMATCOST), NOACCESSCHECK);
		// Example: BUDTOTLABCOST 1000 plus BUDTOTMATCOST 500, BUDSERVCOST 100 and BUDTOOLCOST 50
		// gives 1650.
		setValue(BUDTOTCOST, getDouble(BUDTOTLABCOST) + getDouble(BUDTOTMATCOST) + getDouble(BUDSERVCOST)
				+ getDouble(BUDTOOLCOST), NOACCESSCHECK);
		// Each percentage is the part over the matching BUD field times 100, and is skipped when
		// that BUD value is not above zero, leaving the old percentage as it was; for example,
		// APPINTLABCOST 250 over BUDINTLABCOST 1000 gives 25.0.
		if (getDouble(BUDINTLABCOST) > 0.0D) {
			setValue(APPINTLABPCT, getDouble(APPINTLABCOST) / getDouble(BUDINTLABCOST) * 100.0D);
		}
		if (getDouble(BUDOUTLABCOST) > 0.0D) {
			setValue(APPOUTLABPCT, getDouble(APPOUTLABCOST) / getDouble(BUDOUTLABCOST) * 100.0D);
		}
		if (getDouble(BUDTOTLABCOST) > 0.0D) {
			setValue(APPTOTLABPCT, getDouble(APPTOTLABCOST) / getDouble(BUDTOTLABCOST) * 100.0D);
		}
		if (getDouble(BUDSTOMATCOST) > 0.0D) {
			setValue(APPSTOMATPCT, getDouble(APPSTOMATCOST) / getDouble(BUDSTOMATCOST) * 100.0D);
		}
		if (getDouble(BUDDIRMATCOST) > 0.0D) {
			setValue(APPDIRMATPCT, getDouble(APPDIRMATCOST) / getDouble(BUDDIRMATCOST) * 100.0D);
		}
		if (getDouble(BUDTOTMATCOST) > 0.0D) {
			setValue(APPTOTMATPCT, getDouble(APPTOTMATCOST) / getDouble(BUDTOTMATCOST) * 100.0D);
		}
		if (getDouble(BUDSERVCOST) > 0.0D) {
			setValue(APPSERVPCT, getDouble(APPSERVCOST) / getDouble(BUDSERVCOST) * 100.0D);
		}
		if (getDouble(BUDTOOLCOST) > 0.0D) {
			setValue(APPTOOLPCT, getDouble(APPTOOLCOST) / getDouble(BUDTOOLCOST) * 100.0D);
		}
		if (getDouble(BUDTOTCOST) > 0.0D) {
			setValue(APPTOTPCT, getDouble(APPTOTCOST) / getDouble(BUDTOTCOST) * 100.0D);
		}
		// The ACT percentages follow the same rule and can pass 100: 1200 over 1000 gives 120.0.
		if (getDouble(BUDINTLABCOST) > 0.0D) {
			setValue(ACTINTLABPCT, getDouble(ACTINTLABCOST) / getDouble(BUDINTLABCOST) * 100.0D);
		}
		if (getDouble(BUDOUTLABCOST) > 0.0D) {
			setValue(ACTOUTLABPCT, getDouble(ACTOUTLABCOST) / getDouble(BUDOUTLABCOST) * 100.0D);
		}
		if (getDouble(BUDTOTLABCOST) > 0.0D) {
			setValue(ACTTOTLABPCT, getDouble(ACTTOTLABCOST) / getDouble(BUDTOTLABCOST) * 100.0D);
		}
		if (getDouble(BUDSTOMATCOST) > 0.0D) {
			setValue(ACTSTOMATPCT, getDouble(ACTSTOMATCOST) / getDouble(BUDSTOMATCOST) * 100.0D);
		}
		if (getDouble(BUDDIRMATCOST) > 0.0D) {
			setValue(ACTDIRMATPCT, getDouble(ACTDIRMATCOST) / getDouble(BUDDIRMATCOST) * 100.0D);
		}
		if (getDouble(BUDTOTMATCOST) > 0.0D) {
			setValue(ACTTOTMATPCT, getDouble(ACTTOTMATCOST) / getDouble(BUDTOTMATCOST) * 100.0D);
		}
		if (getDouble(BUDSERVCOST) > 0.0D) {
			setValue(ACTSERVPCT, getDouble(ACTSERVCOST) / getDouble(BUDSERVCOST) * 100.0D);
		}
		if (getDouble(BUDTOOLCOST) > 0.0D) {
			setValue(ACTTOOLPCT, getDouble(ACTTOOLCOST) / getDouble(BUDTOOLCOST) * 100.0D);
		}
		if (getDouble(BUDTOTCOST) > 0.0D) {
			setValue(ACTTOTPCT, getDouble(ACTTOTCOST) / getDouble(BUDTOTCOST) * 100.0D);
		}
	}

	/**
	 * Totals are recomputed before the base save, so the stored derived fields match the parts
	 * being saved.
	 */
	protected void save() throws MXException, RemoteException {
		calculateTotalFields();
		super.save();
	}

	public String getBudgetCode() throws RemoteException, MXException {
		return getString(BUDGETCODE);
	}

	/**
	 * type is an attribute name; the current value is read (from the snapshot during a large
	 * update), the sum is written and the derived fields are recomputed. For example, 100 plus 25
	 * stores 125.
	 */
	public void addAmount(String type, double amount) throws RemoteException, MXException {
		double value = getDouble(type);
		setValue(type, amount + value);
		calculateTotalFields();
	}

	/**
	 * Subtraction is addition of the negated amount.
	 */
	public void substractAmount(String type, double amount) throws RemoteException, MXException {
		addAmount(type, amount * -1.0D);
	}

	/**
	 * Caches AMOUNT, DECIMAL and DURATION attributes, the same types executeLargeUpdate writes, so
	 * each column in its UPDATE has a map entry.
	 */
	private void initAmounts() throws MXException, RemoteException {
		MboSetInfo mboSetInfo = getMboSetInfo();
		
		Iterator keyItr = mboSetInfo.getAttributes();
		while (keyItr.hasNext()) {
			String attributeName = ((MboValueInfo) keyItr.next()).getAttributeName();
			MboValueInfo mvi = mboSetInfo.getMboValueInfo(attributeName);
				
			// only numeric attribute types are cached
			int typeAsInt = mvi.getTypeAsInt();
			if (typeAsInt == MaxType.AMOUNT || typeAsInt == MaxType.DECIMAL || typeAsInt == MaxType.DURATION) {
				amounts.put(attributeName, new Double(getDouble(attributeName)));
			}
		}
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String, Double> getLargeUpdateAmounts() {
		return amounts;
	}

	// take into account the runningLargeUpdate flag
	public double getDouble(String attributeName) throws MXException, RemoteException {
		// In large-update mode the snapshot value wins; a name with no entry is read from the
		// record.
		if (((BudgetLineSetRemote) getThisMboSet()).isRunningLargeUpdate()) {
			Double amt = amounts.get(attributeName);
			if (amt == null) {
				amt = new Double(super.getDouble(attributeName));
			}
			return amt;
		} else {
			return super.getDouble(attributeName);
		}
	}

	// take into account the runningLargeUpdate flag
	public void setValue(String attributeName, double val, long accessModifier) throws MXException, RemoteException {
		// Only this double overload with an access modifier is overridden here.
		BudgetLineSetRemote budLineSet = (BudgetLineSetRemote)getThisMboSet();
		// During a large update the value goes only into the snapshot map, not the record, and the
		// accessModifier is not used. The whole map is then queued on the set under this line's
		// budget number, code and org. Every value is recorded, zero and negative ones too.
		if (budLineSet.isRunningLargeUpdate()) {
			if (amounts.containsKey(attributeName)) {
				amounts.replace(attributeName, new Double(val));
			} else {
				amounts.put(attributeName, new Double(val));
			}
			
			// The same map object is passed each time, and each call queues another id triple on
			// the set.
			budLineSet.storeForLargeUpdate(getString("budgetnum"), getBudgetCode(), getString("orgid"), amounts);
		} else {
			super.setValue(attributeName, val, accessModifier);
		}
	}

	public void setBudgetCode(String budgetCode)
			throws RemoteException, MXException
	{
		setValue(BUDGETCODE, budgetCode);
	}

	public void setDescription(String description)
			throws RemoteException, MXException
	{
		setValue(DESCRIPTION, description);
	}

	public String getDescription() throws RemoteException, MXException {
		return getString(DESCRIPTION);
	}
}
