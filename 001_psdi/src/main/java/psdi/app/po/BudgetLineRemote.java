/*
 * Remote contract for a budget line: attribute-name constants for its fields, plus calls to adjust
 * amounts, recompute totals and reach the large-update snapshot. The numeric fields form four
 * prefix groups, EST, APP, ACT and BUD. In each group, INT and OUT parts are summed into a TOT
 * field, and the APP and ACT values are also set against BUD as PCT fields.
 */
package psdi.app.po;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface BudgetLineRemote extends MboRemote {
	/**
	 * These identify a line. BUDGETNUM, ORGID and SITEID are filled from the owning budget when a
	 * line is added, and BUDGETNUM, BUDGETCODE and ORGID are the key the large update matches rows
	 * on.
	 */
	public static final String BUDGETNUM = "BUDGETNUM";
	public static final String BUDGETCODE = "BUDGETCODE";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String ORGID = "ORGID";
	public static final String SITEID = "SITEID";
	/**
	 * EST group: INT and OUT hours and costs plus DIR, STO, SERV and TOOL costs;
	 * calculateTotalFields derives the TOT fields from the others.
	 */
	public static final String ESTINTLABHRS = "ESTINTLABHRS";
	public static final String ESTOUTLABHRS = "ESTOUTLABHRS";
	public static final String ESTTOTLABHRS = "ESTTOTLABHRS";
	public static final String ESTINTLABCOST = "ESTINTLABCOST";
	public static final String ESTOUTLABCOST = "ESTOUTLABCOST";
	public static final String ESTTOTLABCOST = "ESTTOTLABCOST";
	public static final String ESTDIRMATCOST = "ESTDIRMATCOST";
	public static final String ESTTOOLCOST = "ESTTOOLCOST";
	public static final String ESTTOTCOST = "ESTTOTCOST";
	public static final String ESTSTOMATCOST = "ESTSTOMATCOST";
	public static final String ESTTOTMATCOST = "ESTTOTMATCOST";
	public static final String ESTSERVCOST = "ESTSERVCOST";
	/**
	 * APP and ACT groups follow the same layout as EST, and their TOT fields are derived the same
	 * way.
	 */
	public static final String APPINTLABHRS = "APPINTLABHRS";
	public static final String APPOUTLABHRS = "APPOUTLABHRS";
	public static final String APPTOTLABHRS = "APPTOTLABHRS";
	public static final String ACTINTLABHRS = "ACTINTLABHRS";
	public static final String ACTOUTLABHRS = "ACTOUTLABHRS";
	public static final String ACTTOTLABHRS = "ACTTOTLABHRS";
	public static final String APPINTLABCOST = "APPINTLABCOST";
	public static final String APPOUTLABCOST = "APPOUTLABCOST";
	public static final String APPTOTLABCOST = "APPTOTLABCOST";
	public static final String APPDIRMATCOST = "APPDIRMATCOST";
	public static final String APPSTOMATCOST = "APPSTOMATCOST";
	public static final String APPTOTMATCOST = "APPTOTMATCOST";
	public static final String APPSERVCOST = "APPSERVCOST";
	public static final String APPTOOLCOST = "APPTOOLCOST";
	public static final String APPTOTCOST = "APPTOTCOST";
	public static final String ACTINTLABCOST = "ACTINTLABCOST";
	public static final String ACTOUTLABCOST = "ACTOUTLABCOST";
	public static final String ACTTOTLABCOST = "ACTTOTLABCOST";
	public static final String ACTDIRMATCOST = "ACTDIRMATCOST";
	public static final String ACTSTOMATCOST = "ACTSTOMATCOST";
	public static final String ACTTOTMATCOST = "ACTTOTMATCOST";
	public static final String ACTSERVCOST = "ACTSERVCOST";
	public static final String ACTTOOLCOST = "ACTTOOLCOST";
	public static final String ACTTOTCOST = "ACTTOTCOST";
	/**
	 * Each PCT field holds the APP or ACT value as a percentage of the matching BUD value and is
	 * rewritten only when that BUD value is above zero.
	 */
	public static final String APPINTLABPCT = "APPINTLABPCT";
	public static final String APPOUTLABPCT = "APPOUTLABPCT";
	public static final String APPTOTLABPCT = "APPTOTLABPCT";
	public static final String APPDIRMATPCT = "APPDIRMATPCT";
	public static final String APPSTOMATPCT = "APPSTOMATPCT";
	public static final String APPTOTMATPCT = "APPTOTMATPCT";
	public static final String APPSERVPCT = "APPSERVPCT";
	public static final String APPTOOLPCT = "APPTOOLPCT";
	public static final String APPTOTPCT = "APPTOTPCT";
	public static final String ACTINTLABPCT = "ACTINTLABPCT";
	public static final String ACTOUTLABPCT = "ACTOUTLABPCT";
	public static final String ACTTOTLABPCT = "ACTTOTLABPCT";
	public static final String ACTDIRMATPCT = "ACTDIRMATPCT";
	public static final String ACTSTOMATPCT = "ACTSTOMATPCT";
	public static final String ACTTOTMATPCT = "ACTTOTMATPCT";
	public static final String ACTSERVPCT = "ACTSERVPCT";
	public static final String ACTTOOLPCT = "ACTTOOLPCT";
	public static final String ACTTOTPCT = "ACTTOTPCT";
	/**
	 * BUD group: the entered values and their four derived totals, which are written with
	 * NOACCESSCHECK.
	 */
	public static final String BUDINTLABHRS = "BUDINTLABHRS";
	public static final String BUDOUTLABHRS = "BUDOUTLABHRS";
	public static final String BUDTOTLABHRS = "BUDTOTLABHRS";
	public static final String BUDINTLABCOST = "BUDINTLABCOST";
	public static final String BUDOUTLABCOST = "BUDOUTLABCOST";
	public static final String BUDTOTLABCOST = "BUDTOTLABCOST";
	public static final String BUDDIRMATCOST = "BUDDIRMATCOST";
	public static final String BUDSTOMATCOST = "BUDSTOMATCOST";
	public static final String BUDTOTMATCOST = "BUDTOTMATCOST";
	public static final String BUDSERVCOST = "BUDSERVCOST";
	public static final String BUDTOOLCOST = "BUDTOOLCOST";
	public static final String BUDTOTCOST = "BUDTOTCOST";
	/**
	 * The eight entered BUD fields, which init switches between required-and-editable and
	 * read-only according to budget status.
	 */
	public static final String[] BUDGETED_FIELDS = { "BUDINTLABHRS",
			"BUDOUTLABHRS", "BUDINTLABCOST", "BUDOUTLABCOST", "BUDDIRMATCOST",
			"BUDSTOMATCOST", "BUDSERVCOST", "BUDTOOLCOST" };
	/**
	 * Derived BUD totals, which init marks read-only in every budget state.
	 */
	public static final String[] BUDGETED_TOTAL_FIELDS = { "BUDTOTLABHRS",
			"BUDTOTLABCOST", "BUDTOTMATCOST", "BUDTOTCOST" };

	/**
	 * type names the attribute to change; a negative amount lowers it, and the derived fields are
	 * recomputed afterwards.
	 */
	public abstract void addAmount(String type, double amount)
			throws RemoteException, MXException;

	/**
	 * Same as addAmount, with the amount negated.
	 */
	public abstract void substractAmount(String type, double amount)
			throws RemoteException, MXException;

	public abstract String getBudgetCode() throws RemoteException, MXException;

	public abstract void calculateTotalFields() throws RemoteException,
			MXException;

	public abstract void setBudgetCode(String budgetCode)
			throws RemoteException, MXException;

	public abstract void setDescription(String description)
			throws RemoteException, MXException;

	public abstract String getDescription() throws RemoteException,
			MXException;

	/**
	 * The line's live snapshot of numeric values, keyed by attribute name, used during large
	 * updates.
	 */
	public abstract HashMap<String, Double> getLargeUpdateAmounts();

}
