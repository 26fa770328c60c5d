/*
 * Rebuilds the default organization's budget monitoring setup from a fixed built-in list: rule
 * rows in the dialog's own set, association rows in BUDGETRULEASSOC and transaction-date rows in
 * BUDGETRULETRANSDATE, all tied together by the rule numbers 1107 to 1159. CONFIGOBJS is the entry
 * point; it rebuilds at once when the dialog's set is empty, and otherwise asks a yes/no/cancel
 * question and rebuilds only on YES. autoConfigMonitoredObjects runs the three builders in a fixed
 * order, rules first, then redraws the dialog. Each builder filters its set to the default
 * organization, deletes and saves, adds its rows through a one-row helper, and saves again.
 */
package psdi.webclient.beans.po;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * DataBean whose own MboSet holds the budget rule rows listed in the dialog table.
 * insertBudgetRules writes straight into that same set rather than a separate one, so a rebuild
 * changes what the table lists. The organization where clause it sets also stays on the set
 * afterwards and decides what later counts and refreshes see. The bean keeps no fields of its own;
 * everything passes through clientSession, app and the sets handed to each helper.
 */
public class BudgetRulesDialogBean extends DataBean
{
	// ===========================================================
	// Command Functions
	// ===========================================================

	public int CONFIGOBJS() throws RemoteException, MXException
	{
		// Handles the dialog's configure command and always returns EVENT_HANDLED unless it
		// throws. userInput needs no initial value because both branches below assign it before
		// the switch reads it. It ends up holding one of the answer constants defined on
		// MXApplicationYesNoCancelException: NULL, YES, NO or another answer, and only NULL and
		// YES get their own case.
		int userInput;
		// The user info is read for every call, but only the getUserInput call in the else branch
		// uses it; the empty-set branch never touches it.
		UserInfo ui = clientSession.getUserInfo();

		// count() runs over the dialog's set under whatever where clause it has at this moment.
		// Once a rebuild has run on this bean, insertBudgetRules has narrowed the set to the
		// default organization, so from then on zero means that organization has no rule rows.
		// Rows of other organizations do not count at that point. Any count above zero, even one
		// leftover row, sends control to the question.
		if (this.getMboSet().count() == 0)
		{
			// Rebuilds at once, with no question. If a builder throws, the exception leaves
			// CONFIGOBJS right here, so the switch and invalidateTableData below never run and the
			// table is not marked for reload on that failed call.
			autoConfigMonitoredObjects();
			// NO matches no case below and falls to default. That way the configuration just done
			// is not run a second time by the reset case.
			userInput = MXApplicationYesNoCancelException.NO; // nothing configured yet, so configure without asking
		}
		else
		{
			// Looks up the answer under the key BudgetAutoConfig, the same key passed to the
			// exception thrown in the NULL case below. That shared key is what ties the question
			// shown to the answer read back when the command runs again. While no answer is on
			// record for this key, the call returns NULL.
			userInput = MXApplicationYesNoCancelException.getUserInput("BudgetAutoConfig", MXServer.getMXServer(), ui);
		}

		switch (userInput)
		{
		case MXApplicationYesNoCancelException.NULL:
			// Nothing has been changed when this throws, since no builder has run on this path.
			// The exception carries the same BudgetAutoConfig key, the message group budget, the
			// message key autoConfig and an empty parameter array. The framework shows that
			// message as a yes/no/cancel question. After the user answers, the command runs again
			// and getUserInput returns the choice instead of NULL.
			throw new MXApplicationYesNoCancelException("BudgetAutoConfig", "budget", "autoConfig", new Object[0]);

		case MXApplicationYesNoCancelException.YES: // reset
			// A YES answer rebuilds on top of existing data. Each builder first deletes and
			// commits the default organization's current rows in its own table. Any rules,
			// associations or dates the user added or edited for that organization are therefore
			// replaced by the fixed list, and the deletion is not rolled back if a later step
			// fails.
			autoConfigMonitoredObjects();
			break;

		// Any answer other than YES leaves the rules as they are, but the table is still invalidated
		// below.
		default:
			break;

		}
		// Reached after a rebuild and after a non-YES answer alike, but never after the NULL case,
		// which has already thrown. On the rebuild paths the table was already refreshed inside
		// autoConfigMonitoredObjects; this call also marks the table data stale, so the next
		// render reads the set again and picks up rows saved during this call.
		invalidateTableData();
		// EVENT_HANDLED is the value inherited from the bean base class that marks the command as
		// dealt with by this bean.
		return EVENT_HANDLED;
	}

	/**
	 * Rebuild driver shared by both rebuild paths in CONFIGOBJS. It takes no input and keeps no
	 * state between calls; running it twice in a row gives the same rows, because each builder
	 * clears the organization's rows before adding its fixed list. Each builder saves on its own,
	 * so the three tables are not written as one unit: if the association or date builder throws,
	 * the tables already rebuilt stay rebuilt.
	 */
	private void autoConfigMonitoredObjects() throws MXException, RemoteException
	{
		// Rules go first. insertBudgetRules saves its 53 rule rows before the association and date
		// builders add rows that carry the same rule numbers. Those numbers therefore already
		// exist as saved rules when the child rows are written. Calling the child builders first
		// would add rows that point to rule numbers the deletion had just removed.
		insertBudgetRules();
		insertBudgetAssocs();
		insertBudgetDates();
		// The data-changed event and the table refresh come only after all three builders have
		// saved. The dialog therefore never redraws midway through a rebuild. If any builder
		// throws, neither line runs, and the exception reaches CONFIGOBJS.
		fireDataChangedEvent();
		this.refreshTable();
	}

	/**
	 * Rebuilds the rule rows for the default organization in the dialog's own set: 53 rules
	 * numbered 1107 to 1159, each added through insertBudgetRule and saved together at the end.
	 * Every rule names a watched object and attribute, a description, a condition code, a target
	 * type, an operation of plus or minus, and a relation2owner value of WORKORDER, PO or PR.
	 */
	private void insertBudgetRules() throws MXException, RemoteException
	{
		// Works on the bean's own set rather than a fresh one from the session, unlike the other
		// two builders. The where clause set on the next line therefore stays on the dialog's set
		// and narrows the table to the default organization after this method returns.
		MboSetRemote budRuleSet = this.getMboSet();
		// The default organization is read from the profile of the application's main bean set and
		// placed between single quotes in the where clause. The same expression appears in all
		// three builders, so all three clear rows of the same organization. The organization
		// written into new rows comes from a different lookup in each helper.
		budRuleSet.setUserWhere("orgid = '" + app.getAppBean().getMboSet().getProfile().getDefaultOrg() + "'");
		// reset makes the set query again under the new where clause. Without it, deleteAll would
		// act on whatever rows the set held under its previous filter, which could include other
		// organizations' rules or miss some of this one's.
		budRuleSet.reset();
		// Marks every row the filtered set returns for deletion. With an empty set nothing is
		// marked, and the save below has nothing to write; the inserts still run.
		budRuleSet.deleteAll();
		// Commits the deletion on its own, before any new row is added. Old rows numbered 1107 to
		// 1159 are therefore gone from storage before new rows with the same numbers are written.
		// The deletion stays committed even if an insert or the final save later fails, leaving
		// the organization without rule rows.
		budRuleSet.save();

		// Argument order for every call: set, rule number, object name, attribute name,
		// description, condition, type, operation, relation2owner. Rules 1107 to 1110 watch
		// LABTRANS and all use the plus operation. 1107 sums LINECOST into ACTINTLABCOST under
		// condition BUDMON61; the next three pair off by attribute and condition.
		insertBudgetRule(budRuleSet, "1107", "LABTRANS", "LINECOST", "The LABTRANS Table", "BUDMON61", "ACTINTLABCOST",
				"+", "WORKORDER");

		// 1108 shares 1107's condition BUDMON61 but reads REGULARHRS into ACTINTLABHRS, so one
		// condition code drives both the cost rule and the hours rule.
		insertBudgetRule(budRuleSet, "1108", "LABTRANS", "REGULARHRS", "The LABTRANS Table", "BUDMON61",
				"ACTINTLABHRS", "+", "WORKORDER");

		// 1109 and 1110 repeat the 1107 and 1108 pair with condition BUDMON63 and the types
		// ACTOUTLABCOST and ACTOUTLABHRS: LINECOST feeds the cost type and REGULARHRS the hours
		// type, as in the first pair.
		insertBudgetRule(budRuleSet, "1109", "LABTRANS", "LINECOST", "The LABTRANS Table", "BUDMON63",
				"ACTOUTLABCOST", "+", "WORKORDER");

		insertBudgetRule(budRuleSet, "1110", "LABTRANS", "REGULARHRS", "The LABTRANS Table", "BUDMON63",
				"ACTOUTLABHRS", "+", "WORKORDER");

		// 1111 and 1112 both watch MATUSETRANS LINECOST with the plus operation. They differ only
		// in condition, BUDMON81 against BUDMON79, and target type, ACTDIRMATCOST against
		// ACTSTOMATCOST, so the same attribute of one object can count toward two types.
		insertBudgetRule(budRuleSet, "1111", "MATUSETRANS", "LINECOST", "The Material Usage Transaction Table",
				"BUDMON81", "ACTDIRMATCOST", "+", "WORKORDER");

		insertBudgetRule(budRuleSet, "1112", "MATUSETRANS", "LINECOST", "The Material Usage Transaction Table",
				"BUDMON79", "ACTSTOMATCOST", "+", "WORKORDER");

		// 1113 and 1114 are the last single-sign transaction rules: SERVRECTRANS LINECOST into
		// ACTSERVCOST under BUDMON57, and TOOLTRANS LINECOST into ACTTOOLCOST under BUDMON59. Like
		// 1107 to 1112, neither has a matching minus rule, and their relation2owner is WORKORDER.
		insertBudgetRule(budRuleSet, "1113", "SERVRECTRANS", "LINECOST", "The SERVRECTRANS Table", "BUDMON57",
				"ACTSERVCOST", "+", "WORKORDER");

		insertBudgetRule(budRuleSet, "1114", "TOOLTRANS", "LINECOST", "The TOOLTRANS Table", "BUDMON59", "ACTTOOLCOST",
				"+", "WORKORDER");

		// Rules 1115 to 1122 watch POLINE LINECOST1 with relation2owner PO and come in plus/minus
		// pairs on one type. 1115 adds into APPDIRMATCOST under BUDMON88, and 1116 takes away from
		// the same type under BUDMON86. The pair shares object, attribute, type and relation and
		// differs only in condition and operation.
		insertBudgetRule(budRuleSet, "1115", "POLINE", "LINECOST1", "The POLINE Table", "BUDMON88", "APPDIRMATCOST",
				"+", "PO");

		insertBudgetRule(budRuleSet, "1116", "POLINE", "LINECOST1", "The POLINE Table", "BUDMON86", "APPDIRMATCOST",
				"-", "PO");

		// 1117 and 1118 pair ESTDIRMATCOST the same way: plus under BUDMON87, minus under
		// BUDMON89.
		insertBudgetRule(budRuleSet, "1117", "POLINE", "LINECOST1", "The POLINE Table", "BUDMON87", "ESTDIRMATCOST",
				"+", "PO");

		insertBudgetRule(budRuleSet, "1118", "POLINE", "LINECOST1", "The POLINE Table", "BUDMON89", "ESTDIRMATCOST",
				"-", "PO");

		// 1119 and 1120 pair APPSERVCOST, plus under BUDMON84 and minus under BUDMON82. 1121 and
		// 1122 below pair ESTSERVCOST, plus under BUDMON83 and minus under BUDMON85. That
		// completes four pairs, eight POLINE rules in all.
		insertBudgetRule(budRuleSet, "1119", "POLINE", "LINECOST1", "The POLINE Table", "BUDMON84", "APPSERVCOST", "+",
				"PO");

		insertBudgetRule(budRuleSet, "1120", "POLINE", "LINECOST1", "The POLINE Table", "BUDMON82", "APPSERVCOST", "-",
				"PO");

		insertBudgetRule(budRuleSet, "1121", "POLINE", "LINECOST1", "The POLINE Table", "BUDMON83", "ESTSERVCOST", "+",
				"PO");

		insertBudgetRule(budRuleSet, "1122", "POLINE", "LINECOST1", "The POLINE Table", "BUDMON85", "ESTSERVCOST", "-",
				"PO");

		// Rules 1123 to 1126 watch PRLINE LINECOST1 with relation2owner PR, in the same paired
		// pattern: ESTDIRMATCOST plus under BUDMON70 and minus under BUDMON71. PRLINE feeds only
		// the EST types, never the APP types that POLINE also feeds.
		insertBudgetRule(budRuleSet, "1123", "PRLINE", "LINECOST1", "The PRLINE Table", "BUDMON70", "ESTDIRMATCOST",
				"+", "PR");

		insertBudgetRule(budRuleSet, "1124", "PRLINE", "LINECOST1", "The PRLINE Table", "BUDMON71", "ESTDIRMATCOST",
				"-", "PR");

		// 1125 and 1126 pair ESTSERVCOST on PRLINE, plus under BUDMON66 and minus under BUDMON67.
		// Four more PRLINE rules, 1156 to 1159, are added at the end of this method on the same
		// two types.
		insertBudgetRule(budRuleSet, "1125", "PRLINE", "LINECOST1", "The PRLINE Table", "BUDMON66", "ESTSERVCOST", "+",
				"PR");

		insertBudgetRule(budRuleSet, "1126", "PRLINE", "LINECOST1", "The PRLINE Table", "BUDMON67", "ESTSERVCOST", "-",
				"PR");

		// Rules 1127 to 1142 watch WPLABOR with relation2owner WORKORDER, sixteen rules in four
		// groups of four. In each group a pair of conditions is shared between a LINECOST rule
		// into a cost type and a TOTALLABORHRS rule into the matching hours type, each with a plus
		// and a minus. 1127 adds into ESTINTLABCOST under BUDMON96, and 1128 takes away under
		// BUDMON94.
		insertBudgetRule(budRuleSet, "1127", "WPLABOR", "LINECOST", "The WPLABOR Table", "BUDMON96", "ESTINTLABCOST",
				"+", "WORKORDER");

		insertBudgetRule(budRuleSet, "1128", "WPLABOR", "LINECOST", "The WPLABOR Table", "BUDMON94", "ESTINTLABCOST",
				"-", "WORKORDER");

		// 1129 and 1130 reuse 1127's and 1128's conditions BUDMON96 and BUDMON94 but read
		// TOTALLABORHRS into ESTINTLABHRS. The same condition code therefore appears on two rules
		// that differ only in attribute and type.
		insertBudgetRule(budRuleSet, "1129", "WPLABOR", "TOTALLABORHRS", "The WPLABOR Table", "BUDMON96",
				"ESTINTLABHRS", "+", "WORKORDER");

		insertBudgetRule(budRuleSet, "1130", "WPLABOR", "TOTALLABORHRS", "The WPLABOR Table", "BUDMON94",
				"ESTINTLABHRS", "-", "WORKORDER");

		// Second group, conditions BUDMON92 (plus) and BUDMON90 (minus): LINECOST into
		// ESTOUTLABCOST in 1131 and 1132, then TOTALLABORHRS into ESTOUTLABHRS in 1133 and 1134.
		insertBudgetRule(budRuleSet, "1131", "WPLABOR", "LINECOST", "The WPLABOR Table", "BUDMON92", "ESTOUTLABCOST",
				"+", "WORKORDER");

		insertBudgetRule(budRuleSet, "1132", "WPLABOR", "LINECOST", "The WPLABOR Table", "BUDMON90", "ESTOUTLABCOST",
				"-", "WORKORDER");

		insertBudgetRule(budRuleSet, "1133", "WPLABOR", "TOTALLABORHRS", "The WPLABOR Table", "BUDMON92",
				"ESTOUTLABHRS", "+", "WORKORDER");

		insertBudgetRule(budRuleSet, "1134", "WPLABOR", "TOTALLABORHRS", "The WPLABOR Table", "BUDMON90",
				"ESTOUTLABHRS", "-", "WORKORDER");

		// Third group, conditions BUDMON97 (plus) and BUDMON95 (minus): LINECOST into
		// APPINTLABCOST in 1135 and 1136, then TOTALLABORHRS into APPINTLABHRS in 1137 and 1138.
		insertBudgetRule(budRuleSet, "1135", "WPLABOR", "LINECOST", "The WPLABOR Table", "BUDMON97", "APPINTLABCOST",
				"+", "WORKORDER");

		insertBudgetRule(budRuleSet, "1136", "WPLABOR", "LINECOST", "The WPLABOR Table", "BUDMON95", "APPINTLABCOST",
				"-", "WORKORDER");

		insertBudgetRule(budRuleSet, "1137", "WPLABOR", "TOTALLABORHRS", "The WPLABOR Table", "BUDMON97",
				"APPINTLABHRS", "+", "WORKORDER");

		insertBudgetRule(budRuleSet, "1138", "WPLABOR", "TOTALLABORHRS", "The WPLABOR Table", "BUDMON95",
				"APPINTLABHRS", "-", "WORKORDER");

		// Fourth group, conditions BUDMON93 (plus) and BUDMON91 (minus): LINECOST into
		// APPOUTLABCOST in 1139 and 1140, then TOTALLABORHRS into APPOUTLABHRS in 1141 and 1142.
		// This closes the sixteen WPLABOR rules.
		insertBudgetRule(budRuleSet, "1139", "WPLABOR", "LINECOST", "The WPLABOR Table", "BUDMON93", "APPOUTLABCOST",
				"+", "WORKORDER");

		insertBudgetRule(budRuleSet, "1140", "WPLABOR", "LINECOST", "The WPLABOR Table", "BUDMON91", "APPOUTLABCOST",
				"-", "WORKORDER");

		insertBudgetRule(budRuleSet, "1141", "WPLABOR", "TOTALLABORHRS", "The WPLABOR Table", "BUDMON93",
				"APPOUTLABHRS", "+", "WORKORDER");

		insertBudgetRule(budRuleSet, "1142", "WPLABOR", "TOTALLABORHRS", "The WPLABOR Table", "BUDMON91",
				"APPOUTLABHRS", "-", "WORKORDER");

		// Rules 1143 to 1147 watch WPMATERIAL LINECOST with relation2owner WORKORDER. 1143 adds
		// into ESTDIRMATCOST under BUDMON54; its minus partner is 1153 further down, not the next
		// call.
		insertBudgetRule(budRuleSet, "1143", "WPMATERIAL", "LINECOST", "The WPMATERIAL View", "BUDMON54",
				"ESTDIRMATCOST", "+", "WORKORDER");

		// 1144 and 1145 pair ESTSTOMATCOST, plus under BUDMON52 and minus under BUDMON51. 1146 and
		// 1147 pair APPSTOMATCOST, plus under BUDMON50 and minus again under BUDMON51, so BUDMON51
		// is the condition of two minus rules on different types.
		insertBudgetRule(budRuleSet, "1144", "WPMATERIAL", "LINECOST", "The WPMATERIAL View", "BUDMON52",
				"ESTSTOMATCOST", "+", "WORKORDER");

		insertBudgetRule(budRuleSet, "1145", "WPMATERIAL", "LINECOST", "The WPMATERIAL View", "BUDMON51",
				"ESTSTOMATCOST", "-", "WORKORDER");

		insertBudgetRule(budRuleSet, "1146", "WPMATERIAL", "LINECOST", "The WPMATERIAL View", "BUDMON50",
				"APPSTOMATCOST", "+", "WORKORDER");

		insertBudgetRule(budRuleSet, "1147", "WPMATERIAL", "LINECOST", "The WPMATERIAL View", "BUDMON51",
				"APPSTOMATCOST", "-", "WORKORDER");

		// 1148 adds WPSERVICE LINECOST into ESTSERVCOST under BUDMON73; its minus partner is 1155,
		// added after 1154.
		insertBudgetRule(budRuleSet, "1148", "WPSERVICE", "LINECOST", "The WPSERVICE view", "BUDMON73", "ESTSERVCOST",
				"+", "WORKORDER");

		// Rules 1149 to 1152 watch WPTOOL LINECOST. 1149 adds into ESTTOOLCOST under BUDMON76, and
		// 1150 takes away under BUDMON75.
		insertBudgetRule(budRuleSet, "1149", "WPTOOL", "LINECOST", "Work Plan Tool View", "BUDMON76", "ESTTOOLCOST",
				"+", "WORKORDER");

		insertBudgetRule(budRuleSet, "1150", "WPTOOL", "LINECOST", "Work Plan Tool View", "BUDMON75", "ESTTOOLCOST",
				"-", "WORKORDER");

		// 1151 adds into APPTOOLCOST under BUDMON77, and 1152 takes away under BUDMON75, the same
		// condition as 1150, the same shared-minus-condition pattern as BUDMON51 on WPMATERIAL.
		insertBudgetRule(budRuleSet, "1151", "WPTOOL", "LINECOST", "Work Plan Tool View", "BUDMON77", "APPTOOLCOST",
				"+", "WORKORDER");

		insertBudgetRule(budRuleSet, "1152", "WPTOOL", "LINECOST", "Work Plan Tool View", "BUDMON75", "APPTOOLCOST",
				"-", "WORKORDER");

		// 1153 is the minus partner of 1143: same object, attribute, type and relation, with the
		// condition string BUDMON54.2.
		insertBudgetRule(budRuleSet, "1153", "WPMATERIAL", "LINECOST", "The WPMATERIAL View", "BUDMON54.2",
				"ESTDIRMATCOST", "-", "WORKORDER");

		// 1154 is a plus-only rule on MATRECTRANS LINECOST into ACTDIRMATCOST under BUDMON98, the
		// same type that 1111 feeds from MATUSETRANS. Its relation2owner is WORKORDER, yet its
		// association rows below read the asset through POLINE.ASSETNUM.
		insertBudgetRule(budRuleSet, "1154", "MATRECTRANS", "LINECOST", "The Material Receipt Transaction Table",
				"BUDMON98", "ACTDIRMATCOST", "+", "WORKORDER");

		// 1155 is the minus partner of 1148 on WPSERVICE ESTSERVCOST, with the condition string
		// BUDMON73.2.
		insertBudgetRule(budRuleSet, "1155", "WPSERVICE", "LINECOST", "The WPSERVICE view", "BUDMON73.2",
				"ESTSERVCOST", "-", "WORKORDER");

		// 1156 to 1159 add four more PRLINE LINECOST1 rules with relation2owner PR: minus on
		// ESTDIRMATCOST under BUDMON102, minus on ESTSERVCOST under BUDMON99, plus on
		// ESTDIRMATCOST under BUDMON101, plus on ESTSERVCOST under BUDMON100. With 1123 to 1126
		// this gives four PRLINE rules on each of the two types.
		insertBudgetRule(budRuleSet, "1156", "PRLINE", "LINECOST1", "The PRLINE Table", "BUDMON102", "ESTDIRMATCOST",
				"-", "PR");

		insertBudgetRule(budRuleSet, "1157", "PRLINE", "LINECOST1", "The PRLINE Table", "BUDMON99", "ESTSERVCOST", "-",
				"PR");

		insertBudgetRule(budRuleSet, "1158", "PRLINE", "LINECOST1", "The PRLINE Table", "BUDMON101", "ESTDIRMATCOST",
				"+", "PR");

		insertBudgetRule(budRuleSet, "1159", "PRLINE", "LINECOST1", "The PRLINE Table", "BUDMON100", "ESTSERVCOST",
				"+", "PR");

		// One save writes all 53 pending rule rows. Rows rejected by a setValue in
		// insertBudgetRule never reach this point, because the exception leaves the method first.
		// The committed deletion above then stays in place with no rule rows written.
		budRuleSet.save();
		return;
	}

	/**
	 * Adds one rule row to the set passed in and fills eight columns from the arguments, then
	 * orgid. Every setValue here uses normal validation and actions, unlike two columns in
	 * insertBudgetAssoc. The row is not saved here; it waits in budRuleSet for the save at the end
	 * of insertBudgetRules, so the caller must save the set after its last call.
	 */
	private void insertBudgetRule(MboSetRemote budRuleSet, String budgetRuleNum, String objectName,
			String attributeName, String description, String condition, String type, String operation,
			String relation2Owner) throws MXException, RemoteException
	{
		// add returns a new row attached to the set; it stays pending until the set is saved, and
		// every later setValue in this method writes to this row.
		MboRemote budRule = budRuleSet.add();
		budRule.setValue("budgetrulenum", budgetRuleNum);
		budRule.setValue("objectname", objectName);
		budRule.setValue("attributename", attributeName);
		budRule.setValue("description", description);
		budRule.setValue("condition", condition);
		budRule.setValue("type", type);
		budRule.setValue("operation", operation);
		budRule.setValue("relation2owner", relation2Owner);
		// orgid comes from the organization of the insert site in the new row's user info, found
		// through a remote server call made once per row, 53 calls for a full rebuild. The delete
		// filter used the profile's default organization instead. The rows cleared and the rows
		// written therefore match only when the insert site belongs to that organization.
		budRule.setValue("orgid", clientSession.getMXSession().getMXServerRemote()
				.getOrganization(budRule.getUserInfo().getInsertSite()));
		return;
	}

	/**
	 * Rebuilds the association rows in BUDGETRULEASSOC for the default organization. It writes ten
	 * rows per rule number, 53 times 10 = 530 rows, through insertBudgetAssoc, and saves them
	 * together at the end. It relies on insertBudgetRules having saved the same rule numbers
	 * first.
	 */
	private void insertBudgetAssocs() throws MXException, RemoteException
	{
		// Opens a fresh BUDGETRULEASSOC set from the session, so the dialog's own set and its
		// where clause stay untouched. The variable name matches the other builders, but it holds
		// association rows here.
		MboSetRemote budRuleSet = clientSession.getMXSession().getMboSet("BUDGETRULEASSOC");
		// Same default-organization filter, reset, deleteAll and save sequence as in
		// insertBudgetRules. The old association rows are therefore committed as deleted before
		// any of the 530 new rows are added.
		budRuleSet.setUserWhere("orgid = '" + app.getAppBean().getMboSet().getProfile().getDefaultOrg() + "'");
		budRuleSet.reset();
		budRuleSet.deleteAll();
		budRuleSet.save();

		// Each rule number gets the same ten axes in the same order: ASSET, CHARTOFACCOUNTS and
		// LOCATIONS with an empty accessor, then SEGMENT 1 to SEGMENT 7. For 1107 the asset comes
		// from ASSETNUM, the account from GLDEBITACCT and the location from LOCATION.
		insertBudgetAssoc(budRuleSet, "1107", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1107", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1107", "LOCATIONS", "LOCATION", "");

		// The seven segment rows read the same attribute as CHARTOFACCOUNTS, here GLDEBITACCT, and
		// differ only in axis and accessor. The N in SEGMENT N always matches the nested class
		// SegmentNDataAccessor of psdi.app.po.QualifiedSegmentDataAccessor, and the name is passed
		// as a string with $ before the nested class name.
		insertBudgetAssoc(budRuleSet, "1107", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1107", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1107", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1107", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1107", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1107", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1107", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		// 1108 to 1126 repeat the 1107 block with only the rule number changed: ASSETNUM,
		// GLDEBITACCT and LOCATION read by plain name. These are the rules whose object is
		// LABTRANS, MATUSETRANS, SERVRECTRANS, TOOLTRANS, POLINE or PRLINE.
		insertBudgetAssoc(budRuleSet, "1108", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1108", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1108", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1108", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1108", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1108", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1108", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1108", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1108", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1108", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1109", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1109", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1109", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1109", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1109", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1109", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1109", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1109", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1109", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1109", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1110", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1110", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1110", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1110", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1110", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1110", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1110", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1110", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1110", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1110", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1111", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1111", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1111", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1111", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1111", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1111", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1111", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1111", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1111", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1111", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1112", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1112", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1112", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1112", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1112", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1112", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1112", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1112", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1112", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1112", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1113", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1113", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1113", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1113", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1113", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1113", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1113", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1113", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1113", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1113", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1114", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1114", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1114", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1114", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1114", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1114", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1114", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1114", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1114", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1114", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		// 1115 is the first POLINE rule. Its ten rows are the same as those of the LABTRANS rules
		// above: the axes do not depend on the watched object for 1107 to 1126.
		insertBudgetAssoc(budRuleSet, "1115", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1115", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1115", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1115", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1115", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1115", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1115", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1115", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1115", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1115", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1116", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1116", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1116", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1116", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1116", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1116", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1116", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1116", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1116", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1116", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1117", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1117", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1117", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1117", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1117", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1117", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1117", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1117", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1117", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1117", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1118", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1118", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1118", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1118", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1118", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1118", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1118", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1118", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1118", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1118", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1119", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1119", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1119", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1119", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1119", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1119", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1119", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1119", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1119", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1119", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1120", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1120", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1120", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1120", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1120", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1120", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1120", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1120", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1120", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1120", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1121", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1121", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1121", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1121", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1121", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1121", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1121", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1121", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1121", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1121", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1122", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1122", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1122", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1122", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1122", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1122", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1122", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1122", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1122", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1122", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		// 1123 to 1126 are the PRLINE rules and again use the plain attribute names ASSETNUM,
		// GLDEBITACCT and LOCATION, identical to the POLINE blocks before them.
		insertBudgetAssoc(budRuleSet, "1123", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1123", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1123", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1123", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1123", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1123", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1123", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1123", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1123", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1123", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1124", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1124", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1124", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1124", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1124", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1124", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1124", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1124", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1124", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1124", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1125", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1125", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1125", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1125", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1125", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1125", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1125", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1125", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1125", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1125", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1126", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1126", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1126", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1126", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1126", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1126", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1126", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1126", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1126", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1126", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		// From 1127 the attribute names change to a dotted form with a WORKORDER prefix, and the
		// account attribute changes from GLDEBITACCT to WORKORDER.GLACCOUNT. This form is used for
		// every rule whose object is WPLABOR, WPMATERIAL, WPSERVICE or WPTOOL: 1127 to 1153 and
		// 1155.
		insertBudgetAssoc(budRuleSet, "1127", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1127", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1127", "LOCATIONS", "WORKORDER.LOCATION", "");

		// All seven segment rows of the WORKORDER-prefixed blocks read WORKORDER.GLACCOUNT, the
		// same attribute as their CHARTOFACCOUNTS row, keeping the rule that segment axes and the
		// account axis share one attribute.
		insertBudgetAssoc(budRuleSet, "1127", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1127", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1127", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1127", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1127", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1127", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1127", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1128", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1128", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1128", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1128", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1128", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1128", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1128", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1128", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1128", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1128", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1129", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1129", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1129", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1129", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1129", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1129", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1129", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1129", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1129", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1129", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1130", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1130", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1130", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1130", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1130", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1130", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1130", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1130", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1130", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1130", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1131", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1131", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1131", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1131", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1131", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1131", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1131", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1131", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1131", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1131", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1132", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1132", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1132", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1132", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1132", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1132", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1132", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1132", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1132", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1132", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1133", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1133", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1133", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1133", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1133", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1133", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1133", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1133", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1133", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1133", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1134", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1134", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1134", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1134", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1134", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1134", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1134", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1134", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1134", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1134", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		// 1135 to 1142, the APP-type WPLABOR rules, use the same WORKORDER-prefixed block as the
		// EST-type rules 1127 to 1134; the axes do not depend on the rule's type or operation.
		insertBudgetAssoc(budRuleSet, "1135", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1135", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1135", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1135", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1135", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1135", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1135", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1135", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1135", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1135", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1136", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1136", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1136", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1136", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1136", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1136", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1136", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1136", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1136", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1136", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1137", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1137", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1137", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1137", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1137", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1137", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1137", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1137", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1137", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1137", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1138", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1138", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1138", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1138", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1138", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1138", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1138", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1138", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1138", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1138", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1139", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1139", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1139", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1139", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1139", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1139", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1139", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1139", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1139", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1139", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1140", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1140", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1140", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1140", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1140", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1140", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1140", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1140", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1140", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1140", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1141", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1141", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1141", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1141", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1141", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1141", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1141", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1141", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1141", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1141", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1142", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1142", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1142", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1142", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1142", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1142", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1142", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1142", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1142", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1142", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		// 1143 to 1147 are the WPMATERIAL rules; their blocks are the same WORKORDER-prefixed form
		// as the WPLABOR ones.
		insertBudgetAssoc(budRuleSet, "1143", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1143", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1143", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1143", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1143", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1143", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1143", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1143", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1143", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1143", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1144", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1144", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1144", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1144", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1144", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1144", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1144", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1144", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1144", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1144", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1145", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1145", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1145", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1145", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1145", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1145", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1145", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1145", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1145", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1145", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1146", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1146", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1146", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1146", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1146", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1146", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1146", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1146", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1146", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1146", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1147", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1147", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1147", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1147", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1147", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1147", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1147", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1147", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1147", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1147", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		// 1148 is WPSERVICE and 1149 to 1152 are WPTOOL; all use the WORKORDER-prefixed form, the
		// same as the other work-plan objects.
		insertBudgetAssoc(budRuleSet, "1148", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1148", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1148", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1148", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1148", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1148", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1148", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1148", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1148", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1148", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1149", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1149", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1149", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1149", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1149", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1149", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1149", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1149", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1149", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1149", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1150", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1150", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1150", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1150", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1150", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1150", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1150", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1150", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1150", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1150", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1151", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1151", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1151", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1151", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1151", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1151", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1151", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1151", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1151", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1151", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1152", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1152", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1152", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1152", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1152", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1152", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1152", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1152", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1152", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1152", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		// 1153, the minus partner of 1143, gets the same WORKORDER-prefixed block as 1143.
		insertBudgetAssoc(budRuleSet, "1153", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1153", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1153", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1153", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1153", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1153", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1153", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1153", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1153", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1153", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		// 1154 is the only mixed block: the asset comes from POLINE.ASSETNUM, while the account
		// and location use the plain names GLDEBITACCT and LOCATION, as the transaction rules do.
		// Its seven segment rows follow the account and read GLDEBITACCT.
		insertBudgetAssoc(budRuleSet, "1154", "ASSET", "POLINE.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1154", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1154", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1154", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1154", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1154", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1154", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1154", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1154", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1154", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		// 1155, the minus partner of 1148, returns to the WORKORDER-prefixed form used by 1148.
		insertBudgetAssoc(budRuleSet, "1155", "ASSET", "WORKORDER.ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1155", "CHARTOFACCOUNTS", "WORKORDER.GLACCOUNT", "");

		insertBudgetAssoc(budRuleSet, "1155", "LOCATIONS", "WORKORDER.LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1155", "SEGMENT 1", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1155", "SEGMENT 2", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1155", "SEGMENT 3", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1155", "SEGMENT 4", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1155", "SEGMENT 5", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1155", "SEGMENT 6", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1155", "SEGMENT 7", "WORKORDER.GLACCOUNT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		// 1156 to 1159, the later PRLINE rules, use the same plain-name block as 1123 to 1126.
		insertBudgetAssoc(budRuleSet, "1156", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1156", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1156", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1156", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1156", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1156", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1156", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1156", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1156", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1156", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1157", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1157", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1157", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1157", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1157", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1157", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1157", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1157", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1157", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1157", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1158", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1158", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1158", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1158", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1158", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1158", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1158", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1158", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1158", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1158", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		insertBudgetAssoc(budRuleSet, "1159", "ASSET", "ASSETNUM", "");

		insertBudgetAssoc(budRuleSet, "1159", "CHARTOFACCOUNTS", "GLDEBITACCT", "");

		insertBudgetAssoc(budRuleSet, "1159", "LOCATIONS", "LOCATION", "");

		insertBudgetAssoc(budRuleSet, "1159", "SEGMENT 1", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment1DataAccessor");

		insertBudgetAssoc(budRuleSet, "1159", "SEGMENT 2", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment2DataAccessor");

		insertBudgetAssoc(budRuleSet, "1159", "SEGMENT 3", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment3DataAccessor");

		insertBudgetAssoc(budRuleSet, "1159", "SEGMENT 4", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment4DataAccessor");

		insertBudgetAssoc(budRuleSet, "1159", "SEGMENT 5", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment5DataAccessor");

		insertBudgetAssoc(budRuleSet, "1159", "SEGMENT 6", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment6DataAccessor");

		insertBudgetAssoc(budRuleSet, "1159", "SEGMENT 7", "GLDEBITACCT",
				"psdi.app.po.QualifiedSegmentDataAccessor$Segment7DataAccessor");

		// One save writes all 530 pending association rows. If it fails, the deletion saved at the
		// top of this method is not undone, and the rule rows saved earlier stay in place without
		// their associations.
		budRuleSet.save();
		return;
	}

	/**
	 * Adds one association row linking a rule number to an axis, the attribute that supplies the
	 * axis value, and optionally an accessor class name. Like insertBudgetRule, it leaves the row
	 * pending for the caller's save. accessor must not be null, since equals is called on it.
	 * Every call in this class passes either "" or a class name.
	 */
	private void insertBudgetAssoc(MboSetRemote budRuleSet, String budgetRuleNum, String axisNum, String attrName,
			String accessor) throws MXException, RemoteException
	{
		MboRemote budRule = budRuleSet.add();
		// The rule number is set with normal validation, while the two columns below are not.
		budRule.setValue("budgetrulenum", budgetRuleNum);
		// Axis and attribute name are written with NOVALIDATION_AND_NOACTION, so field validation
		// and field actions do not run for these two columns. A dotted name such as
		// WORKORDER.GLACCOUNT is stored exactly as given.
		budRule.setValue("budgetanalysisaxisnum", axisNum, MboConstants.NOVALIDATION_AND_NOACTION);
		budRule.setValue("attributename", attrName, MboConstants.NOVALIDATION_AND_NOACTION);
		// An empty accessor skips the setValue, so the dataaccessor column keeps whatever value
		// the new row starts with. In this class that covers the ASSET, CHARTOFACCOUNTS and
		// LOCATIONS rows, 159 of the 530.
		if (!accessor.equals(""))
		{
			budRule.setValue("dataaccessor", accessor);
		}
		// Same insert-site organization lookup as in insertBudgetRule, one remote call for each of
		// the 530 rows.
		budRule.setValue("orgid", clientSession.getMXSession().getMXServerRemote()
				.getOrganization(budRule.getUserInfo().getInsertSite()));
		return;
	}

	/**
	 * Rebuilds the transaction-date rows in BUDGETRULETRANSDATE for the default organization. It
	 * gives each rule number one to three dated attributes with sequence numbers from 1 upward,
	 * through insertBudgetDate, and saves them together at the end. Counting by rule kind gives 9
	 * rules with one date, 16 with two and 28 with three: 9 + 32 + 84 = 125 rows.
	 */
	private void insertBudgetDates() throws MXException, RemoteException
	{
		// A fresh BUDGETRULETRANSDATE set from the session, cleared for the default organization
		// by the same filter, reset, delete and save sequence as the other two builders.
		MboSetRemote budRuleSet = clientSession.getMXSession().getMboSet("BUDGETRULETRANSDATE");
		budRuleSet.setUserWhere("orgid = '" + app.getAppBean().getMboSet().getProfile().getDefaultOrg() + "'");
		budRuleSet.reset();
		budRuleSet.deleteAll();
		budRuleSet.save();

		// The eight transaction rules 1107 to 1114 get one date each at sequence 1: ENTERDATE for
		// the LABTRANS and TOOLTRANS rules, ACTUALDATE for the MATUSETRANS rules 1111 and 1112,
		// and TRANSDATE for the SERVRECTRANS rule 1113. 1154 joins this kind further down.
		insertBudgetDate(budRuleSet, "1107", 1, "ENTERDATE");

		insertBudgetDate(budRuleSet, "1108", 1, "ENTERDATE");

		insertBudgetDate(budRuleSet, "1109", 1, "ENTERDATE");

		insertBudgetDate(budRuleSet, "1110", 1, "ENTERDATE");

		insertBudgetDate(budRuleSet, "1111", 1, "ACTUALDATE");

		insertBudgetDate(budRuleSet, "1112", 1, "ACTUALDATE");

		insertBudgetDate(budRuleSet, "1113", 1, "TRANSDATE");

		insertBudgetDate(budRuleSet, "1114", 1, "ENTERDATE");

		// The POLINE rules 1115 to 1122 get two dates each: sequence 1 is PO.REQUIREDDATE and
		// sequence 2 is PO.ORDERDATE. The prefix PO is the same name given to these rules as
		// relation2owner.
		insertBudgetDate(budRuleSet, "1115", 1, "PO.REQUIREDDATE");

		insertBudgetDate(budRuleSet, "1115", 2, "PO.ORDERDATE");

		insertBudgetDate(budRuleSet, "1116", 1, "PO.REQUIREDDATE");

		insertBudgetDate(budRuleSet, "1116", 2, "PO.ORDERDATE");

		insertBudgetDate(budRuleSet, "1117", 1, "PO.REQUIREDDATE");

		insertBudgetDate(budRuleSet, "1117", 2, "PO.ORDERDATE");

		insertBudgetDate(budRuleSet, "1118", 1, "PO.REQUIREDDATE");

		insertBudgetDate(budRuleSet, "1118", 2, "PO.ORDERDATE");

		insertBudgetDate(budRuleSet, "1119", 1, "PO.REQUIREDDATE");

		insertBudgetDate(budRuleSet, "1119", 2, "PO.ORDERDATE");

		insertBudgetDate(budRuleSet, "1120", 1, "PO.REQUIREDDATE");

		insertBudgetDate(budRuleSet, "1120", 2, "PO.ORDERDATE");

		insertBudgetDate(budRuleSet, "1121", 1, "PO.REQUIREDDATE");

		insertBudgetDate(budRuleSet, "1121", 2, "PO.ORDERDATE");

		insertBudgetDate(budRuleSet, "1122", 1, "PO.REQUIREDDATE");

		insertBudgetDate(budRuleSet, "1122", 2, "PO.ORDERDATE");

		// The PRLINE rules 1123 to 1126 get two dates each: sequence 1 PR.REQUIREDDATE and
		// sequence 2 PR.ISSUEDATE, the prefix matching their relation2owner PR.
		insertBudgetDate(budRuleSet, "1123", 1, "PR.REQUIREDDATE");

		insertBudgetDate(budRuleSet, "1123", 2, "PR.ISSUEDATE");

		insertBudgetDate(budRuleSet, "1124", 1, "PR.REQUIREDDATE");

		insertBudgetDate(budRuleSet, "1124", 2, "PR.ISSUEDATE");

		insertBudgetDate(budRuleSet, "1125", 1, "PR.REQUIREDDATE");

		insertBudgetDate(budRuleSet, "1125", 2, "PR.ISSUEDATE");

		insertBudgetDate(budRuleSet, "1126", 1, "PR.REQUIREDDATE");

		insertBudgetDate(budRuleSet, "1126", 2, "PR.ISSUEDATE");

		// Every work-plan rule, 1127 to 1153 and 1155, gets three dates: sequence 1
		// WORKORDER.REPORTDATE, 2 WORKORDER.TARGSTARTDATE, 3 WORKORDER.SCHEDSTART. That is 28
		// rules times 3 = 84 rows, the largest share of the 125.
		insertBudgetDate(budRuleSet, "1127", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1127", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1127", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1128", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1128", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1128", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1129", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1129", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1129", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1130", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1130", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1130", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1131", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1131", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1131", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1132", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1132", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1132", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1133", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1133", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1133", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1134", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1134", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1134", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1135", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1135", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1135", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1136", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1136", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1136", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1137", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1137", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1137", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1138", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1138", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1138", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1139", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1139", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1139", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1140", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1140", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1140", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1141", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1141", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1141", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1142", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1142", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1142", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1143", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1143", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1143", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1144", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1144", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1144", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1145", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1145", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1145", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1146", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1146", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1146", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1147", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1147", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1147", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1148", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1148", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1148", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1149", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1149", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1149", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1150", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1150", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1150", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1151", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1151", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1151", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1152", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1152", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1152", 3, "WORKORDER.SCHEDSTART");

		insertBudgetDate(budRuleSet, "1153", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1153", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1153", 3, "WORKORDER.SCHEDSTART");

		// 1154 gets the single date ACTUALDATE at sequence 1, the same attribute as the
		// MATUSETRANS rules 1111 and 1112.
		insertBudgetDate(budRuleSet, "1154", 1, "ACTUALDATE");

		// 1155 gets the same three work-plan dates as its partner 1148.
		insertBudgetDate(budRuleSet, "1155", 1, "WORKORDER.REPORTDATE");

		insertBudgetDate(budRuleSet, "1155", 2, "WORKORDER.TARGSTARTDATE");

		insertBudgetDate(budRuleSet, "1155", 3, "WORKORDER.SCHEDSTART");

		// The later PRLINE rules 1156 to 1159 get the same two PR dates, in the same order, as
		// 1123 to 1126.
		insertBudgetDate(budRuleSet, "1156", 1, "PR.REQUIREDDATE");

		insertBudgetDate(budRuleSet, "1156", 2, "PR.ISSUEDATE");

		insertBudgetDate(budRuleSet, "1157", 1, "PR.REQUIREDDATE");

		insertBudgetDate(budRuleSet, "1157", 2, "PR.ISSUEDATE");

		insertBudgetDate(budRuleSet, "1158", 1, "PR.REQUIREDDATE");

		insertBudgetDate(budRuleSet, "1158", 2, "PR.ISSUEDATE");

		insertBudgetDate(budRuleSet, "1159", 1, "PR.REQUIREDDATE");

		insertBudgetDate(budRuleSet, "1159", 2, "PR.ISSUEDATE");

		// One save writes all 125 pending date rows. This is the last save of a rebuild, after
		// which autoConfigMonitoredObjects fires its data-changed event and refreshes the table.
		budRuleSet.save();
		return;
	}

	/**
	 * Adds one date row for a rule number: a sequence number, an attribute name and the
	 * organization, all with normal validation. The row stays pending for the save at the end of
	 * insertBudgetDates. Callers here always number each rule's dates from 1 without gaps.
	 */
	private void insertBudgetDate(MboSetRemote budRuleSet, String budgetRuleNum, int seq, String attrName)
			throws MXException, RemoteException
	{
		MboRemote budRule = budRuleSet.add();
		budRule.setValue("budgetrulenum", budgetRuleNum);
		// The sequence goes in as an int through the numeric setValue overload, not as a string
		// like the other columns.
		budRule.setValue("sequence", seq);
		budRule.setValue("attributename", attrName);
		// Same insert-site organization lookup as the other helpers, one remote call for each of
		// the 125 date rows.
		budRule.setValue("orgid", clientSession.getMXSession().getMXServerRemote()
				.getOrganization(budRule.getUserInfo().getInsertSite()));
		return;
	}
}
